/*
 * Checks that a first launch under the ko-rKR qualifier shows NoticeActivity and then the push
 * consent dialog. The test launches through AppRun and waits for the notice screen and for a
 * stored expire of Y. It checks that back leaves the notice open, that its confirm button finishes
 * it and stores today's date, and that handing its result to MainActivity brings the consent
 * dialog. Accepting that dialog must store pushEnable and produce a push_state.php request with
 * push_agree 1.
 */
package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** On the first start in Korea the notice comes first, then the push consent dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class NoticeTest {
    @Test
    public void firstStartShowsNoticeThenPushConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = AppRun.launch();
        // One-slot array so the lambda given to runUntil can keep the NoticeActivity it saw; the
        // ternary keeps the earlier value once AppRun.top has moved on, so the later checks still
        // reach the notice.
        NoticeActivity[] notice = new NoticeActivity[1];
        assertTrue(AppRun.runUntil(() -> (notice[0] = AppRun.top instanceof NoticeActivity ? (NoticeActivity) AppRun.top
                : notice[0]) != null && PreferenceStore.getString(app, "expire", "").equals("Y"), 15000));
        String appName = app.getString(R.string.app_name);
        assertEquals(String.format(app.getString(R.string.notice_line_sub3), appName),
                ((TextView) notice[0].findViewById(R.id.notice_line3)).getText().toString());

        // Back must not close the notice: only the confirm button below may finish it and store
        // notice_confirm.
        notice[0].onBackPressed();
        assertTrue(!notice[0].isFinishing());
        notice[0].findViewById(R.id.confirmBtn).performClick();
        assertTrue(notice[0].isFinishing());
        assertEquals(PushUtil.todayString(), PreferenceStore.getString(app, "notice_confirm", ""));

        // the notice's result comes back to the main screen, which asks for push consent
        shadowOf(main).receiveResult(notice[0].getIntent(), Activity.RESULT_CANCELED, null);
        // Idling the main looper lets MainActivity handle the result and show its dialog before
        // getLatestDialog is read; without it the latest dialog could be an older one or null.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.push_agree), appName),
                ((TextView) consent.findViewById(R.id.dialog_message)).getText().toString());
        consent.findViewById(R.id.dialog_button1).performClick();
        assertTrue(PreferenceStore.getBoolean(app, "pushEnable", false));
        assertTrue(AppRun.runUntil(() -> AppRun.standIn.requests("push_state.php").stream()
                .anyMatch(p -> "1".equals(p.get("push_agree"))), 10000));
    }
}
