package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that stops an animated drawable while the view cannot be seen (it, a parent or its
 * window is hidden) and starts it again when the view shows, so a screen left open in the
 * background does not keep animating its images.
 */
public class VisibilityAwareImageView extends ImageView {

    /** Set when this view stopped a running animation, so only that one is restarted. */
    private boolean mPausedAnimatable;

    public VisibilityAwareImageView(Context context) {
        super(context);
    }

    public VisibilityAwareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityAwareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);

        Drawable drawable = getDrawable();
        // Nothing to resume for a drawable that cannot animate, so any recorded pause is dropped.
        if (!(drawable instanceof Animatable)) {
            mPausedAnimatable = false;
            return;
        }

        Animatable animatable = (Animatable) drawable;
        if (!isVisible) {
            // Only an animation that was running is stopped and marked. One already stopped by its
            // owner stays stopped when the view shows again.
            if (animatable.isRunning()) {
                animatable.stop();
                mPausedAnimatable = true;
            }
        } else if (mPausedAnimatable) {
            animatable.start();
            mPausedAnimatable = false;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A new image starts fresh; a pause recorded for the old one does not carry over.
        mPausedAnimatable = false;
        super.setImageDrawable(drawable);
    }
}
