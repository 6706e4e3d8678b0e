package com.dordanor.Album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.GridView;
import com.dordanor.Views.StyleGuide;

/**
 * The body of the album screen: the photo grid, with the album header above it that folds away
 * as the grid scrolls up, and at the bottom either the action buttons (while photos are being
 * selected) or a confirm bar (while picking photos for one action, e.g. saving). A spinner shows
 * while the album loads.
 *
 * Inflated from the album layout; init() builds the parts and must be called before use.
 */
public class AlbumView extends ViewGroup {

    private static final long PANEL_ANIMATION_MS = 200;

    private GridView mGridView;
    private HeaderView mHeaderView;
    private ActionGridView mActionGridView;
    private ConfirmBar mConfirmBar;
    private ProgressBar mLoadingView;

    /** The bottom panel shown now (action grid or confirm bar), or null. */
    private View mShownPanel;
    private int mHeaderHeight = -1;

    public AlbumView(Context context) {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the grid, header, bottom panels and spinner. Calling it again does nothing.
     */
    public void init() {
        if (mGridView != null) return;
        final Context context = getContext();
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mGridView = new GridView(context);
        // Rows keep drawing inside the padding, so they scroll under the header and the bottom
        // panel.
        mGridView.setClipToPadding(false);
        mGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll so the header follows the first row.
                layoutHeader();
            }
        });
        // A reload or a new column count moves the first row, and the header with it.
        mGridView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutHeader();
            }
        });
        addView(mGridView);

        mHeaderView = new HeaderView(context);
        addView(mHeaderView);

        mActionGridView = new ActionGridView(context);
        mActionGridView.setVisibility(GONE);
        addView(mActionGridView);

        mConfirmBar = new ConfirmBar(context);
        mConfirmBar.setVisibility(GONE);
        addView(mConfirmBar);

        mLoadingView = new ProgressBar(context);
        mLoadingView.setIndeterminate(true);
        mLoadingView.setVisibility(GONE);
        addView(mLoadingView);
    }

    public void setActionCallbacks(HeaderView.ActionCallbacks callbacks) {
        mHeaderView.setActionCallbacks(callbacks);
    }

    public GridView getGridView() {
        return mGridView;
    }

    public HeaderView getHeaderView() {
        return mHeaderView;
    }

    public ActionGridView getActionGridView() {
        return mActionGridView;
    }

    /**
     * Brings the lock badges up to date after the user's plan changed (e.g. on the "add photos"
     * cell).
     */
    public void refreshLocks() {
        if (mGridView == null) return;
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            View cell = mGridView.getChildAt(i);
            if (!(cell instanceof ViewGroup)) continue;
            ViewGroup frame = (ViewGroup) cell;
            for (int j = 0; j < frame.getChildCount(); j++) {
                if (frame.getChildAt(j) instanceof GridViewAdapter.CameraItem) {
                    ((GridViewAdapter.CameraItem) frame.getChildAt(j)).updateBadge();
                }
            }
        }
    }

    /**
     * Stops a running fling and lets the header handle back.
     *
     * @return true when the back press was used here.
     */
    public boolean onBackPressed() {
        if (mGridView == null) return false;
        mGridView.stopScroll();
        return mHeaderView.onBackPressed();
    }

    public void showLoadingView(boolean show) {
        if (mLoadingView != null) mLoadingView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Shows the action buttons for the selection (they act through {@code photoSelector} and
     * start with its own buttons), or hides the bottom panel when selection ends.
     */
    public void onSelectPhotos(boolean selectMode, ActionGridView.PhotoSelector photoSelector) {
        if (selectMode) {
            mActionGridView.setPhotoSelector(photoSelector);
            if (photoSelector != null) mActionGridView.setActionItems(photoSelector.buildActionButtons());
            showPanel(mActionGridView);
        } else {
            showPanel(null);
        }
    }

    /**
     * Shows the confirm bar, which offers the provider's one action for the selection.
     */
    public void setConfirmModeSelection(ConfirmBar.ConfirmActionProvider provider) {
        mConfirmBar.setProvider(provider);
        showPanel(mConfirmBar);
    }

    /**
     * Tells the bottom panels how many photos are selected, which enables their actions.
     */
    public void setNumberOfSelectedItems(int count) {
        mActionGridView.setNumberOfSelectedItems(count);
        mConfirmBar.setNumberOfSelectedItems(count);
    }

    private void showPanel(View panel) {
        if (mShownPanel == panel) return;
        final View hiding = mShownPanel;
        mShownPanel = panel;

        if (hiding != null) {
            hiding.animate().cancel();
            // The target is at least 1 px, so a panel that has no height yet still has a move to
            // animate.
            hiding.animate().translationY(Math.max(hiding.getHeight(), 1)).setDuration(PANEL_ANIMATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // A panel shown again during its slide-out stays visible.
                            if (mShownPanel != hiding) hiding.setVisibility(GONE);
                        }
                    }).start();
        }
        if (panel != null) {
            panel.animate().cancel();
            panel.setVisibility(VISIBLE);
            // It rises from below the bottom edge once it has a height.
            panel.setTranslationY(panel.getHeight() > 0 ? panel.getHeight() : getHeight());
            panel.animate().translationY(0).setDuration(PANEL_ANIMATION_MS)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // The grid's bottom padding depends on the shown panel, so it has to be measured again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (mGridView == null) return;

        final int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        mHeaderView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        mActionGridView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        mConfirmBar.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        mLoadingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        // The grid runs under the header and the bottom panel: its padding keeps the first row
        // below the open header and the last row above the panel.
        int top = mHeaderView.getMaxHeight();
        // Only the panel being shown counts; one that is sliding out already frees its space.
        int bottom = mShownPanel != null ? mShownPanel.getMeasuredHeight() : 0;
        // Padding is set only when it changes, because setting it asks for another layout.
        if (mGridView.getPaddingTop() != top || mGridView.getPaddingBottom() != bottom) {
            // A grid showing its first row keeps showing it from the top when the header grows
            // or shrinks (e.g. once the album's description is set).
            boolean atTop = !mGridView.canScrollVertically(-1);
            mGridView.setPadding(mGridView.getPaddingLeft(), top, mGridView.getPaddingRight(), bottom);
            if (atTop) mGridView.scrollToPosition(0);
        }
        mGridView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mGridView == null) return;
        final int width = r - l;
        final int height = b - t;

        mGridView.layout(0, 0, width, height);
        // The cached height is cleared so the header is laid out again after every layout pass,
        // even at the same height, since its width may have changed.
        mHeaderHeight = -1;
        layoutHeader();

        layoutPanel(mActionGridView, width, height);
        layoutPanel(mConfirmBar, width, height);

        int loadingLeft = (width - mLoadingView.getMeasuredWidth()) / 2;
        int loadingTop = (height - mLoadingView.getMeasuredHeight()) / 2;
        mLoadingView.layout(loadingLeft, loadingTop, loadingLeft + mLoadingView.getMeasuredWidth(), loadingTop + mLoadingView.getMeasuredHeight());
    }

    private static void layoutPanel(View panel, int width, int height) {
        // Both panels stay pinned to the bottom edge; only their translation slides them in and
        // out.
        panel.layout(0, height - panel.getMeasuredHeight(), width, height);
    }

    /**
     * The header ends where the grid's first row starts, so it folds away as the grid scrolls up
     * and opens again as it comes back down.
     */
    private void layoutHeader() {
        if (mGridView == null || getWidth() == 0) return;
        final int maxHeight = mHeaderView.getMaxHeight();
        int height = maxHeight;
        if (mGridView.getChildCount() > 0) {
            height = 0;
            int columns = mGridView.getColumnCount();
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                View child = mGridView.getChildAt(i);
                int position = mGridView.getChildAdapterPosition(child);
                // A cell in the first row (position below the column count) gives the header's
                // bottom edge. When the first row has scrolled away, the height stays 0 and is
                // clamped to the minimum.
                if (position != RecyclerView.NO_POSITION && position < columns) {
                    height = child.getTop();
                    break;
                }
            }
        }
        height = Math.max(mHeaderView.getMinHeight(), Math.min(maxHeight, height));
        // Skipped when unchanged, since this runs on every scroll.
        if (height == mHeaderHeight) return;
        mHeaderHeight = height;
        mHeaderView.layout(0, 0, getWidth(), height);
    }
}
