/*
 * Builds the help and support side-menu page from an asset memo template, adds a rounded "contact
 * us" header above it, and turns the memo's action tags into app behaviour. getMemoJson fills the
 * template's placeholders, inserting an optional video block only when the library has album
 * files. The listener from getMemoActionListener dispatches on the tag: deep links, the camera
 * tips dialog, clipboard, mail, chat or subscription management. The header's click and the CHAT
 * action both go through registerEmailAndOpenIntercom.
 */
package com.dordanor.SideMenu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.CameraNew.CameraTipsDialog;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.io.File;
import java.util.HashMap;

public class HelpAndSupportFragment extends SideMenuBaseFragment {

    /**
     * No-argument constructor, the one Android uses when it recreates the fragment; here no
     * callback is passed to the base class.
     */
    public HelpAndSupportFragment() {
    }

    public HelpAndSupportFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Help & Support");
    }

    @Override
    protected String getMemoJson() {

        Resources res = Application.get().getResources();
        String FAQ = res.getString(R.string.faq_url);

        // Stays empty when the album has no files, so the <VIDEO> placeholder is then replaced by
        // nothing and no video entry appears.
        String video = "";
        File[] files = Library.getDefault().listAlbumFiles();
        if (files != null && files.length != 0) {
            // The leading ", " lets the loaded block follow the preceding item in the template's
            // JSON list; the two asset file names are passed to the loader with the video memo
            // template.
            video = ", " + AssetsUtils.loadJsonFromAssets(Application.get(), "memos/video_memo.json",
                "howto_video.mp4",
                "howto_subtitles.json"
            );
        }

        // Keys are the literal placeholder strings that appear inside help_support.json.
        HashMap<String, String> jsonReplacements = new HashMap<>();
        jsonReplacements.put("<FAQ_URL>", FAQ);
        jsonReplacements.put("<VIDEO>", video);
        return AssetsUtils.loadJsonFromAssets(requireActivity(), "memos/help_support.json", jsonReplacements);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {

                // Assumes the host activity is a BaseActivity; any other host makes this cast
                // throw.
                BaseActivity activity = (BaseActivity)requireActivity();

                // Tags are matched case-insensitively in an else-if chain, so at most one branch
                // runs; an unknown tag does nothing.
                if (action.equalsIgnoreCase("MOVIE")) {
                    ((Application) activity.getApplication()).startDeepLink(activity, Application.getDeeplinkScheme() + "demo");
                    mCallback.dismiss();
                } else if (action.equalsIgnoreCase("SCANNING_TIPS")) {
                    // When the blocker-tips check returns true, this returns early, so neither the
                    // tips dialog nor the menu dismissal happens.
                    if (Application.get().showCameraBlockerTips(activity, null, true)) {
                        return;
                    }
                    CameraTipsDialog dialog = new CameraTipsDialog();
                    dialog.show(activity.getSupportFragmentManager(), "CAMERA_TIPS");
                    mCallback.dismiss();
                } else if (action.equalsIgnoreCase("COUPON")) {
                    ((Application) activity.getApplication()).startDeepLink(activity, Application.getDeeplinkScheme() + "redeem");
                    mCallback.dismiss();
                } else if (action.equalsIgnoreCase("CLIPBOARD")) {
                    // CLIPBOARD, MAIL, CHAT and MANAGE leave the menu open, unlike the branches
                    // above that call dismiss.
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is the app's unlocalized name and the copied text is whatever
                    // EventLogger.getAppData returns.
                    ClipData clip = ClipData.newPlainText(Application.get().getUnLocalizedName(), EventLogger.getAppData());
                    clipboard.setPrimaryClip(clip);
                    PopupMessageDialogFragment.showAutoDisappearingMessage(activity, null, "Details copied to clipboard");
                } else if (action.equalsIgnoreCase("MAIL")) {
                    Utils.sendMailToSupport(activity);
                } else if (action.equalsIgnoreCase("CHAT")) {
                    registerEmailAndOpenIntercom();
                } else if (action.equalsIgnoreCase("MANAGE")) {
                    EventLogger.logEvent("MANAGE_SUBSCRIPTION_SHOW");
                    Utils.goToManageSubscription(activity);
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes the base class returns a FrameLayout and has created mMemo by now; the header
        // can only be added after that call.
        FrameLayout view = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        View contactHeader = getProfileHeader(view);
        mMemo.addCustomView(contactHeader, false, false, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        return view;
    }

    private View getProfileHeader(ViewGroup parent) {
        final Context c = requireActivity();
        // The parent supplies layout parameters, but attachToRoot is false because
        // mMemo.addCustomView does the attaching.
        View view = LayoutInflater.from(c).inflate(R.layout.side_menu_contact, parent, false);
        View container = view.findViewById(R.id.container);
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A corner radius of half the height gives a pill shape, for example 48 px tall
                // gives a 24 px radius.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
            }
        });
        // Without clipping to the outline, children would still draw square corners over the
        // rounded shape.
        container.setClipToOutline(true);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        title.setText(StringsLocalizer.localize("Contact us for support"));
        title.setTextColor(StyleGuide.COLOR.TITLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the header does the same thing as the memo's CHAT action.
                registerEmailAndOpenIntercom();
            }
        });
        return view;
    }

    private void registerEmailAndOpenIntercom(){
        Utils.registerEmailAndOpenIntercom( requireActivity());
    }
}
