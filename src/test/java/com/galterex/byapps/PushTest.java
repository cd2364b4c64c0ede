/*
 * Drives MyFireBaseMessagingService and NotiReceiver with crafted push data and broadcasts, then
 * inspects what the shadowed NotificationManager and AlarmManager, the started activities and
 * services, the stored preferences and standIn's recorded requests show. setUp enables pushes and
 * turns quiet hours off so results do not depend on the hour the suite runs; tearDown restores
 * ByappsApplication.enabled, which the banner test clears. Alarm tests tell alarms apart by their
 * PendingIntent request code and fire them through the shadow to follow a reminder or retarget
 * chain to its next step.
 */
package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.galterex.byapps.stub.ApiStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushes through MyFireBaseMessagingService, the popups they open, reminders and retargeting. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The tests expect the picture behind RED to arrive as a 40-by-20 bitmap and the one behind
     * BLUE as 30 pixels wide, so a bitmap's width shows which of the two a notification used.
     */
    private static final String RED = "https://api1.appservice.example/files/40x20/c62828.png";
    private static final String BLUE = "https://api1.appservice.example/files/30x30/1565c0.png";
    /**
     * One hour in milliseconds; alarm delays, intervals and trigger times are compared in
     * multiples of it, such as 600 * HOUR.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private ApiStandIn standIn;
    private NotificationManager nm;
    private AlarmManager am;

    @Before
    public void setUp() throws Exception {
        // standIn comes from AppRun.device() here, not from AppRun.launch() as in the other test
        // classes.
        standIn = AppRun.device();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        am = app.getSystemService(AlarmManager.class);
        PreferenceStore.put(app, "pushEnable", true);
        // quiet hours would change what a push does depending on the hour the test runs; quietHours tests them
        PreferenceStore.put(app, "ps_etiquette", false);
    }

    @After
    public void tearDown() {
        // The banner test sets enabled to false; resetting it keeps later tests from inheriting
        // that state.
        ByappsApplication.enabled = true;
    }

    /** Hands a push to the messaging service on a thread without a looper, as the push service does. */
    private void push(String... kv) throws Exception {
        // Every listed key starts as an empty string and push_back as N, so each test passes only
        // the fields it cares about; the loop below overrides these defaults.
        Map<String, String> data = new HashMap<>();
        for (String key : new String[] {"title", "msg_idx", "image_url", "short_cut", "popup", "text_color"}) {
            data.put(key, "");
        }
        data.put("push_back", "N");
        // kv is read as key, value pairs; an odd count would throw ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        // A fresh service for each push, built through Robolectric so its create step has run
        // before onMessageReceived.
        MyFireBaseMessagingService service = Robolectric.buildService(MyFireBaseMessagingService.class).create().get();
        Throwable[] failure = new Throwable[1];
        // The one-slot array carries any Throwable out of the lambda, and join keeps the test
        // waiting until onMessageReceived has returned before it inspects anything.
        Thread thread = new Thread(() -> {
            try {
                service.onMessageReceived(new RemoteMessage(data));
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        // Wrapping the failure in AssertionError turns a crash on the other thread into a failure
        // of this test instead of losing it.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private List<Notification> shown() {
        return shadowOf(nm).getAllNotifications();
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into the string null rather than throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent opens(Notification n) {
        // The Intent saved in the content PendingIntent shows which extras a tap on the
        // notification would deliver.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private boolean received(String path, String key, String value) {
        // True when any request recorded for path has key equal to value; calling equals on value
        // means a request without the key simply does not match.
        return standIn.requests(path).stream().anyMatch(p -> value.equals(p.get(key)));
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(am).getScheduledAlarms();
    }

    private static int requestCode(ScheduledAlarm alarm) {
        // Request codes tell the alarm kinds apart in these tests: 0 for the next retarget step, 1
        // for a reminder and 3 for the MAI check.
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void pushShowsNotificationWithPictureBadgeAndReceipt() throws Exception {
        // userName fills #USER#. badge_news 2 plus this push's badge_push of 1 gives the
        // notification number and the BADGE_COUNT_UPDATE count of 3.
        PreferenceStore.put(app, "userName", "Kim");
        PreferenceStore.put(app, "badge_news", 2);
        push("msg_type", "push", "msg_idx", "1001", "title", "Weekend sale", "msg", "#USER#, the sale starts now",
                "image_url", RED, "push_back", "Y", "short_cut", "https://m.shop.example/event/spring.html");

        // The notification and the push_checker.php receipt both arrive asynchronously, so the
        // wait covers both.
        assertTrue(AppRun.runUntil(() -> !shown().isEmpty() && received("push_checker.php", "msg_idx", "1001"), 10000));
        Notification n = shown().get(0);
        assertEquals("message", n.getChannelId());
        assertEquals("Weekend sale", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Kim, the sale starts now", text(n));
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(40, picture.getWidth());
        assertEquals(20, picture.getHeight());
        assertEquals(3, n.number);
        assertEquals(1, PreferenceStore.getInt(app, "badge_push", 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.BADGE_COUNT_UPDATE"
                .equals(i.getAction()) && i.getIntExtra("badge_count", 0) == 3));
        Intent open = opens(n);
        assertEquals("https://m.shop.example/event/spring.html", open.getStringExtra("openurl"));
        assertEquals("1001", open.getStringExtra("pushCheckIdx"));
        // The receipt for a received push carries app_op rvc.
        assertEquals("rvc", standIn.requests("push_checker.php").get(0).get("app_op"));
    }

    @Test
    public void pushRulesPerMessageType() throws Exception {
        // With pushEnable off even a push_back Y push is neither shown nor receipted, as checked
        // after the wait below.
        PreferenceStore.put(app, "pushEnable", false);
        push("msg_type", "push", "msg_idx", "1", "msg", "dropped", "push_back", "Y");
        assertTrue(shown().isEmpty());

        PreferenceStore.put(app, "pushEnable", true);
        // isAlive only sends a receipt, so of the four pushes sent with pushes on, three
        // notifications result: retarget, popbanner and notice.
        push("msg_type", "isAlive", "msg_idx", "2");
        push("msg_type", "retarget", "msg_idx", "3", "msg", "Your cart", "short_cut", "https://m.shop.example/order/basket.html");
        push("msg_type", "popbanner", "msg_idx", "4", "msg", "Last day");
        push("msg_type", "notice", "msg_idx", "5", "msg", "Service notice", "push_back", "Y", "text_color", "ffffff|000000");
        assertTrue(AppRun.runUntil(() -> received("push_checker.php", "msg_idx", "2")
                && received("push_checker.php", "msg_idx", "5"), 10000));
        assertFalse(received("push_checker.php", "msg_idx", "1"));

        assertEquals(3, shown().size());
        // In these tests a retarget shows with id 2 and a popbanner with id 3.
        Notification retarget = shadowOf(nm).getNotification(2);
        assertEquals("retarget", retarget.getChannelId());
        // The retarget link gains from and byapps_no query parameters, byapps_no being 0 here.
        assertEquals("https://m.shop.example/order/basket.html?from=byapps_retarget_service&byapps_no=0",
                opens(retarget).getStringExtra("openurl"));
        assertEquals("Last day", text(shadowOf(nm).getNotification(3)));
        Notification notice = shown().stream().filter(n -> text(n).equals("Service notice")).findFirst().get();
        // The notice is expected to carry both a full-screen intent and a custom content view,
        // built from its text_color value.
        assertNotNull(notice.fullScreenIntent);
        assertNotNull(notice.contentView);
        // only the notice counts on the badge
        assertEquals(1, PreferenceStore.getInt(app, "badge_push", 0));
    }

    @Test
    public void retargetMaiPushShowsFavoriteProductUnlessFeedbackOrHome() throws Exception {
        // leaveTime is stored in seconds, here one hour before now.
        PreferenceStore.put(app, "leaveTime", System.currentTimeMillis() / 1000 - 3600);
        PreferenceStore.put(app, "favor_items", "{\"items\":[{\"code\":\"7\",\"title\":\"Blue shirt\",\"thum\":\"" + BLUE
                + "\",\"link\":\"https://m.shop.example/product/7\"}]}");
        // With a stored favourite item, #PRODUCT# takes its title, and the notification uses its
        // BLUE thumbnail and its link in place of the push's RED picture and short_cut. The link
        // gains utm_source and byapps_reno, and no_retarget counts this push as 1.
        push("msg_type", "retarget_mai", "msg_idx", "77", "msg", "#PRODUCT# is waiting", "image_url", RED,
                "short_cut", "https://m.shop.example/");
        assertTrue(AppRun.runUntil(() -> !shown().isEmpty(), 10000));
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("Blue shirt is waiting", text(n));
        assertEquals(30, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("https://m.shop.example/product/7?utm_source=byapps_mai_retarget&byapps_reno=0",
                opens(n).getStringExtra("openurl"));
        assertEquals(1, PreferenceStore.getInt(app, "no_retarget", 0));

        // byapps://ccf (feedback page) keeps the push's own picture and link
        nm.cancelAll();
        // no_retarget is reset so the feedback-page push starts from the same count as the first.
        PreferenceStore.put(app, "no_retarget", 0);
        push("msg_type", "retarget_mai", "msg_idx", "78", "msg", "Tell us", "image_url", RED, "short_cut", "byapps://ccf");
        assertTrue(AppRun.runUntil(() -> !shown().isEmpty(), 10000));
        n = shadowOf(nm).getNotification(2);
        assertEquals(40, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("byapps://ccf", opens(n).getStringExtra("openurl"));

        // retarget pushes are off: nothing shown
        nm.cancelAll();
        // With ps_retarget off a retarget_mai push must show nothing.
        PreferenceStore.put(app, "ps_retarget", false);
        push("msg_type", "retarget_mai", "msg_idx", "79", "msg", "off", "short_cut", "byapps://plc");
        assertTrue(shown().isEmpty());
    }

    /** Local time on the day 20 days from now at the given hour and minute. */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Twenty days ahead keeps the moment in the future whatever the hour of the run. Since 600
        // hours is 25 days, maiAlarmFor then puts leaveTime about five days in the past.
        c.add(Calendar.DAY_OF_MONTH, 20);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A service_start push sets the MAI alarm delay_time hours after leaving the app; quiet hours move it. */
    private ScheduledAlarm maiAlarmFor(long wantedFire, boolean etiquette) throws Exception {
        PreferenceStore.put(app, "ps_etiquette", etiquette);
        PreferenceStore.put(app, "leaveTime", (wantedFire - 600 * HOUR) / 1000);
        // A service_start push with delay_time 600 should schedule one repeating alarm with
        // request code 3, carrying msg_type MAI, at leaveTime plus 600 hours and repeating every
        // 600 hours.
        push("msg_type", "retarget_mai", "msg_idx", "service_start", "delay_time", "600");
        // Exactly one alarm after every call, although the helper runs four times in one test, so
        // each service_start replaces the earlier MAI alarm instead of adding another.
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(3, requestCode(alarm));
        assertEquals("MAI", shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg_type"));
        assertEquals(600 * HOUR, alarm.interval);
        return alarm;
    }

    @Test
    public void maiAlarmFollowsDelayTimeAndQuietHours() throws Exception {
        // Without quiet hours the alarm fires exactly at leaveTime plus 600 hours. With quiet
        // hours, a 23:00 time moves back to 20:50 and a 03:00 time forward to 08:10, while 14:00
        // stays as it is.
        assertEquals(at(23, 0), maiAlarmFor(at(23, 0), false).triggerAtTime);
        assertEquals(at(20, 50), maiAlarmFor(at(23, 0), true).triggerAtTime);
        assertEquals(at(8, 10), maiAlarmFor(at(3, 0), true).triggerAtTime);
        assertEquals(at(14, 0), maiAlarmFor(at(14, 0), true).triggerAtTime);
        // service_start only schedules; it shows no notification.
        assertTrue(shown().isEmpty());

        // service_close removes the MAI alarm.
        push("msg_type", "retarget_mai", "msg_idx", "service_close");
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void maiAlarmAsksServerAndFollowsItsAnswer() throws Exception {
        long leave = System.currentTimeMillis() / 1000 - 3600;
        PreferenceStore.put(app, "leaveTime", leave);
        // no_retarget 2 is expected to travel to the server as send_no.
        PreferenceStore.put(app, "no_retarget", 2);
        Intent mai = new Intent(app, NotiReceiver.class).putExtra("msg_type", "MAI");
        // The mai value in standIn's settings decides the server's answer; the finally block puts
        // the saved value back so other tests see the original.
        org.json.JSONObject settings = standIn.data().getJSONObject("settings");
        String saved = settings.getString("mai");
        try {
            // With pushEnable off the first MAI broadcast must do nothing; the check below expects
            // a single app_retarget_check.php request, which comes from the second broadcast.
            PreferenceStore.put(app, "pushEnable", false);
            app.sendBroadcast(mai);
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceStore.put(app, "pushEnable", true);
            // An answer of 600 schedules the alarm at leave * 1000 + 600 * HOUR, leave being
            // converted from seconds to milliseconds, with a 600-hour interval.
            settings.put("mai", "600");
            app.sendBroadcast(mai);
            assertTrue(AppRun.runUntil(() -> alarms().size() == 1, 10000));
            assertEquals(1, standIn.requests("app_retarget_check.php").size());
            Map<String, String> check = standIn.requests("app_retarget_check.php").get(0);
            assertEquals("check", check.get("op"));
            assertEquals("" + leave, check.get("leave_time"));
            assertEquals("2", check.get("send_no"));
            ScheduledAlarm alarm = alarms().get(0);
            assertEquals(3, requestCode(alarm));
            assertEquals(600 * HOUR, alarm.interval);
            assertEquals(leave * 1000 + 600 * HOUR, alarm.triggerAtTime);

            // An answer of N cancels the MAI alarm.
            settings.put("mai", "N");
            app.sendBroadcast(mai);
            assertTrue(AppRun.runUntil(() -> alarms().isEmpty(), 10000));
        } finally {
            settings.put("mai", saved);
        }
    }

    @Test
    public void retargetStepsFollowTheirSchedule() throws Exception {
        // The titles split on the pipe and the times on the colon, so step 1 says Still thinking?
        // and step 2, scheduled 600 hours after step 1 runs, says Last chance.
        PreferenceStore.put(app, "retarget_set_data", "{\"title\":\"Still thinking?|Last chance\",\"time\":\"24:600\","
                + "\"link\":\"https://m.shop.example/order/basket.html\"}");
        // the first step, as MainActivity's alarm carries it
        Intent step = new Intent(app, NotiReceiver.class).putExtra("title", "").putExtra("notice_title", "")
                .putExtra("msg", "Still thinking?").putExtra("msg_type", "retarget").putExtra("msg_idx", "")
                .putExtra("set_time_count", 1).putExtra("image_url", "").putExtra("short_cut", "https://m.shop.example/order/basket.html")
                .putExtra("text_color", "").putExtra("popup", "");
        // With ps_retarget off the first broadcast is dropped, so only one push_checker.php
        // request, with send_no 1 and app_op retarget_push, follows the second.
        PreferenceStore.put(app, "ps_retarget", false);
        app.sendBroadcast(step);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceStore.put(app, "ps_retarget", true);
        app.sendBroadcast(step);
        assertTrue(AppRun.runUntil(() -> received("push_checker.php", "app_op", "retarget_push"), 10000));
        assertEquals(1, standIn.requests("push_checker.php").size());
        assertEquals("1", standIn.requests("push_checker.php").get(0).get("send_no"));
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("Still thinking?", text(n));
        assertEquals("https://m.shop.example/order/basket.html?from=byapps_retarget_service&byapps_no=1",
                opens(n).getStringExtra("openurl"));

        ScheduledAlarm next = alarms().get(0);
        // Request code 0 marks the alarm for the next retarget step.
        assertEquals(0, requestCode(next));
        // The delay is measured from when step 1 ran, so the check allows up to one minute less
        // than 600 hours.
        long inHours = next.triggerAtTime - System.currentTimeMillis();
        assertTrue(inHours > 600 * HOUR - 60000 && inHours <= 600 * HOUR);
        Intent second = shadowOf(next.operation).getSavedIntent();
        assertEquals("Last chance", second.getStringExtra("msg"));
        assertEquals(2, second.getIntExtra("set_time_count", 0));

        nm.cancelAll();
        // Firing the last step shows it, schedules no further alarm and clears retarget_set_data.
        shadowOf(am).fireAlarm(next);
        assertTrue(AppRun.runUntil(() -> !shown().isEmpty(), 10000));
        assertEquals("Last chance", text(shadowOf(nm).getNotification(2)));
        assertTrue(alarms().isEmpty());
        assertEquals("", PreferenceStore.getString(app, "retarget_set_data", ""));
    }

    @Test
    public void reminderReshowsPushAfterItsMinutes() throws Exception {
        // With ps_reminder off, a push whose popup is R_30 schedules no alarm.
        PreferenceStore.put(app, "ps_reminder", false);
        push("msg_type", "news", "msg_idx", "8", "msg", "no reminder", "popup", "R_30");
        assertTrue(alarms().isEmpty());

        PreferenceStore.put(app, "ps_reminder", true);
        // With reminders on, R_30 schedules a reminder with request code 1 thirty minutes ahead;
        // the one-minute margin allows for time spent in the test.
        push("msg_type", "news", "msg_idx", "9", "msg", "New arrivals", "popup", "R_30");
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, requestCode(alarm));
        long in = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 29 * 60000 && in <= 30 * 60000);
        // badge_push is 2 because both news pushes counted, including the first one that got no
        // reminder.
        assertEquals(2, PreferenceStore.getInt(app, "badge_push", 0));

        nm.cancelAll();
        // Firing the reminder reshows the push; its tap opens it as news with the original msg_idx
        // 9.
        shadowOf(am).fireAlarm(alarm);
        assertTrue(AppRun.runUntil(() -> !shown().isEmpty(), 10000));
        Notification n = shown().get(0);
        assertEquals("New arrivals", text(n));
        assertEquals("news", opens(n).getStringExtra("openType"));
        assertEquals("9", opens(n).getStringExtra("pushCheckIdx"));
        // a reminder does not count again on the badge
        assertEquals(2, PreferenceStore.getInt(app, "badge_push", 0));
    }

    @Test
    public void popupYShowsMessageDialog() throws Exception {
        // popup Y should open ShowMSGActivity with a dialog; its first button starts MainActivity
        // with the push's link and index and finishes the screen.
        push("msg_type", "push", "msg_idx", "11", "msg", "Open now?", "popup", "Y", "short_cut", "https://m.shop.example/event/spring.html");
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof ShowMSGActivity, 5000));
        ShowMSGActivity screen = (ShowMSGActivity) AppRun.top;
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Open now?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_button1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://m.shop.example/event/spring.html", open.getStringExtra("openurl"));
        assertEquals("11", open.getStringExtra("pushCheckIdx"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenOffPushShowsPopupUnlessLockScreenIsOn() throws Exception {
        // ps4 with a non-interactive screen leads to PushPopupActivity, but with lockScreen and
        // lockEnable both true no activity may start.
        PreferenceStore.put(app, "ps4", true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        PreferenceStore.put(app, "lockScreen", true);
        PreferenceStore.put(app, "lockEnable", true);
        push("msg_type", "push", "msg_idx", "12", "msg", "lock screen shows it");
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceStore.put(app, "lockEnable", false);
        push("msg_type", "push", "msg_idx", "13", "msg", "Your order has shipped", "short_cut", "https://m.shop.example/order/list.html");
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof PushPopupActivity, 5000));
        PushPopupActivity popup = (PushPopupActivity) AppRun.top;
        assertEquals("Your order has shipped", ((TextView) popup.findViewById(R.id.msg)).getText().toString());
        // The push has no image_url, so the image view is gone.
        assertEquals(View.GONE, popup.findViewById(R.id.img).getVisibility());
        // bt_right opens the push's link with its index and finishes the popup.
        popup.findViewById(R.id.bt_right).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals("https://m.shop.example/order/list.html", open.getStringExtra("openurl"));
        assertEquals("13", open.getStringExtra("pushCheckIdx"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupPShowsBannerOnScreenOffTwice() throws Exception {
        push("msg_type", "push", "msg_idx", "14", "msg", "Sale ends tonight", "popup", "P", "short_cut", "https://m.shop.example/event/spring.html");
        // popup P starts PushBannerService; Robolectric only records the start, so the service is
        // built and started by hand from the recorded Intent.
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushBannerService.class.getName(), start.getComponent().getClassName());
        PushBannerService service = Robolectric.buildService(PushBannerService.class, start).create().startCommand(0, 1).get();
        // The service runs in the foreground under notification id 8.
        assertEquals(8, shadowOf(service).getLastForegroundNotificationId());

        // the user has left the app; each screen off brings the banner, at most twice
        ByappsApplication.enabled = false;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(AppRun.runUntil(() -> AppRun.top instanceof PushBannerActivity, 5000));
        PushBannerActivity banner = (PushBannerActivity) AppRun.top;
        assertEquals(app.getString(R.string.settings_menu_reminder), ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertEquals("Sale ends tonight", ((TextView) banner.findViewById(R.id.msg)).getText().toString());
        // After the first showing the stored count reads 2.
        assertEquals(2, PreferenceStore.getInt(app, "push_reminder_count", 0));
        // the first showing shakes the card, which ends where it began
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // 1200 ms of looper time lets the shake finish, leaving translationY at 0 within 0.01.
        assertEquals(0f, banner.findViewById(R.id.banner_body).getTranslationY(), 0.01f);

        // The second screen off ends the cycle: another activity comes to the top, the count key
        // is removed and the service is stopped.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(AppRun.runUntil(() -> AppRun.top != banner, 5000));
        assertFalse(PreferenceStore.contains(app, "push_reminder_count"));
        assertEquals(PushBannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The earlier banner still answers a click, opening the push's link and finishing.
        banner.findViewById(R.id.banner_body).performClick();
        Intent open = shadowOf(banner).getNextStartedActivity();
        assertEquals("https://m.shop.example/event/spring.html", open.getStringExtra("openurl"));
        assertTrue(banner.isFinishing());
    }
}
