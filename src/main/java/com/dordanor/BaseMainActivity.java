package com.dordanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.Account.UserProfile;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.OnBoarding.BaseOnBoardingController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.SideMenu.SideMenuDialog;
import com.dordanor.Utilities.Utils;
import com.facebook.CallbackManager;

import java.io.File;
import java.util.Locale;

/**
 * The app's main activity: starts with the onboarding until it has been finished once and with
 * the flavour's starting screen afterwards, opens deep links (scheme + command, e.g.
 * "dordanor://login") arriving by Intent or from inside the app, hosts the account dialog and the
 * side menu, and tells the cloud uploader when the app comes and goes.
 */
public abstract class BaseMainActivity extends BaseActivity {

    /** Written by BaseOnBoardingController.markTutorialShown once the onboarding was seen. */
    private static final String PREF_FINISHED_ONBOARDING = "FinishedOnBoarding";
    /**
     * Fragment tags used to find an open dialog, so only one of each is ever shown.
     */
    private static final String TAG_ACCOUNT = "ACCOUNT";
    private static final String TAG_SIDE_MENU = "SIDEMENU";

    private CallbackManager mFbCallbackManager;
    /**
     * Set in onStop and cleared in onResume. It tells the uploader whether the app comes back from
     * the background or only from a pause, such as a dialog.
     */
    private boolean mWasStopped = false;

    // Saves made elsewhere (PhotoUtils) announce themselves with this broadcast.
    private final BroadcastReceiver mExportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSuccessfulExport(false);
        }
    };

    /**
     * The first screen once the onboarding is over.
     */
    public abstract Controller getStartingController();

    /**
     * The screen of one album.
     */
    public abstract BaseAlbumController createAlbumController(File root);

    /**
     * The "new album" deep link: start a new album.
     */
    protected abstract void onNewAlbumDeepLink();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the first controller, which needs it for the Facebook login.
        // onActivityResult later forwards results to it.
        mFbCallbackManager = CallbackManager.Factory.create();

        boolean onboardingFinished = Library.getDefaultUserPrefs().getBoolean(PREF_FINISHED_ONBOARDING, false);
        // The onboarding is the root until its flag has been written.
        Controller root = onboardingFinished ? getStartingController() : new OnBoardingController(this, mFbCallbackManager);
        getControllerStack().push(root, null);

        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mExportReceiver,
                new IntentFilter(CloudUploader.BROADCAST_INTENT_SUCCESSFUL_EXPORT));

        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent() returns the latest link after a recreation.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CloudUploader cloud = CloudUploader.getInstance();
        if (cloud != null) {
            // Coming back from the background the cloud credentials may have run out.
            cloud.onActivityResume(mWasStopped);
        }
        mWasStopped = false;
    }

    @Override
    protected void onPause() {
        CloudUploader cloud = CloudUploader.getInstance();
        if (cloud != null) {
            cloud.onActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        mWasStopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExportReceiver);
        super.onDestroy();
    }

    /**
     * Results of sign-in and purchase screens go to the Facebook login, to the onboarding's own
     * purchase page when it is showing, and otherwise to the account dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFbCallbackManager != null) {
            mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        Controller top = getControllerStack().getTopController();
        // Only a purchase result that carries data goes to the onboarding. Anything else falls
        // through to the account dialog.
        if (top instanceof OnBoardingController && requestCode == AccountView.PURCHASE_REQ_CODE && data != null) {
            ((OnBoardingController) top).onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Results are dropped when the account dialog isn't open.
        Fragment account = getSupportFragmentManager().findFragmentByTag(TAG_ACCOUNT);
        if (account != null) {
            account.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String url = null;
        // A link comes either as a VIEW intent's data or as a URL extra on ACTION_VIEW_CONTROLLER.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            url = intent.getData().toString();
        } else if (ACTION_VIEW_CONTROLLER.equals(intent.getAction())) {
            url = intent.getStringExtra(EXTRA_URL);
        }
        if (url != null) {
            handleDeepLink(url);
        }
    }

    // Deep links
    //////////////

    /**
     * Opens a link: the app's own deep links are run here, web pages are shown in the app and
     * anything else goes to the app that handles it.
     */
    public void handleDeepLink(String url) {
        if (url == null) return;
        url = url.trim();
        // The literal text "null" counts as no link.
        if (url.isEmpty() || url.equalsIgnoreCase("null")) return;

        String prefix = Application.getDeeplinkScheme();
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith(prefix.toLowerCase(Locale.US))) {
            handleDordanorDeepLink(url, prefix);
        } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
            WebViewController.showUrl(this, url);
        } else {
            // Other schemes go to whatever app handles them. When there is none, the link is only
            // logged.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                EventLogger.debugLog("No app for link " + url);
            }
        }
    }

    /**
     * Runs one of the app's deep links; url starts with prefix (the scheme), followed by the
     * command and optionally "?" and an argument.
     */
    public void handleDordanorDeepLink(String url, String prefix) {
        // A url shorter than the prefix leaves no command, and nothing matches below.
        String rest = url.length() >= prefix.length() ? url.substring(prefix.length()) : "";
        String command = rest;
        String argument = null;
        int queryStart = rest.indexOf('?');
        if (queryStart >= 0) {
            command = rest.substring(0, queryStart);
            argument = rest.substring(queryStart + 1);
        }
        command = command.replaceAll("/+$", "").toLowerCase(Locale.US);

        EventLogger.logEvent("DEEPLINK", "Command", command);

        if (command.equals("login")) {
            // Only this command opens the account dialog on its login page.
            showAccountController("LOGIN", false, true);
        } else if (command.equals("profile")) {
            gotoAccountController("SIDEMENU", false);
        } else if (command.equals("subscribe")) {
            // The argument becomes the upper-cased origin, e.g. "SHARE". A missing or empty
            // argument gives "DEEPLINK".
            gotoAccountController(argument != null && !argument.isEmpty() ? argument.toUpperCase(Locale.US) : "DEEPLINK", true);
        } else if (command.equals("switchtoonetime")) {
            gotoAccountController("SWITCH_TO_ONETIME", true);
        } else if (command.equals("sidemenu_settings")) {
            gotoAccountController("SETTINGS", false);
        } else if (command.equals("redeem")) {
            UserProfile.showRedeemCouponPopup(this);
        } else if (command.equals("demo")) {
            // The demo is a new onboarding pushed over the current screens, not the one from the
            // first start.
            OnBoardingController demo = new OnBoardingController(this, mFbCallbackManager);
            demo.startWithDemo();
            getControllerStack().push(demo, ControllerStack.fadeTransition());
        } else if (command.equals("onboardpurchaseskip")) {
            BaseOnBoardingController onBoarding = findOnBoardingController();
            if (onBoarding != null) {
                onBoarding.skip();
            }
        } else if (command.equals("newalbum") && findOnBoardingController() == null) {
            // Not while the onboarding shows: the albums screen has not been built yet.
            onNewAlbumDeepLink();
        }
        // Other commands (e.g. "qrscanner") are the flavour's.
    }

    // Screens
    ///////////

    /**
     * Shows the account dialog.
     * @param origin Where the user came from (e.g. "SHARE", "TAB"), for the screen and the events.
     * @param showBenefits Whether to open on the plans rather than on the account.
     */
    public void gotoAccountController(String origin, boolean showBenefits) {
        showAccountController(origin, showBenefits, false);
    }

    private void showAccountController(String origin, boolean showBenefits, boolean showLogin) {
        FragmentManager fm = getSupportFragmentManager();
        // After the state was saved, showing would throw, so the request is dropped.
        if (fm.isStateSaved()) return;

        EventLogger.logEvent("GOTO_ACCOUNT", "Origin", origin);
        Fragment open = fm.findFragmentByTag(TAG_ACCOUNT);
        if (open != null) {
            // The dialog is already up (e.g. Settings inside it): it moves to the new origin.
            ((AccountController) open).setOrigin(origin, showBenefits, showLogin);
            return;
        }
        AccountController controller = new AccountController(this, mFbCallbackManager);
        controller.setOrigin(origin, showBenefits, showLogin);
        controller.show(fm, TAG_ACCOUNT);
    }

    /**
     * Opens the side menu over the given activity.
     */
    public static void openSideMenu(BaseActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // At most one side menu is open at a time, and none after the state was saved.
        if (fm.isStateSaved() || fm.findFragmentByTag(TAG_SIDE_MENU) != null) return;
        EventLogger.logEvent("SIDE_MENU_OPENED");
        new SideMenuDialog().show(fm, TAG_SIDE_MENU);
    }

    /**
     * Ends the onboarding (e.g. once the user has subscribed from it).
     */
    public void closeTutorial() {
        BaseOnBoardingController onBoarding = findOnBoardingController();
        if (onBoarding != null) {
            onBoarding.close();
        }
    }

    /**
     * Called after photos were saved or shared; may ask the user to rate the app.
     * @return Whether a popup was shown.
     */
    public boolean onSuccessfulExport(boolean share) {
        EventLogger.logEvent("SUCCESSFUL_EXPORT", "Type", share ? "Share" : "Save");
        // The export is logged even when no popup can be shown.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) return false;
        return Utils.showRateUsPopup(this, share ? "Share" : "Save");
    }

    private BaseOnBoardingController findOnBoardingController() {
        ControllerStack stack = getControllerStack();
        // The search runs from the top of the stack down, so the topmost onboarding is returned.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Controller controller = stack.getController(i);
            if (controller instanceof BaseOnBoardingController) {
                return (BaseOnBoardingController) controller;
            }
        }
        return null;
    }
}
