/*
 * Builds the top-level side menu from an asset memo template and reacts to its items. getMemoJson
 * fills placeholders with an optional login button, a social-buttons block and a version line. The
 * action listener logs each tap and then opens sub-fragments or deep links. onCreateView adds a
 * profile or upgrade header whose look and tap target depend on read-only, logged-in and mini-app
 * state. It also places a stars image beside the "DORDANOR" item and re-centres that image on the
 * item before every frame, following the memo's scroll.
 */
package com.dordanor.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;
import java.util.regex.Matcher;

public class SideMenuMainFragment extends SideMenuBaseFragment {

    /**
     * JSON fragment with a trailing comma so that it can sit before later entries in the template;
     * it is inserted at <LOGIN> only for users who are not logged in.
     */
    private static final String LOGIN_BUTTON = "{ \"Type\" : \"Button\", \"Text\" : \"Log in\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/subscription\", \"Tag\" : \"LOGIN\", \"IconColor\": \"TITLE\", \"Style\": \"item\", \"TextColor\": \"TITLE\" }, {\"Type\": \"BigSpace\" },";

    private static final String TWITTER_ID = "3009980371";
    private static final String TWITTER_URL = "https://twitter.com/exampleapp";

    /**
     * Web page address; getFacebookPageURL either returns it unchanged or wraps it in an app deep
     * link.
     */
    private static final String FACEBOOK_URL = "https://www.facebook.com/ExampleApp";

    public SideMenuMainFragment() {
    }

    SideMenuMainFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected String getMemoJson() {

        Activity activity = requireActivity();
        // If the package lookup throws, the exception is swallowed and <VERSION> is replaced by an
        // empty string.
        String version = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = String.format("%s %s", Application.getLocalizedName(), pInfo.versionName);
            if(Application.get().isMiniApp()) {
                // Uses HTML-style markup, so the memo renders the extra mini-app line in bold on a
                // new line.
                version += "<br><b>" + StringsLocalizer.localize("By Dordanor") + "</b>";
            }
        } catch (Exception ignored) { }

        // The button template gets the URL chosen by getTwitterPageURL, and ", " is appended so
        // the block can be followed by more template entries.
        String buttons = AssetsUtils.loadJsonFromAssets(activity, "memos/side_menu_buttons.json",
            getTwitterPageURL(activity)
        ) + ", ";

        HashMap<String, String> jsonReplacements = new HashMap<>();
        String loginButton = CloudUploader.isLoggedIn() ? "" : LOGIN_BUTTON;
        jsonReplacements.put("<LOGIN>", loginButton);
        jsonReplacements.put("<BUTTONS>", buttons);
        jsonReplacements.put("<VERSION>", version);
        return AssetsUtils.loadJsonFromAssets(activity, "memos/side_menu_items.json", jsonReplacements);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {

                BaseActivity activity = (BaseActivity)requireActivity();

                // Every tap is logged first, including tags that no branch below handles.
                EventLogger.logEvent("SIDE_MENU_ITEM_CLICKED",
                    "Item",
                    action
                );
                // These are separate ifs rather than an else-if chain, but each one compares
                // against a different tag, so at most one of them runs.
                if (action.equalsIgnoreCase("LOGIN")) {
                    ((Application) activity.getApplication()).startDeepLink(activity, Application.getDeeplinkScheme() + "login");
                    mCallback.dismiss();
                }
                if (action.equalsIgnoreCase("HELP")) {
                    openFragment(new HelpAndSupportFragment(mCallback));
                }
                if (action.equalsIgnoreCase("FEEDBACK")) {
                    Utils.giveUsFeedback((AppCompatActivity)requireActivity(), "Menu");
                }
                // A mini app opens settings inside the menu; otherwise it leaves through a deep
                // link, without dismissing the menu as the LOGIN branch does.
                if (action.equalsIgnoreCase("SETTINGS")) {
                    if (Application.get().isMiniApp()) {
                        openFragment(new SettingsFragment(mCallback));
                    } else {
                        Application.get().startDeepLink(activity, Application.getDeeplinkScheme() + "sidemenu_settings");
                    }
                }
                if (action.equalsIgnoreCase("LICENSE")) {
                    openFragment(new TermsAndPatentsFragment(mCallback));
                }
                if (action.equalsIgnoreCase("FB_PAGE")) {
                    EventLogger.logEvent("VISIT_FB_PAGE");
                    Intent openPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL(activity)));
                    activity.startActivity(openPageIntent);
                }
                if (action.equalsIgnoreCase("DORDANOR")) {
                    Utils.openDordanorPromotionPage(getActivity());
                }
                if (action.equalsIgnoreCase("SIGNUP")) {
                    Utils.registerMailFromSideMenu((AppCompatActivity)getActivity(), "SIDEMENU");
                }
                action.equalsIgnoreCase("VERSION");
                if (action.equalsIgnoreCase("MAIL")) {
                    Utils.sendMailToSupport(activity);
                } else if (action.equalsIgnoreCase("CHAT")) {
                    Utils.registerEmailAndOpenIntercom(requireActivity());
                }
            }
        };
    }

    /**
     * Tells the base class that this is the menu's root page.
     */
    @Override
    protected boolean isTopFragment() {
        return true;
    }

    @Override
    protected View getTitleView() {
        // The title area shows the app logo drawable instead of a text label.
        DrawableView view = new DrawableView(requireActivity());
        view.setDrawable(requireActivity().getDrawable(R.drawable.app_logo));
        return view;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        View contactHeader = getProfileHeader(view);
        mMemo.addCustomView(contactHeader, false, false, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // The "DORDANOR" item gets a stars image that tracks its vertical position; with no such
        // item nothing is added.
        final View promotionView = mMemo.findViewWithTag("DORDANOR");
        if(promotionView != null) {
            if (promotionView.getId() == 0) {
                promotionView.setId(View.generateViewId());
            }
            final ImageView img = new ImageView(inflater.getContext());
            img.setImageResource(R.drawable.stars);
            if (view != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Negative margins cancel mMemo's horizontal padding, so the image can reach the
                // memo's edges.
                lp.leftMargin = -mMemo.getPaddingLeft();
                lp.rightMargin = -mMemo.getPaddingRight();
                lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

                // In right-to-left languages the image is anchored to the right edge and mirrored
                // horizontally with scaleX -1.
                if(StyleGuide.isRTLLanguage()) {
                    lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    img.setScaleX(-1f);
                }
                // Index 1 places the image after the first child, so with the default drawing
                // order it draws above that child and below the rest.
                mMemo.addView(img, 1, lp);
            }

            // Returning true lets each frame draw; since this runs before every draw, the image
            // keeps following the item while the memo scrolls.
            final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    updatePromotionView(img, promotionView);
                    return true;
                }
            };
            // The pre-draw listener is added on attach and removed on detach, so the window's tree
            // observer does not keep calling it after mMemo leaves the window.
            mMemo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                }
            });
        }
        return view;
    }

    private void updatePromotionView(ImageView img, View target) {
        // Finds the target's vertical centre, corrected for the memo's scroll; for example top
        // 400, bottom 500 and scroll 120 give 450 − 120 = 330.
        int imgY = (target.getTop() + target.getBottom()) / 2 - mMemo.getViewScrollY();

        // Centres the image on that point; a measured height of 80 with centre 330 gives top 290
        // and bottom 370.
        img.setTop(imgY - img.getMeasuredHeight() / 2);
        img.setBottom(imgY + img.getMeasuredHeight() / 2);
        img.setMaxHeight(img.getBottom() - img.getTop());
    }

    private View getProfileHeader(ViewGroup parent) {

        final Activity activity = requireActivity();
        final String deeplink;

        View view = LayoutInflater.from(activity).inflate(R.layout.side_menu_profile, parent, false);
        View container = view.findViewById(R.id.container);
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
            }
        });
        container.setClipToOutline(true);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        ImageView bg = (ImageView) view.findViewById(R.id.background);

        // 8 dp converted to pixels; the icon paddings below use one or two times this value.
        int minPadding = UIUtils.dpToPxi(8f, getActivity());
        boolean isRegisteredUser = CloudUploader.isLoggedIn();
        String text = Application.get().getAssetsProvider().getSideMenuUpgradeTitle(isRegisteredUser);

        // There are three header states: read-only, logged in and guest. Each branch assigns the
        // final deeplink once, and the read-only branch leaves it null because the click handler
        // never reaches the deep-link call in that state.
        if(Application.get().isReadOnly()) {
            text = StringsLocalizer.localize("Sign up for updates");
            bg.setImageResource(R.drawable.cloud);
            icon.setPadding(minPadding * 2, minPadding, minPadding * 2, minPadding);
            icon.setImageResource(R.drawable.sidemenu_header_photo);
            deeplink = null;
        } else {
            if (isRegisteredUser) {
                bg.setImageResource(R.drawable.cloud);
                icon.setPadding(minPadding * 2, minPadding, minPadding * 2, minPadding);
                icon.setImageResource(R.drawable.sidemenu_header_photo);
                deeplink = Application.getDeeplinkScheme() + "profile";
            } else {
                // An upgraded guest in a mini app gets no header, although the view is still
                // filled in below.
                if(CloudUploader.isUpgraded() && Application.get().isMiniApp()){
                    view.setVisibility(View.GONE);
                }
                bg.setImageResource(R.drawable.flower);
                icon.setImageResource(R.drawable.coconut);
                icon.setPadding(0, minPadding, 0, 0);
                deeplink = Application.getDeeplinkScheme() + "subscribe?SIDEMENU";
            }
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(StyleGuide.TYPEFACE.DEFAULT);

        // Make <b> sections bold, then strip all markup tags
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        Matcher matcher = StyleGuide.PATTERN_B.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(0), matcher.end(0), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        matcher = StyleGuide.PATTERN_TAG.matcher(spannable);
        while (matcher.find()) {
            // Removing text shifts every later index, so the matcher is reset and scans again from
            // the start; the loop ends once no tag is left.
            spannable.replace(matcher.start(), matcher.end(), "");
            matcher.reset(spannable);
        }
        title.setText(spannable);
        title.setTextColor(StyleGuide.COLOR.TITLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap checks read-only first, then a logged-in user in a mini app, who gets
                // the account popup. Every other case starts the deep link chosen above and
                // dismisses the menu.
                if(Application.get().isReadOnly()) {
                    Utils.registerMailFromSideMenu((AppCompatActivity)getActivity(), "SIDEMENU");
                } else if (isRegisteredUser
                        && Application.get().isMiniApp()) {
                    EventLogger.logEvent("SHOW_ACCOUNT");
                    AccountView.showAccountInfoPopup(requireActivity());
                } else {
                    Application.get().startDeepLink(activity, deeplink);
                    mCallback.dismiss();
                }
            }
        });
        return view;
    }

    private String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Reads the installed app's versionCode; if the package is missing, the lookup throws
            // and the catch below returns the plain web URL.
            int patch = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            // Only at or above this versionCode is the web URL wrapped in the app's modal deep
            // link.
            if (patch >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else {
                return FACEBOOK_URL;
            }
        } catch (Exception e) {
            return FACEBOOK_URL;
        }
    }

    private String getTwitterPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only checks whether the package exists; if it does the app's user deep link is
            // returned, and if the lookup throws the web URL is used.
            packageManager.getPackageInfo("com.twitter.android", 0);
            return "twitter://user?user_id=" + TWITTER_ID;
        } catch (Exception e) {
            return TWITTER_URL;
        }
    }
}
