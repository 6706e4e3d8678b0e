package com.dordanor.MultiSelect;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.StyleGuide;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for sharing photos: the album's photos in a grid, where the ones to share are checked,
 * and under it a line saying what will be shared and the ways to share (save, mail, other apps,
 * collage...). The ways are offered by ShareUtils, through the share provider when a subclass
 * gives one.
 */
public class ShareSelectionController extends BaseMultiSelectController implements ActionGridView.PhotoSelector {

    /**
     * The ways to share slide in this long after the screen appears, and the slide takes
     * SHARE_GRID_ANIMATION_MS.
     */
    private static final long SHARE_GRID_ANIMATION_DELAY_MS = 250;
    private static final long SHARE_GRID_ANIMATION_MS = 300;

    private final Album mAlbum;
    private ActionGridView mShareGrid;
    private ViewGroup mShareTitleContainer;
    private DrawableView mSelectAllButton;

    /**
     * @param album The album the photos come from, used for shared album links; may be null.
     */
    public ShareSelectionController(BaseActivity activity, Album album) {
        super(activity);
        mAlbum = album;
        setTitle(StringsLocalizer.Localize("Select photos to share"));
    }

    @Override
    protected View createView() {
        ViewGroup root = (ViewGroup) super.createView();
        BaseActivity activity = getActivity();

        DrawableView closeButton = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        getToolbar().setLeftView(closeButton);

        // When a subclass turns this off, mSelectAllButton stays null, and refreshSelection checks
        // for that.
        if (isSelectAllEnabled()) {
            mSelectAllButton = DrawableView.createWithIcon(activity, "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY);
            mSelectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("SHARE_SELECT_ALL");
                    toggleSelectAll();
                }
            });
            getToolbar().setRightView(mSelectAllButton);
        }

        ViewGroup content = getContentLayout();
        mShareTitleContainer = new LinearLayout(activity);
        content.addView(mShareTitleContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mShareGrid = new ActionGridView(activity);
        mShareGrid.setPhotoSelector(this);
        mShareGrid.setActionItems(buildActionButtons());
        content.addView(mShareGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden until the screen has appeared; then it rises from the bottom.
        mShareGrid.setVisibility(View.INVISIBLE);

        refreshSelection();
        return root;
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Only the first appearance animates: once the grid is VISIBLE, later calls to didAppear
        // leave it alone.
        if (mShareGrid != null && mShareGrid.getVisibility() != View.VISIBLE) {
            final View grid = mShareGrid;
            // The grid starts one own height below its place, so it is fully hidden. Before layout
            // its height is 0, so a quarter of the screen is used instead: 2400 px tall gives 600
            // px.
            grid.setTranslationY(grid.getHeight() > 0 ? grid.getHeight() : getActivity().getResources().getDisplayMetrics().heightPixels / 4f);
            grid.setVisibility(View.VISIBLE);
            grid.animate()
                    .translationY(0)
                    .setStartDelay(getShareGridAnimationDelay())
                    .setDuration(SHARE_GRID_ANIMATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    /**
     * How long after the screen appears the ways to share slide in.
     */
    protected long getShareGridAnimationDelay() {
        return SHARE_GRID_ANIMATION_DELAY_MS;
    }

    /**
     * Whether the toolbar offers to check all photos at once.
     */
    protected boolean isSelectAllEnabled() {
        return true;
    }

    /**
     * What shares the photos; null lets ShareUtils share the checked photos itself.
     */
    protected ShareUtils.ShareProvider getShareProvider() {
        return null;
    }

    @Override
    public void onSelectionChanged() {
        refreshSelection();
    }

    private void refreshSelection() {
        // Selection changes can come before createView has run, when the views do not exist yet.
        if (mShareGrid == null) return;
        int count = getSelectedIndexes().size();
        mShareGrid.setNumberOfSelectedItems(count);

        // The line above the ways to share tells how many photos go ("Share 3 photos via").
        mShareTitleContainer.removeAllViews();
        // The title view is built anew on every change. The removal just above keeps only one in
        // the container.
        mShareTitleContainer.addView(ShareUtils.getShareTitleView(getShareProvider(), getActivity(), count),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mSelectAllButton != null) {
            // count > 0 keeps an empty album, where 0 == 0, from showing the all-checked icon.
            boolean all = count > 0 && count == mQuads.size();
            mSelectAllButton.setDrawable(IconFactory.getIconDrawable(
                    all ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY));
        }
    }

    /**
     * The ways to share: save, mail and other apps, plus collage and slideshow when sharing from an
     * album. Locked ways send the user to the account screen.
     */
    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        // The activity must be a BaseMainActivity, or this cast throws. The album-only ways are
        // asked for only when there is an album.
        return ShareUtils.createShareActionItems((BaseMainActivity) getActivity(), mAlbum, getShareProvider(), mAlbum != null, true);
    }

    /**
     * Shows the photos again, with their checks.
     */
    @Override
    public void reload() {
        View grid = getGridView();
        // Only a GridView can reload its photos. For any other grid, just the count and the title
        // are refreshed.
        if (grid instanceof GridView) ((GridView) grid).reload();
        refreshSelection();
    }

    /**
     * Takes photos that were deleted off this screen; the other checked photos stay checked.
     */
    @Override
    public void onDelete(List<AnnotatedQuad> photos) {
        // The checks are kept as positions, so they are worked out again against the shortened
        // list. Example: A B C D with B and D checked; deleting C leaves A B D with positions 1
        // and 2 checked.
        List<AnnotatedQuad> remaining = new ArrayList<>();
        List<AnnotatedQuad> checked = getSelectedPhotos();
        for (AnnotatedQuad quad : mQuads) {
            // contains compares with equals, so a photo counts as deleted when it equals one in
            // the list.
            if (!photos.contains(quad)) remaining.add(quad);
        }
        List<Integer> stillChecked = new ArrayList<>();
        for (int i = 0; i < remaining.size(); i++) {
            if (checked.contains(remaining.get(i))) stillChecked.add(i);
        }
        setQuads(remaining, stillChecked);
    }
}
