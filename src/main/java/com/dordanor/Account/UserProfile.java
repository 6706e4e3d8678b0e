/*
 * Builds the account and settings screens as JSON layout strings that NataliTaliMemo views render,
 * and handles the tags those views send back. The profile layout is put together from
 * CloudUploader's login, plan and expiry state, from place names stored in the "Cloud"
 * preferences, and from photo and album counts. Card actions go through doAction, either straight
 * to performChangeUserDetails or through a place picker first, and each change ends in a "Saved"
 * popup before the deck moves to the next card. Coupon redemption updates the mail first, then
 * redeems on a worker thread and shows its result back on the UI thread. The settings memo is
 * rebuilt from getSettingsGUI after each toggle, so its On/Off labels always match the preferences
 * just written.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Family.FamilyController;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Metadata.Controllers.PlacePickerController;
import com.dordanor.PushMessages.MyFirebaseMessagingService;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields. Every method reads its state from CloudUploader, from
 * user preferences or from the memo it is given.
 */
public class UserProfile
{
    /**
     * Returns "-" when the key is absent. Otherwise it takes the value's string form and converts
     * its digits through StringsLocalizer.toLocalDigitis. For example, "AlbumsCount" holding 12
     * becomes "12" in local digits, and a missing "PhotosCount" shows "-".
     */
    public static String formatNumber(NSDictionary dict, String key) {
        if (!dict.containsKey(key))
            return "-";
        return StringsLocalizer.toLocalDigitis(dict.get(key).toString());
    }

    /**
     * Returns the whole profile layout as a single JSON object string. The header starts as the
     * free-app block. It is replaced for a logged-in, unexpired account, or for an expired account
     * that still has an expiry date. It is then wrapped with the avatar icon, the card deck, the
     * settings rows and the photo/album counts from extraData.
     */
    public static String fillProfileMemo(CloudUploader cloudUploader, NSDictionary extraData)
    {
        String json;

        // This preference store supplies the stored school, university, hometown and current-town
        // names that pre-fill the place cards below.
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");
        String title = String.format(StringsLocalizer.localize("Hi %@"), NataliTaliMemo.safeString(CloudUploader.getUserDisplayName()));
        // A display name of zero or one character replaces the greeting with a plain "Hello", so
        // the header never reads "Hi " followed by a lone letter or nothing.
        if (CloudUploader.getUserDisplayName().length() <= 1)
        {
            title = StringsLocalizer.localize("Hello");
        }
        String youHaveTitle = StringsLocalizer.localize("You have:");
        String theFreeApp = StringsLocalizer.localize("the free app");
        String limitedVersionText = StringsLocalizer.localize("This is a limited version of Dordanor’s utility on one device. Use it for basic scanning before deciding if you want to upgrade.");
        String upgradeString = StringsLocalizer.localize("Upgrade now to full service");

        // Default header for the free app, with an upgrade button tagged DO_UPGRADE. It is a bare
        // run of array elements with a trailing comma, not a full JSON value. It is spliced into a
        // Frame array later, and the final replace at the end removes the dangling comma.
        String content = String.format("{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" },",
        title, youHaveTitle, theFreeApp, limitedVersionText, upgradeString);

        // Rows for the settings frame. There is no trailing comma here because this string fills
        // its Frame array alone. Each tag, such as DO_SETTINGS, is what the memo reports back when
        // the row is tapped.
        String settingsTable = String.format("{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"Settings\", \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"DO_SETTINGS\", \"Arrow\" : \"YES\" }, " +
                "{ \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Margins\" : \"YES\" }, " +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"Your details\", \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"DO_EDIT_PROFILE\", \"Arrow\" : \"YES\" }");

        String photositeText = "Your photo website";
        // The photo-site row, with its own separator, is added only after FamilyController reports
        // that a site exists. Its tag PHOTOSITE is handled by doAction.
        if (FamilyController.photoSiteCreated(cloudUploader))
            settingsTable = String.format("%s, { \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Margins\" : \"YES\" }, { \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"%s\",  \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"PHOTOSITE\", \"Arrow\" : \"YES\" }", settingsTable, photositeText);

        // True only for a login that has not expired. The expired-but-logged-in case is handled
        // separately further down, so at most one of the two branches replaces the header.
        boolean isLoggedIn = CloudUploader.isLoggedIn() && !CloudUploader.isExpired();
        String photo = "koala.png";

        // Uses the default locale's default date style. Every expiry date shown on this screen
        // goes through this one formatter.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        if (isLoggedIn)
        {
            boolean isFreeTrial = cloudUploader.isFreeTrial();
            Date expireDate = CloudUploader.getBackupPlanExpireDate();
            String benefitsTable = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Seperator\", \"Text\" : \"this includes\" }, ");

            // Emits at most four bullet rows. Indices 0 to 2 show the bullet text as given. Index
            // 3 is replaced by an underlined "See full list" link, and then the loop breaks. With
            // six bullets you get three bullets plus the link. With fewer than four there is no
            // link. Every row is tagged DO_VIEW_SUBSCRIPTION.
            String[] toShow = BenefitsScreen.BENEFITS_BULLETS;
            for (int ii = 0; ii < toShow.length; ii++)
            {
                String str = toShow[ii];
                if (ii == 3)
                    str = String.format("<u>%s</u>", StringsLocalizer.localize("See full list"));
                benefitsTable = String.format("%s { \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" },", benefitsTable, str);
                if (ii == 3)
                    break;
            }

            // The avatar depends on the plan: bear for a paid account, panda for a free trial, and
            // koala (set above) for everyone else. A custom user photo overrides all three further
            // down.
            photo = "bear.png";
            if (isFreeTrial)
                photo = "panda.png";

            String text = "a Dordanor account";
            if (isFreeTrial)
                text = "a free trial account";
            // The subscribed header reuses the greeting and "You have:" and names the account
            // type. It ends with the benefits rows, which already end in a comma, so the fragments
            // that follow can be appended directly.
            String subscribedText = String.format("{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\", \"Tag\" : \"\" }, %s", title, youHaveTitle, StringsLocalizer.localize(text), benefitsTable);
            if (expireDate != null)
            {
                String expirationDate = dateFormat.format(expireDate);
                expirationDate = String.format("<bs>%s</bs>", expirationDate);

                // Each later check overwrites the notice, so the effective priority is: one-time
                // plan, then cancelled, then free trial, then billing issue, then plain renewal.
                // For example, a cancelled free trial shows the "will expire … unless you renew"
                // text. The date is wrapped in a <bs> tag for styling.
                String notice = String.format(StringsLocalizer.localize("Please note: Your account will renew on %@"), expirationDate);
                if (cloudUploader.isBackupBillingIssue())
                {
                    notice = String.format(StringsLocalizer.localize("Please note: We tried to renew your subscription on %@, but your payment didn’t go through."), expirationDate);
                }

                if (isFreeTrial)
                {
                    notice = String.format(StringsLocalizer.localize("Please note: Your free trial ends on %@"), expirationDate);
                }

                if (cloudUploader.isBackupCancelled())
                {
                    notice = String.format(StringsLocalizer.localize("Please note: Your account will expire on %@ unless you renew it."), expirationDate);
                }

                if (CloudUploader.isOnetimePlan())
                    notice = String.format(StringsLocalizer.localize("Please note: Your account is active until %@."), expirationDate);

                // Adds the notice and an underlined "More info" link, both tagged
                // DO_VIEW_SUBSCRIPTION, after the subscribed header.
                content = String.format("%s { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"<s>%s <u>%s</u></s>\", \"Align\" : \"LEFT\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" }, { \"Type\" : \"BigSpace\" },", subscribedText, notice, StringsLocalizer.localize("More info"));
            }
            else
            {
                // With no expiry date the notice is left out entirely, and only spacing follows
                // the benefits.
                content = String.format("%s { \"Type\" : \"BigSpace\" },", subscribedText);
            }

            // Accounts that are not on the one-time plan also get a button tagged
            // DO_SWITCH_ONETIME. The local json is reused here as a scratch string before it later
            // holds the full layout.
            if (!CloudUploader.isOnetimePlan())
            {
                String oneTimePlan = "Learn about our one-time plan";
                json = String.format("{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\",  \"Tag\" : \"DO_SWITCH_ONETIME\" },", oneTimePlan);
                content = String.format("%s %s", content, json);
            }
        }

        // Cannot overlap the isLoggedIn branch, because that one requires an unexpired login. With
        // a known expiry date, the header reverts to the free-app wording plus an expiry line and
        // a renew button that reuses the DO_UPGRADE tag. With no date, the default free header
        // from the top stays in place.
        if (CloudUploader.isLoggedIn() && CloudUploader.isExpired())
        {
            Date date = CloudUploader.getBackupPlanExpireDate();
            if (date != null)
            {
                String expirationDate = dateFormat.format(date);
                String accountExpired = String.format(StringsLocalizer.localize("Your Dordanor account expired on %@"), expirationDate);
                String renewAccount = StringsLocalizer.localize("Renew your account");

                content = String.format("{ \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Color\" : \"PRIMARY\", \"Text\" : \"%s\" },  { \"Type\" : \"BigSpace\" },%s", title, youHaveTitle, theFreeApp, accountExpired, String.format("{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" },", renewAccount));
            }
            else
            {
                photo = "koala.png";
            }
        }

        // A non-empty user photo replaces the animal avatar, and the circle color changes from
        // PRIMARY to WHITE behind it. An empty string keeps the avatar chosen above.
        String color = "PRIMARY";
        if (CloudUploader.getUserPhoto().length() > 0)
        {
            photo = CloudUploader.getUserPhoto();
            color = "WHITE";
        }

        // Puts the tappable avatar (tag DO_PICK_PHOTO, with an edit side icon) in front of the
        // chosen header fragment.
        json = String.format("{ \"Type\" : \"Icon\", \"IconRefSize\" : 45, \"Tag\" : \"DO_PICK_PHOTO\", \"CircleColor\" : \"%s\", \"Icon\" : \"%s\", \"SideIcon\" : \"Actions/edit_profile_pic\",  \"SideIconColor\" : \"title\" }, %s", color, photo, content);

        // The order of the cards sets the deck order that moveToNextCard steps through. Each card
        // tag matches a case in doAction. The four place cards carry PreventEditing, so their text
        // is set by the place picker and not typed in.
        ArrayList<String> items = new ArrayList<>();

        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What’s your first name?<br>So we don’t sound too formal in messages\", \"Placeholder\" : \"Enter your first name\", \"BackgroundColor\" : \"#77cdd9\", \"TextIcon\" : \"balloon\", \"BottomIcon\" : \"balloon_bottom\", \"Tag\" : \"CARD_FIRST_NAME\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(CloudUploader.getUserFirstName())));
        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What’s your last name?<br>Make your profile more complete\", \"Placeholder\" : \"Enter your last name\", \"BackgroundColor\" : \"#77cdd9\", \"TextIcon\" : \"balloon\", \"BottomIcon\" : \"balloon_bottom\", \"Tag\" : \"CARD_LAST_NAME\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(CloudUploader.getUserLastName())));
        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What’s your email address?<br>To make sure you receive important info\", \"Placeholder\" : \"Enter your e-mail\", \"BackgroundColor\" : \"#77c3c0\", \"TextIcon\" : \"email\", \"Tag\" : \"CARD_MAIL\", \"EditorText\" : \"%s\" }", CloudUploader.getUserMail()));
        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What high school did you go to?<br>So we can show photos from there\", \"Placeholder\" : \"Enter school name\", \"BackgroundColor\" : \"#2b536c\", \"TextIcon\" : \"books\", \"Tag\" : \"CARD_HIGHSCHOOL\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_HIGHSCHOOL_NAME", ""))));
        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What college/university did you go to?<br>So we can show you photos from there\", \"Placeholder\" : \"Enter college/university name\", \"BackgroundColor\" : \"#2b536c\", \"TextIcon\" : \"books\", \"Tag\" : \"CARD_UNIVERSITY\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_UNIVERSITY_NAME", ""))));
        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What is your hometown?<br>So we can show photos from there\", \"Placeholder\" : \"Enter city name\", \"BackgroundColor\" : \"#8fb1da\", \"TextIcon\" : \"moon\", \"Tag\" : \"CARD_HOMETOWN\", \"BottomIcon\" : \"neighborhood\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_HOMETOWN_NAME", ""))));
        items.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What is your current city or town?<br>So we can show photos from there\", \"Placeholder\" : \"Enter city name\", \"BackgroundColor\" : \"#8fb1da\", \"TextIcon\" : \"moon\", \"Tag\" : \"CARD_CURRENT_TOWN\", \"BottomIcon\" : \"neighborhood\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_CURRENT_TOWN_NAME", ""))));

        // Joins the cards with ", " and no trailing comma. Indexing item 0 is safe because seven
        // cards are always added above.
        String str = items.get(0);
        for (int ii = 1; ii < items.size(); ii++)
        {
            str = String.format("%s, %s", str, items.get(ii));
        }


        // Builds the outer Scroll array in this order: the header frame (avatar plus content), the
        // card deck frame, the settings frame, and a two-button table showing the photo and album
        // counts. The deck fragment ends in a comma and is followed directly by a MidSpace
        // element, which keeps the array valid. Only the photos label is colored through
        // StyleGuide.
        json = String.format( "{  \"Scroll\" : [" +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"BigSpace\" }, %s ] }, %s" +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Frame\", \"Frame\" : [ %s ] }, { \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"MidSpace\" }, %s, { \"Type\" : \"MidSpace\" } ] }, { \"Type\" : \"BigSpace\" } ] }",
                json,
                String.format("{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"Deck\", \"InnerShadow\" : \"NO\", \"Cards\" : [ %s ] } ] },", str),
                settingsTable,
                String.format("{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"IconOnTop\" : \"YES\", \"NoSideMargins\" : \"YES\", \"BorderPartial\" : \"YES\", \"Buttons\" : [ { \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", \"BgColor\" : \"WHITE\" },{ \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", \"BgColor\" : \"WHITE\" } ] }",
                        UserProfile.formatNumber(extraData, "PhotosCount"),
                        StyleGuide.formatString(Application.get(), StringsLocalizer.localize("Photos created"), StyleGuide.COLOR.PRIMARY),
                        UserProfile.formatNumber(extraData, "AlbumsCount"),
                        StringsLocalizer.localize("Albums created")));

        // Header fragments end in "}," and sit just before " ]". For example, the free header
        // becomes "…DO_UPGRADE }, ]". Collapsing ", ]" to "]" makes the array valid JSON. Only
        // that exact comma-space-bracket sequence is matched.
        json = json.replace(", ]", "]");

        return json;
    }

    /**
     * Hides the keyboard, then posts the "Saved" popup and, 2.5 seconds later, the move to the
     * next card. Both runnables go to a Handler bound to the calling thread's Looper, so this must
     * be called on a Looper thread such as the UI thread.
     */
    static void showSavedAndMoveToNext(final AppCompatActivity activity, final NataliTaliMemo memo, boolean replacing)
    {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memo.getWindowToken(), 0);

        // Posting runs the popup after the current message finishes, so it appears after this
        // event, including the keyboard dismissal, has been handled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved");
            }
        });

        // The delay in milliseconds gives the auto-disappearing "Saved" popup time to show before
        // the deck moves on.
        long duration = 2500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                memo.moveToNextCard();
            }
        }, duration);


    }

    /**
     * Returns true only when at least one field actually changed and was sent to the cloud.
     * Callers treat false as "just advance the card". If the GDPR form is still needed, it shows
     * the form with a retry of this same call as its callback, returns false and sends nothing.
     */
    static boolean performChangeUserDetails(final AppCompatActivity activity, final JSONObject json, final CloudUploader cloudUploader, final NataliTaliMemo memo)
    {
        if (GDPRForms.needToShowGDPRForm())
        {
            GDPRForms.showGDPRForm(activity, true, new Runnable() {
                @Override
                public void run() {
                    performChangeUserDetails(activity, json, cloudUploader, memo);
                }
            });

            return false;
        }

        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(memo.getWindowToken(), 0);
        // Used only to check whether a PROFILE_ key was stored before, which marks the change as a
        // replacement.
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");

        JSONObject newJson = new JSONObject();
        // optString falls back to "", so a missing field counts as empty and is never sent.
        String firstName = json.optString("FirstName", "");
        String lastName = json.optString("LastName", "");

        boolean replacing = false;
        try {
            // A name is sent only when it is non-empty and differs ignoring case. For example,
            // "anna" over a stored "Anna" sends nothing. Replacing is true when some first name
            // already existed.
            if (firstName.length() > 0 && !firstName.equalsIgnoreCase(CloudUploader.getUserFirstName()))
            {
                replacing = CloudUploader.getUserFirstName().length() > 0;
                newJson.put("FirstName", firstName);
            }

            if (lastName.length() > 0 && !lastName.equalsIgnoreCase(CloudUploader.getUserLastName()))
                newJson.put("LastName", lastName);

            // Copies every PROFILE_ key verbatim, such as the _NAME and _ID pairs from the place
            // picker, and marks the change as replacing when preferences already hold that key.
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.startsWith("PROFILE_"))
                {
                    newJson.put(key, json.get(key));

                    if (prefs.contains(key))
                        replacing = true;
                }
            }
        }
        catch (Exception e)
        {
        }

        // An empty newJson means every field matched what is stored, so nothing is uploaded and
        // the caller moves on by itself.
        if (!newJson.keys().hasNext())
        {
            // Nothing changed
            return false;
        }

        // Sends only the changed keys. The call is asynchronous, so the Saved feedback below does
        // not wait for the upload to finish.
        cloudUploader.updateUserDetailsAsync(newJson);


        showSavedAndMoveToNext(activity, memo, replacing);

        return true;
    }

    /**
     * Opens a place picker whose selection listener checks the result and saves it. cardName
     * builds every key. For example, "HOMETOWN" fills the card CARD_HOMETOWN and sends
     * PROFILE_HOMETOWN_NAME and PROFILE_HOMETOWN_ID, the same _NAME key that fillProfileMemo reads
     * back.
     */
    static void showPlacePickerForType(final AppCompatActivity activity, final String type, final String invalidCaseText, final CloudUploader cloudUploader, final String cardName, final NataliTaliMemo memo)
    {
        final PlacePickerController placePicker = new PlacePickerController();
        placePicker.show(activity.getSupportFragmentManager(), type);

        placePicker.setModel(new NSDictionary(), true);
        placePicker.setPlaceSelectionListener(new PlacePickerController.PlaceSelectionListener() {
            @Override
            public void onPlaceSelection(JSONObject jsonObject) {
                try
                {
                    JSONObject result = new JSONObject();

                    // The chosen place must list the expected type in its "types" array, compared
                    // ignoring case, for example "locality" for the town cards. On a mismatch, an
                    // error appears and the picker stays open for another search.
                    JSONArray typesArray = jsonObject.getJSONArray("types");
                    boolean isMatchingType = false;
                    for (int ii = 0; ii < typesArray.length(); ii++)
                        if (typesArray.getString(ii).equalsIgnoreCase(type))
                            isMatchingType = true;

                    if (!isMatchingType)
                    {
                        PopupMessageDialogFragment.showErrorMessage(activity, invalidCaseText);
                        return;
                    }

                    String placeName = jsonObject.getString("name");

                    // The picker is dismissed only after a matching place, so the card text and
                    // the saved values always come from an accepted selection.
                    placePicker.dismiss();

                    memo.setTextOnTextField("CARD_" + cardName, placeName);

                    result.put(String.format("PROFILE_%s_NAME", cardName), placeName);
                    result.put(String.format("PROFILE_%s_ID", cardName), jsonObject.getString("place_id"));

                    performChangeUserDetails(activity, result, cloudUploader, memo);

                }
                catch (Exception e)
                {

                }

                // Reached after a successful save or after a caught exception, but not after the
                // mismatch return inside the try.
                EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", cardName);

            }
        });

    }

    /**
     * Dispatches profile tags. The checks are separate ifs rather than else-ifs, so an action
     * rewritten early can match a later branch in the same call.
     */
    public static boolean doAction(final AppCompatActivity activity, String action, final NataliTaliMemo memo, final CloudUploader cloudUploader)
    {
        try {

            if (action.equalsIgnoreCase("PHOTOSITE"))
            {
                FamilyController.createPhotosite(activity, cloudUploader);
            }

            // An empty place card gets the suffix "_FIELD", so the matching picker branch below
            // opens in this same call. For example, an empty "CARD_HOMETOWN" becomes
            // "CARD_HOMETOWN_FIELD". A card that already has text just advances the deck and is
            // not reopened here.
            if (action.equalsIgnoreCase("CARD_HIGHSCHOOL") || action.equalsIgnoreCase("CARD_HOMETOWN") || action.equalsIgnoreCase("CARD_CURRENT_TOWN") || action.equalsIgnoreCase("CARD_UNIVERSITY"))
            {
                String existingValue = memo.getTextFromTextField(action);
                if (existingValue.length() == 0)
                    action = action + "_FIELD";
                else
                {
                    memo.moveToNextCard();
                }
            }

            if (action.equalsIgnoreCase("CARD_UNIVERSITY_FIELD"))
            {
                showPlacePickerForType(activity,
                        "university",
                        "Sorry, that’s not a college or university name. Try adding the word ‘college’ or ‘university’ in your search.", cloudUploader, "UNIVERSITY", memo);
            }

            if (action.equalsIgnoreCase("CARD_HIGHSCHOOL_FIELD"))
            {
                showPlacePickerForType(activity,
                        "school",
                        "Sorry, that’s not a school name. Try adding the word ‘school’ in your search.", cloudUploader, "HIGHSCHOOL", memo);
            }

            if (action.equalsIgnoreCase("CARD_HOMETOWN_FIELD"))
            {
                showPlacePickerForType(activity,
                        "locality",
                        "Sorry, that’s not a city", cloudUploader, "HOMETOWN", memo);
            }

            if (action.equalsIgnoreCase("CARD_CURRENT_TOWN_FIELD"))
            {
                showPlacePickerForType(activity,
                        "locality",
                        "Sorry, that’s not a city", cloudUploader, "CURRENT_TOWN", memo);
            }

            // When performChangeUserDetails returns false (no change, or the GDPR form is
            // pending), the deck advances here. On true, the Saved flow advances it after its
            // delay and the fill is logged.
            if (action.equalsIgnoreCase("CARD_FIRST_NAME"))
            {
                final JSONObject json = new JSONObject();
                json.put("FirstName", memo.getTextFromTextField("CARD_FIRST_NAME"));

                if (!performChangeUserDetails(activity, json, cloudUploader, memo))
                    memo.moveToNextCard();
                else
                    EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "FIRST_NAME");
            }

            if (action.equalsIgnoreCase("CARD_LAST_NAME"))
            {
                final JSONObject json = new JSONObject();
                json.put("LastName", memo.getTextFromTextField("CARD_LAST_NAME"));

                if (!performChangeUserDetails(activity, json, cloudUploader, memo))
                    memo.moveToNextCard();
                else
                    EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "LAST_NAME");
            }

            // The mail is saved only when it is non-empty and differs ignoring case. The change
            // goes through AccountView.changeUserMail, whose callback shows Saved, advances and
            // logs. An unchanged or empty mail just advances, and a null field does nothing.
            if (action.equalsIgnoreCase("CARD_MAIL"))
            {
                String mailText = memo.getTextFromTextField("CARD_MAIL");
                // Whether a mail already existed is read before the change is made, so it reflects
                // the previous state.
                boolean replacing = CloudUploader.getUserMail().length() > 0;
                if (mailText != null)
                {
                    if (mailText.length() > 0 && !mailText.equalsIgnoreCase(CloudUploader.getUserMail()))
                    {
                        // Copied into a final local so the anonymous Runnable can capture it.
                        final boolean replacing1 = replacing;
                        AccountView.changeUserMail(activity, cloudUploader, mailText, new Runnable() {
                            @Override
                            public void run() {
                                showSavedAndMoveToNext(activity, memo, replacing1);

                                EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "MAIL");
                            }
                        }, null);
                    }
                    else
                        memo.moveToNextCard();
                }
            }
        }
        catch (Exception e)
        {

        }


        // The result does not depend on the action. Exceptions thrown by JSON puts or memo calls
        // above are swallowed, and the method still returns true.
        return true;
    }

    /**
     * Reads the failure reason from a GreaseException's response JSON at Details.Reason. Any
     * missing level leaves "UNKNOWN". The reason is logged together with the code and then mapped
     * to a user message.
     */
    private static void handleCouponError(FragmentActivity activity, Exception e, String coupon)
    {
        String reason = "UNKNOWN";
        if (e instanceof Grease.GreaseException)
        {
            JSONObject resJSON = ((Grease.GreaseException)e).getResJSON();
            if (resJSON != null)
            {
                JSONObject detailsJSON = resJSON.optJSONObject("Details");
                if (detailsJSON != null)
                {
                    reason = detailsJSON.optString("Reason", "UNKNOWN");
                }
            }
        }

        EventLogger.logEvent("COUPON_REDEEM_FAILED", "Code", coupon, "Reason", reason);

        if (reason.equalsIgnoreCase("INVALID_COUPON"))
        {
            PopupMessageDialogFragment.showErrorMessage(activity,  "The code you entered is invalid. Please double-check its spelling.");
        }
        else if (reason.equalsIgnoreCase("COUPON_FINISHED"))
        {
            PopupMessageDialogFragment.showErrorMessage(activity,  "Looks like this code has expired. Sorry.");
        }
        else if (reason.equalsIgnoreCase("ALREADY_USED_BY_USER"))
        {
            PopupMessageDialogFragment.showErrorMessage(activity, "This code has already been used on this device.");
        }
        else if (reason.equalsIgnoreCase("ALREADY_SUBSCRIBED"))
        {
            // An existing subscription gets a two-button dialog instead of a plain error. Its
            // first button passes the activity to AccountView.
            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
                    "DIALOG", "main/coupon", "Subscribed by accident?",
                    "Looks like you already have a subscription account, so codes won't apply. If you subscribed by accident and still wish to use a code, cancel your subscription first and then apply the code here again.",
                    "Manage my subscription", "Close", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AccountView.goToPlayStore(activity);
                        }
                    });
        }
        else
        {
            // Any other reason, including UNKNOWN, shows the exception's own localized message.
            PopupMessageDialogFragment.showErrorMessage(activity,  e.getLocalizedMessage());
        }
    }

    /**
     * An empty code returns at once. Otherwise the mail is updated through changeUserMail first,
     * and redemption starts only inside that callback.
     */
    private static void doRedeemCoupon(final FragmentActivity activity, final CloudUploader cloudUploader, final String coupon, String mail) {
        if (coupon.length() == 0)
            return;

        AccountView.changeUserMail(activity, cloudUploader, mail, new Runnable() {
            @Override
            public void run() {
                LoadingFragment.showLoading(activity.getSupportFragmentManager());

                EventLogger.logEvent("COUPON_TRY_REDEEM", "Code", coupon);

                // redeemCoupon runs on a plain worker thread because it blocks and returns the
                // coupon type. Every UI step, on success and on failure, goes back through
                // runOnUiThread, and both paths close the loading indicator.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            final String type = cloudUploader.redeemCoupon(coupon);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingFragment.closeLoading(activity.getSupportFragmentManager());

                                    // Success closes the entry popup by its tag, COUPON_POPUP. The
                                    // failure path leaves it open, so the code can be corrected
                                    // and tried again.
                                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "COUPON_POPUP");

                                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
                                            "COUPON_SUCCESS_POPUP",
                                            "main/coupon",
                                            "",
                                            "Code applied successfully!",
                                            "Done", null, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Which account screen "Done" opens depends on the
                                                    // type. FREE_TRIAL_YEAR or DISCOUNT passes true, and
                                                    // any type containing FREE_SUBSCRIPTION passes
                                                    // false. Other types just close the popup. The cast
                                                    // requires the activity to be a BaseMainActivity.
                                                    if (type.equalsIgnoreCase("FREE_TRIAL_YEAR") || type.equalsIgnoreCase("DISCOUNT"))
                                                        ((BaseMainActivity)activity).gotoAccountController("COUPON", true);

                                                    if (type.contains("FREE_SUBSCRIPTION"))
                                                        ((BaseMainActivity)activity).gotoAccountController("COUPON", false);
                                                }
                                            }, null, null);

                                    EventLogger.logEvent("COUPON_REDEEM_SUCCESS", "Code", coupon);

                                    // Tells local listeners to re-check feature locks now that the
                                    // account may have changed.
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.dordanor.refresh_locks"));
                                }
                            });
                        }
                        catch (final Exception e)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingFragment.closeLoading(activity.getSupportFragmentManager());

                                    handleCouponError(activity, e, coupon);
                                }
                            });
                        }
                    }
                }).start();
            }
        }, null, "COUPON", true, true);
    }

    /**
     * Shows the code-and-mail entry popup. It pre-fills the mail, and pre-fills the code from the
     * install attribution when one is present.
     */
    public static void showRedeemCouponPopup(final FragmentActivity activity)
    {
        final CloudUploader cloudUploader = CloudUploader.getInstance();

        String installAttribution = cloudUploader.getInstallAttribution();
        String prep = "";
        if (installAttribution != null)
        {
            try {
                // Takes the text after "coupon_", uppercases it and cuts it at the first
                // non-alphanumeric character. For example, "src=ad&x=coupon_abc12&y=1" gives
                // "abc12&y=1", then "ABC12&Y=1", then "ABC12". Without the marker the field stays
                // empty.
                int pos = installAttribution.indexOf("coupon_");
                if (pos >= 0)
                {
                    prep = installAttribution.substring(pos + "coupon_".length()).toUpperCase();

                    Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
                    Matcher matcher = pattern.matcher(prep);
                    if (matcher.find()) {
                        int pos1 = matcher.start();
                        prep = prep.substring(0, pos1);
                    }
                }
            }
            catch (Exception e)
            {}
        }

        String json = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/coupon\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Referral code\", \"Style\" : \"h5\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"If you have a referral code, please enter it along with your email below. (Codes won’t apply if you have a subscription account).\" },{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"Enter referral code\", \"Text\" : \"%s\", \"Tag\" : \"COUPON\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"Enter your email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" }," +
                        "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\", \"Tag\" : \"OK\" }," +
                        "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Cancel\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }," +
                        "{ \"Type\" : \"BigSpace\" } ] }", prep, NataliTaliMemo.safeString(CloudUploader.getUserMail()));

        EventLogger.logEvent("COUPON_SHOW_POPUP");

        // OK reads both fields and redeems. Any other tag, such as CANCEL, dismisses the popup by
        // its COUPON_POPUP tag.
        NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {
                if (action.equalsIgnoreCase("OK"))
                {
                    String mailString = memo.getTextFromTextField("MAIL");
                    String coupon = memo.getTextFromTextField("COUPON");

                    doRedeemCoupon(activity, cloudUploader, coupon, mailString);
                }
               else
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "COUPON_POPUP");

            }
        });

        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "COUPON_POPUP");
    }

    /**
     * Reads each setting fresh, so a refresh always matches the stored preferences. Some flags are
     * inverted: NoAutoFilter 1 shows "Off", AlwaysSaveWithMeta 0 shows "On", and the push label
     * negates getPushDisabled.
     */
    private static String getSettingsGUI()
    {
        boolean oldFancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        int disableAutoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);
        String disableAutoFilterString;
        if (disableAutoFilter == 1)
            disableAutoFilterString = "Off";
        else
            disableAutoFilterString = "On";
        int alwaysSaveWithMeta = Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0);
        String addMeta;
        if (alwaysSaveWithMeta == 0)
            addMeta = "On";
        else
            addMeta = "Off";
        String cloudOnly = CloudUploader.getCloudOnly() ? "On" : "Off";

        String sort = Library.getDefault().getSortMethod().getDisplayText();

        String gui;
        // prepare the settings view
        gui = String.format("{ \"Scroll\" : [ " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Push notifications\", \"Action\" : \"%s\", \"Tag\" : \"PUSH\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Use cellular data to back up your photos.\", \"Action\" : \"%s\", \"Tag\" : \"CELL_DATA\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Photo cropping animation\", \"Action\" : \"%s\", \"Tag\" : \"ANIM\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Automatic photo filter\", \"Action\" : \"%s\", \"Tag\" : \"FILTER\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Saving photo details\", \"Action\" : \"%s\", \"Tag\" : \"ADDMETA\" }, " +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Free up space on this device\", \"Action\" : \"%s\", \"Tag\" : \"CLOUDONLY\" }," +
                        "{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Sort albums by\", \"Action\" : \"%s\", \"Tag\" : \"SORT\" }] }",
                !MyFirebaseMessagingService.getPushDisabled() ? "On" : "Off",
                CloudUploader.getBackupOnCell() ? "On" : "Off",
                oldFancyAnim ? "On" : "Off",
                disableAutoFilterString,
                addMeta,
                cloudOnly,
                sort);

        return gui;
    }

    /**
     * The current value is captured when the dialog opens. The button names the opposite action,
     * and a click stores the negation and rebuilds the settings list.
     */
    private static void switchFancyAnimOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo)
    {
        final boolean oldFancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/photo_cropping_animation", "Want to see the magic?", "Photo cropping animation shows you real-time photo detection and cropping as you scan.", oldFancyAnim ? "Turn off" : "Turn on", "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Library.getDefaultUserPrefs().put("FancyAnim", !oldFancyAnim);
                memo.refreshContent(getSettingsGUI());
            }
        });
    }

    private static void switchPushOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo)
    {
        final boolean pushOn = !MyFirebaseMessagingService.getPushDisabled();

        final String titleString = "Dordanor notifications";
        final String gotIt = "Get instant tips, updates and special offers for the best Dordanor experience.";

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/megaphone", titleString, gotIt, pushOn ? "Turn off" : "Turn on", "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passing the old "on" state as "disabled" flips it. For example, push on becomes
                // disabled = true.
                MyFirebaseMessagingService.setPushDisabled(pushOn);

                memo.refreshContent(getSettingsGUI());
            }
        });
    }


    private static void switchShowMetaPopupOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo)
    {
        int alwaysSaveWithMeta = Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0);
        // Normalizes the stored value to 0 or 1, so 1 - addMeta always writes 0 or 1. For example,
        // a stored 0 writes 1, and the settings row then reads "Off".
        final int addMeta = alwaysSaveWithMeta == 1 ? 1 : 0;

        final String titleString = "Saving photos with details";
        final String gotIt = "Turn this on if you want to manually control this setting each time you save photos. Turn this off if you want the app to automatically save photos with their details.";

        PopupMessageDialogFragment.show(fragmentManager,
                "DIALOG",
                "main/save_with_metadata",
                titleString,
                gotIt,
                alwaysSaveWithMeta == 1 ? "Turn on" : "Turn off",
                "Close",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Library.getDefaultUserPrefs().put("AlwaysSaveWithMeta", 1 - addMeta);
                        memo.refreshContent(getSettingsGUI());
                    }
                },
                null);
    }

    private static void switchAutoFilterOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo)
    {
        // The raw NoAutoFilter value, where 1 means the filter is off. A click writes 1 - value,
        // and logs an event only when the filter is being turned off from 0.
        final int useFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);
        final String titleString = "Automatic photo filter";
        final String gotIt = "By default, the app applies an enhancement filter to your scanned photos. Choose this option if you want to disable this automatic setting.";

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/filter", titleString, gotIt, useFilter == 1 ? "Turn on" : "Turn off", "Close", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (useFilter == 0)
                    EventLogger.logEvent("ACCOUNT_TURN_OFF_AUTO_FILTER");

                Library.getDefaultUserPrefs().put("NoAutoFilter", 1 - useFilter);
                memo.refreshContent(getSettingsGUI());

                // Reads the preference back after writing it, so the processing flag in Algo
                // matches the stored value.
                Algo.setNoAutoFilter(Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1);
            }
        }, null);
    }

    private static void switchCellDataOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo)
    {
        final boolean useCellularData = CloudUploader.getBackupOnCell();
        final String titleString = "Cellular data backup";
        final String gotIt = "Use cellular data to back up your photos.";

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/device", titleString, gotIt, useCellularData ? "Turn off" : "Turn on", "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Flips the backup-on-cellular flag captured when the dialog opened.
                CloudUploader.setBackupOnCell(!useCellularData);
                memo.refreshContent(getSettingsGUI());
            }
        });
    }

    /**
     * When space saving is already active, it only shows an informational dialog with Close, and
     * nothing here turns it off. Otherwise it estimates the saving off the UI thread and offers
     * activation. The context must be an Activity, and a BaseMainActivity for the locked route.
     */
    public static void cloudOnly(final FragmentManager fragmentManager, final NataliTaliMemo memo, final Context context)
    {
        final boolean useCloudOnly = CloudUploader.getCloudOnly();
        if (useCloudOnly)
        {
            String titleString = "Free up space on this device";
            String text = "The space saving process has been activated on this device, and is working in the background. Please note that deleting a photo in the app will result in the deletion of its backup copy as well.";

            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", titleString, text, null, "Close", null);
            return;
        }

        LoadingFragment.showLoading(fragmentManager);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Integer division of the byte estimate by 1,048,576 gives whole megabytes. For
                // example, 157,286,400 bytes gives 150, shown as "You can save: 150MB".
                long sav = Library.getDefault().calcCloudOnlyStorageSaving() / (1024 * 1024);

                try
                {
                    // With the loading indicator shown before the thread starts and closed after
                    // this pause, it stays up for at least half a second.
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    // Do nothing
                }

                String text = String.format("%s<br><br>%s",
                        StringsLocalizer.localize("Photos are compressed to reduce storage use on this device. They remain backed up in full size on the cloud. Deleting a photo in the app will result in the deletion of its backup copy as well."),
                        StringsLocalizer.localize("You can save: %dMB", sav));

                LoadingFragment.closeLoading(fragmentManager);

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String titleString = "Free up space on this device";
                        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", titleString, text, "Activate space saving process", "Close", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Activation needs an unexpired login. It then refreshes the
                                // settings rows and logs the event. Anyone else is routed to the
                                // account screen with "FREESPACE".
                                if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired())
                                {
                                    CloudUploader.getInstance().activateCloudOnly();
                                    memo.refreshContent(getSettingsGUI());

                                    EventLogger.logEvent("ACCOUNT_CLOUD_ONLY");
                                }
                                else
                                    ((BaseMainActivity)context).gotoAccountController("FREESPACE", true);
                            }
                        });
                    }
                });
            }
        }).start();

    }

    /**
     * Shows the album-sort choices from an asset template. When sorting is locked, any choice
     * opens the account screen instead of applying a sort. The context must be a BaseMainActivity.
     */
    public static void onAlbumsSort(Context context, NataliTaliMemo memo) {

        final BaseMainActivity activity = (BaseMainActivity)context;
        // When the SORT lock applies, this becomes an extra JSON property that adds a lock badge.
        // When it does not, it is an empty string, which also acts as the lock flag in the
        // listener.
        final String locked = AccountView.checkLocks(AccountView.LockType.SORT, Application.get()) ? ", \"Badge\" : \"action/lock_small\"" : "";

        UserPrefs.SortMethod sort = Library.getDefault().getSortMethod();

        String json = AssetsUtils.loadJsonFromAssets(activity, "memos/album_sort_popup.json");

        // If the template cannot be loaded, a warning is logged and no popup is shown.
        if (json == null) {
            Log.w("MyAlbumsController", "Unable to load json for album sorting");
            return;
        }

        // The template must have five %s placeholders, used in this order: year checkbox, name
        // checkbox, lock badge, time checkbox, lock badge.
        String finalJson = String.format(json,
                sort == UserPrefs.SortMethod.SORT_YEAR ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
                sort == UserPrefs.SortMethod.SORT_NAME ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
                locked,
                sort != UserPrefs.SortMethod.SORT_TIME ? "item/controllers/checkbox_off" : "item/controllers/checkbox_on",
                locked
        );

        final NataliTaliMemo sortMemo = new NataliTaliMemo(activity, finalJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(final String tag) {
                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SORT");

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // An unrecognized tag falls back to SORT_YEAR. The choice is stored as the
                        // enum ordinal under "AlbumsSort", so reordering SortMethod changes what
                        // saved values mean.
                        UserPrefs.SortMethod sort = UserPrefs.SortMethod.SORT_YEAR;
                        if (tag.equals("YEAR"))
                            sort = UserPrefs.SortMethod.SORT_YEAR;
                        else if (tag.equals("NAME"))
                            sort = UserPrefs.SortMethod.SORT_NAME;
                        else if (tag.equals("TIME"))
                            sort = UserPrefs.SortMethod.SORT_TIME;

                        EventLogger.logEvent("ALBUMS_SORT_" + tag);

                        UserPrefs prefs = Library.getDefaultUserPrefs();
                        prefs.put("AlbumsSort", sort.ordinal());
                        // The preferences are flushed before the refresh broadcast, and then the
                        // outer settings memo (not the sort popup) is rebuilt so its Sort row
                        // shows the new choice.
                        prefs.flush();

                        LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CloudUploader.REFRESH_ALBUMS"));

                        memo.refreshContent(getSettingsGUI());
                    }
                };

                if (locked.length() > 0)
                    activity.gotoAccountController("SORT", true);
                else
                    r.run();
            }
        });

        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), sortMemo, "SORT");

        EventLogger.logEvent("ALBUMS_SORT_SHOW");
    }

    /**
     * Logs the view and builds the settings memo. Each tag maps to one toggle, and any tag not
     * listed is ignored. Every handler is given this same memo, so it can refresh the list after a
     * change.
     */
    public static NataliTaliMemo createSettingsMemo(final FragmentManager fragmentManager, final Context context, final CloudUploader cloudUploader)
    {
        EventLogger.logEvent("ACCOUNT_SHOW_SETTINGS");

        NataliTaliMemo memo = new NataliTaliMemo(context, UserProfile.getSettingsGUI(), new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {
                if (action.equalsIgnoreCase("ANIM"))
                    switchFancyAnimOnOff(fragmentManager, memo);
                else if (action.equalsIgnoreCase("ADDMETA"))
                    switchShowMetaPopupOnOff(fragmentManager, memo);
                else if (action.equalsIgnoreCase("FILTER"))
                    switchAutoFilterOnOff(fragmentManager, memo);
                else if (action.equalsIgnoreCase("PUSH"))
                    switchPushOnOff(fragmentManager, memo);
                else if (action.equalsIgnoreCase("CELL_DATA"))
                    switchCellDataOnOff(fragmentManager, memo);
                else if (action.equalsIgnoreCase("CLOUDONLY"))
                    cloudOnly(fragmentManager, memo, context);
                else if (action.equalsIgnoreCase("SORT"))
                    onAlbumsSort(context, memo);
            }
        });

        return memo;
    }
}
