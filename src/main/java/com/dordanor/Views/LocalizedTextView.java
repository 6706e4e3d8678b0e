/*
 * A text view that takes its text from a layout attribute and shows it through
 * StringsLocalizer.localize, except in the layout editor preview, where the raw attribute value is
 * shown as written.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class LocalizedTextView extends AppCompatTextView {
    public LocalizedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attributes are resolved against the theme with defStyle as the default style, and
        // the finally block recycles the array even on the early return.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LocalizedTextView, defStyle, 0);
        try {
            String text = a.getString(R.styleable.LocalizedTextView_text);
            if (text != null) {
                // In the editor preview the localizer is skipped.
                if (isInEditMode()) {
                    setText(text);
                    return;
                }
                // An empty args array is passed because the attribute carries no format arguments.
                setFormattedText(text, new Object[0]);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Formats the text with StringsLocalizer using the given args. The constructor passes an empty
     * array.
     */
    public void setFormattedText(String text, Object... args) {
        setText(StringsLocalizer.localize(text, args));
    }
}
