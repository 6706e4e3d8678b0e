package com.dordanor.SideMenu;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * The side menu: a panel that slides in from the screen's start edge over a dimmed screen. Its
 * pages are fragments in the panel, starting with {@link SideMenuMainFragment}; pages opened from
 * a page stack up, back returns to the previous page and, on the first page, closes the menu. A tap
 * outside the panel closes it too.
 */
public class SideMenuDialog extends DordanorDialogFragment implements SideMenuCallbacks {
    private static final float MAX_PANEL_WIDTH_DP = 360;
    private static final float PANEL_WIDTH_RATIO = 0.85f;
    private static final long SLIDE_DURATION_MS = 250;

    private static final String STATE_PANEL_ID = "panelId";

    private int mPanelId = View.generateViewId();
    private View mDim;
    private FrameLayout mPanel;
    private int mPanelWidth;
    private boolean mClosing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPanelId = savedInstanceState.getInt(STATE_PANEL_ID, mPanelId);
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            EventLogger.logEvent("SIDE_MENU_SHOW");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();

        FrameLayout root = new FrameLayout(context);

        mDim = new View(context);
        mDim.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
        mDim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(mDim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mPanelWidth = Math.min((int) (screenWidth * PANEL_WIDTH_RATIO), UIUtils.dpToPxi(MAX_PANEL_WIDTH_DP, context));

        mPanel = new FrameLayout(context);
        mPanel.setId(mPanelId);
        mPanel.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mPanel.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.NAV_DRAWER, context));
        // Taps on the panel must not reach the dimmed area, which closes the menu
        mPanel.setClickable(true);
        root.addView(mPanel, new FrameLayout.LayoutParams(mPanelWidth, ViewGroup.LayoutParams.MATCH_PARENT, isRtl() ? Gravity.RIGHT : Gravity.LEFT));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getChildFragmentManager().findFragmentById(mPanelId) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(mPanelId, new SideMenuMainFragment(this))
                    .commit();

            // Slide in from the edge while the dimmed area fades in
            mPanel.setTranslationX(hiddenPanelOffset());
            mPanel.animate().translationX(0).setDuration(SLIDE_DURATION_MS);
            mDim.setAlpha(0);
            mDim.animate().alpha(1).setDuration(SLIDE_DURATION_MS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PANEL_ID, mPanelId);
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The menu dims the screen itself, so the dim can slide away with the panel
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Slides the panel out and closes the menu.
     */
    @Override
    public void dismiss() {
        if (mClosing) {
            return;
        }
        mClosing = true;

        if (mPanel == null || !isAdded()) {
            dismissAllowingStateLoss();
            return;
        }
        mDim.animate().alpha(0).setDuration(SLIDE_DURATION_MS);
        mPanel.animate().translationX(hiddenPanelOffset()).setDuration(SLIDE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    protected boolean onBack() {
        FragmentManager pages = getChildFragmentManager();
        if (pages.getBackStackEntryCount() > 0) {
            pages.popBackStack();
        } else {
            dismiss();
        }
        return true;
    }

    private int hiddenPanelOffset() {
        return isRtl() ? mPanelWidth : -mPanelWidth;
    }

    private static boolean isRtl() {
        return StyleGuide.isRTLLanguage();
    }
}
