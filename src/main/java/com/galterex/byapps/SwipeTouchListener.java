package com.galterex.byapps;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports the direction of vertical scroll gestures through
 * onSwipeStateChanged. Subclasses that override onTouch feed the events to gestureDetector
 * themselves.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {

    public enum ScrollInfo {
        up,
        down
    }

    protected GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only mostly vertical moves count. distanceY is below zero when the finger moves
                // down, which is the pull-down at the top of a page.
                if (Math.abs(distanceY) <= Math.abs(distanceX)) {
                    return false;
                }
                return onSwipeStateChanged(distanceY < 0 ? ScrollInfo.down : ScrollInfo.up);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public abstract boolean onSwipeStateChanged(ScrollInfo scrollInfo);
}
