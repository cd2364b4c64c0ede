package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Pages reaching the app: byapps:// commands, the WebView client, the picture viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebPageTest {

    /** A page's JS result that records how the app answered it. */
    static final class Answer implements JsResult.ResultReceiver {
        /**
         * Null until the app settles the result; then true for confirm and false for cancel, as
         * JsResult.getResult reports.
         */
        Boolean ok;
        /**
         * Built with this receiver, so the app's confirm() or cancel() on it calls
         * onJsResultComplete.
         */
        final JsResult result = new JsResult(this);

        @Override
        public void onJsResultComplete(JsResult result) {
            ok = result.getResult();
        }
    }

    @Test
    public void pageCommandsReachTheAppThreeWays() throws Exception {
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        ((ByappsWebView.JsBridge) shadowOf(web).getJavascriptInterface("byappsJSI")).callAPI("badgeNews", "3");
        assertTrue(AppRun.runUntil(() -> PreferenceStore.getInt(main, "badge_news", 0) == 3, 20000));

        Answer answer = new Answer();
        // onJsAlert returns true, meaning the app took the alert as a command; the percent-encoded
        // UTF-8 name is stored decoded.
        assertTrue(chrome.onJsAlert(web, web.getUrl(), "byapps://saveName?%ED%99%8D%EA%B8%B8%EB%8F%99", answer.result));
        assertEquals(Boolean.TRUE, answer.ok);
        assertEquals("홍길동", PreferenceStore.getString(main, "userName", ""));

        // A command on the client returns true and starts WebviewActivity with the target in the
        // "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "byapps://window?https://m.shop.example/event/spring.html"));
        Intent window = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), window.getComponent().getClassName());
        assertEquals("https://m.shop.example/event/spring.html", window.getStringExtra("url"));
    }

    /** Callbacks run only under a plain function name, with their values quoted; the device id only for trusted pages. */
    @Test
    public void callbackCommandsAnswerOnlyPlainNamesWithQuotedValues() throws Exception {
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        PreferenceStore.put(main, "updatever", "1.2.3");
        // A dotted name is still plain, so it is called with two quoted values, the second being
        // the stored "updatever".
        client.shouldOverrideUrlLoading(web, "byapps://checkUpdate?app.onVersion");
        assertEquals("app.onVersion('1.0','1.2.3');", shadowOf(web).getLastEvaluatedJavascript());
        client.shouldOverrideUrlLoading(web, "byapps://checkNewMessage?alert(document.cookie)");
        client.shouldOverrideUrlLoading(web, "byapps://getDeviceId?onUid");
        // Neither of the two commands above changed the last script: one name holds parentheses,
        // and getDeviceId is not answered while "script_api" is not "Y".
        assertEquals("app.onVersion('1.0','1.2.3');", shadowOf(web).getLastEvaluatedJavascript());
        PreferenceStore.put(main, "script_api", "Y");
        client.shouldOverrideUrlLoading(web, "byapps://getDeviceId?onUid");
        assertEquals("onUid('a1b2c3d4e5f60718');", shadowOf(web).getLastEvaluatedJavascript());

        // a page's API call goes with the member's id to the app's API host only
        client.shouldOverrideUrlLoading(web, "byapps://openApi?" + URLEncoder.encode("{\"api\":\"https://m.shop.example/API5.5/jsi_collect.php\",\"op\":\"jsi\"}", "UTF-8"));
        client.shouldOverrideUrlLoading(web, "byapps://openApi?" + URLEncoder.encode("{\"api\":\"https://api1.appservice.example/API5.5/jsi_event.php\",\"op\":\"jsi\"}", "UTF-8"));
        // The API call is sent asynchronously; one request reaches jsi_event.php, carrying the
        // device id as app_uid.
        assertTrue(AppRun.runUntil(() -> AppRun.standIn.requests("jsi_event.php").size() == 1, 10000));
        assertEquals("a1b2c3d4e5f60718", AppRun.standIn.requests("jsi_event.php").get(0).get("app_uid"));
        assertTrue(AppRun.standIn.requests("jsi_collect.php").isEmpty());
    }

    @Test
    public void hiddenBottomBarComesBackWhenThePageScrolls() throws Exception {
        AppRun.device();
        // The bottom menu's animation is switched on before launch.
        PreferenceStore.put(RuntimeEnvironment.getApplication(), "bottom_menu_ani", true);
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        View bar = main.findViewById(R.id.bottomMenu);
        // The page is scrolled down before the bar is hidden, so scrolling back to the top is a
        // change of position.
        web.scrollTo(0, 400);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://hideBottomMenu");
        assertTrue(AppRun.runUntil(() -> bar.getVisibility() == View.GONE, 20000));
        web.scrollTo(0, 0);
        // Read at once with no waiting: the bar is shown again as soon as the page scrolls to 0.
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void viewImageOpensAPictureToZoomAndClose() throws Exception {
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        String img = "https://api1.appservice.example/files/400x300/2e7d32.png";
        // The command returns true and starts the viewer with the image URL in "imgurl".
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://viewImage?" + img));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(img, intent.getStringExtra("imgurl"));
        TouchImageViewActivity viewer = Robolectric.buildActivity(TouchImageViewActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.touch_image);
        // The bitmap loads asynchronously; a width of 400 shows the image itself is set, not just
        // a placeholder.
        assertTrue(AppRun.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400, 20000));

        View frame = viewer.findViewById(R.id.touch_frame);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 150 ms apart at the same point form a double tap, which zooms the
        // picture to 2.5.
        for (long at : new long[] {t, t + 150}) {
            frame.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 300, 400, 0));
            frame.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 300, 400, 0));
        }
        assertEquals(2.5f, image.getScaleX(), 0.01f);
        viewer.findViewById(R.id.touch_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void otherSchemesGoToOtherAppsAndErrorsAreShown() throws Exception {
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Drains the activities the launch started, so each check below reads the intent its own
        // URL caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the splash screen the launch asked for
        }

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:cs@shop.example"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:cs@shop.example", mail.getAction() + " " + mail.getData());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:01012345678"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        // an intent: link whose app is not installed opens its store search
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // The app is not installed, so the link is turned into a store search on its package name.
        assertEquals("market://search?q=pname:com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.scanner"));
        assertEquals("market://details?id=com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());
        // an intent link without data opens its installed app; a broken one is left to the page
        IntentFilter scanner = new IntentFilter(Intent.ACTION_VIEW);
        scanner.addCategory(Intent.CATEGORY_BROWSABLE);
        ComponentName scan = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(scan);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(scan, scanner);
        assertTrue(client.shouldOverrideUrlLoading(web, "intent:#Intent;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(main).getNextStartedActivity().getPackage());
        // Without its closing ";end" the intent link is not parsed, and false leaves it to the
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner"));
        // a video goes to a player, not also into the page
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.shop.example/files/intro.mp4"));
        assertEquals("video/mp4", shadowOf(main).getNextStartedActivity().getType());
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        // A plain https page returns false and starts nothing, unlike about:blank just above,
        // which returns true.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.shop.example/product/detail.html"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // on a device without the app for a link (a tablet without a dialer, no video player) the page handles it
        shadowOf(main.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.shop.example/files/intro.mp4"));
        shadowOf(main.getApplication()).checkActivities(false);
        // secure pages run no insecure scripts
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://m.shop.example/");
        // The toast adds the error code, -2 being WebViewClient.ERROR_HOST_LOOKUP.
        assertEquals(main.getString(R.string.network_error) + "\n[error code:-2]", ShadowToast.getTextOfLatestToast());

        Handler ssl = new Handler();
        client.onReceivedSslError(web, ssl, null);
        // a certificate that cannot be verified is refused; the user is only told
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).getVisibility());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_button1);
        assertEquals("cancel", ssl.how);

        Answer confirm = new Answer();
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), "Remove the item?", confirm.result));
        assertEquals("Remove the item?", text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
        click(ShadowDialog.getLatestDialog(), R.id.dialog_button2);
        // The second dialog button cancels the page's confirm.
        assertTrue(shadowOf(confirm.result).wasCancelled());

        // The download listener hands the file to DownloadManager, whose first request holds the
        // URL, and a toast says it was downloaded.
        shadowOf(web).getDownloadListener().onDownloadStart("https://m.shop.example/files/manual.pdf", "", "", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://m.shop.example/files/manual.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals(main.getString(R.string.toast_msg_downloaded), ShadowToast.getTextOfLatestToast());
    }

    /** The storage grant (111) opens the file chooser and leaves the location prompt (1002) waiting. */
    @Test
    public void fileChooserAndLocationWaitForTheirOwnGrant() throws Exception {
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // One-slot arrays let the lambdas below record their callbacks.
        final String[] geo = {null};
        chrome.onGeolocationPermissionsShowPrompt("https://m.shop.example/", (origin, allow, retain) -> geo[0] = origin + allow);
        assertEquals(1002, shadowOf(main).getLastRequestedPermission().requestCode);
        final Uri[][] files = {null};
        assertTrue(chrome.onShowFileChooser(web, value -> files[0] = value, null));
        assertEquals(111, shadowOf(main).getLastRequestedPermission().requestCode);

        Robolectric.buildContentProvider(MediaStoreOfThePhone.class).create("media");
        // Three results of 0, PackageManager.PERMISSION_GRANTED, grant every permission asked for
        // under 111.
        main.onRequestPermissionsResult(111, shadowOf(main).getLastRequestedPermission().requestedPermissions, new int[] {0, 0, 0});
        // The storage grant leaves the location callback uncalled.
        assertNull(geo[0]);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        // The picked image's URI comes back through the activity result and reaches the file
        // callback.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        assertEquals("content://media/external/images/7", files[0][0].toString());

        main.onRequestPermissionsResult(1002, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[] {0});
        // The location grant finally calls the callback, recorded as origin followed by allow.
        assertEquals("https://m.shop.example/true", geo[0]);
    }

    @Test
    public void windowOpenShowsAnOverlayThatClosesAndPullingTwiceArmsRefresh() throws Exception {
        MainActivity main = AppRun.launch();
        ByappsWebView web = main.webView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The full name is needed because the nested Handler class below hides android.os.Handler.
        Message msg = Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        msg.obj = web.new WebViewTransport();
        // The popup travels in the message's WebViewTransport, as WebView passes it; the app sets
        // the new view on it and shows it over the page with a close button.
        assertTrue(chrome.onCreateWindow(web, false, true, msg));
        WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        assertTrue(web.overlayVisible);
        View decor = main.getWindow().getDecorView();
        assertTrue(find(decor, main.getString(R.string.close_window)) instanceof Button);
        chrome.onCloseWindow(popup);
        assertFalse(web.overlayVisible);
        // Closing the popup takes it out of the layout and removes the close button.
        assertNull(popup.getParent());
        assertNull(find(decor, main.getString(R.string.close_window)));

        View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        touch.onTouch(web, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // After the down at y 100, three moves reach y 160, 220 and 280, each 60 px further, which
        // enables the swipe refresh layout and shows the pull-down toast.
        for (int i = 1; i <= 3; i++) {
            touch.onTouch(web, MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 100 + 60 * i, 0));
        }
        assertTrue(web.swipeRefreshLayout.isEnabled());
        assertEquals(main.getString(R.string.pull_down), ShadowToast.getTextOfLatestToast());
    }

    /** The shown view whose text is the given one. */
    static View find(View view, String text) {
        // Hidden views and everything under them are skipped, so only shown text is matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth first in child order, giving the first exact match; null when no shown TextView
        // has that text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The phone's media store as far as the chooser's camera entries use it: a file to be written gets a content URI. */
    public static final class MediaStoreOfThePhone extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + arg.hashCode()));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The SSL prompt's handler as WebView hands it over. */
    static final class Handler extends SslErrorHandler {
        String how = "";

        @Override
        public void proceed() {
            how = "proceed";
        }

        @Override
        public void cancel() {
            how = "cancel";
        }
    }
}
