package com.dordanor.Views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that draws its text in one of the {@link StyleGuide.Style}s, in the app fonts.
 * Markup spans already in a text (see {@link StyleGuide#formatString}) win over the style.
 */
public class Label extends AppCompatTextView {
    private static final float DEFAULT_TEXT_SIZE_SP = 13;

    private StyleGuide.Style mStyle;
    private int mColor;
    // The text as the caller gave it, before the style is applied.
    private CharSequence mRawText;
    /**
     * Guards against storing the styled text, which goes back through this method, as the caller's
     * raw text.
     */
    private boolean mApplyingStyle;

    public Label(Context context) {
        super(context);
        mColor = StyleGuide.COLOR.TEXT_BODY;
        setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP * StyleGuide.TEXT_SCALE);
        setTextColor(mColor);
        setIncludeFontPadding(false);
    }

    public Label(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public Label(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keeps the text colour given in the layout.
        mColor = getCurrentTextColor();
        // Text from the layout keeps its own size; only the app font is put on it.
        setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD, getTypeface() != null ? getTypeface().getStyle() : 0);
    }

    /**
     * Draws the text in {@code style}; null draws it plain.
     */
    public void setStyle(StyleGuide.Style style) {
        mStyle = style;
        // The style is reapplied to the raw text, so spans of an earlier style do not pile up.
        if (mRawText != null) setText(mRawText);
    }

    /**
     * Sets the colour of the text (and of the style, when one is set).
     */
    public void setColor(int color) {
        mColor = color;
        setTextColor(color);
        if (mStyle != null && mRawText != null) setText(mRawText);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mApplyingStyle) {
            super.setText(text, type);
            return;
        }

        mRawText = text;
        CharSequence shown = text;
        // Null or empty text is shown as given, without the style.
        if (mStyle != null && text != null && text.length() > 0) {
            shown = applyStyle(text);
        }

        mApplyingStyle = true;
        try {
            super.setText(shown, type);
        } finally {
            mApplyingStyle = false;
        }
    }

    /**
     * The style goes on first and the text's own spans after it, so those win where they
     * overlap.
     */
    private CharSequence applyStyle(CharSequence text) {
        // toString drops the spans; they are copied back below with their own ranges and flags.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text.toString());
        mStyle.apply(ssb, mColor);
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (Object span : spanned.getSpans(0, spanned.length(), Object.class)) {
                ssb.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), spanned.getSpanFlags(span));
            }
        }
        return ssb;
    }
}
