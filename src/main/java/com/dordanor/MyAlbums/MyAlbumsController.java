/*
 * Drives the album-list home screen. It builds a two-column grid of albums fed by MyAlbumsAdapter,
 * a toolbar whose center swaps between a logo and a spinning sync indicator, and a wrapper that
 * stacks a top card above an empty-state memo. Lifecycle hooks tie these together: willAppear and
 * willDisappear start and stop adapter monitoring, didAppear reloads albums, starts a one-second
 * timer that polls the uploader's status and fetches top cards, and didDisappear cancels the
 * timer. The adapter reports back through onAlbumsChanged, which cross-fades between the grid and
 * the empty state. Local broadcasts trigger logo refreshes, album reloads and opening a newly
 * captured album.
 */
package com.dordanor.MyAlbums;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dordanor.Account.AccountView;
import com.dordanor.Account.NotificationCenterDialog;
import com.dordanor.Album.AlbumController;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.MainActivity;
import com.dordanor.MultiSelect.SelectPhotosActionController;
import com.dordanor.QRReaderDialog;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the adapter's callback target, the album screen's action callback and the top-card
 * container, so MyAlbumsAdapter, AlbumController and UIUtils.createTopCard all call back into this
 * one instance.
 */
public class MyAlbumsController extends Controller implements MyAlbumsAdapter.MyAlbumAdapterCallbacks, AlbumController.AlbumActionsCallback, UIUtils.TopCardContainer {
    /**
     * Column count of the grid. Items that fill a whole row return 2 from the span lookup, which
     * equals this count.
     */
    private static final int SPAN_SIZE = 2;

    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    private MyAlbumsAdapter mAdapter;
    /**
     * Set in didDisappear to whether the controller was still visible at that moment, and cleared
     * at the end of didAppear. While it is true, fetchNewTopCards skips the server refresh.
     */
    private boolean mWasVisibleBeforeAppearing;
    private DordanorButton mNewAlbumBtn;
    private DrawableView mProfileBtn;
    private NataliTaliMemo mNoAlbumsBanner;
    private NewTopCardWrapperView mTopCardWrapperView;
    /**
     * Wall-clock milliseconds of the last top-card request or success. It starts at 0, so the
     * first fetch always passes the three-second gap check.
     */
    private long mLastTopCardsUpdate;
    /**
     * When true, fetchNewTopCards only redraws from cached data instead of asking the server.
     */
    private boolean mTopCardsUpdatesPaused;
    private View mLogoView;
    private TextView mBetaLabel;
    private DrawableView mSyncIcon;
    private TextView mSyncText;
    /**
     * Polls refreshSyncState once a second while the screen is shown. It is created in
     * refreshAlbums and cancelled in clearSyncTimer.
     */
    private Timer mSyncTimer;

    /**
     * Listens for the camera's done broadcast for the album currently being created. It is
     * replaced on every createAlbum call.
     */
    private BroadcastReceiver mCameraDoneReceiver;

    /**
     * Registers the logo and album-refresh receivers as soon as the controller is built, before
     * any view exists. They stay registered until beforePop removes them.
     */
    public MyAlbumsController(BaseActivity activity) {
        super(activity);
        // createView inflates its own Toolbar from the layout, so the controller's default toolbar
        // is turned off.
        setToolbarVisible(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("CloudUploader.NEW_LOGO");
        LocalBroadcastManager.getInstance(activity).registerReceiver(mNewLogoBroadcastReceiver, filter);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mRefreshAlbumsReceiver, new IntentFilter("CloudUploader.REFRESH_ALBUMS"));
    }

    //////////////////////////////////////////////////////////////////////////////
    //      UI Creation and Setup
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public View createView() {
        // Inflates the layout and wires the grid, the new-album button, the empty-state memo, the
        // toolbar and the top-card wrapper. The grid, the button and the wrapper all start hidden
        // at alpha 0 until onAlbumsChanged decides which of them to fade in.
        BaseActivity activity = getActivity();

        ViewGroup content = (ViewGroup) (LayoutInflater.from(activity)).inflate(R.layout.my_albums, null);
        // Bottom padding keeps the content clear of the system navigation bar.
        content.setPadding(0, 0, 0, UIUtils.getNavBarHeight(activity));

        mRecyclerView = content.findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, SPAN_SIZE);
        // Example: with two columns, an item of view type 2 or 3 fills a row by itself, while any
        // other type shares its row with one neighbour.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mAdapter.getItemViewType(position);
                // View types 2 and 3 take the full row
                return (viewType == 2 || viewType == 3) ? 2 : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        // Turning off change animations on the next line stops item rebinds from cross-fading.
        mRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        int padding = (int) getActivity().getResources().getDimension(R.dimen.grid_padding);
        // The bottom padding equals the bottom bar height plus the default margin. With clipping
        // off on the next line, the last row can scroll above that area while items still draw
        // into the padding.
        mRecyclerView.setPadding(padding, 0, padding, (int) (activity.getResources().getDimension(R.dimen.bottom_bar_height) + activity.getResources().getDimension(R.dimen.default_margin)));
        mRecyclerView.setClipToPadding(false);

        // The adapter gets the shared uploader and this controller as its callback, which is how
        // onAlbumsChanged, onAlbumSelected and the other callbacks below are reached.
        mAdapter = new MyAlbumsAdapter(activity, CloudUploader.getInstance(), this);
        mRecyclerView.setAdapter(mAdapter);

        mNewAlbumBtn = content.findViewById(R.id.btn_new_album);

        // In read-only mode the whole new-album container is hidden and the button is never given
        // a click listener.
        if (Application.get().isReadOnly()) {
            View newAlbumContainer = content.findViewById(R.id.new_album_container);
            newAlbumContainer.setVisibility(View.GONE);
        }
        else {
            mNewAlbumBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewAlbum();
                }
            });
            mNewAlbumBtn.setText(StringsLocalizer.localize("New album"));
            mNewAlbumBtn.setCompoundDrawables(IconFactory.getIconDrawable("action/pluse", Color.WHITE), null, null, null);
        }

        // Empty-state description in the memo's JSON format. Only the writable variant includes an
        // action button, tagged NEW_ALBUM.
        String noAlbumsDesc = Application.get().isReadOnly() ? "{ \"Scroll\" : [ { \"KeepRatio\" : \"YES\", \"MaxHeight\" : \"0.26\", \"Type\" : \"Image\", \"Image\" : \"Images/my_albums_empty_dordanor_share.png\" },{\"Type\" : \"HugeSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"No photos in this account\", \"Color\" : \"TEXT_SECONDARY\" }] }" :
                "{ \"Scroll\" : [ { \"KeepRatio\" : \"YES\", \"MaxHeight\" : \"0.26\", \"Type\" : \"Image\", \"Image\" : \"Images/poloroid.png\" },{\"Type\" : \"HugeSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"The albums you create will show up on this screen\", \"Color\" : \"TEXT_SECONDARY\" }, { \"Type\" : \"HugeSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Start scanning\", \"Tag\" : \"NEW_ALBUM\" }] }";

        // The listener ignores the tag and always calls createAlbum, which itself returns early in
        // read-only mode.
        mNoAlbumsBanner = new NataliTaliMemo(activity, noAlbumsDesc, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                createAlbum();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mNoAlbumsBanner.setLayoutParams(params);
        mNoAlbumsBanner.setClipToPadding(false);

        mToolbar = (Toolbar) content.findViewById(R.id.toolbar);
        // mToolbar must be assigned before this call, because setupToolbar reads and changes its
        // layout params.
        setupToolbar();
        // Elevation starts at zero and is raised by the scroll listener below once the grid moves
        // off the top.
        mToolbar.setElevation(0);
        mToolbar.setShouldDisplayElevationShadow(true);

        // The wrapper sits below the toolbar and holds the empty-state memo under any top card.
        RelativeLayout.LayoutParams wrapperLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wrapperLayoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        mTopCardWrapperView = new NewTopCardWrapperView(getActivity());
        mTopCardWrapperView.setContentView(mNoAlbumsBanner);
        mTopCardWrapperView.setLayoutParams(wrapperLayoutParams);
        content.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        content.addView(mTopCardWrapperView);
        // Hidden at alpha 0 so that onAlbumsChanged can fade it in when no albums exist.
        mTopCardWrapperView.setAlpha(0);
        mTopCardWrapperView.setVisibility(View.GONE);

        mRecyclerView.setAlpha(0);
        mRecyclerView.setVisibility(View.GONE);
        mNewAlbumBtn.setVisibility(View.GONE);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) is true once the list is scrolled away from the top, so
                // the toolbar casts a shadow only then.
                mToolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);
            }
        });

        return content;
    }

    /**
     * Called every second by the timer on the UI thread. It reads the uploader's status JSON and
     * either restores the logo, or shows a spinning sync icon and text in the toolbar center.
     */
    private void refreshSyncState() {
        JSONObject state = getCloudUploader().getUploadStatus();

        long photosLeftToUpload;
        boolean isSyncing;
        // Status counts only for read-only libraries or for a logged-in, unexpired account. In
        // every other case the indicator is treated as idle.
        if (Application.get().isReadOnly() || (CloudUploader.isLoggedIn() && !CloudUploader.isExpired())) {
            // Missing keys fall back to 0 and false, so an empty status object hides the
            // indicator.
            photosLeftToUpload = state.optLong("PendingUploads",0);
            isSyncing = state.optBoolean("SyncInProgress", false);
        }
        else {
            // Not syncing
            photosLeftToUpload = 0;
            isSyncing = false;
        }
        // Example: PendingUploads 5 with SyncInProgress false still shows the indicator, because
        // either condition is enough.
        boolean showSync = (photosLeftToUpload > 0 || isSyncing);

        // Hide the extra left views while syncing
        Object leftsViews[] = mToolbar.getLeftViews().toArray();
        // Starting at index 1 keeps the first left view visible. Any later left views turn
        // INVISIBLE, so they keep their space while syncing.
        for (int i = 1; i < leftsViews.length; i++) {
            View view = (View)leftsViews[i];
            view.setVisibility(showSync ? View.INVISIBLE : View.VISIBLE);
        }

        if (!showSync) {
            // Clearing the animation here matters because startAnimation below runs only when
            // getAnimation returns null. The next sync phase therefore starts a fresh rotation.
            mSyncIcon.clearAnimation();
            mToolbar.setCenterViews(mLogoView, mBetaLabel);
            return;
        }

        String text;
        text = Application.get().isReadOnly() ? StringsLocalizer.localize("Syncing photos") : StringsLocalizer.localize("Syncing your photos");
        String extra = "";
        // When uploads are pending, the count replaces the generic text. For example, 7 pending
        // passes "7" to the localized "photos left" string, and extra becomes "s" for
        // formatString.
        if (photosLeftToUpload > 0) {
            extra = "s";
            text = StringsLocalizer.localize("Syncing... (%@ photos left)", String.format("%d", (int) photosLeftToUpload));
        }

        float iconSize = 25.f;

        mSyncIcon.setDrawable(IconFactory.getIconDrawable("main/sync", StyleGuide.COLOR.PRIMARY));
        mSyncIcon.setScaleType(UIUtils.ScaleType.AspectFill);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A hardware layer with an antialiasing paint keeps the edges of the rotating icon smooth.
        mSyncIcon.setLayerType(View.LAYER_TYPE_HARDWARE, paint);

        // 25 dp converted to pixels. On a screen with density 3 this gives 75 px for both width
        // and height.
        int px = (int) UIUtils.dpToPx(iconSize, getActivity());
        mSyncIcon.setLayoutParams(new ViewGroup.LayoutParams(px, px));

        // This guard stops the running rotation from restarting every second when the timer calls
        // this method again.
        if (mSyncIcon.getAnimation() == null) {
            // A full turn about the icon's own centre every three seconds, repeating forever.
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setRepeatMode(Animation.RESTART);
            rotate.setDuration(3000);
            mSyncIcon.startAnimation(rotate);
        }

        CharSequence html = StyleGuide.formatString(getActivity(), text, extra, StyleGuide.COLOR.PRIMARY);
        mSyncText.setText(html);

        // Title and body depend on read-only mode. The icon and the text both open the same
        // explanatory popup.
        final String popupTitle = !Application.get().isReadOnly() ? "Backup in progress" : "Syncing photos";
        final String popupText = Application.get().isReadOnly() ?
                "This library’s owner made changes to their Dordanor photos. Please keep the app open until syncing is complete." :
                "The app is backing up your photos to keep them safe and private. Please keep the app open until backup is complete.";

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(), "main/cloud_sync.svg", popupTitle, popupText, null, "Close", null);
            }
        };
        mSyncIcon.setOnClickListener(onClick);
        mSyncText.setOnClickListener(onClick);

        mToolbar.setCenterViews(mSyncIcon, mSyncText);
    }

    /**
     * Does nothing when no timer exists. Any exception thrown by cancel or purge is ignored.
     */
    private void clearSyncTimer() {
        try {
            if (mSyncTimer != null) {
                mSyncTimer.cancel();
                // Purge drops the cancelled task from the timer's queue before the reference is
                // released.
                mSyncTimer.purge();
                mSyncTimer = null;
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onGrantedPermissions(boolean isGranted) {
        // Albums are reloaded after any permission answer, whether or not it was granted.
        super.onGrantedPermissions(isGranted);
        mAdapter.reloadAlbums();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Adapter monitoring runs only between willAppear and willDisappear.
        mAdapter.startMonitoring();
    }

    @Override
    public void willDisappear() {
        // Monitoring stops before the superclass hook runs, the reverse of the order in
        // willAppear.
        mAdapter.stopMonitoring();
        super.willDisappear();
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Albums are reloaded and the sync timer restarted first. Top cards are then fetched while
        // mWasVisibleBeforeAppearing still holds the value recorded in didDisappear, and resetting
        // it afterwards lets later fetches reach the server.
        refreshAlbums();
        fetchNewTopCards();
        mWasVisibleBeforeAppearing = false;
    }

    /**
     * Also called from the refresh broadcast. Each call replaces the previous sync timer, so at
     * most one polling timer runs.
     */
    private void refreshAlbums() {
        mAdapter.notifyDataSetChanged();
        mAdapter.reloadAlbums();

        clearSyncTimer();

        mSyncTimer = new Timer();
        // Delay 0 and period 1000 ms: the first status check runs at once and then once a second.
        // The task runs on the timer's own thread, so it posts to the UI thread before touching
        // views.
        mSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions are swallowed so that one failed status read does not
                            // crash the UI thread. The next tick tries again.
                            refreshSyncState();
                        }
                        catch (Exception ex) {
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Removes every local receiver this controller registered when it is popped, including a
     * pending camera-done receiver from createAlbum.
     */
    @Override
    public void beforePop() {
        super.beforePop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraDoneReceiver);
        // The logo and refresh receivers registered in the constructor are removed here as well.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNewLogoBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshAlbumsReceiver);
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        clearSyncTimer();
        // Recorded after hiding so that the next didAppear can tell whether the controller was
        // still visible, and skip the top-card server refresh in that case.
        mWasVisibleBeforeAppearing = isVisible();
    }

    //////////////////////////////////////////////////////////////////////////////
    //      Adapter Listener
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAlbumSelected(File file) {
        // The sync check and the push both happen in openAlbum.
        openAlbum(file);
    }

    @Override
    public void onNewAlbum() {
        createAlbum();
    }

    @Override
    public void onSelectPhotos() {
        // Pushes a multi-select controller with the same fade-slide transition used for albums.
        // Nothing happens when the controller is not on a stack.
        ControllerStack stack = getControllerStack();
        if (stack != null) {
            SelectPhotosActionController selectController = new SelectPhotosActionController(getActivity());
            stack.push(selectController, stack.fadeSlideBottomTransition());
            EventLogger.logEvent("SELECT_ALL_PHOTOS");
        }
    }

    @Override
    public void openNotificationCenter() {
        MainActivity activity = (MainActivity) getActivity();
        NotificationCenterDialog notificationCenter = new NotificationCenterDialog(activity);
        notificationCenter.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Top cards are fetched again after the dialog closes. The three-second gap in
                // fetchNewTopCards decides whether the fetch reaches the server.
                fetchNewTopCards();
            }
        });
        notificationCenter.show(activity.getSupportFragmentManager(), "NotificationCenter");
    }

    @Override
    public void openQRReader() {
        // Memo description with a single %s, the email field's initial text. The next line fills
        // it with the account's email.
        String view = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Color\" : \"PRIMARY\", \"Icon\" : \"main/pc_qr\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Access photos on your computer\", \"Style\" : \"h5\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Enter your email and we’ll send you a link to access your photos on your computer.\" },{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Near your computer now?\", \"Style\" : \"a\", \"Tag\" : \"QR\" }, { \"Type\" : \"BigSpace\" },{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, { \"Type\" : \"BigSpace\" } ] }";
        view = String.format(view, CloudUploader.getUserMail());

        final QRReaderDialog.QRReaderCallback qrReaderCallback = new QRReaderDialog.QRReaderCallback() {
            @Override
            public void onQRRead(boolean wasScanned) {
                if (wasScanned) {
                    String doneText = "QR code scanned!<br>Go to see your photos on your computer. Please allow a few seconds for the page to load.";
                    PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(), "main/done", "", doneText, null, "Close", null);
                }
            }
        };

        // Actions arrive by tag. MAIL validates the typed email, saves it and asks the server for
        // the link. QR swaps the prompt for the scanner dialog, and any other tag, such as CANCEL,
        // just closes the prompt.
        NataliTaliMemo natali = new NataliTaliMemo(getActivity(), view, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String data) {
                if (data.compareToIgnoreCase("MAIL") == 0) {
                    String newMail = memo.getTextFromTextField("MAIL");
                    String oldMail = CloudUploader.getUserMail();

                    // Invalid input leaves the prompt open so the user can correct it.
                    if (!AccountView.isValidEmail(newMail)) {
                        PopupMessageDialogFragment.showErrorMessage(getActivity(), "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
                        return;
                    }

                    // The loading overlay is closed in whichever of the two callbacks below runs.
                    LoadingFragment.showLoading(getActivity().getSupportFragmentManager());
                    AccountView.changeUserMail(getActivity(), getCloudUploader(), newMail, new Runnable() {
                        @Override
                        public void run() {
                            // sendPortalLink runs off the UI thread. Its boolean result is handed
                            // back to the UI thread, which closes the overlay and the prompt.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final boolean success = getCloudUploader().sendPortalLink();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingFragment.closeLoading(getActivity().getSupportFragmentManager());
                                            PopupMessageDialogFragment.dismiss(getActivity().getSupportFragmentManager(), "MAIL_PROMPT");

                                            // On failure the overlay and the prompt close without
                                            // a message.
                                            if (success) {
                                                String doneText = String.format("%s<br><br>%s", StringsLocalizer.localize("Check your email from your computer - we’ve sent you a link to view your scanned photos on your computer."), StringsLocalizer.localize("Check your Spam folder in case you don’t see it in your inbox."));
                                                EventLogger.logEvent("SENDTODESKTOP_SENT");
                                                PopupMessageDialogFragment.show(getActivity().getSupportFragmentManager(), "main/done", "Done!", doneText, null, "Close", null);
                                            }
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    }, new Runnable() {
                        // Runs when changeUserMail reports that the address belongs to another
                        // app. The prompt stays open so another address can be tried.
                        @Override
                        public void run() {
                            LoadingFragment.closeLoading(getActivity().getSupportFragmentManager());
                            EventLogger.logEvent("SENDTODESKTOP_MAIL_BELONGS_TO_OTHER_APP");
                            PopupMessageDialogFragment.showErrorMessage(getActivity(), "It looks like this email address is already associated with another app by Dordanor. Try another email address or contact Support.");
                        }
                    }, "SENDTODESKTOP", false, false);

                }
                else if (data.compareToIgnoreCase("QR") == 0) {
                    // The prompt closes before the scanner opens, so only one dialog is on screen.
                    PopupMessageDialogFragment.dismiss(getActivity().getSupportFragmentManager(), "MAIL_PROMPT");
                    QRReaderDialog qrReaderDialog = new QRReaderDialog();
                    qrReaderDialog.setCallback(qrReaderCallback);
                    qrReaderDialog.show(getActivity().getSupportFragmentManager(), "QRReader");
                }
                else {
                    PopupMessageDialogFragment.dismiss(getActivity().getSupportFragmentManager(), "MAIL_PROMPT");
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(getActivity().getSupportFragmentManager(), natali, "MAIL_PROMPT");
    }

    @Override
    public void onAlbumsChanged(boolean albumsExist) {
        // Called by the adapter. The grid and the button are made visible first so their fades can
        // run, and the end action then sets the final visibility. Example: with albumsExist false,
        // the wrapper shows at once and fades to 1, while the grid fades to 0 and is then set
        // GONE.
        Runnable onAnimationEnd = new Runnable() {
            @Override
            public void run() {
                mRecyclerView.setVisibility(albumsExist ? View.VISIBLE : View.GONE);
                mNewAlbumBtn.setVisibility(albumsExist ? View.VISIBLE : View.GONE);
                mTopCardWrapperView.setVisibility(albumsExist ? View.GONE : View.VISIBLE);
            }
        };
        mRecyclerView.setVisibility(View.VISIBLE);
        mNewAlbumBtn.setVisibility(View.VISIBLE);

        if (albumsExist) {
            // Only the grid's fade carries the end action, so final visibility is applied once
            // that animation ends.
            mRecyclerView.animate().alpha(1).withEndAction(onAnimationEnd);
            mNewAlbumBtn.animate().alpha(1);
            mTopCardWrapperView.animate().alpha(0);
        } else {
            mTopCardWrapperView.setVisibility(View.VISIBLE);
            mRecyclerView.animate().alpha(0).withEndAction(onAnimationEnd);
            mNewAlbumBtn.animate().alpha(0);
            mTopCardWrapperView.animate().alpha(1);
        }

        // The profile button is added only here, after the album state is known. It stays null in
        // read-only mode.
        if (mProfileBtn != null) {
            mToolbar.setRightViews(mProfileBtn);
        }
    }

    ///////////////////////  Create New Album ///////////////////////
    public void openAlbum(File albumFile) {
        if (albumFile == null)
            return;

        // An album that is still syncing is not opened. A toast is shown instead.
        boolean isSync = mAdapter.isAlbumInSync(albumFile.getName());
        if (isSync) {
            Toast.makeText(getActivity(), StringsLocalizer.localize("Syncing your photos"), Toast.LENGTH_LONG).show();
            return;
        }

        ControllerStack stack = getControllerStack();
        if (stack != null) {
            AlbumController albumController = new AlbumController(getActivity(), albumFile, this);
            stack.push(albumController, stack.fadeSlideBottomTransition());
        }
    }

    /**
     * Allocates a new album file, listens for the camera's done broadcast, then launches the
     * camera for that file. The album controller is pushed only when the broadcast arrives.
     */
    public void createAlbum() {
        if (Application.get().isReadOnly()) {
            return;
        }

        Log.d("MyAlbumsController", "createAlbum");
        final MainActivity activity = (MainActivity) getActivity();
        // When adding albums is locked, the user is sent to the account screen instead and no file
        // is allocated.
        boolean isLocked = AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity);
        if (isLocked) {
            activity.gotoAccountController("NEWALBUM", true);
            return;
        }

        final File newAlbumFile = mAdapter.getLibrary().newAlbumFile();

        // Any receiver left from an earlier, unfinished attempt is dropped, so only the latest
        // album file answers the broadcast.
        if (mCameraDoneReceiver != null) {
            LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(mCameraDoneReceiver);
        }
        mCameraDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("TRACE", "CAMERA_DONE: " + this);
                // The receiver unregisters itself first, so a repeated broadcast cannot push the
                // album twice.
                LocalBroadcastManager.getInstance(Application.get()).unregisterReceiver(this);

                BaseMainActivity baseActivity = (BaseMainActivity) getActivity();
                BaseAlbumController controller = baseActivity.createAlbumController(newAlbumFile);

                ControllerStack stack = getControllerStack();
                stack.push(controller, stack.fadeSlideBottomTransition());
                controller.showAlbumSavedPopup(true);
            }
        };
        // Registered before the camera starts, so the done broadcast always has a listener.
        LocalBroadcastManager.getInstance(Application.get()).registerReceiver(mCameraDoneReceiver, new IntentFilter("CameraXActivity.CameraDone"));

        Intent intent = new Intent(getActivity(), CameraXActivity.class);
        intent.putExtra("AlbumFile", newAlbumFile);
        getActivity().startActivity(intent);
        // The camera screen cross-fades in instead of using the default activity transition.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    ///////////////////////  Toolbar Methods ///////////////////////

    private void setupToolbar() {
        // Builds the toolbar: the status bar colour and margin, a menu button on the left, and
        // either a logo or the family-share title in the center. In writable mode it also creates
        // a profile button, which onAlbumsChanged later places on the right.
        Toolbar toolbar = mToolbar;

        final MainActivity activity = (MainActivity) getActivity();

        {
            setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            setLightStatusBar(true);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mToolbar.getLayoutParams();
            // Pushes the toolbar down by the height of the status bar.
            params.topMargin = UIUtils.getStatusBarHeight();
            mToolbar.setLayoutParams(params);
        }

        // Prepare Toolbar
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        toolbar.setClipToPadding(false);
        toolbar.setClipChildren(false);

        // Left View
        DrawableView openSideTab = DrawableView.createWithIcon(activity, "navigation/hamburger", StyleGuide.COLOR.TITLE);
        openSideTab.setBackground(StyleGuide.createTouchIndicator(true));
        int padding = UIUtils.dpToPxi(4, getActivity());
        openSideTab.setPadding(padding, padding, padding, padding);
        openSideTab.setClickable(true);

        openSideTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMainActivity.openSideMenu(getActivity());
            }
        });


        // The sync views are created here but shown only when refreshSyncState swaps them into the
        // center.
        mSyncIcon = new DrawableView(activity);
        mSyncText = new TextView(activity);

        // Center View - app logo, or the family share title if one is set
        JSONObject baseUser = Library.getDefaultUserPrefs("Cloud").getJSONObject("FamilyShareBaseUser");

        final String title;
        if (baseUser != null) {
            title = baseUser.optString("FamilyShareTitle");
            Log.d("MyAlbumsController", "Got new title : " + title);
        } else {
            title = null;
        }

        // TextUtils.isEmpty covers both a null title and the empty string that optString returns
        // for a missing key.
        if (TextUtils.isEmpty(title)) {
            mLogoView = new DrawableView(activity);
            ((DrawableView) mLogoView).setDrawable(activity.getDrawable(R.drawable.app_logo));
            mLogoView.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UIUtils.dpToPxi(-1, activity), UIUtils.dpToPxi(2, activity)));
        } else {
            final Label label = new Label(activity);
            label.setStyle(StyleGuide.Style.ITEM);
            label.setColor(StyleGuide.COLOR.PRIMARY);
            label.setLines(1);
            label.setSingleLine(true);
            label.setText(title);
            mLogoView = label;
        }
        mLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        mBetaLabel = new TextView(activity);
        mBetaLabel.setLayoutParams(new Toolbar.OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, UIUtils.dpToPxi(-12, activity), UIUtils.dpToPxi(-3, activity)));
        mBetaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Runs after mLogoView is set, so a coupon logo, if one exists, replaces it before the
        // center views are installed.
        afterGotNewLogo();

        toolbar.setLeftView(openSideTab);
        toolbar.setCenterViews(mLogoView, mBetaLabel);

        // Right View - Profile Button
        if (!Application.get().isReadOnly()) {
            // Only writable accounts get this button. It is added to the toolbar later, in
            // onAlbumsChanged.
            mProfileBtn = DrawableView.createIconButton(getActivity(), true, "navigation/profile", StyleGuide.COLOR.PRIMARY);
            mProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventLogger.logEvent("SHOW_ACCOUNT");
                    MainActivity activity = (MainActivity) getActivity();
                    activity.gotoAccountController("TAB", false);
                }
            });
        }
    }

    /**
     * Looks for the lowercased coupon code plus ".png" in the default library folder; for code ABC
     * it tries abc.png. When the file is found, a new ImageView showing the decoded bitmap
     * replaces mLogoView. Otherwise mLogoView is left as it is, and errors are ignored.
     */
    private void afterGotNewLogo() {
        // Use a coupon-specific logo image when one exists in the library folder
        String couponCode = Library.getDefaultUserPrefs().getString("CouponCode", "");
        if (couponCode.length() > 0) {
            try {
                Library lib = Library.getDefault();
                File path = lib.getPath();
                File file = new File(path, String.format("%s.png", couponCode.toLowerCase()));
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setImageBitmap(bitmap);
                    mLogoView = imageView;
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Refreshes top cards from the server at most once every three seconds, and only when the
     * screen was not already visible and updates are not paused. Otherwise it just redraws from
     * the uploader's cached next card. Example: a call 1200 ms after the last refresh skips the
     * server and calls updateTopCard directly.
     */
    private void fetchNewTopCards() {
        long currrentTime = System.currentTimeMillis();
        boolean shouldUpdateTopCards = !mWasVisibleBeforeAppearing
                && !getTopCardsUpdatesPaused()
                && (currrentTime - mLastTopCardsUpdate) >= 3000;

        if (shouldUpdateTopCards) {
            // Stamped before the request, so calls made while it is in flight are throttled too.
            mLastTopCardsUpdate = currrentTime;

            CloudUploader uploader = CloudUploader.getInstance();
            uploader.refreshTopCards().onSuccess(new Promise.SuccessCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    // Stamped again on success, restarting the three-second window from the time
                    // of the reply.
                    mLastTopCardsUpdate = System.currentTimeMillis();
                    updateTopCard();
                }
            });

            // Notifications are pulled alongside the top-card refresh. Its result is not awaited
            // here.
            CloudUploader.getInstance().pullNotificationsFromServer();
        } else {
            updateTopCard();
        }
    }

    private CloudUploader getCloudUploader() {
        return CloudUploader.getInstance();
    }

    @Override
    public void updateTopCard() {
        // Takes the uploader's next card and logs TOP_CARD_CREATED only when its identifier
        // differs from the card on screen. It then installs a card both in the empty-state wrapper
        // and in the adapter, so the card appears whether or not albums exist.
        JSONObject topCardInfo = getCloudUploader().getNextTopCard();
        TopCardView previousTopCard = mTopCardWrapperView.getTopCardView();

        if (topCardInfo != null) {
            String identifier = topCardInfo.optString("Identifier", "Unknown");
            if (previousTopCard == null || !previousTopCard.getKey().equals(identifier)) {
                EventLogger.logEvent("TOP_CARD_CREATED", "CardIdentifier", topCardInfo.optString("Identifier", "Unknown"));
            }

        }
        // Animates only when the screen is visible and not reappearing, so a returning user sees
        // the card without a transition.
        boolean animate = isVisible() && !isReappearing();
        mTopCardWrapperView.setTopCardView(UIUtils.createTopCard(topCardInfo, (BaseMainActivity) getActivity(), this), animate);
        mAdapter.setTopCard(UIUtils.createTopCard(topCardInfo, (BaseMainActivity) getActivity(), this));
    }

    @Override
    public void onResume() {
        // Returning to the activity triggers a fetch, which is throttled like any other.
        super.onResume();
        fetchNewTopCards();
    }

    /////////////////////// Getter / Setters ///////////////////////

    public boolean getTopCardsUpdatesPaused() {
        return mTopCardsUpdatesPaused;
    }

    public void setTopCardsUpdatesPaused(boolean paused) {
        // Pausing affects only later fetchNewTopCards calls. A request already in flight still
        // updates the card when it succeeds.
        mTopCardsUpdatesPaused = paused;
    }

    @Override
    public void onAlbumDeleted(File file) {
        // The adapter removes the deleted album from its own data.
        mAdapter.deleteAlbum(file);
    }

    @Override
    public boolean allowDefaultPopups() { return true; }

    /**
     * Vertical stack with the top-card container first and the content view below it, which takes
     * the remaining height by weight 1.
     */
    private static class NewTopCardWrapperView extends LinearLayout {
        private FrameLayout mTopCardContainer;
        private TopCardView mTopCardView;
        private View mContentView;

        public NewTopCardWrapperView(Context context) {
            super(context);


            // 14 dp of padding on the left, top and right, with none at the bottom.
            int margin = UIUtils.dpToPxi(14, context);
            setPadding(margin, margin, margin, 0);
            setOrientation(VERTICAL);
            LayoutTransition transition = new LayoutTransition();
            setLayoutTransition(transition);

            mTopCardContainer = new FrameLayout(context);
            mTopCardContainer.setElevation(0);
            // The container stays GONE until a card is set, so it takes no space.
            mTopCardContainer.setVisibility(GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(mTopCardContainer, params);
        }

        public void setContentView(View contentView) {
            // Passing the same instance does nothing. Passing null removes the current content
            // view without adding another.
            if (mContentView != contentView) {
                if (mContentView != null) {
                    removeView(mContentView);
                }

                mContentView = contentView;

                if (mContentView != null) {
                    // 200 px is the base height. With weight 1 the view also receives whatever
                    // vertical space the wrapper has left over.
                    int fixedHeight = 200;
                    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fixedHeight, 1);
                    addView(mContentView, params);
                }
                requestLayout();
            }
        }

        public TopCardView getTopCardView() {
            return mTopCardView;
        }

        public void setTopCardView(TopCardView topCardView, boolean animate) {
            // Skips the swap when the same instance, or a card with the same key, is already
            // shown, so repeated updates with an unchanged card keep the existing view.
            if (mTopCardView == topCardView) {
                return;
            }

            if (mTopCardView != null && topCardView != null && mTopCardView.getKey().equals(topCardView.getKey())) {
                return;
            }

            // A new LayoutTransition animates the add and the remove. Null makes the swap instant.
            LayoutTransition transition = animate ? new LayoutTransition() : null;
            setLayoutTransition(transition);

            if (topCardView != null) {
                topCardView.setBackground(topCardView.getContext().getDrawable(R.drawable.topcard_bg));
            }

            if (mTopCardView != null) {
                mTopCardContainer.removeView(mTopCardView);
            }

            mTopCardView = topCardView;

            if (mTopCardView != null) {
                mTopCardContainer.addView(mTopCardView, 0);
            }

            // The container collapses when no card is set and shows again when one is set.
            mTopCardContainer.setVisibility(mTopCardView == null ? View.GONE : View.VISIBLE);
            requestLayout();
        }
    }

    /**
     * On the UI thread it rechecks the coupon logo and reinstalls the center views, ignoring any
     * exception. If a sync is under way, the next timer tick puts the sync views back.
     */
    private final BroadcastReceiver mNewLogoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        afterGotNewLogo();
                        mToolbar.setCenterViews(mLogoView, mBetaLabel);
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
    };

    /**
     * Reloads albums and restarts the sync timer, hopping to the UI thread first because the
     * adapter and timer are touched there.
     */
    private final BroadcastReceiver mRefreshAlbumsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAlbums();
                }
            });
        }
    };

    @Override
    public void onCancel() {

    }
}
