package com.galterex.byapps;


import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.galterex.byapps.stub.ApiStandIn;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a user would (README: mvn -B test -Dtest=StartApp): the API stand-in comes up, the launcher
 * activity starts with the launcher intent, activities the app starts are started in turn, and the main looper runs
 * until the startup requests are answered (-Dapp.seconds, default 8). Then it prints what the screen shows and writes
 * target/app.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity main = AppRun.launch();
        ApiStandIn standIn = AppRun.standIn;
        try {
            // The condition is never true, so the looper runs for the whole time: app.seconds
            // (default 8) times 1000 ms.
            AppRun.runUntil(() -> false, 1000L * Long.getLong("app.seconds", 8));
            Activity top = AppRun.top;
            for (java.util.Map<String, String> r : standIn.requests(".php")) {
                System.out.println("[app] stand-in got: " + r);
            }
            System.out.println("[app] main WebView loaded: " + shadowOf(main.webView).getLastLoadedUrl());
            StringBuilder tabs = new StringBuilder();
            for (int i = 1; i <= 6; i++) {
                // Tab ids tabmenu1 to tabmenu6 are found by resource name; a tab that is missing
                // or not visible is skipped, and the tag of its first child is printed.
                View tab = main.findViewById(main.getResources().getIdentifier("tabmenu" + i, "id", main.getPackageName()));
                if (tab != null && tab.getVisibility() == View.VISIBLE) {
                    tabs.append(' ').append(((android.view.ViewGroup) tab).getChildAt(0).getTag());
                }
            }
            System.out.println("[app] tab buttons:" + tabs);
            System.out.println("[app] screen on top: " + top.getClass().getSimpleName()
                    + (top.isFinishing() ? " (finishing)" : ""));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) {
                System.out.println("[app] dialog" + (dialog.isShowing() ? "" : " (closed)") + ": " + texts(dialog.getWindow().getDecorView()));
            }
            System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
            png(top.getWindow().getDecorView(), "target/app.png");
            if (dialog != null && dialog.isShowing()) {
                png(dialog.getWindow().getDecorView(), "target/app-dialog.png");
            }
        } finally {
            standIn.stop();
        }
    }

    private static void png(View decor, String file) throws Exception {
        // Both sides are at least 1 because Bitmap.createBitmap rejects a width or height of 0,
        // which an unlaid-out view has.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (OutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[app] wrote " + file);
    }

    /**
     * Collects the text of each visible TextView depth first, each followed by " | "; hidden
     * children are skipped, though the view passed in is read whatever its visibility.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    out.append(texts(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
