package com.dordanor.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.dordanor.base.R;

/**
 * The app's raised action button: a pill with the primary gradient, white text in the button
 * style and a ripple on press.
 * <p>
 * Plain text given to setText is styled with {@link StyleGuide#formatStringForButton} in the
 * button's colour (see {@link #setColor}); text that already carries spans is shown as given. A
 * background set in XML, or later in code, replaces the gradient pill.
 */
public class DordanorButton extends Button {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The last plain text, kept to style it again when the colour changes. */
    private CharSequence mPlainText;

    public DordanorButton(Context context) {
        this(context, null);
    }

    public DordanorButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public DordanorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only checks whether the attribute is present. The colour itself is read later from the
        // current text colour.
        boolean xmlTextColor = attrs != null && attrs.getAttributeValue(ANDROID_NS, "textColor") != null;
        boolean xmlBackground = attrs != null && attrs.getAttributeValue(ANDROID_NS, "background") != null;

        setAllCaps(false);
        setGravity(Gravity.CENTER);

        // Padding is set only together with the pill, so a background from XML keeps its own
        // padding.
        if (!xmlBackground) {
            Drawable pill = context.getDrawable(R.drawable.gradient_btn_bg);
            // The mask is null, so the ripple is limited to the pill's shape.
            setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), pill, null));

            int sidePadding = (int) context.getResources().getDimension(R.dimen.text_horizontal_padding);
            int heightPadding = (int) context.getResources().getDimension(R.dimen.text_vertical_padding);
            setPadding(sidePadding, heightPadding, sidePadding, heightPadding);
        }

        setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, context));

        // setColor styles any text the XML gave, now that the button is fully built.
        setColor(xmlTextColor ? getCurrentTextColor() : Color.WHITE);
    }

    /**
     * Sets the text colour, and restyles the current text if it was given as plain text.
     */
    public void setColor(int color) {
        setTextColor(color);

        // Spanned or empty text is left as it is; only plain text is styled again in the new
        // colour.
        if (mPlainText != null)
            setText(mPlainText);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor also calls this (for XML text); the text is styled in the colour
        // known then, and again at the end of this class's constructor through setColor.
        if (text != null && text.length() > 0 && !(text instanceof Spanned)) {
            mPlainText = text;
            text = StyleGuide.formatStringForButton(getContext(), text, getCurrentTextColor());
        } else {
            mPlainText = null;
        }

        super.setText(text, type);
    }
}
