package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Opening the app from a notification / popup / banner / lock screen / shortcut, crash report, system ties. */
@RunWith(RobolectricTestRunner.class)
public class MainEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        MainScreenTest.freshStatics(app);
    }

    private static Intent open(String openurl, String openType, String idx) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                .putExtra("openurl", openurl).putExtra("openType", openType).putExtra("pushCheckIdx", idx);
    }

    /** The stand-in keeps each device's points for the whole run: each test that earns points is a device of its own. */
    private static ActivityController<MainActivity> launchNewDevice() throws Exception {
        PreferenceStore.put(RuntimeEnvironment.getApplication(), "app_uid", "device-" + System.nanoTime());
        return MainScreenTest.launchController();
    }

    private static Map<String, String> awaitRequest(String path) throws Exception {
        assertTrue(AppRun.runUntil(() -> !AppRun.standIn.requests(path).isEmpty(), 10000));
        return AppRun.standIn.requests(path).get(0);
    }

    // A tapped push notification reaches the running main screen: its page opens in the main WebView and the
    // tap is reported (the points it earns are shown); the lock screen's point link opens the point list page.
    @Test
    public void notificationAndLockScreenTapsOpenTheirPages() throws Exception {
        ActivityController<MainActivity> controller = launchNewDevice();
        MainActivity main = controller.get();
        controller.newIntent(open("https://m.shop.example/product/detail.html?product_no=12", "notice", "1001"));
        assertEquals("https://m.shop.example/product/detail.html?product_no=12", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("https://api.appbuilder.example/checkActionPoint()",
                shadowOf(main.webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("1001", awaitRequest("push_checker.php").get("msg_idx"));
        assertTrue(AppRun.runUntil(() -> "50 points for reading the message.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(50, (int) PreferenceStore.get(app, "apppoint", 0));

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("openurl", "byapps://appPointList"));
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof WebviewActivity, 5000));
        assertEquals("https://api.appbuilder.example/API5.5/reward_list.php", AppRun.top.getIntent().getStringExtra("url"));
    }

    // The exit banner's tap is reported as a popup click, a launcher tap changes nothing, a shortcut opens
    // its page, a MAI retarget tap opens the tagged home page and is checked, a safari link goes to the browser.
    @Test
    public void bannerLauncherShortcutRetargetAndBrowserOpenings() throws Exception {
        ActivityController<MainActivity> controller = launchNewDevice();
        MainActivity main = controller.get();
        controller.newIntent(open("https://m.shop.example/product/list.html?cate_no=24", "popbanner", "32"));
        Map<String, String> click = awaitRequest("app_finish_popup.php");
        assertEquals("click_pop", click.get("op"));
        assertEquals("32", click.get("idx"));

        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).putExtra("openurl", "https://m.shop.example/board/notice.html"));
        assertEquals("https://m.shop.example/product/list.html?cate_no=24", shadowOf(main.webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)
                .putExtra("openurl", "https://m.shop.example/order/basket.html"));
        assertEquals("https://m.shop.example/order/basket.html", shadowOf(main.webView).getLastLoadedUrl());

        controller.newIntent(open("byapps://plc", "retarget_mai", "mai-5"));
        assertEquals("https://m.shop.example/?utm_source=byapps_mai_retarget&byapps_reno=0", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("https://api.appbuilder.example/retarget-push", shadowOf(main.webView).getLastAdditionalHttpHeaders().get("Referer"));
        Map<String, String> check = awaitRequest("app_retarget_check.php");
        assertEquals("mai_click", check.get("app_op"));
        assertEquals("mai-5", check.get("retarget_idx"));
        assertTrue(AppRun.runUntil(() -> "10 points for coming back.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        MainScreenTest.drainStarted();
        controller.newIntent(open("byapps://safari?https://m.shop.example/event/spring.html", "notice", ""));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://m.shop.example/event/spring.html", browser.getDataString());
    }

    // A link from outside opens a page of the shop's own host, and no other host's page
    @Test
    public void aLinkFromOutsideOpensOnlyTheShopsPages() throws Exception {
        AppRun.device();
        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pages.example/login.html")).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, foreign).setup().get();
        assertEquals("https://m.shop.example", shadowOf(main.webView).getLastLoadedUrl());
        Intent shop = new Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://open?openurl=https%3A%2F%2Fm.shop.example%2Fproduct%2Flist.html"))
                .setClass(app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, shop).setup().get();
        assertEquals("https://m.shop.example/product/list.html", shadowOf(main.webView).getLastLoadedUrl());
    }

    // An uncaught exception is reported to app_debug.php (version, thread, exception, frames) and the lock
    // screen service is started again. The handler ends the process when the report is answered; the test lets the
    // report go out as on a phone and drops only the answer's delivery, so that the test JVM is not ended.
    @Test
    public void crashIsReportedAndLockScreenRestarted() throws Exception {
        AppRun.device();
        PreferenceStore.put(app, "app_uid", "a1b2c3d4e5f60718");
        PreferenceStore.put(app, "lockScreen", true);
        PreferenceStore.put(app, "lockEnable", true);
        RequestQueue queue = VolleyQueue.getInstance(app).getRequestQueue();
        CountDownLatch sent = new CountDownLatch(1);
        RequestQueue.RequestEventListener holdAnswer = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && request.getUrl().endsWith("/app_debug.php")) {
                request.cancel();
                sent.countDown();
            }
        };
        queue.addRequestEventListener(holdAnswer);
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            worker.join();
            assertTrue(sent.await(10, TimeUnit.SECONDS));
        } finally {
            queue.removeRequestEventListener(holdAnswer);
        }
        Map<String, String> report = AppRun.standIn.requests("app_debug.php").get(0);
        assertEquals("YOUR_APP_ID", report.get("app_id"));
        assertEquals("a1b2c3d4e5f60718", report.get("app_uid"));
        assertEquals("android", report.get("app_os"));
        assertTrue(report.get("crash").startsWith(PushUtil.getAppVersion(app) + " - worker - java.lang.IllegalStateException: boom\n    at "));
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName().endsWith(".LockScreenService"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The app check's shortcut settings give the pinned home-screen shortcut and the dynamic shortcuts, each
    // with the icon its URL calls for and its page as openurl.
    @Test
    public void appCheckAddsHomeAndDynamicShortcuts() throws Exception {
        MainScreenTest.checked();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(app.getString(R.string.app_name), pinned.get(0).getShortLabel().toString());
        List<ShortcutInfo> dynamic = shortcuts.getDynamicShortcuts();
        assertEquals(2, dynamic.size());
        assertEquals("Cart", dynamic.get(0).getShortLabel().toString());
        assertEquals(R.drawable.icon_shortcut_cart, dynamic.get(0).getIcon().getResId());
        assertEquals("https://m.shop.example/order/basket.html", dynamic.get(0).getIntent().getStringExtra("openurl"));
        assertEquals("Coupons", dynamic.get(1).getShortLabel().toString());
        assertEquals(R.drawable.icon_shortcut_coupon, dynamic.get(1).getIcon().getResId());
    }

    // With the root check on, a device with su gets the notice and its OK closes the app; one without does not.
    @Test
    public void rootCheckWarnsRootedDeviceAndCloses() throws Exception {
        boolean rooted = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            rooted |= new File(dir, "su").canExecute();
        }
        for (String file : new String[] {"/sbin/su", "/system/su", "/system/sbin/su", "/system/xbin/su",
                "/data/data/com.noshufou.android.su", "/system/app/Superuser.apk"}) {
            rooted |= new File(file).exists();
        }
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppConfig.rootCheckEnabled = true;
        try {
            MainActivity main = AppRun.launch();
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(rooted, notice != before);
            if (rooted) {
                assertEquals(app.getString(R.string.rooting_check), shadowOf(notice).getMessage().toString());
                notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(main.isFinishing());
            }
        } finally {
            AppConfig.rootCheckEnabled = false;
        }
    }

    // Screens follow the system rotation setting (sensor when auto-rotate is on, else the display's rotation),
    // and the bottom tab bar hides while the soft keyboard covers the window.
    @Test
    public void rotationFollowsSettingAndKeyboardHidesTabBar() throws Exception {
        MainActivity main = AppRun.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // Robolectric takes the visible window frame from the display, so a keyboard is a display that got shorter.
        View decor = main.getWindow().getDecorView();
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        display.setHeight(height / 2);
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.bottomMenu).getVisibility());
        display.setHeight(height);
        decor.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomMenu).getVisibility());
    }
}
