package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one colour, centred in the bounds. Its diameter is the shorter side of the
 * bounds less the padding on both sides, so a wide view gets a round (not oval) background. It has
 * no intrinsic size and reports no padding, so it never changes the padding of the view it backs.
 */
public class ColorCircleDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private int mPadding;

    public ColorCircleDrawable(int color) {
        mColor = color;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
    }

    /**
     * Insets the circle by padding pixels from every side of the bounds.
     */
    public void setPadding(int padding) {
        mPadding = padding;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Example: bounds of 100×60 with padding 6 give a radius of 60 / 2 - 6 = 24.
        float radius = Math.min(bounds.width(), bounds.height()) / 2.0f - mPadding;
        // When the padding is at least half the shorter side, there is no circle left, so nothing
        // is drawn.
        if (radius <= 0) return;

        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
    }

    /**
     * Setting the alpha scales the colour's own alpha. For example, a colour with alpha 128 and
     * setAlpha(127) gives 128 * 127 / 255 = 63.
     */
    @Override
    public void setAlpha(int alpha) {
        // The colour's own alpha (for example a translucent black) is scaled, not replaced.
        mPaint.setAlpha(Color.alpha(mColor) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
