package com.dordanor.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.dordanor.base.R;

/**
 * A seek bar that can be set to be drawn vertically.
 * Use {@link #setVertical(boolean)} to configure it.
 */
public class OrientationSeekBar extends AppCompatSeekBar {
    private boolean vertical;

    public OrientationSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrientationSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OrientationSeekBar, defStyle, 0);
        try {
            vertical = a.getBoolean(R.styleable.OrientationSeekBar_vertical, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotates the canvas -90 degrees and shifts it by the height so the horizontal drawing
        // lands inside the vertical bounds.
        if (vertical) {
            c.rotate(-90);
            c.translate(-this.getHeight(), 0);
        }
        super.onDraw(c);
    }

    /**
     * In vertical mode, measure with swapped width and height.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (vertical) {
            // Measures as if horizontal, then swaps the result, so a tall layout gives a long
            // track.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * In vertical mode, passes the swapped sizes to the parent.
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class sizes its track from these values, so vertical mode passes them swapped.
        if (vertical)
            super.onSizeChanged(h, w, oldh, oldw);
        else
            super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!vertical) {
            return super.onTouchEvent(event);
        }

        // A disabled vertical bar consumes no touches.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Top maps to max and bottom to 0; with max 100 and height 200, a touch at y=50
                // gives 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Recomputes the swapped layout so the thumb is redrawn at the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        return true;
    }

    @Keep
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Programmatic progress changes also need the swapped size pass in vertical mode.
        if (vertical)
            onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Set if this seek bar is vertical.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        // Orientation changes the measured size, so a new layout pass is needed.
        this.requestLayout();
    }
}
