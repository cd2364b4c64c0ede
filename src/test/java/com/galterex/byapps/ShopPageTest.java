package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** The shop's pages in the app: the action tab, the hidden auto-login, in-app pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopPageTest {
    /**
     * A viewed product as JSON, sent URL-encoded in setProductItem commands; the tests look for
     * its title in the tab pages and expect its link to be loaded when its recommendation is
     * clicked.
     */
    static final String SHIRT = "{\"code\":\"P100\",\"title\":\"Linen shirt\",\"thum\":\"https://api1.appservice.example/files/200x200/795548.png\",\"link\":\"https://m.shop.example/product/100\"}";

    /** The main screen once the app check has built its action tab. */
    private static MainActivity launchWithActionTab() throws Exception {
        MainActivity main = AppRun.launch();
        // Runs the app until it sets actionTabShown, giving up after 30000 ms, so each caller
        // starts with a built tab.
        assertTrue(AppRun.runUntil(() -> main.webView.actionTabShown, 30000));
        return main;
    }

    /**
     * Hands the URL to the client the app installed, as if the page had navigated there; the
     * returned boolean is ignored, so only the command's effects are checked.
     */
    private static void page(ByappsWebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * Gives the first fragment of the type whose view exists and is shown, so a page the pager
     * keeps off screen is passed over; null when there is none.
     */
    private static View pageOf(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * A down and an up at the same point 80 ms apart, well under the long-press timeout, so the
     * view handles the pair as a plain tap.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Viewing a product shows the floating favorite button tagged "white", and reload lists the
     * product under recommendations only; each tap toggles the tag and the favorites page, and the
     * second tap empties the stored favorites.
     */
    @Test
    public void actionTabListsViewedProductsAndTheFloatingButtonKeepsFavorites() throws Exception {
        MainActivity main = launchWithActionTab();
        ByappsWebView web = main.webView;
        page(web, "byapps://setProductItem?" + URLEncoder.encode(SHIRT, "UTF-8"));
        View body = main.findViewById(R.id.mainBody);
        // The button appears asynchronously, so the test waits until a view tagged "white" exists
        // and is shown.
        assertTrue(AppRun.runUntil(() -> body.findViewWithTag("white") != null && body.findViewWithTag("white").isShown(), 20000));

        // Reload rebuilds the tab's pages, so the viewed product shows up in the recommend page.
        web.actionTabLayout.findViewWithTag("reload").performClick();
        assertNotNull(WebPageTest.find(pageOf(main, RecommendTabFragment.class), "Linen shirt"));
        assertNull(WebPageTest.find(pageOf(main, FavoriteTabFragment.class), "Linen shirt"));

        // The tag carries the button's state ("white" off, "white_on" on), so the view is held
        // here rather than looked up again by tag after it changes.
        View favorite = body.findViewWithTag("white");
        tap(favorite);
        assertEquals("white_on", favorite.getTag());
        assertNotNull(WebPageTest.find(pageOf(main, FavoriteTabFragment.class), "Linen shirt"));
        tap(favorite);
        assertEquals("white", favorite.getTag());
        // Removing the only favorite leaves "favor_items" as an empty string, not an absent key.
        assertEquals("", PreferenceStore.getString(main, "favor_items", ""));
        assertNull(WebPageTest.find(pageOf(main, FavoriteTabFragment.class), "Linen shirt"));
    }

    /** The tab's open state is kept in `actionTabCollapsed`: a favorite added while it is open shows the favorites page. */
    @Test
    public void favoriteAddedWhileTheTabIsOpenShowsTheFavoritesPage() throws Exception {
        MainActivity main = launchWithActionTab();
        ByappsWebView web = main.webView;
        page(web, "byapps://setProductItem?" + URLEncoder.encode(SHIRT, "UTF-8"));
        // With the tab collapsed, adding a favorite leaves the pager on page 0.
        page(web, "byapps://setFavorite?add");
        assertEquals(0, ((ViewPager) web.actionTabLayout.findViewWithTag("tabpager")).getCurrentItem());
        // Undoing the add makes the later add a fresh one.
        page(web, "byapps://setFavorite?remove");

        // appExpander?5 opens the tab; an alpha of exactly 1.0 means the opening has finished, so
        // the open state is set before the next add.
        page(web, "byapps://appExpander?5");
        assertTrue(AppRun.runUntil(() -> web.actionTabLayout.getAlpha() == 1.0f, 20000));
        page(web, "byapps://setFavorite?add");
        // The add while open switches the pager to page 1, the favorites page.
        assertEquals(1, ((ViewPager) web.actionTabLayout.findViewWithTag("tabpager")).getCurrentItem());
        assertNotNull(WebPageTest.find(pageOf(main, FavoriteTabFragment.class), "Linen shirt"));
    }

    /** Asks the action tab for the login banner (L) and gives its pager once shown. */
    private static View loginBanner(ByappsWebView web) throws Exception {
        page(web, "byapps://actionBanner?L");
        // The banner's text shows asynchronously, so the test waits for it before looking it up.
        assertTrue(AppRun.runUntil(() -> WebPageTest.find(web.actionTabLayout, "Log in to the app and get 500 points") != null, 20000));
        View banner = WebPageTest.find(web.actionTabLayout, "Log in to the app and get 500 points");
        // Climbs from the text view to the enclosing BannerPager, so the tap goes through the
        // pager's own touch handling.
        while (!(banner instanceof BannerPager)) {
            banner = (View) banner.getParent();
        }
        return banner;
    }

    @Test
    public void actionBannerInvitesToLogInAndTheRecommendationEarnsPoints() throws Exception {
        MainActivity main = launchWithActionTab();
        ByappsWebView web = main.webView;
        View banner = loginBanner(web);
        tap(banner);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the tap there are two banner requests and the login banner has gone; the second
        // request is checked next.
        assertTrue(AppRun.runUntil(() -> AppRun.standIn.requests("app_actiontab_banner.php").size() == 2
                && WebPageTest.find(web.actionTabLayout, "Log in to the app and get 500 points") == null, 20000));
        assertEquals("click", AppRun.standIn.requests("app_actiontab_banner.php").get(1).get("op"));

        // a member is not invited again; viewing a recommended product earns the recommend point
        PreferenceStore.putString(main, "byappsID", "tester1");
        page(web, "byapps://actionBanner?L");
        page(web, "byapps://setProductItem?" + URLEncoder.encode(SHIRT, "UTF-8"));
        web.actionTabLayout.findViewWithTag("reload").performClick();
        View item = WebPageTest.find(pageOf(main, RecommendTabFragment.class), "Linen shirt");
        // The title is a text view inside the item; the climb stops at the first ancestor with a
        // click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        assertEquals("https://m.shop.example/product/100", shadowOf(web).getLastLoadedUrl());
        // The toast comes after the point request is answered, so the test waits for it.
        assertTrue(AppRun.runUntil(() -> "20 points for visiting the recommendations.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("recom", AppRun.standIn.requests("app_actiontab_point.php").get(0).get("op"));
        // Still two banner requests, the same count as before byappsID was stored: asking for the
        // login banner as a member sent none.
        assertEquals(2, AppRun.standIn.requests("app_actiontab_banner.php").size());
    }

    /** A second tap before the tab is rebuilt finds the same banner: the other banner stays. */
    @Test
    public void aDoubleTapOnTheLastBannerDropsOnlyIt() throws Exception {
        MainActivity main = launchWithActionTab();
        ByappsWebView web = main.webView;
        // Queues banner M first, so the login banner is not the only one in the list.
        page(web, "byapps://actionBanner?M");
        assertTrue(AppRun.runUntil(() -> ByappsApplication.actionBanners.size() == 1, 20000));
        View banner = loginBanner(web);
        tap(banner);
        tap(banner);
        // After the double tap, M is left alone in the list.
        assertEquals(1, ByappsApplication.actionBanners.size());
        assertEquals("M", ByappsApplication.actionBanners.get(0).get("idx"));
        // actionBanners is static, so it is emptied and does not carry banners into another test.
        ByappsApplication.actionBanners.clear();
    }

    @Test
    public void actionCompleteReportsTheShownBannerOnce() throws Exception {
        MainActivity main = launchWithActionTab();
        ByappsWebView web = main.webView;
        // An actionComplete sent before any banner is shown.
        page(web, "byapps://actionComplete");
        // actionState?M followed by checkActionState makes banner M show; the test waits until M
        // is in the list.
        page(web, "byapps://actionState?M");
        page(web, "byapps://checkActionState");
        assertTrue(AppRun.runUntil(() -> ByappsApplication.actionBanners.stream().anyMatch(b -> "M".equals(b.get("idx"))), 20000));
        assertEquals(1, AppRun.standIn.requests("app_actiontab_banner.php").size());

        page(web, "byapps://actionComplete");
        // Two more completions for the shown banner; the final count of two banner requests shows
        // only one act report was sent.
        page(web, "byapps://actionComplete");
        assertTrue(AppRun.runUntil(() -> "200 points for allowing notifications.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The 200 points of the toast are also stored in "apppoint".
        assertEquals(200, PreferenceStore.getInt(main, "apppoint", 0));
        Map<String, String> act = AppRun.standIn.requests("app_actiontab_banner.php").get(1);
        assertEquals("act", act.get("op"));
        assertEquals("M", act.get("idx"));
        assertEquals(2, AppRun.standIn.requests("app_actiontab_banner.php").size());
    }

    /**
     * The hidden login view as a phone's WebView runs it: the form goes to the shop, the cookies it sets are kept,
     * then the page finishes (Robolectric's WebView loads nothing).
     */
    static final class PhoneWebView extends WebView {
        PhoneWebView(Context context) {
            super(context);
        }

        @Override
        public void postUrl(String url, byte[] body) {
            try {
                // Opens a real HTTP connection to the URL and sends the body as a urlencoded form,
                // as the phone's WebView would post it.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(body);
                // Reading the response code makes the request go out and its headers come back.
                c.getResponseCode();
                // Robolectric's cookie store keys cookies by exact host; the app reads the shop's session at the
                // shop's cookie domain (PushUtil.getCookieDomain, where it writes its own cookies), so they are kept there
                for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                    if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                        CookieManager.getInstance().setCookie(PushUtil.getCookieDomain(url), c.getHeaderField(i));
                    }
                }
            } catch (IOException e) {
                // A failed post fails the test instead of leaving the login waiting.
                throw new AssertionError(e);
            }
            // Robolectric's WebView never finishes a page itself, so the app's client is told
            // here, which lets the login go on to its next step.
            shadowOf(this).getWebViewClient().onPageFinished(this, url);
        }
    }

    /** A member logged in before (LoginActivity keeps the shop settings and the encrypted password). */
    private static MainActivity launchLoggedIn(String password) throws Exception {
        // Runs before any preference is written and before the app is launched.
        AppRun.device();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceStore.putString(app, "byappsID", "tester1");
        PreferenceStore.putString(app, "shop_login_key", "Sb4xQ9mLt2W");
        // The password is stored encrypted with the same key saved under "shop_login_key" just
        // above, as the login activity would leave it.
        PreferenceStore.putString(app, "shop_key", PushUtil.encryptAes(password, "Sb4xQ9mLt2W"));
        PreferenceStore.putString(app, "shop_host", "cafe24");
        PreferenceStore.putString(app, "shop_client_id", "StandInClient01");
        PreferenceStore.putString(app, "shop_login_cookie", "ec_mem_level|iscache=F");
        MainActivity main = AppRun.launch();
        WebView phone = new PhoneWebView(main);
        // Reuses the client the app set on its sub WebView, so the onPageFinished calls from
        // PhoneWebView reach the app's login handling.
        phone.setWebViewClient(shadowOf(main.webView.subWebView).getWebViewClient());
        ((ViewGroup) main.webView.subWebView.getParent()).addView(phone);
        // Adding the phone view to the same parent and pointing subWebView at it sends the app's
        // later login posts through PhoneWebView.postUrl.
        main.webView.subWebView = phone;
        return main;
    }

    @Test
    public void startLogsTheMemberIntoTheShopThroughTheEncryptionService() throws Exception {
        MainActivity main = launchLoggedIn("test1234!");
        ByappsWebView web = main.webView;
        // One reload of the main page shows the shop login finished.
        assertTrue(AppRun.runUntil(() -> shadowOf(web).getReloadInvocations() == 1, 30000));
        assertTrue(AppRun.standIn.requests("AuthSSLManagerV2.php").get(0).get("auth_string").contains("\"adminLoginForm::member_passwd\":\"test1234!\""));
        Map<String, String> login = AppRun.standIn.requests("/openapi/member/v2/login/").get(0);
        assertEquals("StandInClient01", login.get("client_id"));

        // the page type went to reloadUrl; injectScript still holds the tracking script run after each page
        assertEquals("", web.reloadUrl);
        // Finishing a page runs the script kept in injectScript; it carries the same device id
        // that getDeviceId answers with in WebPageTest.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.shop.example/");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("barsQ('uuid','a1b2c3d4e5f60718')"));
    }

    @Test
    public void refusedShopLoginIsTriedAgain() throws Exception {
        MainActivity main = launchLoggedIn("wrong-password");
        // A refused login is sent again, giving two login requests, and the main page is never
        // reloaded.
        assertTrue(AppRun.runUntil(() -> AppRun.standIn.requests("/openapi/member/v2/login/").size() == 2, 30000));
        assertEquals(0, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void feedPageShowsItsTitleResetsItsBadgeAndCloses() throws Exception {
        MainActivity main = AppRun.launch();
        // Startup brings a news badge greater than 0, which opening the feed must reset.
        assertTrue(AppRun.runUntil(() -> PreferenceStore.getInt(main, "badge_news", 0) > 0, 30000));
        page(main.webView, "byapps://shopNews");
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebviewActivity feed = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.settings_menu_news), ((TextView) feed.findViewById(R.id.topBartitle)).getText().toString());
        // A default of -1 shows the 0 was really stored, not just missing.
        assertEquals(0, PreferenceStore.getInt(main, "badge_news", -1));
        assertEquals("aid==1", shadowOf((WebView) feed.findViewById(R.id.webview)).getLastAdditionalHttpHeaders().get("Authorization"));
        feed.findViewById(R.id.closeBtn).performClick();
        assertTrue(feed.isFinishing());

        // A window? page opens without the top bar but with the bottom menu, and its settings
        // button closes it.
        page(main.webView, "byapps://window?https://m.shop.example/event/spring.html");
        WebviewActivity window = Robolectric.buildActivity(WebviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, window.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.bottomMenu).getVisibility());
        assertEquals("https://m.shop.example/event/spring.html", shadowOf((WebView) window.findViewById(R.id.webview)).getLastLoadedUrl());
        window.findViewById(R.id.settingBtn).performClick();
        assertTrue(window.isFinishing());
    }
}
