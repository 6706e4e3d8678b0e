package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws several drawables on top of each other, the first one at the bottom.
 * <p>
 * The first drawable gets the whole bounds and places itself there (an icon by its own scale
 * type). It also defines the content frame for the others: its intrinsic size centred in the
 * bounds, or the whole bounds when it has no intrinsic size (a background such as a
 * BorderDrawable). Every other drawable gets that content frame inset by its margins, see
 * {@link #marginsForDrawable}. Negative margins grow the frame outwards, which is how a badge is
 * put on the corner of an icon.
 */
public class CompositeDrawable extends Drawable implements Drawable.Callback {

    private final Drawable[] mDrawables;
    private final Point[] mMargins;
    private final Rect mContentFrame = new Rect();
    private final Rect mTmpRect = new Rect();

    public CompositeDrawable(Drawable... drawables) {
        // Null entries are allowed, and every pass over the layers skips them.
        mDrawables = drawables;
        mMargins = new Point[drawables.length];

        for (int i = 0; i < drawables.length; i++) {
            mMargins[i] = new Point();
            // Being the callback of each layer lets a layer's redraw and scheduling requests reach
            // this composite, which forwards them to its own host.
            if (drawables[i] != null) drawables[i].setCallback(this);
        }
    }

    /**
     * The horizontal (x) and vertical (y) margins of drawable inside the content frame, in pixels.
     * The returned point is live: setting it changes the layout on the next draw. Both are 0 by
     * default. Returns null for a drawable that is not part of this composite.
     */
    public Point marginsForDrawable(Drawable drawable) {
        for (int i = 0; i < mDrawables.length; i++) {
            if (mDrawables[i] == drawable) {
                // Invalidates before returning because the caller will then change the returned
                // point, and this composite cannot see that change.
                invalidateSelf();
                return mMargins[i];
            }
        }

        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The frame is recomputed on every draw, so a change in the bounds or in the base
        // drawable's intrinsic size needs no extra call.
        computeContentFrame(bounds);

        for (int i = 0; i < mDrawables.length; i++) {
            Drawable d = mDrawables[i];
            if (d == null) continue;

            if (i == 0) {
                // The base layer gets the whole bounds rather than the content frame, so it places
                // itself.
                d.setBounds(bounds);
            } else {
                mTmpRect.set(mContentFrame);
                // Example: a content frame of 0,0–48,48 with margins (-8, -8) gives -8,-8–56,56.
                // Positive margins shrink the frame.
                mTmpRect.inset(mMargins[i].x, mMargins[i].y);
                d.setBounds(mTmpRect);
            }

            d.draw(canvas);
        }
    }

    private void computeContentFrame(Rect bounds) {
        Drawable base = mDrawables.length > 0 ? mDrawables[0] : null;
        int w = base != null ? base.getIntrinsicWidth() : -1;
        int h = base != null ? base.getIntrinsicHeight() : -1;

        // An intrinsic size of -1 or 0 means no natural size, so the frame is the whole bounds.
        // This also covers an empty array and a null base.
        if (w <= 0 || h <= 0) {
            mContentFrame.set(bounds);
            return;
        }

        // The frame is never larger than the bounds.
        w = Math.min(w, bounds.width());
        h = Math.min(h, bounds.height());

        // Example: bounds of 0,0–100,80 and a 48×48 base give the frame 26,16–74,64.
        int left = bounds.left + (bounds.width() - w) / 2;
        int top = bounds.top + (bounds.height() - h) / 2;
        mContentFrame.set(left, top, left + w, top + h);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawables.length > 0 && mDrawables[0] != null ? mDrawables[0].getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawables.length > 0 && mDrawables[0] != null ? mDrawables[0].getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable d : mDrawables) {
            if (d != null) d.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable d : mDrawables) {
            if (d != null) d.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = false;
        for (Drawable d : mDrawables) {
            // Every stateful layer gets the state. The result is true if any one of them changed.
            if (d != null && d.isStateful()) changed |= d.setState(state);
        }
        return changed;
    }

    @Override
    public boolean isStateful() {
        for (Drawable d : mDrawables) {
            if (d != null && d.isStateful()) return true;
        }
        return false;
    }

    // Drawable.Callback: a layer asking for a redraw redraws the whole composite.

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
