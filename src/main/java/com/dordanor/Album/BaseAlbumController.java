/*
 * Drives the screen for one album stored as a directory. It builds the toolbar and album view,
 * loads the album off the main thread, feeds its photos to a grid adapter, and switches between
 * normal and selection mode. Reloads go through a promise kept in one field: a new load is handed
 * to the pending one, and results are dropped once the controller has left its stack. Local
 * broadcasts from the cloud uploader, the camera and lock changes are registered around push, pop
 * and camera launch, and lead to sync-state, reload and lock refreshes. Subclasses supply the left
 * toolbar button, the options action and the saved-album popup, and may override hooks such as
 * afterAlbumLoaded and refreshDetails.
 */
package com.dordanor.Album;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the photo selector for its own adapter and the header action handler for its album
 * view, so the grid, header and toolbar all call back into this one object.
 */
public abstract class BaseAlbumController extends Controller implements ActionGridView.PhotoSelector, HeaderView.ActionCallbacks {

    public static final int MIN_TILES = 12;

    /**
     * Most recent load promise. A new reload is passed to then() on it instead of being started
     * directly, and afterPop cancels it.
     */
    private Promise<Album> mAlbumPromise;

    /**
     * Set by markReloadNeeded. willAppear redraws the grid once when returning from another
     * controller and then clears it.
     */
    private boolean shouldReload = false;

    /**
     * Cleared only once the rate-us popup has actually been shown, so willAppear keeps trying on
     * later appearances until then.
     */
    protected boolean shouldShowStartingPopups = true;
    /**
     * True while the grid is in selection mode. onBack uses it to leave selection first, and
     * onSelectionChanged only updates the title while it is set.
     */
    protected boolean isSelectMode = false;

    protected static final int BIG_ALBUM_THRESHOLD = 10;
    /**
     * Deleting this many photos or more outside the mini app routes through the delete survey
     * before anything is removed.
     */
    protected static final int LARGE_DELETE_THRESHOLD = 5;

    protected File mAlbumPath;
    protected Album mAlbum;
    protected List<AnnotatedQuad> mAnnotatedQuads;
    /**
     * Photo count from the first successful load only; later loads find mAlbum already set and
     * leave it unchanged.
     */
    protected int mInitialAlbumPhotoCount;
    protected GridViewAdapter mAdapter;
    protected AlbumView mAlbumView;
    protected Label mOptionsLabel;

    protected Toolbar mToolbar;
    private DrawableView mBackBtn;
    private DrawableView mCloseBtn;
    private DrawableView mSelectAllBtn;

    /**
     * Created in the constructor. updateSyncState dismisses it once the album stops syncing, and
     * showSyncBlocker checks whether it is added.
     */
    private final LoadingFragment mLoadingFragment;
    /**
     * Registered in beforePush and unregistered in beforePop; each broadcast it receives leads to
     * an animated sync-state update.
     */
    private final SyncListener mSyncListener = new SyncListener(this);
    /**
     * Created on the thread that builds the controller. updateSyncState posts through it, so
     * broadcast-driven updates run later on that thread's looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * One-shot receiver. openCamera registers it just before starting the camera, and it
     * unregisters itself when it fires, so each camera session leads to one reload and one saved
     * popup.
     */
    private final BroadcastReceiver mCameraDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAlbum(null);
            showAlbumSavedPopup(false);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
        }
    };

    /**
     * Registered for the lock-refresh action in beforePush. The null check covers a broadcast that
     * arrives before the album view exists.
     */
    private final BroadcastReceiver mRefreshLocksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAlbumView != null) {
                mAlbumView.refreshLocks();
            }
        }
    };

    public BaseAlbumController(BaseActivity activity, File albumPath) {
        super(activity);

        mAlbumPath = albumPath;

        mLoadingFragment = new LoadingFragment();
        // The restoring screen cannot be dismissed with back.
        mLoadingFragment.setBackDisabled(true);
        mLoadingFragment.setText(StringsLocalizer.Localize("Restoring album..."));

        // The adapter must exist before the getView call below runs createView, which attaches it
        // to the grid.
        mAdapter = new GridViewAdapter(activity);
        mAdapter.setAlbumController(this);
        mAdapter.setPhotoSelector(this);

        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setToolbarVisible(false);

        // Init the view!
        getView();
    }

    @Override
    public View createView() {
        BaseActivity activity = getActivity();
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.single_album, null, false);
        mToolbar = rootView.findViewById(R.id.toolbar);

        mToolbar.setDefaultPadding();
        // An empty listener makes the toolbar consume taps instead of letting them reach views
        // beneath it.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setElevation(0);
        mToolbar.setIncludeStatusBar(true);
        mToolbar.getLayoutParams().height = mToolbar.getDefaultHeight();

        mBackBtn = createToolBarLeftButton();
        mToolbar.setLeftView(mBackBtn);

        // Close and select-all are built here but are only placed in the toolbar during selection
        // mode. onSelectPhotos swaps them with the back button and options label.
        mCloseBtn = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectPhotos(false);
            }
        });

        // May be null in read-only mode, in which case the toolbar has no right view outside
        // selection.
        mOptionsLabel = createToolbarRightButton();
        mToolbar.setRightView(mOptionsLabel);

        mSelectAllBtn = DrawableView.createWithIcon(activity, "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY);
        mSelectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllPhotos();
            }
        });

        mAlbumView = rootView.findViewById(R.id.album_view);
        mAlbumView.init();
        mAlbumView.setActionCallbacks(this);
        mAlbumView.getGridView().setAdapter(mAdapter);

        return rootView;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    protected GridView getGridView() {
        return mAlbumView.getGridView();
    }

    protected HeaderView getHeaderView() {
        return mAlbumView.getHeaderView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAlbumView.refreshLocks();
    }

    /**
     * Sizes thumbnails, then decides how much to refresh based on which controller is being popped
     * off above this one.
     */
    @Override
    public void willAppear() {
        super.willAppear();
        getView().setTranslationX(0);

        int width = getWindowLayout().getWidth();
        // The short axis uses one column more than the grid has. For example, a 1080 px window
        // with 3 columns gives the bitmap loader 1080 / 4 = 270 px.
        mAdapter.getBitmapLoader().setShortAxisSize(width / (getGridView().getColumnCount() + 1));

        // Non-null when returning from a controller that is being popped. Null on first
        // appearance, which needs a full album load.
        Controller c = getControllerStack().getPopingController();

        if (c != null) {
            // Returning from the extracted-photo screen always redraws the grid, and so does a
            // pending markReloadNeeded. Only that screen also triggers refreshDetails.
            if (c instanceof ExtractedPhotoController || shouldReload) {
                getGridView().reload();
                shouldReload = false;
            }

            if (c instanceof ExtractedPhotoController) {
                refreshDetails();
            }
        } else {
            reloadAlbum(null);
        }

        mAlbumView.refreshLocks();


        // In the mini app, an empty album skips the rate-us popup and leaves the flag set, so a
        // later appearance can still try.
        if (shouldShowStartingPopups) {
            boolean emptyAlbum = mAnnotatedQuads == null || mAnnotatedQuads.size() == 0;

            if (!Application.get().isMiniApp() || !emptyAlbum) {
                shouldShowStartingPopups = !Utils.showRateUsPopup(getActivity(), "Album");
            }
        }
    }

    /**
     * The sync and lock receivers follow push and pop, so they only run while the controller is on
     * the stack.
     */
    @Override
    public void beforePush() {
        super.beforePush();

        IntentFilter filter = new IntentFilter();
        filter.addAction("CloudUploader.ALBUM_SYNC_END");
        filter.addAction("CloudUploader.ALBUM_SYNC_START");
        filter.addAction("CloudUploader.UPLOAD_PROGRESS");
        filter.addAction("CloudUploader.UPLOAD_DONE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncListener, filter);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshLocksReceiver, new IntentFilter("com.dordanor.refresh_locks"));
    }

    @Override
    public void beforePop() {
        super.beforePop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncListener);
        // The camera receiver is also removed here, in case the controller is popped while the
        // camera is still open.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraDoneReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshLocksReceiver);
    }

    @Override
    public void afterPop() {
        super.afterPop();
        // Frees all decoded thumbnails once the screen is gone. Cancelling the pending load is
        // meant to keep its callback from reaching a popped controller.
        mAdapter.getBitmapLoader().recycleAllBitmaps();

        if (mAlbumPromise != null) {
            mAlbumPromise.cancel();
            mAlbumPromise = null;
        }
    }

    @Override
    public void willDisappear() {
        if (mAlbumView != null) {
            // Lets the album view close anything it has open before the screen goes away.
            mAlbumView.onBackPressed();
        }
        super.willDisappear();
    }

    @Override
    public void onToolbarBack() {
        // The album view's back handling runs first, but its result is ignored here: toolbar back
        // always leaves the screen.
        if (mAlbumView != null) {
            mAlbumView.onBackPressed();
        }

        performBack();
    }

    /**
     * Back first leaves selection mode, then lets the album view consume it, and only after that
     * falls back to the default behaviour.
     */
    @Override
    public boolean onBack() {
        if (isSelectMode) {
            onSelectPhotos(false);
            return true;
        }

        if (mAlbumView != null) {
            if (mAlbumView.onBackPressed()) {
                return true;
            }
        }

        return super.onBack();
    }

    public void markReloadNeeded() {
        shouldReload = true;
    }

    /**
     * Parses the album directory inside a promise, or returns preloadedAlbum directly when one is
     * given. On success it installs the result and runs afterAlbumLoaded.
     */
    public void reloadAlbum(final Album preloadedAlbum) {
        // The path and stack are captured now, so the result is checked against the stack that
        // existed when this reload started.
        final File path = mAlbumPath;
        final ControllerStack stack = getControllerStack();

        mAlbumView.showLoadingView(true);

        final BaseAlbumController me = this;
        Promise<Album> promise = new com.dordanor.Utilities.Promise<Album>() {
            @Override
            protected Album execute() {
                if (preloadedAlbum != null) {
                    return preloadedAlbum;
                } else {
                    return Album.parseDirectory(path);
                }
            }
        }.onSuccess(new Promise.SuccessCallback<Album>() {
            @Override
            public void onSuccess(final Album album) {
                // Drops the result if the controller is no longer in that stack, so a late load
                // never writes into a controller that has been popped.
                if (stack == null || !stack.contains(me)) {
                    return;
                }

                // Only the first successful load records the initial photo count.
                if (mAlbum == null) {
                    mInitialAlbumPhotoCount = album.getQuads().size();
                }

                mAlbum = album;
                mAnnotatedQuads = album.getQuads();
                afterAlbumLoaded();

                getView().requestLayout();

                boolean shootingNegative = getActivity().getResources().getBoolean(R.bool.shootingNegative);
                boolean shootingJustOne = getActivity().getResources().getBoolean(R.bool.shootingJustOne);

                // An album flagged as needing repair is fixed through the loading controller using
                // the shooting-mode resource flags, and the grid is redrawn when that fix
                // succeeds.
                if (mAlbum.getNeedsFixing()) {
                    LoadingController.fixAlbum(mAlbum, getControllerStack(), shootingNegative, shootingJustOne, false)
                            .onSuccess(new Promise.SuccessCallback<Album>() {
                        @Override
                        public void onSuccess(Album album) {
                            getGridView().reload();
                        }
                    });
                }
            }
        });
        // If a load is still pending, the new promise is passed to its then() instead of being
        // started with runAsync. Either way, the new promise becomes the one the next reload
        // attaches to.
        if (mAlbumPromise != null) {
            mAlbumPromise.then(promise);
        } else {
            promise.runAsync();
        }

        mAlbumPromise = promise;
    }

    /**
     * Runs on every successful load. It hides the loading view, gives the quads to the adapter,
     * recounts the selection, redraws the grid, then refreshes details and sync state. It is the
     * only place in this class where the adapter receives a new photo list.
     */
    protected void afterAlbumLoaded() {
        mAlbumView.showLoadingView(false);

        mAdapter.setPhotos(mAnnotatedQuads);

        // Recounts against the new list, so the selected count and title match the photos now
        // shown.
        onSelectionChanged();

        if (getGridView() != null) {
            getGridView().reload();
        }

        refreshDetails();
        updateSyncState(false);
    }

    /**
     * Posted to the handler. Sets the header indicator to not-registered, in-progress or finished,
     * based on login state and the uploader's status JSON.
     */
    private void updateSyncState(final boolean animated) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final CloudUploader instance = CloudUploader.getInstance();
                // Skips the update when the controller has no stack, for example when a broadcast
                // is handled after popping.
                if (getControllerStack() == null) {
                    return;
                }
                if (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
                    getHeaderView().setSyncState(SyncIndicator.State.NotRegistered, animated);
                } else {
                    // If the album directory no longer exists, the stack pops back to its root
                    // instead of showing a state.
                    if (!mAlbumPath.exists()) {
                        getControllerStack().popTo(0);
                        return;
                    }
                    boolean albumInSync = false;
                    JSONObject status = instance.getUploadStatus();
                    String currentAlbum = mAlbumPath.getName();
                    // While the uploader reports this album as syncing, showSyncBlocker runs.
                    // Otherwise any added loading fragment is dismissed.
                    if (CloudUploader.isAlbumInSync(currentAlbum, status)) {
                        showSyncBlocker();
                        albumInSync = true;
                    } else {
                        if (mLoadingFragment.isAdded()) {
                            mLoadingFragment.dismiss();
                        }
                    }
                    boolean runningSync = false;
                    // The album also counts as syncing if its directory name appears as a key in
                    // the status's Albums object; the match is exact.
                    JSONObject albums = status.optJSONObject("Albums");
                    if (albums != null) {
                        Iterator<String> it = albums.keys();
                        while (it.hasNext()) {
                            if (it.next().equals(currentAlbum)) {
                                runningSync = true;
                                break;
                            }
                        }
                    }
                    if (albumInSync || runningSync) {
                        getHeaderView().setSyncState(SyncIndicator.State.InProgress, animated);
                    } else {
                        getHeaderView().setSyncState(SyncIndicator.State.Finished, animated);
                    }
                }
            }
        });

    }

    /**
     * Unless the loading fragment is already added, pops the stack to the controller just below
     * this one with a fade. When indexOf gives 0 or less, nothing is popped.
     */
    private void showSyncBlocker() {
        ControllerStack stack = getControllerStack();
        if (!mLoadingFragment.isAdded()) {
            int thisPos = stack.indexOf(this);
            if (thisPos > 0) {
                stack.popTo(thisPos - 1, ControllerStack.fadeTransition());
            }
        }
    }

    /**
     * Called with false after the camera reports it is done; each subclass decides how to confirm
     * the save.
     */
    public abstract void showAlbumSavedPopup(boolean animated);

    /**
     * No-op here; the header's edit action does nothing unless a subclass overrides it.
     */
    @Override
    public void onEditDetails() {

    }

    @Override
    public void onGridSizeChanged() { }

    @Override
    public void onSelectPhotos(boolean selectMode) {
        onSelectPhotos(selectMode, null);
    }

    /**
     * With no provider, the album view shows its normal selection actions with this controller as
     * callback. With a provider, it shows a confirm bar driven by that provider instead.
     */
    public void onSelectPhotos(boolean selectMode, ConfirmBar.ConfirmActionProvider provider) {
        onSelectPhotos(selectMode, provider, true);
    }

    /**
     * Entering selection swaps back and options for close and select-all and clears the center
     * view; leaving restores back and options. The grid reloads in both cases so every cell
     * redraws in the new mode.
     */
    public void onSelectPhotos(boolean selectMode, ConfirmBar.ConfirmActionProvider provider, boolean animated) {
        isSelectMode = selectMode;
        mAdapter.setSelectMode(selectMode, animated);
        if (provider == null) {
            mAlbumView.onSelectPhotos(selectMode, this);
        } else {
            mAlbumView.setConfirmModeSelection(provider);
        }
        mAlbumView.getGridView().reload();

        if (selectMode) {
            // Called only when entering selection, so the title shows the current count at once.
            onSelectionChanged();
            mToolbar.setLeftView(mCloseBtn);
            mToolbar.setRightView(mSelectAllBtn);
            mToolbar.setCenterView(null);
        } else {
            mToolbar.setLeftView(mBackBtn);
            mToolbar.setRightView(mOptionsLabel);
        }
    }

    /**
     * Long-press enters selection without animation, then replaces the action grid's items with
     * the long-press set.
     */
    public void onLongPressToSelect() {
        EventLogger.logEvent("ALBUM_SELECT");
        onSelectPhotos(true, null, false);
        mAlbumView.getActionGridView().setActionItems(getLongPressActionItems());
    }

    /**
     * Adds share, collage, video slideshow (left out in the mini app), reorder and delete, in that
     * order.
     */
    protected List<ActionGridView.ActionItem> getLongPressActionItems() {
        final BaseMainActivity activity = ((BaseMainActivity)getActivity());
        List<ActionGridView.ActionItem> actionItems = new LinkedList<>();
        actionItems.add(ActionGridView.createActionItem("Share", "menu/share", new ActionGridView.ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                final Runnable shareRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ShareUtils.shareToApp(null, activity, getAlbum(), photos, null, false, null, null);
                        EventLogger.logEvent("SHARE_UNKNOWN", photos.size());
                    }
                };

                // When sharing is locked for the account, the user goes to the account screen and
                // nothing is shared.
                if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                    activity.gotoAccountController("SHARE", true);
                }
                else {
                    shareRunnable.run();
                }
            }
        }, AccountView.LockType.SHARE));
        actionItems.add(ActionGridView.createCollageAction(activity));
        if (!Application.get().isMiniApp()) {
            actionItems.add(ActionGridView.createVideoSlideshowAction(activity));
        }
        actionItems.add(new ActionGridView.ActionItem(
                StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable("menu/reorder"),
                new ActionGridView.ActionItemClickListener() {
                    @Override
                    public void performAction(List<AnnotatedQuad> photos) {
                        // Reorder ignores the passed photos; onPhotoReorder reads the adapter's
                        // selected indexes itself.
                        onPhotoReorder();
                    }
                }
        ));
        actionItems.add(ActionGridView.createDeleteAction(activity, this));

        return actionItems;
    }

    /**
     * A locked account goes to the account screen. Otherwise the camera opens when the tips dialog
     * is dismissed, or at once when there are no tips to show.
     */
    @Override
    public void onTakePhoto() {
        final BaseMainActivity activity = ((BaseMainActivity)getActivity());
        if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity)) {
            activity.gotoAccountController("NEWALBUM", true);
            return;
        }
        boolean tipsToShow = Application.get().showCameraBlockerTips(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                openCamera();
            }
        });
        if (!tipsToShow) {
            openCamera();
        }
    }

    private void openCamera() {
        Activity activity = getActivity();
        // The done receiver is registered before the camera starts, so the broadcast sent when
        // shooting ends is not missed. The album directory travels as the AlbumFile extra.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mCameraDoneReceiver, new IntentFilter("CameraXActivity.CameraDone"));
        Intent i = new Intent(activity, CameraXActivity.class);
        i.putExtra("AlbumFile", mAlbumPath);
        activity.startActivity(i);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onSharePhotos() {
        onSelectPhotos(true);
        // Enters selection through the default path, then switches the action grid into share
        // mode.
        mAlbumView.getActionGridView().setShareMode(((BaseMainActivity)getActivity()), true, true);
    }

    @Override
    public void onPhotoReorder() {
        EventLogger.logEvent("ALBUM_REORDER_SHOW");

        // The drag-and-drop screen gets a new list of the album's quads plus the current
        // selection. The album is only changed when the user drops.
        List<Integer> selectedPhotos = mAdapter.getSelectedIndexes();
        DragAndDropSelectionController controller = new DragAndDropSelectionController(getActivity());
        controller.setQuads(new ArrayList<>(getAlbum().getQuads()), selectedPhotos);
        controller.setCallback(new DragAndDropSelectionController.Callback() {
            @Override
            public void onPhotosDropped(List<AnnotatedQuad> finalQuads) {
                EventLogger.logEvent("ALBUM_REORDER_SAVE");

                // Saves the new order and reloads, then shows the confirmation 100 ms later.
                mAlbum.saveReorder(finalQuads);
                reloadAlbum(null);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
                    }
                }, 100);
            }
        });

        getControllerStack().push(controller, getControllerStack().fadeSlideBottomTransition());
    }

    /**
     * After selecting all, the grid redraws and the select-all icon switches to its selected
     * variant when the adapter reports every photo selected.
     */
    @Override
    public void selectAllPhotos() {
        EventLogger.logEvent("SELECT_ALL_PHOTOS");
        mAdapter.selectAll();
        getGridView().reload();
        updateSelectAllBtn(mAdapter.isAllSelected());
        onSelectionChanged();
    }

    private void updateSelectAllBtn(boolean isAllSelected) {
        mSelectAllBtn.setDrawable(
                IconFactory.getIconDrawable(isAllSelected ? "item/controllers/checkbox_select_all_selected":
                        "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY));
        mSelectAllBtn.requestLayout();
    }

    public void onEditOriginals(String whatToEdit) {
    }

    @Override
    public void onSave() {

        final BaseMainActivity activity = ((BaseMainActivity)getActivity());
        // A locked account goes to the account screen. Otherwise selection starts with a confirm
        // bar whose action saves whatever is selected when it is tapped.
        if (AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
            activity.gotoAccountController("CAMERAROLL", true);
        }
        else {

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoUtils.savePhotos(activity, getSelectedPhotos());
                }
            };
            onSelectPhotos(true, new ConfirmBar.MinMaxConfirmActionProvider(listener, 1) {

                @Override
                public String getEmptyText(int count) {
                    return StringsLocalizer.Localize("Select photos to save");
                }

                @Override
                public String getConfirmText(int count) {
                    // Any count of 1 or below reads "Save 1 photo"; a count of 3 reads "Save 3
                    // photos".
                    if (count > 1) {
                        return String.format(StringsLocalizer.Localize("Save %d photos"), count);
                    } else {
                        return StringsLocalizer.Localize("Save 1 photo");
                    }
                }
            });
        }
    }

    protected abstract DrawableView createToolBarLeftButton();

    protected Label createToolbarRightButton() {
        // Returns null in read-only mode, so no options button is shown.
        if (Application.get().isReadOnly()) return null;

        final BaseActivity activity = getActivity();
        Label btn = new Label(activity);
        btn.setText(StringsLocalizer.localize("Options"));
        btn.setColor(StyleGuide.COLOR.TITLE);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowOtherOptions();
            }
        });

        return btn;
    }

    protected abstract void onShowOtherOptions();

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        List<Integer> selectedPhotosIndexes = mAdapter.getSelectedIndexes();

        List<AnnotatedQuad> selectedPhotos = new LinkedList<>();
        for(int selectedPhotoNumber : selectedPhotosIndexes) {
            try {
                selectedPhotos.add(mAnnotatedQuads.get(selectedPhotoNumber));
            } catch (Exception ignored) {}
        }
        return selectedPhotos;
    }

    @Override
    public void onSelectionChanged() {
        // The count falls back to 0 when the adapter returns null. Only exactly one uses the
        // singular text, so 0 reads "0 photos selected".
        final List<Integer> selectedPhotosIndexes = mAdapter.getSelectedIndexes();
        int selectedCount = selectedPhotosIndexes != null? selectedPhotosIndexes.size() : 0;
        mAlbumView.setNumberOfSelectedItems(selectedCount);
        if (isSelectMode) {
            String title = selectedCount == 1 ?  StringsLocalizer.Localize("1 photo selected") :
                    String.format(StringsLocalizer.Localize("%d photos selected"), selectedCount);
            mToolbar.setTitle(title, StyleGuide.COLOR.PRIMARY);
            updateSelectAllBtn(mAdapter.isAllSelected());
        }
    }

    /**
     * Empty hook, called after each load and when returning from the extracted-photo screen.
     */
    protected void refreshDetails() {

    }

    @Override
    public void reload() {
        reloadAlbum(null);
    }

    /**
     * The actual deletion is in callback, and confirmCallback shows a confirmation dialog whose OK
     * runs it. Large deletes outside the mini app go through the survey first; its last step shows
     * the dialog when logged in and deletes directly otherwise.
     */
    @Override
    public void onDelete(final List<AnnotatedQuad> quads) {
        final Utils.GenericCallback callback = new Utils.GenericCallback() {
            @Override
            public void run() {
                EventLogger.logEvent("DELETE_EXTRACTED", quads.size());
                Library.deletePhotos(quads);
                // Removes the quads from the adapter's list at once, then repairs the album
                // directory with the shooting-mode flags before reloading.
                mAdapter.getPhotos().removeAll(quads);
                Album.fixAlbum(getActivity(), mAlbumPath, getActivity().getResources().getBoolean(R.bool.shootingNegative),
                        getActivity().getResources().getBoolean(R.bool.shootingJustOne), null);
                reloadAlbum(null);
                PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Deleted");
            }
        };

        final Utils.GenericCallback confirmCallback = new Utils.GenericCallback() {
            @Override
            public void run() {
                FragmentManager manager = getActivity().getSupportFragmentManager();

                int count = quads.size();
                String title = count == 1 ? "Delete this photo?" : "Delete photos?";
                // Photos that may have a cloud backup warn that the backup goes too
                boolean hasBackup = !Application.get().isMiniApp()
                        && (CloudUploader.isUpgraded() || (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()));
                // The extra line appears outside the mini app when the account is upgraded, or
                // logged in and not expired; otherwise the dialog has no info line.
                String infoTitle = hasBackup ?
                        (count == 1 ? "The backup copy of this photo will also be deleted."
                                : "The backup copy of these photos will also be deleted.") : null;
                // For example, 3 photos gives the button "Delete 3 photos".
                String ok = count == 1 ? StringsLocalizer.localize("Delete photo")
                        : String.format(StringsLocalizer.localize("Delete %d photos"), quads.size());

                PopupMessageDialogFragment.show
                        (manager,
                                "DELETE_CONFIRM",
                                "main/delete",
                                title,
                                infoTitle,
                                ok,
                                "Cancel",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        callback.run();
                                    }
                                });
            }
        };

        // With 5 or more photos the survey runs; with 4 or fewer, or in the mini app, the
        // confirmation dialog shows directly.
        if (!Application.get().isMiniApp() && quads.size() >= LARGE_DELETE_THRESHOLD) {
            showDeleteSurvey(false, CloudUploader.isLoggedIn() ? confirmCallback : callback);
        }
        else {
            confirmCallback.run();
        }
    }


    /**
     * Fills the survey memo asset with the title, a checked or unchecked icon for each option
     * index 0 to 3, and a button label. Index 3 turns the button label into "Delete". The final
     * argument is YES only for -1, when nothing is chosen, and NO for any choice.
     */
    protected static String getDeleteSurveyMemo(int checkedIndex, boolean isFullAlbum) {
        String title = isFullAlbum ? "Delete entire album?" : "Delete selected photos?";
        final String optionOneIcon = checkedIndex == 0 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off";
        final String optionTwoIcon = checkedIndex == 1 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off";
        final String optionThreeIcon = checkedIndex == 2 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off";
        final String optionFourIcon = checkedIndex == 3 ? "item/controllers/checkbox_on" : "item/controllers/checkbox_off";
        final String nextText = checkedIndex != 3 ? "Next" : "Delete";
        final String survey = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/delete_survey.json", title,
                optionOneIcon, optionTwoIcon, optionThreeIcon, optionFourIcon, nextText, checkedIndex >= 0 ? "NO" : "YES");
        return survey;
    }

    /**
     * Loads the per-option explanation dialogs, then shows the survey memo. The chosen option
     * lives in an AtomicInteger so the listener can change it, and the memo is rebuilt on each
     * option tap.
     */
    protected void showDeleteSurvey(final boolean isFullAlbum, final Utils.GenericCallback callback) {
        EventLogger.logEvent("ALBUM_DELETE_SURVEY_SHOW");

        JSONArray singleSelectionDialogs;
        try {
            String singleSelectionDialogsStr = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/delete_survey_dialogs.json",
                    Application.get().getAssetsProvider().getMainAppIcon());
            singleSelectionDialogs = new JSONArray(singleSelectionDialogsStr);
        } catch (JSONException e) {
            Log.w("DELETE_SURVEY", "Error loading survey dialogs : " + e.getMessage());
            // If the dialogs asset cannot be parsed, no survey is shown and the delete callback
            // never runs.
            return;
        }

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final AtomicInteger checkedIndex = new AtomicInteger(-1);

        String memoContent = getDeleteSurveyMemo(checkedIndex.get(), isFullAlbum);

        NataliTaliMemo nataliTaliMemo = new NataliTaliMemo(Application.get(), memoContent, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo nataliTaliMemo, String data) {
                // Refresh the memo if needed
                if (data.contains("OPTION_")) {
                    // An action such as OPTION_2 sets the index to 2 and redraws the memo with
                    // that box checked, keeping the survey open.
                    checkedIndex.set(Integer.parseInt(data.replaceAll("OPTION_", "")));
                    nataliTaliMemo.refreshContent(getDeleteSurveyMemo(checkedIndex.get(), isFullAlbum));
                    return;
                } else if (data.equalsIgnoreCase("NEXT") && checkedIndex.get() < 0) {
                    return;
                }
                PopupMessageDialogFragment.dismiss(fragmentManager, "DELETE_SURVEY");

                if (data.equalsIgnoreCase("NEXT")) {
                    EventLogger.logEvent("ALBUM_DELETE_SURVEY_SELECT", checkedIndex.get());
                    // Option 3 runs the callback at once. Options 0 to 2 show the explanation
                    // dialog at that index in the array.
                    if (checkedIndex.get() >= 3) {
                        callback.run();
                    } else {
                        final String singleMemoContent;
                        try {
                            final int dialogIndex = checkedIndex.get();
                            singleMemoContent = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/delete_survey_explain.json",
                                    singleSelectionDialogs.getJSONObject(dialogIndex).getString("Icon"),
                                    singleSelectionDialogs.getJSONObject(dialogIndex).getString("Title"),
                                    singleSelectionDialogs.getJSONObject(dialogIndex).getString("Text"),
                                    singleSelectionDialogs.getJSONObject(dialogIndex).getString("Link"),
                                    singleSelectionDialogs.getJSONObject(dialogIndex).getString("URL"));
                        } catch (JSONException e) {
                            Log.w("DELETE_SURVEY", "Error loading survey dialog explained : " + e.getMessage());
                            return;
                        }

                        NataliTaliMemo explainMemo = new NataliTaliMemo(getActivity(), singleMemoContent, new NataliTaliMemo.OnActionListener() {
                            @Override
                            public void onAction(String action) {
                                PopupMessageDialogFragment.dismiss(fragmentManager, "DELETE_SURVEY_EXPLAINED");
                                // Only a DELETE action continues to the callback; any other action
                                // just closes the explanation.
                                if (action.equalsIgnoreCase("DELETE")) {
                                    callback.run();
                                }
                            }
                        });
                        PopupMessageDialogFragment.showWithMemo(fragmentManager, explainMemo, "DELETE_SURVEY_EXPLAINED");
                    }
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(fragmentManager, nataliTaliMemo, "DELETE_SURVEY");
    }

    /**
     * Static receiver that holds the controller in a field. Every broadcast it receives, whatever
     * the action, leads to an animated sync-state refresh.
     */
    private static class SyncListener extends BroadcastReceiver {

        public BaseAlbumController mAlbumController;

        public SyncListener(BaseAlbumController controller)
        {
            mAlbumController = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAlbumController != null) {
                mAlbumController.updateSyncState(true);
            }
        }
    }
}
