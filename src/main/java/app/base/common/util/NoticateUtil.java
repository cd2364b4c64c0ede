package app.base.common.util;

import android.app.Activity;
import android.widget.Toast;

import com.galterex.byapps.R;

/**
 * The exit notice of the app's exit popup page.
 */
public class NoticateUtil {

    /**
     * Shows the exit notice and ends the app (every activity of its task).
     */
    public static void show(Activity activity) {
        Toast.makeText(activity.getApplicationContext(), String.format(activity.getString(R.string.dialog_exit_notice), activity.getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        activity.finishAffinity();
    }
}
