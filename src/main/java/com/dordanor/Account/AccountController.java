package com.dordanor.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.R;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;

/**
 * Full-screen dialog hosting the account screens ({@link AccountView}): profile, login, sign-up,
 * benefits and settings. It is shown with the tag "ACCOUNT", which the view uses to close it.
 */
public class AccountController extends DordanorDialogFragment {

    /**
     * Told how a login started from the suite's bundle screen ended.
     */
    public interface BundleLoginListener {
        void afterLogin();
        void afterCancel();
    }

    private AccountView mAccountView;

    /**
     * Only for the system, which recreates dialogs after the app was killed; such a dialog has no
     * account screen to show and closes itself.
     */
    public AccountController() {
    }

    public AccountController(Activity activity, CallbackManager callbackManager) {
        // The view is made here and not in onCreateView, so a dialog the system recreates through
        // the empty constructor has no view and closes itself.
        mAccountView = new AccountView(activity, CloudUploader.getInstance(), callbackManager, false, createGoogleSignInClient(activity));
        mAccountView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * Where the dialog was opened from (for the first screen and events), and whether it starts
     * with the benefits or the login screen.
     */
    public void setOrigin(String origin, boolean showBenefitsOnStart, boolean showLoginOnStart) {
        EventLogger.logEvent("ACCOUNT_SHOW", "Origin", origin);
        mAccountView.setOrigin(origin, showBenefitsOnStart, showLoginOnStart);
    }

    public void setBundleLoginListener(BundleLoginListener listener) {
        mAccountView.setBundleLoginListener(listener);
    }

    /**
     * Results of the purchase flow and of Google sign-in, which the activity forwards here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mAccountView != null) {
            mAccountView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAccountView == null) {
            // The dialog was recreated without an account screen, so it closes at once; state loss
            // is allowed because this runs during restore.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mAccountView == null) {
            return null;
        }
        // onCreateView can run again for the same fragment while the view still sits in its old
        // container. A view with a parent can't be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mAccountView.getParent();
        if (parent != null) {
            parent.removeView(mAccountView);
        }
        return mAccountView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            // The window exists only once the dialog is shown, so the full-screen size is set here
            // rather than in onCreate.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroy() {
        if (mAccountView != null) {
            // The view is torn down before the fragment finishes its own destroy.
            mAccountView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected boolean onBack() {
        // The view steps back through its screens; on the first one it closes this dialog itself
        // or lets back close it.
        return mAccountView != null && mAccountView.onBackButton();
    }

    private static GoogleSignInClient createGoogleSignInClient(Activity activity) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile();
        // The ID token (sent to the server at login) needs the app's web client id, which the
        // Google services setup puts in the resources.
        builder.requestIdToken(activity.getString(R.string.default_web_client_id));
        return GoogleSignIn.getClient(activity, builder.build());
    }
}
