/*
 * Checks the settings screen as a user reaches it from the settings tab once the app check has
 * passed. The tests cover the target of each row, the lock switch and point bar that require a
 * login, a link that clears the cache, the version row's toasts, dialog and tester registration,
 * the language screen's confirm-and-restart flow, and the push detail screen. Rows are found and
 * tapped by the values in their adapter maps through SettingsRun, and the screen a tap leads to is
 * read from the last intent the app started. Tests that edit the shared console settings put the
 * old value back in finally.
 */
package com.galterex.byapps;

import static com.galterex.byapps.SettingsRun.next;
import static com.galterex.byapps.SettingsRun.rowView;
import static com.galterex.byapps.SettingsRun.shown;
import static com.galterex.byapps.SettingsRun.switchedOn;
import static com.galterex.byapps.SettingsRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galterex.byapps.stub.ApiStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The settings screen opened from the tab bar behind the app check, its rows, language and push screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        JSONObject console = AppRun.device().data().getJSONObject("settings");
        String links = console.getString("settings_links");
        // a link the console gave without its URL yet is left out
        console.put("settings_links", links.replace("Y{|}", "Y{|}Coming soon{|}") + "{|}Blog{}safari://blog.shop.example{|}Fresh start{}byapps://clearCache");
        try {
            SettingsActivity settings = SettingsRun.openSettings().get();
            ListView list = settings.findViewById(R.id.listview);

            tap(list, "type", "news");
            Intent page = next();
            assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
            // The news row opens the in-app web view with isApi set to true.
            assertEquals("https://api.appvendor.example/API5.5/news_feed.php", page.getStringExtra("url"));
            assertTrue(page.getBooleanExtra("isApi", false));

            tap(list, "type", "coupon");
            assertEquals("https://api.appvendor.example/API5.5/app_coupon.php", next().getStringExtra("url"));

            tap(list, "type", "cscenter");
            Intent call = next();
            // The customer centre row starts ACTION_DIAL with a tel: URI, not a call.
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            assertEquals("tel:1588-0000", call.getDataString());

            // Every adapter item is checked, not just the visible rows, so the entry without a URL
            // is missing from the list data itself.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                assertFalse("Coming soon".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("list")));
            }
            tap(list, "list", "Notice");
            page = next();
            assertEquals("https://m.shop.example/board/notice.html", page.getStringExtra("url"));
            // A console link opens in the web view with isBottom set to true.
            assertTrue(page.getBooleanExtra("isBottom", false));
            tap(list, "list", "Blog");
            assertEquals("http://blog.shop.example", next().getDataString());

            tap(list, "type", "lang");
            assertEquals(LangSettingsActivity.class.getName(), next().getComponent().getClassName());

            tap(list, "type", "login");
            Intent login = next();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The login intent carries fromSettings set to true.
            assertTrue(login.getBooleanExtra("fromSettings", false));

            // the lock screen and the point bar ask a visitor to log in first
            rowView(list, "type", "lock").findViewById(R.id.row_switch).performClick();
            // For a visitor, tapping the lock switch starts the login screen instead, and
            // lockEnable stays false.
            assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
            assertFalse(PreferenceStore.getBoolean(settings, "lockEnable", false));
            View pointBar = settings.findViewById(R.id.myPoint);
            assertEquals(View.VISIBLE, pointBar.getVisibility());
            // For a visitor the point bar stays visible, but its title starts with the login_need
            // text.
            assertTrue(((TextView) settings.findViewById(R.id.point_title)).getText().toString()
                    .startsWith(settings.getString(R.string.login_need)));
            pointBar.performClick();
            assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

            // a byapps:// link is run by the main screen: here it clears the cache, and settings close
            tap(list, "list", "Fresh start");
            assertEquals(settings.getString(R.string.clear_cache), ShadowToast.getTextOfLatestToast());
            assertTrue(settings.isFinishing());
        } finally {
            console.put("settings_links", links);
        }
    }

    @Test
    public void versionRowRegistersATesterOnTheEighthTapOnlyWithPushOn() throws Exception {
        SettingsActivity settings = SettingsRun.openSettings().get();
        ApiStandIn standIn = AppRun.standIn;
        ListView list = settings.findViewById(R.id.listview);
        // the first seven taps only say the version is the latest; the eighth needs push on
        for (int i = 0; i < 7; i++) {
            tap(list, "type", "version");
            assertEquals(settings.getString(R.string.toast_msg_latest_version), ShadowToast.getTextOfLatestToast());
        }
        tap(list, "type", "version");
        // On the eighth tap with push still off, only the push-check toast shows and no tester
        // request is sent.
        assertEquals(settings.getString(R.string.toast_msg_push_check), ShadowToast.getTextOfLatestToast());
        assertTrue(standIn.requests("register_tester.php").isEmpty());

        // the push switch turns push on and tells the server
        rowView(list, "type", "push").findViewById(R.id.row_switch).performClick();
        // pushEnable is stored at once, while the server request comes later, so the looper is
        // turned until it is recorded.
        assertTrue(PreferenceStore.getBoolean(settings, "pushEnable", false));
        assertTrue(AppRun.runUntil(() -> !standIn.requests("push_state.php").isEmpty(), 10000));
        assertEquals("1", standIn.requests("push_state.php").get(0).get("push_agree"));
        // The main push switch sends an empty op, unlike the detail screen's per-item ops.
        assertEquals("", standIn.requests("push_state.php").get(0).get("op"));
        assertTrue(switchedOn(list, "type", "push"));

        // Push is now on, so this next tap, the ninth, registers the tester without seven more
        // taps first.
        tap(list, "type", "version");
        assertTrue(AppRun.runUntil(() -> !standIn.requests("register_tester.php").isEmpty(), 10000));
        assertEquals("a1b2c3d4e5f60718", standIn.requests("register_tester.php").get(0).get("app_uid"));
        JSONObject texts = standIn.data().getJSONObject("texts");
        assertTrue(AppRun.runUntil(() -> texts.optString("tester_added").equals(ShadowToast.getTextOfLatestToast())
                || texts.optString("tester_known").equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void aNewerVersionOffersTheStore() throws Exception {
        JSONObject console = AppRun.device().data().getJSONObject("settings");
        // An updatever above 1.0 makes the version row show the new-version text, and finally puts
        // 1.0 back.
        console.put("updatever", "1.1");
        try {
            SettingsActivity settings = SettingsRun.openSettings().get();
            ListView list = settings.findViewById(R.id.listview);
            assertEquals(settings.getString(R.string.toast_msg_new_version), shown(list, "type", "version", R.id.row_subtxt));
            tap(list, "type", "version");
            assertTrue(SettingsRun.dialogText().contains(String.format(settings.getString(R.string.update_version), "1.1")));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
            assertEquals("market://details?id=com.galterex.byapps", next().getDataString());
        } finally {
            console.put("updatever", "1.0");
        }
    }

    @Test
    public void aLanguagePickedRestartsTheAppInIt() throws Exception {
        SettingsActivity settings = SettingsRun.openSettings().get();
        tap(settings.findViewById(R.id.listview), "type", "lang");
        LangSettingsActivity screen = SettingsRun.start(LangSettingsActivity.class).get();
        ListView rows = screen.findViewById(R.id.listview);
        // The row of the language in use, matched by its short code, shows the check mark.
        assertEquals(View.VISIBLE, rowView(rows, "code", PushUtil.getLanguageShort(screen)).findViewById(R.id.row_check).getVisibility());
        String confirm = screen.getString(R.string.current_lang_confirm);

        // "no" keeps the language; the language in use asks nothing
        tap(rows, "code", "ko");
        // Picking another language first asks for confirmation.
        assertTrue(SettingsRun.dialogText().contains(confirm));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick();
        tap(rows, "code", PushUtil.getLanguageShort(screen));
        // Tapping the language in use opens no new dialog, so the latest dialog is the one already
        // declined.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", PreferenceStore.getString(screen, "set_lang", ""));
        // Declining stored nothing and started no activity.
        assertNull(next());

        // "yes" stores the language and starts the main screen afresh in it
        tap(rows, "code", "ja");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        assertTrue(PreferenceStore.getString(screen, "set_lang", "").startsWith("ja_"));
        Intent restart = next();
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only the two flags checked, so other flags on the intent don't fail the
        // test.
        assertEquals(fresh, restart.getFlags() & fresh);
        // the restart clears the old task; Robolectric keeps its windows, so they are taken down as the system would
        for (Activity old : new Activity[] {SettingsRun.main, settings, screen}) {
            old.finish();
            old.getWindowManager().removeViewImmediate(old.getWindow().getDecorView());
        }
        MainActivity main = SettingsRun.start(MainActivity.class, restart).get();
        // The restarted main screen sends a second log, and that log carries ja as app_lang.
        assertTrue(AppRun.runUntil(() -> AppRun.standIn.requests("app_log.php").size() == 2, 10000));
        assertEquals("ja", AppRun.standIn.requests("app_log.php").get(1).get("app_lang"));
        ((ViewGroup) main.findViewById(R.id.tabmenu6)).getChildAt(0).performClick();
        SettingsActivity inJapanese = SettingsRun.start(SettingsActivity.class).get();
        ListView list = inJapanese.findViewById(R.id.listview);
        // The language row's subtitle now names Japanese.
        assertEquals("日本語", shown(list, "type", "lang", R.id.row_subtxt));
        // the app's own text follows: the screen's title and its rows
        assertEquals("設定", ((TextView) inJapanese.findViewById(R.id.topBartitle)).getText().toString());
        assertEquals("言語設定", shown(list, "type", "lang", R.id.row_title));
    }

    @Test
    public void pushDetailSwitchesAreSentOrKeptOnTheDevice() throws Exception {
        SettingsActivity settings = SettingsRun.openSettings().get();
        ApiStandIn standIn = AppRun.standIn;
        rowView(settings.findViewById(R.id.listview), "type", "push").findViewById(R.id.row_detail).performClick();
        NotiSettingsActivity screen = SettingsRun.start(NotiSettingsActivity.class).get();
        ListView rows = screen.findViewById(R.id.listview);
        // The list grows past two rows only once the server's push items have arrived, so the
        // count is awaited.
        assertTrue(AppRun.runUntil(() -> rows.getAdapter().getCount() > 2, 10000));
        // The detail screen's first request asks for the state.
        assertEquals("state", standIn.requests("push_state.php").get(0).get("op"));
        JSONObject items = standIn.data().getJSONObject("push_items");
        assertTrue(switchedOn(rows, "list", items.getJSONObject("retarget").getString("title")));
        assertFalse(switchedOn(rows, "type", "ps3"));

        // a server switch is sent and kept once the server has answered
        rowView(rows, "type", "retarget").findViewById(R.id.row_switch).performClick();
        // The test waits for both the second request and ps_retarget turning false, because the
        // value is kept only after the server answers.
        assertTrue(AppRun.runUntil(() -> standIn.requests("push_state.php").size() == 2
                && !PreferenceStore.getBoolean(screen, "ps_retarget", true), 10000));
        assertEquals("retarget", standIn.requests("push_state.php").get(1).get("op"));
        assertEquals("0", standIn.requests("push_state.php").get(1).get("push_agree"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(items.getJSONObject("retarget").getString("title")));

        // a device switch (the light) stays on the device
        rowView(rows, "type", "ps3").findViewById(R.id.row_switch).performClick();
        // ps3 is stored on the device straight from the switch.
        assertTrue(PreferenceStore.getBoolean(screen, "ps3", false));
        // The looper turns for 300 ms with a condition that never holds, which gives any stray
        // request time to appear before the count is checked.
        AppRun.runUntil(() -> false, 300);
        assertEquals(2, standIn.requests("push_state.php").size());

        // opened again, the screen shows the switches as left without asking the server
        screen.finish();
        // The screen is reopened with a new intent of its own.
        ListView again = SettingsRun.start(NotiSettingsActivity.class, new Intent(settings, NotiSettingsActivity.class)).get()
                .findViewById(R.id.listview);
        assertFalse(switchedOn(again, "type", "retarget"));
        assertTrue(switchedOn(again, "type", "ps3"));
        // Still two requests: the reopened screen shows the stored switches without a state
        // request.
        assertEquals(2, standIn.requests("push_state.php").size());
    }
}
