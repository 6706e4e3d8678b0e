/*
 * Backs the album grid: it maps positions to photo thumbnails, an optional "add photos" camera
 * cell and blank padding cells, and tracks which photos are selected in multi-select mode.
 * getItemCount decides how many cells exist, getItemViewType picks the kind of each cell, and
 * getItemView builds or rebinds the view for it. Thumbnails load through a shared
 * LocalBitmapLoader whose callback rebinds whatever view sits at the position when loading ends.
 * Taps open the photo viewer, or toggle selection when select mode is on; a long press seeds the
 * selection and hands control to the album controller, which must be set before any of these views
 * are used.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.MultiSelect.BaseMultiSelectController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.BorderDrawable;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.LinkedList;
import java.util.List;

public class GridViewAdapter extends GridView.Adapter {

    /**
     * TYPE_PHOTO covers both real thumbnails and empty padding cells; TYPE_ADD_PHOTO is the camera
     * cell that follows the last photo.
     */
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_ADD_PHOTO = 1;
    private final BaseActivity mActivity;
    /**
     * Null until setPhotos is called; grid positions below its size index straight into this list.
     */
    private List<AnnotatedQuad> mPhotos;

    private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(
            getClass().getName());

    private BaseAlbumController mAlbumController;

    private boolean isSelectMode = false;
    /**
     * Holds grid positions, not photo objects, so it is cleared whenever the photo list is
     * replaced; getSelectedIndexes hands out this same live list.
     */
    private final List<Integer> mSelectedIndexes = new LinkedList<>();
    private ActionGridView.PhotoSelector mPhotoSelector;

    public GridViewAdapter(BaseActivity context) {
        mActivity = context;
    }

    /**
     * Acts as a toggle: if every photo is already selected the selection is emptied, otherwise
     * every index from 0 to size-1 is selected.
     */
    public void selectAll() {
        // Read before clearing, because clearing first would always make the check false.
        boolean isAllSelected = isAllSelected();

        mSelectedIndexes.clear();

        if (isAllSelected)
            return;

        for (int i = 0; i < mPhotos.size(); i++) {
            mSelectedIndexes.add(i);
        }
    }

    public boolean isAllSelected() {
        return mPhotos != null && mPhotos.size() > 0 &&
                mPhotos.size() == mSelectedIndexes.size();
    }

    @Override
    public int getItemCount(final GridView gridView) {
        // The camera cell is left out in read-only mode and in select mode.
        final int additionalItem = Application.get().isReadOnly() || isSelectMode ? 0 : 1;

        int count = mPhotos != null ? mPhotos.size() + additionalItem : 0;

        // Pad up to a trailing row, with at least 12 cells in total
        int columnsCount = gridView.getColumnCount();
        // Pads to the end of a row, and a multiple of the column count still gets one whole extra
        // row. With 10 photos plus the camera cell and 4 columns: 11 + (4 - 3) = 12; with 12 cells
        // it becomes 12 + 4 = 16. The result is then raised to at least 12.
        int columnsPlusLastRow = count + (columnsCount - (count % columnsCount));


        return Math.max(columnsPlusLastRow, 12);
    }

    @Override
    public GridView.ItemView getItemView(final GridView gridView, final int position, GridView.ItemView recycledItemView,
                                         ViewGroup parent) {
        // Recycled views are only ever offered for the same view type, so the cast to CameraItem
        // holds.
        if (getItemViewType(gridView, position) == TYPE_ADD_PHOTO) {
            CameraItem cameraItem = (CameraItem) recycledItemView;

            if (cameraItem == null) {
                cameraItem = new CameraItem(parent.getContext(), "menu/add_scan", "Add photos");
                cameraItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAlbumController.onTakePhoto();
                    }
                });
            }

            // Runs on every bind, recycled or new, so the lock badge follows the current account
            // state.
            cameraItem.updateBadge();
            return cameraItem;
        }

        BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView) recycledItemView;

        if (thumbView == null) {
            thumbView = new BaseMultiSelectController.ThumbView(parent.getContext());
        }

        // Positions past the end of the list are padding cells and take the reset branch below.
        if (mPhotos != null && position < mPhotos.size()) {
            thumbView.setSelectionMode(isSelectMode);

            String file = mPhotos.get(position).getExtractedThumbFile();

            if (FileUtils.pathExists(file)) {
                // The loader returns a ref at once (passed to setBitmapRef with false), and calls
                // back when the bitmap is ready.
                BitmapRef bitmapRef = mBitmapLoader.load(
                        file,
                        new LocalBitmapLoader.OnBitmapLoaded() {
                            @Override
                            public void onBitmapLoaded(String imagePath,
                                                       BitmapRef bitmapRef) {
                                // The view is looked up again by position because, by the time
                                // loading ends, this view may have been recycled for another cell.
                                GridView.ItemView itemView = gridView.getItemViewAtPosition(position);
                                if (itemView instanceof GridView.ThumbView) {
                                    GridView.ThumbView itemView1 = (GridView.ThumbView) itemView;
                                    itemView1.setBitmapRef(bitmapRef, true);
                                }
                            }
                        }
                );
                thumbView.setBitmapRef(bitmapRef, false);
            } else {
                // No thumbnail file on disk: show a bordered placeholder icon, which also leaves
                // the view without a bitmap so a tap shows the sync popup.
                thumbView.getDrawableView().setDrawable(missingThumbDrawable(), false);
            }

            thumbView.setSelected(mSelectedIndexes.contains(position));
            thumbView.setOnClickListener(isSelectMode ? mSelectClickListener : mOpenClickListener);
            thumbView.setOnLongClickListener(mOnLongClickListener);
            // Long press is only wired outside select mode; in select mode a plain tap toggles
            // selection instead.
            thumbView.setLongClickable(!isSelectMode);
            thumbView.setClickable(true);
            thumbView.getDrawableView().setScaleType(UIUtils.ScaleType.AspectFill);
        } else {
            // Padding cells are reset in full because a recycled thumb view may still carry a
            // bitmap, selection state or listeners from a photo.
            thumbView.setSelected(false);
            thumbView.setSelectionMode(false);
            thumbView.getDrawableView().setDrawable(null, false);
            thumbView.setOnClickListener(null);
            thumbView.setOnLongClickListener(null);
            thumbView.setClickable(false);
            thumbView.setLongClickable(false);
        }

        return thumbView;
    }

    /**
     * Uses mAlbumController for its activity, so setAlbumController must have been called before
     * binding a missing thumbnail.
     */
    private Drawable missingThumbDrawable() {
        IconFactory.IconDrawable icon = IconFactory.getIconDrawable("item/photo", StyleGuide.COLOR.ELEMENT);
        icon.setScaleType(UIUtils.ScaleType.Center);
        return new CompositeDrawable(BorderDrawable.create(mAlbumController.getActivity(), StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15), icon);
    }

    @Override
    public int getItemViewType(GridView gridView, int position) {
        // Read-only always yields photo cells. With no list yet, position 0 is the camera cell, so
        // an empty grid shows just that cell among its padding. Otherwise the camera cell sits at
        // index mPhotos.size(), except in select mode.
        if (Application.get().isReadOnly()) {
            return TYPE_PHOTO;
        } else if (mPhotos == null) {
            if (position == 0)
                return TYPE_ADD_PHOTO;
            else
                return TYPE_PHOTO;
        } else if (isSelectMode) {
            return TYPE_PHOTO;
        } else if (position == mPhotos.size()) {

            return TYPE_ADD_PHOTO;
        } else {
            return TYPE_PHOTO;
        }
    }

    /**
     * Opens the full-screen viewer at the tapped position; views that are detached from a grid are
     * ignored.
     */
    private final View.OnClickListener mOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            GridView.ThumbView thumbView = (GridView.ThumbView) v;
            final GridView gridView = thumbView.getGridView();
            if (gridView == null) {
                return;
            }

            final int position = gridView.getPositionForView((GridView.ItemView) v);

            // A missing bitmap means the thumbnail never loaded, so a popup about photo sync is
            // shown and the viewer is not opened.
            if (thumbView.getDrawableView().getBitmap() == null) {
                PopupMessageController.show(mAlbumController.getActivity(),
                        "main/photo_sync",
                        StringsLocalizer.Localize("Missing photos?"),
                        StringsLocalizer.Localize("This photo wasn't backed up properly.<br>If you used the app on another device, go back to it and make sure photo sync is complete."),
                        null,
                        StringsLocalizer.Localize("Close"),
                        null);
                return;
            }

            // The cell's on-screen rectangle is passed so the viewer knows where the tapped photo
            // sits.
            RectF rect = new RectF();
            gridView.getScreenRectForPosition(position, rect);

            ExtractedPhotoController.show(mActivity, mAlbumController.getAlbum(), mPhotos, position, rect, new ExtractedPhotoController.BackListener() {
                @Override
                public void onBack(int position, RectF screenRect) {
                    // On return the grid scrolls only if the target cell is partly visible
                    // (absolute visible area below 1). A negative value scrolls the cell to the
                    // top, otherwise to the bottom. The cell's final rectangle is then written
                    // into screenRect for the caller.
                    float visibleArea = gridView.getVisibleAreaOfPosition(position);
                    if (Math.abs(visibleArea) < 1f) {
                        GridView.ScrollPosition scrollTo = (visibleArea < 0.f) ? GridView.ScrollPosition.Top : GridView.ScrollPosition.Bottom;
                        gridView.scrollToPosition(position, scrollTo, false);
                    }
                    gridView.getScreenRectForPosition(position, screenRect);
                }

                @Override
                public void onReloadAlbum() {

                }
            });
        }
    };

    /**
     * Flips the tapped thumbnail's selection, updates mSelectedIndexes to match and notifies the
     * selector.
     */
    private final View.OnClickListener mSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView) v;

            boolean selected = !thumbView.isSelected();
            thumbView.setSelected(selected, true);
            int position = thumbView.getPosition();

            // Integer.valueOf makes remove drop the matching value; remove(int) would instead
            // remove by list index.
            if (selected)
                mSelectedIndexes.add(position);
            else
                mSelectedIndexes.remove(Integer.valueOf(position));

            if (mPhotoSelector != null) {
                mPhotoSelector.onSelectionChanged();
            }
        }
    };

    /**
     * Adds the pressed position to the selection before the controller switches modes, and returns
     * true so the press is consumed.
     */
    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView) v;
            int position = thumbView.getPosition();
            mSelectedIndexes.add(position);

            if (mAlbumController != null)
                mAlbumController.onLongPressToSelect();

            return true;
        }
    };


    @Override
    public int getHeaderHeight(GridView gridView) {
        return UIUtils.dpToPxi(0, mActivity);
    }

    public List<AnnotatedQuad> getPhotos() {
        return mPhotos;
    }

    /**
     * Selection is cleared because stored positions referred to the previous list.
     */
    public void setPhotos(List<AnnotatedQuad> photos) {
        mPhotos = photos;
        mSelectedIndexes.clear();
    }

    public LocalBitmapLoader getBitmapLoader() {
        return mBitmapLoader;
    }

    public BaseAlbumController getAlbumController() {
        return mAlbumController;
    }

    public void setAlbumController(BaseAlbumController albumController) {
        this.mAlbumController = albumController;
    }

    public void setPhotoSelector(ActionGridView.PhotoSelector photoSelector) {
        mPhotoSelector = photoSelector;
    }

    public void setSelectMode(boolean selectMode) {
        setSelectMode(selectMode, true);
    }

    /**
     * With cleanSelection false, the current selection carries over into the new mode.
     */
    public void setSelectMode(boolean selectMode, boolean cleanSelection) {
        isSelectMode = selectMode;

        if (cleanSelection)
            mSelectedIndexes.clear();
    }

    public List<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    /**
     * The "add photos" cell: an icon above a centred label, on a bordered background, with a lock
     * badge in the top-right corner whose visibility updateBadge sets.
     */
    public static final class CameraItem extends GridView.ItemView {

        private final TextView mTextView;
        private final DrawableView mIconView;
        private final ImageView mBadgeView;

        public CameraItem(Context context, String iconPath, String string) {
            super(context);
            mTextView = new TextView(getContext());
            mTextView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(string), "s", StyleGuide.COLOR.PRIMARY));
            mTextView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            mTextView.setGravity(Gravity.CENTER);

            mIconView = new DrawableView(getContext());
            mIconView.setDrawable(IconFactory.getIconDrawable(iconPath,
                    StyleGuide.COLOR.PRIMARY));

            addView(mTextView);
            addView(mIconView);

            mBadgeView = new ImageView(getContext());
            mBadgeView.setImageDrawable(IconFactory.getIconDrawable("action/lock_big"));
            mBadgeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mBadgeView);


            Drawable bg = BorderDrawable.create(context, StyleGuide.COLOR.BACKGROUND_LIGHT,
                    StyleGuide.COLOR.SEPARATOR,
                    15);

            setBackground(bg);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Runs first so getMeasuredWidth is valid when the badge is sized to a square one
            // third of the cell width.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Measure text
            mTextView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec - UIUtils.dpToPxi(5, getContext()), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Measure icon
            mIconView.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Measure badge
            mBadgeView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() / 3, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() / 3, MeasureSpec.EXACTLY));

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The icon and text are stacked and the block is centred vertically. For example, with
            // a 48px icon, 40px text and a 3dp indent of 6px, the content is 40 + 12 + 48 = 100px,
            // and in a 200px cell the icon starts at y = 50.
            int buttonHeight = 0;
            int textAreaSize = mTextView.getMeasuredHeight();
            int indent = UIUtils.dpToPxi(3, getContext());
            int contentHeight = textAreaSize + indent * 2;

            if (mIconView.getDrawable() != null) {
                buttonHeight = mIconView.getDrawable().getIntrinsicHeight();
                contentHeight += buttonHeight;

                // The icon is placed at its drawable's intrinsic size, centred horizontally, at
                // the top of the centred block.
                mIconView.layout(
                        (getWidth() - mIconView.getDrawable().getIntrinsicWidth()) / 2,
                        (getHeight() - contentHeight) / 2,
                        (getWidth() + mIconView.getDrawable().getIntrinsicWidth()) / 2,
                        (getHeight() - contentHeight) / 2 + mIconView.getDrawable().getIntrinsicHeight());
            }

            // The text's bottom lines up with the bottom of the centred block, so it sits below
            // the icon, with the indent above and below it.
            mTextView.layout((getWidth() - mTextView.getMeasuredWidth()) / 2,
                    (getHeight() + contentHeight) / 2 - mTextView.getMeasuredHeight(),
                    (getWidth() + mTextView.getMeasuredWidth()) / 2,
                    (getHeight() + contentHeight) / 2);

            // The badge fills the top-right third of the cell, matching the square it was measured
            // to.
            if (mBadgeView.getDrawable() != null)
                mBadgeView.layout(getWidth() * 2 / 3, 0, getWidth(), getHeight() / 3);
        }

        /**
         * The badge shows when AccountView reports a lock for adding albums; otherwise it is
         * hidden but keeps its place in the layout.
         */
        public void updateBadge() {
            boolean show = AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, getContext());
            mBadgeView.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }
}
