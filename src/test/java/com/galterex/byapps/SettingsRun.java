package com.galterex.byapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Steps the settings, login and roulette tests share: the app started behind its app check, rows, screens, login. */
final class SettingsRun {
    static MainActivity main;

    private SettingsRun() {
    }

    /** Starts the app from the launcher and turns the looper until its app check has been answered. */
    static MainActivity launched() throws Exception {
        main = AppRun.launch();
        assertTrue(AppRun.runUntil(() -> PreferenceStore.getString(main, "expire", "").equals("Y"), 20000));
        return main;
    }

    /** Starts the app and taps the settings tab, as a user would; returns the settings screen's controller. */
    static ActivityController<SettingsActivity> openSettings() throws Exception {
        launched();
        View tab = ((ViewGroup) main.findViewById(R.id.tabmenu6)).getChildAt(0);
        assertEquals("settings", tab.getTag());
        tab.performClick();
        return start(SettingsActivity.class);
    }

    /** Starts the activity the app asked for last, which must be of the given class, as the system would. */
    static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return start(type, next());
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        AppRun.top = controller.get();
        return controller;
    }

    /** The intent of the activity the app asked for last. */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Position of the first list row whose map has the value under the key (e.g. "type" = "news"). */
    static int row(ListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
                return i;
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    /** The row's view as the list shows it. */
    static View rowView(ListView list, String key, String value) {
        return list.getAdapter().getView(row(list, key, value), null, list);
    }

    /** The text a row shows in the given view (row_title, row_subtxt, ...). */
    static String shown(ListView list, String key, String value, int viewId) {
        return ((TextView) rowView(list, key, value).findViewById(viewId)).getText().toString();
    }

    /** Whether a row's switch shows on. */
    static boolean switchedOn(ListView list, String key, String value) {
        return ((Switch) rowView(list, key, value).findViewById(R.id.row_switch)).isChecked();
    }

    /** Taps the row. */
    static void tap(ListView list, String key, String value) {
        int position = row(list, key, value);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Types the id and password in the login screen, taps send and turns the looper until the screen closes. */
    static boolean logIn(LoginActivity login, String id, String password) throws Exception {
        ((EditText) login.findViewById(R.id.user_id)).setText(id);
        ((EditText) login.findViewById(R.id.user_pwd)).setText(password);
        login.findViewById(R.id.sendBtn).performClick();
        return AppRun.runUntil(login::isFinishing, 20000);
    }

    /** The texts the latest dialog shows, joined by " | ". */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " | " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
