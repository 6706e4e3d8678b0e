/*
 * Shows the user's favorite photos in a three-column grid, with a title row at position 0 and
 * blank filler cells that pad short lists to twelve photo cells, and lets the user open a photo
 * viewer or select photos. onStart reloads the list from QuadRepository and registers four local
 * broadcast receivers, and onStop unregisters them. While registered, the receivers scroll the
 * grid, or patch the shared photos list and send matching adapter notifications, so positions stay
 * offset by one for the title row. Selection state lives in selectionMode and selectedPhotos,
 * which AlbumAdapter and PhotoViewHolder read when binding and change on taps.
 */
package com.dordanor.Album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.SelectableAdapter;
import com.dordanor.Views.SelectionBar;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;

import media.FavoriteUtils;
import media.IconLoader;
import media.ImageLoader;
import media.LoadedImage;
import media.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import analytics.Analytics;

import app.AppConfig;
import app.R;
import app.UiUtils;

import quads.Quad;
import quads.QuadRepository;

import results.ActivityResultHandler;

public class FavoritesAlbumActivity extends AppCompatActivity implements SelectionBar.Listener {
    public static final String TAG = FavoritesAlbumActivity.class.getName();
    /**
     * Built once in the static initializer at the end of the class and shared by every photo
     * cell's type badge.
     */
    private static final Drawable placeholderDrawable;

    private Toolbar toolbar;
    private ImageView selectButton;
    private ImageView selectAllButton;
    private RecyclerView recyclerView;

    private Label titleLabel;
    private ObjectAnimator titleAnimator;
    private boolean shortTitleShown;

    /**
     * Holds Quad objects (every read casts to Quad); index i here is adapter position i + 1
     * because of the title row. reload sets it and never leaves it null.
     */
    private ArrayList photos;
    /**
     * Thumbnail loader shared by all photo cells; onDestroy cancels pending loads and clears it.
     */
    private final ImageLoader imageCache = new ImageLoader(this.getClass().getName());
    private CoordinatorLayout coordinatorLayout;

    /**
     * Handles "com.dordanor.updateIndex": moves the grid to the sent index and then broadcasts
     * that cell's on-screen rectangle under "com.dordanor.shrinkToRect". Any exception is logged
     * rather than thrown.
     */
    private final BroadcastReceiver scrollToIndexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                // Adding 1 turns a photo index into an adapter position, skipping the title row; a
                // missing extra gives 0, which maps to position 1.
                int index = intent.getIntExtra("com.dordanor.curIndex", 0) + 1;
                final GridLayoutManager layout = (GridLayoutManager) recyclerView.getLayoutManager();
                if (layout == null) return;

                // I1 is called with the position only when it lies below g2() or above l2() of the
                // layout manager.
                if (index < layout.g2() || index > layout.l2())
                    layout.I1(index);

                // Waits 50 ms before asking the layout manager for the cell's view; if no view
                // comes back, nothing is broadcast.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = layout.P(index);
                        if (view == null) return;

                        RectF rect = getRectOnScreen(view);
                        Intent shrinkIntent = new Intent();
                        shrinkIntent.putExtra("com.dordanor.shrinkToRect", rect);
                        shrinkIntent.setAction("com.dordanor.shrinkToRect");
                        LocalBroadcastManager.getInstance(context).d(shrinkIntent);
                    }
                }, 50);
            } catch (Exception e1) {
                Log.e(TAG, "onReceive: mScrollToIndexReceiver error : ", e1);
            }
        }
    };
    /**
     * Handles "com.dordanor.baseAlbumController.reloadQuad": finds the photo whose extracted path
     * was oldExtractedPath, reloads its quad file and swaps in the entry whose extracted path
     * equals newExtractedPath. Missing extras default to empty paths and index -1.
     */
    private final BroadcastReceiver reloadQuadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: mReloadQuad");
            Bundle bundle = intent.getExtras();
            String oldPath = bundle.getString("oldExtractedPath", "");
            String newPath = bundle.getString("newExtractedPath", "");
            int extractedIndex = bundle.getInt("extractedIndex", -1);

            try {
                // check if the reloaded album index and path match
                Quad oldQuad;
                // Fast path: trust extractedIndex only when it is in range and the photo there has
                // the old path. If no reloaded entry matches the new path, control falls through
                // to the full search below.
                if (extractedIndex >= 0 && extractedIndex < photos.size()) {
                    oldQuad = (Quad) photos.get(extractedIndex);

                    // if the changed quad index matches the path we know it is the correct quad
                    if (oldQuad.getExtractedPath().equals(oldPath)) {
                        ArrayList newQuads = new ArrayList<Quad>();
                        // Quad.load fills newQuads from the same quad file the old photo came
                        // from; only the entry with the new extracted path is used.
                        Quad.load(oldQuad.getQuadFile(), newQuads);

                        for (Quad quad : (ArrayList<Quad>) newQuads) {
                            if (quad.getExtractedPath().equals(newPath)) {
                                photos.set(extractedIndex, quad);
                                // Adapter position is list index plus one for the title row.
                                recyclerView.getAdapter().notifyItemChanged(extractedIndex + 1);
                                return;
                            }
                        }
                    }
                    // the quad's index and path don't match
                    else
                        Log.d(TAG, "mReloadQuad: Received quad's index doesn't match extracted path");
                }

                // iterate over the photo list to find the photo that it's path that matches this path
                int photoIndex = -1;
                // Slow path: linear scan for the first photo with the old extracted path. If none
                // matches, the method logs and returns without changes.
                oldQuad = null;
                for (int i = 0; i < photos.size(); i++) {
                    oldQuad = (Quad) photos.get(i);
                    if (oldQuad.getExtractedPath().equals(oldPath)) {
                        photoIndex = i;
                        break;
                    }
                }

                // oldQuad is read below only when a match was found, so it then refers to the
                // matched photo.
                if (photoIndex == -1) {
                    Log.i(TAG, "mExtractedNameChanged: Can't find the changed photo");
                    return;
                }

                // load the quad and replace the photo in the photos list
                ArrayList newQuads = new ArrayList<Quad>();
                Quad.load(oldQuad.getQuadFile(), newQuads);

                for (Quad quad : (ArrayList<Quad>) newQuads) {
                    if (quad.getExtractedPath().equals(newPath)) {
                        photos.set(photoIndex, quad);
                        recyclerView.getAdapter().notifyItemChanged(photoIndex + 1);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onReceive: mReloadQuad: ", e);
            }
        }
    };
    /**
     * Handles "com.dordanor.baseAlbumController.itemAdded": loads the quad for the sent path and
     * inserts it at the sent index. The adapter is notified so that its count stays equal to
     * max(photos, 12) + 1.
     */
    private final BroadcastReceiver itemAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: itemAddedReceiver");
            Bundle bundle = intent.getExtras();
            String newName = bundle.getString("extractedPath", "");
            int index = bundle.getInt("extractedIndex", -1);
            List<Quad> quads = new ArrayList<>(1);
            // Check if we can load it as quad
            String quadName = Quad.getQuadPath(newName);
            // A failed lookup or load is only logged; the code below still runs, and an empty
            // quads list inserts nothing.
            if (quadName == null || !Quad.load(new File(quadName), quads))
                Log.w(TAG, "Unable to load quad file from " + newName);
            try {
                boolean wasEmpty = photos.isEmpty();
                // With the default index -1, ArrayList.addAll(int, Collection) throws
                // IndexOutOfBoundsException, which the catch below logs.
                photos.addAll(index, quads);
                // From empty the adapter count jumps from 1 (title only) to max(size, 12) + 1. For
                // example, one added photo makes it 13, so positions 1 to 12 are announced as
                // inserted, fillers included.
                if (wasEmpty)
                    recyclerView.getAdapter().notifyItemRangeInserted(1, recyclerView.getAdapter().getItemCount() - 1);
                else
                    recyclerView.getAdapter().notifyItemRangeInserted(index + 1, quads.size());
                // Up to 12 photos the count stays 13, so each inserted photo pushes one filler
                // cell out. For example, 5 photos plus 1 notifies one insert at index + 1 and one
                // removal at 13.
                if (!wasEmpty && photos.size() <= 12) recyclerView.getAdapter().notifyItemRangeRemoved(13, quads.size());


            } catch (Exception e) {
                Log.e(TAG, "onReceive: mItemAddedReceiver: ", e);
            }
        }
    };
    /**
     * Handles "com.dordanor.baseAlbumController.itemRemoved": removes the photo with the sent
     * extracted path, trying the sent index first and then a linear search. The notifications
     * follow the same count rule as the adapter.
     */
    private final BroadcastReceiver itemRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: mItemRemovedReceiver");
            Bundle bundle = intent.getExtras();
            String newName = bundle.getString("extractedPath", "");
            int index = bundle.getInt("extractedIndex", -1);

            try {
                // check if the reloaded album index and path match
                if (index >= 0 && index < photos.size()) {
                    Quad oldQuad = (Quad) photos.get(index);

                    // if the changed quad index matches the path we know it is the correct quad
                    if (oldQuad.getExtractedPath().equals(newName)) {
                        photos.remove(index);
                        recyclerView.getAdapter().notifyItemRemoved(index + 1);
                        // Removing the last photo takes the count from 13 to 1: one removal here
                        // plus 11 more. With 1 to 11 photos left the count stays 13, so a filler
                        // cell is announced at position 12.
                        if (photos.isEmpty())
                            recyclerView.getAdapter().notifyItemRangeRemoved(1, 11);
                        else if (photos.size() < 12)
                            recyclerView.getAdapter().notifyItemInserted(12);

                        return;
                    }
                    // the quad's index and path don't match
                    else
                        Log.d(TAG, "onItemRemovedReceiver: Received quad's index doesn't match extracted path");
                }

                // iterate over the photo list to find the photo that it's path that matches this path
                int photoIndex = -1;
                // Fallback when the index was out of range or pointed at a different photo; the
                // first photo with the same extracted path is removed.
                for (int i = 0; i < photos.size(); i++) {
                    Quad quad = (Quad) photos.get(i);
                    if (quad.getExtractedPath().equals(newName)) {
                        photoIndex = i;
                        break;
                    }
                }

                if (photoIndex == -1) {
                    Log.i(TAG, "onItemRemovedReceiver: Can't find the removed photo");
                    return;
                }

                photos.remove(photoIndex);
                recyclerView.getAdapter().notifyItemRemoved(photoIndex + 1);
                if (photos.isEmpty())
                    recyclerView.getAdapter().notifyItemRangeRemoved(1, 11);
                else if (photos.size() < 12)
                    recyclerView.getAdapter().notifyItemInserted(12);

            } catch (Exception e) {
                Log.e(TAG, "onItemRemovedReceiver: mItemRemovedReceiver: ", e);
            }
        }
    };
    /**
     * Hands every result from activities launched through it to ActivityResultHandler;
     * getActivityLauncher exposes it to the selection bar listener interface.
     */
    public final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    ActivityResultHandler.handle(result);
                }
            }
    );

    // Selection
    private float shortTitlePhase = 0.f;
    /**
     * True while the selection bar is shown; cells read it to show badges and to decide whether a
     * tap selects or opens.
     */
    private boolean selectionMode = false;
    /**
     * Holds the same Quad references as photos, so contains and remove depend on Quad equality;
     * setSelectionMode clears it on every change.
     */
    private final List selectedPhotos = new LinkedList();

    /**
     * Gives the cell height as a third of the width left after the paddings. For example, width
     * 1080 with paddings of 12 gives (1080 - 12 - 12 - 2*12) / 3 = 344. Math.max(2, 0) is always
     * 2.
     */
    private int computeColumnWidth() {
        int paddingLeft = recyclerView.getPaddingLeft();

        final int spacing = Math.max(2, 0);
        return (recyclerView.getMeasuredWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight() - spacing * paddingLeft) / 3;
    }

    /**
     * Returns the view's bounds in screen pixels, left and top from getLocationOnScreen plus its
     * current width and height.
     */
    private RectF getRectOnScreen(View view) {
        RectF rv = new RectF();
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        rv.set(coords[0], coords[1], coords[0] + view.getWidth(), coords[1] + view.getHeight());
        return rv;
    }

    /**
     * Back first leaves selection mode and closes the screen only when not selecting; both the
     * toolbar back button and its close icon call this.
     */
    protected void handleBack() {
        if (selectionMode)
            setSelectionMode(false);
        else
            finish();
    }

    /**
     * Clears the selection on every call, so a long press must re-add its photo afterward. On
     * entry it slides a new selection bar up from below; on exit it slides child 0 of the
     * coordinator down and removes it. The toolbar's right and left icons are swapped to match.
     */
    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedPhotos.clear();
        recyclerView.requestLayout();

        SelectableAdapter photosAdapter = (AlbumAdapter) recyclerView.getAdapter();
        if (photosAdapter != null)
            photosAdapter.refreshSelection();

        if (this.selectionMode == true) {
            final SelectionBar selectionBar = SelectionBar.create(this, this, false);
            selectionBar.configure(this, true, false);

            // Measures at the grid's width with unbounded height so that the bar's own height is
            // known before it is laid out. The slide-in offset needs that height.
            selectionBar.measure(
                    View.MeasureSpec.makeMeasureSpec(recyclerView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            // Starts the coordinator pushed down by the bar's height; the animator below brings it
            // back to 0 after a 400 ms delay over 1200 ms.
            coordinatorLayout.setTranslationY(selectionBar.getMeasuredHeight());

            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            coordinatorLayout.addView(selectionBar, layoutParams);

            final ObjectAnimator animator = ObjectAnimator.ofFloat(coordinatorLayout, "translationY", new float[]{selectionBar.getMeasuredHeight(), 0.f});
            animator.setDuration(1200);
            animator.setInterpolator(new UiUtils.SmoothInterpolator());
            animator.setStartDelay(400);
            animator.start();

            toolbar.setRightView(selectAllButton);
        } else {
            // Assumes the bar added on entry is the coordinator's first child; if there is no
            // child, the method returns before the toolbar icons are restored.
            View toRemove = coordinatorLayout.getChildAt(0);
            if (toRemove == null) return;
            final View finalToRemove = toRemove;

            ObjectAnimator animator = ObjectAnimator.ofFloat(toRemove, "translationY", new float[]{0.f, toRemove.getMeasuredHeight()});
            animator.setDuration(350);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    coordinatorLayout.removeView(finalToRemove);
                }
            });
            animator.setStartDelay(400);
            animator.start();

            toolbar.setRightView(selectButton);
        }

        // The left icon is replaced only when it is a DrawableView: close while selecting, back
        // otherwise.
        if (toolbar.getLeftView() instanceof DrawableView)
            ((DrawableView) toolbar.getLeftView()).setDrawable(IconLoader.getDrawable(selectionMode ? "item/controllers/close" : "navigation/back", StyleGuide.COLOR.TITLE));
    }

    /**
     * Animates only on a real change, so repeated scroll callbacks with the same state do nothing.
     */
    private void animateShortTitle(final boolean show) {
        if (shortTitleShown != show) {
            shortTitleShown = show;

            titleAnimator.cancel();
            // Starting from the current phase rather than from 0 or 1 lets a reversal
            // mid-animation continue from where the title is.
            titleAnimator.setFloatValues(shortTitlePhase, (shortTitleShown) ? 1.0f : 0.0f);
            titleAnimator.start();
        }
    }

    /**
     * Shows the filled select-all icon when allSelected is true; otherwise shows the empty one.
     */
    private void updateSelectAllIcon(boolean allSelected) {
        Drawable drawable = IconLoader.getDrawable((allSelected ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all"), StyleGuide.COLOR.PRIMARY);
        selectAllButton.setImageDrawable(drawable);
        selectAllButton.requestLayout();
    }

    // Called by the title animator through the "shortTitleAnimPhase" property
    @SuppressWarnings("unused")
    public void setShortTitleAnimPhase(float phase) {
        this.shortTitlePhase = phase;

        // The title slides up from the toolbar's bottom edge as phase goes from 0 to 1. For
        // example, toolbar height 56 and label top 16 give travel 40; phase 0.5 gives offset 20
        // and alpha 0.5^6 ≈ 0.016, so the label stays nearly invisible until late.
        final float travelDistance = (float) toolbar.getHeight() - (float) titleLabel.getTop();
        final float offsetY = travelDistance * (1.0f - phase);
        titleLabel.setTranslationY(offsetY);
        titleLabel.setAlpha((float) Math.pow(phase, 6));
    }

    /**
     * Builds the toolbar, the hidden title label and its animator, and the grid with its adapter,
     * layout manager, scroll listener and spacing decoration. No data is loaded here; photos is
     * first set by reload in onStart, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_virtual);

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setElevation(0.f);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        toolbar.setIncludeStatusBar(false);
        View backButton = DrawableView.createBackButton(this, StyleGuide.COLOR.TITLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        toolbar.setLeftView(backButton);
        toolbar.setShouldDisplayElevationShadow(false);

        // Tapping select with no photos does nothing; otherwise it toggles selection mode.
        selectButton = AlbumControls.createSelectButton(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photos.isEmpty()) return;
                setSelectionMode(!selectionMode);
            }
        });
        toolbar.setRightView(selectButton);

        selectAllButton = new ImageView(this);
        selectAllButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAllPhotos();
            }
        });
        UiUtils.applyButtonStyle(selectAllButton);
        updateSelectAllIcon(false);

        // Screen title
        titleLabel = new Label(this);
        titleLabel.setStyle(StyleGuide.Style.SCREEN_TITLE);
        titleLabel.setText(TextFormatter.localizeTitle("Favorites"));
        titleLabel.setAlpha(0.f);
        toolbar.setCenterView(titleLabel);

        // Toolbar animation
        titleAnimator = ObjectAnimator.ofFloat(this, "shortTitleAnimPhase", new float[]{0.f, 1.0f});
        // ObjectAnimator finds setShortTitleAnimPhase by the property name "shortTitleAnimPhase",
        // so renaming that method breaks the title animation.
        titleAnimator.setInterpolator(new LinearInterpolator());
        titleAnimator.setDuration(200);

        // Recycler view
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new AlbumAdapter());

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // Makes position 0 span all three columns so the title row gets a full line.
        layoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.n(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The short title shows, and the toolbar gets elevation 20, only while k2() of the
                // layout manager is above 0.
                animateShortTitle(layoutManager.k2() > 0);

                toolbar.setElevation((layoutManager.k2() > 0) ? 20.f : 0.f);
            }
        });

        // Each cell gets half the spacing on every side, so two neighbours add up to about one
        // full spacing; integer division can drop a pixel.
        int padding = (int) getResources().getDimension(R.dimen.grid_spacing) / 2;
        recyclerView.j(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.set(padding, padding, padding, padding);
            }
        });

        coordinatorLayout = findViewById(widgets.R.id.coordinatorLayout);
        coordinatorLayout.setFocusable(false);
        // Returning false leaves every touch unconsumed, so the coordinator never blocks touches
        // meant for other views.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false; // do not consume the event
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling first keeps pending load callbacks from running after the cache is cleared.
        imageCache.cancelAll();
        imageCache.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            UiUtils.setLightStatusBar(window, true);
        }

        // Reloads on every start because the favorites may have changed while the screen was
        // stopped; the full data-set notification matches the new list.
        reload();
        recyclerView.getAdapter().notifyDataSetChanged();
        final View emptyMessage = findViewById(R.id.emptyMessage);
        emptyMessage.setVisibility((photos.isEmpty()) ? View.VISIBLE : View.GONE);

        if (photos.isEmpty() && AppConfig.getInstance().hidesEmptyStateDetails()) {
            findViewById(R.id.emptyMessageTitle).setVisibility(View.GONE);
            findViewById(R.id.emptyMessageDescription).setVisibility(View.GONE);
        }

        selectButton.setVisibility((photos.isEmpty()) ? View.GONE : View.VISIBLE);
        // With no photos, layout of the grid is suppressed and only the empty message is shown.
        recyclerView.suppressLayout(photos.isEmpty());

        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(scrollToIndexReceiver, new IntentFilter("com.dordanor.updateIndex"));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadQuadReceiver, new IntentFilter("com.dordanor.baseAlbumController.reloadQuad"));
        LocalBroadcastManager.getInstance(this).registerReceiver(itemAddedReceiver, new IntentFilter("com.dordanor.baseAlbumController.itemAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(itemRemovedReceiver, new IntentFilter("com.dordanor.baseAlbumController.itemRemoved"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each receiver registered in onStart is unregistered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scrollToIndexReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadQuadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemAddedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemRemovedReceiver);
    }

    @Override
    public void reload() {
        // A null result becomes an empty list, so the rest of the class can call size and isEmpty
        // without null checks.
        photos = QuadRepository.getFavorites();
        Log.w("DANA", "FavoritesAlbumActivity.reload: " + photos);
        if (photos == null)
            photos = new ArrayList<>();
    }

    @Override
    public ActivityResultLauncher getActivityLauncher() {
        return activityLauncher;
    }

    @Override
    public List getPhotos() {
        return photos;
    }

    @Override
    public List getSelectedAlbums() {
        return null;
    }

    @Override
    public void onActionFinished() {
    }

    @Override
    public void onSelectionApplied(List selectedPhotos) {
    }

    @Override
    public void onSelectionChanged() {
        int selCount = selectedPhotos.size();

        if (selectionMode) {
            // Singular text for exactly one photo; any other count, 0 included, uses the plural
            // format.
            final String hint = (selCount == 1) ? TextFormatter.localize("1 photo selected") : String.format(TextFormatter.localize("%d photos selected"), selCount);
            toolbar.showHint(hint, StyleGuide.COLOR.PRIMARY);

            // The select-all icon shows filled when the counts match; this compares sizes only,
            // not contents.
            updateSelectAllIcon(selCount == photos.size());
        }
    }

    @Override
    public List getSelectedPhotos() {
        return selectedPhotos;
    }

    // Select all
    public void selectAllPhotos() {
        Analytics.logEvent("FAVORITES_SELECT_ALL_PHOTOS");

        // Acts as a toggle: with 5 photos and 5 selected it clears all; with 3 selected it selects
        // all 5.
        boolean allSelected = selectedPhotos.size() == photos.size();
        selectedPhotos.clear();
        if (allSelected == false)
            selectedPhotos.addAll(photos);

        SelectableAdapter photosAdapter = (AlbumAdapter) recyclerView.getAdapter();
        if (photosAdapter != null)
            photosAdapter.refreshSelection();

        onSelectionChanged();
    }

    // Photo viewer
    public void openPhotoViewer(int index, View view) {
        RectF rect = getRectOnScreen(view);

        Class<?> cls = AppConfig.getInstance().getPhotoViewerClass();
        Intent intent = new Intent(FavoritesAlbumActivity.this, cls);
        // Sends the viewer every favorite's extracted path in grid order, so the index below
        // points into this list.
        ArrayList<String> photoNames = (ArrayList<String>) ((List<Quad>) photos).stream().map(Quad::getExtractedPath).collect(Collectors.toCollection(ArrayList::new));
        intent.putStringArrayListExtra("com.dordanor.fileList", photoNames);
        intent.putExtra("com.dordanor.imageIndex", index - 1); // offset for the header
        intent.putExtra("com.dordanor.gridRect", rect);
        intent.putExtra("com.dordanor.virtualAlbum", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Maps adapter positions to three view types: -2 for the title at position 0, -1 for a photo
     * at positions 1 to photos.size(), and -3 for fillers after that. The count is padded to at
     * least 12 cells, except that an empty list shows only the title.
     */
    private class AlbumAdapter extends SelectableAdapter {
        @Override
        protected boolean isSelectable(int viewType) {
            // Only photo cells take part in selection refresh; the title and fillers use
            // PlaceholderViewHolder, whose updateSelection does nothing.
            return viewType == -1;
        }

        @Override
        public PlaceholderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -2) {
                Label label = new Label(parent.getContext());
                label.setText(TextFormatter.localizeTitle("Favorites"));
                label.setStyle(StyleGuide.Style.H5);
                label.setColor(StyleGuide.COLOR.TITLE);
                final int padding = getResources().getDimensionPixelSize(R.dimen.title_padding);
                label.setPadding(0, padding, 0, padding);

                PlaceholderViewHolder viewHolder = new PlaceholderViewHolder(label);
                label.setOnClickListener(null);
                return viewHolder;
            } else if (viewType == -3) {
                // Filler cells are plain dark frames with the same height as photo cells, keeping
                // the grid shape when there are fewer than 12 photos.
                View headerView = new FrameLayout(parent.getContext());
                headerView.setBackgroundColor(StyleGuide.COLOR.DARK_SURFACE);
                headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, computeColumnWidth()));
                return new PlaceholderViewHolder(headerView);
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_grid_cell, parent, false);
            // Cell height comes from computeColumnWidth, so cells are sized before the layout
            // manager measures them.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, computeColumnWidth()));

            DrawableView imageView = (DrawableView) view.findViewById(R.id.gridImage);
            imageView.setScaleType(UiUtils.ScaleMode.AspectFill);
            // Images loaded as LoadedImage are released when the view cleans up its drawable,
            // which ties their lifetime to the cell.
            imageView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onCleanup(Drawable drawable, Object tag) {
                    if (tag instanceof LoadedImage)
                        ((LoadedImage) tag).release();
                }
            });

            final DecelerateInterpolator interpolator = new DecelerateInterpolator();
            imageView.getAnimator().setInterpolator(interpolator);

            PhotoViewHolder viewHolder = new PhotoViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindItem(SelectableAdapter.SelectableViewHolder viewHolder, int position) {
            bindItem((PlaceholderViewHolder) viewHolder, position);
        }

        /**
         * For example, with 5 photos and 13 items, position 0 is -2, positions 1 to 5 are -1 and
         * positions 6 to 12 are -3.
         */
        @Override
        public int getItemViewType(final int position) {
            if (position == 0)
                return -2;
            if (position > photos.size())
                return -3;
            return -1;
        }

        public void bindItem(PlaceholderViewHolder viewHolder, final int position) {
            if (getItemViewType(position) != -1) return;
            // Photo at adapter position p is photos[p - 1].
            if (position > photos.size()) return;

            final Quad quad = (Quad) photos.get(position - 1);

            PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
            photoViewHolder.bindPhoto(quad);
        }

        @Override
        public int getItemCount() {
            // For example, 0 photos gives 1, 5 photos gives 13 and 20 photos gives 21.
            int photoCount = (photos.size() == 0) ? 0 : Math.max(photos.size(), 12);
            return photoCount + 1; // one more for the header label
        }
    }

    /**
     * Binds one Quad to a grid cell and turns taps into selection toggles or viewer launches. Long
     * presses enter selection mode and select the pressed photo.
     */
    private class PhotoViewHolder extends PlaceholderViewHolder {
        private final DrawableView thumbnail;
        private final ImageView typeBadge;
        private final DrawableView selectionBadge;
        private final View selectionTint;
        private Quad photo;

        final FavoritesAlbumActivity getActivity() {
            return FavoritesAlbumActivity.this;
        }

        private PhotoViewHolder(final View view) {
            super(view);
            thumbnail = (DrawableView) view.findViewById(R.id.gridImage);
            typeBadge = (ImageView) view.findViewById(R.id.typeBadge);
            selectionBadge = (DrawableView) view.findViewById(R.id.selectionBadge);
            selectionTint = (View) view.findViewById(R.id.selectionTint);

            if (typeBadge != null)
                typeBadge.setImageDrawable(placeholderDrawable);

            // In selection mode a tap toggles the photo and rebinds only this cell. Outside it,
            // the viewer opens with the adapter position, from which openPhotoViewer subtracts 1.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.w("DANA", "PhotoViewHolder.onClick: " + getActivity().selectionMode + " / " + getActivity().selectedPhotos.contains(photo));
                    if (getActivity().selectionMode) {
                        if (getActivity().selectedPhotos.contains(photo))
                            getActivity().selectedPhotos.remove(photo);
                        else
                            getActivity().selectedPhotos.add(photo);

                        if (getBindingAdapter() != null)
                            getBindingAdapter().notifyItemChanged(getBindingAdapterPosition());
                        getActivity().onSelectionChanged();
                    } else {
                        getActivity().openPhotoViewer(getBindingAdapterPosition(), view);
                    }
                }
            });

            // setSelectionMode(true) clears the selection first, so the photo is added after it;
            // this cell is refreshed directly through updateSelection.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (photo == null)
                        return false;

                    if (!getActivity().selectionMode)
                        getActivity().setSelectionMode(true);
                    if (!getActivity().selectedPhotos.contains(photo))
                        getActivity().selectedPhotos.add(photo);
                    updateSelection();
                    return true;
                }
            });
        }

        @Override
        public void updateSelection() {
            // The badge shows whenever selection mode is on; the tint shows only for selected
            // photos.
            selectionBadge.setVisibility((getActivity().selectionMode) ? View.VISIBLE : View.GONE);
            selectionBadge.setDrawable((getActivity().selectedPhotos.contains(photo)) ? AlbumView.SELECTED_BADGE : AlbumView.UNSELECTED_BADGE);

            selectionTint.setAlpha((getActivity().selectedPhotos.contains(photo)) ? 1.f : 0.f);
            selectionTint.setVisibility((getActivity().selectedPhotos.contains(photo)) ? View.VISIBLE : View.GONE);
        }

        public void bindPhoto(Quad quad) {
            photo = quad;

            typeBadge.setVisibility((FavoriteUtils.isFavorite(photo)) ? View.VISIBLE : View.GONE);

            final String path = quad.getThumbnailPath();

            // The tag records which thumbnail this cell wants, so a late callback for a recycled
            // cell that now shows another photo is ignored.
            thumbnail.setTag(path);
            LoadedImage drawable = getActivity().imageCache.load(path, new ImageLoader.Callback() {
                @Override
                public void onLoaded(String key, LoadedImage drawable) {
                    if (thumbnail.getTag().equals(path)) {
                        thumbnail.setImage(drawable, true);
                    }
                }
            });

            // The loader's direct return is shown at once with false as the second argument; the
            // callback later passes true.
            thumbnail.setImage(drawable, false);
            updateSelection();
        }
    }

    /**
     * Used directly for the title and filler cells, and as the base of photo cells; its empty
     * updateSelection keeps selection refreshes from touching non-photo cells.
     */
    private static class PlaceholderViewHolder extends SelectableAdapter.SelectableViewHolder {
        public PlaceholderViewHolder(View view) {
            super(view);
        }

        @Override
        public void updateSelection() {
        }
    }

    /**
     * Position 0 takes all 3 spans of the grid and every other position takes 1.
     */
    private static class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return (position == 0) ? 3 : 1;
        }
    }

    static {
        // Loaded with white tint once when the class is initialised, before any cell is created.
        placeholderDrawable = IconLoader.getDrawable("action/favorites", Color.WHITE);
    }
}
