/*
 * Draws a square image button whose tint follows the button_bg color state list and darkens while
 * pressed. onTouchEvent adds a dark overlay when the finger goes down and clears it on release or
 * cancel. It reports both moments to an optional InteractionListener set through
 * setInteractionListener.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class ShutterButton extends AppCompatImageView {
    private InteractionListener mInteractionListener;

    private static final float DEFAULT_SIZE_DP = 80;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A ColorStateList lets the tint follow the view's state instead of staying one fixed
        // color. A null background leaves only the tinted image drawn.
        final ColorStateList buttonBgTintList = getResources().getColorStateList(R.color.button_bg, null);
        setImageTintList(buttonBgTintList);
        setBackground(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each side takes the parent's size unless its mode is UNSPECIFIED, in which case it
        // becomes 80dp in pixels. The smaller side wins so the button stays square. Example: an
        // exact width of 300px and an unspecified height on a 3x screen give 240px, so the button
        // measures 240x240.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = UIUtils.dpToPxi(DEFAULT_SIZE_DP, getContext());
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = UIUtils.dpToPxi(DEFAULT_SIZE_DP, getContext());
        }

        int size = Math.min(width, height);

        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button still returns true, so it swallows the touch and views underneath
        // never get it.
        if (!isEnabled()) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // SRC_ATOP paints the translucent black only over the image's opaque pixels, so
                // the button shape darkens rather than its whole box.
                setColorFilter(StyleGuide.COLOR.BLACK_TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
                invalidate();

                if (mInteractionListener != null) {
                    mInteractionListener.onTouchDown();
                }
                break;
            // Cancel is handled like up, so the overlay is always cleared and the listener gets
            // onTouchUp even when the gesture is taken away. The listener cannot tell the two
            // apart.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setColorFilter(null);
                invalidate();

                if (mInteractionListener != null) {
                    mInteractionListener.onTouchUp();
                }
        }

        // Returning true for ACTION_DOWN is what lets the view receive the rest of the gesture,
        // including the up or cancel event.
        return true;
    }

    public void setInteractionListener(InteractionListener listener) {
        mInteractionListener = listener;
    }

    public interface InteractionListener {
        void onTouchDown();
        void onTouchUp();
    }
}
