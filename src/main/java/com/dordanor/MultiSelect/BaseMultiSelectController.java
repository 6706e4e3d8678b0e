package com.dordanor.MultiSelect;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the screens that show a set of photos in a grid and let the user pick some of them:
 * a toolbar on top and, below it, a content column holding the grid. Tapping a photo toggles its
 * selection. Subclasses add what is done with the picked photos.
 */
public abstract class BaseMultiSelectController extends Controller {

    /**
     * A grid thumbnail that can show a check mark: in selection mode it shows whether the photo is
     * picked, and a picked photo shrinks a little inside its cell.
     */
    public static class ThumbView extends GridView.ThumbView {
        private static final float BADGE_SIZE_DP = 24;
        private static final float BADGE_MARGIN_DP = 5;
        /**
         * A picked photo shrinks to 88% of its cell.
         */
        private static final float SELECTED_SCALE = 0.88f;
        private static final long ANIM_DURATION_MS = 150;

        private final DrawableView mBadge;
        private boolean mSelectionMode;

        public ThumbView(Context context) {
            super(context);
            mBadge = new DrawableView(context);
            mBadge.setScaleType(UIUtils.ScaleType.AspectFit);
            mBadge.setVisibility(GONE);
            addView(mBadge);
            // Sets the first look: selection mode is still off, so the check mark is hidden and
            // the photo is full size.
            updateSelectionLook(false);
        }

        /**
         * Shows or hides the check mark. Outside selection mode the photo is shown plainly.
         */
        public void setSelectionMode(boolean selectionMode) {
            mSelectionMode = selectionMode;
            updateSelectionLook(false);
        }

        @Override
        public void setSelected(boolean selected) {
            // A plain setSelected never animates.
            setSelected(selected, false);
        }

        /**
         * @param animated Whether the photo eases into its new size.
         */
        public void setSelected(boolean selected, boolean animated) {
            super.setSelected(selected);
            updateSelectionLook(animated);
        }

        /**
         * The grid position this cell shows, or -1 when it is not in a grid.
         */
        public int getPosition() {
            GridView gridView = getGridView();
            return gridView != null ? gridView.getPositionForView(this) : -1;
        }

        private void updateSelectionLook(boolean animated) {
            // Called from the super constructor chain (View.setSelected) before mBadge exists.
            if (mBadge == null) return;

            // Outside selection mode even a picked photo shows full size with no mark.
            boolean selected = mSelectionMode && isSelected();
            mBadge.setVisibility(mSelectionMode ? VISIBLE : GONE);
            mBadge.setDrawable(IconFactory.getIconDrawable(selected ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off",
                    selected ? StyleGuide.COLOR.PRIMARY : Color.WHITE));

            float scale = selected ? SELECTED_SCALE : 1f;
            View photo = getDrawableView();
            // Stops a scale animation still running, so it cannot override the size set below.
            photo.animate().cancel();
            if (animated) {
                photo.animate().scaleX(scale).scaleY(scale).setDuration(ANIM_DURATION_MS).start();
            } else {
                photo.setScaleX(scale);
                photo.setScaleY(scale);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The check mark always gets an exact 24dp square, whatever the cell size.
            int badge = UIUtils.dpToPxi(BADGE_SIZE_DP, getContext());
            mBadge.measure(MeasureSpec.makeMeasureSpec(badge, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(badge, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // The check mark sits in the top right corner.
            int margin = UIUtils.dpToPxi(BADGE_MARGIN_DP, getContext());
            int width = r - l;
            // Example: a 200px wide cell with a 10px margin and a 48px badge puts the badge at
            // left 142, right 190, top 10, bottom 58.
            mBadge.layout(width - margin - mBadge.getMeasuredWidth(), margin, width - margin, margin + mBadge.getMeasuredHeight());
        }
    }

    protected final List<AnnotatedQuad> mQuads = new ArrayList<>();
    /**
     * Holds grid positions in the order they were picked; a position is never held twice.
     */
    private final Set<Integer> mSelectedIndexes = new LinkedHashSet<>();
    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());

    private Toolbar mToolbar;
    private LinearLayout mContentLayout;
    private GridView mGridView;
    private String mTitle;
    private int mScrollToPosition = -1;

    private final View.OnClickListener mThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThumbView thumbView = (ThumbView) v;
            int position = thumbView.getPosition();
            // Ignores cells that are not in a grid (-1) or that point past the photo list.
            if (position < 0 || position >= mQuads.size()) return;
            boolean selected = !mSelectedIndexes.contains(position);
            if (selected) {
                mSelectedIndexes.add(position);
            } else {
                // Set.remove takes an Object, so this removes the value position, not an element
                // by index.
                mSelectedIndexes.remove(position);
            }
            thumbView.setSelected(selected, true);
            onSelectionChanged();
        }
    };

    public BaseMultiSelectController(BaseActivity activity) {
        super(activity);
        setToolbarVisible(false);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * The photos to show, and which of them start out picked (positions in the list, or null).
     */
    public void setQuads(List<AnnotatedQuad> quads, List<Integer> selectedIndexes) {
        mQuads.clear();
        // The photos are copied into mQuads; later changes to the caller's list do not reach the
        // grid.
        if (quads != null) mQuads.addAll(quads);
        mSelectedIndexes.clear();
        mScrollToPosition = -1;
        if (selectedIndexes != null) {
            for (Integer index : selectedIndexes) {
                // Null and out-of-range positions are dropped; duplicates collapse in the set.
                if (index != null && index >= 0 && index < mQuads.size()) {
                    mSelectedIndexes.add(index);
                    // The grid scrolls to the first valid position in the order given, which need
                    // not be the smallest.
                    if (mScrollToPosition < 0) mScrollToPosition = index;
                }
            }
        }
        // Before createView there is no grid; the picks are then shown when it is built.
        if (mGridView != null) mGridView.reload();
        onSelectionChanged();
    }

    /**
     * Positions of the picked photos, in the order they were picked.
     */
    public Set<Integer> getSelectedIndexes() {
        // This returns the live set. Changing it changes the picks without calling
        // onSelectionChanged.
        return mSelectedIndexes;
    }

    /**
     * The picked photos, in the order they appear in the grid.
     */
    public List<AnnotatedQuad> getSelectedPhotos() {
        List<Integer> indexes = new ArrayList<>(getSelectedIndexes());
        // Sorting turns pick order into grid order, e.g. picks {5, 2, 7} give photos 2, 5, 7.
        Collections.sort(indexes);
        List<AnnotatedQuad> photos = new ArrayList<>();
        for (int index : indexes) {
            if (index >= 0 && index < mQuads.size()) photos.add(mQuads.get(index));
        }
        return photos;
    }

    /**
     * Sets the toolbar title (shown as given).
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mToolbar != null) mToolbar.setTitle(title, StyleGuide.COLOR.TITLE);
    }

    public View getGridView() {
        return mGridView;
    }

    /**
     * The column under the toolbar that holds the grid.
     */
    public ViewGroup getContentLayout() {
        return mContentLayout;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Whether the thumbnails show check marks. Screens that only arrange photos may say no.
     */
    protected boolean isSelectionMode() {
        return true;
    }

    /**
     * Called after the picked photos changed.
     */
    protected void onSelectionChanged() {
    }

    /**
     * Picks every photo, or none when all are picked already.
     */
    protected void toggleSelectAll() {
        // With no photos both counts are 0, so this counts as all picked and nothing gets picked.
        boolean all = mSelectedIndexes.size() == mQuads.size();
        mSelectedIndexes.clear();
        if (!all) {
            for (int i = 0; i < mQuads.size(); i++) mSelectedIndexes.add(i);
        }
        if (mGridView != null) mGridView.reload();
        onSelectionChanged();
    }

    /**
     * Moves the photo at {@code from} to {@code to}, shifting the ones between; picks follow their
     * photos.
     */
    protected void moveQuad(int from, int to) {
        if (from == to) return;
        // Picks are remembered by photo instance, because the move shifts positions.
        List<AnnotatedQuad> picked = new ArrayList<>();
        for (int index : mSelectedIndexes) picked.add(mQuads.get(index));

        // The photo is removed before it is inserted, so to indexes the shortened list: [A, B, C,
        // D] with 0 to 2 gives [B, C, A, D].
        mQuads.add(to, mQuads.remove(from));

        // Picks are rebuilt in their old pick order. Neither the grid nor onSelectionChanged is
        // told; callers update the grid.
        mSelectedIndexes.clear();
        for (AnnotatedQuad quad : picked) mSelectedIndexes.add(indexOfInstance(quad));
    }

    protected int indexOfInstance(AnnotatedQuad quad) {
        for (int i = 0; i < mQuads.size(); i++) {
            // Compares identity, so two equal but distinct photos are still told apart.
            if (mQuads.get(i) == quad) return i;
        }
        return -1;
    }

    @Override
    protected View createView() {
        BaseActivity activity = getActivity();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        root.setPadding(0, 0, 0, UIUtils.getNavBarHeight(activity));

        mToolbar = new Toolbar(activity);
        mToolbar.setDefaultPadding();
        mToolbar.setIncludeStatusBar(true);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mToolbar.getDefaultHeight()));
        if (mTitle != null) mToolbar.setTitle(mTitle, StyleGuide.COLOR.TITLE);

        mContentLayout = new LinearLayout(activity);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the content column all the height left under the toolbar.
        root.addView(mContentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mGridView = new GridView(activity);
        mGridView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mGridView.setAdapter(new Adapter());
        mContentLayout.addView(mGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Position 0 is already at the top, so only a later first pick scrolls.
        if (mScrollToPosition > 0) mGridView.scrollToPosition(mScrollToPosition);
        return root;
    }

    @Override
    public void afterPop() {
        super.afterPop();
        // Once the screen is popped, the thumbnails loaded for it are given up.
        mBitmapLoader.recycleAllBitmaps();
    }

    /**
     * Feeds the grid with the photos' thumbnails.
     */
    private class Adapter extends GridView.Adapter {
        @Override
        public int getItemCount(GridView gridView) {
            return mQuads.size();
        }

        @Override
        public GridView.ItemView getItemView(final GridView gridView, final int position, GridView.ItemView recycledItemView, ViewGroup parent) {
            ThumbView thumbView = recycledItemView instanceof ThumbView ? (ThumbView) recycledItemView : new ThumbView(parent.getContext());

            String file = mQuads.get(position).getExtractedThumbFile();
            if (FileUtils.pathExists(file)) {
                BitmapRef bitmapRef = mBitmapLoader.load(file, new LocalBitmapLoader.OnBitmapLoaded() {
                    @Override
                    public void onBitmapLoaded(String imagePath, BitmapRef bitmapRef) {
                        // The cell may show another photo by now, so it is looked up again.
                        GridView.ItemView itemView = gridView.getItemViewAtPosition(position);
                        if (itemView instanceof GridView.ThumbView) {
                            ((GridView.ThumbView) itemView).setBitmapRef(bitmapRef, true);
                        }
                    }
                });
                thumbView.setBitmapRef(bitmapRef, false);
            } else {
                // Clears the image, so a reused cell with no thumbnail file does not keep showing
                // the previous photo.
                thumbView.getDrawableView().setDrawable(null, false);
            }

            thumbView.setSelectionMode(isSelectionMode());
            // No animation here, so cells that are reused or reloaded snap to their look.
            thumbView.setSelected(mSelectedIndexes.contains(position));
            thumbView.setOnClickListener(mThumbClickListener);
            return thumbView;
        }
    }
}
