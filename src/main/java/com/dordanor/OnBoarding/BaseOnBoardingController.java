/*
 * Shared base for onboarding screens: it hides the toolbar, makes the status bar transparent, and
 * gives subclasses helpers to set up a background video, show the terms in a web view and build a
 * GDPR consent page. Subclasses supply the flow steps, and the helpers call back into them:
 * accepting the terms calls onStartOnboard, and agreeing on the GDPR page calls onNextTapped. The
 * mVideoView field links setup to the lifecycle hooks, which pause and resume it on hide, show and
 * app pause and tear it down on pop or destroy. After the controller is popped, the
 * finished-onboarding preference is saved.
 */
package com.dordanor.OnBoarding;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.GDPRForms;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.WebViewController;
import com.dordanor.base.R;

public abstract class BaseOnBoardingController extends Controller {

    /**
     * Read only in setupFirstPageBG, where true makes the video view start on black instead of the
     * primary colour.
     */
    protected boolean mVideoAlreadyPlayed;
    protected VideoView mVideoView;

    public BaseOnBoardingController(BaseActivity activity) {
        super(activity);

        setStatusBarColor(Color.TRANSPARENT);

        setToolbarVisible(false);
    }

    public abstract void startWithDemo();

    public abstract void close();

    public abstract void skip();

    protected abstract void onStartOnboard();

    protected abstract boolean onNextTapped();

    /**
     * The flush follows the put so the flag is written out; afterPop calls this, so leaving the
     * controller by a pop marks onboarding as finished.
     */
    protected void markTutorialShown() {
        //tag the tutorial as shown
        Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
        Library.getDefaultUserPrefs().flush();
    }

    protected void onTerms() {
        EventLogger.logEvent("ONBOARD_TERMS");

        Label acceptButton = new Label(getActivity());
        acceptButton.setText(StringsLocalizer.localize("I agree"));
        acceptButton.setColor(StyleGuide.COLOR.PRIMARY);
        // The label is the web view's accept action, and tapping it starts onboarding through
        // onStartOnboard.
        WebViewController.showUrl(getActivity(), "https://app-vendor.example/terms-of-use", acceptButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartOnboard();
            }
        });
    }

    protected void setupFirstPageBG(ViewGroup root) {
        // This is null when the layout has no view with this id; setup is then skipped and every
        // lifecycle hook leaves the video alone.
        mVideoView = root.findViewById(R.id.video);

        if(mVideoView != null) {
            mVideoView.setStartDelay(700L);
            // The asset's file path is turned into a file URI for the player.
            String videoPath = FileUtils.pathForAsset("onboarding.mp4", getActivity());
            mVideoView.setup(Uri.parse("file://" + videoPath), true);
            // zoom resize mode
            mVideoView.setResizeMode(4);

            if(mVideoAlreadyPlayed) {
                mVideoView.setBackgroundColor(Color.BLACK);
            }

            // On a first showing the view keeps the primary colour until playback starts, and the
            // start runnable then switches it to black.
            if(!mVideoAlreadyPlayed) {
                mVideoView.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
                mVideoView.setStartRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mVideoView.setBackgroundColor(Color.BLACK);
                    }
                });
            }
        }
    }

    protected View generateGDPRPage(ViewGroup root) {
        String gDGPRContent = GDPRForms.getGDPRForm();

        EventLogger.logEvent("ONBOARD_GDPR_SHOW");
        NataliTaliMemo termsMemo = new NataliTaliMemo(getActivity(),
                gDGPRContent,
                new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String aValue) {
                        // Actions are matched ignoring case: MORE opens the detailed form and
                        // stays on this page, AGREE records consent and then advances, and any
                        // other value does nothing.
                        if (aValue.equalsIgnoreCase("MORE")) {
                            GDPRForms.showGDPRInner(getActivity());
                        } else if (aValue.equalsIgnoreCase("AGREE")) {
                            GDPRForms.markAccept();

                            onNextTapped();
                        }
                    }
                });
        // Bottom padding equal to the navigation bar height keeps the memo's content above that
        // bar.
        termsMemo.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        root.addView(termsMemo);

        return termsMemo;
    }

    protected void removeVideos() {
        if(mVideoView != null) {
            // Setting the field to null after teardown makes a second call do nothing, since both
            // beforePop and onDestroy call this.
            mVideoView.teardown();
            mVideoView = null;
        }
    }

    @Override
    public void beforePop() {
        super.beforePop();
        removeVideos();
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        if(mVideoView != null)
            mVideoView.pause();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        if(mVideoView != null)
            mVideoView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mVideoView != null)
            mVideoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mVideoView != null)
            mVideoView.resume();
    }

    @Override
    public void afterPop() {
        super.afterPop();
        markTutorialShown();
    }

    @Override
    public void onDestroy() {
        // The video is torn down before the base class destroys the controller.
        removeVideos();
        super.onDestroy();
    }
}
