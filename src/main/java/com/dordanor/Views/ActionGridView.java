/*
 * A grid of action buttons, one cell per ActionItem, where a tap runs that item's listener on the
 * photos the current PhotoSelector reports as selected. setActionItems rebuilds the cells from the
 * items, setNumberOfSelectedItems enables or dims them, and onMeasure and onLayout both call
 * columnCount so the two passes agree on the grid's shape. The static factories build the shared
 * actions: share turns the same grid into share actions, slideshow sends a request on a background
 * thread and shows the outcome afterwards, and edit details opens a details controller whose close
 * writes metadata into each shot's quads file.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.CollageController;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bar of actions shown while photos are selected: a grid of icon-and-title buttons. A tap
 * runs the action on the photos the {@link PhotoSelector} has selected. The static factories
 * build the actions the screens share.
 */
public class ActionGridView extends ViewGroup {
    /**
     * Smallest width a cell may take; columnCount divides the content width by this, in pixels, to
     * find how many columns fit.
     */
    private static final float CELL_MIN_WIDTH_DP = 76;
    /**
     * Every row has this fixed height, so the grid's height is only the row count times this plus
     * padding.
     */
    private static final float CELL_HEIGHT_DP = 68;
    /**
     * Side of the square lock badge; CompositeIcon widens the icon by half of it.
     */
    private static final float LOCK_BADGE_DP = 14;
    /**
     * Alpha of every cell while nothing is selected; cells return to 1 once the count is above
     * zero.
     */
    private static final float DISABLED_ALPHA = 0.35f;
    private static final int MAX_COLUMNS = 5;

    /**
     * Runs an action on the selected photos.
     */
    public interface ActionItemClickListener {
        /**
         * The cell's click handler substitutes an empty list when the selector is missing or
         * returns null, so implementations get a non-null list.
         */
        void performAction(List<AnnotatedQuad> photos);
    }

    /**
     * A screen whose photos can be selected and acted on.
     */
    public interface PhotoSelector {
        List<AnnotatedQuad> getSelectedPhotos();

        void onSelectionChanged();

        /** Loads the photos again, after an action changed them. */
        void reload();

        /**
         * The delete action passes its own copy of the selection here.
         */
        void onDelete(List<AnnotatedQuad> photos);

        /** The actions offered for the selection. */
        List<ActionItem> buildActionButtons();

        /** The grid's cell size changed. Nothing to do by default. */
        default void onGridSizeChanged() {
        }
    }

    /**
     * One action: its (localized) title, icon and what it does.
     */
    public static class ActionItem {
        private final String mTitle;
        private final Drawable mIcon;
        private final ActionItemClickListener mListener;
        /**
         * Set only by createActionItem; when non-null and AccountView.checkLocks reports the
         * feature locked at the time the cell is built, the cell shows a lock badge.
         */
        private AccountView.LockType mLockType;

        public ActionItem(String title, Drawable icon, ActionItemClickListener listener) {
            mTitle = title;
            mIcon = icon;
            mListener = listener;
        }
    }

    /**
     * mItems and mCells hold the same items in the same order, and that order is the grid's layout
     * order.
     */
    private final List<ActionItem> mItems = new ArrayList<>();
    private final List<View> mCells = new ArrayList<>();
    private PhotoSelector mPhotoSelector;
    /**
     * Starts at zero, so new cells are disabled and dimmed until a positive count arrives.
     */
    private int mSelectedCount = 0;

    public ActionGridView(Context context) {
        super(context);
        init();
    }

    public ActionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BOTTOM_NAVIGATION_BAR, getContext()));
        int padding = StyleGuide.SIZEI.PADDING_EDGE;
        setPadding(padding, padding, padding, padding);
    }

    /**
     * The screen whose selection the actions work on. Until other actions are set, the grid
     * offers the screen's own ({@link PhotoSelector#buildActionButtons()}).
     */
    public void setPhotoSelector(PhotoSelector photoSelector) {
        mPhotoSelector = photoSelector;
        // Only fills an empty grid, so items set before, such as the share actions, are kept when
        // the selector is set again.
        if (mItems.isEmpty() && photoSelector != null) {
            List<ActionItem> items = photoSelector.buildActionButtons();
            if (items != null) setActionItems(items);
        }
    }

    public void setActionItems(List<ActionItem> items) {
        mItems.clear();
        if (items != null) mItems.addAll(items);

        // Old cells are dropped and rebuilt rather than reused, so a lock badge reflects the lock
        // state at this moment.
        removeAllViews();
        mCells.clear();
        for (ActionItem item : mItems) {
            View cell = createCell(item);
            mCells.add(cell);
            addView(cell);
        }
        // New cells start enabled, so they are brought in line with the current selection count
        // here.
        updateEnabled();
        requestLayout();
    }

    /**
     * Switches the grid to the ways of sharing the selection (save, mail, other apps, and
     * collage and slideshow when {@code showCollage}). With {@code checkLocks}, locked ways send
     * the user to the account screen.
     */
    public void setShareMode(BaseMainActivity activity, boolean showCollage, boolean checkLocks) {
        EventLogger.logEvent("SHARE_MODE_SHOWN");
        // The returned items replace the grid's current actions outright; the earlier actions come
        // back only if setActionItems or an empty grid's setPhotoSelector supplies them again.
        setActionItems(ShareUtils.createShareActionItems(activity, null, null, showCollage, checkLocks));
    }

    /**
     * The actions are only active while something is selected.
     */
    public void setNumberOfSelectedItems(int count) {
        mSelectedCount = count;
        updateEnabled();
    }

    private void updateEnabled() {
        boolean enabled = mSelectedCount > 0;
        // Disabling stops the cell's clicks, and the alpha shows that state, since the cell itself
        // has no disabled look.
        for (View cell : mCells) {
            cell.setEnabled(enabled);
            cell.setAlpha(enabled ? 1f : DISABLED_ALPHA);
        }
    }

    private View createCell(final ActionItem item) {
        Context context = getContext();

        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(StyleGuide.createTouchIndicator(true));
        cell.setContentDescription(item.mTitle);

        DrawableView icon = new DrawableView(context);
        icon.setDrawable(item.mIcon);
        icon.setScaleType(UIUtils.ScaleType.AspectFit);
        // The lock state is read once here; a later change in the user's account takes effect only
        // when the cells are rebuilt.
        if (item.mLockType != null && AccountView.checkLocks(item.mLockType, context)) {
            // A small lock under the icon marks actions that need an upgrade.
            CompositeIcon badge = new CompositeIcon(context, icon);
            cell.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            cell.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Label title = new Label(context);
        title.setStyle(StyleGuide.Style.BS);
        title.setColor(StyleGuide.COLOR.TITLE);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setText(item.mTitle);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = UIUtils.dpToPxi(StyleGuide.SIZE_DP.SPACE_SUPER_SMALL * 2, context);
        cell.addView(title, titleParams);

        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item without a listener is tappable but does nothing.
                if (item.mListener == null) return;
                List<AnnotatedQuad> photos = mPhotoSelector != null ? mPhotoSelector.getSelectedPhotos() : null;
                item.mListener.performAction(photos != null ? photos : Collections.<AnnotatedQuad>emptyList());
            }
        });
        return cell;
    }

    /**
     * An action icon with the lock badge in its corner.
     */
    private static final class CompositeIcon extends ViewGroup {
        private final View mIcon;
        private final DrawableView mLock;

        CompositeIcon(Context context, View icon) {
            super(context);
            mIcon = icon;
            mLock = DrawableView.createWithIcon(context, "action/lock_album_small", StyleGuide.COLOR.PRIMARY);
            mLock.setScaleType(UIUtils.ScaleType.AspectFit);
            addView(icon);
            addView(mLock);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The icon is measured with no limit, so it takes its natural size regardless of the
            // cell's width.
            mIcon.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int badge = UIUtils.dpToPxi(LOCK_BADGE_DP, getContext());
            mLock.measure(MeasureSpec.makeMeasureSpec(badge, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(badge, MeasureSpec.EXACTLY));
            // Widening by half the badge lets the badge sit half over the icon's corner: with an
            // icon of 48 px and a badge of 42 px the box is 69 px wide and the lock spans 27 to
            // 69.
            setMeasuredDimension(mIcon.getMeasuredWidth() + badge / 2, mIcon.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mIcon.layout(0, 0, mIcon.getMeasuredWidth(), mIcon.getMeasuredHeight());
            int width = r - l;
            // The lock is pinned to the top right of this box, the icon to the top left.
            mLock.layout(width - mLock.getMeasuredWidth(), 0, width, mLock.getMeasuredHeight());
        }
    }

    ////////////////////////////// Layout //////////////////////////////

    private int columnCount(int contentWidth) {
        // With no cells it returns 1, which keeps the divisions by the column count in onMeasure
        // and onLayout from dividing by zero.
        int cells = mCells.size();
        if (cells == 0) return 1;
        // At least one column, even when the width is smaller than one cell.
        int fit = Math.max(1, (int) (contentWidth / UIUtils.dpToPx(CELL_MIN_WIDTH_DP, getContext())));
        int columns = Math.min(Math.min(fit, MAX_COLUMNS), cells);
        // Rows are filled evenly: 6 actions in room for 5 become 2 rows of 3.
        int rows = (cells + columns - 1) / columns;
        // Another case: 7 actions with room for 5 give 2 rows, and 7 spread over 2 rows gives 4
        // columns, so rows of 4 and 3.
        return (cells + rows - 1) / rows;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode, so the grid always claims the full
        // width offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int columns = columnCount(contentWidth);
        int rows = mCells.isEmpty() ? 0 : (mCells.size() + columns - 1) / columns;

        // The pixels left by this integer division are split around the row by the centring in
        // onLayout.
        int cellWidth = contentWidth / columns;
        int cellHeight = UIUtils.dpToPxi(CELL_HEIGHT_DP, getContext());
        for (View cell : mCells) {
            cell.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }

        // With no cells the height is just the vertical padding.
        int height = rows * cellHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Columns are worked out again from the final bounds, which may differ from the width
        // measured.
        int contentWidth = Math.max(0, r - l - getPaddingLeft() - getPaddingRight());
        int columns = columnCount(contentWidth);
        int rows = mCells.isEmpty() ? 0 : (mCells.size() + columns - 1) / columns;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        for (int i = 0; i < mCells.size(); i++) {
            View cell = mCells.get(i);
            int row = i / columns;
            int column = i % columns;
            // The last row, when short, is centred.
            int inRow = row == rows - 1 ? mCells.size() - row * columns : columns;
            int rowStart = getPaddingLeft() + (contentWidth - inRow * cell.getMeasuredWidth()) / 2;
            // In right-to-left layouts the order is mirrored within each row, keeping the same
            // centring.
            int visualColumn = rtl ? inRow - 1 - column : column;

            int x = rowStart + visualColumn * cell.getMeasuredWidth();
            int y = getPaddingTop() + row * cell.getMeasuredHeight();
            cell.layout(x, y, x + cell.getMeasuredWidth(), y + cell.getMeasuredHeight());
        }
    }

    ////////////////////////////// Factories //////////////////////////////

    /**
     * An action with an icon from the app's icons. With a {@code lockType}, the action shows a
     * lock while that feature is locked for the user.
     */
    public static ActionItem createActionItem(String title, String icon, ActionItemClickListener listener, AccountView.LockType lockType) {
        // The title is localized and the icon tinted with the title colour here, so callers pass
        // the untranslated title and the icon's name.
        ActionItem item = new ActionItem(StringsLocalizer.Localize(title), IconFactory.getIconDrawable(icon, StyleGuide.COLOR.TITLE), listener);
        item.mLockType = lockType;
        return item;
    }

    /**
     * Saves the selected photos to the device (the save lock applies).
     */
    public static ActionItem createSaveAction(BaseMainActivity activity) {
        return ShareUtils.createSaveAction(activity, null, true);
    }

    /**
     * Turns {@code buttonsView} into the ways of sharing the selection.
     */
    public static ActionItem createShareAction(final BaseMainActivity activity, final ActionGridView buttonsView) {
        return createActionItem("Share", "menu/share", new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> photos) {
                // A locked share sends the user to the account screen and leaves the grid as it
                // is.
                if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                    activity.gotoAccountController("SHARE", true);
                    return;
                }
                EventLogger.logEvent("SHARE_SELECTED", photos.size());
                // No collage or slideshow among the share actions, and their locks are checked.
                buttonsView.setShareMode(activity, false, true);
            }
        }, AccountView.LockType.SHARE);
    }

    /**
     * Makes a collage of the selected photos and opens it for sharing.
     */
    public static ActionItem createCollageAction(final BaseMainActivity activity) {
        return createActionItem("Collage", "menu/collage", new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> photos) {
                int count = photos.size();
                // The bounds are inclusive: exactly MIN_PHOTOS or MAX_PHOTOS photos are accepted.
                if (count < CollageController.MIN_PHOTOS || count > CollageController.MAX_PHOTOS) {
                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/warning",
                            StringsLocalizer.Localize("Collage"),
                            String.format(StringsLocalizer.Localize("Please select between %d and %d photos for a collage"), CollageController.MIN_PHOTOS, CollageController.MAX_PHOTOS),
                            null, StringsLocalizer.Localize("OK"), null);
                    return;
                }

                EventLogger.logEvent("COLLAGE_SELECTED", count);
                // The extracted file paths are handed over in the order of the selection.
                List<String> files = new ArrayList<>();
                for (AnnotatedQuad photo : photos) {
                    files.add(photo.getExtractedFile());
                }
                CollageController.afterCollagePhotoSelect(activity, files);
            }
        }, null);
    }

    /**
     * Asks the server to make a video slideshow of the selected photos; it is mailed to the
     * user when done. The slideshow lock applies.
     */
    public static ActionItem createVideoSlideshowAction(final BaseMainActivity activity) {
        return createActionItem("Slideshow", "menu/video_slideshow", new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> photos) {
                if (AccountView.checkLocks(AccountView.LockType.SLIDESHOW, activity)) {
                    activity.gotoAccountController("SLIDESHOW", true);
                    return;
                }
                if (photos.size() < 2) {
                    PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/warning", StringsLocalizer.Localize("Select at least 2 photos for a slideshow"));
                    return;
                }

                EventLogger.logEvent("SLIDESHOW_REQUESTED", photos.size());
                // Each key is the photo file's parent folder name and its file name, e.g. a file
                // at /data/abc/p1.jpg gives "abc/p1.jpg".
                final JSONArray keys = new JSONArray();
                for (AnnotatedQuad photo : photos) {
                    File file = new File(photo.getExtractedFile());
                    keys.put(file.getParentFile().getName() + "/" + file.getName());
                }

                // The request runs on its own named thread; only the outcome is handed to
                // Promise.inMainThread for the dialogs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean ok = CloudUploader.getInstance().generateSlideshow(keys);
                        Promise.inMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // No dialog is shown once the activity is finishing.
                                if (activity.isFinishing()) return;
                                if (ok) {
                                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/email",
                                            StringsLocalizer.Localize("Slideshow on its way"),
                                            StringsLocalizer.Localize("We are making your video slideshow and will email it to you when it is ready."),
                                            null, StringsLocalizer.Localize("OK"), null);
                                } else {
                                    PopupMessageDialogFragment.showErrorMessage(activity, StringsLocalizer.Localize("The slideshow could not be made. Please try again."));
                                }
                            }
                        });
                    }
                }, "SlideshowRequest").start();
            }
        }, AccountView.LockType.SLIDESHOW);
    }

    /**
     * Deletes the selected photos through {@code photoSelector}, which asks first.
     */
    public static ActionItem createDeleteAction(final BaseMainActivity activity, final PhotoSelector photoSelector) {
        return createActionItem("Delete", "main/delete", new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                // With nothing selected the tap is ignored, so onDelete never receives an empty
                // list.
                if (photos.isEmpty()) return;
                // A copy is handed over, so the selector gets a list apart from the one the click
                // produced.
                photoSelector.onDelete(new ArrayList<>(photos));
            }
        }, null);
    }

    /**
     * Edits the details (title, date, place, people) of the selected photos. With several
     * photos, the details filled in are given to all of them.
     */
    public static ActionItem createEditDetailsAction(final BaseMainActivity activity) {
        return createActionItem("Details", "main/edit", new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                if (photos.isEmpty()) return;
                EventLogger.logEvent("EDIT_DETAILS_SELECTED", photos.size());

                // Only a single photo's details are preloaded; with several the form starts empty,
                // so only what the user fills in is applied to them all.
                final NSDictionary model = new NSDictionary();
                if (photos.size() == 1 && photos.get(0).getMetadata() != null) {
                    model.putAll(photos.get(0).getMetadata());
                }
                // The selection is copied now because the listener below runs only when the
                // details screen is closed.
                final List<AnnotatedQuad> selected = new ArrayList<>(photos);

                PhotoDetailsController controller = new PhotoDetailsController();
                controller.show(activity.getSupportFragmentManager(), PhotoDetailsController.DETAILS_FRAGMENT_TAG);
                controller.setModel(model, false);
                controller.setAfterPopupListener(new BaseController.AfterPopListener() {
                    @Override
                    public void onAfterPop() {
                        // A single photo's details are replaced, several photos' are merged; after
                        // saving, the top controller reloads if it is a PhotoSelector.
                        if (saveDetails(selected, model, selected.size() == 1)) {
                            Controller top = activity.getControllerStack().getTopController();
                            if (top instanceof PhotoSelector) ((PhotoSelector) top).reload();
                            PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", StringsLocalizer.Localize("Details saved"));
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * Writes the edited details into each photo's quads file (next to its shot).
     * @param replace true to replace the photo's details, false to add the filled-in ones.
     * @return whether anything was saved.
     */
    private static boolean saveDetails(List<AnnotatedQuad> photos, NSDictionary details, boolean replace) {
        // Merging nothing changes nothing, so it returns at once; a single photo with an emptied
        // form still goes on and clears its details.
        if (!replace && details.count() == 0) return false;

        // Photos of one shot share a quads file, which is read and written once.
        Map<File, List<AnnotatedQuad>> byShot = new LinkedHashMap<>();
        // Photos without a shot file are skipped; grouping keeps the order in which shots are
        // first seen.
        for (AnnotatedQuad photo : photos) {
            File shot = photo.getShotFile();
            if (shot == null) continue;
            List<AnnotatedQuad> list = byShot.get(shot);
            if (list == null) {
                list = new ArrayList<>();
                byShot.put(shot, list);
            }
            list.add(photo);
        }

        boolean saved = false;
        for (Map.Entry<File, List<AnnotatedQuad>> entry : byShot.entrySet()) {
            String shotPath = entry.getKey().getAbsolutePath();
            // The quads file sits beside the shot: /x/s1.jpg gives /x/s1_quads.txt, while
            // /x/s1.png, not ending in .jpg, gives /x/s1.png_quads.txt.
            String base = shotPath.endsWith(".jpg") ? shotPath.substring(0, shotPath.length() - ".jpg".length()) : shotPath;
            File quadsFile = new File(base + "_quads.txt");
            try {
                List<AnnotatedQuad> quads = new ArrayList<>();
                AnnotatedQuad.quadsFromFile(quadsFile, quads, null);
                for (AnnotatedQuad photo : entry.getValue()) {
                    int index = photo.getInnerPhotoIndex();
                    // An index outside the file's quads is skipped, leaving the other photos of
                    // the shot to be saved.
                    if (index < 0 || index >= quads.size()) continue;

                    // A new dictionary each time: when replacing, old details are dropped; when
                    // merging, old ones are copied first and the edited keys overwrite them.
                    NSDictionary metadata = new NSDictionary();
                    if (!replace && quads.get(index).getMetadata() != null) {
                        metadata.putAll(quads.get(index).getMetadata());
                    }
                    metadata.putAll(details);
                    quads.get(index).setMetadata(metadata);
                    // The in-memory photo gets the same dictionary, so what is shown matches the
                    // file without rereading it.
                    photo.setMetadata(metadata);
                }
                // The file is written back even when no index matched, and that still counts as
                // saved.
                AnnotatedQuad.saveQuadsToFile(quadsFile, quads);
                saved = true;
            } catch (Exception e) {
                EventLogger.logEvent("EDIT_DETAILS_SAVE_FAILED");
            }
        }
        return saved;
    }
}
