/*
 * Lays out and paints the window chrome around the stacked controller views. Bar sizes come from
 * the window insets, which are stored and trigger a relayout only when they change. onMeasure
 * turns them into the bar views' heights and the toolbar's top margin, and onLayout then pins the
 * bars to the top and bottom edges. From Android R on, colours are painted and animated on the two
 * bar views; on older versions they go straight to the window. A single flag can swallow every
 * touch on the window.
 */
package com.dordanor.Views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;

/**
 * The root view of every activity. The controllers' views are stacked in it (see
 * ControllerStack); above them it paints the status bar and navigation bar backgrounds (the
 * window draws under both bars) and holds the shared toolbar. Controller views raised to
 * {@link #getOverlayZ()} cover those too.
 */
public class WindowLayout extends FrameLayout {
    private static final long COLOR_ANIMATION_MS = 250;
    private static final long TOOLBAR_ANIMATION_MS = 200;
    /**
     * The overlay Z is one dp above the decor Z shared by the bars and toolbar, so views raised to
     * it draw over all three.
     */
    private static final float DECOR_Z_DP = 1;
    private static final float OVERLAY_Z_DP = 2;

    private final BaseActivity mActivity;
    private final View mStatusBarView;
    private final View mNavigationView;
    private final Toolbar mToolbar;

    /**
     * Starts black to match the colour createBarView gives each bar view; later it holds the last
     * requested colour, which the next animation starts from.
     */
    private int mStatusBarColor = Color.BLACK;
    private int mNavigationColor = Color.BLACK;
    /**
     * Kept so that a new colour request can cancel an animation still running on the same bar.
     */
    private ValueAnimator mStatusBarAnimator;
    private ValueAnimator mNavigationAnimator;

    /**
     * Holds the requested state rather than the toolbar's current visibility, which lags behind
     * during a hide animation.
     */
    private boolean mToolbarVisible = false;
    private boolean mTouchesDisabled = false;

    // System bar sizes from the last window insets; 0 until insets arrive.
    private int mInsetTop = 0;
    private int mInsetBottom = 0;

    public WindowLayout(BaseActivity activity) {
        super(activity);
        mActivity = activity;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Converted once and shared by the toolbar and both bar views, so all three sit at the
        // same elevation.
        float decorZ = UIUtils.dpToPx(DECOR_Z_DP, activity);

        mToolbar = new Toolbar(activity);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setVisibility(GONE);
        mToolbar.setZ(decorZ);
        addView(mToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mStatusBarView = createBarView(decorZ);
        mNavigationView = createBarView(decorZ);
        // Height 0 is only a placeholder; onMeasure sets the real height from the insets.
        addView(mStatusBarView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(mNavigationView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.getWindow() != null) {
            // The bars are painted here, so the system ones stay see-through.
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    private View createBarView(float z) {
        View view = new View(getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setZ(z);
        // With no outline, the raised bar view casts no shadow on the content below it.
        view.setOutlineProvider(null);
        view.setClickable(false);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    ////////////////////////////// System bars //////////////////////////////

    /**
     * Whether content runs under the system bars, so this layout has to leave room for them.
     */
    private static boolean drawsUnderSystemBars() {
        // True exactly where the constructor made the system bars transparent, so every branch on
        // it agrees with that setup.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Height of the status bar over this layout (0 when the window keeps content below it).
     */
    public int getStatusBarHeight() {
        if (!drawsUnderSystemBars()) return 0;
        // Before the first insets arrive, mInsetTop is 0, so the height falls back to the value
        // from UIUtils.
        return mInsetTop > 0 ? mInsetTop : UIUtils.getStatusBarHeight();
    }

    /**
     * Height of the navigation bar over this layout (0 when there is none).
     */
    public int getNavigationHeight() {
        if (!drawsUnderSystemBars()) return 0;
        if (mInsetBottom > 0) return mInsetBottom;
        // Without insets, a navigation height is assumed only when the activity reports a soft
        // navigation bar.
        return mActivity.getHasSoftNav() ? UIUtils.getNavBarHeight(mActivity) : 0;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int top;
        int bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            top = bars.top;
            bottom = bars.bottom;
        } else {
            top = insets.getSystemWindowInsetTop();
            bottom = insets.getSystemWindowInsetBottom();
        }
        // Relayout is requested only when a value changes, so repeated identical insets do not
        // trigger layout passes.
        if (top != mInsetTop || bottom != mInsetBottom) {
            mInsetTop = top;
            mInsetBottom = bottom;
            requestLayout();
        }
        return super.onApplyWindowInsets(insets);
    }

    public void setStatusBarColor(int color, boolean animate) {
        // Below R the window paints its own bars, so the colour is applied there without animation
        // but is still stored.
        if (!drawsUnderSystemBars()) {
            mStatusBarColor = color;
            if (mActivity.getWindow() != null) mActivity.getWindow().setStatusBarColor(color);
            return;
        }
        // The animation starts from the last requested colour. For example, if black to white is
        // still running when red is asked for, the new animation runs from white to red.
        mStatusBarAnimator = animateColor(mStatusBarView, mStatusBarAnimator, mStatusBarColor, color, animate);
        mStatusBarColor = color;
    }

    public void setNavigationColor(int color, boolean animate) {
        if (!drawsUnderSystemBars()) {
            mNavigationColor = color;
            if (mActivity.getWindow() != null) mActivity.getWindow().setNavigationBarColor(color);
            return;
        }
        mNavigationAnimator = animateColor(mNavigationView, mNavigationAnimator, mNavigationColor, color, animate);
        mNavigationColor = color;
    }

    private ValueAnimator animateColor(final View view, ValueAnimator running, int from, int to, boolean animate) {
        if (running != null) running.cancel();
        // Returns null whenever it does not animate, which clears the caller's animator field.
        if (!animate || from == to || !isAttachedToWindow()) {
            view.setBackgroundColor(to);
            return null;
        }

        // ArgbEvaluator blends each colour channel separately and yields boxed Integers, hence the
        // cast in the listener.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(COLOR_ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
        return animator;
    }

    ////////////////////////////// Toolbar //////////////////////////////

    /**
     * Shows or hides the shared toolbar under the status bar; it slides in and out when
     * animated.
     */
    public void setToolbarVisible(boolean visible, boolean animate) {
        if (mToolbarVisible == visible) return;
        mToolbarVisible = visible;

        // A ViewPropertyAnimator runs its end action only when an animation ends normally, so a
        // hide cut off here never sets the toolbar to GONE.
        mToolbar.animate().cancel();
        // When detached or not animated, the toolbar jumps to its final state and any offset or
        // fade left by an earlier animation is undone.
        if (!animate || !isAttachedToWindow()) {
            mToolbar.setTranslationY(0);
            mToolbar.setAlpha(1);
            mToolbar.setVisibility(visible ? VISIBLE : GONE);
            return;
        }

        // One default toolbar height above its laid-out place. With a 56 px toolbar, it slides
        // between -56 and 0.
        float hidden = -mToolbar.getDefaultHeight();
        if (visible) {
            mToolbar.setVisibility(VISIBLE);
            mToolbar.setTranslationY(hidden);
            mToolbar.setAlpha(0);
            // A null end action means nothing hides the toolbar when this show finishes.
            mToolbar.animate().translationY(0).alpha(1).setDuration(TOOLBAR_ANIMATION_MS).withEndAction(null).start();
        } else {
            mToolbar.animate().translationY(hidden).alpha(0).setDuration(TOOLBAR_ANIMATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Checked again in case a show was requested after this hide began.
                    if (!mToolbarVisible) mToolbar.setVisibility(GONE);
                    mToolbar.setTranslationY(0);
                    mToolbar.setAlpha(1);
                }
            }).start();
        }
    }

    /**
     * The Z that puts a controller's view above the bars and the toolbar.
     */
    public float getOverlayZ() {
        return UIUtils.dpToPx(OVERLAY_Z_DP, getContext());
    }

    ////////////////////////////// Touches //////////////////////////////

    /**
     * While disabled, every touch on the window is swallowed.
     */
    public void setTouchesDisabled(boolean disabled) {
        mTouchesDisabled = disabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true reports the event as handled, so no child ever receives it.
        if (mTouchesDisabled) return true;
        return super.dispatchTouchEvent(ev);
    }

    ////////////////////////////// Layout //////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The heights are set before super.onMeasure so that FrameLayout measures the bars and the
        // toolbar margin with the current inset sizes.
        mStatusBarView.getLayoutParams().height = getStatusBarHeight();
        mNavigationView.getLayoutParams().height = getNavigationHeight();
        ((LayoutParams) mToolbar.getLayoutParams()).topMargin = getStatusBarHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super places the children first. The bars and the toolbar are then repositioned
        // explicitly, because FrameLayout's default gravity would put the navigation view at the
        // top.
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;

        mStatusBarView.layout(0, 0, width, mStatusBarView.getMeasuredHeight());
        mNavigationView.layout(0, height - mNavigationView.getMeasuredHeight(), width, height);
        // Matches the toolbar's top margin set in onMeasure, so the toolbar always sits directly
        // below the status bar area.
        int toolbarTop = getStatusBarHeight();
        mToolbar.layout(0, toolbarTop, width, toolbarTop + mToolbar.getMeasuredHeight());
    }
}
