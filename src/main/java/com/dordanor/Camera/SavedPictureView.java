/*
 * Shows saved pictures as a stack of full-size RevealImageView children. Each new bitmap is added
 * on top and revealed by growing its radius from 0 to 1. Once a reveal finishes, fully revealed
 * views under the topmost child are removed, so the stack collapses to the latest picture. With no
 * children, the view fills with mEmptyColor.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.dordanor.Views.UIUtils;

public class SavedPictureView extends ViewGroup {

    /**
     * Stays 0 until setEmptyColor() is called, and the constructor already applies it as the empty
     * background.
     */
    private int mEmptyColor;

    public SavedPictureView(Context context) {
        this(context, null);
    }

    public SavedPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SavedPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SavedPictureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        collectUnusedImageViews();
    }

    public void setBitmap(Bitmap bmp) {
        RevealImageView view = new RevealImageView(getContext());
        view.setBitmap(bmp);
        addView(view);
        // ObjectAnimator drives RevealImageView's radius property. Cleanup waits for the animation
        // to end, so the older picture stays visible beneath until then.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "radius", 0, 1.0f);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                collectUnusedImageViews();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.start();
    }

    public void setBitmapWithoutAnimation(Bitmap bmp) {
        RevealImageView view = new RevealImageView(getContext());
        view.setBitmap(bmp);
        // A radius of 1 marks the view as fully revealed at once, so the cleanup below can drop
        // the pictures beneath it.
        view.setRadius(1.0f);
        addView(view);
        collectUnusedImageViews();
    }

    private void collectUnusedImageViews() {
        // Stops before the last child, so the topmost view is never removed, and i steps back
        // after each removal because later children shift down. Example: [A at 1.0, B at 1.0, C at
        // 0.3] removes A and B and keeps C.
        for (int i = 0; i < getChildCount() - 1; i ++) {
            View child = getChildAt(i);
            if (child instanceof RevealImageView) {
                RevealImageView imageView = (RevealImageView) child;
                if (imageView.getRadius() >= 1.0f) {
                    removeViewAt(i);
                    i --;
                }
            }
        }

        // Children cover the whole view, so the background is only painted when the view is empty.
        if (getChildCount() > 0) {
            setBackground(null);
        } else {
            setBackgroundColor(mEmptyColor);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Every child is measured to exactly this view's size.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i ++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i ++) {
            View child = getChildAt(i);
            UIUtils.layoutCenterInParent(child);
        }
    }

    public int getEmptyColor() {
        return mEmptyColor;
    }

    public void setEmptyColor(int emptyColor) {
        if (mEmptyColor != emptyColor) {
            mEmptyColor = emptyColor;
            // With children present, the new color is applied only once the stack is empty again.
            if (getChildCount() == 0) {
                setBackgroundColor(mEmptyColor);
            }
        }
    }
}
