/*
 * A DialogFragment base class. It applies a configurable window animation once the dialog exists
 * and switches to an exit-only style when the fragment stops. It picks a frameless or framed theme
 * through hasFrame, and routes Back presses through onBack so they can be swallowed. It passes
 * dismissal on to one optional listener, and it declines to show itself when the FragmentManager
 * already holds a fragment under the same tag.
 */
package com.dordanor.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordanor.base.R;

public class DordanorDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "DordanorDialogFragment";

    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Applied in onActivityCreated, so overrideAnimations only takes effect if it is called before
     * that point.
     */
    private int mAnimations = R.style.PopupDialogAnimation;
    private boolean isBackDisabled = false;

    public void overrideAnimations(int animations) {
        mAnimations = animations;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Dialog has already been built by onCreateDialog at this stage, so its window can
        // take the animation style.
        getDialog().getWindow().setWindowAnimations(mAnimations);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once the fragment stops, this style replaces mAnimations on the window, so a later exit
        // uses it instead.
        getDialog().getWindow().setWindowAnimations(R.style.PopupDialogAnimationExitOnly);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hasFrame returns false unless a subclass overrides it, so the frameless theme is the
        // default.
        if (!hasFrame()) {
            setStyle(STYLE_NO_FRAME, R.style.PopupTheme_NoFrame);
        } else {
            setStyle(STYLE_NORMAL, R.style.PopupTheme);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The anonymous Dialog sends Back through onBack; when that returns true the press is
        // consumed and the dialog stays open.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!onBack()) {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Only one listener is kept, so a later setOnDismissListener replaces the earlier one; it
        // runs after the base dismissal handling.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Override
    @Deprecated
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // This overload skips the duplicate-tag check used by the FragmentManager overloads, so it
        // only logs.
        Log.w(LOG_TAG, "Fragment added without checking! (" + tag + ")");
        return super.show(transaction, tag);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Any fragment registered under this tag, of any type, blocks the show; the skip is only
        // logged, so the caller gets no return value telling it nothing was shown.
        Fragment f = manager.findFragmentByTag(tag);
        if (f != null) {
            Log.w(LOG_TAG, "Fragment added twice! (" + tag + ")");
        } else {
            super.show(manager, tag);
        }
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        // Same duplicate-tag guard as show, applied to the synchronous variant.
        Fragment f = manager.findFragmentByTag(tag);
        if (f != null) {
            Log.w(LOG_TAG, "Fragment added twice! (" + tag + ")");
        } else {
            super.showNow(manager, tag);
        }
    }

    protected boolean hasFrame() {
        return false;
    }
    
    public void setBackDisabled(boolean isBackDisabled) {
        this.isBackDisabled = isBackDisabled;
    }
    
    /**
     * Returning true consumes Back. The default reflects setBackDisabled, and subclasses can
     * override this for their own handling.
     */
    protected boolean onBack() {
        return isBackDisabled;
    }
}
