/*
 * Drives the grid of the user's own albums: position 0 is a header with a photo search/select
 * entry and a notification bell, position 1 holds an optional top card banner, album tiles follow,
 * then a QR-code tile unless the app is read-only, and blank filler cells pad the rest. Each album
 * tile carries a rotating sync indicator whose visibility is decided from the inherited
 * mLastSyncState through CloudUploader. startMonitoring registers local broadcast receivers, so
 * sync and upload events reload the albums and notification updates swap the bell icon;
 * stopMonitoring unregisters both. Click handlers cast mCallbacks to MyAlbumAdapterCallbacks, so
 * the callbacks passed in must implement it.
 */
package com.dordanor.MyAlbums;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.R;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.io.File;

public class MyAlbumsAdapter extends AlbumsAdapter {
    /**
     * View types for the fixed header rows and the QR tile; getItemViewType also returns 0 for
     * album tiles and -1 for filler cells past the real content.
     */
    static final int TYPE_BANNER = 2;
    static final int TYPE_HEADER = 3;
    static final int TYPE_QRCODE = 4;
    static final float ITEM_PAD_DP = 14;
    private TopCardView mTopCard;
    private ImageView mNotifView;
    /**
     * Created with the no-argument constructor, so the delayed reloads run on the looper of the
     * thread that builds the adapter.
     */
    private final Handler mHandler = new Handler();
    /**
     * Registered for album sync, upload progress and global sync actions in startMonitoring; each
     * event schedules its own reload, so a burst of events causes several reloads 200 ms after
     * each one.
     */
    private final BroadcastReceiver mSyncBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload shortly after the sync event
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    reloadAlbums();
                }
            }, 200);
        }

    };
    /**
     * Listens only for the notification-update action and refreshes the bell in the header.
     */
    private final BroadcastReceiver mNotificationUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationIcon();
        }

    };
    /**
     * Margin used around full-width rows: the inherited item padding plus the recycler_padding
     * dimension, in pixels.
     */
    private int mFullspanPadding;

    /**
     * Extra actions that the header and QR tile trigger, beyond the base album callbacks.
     */
    public interface MyAlbumAdapterCallbacks extends AlbumAdapterCallbacks {

        void openNotificationCenter();
        void openQRReader();
        void onSelectPhotos();

    }

    MyAlbumsAdapter(Context context, CloudUploader uploader, MyAlbumAdapterCallbacks callbacks) {
        super(context, uploader, callbacks);
        mFullspanPadding = (int) (mPadding + context.getResources()
                .getDimension(R.dimen.recycler_padding));
    }

    /**
     * Builds the position-0 header from the my_albums_header layout and keeps a reference to its
     * bell view, so updateNotificationIcon can change it after creation.
     */
    private ViewGroup createHeaderView(ViewGroup parent) {
        // Inflate a custom layout
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.my_albums_header, parent,
                false);
        final View container = v.findViewById(R.id.text_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyAlbumAdapterCallbacks)mCallbacks).onSelectPhotos();
            }
        });
        // Wraps the layout's own background in a ripple, keeping its look while adding touch
        // feedback.
        container.setBackground(UIUtils.createRippleBackground(container.getBackground()));
        // Initialize the text
        Label label = v.findViewById(R.id.text);
        label.setText(StringsLocalizer.localize("Search or select photos"));
        label.setColor(StyleGuide.COLOR.TITLE);

        // Make the arrow the right color
        final ImageView arrow = v.findViewById(R.id.arrow);
        IconFactory.IconDrawable icon = IconFactory
                .getIconDrawable("action/arrow_right", StyleGuide.COLOR.PRIMARY);

        arrow.setImageDrawable(icon);

        // Only the most recently created header's bell is kept; the initial plain icon is
        // corrected by the next updateNotificationIcon call.
        mNotifView = v.findViewById(R.id.notification);
        mNotifView.setImageResource(R.drawable.notification);
        mNotifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyAlbumAdapterCallbacks) mCallbacks).openNotificationCenter();
            }
        });
        mNotifView.setBackground(UIUtils.createRippleBackground(mNotifView.getBackground()));

        return v;
    }

    /**
     * Does nothing until a header has been created. Otherwise it picks the dotted bell when the
     * uploader reports notifications and asks the adapter to rebind position 0, where the header
     * always sits.
     */
    public void updateNotificationIcon() {
        if (mNotifView != null) {
            CloudUploader uploader = CloudUploader.getInstance();
            mNotifView.setImageResource(uploader.hasNotifications() ? R.drawable.notification_dot : R.drawable.notification);
            mNotifView.requestLayout();
            notifyItemChanged(0);
        }
    }

    @Override
    protected ViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        ViewGroup universalView;

        switch (viewType) {
            case TYPE_HEADER:
                universalView = createHeaderView(parent);
                break;
            case TYPE_BANNER:
                RelativeLayout container = new RelativeLayout(context);
                container.setElevation(0);
                container.setBackground(parent.getContext().getDrawable(R.drawable.topcard_bg));
                container.setVisibility(View.GONE);
                universalView = container;
                break;
            case TYPE_QRCODE:
                return new ViewHolder(createQRCodeView(parent.getContext()));
                // Generate a conventional view
            default:
                FrameLayout frame = new FrameLayout(context);
                universalView = frame;
                break;
        }

        RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(mFullspanPadding, mFullspanPadding, mFullspanPadding, mFullspanPadding);
        universalView.setLayoutParams(layout);

        return new ViewHolder(universalView);
    }

    @Override
    public int getItemCount() {
        int count = Math.max(super.getItemCount(), getNumberOfHeaderViews() + 8);
        // Round up to an even count
        if (count % 2 == 1) {
            count++;
        }
        return count + 2;
    }

    @Override
    protected View createAlbumView(ViewGroup parent) {
        AlbumView view = (AlbumView) super.createAlbumView(parent);
        Context context = parent.getContext();

        // Extend frame
        RelativeLayout frame = view.mContent;

        // Add syncing indicator
        DrawableView indicator = new DrawableView(context);
        indicator.setDrawable(IconFactory.getIconDrawable("item/status/sync_circle", Color.WHITE));
        // Hidden by default; updateAlbumDetails shows it only while the album is syncing.
        indicator.setVisibility(View.GONE);

        {
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            indicator.setLayoutParams(layout);
            int pad = UIUtils.dpToPxi(12, context);
            indicator.setPadding(pad, pad, pad, pad);
            indicator.setId(R.id.overlay);
        }

        frame.addView(indicator);

        return view;
    }

    /**
     * The memo is made non-clickable and non-focusable so taps fall through to the MemoAlbumView
     * around it, whose listener logs the event and opens the QR reader.
     */
    private View createQRCodeView(final Context context) {
        String str = AssetsUtils.loadJsonFromAssets(context, "memos/album_qr_code.json");
        NataliTaliMemo memo = new NataliTaliMemo(context, str, null);
        memo.setBackgroundColor(context.getResources().getColor(R.color.dark_surface));
        memo.setClickable(false);
        memo.setFocusableInTouchMode(false);
        memo.setFocusable(false);

        AlbumView view = new MemoAlbumView(context, memo);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallbacks != null) {
                    EventLogger.logEvent("SENDTODESKTOP_SHOW_FROM_TILE");
                    ((MyAlbumAdapterCallbacks)mCallbacks).openQRReader();
                }
            }
        });

        return view;
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (getItemViewType(position) == TYPE_BANNER) {
            ViewGroup container = (ViewGroup) holder.itemView;
            container.removeAllViews();
            if (mTopCard != null) {
                try {
                    container.addView(mTopCard);
                    mTopCard.setBackground(mTopCard.getContext().getDrawable(R.drawable.topcard_bg));

                    RecyclerView.LayoutParams layout = (RecyclerView.LayoutParams) container
                            .getLayoutParams();

                    layout.setMargins(mFullspanPadding, mFullspanPadding, mFullspanPadding,
                            mFullspanPadding);

                    // Make sure visible (may not be since the view might be reused)
                    container.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            } else {
                // Hide to prevent panel grid gaps -- by setting the margins
                // to zero, the item can really be removed from the layout
                RecyclerView.LayoutParams layout = (RecyclerView.LayoutParams) container
                        .getLayoutParams();
                layout.setMargins(0, 0, 0, 0);
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void updateAlbumDetails(ViewHolder holder) {
        super.updateAlbumDetails(holder);

        // Get the album
        File fileData = (File) holder.get("Path");
        if (fileData == null) {
            return;
        }

        // Update the syncing indicator
        AlbumView view = (AlbumView) holder.itemView;
        DrawableView indicator = view.findViewById(R.id.overlay);

        // A full 360° turn every 3000 ms with linear timing and endless restarts, so the spin
        // looks continuous.
        ObjectAnimator syncAnimation = ObjectAnimator.ofFloat(indicator, "rotation",
                0f, 360f);
        syncAnimation.setInterpolator(new LinearInterpolator());
        syncAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        syncAnimation.setRepeatMode(ObjectAnimator.RESTART);
        syncAnimation.setDuration(3000);

        // Stop any rotation left over from an earlier bind of this recycled view.
        Object previousAnimation = indicator.getTag(R.id.overlay);
        if (previousAnimation instanceof ObjectAnimator) {
            ((ObjectAnimator) previousAnimation).cancel();
        }
        // The new animator is stored under the same key, so the next bind of this view can cancel
        // it.
        indicator.setTag(R.id.overlay, syncAnimation);

        if (isAlbumSyncing(fileData)) {
            indicator.setVisibility(View.VISIBLE);
            syncAnimation.start();
        } else {
            syncAnimation.cancel();
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * Reports false whenever the user is logged out or the session has expired. Otherwise an album
     * counts as syncing if CloudUploader reports it in sync for mLastSyncState, or if its pending
     * upload count is not zero. The album is identified by its folder name.
     */
    private boolean isAlbumSyncing(File fileData) {
        boolean isSyncing = false;
        if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
            String albumName = fileData.getName();
            if (CloudUploader.isAlbumInSync(albumName, mLastSyncState)) {
                // The album is in sync
                isSyncing = true;
            } else if (CloudUploader.getUploadCountForAlbum(albumName, mLastSyncState)
                    != 0) {
                isSyncing = true;
            }
        }
        return isSyncing;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
        case 0:
            return TYPE_HEADER;
        case 1:
            return TYPE_BANNER;
        default:
            if (position < getNumberOfHeaderViews() + mAlbumFiles.size()) {
                return 0;
            } else if (!Application.get().isReadOnly() && position == getNumberOfHeaderViews() +
                    mAlbumFiles.size()) {
                return TYPE_QRCODE;
            } else {
                return -1;
            }

        }
    }

    /**
     * Sync receivers are registered through the current activity and the notification receiver
     * through the application. refreshSyncState runs right after the sync receiver is in place, so
     * the indicators start from current data and not only from later events.
     */
    void startMonitoring() {
        IntentFilter uploaderFilters = new IntentFilter();
        uploaderFilters.addAction("CloudUploader.ALBUM_SYNC_END");
        uploaderFilters.addAction("CloudUploader.ALBUM_SYNC_START");
        uploaderFilters.addAction("CloudUploader.UPLOAD_PROGRESS");
        uploaderFilters.addAction("CloudUploader.UPLOAD_DONE");
        uploaderFilters.addAction("CloudUploader.GLOBAL_SYNC_START");
        uploaderFilters.addAction("CloudUploader.GLOBAL_SYNC_END");
        LocalBroadcastManager.getInstance(BaseActivity.getCurrentActivity())
                .registerReceiver(mSyncBroadcastReceiver, uploaderFilters);

        refreshSyncState();

        IntentFilter notifFilters = new IntentFilter();
        notifFilters.addAction("CloudUploader.NOTIFICATION_UPDATE");
        LocalBroadcastManager.getInstance(Application.get())
                .registerReceiver(mNotificationUpdatedReceiver, notifFilters);
    }

    /**
     * Counterpart of startMonitoring. It unregisters both receivers through the same kinds of
     * context that were used to register them.
     */
    void stopMonitoring() {
        LocalBroadcastManager.getInstance(BaseActivity.getCurrentActivity())
                .unregisterReceiver(mSyncBroadcastReceiver);
        LocalBroadcastManager.getInstance(Application.get())
                .unregisterReceiver(mNotificationUpdatedReceiver);
    }

    @Override
    protected int getNumberOfHeaderViews() {
        Application.get().isReadOnly();
        return 2;
    }

    boolean isAlbumInSync(String name) {
        return CloudUploader.isAlbumInSync(name, mLastSyncState);
    }

    public Library getLibrary() {
        return mLibrary;
    }

    /**
     * Ignores a repeat of the current card. A new card is drawn on a hardware layer with no
     * elevation, and the whole list is rebound so the banner row picks up the card, or hides
     * itself when the card is null.
     */
    void setTopCard(TopCardView topCard) {
        if (mTopCard != topCard) {
            mTopCard = topCard;
            if (mTopCard != null) {
                // Render the TopCard with a hardware layer and no elevation
                mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mTopCard.setElevation(0);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Deletes an album.
     */
    public void deleteAlbum(File fileAlbum) {
        // Only albums present in the list are removed. The list index is shifted by the two header
        // rows to get the adapter position; for example, index 3 is announced as position 5.
        int index = mAlbumFiles.indexOf(fileAlbum);
        if (index >= 0) {
            mAlbumFiles.remove(fileAlbum);
            notifyItemRemoved(index + getNumberOfHeaderViews());
        }
    }

    @Override
    protected int getNumberOfInlineActionViews() {
        return 1;
    }
}
