/*
 * Shows album directories as cards in a RecyclerView grid, with header, inline-action, placeholder
 * and "new album" cells around them. reloadAlbums lists the albums off the calling thread,
 * replaces mAlbumFiles, refreshes the cloud upload status and rebinds every cell. Binding an album
 * cell loads its thumbnails, metadata and cover bitmap on a new thread. It posts the results back
 * to the binding thread, storing them in the holder's key/value map before updateAlbumDetails
 * fills in the card. Subclasses supply header and inline-action counts and holders for any extra
 * view types.
 */
package com.dordanor.MyAlbums;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.R;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.ViewHolder> {

    /**
     * Shared library used both to list album directories and to derive stable item ids.
     */
    final Library mLibrary = Library.getDefault();
    protected CloudUploader mCloudUploader;
    protected AlbumAdapterCallbacks mCallbacks;
    /**
     * Grid spacing from the album_grid_padding dimension, truncated to whole pixels.
     */
    int mPadding;
    /**
     * Album directories in display order; adapter position minus the header count indexes into it.
     */
    protected ArrayList<File> mAlbumFiles = new ArrayList<>();
    protected static final int TYPE_NEW_ALBUM = 1;
    protected static final int TYPE_ALBUM = 0;
    protected static final int MIN_ALBUM_VIEWS = 8;
    protected static final int TYPE_PLACEHOLDER = -1;
    /**
     * Guards reloadAlbums so that only one reload runs at a time.
     */
    private final AtomicBoolean mReloadInProgress = new AtomicBoolean(false);
    /**
     * Replaced by refreshSyncState with the uploader's latest upload status.
     */
    JSONObject mLastSyncState = new JSONObject();

    /**
     * Receives user actions and album-list changes from the adapter.
     */
    public interface AlbumAdapterCallbacks {
        void onAlbumSelected(File albumPath);

        void onNewAlbum();

        void onCancel();

        /**
         * Called after each reload, success or error, with whether any album directory was found.
         */
        void onAlbumsChanged(boolean hasAlbums);
    }


    public AlbumsAdapter(Context context,
                         CloudUploader cloudUploader,
                         AlbumAdapterCallbacks callbacks) {
        mCallbacks = callbacks;
        mCloudUploader = cloudUploader;
        // Stable ids let RecyclerView match cells across the notifyDataSetChanged calls made after
        // each reload.
        setHasStableIds(true);
        mPadding = (int) context.getResources().getDimension(R.dimen.album_grid_padding);
    }

    /**
     * Builds the shared placeholder, album and new-album cells itself and passes any other view
     * type to the subclass.
     */
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case TYPE_PLACEHOLDER:
                v = createPlaceHolderAlbumView(parent.getContext(), null);
                break;
            case TYPE_ALBUM:
                v = createAlbumView(parent);
                break;
            case TYPE_NEW_ALBUM:
                v = createNewAlbumView(parent.getContext());
                break;
            default:
                // The subclass returns a complete holder, so this path skips the ViewHolder
                // wrapping below.
                return createTypeViewHolder(parent, viewType);
        }
        return new ViewHolder(v);
    }

    protected View createAlbumView(ViewGroup parent) {
        return new AlbumView(parent.getContext());
    }

    /**
     * Must return a holder for every view type other than the three constants handled in
     * onCreateViewHolder.
     */
    abstract protected ViewHolder createTypeViewHolder(ViewGroup parent, int viewType);

    private View createNewAlbumView(Context context) {
        // The new-album cell is a memo rendered from bundled JSON and placed inside a placeholder
        // card.
        String json = AssetsUtils.loadJsonFromAssets(context, "memos/new_album.json");
        NataliTaliMemo memo = new NataliTaliMemo(context, json, null);
        memo.setBackgroundColor(Color.WHITE);
        // Turning off clicks and focus on the memo leaves the enclosing MemoAlbumView, which also
        // intercepts touches, as the only tap target.
        memo.setClickable(false);
        memo.setFocusableInTouchMode(false);
        memo.setFocusable(false);
        return createPlaceHolderAlbumView(context, memo);
    }

    /**
     * With a null memo this gives an empty dark card; with or without one, a tap asks the
     * callbacks for a new album.
     */
    private View createPlaceHolderAlbumView(Context context,
                               NataliTaliMemo memo) {
        MemoAlbumView view = new MemoAlbumView(context, memo);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallbacks != null) {
                    mCallbacks.onNewAlbum();
                }
            }
        });
        return view;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_NEW_ALBUM:
                break;
            case TYPE_ALBUM: {
                // The path is stored before the worker starts so the posted result can tell
                // whether this holder has since been rebound.
                final File path = mAlbumFiles.get(position - getNumberOfHeaderViews());
                holder.put("Path", path);
                // Handler() binds to the looper of the binding thread, so the results below are
                // applied there and not on the worker.
                final Handler mainThread = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<String> thumbnails = Album.listThumbnails(path);
                        // A null thumbnail list counts as zero photos.
                        int thumbsCount = thumbnails != null ? thumbnails.size() : 0;
                        final NSDictionary details = Album.loadMetadata(path.getAbsolutePath());
                        String coverPath = Album.findCoverPhoto(path, details, thumbnails);
                        // Covers are decoded from their thumbnail files: for example ".../a.jpg"
                        // becomes ".../a_thumb.jpg", while a path already holding "_thumb" is
                        // kept.
                        if (coverPath != null && !coverPath.contains("_thumb")) {
                            coverPath = coverPath.replace(".jpg", "_thumb.jpg");
                        }
                        final Bitmap cover = coverPath != null ? TurboJpeg.decodeFile(coverPath) : null;
                        final int finalThumbsCount = thumbsCount;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // A recycled holder rebound to another album has a different Path,
                                // so late results for the old album are dropped here.
                                if (holder.get("Path") != path) {
                                    return;
                                }
                                holder.put("Count", finalThumbsCount);
                                holder.put("Details", details);
                                holder.put("Cover", cover);
                                updateAlbumDetails(holder);
                            }
                        });
                    }
                }).start();
                break;
            }
            default:
                return;
        }

        // Spacing depends on the parity of the adapter position, headers included; with mPadding
        // 16, even cells get left 16 and right 8, odd cells left 8 and right 16, and 8 above and
        // below. Album and new-album cells reach this step, while other types return earlier.
        boolean even = position % 2 == 0;
        holder.itemView.setPadding(even ? mPadding : mPadding / 2,
                mPadding / 2,
                even ? mPadding / 2 : mPadding,
                mPadding / 2);
    }

    /**
     * Expects Path, Count, Details and Cover to have been put by the bind callback; a null cover
     * or null details was stored as an absent key and reads back as null.
     */
    protected void updateAlbumDetails(final ViewHolder holder) {
        final File path = (File)holder.get("Path");
        if (path == null) {
            return;
        }
        final NSDictionary details = (NSDictionary) holder.get("Details");
        AlbumView albumView = (AlbumView) holder.itemView;
        int count = (Integer)holder.get("Count");
        Bitmap cover = (Bitmap)holder.get("Cover");
        ImageView coverView = albumView.findViewById(R.id.image);
        coverView.setImageBitmap(cover);
        albumView.setDetails(details, count);
        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallbacks != null) {
                    mCallbacks.onAlbumSelected(path);
                }
            }
        });
        // The label text is built during measuring, so a relayout is what shows the new details
        // and count.
        albumView.requestLayout();
    }

    protected abstract int getNumberOfHeaderViews();
    protected abstract int getNumberOfInlineActionViews();

    /**
     * Total cells are inline actions plus headers plus albums; a null album list counts as zero.
     */
    @Override
    public int getItemCount() {
        return getNumberOfInlineActionViews() + getNumberOfHeaderViews() +
                (mAlbumFiles != null ? mAlbumFiles.size() : 0);
    }

    /**
     * Album cells use the library's numeric id for their directory; any other cell uses its view
     * type as its id, for example 1 for the new-album cell.
     */
    @Override
    public long getItemId(int position) {
        int type = getItemViewType(position);
        if (type == TYPE_ALBUM) {
            return Library.getAlbumNumericId(mAlbumFiles.get(position - getNumberOfHeaderViews()));
        } else {
            return type;
        }
    }

    /**
     * A call made while a reload is running is ignored, not queued.
     */
    public void reloadAlbums() {
        // compareAndSet lets only one caller start a reload until the flag is reset in the
        // completion callback.
        if (mReloadInProgress.compareAndSet(false, true)) {
            new Promise<Object[]>() {
                @Override
                protected Object[] execute() {
                    File[] dirs = mLibrary.listAlbums(true);
                    return new Object[]{dirs};
                }
            }.runAsync()
                    .onSuccess(new Promise.SuccessCallback<Object[]>() {
                        @Override
                        public void onSuccess(Object[] params) {
                            // The list is cleared and refilled in place, so it stays the same
                            // object.
                            mAlbumFiles.clear();
                            mAlbumFiles.addAll(Arrays.asList((File[]) params[0]));
                        }
                    })
                    .onError(new Promise.ErrorCallback<Object[]>() {
                        @Override
                        public void onError(Throwable throwable) {
                            // A failed listing leaves the grid with no albums rather than stale
                            // ones.
                            mAlbumFiles.clear();
                        }
                    })
                    .onCompletion(new Promise.Callback<Object[]>() {
                        @Override
                        public void run() {
                            // Subclass hook first, then the status refresh and rebind, then the
                            // flag reset; a reloadAlbums call from inside postAlbumsLoad still
                            // finds the flag set and is ignored.
                            postAlbumsLoad();
                            refreshSyncState();
                            mReloadInProgress.set(false);
                            mCallbacks.onAlbumsChanged(mAlbumFiles != null && mAlbumFiles.size() > 0);
                        }
                    });
        }
    }

    /**
     * Hook run after each reload, before the sync state is refreshed.
     */
    protected void postAlbumsLoad() { }

    /**
     * Takes a fresh upload status and rebinds every cell, which restarts the background loading of
     * every visible album.
     */
    void refreshSyncState() {
        mLastSyncState = mCloudUploader.getUploadStatus();
        notifyDataSetChanged();
    }

    /**
     * Holds per-cell values under string keys; putting null removes the key, so a missing value
     * and a null value read back the same.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Map<String, Object> mData = new HashMap<>();

        ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * After this, Path reads null, and updateAlbumDetails does nothing until the holder is
         * bound again.
         */
        public void recycle() {
            mData.clear();
        }

        /**
         * The cast is unchecked, so a wrong type fails with ClassCastException where the caller
         * assigns the result.
         */
        public <T> T get(String key) {
            return (T) mData.get(key);
        }

        public <T> void put(String key, T value) {
            if (value == null) {
                mData.remove(key);
            } else {
                mData.put(key, value);
            }
        }
    }

    /**
     * A square album card whose label combines title, date range, place and photo count, fitted to
     * the card width.
     */
    protected static class AlbumView extends FrameLayout {

        protected CardView mCard;
        protected RelativeLayout mContent;
        protected NSDictionary mDetails;
        protected int mCount;
        protected TextView mLabel;

        public AlbumView(@NonNull Context context) {
            super(context);
            init();
        }

        public AlbumView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public AlbumView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * The card is inflated unattached and then added, so this frame is its parent.
         */
        protected void init() {
            mCard = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.album_item, this, false);
            addView(mCard);
            mContent = mCard.findViewById(R.id.content);
            mLabel = mContent.findViewById(R.id.title);
        }

        /**
         * Measures once to learn the width, builds the label text for the label's measured width,
         * then measures again with height forced equal to width; a 180-pixel-wide cell ends up 180
         * by 180.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width);
            if (mLabel != null) {
                int widthSpec = MeasureSpec.makeMeasureSpec(mLabel.getMeasuredWidth(),
                        MeasureSpec.EXACTLY);
                updateTextToFit(widthSpec);
            }
            getLayoutParams().width = width;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * The photo count goes on its own line when the title fits on one line; otherwise it
         * follows the title after a middle dot, and the title is shortened until the label has at
         * most two lines.
         */
        private void updateTextToFit(int widthSpec) {
            if (mDetails != null && mLabel != null) {
                // Exactly 1 gives the singular text; 0 and every other count use the "%d photos"
                // form.
                String count = mCount != 1 ?
                        StringsLocalizer.localize("%d photos", mCount) :
                        StringsLocalizer.localize("1 photo");
                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(Album.getTitle(mDetails));
                String dateRange = Formatter.formatDateRangeAndReturnNullIfEmpty(mDetails);
                if (dateRange != null && dateRange.length() > 0) {
                    titleBuilder.append(", ").append(dateRange);
                }
                if (mDetails.containsKey("Place")) {
                    // A Place value that is not a dictionary throws on the cast and is skipped,
                    // leaving the title without a place.
                    try {
                        NSDictionary place = (NSDictionary) mDetails.get("Place");
                        if (place != null) {
                            titleBuilder.append(", ").append(place.get("name"));
                        }
                    } catch (Exception ignored) {
                    }
                }
                String title = titleBuilder.toString();
                styleLabel(mLabel, title, "");
                // A height spec of 0 is UNSPECIFIED, so the label reports its natural line count
                // for this width.
                mLabel.measure(widthSpec, 0);
                // The newline ends the title part, so the count appears on its own second line in
                // the secondary colour.
                if (mLabel.getLineCount() <= 1) {
                    styleLabel(mLabel, title + "\n", count);
                    mLabel.measure(widthSpec, 0);
                } else {
                    styleLabel(mLabel, title, " " + "\u00B7" + " " + count);
                    mLabel.measure(widthSpec, 0);
                    String suffix = " " + '\u00b7' + ' ' + mCount;
                    // Each pass shows the current title with "..." and the bare number, then
                    // shortens the title, so when the loop exits the label shows the last form
                    // that fit in two lines.
                    while (mLabel.getLineCount() > 2) {
                        // Re-measure after cutting a single letter each attempt.
                        styleLabel(mLabel, title + "...", suffix);
                        mLabel.measure(widthSpec, 0);
                        title = title.substring(0, title.length() - 1);
                    }
                }
            }
        }

        /**
         * The whole text gets the regular light title style, then the suffix range is recoloured;
         * an empty suffix adds a zero-length span.
         */
        private void styleLabel(TextView label, String title, String suffix) {
            SpannableString str = new SpannableString(title + suffix);
            StyleGuide.Style.REGULAR_LIGHT.apply(str, StyleGuide.COLOR.TITLE, 0, str.length());
            str.setSpan(new ForegroundColorSpan(StyleGuide.COLOR.TEXT_SECONDARY), title.length(), str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            label.setText(str);
        }

        /**
         * Only stores the values; the label changes on the next measure pass.
         */
        public void setDetails(NSDictionary details, int count) {
            mDetails = details;
            mCount = count;
        }
    }

    /**
     * Reuses the album card frame for placeholder and new-album cells, replacing its inflated
     * content with the memo or leaving it empty.
     */
    protected static class MemoAlbumView extends AlbumView {

        public MemoAlbumView(@NonNull Context context) {
            this(context, null);
        }

        public MemoAlbumView(@NonNull Context context,
                             @Nullable NataliTaliMemo memo) {
            super(context);
            mCard.removeAllViews();
            if (memo != null) {
                mCard.addView(memo);
            }
            mCard.setElevation(0);
            mCard.setCardBackgroundColor(context.getResources().getColor(R.color.dark_surface));
            // With no label, onMeasure only makes the cell square and skips all text fitting.
            mLabel = null;
        }

        /**
         * Taking every touch keeps the memo's children from handling taps, so the click listener
         * set in createPlaceHolderAlbumView gets them.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
