/*
 * An activity that shows one photo full-screen, drawing it through explicit image matrices so it
 * can animate between positions and be swapped for another bitmap. Neighbouring photos are
 * addressed by index into photoPaths, and their thumbnails are staged off-screen in backImage.
 * Edits are saved by saveEdits, which updates the item, sends local broadcasts so the album grid
 * can reload, and writes the bitmap on a background thread. The Sharpy callbacks build a progress
 * and compare overlay inside contentFrame and queue per-item animations on animationQueue, so
 * onSharpyStarted has to run before onSharpyItemReady can use that queue or loadingViews. The
 * srcPoints and dstPoints arrays are shared scratch space that several methods overwrite.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import anim.MatrixEvaluator;

import analytics.Analytics;

import broadcast.LocalBroadcasts;

import callbacks.ActivityCallbacks;

import common.ClickTracker;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Core.Quad;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.CompareSeekView;
import com.dordanor.Views.Label;
import com.dordanor.Views.MessageDialog;
import com.dordanor.Views.StyleGuide;

import drawables.ResourceDrawables;

import items.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import overlay.OverlayView;

import progress.CircularProgress;

import res.DimenIds;
import res.DrawableIds;
import res.ThemeIds;

import sharpy.SharpyCallbacks;

import utils.AnimationQueue;
import utils.DateFormatter2;
import utils.IconLoader;
import utils.Localizer;
import utils.MatrixUtils;
import utils.MediaUtils;
import utils.RectUtils;
import utils.TaskLauncher;

@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity implements PhotoPager.PagerListener, PlacePickerFragment.PlacePickerListener, ActivityCallbacks, SinglePhotoListeners.Listener, SharpyCallbacks.Listener, MediaUtils.Listener {

    /**
     * Passed to setViewMode; onDetailsClosed always returns to NORMAL.
     */
    public enum ViewMode {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS,
    }
    /**
     * These flags decide which buttons buildToolbar adds, and whether saveEdits touches the pager
     * or runs face detection.
     */
    boolean backPhotoMode, detailsVisible, hasBeenShown, darkTheme, hasBeforeAfter;
    /**
     * Set in swapBitmap from entry 0 of imageMatrix, after that matrix has been refitted to the
     * new bitmap.
     */
    float baseScale;

    Bitmap photoBitmap;
    Matrix imageMatrix;

    public ArrayList<PhotoItem> photoList;
    public PhotoItem currentPhoto;
    /**
     * When this is non-null during saveEdits, the reload broadcast sends it as the old path and
     * the current photo's path as the new one, then clears it.
     */
    private String cachedPath;
    ArrayList<String> photoPaths;
    /**
     * Index into photoPaths; createNextPhoto treats any index outside 0..size-1 as having no
     * neighbour.
     */
    int currentIndex;

    private AnimationQueue animationQueue;

    private final boolean hasDetails;
    RectF photoBounds;

    /**
     * Set by createNextPhoto: nextBitmap is the neighbour's thumbnail (or null when there is none)
     * and baseMatrix is the off-screen matrix it was placed with.
     */
    private Bitmap nextBitmap;
    private Matrix baseMatrix;
    /**
     * Overwritten by applyInsets with the bottom value of the Type.h() insets.
     */
    public float scale;

    SharedPreferences prefs;
    ImageView backPhotoImage;
    protected boolean interactive;

    private FrameLayout cropContainer;
    private CompareSeekView compareView;
    private CircularProgress imageLoader;

    /**
     * Holds the last Type.c() bottom inset that applyInsets received.
     */
    private int defaultBackground;
    public PhotoDetailsView detailsFragment;
    private final PointF midPoint;
    private final PointF endPoint;
    private final PointF lastPoint;
    /**
     * Scratch corner arrays passed to setPolyToPoly with three point pairs, so indices 0..5 are
     * written and read; callers must not expect their contents to survive another call.
     */
    private final float [] srcPoints;
    private final float [] dstPoints;

    public ViewMode viewMode;
    /**
     * Recreated in each onSharpyStarted and keyed by SharpyItem key; entries are cast to ImageView
     * when isActive is true and to CircularProgress otherwise.
     */
    private HashMap<String, View> loadingViews;

    boolean canSwipe;
    boolean isAnimating2;
    boolean colorsEdited;
    private boolean editPending;
    EditText titleEdit;

    // ----------------------------------
    // Main layout properties
    // ----------------------------------
    protected SinglePhotoRootLayout rootLayout;
    protected FrameLayout contentFrame;
    private Guideline topGuideline;
    protected Guideline bottomGuideline;
    private int buttonMargin;

    protected ImageView photoView;

    private RectF cropRect;
    private final Matrix drawMatrix = new Matrix();

    private LinearLayout bottomBar2;
    private FrameLayout bannerContainer;
    private ShapeableImageView arrowButton;
    private ConstraintLayout controlsLayout;
    private ImageView centerIndicator, sharpyButton;
    private ImageView backImage;
    /**
     * When true, createNextPhoto swaps the content width and height and places the thumbnail past
     * the top or bottom edge instead of the left or right edge.
     */
    private boolean isAnimating;

    PhotoPager photoPager;
    /**
     * Captured from MediaUtils.isActive in onSharpyStarted; it chooses which of the two branches
     * the progress and ready callbacks take.
     */
    private boolean isActive;

    /**
     * Attached to both intro animators in animateIntro, so it runs on every frame of both phases.
     */
    private final ValueAnimator.AnimatorUpdateListener matrixUpdateListener;

    private void onOcrClick(View view) {
        openOcr();
    }

    /**
     * Sends the reloadGrid action through LocalBroadcasts with no extras.
     */
    private void broadcastReloadGrid() {
        Intent intent = new Intent();
        intent.setAction("com.dordanor.baseAlbumController.reloadGrid");
        LocalBroadcasts.getInstance(this).sendBroadcast(intent);
    }

    private OverlayView createOverlayView() {
        OverlayView overlayView = new OverlayView(this);
        // The two -1 arguments are MATCH_PARENT, so the overlay covers the whole root layout.
        rootLayout.addView(overlayView, new ConstraintLayout.LayoutParams(-1, -1));
        return overlayView;
    }

    private void onContentClick(View view) {
        // interactive becomes true only at the end of the intro animation, so taps made during the
        // intro are ignored.
        if (interactive) {
            showDetailsView();
        }
    }


    /**
     * Replaces the bitmap without a visible jump: the old bitmap's corners are mapped through the
     * view's current matrix, and the new bitmap is pinned to those on-screen points. For example,
     * a 100x50 bitmap drawn at scale 2 covers 200x100 px; a 400x200 replacement then gets a
     * drawMatrix that scales by 0.5 and lands in the same spot. imageMatrix is then refitted as
     * the resting target for the new bitmap.
     */
    final void swapBitmap(Bitmap bitmap) {
        // The copy keeps mapPoints from changing the matrix the view still holds.
        Matrix exMatrix = new Matrix(photoView.getImageMatrix());
        setBitmapCorners(dstPoints, photoBitmap);
        exMatrix.mapPoints(dstPoints);

        setBitmapCorners(srcPoints, bitmap);
        Matrix drawMatrix = new Matrix();
        // Three point pairs fix an affine transform, so the fourth corner is not needed.
        drawMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);

        photoView.setImageBitmap(bitmap);
        photoView.setImageMatrix(drawMatrix);

        photoBitmap = bitmap;
        // imageMatrix now holds the fitted matrix, while the view keeps showing drawMatrix until
        // something moves it.
        imageMatrix.set(fitBitmapMatrix(bitmap));

        baseScale = MatrixUtils.getValue(imageMatrix, 0);

        // Any stored crop rectangle is dropped together with the old bitmap.
        cropRect = null;
    }

    /**
     * Stages the thumbnail of the photo at currentIndex + increment just outside the content
     * bounds, vertically centred and scaled to fit. isAnimating2 is set even when it returns
     * early. Out of range clears nextBitmap; a failed decode leaves nextBitmap and backImage
     * unchanged.
     */
    private void createNextPhoto(int increment) {
        isAnimating2 = true;
        int nextPhotoNumber = currentIndex + increment;
        if (nextPhotoNumber < 0 || nextPhotoNumber >= photoPaths.size()) {
            nextBitmap = null;
            return;
        }
        String thumbPath = photoPaths.get(nextPhotoNumber);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // String.replace changes every ".jpg" in the path, so "dir/p.jpg" becomes
        // "dir/p_thumb.jpg".
        Bitmap nextThumb = BitmapFactory.decodeFile(thumbPath.replace(".jpg", "_thumb.jpg"), options);

        if (nextThumb == null) {
            Log.e("SinglePhotoActivity", "createNextPhoto: Can't get thumb for image");
            return;
        }
        backImage.setVisibility(View.VISIBLE);
        backImage.setImageBitmap(nextThumb);
        nextBitmap = nextThumb;

        Rect photoRect = getContentBounds();
        float photoWidth = photoRect.width();
        float photoHeight = photoRect.height();

        if (isAnimating) {
            photoWidth = photoRect.height();
            photoHeight = photoRect.width();
        }

        float midPoint = photoRect.centerY();
        // Fit scale is the smaller of the two ratios. For example, 1080x1920 content and a 200x300
        // thumbnail give min(5.4, 6.4) = 5.4, so it is drawn at 1080x1620.
        float scale = Math.min(photoWidth / nextThumb.getWidth(), photoHeight / nextThumb.getHeight());

        // For the next photo the left edge sits 100 px past the right bound; for the previous one
        // its right edge ends 100 px before the left bound (left - 1080 - 100 in the example).
        float left = photoRect.right + 100;
        float top = midPoint;
        if (increment < 0) {
            left = photoRect.left - nextThumb.getWidth() * scale - 100;
        }

        if (isAnimating) {
            top = midPoint;
            left = photoRect.bottom + 100;
            if (increment < 0) {
                left = photoRect.top - nextThumb.getWidth() * scale - 100;
            }
        }

        setBitmapCorners(srcPoints, nextThumb);


        // The destination points are top-left, top-right and bottom-right, with y centred on
        // midPoint; in the example the top edge is centerY - 150 * 5.4 = centerY - 810.
        dstPoints[0] = left;
        dstPoints[1] = top - nextThumb.getHeight() / 2f * scale;

        dstPoints[2] = left + nextThumb.getWidth() * scale;
        dstPoints[3] = top - nextThumb.getHeight() / 2f * scale;

        dstPoints[4] = left + nextThumb.getWidth() * scale;
        dstPoints[5] = top + nextThumb.getHeight() / 2f * scale;

        Matrix nextMatrix = new Matrix();
        nextMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);

        // The staged matrix is kept in baseMatrix so later code can start from the thumbnail's
        // off-screen placement.
        baseMatrix = nextMatrix;
        backImage.setImageMatrix(nextMatrix);
    }

    /**
     * Handles window insets. The Type.c() bottom inset is saved and kept in defaultBackground. The
     * Type.h() bottom inset plus buttonMargin becomes topGuideline's end offset (for example 48 +
     * 16 = 64 px), and its top inset becomes bottomGuideline's begin offset. Returning CONSUMED
     * stops the insets from reaching child views.
     */
    private WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.c()).bottom;
        saveKeyboardHeight(keyboardHeight);

        if (keyboardHeight != defaultBackground)
            defaultBackground = keyboardHeight;

        Insets bottomFormat = insets.getInsets(WindowInsetsCompat.Type.h());
        topGuideline.setGuidelineEnd(buttonMargin + bottomFormat.bottom);
        scale = bottomFormat.bottom;
        bottomGuideline.setGuidelineBegin(bottomFormat.top);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Does nothing unless colorsEdited or editPending is set. Both flags are cleared first, so a
     * second call saves nothing until another edit sets them again.
     */
    final void saveEdits(boolean detectFaces) {
        if (!colorsEdited && !editPending)
            return;

        colorsEdited = false;
        editPending = false;

        // The bitmap, item and list are captured in finals so the background threads keep working
        // on these objects even if the fields change after this method returns.
        final Bitmap bitmap = photoBitmap;
        final PhotoItem photoItem = currentPhoto;
        final ArrayList<PhotoItem> photos = photoList;

        DateFormatter2.prepare(photoItem);
        photoItem.invalidate();
        Quad.update(bitmap, photoItem.getQuad());

        // A pending cachedPath becomes the old path in the reload broadcast; otherwise old and new
        // paths are the same.
        if (cachedPath != null) {
            broadcastReloadQuad(cachedPath, currentIndex, currentPhoto.getPath());
            cachedPath = null;
        }
        else
            reloadQuad(photoItem.getPath(), currentIndex);

        // The pager only receives the edited bitmap in the plain single-photo view.
        if (!backPhotoMode && !detailsVisible)
            photoPager.setImageBitmap(bitmap);

        photoPaths.set(currentIndex, photoItem.getPath());

        // With detectFaces the file is written on the calling thread before face detection starts
        // on a new thread; without it, both the write and the detection run on the new thread,
        // write first. In both cases backPhotoMode is read when the thread runs, not at call time.
        if (detectFaces) {
            photoItem.saveBitmap(bitmap, photoItem.getPath());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!backPhotoMode)
                        detectFaces(bitmap, photoItem, photos);
                }
            }).start();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    photoItem.saveBitmap(bitmap, photoItem.getPath());
                    if (!backPhotoMode)
                        detectFaces(bitmap, photoItem, photos);
                }
            }).start();
        }
    }

    /**
     * Builds a wrap-content (-2, -2) label with a generated id, constrains it to rootLayout and
     * topGuideline, and adds it to rootLayout. A tap opens the camera only while interactive is
     * true.
     */
    @SuppressLint("SetTextI18n")
    private Label createRescanLabel() {
        Label label = new Label(new ContextThemeWrapper(this, ThemeIds.labelStyle), null, 0);
        label.setId(View.generateViewId());
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(-2, -2);
        layoutParams.e = rootLayout.getId();
        layoutParams.h = rootLayout.getId();
        layoutParams.l = topGuideline.getId();
        label.setText(Localizer.get("Rescan"));

        rootLayout.addView(label, layoutParams);

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactive)
                    openCameraForBackPhoto();
            }
        });

        return label;
    }

    /**
     * A new PhotoPager replaces the field on every call. The description is matched ignoring case,
     * and unmatched values trigger no action. The message dialog with the title is shown in every
     * case. startBeforeAfter has an empty body in this class.
     */
    private void handleMenuAction(String title, String menuDescription) {
        photoPager = new PhotoPager(this, currentPhoto, null, this);
        if (menuDescription.equalsIgnoreCase("COPY_TO_DORDANOR"))
            TaskLauncher.launch(this, new LaunchViewerTask(this));
        else if (menuDescription.equalsIgnoreCase("SHOWCASE"))
            photoPager.showcase();
        else if (menuDescription.equalsIgnoreCase("DELETE"))
            photoPager.delete();
        else if (menuDescription.equalsIgnoreCase("BEFORE_AND_AFTER"))
            startBeforeAfter();


        MessageDialog.show(getSupportFragmentManager(), title);
    }

    /**
     * Plays a two-phase intro. The photo moves over 1 s from its current matrix to photoBounds
     * raised by 200 px (for example, top 300 becomes 100), then moves back to imageMatrix over
     * another 1 s. Controls stay hidden until the second phase ends.
     */
    final void animateIntro() {
        Matrix fitToViewMatrix = new Matrix();
        // The pager bitmap is replaced only when its width differs from photoBitmap's.
        if (photoPager.getImageBitmap().getWidth() != photoBitmap.getWidth())
            photoPager.setImageBitmap(photoBitmap);
        photoPager.setPhoto(currentPhoto);

        layoutDetailsPanel();
        RectF elevatedBounds = new RectF(photoBounds);
        elevatedBounds.offset(0, -200);
        setBitmapCorners(srcPoints, photoBitmap);
        setRectCornersF(dstPoints, elevatedBounds);

        fitToViewMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);

        ObjectAnimator photoOut = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), fitToViewMatrix);
        ObjectAnimator photoBack = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), imageMatrix);

        photoOut.addUpdateListener(matrixUpdateListener);
        photoBack.addUpdateListener(matrixUpdateListener);

        photoOut.setDuration(1000).setInterpolator(new LinearInterpolator());
        photoBack.setDuration(1000).setInterpolator(new LinearInterpolator());

        photoOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The return animation is chained here, so it starts only after the outward move
                // has finished.
                photoBack.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                arrowButton.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.GONE);
                backPhotoImage.setVisibility(View.GONE);
                photoPager.setVisibility(View.VISIBLE);
                isAnimating2 = true;
            }
        });

        photoBack.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bottomBar2.setVisibility(View.VISIBLE);
                arrowButton.setVisibility(View.VISIBLE);
                restoreNormalView();
                photoPager.setVisibility(View.INVISIBLE);
                isAnimating2 = false;
                interactive = true;
                hasBeenShown = true;
                // Increments the "single_photo.peek" counter (starting from 0 if absent); apply()
                // writes it asynchronously.
                prefs.edit().putInt("single_photo.peek", prefs.getInt("single_photo.peek", 0) + 1).apply();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                photoPager.setVisibility(View.GONE);
            }
        });

        photoOut.start();

    }

    /**
     * Builds the bottom toolbar anchored to bottomGuideline. A weight-1 spacer is added first, so
     * the buttons pack after it in the order of the calls below. Which buttons appear depends on
     * getColumnCount and the mode flags. The bar starts GONE, and the end of animateIntro shows
     * it.
     */
    private void buildToolbar() {
        bottomBar2 = new LinearLayout(this);
        bottomBar2.setOrientation(LinearLayout.HORIZONTAL);

        ConstraintLayout.LayoutParams bottomLayout = new ConstraintLayout.LayoutParams(-1, (int) getResources().getDimension(DimenIds.toolbarHeight));
        bottomLayout.i = bottomGuideline.getId();
        rootLayout.addView(bottomBar2, bottomLayout);

        View spacer = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, -1);
        spacerParams.weight = 1;
        bottomBar2.addView(spacer, spacerParams);

        int maxAlbumSize = getColumnCount();
        int tintColor = StyleGuide.COLOR.TITLE;

        /* Add default buttons */
        addToolbarButton(IconLoader.getIcon("navigation/close_small", tintColor), this::onCloseClick, true);
        addToolbarButton(IconLoader.getIcon("menu/share_small", tintColor), this::onShareClick, false);

        // centerIndicator and sharpyButton stay unassigned when their conditions fail.
        if (maxAlbumSize > 6 && !detailsVisible && !backPhotoMode && !darkTheme)
            centerIndicator = addToolbarButton(null, this::onInfoClick3, false);

        if ((hasBeforeAfter || !detailsVisible) && !backPhotoMode && !darkTheme)
            addToolbarButton(IconLoader.getIcon("menu/video_effects_small", tintColor), this::onEditClick2, false);

        if (!backPhotoMode && !darkTheme)
            sharpyButton = addToolbarButton(IconLoader.getIcon("menu/sharpy_small_off", tintColor), this::onInfoClick2, false);

        /* Add content dependent buttons */

        if (maxAlbumSize > 6)
            onSetup();

        if (maxAlbumSize > 5 && !hasBeforeAfter && !backPhotoMode && !darkTheme)
            addToolbarButton(ResourcesCompat.getDrawable(getResources(), DrawableIds.backIcon, null), this::onBackClick, false);

        if (!darkTheme)
            addToolbarButton(IconLoader.getIcon("menu/editing_photo_small", tintColor), this::onEditClick3, false);
        if (detailsVisible && !darkTheme)
            addToolbarButton(IconLoader.getIcon("menu/more", tintColor), this::onDetailsClick, false);

        bottomBar2.setVisibility(View.GONE);
    }

    /**
     * Returns the last path segment, for example "a/b/c.jpg" gives "c.jpg".
     */
    private static String getFileName(String filePath) {
        File file = new File(filePath);
        return file.getName();
    }

    /**
     * The gallery write runs on a new thread and reads currentPhoto and photoBitmap when that
     * thread runs.
     */
    private void saveToGallery() {
        setBusy(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaUtils.saveToGallery(SinglePhotoActivity.this, currentPhoto, photoBitmap);
            }
        }).start();
    }

    /**
     * Progress from 0..1 is scaled to 0..1000, matching the setMax(1000) set on the loader (0.37
     * becomes 370). The update is posted to contentFrame, so it queues behind the setup that
     * onSharpyStarted posted earlier. When not active, only the item's own CircularProgress is
     * updated, and an unknown key is ignored.
     */
    @Override
    public void onSharpyProgress(SharpyItem item, float progress) {
        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                if (isActive)
                    imageLoader.setProgressAnimated((int) (progress * 1000), true);
                else {
                    CircularProgress p = (CircularProgress) loadingViews.get(item.getKey());
                    if (p != null)
                        p.setProgressAnimated((int) (progress * 1000), true);
                }
            }
        });

    }

    @Override
    public void onSharpyOff() {
        setBusy(false);
        // This sets editPending so that saveEdits persists the change.
        editPending = true;
        // The image is captured before the full-resolution wait so the disable task gets the
        // bitmap shown at this moment.
        Bitmap origImage = photoBitmap;

        currentPhoto.setSharpyLevel(0);
        Analytics.logEvent("PHOTO_SHARPY_OFF");
        waitForFullRes(new SharpyDisableRunnable(this, origImage));
    }

    @Override
    public void onDetailsClosed() {
        // The title is reset to the photo's date, and swiping is re-enabled only if isFrameReady
        // allows it.
        titleEdit.setText(DateFormatter2.format(currentPhoto.getDate()));
        canSwipe = isFrameReady();
        setViewMode(ViewMode.NORMAL);
    }

    @Override
    public void onPhotoAdded(PhotoItem item) {
        // The new path is inserted right after the current one, so createNextPhoto(1) stages it
        // and jumpToImage(1) moves onto it. The broadcast extras are read after jumpToImage
        // returns.
        photoPaths.add(currentIndex + 1, item.getPath());
        createNextPhoto(1);
        jumpToImage(1);
        backPhotoImage.setVisibility(View.GONE);

        Intent localIntent = new Intent();
        localIntent.setAction("com.dordanor.baseAlbumController.itemAdded");
        localIntent.putExtra("extractedPath", currentPhoto.getPath());
        localIntent.putExtra("extractedIndex", currentIndex);
        LocalBroadcasts.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Sets up the Sharpy overlay. The views are created at once, but adding them to contentFrame
     * is posted. The compare view and loader are square, with a side of half the photo's on-screen
     * width (a 1000 px wide photo gives 500x500), centred and hidden at first. animationQueue
     * starts only after they are in place.
     */
    @Override
    public void onSharpyStarted() {
        setBusy(false);
        animationQueue = new AnimationQueue();
        cropContainer = new FrameLayout(this);
        cropContainer.setVisibility(View.GONE);
        compareView = new CompareSeekView(this, true);
        compareView.setSeekbarThumb(ResourceDrawables.getDrawable(this, DrawableIds.seekbarThumb));
        compareView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ClickTracker.attach(compareView);
        loadingViews = new HashMap<>();

        isActive = MediaUtils.isActive();

        Rect photoRect = getImageRect(photoView.getImageMatrix());
        Rect viewRect = RectUtils.toViewRect(photoRect, photoView, rootLayout);
        final int size = viewRect.width() / 2;

        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                imageLoader = new CircularProgress(SinglePhotoActivity.this);
                imageLoader.setIndeterminate(false);
                imageLoader.setIndicatorColor(StyleGuide.COLOR.SHARPY);
                imageLoader.setIndicatorSize(size);
                imageLoader.setTrackThickness((int) getResources().getDimension(DimenIds.progressTrackThickness));
                imageLoader.setMax(1000);

                // contentFrame is emptied first so earlier overlays don't stack; cropContainer is
                // added first and so sits beneath the others.
                contentFrame.removeAllViews();
                contentFrame.addView(cropContainer);
                contentFrame.setVisibility(View.VISIBLE);
                contentFrame.animate().alpha(1);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);

                params.gravity = Gravity.CENTER;
                contentFrame.addView(compareView, params);
                compareView.setVisibility(View.GONE);

                contentFrame.addView(imageLoader, params);
                imageLoader.setVisibility(View.GONE);

                animationQueue.start();
            }
        });

    }

    protected void startBeforeAfter() {
    }

    /**
     * Posts the handling of a finished item to the UI thread. When active, the item's ImageView is
     * queued to fly to the centre of contentFrame with an overshoot; when the animation starts the
     * result is shown and the compare view is set, and when it ends the compare view and loader
     * are revealed. An unknown key is ignored.
     */
    @Override
    public void onSharpyItemReady(SharpyItem item, Bitmap bitmap) {
        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    final ImageView view = (ImageView) loadingViews.get(item.getKey());
                    if (view == null)
                        return;
                    // The offset moves the view to the centre. For example, a 1080 px frame and a
                    // 200 px view at x = 40 give (1080 - 200) / 2 - 40 = 400.
                    final float targetX = (contentFrame.getWidth() - view.getWidth()) / 2.0f - view.getX();
                    final float targetY = (contentFrame.getHeight() - view.getHeight()) / 2.0f - view.getY();

                    Rect photoRect = getImageRect(photoView.getImageMatrix());
                    Rect viewRect = RectUtils.toViewRect(photoRect, photoView, rootLayout);
                    // Integer halving happens before the float cast, so a width of 1001 gives 500;
                    // 500 / 200 px = a scale of 2.5.
                    final float scale = (float) (viewRect.width() / 2) / view.getWidth();
                    PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("scaleX", scale);
                    PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("translationX", targetX);
                    PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("scaleY", scale);
                    PropertyValuesHolder holder4 = PropertyValuesHolder.ofFloat("translationY", targetY);
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holder1, holder2, holder3, holder4);
                    animator.setDuration(600);
                    animator.setInterpolator(new OvershootInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            compareView.setVisibility(View.VISIBLE);
                            imageLoader.setVisibility(View.VISIBLE);
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            cropContainer.setVisibility(View.VISIBLE);
                            cropContainer.setAlpha(0);
                            cropContainer.animate().alpha(1);
                            imageLoader.setProgress(0);
                            for (View v : loadingViews.values())
                                v.setVisibility(View.GONE);

                            view.setImageBitmap(bitmap);
                            view.setVisibility(View.VISIBLE);

                            compareView.setImage1Bitmap(bitmap);
                            compareView.reset();
                            view.bringToFront();
                            compareView.bringToFront();
                            imageLoader.bringToFront();
                        }
                    });
                    // The animator is handed to the queue rather than started here.
                    animationQueue.add(animator);

                }
                else {
                    final CircularProgress progress = (CircularProgress) loadingViews.get(item.getKey());
                    // Progress jumps to full, then animates back to zero while the result bitmap
                    // is shown as the background. An unknown key is ignored.
                    if (progress == null)
                        return;
                    progress.setProgress(1000);
                    progress.setProgressAnimated(0, true);

                    progress.setBackground(new BitmapDrawable(getResources(), bitmap));
                    progress.bringToFront();
                }
            }
        });

    }

    /**
     * Reloads an item whose path did not change by sending the same path as both the old and new
     * path.
     */
    public void reloadQuad(String newItemPath, int pos) {
        broadcastReloadQuad(newItemPath, pos, newItemPath);
    }

    /**
     * Sends the reloadQuad action with the old path, new path and index as extras.
     */
    public void broadcastReloadQuad(String oldItem, int pos, String newItem) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.dordanor.baseAlbumController.reloadQuad");
        localIntent.putExtra("oldExtractedPath", oldItem);
        localIntent.putExtra("newExtractedPath", newItem);
        localIntent.putExtra("extractedIndex", pos);
        LocalBroadcasts.getInstance(this).sendBroadcast(localIntent);
    }

}
