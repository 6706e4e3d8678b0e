package com.dordanor.LoadingScreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * A screen-wide spinner with a line of text, pushed over the current screen while work runs. The
 * screen beneath stays visible but cannot be touched. Back can be disabled, or reported to a
 * listener before the loading screen is popped.
 */
public class LoadingController extends Controller {

    /**
     * Told when the user leaves the loading screen with back.
     */
    public interface BackListener {
        void onBack();
    }

    /**
     * Posting to the main looper lets setText be called from the worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mText;
    private TextView mTextView;
    private boolean mBackDisabled;
    private BackListener mBackListener;

    public LoadingController(BaseActivity activity) {
        super(activity);
        mText = StringsLocalizer.Localize("Loading...");
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * Sets the text under the spinner; may be called from any thread.
     */
    public void setText(final String text) {
        // The text is stored first and read when the post runs, so the latest text wins. A view
        // built later also picks it up.
        mText = text;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is null until createView has run.
                if (mTextView != null) mTextView.setText(mText);
            }
        });
    }

    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    public void setBackListener(BackListener listener) {
        mBackListener = listener;
    }

    @Override
    protected View createView() {
        Context context = getActivity();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_TRANSPARENT);
        // Swallows taps meant for the screen underneath.
        root.setClickable(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int spinnerSize = UIUtils.dpToPxi(48, context);
        content.addView(spinner, new LinearLayout.LayoutParams(spinnerSize, spinnerSize));

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(StyleGuide.COLOR.TITLE);
        mTextView.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        mTextView.setText(mText);
        int margin = UIUtils.dpToPxi(16, context);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(margin, margin, margin, 0);
        content.addView(mTextView, textParams);

        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public boolean isOpaque() {
        // Not opaque, so the screen underneath is still drawn.
        return false;
    }

    @Override
    public boolean onBack() {
        // Returning true consumes back and the screen stays. Returning false lets it be popped,
        // after the listener has run.
        if (mBackDisabled) return true;
        if (mBackListener != null) mBackListener.onBack();
        return false;
    }

    /**
     * Brings the album folder up to date (detection, cropping, clean-up) behind a loading screen
     * on the stack, and finishes with the album read again from disk.
     * @param cancelable Whether back may stop the fix; otherwise back is disabled while it runs.
     */
    public static Promise<Album> fixAlbum(final Album album, final ControllerStack stack, final boolean negative, final boolean justOne, boolean cancelable) {
        // The stack's container context must be a BaseActivity.
        final LoadingController loading = new LoadingController((BaseActivity) stack.getContainerView().getContext());
        loading.setText(StringsLocalizer.Localize("Restoring album..."));
        // With back disabled, the listener never runs and the fix cannot be cancelled.
        loading.setBackDisabled(!cancelable);
        // A one-element array lets the listener set the flag; shouldCancel reads it on the worker
        // thread.
        final boolean[] cancelled = {false};
        loading.setBackListener(new BackListener() {
            @Override
            public void onBack() {
                cancelled[0] = true;
            }
        });
        stack.push(loading, ControllerStack.fadeTransition());

        EventLogger.logEvent("ALBUM_FIX_START");
        // The application context, not the activity, is handed to the background work.
        final Context appContext = Application.get();
        Promise<Album> promise = new Promise<Album>() {
            @Override
            protected Album execute() {
                Album.fixAlbum(appContext, album.getFile(), negative, justOne, new Album.ProgressListener() {
                    @Override
                    public void onProgress(ProgressStage stage, float progress) {
                        // Progress arrives on the worker thread; setText posts it to the main
                        // thread.
                        loading.setText(progressText(stage, progress));
                    }

                    @Override
                    public boolean shouldCancel() {
                        return cancelled[0];
                    }
                });
                // The album is read again after fixAlbum returns, also after a cancel request.
                return Album.parseDirectory(album.getFile());
            }
        };
        // The callers go on showing the album they passed in, so it takes the fixed photos
        promise.onSuccess(new Promise.SuccessCallback<Album>() {
            @Override
            public void onSuccess(Album fixed) {
                album.getQuads().clear();
                album.getQuads().addAll(fixed.getQuads());
            }
        });
        promise.onCompletion(new Promise.Callback<Album>() {
            @Override
            public void run() {
                // This runs on success and on failure; a failure is logged as 0.
                EventLogger.logEvent("ALBUM_FIX_END", "Success", getPromise().isFailure() ? 0 : 1);
                // The loading screen is removed by reference rather than popped.
                stack.remove(loading);
            }
        });
        promise.runAsync();
        return promise;
    }

    private static String progressText(Album.ProgressListener.ProgressStage stage, float progress) {
        // Progress is clamped to 0..1 and rounded: 0.456 gives 46, and values out of range show 0
        // or 100.
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100);
        switch (stage) {
            case DETECTION:
                return StringsLocalizer.localize("Finding photos... %d%%", percent);
            case CROPPING:
                return StringsLocalizer.localize("Cropping photos... %d%%", percent);
            default:
                // Every other stage shows "Saving..." without a percentage.
                return StringsLocalizer.Localize("Saving...");
        }
    }
}
