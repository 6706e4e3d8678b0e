/*
 * Builds the legal side-menu page: a memo with a tappable terms row, then a patents heading and
 * paragraph, under a localized title and the base page's back button. The three localized strings
 * go through safeString before being formatted into the memo JSON. The action listener reacts only
 * to the TERMS tag, logging an event and opening the terms view.
 */
package com.dordanor.SideMenu;

import android.view.View;

import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;

/**
 * The legal page of the side menu: the terms of use and privacy policy (shown by
 * {@link AccountView#showTerms}) and the patents notice.
 */
public class TermsAndPatentsFragment extends SideMenuBaseFragment {

    /**
     * Used when the page is re-created; onAttach then takes the callback from the parent fragment.
     */
    public TermsAndPatentsFragment() {
    }

    public TermsAndPatentsFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Terms & Patents");
    }

    @Override
    protected String getMemoJson() {
        // The three %s fill in order: the terms button's text, the heading, then the body
        // paragraph.
        return String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"%s\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/terms\", \"Tag\" : \"TERMS\", \"Arrow\" : \"YES\" }, " +
                        "{ \"Type\" : \"Seperator\" }, { \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\", \"Align\" : \"Left\" }, { \"Type\" : \"SmallSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Align\" : \"Left\" }, { \"Type\" : \"BigSpace\" } ] }",
                NataliTaliMemo.safeString(StringsLocalizer.localize("Terms of Use & Privacy Policy")),
                NataliTaliMemo.safeString(StringsLocalizer.localize("Patents")),
                NataliTaliMemo.safeString(StringsLocalizer.localize("The photo detection, cropping and enhancement technology in this app is protected by patents and patents pending.")));
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                // The call is made on the literal, so a null tag returns false and does nothing,
                // and any other tag is ignored.
                if ("TERMS".equalsIgnoreCase(tag)) {
                    EventLogger.logEvent("SIDE_MENU_SHOW_TERMS");
                    AccountView.showTerms(requireActivity());
                }
            }
        };
    }
}
