/*
 * Static helpers for support contact, rating prompts, store and settings navigation, and
 * install-link attribution. Support goes through Intercom, identified by the user id, email and
 * custom attributes from CloudUploader, or through an email chooser. The rating prompt keeps two
 * timestamps in the default UserPrefs, LastRateUs when the prompt is shown and LastRateUsResponse
 * when the user answers, and shouldShowRateUs reads both to limit how often it appears. Popups are
 * built from JSON memo assets shown in PopupMessageDialogFragment, whose actions then route to the
 * store, Intercom or another app.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Utils {

    public static final String BACKLIGHT_URL = "vendor.example/backlight";
    public static final String DORDANOR_PACKAGE_ID = "com.dordanor";
    /**
     * Durations are in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = 24 * HOUR;
    public static final String BROADCAST_REFRESH_LOCKS  = "com.dordanor.refresh_locks";

    private Utils() {
    }

    /**
     * Gathers the user id, email, app name, installed version name and the CloudUploader user
     * dictionary into Intercom attributes, registers the user as identified and then opens the
     * messenger. If the version lookup fails the version attribute is null; the email is added to
     * the registration only when non-empty.
     */
    public static void openIntercom() {
        String userId = CloudUploader.getInstance().getUserId();
        String userEmail = CloudUploader.getUserMail();
        PackageManager  manager = Application.get().getPackageManager();
        String packageName = Application.get().getPackageName();
        String packageVersion = null;
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            packageVersion  = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, Object> attributes = CloudUploader.getUserDictionary();
        UserAttributes intercomAttributes = new UserAttributes.Builder()
                .withUserId(userId)
                .withEmail(userEmail)
                .withCustomAttribute("app", Application.getInternalAppName())
                .withCustomAttribute("version", packageVersion)
                .withCustomAttributes(attributes)
                .build();
        Registration registration = Registration.create().withUserId(userId);
        if (!TextUtils.isEmpty(userEmail)) {
            registration.withEmail(userEmail);
        }
        registration.withUserAttributes(intercomAttributes);
        Intercom.client().registerIdentifiedUser(registration);
        Intercom.client().displayMessenger();
    }

    /**
     * Logs the display, then shows the rate_us memo. Every action dismisses the dialog and flushes
     * prefs; "Yes" and "No" also store LastRateUsResponse, which starts the seven-day quiet period
     * in shouldShowRateUs. "Yes" opens this app's store page, "No" offers a chat popup that leads
     * to openIntercom, and any other action only closes the dialog.
     */
    public static void giveUsFeedback(AppCompatActivity activity, String origin) {
        EventLogger.logEvent("RATE_US_SHOWN", "Origin", origin);
        String json = AssetsUtils.loadJsonFromAssets(activity, "memos/rate_us.json");
        PopupMessageDialogFragment dialog = new PopupMessageDialogFragment();
        NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                dialog.dismiss();
                UserPrefs prefs = Library.getDefaultUserPrefs();
                if (action.equalsIgnoreCase("Yes")) {
                    EventLogger.logEvent("RATE_US_REVIEW");
                    prefs.put("LastRateUsResponse", System.currentTimeMillis());
                    Utils.openAppOnPlayStore(activity, Application.get().getPackageName());
                } else if (action.equalsIgnoreCase("No")) {
                    EventLogger.logEvent("RATE_US_NO");
                    prefs.put("LastRateUsResponse", System.currentTimeMillis());
                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/talk_to_us", "How can we improve?", "Your opinion is important to us. Please tell us why you’re not happy with the app.", "Chat with us", "Close", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventLogger.logEvent("RATE_US_CHAT");
                            Utils.openIntercom();
                        }
                    });
                }
                prefs.flush();
            }
        });
        PopupMessageDialogFragment.showWithMemo(dialog, activity.getSupportFragmentManager(), memo, "RATEUS");
    }

    /**
     * Builds a support email whose body is "[locale model release userId versionName]"; if the
     * package or locale lookup throws, those fields stay empty rather than aborting. The chooser
     * lets the user pick any mail app.
     */
    public static void sendMailToSupport(Activity fromActivity) {
        String packageId = "";
        String currentLocale = "";
        String user_id = CloudUploader.getInstance().getUserId();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        try {
            String packageName = fromActivity.getPackageName();
            PackageInfo packageInfo = fromActivity.getPackageManager().getPackageInfo(packageName, 0);
            packageId = packageInfo.versionName;
            Locale currentORLocale = fromActivity.getResources().getConfiguration().locale;
            if (currentORLocale != null) {
                currentLocale = currentORLocale.toString();
            }
        } catch (Exception e) { }

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"App support <support+android@vendor.example>"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Dordanor]");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("[%s %s %s %s %s]", currentLocale, Build.MODEL, Build.VERSION.RELEASE, user_id, packageId));

        fromActivity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }


    /**
     * The timestamp is saved before the check, so each call restarts the one-hour window. Example:
     * with a known email, a second call 30 minutes after the first goes straight to Intercom,
     * while a call 2 hours later, or any call without an email, shows the mail prompt first.
     */
    public static void registerEmailAndOpenIntercom(FragmentActivity activity) {
        boolean hasExistingEmail = !TextUtils.isEmpty(CloudUploader.getUserMail());
        long lastContactUs = CloudUploader.getPrefLongByKey("LastContactUsMailRegistrationPopup");
        long now = System.currentTimeMillis();
        CloudUploader.setPrefLongByKey("LastContactUsMailRegistrationPopup", now);
        if (now - lastContactUs < HOUR && hasExistingEmail) {
            Utils.openIntercom();
        } else {
            AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), Application.get().getAssetsProvider().getMainAppIcon(), "We'd love to help", "In order to offer you fast and efficient assistance, please enter your email and tap the red arrow button to send it.", "Cancel",
                    new Runnable() {
                        @Override
                        public void run() {
                            // The signup event is logged only when this prompt actually gave a new
                            // email.
                            if (!hasExistingEmail) {
                                EventLogger.logEvent("ACCOUNT_GOT_USER_MAIL_FROM_SUPPORT");
                            }
                            PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                            Utils.openIntercom();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            EventLogger.logEvent("CHAT_POPUP_DISMISS");
                        }
                    }, "SUPPORT", true);
            EventLogger.logEvent("CHAT_POPUP_SHOW");
        }
    }

    /**
     * Returns false within a day of the last display or within seven days of the last answer.
     * Example: shown 3 hours ago gives false; shown 2 days ago but answered 3 days ago still gives
     * false; both older gives true.
     */
    public static boolean shouldShowRateUs() {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        if(System.currentTimeMillis() - prefs.getLong("LastRateUs") < DAY) {
            return false;
        }
        if(System.currentTimeMillis() - prefs.getLong("LastRateUsResponse") < DAY * 7) {
            return false;
        }
        return true;
    }

    /**
     * LastRateUs is written and flushed before the popup appears, so even a dismissed popup counts
     * toward the daily limit.
     */
    public static boolean showRateUsPopup(AppCompatActivity activity, String origin) {
        if (!shouldShowRateUs()) { return false;}
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put("LastRateUs", System.currentTimeMillis());
        prefs.flush();
        giveUsFeedback(activity, origin);
        return true;
    }


    public static boolean isDordanorInstalled() {
        return Utils.isPackageInstalled(Utils.DORDANOR_PACKAGE_ID);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which becomes
     * false here.
     */
    public static boolean isPackageInstalled(String pkgId) {
        PackageManager pm = Application.get().getPackageManager();
        try {
            pm.getPackageInfo(pkgId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openDordanor(Activity fromActivity) {
        Intent i = new Intent (Intent.ACTION_VIEW);
        i.setData(Uri.parse("dordanor://"));
        fromActivity.startActivity(i);
    }

    public static void openAppOnPlayStore(Activity fromActivity, String appId) {
        try {
            fromActivity.startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + appId)));
        } catch (ActivityNotFoundException anfe) {
            fromActivity.startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * Runs the Play in-app review flow in two asynchronous steps: request a ReviewInfo, then
     * launch the review with it. A failed request ends silently, and completion is only logged,
     * whatever the user did.
     */
    private static void rateAppWidget(Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.d("WREN", "review finished");
                        }
                    });
                }
            }
        });
    }

    public static void openDordanorOnPlayStore(Activity fromActivity) {
        openAppOnPlayStore(fromActivity, Utils.DORDANOR_PACKAGE_ID);
    }

    /**
     * The text and button label depend on whether the package in DORDANOR_PACKAGE_ID is installed,
     * and the DOWNLOAD action opens it or its store page to match. The dialog is shown first, and
     * its header, an image with a close button at top left that dismisses the dialog, is built and
     * attached afterwards.
     */
    public static void openDordanorPromotionPage(FragmentActivity fromActivity) {
        final boolean shouldOpenDordanor = isDordanorInstalled();
        String message;
        String buttonLabel;
        if (shouldOpenDordanor) {
            message = "Open Dordanor’s photo scanner app to quickly scan paper photographs, save and share them with the people you care about.";
            buttonLabel = "Open the app";
        } else {
            message = "Download Dordanor’s free photo scanner app to quickly scan paper photographs, save and share them with the people you care about.";
            buttonLabel = "Download the app";
        }

        final String json = AssetsUtils.loadJsonFromAssets(fromActivity, "memos/dordanor_promo.json", message, buttonLabel);
        final NataliTaliMemo talkTalkMemo = new NataliTaliMemo(fromActivity, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                if (action.equalsIgnoreCase("DOWNLOAD")) {
                    if (shouldOpenDordanor) {
                        openDordanor(fromActivity);
                    } else {
                        openDordanorOnPlayStore(fromActivity);
                    }
                }
            }
        });
        final PopupMessageDialogFragment dialog = PopupMessageDialogFragment.showFullScreen(fromActivity.getSupportFragmentManager(), talkTalkMemo, "DORDANOR_PROMO");

        FrameLayout headerView = (FrameLayout) LayoutInflater.from(fromActivity).inflate(R.layout.slidingimage_withshade, talkTalkMemo, false);
        ImageView imageView = (ImageView) headerView.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.promote_dordanor_image);
        DrawableView closePopupView = new DrawableView(fromActivity);
        closePopupView.setDrawable(IconFactory.getIconDrawable("navigation/close_circle", Color.WHITE));
        int padding = (int) fromActivity.getResources().getDimension(R.dimen.default_margin);
        closePopupView.setPadding(padding,padding,padding,padding);
        closePopupView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        closePopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The close button sits on a translucent dark circle wrapped in a ripple, so it stays
        // visible over the image.
        ColorCircleDrawable closePopupDrawable = new ColorCircleDrawable(StyleGuide.COLOR.BLACK_TRANSPARENT);
        int popupPadding = UIUtils.dpToPxi(10, fromActivity);
        closePopupDrawable.setPadding(popupPadding);
        closePopupView.setBackground(UIUtils.createRippleBackground(closePopupDrawable, false));
        headerView.addView(closePopupView);

        Point size = new Point();
        fromActivity.getWindowManager().getDefaultDisplay().getSize(size);
        Drawable headerDrawable = fromActivity.getDrawable(R.drawable.promote_dordanor_image);

        // When the image is shorter than two thirds of the screen, the memo gets padding of a
        // tenth of the screen height above and below. Example: on a 1920 px tall screen the
        // threshold is 1280 px and the padding is 192 px.
        if (headerDrawable.getIntrinsicHeight() < (size.y / 1.5)) {
            Log.d("DordanorPromotion", "Adjusting padding of promotion page");
            final int calculatedPadding = (int) (size.y / 10);
            talkTalkMemo.setPadding(0, calculatedPadding, 0, calculatedPadding);
        }

        // Zero height with weight 1 lets the header take whatever vertical space the memo leaves.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setHeaderView(headerView);
    }

    /**
     * Shows the mail prompt with the app icon; on success it dismisses the prompt and shows a
     * short confirmation that disappears by itself. emailToResend is passed through to the prompt.
     */
    public static void registerMail(final AppCompatActivity activity, String emailToResend) {
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), Application.get().getAssetsProvider().getMainAppIcon(),
                "Enter your email", "",
                "Cancel", new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(),"MAIL_PROMPT");
                        PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Great!");
                    }
                }, emailToResend);
    }
    /**
     * Same flow as registerMail but with the mail icon and a confirmation popup the user closes.
     */
    public static void registerMailFromSideMenu(final AppCompatActivity activity, String emailToResend) {
        AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), "main/mail_register",
                "Sign up for updates", "",
                "Cancel", new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(),"MAIL_PROMPT");
                        PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
                                "main/email",
                                "Great!", "We’ll email you special updates (only when it matters).",
                                null,
                                "Close",
                                null);
                    }
                }, emailToResend);
    }

    public static void goToManageSubscription(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getSubscriptionUrl())));
    }

    public static String getSubscriptionUrl() {
        return "https://play.google.com/store/account/subscriptions?" +
                "package=" + Application.get().getPackageName();
    }

    /**
     * Opens the system app-details screen for this package, where its permissions can be changed.
     */
    public static void goToPermissionPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Application.get().getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }



    /**
     * Splits on "&" and then "=", keeping only pairs with exactly one "="; values are URL-decoded
     * as UTF-8, keys are not. Example: "a=1&b=x%20y&c&d=e=f" gives {a=1, b=x y}. A repeated key
     * keeps its last value, and a null query is caught and returns null.
     */
    public static Map<String, String> mapFromUrlString(String query) {
        try {
            Map<String, String> query_pairs = new HashMap<String, String>();
            String[] pairs = query.split("[&]");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if (keyValue.length == 2) {
                    try {
                        // A value that fails to decode drops only that pair.
                        query_pairs.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
            return query_pairs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches JSON from the install link in the background and stores its Campaign field as the
     * install attribution; a failure is only logged.
     */
    public static void downloadInstallData(final String link) {
        EventLogger.debugEvent("downloadInstallData", link);
        Log.d("heron", "Downloading link data from " + link);
        new Promise<JSONObject>() {
            @Override
            protected JSONObject execute()
            throws Throwable {
                URL url = new URL(link);
                URLConnection connection = url.openConnection();
                // This header asks the link's server for the data as JSON.
                connection.setRequestProperty("x-dordanor-get-data", "YES");
                StringBuilder sb = new StringBuilder();
                InputStream stream = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Reads 1 KB at a time until read returns zero or less, appending each chunk.
                while ((read = stream.read(buffer)) > 0) {
                    sb.append(new String(buffer, 0, read, "UTF-8"));
                }
                return new JSONObject(sb.toString());
            }
        }.runAsync().onSuccess(new Promise.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.i("heron", "Got link data: " + data.toString());
                String campaign = data.optString("Campaign");
                if (campaign != null) {
                    CloudUploader.getInstance().setInstallAttribution(campaign);
                }
                String path = data.optString("Path");
            }
        }).onError(new Promise.Callback<JSONObject>() {
            @Override
            public void run() {
                Log.e("heron", "Failed getting install data for " + link);
            }
        });
    }

    /**
     * Logged-in users always get screenshots allowed, whatever the caller passes.
     */
    public static void disableScreenshots(Activity a, boolean disable) {
        if (CloudUploader.isLoggedIn()) {
            disable = false; // screenshots are always allowed for logged-in users
        }
        // setFlags only changes the bits in the mask, FLAG_SECURE: passing FLAG_SECURE sets it,
        // while passing its complement has that bit clear and so removes it, leaving other window
        // flags untouched.
        a.getWindow().setFlags(disable ? WindowManager.LayoutParams.FLAG_SECURE : ~WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Total RAM in bytes as reported by ActivityManager.
     */
    public static long getDeviceMemory(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    public interface GenericCallback {
        void run();
    }
}
