/*
 * Switch whose toggles can be vetoed by a PreToggleListener; if no listener is set, every toggle
 * goes through.
 */
package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class DordanorSwitch extends SwitchCompat {
    private PreToggleListener preToggleListener;

    public DordanorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreToggleListener(PreToggleListener listener) {
        this.preToggleListener = listener;
    }

    @Override
    public void toggle() {
        // When canToggle returns false, the checked state is left exactly as it was.
        if (preToggleListener == null || preToggleListener.canToggle()) {
            super.toggle();
        }
    }

    public interface PreToggleListener {
        boolean canToggle();
    }
}
