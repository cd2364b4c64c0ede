/*
 * Lets the user pinch, drag and double-tap a picture loaded over the network. Every touch on the
 * frame goes to both gesture detectors and then to a drag handler. Each zoom change passes through
 * zoomTo, which clamps the scale and then calls moveTo, so the translation is clamped again for
 * the new scale.
 */
package com.galterex.byapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Picture viewer for byapps://viewImage (extra "imgurl"). Pinch zooms between 1x and 5x, a drag
 * moves the zoomed picture, a double tap switches between 1x and 2.5x, and the button closes.
 */
public class TouchImageViewActivity extends AppCompatActivity {

    private static final float MAX_SCALE = 5f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private NetworkImageView imageView;
    /**
     * Mirrors the view's scaleX and scaleY; zoomTo is the only place that sets them.
     */
    private float scale = 1f;
    /**
     * The last touch point in frame coordinates; each move applies only the difference from it.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touchimage);

        imageView = (NetworkImageView) findViewById(R.id.touch_image);
        imageView.setDefaultImageResId(R.drawable.screen_image_placeholder);
        String imgUrl = getIntent().getStringExtra("imgurl");
        imageView.setImageUrl(imgUrl, VolleyQueue.getInstance(this).getImageLoader());

        Button closeBtn = (Button) findViewById(R.id.touch_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so it multiplies the current
                // scale: from 4.5 a factor of 1.5 gives 6.75, which zoomTo clamps to 5.
                zoomTo(scale * detector.getScaleFactor());
                return true;
            }
        });
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x goes back to 1x; only from 1x does it jump to 2.5x.
                zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE);
                return true;
            }
        });

        findViewById(R.id.touch_frame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event, and true is returned so the frame keeps
                // receiving the rest of the gesture.
                scaleDetector.onTouchEvent(event);
                tapDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The finger left on the screen carries on the drag.
                        int index = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(index);
                        lastY = event.getY(index);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A drag needs one finger and no pinch under way. The last point is
                        // updated even when nothing moves, so the picture does not jump when a
                        // pinch ends.
                        if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                            moveTo(imageView.getTranslationX() + event.getX() - lastX, imageView.getTranslationY() + event.getY() - lastY);
                        }
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                }
                return true;
            }
        });
    }

    private void zoomTo(float newScale) {
        scale = Math.max(1f, Math.min(newScale, MAX_SCALE));
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        // Moving to the current position clamps it again, so zooming out pulls the picture back
        // inside the smaller bounds.
        moveTo(imageView.getTranslationX(), imageView.getTranslationY());
    }

    // The picture may move only as far as its zoomed edges reach the screen edges.
    private void moveTo(float x, float y) {
        // Scaling is about the view's centre, so each zoomed edge sticks out by half the extra
        // size: a 1000 px wide view at 2.5x gives maxX = 1000 * 1.5 / 2 = 750. At 1x the bound is
        // 0 and the picture cannot move.
        float maxX = imageView.getWidth() * (scale - 1f) / 2f;
        float maxY = imageView.getHeight() * (scale - 1f) / 2f;
        imageView.setTranslationX(Math.max(-maxX, Math.min(x, maxX)));
        imageView.setTranslationY(Math.max(-maxY, Math.min(y, maxY)));
    }
}
