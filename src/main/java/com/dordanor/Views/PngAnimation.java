/*
 * An ImageView that plays a horizontal sprite strip. The drawable is treated as mTotalFrames
 * equal-width frames, and an image matrix maps one frame at a time onto the padded view area. A
 * java.util.Timer fires every mAnimationDuration / mTotalFrames milliseconds and posts each frame
 * advance to the UI thread. The animation starts on attach and when the view becomes visible, and
 * stops on detach or any other visibility, with isAnimationRunning preventing a second timer. The
 * frame count and duration can be set from XML attributes.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.dordanor.base.R;

import java.util.Timer;
import java.util.TimerTask;

public class PngAnimation extends android.widget.ImageView {
    /**
     * With the defaults, 1000 / 32 in integer division gives a 31 ms timer period.
     */
    private static final int DEFAULT_FRAME_COUNT = 32;
    private static final int DEFAULT_ANIMATION_DURATION = 1000;

    private int mCurrentFrame = 0;
    private Timer mTimer;
    private int mTotalFrames = DEFAULT_FRAME_COUNT;
    private int mAnimationDuration = DEFAULT_ANIMATION_DURATION;
    /**
     * Kept as a float so that frame * mFrameWidth keeps the fractional part when the strip width
     * does not divide evenly.
     */
    private float mFrameWidth;
    private int mDrawableHeight;
    /**
     * The target rectangle for the current frame. It is null until first computed, and
     * setFrameMatrix builds it on demand.
     */
    private RectF mViewRect;

    private boolean isAnimationRunning = false;

    public PngAnimation(Context context) {
        super(context);
        init();
    }

    public PngAnimation(Context context, AttributeSet attrs) {
        // The attribute constructors chain to the four-argument one, which reads the XML values
        // before init; the one-argument constructor keeps the defaults.
        this(context, attrs, 0);
    }

    public PngAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PngAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PngAnimation,
                defStyleAttr, defStyleRes);
        try {
            mTotalFrames = typedArray.getInt(R.styleable.PngAnimation_numOfFrames, DEFAULT_FRAME_COUNT);
            mAnimationDuration = typedArray.getInt(R.styleable.PngAnimation_animationDuration, DEFAULT_ANIMATION_DURATION);
        } finally {
            typedArray.recycle();
        }
        init();
    }


    protected void init() {
        // MATRIX scale type is what makes setImageMatrix control how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);
        // Frames come from the drawable set before init runs (a view made in code has none yet);
        // e.g. a 3200-pixel-wide strip with 32 frames gives 100-pixel frames.
        if (getDrawable() != null) {
            mFrameWidth = ((float) getDrawable().getIntrinsicWidth()) / mTotalFrames;
            mDrawableHeight = getDrawable().getIntrinsicHeight();
        }

        // Without a drawable, the frame width and height stay 0.
        setFrameMatrix(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, whether INVISIBLE or GONE, stops the timer.
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        if (getDrawable() != null && params.height > 0) {
            // Width follows the frame's aspect ratio: 100-px frames in a 200-px-tall strip with
            // height 50 give 100 * 50 / 200 = 25. This only runs for a positive pixel height, not
            // for the negative MATCH_PARENT or WRAP_CONTENT constants.
            params.width = (int) (mFrameWidth * params.height / getDrawable().getIntrinsicHeight());
        }
        setFrameMatrix(mCurrentFrame);

        super.setLayoutParams(params);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // New bounds mean a new target rectangle, so the current frame is refitted to the resized
        // view.
        boolean result = super.setFrame(l, t, r, b);
        calculateViewRect();
        setFrameMatrix(mCurrentFrame);

        return result;
    }

    private void calculateViewRect() {
        final int actualWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int actualHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The rectangle starts at 0,0 because ImageView applies the image matrix inside its
        // padding.
        mViewRect = new RectF(0, 0, actualWidth, actualHeight);
    }

    private void startAnimation() {
        if (isAnimationRunning) {
            return;
        }
        isAnimationRunning = true;

        // A fresh Timer is created on each start because a cancelled Timer cannot be scheduled
        // again; the initial delay of 0 advances a frame right away.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so the frame changes on the UI thread, which owns the
                // view.
                post(PngAnimation.this::incrementFrame);
            }
        }, 0, mAnimationDuration / mTotalFrames);
    }

    public void stopAnimation() {
        if (mTimer != null){
            mTimer.cancel();
        }
        isAnimationRunning = false;
    }

    private void incrementFrame() {
        ++mCurrentFrame;
        // Wraps around to the first frame, so with 32 frames the frame after 31 is 0.
        if (mCurrentFrame >= mTotalFrames) {
            mCurrentFrame = 0;
        }
        setFrameMatrix(mCurrentFrame);
    }

    private void setFrameMatrix(int frame) {
        if (mViewRect == null) {
            calculateViewRect();
        }
        android.graphics.Matrix m = getImageMatrix();

        final float offset = frame * mFrameWidth;

        RectF frameRect = new RectF(offset, 0, offset + mFrameWidth, mDrawableHeight);
        // CENTER scales the frame to fit inside the view while keeping its aspect ratio, then
        // centres it; for example, frame 2 of a strip with 100-px frames takes source x from 200
        // to 300.
        m.setRectToRect(frameRect, mViewRect, Matrix.ScaleToFit.CENTER);

        setImageMatrix(m);
        // postInvalidate is allowed from any thread and schedules a redraw with the new matrix.
        postInvalidate();
    }


}
