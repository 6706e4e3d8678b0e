package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The bar at the bottom of a selection screen that confirms the selection, for example "Save 3
 * photos". What it says and whether it can be pressed come from a {@link ConfirmActionProvider},
 * asked again each time the number of selected items changes. While the selection is not
 * acceptable the button is dimmed and shows the provider's hint instead.
 */
public class ConfirmBar extends FrameLayout {

    private static final float BAR_PADDING_DP = 10;
    private static final float DISABLED_ALPHA = 0.5f;

    /**
     * Decides the confirm button's text and state for a number of selected items, and performs
     * the action when it is pressed.
     */
    public interface ConfirmActionProvider {
        /** The button text for count selected items. */
        String getText(int count);

        /** Whether the button can be pressed with count selected items. */
        boolean canConfirm(int count);

        /** Called when the enabled button is pressed. */
        void onConfirm(View view);
    }

    /**
     * A provider that accepts a selection of at least min items. Below that it shows
     * {@link #getEmptyText}, from there on {@link #getConfirmText}, and the press goes to the
     * listener given here.
     */
    public static abstract class MinMaxConfirmActionProvider implements ConfirmActionProvider {
        private final View.OnClickListener mListener;
        private final int mMin;

        public MinMaxConfirmActionProvider(View.OnClickListener listener, int min) {
            mListener = listener;
            mMin = min;
        }

        /** The hint shown while fewer than the minimum are selected. */
        public abstract String getEmptyText(int count);

        /** The action text shown once enough items are selected. */
        public abstract String getConfirmText(int count);

        @Override
        public String getText(int count) {
            // Both texts are given the count, so either can include the number.
            return canConfirm(count) ? getConfirmText(count) : getEmptyText(count);
        }

        @Override
        public boolean canConfirm(int count) {
            // A min of 0 or less accepts any selection, including an empty one.
            return count >= mMin;
        }

        @Override
        public void onConfirm(View view) {
            // With a null listener the press does nothing.
            if (mListener != null) mListener.onClick(view);
        }
    }

    private final DordanorButton mButton;
    private final Paint mSeparatorPaint = new Paint();
    private ConfirmActionProvider mProvider;
    private int mCount;

    public ConfirmBar(Context context) {
        super(context);

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // FrameLayout skips onDraw by default, and the separator line is drawn there.
        setWillNotDraw(false);
        int padding = UIUtils.dpToPxi(BAR_PADDING_DP, context);
        setPadding(padding, padding, padding, padding);

        mSeparatorPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        // At least one pixel wide. On a screen where 1 dp is 0.75 px, the line would otherwise be
        // thinner than a pixel.
        mSeparatorPaint.setStrokeWidth(Math.max(1, UIUtils.dpToPx(1, context)));

        mButton = new DordanorButton(context);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press is checked again against the current count, so a click while the
                // selection is not acceptable does nothing.
                if (mProvider != null && mProvider.canConfirm(mCount))
                    mProvider.onConfirm(v);
            }
        });
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Runs before any provider is set, which gives an empty, dimmed, unclickable button.
        update();
    }

    /**
     * Sets what the bar confirms; null leaves an empty, disabled button.
     */
    public void setProvider(ConfirmActionProvider provider) {
        mProvider = provider;
        update();
    }

    /**
     * Updates the bar for a new selection size.
     */
    public void setNumberOfSelectedItems(int count) {
        mCount = count;
        update();
    }

    private void update() {
        boolean enabled = mProvider != null && mProvider.canConfirm(mCount);
        String text = mProvider != null ? mProvider.getText(mCount) : null;

        mButton.setText(text != null ? text : "");
        // The disabled state is shown only by dimming and by the button not being clickable.
        mButton.setAlpha(enabled ? 1.0f : DISABLED_ALPHA);
        mButton.setClickable(enabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A hairline on top parts the bar from the grid scrolling behind it.
        canvas.drawLine(0, 0, getWidth(), 0, mSeparatorPaint);
    }
}
