/*
 * Creates and shows the logged-in account's family photo website. createPhotosite is the entry
 * point: with an active account and a stored PIN it goes straight to showPhotosite; without an
 * active account it sends the user to the account screen; otherwise it asks for a title, and
 * createOnServer calls the server behind the shared loading dialog, stores the reply's PIN,
 * address and title, then shows the site. showPhotosite builds a JSON layout for a memo popup
 * whose invite button hands off to invite, which shares the details as plain text. Every
 * preference read or write goes through getPrefs, so all values live in the cloud namespace.
 */
package com.dordanor.Family;

import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import org.json.JSONObject;

/**
 * The user's family photo website ("photosite"): a page where family members see the user's
 * albums after entering the site's PIN (the same PIN the family-share viewer logs in with).
 * The site is created on the server for the logged-in account; its PIN, address and title are
 * kept in the account's "Cloud" preferences, so they go away on logout.
 */
public class FamilyController {
    /**
     * Used both as the preference key and as the field name read from the server reply in
     * createOnServer, so changing it changes both.
     */
    private static final String PREF_PIN = "FamilySharePin";
    /**
     * Like PREF_PIN, this is both the preference key and the reply field holding the site's
     * address.
     */
    private static final String PREF_URL = "FamilyShareURL";
    /**
     * Shared by the title prompt and the site popup, so onAction can dismiss the popup by this
     * tag.
     */
    private static final String DIALOG_TAG = "PHOTOSITE";

    /**
     * Only static methods; never instantiated.
     */
    private FamilyController() {
    }

    /**
     * Whether the logged-in account has a photo website: every active account has one (the
     * profile lists it, and the first visit sets it up on the server).
     */
    public static boolean photoSiteCreated(CloudUploader cloud) {
        // Checks only the account state, not whether a PIN is stored; of cloud it checks only that
        // it is non-null.
        return cloud != null && CloudUploader.isLoggedIn() && !CloudUploader.isExpired();
    }

    /**
     * Shows the user's photo website (PIN, address and an invite to share); when there is none yet,
     * asks for the site's title and creates it on the server first. Creating one needs an active
     * account, so a user without one is sent to the account screen.
     */
    public static void createPhotosite(final AppCompatActivity activity, final CloudUploader cloud) {
        // An active account with no stored PIN falls through to the title prompt, so the stored
        // PIN is what decides between showing the site and creating it.
        if (photoSiteCreated(cloud) && !TextUtils.isEmpty(getPrefs().getString(PREF_PIN, null))) {
            EventLogger.logEvent("PHOTOSITE_SHOW");
            showPhotosite(activity);
            return;
        }

        // A null cloud with a live, unexpired account is not stopped here and goes on to the
        // prompt.
        if (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
            EventLogger.logEvent("PHOTOSITE_NEEDS_ACCOUNT");
            // Only a BaseMainActivity can switch to the account screen; from any other activity
            // this just logs and returns.
            if (activity instanceof BaseMainActivity) {
                ((BaseMainActivity) activity).gotoAccountController("PHOTOSITE", true);
            }
            return;
        }

        EventLogger.logEvent("PHOTOSITE_CREATE_SHOW");
        // The localizer fills "%@" with the last name, so an account with a last name gets the
        // family-name title as the prefilled text.
        String defaultTitle = StringsLocalizer.localize("Our family photos");
        if (CloudUploader.getUserLastName().length() > 0) {
            defaultTitle = StringsLocalizer.localize("The %@ family photos", CloudUploader.getUserLastName());
        }
        PopupMessageDialogFragment.showMessageBoxWithTextFieldAndIcon(activity.getSupportFragmentManager(),
                Application.get().getAssetsProvider().getMainAppIcon(),
                StringsLocalizer.localize("Your photo website"),
                StringsLocalizer.localize("Create a private website with your albums. Your family can see it with a PIN code."),
                defaultTitle,
                StringsLocalizer.localize("Website title"),
                StringsLocalizer.localize("Create website"),
                StringsLocalizer.localize("Cancel"),
                new PopupMessageDialogFragment.OnTextPopupListener() {
                    @Override
                    public void onAccept(PopupMessageDialogFragment df, String text) {
                        // Returning before dismiss keeps the dialog open on blank input, so the
                        // user can type a title.
                        if (text == null || text.trim().isEmpty()) {
                            return;
                        }
                        df.dismiss();
                        // The title is trimmed, e.g. "  Smiths " is sent as "Smiths".
                        createOnServer(activity, cloud, text.trim());
                    }
                },
                DIALOG_TAG);
    }

    /**
     * The loading dialog is shown before the request and closed on both the success and the error
     * path, so no branch leaves it up.
     */
    private static void createOnServer(final AppCompatActivity activity, final CloudUploader cloud, final String title) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        LoadingFragment.showLoading(fm);

        new Promise<JSONObject>() {
            @Override
            protected JSONObject execute() throws Throwable {
                // Runs off the main thread once runAsync starts the promise; the title is sent
                // under the FAMILY_SHARE_TITLE key.
                return Grease.executeCommand("api/fs/v2/user", "CreateFamilyShare", CloudUploader.Prefs.FAMILY_SHARE_TITLE, title);
            }
        }.onSuccess(new Promise.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                LoadingFragment.closeLoading(fm);
                // A reply without a PIN, or a null reply, is treated as a failure even though the
                // call itself succeeded.
                String pin = res != null ? res.optString(PREF_PIN, "") : "";
                if (pin.length() == 0) {
                    EventLogger.logEvent("PHOTOSITE_CREATE_FAILED", "Reason", "No PIN");
                    PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.localize("We couldn't create your photo website. Please try again later."));
                    return;
                }

                UserPrefs prefs = getPrefs();
                prefs.put(PREF_PIN, pin);
                // The address may be stored as empty; showPhotosite and invite then leave out the
                // address line.
                prefs.put(PREF_URL, res.optString(PREF_URL, ""));
                // Falls back to the title the user typed when the reply carries none.
                prefs.put(CloudUploader.Prefs.FAMILY_SHARE_TITLE, res.optString(CloudUploader.Prefs.FAMILY_SHARE_TITLE, title));
                // Flushed before showing, since showPhotosite reads these values back from
                // preferences.
                prefs.flush();

                EventLogger.logEvent("PHOTOSITE_CREATED");
                showPhotosite(activity);
            }
        }).onError(new Promise.ErrorCallback<JSONObject>() {
            @Override
            public void onError(Throwable error) {
                LoadingFragment.closeLoading(fm);
                EventLogger.logEvent("PHOTOSITE_CREATE_FAILED", "Reason", String.valueOf(error.getMessage()));
                PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.localize("We couldn't create your photo website. Please try again later."));
            }
        }).runAsync();
    }

    /**
     * Reads everything from preferences rather than taking parameters, so the popup after creation
     * and on later visits is built the same way.
     */
    private static void showPhotosite(final AppCompatActivity activity) {
        UserPrefs prefs = getPrefs();
        final String pin = prefs.getString(PREF_PIN, "");
        final String url = prefs.getString(PREF_URL, "");
        final String title = prefs.getString(CloudUploader.Prefs.FAMILY_SHARE_TITLE, StringsLocalizer.localize("Your photo website"));

        // Either empty or two elements ending in a comma, placed before the PIN line, so the array
        // is well formed with or without an address.
        String urlLine = "";
        if (url.length() > 0) {
            // The address is both the underlined text shown and the link target.
            urlLine = String.format("{ \"Type\" : \"Text\", \"Text\" : \"<u>%s</u>\", \"Link\" : \"%s\" }, { \"Type\" : \"SmallSpace\" },",
                    NataliTaliMemo.safeString(url), NataliTaliMemo.safeString(url));
        }
        // The Tag values INVITE and CANCEL are what onAction receives when the button or the close
        // text is tapped.
        String json = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\" }, { \"Type\" : \"SmallSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"SmallSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\" }, { \"Type\" : \"MidSpace\" }, %s " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s <b>%s</b>\", \"Style\" : \"h5\" }, { \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"INVITE\" }, { \"Type\" : \"MidSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, { \"Type\" : \"BigSpace\" } ] }",
                Application.get().getAssetsProvider().getMainAppIcon(),
                NataliTaliMemo.safeString(title),
                StringsLocalizer.localize("Your family can see your albums on your photo website. They just need the PIN code below."),
                urlLine,
                StringsLocalizer.localize("PIN:"),
                NataliTaliMemo.safeString(pin),
                StringsLocalizer.localize("Invite family"),
                StringsLocalizer.localize("Close"));

        NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // Every action closes the popup first; only INVITE goes on to share, so CANCEL
                // just closes it.
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), DIALOG_TAG);
                if ("INVITE".equalsIgnoreCase(tag)) {
                    invite(activity, title, url, pin);
                }
            }
        });
        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, DIALOG_TAG);
    }

    private static void invite(AppCompatActivity activity, String title, String url, String pin) {
        EventLogger.logEvent("PHOTOSITE_INVITE");
        // Builds a title line, an optional address line and a PIN line; with no address the
        // message has two lines, e.g. the title sentence then "PIN: " and the stored PIN.
        String text = StringsLocalizer.localize("Come see our family photos \"%@\".", title);
        if (url.length() > 0) {
            text += "\n" + url;
        }
        text += "\n" + StringsLocalizer.localize("PIN:") + " " + pin;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick any app that accepts plain text, with the title as
        // subject.
        activity.startActivity(Intent.createChooser(sendIntent, StringsLocalizer.localize("Invite family")));
    }

    private static UserPrefs getPrefs() {
        return Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE);
    }
}
