package com.galterex.byapps;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Invisible full-size view that tells when the soft keyboard shows and hides. It compares the
 * window's visible frame with the root view's height on every layout pass.
 */
public class KeyboardWatcherView extends View implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardShownListener {
        void onShown();
    }

    public interface KeyboardHiddenListener {
        void onHidden();
    }

    private KeyboardShownListener shownListener;
    private KeyboardHiddenListener hiddenListener;
    private boolean keyboardShown = false;

    public KeyboardWatcherView(Context context) {
        super(context);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setOnShownKeyboard(KeyboardShownListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenKeyboard(KeyboardHiddenListener listener) {
        hiddenListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        int rootHeight = getRootView().getHeight();
        if (rootHeight == 0) {
            return;
        }
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        // A keyboard covers more than a quarter of the window; bars alone cover less.
        boolean shown = rootHeight - frame.bottom > rootHeight / 4;
        if (shown == keyboardShown) {
            return;
        }
        keyboardShown = shown;
        if (shown) {
            if (shownListener != null) shownListener.onShown();
        } else {
            if (hiddenListener != null) hiddenListener.onHidden();
        }
    }
}
