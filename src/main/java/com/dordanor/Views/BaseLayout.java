package com.dordanor.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import java.util.Arrays;

/**
 * Base for the app's hand-laid-out views (album cards, headers). Subclasses measure and place
 * their children themselves; this class adds the touch indicator that cards share.
 */
public abstract class BaseLayout extends ViewGroup {

    private float mCornerRadius;

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Turns the view into a card with corners rounded by cornerRadiusDp: the background, the
     * children and the elevation shadow follow the rounded shape, and a press shows a ripple over
     * the whole card. 0 removes the rounding and the ripple.
     */
    public void setTouchIndicator(int cornerRadiusDp) {
        // The outline provider below reads this field every time the outline is rebuilt, so a
        // later call changes the shape of an outline set earlier.
        mCornerRadius = UIUtils.dpToPx(cornerRadiusDp, getContext());

        // Zero or a negative size turns the card back to a plain view: no ripple, an outline taken
        // from the background, and no clipping.
        if (cornerRadiusDp <= 0) {
            setForeground(null);
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            setClipToOutline(false);
            return;
        }

        // Eight values, an x and a y radius for each of the four corners, all set to the same
        // size.
        float[] radii = new float[8];
        Arrays.fill(radii, mCornerRadius);
        ShapeDrawable mask = new ShapeDrawable(new RoundRectShape(radii, null, null));

        // The ripple is the foreground, so it draws over the cover image instead of behind it.
        setForeground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), null, mask));

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Built from the current size on every call, so the rounded outline follows the
                // view when it is resized.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
            }
        });
        // Clipping to the outline rounds the children's corners as well as the shadow's.
        setClipToOutline(true);
    }
}
