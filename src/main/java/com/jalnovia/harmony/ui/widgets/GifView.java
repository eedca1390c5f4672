package com.jalnovia.harmony.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that plays an animated GIF from a raw resource in a loop, scaled to fit and centred.
 * While paused it keeps the current frame and resumes from it.
 */
public class GifView extends View {

    /**
     * Frame time used when the GIF reports no duration.
     */
    private static final int DEFAULT_MOVIE_DURATION = 1000;

    /**
     * Uptime at which frame 0 was shown; 0 means not started yet.
     */
    private Movie mMovie;
    private long mMovieStart;
    /**
     * Offset into the GIF of the frame last shown; it is kept while paused.
     */
    private int mCurrentAnimationTime;
    private boolean mPaused;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Movie cannot draw on a hardware-accelerated canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int rawResId) {
        // Timing is reset so the new GIF starts at its first frame; requestLayout is needed
        // because the measured size follows the GIF.
        mMovie = Movie.decodeStream(getResources().openRawResource(rawResId));
        mMovieStart = 0;
        mCurrentAnimationTime = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Pausing stops the frames advancing; resuming continues from the frame shown.
     */
    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            // Moves the start back by the shown offset: resuming at 5000 ms with offset 300 gives
            // start 4700, so the next frame is at 300 again.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                    resolveSize(mMovie.height(), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // decodeStream returns null when the resource cannot be decoded; nothing is drawn then.
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        if (!mPaused) {
            long now = SystemClock.uptimeMillis();
            // Set on the first frame drawn after setMovieResource, not at load time.
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            int duration = mMovie.duration() > 0 ? mMovie.duration() : DEFAULT_MOVIE_DURATION;
            // The modulo loops the GIF: with duration 1200 and 2500 ms elapsed, the offset is 100.
            // The result is below the duration, so the int cast cannot overflow.
            mCurrentAnimationTime = (int) ((now - mMovieStart) % duration);
        }
        mMovie.setTime(mCurrentAnimationTime);

        // Fits the whole GIF: 100x50 in a 300x300 view gives scale 3, drawn 300x150 and moved down
        // 75.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();

        if (!mPaused) {
            // Asks for the next frame only while playing; a paused view redraws only on
            // invalidate.
            postInvalidateOnAnimation();
        }
    }
}
