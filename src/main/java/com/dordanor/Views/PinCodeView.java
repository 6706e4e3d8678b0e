/*
 * A row of EditText boxes, one per code position and six by default, for entering a PIN. Typing in
 * a box moves focus to the next one. Pressing delete clears the previous box and focuses it. A box
 * is enabled only while every box before it has text, which forces left-to-right entry. getCode
 * joins the text of all boxes, and isComplete checks that result against the code length.
 */
package com.dordanor.Views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.List;

public class PinCodeView extends LinearLayout implements TextWatcher, View.OnKeyListener {

    private static final int DEFAULT_LENGTH = 6;

    private int mCodeLength;
    /**
     * Ordered left to right; the list index is the code position that afterTextChanged and onKey
     * use to find neighbouring boxes.
     */
    private List<EditText> mDigits;

    public PinCodeView(Context context) {
        super(context);
        // Must be set before init, which sizes the row and the list from it.
        mCodeLength = DEFAULT_LENGTH;
        init();
    }

    public PinCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mCodeLength = DEFAULT_LENGTH;
        init();
    }

    public PinCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCodeLength = DEFAULT_LENGTH;
        init();
    }

    private void init() {
        mDigits = new ArrayList<>(mCodeLength);
        setGravity(Gravity.CENTER);
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < mCodeLength; i++) {
            EditText digit = (EditText) inflater.inflate(R.layout.pin_digit, this, false);
            digit.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
            digit.addTextChangedListener(this);
            digit.setOnKeyListener(this);
            addView(digit);
            mDigits.add(digit);
            // With six positions, i % 3 == 2 adds a separator after index 2 but not after index 5,
            // which is the last box and gets the Done action instead, giving three boxes, a
            // separator, then three boxes.
            if (i == mCodeLength - 1) {
                digit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else if (i % 3 == 2) {
                View separator = new View(context);
                separator.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                // The separator has zero width and weight 0.5, so its width comes from its share
                // of the row's spare space.
                LayoutParams params = new LayoutParams(0, (int) context.getResources().getDimension(R.dimen.separator_height), 0.5f);
                separator.setLayoutParams(params);
                addView(separator);
            }
        }

        // All boxes start empty, so only the first one is enabled.
        updateEnabled();
    }

    private void updateEnabled() {
        // The first empty box stays enabled and every box after it is disabled; for example, with
        // texts "1", "", "", boxes 0 and 1 are enabled and box 2 is not.
        boolean enable = true;
        for (EditText digit : mDigits) {
            digit.setEnabled(enable);

            if (digit.getText().length() == 0) {
                enable = false;
            }
        }
    }

    public String getCode() {
        StringBuilder sb = new StringBuilder();

        for (EditText digit : mDigits) {
            sb.append(digit.getText());
        }

        return sb.toString();
    }

    public boolean isComplete() {
        // This compares the total character count, not the number of boxes that hold text.
        return getCode().length() == mCodeLength;
    }


    /**
     * TextWatcher's
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enabling is recomputed first so that the next box is already enabled when it is asked to
        // take focus.
        updateEnabled();

        // When removing, we move to previous digit, thus we don't advance when length is 0
        if (s.length() == 0) {
            return;
        }
        for (int i = 0; i < mDigits.size(); i++) {
            // One watcher is shared by all boxes, so the changed box is found by matching its
            // Editable by identity.
            if (mDigits.get(i).getEditableText() == s) {
                if (i + 1 < mDigits.size()) {
                    EditText next = mDigits.get(i + 1);
                    next.requestFocus();
                    // Selecting the next box's existing text lets the next keystroke replace it.
                    next.setSelection(0, next.length());
                }
            }
        }
    }

    /**
     * OnKeyListener
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!(v instanceof EditText)) {
            return false;
        }

        // Deleting in box index 2 clears box 1 and focuses it; that clear reaches afterTextChanged
        // with length 0 and returns early, so focus is not pushed forward again. Returning false
        // still lets the EditText process the delete itself.
        if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            int vIndex = mDigits.indexOf((EditText) v);
            if (vIndex != 0) {
                EditText nextView = mDigits.get(vIndex - 1);
                nextView.requestFocus();
                nextView.setText("");
            }
        }

        return false;
    }
}
