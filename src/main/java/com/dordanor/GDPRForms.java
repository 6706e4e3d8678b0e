/*
 * Runs the GDPR consent prompt. needToShowGDPRForm decides from the user's country and a stored
 * acceptance flag. showGDPRForm builds a full-screen memo from an asset JSON with the terms link
 * filled in. The memo's actions either open a detail memo or dismiss the prompt, and AGREE also
 * records acceptance. That acceptance is stored as GDPR_ACCEPT = 1 in the default user prefs, the
 * same key needToShowGDPRForm reads. The shared GDPR_POPUP_TAG lets showing and dismissing find
 * the same dialog fragment.
 */
package com.dordanor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.util.HashMap;

public class GDPRForms {
    /**
     * Fragment tag used both to detect a prompt that is already showing and to find it for
     * dismissal.
     */
    public static String GDPR_POPUP_TAG = "GDPR";
    /**
     * Substituted for the <GDPR_TERMS_LINK> tag when the form JSON is loaded.
     */
    public static String GDPR_TERMS_LINK = "https://legal.example/eu-gdpr";

    /**
     * Shows the detail memo from memos/gdpr_inner.json with no action listener. Its tag differs
     * from GDPR_POPUP_TAG, so the main prompt is not dismissed.
     */
    public static void showGDPRInner(AppCompatActivity context) {
        EventLogger.logEvent("GDPR_INNER");

        String jsonStr;
        jsonStr = AssetsUtils.loadJsonFromAssets(context, "memos/gdpr_inner.json");
        NataliTaliMemo ntMsg = new NataliTaliMemo(context, jsonStr, null);
        PopupMessageDialogFragment.showFullScreen(context.getSupportFragmentManager(), ntMsg, "GDPR_INNER");
    }

    public static String getGDPRForm() {
        String jsonStr;
        HashMap<String,String> tagToValue = new HashMap<>();
        // The tag map tells AssetsUtils to put the terms link where <GDPR_TERMS_LINK> appears in
        // the asset.
        tagToValue.put("<GDPR_TERMS_LINK>", GDPR_TERMS_LINK);
        jsonStr = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/gdpr.json", tagToValue);
        return jsonStr;
    }

    public static void markAccept() {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        // Prefs are flushed before logging so the acceptance is persisted, and the event log is
        // flushed too, so the accept event is not left pending.
        prefs.put("GDPR_ACCEPT", 1);
        prefs.flush();
        EventLogger.logEvent("GDPR_ACCEPT", "Ver", "A");
        EventLogger.flush();
    }

    /**
     * Show the GDPR prompt form, unless it is already showing.
     */
    public static void showGDPRForm(final AppCompatActivity context, boolean forceShow, final Runnable acceptCallback) {
        // Returns early when a fragment with the prompt tag already exists, so repeated calls do
        // not stack prompts.
        Fragment existingDialog = context.getSupportFragmentManager().findFragmentByTag(GDPR_POPUP_TAG);
        if (existingDialog != null) return;


        String jsonStr = getGDPRForm();
        EventLogger.logEvent("GDPR_SHOW");
        NataliTaliMemo ntMsg = new NataliTaliMemo(context, jsonStr, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                final PopupMessageDialogFragment dialog;
                // MORE (case-insensitive) opens the details and keeps the prompt. Any other action
                // dismisses it, and only AGREE records acceptance and runs acceptCallback.
                if (action.equalsIgnoreCase("MORE")) {
                    showGDPRInner(context);
                } else {
                    dialog = (PopupMessageDialogFragment) context.getSupportFragmentManager().findFragmentByTag(GDPR_POPUP_TAG);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (action.equalsIgnoreCase("AGREE")) {
                        markAccept();
                        if (acceptCallback != null) acceptCallback.run();
                    }
                }
            }
        });
        PopupMessageDialogFragment popupFragment = PopupMessageDialogFragment.showFullScreen(context.getSupportFragmentManager(), ntMsg, GDPR_POPUP_TAG);
        // Back is disabled, so the prompt closes only through its actions.
        popupFragment.setBackDisabled(true);
    }

    public static boolean isGDPRCountry(Context context) {
        String countryCode = StringsLocalizer.findUserCountry(context);
        String[] gdrpCountries = new String[] { "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IL", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB" };
        boolean found = false;
        // Matches the detected country code against the fixed list exactly, ignoring case; for
        // example "de" matches "DE".
        for (int i = 0; i < gdrpCountries.length; i++)
            if (gdrpCountries[i].compareToIgnoreCase(countryCode) == 0) found = true;
        return found;
    }

    public static boolean needToShowGDPRForm() {
        if (!GDPRForms.isGDPRCountry(Application.get())) return false;
        UserPrefs prefs = Library.getDefaultUserPrefs();
        // A missing key reads as 0, so a user in a listed country who has no recorded acceptance
        // gets the form.
        if (prefs.getInt("GDPR_ACCEPT", 0) == 1) return false;
        return true;
    }
}
