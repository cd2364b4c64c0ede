/*
 * A foreground service that keeps a notification posted and, once started, listens for screen
 * on/off broadcasts. Screen-on launches LockScreenActivity unless a phone or contacts process is
 * in front. Screen-off asks ApiHelper for fresh lock data when the stored "lock_update" time is
 * older than "sync_time" hours. onCreate enters the foreground, onStartCommand registers the
 * receiver, and onDestroy unregisters it.
 */
package com.galterex.byapps;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class LockScreenService extends Service {
    /**
     * Looks only at the first entry of the running-process list and counts it as the dialer when
     * it is at foreground importance and its name contains either package name.
     */
    private static boolean isDialerForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo foregroundTaskInfo = am.getRunningAppProcesses()
                .get(0);

        if (foregroundTaskInfo != null
                && foregroundTaskInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            if (foregroundTaskInfo.processName.contains("com.android.phone")
                    || foregroundTaskInfo.processName.contains("com.android.contacts")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification;
        // The custom layout shows the app name and the lock notice; on API 26+ the notification
        // uses the "lockscreen" channel id.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_min_style);
        remoteViews.setTextViewText(R.id.push_title, getString(R.string.app_name));
        remoteViews.setTextViewText(R.id.push_message, getString(R.string.settings_menu_lock_noti));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* SDK 버전이 oreo 이 같거나 이상일때 */
            Notification.Builder builder = new Notification.Builder(this, "lockscreen")
                    .setSmallIcon(R.drawable.ic_lock)
                    .setContentTitle(getString(R.string.settings_menu_lock))
                    .setContentText(getString(R.string.settings_menu_lock_noti))
                    .setAutoCancel(true);
            builder.setCustomContentView(remoteViews);

            notification = builder.build();
        } else {
            /* 버전이 이전 버전일때 */
            NotificationCompat.Builder m = new NotificationCompat.Builder(this);
            m.setSmallIcon(R.drawable.ic_lock);
            m.setContentTitle(getString(R.string.settings_menu_lock));
            m.setContentText(getString(R.string.settings_menu_lock_noti));
            // The minimum priority keeps this ongoing notification unobtrusive before API 26.
            m.setPriority(NotificationCompat.PRIORITY_MIN);
            m.setAutoCancel(true);
            m.setCustomContentView(remoteViews);

            notification = m.build();
        }

        // Entering the foreground in onCreate covers the startForegroundService call made at boot;
        // the notification id 9 is fixed.
        startForeground(9, notification);
    }

    /**
     * Guards against registering screenReceiver again when onStartCommand runs more than once.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the registration made in onStartCommand.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Shows the lock screen when the screen turns on and refreshes the lock screen data
     * when the screen turns off and the sync interval has passed.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // The activity is launched on every screen-on, except while the dialer check is true.
            if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
                if (!isDialerForeground(context)) {
                    Intent i = new Intent(context, LockScreenActivity.class);
                    // NEW_TASK is required to start an activity from a service context;
                    // EXCLUDE_FROM_RECENTS keeps the lock screen out of the recents list.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                }
            } else if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
                String lockUpdate = PreferenceStore.get(context, "lock_update", "");
                // With no stored update time yet, no refresh is made.
                if (lockUpdate.equals("")) return;

                int syncTime = Integer.parseInt(PreferenceStore.get(context, "sync_time", "3"));
                long lockUpdateTime = Long.parseLong(lockUpdate);
                // The stored time is in seconds. Example: the default sync_time of 3 gives 10800
                // s, so an update made 11000 s ago triggers a request.
                if (((System.currentTimeMillis() / 1000) - lockUpdateTime) > (syncTime * 60 * 60)) {
                    ApiHelper.requestLockData(context);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, which is
        // why they are added to this dynamic filter.
        IntentFilter screenReceiverfilter = new IntentFilter("example.lockscreen.action.isAlive");
        screenReceiverfilter.setPriority(Integer.MAX_VALUE);
        screenReceiverfilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiverfilter.addAction(Intent.ACTION_SCREEN_OFF);
        // A start of the running service does not register the receiver a second time.
        if (!receiverRegistered) {
            registerReceiver(screenReceiver, screenReceiverfilter);
            receiverRegistered = true;
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, but this method does not read it.
        return START_STICKY;
    }
}
