package com.galterex.byapps;

import static com.galterex.byapps.SettingsRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.galterex.byapps.stub.ApiStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The reward roulette a member's attendance opens: prizes from the server, spin, result sent, points. */
@RunWith(RobolectricTestRunner.class)
public class RouletteTest {

    @Test
    public void attendanceOpensTheRouletteWhoseSpinEarnsThePrizeOnce() throws Exception {
        // a member of this test only, so the stand-in holds no earlier attendance or spin of theirs
        JSONArray members = AppRun.device().data().getJSONArray("members");
        // The member is appended last so that the finally block can remove exactly this entry by
        // position.
        members.put(new JSONObject().put("id", "spinner").put("password", "spin4321").put("point", 0));
        try {
            ActivityController<SettingsActivity> screen = SettingsRun.openSettings();
            SettingsActivity settings = screen.get();
            ApiStandIn standIn = AppRun.standIn;
            // Tapping the login row makes the app ask for the login screen, and start then opens
            // it from that last intent.
            tap(settings.findViewById(R.id.listview), "type", "login");
            assertTrue(SettingsRun.logIn(SettingsRun.start(LoginActivity.class).get(), "spinner", "spin4321"));

            // the shop page asks for today's attendance points through the app's bridge
            ((ByappsWebView.JsBridge) shadowOf(SettingsRun.main.webView).getJavascriptInterface("byappsJSI"))
                    .callAPI("checkAppPoint", "");
            assertTrue(AppRun.runUntil(() -> AppRun.top instanceof RouletteActivity, 15000));
            RouletteActivity roulette = (RouletteActivity) AppRun.top;
            // The intent is kept so that the same roulette, with the same extras, can be opened
            // again later.
            Intent opened = roulette.getIntent();
            Button spin = roulette.findViewById(R.id.btn_spin);
            // The button turning on is the test's signal that the first roulette request has been
            // answered.
            assertTrue(AppRun.runUntil(spin::isEnabled, 15000));
            List<Map<String, String>> asked = standIn.requests("app_roulette.php");
            assertEquals("init", asked.get(0).get("op"));
            assertEquals("spinner", asked.get(0).get("mem_id"));
            Set<String> labels = new HashSet<>();
            // Labels are looked up by the names wheel_point1 to wheel_point6, and only each
            // label's first line is kept. Comparing them as a set ignores their order on the
            // wheel.
            for (int i = 1; i <= 6; i++) {
                int id = roulette.getResources().getIdentifier("wheel_point" + i, "id", roulette.getPackageName());
                labels.add(((TextView) roulette.findViewById(id)).getText().toString().split("\n")[0]);
            }
            // The 1,000 shows that the labels use thousands grouping.
            assertEquals(new HashSet<>(List.of("10", "50", "100", "300", "500", "1,000")), labels);

            // The points are read just before the spin, so the later sum covers whatever
            // attendance already added.
            int before = standIn.points("spinner");
            spin.performClick();
            // The button is checked right after the click, before the looper turns.
            assertFalse(spin.isEnabled()); // one spin: the button stays off
            // A second roulette request is the result being sent.
            assertTrue(AppRun.runUntil(() -> standIn.requests("app_roulette.php").size() == 2, 15000));
            Map<String, String> sent = standIn.requests("app_roulette.php").get(1);
            assertEquals("send", sent.get("op"));
            JSONArray prizes = standIn.data().getJSONObject("roulettes").getJSONObject("R1").getJSONArray("prizes");
            int prize = prizes.getJSONObject(Integer.parseInt(sent.get("rn")) - 1).getInt("point");
            assertEquals(before + prize, standIn.points("spinner"));
            // The prize is formatted with #,### as the dialog shows it, so 1000 reads 1,000.
            String won = String.format(roulette.getString(R.string.roulette_guide), new DecimalFormat("#,###").format(prize));
            assertTrue(AppRun.runUntil(() -> SettingsRun.dialogText().contains(won), 10000));
            // Pausing and resuming the settings screen is what the test relies on to refresh the
            // point bar before reading it.
            screen.pause().resume();
            assertEquals(new DecimalFormat("#,###").format(standIn.points("spinner")) + " PT",
                    ((TextView) settings.findViewById(R.id.point)).getText().toString());

            // the result's point-list button opens the member's reward list
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
            assertTrue(roulette.isFinishing());
            assertEquals("https://api1.apphost.example/API5.5/reward_list.php", SettingsRun.next().getStringExtra("url"));

            // the same roulette opened again is refused by the server and closes
            RouletteActivity again = SettingsRun.start(RouletteActivity.class, opened).get();
            String done = standIn.data().getJSONObject("texts").getString("roulette_done");
            assertTrue(AppRun.runUntil(() -> SettingsRun.dialogText().contains(done), 10000));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
            assertTrue(again.isFinishing());
            // The third request is a fresh init, and the unchanged points show that the refusal
            // added nothing.
            assertEquals("init", standIn.requests("app_roulette.php").get(2).get("op"));
            assertEquals(before + prize, standIn.points("spinner"));
        } finally {
            // The appended member is removed even when an assertion failed.
            members.remove(members.length() - 1);
        }
    }

    @Test
    public void aVisitorIsAskedToLogInFirst() throws Exception {
        // launched only waits for the app check, because no settings screen is needed here.
        MainActivity main = SettingsRun.launched();
        ApiStandIn standIn = AppRun.standIn;
        // the intent the app opens the roulette with when a point answer names one
        Intent intent = new Intent(main, RouletteActivity.class).putExtra("idx", "R1").putExtra("code", "ATT2025");
        String guide = String.format(main.getString(R.string.login_guide), main.getString(R.string.app_name));

        // "no" closes the roulette without asking the server
        RouletteActivity declined = SettingsRun.start(RouletteActivity.class, intent).get();
        // For a visitor the roulette first shows the login guide, filled with the app's name.
        assertTrue(SettingsRun.dialogText().contains(guide));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick();
        assertTrue(declined.isFinishing());

        // "yes" logs in first; back on the roulette its prizes are asked for the member, here a wheel of four prizes
        // whose last two labels stay empty
        JSONObject wheel = standIn.data().getJSONObject("roulettes").getJSONObject("R1");
        JSONArray six = wheel.getJSONArray("prizes");
        // Only the first four prizes stay, so wheel labels five and six have no prize to show.
        wheel.put("prizes", new JSONArray(List.of(six.get(0), six.get(1), six.get(2), six.get(3))));
        try {
            ActivityController<RouletteActivity> roulette = SettingsRun.start(RouletteActivity.class, intent);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
            assertTrue(SettingsRun.logIn(SettingsRun.start(LoginActivity.class).get(), "tester2", "pass5678"));
            // No roulette request has been made before the login finished.
            assertTrue(standIn.requests("app_roulette.php").isEmpty());
            // Pausing and resuming brings the roulette back after the login, and only then are the
            // prizes asked for the new member.
            roulette.pause().resume();
            assertTrue(AppRun.runUntil(roulette.get().findViewById(R.id.btn_spin)::isEnabled, 10000));
            assertEquals("tester2", standIn.requests("app_roulette.php").get(0).get("mem_id"));
            assertEquals("", ((TextView) roulette.get().findViewById(R.id.wheel_point6)).getText().toString());
            // A wheel with fewer than six prizes does not close the screen.
            assertFalse(roulette.get().isFinishing());
        } finally {
            // The six-prize list is restored for other tests.
            wheel.put("prizes", six);
        }
    }
}
