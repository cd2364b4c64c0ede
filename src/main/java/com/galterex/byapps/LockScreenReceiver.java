/*
 * Starts LockScreenService after device boot, but only when both the "lockScreen" and "lockEnable"
 * preferences are true; other broadcast actions are ignored.
 */
package com.galterex.byapps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class LockScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if(action.equals(Intent.ACTION_BOOT_COMPLETED))
        {
            // 디바이스 부팅시 동작 구간
            boolean lockScreen = PreferenceStore.get(context, "lockScreen", false);
            boolean lockEnable = PreferenceStore.get(context,"lockEnable", false);
            if(lockScreen && lockEnable){
                ComponentName comp = new ComponentName(context.getPackageName(),LockScreenService.class.getName());
                // From API 26, a background start must use startForegroundService, and the service
                // then has to call startForeground, which its onCreate does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent().setComponent(comp));
                } else {
                    context.startService(new Intent().setComponent(comp));
                }
            }
        }
    }
}
