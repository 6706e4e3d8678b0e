package com.dordanor.MultiSelect;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * Base of a screen where photos are picked and then acted on with a grid of action buttons
 * (save, share, move, delete...) pinned to the bottom. The subclass builds the picking part and
 * is the PhotoSelector the buttons act through; the buttons offer its buildActionButtons.
 */
public abstract class ActionButtonsController extends Controller implements ActionGridView.PhotoSelector {

    /**
     * A show or hide slide takes 200 ms.
     */
    private static final long BUTTONS_ANIMATION_MS = 200;

    /** The action buttons; they are only active while photos are picked. */
    protected ActionGridView mButtonsView;
    private View mScrollingView;
    /**
     * The buttons start in place, so a first showButtons(true) does nothing.
     */
    private boolean mButtonsShown = true;

    public ActionButtonsController(BaseActivity activity) {
        super(activity);
        setToolbarVisible(false);
    }

    /**
     * Builds the picking part of the screen into {@code root}.
     *
     * @return the view that scrolls the photos; it gets room at its bottom so the last photos are
     * not hidden under the buttons.
     */
    protected abstract ViewGroup createSelectionView(ViewGroup root);

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        // Made before the picking part, since the subclass's actions may refer to it.
        mButtonsView = new ActionGridView(activity);
        // The bottom padding grows by the navigation bar height so the buttons sit above that bar.
        final int navigationHeight = UIUtils.getNavBarHeight(activity);
        mButtonsView.setPadding(mButtonsView.getPaddingLeft(), mButtonsView.getPaddingTop(),
                mButtonsView.getPaddingRight(), mButtonsView.getPaddingBottom() + navigationHeight);
        mButtonsView.setPhotoSelector(this);

        mScrollingView = createSelectionView(root);

        // Added after the picking part, so the FrameLayout draws the buttons on top of the photos.
        root.addView(mButtonsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // This runs after every layout of the buttons, so the room kept for them follows their
        // current height.
        mButtonsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                keepRoomForButtons(bottom - top);
            }
        });

        // A null list of picked photos counts as none picked.
        mButtonsView.setNumberOfSelectedItems(getSelectedPhotos() != null ? getSelectedPhotos().size() : 0);
        return root;
    }

    private void keepRoomForButtons(int buttonsHeight) {
        // This does nothing when there is no scrolling view, or when the padding already equals
        // the button height.
        if (mScrollingView == null || mScrollingView.getPaddingBottom() == buttonsHeight) return;
        mScrollingView.setPadding(mScrollingView.getPaddingLeft(), mScrollingView.getPaddingTop(),
                mScrollingView.getPaddingRight(), buttonsHeight);
        // Photos can then scroll through the padded strip under the buttons, while the last row
        // can still scroll up above them.
        if (mScrollingView instanceof ViewGroup) {
            ((ViewGroup) mScrollingView).setClipToPadding(false);
        }
    }

    /**
     * Slides the action buttons in or out, e.g. out of the way while scrolling or typing.
     */
    protected void showButtons(boolean show) {
        // A repeated call with the same value neither restarts nor reverses the slide.
        if (mButtonsView == null || mButtonsShown == show) return;
        mButtonsShown = show;
        // Stops a slide that is still running, so the new one starts from where the view is now.
        mButtonsView.animate().cancel();
        // Hiding moves the buttons down by their own height. Before the first layout that height
        // is 0, so they do not move.
        mButtonsView.animate()
                .translationY(show ? 0 : mButtonsView.getHeight())
                .setDuration(BUTTONS_ANIMATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
}
