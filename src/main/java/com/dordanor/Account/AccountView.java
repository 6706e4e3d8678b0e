/*
 * Runs the app's account screens as a state machine on a FrameLayout. Each States value is shown
 * by changeState, which pairs a toolbar from generateToolbar with content that is mostly built
 * from JSON layout strings rendered by NataliTaliMemo. Taps come back as string tags to doAction,
 * which validates input, calls CloudUploader on background threads and posts results through
 * mMainThreadHandler to switch state or show popups. Mail, phone OTP, Facebook and Google logins
 * all end in CloudUploader.tryLogin; a LOGIN_ERROR_NO_CLOUD result saves the credentials as
 * pending, so afterPurchaseOk can repeat the login once a store purchase started by doBuy
 * succeeds. The constructor binds billing but adds no screen, so setOrigin picks the first one;
 * the host must forward activity results to onActivityResult and call onDestroy to unbind.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.dd.plist.NSDictionary;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

// This class handles the visual part of the "cloud" module.
// The cloud supplies profile view if user logged in, or login view if not.
// It communicates with the cloud singleton to pass the actions
// The cloud handles the actual communications with the server in a thread
// NOTE: this class supports going to the various states directly as well
// When adding a new state, remember to remove all state variables when moving to new state: data, buttons, etc.
public class AccountView extends FrameLayout implements BenefitsScreen.BenefitsProvider {
    /**
     * Request code given to startIntentSenderForResult in doBuy. onActivityResult treats a result
     * as a purchase only when its request code equals this value and the Intent is non-null.
     */
    public final static int PURCHASE_REQ_CODE = 0xdead;
    /**
     * Fallback shot-count threshold for isHeavyUser and checkLocks outside mini apps, used when
     * the A/B prefs key SHOTS_COUNT_BLOCKER is missing or 0. It is not final, so other code in the
     * package can change it.
     */
    static int LITE_VERSION_SHOTS_BLOCKER = 10;
    /**
     * The same fallback threshold, chosen instead when Application reports a mini app.
     */
    static int MINI_APPS_SHOTS_BLOCKER = 10;
    static int SUPER_HEAVY_USER_SHOTS_COUNT = 40;
    /**
     * Request code for the Google sign-in activity started by doLoginGoogle. onActivityResult
     * sends results with this code to performGoogleSignin.
     */
    private static final int INTENT_RESULT_GOOGLE_SIGN_IN = 445;
    /**
     * Set only through setBundleLoginListener. When non-null, back from the password, OTP and
     * benefits screens returns to BUNDLE_LOGIN. A successful doLogin dismisses the ACCOUNT dialog
     * and calls afterLogin instead of showing the profile. The benefits toolbar also keeps a back
     * arrow instead of a close button.
     */
    private AccountController.BundleLoginListener mBundleLoginListener;
    /**
     * Every screen the view can show. changeState builds the toolbar and content for each value
     * and stores it in mCurState, which onBack, doAction and the async callbacks read to pick the
     * next step.
     */
    enum States { SHOW_BENEFITS, LOGIN, BUNDLE_LOGIN, SIGNUP, USER_DETAILS, GIVE_PASSWORD, SETTINGS, GIVE_OTP, FORGOT_PASSWORD, AFTER_RESET_PASSWORD, AFTER_GENERATE_PASSWORD, AFTER_SIGNUP, SHOW_ACCOUNT, EDIT_USER_DETAILS, UNSUBSCRIBE };
    /**
     * How changeState swaps the old screen for the new one: NONE swaps at once, FADE fades the new
     * screen in over 400 ms, PUSH_IN slides it in from the right, and POP_OUT slides the old
     * screen out to the right.
     */
    enum TransitionAnim { FADE, PUSH_IN, POP_OUT, NONE };
    /**
     * Receives the binding to the store billing service requested in init. The binder is kept in
     * mService, which canBuy, doBuy, checkExistingInapps and the benefits screen all depend on.
     */
    private class AccountServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With mService null, canBuy reports false until the service connects again.
            mService = null;
        }
        /**
         * Makes mOnetimeProduct describe the one-time SKU that Application chooses for the current
         * origin and on-board mode. A cached product whose productId differs (ignoring case) is
         * dropped first, so a change of mOrigin leads to a new fetch. A matching cached product
         * returns early with no store call.
         */
        public void reloadProduct() {
            final String onetimeSku = Application.get().onetimeProductSKU(mOrigin, mOnBoardMode);
            if (mOnetimeProduct != null && mOnetimeProduct.optString("productId", "").compareToIgnoreCase(onetimeSku) != 0) {
                mOnetimeProduct = null;
            }
            if (mOnetimeProduct != null)
                return;
            // fetch the one-time product details (price, currency) from the store
            new Thread(new Runnable() { public void run() {
                try {
                    // The query bundle carries a one-element ITEM_ID_LIST holding the one-time
                    // SKU.
                    Bundle skuDetails = new Bundle();
                    ArrayList<String> skuList = new ArrayList<String> ();
                    skuList.add(onetimeSku);
                    skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
                    // getSkuDetails is a blocking binder call, which is why it runs on this worker
                    // thread. If mService is still null or the call fails, the catch below only
                    // prints the exception and mOnetimeProduct stays null.
                    skuDetails = mService.getSkuDetails(3, getContext().getPackageName(), "inapp", skuDetails);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) { //BILLING_OK
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        // Each entry is a JSON string describing one product; the loop assigns
                        // them in turn, so the last parsed entry is kept. The field is written
                        // here on the worker thread and read later by startSwitchToOnetime on the
                        // main thread.
                        for (String entry : responseList) {
                            mOnetimeProduct = new JSONObject(entry);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }} ).start();
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL billing interface so the rest of the class can call
            // it directly.
            mService = IInAppBillingService.Stub.asInterface(service);

            // Fetches the one-time product as soon as billing is available, so
            // startSwitchToOnetime can show a price in the store's currency.
            reloadProduct();

            // The benefits screen may have been built before the service connected, because
            // changeState only calls loadPrices when mService was already set, so the prices are
            // loaded here in that case.
            if (mBenefitsScreen != null) {
                mBenefitsScreen.loadPrices(mService);
            }
        }
    }
    /**
     * The single connection object used by bindService in init and by unbindService in onDestroy;
     * unbinding must be given the same instance.
     */
    AccountServiceConnection mServiceConn = new AccountServiceConnection();
    /**
     * Billing service proxy: null until onServiceConnected, and null again after a disconnect.
     */
    IInAppBillingService mService;

    /**
     * Performs the server calls for login, signup, plan and profile updates. Account state is read
     * both through this instance and through static CloudUploader methods.
     */
    CloudUploader mCloudUploader;
    /**
     * Facebook callback manager supplied by the owner. initFBCallbacks registers the login
     * callback on it, so the host activity has to pass its activity results to this manager for
     * onSuccess, onCancel or onError to run.
     */
    CallbackManager mFBCallbackManager;
    /**
     * Google sign-in client supplied by the caller. doLoginGoogle signs it out and then launches
     * its sign-in intent.
     */
    GoogleSignInClient mGoogleApiClient;
    /**
     * Benefits screen of the latest SHOW_BENEFITS entry. It is replaced on each entry into that
     * state and is not cleared when the state changes, so scrollToTop checks mCurState before
     * using it.
     */
    BenefitsScreen mBenefitsScreen;
    /**
     * Support fragment manager of the host activity, used to find the ACCOUNT dialog and to show
     * the loading overlay and popups.
     */
    FragmentManager mFragmentManager;
    
    /**
     * True while refreshUserStats scans the library. It stops a second scan from starting and
     * makes doLogout wait until the scan ends.
     */
    boolean mRefreshingStats;
    // Local album & photo counts, shown in the profile view
    NSDictionary mUserStats;

    // Keep track of view setup - this way we can allow various entry points
    States mCurState;
    /**
     * True while a FADE, PUSH_IN or POP_OUT transition runs. Several doAction tags and the profile
     * Log in button are ignored meanwhile so a second transition cannot start on top of the first,
     * and the scroll listener leaves the toolbar elevation alone.
     */
    boolean mDoingAnim;
    /**
     * Created in init on the constructing thread's looper, which must be the UI thread for view
     * work. Worker threads post all UI updates through it.
     */
    Handler mMainThreadHandler;
    /**
     * Entry-point label. The constructor sets UNKNOWN or ONBOARD, setOrigin replaces it, and the
     * activate-account popup sets LOGIN. It chooses the first screen, the toolbar shape and the
     * SKU list, and it is attached to analytics events.
     */
    String mOrigin;

    // Some views need to know if we are in on-board phase, and they should change - so we keep it here
    boolean mOnBoardMode;

    // Current view details
    NataliTaliMemo mCurView;
    /**
     * Toolbar currently shown above mCurView; changeState swaps the two together.
     */
    Toolbar mCurBackBtn;
    /**
     * Email used to prefill fields. It is loaded from CloudUploader in init, setOrigin and
     * EDIT_USER_DETAILS, set by loginWithMail and gotMailAddress, and cleared on logout.
     */
    String mMail;
    /**
     * Social tokens of a signup in progress. They are set when a Facebook or Google login still
     * needs signup, and read by completeSignupAfterPay and by the AFTER_SIGNUP analytics type.
     */
    String mFBToken, mGoogleToken;
    /**
     * Profile photo URL: the Facebook picture in the Facebook callback, or the Google account
     * photo in performGoogleSignin. Both completeSignupAfterPay and the login-success paths pass
     * it to setUserPhoto.
     */
    String mFBPhoto;
    /**
     * Tokens saved by doLoginNoCloud so afterPurchaseOk can repeat the login with the purchase
     * attached.
     */
    String mPendingFBToken, mPendingGoogleToken;
    /**
     * Normalized phone number. It is set by requestOTP in loginWithPhone (null when no account
     * matches) or by formatPhoneNumber in gotPhoneNumber. GIVE_OTP displays it and the OTP login
     * sends it with the typed code.
     */
    String mPhone;
    /**
     * Phone and code of a pending login, saved by doLoginNoCloud for the retry after purchase;
     * clearPendingLogin resets them.
     */
    String mPendingLoginPhone, mPendingLoginOTP;
    /**
     * Mail and password of a pending login, used the same way and replayed first by
     * afterPurchaseOk.
     */
    String mPendingLoginMail, mPendingLoginPassword;
    /**
     * Purchase info passed along with every login attempt. When non-null, doBuy skips the store
     * and gives it straight to afterPurchaseOk.
     */
    String mSubscriptionPurchaseInfo;
    /**
     * SKU of the latest purchase started by doBuy. afterPurchaseOk, onActivityResult and
     * checkExistingInapps read it to tell one-time purchases (ONETIME in the upper-cased SKU) from
     * subscriptions; the first two replace null with UNKNOWN.
     */
    String mLastPurchaseSKU;
    /**
     * Rewritten by generateToolbar on every state change. When true, onBackButton dismisses the
     * ACCOUNT dialog instead of going back a screen.
     */
    boolean mBackIsClose;
    // we fetch details from store so we can know the price including local currency
    JSONObject mOnetimeProduct;

    /**
     * Stores the dependencies, marks the origin ONBOARD in on-board mode and runs init, which
     * creates the handler, binds billing and registers the Facebook callback. Callers later cast
     * the context to AppCompatActivity, BaseActivity or BaseMainActivity depending on the path, so
     * the Activity has to satisfy those types where those paths run.
     */
    public AccountView(Activity context, CloudUploader cloud, CallbackManager callbackManager, boolean onBoardMode, GoogleSignInClient googleApiClient) {
        super(context);

        mCloudUploader = cloud;
        mFBCallbackManager = callbackManager;
        mOrigin = "UNKNOWN";
        mOnBoardMode = onBoardMode;
        mGoogleApiClient = googleApiClient;
        if (mOnBoardMode) {
            mOrigin = "ONBOARD";
        }
        // The cast throws ClassCastException unless the Activity is a FragmentActivity.
        mFragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager();

        init();
    }

    /**
     * Also read by generateToolbar, onBack, doLogin and skipBundleLogin, so it should be set
     * before setOrigin if the first screen's toolbar has to reflect the bundle flow.
     */
    public void setBundleLoginListener(AccountController.BundleLoginListener listener) {
        mBundleLoginListener = listener;
    }

    /**
     * Picks and shows the first screen without animation, checking in order: on-board mode always
     * gives SHOW_BENEFITS; then the BUNDLE_LOGIN and SETTINGS origins; ONBOARD_COMPLETE while
     * logged in, or an explicit login request, gives LOGIN; benefits follow for logged-out or
     * expired users, or for a TO_ONETIME origin. Otherwise the profile is shown, or SIGNUP for an
     * active logged-in user with no mail, phone or Facebook name outside mini apps. Example:
     * origin TAB, benefits requested, logged in, not expired, signup complete gives SHOW_ACCOUNT.
     */
    public void setOrigin(String origin, boolean showBenefitsOnStart, boolean showLoginOnStart) {
        mOrigin = origin;
        // Re-reads the stored mail each time the view is set up, so the login fields prefill the
        // current address.
        mMail = CloudUploader.getUserMail();

        if (mOnBoardMode == true) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        } else if (mOrigin.equalsIgnoreCase("BUNDLE_LOGIN")) {
            changeState(States.BUNDLE_LOGIN, TransitionAnim.NONE);
        } else if (mOrigin.equalsIgnoreCase("SETTINGS")) {
            changeState(States.SETTINGS, TransitionAnim.NONE);
        } else if (mOrigin.equalsIgnoreCase("ONBOARD_COMPLETE") && CloudUploader.isLoggedIn()) {
            changeState(States.LOGIN, TransitionAnim.NONE);
        } else if (showLoginOnStart) {
            changeState(States.LOGIN, TransitionAnim.NONE);
        } else if (showBenefitsOnStart && (!CloudUploader.isLoggedIn() || CloudUploader.isExpired())) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        } else if (showBenefitsOnStart && mOrigin.contains("TO_ONETIME")) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        } else {
            // Starts the async album and photo count; when it ends while SHOW_ACCOUNT is current,
            // the profile is rebuilt with the counts.
            refreshUserStats();
            if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && !isUserSignupComplete(mCloudUploader) && !Application.get().isMiniApp()) {
                changeState(States.SIGNUP, TransitionAnim.NONE);
            } else {
                changeState(States.SHOW_ACCOUNT, TransitionAnim.NONE);
            }
        }
    }

    /**
     * Origin reported to BenefitsScreen through the BenefitsProvider interface.
     */
    @Override
    public String getOrigin() {
        return mOrigin;
    }

    /**
     * Back handling for the host, returning true when the event was consumed. When the current
     * toolbar shows a close button, the ACCOUNT dialog is dismissed (it must exist); otherwise
     * onBack moves through the state graph.
     */
    public boolean onBackButton() {
        if (mBackIsClose) {
            // close dialog instead of faking "back" in tutorial wrapper
            DialogFragment frag = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
            frag.dismiss();
            return true;
        }
        return onBack();
    }

    /**
     * Maps each state to its parent screen with a backward animation. Only SHOW_ACCOUNT returns
     * false, leaving the back event to the caller. States with no branch here, such as SIGNUP,
     * BUNDLE_LOGIN or the confirmation screens, stay where they are but still report the event as
     * consumed.
     */
    boolean onBack() {
        if (mCurState == States.LOGIN) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.SHOW_ACCOUNT) {
            return false;
        } else if (mCurState == States.SETTINGS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.FORGOT_PASSWORD) {
            changeState(States.GIVE_PASSWORD, TransitionAnim.POP_OUT);
        } else if (mCurState == States.GIVE_PASSWORD || mCurState == States.GIVE_OTP) {
            // Password and OTP screens fade back to the entry screen that led there: the bundle
            // login when a listener is set, otherwise the general login.
            if (mBundleLoginListener != null) {
                changeState(States.BUNDLE_LOGIN, TransitionAnim.FADE);
            } else {
                changeState(States.LOGIN, TransitionAnim.FADE);
            }
        } else if (mCurState == States.USER_DETAILS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.SHOW_BENEFITS) {
            // Benefits opened during the bundle flow return to the bundle login; otherwise they
            // return to the profile.
            if (mBundleLoginListener != null) {
                changeState(States.BUNDLE_LOGIN, TransitionAnim.POP_OUT);
            } else {
                changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            }
        } else if (mCurState == States.UNSUBSCRIBE) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        } else if (mCurState == States.EDIT_USER_DETAILS) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        return true;
    }
        
    /**
     * Signup counts as complete when the user has an email, a phone, or a Facebook name longer
     * than one character; any one of them is enough. Example: empty mail and phone with the
     * Facebook name A gives false.
     */
    public static boolean isUserSignupComplete(CloudUploader cloud) {
        if (CloudUploader.getUserMail().length() != 0 || cloud.getUserPhone().length() != 0 || CloudUploader.getUserFBName().length() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Rejects only null, empty and strings shorter than 5 characters, with no digit or format
     * check; normalization happens later in CloudUploader.formatPhoneNumber. Example: 1234 gives
     * false, 12345 gives true.
     */
    public static final boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return target.length() >= 5 ? true : false;
        }
    }

    /**
     * Null or empty gives false; otherwise the whole string must match Android's
     * Patterns.EMAIL_ADDRESS, so an address with extra text around it fails.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Builds a JSON object of changed fields only. A name is sent when non-empty and different
     * from the stored value ignoring case; a password is sent whenever non-empty. Example: ann
     * against the stored Ann is not sent. The update is queued when something changed or
     * forceChange is set, even as an empty object. The view always returns to the profile, and
     * after 100 ms the overlay closes and a Saved message appears if anything was sent.
     */
    void performChangeUserDetails(String firstName, String lastName, String password, boolean forceChange) {
        try {
            boolean updateOk = false;
            JSONObject userDetails = new JSONObject();
            if (!TextUtils.isEmpty(firstName) && !firstName.equalsIgnoreCase(CloudUploader.getUserFirstName())) {
                userDetails.put("FirstName", firstName);
                updateOk = true;
            }
            if (!TextUtils.isEmpty(lastName) && !lastName.equalsIgnoreCase(CloudUploader.getUserLastName())) { 
                userDetails.put("LastName", lastName);
                updateOk = true;
            }
            if (!TextUtils.isEmpty(password)) { 
                userDetails.put("Password", password);
                updateOk = true;
            }

            if (forceChange || userDetails.length() > 0) {
                updateOk = true;
                // Only queues the update; the server result is not awaited before the Saved
                // message.
                mCloudUploader.updateUserDetailsAsync(userDetails);
            }
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            final boolean updateOkFinal = updateOk;
            // Runs on the handler's looper, so it can call actualCloseProgress directly instead of
            // going through closeProgress.
            mMainThreadHandler.postDelayed(new Runnable() { public void run() {
                actualCloseProgress();
                if (updateOkFinal) {
                    PopupMessageDialogFragment.showAutoDisappearingMessage((AppCompatActivity)getContext(), "main/done", "Saved");
                }
            }}, 100);
        } catch  (Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Save handler for EDIT_USER_DETAILS. Phone and mail are validated only when non-empty, and
     * the first failed check shows an error without sending anything. Otherwise a worker thread
     * normalizes the phone and tries to change mail, then phone, on the server. On the main thread
     * it reports the first conflict or hands names and password to performChangeUserDetails. The
     * mail change is attempted even when the phone change later reports a conflict.
     */
    void afterChangeUserDetails(final String mail, final String firstName, final String lastName, final String password, final String phone, final String countryCode) { 
        if (!TextUtils.isEmpty(phone) && !isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Something isn’t quite right with the number you entered. Please try again."); 
        } else if (!TextUtils.isEmpty(mail) && !isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc."); 
        } else {
            showProgress();
            new Thread(new Runnable() { public void run() {
                try {
                    // An empty phone stays empty and counts as unchanged below; only a non-empty
                    // number is normalized with the selected country code.
                    String formattedPhone = "";
                    if (phone.length() > 0)
                        formattedPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);

                    // An empty mail, or one equal to mMail ignoring case, counts as OK with no
                    // server call.
                    final CloudUploader.ChangeMailResult changeMailOk = mail.length() == 0 || mail.equalsIgnoreCase(mMail) ? CloudUploader.ChangeMailResult.OK : mCloudUploader.tryChangeUserMail(mail); 
                    // The same rule applies to the phone, compared with the stored number after
                    // normalization.
                    final CloudUploader.ChangePhoneResult changePhoneOk = formattedPhone.length() == 0 || formattedPhone.equalsIgnoreCase(mCloudUploader.getUserPhone()) ? CloudUploader.ChangePhoneResult.OK : mCloudUploader.tryChangeUserPhone(formattedPhone);
                    mMainThreadHandler.post(new Runnable() { public void run() {
                        closeProgress();
                        if (changeMailOk != CloudUploader.ChangeMailResult.OK) {
                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address."); 
                        } else if (changePhoneOk != CloudUploader.ChangePhoneResult.OK) {
                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "The phone number you provided is already registered. If it's your account you can try to log in with this number."); 
                        } else {
                            performChangeUserDetails(firstName, lastName, password, false);
                        }
                    }});
                } catch (Exception e) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                }
            }} ).start();
        }
    }

    /**
     * Finishes a phone-based signup. With no mail it sends first and last name and shows
     * AFTER_SIGNUP. With a mail it first calls changeUserMail; on success the callback records the
     * mail and re-enters with null to take the first branch. A failed mail change goes through
     * changeUserMail's own error handling and the names are not sent.
     */
    void afterFillUserDetailsWithPhone(final String mail, final String firstName, final String lastName) {
        try {
            if (mail == null || mail.length() == 0) {
                JSONObject userDetails = new JSONObject();
                userDetails.put("FirstName", firstName);
                userDetails.put("LastName", lastName);
                mCloudUploader.updateUserDetailsAsync(userDetails);
                changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
            } else {
                changeUserMail((FragmentActivity)getContext(), mCloudUploader, mail, new Runnable() { public void run() {
                    mMail = mail;
                    afterFillUserDetailsWithPhone(null, firstName, lastName);
                }}, null);
            }
        } catch  (Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Finishes a mail-based signup from USER_DETAILS. Names and password go to
     * updateUserDetailsAsync unvalidated, and AFTER_SIGNUP is shown without waiting for the
     * server.
     */
    void afterFillUserDetails(String mail, String firstName, String lastName, String password) {
        try {
            JSONObject userDetails = new JSONObject();
            userDetails.put("FirstName", firstName);
            userDetails.put("LastName", lastName);
            userDetails.put("Password", password);
            mCloudUploader.updateUserDetailsAsync(userDetails);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        } catch  (Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Used when the mail is registered without a password or is tied to Facebook (see
     * gotMailAddress). Posting makes it callable from any thread. The secondary button calls
     * doResetPassword with hadPassword false, which leads to AFTER_GENERATE_PASSWORD.
     */
    void showNoPasswordPopup(final String mail) { 
        EventLogger.logEvent("ACCOUNT_EMAIL_EXIST_NO_PASSWORD");
        mMainThreadHandler.post(new Runnable() { public void run() {
            PopupMessageDialogFragment.show(mFragmentManager, "NoPassword", "main/cloud_backup", "Join Dordanor", 
                    "Your email is associated with Dordanor on another device.<br><br>Please open the app on that other device to join Dordanor and continue.", "OK. Got it.", "I can’t access my other device", null, new View.OnClickListener() { public void onClick(View v) { doResetPassword(mail, false); }}); 
        }} );
    }

    /**
     * First step of phone login. After validation a worker thread asks the server for an OTP and
     * stores the normalized number, or null when no account matches. With a number the view moves
     * to GIVE_OTP. Without one, the bundle login is skipped through skipBundleLogin and other
     * screens show a not-found error.
     */
    void loginWithPhone(final String phone, final String countryCode) {
        if (!isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Something isn’t quite right with the number you entered. Please try again.");
        } else {
            showProgress();
            new Thread(new Runnable() { public void run() {
                try {
                    EventLogger.logEvent("ACCOUNT_REQUEST_OTP", "Country", countryCode);
                    // mPhone is written here on the worker thread and read on the main thread
                    // inside the posted runnable below.
                    mPhone = mCloudUploader.requestOTP(phone, countryCode);
                    mMainThreadHandler.post(new Runnable() { public void run() {
                        closeProgress();
                        if (mPhone != null) {
                            changeState(States.GIVE_OTP, TransitionAnim.FADE);
                        } else if (mCurState == States.BUNDLE_LOGIN) {
                            skipBundleLogin();
                        } else {
                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "We looked everywhere and couldn't find any accounts associated with this phone number. Please double check the number or maybe you used another method to sign up like your email or Facebook account? Try that.");
                        }
                    }});
                } catch (Exception e) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                }
            }} ).start();
        }
    }

    /**
     * Phone step of signup: the normalized number is tried as the current account's phone. OK lets
     * a logged-in user finish through completeSignupAfterPay, otherwise the benefits screen
     * follows. PHONE_EXISTS means another account owns the number, so an OTP is requested and
     * GIVE_OTP lets the user log in to that account.
     */
    void gotPhoneNumber(final String phone, final String countryCode) {
        if (!isValidPhone(phone)) {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Something isn’t quite right with the number you entered. Please try again.");
        } else {
            showProgress();
            new Thread(new Runnable() { public void run() {
                try {
                    mPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);
                    CloudUploader.ChangePhoneResult changeOk = mCloudUploader.tryChangeUserPhone(mPhone);
                    if (changeOk == CloudUploader.ChangePhoneResult.OK) {
                        mMainThreadHandler.post(new Runnable() { public void run() {
                            closeProgress();
                            if (CloudUploader.isLoggedIn()) {
                                completeSignupAfterPay();
                            } else {
                                changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                            }
                        }});
                    } else if (changeOk == CloudUploader.ChangePhoneResult.PHONE_EXISTS) {
                        // The OTP login then uses mPhone, which already holds the normalized
                        // number from above; the return value of this call is not kept.
                        mCloudUploader.requestOTP(phone, countryCode);
                        mMainThreadHandler.post(new Runnable() { public void run() {
                            closeProgress();
                            changeState(States.GIVE_OTP, TransitionAnim.FADE);
                        }});
                    }
                } catch (Exception e) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                }
            }} ).start();
        }
    }

    /**
     * First step of mail login. The mail must be valid. If it equals the stored user mail, the
     * account-expired popup appears and its main button opens SHOW_BENEFITS. Otherwise the mail is
     * kept in mMail, which GIVE_PASSWORD shows, and a worker thread asks whether an account
     * exists: yes leads to the password screen, no to a not-found error.
     */
    void loginWithMail(final String mail) {
        if (!isValidEmail(mail)) { 
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
        } else if (CloudUploader.getUserMail().equalsIgnoreCase(mail)) {
            // Uses the activity's fragment manager directly; the upgrade button pushes the
            // benefits screen.
            PopupMessageDialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "AccountExpired", "main/cloud_backup", "Activate your account", "Your account has expired. You would need to upgrade to an account in order to continue.", "Upgrade & activate account", "No thanks, maybe later", new View.OnClickListener() { public void onClick(View v) { changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN); }});
        } else {
            mMail = mail;
            showProgress();
            new Thread(new Runnable() { public void run() {
                try {
                    final boolean mailExists = mCloudUploader.checkEmailExists(mail);
                    mMainThreadHandler.post(new Runnable() { public void run() {
                        closeProgress();
                        if (mailExists) {
                            changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                        } else {
                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "We looked everywhere and couldn't find any accounts associated with this email. Please double check the address or maybe you used another method to sign up like your phone number or Facebook account? Try that.");
                        }
                    }});
                } catch (Exception e) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                }
            }} ).start();
        }
    }

    /**
     * Mail step of signup: tryChangeUserMail tries to attach mMail to the current account. OK
     * continues as in gotPhoneNumber. MAIL_EXISTS_WITH_PASSWORD switches to the password screen so
     * the user can log in to that account. MAIL_EXISTS_NO_PASSWORD and MAIL_ASSOCIATED_WITH_FB
     * both show the no-password popup.
     */
    void gotMailAddress(final String mail) {
        if (!isValidEmail(mail)) { 
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
        } else {
            mMail = mail;
            showProgress();
            new Thread(new Runnable() { public void run() {
                try {
                    final CloudUploader.ChangeMailResult changeOk = mCloudUploader.tryChangeUserMail(mMail);
                    mMainThreadHandler.post(new Runnable() { public void run() {
                        closeProgress();
                        if (changeOk == CloudUploader.ChangeMailResult.OK) {
                            if (CloudUploader.isLoggedIn()) {
                                completeSignupAfterPay();
                            } else {
                                changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                            }
                        } else if (changeOk == CloudUploader.ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD) {
                            changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                        } else if (changeOk == CloudUploader.ChangeMailResult.MAIL_EXISTS_NO_PASSWORD) {
                            showNoPasswordPopup(mail);
                        } else if (changeOk == CloudUploader.ChangeMailResult.MAIL_ASSOCIATED_WITH_FB) {
                            showNoPasswordPopup(mail);
                        }
                    }});
                } catch (Exception e) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                }
            }} ).start();
        }
    }

    
    /**
     * Always posts, even from the main thread, so it can be called from worker threads; the
     * overlay appears on a later pass of the looper, not during this call.
     */
    public void showProgress() {
        mMainThreadHandler.post(new Runnable() { public void run() {
            LoadingFragment.showLoading(mFragmentManager);
        }});
    }

    /**
     * Closes at once when called on the handler's looper and posts otherwise, so callers on any
     * thread can use it.
     */
    public void closeProgress() {
        if (mMainThreadHandler.getLooper() == Looper.myLooper()) {
            actualCloseProgress();
        } else {
            mMainThreadHandler.post(new Runnable() { public void run() {
                actualCloseProgress();
            }});
        }
    }
    /**
     * Does the dismissal; it must run on the main thread.
     */
    private void actualCloseProgress() {
        LoadingFragment.closeLoading(mFragmentManager);
    }

    
    /**
     * Clears pending credentials and then logs out on a worker thread. The thread polls every 100
     * ms until refreshUserStats finishes. Back on the main thread it recounts stats, clears mMail
     * and shows the login screen.
     */
    void doLogout() {
        showProgress();
        clearPendingLogin();
        new Thread(new Runnable() { public void run() {
            try {
                // if we are now refreshing stats, wait
                while (mRefreshingStats) {
                    Thread.sleep(100);
                }

                mCloudUploader.logout();
                mMainThreadHandler.post(new Runnable() { public void run() {
                    closeProgress();
                    // The recount starts before the state moves to LOGIN, and its callback
                    // rebuilds the screen only while SHOW_ACCOUNT is current, so here it only
                    // refreshes mUserStats.
                    refreshUserStats();
                    mMail = "";
                    changeState(States.LOGIN, TransitionAnim.FADE);
                }});
            } catch (Exception e) {
                closeProgress();
                Log.d("jdoe", e.toString());
            }
        }} ).start();
    } 

    /**
     * Starts the Facebook login; results arrive in the callback registered by initFBCallbacks.
     * Logging out of the SDK first makes the login start fresh with the public_profile read
     * permission. The overlay shown here is closed by the success and cancel paths of that
     * callback.
     */
    void doLoginFB() {
        showProgress();
        EventLogger.logEvent("LOGIN_FACEBOOK");

        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity)getContext(), Arrays.asList("public_profile"));
    }

    /**
     * Clears the previous Google session before launching the sign-in intent. The result returns
     * through onActivityResult with INTENT_RESULT_GOOGLE_SIGN_IN, and the context must be a
     * BaseActivity.
     */
    void doLoginGoogle() {
        EventLogger.logEvent("LOGIN_GOOGLE");

        mGoogleApiClient.signOut();
        Intent signInIntent = mGoogleApiClient.getSignInIntent();
        ((BaseActivity)getContext()).startActivityForResult(signInIntent, INTENT_RESULT_GOOGLE_SIGN_IN);
    }

    /**
     * Handles the LOGIN_ERROR_NO_CLOUD result. The photo count is read from loginLog
     * (User.RealExtractedCount, 0 when absent) to choose the text: more than 5 photos gives a
     * localized message with the count. Example: 6 photos gives the count message, 5 gives the
     * general one. If the user agrees, every credential is saved as pending, the origin becomes
     * LOGIN and the benefits screen opens; afterPurchaseOk later repeats the login with these
     * values.
     */
    void doLoginNoCloud(final String mail, final String password, final String fbBusinessToken, final String googleToken, final String phoneNumber, final String otp, final JSONObject loginLog) {
        EventLogger.logEvent("ACCOUNT_LOCKED");
        int photoCount = 0;
        try {
            if (loginLog != null) {
                JSONObject user = loginLog.optJSONObject("User");
                if (user != null) {
                    photoCount = user.optInt("RealExtractedCount", 0);
                }
            }
        } catch(Exception e) {
        }
        String text = "";
        // A parse problem or missing data leaves photoCount at 0 and picks the general text.
        if (photoCount > 5) {
            EventLogger.logEvent("ACCOUNT_LOCKED_SHOW_REACTIVATE", "PhotosCount", photoCount);
            text = StringsLocalizer.localize("Want to access your %d photos? Please activate your Dordanor account.", photoCount);
        } else {
            text = "Looks like you had a Dordanor account in the past, but it's no longer active. Please join Dordanor to access your photos and to enjoy all the extra perks.";
        }
        final String _text = text;
        mMainThreadHandler.post(new Runnable() { public void run() {
            // The pending fields are stored only when the user taps the activate button;
            // dismissing the popup leaves no pending login.
            PopupMessageDialogFragment.show(mFragmentManager, "ActivateAccount", "main/cloud_backup", "Activate your account", _text, "Activate my account", "No thanks, maybe later", new View.OnClickListener() { public void onClick(View v) { 
                mPendingLoginMail = mail;
                mPendingLoginPassword = password;
                mPendingFBToken = fbBusinessToken;
                mPendingGoogleToken = googleToken;
                mPendingLoginPhone = phoneNumber;
                mPendingLoginOTP = otp;
                mOrigin = "LOGIN";
                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
            }}); 
        }} );
    }

    // handle actual login from the login form or FB
    void doLogin(final String mail, final String password, final String fbBusinessToken, final String googleToken, final String phoneNumber, final String otp, final String subscriptionPurchaseInfo) {
        // Usually one credential set is non-null: mail and password, a Facebook or Google token,
        // or phone and OTP, with the purchase info attached when known. The overlay is shown and
        // the keyboard hidden before the worker thread calls tryLogin; the result is handled on
        // the main thread.
        showProgress();
        // Needs mCurView to be non-null, so doLogin only works once a screen has been shown.
        mCurView.clearFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        EventLogger.logEvent("ACCOUNT_LOGIN_ATTEMPT");
        new Thread(new Runnable() { public void run() {
            try {
                // Filled by tryLogin and later read by doLoginNoCloud for the photo count.
                JSONObject loginLog = new JSONObject();
                final CloudUploader.LoginResult loginOk = mCloudUploader.tryLogin(mail, password, fbBusinessToken, googleToken, phoneNumber, otp, subscriptionPurchaseInfo, loginLog);
                mMainThreadHandler.post(new Runnable() { public void run() {
                    closeProgress();
                    if (loginOk == CloudUploader.LoginResult.LOGIN_OK) {
                        // In the bundle flow, success closes the ACCOUNT dialog and hands control
                        // to the listener instead of showing the profile.
                        if (mBundleLoginListener != null) {
                            final DialogFragment frag = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
                            frag.dismiss();
                            mBundleLoginListener.afterLogin();
                        } else {
                            // The profile is shown first; the stats refresh then rebuilds it once
                            // the counts are ready.
                            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                            refreshUserStats();
                        }
                    } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_BAD_PASSWORD) {
                        EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_PASSWORD");
                        PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Incorrect password");
                    } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_BAD_OTP) {
                        EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_OTP");
                        PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "This doesn’t match the code we just sent you. Please re-check the code in your messages app.");
                    } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                        // The original credentials and the login log are passed on so the login
                        // can be repeated after a purchase.
                        doLoginNoCloud(mail, password, fbBusinessToken, googleToken, phoneNumber, otp, loginLog);
                    } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_BLOCKED) {
                        EventLogger.logEvent("ACCOUNT_LOGIN_BLOCKED");
                        PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "User locked. Too many failed login attempts. Please contact Dordanor support");
                    }
                }});
            } catch (Exception e1) {
                closeProgress();
                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e1.getLocalizedMessage());
            }
        }} ).start();
    }

    /**
     * Confirms before doLogout. When getUploadStatus has a null or absent BytesLeft, no backup is
     * pending and the plain warning with logout as the main button is shown. Otherwise the
     * unfinished-backup warning is shown, where the main button only closes the popup and logout
     * is the secondary button.
     */
    void logout() {
        JSONObject uploadStatus = mCloudUploader.getUploadStatus();
        View.OnClickListener listener = new View.OnClickListener() { public void onClick(View v) { doLogout(); }};
        if (uploadStatus.isNull("BytesLeft")) {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", "main/log_out", "Log out?", "If you log out all Dordanor photos on your device will be cleared.<br><br><b>But don’t worry:</b> your photos are secure. You’ll be able to restore them next time you log in to Dordanor.", "OK, log me out", "Close", listener); 
        } else {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", "main/log_out", "Log out?", "Backup is still in progress. If you log out now you may lose all your Dordanor photos for good.<br><br>Since logging out clears all Dordanor photos from your device, we recommend waiting until backup is complete.", "Wait until backup is complete", "Log me out anyway", null, listener); 
        }
    }

    /**
     * Sends a password mail for a valid address on a worker thread. hadPassword only picks the
     * confirmation screen: true from the forgot-password screen gives AFTER_RESET_PASSWORD, false
     * from the no-password popup gives AFTER_GENERATE_PASSWORD. Both continue to GIVE_PASSWORD.
     */
    void doResetPassword(final String mail, final boolean hadPassword) {
        if (!isValidEmail(mail)) {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
        } else {
            showProgress();
            new Thread(new Runnable() { public void run() {
                try {
                    mCloudUploader.resetPassword(mail);
                    mMainThreadHandler.post(new Runnable() { public void run() {
                        closeProgress();
                        if (hadPassword) {
                            changeState(States.AFTER_RESET_PASSWORD, TransitionAnim.PUSH_IN);
                        } else {
                            changeState(States.AFTER_GENERATE_PASSWORD, TransitionAnim.PUSH_IN);
                        }
                    }});
                } catch (Exception e) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                }
            }} ).start();
        }
    }

    // Finishes the signup flow once the user has an account
    void completeSignupAfterPay() {
        // On-board mode closes the tutorial and mini apps just dismiss the account dialog; only
        // the full app continues the signup. There a Facebook token is stored as user details and
        // a Google token is registered, each with the saved photo, and both end on AFTER_SIGNUP.
        // With no token, a stored mail or phone asks for names in USER_DETAILS, and with neither
        // the SIGNUP method picker is shown.
        if (mOnBoardMode) {
            // In on-board mode the context must be a BaseMainActivity.
            BaseMainActivity main = (BaseMainActivity)getContext();
            main.closeTutorial();
        } else if (Application.get().isMiniApp()) {
            // just close the dialog
            DialogFragment frag = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
            if (frag != null) {
                frag.dismiss();
            }
        } else {
            // user logged in with FB: register the token and finish signup
            if (mFBToken != null) {
                JSONObject userDetails = new JSONObject();
                try {
                    userDetails.put("FBBusinessToken", mFBToken);
                } catch (Exception e) {}
                if (mFBPhoto != null) {
                    mCloudUploader.setUserPhoto(mFBPhoto);
                }
                mCloudUploader.updateUserDetailsAsync(userDetails);
                changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
            } else if (mGoogleToken != null) {
                if (mFBPhoto != null) {
                    mCloudUploader.setUserPhoto(mFBPhoto);
                }
                mCloudUploader.registerGoogleToken(mGoogleToken);
                changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
            } else if (CloudUploader.getUserMail().length() > 0) {
                changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
            } else if (mCloudUploader.getUserPhone().length() > 0) {
                changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
            } else {
                changeState(States.SIGNUP, TransitionAnim.PUSH_IN);
            }
        }
    }
    /**
     * Runs after a purchase succeeds or is restored. If doLoginNoCloud saved credentials, the
     * login is repeated with the purchase info, preferring mail and password, then the Facebook
     * token, the Google token, and phone with OTP. Otherwise the plan is updated directly, using a
     * minimal JSON with only the upper-cased last SKU when no info is given. Example: SKU
     * app.onetime with null info gives { "productId" : "APP.ONETIME" }.
     */
    void afterPurchaseOk(String subscriptionPurchaseInfo) {
        if (mPendingLoginMail != null && mPendingLoginPassword != null) {
            doLogin(mPendingLoginMail, mPendingLoginPassword, null , null, null, null, subscriptionPurchaseInfo);
        
        } else if (mPendingFBToken != null) {
            doLogin(mPendingLoginMail, null, mPendingFBToken , null, null, null, subscriptionPurchaseInfo);

        } else if (mPendingGoogleToken != null) {
            doLogin(mPendingLoginMail, null, null, mPendingGoogleToken, null, null, subscriptionPurchaseInfo);

        } else if (mPendingLoginPhone != null && mPendingLoginOTP != null) {
            doLogin(null, null, null , null, mPendingLoginPhone, mPendingLoginOTP, subscriptionPurchaseInfo);

        } else {
            // Computed before updateUserPlan is called, so it reflects the user's state before the
            // purchase is recorded.
            boolean isTempExpired = CloudUploader.isLoggedIn() && CloudUploader.isExpired();
            boolean isOnetimeAfterMonthly = false;
            if (mLastPurchaseSKU == null) {
                mLastPurchaseSKU = "UNKNOWN";
            }

            final String purchaseInfoToUse = subscriptionPurchaseInfo == null ? "{ \"productId\" : \"" + mLastPurchaseSKU.toUpperCase() + "\" }" : subscriptionPurchaseInfo;
            // A one-time SKU bought by a logged-in user who is not expired leads to the popup
            // asking them to cancel the recurring subscription.
            isOnetimeAfterMonthly = CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && mLastPurchaseSKU.toUpperCase().contains("ONETIME") ? true : false;
            mCloudUploader.updateUserPlan(purchaseInfoToUse);
            if (isTempExpired) {
                // unexpire user
                changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
            } else if (isOnetimeAfterMonthly) {
                PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", Application.get().getAssetsProvider().getMainAppIcon(), "Here’s what to do next", "Please cancel your recurring subscription (to avoid having multiple plans).<br>Simply go to your subscription management section and cancel your recurring subscription. This will leave you with a single (One-Time) active plan.", "Manage your subscriptions", "Close", new View.OnClickListener() { public void onClick(View v) { 
                    Utils.goToManageSubscription(getContext());
                }});
                // The profile is shown after 1 s, and if it is still current at 5 s it is rebuilt
                // once more so it reads the plan state again.
                mMainThreadHandler.postDelayed(new Runnable() { public void run() { changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE); }}, 1000);
                mMainThreadHandler.postDelayed(new Runnable() { public void run() { if (mCurState == States.SHOW_ACCOUNT) changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE); }}, 5000);
            } else { 
                // Any other purchase, such as a first purchase by a logged-out user, continues the
                // signup flow.
                completeSignupAfterPay();
            }
        }
    }


    /**
     * Purchases need the billing service, so this is false until onServiceConnected and after a
     * disconnect.
     */
    public boolean canBuy() {
        return mService != null;
    }

    // actual purchase process - communicates with Google to initiate the BP process
    @Override public void doBuy(final String subscriptionSKU) {
        try {
            // The purchase waits for the GDPR form. The form's callback calls doBuy again with the
            // same SKU, which goes ahead once no form is needed.
            if (GDPRForms.needToShowGDPRForm()) {
                GDPRForms.showGDPRForm((BaseActivity) getContext(), true, new Runnable() { public void run() { doBuy(subscriptionSKU); }});
                return;
            }
            // Stored purchase info is replayed through afterPurchaseOk without opening the store.
            if (mSubscriptionPurchaseInfo != null) {
                EventLogger.logEvent("SUBSCRIBE_RESTORE_PURCHASE", "Origin", mOrigin);
                afterPurchaseOk(mSubscriptionPurchaseInfo);
            } else {
                EventLogger.logEvent("SUBSCRIPTION_START_PURCHASE", "Origin", mOrigin, "ProductSKU", subscriptionSKU);
                // The on-board origin also logs an extra app event and a Facebook app event before
                // the purchase starts.
                if (mOrigin.equals("ONBOARD")) {
                    EventLogger.logEvent("DORDANOR_POWER_EVENT");
                    if (EventLogger.getFBLogger() != null) {
                        EventLogger.getFBLogger().logEvent("fb_mobile_add_to_wishlist");
                    }
                }
                // SKUs containing ONETIME in any case are bought as in-app items, others as
                // subscriptions; onActivityResult uses the same test to decide on consumption.
                boolean isOnetime = subscriptionSKU.toUpperCase().contains("ONETIME");
                Bundle buyIntentBundle = mService.getBuyIntent(3, getContext().getPackageName(),
                        subscriptionSKU, isOnetime ?  "inapp" : "subs", "jdoe");

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // Recorded before the store UI opens, so onActivityResult and checkExistingInapps
                // know which SKU the result belongs to.
                mLastPurchaseSKU = subscriptionSKU;
                ((Activity)getContext()).startIntentSenderForResult(pendingIntent.getIntentSender(),
                        PURCHASE_REQ_CODE, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (Exception e)  {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
        }
    }

    /**
     * Opens this app's store page through a market URI built from the package name. If no activity
     * can handle it, the exception is only logged. doAction uses it for DO_UNSUBSCRIBE.
     */
    public static void goToPlayStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Offers the one-time plan at its store price and does nothing until reloadProduct has loaded
     * mOnetimeProduct. The price is price_amount_micros divided by 1,000,000, formatted in the
     * default locale with the currency from price_currency_code, and any parse error leaves a
     * dash. Example: 9990000 micros in USD under an English US locale gives $9.99. The button buys
     * the one-time SKU for the current origin.
     */
    void startSwitchToOnetime() {
        EventLogger.logEvent("SUBSCRIBE_START_SWITCH_TO_ONETIME");
        if (mOnetimeProduct == null) {
            return;
        }
        String priceString = NataliTaliMemo.safeString(StringsLocalizer.localize("Switch to One-Time for {PRICE}")); 
        String priceText = "-";
        try {
            double price = Double.parseDouble(mOnetimeProduct.getString("price_amount_micros")) / 1000000;
            Currency currency = Currency.getInstance(mOnetimeProduct.getString("price_currency_code"));
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            numberFormat.setCurrency(currency);
            priceText = numberFormat.format(price);
        } catch (Exception e) {}
        // The formatted price is converted with toLocalDigitis before it replaces {PRICE} in the
        // localized button text.
        priceString = priceString.replace("{PRICE}", StringsLocalizer.toLocalDigitis(priceText));
        String message = StringsLocalizer.localize(Application.get().getAssetsProvider().getSwitchToOneTimeString()) + "<brs>" + PurchaseDialog.fixOnetimeLength("This plan is <b>valid for 5 years</b>, and supports up to <b>20k photos</b>."); 
        // Rewrites <bs> and </bs> markers in the message to plain <b> and </b> tags.
        message = message.replace("<bs>", "<b>").replace("</bs>", "</b>");
        PopupMessageDialogFragment.show(mFragmentManager, "DIALOG", Application.get().getAssetsProvider().getMainAppIcon(), "One-time", message, priceString, "Close", new View.OnClickListener() { public void onClick(View v) { 
            // The SKU is resolved again at tap time, so it follows the origin current at that
            // moment.
            String onetimeSKU = Application.get().onetimeProductSKU(mOrigin, mOnBoardMode);
            doBuy(onetimeSKU);
        }});
    }

    /**
     * Ends the bundle login without an account: it dismisses the ACCOUNT dialog, which must exist,
     * and tells the listener, if set, that login was cancelled.
     */
    private void skipBundleLogin() {
        EventLogger.logEvent("BUNDLE_LOGIN_SKIP");
        final DialogFragment frag = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
        frag.dismiss();
        if (mBundleLoginListener != null) {
            mBundleLoginListener.afterCancel();
        }
    }

    // handle button actions in various screens
    @Override public void doAction(final String tag) {
        // Tags come from memo buttons and fields and from toolbar buttons. The checks are separate
        // if statements, not else-if, so each tag is compared against every one of them. Several
        // checks require !mDoingAnim, so a tap during a transition is dropped. Field values are
        // read from mCurView as arguments, before any handler changes the state.
        Log.d("jdoe", "action:" + tag);
        // SAVE only applies in EDIT_USER_DETAILS; the toolbar's done button sends it.
        if (tag.equalsIgnoreCase("SAVE") && mCurState == States.EDIT_USER_DETAILS) {
            afterChangeUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"), mCurView.getTextFromTextField("PHONE"), mCurView.getSelectedCountryCode());
        } if (tag.equalsIgnoreCase("DO_UNSUBSCRIBE")) {
            goToPlayStore(getContext());
        } if (tag.equalsIgnoreCase("DO_ONBOARD_LOGIN")) {
            ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "login");
            EventLogger.logEvent("ONBOARD_LOGIN");
        } if (tag.equalsIgnoreCase("CLOSE_BUNDLE_LOGIN")) {
            skipBundleLogin();
        } if (tag.equalsIgnoreCase("DO_ONBOARD_SKIP")) {
            ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "onboardpurchaseskip");
        } if (tag.equalsIgnoreCase("DO_SETTINGS") && !mDoingAnim) {
            changeState(States.SETTINGS, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("DO_UPGRADE")) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("TERMS")) {
            showTerms((FragmentActivity)getContext());
        } if (tag.equalsIgnoreCase("DO_SWITCH_ONETIME")) {
            startSwitchToOnetime();
        } if (tag.equalsIgnoreCase("SIGNUP_PHONE")) {
            // The country code comes from the selector of the phone field in the current memo.
            gotPhoneNumber(mCurView.getTextFromTextField("SIGNUP_PHONE"), mCurView.getSelectedCountryCode());
        } if (tag.equalsIgnoreCase("LOGIN_PHONE")) {
            loginWithPhone(mCurView.getTextFromTextField("LOGIN_PHONE"), mCurView.getSelectedCountryCode());
        } if (tag.equalsIgnoreCase("LOGIN_MAIL")) {
            loginWithMail(mCurView.getTextFromTextField("LOGIN_MAIL"));
        } if (tag.equalsIgnoreCase("SIGNUP_MAIL")) {
            gotMailAddress(mCurView.getTextFromTextField("SIGNUP_MAIL"));
        } if (tag.equalsIgnoreCase("DO_FORGOT_PASSWORD")) {
            changeState(States.FORGOT_PASSWORD, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("DO_SEND_PASSWORD")) {
            // hadPassword is true because this path starts from the forgot link on the password
            // screen.
            doResetPassword(mCurView.getTextFromTextField("MAIL"), true);
        } if (tag.equalsIgnoreCase("RESET_PASSWORD_CONTINUE")) {
                changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
        } if (tag.equalsIgnoreCase("GO_SHOW_ACCOUNT")) {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);  
        } if (tag.equalsIgnoreCase("GO_LOGIN") && !mDoingAnim) {
            changeState(States.LOGIN, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("SUBSCRIBE_BANNER")) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("DO_VIEW_SUBSCRIPTION") && !mDoingAnim) {
            changeState(States.UNSUBSCRIBE, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("DO_LOGIN")) {
            // Password login; on GIVE_PASSWORD the MAIL field shows mMail and is not editable.
            doLogin(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("PASSWORD"), null, null, null, null,  mSubscriptionPurchaseInfo);
        } if (tag.equalsIgnoreCase("LOGIN_OTP")) {
            // OTP login uses the number stored by loginWithPhone or gotPhoneNumber, not a text
            // field.
            doLogin(null, null, null, null, mPhone, mCurView.getTextFromTextField("LOGIN_OTP"),  mSubscriptionPurchaseInfo);
        } if (tag.equalsIgnoreCase("LOGIN_FB")) {
            doLoginFB();
        } if (tag.equalsIgnoreCase("LOGIN_GOOGLE")) {
            doLoginGoogle();
        } if (tag.equalsIgnoreCase("DO_SUBSCRIBE")) {
            // from sign up screen - for new account
            afterFillUserDetails(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"), mCurView.getTextFromTextField("PASSWORD"));
        } if (tag.equalsIgnoreCase("DO_SUBSCRIBE_PHONE")) {
            // from sign up screen - for new account
            afterFillUserDetailsWithPhone(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("FIRST_NAME"), mCurView.getTextFromTextField("LAST_NAME"));
        } if (tag.equalsIgnoreCase("DO_LOG_OUT")) {
            logout();
        } if (tag.equalsIgnoreCase("DO_EDIT_PROFILE") && !mDoingAnim) {
            changeState(States.EDIT_USER_DETAILS, TransitionAnim.PUSH_IN);
        } if (tag.equalsIgnoreCase("DO_BENEFITS_SKIP")) {
            // Requires the ACCOUNT dialog to exist.
            DialogFragment frag = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
            frag.dismiss();
        } if (tag.equalsIgnoreCase("NO_OTP")) {
            // Goes back from GIVE_OTP to the login screen the user came from.
            onBack();
        }

        // On the profile every tag, including ones already handled above, is also passed to
        // UserProfile.doAction with the current memo.
        if (mCurState == States.SHOW_ACCOUNT) {
            UserProfile.doAction((AppCompatActivity)getContext(), tag, mCurView, mCloudUploader);   
        }
    }

    // Builds the top bar (back/close button, title and optional right button) for the given state
    private Toolbar generateToolbar(States curState) {
        // The toolbar returned here is new for each call and is not attached; changeState adds it
        // to this layout.
        Context context = getContext();

        Toolbar bar = new Toolbar(context);
        // Decides whether the left button closes the whole dialog. It is true on confirmation and
        // signup screens, the profile, the bundle login and every state in on-board mode. The
        // result is also stored in mBackIsClose for onBackButton.
        boolean backIsClose = curState == States.AFTER_RESET_PASSWORD || curState == States.AFTER_GENERATE_PASSWORD || curState == States.SIGNUP || curState == States.AFTER_SIGNUP || mOnBoardMode || curState == States.SHOW_ACCOUNT || (curState == States.BUNDLE_LOGIN);
        // Benefits close the dialog unless they were opened from the tab or inside the bundle
        // flow.
        if (curState == States.SHOW_BENEFITS && !mOrigin.equalsIgnoreCase("TAB") && mBundleLoginListener == null) {
            backIsClose = true;
        }
        // Settings close the dialog when settings were the entry point.
        if (curState == States.SETTINGS && mOrigin.equalsIgnoreCase("SETTINGS")) {
            backIsClose = true;
        }
        mBackIsClose = backIsClose;
        // Settings keep the back icon even when the button closes the dialog. Example: origin
        // SETTINGS in state SETTINGS gives a back arrow that dismisses.
        String backButtonIcon = backIsClose && curState != States.SETTINGS ? "navigation/close" : "navigation/back";
        DrawableView leftBtn = new DrawableView(getContext());
        // The icon is white on the benefits screen, whose toolbar is made transparent below.
        leftBtn.setDrawable(IconFactory.getIconDrawable(backButtonIcon, curState == States.SHOW_BENEFITS ? Color.WHITE : StyleGuide.COLOR.TITLE, 1));
        int padding = UIUtils.dpToPxi(4, getContext());
        leftBtn.setPadding(padding, padding, padding, padding);
        bar.setLeftView(leftBtn);

        String title = null;
        int titleColor = StyleGuide.COLOR.TITLE;
        if (curState == States.SETTINGS) {
            title = "Settings";
            titleColor = StyleGuide.COLOR.PRIMARY;
        } else if (curState == States.SHOW_BENEFITS) {
            // Benefits use circled icons drawn inside a translucent black circle.
            leftBtn.setDrawable(IconFactory.getIconDrawable(mBackIsClose ? "navigation/close_circle" : "navigation/back_circle", Color.WHITE, 1));
            leftBtn.addCircleAround(StyleGuide.COLOR.BLACK_TRANSPARENT);
            // An empty but non-null title skips the logo fallback below and gives an empty title
            // view.
            title = "";
        } else if (curState == States.EDIT_USER_DETAILS) {
            DrawableView rightBtn = DrawableView.createWithIcon(getContext(), "navigation/top_bar/done_stroke", StyleGuide.COLOR.TITLE);
            bar.setRightView(rightBtn);
            rightBtn.setClickable(true);
            rightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The done icon goes through doAction, so SAVE is checked against the state
                    // like any other tag.
                    doAction("SAVE");
                }
                    });
            title = "Your details";
        } else if (curState == States.SHOW_ACCOUNT) {
            Button rightBtn = new Button(getContext());
            rightBtn.setAllCaps(false);
            rightBtn.setBackgroundColor(0);
            rightBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rightBtn.setPadding(0, 0, 0, 0);
            rightBtn.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            bar.setRightView(rightBtn);
            rightBtn.setClickable(true);
            // Active members see Log out; logged-out or expired users see Log in, which pushes the
            // login screen unless a transition is running.
            if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
                rightBtn.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Log out"), "", StyleGuide.COLOR.PRIMARY));
                rightBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
            } else {
                rightBtn.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Log in"), "", StyleGuide.COLOR.PRIMARY));
                rightBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mDoingAnim) {
                            changeState(States.LOGIN, TransitionAnim.PUSH_IN);
                        }
                    }
                });
            }
            title = "Profile";
        } else if (curState == States.BUNDLE_LOGIN) {
            Button rightBtn = new Button(getContext());
            rightBtn.setAllCaps(false);
            rightBtn.setBackgroundColor(0);
            rightBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rightBtn.setPadding(0, 0, 0, 0);
            rightBtn.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
            bar.setRightView(rightBtn);
            rightBtn.setClickable(true);
            rightBtn.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Skip"), "u", StyleGuide.COLOR.TITLE));
            rightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipBundleLogin();
                }
            });
        }

        // Only states without a title branch, such as LOGIN, SIGNUP and the password and OTP
        // screens, show the app logo.
        if (title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(title), "item", titleColor));
            bar.setCenterView(titleView);
        } else {
            DrawableView logoView = new DrawableView(getContext());
            logoView.setDrawable(getContext().getDrawable(R.drawable.app_logo));
            logoView.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            bar.setCenterView(logoView);
        }
        bar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        if (curState == States.SHOW_BENEFITS) {
            bar.setBackgroundColor(Color.TRANSPARENT);
        }
        leftBtn.setClickable(true);
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton();
            }
        });

        // Any origin that starts with ONBOARD collapses the toolbar to zero height; other origins
        // use 56 dp.
        int height = mOrigin.startsWith("ONBOARD") ? 0 : UIUtils.dpToPxi(56, getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bar.setPadding(bar.getPaddingLeft(), 0, bar.getPaddingRight(), 0);
        bar.setLayoutParams(layoutParams);
        bar.setElevation(0);
        bar.setShouldDisplayElevationShadow(true);

        return bar;
    }

    /**
     * Drops every pending credential and both social tokens. It runs on logout and when the login
     * screen is shown, so a later purchase cannot repeat an old login. mFBPhoto is not cleared
     * here.
     */
    void clearPendingLogin() {
        mPendingLoginPhone = null;
        mPendingFBToken = null;
        mPendingGoogleToken = null;
        mPendingLoginMail = null;
        mPendingLoginOTP = null;
        mPendingLoginPassword = null;
        mGoogleToken = null;
        mFBToken = null;
    }

    /**
     * The central screen switch. It builds the toolbar for newState, which also sets mBackIsClose,
     * marks the old view as hiding and sets mCurState. The content is then built: most states from
     * a JSON layout, SETTINGS from UserProfile, SHOW_ACCOUNT from the profile template and
     * mUserStats, and SHOW_BENEFITS as an empty memo that hosts a BenefitsScreen. Finally the new
     * memo and toolbar are added and the old pair removed, at once or after the animation.
     * Exceptions are only printed.
     */
    void changeState(final States newState, TransitionAnim anim) {
        try {
            Log.d("jdoe", String.format("change state to: %s", newState.toString()));
            final Toolbar backBtn = generateToolbar(newState);
            if (mCurView != null) {
                mCurView.setHiding();
            }
            mCurState = newState;

            // Layout JSON for the new screen. It stays empty for SHOW_BENEFITS, whose memo only
            // hosts the BenefitsScreen, and SETTINGS does not use it.
            String transText = "";
            if (newState == States.UNSUBSCRIBE) {
                // The unsubscribe layout comes from BenefitsScreen.
                transText = BenefitsScreen.fillUnsubscribeMode();
            }
            if (newState == States.AFTER_SIGNUP) {
                // The signup type logged for analytics comes from which credential is set, checked
                // in the order Facebook, Google, phone, with MAIL as the default.
                String type = "MAIL";
                if (mFBToken != null) {
                    type = "FACEBOOK";
                } else if (mGoogleToken != null) {
                    type = "GOOGLE";
                } else if (mPhone != null) {
                    type = "PHONE";
                }
                EventLogger.logEvent("SUBSCRIBE_COMPLETE_WITH_ORIGIN", "Origin", mOrigin, "Type", type);

                // Success screen; its Continue button sends GO_SHOW_ACCOUNT, which doAction turns
                // into a fade to the profile.
                transText = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/done\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>Woo-hoo!</h3><br>Thanks for joining Dordanor. You are now an official Photomyner :)\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"GO_SHOW_ACCOUNT\" }] }"; 
            }

            if (newState == States.AFTER_GENERATE_PASSWORD) {
                // Both password-mail confirmations continue with RESET_PASSWORD_CONTINUE, which
                // returns to GIVE_PASSWORD.
                transText = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Activate account\", \"Style\" : \"h3\"}, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"We’ve just emailed you a special signup link. Please open it and follow the instructions there.\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }] }";
            }

            if (newState == States.AFTER_RESET_PASSWORD) {
                transText = "{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>Email sent</h3><br>Check your mailbox\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }] }"; 
            }

            if (newState == States.FORGOT_PASSWORD) {
                // mMail fills the email field, so the reset screen shows the address typed at the
                // login step; DO_SEND_PASSWORD reads it back from the MAIL field.
                transText = String.format("{ \"CenterVertically\" : \"YES\", \"Scroll\" : [{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Reset password\", \"Style\" : \"H5\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Enter your email address and we will send you a new password.\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"TextField\", \"Text\" : \"%s\", \"Placeholder\" : \"Enter your email\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Send me a new password\", \"Tag\" : \"DO_SEND_PASSWORD\"  },] }", mMail);
            }

            if (newState == States.EDIT_USER_DETAILS) {
                // Reloads mMail from CloudUploader so the editor starts from the stored address
                // rather than one typed during login.
                mMail = CloudUploader.getUserMail();
                // The password field is offered only to logged-in users. The %s slots are filled
                // in order with mail, phone, first name and last name.
                String fields = CloudUploader.isLoggedIn() ? "{ \"Type\" : \"TextField\", \"Placeholder\" : \"New password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"SmallSpace\" }," : "";
                transText = String.format("{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" }," +
                        fields + 
                        "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Text\" : \"%s\", \"Tag\" : \"PHONE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"Buttons\" : [{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" } ] },{ \"Type\" : \"SmallSpace\" }] }", mMail, mCloudUploader.getUserPhone(), CloudUploader.getUserFirstName(), CloudUploader.getUserLastName());
            }

            if (newState == States.USER_DETAILS) {
                EventLogger.logEvent("SUBSCRIBE_GIVE_USER_DETAILS", "Origin", mOrigin);
                // Users who signed up by phone get an editable mail field plus name fields and
                // DO_SUBSCRIBE_PHONE. Others see their mail read-only and also set a password,
                // with DO_SUBSCRIBE.
                if (mCloudUploader.getUserPhone().length() > 0) {
                    transText = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"},{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"},{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"ButtonsTable\", \"Buttons\" : [{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" } ] },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Done\", \"Tag\" : \"DO_SUBSCRIBE_PHONE\" },{ \"Type\" : \"BigSpace\" }] }", mMail, CloudUploader.getUserFirstName(), CloudUploader.getUserLastName());
                } else {
                    transText = String.format("{ \"Scroll\" : [ {\"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"},{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"},{ \"Type\" : \"ActionButton\", \"Text\" : \"Subscribe\", \"Tag\" : \"DO_SUBSCRIBE\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\"   },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"First Name\", \"Tag\" : \"FIRST_NAME\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Last Name\", \"Tag\" : \"LAST_NAME\" },{ \"Type\" : \"BigSpace\" }] }", mMail);
                }
            }

            if (newState == States.GIVE_PASSWORD) {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEPASSWORD");
                // The Log in button sends DO_LOGIN and is enabled only when the editors are not
                // empty; the forgot link sends DO_FORGOT_PASSWORD.
                transText = String.format("{  \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Forgot your password?\", \"Style\" : \"u\", \"Color\" : \"TITLE\", \"Tag\" : \"DO_FORGOT_PASSWORD\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"ActionButton\", \"Text\" : \"Log in\", \"Tag\" : \"DO_LOGIN\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\" }] }", mMail);
            }

            if (newState == States.GIVE_OTP) {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEOTP");
                // The placeholders are, in order: the localized sent-to line, the number in
                // mPhone, the localized hint, and the two parts of the retry link, whose NO_OTP
                // tag goes back.
                transText = String.format("{  \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br>%s<br>%s\", \"TextColor\" : \"PRIMARY\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"OTPField\", \"Placeholder\" : \"Code\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_OTP\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s <u>%s</u>\", \"Tag\" : \"NO_OTP\" }] }", StringsLocalizer.localize("A code has been sent to"), mPhone, StringsLocalizer.localize("Check your messages app."), StringsLocalizer.localize("Didn't get the code?"), StringsLocalizer.localize("Try again")); 
            }


            if (newState == States.LOGIN) {
                // Entering the login screen discards signup and pending-login data, so
                // afterPurchaseOk and completeSignupAfterPay start from a clean state.
                mFBToken = mGoogleToken = mFBPhoto = null;
                clearPendingLogin();
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN");
                // Login layout: a phone field (LOGIN_PHONE), an email field prefilled with mMail
                // (LOGIN_MAIL), Facebook and Google buttons, and a SUBSCRIBE_BANNER link to the
                // benefits screen.
                transText = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Choose one of the login options below\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"LOGIN_MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" },{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" } ] },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Don't have an account?<br><a>Join Dordanor now</a>\", \"Tag\" : \"SUBSCRIBE_BANNER\" },{ \"Type\" : \"BigSpace\" }] }", mMail);
            }

            if (newState == States.BUNDLE_LOGIN) {
                EventLogger.logEvent("ACCOUNT_SHOW_BUNDLE_LOGIN");
                // The bundle login offers only phone login; the bottom link sends
                // CLOSE_BUNDLE_LOGIN to skip it.
                transText = String.format("{ \"Scroll\" : [{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"<h3>%s</h3><br>%s\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s<br><u>%s</u>\", \"Tag\" : \"CLOSE_BUNDLE_LOGIN\" },{ \"Type\" : \"BigSpace\" }] }", StringsLocalizer.localize("Got the scanning suite?"), StringsLocalizer.localize("Log in to your account with your phone number."), StringsLocalizer.localize("Don't have the suite?"), StringsLocalizer.localize("Enter without an account")); 
            }

            if (newState == States.SIGNUP) {
                // Signup resets the social tokens but keeps the pending login fields.
                mFBToken = mGoogleToken = mFBPhoto = null;
                // Signup mirrors the login layout, but its phone and mail fields send SIGNUP_PHONE
                // and SIGNUP_MAIL, which attach that method to the current account; Facebook and
                // Google reuse the login tags.
                transText = String.format("{ \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Finish registration\", \"Style\" : \"h3\"},{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Please choose a login method to continue\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"\", \"Tag\" : \"SIGNUP_PHONE\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"SIGNUP_MAIL\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" },{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" } ] },{ \"Type\" : \"BigSpace\" } ] }", mMail);
            }

       
            NataliTaliMemo memo;
            if (newState == States.SETTINGS) {
                // Settings are built by UserProfile instead of from a JSON string.
                memo = UserProfile.createSettingsMemo(mFragmentManager, getContext(),mCloudUploader);
            } else {
                if (newState == States.SHOW_ACCOUNT) {
                    // The profile template is filled with the current mUserStats, which has no
                    // counts while a refresh runs.
                    transText = UserProfile.fillProfileMemo(mCloudUploader, mUserStats);
                }
                // Every action from the memo goes to doAction.
                memo = new NataliTaliMemo(getContext(), transText, new NataliTaliMemo.OnActionListener() { public void onAction(String tag) { 
                    doAction(tag); 
                }});
            }

            // show / hide toolbar shadow in different modes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the toolbar gets elevation 20 once the content can scroll
                // upward, and 0 again at the top. The listener uses mCurBackBtn, which points at
                // the old toolbar until a transition ends.
                memo.setOnScrollListener(new OnScrollChangeListener() { public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (mCurBackBtn != null) {
                        if (!mDoingAnim)
                            mCurBackBtn.setElevation(v.canScrollVertically(-1) ? 20 : 0);
                        } 
                    }});
            }

            if (newState == States.SHOW_BENEFITS) {
                if (!mOnBoardMode) {
                    // Analytics are logged only outside on-board mode; HeavyUser is 1 when
                    // isHeavyUser is true.
                    EventLogger.logEvent("SUBSCRIBE_SHOW_BENEFITS", "Origin", mOrigin, "HeavyUser", isHeavyUser(mCloudUploader) ? 1 : 0);
                }
                // Reloads the one-time product in case the origin, and with it the SKU, has
                // changed.
                mServiceConn.reloadProduct();
                ArrayList<String> skus = new ArrayList<String>();
                // fillSKUsList fills skus for this origin and mode and returns a product count
                // that is passed to BenefitsScreen.
                int productsCount = Application.get().fillSKUsList(mOrigin, mOnBoardMode, skus);
                mBenefitsScreen = new BenefitsScreen((FragmentActivity) getContext(), this, skus, productsCount);
                mBenefitsScreen.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                memo.addView(mBenefitsScreen);

                // Prices need the billing service; if it has not connected yet, onServiceConnected
                // loads them later.
                if (mService != null) {
                    mBenefitsScreen.loadPrices(mService);
                }
            }

            if (mOnBoardMode) {
                memo.setBackground(null);
            }
            int toolbarHeight = UIUtils.dpToPxi(56, getContext());
            // Benefits and on-board screens start at the top under the transparent or collapsed
            // toolbar; other screens start below the 56 dp toolbar. mCurState already equals
            // newState here.
            memo.setPadding(0, mOnBoardMode || mCurState == States.SHOW_BENEFITS ? 0 : toolbarHeight, 0, 0);

            // The first screen is simply added; later screens go through the branches below.
            if (mCurView == null) {
                addView(memo);
                addView(backBtn);
                mCurView = memo;
                mCurBackBtn = backBtn;
            } else {
                // The old toolbar is removed and added again above the new memo, so both toolbars
                // stay on top while the new one fades in over 250 ms (or appears at once for
                // NONE).
                removeView(mCurBackBtn);
                if (anim != TransitionAnim.NONE) {
                    backBtn.setAlpha(0);
                    backBtn.animate().alpha(1).setDuration(250);
                } else {
                    backBtn.setAlpha(1);
                }
                
                // Set on every later change, including NONE, which clears it again right away.
                mDoingAnim = true;
                if (mCurBackBtn != null) {
                    mCurBackBtn.setElevation(0);
                }
                // NONE adds and removes in the same pass, so the swap shows no in-between frame.
                if (anim == TransitionAnim.NONE) {
                    addView(memo);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    removeView(mCurView);
                    removeView(mCurBackBtn);
                    mCurView = memo;
                    mCurBackBtn = backBtn;
                    mDoingAnim = false;
                } else if (anim == TransitionAnim.FADE) {
                    addView(memo);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    memo.setAlpha(0);
                    // The memo is copied to a final local for the end action. mCurView still
                    // points at the old view until the animation ends, so the end action removes
                    // the old pair.
                    NataliTaliMemo memoTmp = memo;
                    memo.animate().alpha(1).setDuration(400).withEndAction(new Runnable() { public void run() { 
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = memoTmp;
                        mCurBackBtn = backBtn;
                        mDoingAnim = false;
                    }});
                    
                } else if (anim == TransitionAnim.PUSH_IN) {
                    addView(memo);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    // The new memo starts one view width to the right and slides to 0 while the
                    // old one moves left by a quarter width, both in 250 ms. Example: width 1080
                    // px means the new memo starts at 1080 and the old one ends at -270.
                    memo.setTranslationX(mCurView.getWidth());
                    mCurView.animate().translationX(-mCurView.getWidth() / 4).setDuration(250);
                    NataliTaliMemo memoTmp = memo;
                    memo.animate().translationX(0).setDuration(250).withEndAction(new Runnable() { public void run() { 
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = memoTmp;
                        mCurBackBtn = backBtn;
                        mDoingAnim = false;
                    }});
                } else if (anim == TransitionAnim.POP_OUT) {
                    // POP_OUT inserts the new memo at index 0 under the old one, a quarter width
                    // to the left; the old view slides fully right and is removed when it ends.
                    addView(memo, 0);
                    addView(mCurBackBtn);
                    addView(backBtn);
                    memo.setTranslationX(-mCurView.getWidth() / 4);
                    memo.animate().translationX(0).setDuration(250);
                    NataliTaliMemo memoTmp = memo;
                    mCurView.animate().translationX(mCurView.getWidth()).setDuration(250).withEndAction(new Runnable() { public void run() { 
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = memoTmp;
                        mCurBackBtn = backBtn;
                        mDoingAnim = false;
                    }});
                }
            }
        } catch  (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counts albums and their thumbnails on a worker thread; mRefreshingStats lets only one scan
     * run at a time. mUserStats, created in init, holds no counts until the new ones arrive. The
     * results are stored on the main thread, the profile is rebuilt with a fade if SHOW_ACCOUNT is
     * current, and only then is the flag cleared.
     */
    public void refreshUserStats() {
        if (mRefreshingStats) {
            return;
        }
        mRefreshingStats = true;
        mUserStats.remove("AlbumsCount");
        mUserStats.remove("PhotosCount");
        new Thread(new Runnable() { public void run() {
            Library lib = Library.getDefault();
            final File[] albums = lib.listAlbums(false);
            int albumsScanned = 0;
            int photosScanned = 0;
            // A null album list counts as zero albums.
            if (albums != null) { 
                for (int i = 0; i < albums.length; i++) {
                    File album = albums[i];
                    albumsScanned++;
                    // Each album's thumbnail count is added to the photo total. Example: two
                    // albums with 3 and 5 thumbnails give AlbumsCount 2 and PhotosCount 8.
                    ArrayList<String> scans = Album.listThumbnails(album);
                    photosScanned += scans.size();
                }
            }

            final int finalAlbumsScanned = albumsScanned;
            final int finalPhotosScanned = photosScanned;
            mMainThreadHandler.post(new Runnable() { public void run() {
                // update this data for future use
                mUserStats.put("AlbumsCount", new Integer(finalAlbumsScanned));
                mUserStats.put("PhotosCount", new Integer(finalPhotosScanned));
                try {
                    if (mCurState == States.SHOW_ACCOUNT) {
                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                    }
                } catch (Exception e){}
                mRefreshingStats = false;
            }});
        }} ).start();
    }

    /**
     * Registers the Facebook login callback once, from init. On success the SDK token is used for
     * a Graph me request for id, name, business token, email and picture. The response is handled
     * on a worker thread that calls tryLogin with the business token. Unknown accounts on the
     * login screen and mail-in-use results show errors. Otherwise the name is queued as a user
     * update; LOGIN_OK shows the profile, NO_CLOUD goes to doLoginNoCloud, and any other result
     * keeps the token and continues signup or shows the benefits screen.
     */
    void initFBCallbacks() {
        LoginManager.getInstance().registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.d("jdoe", "fb login:" + loginResult.getAccessToken().toString());  

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject object, GraphResponse response) {
                                final JSONObject jsonRes = response.getJSONObject();
                                Log.d("jdoe", "fb graph response received");
                                new Thread(new Runnable() { public void run() {
                                    try {
                                        // token_for_business is required; if it is missing,
                                        // getString throws and the catch below shows the error.
                                        final String fbBusinessToken = jsonRes.getString("token_for_business");
                                        String mail = null;
                                        // The email field is optional in the Graph response, so
                                        // null is passed to tryLogin when it is absent.
                                        if (!jsonRes.isNull("email")) {
                                            mail = jsonRes.getString("email");
                                        }
                                        final CloudUploader.LoginResult loginOk = mCloudUploader.tryLogin(mail, null, fbBusinessToken, null, null, null, mSubscriptionPurchaseInfo, null);
                                        final JSONObject userDetails = new JSONObject();
                                        userDetails.put("FBName", jsonRes.optString("name", ""));

                                        // Only on the login screen is an unknown Facebook account
                                        // an error; from signup screens the same result continues
                                        // to signup below.
                                        if (mCurState == States.LOGIN && loginOk == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                                            closeProgress(); 
                                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "We looked everywhere and couldn't find any accounts associated with this Facebook account. Please double check the account or maybe you used another method to sign up like your email or phone number? Try that.");

                                        } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE) {
                                            closeProgress(); 
                                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address."); 

                                        } else {
                                            // For a new Facebook identity the Graph email is also
                                            // sent as UserMail.
                                            if (mail != null && loginOk == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID) {
                                                userDetails.put("UserMail", jsonRes.getString("email"));
                                            }
                                            try {
                                                // The picture path is optional; if it is missing,
                                                // mFBPhoto keeps its previous value.
                                                mFBPhoto = jsonRes.getJSONObject("picture").getJSONObject("data").getString("url");
                                            } catch (Exception e) {}

                                            mMainThreadHandler.post(new Runnable() { public void run() {
                                                closeProgress(); 
                                                // The name (and mail) are queued for every result
                                                // that reaches this branch, before the result is
                                                // checked.
                                                mCloudUploader.updateUserDetailsAsync(userDetails);
                                                if (loginOk == CloudUploader.LoginResult.LOGIN_OK) {
                                                    if (mFBPhoto != null) {
                                                        mCloudUploader.setUserPhoto(mFBPhoto);
                                                    }
                                                    changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                                } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                                                    doLoginNoCloud(null, null, fbBusinessToken, null, null, null, null);
                                                } else {
                                                    // Storing the token makes completeSignupAfterPay
                                                    // attach it and makes AFTER_SIGNUP log the FACEBOOK
                                                    // type.
                                                    mFBToken = fbBusinessToken;
                                                    if (CloudUploader.isLoggedIn()) {
                                                        completeSignupAfterPay();
                                                    } else {
                                                        changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                                                    }
                                                }
                                            }});
                                        }
                                    } catch (Exception e) {
                                        PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
                                    }
                                }} ).start();
                            }
                        });
                Bundle parameters = new Bundle();
                // The fields requested here are the ones read from the response above.
                parameters.putString("fields", "id,name,token_for_business,email,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancelling only closes the overlay shown by doLoginFB.
                closeProgress(); 
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("jdoe", "fb login error:" + error.toString());  
                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), error.getLocalizedMessage());
            }
        });
    }
    // calls google play store (inapp api) to see if the last purchased SKU is already owned
    void checkExistingInapps() {
        try {
            // Chooses the item type as doBuy does: one-time SKUs are looked up as in-app items,
            // others as subscriptions, and a null SKU counts as a subscription.
            boolean isOnetime = mLastPurchaseSKU != null ? mLastPurchaseSKU.toUpperCase().contains("ONETIME") ? true : false : false;
            // A blocking billing call made on the calling thread; with no connected service it
            // fails and reaches the catch below.
            Bundle res = mService.getPurchases(3, getContext().getPackageName(), isOnetime ? "inapp" : "subs", null);
            int response = res.getInt("RESPONSE_CODE");

            Log.d("jdoe", "getPurchases code: " + response);
            // The two lists run in parallel: index i of INAPP_PURCHASE_ITEM_LIST names the SKU of
            // entry i in INAPP_PURCHASE_DATA_LIST.
            if (response == 0) {
                ArrayList<String> itemIds = res.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = res.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    // Only an exact, case-sensitive match with mLastPurchaseSKU restores; its
                    // purchase data goes to afterPurchaseOk as if it had just been bought.
                    if (itemIds.get(i).equals(mLastPurchaseSKU)) {
                        EventLogger.logEvent("SUBSCRIPTION_RESTORED");
                        afterPurchaseOk(purchaseData);
                        return;
                    }
                }
            } 
        } catch (Exception e) {
            Log.d("jdoe", e.toString());
        }
        // Reached when nothing matches, the code is not zero, or an exception occurs.
        EventLogger.logEvent("SUBSCRIPTION_FAILED_RESTORE");
    }

    /**
     * The Google counterpart of the Facebook callback. A worker thread calls tryLogin with the
     * account mail and ID token. An unknown Google account on the login screen is an error.
     * Elsewhere, a new identity's Google mail is first attached to the current account, and a
     * failure shows the mail-in-use error. Otherwise names are saved and the result is handled on
     * the main thread as for Facebook, keeping the token in mGoogleToken for signup.
     */
    private void performGoogleSignin(GoogleSignInAccount account) {
        final String googleMail = account.getEmail();
        final String googleToken = account.getIdToken();
        showProgress(); 
        new Thread(new Runnable() { public void run() {
            try {
                final CloudUploader.LoginResult loginOk = mCloudUploader.tryLogin(googleMail, null, null, googleToken, null, null, mSubscriptionPurchaseInfo, null);
                // Because of short-circuit evaluation, tryChangeUserMail in the next check runs
                // only for a non-null mail with an unknown Google id; a successful change falls
                // through to the else branch.
                if (mCurState == States.LOGIN && loginOk == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID) {
                    closeProgress(); 
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "We looked everywhere and couldn't find any accounts associated with this Google account. Please double-check your credentials. Perhaps you used a different method to sign up, like your email or phone number? Try that.");
                } else if (googleMail != null && loginOk == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID && mCloudUploader.tryChangeUserMail(googleMail) != CloudUploader.ChangeMailResult.OK) {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), "The e-mail address you provided is already registered. If it's your account you can try to log in with this address."); 
                } else {
                    try {
                        // getPhotoUrl can return null; the resulting exception is ignored and the
                        // previous mFBPhoto stays.
                        mFBPhoto = account.getPhotoUrl().toString();
                    } catch (Exception e) {}

                    JSONObject userDetails = new JSONObject();
                    userDetails.put("FirstName", account.getGivenName());
                    userDetails.put("LastName", account.getFamilyName());
                    // Unlike the Facebook path, this uses the blocking updateUserDetails, already
                    // on the worker thread.
                    mCloudUploader.updateUserDetails(userDetails);
                    mMainThreadHandler.post(new Runnable() { public void run() {
                        closeProgress(); 
                        if (loginOk == CloudUploader.LoginResult.LOGIN_OK) {
                            if (mFBPhoto != null) {
                                mCloudUploader.setUserPhoto(mFBPhoto);
                            }
                            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                        } else if (loginOk == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD) {
                            doLoginNoCloud(null, null, null, googleToken, null, null, null);
                        } else { // login failed due signup requirements.
                            // Storing the token makes completeSignupAfterPay register it and makes
                            // AFTER_SIGNUP log the GOOGLE type.
                            mGoogleToken = googleToken;
                            if (CloudUploader.isLoggedIn()) {
                                completeSignupAfterPay();
                            } else {
                                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                            }
                        }
                    }});
                }
            } catch (Exception e) {
                closeProgress();
                Log.d("jdoe", String.format("exception: %s", e.toString()));
                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(), e.getLocalizedMessage());
            }
        }} ).start();
    }

    /**
     * Entry point for activity results passed on by the host. Purchase results need this request
     * code and a non-null Intent. RESULT_OK applies the purchase first through afterPurchaseOk,
     * then logs analytics and, for one-time SKUs, consumes the purchase token on a worker thread.
     * RESULT_CANCELED splits on the response code: 1 logs a cancel event, 7 with a known SKU runs
     * checkExistingInapps, and other codes log a failure with the code. Google sign-in results
     * start performGoogleSignin when they carry an account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PURCHASE_REQ_CODE && data != null) {
            //get response code after purchase process
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            // The purchase JSON, later parsed for its purchaseToken in the one-time branch.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d("jdoe", "activity result:"+ responseCode + ":" + purchaseData);
            if (resultCode == Activity.RESULT_OK){
                EventLogger.logEvent("SUBSCRIPTION_PURCHASED");

                // The purchase is applied before analytics, so an analytics failure cannot stop
                // it.
                afterPurchaseOk(purchaseData);

                try {
                    if (EventLogger.getFBLogger() != null) {
                        EventLogger.getFBLogger().logPurchase(new BigDecimal(1), Currency.getInstance("USD"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (mLastPurchaseSKU == null) {
                        mLastPurchaseSKU = "UNKNOWN";
                    }
                    boolean isOnetime = mLastPurchaseSKU.toUpperCase().contains("ONETIME"); 
                    int onetimeLength = 0;
                    if (isOnetime) {
                        // The one-time plan length becomes part of the event name; a length of 5
                        // logs ONETIME_PLAN_5.
                        onetimeLength = BenefitsScreen.getOnetimeLength();
                        EventLogger.logEvent(String.format("ONETIME_PLAN_%d", onetimeLength));
                    }
                    EventLogger.logEvent("SUBSCRIBE_PURCHASE_DONE", "Origin", mOrigin, "SKU", mLastPurchaseSKU, "HeavyUser", isHeavyUser(mCloudUploader) ? 1 : 0, "IsOnetime", isOnetime, "OnetimeLength", onetimeLength);

                    AppsFlyerLib.getInstance().logEvent(getContext(), "SUBSCRIBE_PURCHASE_DONE", null);
                    Adjust.trackEvent(new AdjustEvent(Application.get().getAdjustSubscribeEventToken()));
                    // One-time items are consumed so the same SKU can be bought again;
                    // subscriptions are left as they are.
                    if (isOnetime) {
                        new Thread(new Runnable() { public void run() {
                            try {
                                // The token is taken from the purchase JSON and the consume call
                                // runs off the main thread, as the billing binder calls block.
                                JSONObject purchaseJson = new JSONObject(purchaseData);
                                String token = purchaseJson.optString("purchaseToken");
                                if (token != null) {
                                    mService.consumePurchase(3, getContext().getPackageName(), token);
                                    Log.e("jdoe", "consumed one-time");
                                }
                            } catch (Exception e) {
                                Log.e("jdoe", e.getMessage());                                
                            }
                        }} ).start();
                    }
                } catch (Exception e) {}
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Each cancel case logs its own event; only code 7 tries to restore.
                if (responseCode == 1) {
                    EventLogger.logEvent("SUBSCRIPTION_CANCEL");
                } else if (responseCode == 7 && mLastPurchaseSKU != null) {
                    // Needs mLastPurchaseSKU to know which owned item to look for.
                    checkExistingInapps();
                } else {
                    EventLogger.logEvent("SUBSCRIPTION_FAILED", "Code", responseCode);
                }
            }
        } else if (requestCode == INTENT_RESULT_GOOGLE_SIGN_IN) {
            // A result without a sign-in account is ignored, leaving the current screen as it is.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.getSignInAccount() != null) {
                Log.d("jdoe", String.format("Google login: %s", result.getSignInAccount().getEmail()));
                performGoogleSignin(result.getSignInAccount());
            }
        }
    }

    
    /**
     * Runs once from the constructor. The Handler binds to the current thread's looper, the
     * Facebook callback is registered, and the view binds to the store billing service by action
     * and package; onServiceConnected then fills mService. mUserStats is created here and must
     * exist before refreshUserStats runs.
     */
    void init() {
        mMainThreadHandler = new Handler();

        initFBCallbacks();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service when needed; the binding lasts until onDestroy
        // unbinds it.
        getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mMail = CloudUploader.getUserMail();
        // Making the view clickable makes it consume touches, so they do not reach views behind
        // the account screen.
        super.setClickable(true);

        // setup initial data
        mUserStats = new NSDictionary();
    }

    /**
     * Unbinds the billing connection; the owner must call this when the view is discarded.
     * Exceptions, such as unbinding a connection that was never bound, are ignored.
     */
    public void onDestroy() {
        try {
            getContext().unbindService(mServiceConn);
        } catch (Exception e) {}
    }

    /**
     * On the benefits screen the scrolling content lives in BenefitsScreen; other states scroll
     * the memo.
     */
    public void scrollToTop() {
        if (mCurState == States.SHOW_BENEFITS && mBenefitsScreen != null) {
            mBenefitsScreen.scrollToTop();
        } else if (mCurView != null) {
            mCurView.scrollToTop();
        }
    }

    /**
     * Overload with no dismiss listener.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloud, String iconName, String title, String message, String popupTitle, final Runnable afterBlock, String origin) {
        showMailPromptPopup(activity, cloud, iconName, title, message, popupTitle, afterBlock, null, origin);
    }

    /**
     * Overload with isPostConfirm set to false.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloud, String iconName, String title, String message, String popupTitle, final Runnable afterBlock, DialogInterface.OnDismissListener onDismiss, String origin) {
        showMailPromptPopup(activity, cloud, iconName, title, message, popupTitle, afterBlock, onDismiss, origin, false);
    }

    /**
     * Shows a popup with an icon (main/share by default), title, message and an email field
     * prefilled with the stored mail. Submitting the field calls changeUserMail with the loading
     * overlay and no error callback. CANCEL dismisses the popup; it exists only when popupTitle is
     * non-null, shown as a tappable line. Any other tag just runs afterBlock.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloud, String iconName, String title, String message, String popupTitle, final Runnable afterBlock, DialogInterface.OnDismissListener onDismiss, String origin, boolean isPostConfirm) {
        if (iconName == null)
            iconName = "main/share";
        // Formatted before the null check below, but used only when popupTitle is non-null.
        String popupTitleFinal = String.format(
            "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },",
            popupTitle);
        // Without a popup title, a plain space replaces the cancel line.
        popupTitle = popupTitle == null ? "{ \"Type\" : \"BigSpace\" }," : popupTitleFinal;
        String jsonPopup = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"  },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\"},{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },%s { \"Type\" : \"BigSpace\" } ] }", iconName, title, message, CloudUploader.getUserMail(), popupTitle);
        final NataliTaliMemo popupMemo = new NataliTaliMemo(activity, jsonPopup, new NataliTaliMemo.OnActionListenerWithData() { public void doActionWithData(NataliTaliMemo view, String tag) {
            if (tag.compareToIgnoreCase("MAIL") == 0) {
                String mail = view.getTextFromTextField("MAIL");
                changeUserMail(activity, cloud, mail, afterBlock, null, origin, isPostConfirm, true);
            } else if (tag.compareToIgnoreCase("CANCEL") == 0) {
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
            } else {
               afterBlock.run();
            }
        }});
        // The dialog is tagged MAIL_PROMPT, so the CANCEL handler and the mini-app path in
        // changeUserMail can dismiss it by tag.
        PopupMessageDialogFragment dialog = PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), popupMemo, "MAIL_PROMPT");
        if (onDismiss != null) {
            dialog.setOnDismissListener(onDismiss);
        }
    }

    /**
     * Overload: no error callback, not post-confirm, with the loading overlay.
     */
    public static void changeUserMail(final FragmentActivity activity, final CloudUploader cloud, final String newMail, final Runnable afterSuccessBlock, String origin) {
         changeUserMail(activity, cloud, newMail, afterSuccessBlock, null, origin, false, true);
    }
    /**
     * Validates the mail on the caller's thread, changes it on the server in a worker thread and
     * handles the result on the UI thread. A failed change when isPostConfirm is false runs
     * afterErrorBlock if given; otherwise mini apps close the prompt and show a thank-you popup,
     * and other apps show the already-registered error. In every other case afterSuccessBlock
     * runs, so it must not be null.
     */
    public static void changeUserMail(final FragmentActivity activity, final CloudUploader cloud, final String newMail, final Runnable afterSuccessBlock, final Runnable afterErrorBlock, String origin, final boolean isPostConfirm, final boolean showLoading) {
        if (!isValidEmail(newMail)) { 
            PopupMessageDialogFragment.showErrorMessage(activity, "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
        } else {
            if (showLoading) {
                LoadingFragment.showLoading(activity.getSupportFragmentManager());
            }

            new Thread(new Runnable() { public void run() {
                try {
                    // The old mail is read before the change; MAIL_REGISTERED is logged only when
                    // the change succeeded, origin is set and the new address differs from the old
                    // one ignoring case. Example: the same address in a different case logs
                    // nothing.
                    String oldMail = CloudUploader.getUserMail();
                    final CloudUploader.ChangeMailResult changeOk = cloud.tryChangeUserMail(newMail);

                    activity.runOnUiThread(new Runnable() { public void run() {
                        if (showLoading) {
                            LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                        }

                        // With isPostConfirm true, even a failed change takes the success path
                        // below.
                        if (changeOk != CloudUploader.ChangeMailResult.OK && !isPostConfirm) {
                            if (afterErrorBlock != null) {
                                afterErrorBlock.run();
                            } else if (Application.get().isMiniApp()) {
                                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                                PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/email", "Great!", "We’ll email you special updates (only when it matters).", null, "Close", null); 
                            } else {
                                PopupMessageDialogFragment.showErrorMessage(activity, "The e-mail address you provided is already registered. If it's your account you can try to log in with this address."); 
                            }
                        } else {
                            if (changeOk == CloudUploader.ChangeMailResult.OK && origin != null) {
                                try {
                                    if (oldMail != null && !oldMail.equalsIgnoreCase(newMail)) {
                                        EventLogger.logEvent("MAIL_REGISTERED", "Origin", origin);
                                    }
                                } catch (Exception e) {}
                            }
                            afterSuccessBlock.run();
                        }
                    }});
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() { public void run() {
                        if (showLoading) {
                            LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                        }
                        PopupMessageDialogFragment.showErrorMessage(activity, e.getLocalizedMessage());
                    }});
                }
            }} ).start();
        }
    }

   
    /**
     * A user is heavy when the stored ShotsCount (default 0) reaches the threshold:
     * SHOTS_COUNT_BLOCKER from the A/B prefs when non-zero, otherwise the mini-app or full-app
     * fallback, both 10 by default. Example: 9 shots with no A/B value gives false, 10 gives true.
     */
    public static boolean isHeavyUser(CloudUploader cloud) {
        UserPrefs defaultPrefs = Library.getDefaultUserPrefs();
        int shotsCount = defaultPrefs.getInt("ShotsCount", 0);
        int lockApperAtShotCount = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        if (lockApperAtShotCount == 0) {
            lockApperAtShotCount = Application.get().isMiniApp() ? MINI_APPS_SHOTS_BLOCKER : LITE_VERSION_SHOTS_BLOCKER;
        }
        return shotsCount >= lockApperAtShotCount;
    }
    /**
     * Decides whether a feature is locked; read-only apps never lock. Analytics run first and use
     * eventOccuredToUser to log the reached or approaching event only when it has not occurred
     * yet. Upgraded users and active members are never locked. Otherwise the lock type decides:
     * watermark, ZIP, slideshow and sort always lock; filters never do; full-resolution saving
     * locks outside mini apps; share and save lock at the threshold; adding albums depends on the
     * app type and the A/B days. Unknown types give false.
     */
    public static boolean checkLocks(LockType lockType, Context context) {
        if (Application.get().isReadOnly())
            return false;
        CloudUploader cloud = CloudUploader.getInstance();
        UserPrefs defaultPrefs = Library.getDefaultUserPrefs();
        int shotsCount = defaultPrefs.getInt("ShotsCount", 0);
        // The same threshold rule as isHeavyUser, reading the A/B value twice.
        int lockApperAtShotCount = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0) != 0 ? Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0) : Application.get().isMiniApp() ? MINI_APPS_SHOTS_BLOCKER : LITE_VERSION_SHOTS_BLOCKER;

        // record that a user has reached the lock shots count
        if (shotsCount >= lockApperAtShotCount) {
            if (!cloud.eventOccuredToUser("USER_REACHED_HEAVY")) {
                EventLogger.logEvent("USER_REACHED_HEAVY");
                if (EventLogger.getFBLogger() != null) {
                    EventLogger.getFBLogger().logEvent("fb_mobile_add_to_cart");
                }
            }
        } else if (shotsCount > lockApperAtShotCount * 0.75) {
            // Example: with threshold 10, 8 or 9 shots log the approach event because 8 > 7.5; 7
            // shots log nothing.
            if (!cloud.eventOccuredToUser("USER_APPROACH_HEAVY")) {
                EventLogger.logEvent("USER_APPROACH_HEAVY");
            }
        }

        // if the user upgraded, we don't lock him anywhere
        if (CloudUploader.isUpgraded()) {
            return false;
        }
        // if we are a member, unlock everything
        if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
            return false;
        }
        

        if (lockType == LockType.SHOW_WATERMARK) { 
            return true;
        } else if (lockType == LockType.SAVE_FULL_RES) { 
            return !Application.get().isMiniApp();
        } else if (lockType == LockType.FILTERS) {
            return false;
        } else if (lockType == LockType.ADD_ALBUM) {
            // Mini apps lock adding albums by the shot threshold alone.
            if (Application.get().isMiniApp()) {
                return shotsCount >= lockApperAtShotCount;
            } else {
                UserPrefs prefs = Library.getDefaultUserPrefs();
                // For LOCK_ADD_AFTER_DAYS, -1000 locks as soon as the threshold is reached, and a
                // positive value also requires more than that many days since FirstLaunchDate; 0
                // and other negatives never lock. Active days are (now minus first launch) divided
                // by 86400 seconds, and a missing launch date counts as now, giving 0 days.
                // Example: value 3, launched 4.5 days ago, 12 shots with threshold 10 gives a
                // lock.
                int daysFromLastLaunch = Library.getABTestsPrefs().getInt("LOCK_ADD_AFTER_DAYS", 0);
                double now = iOSTime.getTimestampDouble();
                double launchDate = prefs.getDouble("FirstLaunchDate", now);
                double activeDays = (now - launchDate) / 86400;
                if (daysFromLastLaunch == -1000 && shotsCount >= lockApperAtShotCount) {
                    return true;
                } 
                return daysFromLastLaunch > 0 && activeDays > daysFromLastLaunch && shotsCount >= lockApperAtShotCount;                
            }
        } else if (lockType == LockType.SEND_ZIP) {
            return true;
        } else if (lockType == LockType.SLIDESHOW) {
            return true;
        } else if (lockType == LockType.SHARE || lockType == LockType.SAVE) {
            return shotsCount >= lockApperAtShotCount;
        } else if (lockType == LockType.SORT) {
            return true;
        }
        return false;
    }

    /**
     * Reads two attribution strings from the Cloud prefs; if either contains no_onboard in any
     * case, the user counts as an affiliate. Any exception gives false.
     */
    public static boolean isAffiliateUser() {
        try {
            UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
            String campaign = prefs.getString("AppsFlyerCampaign", "");   
            if (campaign.toLowerCase().contains("no_onboard")) {
                return true;
            }
            String attribution = prefs.getString("CampaignAttribution", ""); 
            if (attribution.toLowerCase().contains("no_onboard")) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Builds a full-screen terms popup from two localized paragraphs and a JSON layout with two
     * link buttons. Any action from the memo dismisses the TERMS dialog.
     */
    public static void showTerms(final FragmentActivity activity) {
        EventLogger.logEvent("SUBSCRIBE_SHOW_TERMS");
        String message = String.format("%s %s", StringsLocalizer.localize("The Dordanor account offers the added features above through an auto-renewing subscription. The subscription will be charged to your credit card through your iTunes account. Your subscription will automatically renew unless canceled at least 24-hours before the end of the current period. Account will be charged for renewal within 24-hours prior to the end of the current period. You will not be able to cancel a subscription during the active period. Manage your subscriptions in your account."), StringsLocalizer.localize("If offered, if you choose to use our free trial, any unused portion of the free trial period will be forfeited when you purchase a subscription to that publication, where applicable.")); 

        String json = String.format("{ \"Title\" : { \"Text\" : \"Terms\", \"ShowClose\" : \"YES\" }, \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Align\" : \"Left\"},{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Seperator\" },{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Privacy Policy\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/privacy\", \"Link\" : \"https://legal.example/privacy-policy\" },{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Terms of Use\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/terms\", \"Link\" : \"https://legal.example/terms-of-use\" } ] }", message);

        NataliTaliMemo memo = new NataliTaliMemo (activity, json, new NataliTaliMemo.OnActionListener() { public void onAction(String tag) { 
            DialogFragment frag = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("TERMS");
            frag.dismiss();
        }});
        PopupMessageDialogFragment.showFullScreen(activity.getSupportFragmentManager(), memo, "TERMS");
    }

    /**
     * Builds the plan summary popup by loading memos/account_summary.json and filling its
     * placeholders: the plan type (one-time, yearly or monthly, checked in that order), the plan
     * string, the start date, a renewal or expiration line only when an expire date exists, and a
     * switch button only for subscriptions. MANAGE opens subscription management, CANCEL closes,
     * and SWITCH_ONETIME closes and starts the switchToOneTime deep link.
     */
    public static void showAccountInfoPopup(final FragmentActivity activity) {
        HashMap map = new HashMap();
        map.put("<ACCOUNT_TYPE>", StringsLocalizer.localize("You have the %@", String.format("<a>%s</a>", StringsLocalizer.localize(CloudUploader.isOnetimePlan() ? "One-Time plan" : CloudUploader.isYearlyPlan() ? "Yearly subscription" : "Monthly subscription"))));
        map.put("<PLAN_STRING>", Application.get().getAssetsProvider().getBackupPlanString());
        // Dates use the default date style of the default locale.
        DateFormat format = SimpleDateFormat.getDateInstance();
        map.put("<START_DATE>", "<b>"+ StringsLocalizer.localize("Start date:") + "</b> " + format.format(CloudUploader.getBackupPlanStart()));
        // Subscriptions label the date as the next renewal and one-time plans as the expiration;
        // with no expire date the placeholder is removed.
        map.put("<EXPIRE_DATE>", CloudUploader.getBackupPlanExpireDate() != null ? !CloudUploader.isOnetimePlan() ? String.format("{ \"Type\" : \"Text\", \"Text\" : \"<b>%s</b> %s\" },", StringsLocalizer.localize("Next renewal date:"), format.format(CloudUploader.getBackupPlanExpireDate())) : String.format("{ \"Type\" : \"Text\", \"Text\" : \"<b>%s</b>: %s\" },", StringsLocalizer.localize("Expiration date"), format.format(CloudUploader.getBackupPlanExpireDate())) : "");
        map.put("<BUTTON>", !CloudUploader.isOnetimePlan() ? "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Change to One-Time\",  \"Tag\" : \"SWITCH_ONETIME\" }," : "");

        final PopupMessageDialogFragment dialog = new PopupMessageDialogFragment();
        String dialogJson = AssetsUtils.loadJsonFromAssets(activity, "memos/account_summary.json", map);
        NataliTaliMemo memo = new NataliTaliMemo(activity, dialogJson, new NataliTaliMemo.OnActionListenerWithData() { public void doActionWithData(NataliTaliMemo view, String tag) {
            if ("MANAGE".equalsIgnoreCase(tag)) {
                Utils.goToManageSubscription(activity);

            } else if ("CANCEL".equalsIgnoreCase(tag)) {
                dialog.dismiss();

            } else if ("SWITCH_ONETIME".equalsIgnoreCase(tag)) {
                dialog.dismiss();
                Application.get().startDeepLink(activity, Application.getDeeplinkScheme().concat("switchToOneTime"));
            }
        }});
        PopupMessageDialogFragment.showWithMemo(dialog, activity.getSupportFragmentManager(), memo, "ACCOUNT_SUMMARY");
    }

    /**
     * Features that checkLocks can gate; checkLocks treats each value separately.
     */
    public enum LockType {SAVE, FILTERS, SHARE, ADD_ALBUM, SHOW_WATERMARK, SEND_ZIP, SAVE_FULL_RES, SLIDESHOW, SORT };
}
