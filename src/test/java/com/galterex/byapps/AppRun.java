package com.galterex.byapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.galterex.byapps.stub.ApiStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as a phone would: the package is signed, the API stand-in answers, activities the
 * app starts are started in turn, and the main looper's clock moves with real time.
 */
final class AppRun {
    static ApiStandIn standIn;
    static Activity top;

    private AppRun() {
    }

    /** Signs the installed package (a phone always has a signature) and starts the API stand-in once per JVM. */
    static ApiStandIn device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        if (standIn == null) {
            standIn = ApiStandIn.start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        }
        standIn.reset();
        return standIn;
    }

    /** Starts the launcher activity with the launcher intent. */
    static MainActivity launch() throws Exception {
        device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        top = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return (MainActivity) top;
    }

    /** Turns the main looper (and starts started activities) until done says so or the time is up. */
    static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startNext();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the activity the app asked for last, as the system would. */
    static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null && top != null) {
            next = shadowOf(top).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, next).setup().get();
            return top;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
