package com.dordanor.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;

/**
 * A view that draws one drawable (or bitmap) placed by a {@link UIUtils.ScaleType} inside its
 * padding. A new image can cross-fade over the old one; an image that leaves the view is handed
 * to the {@link CleanupHandler} together with the key it was set with.
 */
public class DrawableView extends View {
    private static final long DEFAULT_FADE_DURATION_MS = 250;
    private static final float BUTTON_PADDING_DP = 4;

    /**
     * Told when an image leaves the view, so its owner can release it.
     */
    public interface CleanupHandler {
        void onDrawableCleared(Drawable drawable, Object key);
    }

    /**
     * Each animation frame goes through set(), so the invalidate here is what redraws the
     * cross-fade.
     */
    private static final Property<DrawableView, Float> FADE_PROGRESS = new Property<DrawableView, Float>(Float.class, "fadeProgress") {
        @Override
        public Float get(DrawableView view) {
            return view.mFadeProgress;
        }

        @Override
        public void set(DrawableView view, Float value) {
            view.mFadeProgress = value;
            view.invalidate();
        }
    };

    private Drawable mDrawable;
    private Object mKey;
    private Bitmap mBitmap;

    // The image being faded out while mAnimator runs.
    private Drawable mOldDrawable;
    private Object mOldKey;

    /**
     * 1 shows the new image at full opacity; a fade starts at 0.
     */
    private float mFadeProgress = 1;
    private boolean mFadeOut = false;
    private final ObjectAnimator mAnimator;

    private UIUtils.ScaleType mScaleType;
    private CleanupHandler mCleanupHandler;
    private boolean mClipToPadding = true;

    private Paint mCirclePaint;

    public DrawableView(Context context) {
        super(context);
        mAnimator = createAnimator();
    }

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimator = createAnimator();

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        try {
            Drawable src = a.getDrawable(0);
            // Never animated: the view is still being built and has no image to fade from.
            if (src != null) setDrawable(src, false);
        } finally {
            a.recycle();
        }
    }

    private ObjectAnimator createAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, FADE_PROGRESS, 0f, 1f);
        animator.setDuration(DEFAULT_FADE_DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs after end() and after cancel() as well. So every path out of a fade
                // leaves the new image opaque and hands the old one to the handler.
                mFadeProgress = 1;
                releaseOld();
                invalidate();
            }
        });
        return animator;
    }

    ////////////////////////////// Factories //////////////////////////////

    /**
     * An icon at its natural size, centred.
     */
    public static DrawableView createWithIcon(Context context, String icon, int color) {
        DrawableView view = new DrawableView(context);
        view.setDrawable(IconFactory.getIconDrawable(icon, color));
        view.setScaleType(UIUtils.ScaleType.Center);
        return view;
    }

    /**
     * A clickable icon with a touch ripple around it.
     * @param darkTouchIndicator true for a dark ripple (on light bars), false for a light one.
     */
    public static DrawableView createIconButton(Context context, boolean darkTouchIndicator, String icon, int color) {
        DrawableView view = createWithIcon(context, icon, color);
        int padding = UIUtils.dpToPxi(BUTTON_PADDING_DP, context);
        view.setPadding(padding, padding, padding, padding);
        view.setBackground(StyleGuide.createTouchIndicator(darkTouchIndicator));
        view.setClickable(true);
        return view;
    }

    /**
     * The back arrow of a toolbar; white when {@code light}, title coloured otherwise.
     */
    public static DrawableView createBackButton(Context context, boolean light) {
        return createBackButton(context, light ? 0xFFFFFFFF : StyleGuide.COLOR.TITLE);
    }

    /**
     * The back arrow of a toolbar. It carries {@link UIUtils#BACK_VIEW_ID}, so a screen can press
     * it on system back.
     */
    public static DrawableView createBackButton(Context context, int color) {
        DrawableView view = createIconButton(context, !StyleGuide.COLOR.isLightStatusColor(color), "navigation/back", color);
        view.setId(UIUtils.BACK_VIEW_ID);
        view.setContentDescription(StringsLocalizer.Localize("Back"));
        return view;
    }

    public static DrawableView createCloseButton(Context context, int color) {
        DrawableView view = createIconButton(context, !StyleGuide.COLOR.isLightStatusColor(color), "navigation/close", color);
        view.setContentDescription(StringsLocalizer.Localize("Close"));
        return view;
    }

    ////////////////////////////// Content //////////////////////////////

    /**
     * Shows the drawable. Replacing an image on screen cross-fades; otherwise it is swapped at
     * once.
     */
    public void setDrawable(Drawable drawable) {
        // Fades only when both the old and the new image are non-null and the view is attached.
        setDrawable(drawable, mDrawable != null && drawable != null && isAttachedToWindow());
    }

    public void setDrawable(Drawable drawable, boolean animate) {
        setContent(drawable, null, null, animate);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false, null);
    }

    /**
     * Shows the bitmap (null clears the view).
     * @param key handed back to the {@link CleanupHandler} when this bitmap leaves the view.
     */
    public void setBitmap(Bitmap bitmap, boolean animate, Object key) {
        // A new wrapper is made on every call, so setting the same bitmap again still counts as a
        // change in setContent.
        Drawable drawable = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null;
        setContent(drawable, bitmap, key, animate);
    }

    /**
     * The bitmap shown, or null when the view shows no bitmap.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Shows the bitmap of a shared reference. The view holds a reference of its own until the
     * bitmap leaves it; a reference whose bitmap is not loaded yet clears the view.
     */
    public void setBitmapRef(BitmapRef bitmapRef, boolean animate) {
        Bitmap bitmap = null;
        if (bitmapRef != null) {
            try {
                bitmap = bitmapRef.increment();
            } catch (RuntimeException e) {
                // The reference was already released by everyone else.
                bitmap = null;
            }
        }
        // The reference is kept as the key only when increment gave a bitmap. That way the handler
        // is only ever given references that were counted up here.
        setBitmap(bitmap, animate, bitmap != null ? bitmapRef : null);
    }

    /**
     * Removes the image (and any image still fading out) at once.
     */
    public void clear() {
        // cancel() already releases the old image through the end listener. The second releaseOld
        // then finds nothing to hand over.
        mAnimator.cancel();
        releaseOld();
        setContent(null, null, null, false);
    }

    private void setContent(Drawable drawable, Bitmap bitmap, Object key, boolean animate) {
        // Setting the same drawable with the same key does nothing, so the image on screen is not
        // handed to the handler.
        if (drawable == mDrawable && key == mKey) return;

        // A fade still running is finished first, so at most two images are ever held.
        if (mAnimator.isRunning()) mAnimator.end();
        // releaseOld nulls the fields before calling back, so calling it twice hands each old
        // image over only once.
        releaseOld();

        Drawable previous = mDrawable;
        Object previousKey = mKey;

        if (previous != null) {
            // The outgoing image stops scheduling redraws on this view, even while it still fades
            // out.
            previous.setCallback(null);
            if (previous instanceof Animatable) ((Animatable) previous).stop();
        }

        mDrawable = drawable;
        mKey = key;
        mBitmap = bitmap;
        if (drawable != null) {
            drawable.setCallback(this);
            drawable.setVisible(getVisibility() == VISIBLE, false);
            // Animated drawables start only when attached; otherwise onAttachedToWindow starts
            // them.
            if (drawable instanceof Animatable && isAttachedToWindow()) ((Animatable) drawable).start();
        }

        // A hidden or detached view cannot show a fade. The previous image is then handed over at
        // once instead of being held.
        if (animate && isAttachedToWindow() && getVisibility() == VISIBLE) {
            mOldDrawable = previous;
            mOldKey = previousKey;
            mFadeProgress = 0;
            mAnimator.start();
        } else {
            mFadeProgress = 1;
            cleanup(previous, previousKey);
        }

        // The new image may have another intrinsic size, and onMeasure depends on it.
        requestLayout();
        invalidate();
    }

    private void releaseOld() {
        Drawable old = mOldDrawable;
        Object oldKey = mOldKey;
        mOldDrawable = null;
        mOldKey = null;
        cleanup(old, oldKey);
    }

    private void cleanup(Drawable drawable, Object key) {
        // The handler never receives null or the image still shown. A drawable set again under a
        // new key is therefore not handed over.
        if (drawable != null && drawable != mDrawable && mCleanupHandler != null) {
            mCleanupHandler.onDrawableCleared(drawable, key);
        }
    }

    ////////////////////////////// Settings //////////////////////////////

    public void setScaleType(UIUtils.ScaleType scaleType) {
        mScaleType = scaleType;
        invalidate();
    }

    public void setCleanupHandler(CleanupHandler cleanupHandler) {
        mCleanupHandler = cleanupHandler;
    }

    /**
     * The animator of the cross-fade; callers may change its duration and interpolator.
     */
    public ObjectAnimator getAnimator() {
        // The end listener added in createAnimator must stay on it, since that listener releases
        // the old image.
        return mAnimator;
    }

    /**
     * Whether the old image fades out during a cross-fade (instead of staying under the new one).
     */
    public void setFadeOut(boolean fadeOut) {
        mFadeOut = fadeOut;
    }

    /**
     * Whether the image is cut at the padding (true) or only at the view's edges.
     */
    public void setClipToPadding(boolean clipToPadding) {
        mClipToPadding = clipToPadding;
        invalidate();
    }

    /**
     * Fills a circle of {@code color} behind the image.
     */
    public void addCircleAround(int color) {
        if (mCirclePaint == null) {
            mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCirclePaint.setStyle(Paint.Style.FILL);
        }
        mCirclePaint.setColor(color);
        invalidate();
    }

    ////////////////////////////// Measure and draw //////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getPaddingLeft() + getPaddingRight();
        int h = getPaddingTop() + getPaddingBottom();
        if (mDrawable != null) {
            // A drawable without an intrinsic size reports -1, which counts as 0 here.
            w += Math.max(mDrawable.getIntrinsicWidth(), 0);
            h += Math.max(mDrawable.getIntrinsicHeight(), 0);
        }
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = getWidth() - getPaddingRight();
        int b = getHeight() - getPaddingBottom();

        if (mCirclePaint != null) {
            // The circle uses the whole view, not the padded area. For example, 48×40 px gives
            // radius 20 centred at (24, 20).
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        }

        int save = canvas.save();
        // The clip comes after the circle, so padding never cuts the circle.
        if (mClipToPadding) canvas.clipRect(l, t, r, b);

        if (mOldDrawable != null) {
            // Without fade-out the old image stays opaque under the new one. With it, at progress
            // 0.25 the old image is at 0.75 and the new at 0.25.
            drawContent(canvas, mOldDrawable, l, t, r, b, mFadeOut ? 1 - mFadeProgress : 1);
        }
        if (mDrawable != null) {
            drawContent(canvas, mDrawable, l, t, r, b, mFadeProgress);
        }

        canvas.restoreToCount(save);
    }

    private void drawContent(Canvas canvas, Drawable drawable, int l, int t, int r, int b, float alpha) {
        if (alpha <= 0) return;
        placeDrawable(drawable, l, t, r, b);
        if (alpha >= 1) {
            drawable.draw(canvas);
        } else {
            // Alpha goes to 0–255 through an offscreen layer the size of the padded area, so 0.5
            // becomes 128.
            int save = canvas.saveLayerAlpha(l, t, r, b, Math.round(alpha * 255));
            drawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Without a scale type the image keeps its natural size, shrunk to fit when larger.
     */
    private void placeDrawable(Drawable drawable, int l, int t, int r, int b) {
        if (mScaleType != null) {
            UIUtils.scaleInRect(l, t, r, b, drawable, mScaleType);
            return;
        }

        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        // A drawable without a positive intrinsic size is always fitted. For example, a 24×24 icon
        // in 32×32 is centred, and 200×100 in 100×100 is fitted.
        boolean fits = iw > 0 && ih > 0 && iw <= r - l && ih <= b - t;
        UIUtils.scaleInRect(l, t, r, b, drawable, fits ? UIUtils.ScaleType.Center : UIUtils.ScaleType.AspectFit);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Animated drawables redraw only if they are accepted here; the outgoing image counts too.
        return who == mDrawable || who == mOldDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only the current image follows the view's pressed and other states.
        if (mDrawable != null && mDrawable.isStateful() && mDrawable.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also looks at the ancestors, so a hidden parent hides the image too.
        if (mDrawable != null) mDrawable.setVisible(isShown(), false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mDrawable instanceof Animatable) ((Animatable) mDrawable).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A fade cannot be seen any more: finish it so the old image is released.
        if (mAnimator.isRunning()) mAnimator.end();
        // Stopped on detach and started again in onAttachedToWindow.
        if (mDrawable instanceof Animatable) ((Animatable) mDrawable).stop();
        super.onDetachedFromWindow();
    }
}
