/*
 * Runs a four-page onboarding flow inside one FrameLayout. createView builds the container, and
 * switchToPage swaps in the intro video page (0), the camera demo (1), the account benefits view
 * (2) or the page built by generateGDPRPage (3). onNextTapped and onBack work out the neighbouring
 * page, skip the benefits page when shouldSkipOnBoardBenefits holds, and end the flow through
 * close. The demo advances in stages: each memo action plays a clip, and two local broadcasts
 * advance the stage, prepare the next clip and show the next tip. mActivePage, mPageView, mSkipBtn
 * and the camera controller are shared state that every page switch rewrites, and a five-second
 * timer reveals the skip button.
 */
package com.dordanor.OnBoarding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXDemoController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.ControllerStack;
import com.dordanor.GDPRForms;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingController extends BaseOnBoardingController {

    /**
     * Created lazily by generateDemoPage and nulled by removeVideos, so it is non-null only while
     * the demo page is showing; the fancy-animation guards in navigation rely on that.
     */
    private CameraXDemoController mCameraController;
    private BroadcastReceiver mCameraDoneReceiver;
    private BroadcastReceiver mCameraResumeReceiver;
    /**
     * Zero-based index into the "tips" array. generateDemoPage resets it to 0 and the resume
     * receiver increments it; it equals the demoStageCount resource at the final tip.
     */
    private int mCameraDemoStage;
    private CallbackManager mFbCallbackManager;
    private NataliTaliMemo mCameraDemoMemo;
    /**
     * Non-null only while a skip-button reveal is pending.
     */
    private Timer mSkipBtnTimer;
    /**
     * Replaced whenever page 1 or 2 is built and not cleared on other pages.
     */
    private Label mSkipBtn;
    /**
     * Index of the page on screen. createView sets it to -1 so the first switch counts as moving
     * forward.
     */
    private int mActivePage;
    private int mBenefitsPageIndex;
    /**
     * Falls back to an empty object when parsing fails: optString then yields empty strings and
     * playCameraVideo finds no tips and shows no memo.
     */
    private JSONObject mTextsJson;
    /**
     * Must be set before createView to open on page 1. It also makes next and back on page 1 close
     * the flow.
     */
    private boolean mStartWithDemo;
    /**
     * Set while the bundle login dialog is open so purchase results can reach it. onNextTapped
     * clears it on every step.
     */
    private AccountController mBundleLoginController;
    /**
     * Page currently attached; switchToPage animates it out when a new page arrives.
     */
    private FrameLayout mPageView;

    private AccountView mAccountView;

    private static final String LOG_TAG = "OnBoarding";

    private static final String KEY_TIPS = "tips";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_TEXT = "Text";
    private static final String KEY_BUTTON = "Button";
    private static final String KEY_ICON = "Icon";
    private static final String KEY_TAGLINE = "tagLine";

    public OnBoardingController(BaseActivity activity, CallbackManager fbCallbackManager) {
        super(activity);
        this.mFbCallbackManager = fbCallbackManager;
        mSkipBtnTimer = null;

        // Read once here; every page builds its tagline and tips from this text.
        final String json = AssetsUtils.loadJsonFromAssets(activity, "onboarding_texts.json");
        try {
            mTextsJson = new JSONObject(json);
        } catch (JSONException e) {
            mTextsJson = new JSONObject();
        }
    }

    /**
     * Safe to call repeatedly. Errors from cancel are swallowed, and nulling the field marks that
     * no reveal is pending.
     */
    public void stopSkipTimer() {
        if (mSkipBtnTimer == null) {
            return;
        }

        try {
            mSkipBtnTimer.cancel();
        }
        catch (Exception e) {}
        mSkipBtnTimer = null;
    }

    /**
     * Cancels any earlier timer first, so only one reveal is ever pending. Timer runs its task on
     * a background thread, so the view change is posted to the UI thread after 5000 ms. If the
     * fancy animation is running at that moment, the button stays hidden and nothing reschedules
     * the reveal.
     */
    public void startSkipTimer() {
        stopSkipTimer();

        mSkipBtnTimer = new Timer();
        mSkipBtnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean fancyAnimRunning = mCameraController != null && mCameraController.isFancyAnimRunning();
                        if (mSkipBtn != null && !fancyAnimRunning) {
                            mSkipBtn.setVisibility(View.VISIBLE);
                        }
                        stopSkipTimer();
                    }
                });
            }
        }, 5000);
    }


    @Override
    public void startWithDemo() {
        mStartWithDemo = true;
    }

    @Override
    public void close() {
        removeVideos();
        stopSkipTimer();

        if (mAccountView != null) {
            mAccountView.onDestroy();
        }

        if (mStartWithDemo) {
            getControllerStack().pop();
        }
        else {
            EventLogger.logEvent("ONBOARD_COMPLETED");

            setScreenOverlay(false);
            getControllerStack().replaceAll(
                    ((BaseMainActivity) getActivity()).getStartingController(),
                    ControllerStack.fadeTransition());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request code with non-null data is forwarded, to the benefits page's
        // account view if present, otherwise to the bundle login dialog.
        if (requestCode == AccountView.PURCHASE_REQ_CODE && data != null) {
            if (mAccountView != null) {
                mAccountView.onActivityResult(requestCode, resultCode, data);
            }
            else if (mBundleLoginController != null) {
                mBundleLoginController.onActivityResult(requestCode, resultCode, data);
            }

            //unhide the button if user didn't complete the sign in
            if (resultCode == Activity.RESULT_CANCELED && mSkipBtn != null) {
                mSkipBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean onNextTapped() {
        if (mCameraController != null && mCameraController.isFancyAnimRunning()) {
            return false;
        }

        stopSkipTimer();
        setStatusBarColor(Color.TRANSPARENT);

        int nextPage = mActivePage + 1;

        //skip on-board sign up benefits
        mBundleLoginController = null;
        if (shouldSkipOnBoardBenefits() && nextPage == mBenefitsPageIndex) {
            nextPage++;
        }

        boolean skipGdpr = false;
        // Uses nextPage after the benefits skip. For example, with benefits skipped and no form
        // needed, page 1 leads straight to close.
        if ((GDPRForms.needToShowGDPRForm() == false) && (nextPage == 3)) {
            skipGdpr = true;
        }

        // Page 3 is the last page, so moving past it closes the flow instead of building page 4.
        if (skipGdpr || mActivePage == 3 || (mStartWithDemo && mActivePage == 1)) {
            close();
        }
        else {
            switchToPage(nextPage, (FrameLayout)getView());
        }

        return true;
    }

    @Override
    public boolean onBack() {
        if (mCameraController != null && mCameraController.isFancyAnimRunning()) {
            return true;
        }

        if (mActivePage == 0) {
            return false;
        }

        stopSkipTimer();
        setStatusBarColor(Color.TRANSPARENT);

        if (mActivePage == 1) {
            // Adds one because the stage is zero-based, so the first tip logs stage 1.
            EventLogger.logEvent("ONBOARD_BACK_STAGE_" + (mCameraDemoStage + 1));
        }

        if (mActivePage == mBenefitsPageIndex) {
            EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_BACK");
        }

        int nextPage = mActivePage - 1;

        //skip on-board sign up benefits
        if (shouldSkipOnBoardBenefits() && nextPage == mBenefitsPageIndex) {
            nextPage--;
        }

        // A demo-only run never shows page 0, so backing out of page 1 closes it instead.
        if (nextPage == 0 && mStartWithDemo) {
            close();
        }
        else {
            switchToPage(nextPage, (FrameLayout)getView());
        }

        return true;
    }

    /**
     * Leaves onboarding straight for the account controller without calling close, so neither the
     * completion event nor the stack replacement happens on this path.
     */
    private void goToLogin() {
        removeVideos();
        setScreenOverlay(false);
        markTutorialShown();
        ((BaseMainActivity)getActivity()).gotoAccountController("TAB",false);
    }

    /**
     * Opens the account dialog in bundle-login mode. Both login and cancel advance with
     * onNextTapped, so the user moves on either way. The reference is kept after show so
     * onActivityResult can forward purchase results.
     */
    protected void onBundleLogin() {
        EventLogger.logEvent("ONBOARD_BUNDLE_LOGIN");
        AccountController controller = new AccountController(getActivity(), mFbCallbackManager);
        controller.setOrigin("BUNDLE_LOGIN", false, true);
        controller.setBundleLoginListener(new AccountController.BundleLoginListener() {
            @Override
            public void afterLogin() {
                OnBoardingController.this.onNextTapped();
            }

            @Override
            public void afterCancel() {
                OnBoardingController.this.onNextTapped();
            }
        });

            controller.show(getActivity().getSupportFragmentManager(), "ACCOUNT");
            mBundleLoginController = controller;
    }

    /**
     * Inflates the intro layout, fills its texts and wires its buttons, then resumes the video and
     * animates the page in after a 300 ms delay. The first visit animates the logo and fades the
     * labels in; later visits (mVideoAlreadyPlayed) show everything at once.
     */
    private void generateVideoPage(ViewGroup container) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.onboarding_page1, container, false);

        final Label startBtn = (Label) layout.findViewById(R.id.start);
        startBtn.setText(StringsLocalizer.Localize("Quick start"));
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the listener stops a second tap from starting onboarding twice.
                startBtn.setOnClickListener(null);
                onStartOnboard();
            }
        });
        // Forces 65 dp side padding and keeps the inflated vertical padding.
        int horizontalPadding = UIUtils.dpToPxi(65, startBtn.getContext());
        int verticalPadding = startBtn.getPaddingTop();
        startBtn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        final Label tagLine = (Label) layout.findViewById(R.id.tagline);
        tagLine.setText(StyleGuide.formatString(getActivity(),
                StringsLocalizer.localize(mTextsJson.optString(KEY_TAGLINE))));

        final Label appNameLabel = (Label) layout.findViewById(R.id.appname);
        appNameLabel.setText(Application.getLocalizedName());

        //align to the right edge for RTL languages
        if (StyleGuide.isRTLLanguage()) {
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            // Each start constraint is cleared before the end one is connected, because a view
            // tied to both edges would be centred instead of right-aligned.
            set.clear(R.id.start, ConstraintSet.START);
            set.connect(R.id.start, ConstraintSet.END, layout.getId(), ConstraintSet.END);
            set.clear(R.id.appname, ConstraintSet.START);
            set.connect(R.id.appname, ConstraintSet.END, layout.getId(), ConstraintSet.END);
            set.clear(R.id.bundle_login, ConstraintSet.START);
            set.connect(R.id.bundle_login, ConstraintSet.END, layout.getId(), ConstraintSet.END);
            set.applyTo(layout);
        }

        // The <u> markup underlines the second sentence once StyleGuide.formatString renders it.
        String bundleLoginMsg = String.format("%s <u>%s</u>", StringsLocalizer.localize("Got the scanning suite?"),
                StringsLocalizer.localize("Log in here."));
        final TextView bundleLoginText = (TextView) layout.findViewById(R.id.bundle_login);
        bundleLoginText.setText(StyleGuide.formatString(context, bundleLoginMsg, "", Color.WHITE));
        bundleLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBundleLogin();
            }
        });
        // Mini apps hide the bundle login link; they also hide the logo further down.
        if (Application.get().isMiniApp()) {
            bundleLoginText.setVisibility(View.GONE);
        }

        TextView footerText = (TextView) layout.findViewById(R.id.footer_text);
        footerText.setText(StyleGuide.formatString(context,
                StringsLocalizer.localize("By entering I agree to the <u>terms of use</u> and acknowledge the use of some diagnostic information anonymously"),
                "s", Color.WHITE));
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTerms();
            }
        });
        // Bottom padding equal to the navigation bar height keeps the footer text above the system
        // bar.
        layout.findViewById(R.id.footer).setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        final DrawableView logoView = (DrawableView) layout.findViewById(R.id.logo);
        new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        logoView.setDrawable(IconFactory.getIconDrawable("elements/onboarding1", Color.WHITE));
        logoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The division is done in int before the result becomes a float. For example, a 1920 px
        // screen gives -640, which moves the logo up a third of the screen.
        final float logoYTranslate = -screenHeight / 3;
        logoView.setVisibility(Application.get().isMiniApp() ? View.GONE : View.VISIBLE);

        container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setupFirstPageBG(layout);

        // On a return visit the logo is placed at its final spot at once, so it does not jump when
        // the delayed block runs.
        if (mVideoAlreadyPlayed) {
            logoView.setTranslationY(logoYTranslate);
        }

        Promise.runLater(300, new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.resume();
                }

                if (mVideoAlreadyPlayed) {
                    //show everything at once when coming back to this page
                    startBtn.animate().alpha(1).setDuration(0).setStartDelay(0);
                    tagLine.animate().alpha(1).setDuration(0).setStartDelay(0);
                    bundleLoginText.animate().alpha(1).setDuration(0).setStartDelay(0);
                    appNameLabel.animate().alpha(1).setDuration(0).setStartDelay(0);
                    if (mVideoView != null) {
                        mVideoView.setBackgroundColor(Color.BLACK);
                    }
                }
                else {
                    // The logo shrinks from 1.2 to 1 while it rises over 1000 ms. The tagline and
                    // app name start fading in at 1000 ms, as the logo settles.
                    logoView.setScaleX(1.2f);
                    logoView.setScaleY(1.2f);
                    logoView.animate().scaleX(1).scaleY(1).translationY(logoYTranslate).setDuration(1000).start();
                    tagLine.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                    appNameLabel.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                    // Counting the outer 300 ms delay, the start button finishes fading in about
                    // 3000 ms after the page is built (300 + 1200 + 500 + 1000), and the bundle
                    // login text about 2900 ms after (300 + 1200 + 1000 + 400).
                    Promise.runLater(1200, new Runnable() {
                        @Override
                        public void run() {
                            startBtn.animate().alpha(1).setDuration(1000).setStartDelay(500);
                            bundleLoginText.animate().setDuration(400).setStartDelay(1000).alpha(1).start();
                        }
                    });
                }

                // Set after the first run so any later visit to page 0 takes the immediate branch.
                mVideoAlreadyPlayed = true;
            }
        });
    }

    @Override
    protected void onStartOnboard() {
        EventLogger.logEvent("ONBOARD_QUICK_START");

        String attribution = CloudUploader.getInstance().getInstallAttribution();
        boolean fromLandingPage = attribution == null ? false : attribution.contains("landing-page");

        if (fromLandingPage) {
            goToLogin();
        } else {
            onNextTapped();
        }
    }

    /**
     * Stage 0 uses the first clip and every later stage the second. Nothing happens when no demo
     * controller exists.
     */
    private void prepareCameraVideo() {
        final String videoName;
        if (mCameraDemoStage != 0) {
            videoName = "DemoPhone2.mp4";
        }
        else {
            videoName = "DemoPhone.mp4";
        }

        if (mCameraController != null) {
            mCameraController.prepareVideo(videoName);
        }
    }

    /**
     * Shows the tip memo for the current stage over the camera view. If the tips array is missing
     * or has no entry at this index, it logs and returns with no memo. Otherwise it fills the
     * overlay template with the tip's icon, title, text lines and button, then, unless this is the
     * final stage, registers the receivers that drive the next stage.
     */
    private void playCameraVideo(final ViewGroup pageContent) {

        Log.d(LOG_TAG, "playCameraVideo for stage: " + mCameraDemoStage);

        JSONObject tip = null;
        try {
            tip = mTextsJson.getJSONArray(KEY_TIPS).getJSONObject(mCameraDemoStage);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to load onboarding tips " + e.getMessage());
        }

        if (tip == null) {
            return;
        }

        // Cancels the pending reveal so the skip button cannot appear while the memo covers the
        // page.
        stopSkipTimer();

        String json = AssetsUtils.loadJsonFromAssets(getActivity(),
                "memos/onboard_overlay.json",
                tip.optString(KEY_ICON),
                tip.optString(KEY_TITLE),
                AssetsUtils.extractStringArrFromJson(tip, KEY_TEXT),
                tip.optString(KEY_BUTTON)
        );

        mCameraDemoMemo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                // Ignores actions that arrive after the demo controller was removed by a page
                // switch.
                if (mCameraController == null) {
                    Log.w(LOG_TAG, "Memo action, but no camera controller");
                    return;
                }

                mCameraController.setDemoStage(mCameraDemoStage);
                setStatusBarColor(Color.TRANSPARENT);

                // The memo for the final stage ends the demo by advancing the page instead of
                // playing another clip.
                if (mCameraDemoStage == Application.get().getResources().getInteger(R.integer.demoStageCount)) {
                    onNextTapped();
                }
                else {
                    EventLogger.logEvent("ONBOARD_SHOW_ME_STAGE_" + (mCameraDemoStage + 1));
                    // Removes the memo and restarts the skip timer, so the skip button can appear
                    // five seconds into playback.
                    pageContent.removeView(mCameraDemoMemo);

                    startSkipTimer();
                    mCameraDemoMemo = null;
                    mCameraController.playVideo();
                }
            }
        });

        int padding = (int) getActivity().getResources().getDimension(R.dimen.default_margin);
        mCameraDemoMemo.setPadding(padding, 0, padding, 0);
        mCameraDemoMemo.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        mCameraDemoMemo.setClickable(false);
        // Index 1 puts the memo right above the camera view at index 0 and below the skip and back
        // buttons, whether those are added after this first call or already present on later
        // calls.
        pageContent.addView(mCameraDemoMemo,1);
        // Tints the status bar to match the memo. The action handler and page navigation reset it
        // to transparent.
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);


        //handle logging every time memo appears
        if (mCameraDemoStage == 1) {
            EventLogger.logEvent("ONBOARD_DEMO_STAGE_2");
        }

        // The final stage registers no receivers, so the broadcast chain stops here.
        if (mCameraDemoStage == Application.get().getResources().getInteger(R.integer.demoStageCount)) {
            EventLogger.logEvent("ONBOARD_DEMO_STAGE_3");
            return;
        }

        //------- prepare for next stage ----------
        if (mCameraDoneReceiver != null) {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
        }
        // Removes itself after one broadcast and shows the memo for whatever stage
        // mCameraDemoStage holds then, which the resume receiver advances.
        mCameraDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
                playCameraVideo(pageContent);
            }
        };
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraDoneReceiver,
                new IntentFilter("CameraXActivity.CameraDone"));



        if (mCameraResumeReceiver != null) {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraResumeReceiver);
        }
        // Advances the stage and prepares its clip. For example, stage 0 becomes 1 and
        // DemoPhone2.mp4 is loaded.
        mCameraResumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(this);
                mCameraDemoStage++;
                prepareCameraVideo();
            }
        };
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraResumeReceiver,
                new IntentFilter("CameraFancyAnimationView.CameraResume"));
    }

    /**
     * Reuses an existing demo controller and resets the stage to 0, so every entry to this page
     * starts at the first tip. The clip is prepared before the first memo is shown.
     */
    private void generateDemoPage(ViewGroup container) {
        if (mCameraController == null) {
            mCameraController = new CameraXDemoController(getActivity());
        }

        mCameraDemoStage = 0;

        container.addView(mCameraController.getView());
        mCameraController.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mCameraController.onGrantedPermissions(false);

        prepareCameraVideo();

        playCameraVideo(container);
    }

    /**
     * Kept in mAccountView so onActivityResult, close and the "Upgrade now" handler in skip can
     * reach it. Bottom padding clears the navigation bar.
     */
    private void generateBenefitsPage(ViewGroup container) {
        AccountView accountView = new AccountView(getActivity(), CloudUploader.getInstance(), mFbCallbackManager, true, null);
        accountView.setOrigin("ONBOARD", true, false);
        accountView.setPadding(0,0,0,UIUtils.getNavBarHeight(getActivity()));
        container.addView(accountView);
        accountView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mAccountView = accountView;

        EventLogger.logEvent("ONBOARD_SHOW_BENEFITS");
    }

    @Override
    protected void removeVideos() {
        if (mCameraController != null) {
            mCameraController.stopVideo();
            mCameraController = null;
        }

        super.removeVideos();
    }

    @Override
    public void skip() {
        final Label skipBtn = mSkipBtn;
        if (mActivePage == 2) {
            EventLogger.logEvent("ONBOARD_SHOW_BENEFITS_SKIP");

            final String baseMsg = StringsLocalizer.localize("You are about to use the app’s free (basic) version.") + "\n\n";
            final String msg = baseMsg + StringsLocalizer.localize("You can always subscribe later.");

            PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(),
                    Application.get().getAssetsProvider().getMainAppIcon(),
                    "Subscribing is optional", msg,
                    "Got it", "Upgrade now", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onNextTapped()) {
                                skipBtn.setOnClickListener(null);
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAccountView != null) {
                                mAccountView.scrollToTop();
                            }
                        }
                    });
        }
        else {
            if (mActivePage == 1) {
                EventLogger.logEvent("ONBOARD_DEMO_SKIP");
            }

            if (onNextTapped()) {
                skipBtn.setOnClickListener(null);
            }
        }
    }

    /**
     * Returns true as soon as any check holds: the user pref flag, the A/B flag, an affiliate
     * user, a logged-in user, or a mini app upgraded through the bundle. A missing pref reads as
     * 0.
     */
    private boolean shouldSkipOnBoardBenefits() {
        int onboardSkipSubscribe = Library.getABTestsPrefs().getInt("ONBOARD_SKIP_SUBSCRIBE", 0);

        if (Library.getDefaultUserPrefs().getInt("NoShowBenefits",0) == 1) {
            return true;
        }

        if (onboardSkipSubscribe == 1) {
            return true;
        }

        if (AccountView.isAffiliateUser()) {
            return true;
        }

        //skip if logged-in
        if (CloudUploader.isLoggedIn()) {
            return true;
        }

        //skip if this mini app was upgraded through the bundle
        if (CloudUploader.isBundleUpgraded() && Application.get().isMiniApp()) {
            return true;
        }

        return false;
    }

    /**
     * Removes the current videos, builds the new page by number, adds its skip and back buttons,
     * and slides it in. A number outside 0 to 3 yields a page with only the buttons its number
     * qualifies for.
     */
    private void switchToPage(int pageNumber, final FrameLayout container) {
        float scale = getActivity().getResources().getDisplayMetrics().scaledDensity;

        // For example, a scaledDensity of 3 gives a 45 px left margin for the back button.
        int buttonSpacing = (int) (15 * scale);

        removeVideos();

        final FrameLayout page = new FrameLayout(getActivity());
        page.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (pageNumber == 0) {
            generateVideoPage(page);
        }

        if (pageNumber == 1) {
            EventLogger.logEvent("ONBOARD_DEMO");
            generateDemoPage(page);
        }
        if (pageNumber == 3) {
            generateGDPRPage(page);
        }

        if (pageNumber == 2) {
            generateBenefitsPage(page);
        }

        int buttonSize = UIUtils.dpToPxi(56, getActivity());
        int margin = UIUtils.dpToPxi(10, getActivity());
        // The button height is 56 dp minus two 10 dp margins, i.e. 36 dp. At density 2 that is 112
        // - 40 = 72 px, used as the skip button height and the back button size.
        int offset = buttonSize - margin * 2;


        //add skip button
        if (pageNumber == 1 || pageNumber == 2) {

            mSkipBtn = new Label(getActivity());
            mSkipBtn.setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Skip"), "regular", Color.WHITE));
            mSkipBtn.setColor(Color.WHITE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, offset, Gravity.RIGHT | Gravity.TOP);
            params.setMargins(margin, UIUtils.getWindowTopMargin(getActivity()) + margin,
                    margin, margin);
            mSkipBtn.setLayoutParams(params);
            int r = (int) getActivity().getResources().getDimension(R.dimen.big_space);
            mSkipBtn.setPadding(r, 0, r, 0);
            mSkipBtn.setGravity(Gravity.CENTER);
            Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_rectangle);
            UIUtils.setColorToDrawable(d, StyleGuide.COLOR.BLACK_TRANSPARENT);
            mSkipBtn.setBackground(UIUtils.createRippleBackground(d, false));
            mSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    skip();
                }
            });
            page.addView(mSkipBtn);

            // Demo-only runs always show the skip button. Otherwise page 2 hides it when the A/B
            // flag equals 1, and page 1 hides it as the next comment states. A hidden button on
            // page 1 comes back only through startSkipTimer after a memo action.
            if (!mStartWithDemo) {
                boolean validSkipPage = false;

                if (pageNumber == 2) {
                    int disableSkipFlag = Library.getABTestsPrefs().getInt("ONBOARD_DISABLE_SKIP_SUBSCRIBE", 0);
                    validSkipPage = disableSkipFlag == 1;
                }
                else if (pageNumber == 1) { // hide the skip button if the user never finished the demo
                    validSkipPage = !CloudUploader.getInstance().eventOccuredToUser("ONBOARD_DEMO_STAGE_3");
                }

                if (validSkipPage) {
                    try {
                        mSkipBtn.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {}
                }
            }
        }

        // Every page after the intro gets a back button. Its left margin is then overridden with
        // buttonSpacing.
        if (pageNumber > 0) {
            DrawableView backButton = new DrawableView(getActivity());
            backButton.setDrawable(IconFactory.getIconDrawable("navigation/back_circle", Color.WHITE));
            backButton.setScaleType(UIUtils.ScaleType.Center);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    offset, offset, Gravity.TOP | Gravity.LEFT);
            params.setMargins(margin, UIUtils.getWindowTopMargin(getActivity()) + margin,
                    margin, margin);
            params.leftMargin = buttonSpacing;
            backButton.setLayoutParams(params);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onBack();
                }
            });
            page.addView(backButton);
            backButton.setBackground(UIUtils.createRippleBackground(new ColorCircleDrawable(StyleGuide.COLOR.BLACK_TRANSPARENT), false));
        }

        container.addView(page);

        // The first page appears without a transition. Moving forward, the new page slides in from
        // the right while the old one slides a quarter-width left; for example, at a width of 1080
        // the new page starts at 1080 and the old one moves to -270. Moving back, the old page is
        // brought to the front and slides right off. The old page is removed when its animation
        // ends.
        if (mPageView != null) {
            if (pageNumber < mActivePage) {
                container.bringChildToFront(mPageView);
            }

            page.setTranslationX(pageNumber >= mActivePage ? container.getWidth() : -container.getWidth()/4);

            final FrameLayout oldPage = mPageView;
            final FrameLayout finalContainer = container;
            oldPage.animate().
                    translationX(pageNumber >= mActivePage ? -container.getWidth()/4 : container.getWidth()).
                    setDuration(300).
                    withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            finalContainer.removeView(oldPage);
                        }
                    }).
                    start();
            page.animate().
                    translationX(0).
                    setDuration(300).
                    start();
        }

        // Updated only after the animation is set up, because the direction checks above compare
        // against the previous page.
        mActivePage = pageNumber;
        mPageView = page;
    }

    @Override
    protected View createView() {
        FrameLayout page = new FrameLayout(getActivity());
        page.setPadding(0,0,0,0);

        mBenefitsPageIndex = 2;
        mActivePage = -1;
        if (mStartWithDemo) {
            switchToPage(1, page);
        } else {
            switchToPage(0, page);
        }

        return page;
    }

    @Override
    public void willDisappear() {
        super.willDisappear();

        if (mCameraDoneReceiver != null) {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
        }

        if (mCameraResumeReceiver != null) {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraResumeReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraController != null) {
            mCameraController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCameraController != null) {
            mCameraController.onResume();
        }
    }
}
