package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Shows a bitmap, fitted and centered, through a circular window that grows from the center.
 * The "radius" property goes from 0 (nothing shown) to 1 (the circle covers the whole view), so
 * an ObjectAnimator on "radius" plays the reveal.
 */
public class RevealImageView extends View {

    private Bitmap mBitmap;
    private float mRadius;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final Rect mSrcRect = new Rect();
    private final RectF mDstRect = new RectF();

    public RevealImageView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /**
     * @param radius Fraction of the half diagonal: 0 hides the bitmap, 1 shows all of it.
     */
    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public float getRadius() {
        return mRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of 0 or less shows nothing. A recycled bitmap cannot be drawn.
        if (mBitmap == null || mBitmap.isRecycled() || mRadius <= 0) return;

        final int width = getWidth();
        final int height = getHeight();
        if (width == 0 || height == 0) return;

        // Aspect fill: the bitmap covers the view and the overflow is cut evenly on both sides.
        final float scale = Math.max((float) width / mBitmap.getWidth(), (float) height / mBitmap.getHeight());
        final float drawnWidth = mBitmap.getWidth() * scale;
        final float drawnHeight = mBitmap.getHeight() * scale;
        mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // The destination may extend past the view and the canvas cuts the overflow. A 100x100
        // bitmap in a 200x300 view gives scale max(2, 3) = 3, drawn 300x300, left edge (200 - 300)
        // / 2 = -50.
        mDstRect.set((width - drawnWidth) / 2, (height - drawnHeight) / 2,
                (width + drawnWidth) / 2, (height + drawnHeight) / 2);

        // Paired with restore() so the circular clip does not outlive this draw.
        canvas.save();
        // At 1 or above the circle would already cover every corner, so no clip is set. Values
        // above 1 draw the full bitmap too.
        if (mRadius < 1.0f) {
            // Half the diagonal reaches the corners from the center, so radius 1 covers the whole
            // view. A 300x400 view gives hypot(150, 200) = 250.
            final float maxRadius = (float) Math.hypot(width / 2.0, height / 2.0);
            mClipPath.reset();
            mClipPath.addCircle(width / 2.0f, height / 2.0f, maxRadius * mRadius, Path.Direction.CW);
            canvas.clipPath(mClipPath);
        }
        canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, mPaint);
        canvas.restore();
    }
}
