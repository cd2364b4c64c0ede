/*
 * Tests `MainActivity`'s launch and its startup app check under Robolectric. Each test starts from
 * `freshStatics`, launches with `AppRun.launch`, `checked` or `launchController`, then turns the
 * main looper with `AppRun.runUntil` until requests to `app_log.php` or a dialog appear. The
 * answer ends with the service-end dialog, so `awaitCheck` takes a new, showing `AlertDialog` as
 * the sign that the whole answer was applied. The tab helpers find views by ids built from a
 * prefix and a slot number 1 to 6. `drainStarted` and `lastAppLog` pick the newest effects out of
 * lists that fill up over a test.
 */
package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The launch, the startup app check and its answer, push token / GAID / referrer, tab bar, back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Runs before each test, so no test depends on statics left by an earlier one.
        freshStatics(app);
    }

    /** Robolectric keeps static fields between tests; a new app process starts with them at their first values. */
    static void freshStatics(Application app) {
        ByappsApplication.enabled = true;
        MainActivity.pendingUrl = "";
        // The cached default app and singletons are nulled before `initializeApp`, so each test
        // builds new instances bound to the current application.
        ReflectionHelpers.setStaticField(FirebaseApp.class, "defaultApp", null);
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "instance", null);
        FirebaseApp.initializeApp(app);
        // Null when no queue has been made yet, as in the first test of a run.
        VolleyQueue queue = ReflectionHelpers.getStaticField(VolleyQueue.class, "instance");
        if (queue != null) {
            // The old queue is stopped before it is dropped, so its dispatchers no longer deliver
            // answers into the next test.
            queue.getRequestQueue().stop();
            ReflectionHelpers.setStaticField(VolleyQueue.class, "instance", null);
        }
    }

    /** Launches from the launcher and turns the looper until the app check has been answered (the service-end dialog). */
    static MainActivity checked() throws Exception {
        // Read before the launch, so a dialog left by an earlier step is not taken for this
        // launch's answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        return awaitCheck(AppRun.launch(), before);
    }

    static MainActivity awaitCheck(MainActivity main, AlertDialog before) throws Exception {
        // Compares by identity and also needs `isShowing`, waiting up to 15000 ms; a dismissed old
        // dialog does not count.
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        return main;
    }

    /** Like AppRun.launch(), keeping the controller so that the test can take the activity through the system's steps. */
    static ActivityController<MainActivity> launchController() throws Exception {
        AppRun.device();
        // MAIN with LAUNCHER is what the home screen sends, so `MainActivity` starts as from a
        // launcher tap.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // `setup` takes the activity through create, start and resume, so it is ready when
        // returned.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Other helpers read the current screen from `AppRun.top`.
        AppRun.top = controller.get();
        return controller;
    }

    static View tab(MainActivity main, String kind, int i) {
        // `getIdentifier` builds the id name, e.g. kind "tabBadge" and i 4 look up "tabBadge4"; it
        // returns 0 when no such id exists.
        return main.findViewById(main.getResources().getIdentifier(kind + i, "id", main.getPackageName()));
    }

    static String tags(MainActivity main) {
        StringBuilder out = new StringBuilder();
        // Only visible slots count, and each slot's first child carries the action name as its
        // tag, so a hidden slot drops out of the string.
        for (int i = 1; i <= 6; i++) {
            View slot = tab(main, "tabmenu", i);
            if (slot.getVisibility() == View.VISIBLE) {
                out.append(((android.view.ViewGroup) slot).getChildAt(0).getTag()).append(' ');
            }
        }
        // `trim` removes the space after the last tag, giving e.g. "prev next home reload push
        // settings".
        return out.toString().trim();
    }

    static String badge(MainActivity main, int i) {
        TextView badge = (TextView) tab(main, "tabBadge", i);
        // A hidden badge reads as "", so tests compare against "" for "no badge".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    static void drainStarted() {
        // `getNextStartedActivity` removes each intent it returns, so the loop empties the list.
        // The next `nextStarted` call then returns only a start made after this point.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the app's earlier starts are not what the next step looks at
        }
    }

    private Map<String, String> lastAppLog() {
        List<Map<String, String>> logs = AppRun.standIn.requests("app_log.php");
        // The last entry is the request of the latest check.
        assertFalse(logs.isEmpty());
        return logs.get(logs.size() - 1);
    }

    // The application sets up the process, MainActivity shows the shop with its tab bar, the splash shows the
    // saved picture and, when it closes, starts the startup checks (the app check in the saved language).
    @Test
    public void launchShowsShopAndTabsThenSplashStartsChecks() throws Exception {
        // An 8x8 PNG is written to the files directory. Its path goes under newsplash so the
        // splash shows the picture rather than the placeholder.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String path = app.getFilesDir() + "/splash.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceStore.put(app, "newsplash", path);
        // Only the language part reaches the app log: "ja_JP" is sent as "ja".
        PreferenceStore.put(app, "set_lang", "ja_JP");

        // The crash handler and the notification channels are set by the application, before any
        // activity has started.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ByappsApplication.CrashHandler);
        List<String> channels = new ArrayList<>();
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(channel.getId());
        }
        // `containsAll` lets further channels exist beside these four.
        assertTrue(channels.containsAll(java.util.Arrays.asList("message", "retarget", "reminder", "lockscreen")));

        MainActivity main = AppRun.launch();
        assertEquals("https://m.shop.example", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("https://api.appbuilder.example/checkActionPoint()",
                shadowOf(main.webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("prev next home reload push settings", tags(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomMenu).getVisibility());

        // Starts the splash that the launch asked for.
        SplashActivity splash = (SplashActivity) AppRun.startNext();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_image).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_placeholder).getVisibility());
        // The splash stays open until it closes itself and starts the checks.
        assertFalse(splash.isFinishing());

        // The splash finishes once the check request has gone out.
        assertTrue(AppRun.runUntil(() -> !AppRun.standIn.requests("app_log.php").isEmpty(), 10000));
        assertTrue(splash.isFinishing());
        assertEquals("ja", lastAppLog().get("app_lang"));
    }

    // The app check's answer is stored and applied (tab menu, clear-cache marker, badges that rise only for
    // changed dates, launcher badge, lock screen, side popup, action tab, splash download), the service-end answer ends
    // the app, and the next check echoes the update marker, raises no badge and clears no cache for unchanged values.
    @Test
    public void appCheckAppliesAnswerAndServiceEndClosesApp() throws Exception {
        // The stored news and coupon markers are compared with the answer's; only a changed one
        // raises its badge. Here badge_news stays 0 and badge_coupon becomes 1.
        PreferenceStore.put(app, "newnews", "2025-03-01 09:30:00");
        PreferenceStore.put(app, "newcoupon", "2025-01-10 12:00:00");
        // lockEnable lets the answer start the lock screen service.
        PreferenceStore.put(app, "lockEnable", true);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ActivityController<MainActivity> first = launchController();
        MainActivity main = awaitCheck(first.get(), before);
        Map<String, String> log = lastAppLog();
        assertEquals("YOUR_APP_ID", log.get("app_id"));
        assertEquals("a1b2c3d4e5f60718", log.get("app_uid"));
        // The first check has no stored update marker and sends "0".
        assertEquals("0", log.get("update"));

        assertEquals("prev next home news cart settings", tags(main));
        // The answer's clear-cache marker is stored under clearDate and WebView history is
        // cleared.
        assertEquals("2025-03-01", PreferenceStore.get(app, "clearDate", ""));
        assertTrue(shadowOf(main.webView).wasClearHistoryCalled());
        assertEquals(0, (int) PreferenceStore.get(app, "badge_news", 0));
        assertEquals(1, (int) PreferenceStore.get(app, "badge_coupon", 0));
        assertEquals(1, (int) PreferenceStore.get(app, "badge_push", 0));
        // Tab 4 has no badge because badge_news is 0; tab 6 shows "2", the same as badge_coupon 1
        // plus badge_push 1.
        assertEquals("", badge(main, 4));
        assertEquals("2", badge(main, 6));
        Intent launcherBadge = null;
        // Keeps the last badge broadcast, so the latest count is the one checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                launcherBadge = sent;
            }
        }
        assertEquals(2, launcherBadge.getIntExtra("badge_count", -1));

        Intent service = shadowOf(app).getNextStartedService();
        // Skips other services started earlier until `LockScreenService`; null means it was never
        // started.
        while (service != null && !service.getComponent().getClassName().endsWith("LockScreenService")) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);

        // The side popup opens `PopBannerActivity` with popup 31 and the popup API address.
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof PopBannerActivity, 5000));
        assertEquals("31", AppRun.top.getIntent().getStringExtra("openidx"));
        assertEquals("https://api.appbuilder.example/API5.5/app_popup.php", AppRun.top.getIntent().getStringExtra("apiurl"));
        assertTrue(AppRun.runUntil(() -> main.webView.actionTabLayout.getVisibility() == View.VISIBLE, 5000));
        // newsplash changes once the answer's splash picture has been downloaded.
        assertTrue(AppRun.runUntil(() -> !PreferenceStore.get(app, "newsplash", "").equals(""), 5000));

        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.service_end), shadowOf(end).getMessage().toString());
        // OK on the service-end dialog finishes the main screen.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // The first activity is destroyed, so the next launch starts a new one as after a restart.
        first.pause().stop().destroy();

        MainActivity again = checked();
        // The second check echoes the update marker the first answer stored.
        assertEquals("20250301-1", lastAppLog().get("update"));
        assertEquals(1, (int) PreferenceStore.get(app, "badge_coupon", 0));
        assertEquals(1, (int) PreferenceStore.get(app, "badge_push", 0));
        assertEquals("2", badge(again, 6));
        // The new WebView's history is not cleared, because the clear-cache marker is unchanged.
        assertFalse(shadowOf(again.webView).wasClearHistoryCalled());
    }

    // The push token (after the Play services check), its topics, the advertising id and the install referrer
    // go with the app log.
    @Test
    public void pushTokenAdIdAndReferrerGoWithAppLog() throws Exception {
        // The referrer is seeded into the install_referrer_stand_in preferences the referrer is
        // read from, and must come back as app_refer.
        app.getSharedPreferences("install_referrer_stand_in", Context.MODE_PRIVATE).edit()
                .putString("referrer", "utm_source=spring_mail&utm_medium=email").commit();

        checked();
        Map<String, String> log = lastAppLog();
        // The token saved in the firebase_stand_in preferences must be the device_id both sent and
        // stored.
        String token = app.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE).getString("token", "");
        assertFalse(token.isEmpty());
        assertEquals(token, log.get("device_id"));
        assertEquals(token, PreferenceStore.get(app, "device_id", ""));
        assertEquals(app.getSharedPreferences("gms_ads_stand_in", Context.MODE_PRIVATE).getString("advertising_id", ""),
                log.get("app_gaid"));
        assertFalse(log.get("app_gaid").isEmpty());
        assertEquals("utm_source=spring_mail&utm_medium=email", log.get("app_refer"));
        assertEquals("1", log.get("push_agree"));
        // Four topics: the base topic and its "-trigger" form, each also with "-en".
        assertTrue(app.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE).getStringSet("topics", null)
                .containsAll(java.util.Arrays.asList("byapps-notice-YOUR_APP_ID", "byapps-notice-YOUR_APP_ID-en",
                        "byapps-notice-YOUR_APP_ID-trigger", "byapps-notice-YOUR_APP_ID-trigger-en")));
    }

    // A saved token is kept while fresh, fetched again when it is an old GCM one or older than 15 days;
    // the advertising id is not sent while ad tracking is limited.
    @Test
    public void tokenRenewedWhenStaleAndAdIdWithheldWhenLimited() throws Exception {
        // In seconds, the same unit as reg_time.
        long now = System.currentTimeMillis() / 1000L;
        app.getSharedPreferences("gms_ads_stand_in", Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
        PreferenceStore.put(app, "device_id", "kept-token");
        // 14 × 86400 = 1,209,600 s old is under the 15-day limit, so the saved token is kept.
        PreferenceStore.put(app, "reg_time", now - 14 * 86400L);
        AppRun.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept-token", PreferenceStore.get(app, "device_id", ""));

        // 16 × 86400 = 1,382,400 s old is over the limit, so a new token is fetched and stored.
        PreferenceStore.put(app, "reg_time", now - 16 * 86400L);
        AppRun.launch();
        shadowOf(Looper.getMainLooper()).idle();
        String token = app.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE).getString("token", "");
        assertEquals(token, PreferenceStore.get(app, "device_id", ""));

        // Although reg_time is fresh, a token starting "APA91" counts as an old GCM token and is
        // replaced.
        PreferenceStore.put(app, "device_id", "APA91bOldGcmToken");
        PreferenceStore.put(app, "reg_time", now);
        checked();
        assertEquals(token, lastAppLog().get("device_id"));
        // With limit_ad_tracking true, app_gaid goes out empty.
        assertEquals("", lastAppLog().get("app_gaid"));
    }

    // Tab actions (home, prev, reload; after the app check's tab menu: news, cart, settings) and tab badges.
    @Test
    public void tabBarRunsActionsAndShowsBadges() throws Exception {
        PreferenceStore.put(app, "newnews", "2025-03-01 09:30:00");
        PreferenceStore.put(app, "newcoupon", "2025-02-25 12:00:00");
        PreferenceStore.put(app, "newpush", "2025-03-02 18:00:00");
        PreferenceStore.put(app, "badge_news", 2);
        PreferenceStore.put(app, "badge_push", 1);
        // a slot given as "{}" alone keeps its default action, as stored and as the app check gives it
        PreferenceStore.put(app, "tab_menu_sets", "prev{|}{}{|}home{|}reload{|}push{|}settings");
        JSONObject console = AppRun.device().data().getJSONObject("settings");
        String tabs = console.getString("tab_menu_set");
        // The console's tab set is given "{}" in the second slot too, so the tab stays "next" both
        // before and after the check.
        console.put("tab_menu_set", tabs.replace("next{|}", "{}{|}"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity main = AppRun.launch();
        assertEquals("prev next home reload push settings", tags(main));
        main.webView.loadUrl("https://m.shop.example/product/list.html");
        main.findViewById(R.id.homeBtn).performClick();
        assertEquals("https://m.shop.example", shadowOf(main.webView).getLastLoadedUrl());
        // Two history entries let prev go back exactly once.
        shadowOf(main.webView).pushEntryToHistory("https://m.shop.example");
        shadowOf(main.webView).pushEntryToHistory("https://m.shop.example/product/detail.html");
        main.findViewById(R.id.prevBtn).performClick();
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        main.findViewById(R.id.reloadBtn).performClick();
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());

        awaitCheck(main, before);
        // The console data is shared, so its tab set is put back right after the check has read
        // it.
        console.put("tab_menu_set", tabs);
        assertEquals("next", main.findViewById(R.id.nextBtn).getTag());
        // badge_news 2 shows on tab 4.
        assertEquals("2", badge(main, 4));
        assertEquals("", badge(main, 5));
        assertEquals("3", badge(main, 6));
        drainStarted();
        // Button ids keep their slots while actions follow the new menu: the reloadBtn slot now
        // opens the news feed, and newsBtn opens the cart.
        main.findViewById(R.id.reloadBtn).performClick();
        assertEquals("https://api1.shopapp.example/API5.5/news_feed.php", nextStarted().getStringExtra("url"));
        main.findViewById(R.id.newsBtn).performClick();
        Intent cart = nextStarted();
        assertEquals(WebviewActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals("https://m.shop.example/order/basket.html", cart.getStringExtra("url"));
        // The cart page's title comes from the tab_cart string.
        assertEquals(app.getString(R.string.tab_cart), cart.getStringExtra("title"));
        main.findViewById(R.id.settingBtn).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // Back goes back in the page history; without history the first press warns, the second leaves.
    @Test
    public void backGoesBackThenPressAgainLeaves() throws Exception {
        MainActivity main = AppRun.launch();
        shadowOf(main.webView).pushEntryToHistory("https://m.shop.example");
        shadowOf(main.webView).pushEntryToHistory("https://m.shop.example/product/list.html");
        // With history, back only calls `goBack`.
        main.onBackPressed();
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());

        // Without history, the first press shows a toast and stays; the second press finishes.
        main.onBackPressed();
        assertEquals(app.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // The finish dialog (No stays, Yes leaves); after the app check the exit popup banner, and leaving
    // then sets the MAI retarget alarm from the answer.
    @Test
    public void backShowsFinishDialogOrExitPopup() throws Exception {
        // finish_popup makes back ask in a `MessageDialog` rather than leave.
        PreferenceStore.put(app, "finish_popup", true);
        MainActivity main = AppRun.launch();
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof MessageDialog && ask.isShowing());
        assertEquals(String.format(app.getString(R.string.back_finish_popup), app.getString(R.string.app_name)),
                ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        // button2 (No) only closes the dialog; button1 (Yes) finishes.
        ask.findViewById(R.id.dialog_button2).performClick();
        assertFalse(ask.isShowing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        assertTrue(main.isFinishing());
        drainStarted();

        main = checked();
        drainStarted();
        // After the check, back opens the exit `PopBannerActivity` with popup 32 and the
        // finish-popup API address; a second back leaves.
        main.onBackPressed();
        Intent exit = nextStarted();
        assertEquals(PopBannerActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("32", exit.getStringExtra("openidx"));
        assertEquals("https://api.appbuilder.example/API5.5/app_finish_popup.php", exit.getStringExtra("apiurl"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Leaving sets exactly one alarm, repeating every 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(1, alarms.size());
        assertEquals(24 * 3600 * 1000L, alarms.get(0).getIntervalMs());
    }
}
