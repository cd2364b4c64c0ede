/*
 * Exercises PopBannerActivity, the picture popup, along three paths: the side popup that appears
 * after launch, the exit popup that the back key on the main page brings, and a popup that a page
 * opens through the byappsJSI bridge's appBanner call. setUp launches MainActivity through AppRun
 * before each test, so every test meets the side popup first. nextPopup then waits for a popup
 * other than the one already handled. Clicks are judged by the last URL the main WebView loaded
 * and by the requests standIn recorded.
 */
package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galterex.byapps.stub.ApiStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The image popup (side popup and exit popup from the app check, appBanner from a page). */
@RunWith(RobolectricTestRunner.class)
public class PopBannerTest {
    private Application app;
    private ApiStandIn standIn;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = AppRun.launch();
        standIn = AppRun.standIn;
    }

    /**
     * Requiring AppRun.top to differ from before means a popup already handled is not returned
     * again, even if it is still on top; null accepts the first popup.
     */
    private PopBannerActivity nextPopup(Activity before) throws Exception {
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof PopBannerActivity && AppRun.top != before, 15000));
        return (PopBannerActivity) AppRun.top;
    }

    /**
     * A picture counts as shown only when the view is visible and holds a BitmapDrawable, so a
     * view with any other drawable, or none, keeps this false until the image has loaded.
     */
    private static boolean showsPicture(View view) {
        return view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void sidePopupClickIsReportedAndOpensItsLink() throws Exception {
        PopBannerActivity popup = nextPopup(null);
        // The side popup uses the still-picture view, so the GIF view must stay gone.
        assertEquals(View.GONE, popup.findViewById(R.id.pop_banner_gif).getVisibility());
        assertTrue(AppRun.runUntil(() -> showsPicture(popup.findViewById(R.id.pop_banner)), 10000));

        popup.findViewById(R.id.pop_banner).performClick();
        assertTrue(popup.isFinishing());
        // The click report is recorded asynchronously; the first app_popup.php request must carry
        // op click_pop and the popup's index 31.
        assertTrue(AppRun.runUntil(() -> !standIn.requests("app_popup.php").isEmpty(), 10000));
        Map<String, String> click = standIn.requests("app_popup.php").get(0);
        assertEquals("click_pop", click.get("op"));
        assertEquals("31", click.get("idx"));
        assertEquals("https://m.shop.example/event/spring.html", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void closeTodayIsRememberedAndExitPopupQuits() throws Exception {
        PopBannerActivity side = nextPopup(null);
        side.findViewById(R.id.closeTodayBtn).performClick();
        assertEquals(PushUtil.todayString(), PreferenceStore.getString(app, "notToday", ""));
        // Closing the side popup for today sets only notToday; notToday_rp, which the exit popup
        // sets below, stays empty until then.
        assertEquals("", PreferenceStore.getString(app, "notToday_rp", ""));
        assertTrue(side.isFinishing());

        // the back key on the main page brings the exit popup, whose buttons quit the app
        main.onBackPressed();
        // Passing side makes sure the popup returned is the new exit popup, not the finished side
        // popup.
        PopBannerActivity exit = nextPopup(side);
        assertEquals(app.getString(R.string.quit), ((Button) exit.findViewById(R.id.closePopBtn)).getText().toString());
        exit.findViewById(R.id.closeTodayBtn).performClick();
        assertEquals(PushUtil.todayString(), PreferenceStore.getString(app, "notToday_rp", ""));
        // finishAffinity: Robolectric ends only the popup itself, a phone the app's task with it
        assertTrue(exit.isFinishing());
    }

    @Test
    public void appBannerFromPageShowsGifAndOpensLinkWithoutReport() throws Exception {
        PopBannerActivity side = nextPopup(null);
        side.findViewById(R.id.closePopBtn).performClick();
        ByappsWebView.JsBridge bridge = (ByappsWebView.JsBridge) shadowOf(main.webView).getJavascriptInterface("byappsJSI");
        // The argument is the link and the URL-encoded image address joined by a pipe; the image
        // text ends in .gif, and the popup is expected to use the GIF view rather than the still
        // one.
        bridge.callAPI("appBanner", "https://m.shop.example/event/gif.html|"
                + "https%3A%2F%2Fapi1.appservice.example%2Ffiles%2F40x40%2Fff6f00.png%3Ff%3D.gif");
        PopBannerActivity popup = nextPopup(side);
        assertEquals(View.GONE, popup.findViewById(R.id.pop_banner).getVisibility());
        assertTrue(AppRun.runUntil(() -> showsPicture(popup.findViewById(R.id.pop_banner_gif)), 10000));

        popup.findViewById(R.id.pop_banner_gif).performClick();
        assertTrue(popup.isFinishing());
        // Idling the main looper runs whatever the click queued before the WebView's last loaded
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.shop.example/event/gif.html", shadowOf(main.webView).getLastLoadedUrl());
        // Unlike the side popup, an appBanner click sends no click_pop report on any .php path.
        assertFalse(standIn.requests(".php").stream().anyMatch(p -> "click_pop".equals(p.get("op"))));
    }
}
