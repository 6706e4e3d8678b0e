package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled rectangle with a 1 dp line on some of its sides, as used for text fields, table cells
 * and grid placeholders.
 * <p>
 * Which sides get a line, and which corners are rounded, is given as a mask, so neighbouring cells
 * can share a line instead of drawing it twice:
 * <ul>
 * <li>{@link #LEFT} 1, {@link #TOP} 2, {@link #RIGHT} 4, {@link #BOTTOM} 8: a line on that side
 * (15 draws all four);</li>
 * <li>{@link #ROUND_LEFT} 16: the two left corners are rounded (the start cap of a combined field,
 * such as the country code in front of a phone number);</li>
 * <li>{@link #ROUNDED} 32: a free-standing field: a line on every side and all corners rounded.</li>
 * </ul>
 * For example 14 (top, right, bottom) is a cell whose left line is drawn by the cell before it, and
 * 1 alone is a vertical separator.
 */
public class BorderDrawable extends Drawable {

    static final int LEFT = 1;
    static final int TOP = 2;
    static final int RIGHT = 4;
    static final int BOTTOM = 8;
    static final int ROUND_LEFT = 16;
    static final int ROUNDED = 32;

    private static final float BORDER_WIDTH_DP = 1;
    private static final float BADGE_MARGIN_DP = 4;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mFillColor;
    private final int mBorderColor;
    private final int mMask;
    private final float mRadius;
    private final float mBorderWidth;
    private final int mBadgeMargin;
    private final Rect mInsets = new Rect();
    private final List<Drawable> mBadges = new ArrayList<>();

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final float[] mRadii = new float[8];

    private BorderDrawable(Context context, int fillColor, int borderColor, int mask) {
        mFillColor = fillColor;
        mBorderColor = borderColor;
        // ROUNDED implies a line on every side, so has() reports all four. For example, 32 is
        // stored as 47.
        mMask = (mask & ROUNDED) != 0 ? (mask | LEFT | TOP | RIGHT | BOTTOM) : mask;
        mRadius = UIUtils.dpToPx(StyleGuide.CORNER_RADIUS_SMALL, context);
        // The line is never thinner than one pixel. At a density below 1, 1 dp would otherwise be
        // a fraction of a pixel.
        mBorderWidth = Math.max(1, UIUtils.dpToPx(BORDER_WIDTH_DP, context));
        mBadgeMargin = UIUtils.dpToPxi(BADGE_MARGIN_DP, context);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(fillColor);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(borderColor);
    }

    /**
     * @param fill   the colour inside the border (0 for none)
     * @param border the colour of the lines
     * @param mask   which sides get a line and which corners are rounded, see the class comment
     */
    public static BorderDrawable create(Context context, int fill, int border, int mask) {
        return new BorderDrawable(context, fill, border, mask);
    }

    /**
     * Moves the lines inwards by the given pixels, for example to make a separator shorter than
     * the cell. The fill still covers the whole bounds.
     */
    public void inset(int left, int top, int right, int bottom) {
        mInsets.set(left, top, right, bottom);
        invalidateSelf();
    }

    /**
     * Adds a small drawable (such as a lock) drawn at its intrinsic size in the top-right corner.
     * Further badges line up to the left of the earlier ones.
     */
    public void addBadge(Drawable badge) {
        if (badge == null) return;
        mBadges.add(badge);
        invalidateSelf();
    }

    private boolean has(int flag) {
        return (mMask & flag) != 0;
    }

    private void fillRadii(RectF rect) {
        // Corner order for Path.addRoundRect: top-left, top-right, bottom-right, bottom-left.
        float r = Math.min(mRadius, Math.min(rect.width(), rect.height()) / 2);
        boolean roundAll = has(ROUNDED);
        boolean roundLeft = roundAll || has(ROUND_LEFT);
        float left = roundLeft ? r : 0;
        float right = roundAll ? r : 0;

        // Each corner takes two entries, x then y. Only ROUNDED rounds the right corners;
        // ROUND_LEFT rounds just the left ones.
        mRadii[0] = mRadii[1] = left;
        mRadii[2] = mRadii[3] = right;
        mRadii[4] = mRadii[5] = right;
        mRadii[6] = mRadii[7] = left;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds draw nothing at all, badges included.
        if (bounds.isEmpty()) return;

        // The fill follows the rounded corners too, so nothing shows outside a rounded line.
        if (mFillColor != 0) {
            mRect.set(bounds);
            fillRadii(mRect);
            mPath.reset();
            mPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);
        }

        // A border colour of 0 or a mask with no side draws no lines.
        if (mBorderColor != 0 && (mMask & (LEFT | TOP | RIGHT | BOTTOM)) != 0) {
            // The stroke is centred on the path, so the path runs half a line inside the bounds to
            // keep the whole line visible.
            float half = mBorderWidth / 2;
            // Only the lines honour the insets. With a 3 px line, the path runs 1.5 px inside each
            // edge.
            mRect.set(bounds.left + mInsets.left + half, bounds.top + mInsets.top + half,
                    bounds.right - mInsets.right - half, bounds.bottom - mInsets.bottom - half);
            // The radii are worked out again because the cap depends on the size of this smaller
            // rect.
            fillRadii(mRect);
            drawBorder(canvas, mRect);
        }

        drawBadges(canvas, bounds);
    }

    /**
     * Draws the sides in the mask as one path, going round clockwise from the top-left corner, so
     * the rounded corners join their sides without gaps.
     */
    private void drawBorder(Canvas canvas, RectF r) {
        // With all four sides, the border is one closed rounded rect. This is the only path a
        // ROUNDED mask takes.
        if (has(LEFT) && has(TOP) && has(RIGHT) && has(BOTTOM)) {
            mPath.reset();
            mPath.addRoundRect(r, mRadii, Path.Direction.CW);
            canvas.drawPath(mPath, mBorderPaint);
            return;
        }

        // Indices 0, 2, 4 and 6 hold the x radius of each corner. Below this point tr and br are
        // always 0: a right corner is only rounded with ROUNDED, and ROUNDED returned above.
        float tl = mRadii[0], tr = mRadii[2], br = mRadii[4], bl = mRadii[6];
        mPath.reset();

        if (has(TOP)) {
            // The top line starts after the top-left arc, which the left side adds at its end.
            mPath.moveTo(r.left + tl, r.top);
            mPath.lineTo(r.right - tr, r.top);
        }
        if (has(RIGHT)) {
            // An arc is added only when the side before it reaches this corner. Otherwise the path
            // jumps to the point just past the corner.
            if (tr > 0 && has(TOP)) mPath.arcTo(r.right - 2 * tr, r.top, r.right, r.top + 2 * tr, -90, 90, false);
            else mPath.moveTo(r.right, r.top + tr);
            mPath.lineTo(r.right, r.bottom - br);
        }
        if (has(BOTTOM)) {
            if (br > 0 && has(RIGHT)) mPath.arcTo(r.right - 2 * br, r.bottom - 2 * br, r.right, r.bottom, 0, 90, false);
            else mPath.moveTo(r.right - br, r.bottom);
            mPath.lineTo(r.left + bl, r.bottom);
        }
        if (has(LEFT)) {
            // This is the bottom-left corner, from 90 to 180 degrees clockwise.
            if (bl > 0 && has(BOTTOM)) mPath.arcTo(r.left, r.bottom - 2 * bl, r.left + 2 * bl, r.bottom, 90, 90, false);
            else mPath.moveTo(r.left, r.bottom - bl);
            mPath.lineTo(r.left, r.top + tl);
            // This arc ends at the start of the top line, joining the two.
            if (tl > 0 && has(TOP)) mPath.arcTo(r.left, r.top, r.left + 2 * tl, r.top + 2 * tl, 180, 90, false);
        }

        canvas.drawPath(mPath, mBorderPaint);
    }

    private void drawBadges(Canvas canvas, Rect bounds) {
        int right = bounds.right - mBadgeMargin;
        for (Drawable badge : mBadges) {
            int w = badge.getIntrinsicWidth();
            int h = badge.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                // A badge without its own size gets a square of a third of the height.
                w = h = bounds.height() / 3;
            }

            int top = bounds.top + mBadgeMargin;
            badge.setBounds(right - w, top, right, top + h);
            badge.draw(canvas);
            // The next badge goes to the left, one margin apart.
            right -= w + mBadgeMargin;
        }
    }

    @Override
    public void getOutline(Outline outline) {
        Rect bounds = getBounds();
        // Only ROUNDED gets a rounded outline. A ROUND_LEFT field casts and clips with square
        // corners.
        if (has(ROUNDED)) {
            outline.setRoundRect(bounds, Math.min(mRadius, Math.min(bounds.width(), bounds.height()) / 2.0f));
        } else {
            outline.setRect(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // The given alpha scales the colour's own alpha. A colour alpha of 128 with alpha 128
        // gives 128 * 128 / 255 = 64. Badges are not affected.
        mFillPaint.setAlpha(Color.alpha(mFillColor) * alpha / 255);
        mBorderPaint.setAlpha(Color.alpha(mBorderColor) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mBorderPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the rounded corners and a missing fill leave
        // pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
