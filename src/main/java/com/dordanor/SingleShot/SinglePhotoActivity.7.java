/*
 * Shows one photo full screen and moves it between viewing modes by animating the ImageView's
 * image matrix. Touch moves become an affine matrix that maps an image-space rectangle under the
 * fingers onto a screen rectangle, and the current gesture state decides whether a drag swipes to
 * another photo, pulls the photo away to close, or drags the details panel. transitionViewMode
 * gathers the matrix, fade and layout animators into one AnimatorSet and clears interactive while
 * it runs. animateExit shrinks the photo into a frame and then finishes the activity. The scratch
 * arrays matrixValues, srcPoints and dstPoints are overwritten by several methods, so their
 * contents only mean something inside the call that filled them.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import animation.MatrixEvaluator;

import helpers.ClickTracker;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Details.DetailsView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import analytics.Analytics;
import editor.EditSession;
import listeners.PhotoActionListener;
import model.PhotoItem;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import utils.ImageLoader;
import utils.MatrixUtils;
import utils.RectUtils;

@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity
        implements PhotoPager.PagerListener,
        DetailsView.PlacePickerListener,
        PhotoActionListener,
        PhotoControls.Listener,
        EditSession.Listener,
        ImageLoader.Callback {
    /**
     * Display modes of the viewer: NORMAL and DETAILS use the light background and EDIT and
     * NOCONTROLS the dark one (see updateBackgroundColor), and only NORMAL accepts the toolbar
     * button handlers.
     */
    public enum ViewMode {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS
    }
    /**
     * What the current touch drag is taken to be; handleTouchMove reads it to choose between
     * swiping (LEFTRIGHT), pull-to-close (CLOSE) and dragging the details panel (DETAILS), and for
     * any other state it only pans and scales.
     */
    enum GestureState {
        UNDETERMINED,
        DETAILS,
        LEFTRIGHT,
        CLOSE,
        PANPINCH
    }

    /**
     * Builds a matrix that scales the bitmap to cover clipRect3's frame, centred on it, and
     * animates the image matrix toward it while fading the background to transparent, all over 333
     * ms. For a 400x300 bitmap and a 100-wide frame centred at (50,50), the ratio is 1.333 and the
     * landscape branch gives a target of about (-16.7, 0, 116.7, 100), so the short side equals
     * the frame width. For a 300x400 bitmap the portrait branch gives a height of 100 / 0.75 =
     * 133.
     */
    private void animateExit() {
        interactive = false;
        Rect clipRect = RectUtils.getViewRect(clipRect3, photoView);
        RectF rect = new RectF();
        Matrix srcMatrix = new Matrix(photoView.getImageMatrix());
        matrixValues[0] = 0;
        matrixValues[1] = 0;
        matrixValues[2] = photoBitmap.getWidth();
        matrixValues[3] = photoBitmap.getHeight();
        // Maps the bitmap's top-left and bottom-right corners through the current matrix to find
        // where the photo sits on screen now.
        srcMatrix.mapPoints(matrixValues);
        rect.set(matrixValues[0], matrixValues[1], matrixValues[2], matrixValues[3]);
        Rect originalClipRect = new Rect();
        rect.roundOut(originalClipRect);
        float ratio = ((float)photoBitmap.getWidth()) / photoBitmap.getHeight();
        float wdth = clipRect.width();
        RectF rect2 = new RectF();
        if (photoBitmap.getWidth() > photoBitmap.getHeight())
            rect2.set(clipRect.centerX() - ratio * wdth / 2, clipRect.centerY() - wdth / 2, clipRect.centerX() + ratio * wdth / 2, clipRect.centerY() + wdth / 2);
        else
            rect2.set(clipRect.centerX() - wdth / 2, clipRect.centerY() - wdth / ratio / 2, clipRect.centerX() + wdth / 2, clipRect.centerY() + wdth / ratio / 2);

        setBitmapCorners(srcPoints, photoBitmap);
        dstPoints[0] = rect2.left;
        dstPoints[1] = rect2.top;
        dstPoints[2] = rect2.right;
        dstPoints[3] = rect2.top;
        dstPoints[4] = rect2.right;
        dstPoints[5] = rect2.bottom;
        Matrix dstMatrix = new Matrix();
        // Three point pairs (top-left, top-right and bottom-right of the target) give
        // setPolyToPoly an affine map: scale and translation, with no perspective.
        dstMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);
        AnimatorSet set = new AnimatorSet();
        ValueAnimator anim = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), dstMatrix);
        Matrix mat = new Matrix();
        RectF currentRect = new RectF();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                mat.set((Matrix)animation.getAnimatedValue());
                float progress = animation.getAnimatedFraction();

                matrixValues[0] = 0;
                matrixValues[1] = 0;
                matrixValues[2] = photoBitmap.getWidth();
                matrixValues[3] = photoBitmap.getHeight();
                mat.mapPoints(matrixValues);

                currentRect.set(matrixValues[0], matrixValues[1], matrixValues[2], matrixValues[3]);
                // roundOut resets the clip to the photo's full on-screen bounds before each inset,
                // so the shrink is computed fresh on every frame instead of building up.
                currentRect.roundOut(originalClipRect);
                // Half the size gap between the photo and the frame; for example, a 500-wide photo
                // and a 100-wide frame give 200, so at progress 0.5 each side is inset by 100.
                float wdifference = Math.abs(currentRect.width() - clipRect.width()) / 2;
                float hdifference = Math.abs(currentRect.height() - clipRect.height()) / 2;

                // Shrink the clip toward the target frame as the animation progresses
                originalClipRect.set(originalClipRect.left + (int)(wdifference * progress), originalClipRect.top + (int)(hdifference * progress), originalClipRect.right - (int)(wdifference * progress), originalClipRect.bottom - (int)(hdifference * progress));

                photoView.setClipBounds(originalClipRect);
            }
        });

        // The chrome is hidden before the animation starts, so only the photo and the fading
        // background move.
        bottomBar2.setVisibility(View.GONE);
        backPhotoImage.setVisibility(View.GONE);
        titleEdit.setVisibility(View.GONE);
        counterText.setVisibility(View.GONE);
        if (badgeView != null)
            badgeView.setVisibility(View.GONE);
        detailsGroup2.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);
        arrowButton.setVisibility(View.GONE);

        int colorTransparent = Color.argb(0, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
        ValueAnimator anim2 = ObjectAnimator.ofObject(rootLayout, "backgroundColor", new ArgbEvaluator(), backgroundColor, colorTransparent);

        set.playTogether(anim, anim2);
        set.setDuration(333);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // overridePendingTransition(0, 0) after finish suppresses the platform's window
                // animation, so this custom shrink is the only exit effect seen.
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // Set before start so other code reading isAnimating2 sees the exit as running. This
        // method never clears it, because the activity finishes at the end.
        isAnimating2 = true;
        set.start();
    }

    boolean backPhotoMode;

    protected SinglePhotoRootLayout rootLayout;
    private ImageView backImage;
    ImageView backPhotoImage;
    protected ImageView photoView;
    private ShapeableImageView arrowButton;
    private ImageView centerIndicator;
    private ImageView colorizeButton;
    private ImageView badgeView;
    private Barrier barrier;
    EditText titleEdit;
    private Label titleLabel2;

    private LinearLayout bottomBar2;

    private Group editGroup;
    private Group detailsGroup;
    private Group detailsGroup2;

    private ConstraintLayout controlsLayout;
    TextView counterText;

    public float scale;

    Bitmap photoBitmap;
    Bitmap fullResBitmap;
    public ArrayList<PhotoItem> photoItems;
    RectF photoBounds;
    Bitmap editedBitmap;
    public ViewMode viewMode;
    Matrix imageMatrix;
    PhotoPager photoPager;

    protected boolean interactive;
    private boolean busy;

    /**
     * The background colour currently applied to rootLayout. The close gesture changes its alpha
     * and updateBackgroundColor animates it toward a mode's colour.
     */
    private int backgroundColor;
    protected static final int backgroundColor2 = StyleGuide.COLOR.BACKGROUND_LIGHT;
    private static final int backgroundDarkColor = StyleGuide.COLOR.BACKGROUND_DARK;
    boolean isAnimating2;
    GestureState gestureState;
    float baseScale;
    private Matrix baseMatrix;
    /**
     * Sign of the last horizontal swipe step. The int default of 0 matches neither -1 nor 1, so
     * the first LEFTRIGHT move always calls createNextPhoto.
     */
    private int lastDirection;

    private final PointF lastTouch = new PointF();

    private final Matrix drawMatrix = new Matrix();
    private final Rect clipRect3 = new Rect();

    private int detailsTopMargin;
    private final Matrix detailsMatrix = new Matrix();

    private final PointF midPoint;
    /**
     * Scratch buffer of four floats (two x,y points) reused for mapPoints calls.
     */
    private final float[] matrixValues;

    private final float[] srcPoints;
    private final float[] dstPoints;
    /**
     * Image-space rectangle under the fingers, captured on the first move of a gesture. When it is
     * null, the next handleTouchMove call treats the move as the start of a gesture.
     */
    private RectF cropRect;
    private final PointF centerPoint;
    private final Matrix startImageMatrix;

    private Timer hideTimer;

    /**
     * Update listener attached to the details matrix animation in transitionViewMode.
     */
    private final ValueAnimator.AnimatorUpdateListener matrixUpdateListener;

    /**
     * Runs in two phases. The first call (cropRect null) maps both touches into bitmap coordinates
     * through the inverted image matrix and stores a rectangle centred between them. The rectangle
     * is as wide as the larger touch span and has the bitmap's aspect ratio. For example,
     * image-space touches (100,100) and (300,200) on a 400x300 bitmap give size 200, height 150
     * and the rectangle (100,75,300,225). Each later call maps that stored rectangle onto a
     * rectangle of the same shape around the current touches, so the part of the photo that was
     * under the fingers follows them. Both PointF arguments are modified.
     */
    private void handleTouchMove(PointF firstTouch, PointF secondTouch) {
        float imageWidth = photoBitmap.getWidth();
        float imageHeight = photoBitmap.getHeight();
        midPoint.set(firstTouch);

        // First move of a gesture: remember the start and the image-space rect under the fingers
        if (cropRect == null) {
            lastTouch.set(firstTouch);
            photoView.getImageMatrix().invert(drawMatrix);
            matrixValues[0] = firstTouch.x;
            matrixValues[1] = firstTouch.y;
            matrixValues[2] = secondTouch.x;
            matrixValues[3] = secondTouch.y;
            drawMatrix.mapPoints(matrixValues);
            firstTouch.set(matrixValues[0], matrixValues[1]);
            secondTouch.set(matrixValues[2], matrixValues[3]);
            centerPoint.set((firstTouch.x + secondTouch.x) / 2,
                    (firstTouch.y + secondTouch.y) / 2);
            float size = Math.max(Math.abs(secondTouch.x - firstTouch.x), Math.abs(secondTouch.y - firstTouch.y));
            cropRect = new RectF(centerPoint.x - size / 2.0f, centerPoint.y - (imageHeight*size/imageWidth) / 2.0f,
                    centerPoint.x + size / 2.0f, centerPoint.y + (imageHeight*size/imageWidth) / 2.0f);
            startImageMatrix.set(photoView.getImageMatrix());
            return;
        }

        Matrix imageMatrix;
        float deltaX = secondTouch.x - firstTouch.x;
        float deltaY = secondTouch.y - firstTouch.y;
        if (gestureState == GestureState.LEFTRIGHT) {
            // Horizontal swipe: the vertical position is pinned to the gesture start, so the photo
            // moves only sideways. A finger moving right (lastTouch.x < firstTouch.x) counts as
            // direction -1.
            firstTouch.y = lastTouch.y;
            secondTouch.x = firstTouch.x + deltaX;
            secondTouch.y = firstTouch.y + deltaY;
            int currentDirection = lastTouch.x < firstTouch.x ? -1 : 1;
            // The neighbouring photo is prepared only when the swipe direction flips, not on every
            // move.
            if (currentDirection != lastDirection)
                createNextPhoto(currentDirection);
            lastDirection = currentDirection;
            imageMatrix = new Matrix(baseMatrix);
            MatrixUtils.translateX(imageMatrix, firstTouch.x - lastTouch.x);
            backImage.setImageMatrix(imageMatrix);
        } else if (gestureState == GestureState.CLOSE) {
            // Drag distance shrinks the photo and the background alpha together. With lastTouch.y
            // 500, firstTouch.y 700 and a root height of 2000: |500 - 700 + 10| * 3 / 2000 =
            // 0.285, so the scale is 0.715 and the alpha is 182. The scale never drops below 0.3
            // (alpha 76).
            float scale = 1.0f - Math.abs(lastTouch.y - firstTouch.y+2*5)*3  / rootLayout.getHeight();
            if (scale < 0.3)
                scale = 0.3f;
            secondTouch.x = firstTouch.x + deltaX*scale;
            secondTouch.y = firstTouch.y + deltaY*scale;

            backgroundColor = Color.argb((int)(255*scale), Color.red(backgroundColor2), Color.green(backgroundColor2), Color.blue(backgroundColor2));
            rootLayout.setBackgroundColor(backgroundColor);
            bottomBar2.setVisibility(View.INVISIBLE);
            detailsGroup.setVisibility(View.INVISIBLE);
            if (titleLabel2 != null)
                titleLabel2.setVisibility(View.INVISIBLE);
        } else if (gestureState == GestureState.DETAILS) {
            float dy = firstTouch.y - lastTouch.y;
            ConstraintLayout.LayoutParams titleEditLayout = (ConstraintLayout.LayoutParams)titleEdit.getLayoutParams();
            // A detailsTopMargin of 0 means no baseline has been recorded yet, so the title's
            // current margin is taken as the reference for the drag.
            if (detailsTopMargin == 0)
                detailsTopMargin = titleEditLayout.topMargin;

            titleEditLayout.topMargin = (int)(detailsTopMargin + dy);
            titleEdit.setLayoutParams(titleEditLayout);

            // Details drag: x is pinned to the gesture start while the title moves by the vertical
            // distance, so the photo and the title move vertically together.
            firstTouch.x = lastTouch.x;
            secondTouch.x = firstTouch.x + deltaX;
            secondTouch.y = firstTouch.y + deltaY;

            photoPager.setVisibility(View.VISIBLE);
        }
        // The source is the stored image-space rectangle and the destination is a screen rectangle
        // of the same aspect ratio around the adjusted touches.
        setRectCornersF(srcPoints, cropRect);
        centerPoint.set(
                (firstTouch.x + secondTouch.x) / 2,
                (firstTouch.y + secondTouch.y) / 2);
        float size = Math.max(Math.abs(secondTouch.x - firstTouch.x), Math.abs(secondTouch.y - firstTouch.y));
        float left = centerPoint.x - size / 2.0f;
        float right = centerPoint.x + size / 2.0f;
        float top = centerPoint.y - (imageHeight * size/imageWidth) / 2.0f;
        float bottom = centerPoint.y + (imageHeight * size/imageWidth) / 2.0f;

        dstPoints[0] = left;
        dstPoints[1] = top;
        dstPoints[2] = right;
        dstPoints[3] = top;
        dstPoints[4] = right;
        dstPoints[5] = bottom;

        drawMatrix.setPolyToPoly(srcPoints, 0,
                dstPoints, 0, 3);

        photoView.setImageMatrix(drawMatrix);
    }
    // Blocks further button taps for a short moment
    private void startTapCooldown() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        final int doubleTapInterval = 500;
        busy = true;
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                busy = false;
            }
        }, doubleTapInterval);
    }
    /**
     * Each button handler below uses the same gate: the viewer must be interactive, not in the tap
     * cooldown and in NORMAL mode. Only then does it start a new cooldown and perform its action.
     */
    private void onCloseClick(View view) {
        if (!interactive || busy)
            return;
        if (viewMode != ViewMode.NORMAL)
            return;
        startTapCooldown();
        this.closeViewer();
    }

    private void onInfoClick3(View view) {
        if (!interactive || busy)
            return;
        if (viewMode != ViewMode.NORMAL)
            return;
        startTapCooldown();
        // The favourite toggle is placed at centerIndicator's on-screen centre, not at the tap
        // point.
        PointF center = ClickTracker.getViewCenter(centerIndicator);
        toggleFavoriteAt(center.x, center.y);
    }

    private void onEditClick3(View view) {
        if (!interactive || busy)
            return;
        if (viewMode != ViewMode.NORMAL)
            return;
        startTapCooldown();
        enterEditMode();
    }

    private void onDetailsClick(View view) {
        if (!interactive || busy)
            return;
        if (viewMode != ViewMode.NORMAL)
            return;
        startTapCooldown();
        finishWithFlip();
    }

    private void onShareClick(View view) {
        if (!interactive || busy)
            return;
        if (viewMode != ViewMode.NORMAL)
            return;
        startTapCooldown();
        showBottomMenu();
    }

    /**
     * Computes detailsMatrix, which keeps the photo's current on-screen size and horizontal
     * position and moves it vertically so it sits above the pager. measure(0, 0) asks for an
     * unspecified size, giving the pager's natural height. If the root has spare room, the pager
     * grows to fill it. With root 2000, scale 100, pager 800 and bottomHeight 600: 2000 > 1500, so
     * the pager becomes 1300 and top = 2000 - 100 - 1300 - 600 = 0.
     */
    private void layoutDetailsPanel() {
        photoPager.measure(0, 0);
        float imageHeight = photoPager.getMeasuredHeight();
        int rootHeight = rootLayout.getHeight();
        RectF imageRect = mapPhotoRect(photoView.getImageMatrix());
        // Distance from the photo's top edge down to the barrier's bottom, that is, the photo
        // together with whatever sits above the barrier.
        int bottomHeight = (int) Math.ceil(barrier.getBottom() - imageRect.top);
        if (rootHeight > scale + imageHeight + bottomHeight)
            imageHeight = rootHeight - bottomHeight - scale;

        photoPager.getLayoutParams().height = (int) imageHeight;
        float left = imageRect.left;
        float right = imageRect.right;
        float top = rootHeight - scale - imageHeight - bottomHeight;
        float bottom = (imageRect.bottom - imageRect.top) + top;

        setBitmapCorners(srcPoints, photoBitmap);
        dstPoints[0] = left;
        dstPoints[1] = top;
        dstPoints[2] = right;
        dstPoints[3] = top;
        dstPoints[4] = right;
        dstPoints[5] = bottom;
        detailsMatrix.setPolyToPoly(srcPoints, 0,
                dstPoints, 0, 3);
    }

    private void applyViewMode(ViewMode mode, boolean animate) {
        transitionViewMode(mode, animate, false);
    }

    /**
     * Animates the background over 200 ms from the current colour to the mode's colour.
     * backgroundColor is updated at once, so a repeated call while the fade runs finds it equal to
     * the target and starts nothing.
     */
    private void updateBackgroundColor() {
        if (viewMode == ViewMode.NORMAL || viewMode == ViewMode.DETAILS) {
            if (backgroundColor != backgroundColor2) {
                ValueAnimator anim = ObjectAnimator.ofObject(rootLayout, "backgroundColor", new ArgbEvaluator(), backgroundColor, backgroundColor2);
                anim.setDuration(200);
                anim.start();
                backgroundColor = backgroundColor2;
            }
        } else if (viewMode == ViewMode.EDIT || viewMode == ViewMode.NOCONTROLS) {
            if (backgroundColor != backgroundDarkColor) {
                ValueAnimator anim = ObjectAnimator.ofObject(rootLayout, "backgroundColor", new ArgbEvaluator(), backgroundColor, backgroundDarkColor);
                anim.setDuration(200);
                anim.start();
                backgroundColor = backgroundDarkColor;
            }
        }
    }

    private void reloadPhoto(boolean recreate) {
        loadPhotoAndRun(recreate, null);
    }

    /**
     * Clears any edited bitmap first. Without a full-resolution bitmap, it waits for one and then
     * calls exitPhotoView with the same arguments. Otherwise RecreateRunnable runs on a new
     * background thread and receives the completion callback.
     */
    final void loadPhotoAndRun(boolean recreate, Runnable completion) {
        editedBitmap = null;
        if (fullResBitmap == null) {
            waitForFullRes(() -> exitPhotoView(recreate, completion));
            return;
        }

        new Thread(new RecreateRunnable(this, recreate, completion)).start();
    }

    private void changeViewMode(ViewMode viewMode) {
        applyViewMode(viewMode, true);
    }

    /**
     * Records the new mode before building animations, so the checks below compare the new
     * this.viewMode with oldViewMode. When no animator is collected, it calls restoreNormalView at
     * once unless noAnim is set. Otherwise it does so when the set ends. The set clears
     * interactive while it plays.
     */
    private void transitionViewMode(ViewMode viewMode, boolean animate, boolean noAnim) {
        ViewMode oldViewMode = this.viewMode;

        this.viewMode = viewMode;

        ArrayList<ObjectAnimator> anims = new ArrayList<>();
        // Placeholder that the mode branches replace. If neither replaces it, it is never added to
        // anims or started.
        ObjectAnimator anim = new ObjectAnimator();

        if ((this.viewMode == ViewMode.EDIT || this.viewMode == ViewMode.NORMAL || this.viewMode == ViewMode.NOCONTROLS) && animate) {
            // Resets the photo to its fitted matrix and refreshes photoBounds and baseScale from
            // it. This runs only when animating into EDIT, NORMAL or NOCONTROLS.
            photoBounds = mapPhotoRect(imageMatrix = fitBitmapMatrix(photoBitmap));
            baseScale = MatrixUtils.getScale(imageMatrix);
            anim = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), imageMatrix);
            anims.add(anim);
        }

        // Leaving EDIT fades the title and the details group to 0, and their end listeners then
        // set them to GONE so they stop taking layout space.
        if (oldViewMode == ViewMode.EDIT && this.viewMode != ViewMode.EDIT) {
            ObjectAnimator anim1 = ObjectAnimator.ofObject(titleLabel2, "alpha", new FloatEvaluator(), 0);
            ObjectAnimator anim2 = ObjectAnimator.ofObject(detailsGroup, "alpha", new FloatEvaluator(), 0);
            anim2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    detailsGroup.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!backPhotoMode && colorizeButton != null) {
                        colorizeButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
            anim1.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    titleLabel2.setVisibility(View.GONE);
                }
            });
            anims.add(anim1);
            anims.add(anim2);
        } else if (this.viewMode == ViewMode.EDIT && oldViewMode != ViewMode.EDIT) {
            detailsGroup.setVisibility(View.VISIBLE);
            titleLabel2.setVisibility(View.VISIBLE);
            detailsGroup2.setVisibility(View.INVISIBLE);

            ObjectAnimator anim1 = ObjectAnimator.ofObject(detailsGroup, "alpha", new FloatEvaluator(), 0, 1);
            ObjectAnimator anim2 = ObjectAnimator.ofObject(titleLabel2, "alpha", new FloatEvaluator(), 0, 1);
            anims.add(anim1);
            anims.add(anim2);
        } else if (this.viewMode == ViewMode.EDIT) {
            detailsGroup.setVisibility(View.VISIBLE);
            titleLabel2.setVisibility(View.VISIBLE);
        }

        if (this.viewMode == ViewMode.NORMAL) {
            // A normal photo gets its story text, title, subtitle, controls and arrow back, while
            // backPhotoMode shows editGroup instead. The bottom bar returns in both cases.
            if (!backPhotoMode) {
                layoutStoryText(true);
                titleEdit.setVisibility(View.VISIBLE);
                updateSubtitle();
                updateControlsLayout();
                showArrowButton();
            } else if (editGroup != null)
                editGroup.setVisibility(View.VISIBLE);

            bottomBar2.setVisibility(View.VISIBLE);
        } else if (oldViewMode == ViewMode.NORMAL) {
            bottomBar2.setVisibility(View.GONE);
            backPhotoImage.setVisibility(View.INVISIBLE);
            if (editGroup != null)
                editGroup.setVisibility(View.GONE);
            arrowButton.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.GONE);

            // DETAILS keeps the title, counter and badge, because the details view shows them.
            if (this.viewMode != ViewMode.DETAILS) {
                titleEdit.setVisibility(View.GONE);
                counterText.setVisibility(View.GONE);
                if (badgeView != null)
                    badgeView.setVisibility(View.GONE);
            }
        }

        if (this.viewMode == ViewMode.NOCONTROLS) {
            titleEdit.setVisibility(View.GONE);
            detailsGroup2.setVisibility(View.GONE);
            counterText.setVisibility(View.GONE);
        }

        // Logged only on entering DETAILS, not when DETAILS is applied again.
        if (this.viewMode == ViewMode.DETAILS && oldViewMode != ViewMode.DETAILS)
            Analytics.logEvent("SINGLEPHOTO_VIEW_DETAILS");

        if (this.viewMode == ViewMode.DETAILS) {
            layoutDetailsPanel();
            anim = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), detailsMatrix);
            anim.addUpdateListener(matrixUpdateListener);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // At the end of the move into details, the title's margin is saved as the
                    // baseline that handleTouchMove's DETAILS drag adds to.
                    detailsTopMargin = ((ConstraintLayout.LayoutParams) titleEdit.getLayoutParams()).topMargin;
                }
            });
            anims.add(anim);
        } else if (oldViewMode == ViewMode.DETAILS) {
            anim.addUpdateListener(matrixUpdateListener);
            photoPager.setVisibility(View.INVISIBLE);

            ConstraintLayout.LayoutParams titleEditLayout = (ConstraintLayout.LayoutParams) titleEdit.getLayoutParams();
            // Leaving details saves the title's margin at that moment as the new drag baseline.
            detailsTopMargin = titleEditLayout.topMargin;
        }

        updateBackgroundColor();

        if (anims.size() == 0) {
            if (!noAnim)
                restoreNormalView();
            return;
        }

        AnimatorSet set = new AnimatorSet();
        // The first animator anchors the builder and the rest are joined with with(), so all play
        // together for 300 ms.
        AnimatorSet.Builder builder = set.play(anims.get(0));
        anims.remove(0);
        for (ObjectAnimator a : anims) {
            builder.with(a);
        }
        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                interactive = false;
                isAnimating2 = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                interactive = true;
                isAnimating2 = false;
                if (!noAnim) {
                    restoreNormalView();
                }
                // The title becomes editable again only once the mode change has finished
                // animating.
                titleEdit.setEnabled(true);
            }
        });
        set.start();
    }

}
