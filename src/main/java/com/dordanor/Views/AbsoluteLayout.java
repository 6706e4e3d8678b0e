package com.dordanor.Views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A layout that places each child at an explicit frame, given in this layout's own coordinates
 * through {@link #setFrame}. Children without a frame sit at the top-left corner at their own
 * measured size. The layout itself fills what its parent gives it, so it works as a free-form
 * overlay (for example for the flying score labels).
 */
public class AbsoluteLayout extends ViewGroup {

    /**
     * Frames are keyed by child and dropped in onViewRemoved, so removed children are not kept
     * here.
     */
    private final Map<View, Rect> mFrames = new HashMap<>();

    public AbsoluteLayout(Context context) {
        super(context);
    }

    /**
     * Places child (which must already be a child of this layout) at the given frame. The frame is
     * kept apart from the child's layout params, so a later setLayoutParams does not lose it.
     */
    public void setFrame(View child, int l, int t, int r, int b) {
        Rect frame = mFrames.get(child);
        if (frame == null) {
            frame = new Rect();
            mFrames.put(child, frame);
        }
        frame.set(l, t, r, b);

        // Measure and lay out right away, so the child has its size and position before the next
        // layout pass; callers animate it straight after this call.
        child.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
        child.layout(l, t, r, b);
        // The frame is applied again in the next onLayout, so the child keeps it after any later
        // layout pass.
        requestLayout();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // A child that is added again starts without a frame and sits at the top-left corner.
        mFrames.remove(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children are neither measured nor laid out, and keep their frame for when they
            // show again.
            if (child.getVisibility() == GONE) continue;

            Rect frame = mFrames.get(child);
            if (frame != null) {
                child.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }

        // The layout's own size comes only from the parent's spec, never from its children.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            Rect frame = mFrames.get(child);
            if (frame != null) {
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
            } else {
                // Unframed children sit inside the padding at their measured size.
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }
}
