/*
 * Runs a pick-a-file round trip for a page. open stores the page's callback name and starts the
 * system chooser under REQUEST_CODE. handleResult, given the returned Uri, reads the whole file,
 * Base64-encodes it and calls the stored callback in the WebView. One shared instance holds the
 * callback between those two calls, and getInstance swaps in the current activity and WebView each
 * time it is asked.
 */
package com.galterex.byapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File chooser for Android 4.4, whose WebView never asks the app for a file. A page asks with
 * byapps://fileChooser?callback; the picked file goes back to callback as a data: URL, or as ""
 * when nothing was picked.
 */
public class FileChooserHelper {

    private static final int REQUEST_CODE = 10002;
    private static FileChooserHelper instance;

    private Activity activity;
    private WebView webView;
    private String callback = "";

    public static FileChooserHelper getInstance(Activity activity, WebView webView) {
        if (instance == null) {
            instance = new FileChooserHelper();
        }
        instance.activity = activity;
        instance.webView = webView;
        return instance;
    }

    public void open(String callbackName) {
        callback = callbackName;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.file_choose)), REQUEST_CODE);
    }

    public void handleResult(Uri uri) {
        // An empty callback means no open is waiting, so a stray or repeated result calls nothing.
        if (callback.equals("")) {
            return;
        }
        String data = "";
        if (uri != null) {
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // When the resolver gives no stream, the loop reads nothing and an empty payload
                // is encoded with the file's type.
                while (input != null && (read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                String type = activity.getContentResolver().getType(uri);
                if (type == null) {
                    type = "application/octet-stream";
                }
                data = "data:" + type + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        webView.evaluateJavascript(callback + "('" + data + "');", null);
        // Cleared so each chooser answer reaches the page only once.
        callback = "";
    }
}
