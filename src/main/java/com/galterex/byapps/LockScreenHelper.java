package com.galterex.byapps;

import android.app.Activity;

/**
 * Called when the user turns the lock screen on.
 */
public class LockScreenHelper {

    /**
     * Fetches the lock-screen data at once, so the first lock screen has its banners and
     * LockScreenService has the lock_update time it refreshes from.
     */
    public static void register(Activity activity) {
        ApiHelper.requestLockData(activity.getApplicationContext());
    }
}
