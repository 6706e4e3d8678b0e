// Stand-in for com.github.florent37:viewtooltip (ViewTooltip), a JCenter-only library that no registry here serves.
// Only the members the app calls: on(View), position/text/color/textColor/corner/clickToHide/autoHide/onHide, show(),
// Position, ListenerHide, and TooltipView.removeNow(). Like the library, show() adds a bubble with an arrow to the
// activity's content frame, next to the target view, and fades it in.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Builder of a tooltip bubble pointing at a view.
 */
public class ViewTooltip {

    /** Side of the target view the bubble is placed on. */
    public enum Position { LEFT, RIGHT, TOP, BOTTOM }

    /** Told when the tooltip is removed. */
    public interface ListenerHide {
        void onHide(View view);
    }

    private final View mTargetView;
    private final TooltipView mTooltipView;

    private ViewTooltip(View targetView) {
        mTargetView = targetView;
        mTooltipView = new TooltipView(targetView.getContext());
    }

    /** Starts a tooltip for {@code view}; it is shown in the window of the view's activity. */
    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip position(Position position) {
        mTooltipView.mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mTooltipView.mTextView.setText(text);
        return this;
    }

    /** Bubble colour. */
    public ViewTooltip color(int color) {
        mTooltipView.mBubblePaint.setColor(color);
        return this;
    }

    public ViewTooltip textColor(int color) {
        mTooltipView.mTextView.setTextColor(color);
        return this;
    }

    /** Corner radius in px. */
    public ViewTooltip corner(int corner) {
        mTooltipView.mCorner = corner;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        mTooltipView.mClickToHide = clickToHide;
        return this;
    }

    /** With {@code autoHide} the tooltip closes itself {@code duration} ms after it appeared. */
    public ViewTooltip autoHide(boolean autoHide, long duration) {
        mTooltipView.mAutoHide = autoHide;
        mTooltipView.mDuration = duration;
        return this;
    }

    public ViewTooltip onHide(ListenerHide listener) {
        mTooltipView.mListenerHide = listener;
        return this;
    }

    /**
     * Adds the tooltip to the activity's content frame once the target view is laid out.
     * @return the tooltip view (it can be removed with {@link TooltipView#removeNow()}).
     */
    public TooltipView show() {
        final Activity activity = findActivity(mTargetView.getContext());
        if (activity != null) {
            final ViewGroup decor = activity.findViewById(android.R.id.content);
            mTargetView.post(new Runnable() {
                @Override
                public void run() {
                    if (mTooltipView.mRemoved || decor == null) return;
                    mTooltipView.setAlpha(0f);
                    decor.addView(mTooltipView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mTooltipView.placeNextTo(mTargetView, decor);
                }
            });
        }
        return mTooltipView;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The bubble: a text on a rounded rectangle with an arrow towards the target view.
     */
    public static class TooltipView extends FrameLayout {
        private static final int ARROW_DP = 8;
        private static final int PADDING_DP = 10;
        private static final long FADE_MS = 400;

        final TextView mTextView;
        final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Position mPosition = Position.BOTTOM;
        int mCorner;
        boolean mClickToHide;
        boolean mAutoHide = true;
        long mDuration = 4000;
        ListenerHide mListenerHide;
        boolean mRemoved;
        private final int mArrow;
        private final Path mPath = new Path();
        private final RectF mRect = new RectF();

        TooltipView(Context context) {
            super(context);
            setWillNotDraw(false);
            mArrow = dp(ARROW_DP);
            mBubblePaint.setColor(Color.BLACK);
            mTextView = new TextView(context);
            mTextView.setTextColor(Color.WHITE);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mTextView.setGravity(Gravity.CENTER);
            addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickToHide) close();
                }
            });
        }

        private int dp(int dp) {
            return Math.round(dp * getResources().getDisplayMetrics().density);
        }

        /** Sets the padding that leaves room for the arrow, measures, and moves next to the target. */
        void placeNextTo(final View target, final ViewGroup parent) {
            int p = dp(PADDING_DP);
            setPadding(p + (mPosition == Position.RIGHT ? mArrow : 0), p + (mPosition == Position.BOTTOM ? mArrow : 0),
                    p + (mPosition == Position.LEFT ? mArrow : 0), p + (mPosition == Position.TOP ? mArrow : 0));
            int maxWidth = Math.max(parent.getWidth() - 2 * p, 1);
            measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int[] targetLoc = new int[2];
            int[] parentLoc = new int[2];
            target.getLocationInWindow(targetLoc);
            parent.getLocationInWindow(parentLoc);
            float left = targetLoc[0] - parentLoc[0];
            float top = targetLoc[1] - parentLoc[1];
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            float x;
            float y;
            switch (mPosition) {
                case LEFT:
                    x = left - w;
                    y = top + (target.getHeight() - h) / 2f;
                    break;
                case RIGHT:
                    x = left + target.getWidth();
                    y = top + (target.getHeight() - h) / 2f;
                    break;
                case TOP:
                    x = left + (target.getWidth() - w) / 2f;
                    y = top - h;
                    break;
                default:
                    x = left + (target.getWidth() - w) / 2f;
                    y = top + target.getHeight();
                    break;
            }
            setTranslationX(Math.max(0, Math.min(x, parent.getWidth() - w)));
            setTranslationY(Math.max(0, y));

            animate().alpha(1f).setDuration(FADE_MS).start();
            if (mAutoHide) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, mDuration);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            mRect.set(mPosition == Position.RIGHT ? mArrow : 0, mPosition == Position.BOTTOM ? mArrow : 0,
                    w - (mPosition == Position.LEFT ? mArrow : 0), h - (mPosition == Position.TOP ? mArrow : 0));
            mPath.reset();
            mPath.addRoundRect(mRect, mCorner, mCorner, Path.Direction.CW);
            switch (mPosition) {
                case LEFT:
                    mPath.moveTo(mRect.right, h / 2 - mArrow);
                    mPath.lineTo(w, h / 2);
                    mPath.lineTo(mRect.right, h / 2 + mArrow);
                    break;
                case RIGHT:
                    mPath.moveTo(mRect.left, h / 2 - mArrow);
                    mPath.lineTo(0, h / 2);
                    mPath.lineTo(mRect.left, h / 2 + mArrow);
                    break;
                case TOP:
                    mPath.moveTo(w / 2 - mArrow, mRect.bottom);
                    mPath.lineTo(w / 2, h);
                    mPath.lineTo(w / 2 + mArrow, mRect.bottom);
                    break;
                default:
                    mPath.moveTo(w / 2 - mArrow, mRect.top);
                    mPath.lineTo(w / 2, 0);
                    mPath.lineTo(w / 2 + mArrow, mRect.top);
                    break;
            }
            mPath.close();
            canvas.drawPath(mPath, mBubblePaint);
            super.onDraw(canvas);
        }

        /** Fades out, then removes the tooltip. */
        void close() {
            if (mRemoved) return;
            animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeNow();
                }
            }).start();
        }

        /** Removes the tooltip at once and tells the hide listener. */
        public void removeNow() {
            if (mRemoved) return;
            mRemoved = true;
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);
            if (mListenerHide != null) mListenerHide.onHide(this);
        }
    }
}
