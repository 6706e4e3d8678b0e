package com.dordanor.Views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.base.R;

/**
 * The bar of white icon buttons at the bottom of the photo viewer. It is 56 dp high and sits just
 * above the navigation bar; the buttons share its width in equal slots, in the order they were
 * added (mirrored for right-to-left languages). It has no background of its own: the screen
 * behind it draws the dark gradient.
 * <p>
 * The bar is meant to be added to a LinearLayout that fills the screen: it asks for the full
 * width, bottom gravity and a bottom margin of the navigation height.
 */
public class ButtonsBar extends ViewGroup {

    private static final float BAR_HEIGHT_DP = 56;
    private static final float BUTTON_SIZE_DP = 50;
    private static final float LOCK_OFFSET_X_DP = 12;
    private static final float LOCK_OFFSET_Y_DP = 7;

    private final int mBarHeight;
    private final int mButtonSize;

    /**
     * @param navigationHeight the height of the system navigation bar below the bar
     */
    public ButtonsBar(Context context, int navigationHeight) {
        super(context);

        mBarHeight = UIUtils.dpToPxi(BAR_HEIGHT_DP, context);
        // A button is never taller than the bar.
        mButtonSize = Math.min(mBarHeight, UIUtils.dpToPxi(BUTTON_SIZE_DP, context));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
        lp.gravity = Gravity.BOTTOM;
        // The margin lifts the bar above the navigation bar.
        lp.bottomMargin = navigationHeight;
        setLayoutParams(lp);

        // Without this, what a button draws past its own bounds would be cut off at the bar's
        // edges.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Adds a button with the named icon (drawn white) and returns it, so the caller can set its
     * click listener.
     */
    public View addButtonToToolbar(String icon) {
        return addButtonToToolbar(icon, false);
    }

    /**
     * Like {@link #addButtonToToolbar(String)}; when locked is set, a small lock in the primary
     * colour sits on the icon's top-left corner to show the action needs an upgrade.
     */
    public View addButtonToToolbar(String icon, boolean locked) {
        Context context = getContext();
        DrawableView button = DrawableView.createWithIcon(context, icon, 0xFFFFFFFF);

        if (locked) {
            ((IconFactory.IconDrawable) button.getDrawable()).setScaleType(UIUtils.ScaleType.Center);

            IconFactory.IconDrawable lockIcon = IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY);
            lockIcon.setScaleType(UIUtils.ScaleType.TopLeft);

            CompositeDrawable iconWithLock = new CompositeDrawable(button.getDrawable(), lockIcon);
            iconWithLock.marginsForDrawable(lockIcon).set(-UIUtils.dpToPxi(LOCK_OFFSET_X_DP, context), -UIUtils.dpToPxi(LOCK_OFFSET_Y_DP, context));
            button.setDrawable(iconWithLock);
        }

        button.setBackground(ContextCompat.getDrawable(context, R.drawable.light_ripple));
        button.setClickable(true);
        button.setLayoutParams(new LayoutParams(mButtonSize, mButtonSize));
        addView(button);

        return button;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // An exact height from the parent wins over the 56 dp; an upper bound can shrink it.
        int height = resolveSize(mBarHeight, heightMeasureSpec);

        // Buttons are square and never taller than the bar. For example, a bar squeezed to 40 px
        // gets 40 x 40 buttons.
        int buttonSpec = MeasureSpec.makeMeasureSpec(Math.min(mButtonSize, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(buttonSpec, buttonSpec);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only visible buttons take a slot, so hiding one spreads the rest evenly again.
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) visible++;
        }
        // With nothing visible, the layout returns here, which also avoids dividing by zero.
        if (visible == 0) return;

        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t;
        // For example, 1080 px and 4 visible buttons give 270 px slots centred at 135, 405, 675
        // and 945.
        float slot = width / (float) visible;
        boolean rtl = StyleGuide.isRTLLanguage();

        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            // In right-to-left languages, the first button added takes the rightmost slot.
            int slotIndex = rtl ? visible - 1 - index : index;
            int cx = getPaddingLeft() + (int) (slot * slotIndex + slot / 2);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int top = (height - h) / 2;

            child.layout(cx - w / 2, top, cx - w / 2 + w, top + h);
            index++;
        }
    }
}
