package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galterex.byapps.stub.ApiStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Set;

/** The lock screen, from byapps://lockAgree and boot to the drag that unlocks or opens. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Two banners. The first, idx 81, is the page shown when the lock screen opens, so it is the
     * one an unlock reports.
     */
    private static final String BANNERS = "{\"banner\":["
            + "{\"idx\":\"81\",\"banner\":\"https://api1.appservice.example/files/72x128/6a1b9a.png\",\"link\":\"https://m.shop.example/event/spring.html\"},"
            + "{\"idx\":\"82\",\"banner\":\"https://api1.appservice.example/files/72x128/2e7d32.png\",\"link\":\"https://m.shop.example/product/list.html\"}]}";
    /**
     * Two products. With lock_limit 3 and two banners only one product page fits, and it is the
     * last one, P3.
     */
    private static final String ITEMS = "{\"items\":["
            + "{\"code\":\"P1\",\"title\":\"Cap\",\"thum\":\"https://api1.appservice.example/files/30x30/000000.png\",\"link\":\"https://m.shop.example/product/1\"},"
            + "{\"code\":\"P3\",\"title\":\"Linen shirt\",\"thum\":\"https://api1.appservice.example/files/30x30/ffffff.png\",\"link\":\"https://m.shop.example/product/3\"}]}";

    private Application app;
    private ApiStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = AppRun.device();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs only what is already due on the main looper, without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started (or stopped) service of the given class, skipping others. */
    private Intent service(boolean started, Class<?> type) {
        // Each poll takes the intent off the recorded queue, so services of other classes skipped
        // here are gone for later calls too.
        Intent next;
        while ((next = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void lockAgreeNeedsLoginThenTurnsLockScreenOnAndOff() throws Exception {
        MainActivity main = AppRun.launch();
        // the app check offers the lock screen ("lockscreen":"Y")
        assertTrue(AppRun.runUntil(() -> PreferenceStore.getBoolean(app, "lockScreen", false), 15000));
        // The same object the page's JavaScript calls as byappsJSI, so callAPI here takes the web
        // page's path.
        ByappsWebView.JsBridge bridge = (ByappsWebView.JsBridge) shadowOf(main.webView).getJavascriptInterface("byappsJSI");

        bridge.callAPI("lockAgree", "");
        idle();
        // Without a byappsID the first call only shows the login guide, formatted with the app
        // name, and leaves the lock screen off.
        assertEquals(String.format(app.getString(R.string.login_guide), app.getString(R.string.app_name)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(PreferenceStore.getBoolean(app, "lockEnable", false));

        // Storing an ID is all the login the next call checks for.
        PreferenceStore.put(app, "byappsID", "tester1");
        bridge.callAPI("lockAgree", "");
        idle();
        assertTrue(PreferenceStore.getBoolean(app, "lockEnable", false));
        assertEquals(app.getString(R.string.toast_msg_lock_enable), ShadowToast.getTextOfLatestToast());
        assertTrue(service(true, LockScreenService.class) != null);
        // the banners are fetched at once
        assertTrue(AppRun.runUntil(() -> !PreferenceStore.getString(app, "lockjson", "").equals(""), 10000));
        assertEquals("banner", standIn.requests("app_lockscreen.php").get(0).get("op"));
        assertTrue(PreferenceStore.getString(app, "lockjson", "").contains("\"idx\":\"82\""));
        // sync_time is stored as a String and lock_limit as an int, so each is read with its own
        // getter; SharedPreferences throws when read in the other type.
        assertEquals("3", PreferenceStore.getString(app, "sync_time", ""));
        assertEquals(3, PreferenceStore.getInt(app, "lock_limit", 0));

        // A third call toggles the setting off again, with its own toast, and stops the service.
        bridge.callAPI("lockAgree", "");
        idle();
        assertFalse(PreferenceStore.getBoolean(app, "lockEnable", true));
        assertEquals(app.getString(R.string.toast_msg_lock_disable), ShadowToast.getTextOfLatestToast());
        assertTrue(service(false, LockScreenService.class) != null);
    }

    @Test
    public void bootStartsServiceOnlyWhenLockScreenIsOn() {
        // lockScreen alone marks the feature as offered; with lockEnable unset the boot broadcast
        // starts nothing.
        PreferenceStore.put(app, "lockScreen", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(service(true, LockScreenService.class));

        PreferenceStore.put(app, "lockEnable", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(service(true, LockScreenService.class) != null);
    }

    @Test
    public void serviceShowsLockScreenOnScreenOnAndRefreshesOnScreenOff() throws Exception {
        PreferenceStore.put(app, "lockjson", BANNERS);
        PreferenceStore.put(app, "sync_time", "3");
        long now = System.currentTimeMillis() / 1000;
        // lock_update holds seconds since the epoch as a String; this makes the stored data an
        // hour old.
        PreferenceStore.put(app, "lock_update", "" + (now - 3600));
        // started twice (after boot, then from settings), it still shows one lock screen per screen-on
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1).startCommand(0, 2).get();
        assertEquals(9, shadowOf(service).getLastForegroundNotificationId());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof LockScreenActivity, 5000));
        // runUntil already started the lock screen's intent through AppRun.startNext, so an empty
        // queue here shows that two startCommand calls still led to a single start.
        assertNull(shadowOf(app).getNextStartedActivity());

        // data an hour old is kept; data four hours old (sync_time 3) is fetched again
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After this first screen-off, with data an hour old and sync_time 3, nothing is fetched;
        // the request count at the end proves it.
        idle();
        PreferenceStore.put(app, "lock_update", "" + (now - 4 * 3600));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The refresh is seen by lock_update being rewritten with a time no earlier than now.
        assertTrue(AppRun.runUntil(() -> Long.parseLong(PreferenceStore.getString(app, "lock_update", "0")) >= now, 10000));
        assertEquals(1, standIn.requests("app_lockscreen.php").size());
    }

    private LockScreenActivity lockScreen() {
        // setup runs the activity through create, start and resume, and the idle lets the work it
        // posted run.
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        idle();
        return screen;
    }

    /** Presses the drag button, moves it dx pixels and lets go. */
    private static void drag(LockScreenActivity screen, float dx) {
        View button = screen.findViewById(R.id.btnDrag);
        // The three events share one down time and are 50 ms apart, at a fixed y of 10 and
        // starting from x 200.
        long t = SystemClock.uptimeMillis();
        float x = 200;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 10, 0));
    }

    @Test
    public void lockScreenShowsPagesAndDragUnlocksOrOpens() throws Exception {
        PreferenceStore.put(app, "lockjson", BANNERS);
        PreferenceStore.put(app, "lockjson_item", ITEMS);
        PreferenceStore.put(app, "lock_limit", 3);
        PreferenceStore.put(app, "byappsID", "tester1");
        LockScreenActivity screen = lockScreen();
        // Drags are sized from the screen width: on a 1080 px screen the short drag is 108 px and
        // must snap back, while a full-width drag must count.
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        ViewPager pager = screen.findViewById(R.id.view_pager);
        // two banners and, within the limit of 3 pages, the last product
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppRun.runUntil(() -> ((TextView) screen.findViewById(R.id.timeDisplay)).getText().toString()
                .matches("\\d{1,2}:\\d\\d"), 5000));
        assertTrue(((TextView) screen.findViewById(R.id.timeampm)).getText().toString().matches("AM|PM"));

        // a short drag snaps back
        drag(screen, width / 10f);
        assertFalse(screen.isFinishing());
        // dragged to the right: unlocked, reported for the page shown
        drag(screen, width);
        assertTrue(screen.isFinishing());
        assertTrue(AppRun.runUntil(() -> standIn.requests("app_lockscreen.php").size() == 1, 10000));
        Map<String, String> unlock = standIn.requests("app_lockscreen.php").get(0);
        assertEquals("unlock", unlock.get("op"));
        // The unlock reports the first page's banner with pt 2; the product link below reports pt
        // 3.
        assertEquals("81", unlock.get("idx"));
        assertEquals("2", unlock.get("pt"));

        // dragged to the left on the product page: its link opens in the app
        LockScreenActivity again = lockScreen();
        ((ViewPager) again.findViewById(R.id.view_pager)).setCurrentItem(2);
        drag(again, -width);
        assertTrue(again.isFinishing());
        // The product link is handed to MainActivity as the openurl extra.
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://m.shop.example/product/3", open.getStringExtra("openurl"));
        assertTrue(AppRun.runUntil(() -> standIn.requests("app_lockscreen.php").size() == 2, 10000));
        Map<String, String> link = standIn.requests("app_lockscreen.php").get(1);
        assertEquals("link", link.get("op"));
        // A product is reported by its code, since product entries carry no idx field.
        assertEquals("P3", link.get("idx"));
        assertEquals("3", link.get("pt"));

        // the point button opens the point list
        LockScreenActivity third = lockScreen();
        third.findViewById(R.id.btnPoint).performClick();
        // The point list also goes to MainActivity, as a byapps scheme URL in openurl, and the
        // lock screen closes.
        assertEquals("byapps://appPointList", shadowOf(third).getNextStartedActivity().getStringExtra("openurl"));
        assertTrue(third.isFinishing());

        // a closed lock screen leaves no clock running
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Threads alive before setup are noted first, so the clock is the one new thread with the
        // "Timer-" name prefix that java.util.Timer gives its threads.
        ActivityController<LockScreenActivity> shown = Robolectric.buildActivity(LockScreenActivity.class).setup();
        Thread clock = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        // pause, stop and destroy close the screen as the system would; the clock thread must end
        // within five seconds afterwards.
        shown.pause().stop().destroy();
        clock.join(5000);
        assertFalse(clock.isAlive());
    }
}
