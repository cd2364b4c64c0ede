/*
 * Pages through its children as an ordinary ViewPager while a GestureDetector watches every touch.
 * A single tap reports the index of the page now shown to the listener set by
 * setOnItemClickListener; with no listener the tap is consumed silently.
 */
package com.galterex.byapps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager that reports a tap on its current page to a BannerItemClickListener. Swipes still
 * page as usual.
 */
public class BannerPager extends ViewPager {

    public interface BannerItemClickListener {
        void onItemClick(int position);
    }

    private BannerItemClickListener itemClickListener;
    private GestureDetector tapDetector;

    public BannerPager(Context context) {
        super(context);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(getCurrentItem());
                }
                return true;
            }
        });
    }

    public void setOnItemClickListener(BannerItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before the pager does, but its result is ignored, so a tap
        // never takes the event away from swipe handling.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
