/*
 * Shows one photo at a time and moves it with matrix animations on photoView: fitImageMatrix
 * limits zoom and pan to getContentBounds, animateToCenter fits the photo to those bounds,
 * computeCropMatrix lays it out for editing, and finishWithFlip turns the view over to a back
 * photo before closing. The hint bar and the anchor view are placed from photoBounds, so that
 * rectangle must be set before showHint, updateControlsLayout or computeCropMatrix run.
 * detectFaces sends the shown bitmap to ML Kit, stores the mapped face rectangles through
 * DateFormatter2 and then asks photoPager to redraw. The flags interactive, isAnimating and
 * isAnimating2, together with viewMode, are shared by these methods and decide whether a gesture,
 * hint or editor may start. Closing, removal and back-photo events reach other screens as
 * LocalBroadcastManager intents.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.Analytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.animation.MatrixEvaluator;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Views.FocusOverlay;
import com.dordanor.Views.Label;
import com.dordanor.Views.PromptView;
import common.AppContextHolder;
import dialogs.DialogHost;
import model.PhotoItem;
import sharpy.SharpyListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import tools.DateFormatter2;
import tools.Dialogs;
import tools.IconLoader;
import tools.Localizer;
import tools.MatrixUtils;
import tools.Prompts;
import tools.RectUtils;

import resources.DimenIds;
import resources.DrawableIds;
import resources.ViewIds;

/**
 * The activity itself is the callback target for the pager, the place picker, Sharpy work,
 * SharpyTask and both dialog hosts.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity implements PhotoPager.PagerListener,
        com.dordanor.Details.PlacePickerFragment.PlacePickerListener, SharpyListener, SharpyTask.Listener,
        DialogHost.Callback, Dialogs.DialogListener {
    public PhotoDetailsView detailsFragment;
    protected SinglePhotoRootLayout rootLayout;
    PhotoPager photoPager;
    protected ImageView photoView;
    LinearLayout actionBar;
    public ArrayList<PhotoItem> photos;
    public PhotoItem currentPhoto;
    private PhotoItem backPhoto;
    Bitmap photoBitmap;
    private Bitmap backBitmap;
    private Label titleLabel;
    private Label titleLabel2;
    private ControlsView colorAdjustView;
    private FocusOverlay bottomGuideline2;
    private EditView editView;
    /**
     * Passed to PeekCheckRunnable and sent as "extractedIndex" when an item is removed.
     */
    int currentIndex;
    protected Guideline bottomGuideline;
    /**
     * fitImageMatrix animates back to this matrix when the zoom ends within 0.01 of baseScale,
     * dropping any pan.
     */
    Matrix imageMatrix;
    EditText titleEdit;
    /**
     * showEditView only opens the editor when this equals 2.
     */
    int editState;
    View anchorView;
    /**
     * True only while the matrix animation started by fitImageMatrix is running.
     */
    boolean isAnimating2;
    /**
     * Lower zoom limit in fitImageMatrix; the upper limit there is 10.
     */
    float baseScale;
    public ViewMode viewMode;
    ExecutorService executor;
    private Group detailsGroup2;
    /**
     * Picks which branch finishWithFlip takes: a normal exit or the flip to the back photo.
     */
    boolean backPhotoMode;
    Hint currentHint;
    /**
     * Cleared while a prompt, animation or editor is active and set again when it ends;
     * promptBackPhoto and showEditView do nothing while it is false.
     */
    protected boolean interactive;
    /**
     * Set in finishWithFlip from whether the back photo has date text; updateControlsLayout hides
     * detailsGroup2 while it is false.
     */
    boolean canSwipe;
    private boolean isAnimating;
    boolean detailsVisible;
    boolean darkTheme;
    File backPhotoFile;
    private ConstraintLayout controlsLayout;
    private LinearLayout bottomBar2;
    private Group detailsGroup;
    private Group editGroup;
    private int bottomInset;
    private int captionMargin;
    private int buttonMargin;
    private String cachedPath;
    private int rotation;
    private final PointF lastTouch = new PointF();
    private final Matrix drawMatrix = new Matrix();
    private final RectF tempRect = new RectF();
    private final Rect clipRect3 = new Rect();
    private final Matrix detailsMatrix = new Matrix();
    private final boolean hasDetails;
    /**
     * midPoint and lastPoint receive the on-screen positions of the bitmap's (0,0) and
     * (width,height) corners in fitImageMatrix.
     */
    private final PointF endPoint;
    private final PointF midPoint;
    private final PointF lastPoint;
    /**
     * Scratch array holding those two corners as x,y pairs before and after mapping.
     */
    private final float[] matrixValues;
    /**
     * srcPoints and dstPoints carry three x,y point pairs for Matrix.setPolyToPoly.
     */
    private final float[] srcPoints;
    private final float[] dstPoints;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Attached to the matrix animation in fitImageMatrix, so it is called on each of its frames.
     */
    private final ValueAnimator.AnimatorUpdateListener matrixUpdateListener;
    Timer rotateTimer;
    boolean faceDetectionDone;
    /**
     * Rectangle of the shown photo; showHint compares it with rootLayout's height and
     * updateControlsLayout maps it from photoView into rootLayout.
     */
    RectF photoBounds;
    private boolean editMode;

    /**
     * Read once, when the class loads; getContentBounds adds it to the guideline's bottom to get
     * the top and bottom inset.
     */
    private static final int cellSize = AppContextHolder.getDimensionPixels(DimenIds.cellSize);
    private boolean editPending;

    public enum ViewMode {NORMAL, NOCONTROLS, EDIT, DETAILS}

    /**
     * Shows the current hint in controlsLayout just above the photo's bottom edge, unless the
     * pager, the action bar or a hint is already on screen.
     */
    final void showHint() {
        Hint hint = currentHint;
        if (hint == null) return;

        // Don't do anything if other UI is visible
        if (photoPager != null && photoPager.getVisibility() == View.VISIBLE)
            return;
        if (actionBar != null && actionBar.getVisibility() == View.VISIBLE)
            return;

        // A visible controlsLayout means a hint is already shown, so it is not replaced.
        if (controlsLayout.getVisibility() == View.VISIBLE)
            return;

        // If no hint to show, hide container and return
        if (hint.first.equals("")) {
            controlsLayout.setVisibility(View.GONE);
            return;
        }

        // Only log analytics if hint tag changed
        if (!controlsLayout.getTag().equals(hint.first)) Analytics.logEvent(String.format("HINT_SHOW_%s", hint.first));

        // Load hint icon
        Drawable icon;
        // The COLORIZE hint uses a drawable resource; each other hint loads its icon tinted white.
        if (hint.first.equals("COLORIZE")) {
            icon = AppCompatResources.getDrawable(this, DrawableIds.colorizeIcon);
        } else {
            icon = IconLoader.load(hint.hintIcon, Color.WHITE);
        }

        // Without an icon the tag, text and layout keep their earlier values.
        if (icon == null) {
            Log.d("SinglePhotoActivity", "replaceHint: can't get icon for hint");
            return;
        }

        // Set up hint container
        controlsLayout.setTag(hint.first);
        titleLabel.setText(Localizer.get(hint.hintText));
        titleLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        // Calculate layout dimensions
        int marginBottom = buttonMargin;
        int iconWidth = icon.getIntrinsicWidth();
        int padding = titleLabel.getPaddingLeft();

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) controlsLayout.getLayoutParams();
        layoutParams.leftToLeft = rootLayout.getId();
        layoutParams.rightToRight = rootLayout.getId();
        layoutParams.bottomToBottom = rootLayout.getId();
        // Puts the bar's bottom edge buttonMargin above the photo's bottom: with a root height of
        // 2000, photo bottom 1500 and margin 40, the margin is 2000 - 1460 = 540, so the edge sits
        // at y 1460.
        layoutParams.bottomMargin = rootLayout.getHeight() - (int) (photoBounds.bottom - marginBottom);
        controlsLayout.setLayoutParams(layoutParams);

        // Configure title label padding
        titleLabel.setCompoundDrawablePadding(padding);
        // Right padding equals the left side's padding, icon and drawable gap, so with padding 16
        // and a 48 px icon both sides take 80 px.
        titleLabel.setPadding(padding, padding,
                padding * 2 + iconWidth, padding);

        // Show container
        if (viewMode == ViewMode.NORMAL && !isAnimating) {
            controlsLayout.setVisibility(View.VISIBLE);
        }

        // Animate label appearance
        titleLabel.setAlpha(0f);
        titleLabel.animate()
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .start();

        // Animate icon entrance
        View iconView = controlsLayout.findViewById(ViewIds.hintBar);
        iconView.setScaleX(0f);
        iconView.animate()
                .scaleX(1f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Runs ML Kit face detection on the bitmap with rotation 0; each face's bounding box goes
     * through DateFormatter2.mapFaceRects with the item and bitmap, then the result is stored for
     * the item within items.
     */
    final void detectFaces(final Bitmap bitmap, final PhotoItem item, final ArrayList<PhotoItem> items) {
        Log.d("SinglePhotoActivity", "SinglePhotoActivity.detectFacesInImage: " + item.getPath());
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        FaceDetectorOptions options = new FaceDetectorOptions.Builder().d(1).build();
        FaceDetection.getClient(options).process(image).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
            @Override
            public void onSuccess(List<Face> faces) {
                // The flag is set on success and on failure, so it ends up true whichever way
                // detection finishes.
                faceDetectionDone = true;
                Analytics.logEventValue("TAG_FACES_DETECTED", faces.size());
                ArrayList<Rect> arr = (ArrayList<Rect>) faces.stream().map(Face::getBoundingBox).collect(Collectors.toList());
                arr = DateFormatter2.mapFaceRects(arr, item, bitmap);
                DateFormatter2.setFaces(item, items, arr);
                // The pager's redraw is done on the UI thread and skipped while details are
                // visible.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!detailsVisible) photoPager.setBitmapChanged(true);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("SinglePhotoActivity", "onFailure: detection fail", e);
                faceDetectionDone = true;
            }
        });
    }

    /**
     * Without a back photo file, shows a prompt whose action opens the camera and blocks
     * interaction until the prompt is done; with a file, loads the new image at once.
     */
    private void promptBackPhoto() {
        if (!interactive) return;

        if (backPhotoFile == null) {
            PromptView promptView = Prompts.create(this, new Runnable() {
                @Override
                public void run() {
                    openCameraForBackPhoto();
                }
            }, currentPhoto);
            // If no prompt is created, interaction stays on and nothing else happens.
            if (promptView == null) {
                return;
            }
            interactive = false;

            promptView.setOnDone(new Runnable() {
                @Override
                public void run() {
                    interactive = true;
                }
            });
        } else {
            animateLoadNewImage(0);
        }
    }

    /**
     * After 3 seconds runs PeekCheckRunnable for the index current at posting time, unless details
     * are visible or the dark theme is on.
     */
    private void scheduleDelayedLoad() {
        if (!detailsVisible && !darkTheme) {
            rootLayout.postDelayed(new PeekCheckRunnable(this, currentIndex), 3000L);
        }

    }

    /**
     * Places anchorView around the photo in rootLayout coordinates, 50 px past its left and right
     * edges; detailsGroup2 is hidden when swiping is off.
     */
    private void updateControlsLayout() {
        if (!canSwipe) {
            detailsGroup2.setVisibility(View.GONE);
            return;
        }
        // Outside NORMAL mode visibility is left as it is, but the anchor is still moved.
        if (viewMode == ViewMode.NORMAL) {
            detailsGroup2.setVisibility(View.VISIBLE);
        }
        Rect bmpRect = new Rect();
        photoBounds.round(bmpRect);
        Rect mappedRect2 = RectUtils.mapRect(bmpRect, photoView, rootLayout);
        int mappedRect2Height = mappedRect2.bottom - mappedRect2.top;
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) anchorView.getLayoutParams();
        // With a mapped photo height of 1200 and bottomInset 100 the top margin is -1350; with
        // root width 1080 and photo edges at 40 and 1040 both side margins are -10.
        int i = -(mappedRect2Height + bottomInset + 50);
        layoutParams.topMargin = i;
        layoutParams.leftMargin = mappedRect2.left - 50;
        layoutParams.rightMargin = rootLayout.getWidth() - mappedRect2.right - 50;
        anchorView.setLayoutParams(layoutParams);
    }

    /**
     * Counts how many whole cells fit across the screen: 1080 px over a 400 px cell gives 2.7,
     * truncated to 2.
     */
    private int getColumnCount() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float width = displayMetrics.widthPixels / getResources().getDimension(DimenIds.cellSize);
        return (int) width;
    }

    /**
     * Undoes the color-adjust screen: brings back the details and title, drops both added views
     * from rootLayout, clears the fields and allows interaction again.
     */
    private void restoreViews() {
        detailsGroup.setVisibility(View.VISIBLE);
        titleLabel2.setVisibility(View.VISIBLE);
        rootLayout.removeView(colorAdjustView);
        rootLayout.removeView(bottomGuideline2);
        colorAdjustView = null;
        bottomGuideline2 = null;
        interactive = true;
    }

    /**
     * Normal mode saves state and plays the exit animation; back-photo mode broadcasts the back
     * photo's path, flips the view to the back bitmap and finishes when the flip ends.
     */
    private void finishWithFlip() {
        if (!backPhotoMode) {
            // The pending edits are saved before the grid reload is broadcast and before the
            // executor is shut down, after which it takes no new tasks.
            updateFocusOverlay(tempRect);
            if (viewMode == ViewMode.EDIT) finishEdit();
            if (editPending) saveEdits(false);
            broadcastReloadGrid();
            executor.shutdown();
            animateExit();
            return;
        } else {
            // While the photo is turned 90 or 270 degrees the activity stays open.
            if (rotation == 90 || rotation == 270) {
                return;
            }
            interactive = false;
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("com.dordanor.beforeBackCloses");
                    // In edit mode the path extra is sent as null, otherwise as the current
                    // photo's path.
                    if (editMode) intent.putExtra("com.dordanor.backPhotoPath", (String) null);
                    else
                        intent.putExtra("com.dordanor.backPhotoPath", currentPhoto.getPath());
                    LocalBroadcastManager.getInstance(SinglePhotoActivity.this).sendBroadcast(intent);
                }
            });

            // Without a back bitmap there is nothing to flip to, so the activity finishes at once;
            // the broadcast above is still posted.
            if (backBitmap == null) {
                finish();
                return;
            }

            // Animates rotationY from its current value to -180 over 500 ms.
            ObjectAnimator flip = ObjectAnimator.ofObject(photoView, "rotationY", new FloatEvaluator(), -180);
            flip.setDuration(500L);
            // A far camera distance keeps the 3D turn from being distorted; at density 3 it is
            // 24000.
            float scale = getResources().getDisplayMetrics().density * 8000.0f;
            photoView.setCameraDistance(scale);

            String dateText = DateFormatter2.formatDate(backPhoto.getDateInfo());
            canSwipe = dateText != null && !dateText.isEmpty();
            // The matrix that fits the back bitmap is built before the animation starts, so the
            // swap mid-flip only assigns it.
            Matrix targetMatrix = new Matrix(fitBitmapMatrix(backBitmap));

            flip.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // At half the animated fraction the photo is edge-on; the listener removes
                    // itself so the swap runs once, then values of 180 to 0 make fraction 0.5 map
                    // to 90 degrees and 1.0 to 0, turning the back image face-on.
                    if (valueAnimator.getAnimatedFraction() >= 0.5) {
                        flip.removeUpdateListener(this);
                        photoView.setImageBitmap(backBitmap);
                        valueAnimator.setFloatValues(180.0f, 0.0f);
                        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                        photoView.setImageMatrix(targetMatrix);
                    }
                }
            });

            flip.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    finish();
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    bottomBar2.setVisibility(View.GONE);
                    if (editGroup != null) {
                        editGroup.setVisibility(View.GONE);
                    }
                }
            });

            flip.start();
        }
    }

    /**
     * Builds the matrix that puts the bitmap in a rectangle centred across the root and placed
     * above the bottom controls, the action bar, a fixed 350 px gap and three caption margins;
     * titleEdit gets the same side margins.
     */
    private Matrix computeCropMatrix(float bottomControlsHeight) {
        Bitmap bmp = photoBitmap;
        float aspectRatio = (float) bmp.getHeight() / (float) bmp.getWidth();
        float photoW = photoBounds.width();
        int xPos = (int) ((rootLayout.getWidth() - photoBounds.width()) / 2f);

        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) titleEdit.getLayoutParams();

        // Handle too-wide photos
        if (photoW >= rootLayout.getWidth() - buttonMargin * 2) {
            photoW = rootLayout.getWidth() - buttonMargin * 2;
            xPos = buttonMargin;
        }
        params.leftMargin = xPos;
        params.rightMargin = xPos;
        titleEdit.setLayoutParams(params);

        // A 4000x3000 bitmap gives a ratio of 0.75, so a width of 1000 gives a height of 750 and
        // originX 540 - 500 = 40.
        float photoH = photoW * aspectRatio;
        float originX = rootLayout.getWidth() / 2f - photoW / 2f;

        // Measure specs of 0 are UNSPECIFIED, giving the action bar's natural height even before
        // layout.
        actionBar.measure(0, 0);
        int actionBarH = actionBar.getMeasuredHeight();

        // Root height 2000, controls 200, bar 120 give a bottom of 1330; with captionMargin 20 the
        // top is 1330 - 750 - 60 = 520.
        float targetBottom = rootLayout.getHeight()
                - bottomControlsHeight - actionBarH - 350f;
        float originY = targetBottom - photoH - captionMargin * 3;

        RectF photoRect = new RectF(originX, originY, originX + photoW, originY + photoH);
        Rect rect = new Rect();
        photoRect.roundOut(rect);

        // The rectangle is mapped into photoView coordinates because the image matrix works there.
        Rect mapped = RectUtils.mapRect(rect, rootLayout, photoView);
        setBitmapCorners(srcPoints, photoBitmap);
        setRectCorners(dstPoints, mapped);

        Matrix matrix = new Matrix();
        // Three point pairs set an affine map, so the corner order from setBitmapCorners and
        // setRectCorners decides the result's orientation.
        matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);
        return matrix;
    }

    /**
     * Limits the zoom to between baseScale and 10 around the view's centre, moves the image
     * against the content bounds, then animates it there together with bottomBar2 fading in.
     */
    private void fitImageMatrix() {
        Matrix matrix = new Matrix();
        matrix.set(photoView.getImageMatrix());

        // The absolute value keeps a mirrored matrix comparable by size: a scale of 12 becomes 10,
        // and 0.5 with baseScale 0.8 becomes 0.8.
        float scale = Math.abs(MatrixUtils.getValue(matrix, 0));
        float min = baseScale;
        if (scale < min || scale > 10f) {
            scale = (scale < min) ? min : 10f;
        }

        if (scale != Math.abs(MatrixUtils.getValue(matrix, 0))) {
            // The view centre is mapped back into bitmap space, the new scale applied, and the
            // drift removed so the same bitmap point stays at the centre.
            float[] points = new float[]{
                    photoView.getWidth() / 2f,
                    photoView.getHeight() / 2f
            };
            Matrix inv = new Matrix();
            matrix.invert(inv);
            inv.mapPoints(points);
            MatrixUtils.setScale(matrix, scale, scale);
            matrix.mapPoints(points);
            MatrixUtils.setTranslate(matrix,
                    MatrixUtils.getValue(matrix, 2) + photoView.getWidth() / 2f - points[0],
                    MatrixUtils.getValue(matrix, 5) + photoView.getHeight() / 2f - points[1]);
        }

        matrixValues[0] = 0;
        matrixValues[1] = 0;
        matrixValues[2] = photoBitmap.getWidth();
        matrixValues[3] = photoBitmap.getHeight();

        matrix.mapPoints(matrixValues);
        midPoint.set(matrixValues[0], matrixValues[1]);
        lastPoint.set(matrixValues[2], matrixValues[3]);

        Rect bounds = getContentBounds();
        // With bounds 0 to 1000, an image at -300..800 moves by min(200, 300) = 200 so its right
        // edge meets the bound, while one at -100..500 moves by 100 so its left edge does.
        if (lastPoint.x < bounds.right && midPoint.x < bounds.left) {
            float dx = Math.min(
                    bounds.right - lastPoint.x,
                    bounds.left - midPoint.x);
            MatrixUtils.setTranslate(matrix, MatrixUtils.getValue(matrix, 2) + dx, MatrixUtils.getValue(matrix, 5));
        }

        if (lastPoint.y < bounds.bottom && midPoint.y < bounds.top) {
            float dy = Math.min(
                    bounds.top - midPoint.y,
                    bounds.bottom - lastPoint.y);
            MatrixUtils.setTranslate(matrix, MatrixUtils.getValue(matrix, 2), MatrixUtils.getValue(matrix, 5) + dy);
        }

        // The mirror case for an image pushed too far right or down: max of two negative gaps
        // gives the smaller shift back.
        if (midPoint.x > bounds.left && lastPoint.x > bounds.right) {
            float dx = Math.max(
                    bounds.right - lastPoint.x,
                    bounds.left - midPoint.x);
            MatrixUtils.setTranslate(matrix, MatrixUtils.getValue(matrix, 2) + dx, MatrixUtils.getValue(matrix, 5));
        }

        if (midPoint.y > bounds.top && lastPoint.y > bounds.bottom) {
            float dy = Math.max(
                    bounds.top - midPoint.y,
                    bounds.bottom - lastPoint.y);
            MatrixUtils.setTranslate(matrix, MatrixUtils.getValue(matrix, 2), MatrixUtils.getValue(matrix, 5) + dy);
        }

        // Near the base scale the stored fit matrix is used, so any pan is discarded.
        Matrix target = Math.abs(scale - baseScale) < 0.01 ? imageMatrix : matrix;

        // When no movement is needed, only interaction is turned back on.
        if (!photoView.getImageMatrix().equals(target)) {
            updateBackgroundColor();
            ObjectAnimator matrixAnim = ObjectAnimator.ofObject(
                    photoView, "imageMatrix", new MatrixEvaluator(), target);
            ObjectAnimator alphaAnim = ObjectAnimator.ofObject(
                    bottomBar2, "alpha", new FloatEvaluator(), 1);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(matrixAnim, alphaAnim);
            set.setDuration(250L);

            // The flags are on matrixAnim, not on the set, and restoreNormalView runs after the
            // matrix animation ends.
            matrixAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isAnimating2 = true;
                    interactive = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating2 = false;
                    interactive = true;
                    restoreNormalView();
                }
            });

            matrixAnim.addUpdateListener(matrixUpdateListener);
            set.start();
        } else {
            interactive = true;
        }
    }

    /**
     * Does nothing while rotateTimer exists; pending edits are saved before SharpyTask starts on
     * the current photo.
     */
    private void startDetection() {
        if (rotateTimer != null) return;

        if (editPending) saveEdits(true);
        new SharpyTask(this, this).start(currentPhoto);
    }

    /**
     * Tells the album screen which path and index were removed.
     */
    private void broadcastItemRemoved() {
        Intent intent = new Intent();
        intent.setAction("com.dordanor.baseAlbumController.itemRemoved");
        intent.putExtra("extractedPath", currentPhoto.getPath());
        intent.putExtra("extractedIndex", currentIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Scales the photo's current on-screen rectangle to the largest size that fits the content
     * bounds and centres it, over 300 ms.
     */
    private void animateToCenter() {
        Rect bounds = getContentBounds();
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        // This local shadows the field, which stays unchanged.
        RectF photoBounds = mapPhotoRect(photoView.getImageMatrix());
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        float photoWidth = photoBounds.width();
        float photoHeight = photoBounds.height();
        // Bounds 1000x1600 centred at (500,900) and a 500x400 photo give a scale of min(2, 4) = 2,
        // so the points are (1000,500), (0,500) and (0,1300).
        float targetScale = Math.min(boundsWidth / photoWidth, boundsHeight / photoHeight);
        Matrix matrix = new Matrix();
        setBitmapCorners(srcPoints, photoBitmap);
        dstPoints[0] = centerX + photoWidth / 2f * targetScale;
        dstPoints[1] = centerY - photoHeight / 2f * targetScale;
        dstPoints[2] = centerX - photoWidth / 2f * targetScale;
        dstPoints[3] = dstPoints[1];
        dstPoints[4] = dstPoints[2];
        dstPoints[5] = centerY + photoHeight / 2f * targetScale;
        matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);
        ObjectAnimator matrixAnim = ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixEvaluator(), matrix);
        matrixAnim.setDuration(300L).start();
    }

    private void showEditView() {
        // Every guard must pass: edit state 2, no rotate timer, interaction allowed, EDIT mode and
        // no visible color-adjust view.
        if (editState != 2) return;
        if (rotateTimer != null) return;
        if (!interactive) return;
        if (viewMode != ViewMode.EDIT) return;
        if (colorAdjustView != null && colorAdjustView.getVisibility() == View.VISIBLE) return;

        String path = currentPhoto.getOriginalPath();
        // If the original file is not there yet, the method is run again through waitForOriginal.
        if (!new File(path).exists()) {
            waitForOriginal(() -> showEditView());
            return;
        }
        interactive = false;
        // The adjuster reference taken before editing is handed to applyAdjustment with the apply
        // flag; the changed flag is not used.
        ColorAdjuster adjustment = currentPhoto.getColorAdjuster();
        editView = new EditView(this);

        editView.setup(
                currentPhoto.getImageFile().getAbsolutePath(),
                currentPhoto.getCropData(),
                currentPhoto.getCropData(),
                rootLayout.getBottom(),
                null,
                null,
                currentPhoto.getRotation());

        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(-1, -1);
        editView.setLayoutParams(layoutParams);
        editView.setBackgroundColor(-16777216);
        // Inserted at index 2 so it sits above the first two children of rootLayout.
        rootLayout.addView(editView, 2);
        titleLabel2.setVisibility(View.GONE);
        detailsGroup.setVisibility(View.INVISIBLE);

        editView.setEditDoneListener(new EditView.EditDoneListener() {
            @Override
            public void onEditDone(boolean apply, boolean changed) {
                applyAdjustment(apply, adjustment);
            }
        });
    }

    /**
     * Reorders the photo's four stored corners into an eight-value array by its rotation, saves it
     * on the photo and writes all photos of the album.
     */
    private void updateQuad() {
        // Only the first call's path is kept.
        if (cachedPath == null) {
            cachedPath = currentPhoto.getPath();
        }

        int deltaX = currentPhoto.getRotation();

        Point topLeft = new Point(currentPhoto.x1, currentPhoto.y1);
        Point topRight = new Point(currentPhoto.x2, currentPhoto.y2);
        Point bottomLeft = new Point(currentPhoto.x4, currentPhoto.y4);
        Point bottomRight = new Point(currentPhoto.x3, currentPhoto.y3);

        int[] coords = new int[8];

        // For 90 or 270 the order is bottom-left, bottom-right, top-right, top-left; otherwise it
        // is top-right, top-left, bottom-left, bottom-right, with x3,y3 as bottom-right and x4,y4
        // as bottom-left.
        if (deltaX == 90 || deltaX == 270) {
            coords[0] = bottomLeft.x;
            coords[1] = bottomLeft.y;
            coords[2] = bottomRight.x;
            coords[3] = bottomRight.y;
            coords[6] = topLeft.x;
            coords[7] = topLeft.y;
            coords[4] = topRight.x;
            coords[5] = topRight.y;
        } else {
            coords[0] = topRight.x;
            coords[1] = topRight.y;
            coords[2] = topLeft.x;
            coords[3] = topLeft.y;
            coords[6] = bottomRight.x;
            coords[7] = bottomRight.y;
            coords[4] = bottomLeft.x;
            coords[5] = bottomLeft.y;
        }

        currentPhoto.setCorners(coords);
        PhotoItem.saveAll(currentPhoto.getAlbumPath(), photos);
    }

    /**
     * The files and item are removed before finishWithFlip runs.
     */
    private void deleteBackPhoto() {
        Analytics.logEvent("BACKPHOTO_DELETE");
        deletePhotoFiles();
        DateFormatter2.deleteItem(backPhoto);
        finishWithFlip();
    }

    /**
     * Content area in photoView coordinates with equal top and bottom insets: cellSize 120 and a
     * guideline bottom of 80 on a 1080x2000 root give (0,200,1080,1800); NOCONTROLS uses the whole
     * root.
     */
    private Rect getContentBounds() {
        int y = cellSize + bottomGuideline.getBottom();
        if (viewMode == ViewMode.NOCONTROLS) {
            y = 0;
        }
        return RectUtils.mapRect(
                new Rect(0, y, rootLayout.getWidth(), rootLayout.getHeight() - y),
                rootLayout, photoView);
    }
}
