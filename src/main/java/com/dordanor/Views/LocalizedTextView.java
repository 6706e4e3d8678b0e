package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import localization.TextFormatter;
import resources.Styleable;

public class LocalizedTextView extends AppCompatTextView {
    public LocalizedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once read, which is why the lookup sits in a try with
        // recycle in finally.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleable.LocalizedTextView, defStyle, 0);
        try {
            String text = a.getString(Styleable.LocalizedTextView_text);
            if (text != null) {
                // In the layout editor the raw attribute text is shown unformatted. The early
                // return still runs the finally block.
                if (isInEditMode()) {
                    setText(text);
                    return;
                }
                setFormattedText(text, new Object[0]);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Formats the text with TextFormatter using the given args. The constructor passes an empty
     * array.
     */
    public void setFormattedText(String text, Object... args) {
        setText(TextFormatter.format(text, args));
    }
}
