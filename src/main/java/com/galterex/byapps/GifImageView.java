package com.galterex.byapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that plays a GIF given as bytes. Until setBytes has a playable GIF it shows its
 * ordinary image. setBytes and startAnimation may be called from any thread.
 */
public class GifImageView extends ImageView {

    private volatile Movie movie;
    private volatile boolean animating = false;
    private long movieStart = 0;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setBytes(byte[] bytes) {
        Movie decoded = Movie.decodeByteArray(bytes, 0, bytes.length);
        movie = (decoded != null && decoded.width() > 0 && decoded.height() > 0) ? decoded : null;
        movieStart = 0;
        // Where the GIF cannot be played, its first frame is shown still.
        final Bitmap still = movie == null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (still != null) {
                    setImageBitmap(still);
                }
                requestLayout();
                invalidate();
            }
        });
    }

    public void startAnimation() {
        animating = true;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Movie gif = movie;
        if (gif == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(gif.width(), widthMeasureSpec);
        int height = resolveSize(gif.height() * width / gif.width(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Movie gif = movie;
        if (gif == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = gif.duration();
        gif.setTime(animating && duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        // The frame is fitted into the view and centred.
        float scale = Math.min((float) getWidth() / gif.width(), (float) getHeight() / gif.height());
        canvas.save();
        canvas.translate((getWidth() - gif.width() * scale) / 2f, (getHeight() - gif.height() * scale) / 2f);
        canvas.scale(scale, scale);
        gif.draw(canvas, 0, 0);
        canvas.restore();

        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
