package com.dordanor.Utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import com.dordanor.Application;
import com.dordanor.Views.UIUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's icons, named by path (e.g. "menu/reorder", "item/controllers/checkbox_on").
 * <p>
 * An icon is the PNG file {@code assets/Icons/<path>.png}, drawn at 3x: its natural size in dp
 * is its pixel size divided by 3 (a 24dp icon is a 72x72 PNG). Icons are tinted with one colour
 * (their alpha kept) or drawn with their own colours. Decoded bitmaps are shared and cached; each
 * call hands back a new {@link IconDrawable} that can be tinted, scaled and rotated on its own.
 */
public class IconFactory {
    private static final String TAG = "IconFactory";
    /** Folder under assets/ that holds the icon PNGs. */
    private static final String ICONS_FOLDER = "Icons/";
    /** Pixels per dp the icon PNGs are drawn at. */
    private static final float ICONS_SCALE = 3.0f;
    /** Natural size of an icon whose file is missing, in dp. */
    private static final int MISSING_ICON_DP = 24;

    /**
     * The limit is in bytes because sizeOf returns byte counts: 8 MiB holds about 400 72x72 ARGB
     * icons of 20,736 bytes each.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private IconFactory() {
    }

    /** The icon in its own colours. */
    public static IconDrawable getIconDrawable(String iconPath) {
        return new IconDrawable(loadBitmap(iconPath), 0, false, 1.0f);
    }

    /** The icon tinted with {@code color}. */
    public static IconDrawable getIconDrawable(String iconPath, int color) {
        return new IconDrawable(loadBitmap(iconPath), color, true, 1.0f);
    }

    /** The icon tinted with {@code color}, its natural size multiplied by {@code scale}. */
    public static IconDrawable getIconDrawable(String iconPath, int color, float scale) {
        return new IconDrawable(loadBitmap(iconPath), color, true, scale);
    }

    private static Bitmap loadBitmap(String iconPath) {
        if (iconPath == null) {
            return null;
        }
        // Paths may be given with or without ".png"; both share one cache entry.
        String path = iconPath.endsWith(".png") ? iconPath : iconPath + ".png";
        // The lock is held only for the lookup and the put, not the decode. Two threads may decode
        // the same icon, and the later put replaces the earlier one.
        synchronized (sCache) {
            Bitmap cached = sCache.get(path);
            // A recycled bitmap can no longer be drawn, so it is decoded again.
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }

        Context context = Application.get();
        // Without a context the drawable gets no bitmap. It still reports the missing-icon size
        // and draws nothing.
        if (context == null) {
            return null;
        }
        Bitmap bitmap = null;
        try (InputStream in = context.getAssets().open(ICONS_FOLDER + path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w(TAG, "Missing icon " + ICONS_FOLDER + path);
        }
        if (bitmap != null) {
            synchronized (sCache) {
                sCache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private static float density() {
        Context context = Application.get();
        return context != null ? context.getResources().getDisplayMetrics().density : 1.0f;
    }

    /**
     * A drawable of one icon. By default it is drawn as large as fits its bounds with its aspect
     * kept ({@link UIUtils.ScaleType#AspectFit}); {@link #setScaleType} picks another placement.
     */
    public static class IconDrawable extends Drawable {
        private final Bitmap mBitmap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final float mBaseWidth;
        private final float mBaseHeight;
        private final RectF mDrawRect = new RectF();
        private float mScale;
        private int mRotationDeg;
        private boolean mFlipHorz;
        private boolean mRedrawsOnBoundsChange = true;
        private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.AspectFit;
        private ColorStateList mTint;
        private PorterDuff.Mode mTintMode = PorterDuff.Mode.SRC_IN;
        private ColorFilter mColorFilter;

        IconDrawable(Bitmap bitmap, int color, boolean tinted, float scale) {
            mBitmap = bitmap;
            mScale = scale;
            float density = density();
            if (bitmap != null) {
                // A 72x72 PNG on a density-2 screen gives 72 * 2 / 3 = 48 px, i.e. 24dp.
                mBaseWidth = bitmap.getWidth() * density / ICONS_SCALE;
                mBaseHeight = bitmap.getHeight() * density / ICONS_SCALE;
            } else {
                // A missing icon keeps a 24dp footprint, so the layout does not shift.
                mBaseWidth = MISSING_ICON_DP * density;
                mBaseHeight = MISSING_ICON_DP * density;
            }
            if (tinted) {
                setTintList(ColorStateList.valueOf(color));
            }
        }

        /** Multiplies the icon's natural size by {@code factor}. */
        public void scaleBy(float factor) {
            // Factors compound: two calls with 2 give four times the natural size.
            mScale *= factor;
            invalidateSelf();
        }

        /** Rotates the icon about its centre, in degrees clockwise. */
        public void setRotationDeg(int degrees) {
            if (mRotationDeg != degrees) {
                mRotationDeg = degrees;
                invalidateSelf();
            }
        }

        /** Mirrors the icon left to right (e.g. for right-to-left languages). */
        public void setFlipHorz(boolean flip) {
            if (mFlipHorz != flip) {
                mFlipHorz = flip;
                invalidateSelf();
            }
        }

        /** How the icon is placed in its bounds. */
        public void setScaleType(UIUtils.ScaleType scaleType) {
            mScaleType = scaleType != null ? scaleType : UIUtils.ScaleType.AspectFit;
            invalidateSelf();
        }

        /** Whether a change of bounds asks the host to redraw (default true). */
        public void setRedrawsOnBoundsChange(boolean redraws) {
            // Only sets the flag; it does not redraw.
            mRedrawsOnBoundsChange = redraws;
        }

        @Override
        public int getIntrinsicWidth() {
            // Rounded to the nearest pixel; a 47.6 px width reports 48.
            return Math.round(mBaseWidth * mScale);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(mBaseHeight * mScale);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            if (mRedrawsOnBoundsChange) {
                invalidateSelf();
            }
        }

        @Override
        protected boolean onStateChange(int[] state) {
            // Only a stateful tint changes colour with state; otherwise the drawable reports no
            // visual change.
            if (mTint != null && mTint.isStateful()) {
                updateTintFilter();
                return true;
            }
            return false;
        }

        @Override
        public boolean isStateful() {
            return mTint != null && mTint.isStateful();
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap == null || mBitmap.isRecycled()) {
                return;
            }
            Rect bounds = getBounds();
            float w = bounds.width();
            float h = bounds.height();
            float iw = mBaseWidth * mScale;
            float ih = mBaseHeight * mScale;
            // Also keeps the divisions below from dividing by zero.
            if (w <= 0 || h <= 0 || iw <= 0 || ih <= 0) {
                return;
            }

            float dw;
            float dh;
            switch (mScaleType) {
                case AspectFill:
                case AspectFillTop: {
                    // The larger ratio fills the bounds and may overflow one side; the overflow is
                    // clipped below.
                    float s = Math.max(w / iw, h / ih);
                    dw = iw * s;
                    dh = ih * s;
                    break;
                }
                case Center:
                case TopLeft:
                    // Center and TopLeft draw at natural size, whatever the bounds.
                    dw = iw;
                    dh = ih;
                    break;
                case AspectFit:
                default: {
                    float s = Math.min(w / iw, h / ih);
                    dw = iw * s;
                    dh = ih * s;
                    break;
                }
            }

            // Centred by default; TopLeft pins both edges and AspectFillTop pins only the top.
            float left = bounds.left + (w - dw) / 2;
            float top = bounds.top + (h - dh) / 2;
            if (mScaleType == UIUtils.ScaleType.TopLeft) {
                left = bounds.left;
                top = bounds.top;
            } else if (mScaleType == UIUtils.ScaleType.AspectFillTop) {
                top = bounds.top;
            }
            mDrawRect.set(left, top, left + dw, top + dh);

            int save = canvas.save();
            if (mScaleType == UIUtils.ScaleType.AspectFill || mScaleType == UIUtils.ScaleType.AspectFillTop) {
                // Only the fill modes clip to the bounds.
                canvas.clipRect(bounds);
            }
            // Rotation and mirroring use the drawn rectangle's centre, so the icon turns in place
            // rather than about the canvas origin.
            float cx = mDrawRect.centerX();
            float cy = mDrawRect.centerY();
            if (mRotationDeg != 0) {
                canvas.rotate(mRotationDeg, cx, cy);
            }
            // Applied after the rotation, so the mirror acts on the icon before it is turned.
            if (mFlipHorz) {
                canvas.scale(-1.0f, 1.0f, cx, cy);
            }
            canvas.drawBitmap(mBitmap, null, mDrawRect, mPaint);
            // Undoes the clip, rotation and mirror, so the host canvas is left as it was handed
            // in.
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            if (mPaint.getAlpha() != alpha) {
                mPaint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public int getAlpha() {
            return mPaint.getAlpha();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Stored before updateTintFilter runs, so clearing the filter lets the tint take
            // effect again.
            mColorFilter = colorFilter;
            if (colorFilter != null) {
                mPaint.setColorFilter(colorFilter);
            } else {
                updateTintFilter();
            }
            invalidateSelf();
        }

        @Override
        public ColorFilter getColorFilter() {
            return mPaint.getColorFilter();
        }

        @Override
        public void setTintList(ColorStateList tint) {
            mTint = tint;
            updateTintFilter();
            invalidateSelf();
        }

        @Override
        public void setTintMode(PorterDuff.Mode tintMode) {
            mTintMode = tintMode != null ? tintMode : PorterDuff.Mode.SRC_IN;
            updateTintFilter();
            invalidateSelf();
        }

        /** A colour filter set directly wins over the tint, as in Android's own drawables. */
        private void updateTintFilter() {
            if (mColorFilter != null) {
                return;
            }
            if (mTint == null) {
                mPaint.setColorFilter(null);
            } else {
                // States the tint list does not cover use its default colour.
                int color = mTint.getColorForState(getState(), mTint.getDefaultColor());
                // The default SRC_IN keeps the icon's alpha and replaces its colours with the
                // tint.
                mPaint.setColorFilter(new PorterDuffColorFilter(color, mTintMode));
            }
        }

        @Override
        public int getOpacity() {
            // Always translucent, since icons have transparent pixels and a settable alpha.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
