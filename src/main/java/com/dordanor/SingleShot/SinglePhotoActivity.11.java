/*
 * Full-screen photo viewer that pages through a list of photos, deletes the shown photo with a
 * transition to its neighbour, slides a details panel up from the bottom, and animates processed
 * bitmaps into their thumbnails. Callbacks from the pager, place picker, overlay and action sheet
 * all work on shared state: currentPhoto, photoList, photoPaths, currentIndex and photoBitmap. The
 * interactive and isAnimating flags block input while transitions run: they are set when an
 * animation starts and restored when it ends. Changes are written through Photo.saveList, keyed by
 * a photo path. The inner gesture listener turns taps and drags into view-mode changes or touch
 * handling.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import analytics.Analytics;

import animation.MatrixEvaluator;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.CompareView;
import com.dordanor.Views.StyleGuide;

import editing.Overlay;

import events.ChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import library.Photo;

import places.PlaceInfo;

import progress.LoadingView;

import res.DimenIds;
import res.Ids;

import util.AnimationQueue;
import util.DateFormatter2;
import util.IconLoader;
import util.ListenerHost;

@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity
        implements PhotoPager.PagerListener, PlacePickerFragment.PlacePickerListener, ChangeListener, ActionSheet.Listener, Overlay.Listener, ListenerHost.Listener {

    /**
     * Holds a photo list, an index into it and the photo at that index.
     */
    private static class PhotoSelection
    {
        PhotoSelection(ArrayList<Photo> photos, int current)
        {
            photos_ = photos;
            current_ = current;
            // The photo is looked up in the constructor, so current must be a valid index into
            // photos; an out-of-range index throws here.
            photo_ = photos_.get(current_);
        }

        ArrayList<Photo> photos_;
        int current_;
        Photo photo_;
    }

    /**
     * Display states passed to setViewMode; onStop saves the list only in EDIT, and a finished
     * deletion returns to NORMAL.
     */
    public enum ViewMode
    {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS
    }

    enum GestureKind
    {
        UNDETERMINED,
        DETAILS,
        LEFTRIGHT,
        CLOSE,
        PANPINCH
    }

    protected SinglePhotoRootLayout rootLayout;

    protected FrameLayout contentFrame;

    protected ImageView photoView;

    protected Guideline bottomGuideline;

    private LinearLayout bottomBar2;

    private FrameLayout cropContainer;

    private int buttonMargin;

    private Bitmap nextBitmap;

    private ImageView backImage;

    private View closeOverlay;

    private LoadingView imageLoader;

    /**
     * Cleared to null by GestureHandler on every touch down.
     */
    private RectF cropRect;

    public ViewMode viewMode;

    private ControlsView colorAdjustView;

    /**
     * Set once a sharpened bitmap has been applied to the current photo.
     */
    private boolean editPending;

    private ConstraintLayout controlsLayout;

    EditText titleEdit;

    View topBar;

    private CompareView compareView;

    /**
     * Queue of pending animations; onSharpyApplied waits for it to go idle and then sets it to
     * null, so later sharpen results swap at once.
     */
    private AnimationQueue animationQueue;

    /**
     * Views keyed by photo path; each entry is removed when the processed bitmap for that path
     * arrives.
     */
    private HashMap<String, View> loadingViews;

    PhotoPager photoPager;

    TextView counterText;

    /**
     * The path of its first entry is the key under which onStop saves the list, so it must not be
     * empty in edit mode.
     */
    private ArrayList<Photo> originalItems;

    ExecutorService executor;

    Matrix imageMatrix;

    /**
     * Index into photoPaths of the photo on screen; the delete transition moves it back by one
     * when it steps to the previous photo.
     */
    int currentIndex;

    /**
     * False while a transition or the details panel owns the screen; setBusy writes it directly.
     */
    protected boolean interactive;

    boolean isAnimating;

    public Photo currentPhoto;

    public ArrayList<Photo> photoList;

    /**
     * Its bottom edge sets how far the deleted photo slides up.
     */
    RectF photoBounds;

    private final boolean hasDetails;

    public PhotoDetailsView detailsFragment;

    ShapeableImageView rightThumb;

    ShapeableImageView avatarImage;

    View dimView;

    /**
     * Holds photoBitmap as it was before the sharpened bitmap replaced it.
     */
    Bitmap editedBitmap;

    boolean isDragging;

    ArrayList<String> photoPaths;

    private ImageView centerIndicator;

    Bitmap photoBitmap;

    private boolean isActive;

    private View overlayView;

    /**
     * Reset to zero by GestureHandler on each touch down.
     */
    private int moveCount;

    /**
     * The final point, rect and matrix fields are reused across touch events instead of being
     * allocated per event.
     */
    private final PointF touchPoint = new PointF();

    private final RectF tempRect = new RectF();

    private final PointF touchStart;

    private final PointF pinchCenter;

    private final PointF lastPanPoint;

    private final Matrix touchMatrix;

    /**
     * Update listener shared by matrix animators on photoView; onPhotoClosed attaches it to the
     * closing animation.
     */
    private final ValueAnimator.AnimatorUpdateListener matrixUpdateListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops the executor from taking new tasks but lets tasks already submitted
        // finish.
        executor.shutdown();
    }

    @Override
    protected void onResume() {
        // Input is enabled again each time the activity returns to the foreground, clearing any
        // block left by an animation that did not finish.
        interactive = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The loader restarts each time the activity becomes visible.
        startImageLoader();
    }

    @Override
    protected void onStop() {
        // persist the edited list when leaving edit mode
        if (viewMode == ViewMode.EDIT) {
            Photo.saveList(
                    originalItems.get(0).getPath(),
                    originalItems);
        }
        executor.shutdown();
        super.onStop();
    }

    @Override
    public void setBusy(boolean enabled) {
        // Passing true enables input; the sharpen flow calls setBusy(true) once its fade-out ends.
        interactive = enabled;
    }

    @Override
    public void onPlaceChanged(PlaceInfo place) {
        // A null place removes the Place entry; otherwise the place is stored under that key and
        // an analytics event is logged.
        if (place == null) {
            currentPhoto.getMetadata().remove("Place");
        } else {
            Analytics.logEvent("METADATA_PHOTO_TAG_PLACE");
            currentPhoto.getMetadata().put("Place", place);
        }
        // The whole photoList is saved under the current photo's path before the screen is
        // refreshed.
        Photo.saveList(
                currentPhoto.getPath(),
                photoList);
        // runOnUiThread runs the refresh immediately when already on the main thread and otherwise
        // posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSubtitle();
                photoPager.showPhoto(currentPhoto, photoBitmap);
            }
        });
    }

    @Override
    public void onSharpyApplied(Bitmap bitmap) {
        // The photo's state is set to 1 and the current bitmap is kept in editedBitmap before
        // swapBitmap installs the sharpened one.
        currentPhoto.setState(1);
        editPending = true;
        editedBitmap = photoBitmap;
        Analytics.logEvent("PHOTO_SHARPY_ON");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Dropping the queue makes any later sharpen result skip the idle wait in the post
                // below.
                animationQueue = null;

                swapBitmap(bitmap);

                updateSharpyButton();

                // The content frame fades out first; it is hidden, emptied and input is re-enabled
                // only in the end action, so its children stay visible during the fade.
                contentFrame.animate()
                        .alpha(0f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                contentFrame.setVisibility(View.GONE);
                                contentFrame.removeAllViews();
                                setBusy(true);
                            }
                        });
            }
        };
        // wait for queued animations to finish before swapping the bitmap
        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                // The check runs in a posted task, so it sees the queue as it is on the next
                // main-loop pass.
                if (animationQueue != null) {
                    animationQueue.runWhenIdle(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Replaces any previous overlay; passing null only removes the current one.
     */
    public void setOverlayView(View view) {
        View previous = overlayView;
        if (previous != null) {
            rootLayout.removeView(previous);
        }
        overlayView = view;
        if (view != null) {
            // A width and height of -1 are MATCH_PARENT, so the overlay covers the whole root
            // layout.
            rootLayout.addView(view, new ConstraintLayout.LayoutParams(-1, -1));
        }
    }

    @Override
    public void onPhotoClosed() {
        // The pager is hidden and the bottom bar shown before the photo itself animates.
        photoPager.setVisibility(View.INVISIBLE);
        bottomBar2.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.INVISIBLE);
        // With a single target value, the animator reads photoView's current image matrix as the
        // start and animates towards imageMatrix.
        ObjectAnimator oa = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), imageMatrix);
        oa.addUpdateListener(matrixUpdateListener);

        oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The pager fades out as the matrix animation advances: at fraction 0.4 its alpha
                // is 0.6.
                photoPager.setAlpha(1 - animation.getAnimatedFraction());
            }
        });
        oa.setDuration(333L);
        oa.setInterpolator(new LinearInterpolator());

        // With only one photo there is no neighbour to show, so the photo is deleted, the matrix
        // animation plays and the activity finishes when it ends.
        if (photoPaths.size() == 1) {
            deleteCurrentPhoto();
            oa.start();
            oa.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finish();
                }
            });
            return;
        }

        // move to the previous photo when the last one is removed, otherwise to the next
        int direction = (currentIndex + 1 == photoPaths.size()) ? -1 : 1;
        // Example: with 5 paths and currentIndex 4, direction is -1 and the neighbour is index 3;
        // with currentIndex 2, direction is 1 and the neighbour is also index 3.
        String path = Photo.getImagePath(photoPaths.get(currentIndex + direction));
        File f = new File(path);
        // If the neighbour's image file is missing, the same delete-and-finish path as the
        // single-photo case is used.
        if (!f.exists()) {
            deleteCurrentPhoto();
            oa.start();
            oa.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finish();
                }
            });
            return;
        }

        // The neighbour is prepared before its fit matrix is computed from nextBitmap below.
        createNextPhoto(direction);

        PhotoSelection loc = findQuad(photoPaths.get(currentIndex + direction), false);
        // A null selection ends the method before any of the deletion animators has started.
        if (loc == null) return;

        boolean photoHasFrame = hasFrameStatus(loc.photo_);

        // The target matrix for the back image depends on whether the neighbour has a frame.
        Matrix targetMatrix = computeFitMatrix(
                nextBitmap,
                photoHasFrame);

        ObjectAnimator oa2 = ObjectAnimator.ofObject(
                backImage, "imageMatrix",
                new MatrixEvaluator(),
                targetMatrix);

        // The photo slides up by its bounds' bottom edge so it leaves through the top; a bottom of
        // 1600 gives translationY -1600.
        float translationHeight = -photoBounds.bottom;
        ObjectAnimator oa3 = ObjectAnimator.ofObject(
                photoView, "translationY",
                new FloatEvaluator(),
                translationHeight);
        oa3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Image alpha falls as the slide advances: at fraction 0.25, (0.75 × 255)
                // truncates to 191.
                int fraction = (int) ((1 - animation.getAnimatedFraction()) * 255);
                photoView.setImageAlpha(fraction);
            }
        });
        // The slide starts 100 ms into the second phase, after the back image has begun moving
        // towards its fit matrix.
        oa3.setStartDelay(100);
        oa3.setDuration(333L);
        oa3.setInterpolator(new LinearInterpolator());

        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(oa3, oa2);

        AnimatorSet set = new AnimatorSet();
        // The matrix animation runs first for 333 ms; then the slide and the back-image animation
        // run together.
        set.playSequentially(oa, set1);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Deletion happens only when the whole sequence ends; the translation and alpha on
                // photoView are then reset so the view can show the next photo.
                deleteCurrentPhoto();
                photoView.setTranslationY(0);
                photoView.setImageAlpha(255);
                nextBitmap = null;
                backImage.setImageBitmap(null);
                photoView.setImageBitmap(nextBitmap);
                photoPager.setAlpha(1f);
                // Only the backward step changes currentIndex and broadcasts the change; in the
                // forward case the same index is passed to findQuad, so the neighbour must sit at
                // that index once deleteCurrentPhoto has run.
                if (direction == -1) {
                    --currentIndex;
                    broadcastReloadGrid();
                    broadcastIndexUpdate();
                }
                findQuad(photoPaths.get(currentIndex), true);
                loadNewPhoto();
                setViewMode(ViewMode.NORMAL, false);
                // Input is re-enabled only after the new photo is loaded and the mode is reset.
                isAnimating = false;
                interactive = true;

            }
        });
        // The start listener is added before set.start(), since AnimatorSet may deliver
        // onAnimationStart inside start().
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
                interactive = false;
            }
        });
        set.start();
    }

    @Override
    public void expandDetails(int adapterIndex, boolean triggeredByScroll, int[] gridPos) {

        // Nothing happens while the details panel is already showing.
        if (detailsFragment != null && detailsFragment.getVisibility() == View.VISIBLE) return;

        boolean selected;
        PhotoItem details;
        boolean inPager;
        // An index outside the pager's items gives a new PhotoItem wrapping currentPhoto, marked
        // as not in the pager and not selected.
        if (adapterIndex >= 0 && adapterIndex < photoPager.items.size()) {
            details = photoPager.items.get(adapterIndex);
            selected = details.isSelected();
            inPager = true;
        } else {
            details = new PhotoItem(null, null, null, currentPhoto);
            inPager = false;
            selected = false;
        }

        photoPager.locked = false;
        titleEdit.setEnabled(false);
        counterText.setEnabled(false);
        AutoTransition transition = new AutoTransition();
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        transition.setDuration(300);
        // The dim view stays invisible until the posted transition below makes it visible.
        dimView.setVisibility(View.INVISIBLE);
        dimView.setElevation(1f);

        int size = (int) getResources().getDimension(DimenIds.avatarSmallSize);
        ConstraintLayout.LayoutParams lp1 = new ConstraintLayout.LayoutParams(size, size);
        avatarImage.setVisibility(View.VISIBLE);
        avatarImage.setElevation(2);

        View placeholder = new View(this);
        int imgAlpha = 255;
        // For a tap, the avatar starts at the tapped grid position, so gridPos must then hold x
        // and y; for a scroll, gridPos is not read.
        if (!triggeredByScroll) {
            // start the avatar at the tapped grid position
            lp1.leftMargin = gridPos[0];
            lp1.topMargin = gridPos[1];
            lp1.leftToLeft = rootLayout.getId();
            lp1.topToTop = rootLayout.getId();
            avatarImage.setLayoutParams(lp1);

            if (inPager && details.hasBitmap()) {
                avatarImage.setImageBitmap(details.getBitmap());
            } else {
                avatarImage.setImageDrawable(IconLoader.getIcon("elements/avatar", StyleGuide.COLOR.TEXT_SECONDARY));
            }
            if (!selected) {
                // An unselected item's avatar starts at alpha 102 of 255, about 40%, and fades to
                // full in the posted transition.
                imgAlpha = 102;
            }
            avatarImage.setImageAlpha(imgAlpha);
            avatarImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // A light placeholder view is laid over the tapped grid cell for as long as the panel
            // is open.
            size = (int) getResources().getDimension(DimenIds.placeholderSize);
            ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(size, size);
            lp2.leftToLeft = rootLayout.getId();
            lp2.topToTop = rootLayout.getId();
            lp2.leftMargin = gridPos[0];
            lp2.topMargin = gridPos[1];
            placeholder.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            rootLayout.addView(placeholder, lp2);
        }

        // rightThumb's current layout params are kept so the close listener can restore them.
        ConstraintLayout.LayoutParams lp3 = (ConstraintLayout.LayoutParams) rightThumb.getLayoutParams();
        rightThumb.setVisibility(View.VISIBLE);
        rightThumb.setElevation(2);

        detailsFragment = new PhotoDetailsView(this, details, triggeredByScroll, DateFormatter2.formatDate(currentPhoto), photoPager);

        int gap = (int) getResources().getDimension(DimenIds.detailsTopMargin);
        int TOP_TO_DETAILS = gap;

        int iconSize = (int) getResources().getDimension(DimenIds.avatarSize);
        // Example: a root height of 2000, a top margin of 100 and an avatar size of 80 give a
        // panel height of 2000 − 100 − 40 = 1860.
        int y = (int) (rootLayout.getHeight() - TOP_TO_DETAILS - iconSize / 2.0F);
        // the details view starts just below the bottom edge and slides up
        ConstraintLayout.LayoutParams lp4 = new ConstraintLayout.LayoutParams(0, y);
        lp4.leftToLeft = rootLayout.getId();
        lp4.rightToRight = rootLayout.getId();
        lp4.topToBottom = rootLayout.getId();
        lp4.leftMargin = buttonMargin;
        lp4.rightMargin = buttonMargin;
        // The panel is inserted at rightThumb's child index, which puts it before rightThumb in
        // drawing order.
        int index = rootLayout.indexOfChild(rightThumb);
        rootLayout.addView(detailsFragment, index, lp4);
        detailsFragment.setElevation(2);

        ConstraintLayout.LayoutParams lp5 = new ConstraintLayout.LayoutParams(iconSize, iconSize);
        // For a scroll, the avatar starts centred just below the root's bottom edge, on white,
        // with the default icon.
        if (triggeredByScroll) {
            lp5.leftToLeft = rootLayout.getId();
            lp5.rightToRight = rootLayout.getId();
            lp5.topToBottom = rootLayout.getId();
            avatarImage.setLayoutParams(lp5);
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatarImage.setBackgroundColor(Color.WHITE);
            avatarImage.setImageDrawable(IconLoader.getIcon("elements/avatar", StyleGuide.COLOR.TEXT_SECONDARY));
        }

        // Posting lets the starting positions be laid out first, so beginDelayedTransition
        // animates from them to the targets set inside this task.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                // The avatar fades to full alpha over 300 ms, the same duration as the layout
                // transition.
                ObjectAnimator.ofObject(avatarImage, "imageAlpha", new IntEvaluator(), 255).setDuration(300).start();
                TransitionManager.beginDelayedTransition(rootLayout, transition);
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(iconSize, iconSize);
                lp.leftToLeft = rootLayout.getId();
                lp.rightToRight = rootLayout.getId();
                lp.topToTop = rootLayout.getId();
                lp.topMargin = TOP_TO_DETAILS;
                avatarImage.setLayoutParams(lp);

                int RIGHT_THUMB_PIXELS = (int) getResources().getDimension(DimenIds.avatarRingSize);
                lp = new ConstraintLayout.LayoutParams(RIGHT_THUMB_PIXELS, RIGHT_THUMB_PIXELS);
                lp.leftToLeft = avatarImage.getId();
                lp.rightToRight = avatarImage.getId();
                lp.topToTop = avatarImage.getId();
                lp.bottomToBottom = avatarImage.getId();
                rightThumb.setLayoutParams(lp);

                // Anchored to the bottom with height y, the panel's top lands at the root height
                // minus y; with the example numbers that is 140, which is the top margin plus half
                // the avatar, so the panel begins at the avatar's middle.
                ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(0, y);
                lp2.bottomToBottom = rootLayout.getId();
                lp2.leftToLeft = rootLayout.getId();
                lp2.rightToRight = rootLayout.getId();
                lp2.leftMargin = buttonMargin;
                lp2.rightMargin = buttonMargin;
                detailsFragment.setLayoutParams(lp2);

                dimView.setVisibility(View.VISIBLE);
                // Input stays blocked while the panel is open.
                interactive = false;
            }
        });

        ImageView thumb = detailsFragment.findViewById(Ids.closeButton);
        // The close listener receives every starting layout param, the placeholder and the initial
        // alpha so it can reverse the expansion.
        thumb.setOnClickListener(new ToggleLayoutClickListener(this, 300, triggeredByScroll, placeholder, selected, imgAlpha, lp1, lp5, lp3, lp4));

    }

    @Override
    public void animateFlightToThumbnail(PhotoItem item, Bitmap bitmap) {

        // The work is posted to contentFrame so it runs on the main thread.
        contentFrame.post(new Runnable() {
            @Override
            public void run() {

                if (isActive) {

                    // The main loader is driven to 1000 before the loading view is looked up, so
                    // this happens even when no loading view is registered for the path.
                    imageLoader.animateTo(1000, true);

                    final ImageView view = (ImageView) loadingViews.remove(item.getPath());

                    // A path with no registered loading view ends here, and nothing is queued for
                    // it.
                    if (view == null) return;

                    // animate in the new image

                    compareView.setImage2Bitmap(bitmap);
                    // The compare view reveals the new bitmap; when the reveal starts, the loader
                    // is hidden and the crop container fades out, and when it ends the bitmap
                    // moves into the thumb view and the compare view is hidden.
                    ObjectAnimator finiteAnimation = compareView.getFiniteAnimation();
                    finiteAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // replace image in thumb view

                            view.setImageBitmap(bitmap);
                            compareView.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            imageLoader.setVisibility(View.GONE);
                            cropContainer.animate().alpha(0f).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    cropContainer.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                    animationQueue.add(finiteAnimation);

                    // With a single value per property, scale and translation animate from their
                    // current values to the given ones over 600 ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                            view,
                            PropertyValuesHolder.ofFloat("scaleX", 1),
                            PropertyValuesHolder.ofFloat("translationX", 1),
                            PropertyValuesHolder.ofFloat("scaleY", 1),
                            PropertyValuesHolder.ofFloat("translationY", 1));
                    objectAnimator.setDuration(600L);

                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                            super.onAnimationStart(animation);

                            // When this animation starts, every loading view still waiting for a
                            // result is shown again along with the finished thumb.
                            for (final View loadingView : loadingViews.values()) {
                                loadingView.setVisibility(View.VISIBLE);
                            }

                            view.setVisibility(View.VISIBLE);

                        }
                    });

                    // Both animators go through the queue, so they play in the order they were
                    // added and after any earlier queued work.
                    animationQueue.add(objectAnimator);

                } else {

                    // In this branch every entry must be a LoadingView; its progress is driven to
                    // 1000 and brought back to 0 after 200 ms.
                    final LoadingView loadingView = (LoadingView) loadingViews.remove(item.getPath());
                    loadingView.animateTo(1000, true);
                    loadingView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.animateTo(0, true);
                        }
                    }, 200);

                }

            }
        });
    }

    /**
     * Holds three strings: a first value, a hint text and an icon name.
     */
    static class Hint {

        String first;
        String hintText;
        String hintIcon;

        public Hint(String str, String text, String icon) {
            first = str;
            hintText = text;
            hintIcon = icon;
        }

    }

    class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // onDown must return true, or GestureDetector delivers no scroll or tap events for the
            // rest of the gesture.
            cropRect = null;
            moveCount = 0;
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Long press and single tap both call refreshViewMode.
            refreshViewMode();
        }

        @Override
        public boolean onScroll(MotionEvent startEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
            isDragging = true;
            // Only the current event is passed on; the scroll distances are not used.
            handleTouch(currentEvent);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            refreshViewMode();
            return true;
        }
    }

}
