/*
 * Runs the screen for one album, built on BaseAlbumController. It adds a short title to the
 * toolbar that fades and slides in when the header asks for it, a one-time prompt to give the
 * album a title, the long-press and action-button menus, and an options menu (delete, edit
 * details, change cover, edit original scans). It also has static helpers that move selected
 * photos to another album: createMoveAction calls movePhotos, which pushes an AlbumSelector;
 * doMovePhotos then shows a loading screen and runs Library.moveQuads; once the stack is popped
 * back to the parent, afterMovePhotosDone shows either a naming memo or an "Open album" popup.
 * createView must run before willAppear, refreshDetails or any title animation, because they all
 * use mShortTitleLabel and mShortTitleAnimator, which it creates.
 */
package com.dordanor.Album;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.MyAlbums.AlbumsAdapter;
import com.dordanor.OriginalShots.OriginalShotsController;
import com.dordanor.SingleSelect.AlbumSelector;
import com.dordanor.SingleSelect.PhotoSelector;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AlbumController extends BaseAlbumController {

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000. This fits in an int before being
     * widened to long. It is the minimum gap between two title prompts.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * Last requested visibility of the short title. setShortTitleVisible compares against it so
     * that repeated layout callbacks with the same answer do not restart the animation.
     */
    private boolean mShortTitleVisible;
    private ObjectAnimator mShortTitleAnimator;
    /**
     * Current animation phase, from 0 (hidden) to 1 (shown). It is kept so that a reversed
     * animation starts from wherever the previous one stopped.
     */
    private float mShortTitleAnimPhase=0;
    private Label mShortTitleLabel;
    /**
     * May be null; afterMovePhotosDone builds an AlbumController with a null callback.
     * onDeleteAlbum checks it before use.
     */
    private final AlbumActionsCallback mAlbumActionsCallback;

    /**
     * Told after the album has been deleted from disk, with the album's file.
     */
    public interface AlbumActionsCallback {
        void onAlbumDeleted(File albumFile);
    }

    public AlbumController(BaseActivity activity, File albumPath, AlbumActionsCallback albumActionsCallback) {
        super(activity, albumPath);
        mAlbumActionsCallback = albumActionsCallback;
    }

    @Override
    public View createView() {
        // The base view has to be built first, because mToolbar and mAlbumView are used below.
        final View view = super.createView();
        mShortTitleLabel = new Label(getActivity());
        mShortTitleLabel.setStyle(StyleGuide.Style.SCREEN_TITLE);
        mShortTitleLabel.setColor(StyleGuide.COLOR.TITLE);
        mShortTitleLabel.setSingleLine(true);
        // Starts fully transparent; after this, only setShortTitleAnimPhase changes its alpha.
        mShortTitleLabel.setAlpha(0f);
        mShortTitleLabel.setGravity(Gravity.CENTER);
        mShortTitleLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Tapping the short title scrolls the album back to the top.
        mShortTitleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop();
            }
        });
        mToolbar.setCenterView(mShortTitleLabel);

        // Animates this controller's "shortTitleAnimPhase" property through
        // setShortTitleAnimPhase, so that setter must keep its name and float parameter, and be
        // public for the animator to find it.
        mShortTitleAnimator = ObjectAnimator.ofFloat(this,"shortTitleAnimPhase", 0f, 1f);
        // Linear over 200 ms. setShortTitleVisible replaces the start and end values before each
        // run, so the 0-to-1 range above is only the initial range.
        mShortTitleAnimator.setInterpolator(new LinearInterpolator());
        mShortTitleAnimator.setDuration(200);
        final HeaderView headerView = mAlbumView.getHeaderView();
        headerView.setActionCallbacks(this);
        // Each time the header's layout changes, the header is asked whether the short title
        // should show. Repeated identical answers are ignored by setShortTitleVisible.
        headerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                 setShortTitleVisible(headerView.shouldShowShortTitle());
            }
        });
        return view;
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Limits the short title to two thirds of the toolbar width. For example, a 1080 px
        // toolbar gives a 720 px label. The toolbar must already be laid out for this to give a
        // useful width.
        mShortTitleLabel.getLayoutParams().width = (int) (mToolbar.getWidth() / 1.5F);
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // This runs both here and after the album loads, because mAlbum may still be null at this
        // point; in that case showTitlePopupIfNeeded returns at once.
        showTitlePopupIfNeeded();
    }

    @Override
    protected void afterAlbumLoaded() {
        super.afterAlbumLoaded();
        showTitlePopupIfNeeded();
        // Cleared after the load-time check, so later didAppear calls, such as when the screen
        // comes back into view, do not prompt again.
        shouldShowStartingPopups = false;

    }

    /**
     * The prompt shows only when all of these hold: the album is loaded, the app is not read-only,
     * starting popups are still allowed, more than a day has passed since the stored prompt time,
     * the album has no title, and it had at least 10 photos when first loaded. For example, a
     * prompt 23 hours ago blocks it, while one 25 hours ago does not.
     */
    private void showTitlePopupIfNeeded() {
        if (mAlbum == null) return;
        if (Application.get().isReadOnly()) return;
        long lastPromtTime = CloudUploader.getPrefLongByKey("LastAlbumTitlePopupShown");
        long curTime = System.currentTimeMillis();
        if (shouldShowStartingPopups
        && (curTime - lastPromtTime > ONE_DAY)
        && !mAlbum.hasTitle()
        && (mInitialAlbumPhotoCount >= 10)) {
            EventLogger.logEvent("ALBUM_PROMPT_TITLE_SHOW");
            PopupMessageDialogFragment.showMessageBoxWithTextFieldAndIcon(
                    getActivity().getSupportFragmentManager(),
                    "main/edit",
                    "Album title",
                    "Nice album! Give it a title to make it special.",
                    "",
                    "Add a title",
                    "Save",
                    "No thanks, maybe later",
                    new PopupMessageDialogFragment.OnTextPopupListener() {
                        @Override
                        public void onAccept(PopupMessageDialogFragment dialog, String text) {
                            EventLogger.logEvent("ALBUM_PROMPT_TITLE_SAVE");
                            // The title is set on the album, written to its metadata, and then
                            // refreshDetails pushes it into the header and the short title.
                            mAlbum.setTitle(text);
                            mAlbum.resaveMetadata();
                            refreshDetails();
                            dialog.dismiss();
                            PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
                        }
                    },
                    "ALBUM_TITLE");
            // The time is stored when the prompt is shown, not when it is accepted, so declining
            // or dismissing it still waits a full day before the next prompt.
            CloudUploader.setPrefLongByKey("LastAlbumTitlePopupShown", curTime);
        }
    }

    @Override
    public void onSelectPhotos(boolean bSelect, ConfirmBar.ConfirmActionProvider confirmProvider) {
        super.onSelectPhotos(bSelect, confirmProvider);
        // When selection ends, the header text is refreshed and the short title is put back as the
        // toolbar's center view.
        if (!bSelect) {
            refreshDetails();
            mToolbar.setCenterView(mShortTitleLabel);
        }
    }

    @Override
    protected List<ActionGridView.ActionItem> getLongPressActionItems() {
        // The cast requires the host activity to be a BaseMainActivity.
        final BaseMainActivity activity = (BaseMainActivity)getActivity();
        // The list order is the menu order: save, share, edit details, collage, slideshow, move,
        // reorder, delete. In read-only mode only save, share and collage remain, and the mini app
        // leaves out slideshow.
        List<ActionGridView.ActionItem> items = new LinkedList<ActionGridView.ActionItem>();
        items.add(ShareUtils.createSaveAction(activity, null, true));

        items.add(ActionGridView.createActionItem(
                "Share",
                "menu/share",
                new ActionGridView.ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        final Runnable onShare = new Runnable() {
                            @Override
                            public void run() {
                                ShareUtils.shareToApp(null, activity, getAlbum(), photos, null, false, null, null);
                                EventLogger.logEvent("SHARE_UNKNOWN", photos.size());
                            }
                        };
                        // If the share lock applies, the user is sent to the account screen with
                        // the "SHARE" reason, and onShare does not run.
                        if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                            activity.gotoAccountController("SHARE", true);
                        } else {
                            onShare.run();
                        }
                    }
                },
                AccountView.LockType.SHARE
        ));
        if (!Application.get().isReadOnly())
            items.add(ActionGridView.createEditDetailsAction(activity));
        items.add(ActionGridView.createCollageAction(activity));
        if (!Application.get().isReadOnly()) {
            if (!Application.get().isMiniApp()) {
                items.add(ActionGridView.createVideoSlideshowAction(activity));
            }
            ActionGridView.ActionItem reorderAction = new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"), new ActionGridView.ActionItemClickListener() {
                @Override
                public void performAction(List<AnnotatedQuad> photos) {
                    onPhotoReorder();
                }
            });
            // This controller is passed as the parent, so after a move the stack pops back to this
            // album screen.
            items.add(createMoveAction(activity, this, mAlbum));
            items.add(reorderAction);
            items.add(ActionGridView.createDeleteAction(activity, this));
        }
        return items;
    }

    /**
     * Acts only on a change. It cancels any running animation and animates from the current phase
     * to the target, so reversing mid-way does not jump. For example, a hide request at phase 0.4
     * animates from 0.4 down to 0.
     */
    private void setShortTitleVisible(boolean visible) {
        if (mShortTitleVisible != visible) {
            mShortTitleVisible = visible;
            mShortTitleAnimator.cancel();
            mShortTitleAnimator.setFloatValues(mShortTitleAnimPhase, mShortTitleVisible ? 1 : 0);
            mShortTitleAnimator.start();
        }
    }


    // Setter for the "shortTitleAnimPhase" property driven by mShortTitleAnimator
    @SuppressWarnings("UnusedDeclaration")
    public void setShortTitleAnimPhase(float phase) {
        // dy is the distance from the label's top to the toolbar's bottom. At phase 0 the label is
        // shifted down by the full dy; at phase 1 it is not shifted. Alpha is phase^6, so at 0.5
        // it is about 0.016 and at 0.9 about 0.53, which keeps the label almost invisible until
        // the animation is nearly done.
        mShortTitleAnimPhase = phase;
        float dy = mToolbar.getHeight() - mShortTitleLabel.getTop();
        mShortTitleLabel.setTranslationY((1-phase)*dy);
        mShortTitleLabel.setAlpha((float)Math.pow(phase,6));
    }

    @Override
    protected void refreshDetails() {
        super.refreshDetails();

        HeaderView headerView = getHeaderView();
        // The trimmed title goes to both the short label and the header. The header's empty-title
        // hint appears only when there is no title and the album can be edited.
        String title = mAlbum.getTitle().trim();
        mShortTitleLabel.setText(title);
        boolean emptyHint = !mAlbum.hasTitle() && !Application.get().isReadOnly();
        headerView.setText(title, Formatter.formatMetadataForAlbum(mAlbum.metadata(), mAlbum.getQuads().size(), true, true), emptyHint, mAlbum.hasAudio());
        // Asks for a new layout because the label's text has just changed.
        mShortTitleLabel.requestLayout();
    }

    @Override
    public void onEditOriginals(String focusScan) {
        OriginalShotsController originalShotsController = new OriginalShotsController(getActivity(), mAlbum, this);
        EventLogger.logEvent("ALBUM_VIEW_AND_EDIT_ORIGINAL_SHOTS", "AlbumId", mAlbum.getId());
        originalShotsController.focusOn(focusScan);
        final Controller prevTopController = getControllerStack().getTopController();
        getControllerStack().push(originalShotsController, getControllerStack().fadeSlideBottomTransition());
        // remove the previous top controller once the new one is shown
        if (prevTopController != this) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (prevTopController != null) {
                        getControllerStack().remove(prevTopController);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onEditDetails() {
        onEditDetails(false);
    }

    /**
     * Opens the details dialog over this album's metadata. scrollToComment only scrolls the dialog
     * to its bottom; onEditDetails() always passes false.
     */
    private void onEditDetails(final boolean scrollToComment) {

        PhotoDetailsController photoDetails = new PhotoDetailsController();
        photoDetails.show(getActivity().getSupportFragmentManager(), "DETAILS");
        NSDictionary model = null;
        // A missing or unparseable metadata file falls back to an empty dictionary, so the dialog
        // still opens.
        try {
            model = (NSDictionary)PropertyListParser.parse(mAlbum.metadataFile());
        } catch (Exception e) {
            model = new NSDictionary();
        }
        photoDetails.setModel(model, true, mAlbumPath);
        if (scrollToComment)
            photoDetails.scrollToBottom();

        // Show the album cover (preferring its thumbnail) in the details controller
        File coverPhotoFile = mAlbum.findCoverPhoto();
        if (coverPhotoFile != null) {
            File firstPhotoThumbnailFile = new File(coverPhotoFile.getAbsolutePath().replace(".jpg", "_thumb2.jpg"));
            File firstPhotoThumbnailFile1 = new File(coverPhotoFile.getAbsolutePath().replace(".jpg", "_thumb.jpg"));
            if (firstPhotoThumbnailFile.exists()) {
                coverPhotoFile = firstPhotoThumbnailFile;
            } else if (!coverPhotoFile.exists()) {
                coverPhotoFile = firstPhotoThumbnailFile1;
            }
            // The JPEG is decoded on the calling thread before being handed to the dialog.
            final Bitmap firstPhoto = TurboJpeg.decodeFile(coverPhotoFile);
            photoDetails.setPhoto(getActivity(), firstPhoto);
        }

        // newModel is the same dictionary passed to setModel. When the dialog closes, the metadata
        // file is read again and compared with it. If they differ, that dictionary is written back
        // with resaveMetadata, the header is refreshed, the result is logged and "Details saved"
        // is shown. If they are equal, nothing happens.
        final NSDictionary newModel = model;
        photoDetails.setAfterPopupListener(new BaseController.AfterPopListener() {
            @Override
            public void onAfterPop() {
                // If the file cannot be parsed after the dialog closes, it is compared as an empty
                // dictionary.
                NSDictionary afterModel = null;
                try {
                    // First try to load new metadata
                    afterModel = (NSDictionary) PropertyListParser.parse(mAlbum.metadataFile());
                } catch (Exception e) {
                    // If failed, next create empty model
                    try {
                        afterModel = new NSDictionary();
                    } catch (Exception e1) {
                        Log.d("jules", e1.toString());
                        return;
                    }
                }
                try {
                    // Next check if new model is different from old model
                    if (!MetadataUtils.isEqual(afterModel, newModel)) {
                        boolean result = mAlbum.resaveMetadata(newModel);
                        refreshDetails();
                        EventLogger.logEvent("ALBUM_METADATA", "AlbumId", mAlbum.getId(), "Success", result);
                        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Details saved");
                    }
                }
                catch (Exception e) {
                    Log.d("jules", e.toString());
                }
            }
        });

    }

    @Override
    protected void onShowOtherOptions() {
        if (mAlbum == null) {
            return;
        }
        EventLogger.logEvent("ALBUM_OPTIONS");
        String memoJSON = AssetsUtils.loadJsonFromAssets(getActivity(), "memos/album_menu_actions.json");
        if (memoJSON == null) {
            Log.w("AlbumController", "Unable to load json for album menu");
            return;
        }
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), memoJSON, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String name) {
                // Each action first pops the top controller off the stack, then dispatches on the
                // action name, ignoring case. An unknown name only pops.
                getActivity().getControllerStack().pop();
                if (name.equalsIgnoreCase("DELETE")) {
                    onDeleteAlbum();
                } else if (name.equalsIgnoreCase("EDIT")) {
                    onEditDetails();
                } else if (name.equalsIgnoreCase("COVER")) {
                    onChangeCover();
                } else if (name.equalsIgnoreCase("EDIT_SCANS")) {
                    onEditOriginals(null);
                }
            }
        });
        PopupMessageController.showFromBottom(getActivity(), memo);
    }

    /**
     * Albums with 5 or more photos go through the delete survey first. After it, logged-in users
     * still get the confirmation, which mentions the backup copy, while others delete straight
     * away. Smaller albums always get the confirmation. For example, 3 photos goes to the
     * confirmation; 8 photos while logged out goes survey, then delete.
     */
    public void onDeleteAlbum() {
        final Utils.GenericCallback onDeleteAlbum = new Utils.GenericCallback() {
            @Override
            public void run() {
                // Logs the photo count, deletes the album's file, tells the callback if there is
                // one, pops the stack back to its first controller, and shows "Deleted".
                EventLogger.logEvent("DELETE_ALBUM", mAlbum.getQuads().size());
                FileUtils.deleteFile(mAlbum.getFile(), true);
                if (mAlbumActionsCallback != null) {
                    mAlbumActionsCallback.onAlbumDeleted(mAlbum.getFile());
                }
                getControllerStack().popTo(0);
                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Deleted");
            }
        };
        final Utils.GenericCallback onConfirmDeleteAlbum = new Utils.GenericCallback() {
            @Override
            public void run() {
                // The backup warning appears only for logged-in users; otherwise the subtitle is
                // left empty.
                String subtitle = CloudUploader.isLoggedIn() ? "Album’s backup copy will also be deleted" : "";
                String title = StringsLocalizer.Localize("Delete this album?");
                String delete = StringsLocalizer.Localize("Delete");
                PopupMessageController.show(getActivity(), "main/delete",title, subtitle, delete, "Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDeleteAlbum.run();
                    }
                });
            }
        };
        if (mAlbum.getQuads().size() >= 5)
           showDeleteSurvey(true, CloudUploader.isLoggedIn() ? onConfirmDeleteAlbum : onDeleteAlbum);
        else
            onConfirmDeleteAlbum.run();
    }

    /**
     * Lets the user pick one of the album's photos. The chosen photo's reorder id is stored under
     * "CoverPhoto", the metadata is saved, the stack pops back to getController(), and the result
     * is logged.
     */
    private void onChangeCover() {
        PhotoSelector picker = new PhotoSelector(getActivity());
        picker.setQuads(mAnnotatedQuads);
        picker.setCallback(new PhotoSelector.Callback() {
            @Override
            public void onPhotoSelected(int index) {
                mAlbum.metadata().put("CoverPhoto", mAnnotatedQuads.get(index).getReorderId());
                boolean result = mAlbum.resaveMetadata();
                getControllerStack().popTo(getController());
                EventLogger.logEvent("ALBUM_NEW_COVER", "AlbumId", mAlbum.getId(), "Success", result);
                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
            }
        });
        ControllerStack controllerStack = getControllerStack();
        controllerStack.push(picker, controllerStack.fadeSlideBottomTransition());
    }

    @Override
    public void showAlbumSavedPopup(boolean showAddNote) {
        // showAddNote chooses the message: "Album saved!" when true, "Photos saved!" otherwise.
        // Clearing shouldShowStartingPopups stops the title prompt from appearing on top of this
        // message.
        final String text = showAddNote?"Album saved!":"Photos saved!";
        shouldShowStartingPopups = false;
        // The message is posted 300 ms later through a Handler created on the calling thread,
        // which must therefore have a Looper.
        final Handler mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", text);
            }
        }, 300);
        if (showAddNote) {
            // Logs creation milestones on a background thread. Fewer than 5 albums logs
            // CREATE_ALBUM_<count>, so 3 albums gives CREATE_ALBUM_3; otherwise it logs
            // CREATE_ALBUM_AFTER_5. With exactly one album it also logs a level-achieved event on
            // the secondary logger, if that logger exists. Exceptions from counting or logging are
            // swallowed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int numAlbums = Library.getDefault().listAlbums(false).length;
                        EventLogger.logEvent("SAVE_ALBUM");
                        if (numAlbums < 5) {
                            if (numAlbums == 1) {
                                if (EventLogger.getFBLogger() != null)
                                    EventLogger.getFBLogger().logEvent("fb_mobile_level_achieved");
                            }
                            EventLogger.logEvent(String.format(Locale.getDefault(),"CREATE_ALBUM_%d", numAlbums));
                        }
                        else
                            EventLogger.logEvent("CREATE_ALBUM_AFTER_5");
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }).start();
        }
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        // Always four actions: edit details, move, reorder and delete. Move's parent is whatever
        // controller is on top when the buttons are built, not necessarily this one.
        final Controller parent = getControllerStack().getTopController();
        final BaseMainActivity activity = (BaseMainActivity)getActivity();
        List<ActionGridView.ActionItem> items = new ArrayList<ActionGridView.ActionItem>();
        items.add(ActionGridView.createEditDetailsAction(activity));
        items.add(createMoveAction(activity, parent, mAlbum));
        items.add(new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"), new ActionGridView.ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> photos) {
                onPhotoReorder();
            }
        }));
        items.add(ActionGridView.createDeleteAction(activity, this));
        return items;
    }

    @Override
    protected DrawableView createToolBarLeftButton() {
        // The back button forwards to onToolbarBack.
        DrawableView button = DrawableView.createBackButton(getActivity(), false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolbarBack();
            }
        });
        return button;
    }

    @Override
    public String[] requiredPermissions() {
        // This screen asks for no runtime permissions.
        return new String[0];
    }

    /**
     * Runs after the stack has popped back to parent. A parent that is an
     * ActionGridView.PhotoSelector is reloaded so it reflects the move. The destination's metadata
     * is then loaded to name the album or to show its title.
     */
    private static void afterMovePhotosDone(final BaseMainActivity activity, final Controller parent, final String resultPath, final List<AnnotatedQuad> selectedQuads, boolean newAlbum) {
        EventLogger.logEvent(newAlbum ? "MOVED_PHOTOS_TO_NEW_ALBUM" : "MOVED_PHOTOS_BETWEEN_ALBUMS");
        final int count = selectedQuads.size();

        if (parent instanceof ActionGridView.PhotoSelector)
            ((ActionGridView.PhotoSelector) parent).reload();

        final NSDictionary album = Album.loadMetadata(resultPath);
        if (newAlbum) {
            // The heading and the localized count line fill the two %s slots of the memo layout.
            // For example, a count of 3 gives "3 photos were moved to a new album."
            String memoJson = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/done\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"New album title\", \"Tag\" : \"ALBUM_NAME\" },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Save and close\", \"Tag\" : \"GO\" }, { \"Type\" : \"BigSpace\" } ] }",
                    "Photos moved",
                    String.format(StringsLocalizer.Localize("%d photos were moved to a new album."), count, ""));
            NataliTaliMemo namingMemo = new NataliTaliMemo(activity, memoJson, new NataliTaliMemo.OnActionListenerWithData() {
                @Override
                public void doActionWithData(NataliTaliMemo memo, String data) {
                    // A non-empty title is stored as "Title" and saved to the new album; an empty
                    // field leaves it untitled. Either way the dialog tagged "MOVEDNEWALBUM" is
                    // dismissed and the top controller is popped.
                    final String title = memo.getTextFromTextField("ALBUM_NAME");
                    if (!title.equals("")) {
                        album.put("Title", title);
                        Album.saveMetadata(resultPath, album);
                    }
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MOVEDNEWALBUM");
                    activity.getControllerStack().pop();
                }
            });
            PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), namingMemo, "MOVEDNEWALBUM");
        } else {
            String albumName = Album.getTitle(album);
            String text;
            // A count above 1 uses the plural message; otherwise the single-photo message is used.
            if (count > 1)
                text = String.format(StringsLocalizer.Localize("%d photos have been moved to the album \"%@\""), count, albumName);
            else
                text = String.format(StringsLocalizer.Localize("1 photo has been moved to the album \"%@\""), albumName);

            PopupMessageController.show(activity,"main/done", "Photos moved",
                    text, "Open album", "Close", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "Open album" replaces the top controller with a new screen for the
                    // destination album, which gets no delete callback.
                    AlbumController controller = new AlbumController(activity, new File(resultPath), null);
                    ControllerStack controllerStack = activity.getControllerStack();
                    controllerStack.replace(controller, controllerStack.fadeSlideBottomTransition());
                }
            });
        }
    }

    /**
     * Pushes a loading screen that cannot be dismissed with back, then runs the move through
     * Promise.runAsync. A false result from moveQuads is turned into an exception so that the
     * error path runs. Both outcomes pop back to parent, removing the loading screen and the album
     * picker.
     */
    private static void doMovePhotos (final BaseMainActivity activity, final Controller parent, final String resultPath, final List<AnnotatedQuad> selectedQuads, final boolean newAlbum) {
        final LoadingController loading = new LoadingController(activity);
        loading.setText(StringsLocalizer.Localize("Processing..."));
        loading.setBackDisabled(true);
        activity.getControllerStack().push(loading, ControllerStack.fadeTransition());

        Promise.runAsync(new Runnable() {
            @Override
            public void run() {
                if (!Library.getDefault().moveQuads(selectedQuads, resultPath, CloudUploader.getInstance())) {
                    throw new RuntimeException();
                }
            }
        }).onSuccess(new Promise.SuccessCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // afterMovePhotosDone waits for the pop to complete, so its popups appear over the
                // parent rather than over the loading screen.
                activity.getControllerStack().popTo(parent).onCompletion(new Promise.Callback() {
                    @Override
                    public void run() {
                        afterMovePhotosDone(activity, parent, resultPath, selectedQuads, newAlbum);
                    }
                });
            }
        }).onError(new Promise.Callback<Object>() {
            @Override
            public void run() {
                activity.getControllerStack().popTo(parent);
                Toast.makeText(activity, StringsLocalizer.Localize("Error moving photos"), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows an album picker that leaves out the source album when one is given. Cancelling returns
     * to parent. Choosing an existing album moves the photos into it; choosing a new album creates
     * its directory first and moves the photos there.
     */
    public static void movePhotos(final BaseMainActivity activity, final List<AnnotatedQuad> selectedQuads, Album exclude, final Controller parent) {
        AlbumSelector picker = new AlbumSelector(activity);

        if (exclude != null) {
            picker.addExcludedAlbum(exclude);
        }

        picker.setCallbacks(new AlbumsAdapter.AlbumAdapterCallbacks() {
            @Override
            public void onCancel() {
                parent.getControllerStack().popTo(parent, parent.getControllerStack().fadeSlideBottomTransition());
            }

            @Override
            public void onAlbumSelected(final File resultAlbum) {
                doMovePhotos(activity, parent, resultAlbum.getAbsolutePath(), selectedQuads, false);
            }

            @Override
            public void onAlbumsChanged(boolean isAlbumsEmpty) {
            }

            @Override
            public void onNewAlbum() {
                // If creating the new album's directory or starting the move throws, the exception
                // is ignored and the picker stays on screen.
                final File resultAlbum = Library.getDefault().newAlbumFile();
                try {
                    resultAlbum.mkdirs();
                    doMovePhotos(activity, parent, resultAlbum.getAbsolutePath(), selectedQuads, true);
                } catch (Exception ignored) {
                }
            }
        });
        activity.getControllerStack().push(picker, ControllerStack.wizardScreenTransition());
    }

    /**
     * Builds a "Move" menu item for any photo grid. The selected photos go to movePhotos, with
     * srcAlbum excluded from the destinations and parent as the controller to return to.
     */
    public static ActionGridView.ActionItem createMoveAction(final BaseMainActivity activity, final Controller parent, final Album srcAlbum) {
        return new ActionGridView.ActionItem(
                StringsLocalizer.Localize("Move"),
                IconFactory.getIconDrawable("menu/move_photos"),
                new ActionGridView.ActionItemClickListener() {
                    @Override
                    public void performAction(final List<AnnotatedQuad> photos) {
                        movePhotos(activity, photos, srcAlbum, parent);
                    }
                }
        );
    }

}
