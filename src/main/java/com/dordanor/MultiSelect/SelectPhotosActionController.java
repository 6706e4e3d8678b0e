/*
 * Shows every album in the library as sections of a three-column photo grid under a search row,
 * lets the user tick photos, and hands the selection to the inherited action buttons. A background
 * thread parses album directories into a list guarded by its own lock. After each album, or only
 * at the end, it posts to the main thread to rebuild the search indexes and re-run the filter. The
 * filter's result becomes the adapter's section list. Searching matches titles, places, friend
 * names and years. Deleting asks first, works out adapter positions, removes the photos, then
 * notifies removals from the bottom up.
 */
package com.dordanor.MultiSelect;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.util.StringUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dordanor.Album.AlbumController;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.ControllerStack;
import com.dordanor.MainActivity;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.R;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SelectPhotosActionController extends ActionButtonsController {

    /**
     * Number of grid columns. Header rows span all of them and photo rows take one each.
     */
    private static final int SPAN_SIZE = 3;

    /**
     * Half the grid padding. It is applied on all four sides of every cell, so two neighbouring
     * cells end up a full grid padding apart.
     */
    private final int mItemOffset;

    private RecyclerView mRecycler;
    private Adapter mAdapter;
    /**
     * Albums parsed so far. The loader thread writes this list and the filter thread reads it, so
     * every access is wrapped in synchronized on the list itself.
     */
    private final List<Album> mAlbums = new ArrayList<>();
    private View mOverlayView;
    private View mLoadingView;
    private Label mNoResultsView;
    /**
     * Starts true and is set false only by the loader's final main-thread post. It decides between
     * the loading spinner and the no-results label.
     */
    private boolean mIsLoading = true;
    private final int mAlbumTitlePadding;
    private final String selectPhotos;
    private final String photosSelected;
    private final String photoSelectedSingular;
    private final Handler mHandler;
    private Toolbar mToolbar;
    /**
     * Set by the back button. The loader thread checks it between albums and stops parsing and
     * posting once it is true.
     */
    private boolean isCancelled = false;
    /**
     * Ensures the search-begin event is logged at most once for the life of this controller.
     */
    private boolean isSearchEventSent = false;

    public SelectPhotosActionController(final BaseActivity activity) {
        super(activity);

        final Resources resources = activity.getResources();
        // Divided by two because the decoration adds this offset on both sides of each cell.
        mItemOffset = (int) resources.getDimension(R.dimen.grid_padding) / 2;
        mAlbumTitlePadding = (int) resources.getDimension(R.dimen.activity_vertical_margin);
        selectPhotos = StringsLocalizer.localize("Select photos");
        photosSelected = StringsLocalizer.Localize("%d photos selected");
        photoSelectedSingular = StringsLocalizer.Localize("1 photo selected");
        mHandler = new Handler();

        // Loading starts before the selection view exists. The posted refreshes run later on the
        // main thread, where they use the adapter built in createSelectionView.
        loadAlbums(true);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    /**
     * Parses every album directory on a new thread. With gradual true, a filter refresh is posted
     * after each album so results appear one by one. With false, only the final post refreshes the
     * grid. Either way, the final post clears mIsLoading.
     */
    private void loadAlbums(final boolean gradual) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File[] albums = Library.getDefault().listAlbums(true);
                synchronized (mAlbums) {
                    // Clearing first makes a reload rebuild the list from scratch instead of
                    // appending duplicates of albums already shown.
                    mAlbums.clear();
                }
                for (final File albumDir : albums) {
                    // Checked once per album, so a cancel stops the loop at the next directory
                    // rather than mid-parse.
                    if (isCancelled) return;
                    final Album album = Album.parseDirectory(albumDir);
                    synchronized (mAlbums) {
                        mAlbums.add(album);
                    }
                    if (gradual && !isCancelled) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread. It rebuilds the indexes from the albums
                                // parsed so far and re-filters with the current search text.
                                mAdapter.refreshFilter();
                                updateLoading();
                            }
                        });
                    }
                }
                // Skips the final post after a cancel, so mIsLoading stays true and the adapter is
                // not touched again.
                if (isCancelled) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoading = false;
                        mAdapter.refreshFilter();
                        updateLoading();
                    }
                });
            }
        }).start();
    }

    @Override
    protected ViewGroup createSelectionView(final ViewGroup rootView) {
        final BaseActivity activity = getActivity();
        // Inflated against the controller stack's container so the layout params resolve, but not
        // attached (false). The view is added to rootView only at the end of this method.
        final ViewGroup contentView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.select_photos, activity.getControllerStack().getContainerView(), false);
        contentView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mToolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setIncludeStatusBar(true);
        final DrawableView backButton = DrawableView.createBackButton(activity, StyleGuide.COLOR.TITLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the loader as cancelled before leaving, so a background parse still
                // running does not keep posting refreshes.
                isCancelled = true;
                performBack();
            }
        });
        mToolbar.setLeftView(backButton);
        mToolbar.setShouldDisplayElevationShadow(true);

        mRecycler = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        mAdapter = new Adapter();
        mRecycler.setAdapter(mAdapter);
        mRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Overwrites whatever the default offsets set, giving each cell the same
                // half-padding on every side.
                outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
            }
        });

        mOverlayView = contentView.findViewById(R.id.overlay);
        mOverlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches anywhere on the overlay take focus away from the search box unless they
                // land inside it. Returning false lets the touch continue to the views underneath.
                mAdapter.clearHints(motionEvent);
                mOverlayView.requestFocus();
                return false;
            }
        });

        mNoResultsView = (Label) contentView.findViewById(R.id.no_results);
        mNoResultsView.setText(StringsLocalizer.localize("Sorry, we couldn’t find any relevant results."));

        // Uses the custom span lookup, so album headers and the search row fill the whole width.
        final GridLayoutManager layoutManager = new GridLayoutManager(activity, SPAN_SIZE);
        layoutManager.setSpanSizeLookup(new SpanSizeLookup());
        mRecycler.setLayoutManager(layoutManager);
        // 14dp of left and right padding. getItemSize also reuses the left padding as the gap
        // between columns.
        final int horizontalMargin = UIUtils.dpToPxi(14.0f, activity);
        mRecycler.setPadding(
                horizontalMargin,
                mRecycler.getPaddingTop(),
                horizontalMargin,
                mRecycler.getPaddingBottom()
        );

        mLoadingView = contentView.findViewById(R.id.loading);
        // Sets the first visibility of the spinner and no-results label from whatever albums have
        // been parsed by now.
        updateLoading();

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Shows a toolbar shadow (elevation 20) only while the list can still scroll up,
                // that is, when it is not at the top.
                mToolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Passes true only when scrolling has stopped, so the buttons are hidden during a
                // drag or fling.
                showButtons(newState == RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        rootView.addView(contentView);
        // Moves focus onto the overlay so the search box does not start focused. This also keeps
        // the hints from opening at startup.
        mOverlayView.requestFocus();
        return mRecycler;
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        final MainActivity activity = (MainActivity) getActivity();
        ArrayList<ActionGridView.ActionItem> actions = new ArrayList<>();
        actions.add(ActionGridView.createSaveAction(activity));
        actions.add(ActionGridView.createShareAction(activity, mButtonsView));
        if(!Application.get().isReadOnly()) {
            actions.add(ActionGridView.createEditDetailsAction(activity));
        }
        actions.add(ActionGridView.createCollageAction(activity));
        if(!Application.get().isReadOnly()) {
            actions.add(ActionGridView.createVideoSlideshowAction(activity));
        actions.add(AlbumController.createMoveAction(activity, this, null));
        actions.add(ActionGridView.createDeleteAction(activity, this));
        }
        return actions;
    }

    /**
     * Reloads the adapter and then sets which of spinner and no-results label shows. Both depend
     * on mIsLoading and on how many rows there are besides the single search row. With zero such
     * rows, the spinner shows while loading and the label shows afterwards.
     */
    private void updateLoading() {
        // Returns early until createSelectionView has found the loading view. Early loader posts
        // can arrive before that.
        if (mLoadingView == null) return;
        mAdapter.reload();
        final int totalPhotos = mAdapter.getItemCount() - mAdapter.getGlobalHeaderCount();
        mLoadingView.setVisibility(mIsLoading && totalPhotos == 0 ? View.VISIBLE : View.GONE);
        mRecycler.setVisibility(View.VISIBLE);
        final boolean showNoResultsLabel = !mIsLoading && totalPhotos == 0;
        mNoResultsView.setVisibility(showNoResultsLabel ? View.VISIBLE : View.GONE);
        // Pushes the no-results label below the search row, using the row's current height, so the
        // label does not sit under the search bar.
        if(mAdapter.searchViewHolder != null) {
            ((RelativeLayout.LayoutParams) mNoResultsView.getLayoutParams()).topMargin = mAdapter.searchViewHolder.itemView.getHeight();
        }
    }

    /**
     * Width of one square cell. Example: width 1080 with 42px padding on each side gives (1080 -
     * 42 - 42 - 2×42) / 3 = 290.
     */
    private int getItemSize() {
        final int margin = mRecycler.getPaddingLeft();
        return (mRecycler.getMeasuredWidth() - mRecycler.getPaddingLeft() - mRecycler.getPaddingRight() - Math.max(SPAN_SIZE - 1, 0) * margin) / SPAN_SIZE;
    }

    private void createAlbum() {
        final MyAlbumsController albumsController = ((MainActivity) getActivity()).getMyAlbumsController();
        getControllerStack().replace(albumsController, ControllerStack.fadeTransition());
        albumsController.createAlbum();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Resets any horizontal offset left over from a transition, so the view appears in place.
        getView().setTranslationX(0);
    }

    @Override
    public void willDisappear() {
        // Hides the keyboard before leaving, so it does not stay open over the next screen.
        UIUtils.hideKeyboard(getView());
        super.willDisappear();
    }

    private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int position) {
            // Header positions take all three columns and photo positions take one.
            return mAdapter.isHeaderInPosition(position) ? SPAN_SIZE : 1;
        }
    }

    private class Adapter extends SectionedRecyclerViewAdapter<PictureViewHolder, AlbumTitleViewHolder> {

        /**
         * A view ID is used as the tag key because View.setTag(int, Object) requires an
         * application resource ID. The key stores the photo bound to each cell for the click
         * listener.
         */
        private static final int KEY_QUAD = R.id.photo;
        /**
         * View type returned for position 0, which always holds the search row.
         */
        private static final int TYPE_SEARCH = Integer.MIN_VALUE + 1;

        private LinkedList<AnnotatedQuad> mSelectedItems;
        /**
         * One pair per visible section. A null second value means the whole album matched, so all
         * of its photos show. A list means only those photos matched the search.
         */
        private List<Pair<Album, List<AnnotatedQuad>>> mFilteredAlbums;

        /**
         * Lowercased search keywords for each album and each photo. They are rebuilt by
         * prepareIndexes and read from the filter's worker thread, hence the concurrent maps.
         */
        private final ConcurrentHashMap<Album, List<String>> mAlbumSearchIndex = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<AnnotatedQuad, List<String>> mPhotoSearchIndex = new ConcurrentHashMap<>();

        private SearchViewHolder searchViewHolder;
        private Filter mFilter;
        private PopupWindow mHintsPopup;
        /**
         * Becomes true once the hints popup has been built. After that, focusing the search box
         * shows the popup instead of the in-line help text.
         */
        private boolean hasHints = false;

        private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
        Drawable checkboxOn = IconFactory.getIconDrawable("item/controllers/checkbox_on", Color.WHITE);
        Drawable checkboxOff = IconFactory.getIconDrawable("item/controllers/checkbox_off", Color.WHITE);

        private Adapter() {
            // Thumbnails are decoded with their short side set to a quarter of the window width.
            mBitmapLoader.setShortAxisSize(getWindowLayout().getWidth() / 4);
            mBitmapLoader.setDefaultMaxSize();
            mFilteredAlbums = new LinkedList<>();
            mSelectedItems = new LinkedList<>();
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    if (!StringUtils.isBlank(charSequence)) {
                        // Logs only non-blank queries, so clearing the box does not count as a
                        // search.
                        EventLogger.logEvent("ALLPHOTOS_SEARCH_PERFORM", "term", charSequence);
                    }
                    String filterStr = charSequence.toString().toLowerCase();
                    filterStr = filterStr.replaceAll(",", " ").trim();
                    // Example: "Paris, 2001" becomes "paris  2001" and then the tokens ["paris",
                    // "", "2001"]. The empty token is skipped by the isEmpty checks below. A blank
                    // query gives no tokens.
                    final String[] filters = filterStr.length() > 0 ? filterStr.split(" ") : new String[0];
                    final List<Pair<Album, List<AnnotatedQuad>>> filteredAlbums = new LinkedList<>();
                    final List<Album> localCopyOfAlbums;
                    synchronized (mAlbums) {
                        localCopyOfAlbums = new LinkedList<>(mAlbums);
                    }
                    // An empty query shows every album in full.
                    if (filters.length == 0) {
                        for (Album album : localCopyOfAlbums) {
                            filteredAlbums.add(new Pair<Album, List<AnnotatedQuad>>(album, null));
                        }
                    } else {
                        // A token matches if it is a substring of any keyword, and any one
                        // matching token is enough. An album whose own keywords match is kept
                        // whole, and the photo check is skipped.
                        nextAlbum:
                        for (Album album : localCopyOfAlbums) {
                            final List<String> keywordsList = mAlbumSearchIndex.get(album);
                            if (keywordsList != null && keywordsList.size() > 0) {
                                for (String str : keywordsList) {
                                    for (String filter : filters) {
                                        if (!TextUtils.isEmpty(filter) && str.contains(filter)) {
                                            filteredAlbums.add(new Pair<Album, List<AnnotatedQuad>>(album, null));
                                            continue nextAlbum;
                                        }
                                    }
                                }
                            }
                            // Otherwise, only photos whose own keywords match are kept. If none
                            // match, the album is dropped entirely.
                            List<AnnotatedQuad> filteredPhotos = new LinkedList<>();
                            photoLoop: for (AnnotatedQuad quad : album.getQuads()) {
                                final List<String> photoKeywordsList = mPhotoSearchIndex.get(quad);
                                if (photoKeywordsList != null && photoKeywordsList.size() > 0) {
                                    for (String str : photoKeywordsList) {
                                        for (String filter : filters) {
                                            if (!TextUtils.isEmpty(filter) && str.contains(filter)) {
                                                filteredPhotos.add(quad);
                                                continue photoLoop;
                                            }
                                        }
                                    }
                                }
                            }
                            if (filteredPhotos.size() > 0) {
                                filteredAlbums.add(new Pair<>(album, filteredPhotos));
                            }
                        }
                    }
                    FilterResults res = new FilterResults();
                    res.values = filteredAlbums;
                    return res;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    mFilteredAlbums = (List<Pair<Album, List<AnnotatedQuad>>>) filterResults.values;
                    reload();
                    updateLoading();
                }
            };
            prepareIndexes();
        }

        /**
         * Rebuilds the indexes from the current album list, then re-runs the filter with whatever
         * is typed. Before the search row exists, it filters with an empty query.
         */
        private void refreshFilter() {
            prepareIndexes();
            String searchText;
            if (searchViewHolder != null && searchViewHolder.mSearchBox != null) {
                final Editable editable = searchViewHolder.mSearchBox.getText();
                searchText = editable != null ? editable.toString().toLowerCase() : "";
            } else {
                searchText = "";
            }
            mFilter.filter(searchText);
        }

        /**
         * Clears the search box's focus only when the raw touch point falls outside it. That focus
         * loss is what hides the hints.
         */
        private void clearHints(MotionEvent motionEvent) {
            if (searchViewHolder != null && searchViewHolder.mSearchBox != null) {
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();
                if(!UIUtils.isPointInView(searchViewHolder.mSearchBox, x, y)) {
                    searchViewHolder.mSearchBox.clearFocus();
                }
            }
        }

        /**
         * Rebuilds both search indexes from scratch under the album lock and gathers one example
         * value each for Place, Friends and Year. On the first pass where the search row exists
         * and hints are ready, it builds the hints popup once.
         */
        private void prepareIndexes() {
            mAlbumSearchIndex.clear();
            mPhotoSearchIndex.clear();
            HashMap<String, String> hintsFromData = new HashMap<>();
            synchronized (mAlbums) {
                for(final Album album : mAlbums) {
                    mAlbumSearchIndex.put(album, indexStrFromMetadata(album.metadata(),
                            album.getQuads().size() > 0 ? hintsFromData : null));
                    for (final AnnotatedQuad quad : album.getQuads()) {
                        mPhotoSearchIndex.put(quad, indexStrFromMetadata(quad.getMetadata(), hintsFromData));
                    }
                }
            }
            // prepare hints popup window
            if(!hasHints && null != searchViewHolder && hintsFromData.size() > 0 && (!mIsLoading || hintsFromData.size() == 3)) {
                hasHints = true;
                Context context = searchViewHolder.itemView.getContext();
                Drawable backgroundDrawable = Application.get().getDrawable(R.drawable.search_box_bg).mutate();
                int backgroundOffset = (int) -context.getResources().getDimension(R.dimen.corner_radius_search);
                // The negative top inset, matched by the negative y offset in showAsDropDown,
                // makes the popup overlap the search row by the corner radius.
                InsetDrawable inset = new InsetDrawable(backgroundDrawable, 0, backgroundOffset, 0, 0);
                LinearLayout hintsView = new LinearLayout(searchViewHolder.mHintsContainer.getContext());
                hintsView.setOrientation(LinearLayout.VERTICAL);
                for(String hint : hintsFromData.values()) {
                    hintsView.addView(createHintLabel(searchViewHolder.mHintsContainer.getContext(), hint));
                }
                hintsView.setBackground(inset);
                // Measured at exactly the search row's width with unbounded height. The popup is
                // then sized from that measured height.
                hintsView.measure(View.MeasureSpec.makeMeasureSpec(searchViewHolder.itemView.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0 , View.MeasureSpec.UNSPECIFIED));
                mHintsPopup = new PopupWindow(hintsView, searchViewHolder.itemView.getWidth(),
                        hintsView.getMeasuredHeight(), false);
                mHintsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        /**
         * Collects the lowercased keywords for one item: title, place name, each friend, and each
         * year in its span. When hints is not null, the first value of each kind seen is recorded
         * with its original case.
         */
        private List<String> indexStrFromMetadata(NSDictionary metadata, HashMap<String, String> hints) {
            final List<String> keywordsFilters = new LinkedList<>();
            // title
            NSObject titleObj = metadata.get("Title");
            if (null != titleObj) {
                keywordsFilters.add(titleObj.toString().toLowerCase());
            }
            // place
            NSObject place = metadata.get("Place");
            if(place instanceof NSDictionary) {
                NSObject placeName = ((NSDictionary)place).get("name");
                if (null != placeName) {
                    keywordsFilters.add(placeName.toString().toLowerCase());
                    if(null != hints && !hints.containsKey("Place")) {
                        hints.put("Place", placeName.toString());
                    }
                }
            }
            // friends
            List<String> friends = Album.getFriends(metadata);
            if (null != friends && friends.size() > 0) {
                for (int i = 0; i < friends.size(); i++) {
                    keywordsFilters.add(friends.get(i).toLowerCase());
                    if(null != hints && !hints.containsKey("Friends")) {
                        // Only the first friend seen across all items becomes the Friends hint,
                        // because later puts are skipped once the key exists.
                        hints.put("Friends", friends.get(i));
                    }
                }
            }
            // year
            int year = MetadataUtils.getInt(metadata, "Year");
            if (year > 0) {
                int toYear = MetadataUtils.getInt(metadata, "ToYear");
                if (toYear > 0) {
                    // A span is expanded year by year. Example: Year 1998 and ToYear 2001 add
                    // "1998", "1999", "2000" and "2001". Only 1998 is used as the hint.
                    for (int i = year; i <= toYear; i++) {
                        keywordsFilters.add(String.valueOf(i));
                    }
                } else {
                    keywordsFilters.add(String.valueOf(year));
                }
                if(null != hints && !hints.containsKey("Year")) {
                    hints.put("Year", String.valueOf(year));
                }
            }

            return keywordsFilters;
        }

        @Override
        public int getSectionCount() {
            return mFilteredAlbums.size();
        }

        @Override
        public int getItemCountForSection(int indexOfSection) {
            final Pair<Album, List<AnnotatedQuad>> data = mFilteredAlbums.get(indexOfSection);
            final List<AnnotatedQuad> photos = data.second != null ? data.second : data.first.getQuads();
            return photos.size();
        }

        @Override
        public PictureViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
            // Each cell is given a height equal to the computed column width, so cells are square.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getItemSize()));
            final DrawableView photoView = (DrawableView) view.findViewById(R.id.photo);
            photoView.setScaleType(UIUtils.ScaleType.AspectFill);
            // When the view drops a drawable, the bitmap reference stored with it is decremented.
            // This pairs with the references handed out by the loader.
            photoView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable drawable, Object params) {
                    if (params instanceof BitmapRef) {
                        ((BitmapRef)params).decrement();
                    }
                }
            });
            photoView.getAnimator().setInterpolator(new DecelerateInterpolator());
            final DrawableView selectedIndicator = (DrawableView) view.findViewById(R.id.select_indicator);
            selectedIndicator.setFadeOut(true);
            final ObjectAnimator animator = selectedIndicator.getAnimator();
            animator.setDuration(150);
            animator.setInterpolator(new DecelerateInterpolator());
            final PictureViewHolder holder = new PictureViewHolder(view);
            // One shared listener for all cells. It finds the photo through the KEY_QUAD tag set
            // at bind time.
            holder.itemView.setOnClickListener(onClickListener);
            return holder;
        }

        @Override
        public AlbumTitleViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_title, parent, false);
            return new AlbumTitleViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(final PictureViewHolder holder, int indexOfSection, int positionInSection) {
            final Pair<Album, List<AnnotatedQuad>> data = mFilteredAlbums.get(indexOfSection);
            // The same null check used in every method: null second value means all of the album's
            // photos, otherwise only the matched ones.
            final List<AnnotatedQuad> photos = data.second != null ? data.second : data.first.getQuads();
            final AnnotatedQuad photo = photos.get(positionInSection);
            final String thumbPath = photo.getExtractedThumbFile();
            holder.itemView.setTag(KEY_QUAD, photo);
            // Select flag
            final boolean isSelected = mSelectedItems.contains(photo);
            holder.mOverlayView.setAlpha(isSelected ? 1f : 0);
            holder.mSelectedIndicator.setDrawable(isSelected ? checkboxOn : checkboxOff);

            final DrawableView thumbView = holder.mPhotoView;
            // The path tag marks which photo this recycled view currently shows. The async
            // callback checks it so a late bitmap is not drawn into a view already re-bound to
            // another photo.
            thumbView.setTag(thumbPath);
            thumbView.setBitmapRef(mBitmapLoader.load(
                    thumbPath,
                    new LocalBitmapLoader.OnBitmapLoaded() {
                        @Override
                        public void onBitmapLoaded(String sourcePath, BitmapRef bitmapRef) {
                            if (thumbView.getTag().equals(thumbPath)) {
                                thumbView.setBitmapRef(bitmapRef, true);
                            }
                        }
                    }
            ), false);
        }

        @Override
        public void onBindHeaderViewHolder(AlbumTitleViewHolder holder, int indexOfSection) {
            final Pair<Album, List<AnnotatedQuad>> data = mFilteredAlbums.get(indexOfSection);
            final Album album = data.first;
            // The subtitle counts only the photos shown, so during a search it reflects the
            // matches, not the full album.
            final List<AnnotatedQuad> photos = data.second != null ? data.second : album.getQuads();
            holder.setTexts(
                    album.getTitle(),
                    Formatter.formatMetadataForAlbum(album.metadata(), photos.size(), true, false).toString(),
                    album.hasAudio()
            );
            holder.itemView.setPadding(
                    holder.itemView.getPaddingLeft(),
                    (indexOfSection == 0 ? mAlbumTitlePadding : mAlbumTitlePadding * 2),
                    holder.itemView.getPaddingRight(),
                    holder.itemView.getPaddingBottom()
            );
        }

        @Override
        public String keyForPosition(int indexOfSection, int positionInSection) {
            final Pair<Album, List<AnnotatedQuad>> data = mFilteredAlbums.get(indexOfSection);
            return (data.second != null ? data.second : data.first.getQuads()).get(positionInSection).getExtractedFile();
        }

        /**
         * Computes the adapter position of quad and of its album's header, walking sections in
         * display order. Position 0 is the search row, so the first header is at 1. Example: an
         * album with 4 shown photos puts its header at 1 and photos at 2–5. The next header is at
         * 6, and that album's third photo (index 2) is at 9.
         */
        public void calculatePositionsForRemovedQuad(final AnnotatedQuad quad, final SparseArray<AnnotatedQuad> allPositions, Set<Integer> headerPositions) {
            final String albumId = quad.getAlbumId();
            int pos = 1;
            for(final Pair<Album, List<AnnotatedQuad>> data : mFilteredAlbums) {
                final Album album = data.first;
                final List<AnnotatedQuad> photos = data.second != null ? data.second : album.getQuads();
                if(album.getId().equals(albumId)) {
                    allPositions.put(pos + photos.indexOf(quad) + 1, quad);
                    headerPositions.add(pos);
                    break;
                }
                // Only sections with at least one shown photo advance the count, by their photos
                // plus one header row.
                if(photos.size() > 0) {
                    pos += photos.size() + 1;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the search row, whatever sections exist.
            if (position == 0) {
                return TYPE_SEARCH;
            }
            return super.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_SEARCH) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_bar, parent, false);
                // The holder is kept in a field because refreshFilter, updateLoading and the hint
                // code all read the search box and hints container from it.
                searchViewHolder = new SearchViewHolder(view);
                final EditText searchBox = searchViewHolder.mSearchBox;
                searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        IconFactory.getIconDrawable("item/field/search", StyleGuide.COLOR.PRIMARY),
                        null,
                        null,
                        null
                );
                searchBox.setHint(StringsLocalizer.localize("Search photos"));
                searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
                searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * StyleGuide.TEXT_SCALE);
                searchBox.setSingleLine();
                searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        UIUtils.hideKeyboard(textView);
                        searchBox.clearFocus();
                        if (mOverlayView != null) {
                            mOverlayView.requestFocus();
                        }
                        return true;
                    }
                });
                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if(!isSearchEventSent) {
                            EventLogger.logEvent("ALLPHOTOS_SEARCH_BEGIN");
                            isSearchEventSent = true;
                        }
                        // Every edit re-filters immediately with the lowercased text. Clearing the
                        // text through the delete button also goes through here, with an empty
                        // query.
                        mFilter.filter(editable.toString().toLowerCase());
                    }
                });
                view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchBox.setText("");
                    }
                });
                searchViewHolder.mSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // The action buttons are hidden while the search box has focus and shown
                        // again when it loses focus.
                        showButtons(!b);
                        if(hasHints) {
                            searchViewHolder.mHintsContainer.setVisibility(View.GONE);
                            if (b) {
                                // Shifts the dropdown up by the search box's corner radius,
                                // matching the popup's inset background.
                                int backOffset = (int) -view.getContext().getResources().getDimension(R.dimen.corner_radius_search);
                                mHintsPopup.showAsDropDown(searchViewHolder.itemView, 0, backOffset);
                            } else {
                                // Waits 100ms and checks focus again. If focus returned during
                                // that delay, for example after a hint tap, the keyboard and popup
                                // are left alone.
                                searchViewHolder.itemView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!searchBox.hasFocus()) {
                                            UIUtils.hideKeyboard(searchBox);
                                            mHintsPopup.dismiss();
                                        }
                                    }
                                }, 100);
                            }
                        } else {
                            // Before hints exist, focusing shows the in-line container with the
                            // static help text instead of the popup.
                            if (b) {
                                searchViewHolder.mHintsContainer.setVisibility(View.VISIBLE);
                                searchViewHolder.itemView.requestLayout();
                            } else {
                                searchViewHolder.itemView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!searchBox.hasFocus()) {
                                            UIUtils.hideKeyboard(searchBox);
                                            searchViewHolder.mHintsContainer.setVisibility(View.GONE);
                                        }
                                    }
                                }, 100);
                            }
                        }
                    }
                });
                // Disabled so the help text looks like a caption, not a tappable hint.
                final Label searchHint = createHintLabel(parent.getContext(),
                        StringsLocalizer.localize("Search by names, locations or years"));
                searchHint.setEnabled(false);
                searchHint.setGravity(Gravity.CENTER);
                searchViewHolder.mHintsContainer.addView(searchHint, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                return searchViewHolder;
            }

            return super.onCreateViewHolder(parent, viewType);
        }

        /**
         * Builds one row for the hints list. Tapping it puts its text in the search box, which
         * re-filters through the text watcher, and moves focus to the overlay so the hints close.
         */
        private Label createHintLabel(Context context, final String label) {
            final Label hintLabel = new Label(context);
            hintLabel.setText(label);
            hintLabel.setGravity(Gravity.START);
            final int padding = (int)context.getResources().getDimension(R.dimen.drawable_padding);
            hintLabel.setPadding(padding, padding, padding, padding);
            hintLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchViewHolder.mSearchBox.setText(label);
                    searchViewHolder.mSearchBox.clearFocus();
                    if (mOverlayView != null) {
                        mOverlayView.requestFocus();
                    }
                }
            });
            return hintLabel;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Skips the search row, which has no section data for the base adapter to bind.
            if (position != 0) {
                super.onBindViewHolder(holder, position);
            }
        }

        @Override
        protected int getGlobalHeaderCount() {
            // Counts the single search row that comes before all sections. Position arithmetic
            // elsewhere assumes exactly one.
            return 1;
        }

        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AnnotatedQuad photo = (AnnotatedQuad) view.getTag(KEY_QUAD);
                // Toggles membership in the selection and updates the tapped cell's overlay and
                // checkbox directly, without rebinding the row.
                final boolean isNotSelected = !mSelectedItems.contains(photo);
                if (isNotSelected) {
                    mSelectedItems.add(photo);
                    EventLogger.logEvent("ALLPHOTOS_SELECT_PHOTO");
                } else {
                    mSelectedItems.remove(photo);
                }
                view.findViewById(R.id.overlay).setAlpha(isNotSelected ? 1 : 0);
                final DrawableView dv = (DrawableView) view.findViewById(R.id.select_indicator);
                dv.setDrawable(isNotSelected ? checkboxOn : checkboxOff);
                onSelectionChanged();
            }
        };
    }

    @Override
    public void onSelectionChanged() {
        // The toolbar title uses one of three strings: the plain title for zero, the singular text
        // for one, or the count template for anything more.
        final int count = mAdapter.mSelectedItems.size();
        mButtonsView.setNumberOfSelectedItems(count);
        mToolbar.setTitle(count == 0 ? selectPhotos :
                count == 1 ? photoSelectedSingular : String.format(photosSelected, count),
                StyleGuide.COLOR.PRIMARY);
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        // Returns the adapter's own list, so changes made by callers show up in the selection.
        return mAdapter.mSelectedItems;
    }

    @Override
    public void reload() {
        // Clears the selection before reloading, since albums are parsed again into new objects.
        // With gradual false, the grid refreshes only once, after the last album.
        mAdapter.mSelectedItems.clear();
        loadAlbums(false);
        onSelectionChanged();
    }

    @Override
    public void onDelete(final List<AnnotatedQuad> quads) {
        int count = quads.size();
        final String title = count == 1 ? "Delete this photo?" : "Delete photos?";
        final String accentSubtitle;
        final boolean hasUploadedPhotos = !Application.get().isMiniApp() &&
                (CloudUploader.isUpgraded() || CloudUploader.isLoggedIn() && !CloudUploader.isExpired());
        accentSubtitle = hasUploadedPhotos ?
                (count == 1 ? "The backup copy of this photo will also be deleted." : "The backup copy of these photos will also be deleted.")
                : null;
        final String deleteLabel = count == 1 ? StringsLocalizer.localize("Delete photo") : String.format(StringsLocalizer.localize("Delete %d photos"), quads.size());
        PopupMessageDialogFragment.show(
                getActivity().getSupportFragmentManager(),
                "DELETE_CONFIRM",
                "main/delete",
                title,
                accentSubtitle,
                deleteLabel,
                "Cancel",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only when the delete button in the confirmation is tapped. Cancel
                        // just closes the dialog.
                        actuallyDelete(quads);
                        PopupMessageController.showAutoDisappearingMessage(BaseActivity.getCurrentActivity(), "main/done", "Deleted");
                    }
                }
        );
    }

    /**
     * Finds each photo's position before the library and lists change, removes the photos from the
     * library and the section lists, then tells the adapter which rows went away.
     */
    private void actuallyDelete(List<AnnotatedQuad> quads) {
        final MainActivity activity = (MainActivity) getActivity();
        SparseArray<AnnotatedQuad> allPositions = new SparseArray<>();
        Set<Integer> headerPositions = new HashSet<>();
        // Positions must be computed first because they depend on the section lists that are
        // changed below.
        for(final AnnotatedQuad quad : quads) {
            mAdapter.calculatePositionsForRemovedQuad(quad, allPositions, headerPositions);
        }

        Library.deletePhotos(quads);

        List<Integer> positionsToRemove = new LinkedList<>();
        // SparseArray keeps keys sorted. Each photo is removed from its album and, when a search
        // is active, from the matched list too.
        for(int i = 0; i < allPositions.size(); i++) {
            int pos = allPositions.keyAt(i);
            positionsToRemove.add(pos);
            // The section is looked up from the adapter's current sizes, which reloadSizes has not
            // yet updated.
            int indexOfSection = mAdapter.sectionIndexForPosition(pos);
            final Pair<Album, List<AnnotatedQuad>> data = mAdapter.mFilteredAlbums.get(indexOfSection);
            data.first.getQuads().remove(allPositions.valueAt(i));
            if (data.second != null) {
                data.second.remove(allPositions.valueAt(i));
            }
        }
        for(int pos : headerPositions) {
            int indexOfSection = mAdapter.sectionIndexForPosition(pos);
            final Pair<Album, List<AnnotatedQuad>> data = mAdapter.mFilteredAlbums.get(indexOfSection);
            // Rewrites the album on disk after its photos change. The arguments are passed as
            // shown.
            Album.fixAlbum(activity, data.first.getFile(), false, false, null);
            // An album left with no photos shown loses its header row as well; otherwise only its
            // header is refreshed, so the photo count it shows is redrawn.
            if ((data.second != null ? data.second : data.first.getQuads()).size() == 0) {
                positionsToRemove.add(pos);
            } else {
                mAdapter.notifyItemChanged(pos);
            }
        }
        // Notifying from the highest position down keeps lower positions valid, since each removal
        // shifts only the rows after it.
        Collections.sort(positionsToRemove);
        Collections.reverse(positionsToRemove);
        for (int pos : positionsToRemove) {
            mAdapter.notifyItemRemoved(pos);
        }
        // Brings the adapter's cached section sizes into line with the shortened lists.
        mAdapter.reloadSizes();

        mAdapter.mSelectedItems.clear();
        onSelectionChanged();
    }

    /**
     * Holds the search box and the container used for in-line help text.
     */
    private static class SearchViewHolder extends SectionedRecyclerViewAdapter.ViewHolder {
        private final EditText mSearchBox;
        private final LinearLayout mHintsContainer;

        private SearchViewHolder(View itemView) {
            super(itemView);
            mSearchBox = (EditText) itemView.findViewById(R.id.search_box);
            mHintsContainer = (LinearLayout) itemView.findViewById(R.id.hintContainer);
        }
    }

    /**
     * Holds the thumbnail view, the selection overlay and the checkbox indicator for one grid
     * cell.
     */
    private static class PictureViewHolder extends SectionedRecyclerViewAdapter.ViewHolder {
        private final DrawableView mPhotoView;
        private final View mOverlayView;
        private final DrawableView mSelectedIndicator;

        private PictureViewHolder(View itemView) {
            super(itemView);
            mPhotoView = (DrawableView) itemView.findViewById(R.id.photo);
            mOverlayView = itemView.findViewById(R.id.overlay);
            mSelectedIndicator = (DrawableView) itemView.findViewById(R.id.select_indicator);
        }
    }

    private static class AlbumTitleViewHolder extends SectionedRecyclerViewAdapter.ViewHolder {
        private Label mTitleLabel;
        private Label mSubtitleLabel;

        private AlbumTitleViewHolder(View itemView) {
            super(itemView);
            // Header text follows the reading direction: right-aligned for right-to-left
            // languages, left-aligned otherwise.
            int gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;
            final LinearLayout titleBar = (LinearLayout) itemView.findViewById(R.id.title_bar);
            titleBar.setGravity(gravity);
            mTitleLabel = (Label) itemView.findViewById(R.id.title);
            mTitleLabel.setGravity(gravity);
            mSubtitleLabel = (Label) itemView.findViewById(R.id.subtitle);
            mSubtitleLabel.setGravity(gravity);
        }

        private void setTexts(String title, String subtitle, boolean isRecorded) {
            UIUtils.addDrawableToText(
                    mTitleLabel,
                    title.replaceAll(System.lineSeparator(), " · "),
                    isRecorded ? IconFactory.getIconDrawable("action/record_indication_album", StyleGuide.COLOR.TITLE) : null
            );
            mSubtitleLabel.setText(subtitle);
        }
    }
}
