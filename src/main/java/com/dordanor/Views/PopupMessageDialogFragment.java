/*
 * Shows a modal popup whose content is a NataliTaliMemo built from a JSON-like layout string,
 * hosted in a DialogFragment whose window is stretched to full screen with a transparent
 * background. Static factory methods set fields on a new instance and call show, catching any
 * failure. onCreateView later turns those fields into a click-catching shade holding a panel that
 * is sized and placed for centered, full-screen, bottom or tip display, and builds the memo from
 * caption, text, buttons and link unless one was supplied. Memo actions and shade taps go through
 * one closer that resolves any pending hide promise and dismisses before OK or Cancel listeners
 * run. Variants add a timed auto-dismissing message, a text-entry prompt and a plain AlertDialog
 * for errors.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class PopupMessageDialogFragment extends DordanorDialogFragment
{
    /**
     * When true, a tap on the shade outside the panel runs the closer; the shade is clickable
     * either way, so taps never reach the views beneath it.
     */
    private boolean mTouchToClose = true;
    private String mIconName;
    private String mCaption;
    private String mText;
    private String mOkText;
    private String mCancelText;
    private View.OnClickListener mOkListener;
    private View.OnClickListener mCancelListener;
    /**
     * Content view of the popup; when a factory supplies it, createDialogView adds it as is and
     * skips building one from the caption, text and button fields.
     */
    private NataliTaliMemo mMemo;
    /**
     * Set only by showAutoDisappearingMessage; the closer and onStop finish it, and it being
     * non-null is what makes onStop dismiss the popup.
     */
    private Promise<Object> mHidePromise;
    /**
     * Narrows the centered panel by giving it wide side margins, computed in createDialogView.
     */
    private boolean mMakeSmall;
    /**
     * Makes the panel fill the whole shade, with no navigation-bar padding.
     */
    private boolean mFullScreenPopup;
    public static final String DEFAULT_FRAGMENT_TAG = "DIALOG";
    private View mHeaderView;
    private String mLink;
    private boolean mShowFromBottom;
    private boolean mShowAsTip;
    private int mTipBottomPadding;

    @Override
    protected boolean hasFrame() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Context context = inflater.getContext();

        // The closer is shared by shade taps and memo actions: it first resolves a pending hide
        // promise so anyone waiting on showAutoDisappearingMessage is released, then dismisses.
        return createDialogView(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHidePromise != null) {
                    mHidePromise.finish(null);
                }
                dismiss();
            }
        });
    }

    private View createDialogView(final Context context, final View.OnClickListener closer)
    {
        float density = context.getResources().getDisplayMetrics().density;

        // The shade's bottom padding equals the navigation height reported by a BaseActivity host,
        // so bottom-anchored panels sit above it; any other host gets no padding.
        int navHeight = getActivity() instanceof BaseActivity ? ((BaseActivity) getActivity()).getWindowLayout().getNavigationHeight() : 0;

        FrameLayout shade = new FrameLayout(context);
        shade.setPadding(0, 0, 0, navHeight);
        shade.setBackgroundColor(0x00000000);
        shade.setClickable(true);


        LinearLayout panel;
        // Tip mode wins over bottom mode, which wins over full screen; when none is set, the panel
        // is a centered rounded card.
        if (mFullScreenPopup || mShowFromBottom || mShowAsTip)
        {
            if (mShowAsTip)
            {
                panel = new PopupMessageController.LayoutWithRounded(context, true);
                panel.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.BOTTOM;

                // Tip side padding is 15% of the screen width on each side, e.g. 162 px for a 1080
                // px wide screen.
                int padding = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.15f);
                panel.setPadding(padding, 0, padding, mTipBottomPadding);
                panel.setLayoutParams(p);
                panel.setBackground(null);
            }
            else if (mShowFromBottom)
            {
                panel = new LinearLayout(context);
                panel.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.BOTTOM;
                panel.setLayoutParams(p);
                panel.setBackgroundResource(R.drawable.action_grid_bg);
            }
            else
            {
                panel = new LinearLayout(context);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Full screen drops the navigation padding so the panel covers the whole window.
                shade.setPadding(0, 0, 0, 0);
                p.gravity = Gravity.CENTER;
                panel.setLayoutParams(p);
                panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
        }
        else
        {
            panel = new LinearLayout(getActivity());
            // The outline is recomputed from the view's current size, and clipToOutline clips the
            // memo's content to the card's rounded corners.
            panel.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getContext().getResources().getDimension(R.dimen.topcard_corner_radius));
                }
            });
            panel.setClipToOutline(true);

            panel.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER;
            int margin = (int) getActivity().getResources().getDimension(R.dimen.default_margin);

            boolean tablet = UIUtils.isTablet(context);
            // On tablets, or when mMakeSmall is set, each side margin becomes a share of the
            // screen width: 35% for a small popup on a tablet, 25% otherwise. A small popup on a
            // 1200 px tablet gets 420 px per side, leaving at most 360 px for the card; a phone
            // popup with mMakeSmall at 1080 px gets 270 px per side.
            if (mMakeSmall || tablet)
            {
                margin = (int) (context.getResources().getDisplayMetrics().widthPixels * (tablet ? (mMakeSmall ? .35f : .25f) : .25f));
            }

            p.leftMargin = margin;
            p.rightMargin = margin;
            panel.setLayoutParams(p);
            panel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);


        }

        shade.addView(panel);

        panel.setTag("Panel");


        // Built only when no memo was supplied, which is the case for popups made by create and
        // the show overloads.
        if (mMemo == null)
        {
            // The OK block, a spacer followed by an action button tagged OK, ends up present only
            // when mOkText is non-null, whatever mOkListener is; without it the popup offers just
            // the cancel text.
            String okField = mOkListener == null && mOkText == null ? "" : String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", mOkText);
            okField = mOkText == null ? "" : okField;

            // The link is added as an extra "Link" key inside the main text element's object,
            // right after its Padding key.
            String linkField = mLink != null ? ", \"Link\" : \"" + mLink + "\"" : "";

            // The caption block is filled in here, so the template itself only keeps five placeholders
            String memoTemplate = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\" }," +
                    (mCaption != null && mCaption.length() > 0 ?
                            String.format("{ \"Type\" : \"SmallSpace\" }," +
                                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },", NataliTaliMemo.safeString(mCaption).replace("%", "%%")) : "") +
                    "{ \"Type\" : \"MidSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\" %s },{ \"Type\" : \"SmallSpace\" }, %s" +
                    "{ \"Type\" : \"BigSpace\" }," +

                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, " +
                    "{ \"Type\" : \"BigSpace\" } ] }";

            // The five arguments fill the icon, text, link attribute, OK block and cancel text in
            // that order. The caption was spliced in earlier with each % doubled, so "50% off"
            // sits in the template as "50%% off" and this format turns it back into "50% off"
            // instead of reading it as a format specifier.
            String memoText = String.format(memoTemplate, mIconName, NataliTaliMemo.safeString(mText), linkField, okField, NataliTaliMemo.safeString(mCancelText));

            // Every action first closes the popup, then runs the OK or Cancel listener matched
            // case-insensitively by tag; any other tag only closes.
            mMemo = new NataliTaliMemo(context, memoText, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag) {
                    closer.onClick(null);
                    if (tag.equalsIgnoreCase("OK") && mOkListener != null) {
                        mOkListener.onClick(null);
                    }
                    if (tag.equalsIgnoreCase("CANCEL") && mCancelListener != null) {
                        mCancelListener.onClick(null);
                    }
                }
            });
        }

        // The memo is added first so that inserting the header at index 0 places the header above
        // it.
        panel.addView(mMemo);

        if (mHeaderView != null) {
            // Vertical orientation stacks the header over the memo, and the memo is given full
            // width and wrapped height.
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.addView(mHeaderView, 0);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mMemo.setLayoutParams(lp);
        }

        {
            // Clearing the memo background lets the panel's colour, drawable or rounded clip show
            // through.
            mMemo.setBackground(null);
        }


        if (mTouchToClose) {
            shade.setOnClickListener(closer);
        }

        return shade;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The dialog window is stretched to the full screen and made transparent, so the shade
        // covers the whole window and the panel's own layout params decide where the popup sits.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * The shorthand overloads fill in DEFAULT_FRAGMENT_TAG, a null cancel listener and a null link
     * as needed; every one of them ends in the ten-argument show.
     */
    public static PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener)
    {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okButtonText, cancelButtonText, okListener);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String tag, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener) {
        return show(fm, tag, iconName, caption, text, okButtonText, cancelButtonText, okListener, null);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String tag, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        return show(fm, tag, iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener, null);
    }

    /**
     * Builds an unshown popup by plain field assignment, so a caller can adjust it, for instance
     * with setHeaderView, before showing it.
     */
    public static PopupMessageDialogFragment create(String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener, String link) {
        PopupMessageDialogFragment df = new PopupMessageDialogFragment();

        df.mIconName = iconName;
        df.mCaption = caption;
        df.mText = text;
        df.mOkText = okButtonText;
        df.mCancelText = cancelButtonText;
        df.mOkListener = okListener;
        df.mCancelListener = cancelListener;
        df.mLink = link;

        return df;
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener, String link) {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener, link);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String tag, String iconName, String caption, String text, String okButtonText, String cancelButtonText, View.OnClickListener okListener, View.OnClickListener cancelListener, String link) {

        PopupMessageDialogFragment df = create(iconName, caption, text, okButtonText, cancelButtonText, okListener, cancelListener, link);

        // Failures from the FragmentManager, such as a show requested after the host saved its
        // state, are logged and swallowed; the instance is returned even if it never appeared.
        try {
            df.show(fm, tag);
        } catch (Exception e)
        {
            Log.d("jorin", "Popup show failed: " + e.toString());

            e.printStackTrace();
        }

        return df;
    }

    /**
     * Takes an already prepared instance, for example one with a header view, plus a prebuilt
     * memo, so createDialogView skips the template step.
     */
    public static PopupMessageDialogFragment showWithMemo(PopupMessageDialogFragment df, FragmentManager fm, NataliTaliMemo memo, String tag)
    {
        df.mMemo = memo;

        try {
            df.show(fm, tag);
        } catch (Exception e)
        {
            Log.d("jorin", e.toString());
            e.printStackTrace();
        }

        return df;
    }

    public static PopupMessageDialogFragment showWithMemo(FragmentManager fm, NataliTaliMemo memo, String tag)
    {
        PopupMessageDialogFragment df = new PopupMessageDialogFragment();

        return showWithMemo(df, fm, memo, tag);
    }

    /**
     * With mFullScreenPopup set, the panel fills the window on the light background colour.
     */
    public static PopupMessageDialogFragment showFullScreen(FragmentManager fm, NataliTaliMemo memo, String tag)
    {
        PopupMessageDialogFragment df = new PopupMessageDialogFragment();
        df.mFullScreenPopup = true;
        df.mMemo = memo;

        try {
            df.show(fm, tag);
        } catch (Exception e)
        {
            Log.d("jorin", e.toString());
            e.printStackTrace();
        }

        return df;
    }

    /**
     * Looks the dialog up by tag and dismisses it, doing nothing if no fragment has that tag; the
     * cast expects the fragment at that tag to be a DialogFragment.
     */
    public static void dismiss(FragmentManager fm, String tag)
    {
        DialogFragment df = (DialogFragment)fm.findFragmentByTag(tag);

        if (df != null)
        {
            df.dismiss();
        }
    }


    /**
     * Uses a platform AlertDialog rather than this fragment, posted through runOnUiThread so it
     * can be called from any thread; a null or empty message becomes "Unknown Error" before
     * localization.
     */
    public static void showErrorMessage(final Activity activity, String errorMsg)
    {
        final String msg = errorMsg != null && errorMsg.length() > 0 ? errorMsg : "Unknown Error";

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(msg));
                builder.setCancelable(true)
                        .setPositiveButton(StringsLocalizer.localize("OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }
        });
    }

    /**
     * Tapping outside the panel closes the message early by default.
     */
    public static Promise<Object> showAutoDisappearingMessage(FragmentActivity activity, String iconName, String text) {
        return showAutoDisappearingMessage(activity, iconName, text, true);
    }

    public static Promise<Object> showAutoDisappearingMessage(FragmentActivity activity, String iconName, String text, boolean touchToClose) {

        final PopupMessageDialogFragment df = new PopupMessageDialogFragment();

        String memoTemplate;
        // With an icon, the memo shows the icon, a spacer and the text; without one, it shows only
        // the text between spacers. Neither memo has an action listener, so it closes only through
        // a shade tap, the timer or onStop.
        if (iconName != null) {
            memoTemplate =
                    "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"}," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                            "{ \"Type\" : \"BigSpace\" }, " +
                            "{ \"Type\" : \"SmallSpace\" } " +
                            "] }";

            String memoText = String.format(memoTemplate, iconName, text);
            df.mMemo = new NataliTaliMemo(activity, memoText, null);
        } else {
            memoTemplate =
                    "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                            "{ \"Type\" : \"BigSpace\" } " +
                            "] }";

            String memoText = String.format(memoTemplate, text);
            df.mMemo = new NataliTaliMemo(activity, memoText, null);
        }


        // mMakeSmall gives the narrow centered card computed in createDialogView.
        df.mMakeSmall = true;
        df.mTouchToClose = touchToClose;

        try {
            df.show(activity.getSupportFragmentManager(), DEFAULT_FRAGMENT_TAG);
        } catch (Exception e) {
            Log.d("jorin", e.toString());
            e.printStackTrace();
        }

        // The timer starts once show has been requested and fires after 3000 ms.
        // dismissAllowingStateLoss is used because it may run after the host saved its state, and
        // the isAdded check skips popups that are no longer attached. The returned promise is also
        // finished by the closer and by onStop.
        df.mHidePromise = Promise.runLater(3000, new Runnable() {
            @Override
            public void run() {

                Log.d("PopupMessageDialog", "Auto dismissing fragment");

                if (df.isAdded()) {
                    df.dismissAllowingStateLoss();
                }
            }
        });

        return df.mHidePromise;
    }

    public interface OnTextPopupListener
    {
        void onAccept(PopupMessageDialogFragment df, String text);
    }

    /**
     * The prompt shows an icon, title and prompt text, then a centered text field tagged EDITOR
     * with placeholder and defaultText, followed by the optional OK button and cancel text.
     */
    public static PopupMessageDialogFragment showMessageBoxWithTextFieldAndIcon(FragmentManager fm, String iconResName, final String title, String promptText, String defaultText, String placeholder, final String okButtonText, String cancelButtonText, final OnTextPopupListener afterBlock, final String fragmentTag)
    {
        final PopupMessageDialogFragment df = new PopupMessageDialogFragment();
        String memoTextTemplate = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\" }," +
                "{ \"Type\" : \"SmallSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" }," +
                "{ \"Type\" : \"SmallSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }," +
                "{ \"Type\" : \"BigSpace\" }," +
                "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"%s\", \"Text\" : \"%s\", \"Tag\" : \"EDITOR\", \"ImeOption\" : \"IME_ACTION_NONE\"},%s  %s " +
                "{ \"Type\" : \"BigSpace\" } ] }";

        // A null cancel text leaves only a spacer, and a null OK text drops the button entirely;
        // when both are present, the OK button comes before the cancel text.
        String cancelLine = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", cancelButtonText);
        cancelLine = cancelButtonText == null ? "{ \"Type\" : \"BigSpace\" }," : cancelLine;

        String okLine = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", okButtonText);
        okLine = okButtonText == null ? "" : okLine;

        String memoText = String.format(memoTextTemplate, iconResName, title, promptText, placeholder, NataliTaliMemo.safeString(defaultText), okLine, cancelLine);

        // The memo is built with the application context rather than the activity.
        df.mMemo = new NataliTaliMemo(Application.get(), memoText, new NataliTaliMemo.OnActionListener()
        {
            @Override
            public void onAction(String tag)
            {
                // The keyboard is hidden before any action is handled, as long as the fragment
                // still has a view.
                View view = df.getView();

                if (view != null)
                {
                    UIUtils.hideKeyboard(view);
                }

                // OK passes the EDITOR field's current text to afterBlock without dismissing, so
                // afterBlock must close the dialog through the df it receives; any other tag
                // dismisses.
                if (tag.equalsIgnoreCase("OK"))
                {
                    afterBlock.onAccept(df, df.mMemo.getTextFromTextField("EDITOR"));
                }
                else
                {
                    df.dismiss();
                }
            }
        });


        try
        {
            df.show(fm, fragmentTag);
        } catch (Exception e)
        {
            Log.d("jorin", e.toString());
            e.printStackTrace();

            // Unlike the other factories, this one returns null when show throws.
            return null;
        }

        return df;

    }

    @Override
    public void onStop() {

        // Only auto-disappearing popups have a hide promise. Stopping finishes it so waiters are
        // released, and dismisses with state loss allowed since the host may already have saved
        // its state.
        if (mHidePromise != null) {
            mHidePromise.finish(null);
            dismissAllowingStateLoss();
        }

        super.onStop();
    }
}
