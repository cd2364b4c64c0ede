/*
 * Drives member login from the settings screen's login row into LoginActivity, then checks two
 * things: the requests `AppRun.standIn` recorded for each path, and what `PreferenceStore` kept.
 * `SettingsRun` opens screens, taps list rows by their "type" and starts the activity a tap led
 * to, so settings must be opened and tapped before `LoginActivity` is started. The third test
 * edits the device's login data in place and puts the earlier values back in a finally block, so
 * later tests see them unchanged.
 */
package com.galterex.byapps;

import static com.galterex.byapps.SettingsRun.rowView;
import static com.galterex.byapps.SettingsRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galterex.byapps.stub.ApiStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.util.Map;

/** Member login from the settings screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * One login feeds every later step. The point bar, the lock row, a reopened login screen and
     * logout all read what it kept, so the steps must stay in this order.
     */
    @Test
    public void memberLoginKeepsTheEncryptedPasswordAndLogoutClearsIt() throws Exception {
        // The controller is kept so that the screen can be paused and resumed after login, which
        // makes it reread the login state.
        ActivityController<SettingsActivity> screen = SettingsRun.openSettings();
        SettingsActivity settings = screen.get();
        ApiStandIn standIn = AppRun.standIn;
        ListView list = settings.findViewById(R.id.listview);
        tap(list, "type", "login");
        assertTrue(SettingsRun.logIn(SettingsRun.start(LoginActivity.class).get(), "tester1", "test1234!"));

        // login_cert, the shop platform's encryption, the shop's login and login_cert_self, in turn
        assertEquals(1, standIn.requests("login_cert.php").size());
        // A non-empty auth_string shows the password went through the encryption call before the
        // shop's own login request.
        assertFalse(standIn.requests("/crypt/AuthSSLManagerV2.php").get(0).get("auth_string").isEmpty());
        assertEquals("StandInClient01", standIn.requests("/openapi/member/v2/login/").get(0).get("client_id"));
        assertEquals("tester1", standIn.requests("login_cert_self.php").get(0).get("mem_id"));
        assertEquals("tester1", PreferenceStore.getString(settings, "byappsID", ""));
        // The kept password must differ from the typed one.
        String kept = PreferenceStore.getString(settings, "shop_key", "");
        assertNotEquals("test1234!", kept);
        // It decrypts back only with the key stored under shop_login_key, so shop_key and
        // shop_login_key must be kept and cleared together.
        assertEquals("test1234!", PushUtil.decryptAes(kept, PreferenceStore.getString(settings, "shop_login_key", "")));

        // back on the settings screen: the row offers logout and the point bar shows the member's balance
        screen.pause().resume();
        // After the resume the same row carries the logout title, so the settings list is rebuilt
        // from the login state.
        assertEquals(settings.getString(R.string.settings_logout), SettingsRun.shown(list, "type", "logout", R.id.row_title));
        // "#,###" groups thousands, so a balance of 12345 points must read "12,345 PT".
        assertEquals(new DecimalFormat("#,###").format(standIn.points("tester1")) + " PT",
                ((TextView) settings.findViewById(R.id.point)).getText().toString());

        // a member can turn the lock screen on
        rowView(list, "type", "lock").findViewById(R.id.row_switch).performClick();
        // Switching lock on must start `LockScreenService`. `getNextStartedService` takes the
        // oldest start not yet read.
        assertEquals(LockScreenService.class.getName(),
                shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(settings.getString(R.string.toast_msg_lock_enable), ShadowToast.getTextOfLatestToast());
        // and the point bar opens their reward list
        settings.findViewById(R.id.myPoint).performClick();
        // The point bar passes the reward list address to the next started screen as its "url"
        // extra.
        assertEquals("https://api.appvendor.example/API5.5/reward_list.php", SettingsRun.next().getStringExtra("url"));

        // a login screen opened again logs in by itself with the kept id and password
        LoginActivity again = SettingsRun.start(LoginActivity.class, new Intent(settings, LoginActivity.class)).get();
        // A new login screen fills the password field with the decrypted kept password.
        assertEquals("test1234!", ((EditText) again.findViewById(R.id.user_pwd)).getText().toString());
        // Waits up to 20000 ms for the screen to log in and close without a tap.
        assertTrue(AppRun.runUntil(again::isFinishing, 20000));
        // A second `login_cert.php` request shows the automatic login ran the same request chain
        // again.
        assertEquals(2, standIn.requests("login_cert.php").size());

        // `contains` is checked rather than `getString`, so even an empty value left behind under
        // one of the four keys fails the test.
        tap(list, "type", "logout");
        for (String key : new String[] {"byappsID", "shop_key", "shop_token", "shop_login_key"}) {
            assertFalse(key, PreferenceStore.contains(settings, key));
        }
        // Logout also loads the shop's logout page in the main WebView, so the web session ends
        // with the app's.
        assertEquals("https://m.shop.example/exec/front/Member/logout/", shadowOf(SettingsRun.main.webView).getLastLoadedUrl());
        assertTrue(settings.isFinishing());
    }

    /**
     * Both empty-field refusals happen before any request is sent; only the wrong password reaches
     * the shop.
     */
    @Test
    public void emptyIdOrPasswordAndAWrongPasswordAreRefused() throws Exception {
        ActivityController<SettingsActivity> screen = SettingsRun.openSettings();
        ApiStandIn standIn = AppRun.standIn;
        tap(screen.get().findViewById(R.id.listview), "type", "login");
        LoginActivity login = SettingsRun.start(LoginActivity.class).get();
        EditText id = login.findViewById(R.id.user_id);
        EditText password = login.findViewById(R.id.user_pwd);

        // With both fields empty the id toast shows, so the id is checked before the password.
        login.findViewById(R.id.sendBtn).performClick();
        assertEquals(login.getString(R.string.toast_msg_id), ShadowToast.getTextOfLatestToast());
        id.setText("tester1");
        login.findViewById(R.id.sendBtn).performClick();
        assertEquals(login.getString(R.string.toast_msg_pw), ShadowToast.getTextOfLatestToast());
        // A condition that is never true turns the looper for the full 300 ms, giving any stray
        // request time to appear before the emptiness check.
        AppRun.runUntil(() -> false, 300);
        assertTrue(standIn.requests("login_cert.php").isEmpty());

        // a wrong password is refused by the shop: nothing is kept and the screen stays
        password.setText("wrong");
        login.findViewById(R.id.sendBtn).performClick();
        // The expected refusal text is read from the data under texts/login_fail, so it follows
        // that data.
        String refused = standIn.data().getJSONObject("texts").getString("login_fail");
        assertTrue(AppRun.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 15000));
        // A refused login keeps no id, and the screen stays open.
        assertEquals("", PreferenceStore.getString(login, "byappsID", ""));
        assertFalse(login.isFinishing());

        // the console's "Join" button leads the visitor to the shop's join page on the main screen
        Button join = login.findViewById(R.id.customBtn);
        // The label of the custom button comes from the console data.
        assertEquals("Join", join.getText().toString());
        join.performClick();
        assertTrue(login.isFinishing());
        // Pausing and resuming lets settings act on the join choice: the main WebView loads the
        // join page and settings closes.
        screen.pause().resume();
        assertEquals("https://m.shop.example/member/agreement.html", shadowOf(SettingsRun.main.webView).getLastLoadedUrl());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aShopOfAnotherPlatformGetsTheIdAndPasswordInItsOwnFormFields() throws Exception {
        JSONObject loginData = AppRun.device().data().getJSONObject("login");
        String host = loginData.getString("login_host");
        String exe = loginData.getString("login_exe");
        // `JSONObject.put` returns the object, so both fields are set in one chain.
        loginData.put("login_host", "shop").put("login_exe", "https://m.shop.example/exec/front/Member/login/");
        try {
            SettingsActivity settings = SettingsRun.openSettings().get();
            tap(settings.findViewById(R.id.listview), "type", "login");
            assertTrue(SettingsRun.logIn(SettingsRun.start(LoginActivity.class).get(), "tester2", "pass5678"));
            // For this host, id and password go as member_id and member_passwd form fields of the
            // shop's login form.
            Map<String, String> form = AppRun.standIn.requests("/exec/front/Member/login/").get(0);
            assertEquals("tester2", form.get("member_id"));
            assertEquals("pass5678", form.get("member_passwd"));
            // No encryption request is made for this host.
            assertTrue(AppRun.standIn.requests("/crypt/AuthSSLManagerV2.php").isEmpty());
            assertEquals("tester2", PreferenceStore.getString(settings, "byappsID", ""));
            assertEquals("shop", PreferenceStore.getString(settings, "shop_host", ""));
        } finally {
            // Puts back the values read before the change, even when an assertion failed.
            loginData.put("login_host", host).put("login_exe", exe);
        }
    }
}
