/*
 * Shows a saved splash picture or a placeholder for a set time, then finishes itself and hands
 * control to the main activity's startup checks. onCreate picks the picture view from the stored
 * path's extension and arms closeTask on the handler. The timer and the back key both lead to
 * closeSplash, whose closed flag lets only the first of them act.
 */
package com.galterex.byapps;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Splash shown over MainActivity on every start. It shows the splash the app check saved (pref
 * "newsplash": files/splash.png or files/splash.gif), or the plain placeholder before one is saved,
 * for "splash_showtime" seconds, then closes with the "splash_ani" animation and starts
 * MainActivity's startup checks.
 */
public class SplashActivity extends AppCompatActivity {

    private Handler handler = new Handler();
    private boolean closed = false;

    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            closeSplash();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash);

        // With an empty path, or a path whose file no longer exists, the placeholder stays and
        // neither picture view is shown.
        String splashPath = PreferenceStore.get(this, "newsplash", "");
        File splashFile = new File(splashPath);
        if (!splashPath.equals("") && splashFile.exists()) {
            findViewById(R.id.splash_placeholder).setVisibility(View.GONE);
            if (splashPath.endsWith(".gif")) {
                GifImageView splashGif = (GifImageView) findViewById(R.id.splash_gif);
                splashGif.setVisibility(View.VISIBLE);
                splashGif.setBytes(readFile(splashFile));
                splashGif.startAnimation();
            } else {
                ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
                splashImage.setVisibility(View.VISIBLE);
                splashImage.setImageBitmap(BitmapFactory.decodeFile(splashPath));
            }
        }

        // The time is in seconds and read as an int; with nothing stored the delay is 2 * 1000L =
        // 2000 ms.
        int showTime = PreferenceStore.get(this, "splash_showtime", 2);
        handler.postDelayed(closeTask, showTime * 1000L);
    }

    private byte[] readFile(File file) {
        // The array is sized from the file length up front. read may return fewer bytes than
        // asked, so the loop repeats until the array is full or the stream ends. On an IOException
        // the bytes read so far are returned and the rest stay zero.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = input.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private void closeSplash() {
        if (closed) {
            return;
        }
        closed = true;
        // Drops the pending timer when the back key closes the splash first.
        handler.removeCallbacks(closeTask);

        String splashAni = PreferenceStore.get(this, "splash_ani", "");
        int exitAnim = R.anim.fade_out;
        // Only "", "N", "side" and "down" have their own exit; any other value keeps the fade-out.
        if (splashAni.equals("") || splashAni.equals("N")) {
            exitAnim = R.anim.noani;
        } else if (splashAni.equals("side")) {
            exitAnim = R.anim.slide_out_left;
        } else if (splashAni.equals("down")) {
            exitAnim = R.anim.slide_out_down;
        }
        finish();
        // Called right after finish so the transition applies to this activity's exit; the screen
        // beneath does not animate in.
        overridePendingTransition(R.anim.noani, exitAnim);

        ((MainActivity) MainActivity.appContext).runStartupChecks();
    }

    @Override
    public void onBackPressed() {
        closeSplash();
    }
}
