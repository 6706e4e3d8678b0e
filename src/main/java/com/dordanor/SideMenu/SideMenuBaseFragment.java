package com.dordanor.SideMenu;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * A page of the side menu: a title bar (with a back button on pages opened from another page) over
 * a memo built from {@link #getMemoJson()}. Pages live in the side menu's page container, where
 * {@link #openFragment} pushes the next one.
 */
public abstract class SideMenuBaseFragment extends Fragment {
    private static final float TITLE_BAR_HEIGHT_DP = 56;

    protected SideMenuCallbacks mCallback;
    protected NataliTaliMemo mMemo;

    /**
     * For the fragment manager, which re-creates the pages after a rotation; such a page is handed
     * the side menu that hosts it when it is attached.
     */
    public SideMenuBaseFragment() {
    }

    public SideMenuBaseFragment(SideMenuCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (SideMenuCallbacks) getParentFragment();
    }

    /**
     * The view shown in the middle of the title bar, or null for none.
     */
    protected View getTitleView() {
        return null;
    }

    /**
     * The memo JSON of the page's content.
     */
    protected String getMemoJson() {
        return null;
    }

    /**
     * Receives the tags of the memo's buttons.
     */
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return null;
    }

    /**
     * The first page of the menu has no back button.
     */
    protected boolean isTopFragment() {
        return false;
    }

    /**
     * Builds the page content; pages whose memo comes ready-made override this.
     */
    protected NataliTaliMemo createMemo() {
        return new NataliTaliMemo(requireActivity(), getMemoJson(), getMemoActionListener());
    }

    /**
     * A title label in the side menu's title style, with the text localized.
     */
    protected View getDefaultTitleLabel(String title) {
        Context context = requireActivity();
        TextView label = new TextView(context);
        label.setText(StyleGuide.formatString(context, StringsLocalizer.localize(title), "item", StyleGuide.COLOR.TITLE));
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        return label;
    }

    /**
     * Shows the given page in place of this one; back returns here.
     */
    protected void openFragment(SideMenuBaseFragment fragment) {
        EventLogger.logEvent("SIDE_MENU_OPEN_PAGE", "Page", fragment.getClass().getSimpleName());
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireActivity();
        int titleBarHeight = UIUtils.dpToPxi(TITLE_BAR_HEIGHT_DP, context);

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Touches must not fall through to a page below this one
        root.setClickable(true);

        mMemo = createMemo();
        FrameLayout.LayoutParams memoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        memoParams.topMargin = titleBarHeight;
        root.addView(mMemo, memoParams);

        FrameLayout titleBar = new FrameLayout(context);
        titleBar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        int padding = UIUtils.dpToPxi(8, context);
        titleBar.setPadding(padding, 0, padding, 0);
        root.addView(titleBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleBarHeight, Gravity.TOP));

        View titleView = getTitleView();
        if (titleView != null) {
            int titleHeight = titleView instanceof TextView ? ViewGroup.LayoutParams.WRAP_CONTENT : titleBarHeight * 2 / 3;
            titleBar.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, titleHeight, Gravity.CENTER));
        }

        if (!isTopFragment()) {
            DrawableView backButton = DrawableView.createWithIcon(context, "navigation/back", StyleGuide.COLOR.TITLE);
            backButton.setClickable(true);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParentFragmentManager().popBackStack();
                }
            });
            titleBar.addView(backButton, new FrameLayout.LayoutParams(titleBarHeight, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }

        return root;
    }
}
