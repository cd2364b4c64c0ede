/*
 * Sets up process-wide state when the app starts. It applies a stored language choice, installs a
 * crash handler that posts a report to a server before ending the process, initializes Firebase,
 * creates notification channels on Android 8 and later, and registers activity lifecycle
 * callbacks. The callbacks count started activities to derive a foreground or background state and
 * remember the last resumed activity. When rotation is enabled, they also attach a settings
 * observer while an activity is resumed, so auto-rotate changes reach PushUtil.applyOrientation.
 * Public fields such as pushStateJson are read and reset by other screens, as the language screen
 * does.
 */
package com.galterex.byapps;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ByappsApplication extends Application {
    public static Boolean enabled = true;
    public static String appUid = "";
    public static String appVersion = "";
    public static String countryCode = "";
    public static String serverUrl = "";
    public static ArrayList<HashMap<String, String>> actionBanners = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> pendingItems = new ArrayList<>();

    public String trackingCode = "";
    /**
     * Kept in memory for the life of the process; LangSettingsActivity sets it back to an empty
     * string when a new language is confirmed.
     */
    public String pushStateJson = "";

    /**
     * Written by rotationObserver with the current activity's display rotation each time the
     * auto-rotate setting changes, and stays 0 until the first change.
     */
    public int rotation = 0;

    /**
     * Installed as the default uncaught exception handler in onCreate. It builds a text report,
     * restarts the lock screen service if enabled, and queues the report as a POST. The process is
     * ended only from the response or error listener.
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String crashTxt = "";
            String crashTrc = "";
            Context context = getApplicationContext();

            // The first line holds the app version, thread name and exception, then one indented
            // "at" line follows per stack frame, so a three-frame trace gives four lines; only the
            // thrown exception's own frames are listed, not its causes.
            crashTxt = PushUtil.getAppVersion(context) + " - " + t.getName() + " - " + e.toString() + "\n";
            StackTraceElement[] frames = e.getStackTrace();
            for (StackTraceElement frame : frames) {
                crashTrc = "    at " + frame + "\n";
                crashTxt += crashTrc;
            }

            // 잠금 화면을 사용 중이면 잠금 화면 서비스 다시 시작
            Boolean lockScreen = PreferenceStore.getBoolean(context, "lockScreen", false);
            Boolean lockEnable = PreferenceStore.getBoolean(context, "lockEnable", false);
            // Both preferences must be true. On Android 8 and later the service is started in
            // foreground form, because background service starts are restricted there.
            if (lockScreen && lockEnable) {
                ComponentName service = new ComponentName(context.getPackageName(), LockScreenService.class.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent().setComponent(service));
                } else {
                    context.startService(new Intent().setComponent(service));
                }
            }

            // This local is read from preferences and shadows the static appUid field inside this
            // method.
            String appUid = PreferenceStore.getString(context, "app_uid", "");
            // It is copied to a final local so that the anonymous request class can read it in
            // getParams.
            final String crashLog = crashTxt;

            // 크래시 로그 전송 후 성공/실패와 관계없이 프로세스 종료
            StringRequest request = new StringRequest(Request.Method.POST, "https://api1.appservice.example/API5.5/app_debug.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Success and failure end the process the same way, with exit status 10, so
                    // the outcome of the upload does not change what happens next.
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                // Volley form-encodes these fields as the POST body; the crash field carries the
                // whole multi-line report built above.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_id", "YOUR_APP_ID");
                    params.put("app_uid", appUid);
                    params.put("app_os", "android");
                    params.put("crash", crashLog);

                    return params;
                }
            };

            // Queuing does not end the process by itself; it ends only once one of the listeners
            // above runs.
            VolleyQueue.getInstance(context).getRequestQueue().add(request);
            // A crash on the main thread has ended its message loop; it runs again so that the
            // answer is delivered to the listeners above, which end the process.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Looper.loop();
            }
        }
    }

    /**
     * Keeps referenceCount as started minus stopped activities. The first start after zero sets
     * RETURNED_TO_FOREGROUND, later starts set FOREGROUND, and a drop back to zero sets
     * BACKGROUND.
     */
    public class ActivityTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Pause and destroy both unregister the observer, and resume registers it again, so it
            // is attached only while an activity is resumed.
            if (AppConfig.rotationEnabled) {
                getContentResolver().unregisterContentObserver(rotationObserver);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (AppConfig.rotationEnabled) {
                getContentResolver().unregisterContentObserver(rotationObserver);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Remembered so that rotationObserver knows which activity to query and reorient.
            currentActivity = activity;
            if (AppConfig.rotationEnabled) {
                PushUtil.applyOrientation(activity);
                // Watches the system auto-rotate setting, including descendant URIs, and delivers
                // changes through rotationObserver's handler.
                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: launching starts activity A, so the count goes 0 to 1 and the state is
            // RETURNED_TO_FOREGROUND. Opening B starts it before A stops, so the count is 2 and
            // the state is FOREGROUND. When A stops the count is 1 and the state stays FOREGROUND.
            if (++referenceCount == 1) {
                appState = AppState.RETURNED_TO_FOREGROUND;
            } else if (referenceCount > 1) {
                appState = AppState.FOREGROUND;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the drop to zero changes the state, as when the last visible activity stops.
            if (--referenceCount == 0) {
                appState = AppState.BACKGROUND;
            }
        }
    }

    public enum AppState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    /**
     * Starts as FOREGROUND rather than RETURNED_TO_FOREGROUND; the first onActivityStarted moves
     * it to RETURNED_TO_FOREGROUND.
     */
    private AppState appState = AppState.FOREGROUND;
    private Activity currentActivity;
    private int referenceCount = 0;

    /**
     * True when exactly one activity sits between onStart and onStop.
     */
    public boolean isSingleActivity() {
        return (referenceCount - 1 == 0);
    }

    // 앱이 포그라운드로 복귀한 상태인지 여부 확인
    public boolean isInForeground() {
        // Compares ordinals, so it is true only in RETURNED_TO_FOREGROUND: from a start that
        // lifted the count from zero until a second activity starts.
        return (this.appState.ordinal() == AppState.RETURNED_TO_FOREGROUND.ordinal());
    }

    /**
     * The no-argument Handler binds to the looper of the thread running this initializer, which is
     * the main thread during application creation. onChange therefore runs there and can touch the
     * activity's window.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reads the display rotation as a Surface rotation constant, then lets PushUtil apply
            // its orientation rule to the same activity.
            rotation = currentActivity.getWindowManager().getDefaultDisplay().getRotation();
            PushUtil.applyOrientation(currentActivity);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();

            // Read before the stored language is applied below, so this reflects the device
            // locale. Any exception falls back to KR.
            countryCode = conf.locale.getCountry();
        } catch (Exception e) {
            countryCode = "KR";
        }

        // set_lang holds a language and a country joined by an underscore; en_US, for example,
        // becomes Locale("en", "US"). That locale is set as the JVM default and pushed into the
        // app resources, so strings load in that language.
        String langSet = PreferenceStore.getString(ByappsApplication.this, "set_lang", "");
        if (!langSet.equals("")) {
            String[] langNow = langSet.split("_");
            Locale locale = new Locale(langNow[0], langNow[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        Thread.getDefaultUncaughtExceptionHandler();
        // Installed before Firebase and the lifecycle callbacks are set up, so exceptions thrown
        // from them later reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        FirebaseApp.initializeApp(this);

        // Android 8+ 알림 채널 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels must exist before notifications can be posted on Android 8 and later, so
            // they are created once at process start.
            PushUtil.createNotificationChannels(this, true, true, true);
        }

        // 라이프 사이클 콜백 (포그라운드 상태 추적, 화면 회전 감지)
        this.registerActivityLifecycleCallbacks(new ActivityTracker());
    }
}
