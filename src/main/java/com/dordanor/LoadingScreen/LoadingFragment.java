/*
 * Shows a dialog with a spinner and an optional line of text over the current screen. Callers may
 * create one, set its text and back listener, and show it; the static showLoading and closeLoading
 * instead manage a single untitled one per FragmentManager under TAG_LOADING, moving their work
 * onto the main thread through runOnMain. The dialog window is made transparent and full size so
 * only the centred card is seen. setText can run before the view exists or after it is gone: the
 * text is kept in a field and applied both in onCreateView and by a posted runnable that checks
 * the view.
 */
package com.dordanor.LoadingScreen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * A dialog with a spinner and a line of text over whatever is showing. Back can be disabled, or
 * reported to a listener as the dialog closes. {@link #showLoading} / {@link #closeLoading} give a
 * shared untitled one for short waits.
 */
public class LoadingFragment extends DordanorDialogFragment {

    /**
     * showLoading checks this tag before adding, so a FragmentManager holds at most one shared
     * loading dialog.
     */
    private static final String TAG_LOADING = "LOADING";
    /**
     * Static so the static helpers can post to the main thread without an instance.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Told when the user closes the dialog with back.
     */
    public interface BackListener {
        void onBack();
    }

    private String mText;
    private TextView mTextView;
    private BackListener mBackListener;

    /**
     * Sets the text under the spinner; may be called from any thread.
     */
    public void setText(String text) {
        // Stored first so onCreateView picks it up if the view is not made yet; the posted
        // runnable reads the field when it runs, so the last value set wins.
        mText = text;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is null before onCreateView and after onDestroyView.
                if (mTextView != null) mTextView.setText(mText);
            }
        });
    }

    public void setBackListener(BackListener listener) {
        mBackListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the card do not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = UIUtils.dpToPxi(24, context);

        FrameLayout root = new FrameLayout(context);

        LinearLayout card = createCard(context, padding);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int spinnerSize = UIUtils.dpToPxi(48, context);
        card.addView(spinner, new LinearLayout.LayoutParams(spinnerSize, spinnerSize));

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(StyleGuide.COLOR.TITLE);
        mTextView.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        mTextView.setText(mText);
        // Hidden when there is no text, as for the shared dialog from showLoading, so the card
        // shows only the spinner.
        mTextView.setVisibility(mText == null || mText.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = padding / 2;
        card.addView(mTextView, textParams);

        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * The rounded card, centred content on the popup colour, that the app's small dialogs are
     * built on.
     */
    public static LinearLayout createCard(Context context, int padding) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        background.setCornerRadius(UIUtils.dpToPx(StyleGuide.CORNER_RADIUS_BIG, context));
        card.setBackground(background);
        card.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.DIALOG, context));
        return card;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Done in onStart, when the dialog's window exists; filling the window lets root cover
            // the screen so the card is centred in it.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        // Dropped so a setText posted later does not touch a view that is gone.
        mTextView = null;
        super.onDestroyView();
    }

    @Override
    protected boolean onBack() {
        // When the base class handles back itself (returns true) the listener is not told;
        // otherwise the listener is told and false leaves the default back handling.
        if (super.onBack()) return true;
        if (mBackListener != null) mBackListener.onBack();
        return false;
    }

    /**
     * Shows the shared loading dialog, with back disabled, unless it is already up. May be called
     * from any thread.
     */
    public static void showLoading(final FragmentManager fragmentManager) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A commit after the state is saved would throw, so the show is skipped; a later
                // closeLoading then finds nothing and does nothing.
                if (fragmentManager.isStateSaved() || fragmentManager.isDestroyed()) return;
                // Repeated calls do not stack dialogs, and one closeLoading dismisses the one that
                // is up.
                if (fragmentManager.findFragmentByTag(TAG_LOADING) != null) return;
                LoadingFragment fragment = new LoadingFragment();
                fragment.setBackDisabled(true);
                try {
                    // Shown at once so that an immediate closeLoading finds it.
                    fragment.showNow(fragmentManager, TAG_LOADING);
                } catch (IllegalStateException e) {
                    // The fallback commits later, not at once, which is why closeLoading also runs
                    // pending transactions before giving up.
                    fragment.show(fragmentManager, TAG_LOADING);
                }
            }
        });
    }

    /**
     * Closes the shared loading dialog if it is up. May be called from any thread.
     */
    public static void closeLoading(final FragmentManager fragmentManager) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = fragmentManager.findFragmentByTag(TAG_LOADING);
                // A show still pending is not found by tag; executing pending transactions commits
                // it so it can be dismissed rather than staying up. If that is not allowed right
                // now the exception is ignored and the lookup is simply tried again.
                if (fragment == null && !fragmentManager.isDestroyed()) {
                    try {
                        fragmentManager.executePendingTransactions();
                    } catch (IllegalStateException ignored) {
                    }
                    fragment = fragmentManager.findFragmentByTag(TAG_LOADING);
                }
                // The instanceof test also rejects null; dismissing with state loss allowed works
                // even after the state is saved.
                if (fragment instanceof LoadingFragment) {
                    ((LoadingFragment) fragment).dismissAllowingStateLoss();
                }
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once, so showLoading has shown the dialog before
        // returning; from other threads it is posted, and the handler runs posts in order, so a
        // show followed by a close from one thread are applied in that order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
