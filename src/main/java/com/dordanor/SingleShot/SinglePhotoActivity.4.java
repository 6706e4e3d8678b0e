/*
 * Handles part of a single-photo screen: it builds the overflow menu sheet, composes a subtitle
 * from date, location and named faces, sorts touch gestures into pinch, swipe, close or details,
 * turns the photo in 90-degree steps in edit mode, lazily adds the details pager and description
 * bar, starts the Sharpy flow and bounces an arrow hint. gestureState and viewMode, both rewritten
 * inside handleTouch, choose its branches. A non-null rotateTimer makes handleTouch ignore every
 * event until the pending rotation is committed. The details branch of handleTouch uses photoPager
 * directly, so addDetailsView must have run first.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.BottomMenu;
import com.dordanor.Views.Label;
import com.dordanor.Views.Popups;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import analytics.Analytics;
import anim.MatrixEvaluator;
import callbacks.ScreenCallback;
import events.EventCenter;
import model.PhotoItem;
import res.Colors;
import res.Dimens;
import res.Ids;
import res.Layouts;
import utils.DateFormatter;
import utils.DateFormatter2;
import utils.IconLoader;
import utils.Localizer;
import utils.MatrixUtils;
import utils.SharpyPrompt;

/**
 * The activity is the listener for the pager, place picker, screen callback, photo actions, event
 * center and Sharpy prompt, so their callbacks all act on the shared fields below.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity implements PhotoPager.PagerListener,
        PlacePickerFragment.PlacePickerListener,
        ScreenCallback, PhotoActions.Listener, EventCenter.Listener, SharpyPrompt.Listener {

    /**
     * UNDETERMINED lasts until handleTouch sees the first clear movement or scale change; the
     * other values then fix how the rest of that touch sequence is treated.
     */
    enum GestureState {UNDETERMINED, DETAILS, LEFTRIGHT, CLOSE, PANPINCH}

    public enum ViewMode {NORMAL, NOCONTROLS, EDIT, DETAILS}

    /**
     * Resting background colour; handleTouch compares backgroundColor against it to decide whether
     * a fade back is needed.
     */
    protected static final int backgroundColor2 = StyleGuide.COLOR.BACKGROUND_LIGHT;
    protected SinglePhotoRootLayout rootLayout;
    protected ImageView photoView;
    /**
     * Written only by handleTouch in this code; every branch that picks a kind requires it to be
     * UNDETERMINED first, except PANPINCH, which can also be reached again from PANPINCH.
     */
    GestureState gestureState;
    AnimatorSet sharpyAnimator;
    public PhotoItem currentPhoto;
    private ConstraintLayout controlsLayout;
    private ShapeableImageView arrowButton;
    EditText titleEdit;
    private LinearLayout actionBar;
    private LinearLayout bottomBar;
    TextView counterText;
    private ImageView badgeView;
    LinearLayout toolbar;
    private ImageView backButton;
    private ShapeableImageView backThumbView;
    private Label dateLabel;

    private Bitmap nextBitmap;
    Bitmap photoBitmap;
    Matrix imageMatrix;
    /**
     * Reference point for the gesture thresholds; vertical and horizontal distances from it to
     * endPoint must pass 10 px before a gesture kind is picked.
     */
    private final PointF lastTouch = new PointF();
    private final Matrix drawMatrix = new Matrix();
    private final RectF tempRect = new RectF();
    /**
     * Reused on each event to hold the first pointer's position, so no PointF is allocated per
     * touch.
     */
    private final PointF endPoint = new PointF();
    /**
     * Second pointer's position during a pinch; with one finger it is a point 100 px right of and
     * below the first, so the pair handed to handleTouchMove never coincides.
     */
    private final PointF lastPoint = new PointF();
    /**
     * Four x,y pairs; rotatePhoto passes only the first three pairs of each array to
     * setPolyToPoly.
     */
    private final float[] srcPoints = new float[8];
    private final float[] dstPoints = new float[8];
    /**
     * Set to null whenever the pointer count changes, which holds back gesture classification in
     * handleTouch until it is set again.
     */
    private RectF cropRect;
    ArrayList<String> photoPaths;
    PhotoPager photoPager;
    private Barrier barrier;
    private LinearLayout bottomBar2;
    int lastIndex;
    private int lastDirection;
    int currentIndex;
    int editState;
    /**
     * Non-null while a rotation commit is pending; handleTouch returns at once in that state.
     */
    Timer rotateTimer;
    boolean canSwipe;
    private Group detailsGroup2;
    /**
     * Colour the root layout was last animated to; handleTouch sets it to backgroundColor2 when it
     * fades back.
     */
    private int backgroundColor;
    private ImageView backImage;
    private ControlsView colorAdjustView;
    private boolean editMode;
    private String cachedPath;
    private int defaultBackground;
    /**
     * Last pointer count seen by handleTouch, used to notice a finger being added or lifted.
     */
    private int dragOffset2;
    /**
     * Net rotation queued by rotatePhoto, kept as 0, 90, 180 or 270.
     */
    private int pendingDegrees;
    Bitmap editedBitmap;
    private boolean busy;
    File backPhotoFile;
    boolean detailsVisible;
    private boolean isAnimating;
    /**
     * True while the rotation animation runs; together with interactive it rejects rotate taps
     * that would overlap.
     */
    boolean isAnimating2;
    private int captionMargin;
    ImageView backPhotoImage;
    /**
     * Scale at which the photo counts as unzoomed; pinch thresholds are fractions of it.
     */
    float baseScale;
    protected boolean interactive;
    boolean hasBeforeAfter;
    boolean backPhotoMode;
    boolean colorsEdited;
    boolean isDecoding;
    public ViewMode viewMode;
    boolean darkTheme;
    boolean faceDetectionDone;

    /**
     * Menu items are sent to BottomMenu as a JSON string, and a chosen item's tag comes back to
     * handleMenuAction under the same sheet tag used to show it.
     */
    private void showBottomMenu() {
        String buttonTitle;
        String buttonIcon;
        // The showcase item switches between hiding and showing depending on whether the photo is
        // already public.
        if (DateFormatter2.isPublic(currentPhoto)) {
            buttonTitle = "Make photo private";
            buttonIcon = "menu/show_off_hide";
        } else {
            buttonTitle = "Show off your photo";
            buttonIcon = "menu/show_off_small";
        }
        // String.format fills three %s slots in order: the optional before-and-after item, the
        // showcase title and its icon. The optional block ends with "},\n" so the array stays
        // valid JSON with or without it. Any literal percent sign added to this text would need
        // doubling for format.
        final String json = String.format("{\n" +
                "  \"Scroll\": [\n" +
                "    {\n" +
                "      \"Type\": \"Button\",\n" +
                "      \"Text\": \"Arrange photos & add details\",\n" +
                "      \"Icon\": \"menu/details_small\",\n" +
                "      \"IconColor\": \"TEXT_BODY\",\n" +
                "      \"Style\": \"item\",\n" +
                "      \"ExtraHigh\": \"YES\",\n" +
                "      \"Tag\": \"COPY_TO_DORDANOR\"\n" +
                "    },\n" +
                "%s" +
                "    {\n" +
                "      \"Type\": \"Button\",\n" +
                "      \"Text\": \"%s\",\n" +
                "      \"Icon\": \"%s\",\n" +
                "      \"IconColor\": \"TEXT_BODY\",\n" +
                "      \"Style\": \"item\",\n" +
                "      \"ExtraHigh\": \"YES\",\n" +
                "      \"Tag\": \"SHOWCASE\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"Type\": \"Button\",\n" +
                "      \"Text\": \"Delete this photo\",\n" +
                "      \"Icon\": \"menu/delete_small\",\n" +
                "      \"IconColor\": \"TEXT_BODY\",\n" +
                "      \"Style\": \"item\",\n" +
                "      \"ExtraHigh\": \"YES\",\n" +
                "      \"Tag\": \"DELETE\"\n" +
                "    }\n" +
                "  ]\n" +
                "}",
                hasBeforeAfter ?
                        "    {\n" +
                                "      \"Type\": \"Button\",\n" +
                                "      \"Text\": \"See the Before & After\",\n" +
                                "      \"Icon\": \"menu/slider_big\",\n" +
                                "      \"IconColor\": \"TEXT_BODY\",\n" +
                                "      \"Style\": \"item\",\n" +
                                "      \"ExtraHigh\": \"YES\",\n" +
                                "      \"Tag\": \"BEFORE_AND_AFTER\"\n" +
                                "    },\n"
                        : "", buttonTitle, buttonIcon);

        // The lambda ignores nothing: every selection, including repeats, is routed to
        // handleMenuAction with the fixed tag.
        BottomMenu menu = new BottomMenu(this, json, s -> handleMenuAction("bottomMenuTag", s));
        Popups.showSheet(getSupportFragmentManager(), menu, "bottomMenuTag");
    }

    /**
     * Builds a line such as "1985, Paris, With Ann, Bob" (with "With" translated); any missing
     * part is skipped and no comma is left dangling, since a separator is added only when the line
     * is already non-empty.
     */
    private void updateSubtitle() {
        String dateStr = DateFormatter.formatYear(currentPhoto.getMetadata());
        String locationStr = DateFormatter2.getLocation(currentPhoto.getMetadata());
        ArrayList<FaceInfo> facesList = DateFormatter2.getFaces(currentPhoto);

        // A year equal to the localized "Unknown year" is treated as no date at all.
        boolean hasDate = !TextUtils.isEmpty(dateStr) && !dateStr.equals(Localizer.localize("Unknown year"));
        boolean hasLocation = locationStr != null && !locationStr.isEmpty();
        boolean hasFaces = facesList != null && !facesList.isEmpty();

        StringBuilder line;
        if (hasDate)
            line = new StringBuilder(dateStr);
        else
            line = new StringBuilder();

        if (hasLocation) {
            if (!line.toString().equals("")) {
                line.append(", ");
            }
            line.append(locationStr);
        }

        if (hasFaces) {
            // Faces are ordered by compareByLeft before naming, so the names appear in that order.
            facesList.sort((first, second) -> SinglePhotoActivity.compareByLeft(first, second));
            boolean isFirstName = true;
            ArrayList<String> names = new ArrayList<>();
            for (FaceInfo face : facesList) {
                if (face.getName() != null) {
                    // The translated "With" prefix is written once, just before the first face
                    // that has a name; unnamed faces are skipped and cannot add it.
                    if (isFirstName) {
                        if (!line.toString().equals(""))
                            line.append(", ");
                        line.append(Localizer.translate("With")).append(" ");
                        isFirstName = false;
                    }
                    names.add(face.getName());
                }
            }

            for (int i = 0; i < names.size(); i++) {
                line.append(names.get(i));
                // After the seventh name is appended the loop stops and wraps the whole line in
                // the translated "%@ and %d more" pattern, with names.size() - 6 as the number;
                // nine names give 3.
                if (i == 6) {
                    // Replacing %@ with %s and $@ with $s turns both plain and positional
                    // placeholders, like %1$@, into Java format specifiers.
                    String format = Localizer.translate("%@ and %d more").replace("%@", "%s").replace("$@", "$s");
                    line = new StringBuilder(String.format(format, line, names.size() - 6));
                    break;
                }
                if (i != names.size() - 1)
                    line.append(", ");
            }
        }

        // An empty line hides the text view instead of leaving a blank row.
        counterText.setVisibility(line.length() > 0 ? View.VISIBLE : View.GONE);
        counterText.setText(line.toString());
        // Left-aligned when swiping between photos is possible, centred otherwise.
        counterText.setGravity(canSwipe ? Gravity.LEFT : Gravity.CENTER);
    }

    /**
     * Called per touch event; it updates the gesture state and view mode, then always hands the
     * first and second pointer positions to handleTouchMove.
     */
    private void handleTouch(MotionEvent ev) {
        if (rotateTimer != null) {
            return;
        }

        endPoint.set(ev.getX(0), ev.getY(0));
        lastPoint.set(endPoint.x + 100, endPoint.y + 100);

        // A change in finger count restarts classification, except during a details drag, which
        // keeps going.
        if (ev.getPointerCount() != this.dragOffset2 && this.gestureState != GestureState.DETAILS) {
            this.cropRect = null;
            this.dragOffset2 = ev.getPointerCount();
        }

        float scale = Math.abs(MatrixUtils.getValue(this.photoView.getImageMatrix(), 0));

        // Two or more fingers outside details mode turn any undecided or pinch gesture into a
        // pinch; the neighbouring photo's preview bitmap is dropped since swiping is no longer
        // possible.
        if (ev.getPointerCount() >= 2 && this.viewMode != ViewMode.DETAILS && (this.gestureState == GestureState.UNDETERMINED || this.gestureState == GestureState.PANPINCH)) {
            lastPoint.set(ev.getX(1), ev.getY(1));
            this.backImage.setImageBitmap((Bitmap) null);
            this.nextBitmap = null;
            this.gestureState = GestureState.PANPINCH;
            if (scale != this.baseScale) {
                this.backPhotoImage.setVisibility(View.INVISIBLE);
            }

            // With baseScale 2.0, zooming past 2.02 hides the controls, while dropping below 1.8
            // returns to normal mode; between these the mode is left unchanged, which avoids
            // flicker near the base scale.
            if ((double) scale > (double) this.baseScale * 1.01 && this.viewMode != ViewMode.EDIT && this.viewMode != ViewMode.NOCONTROLS) {
                this.setViewMode(ViewMode.NOCONTROLS, false);
            } else if ((double) scale < (double) this.baseScale * 0.9
                    && this.viewMode != ViewMode.EDIT && !this.isAnimating) {
                this.viewMode = ViewMode.NORMAL;
                // The fade is started only when the colour differs, and backgroundColor is updated
                // at once so later events in the same pinch don't restart it.
                if (backgroundColor != backgroundColor2) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofObject(this.rootLayout, "backgroundColor", new ArgbEvaluator(), new Object[]{this.backgroundColor, backgroundColor2});
                    objectAnimator.setDuration(200L);
                    objectAnimator.start();
                    backgroundColor = backgroundColor2;
                }

                this.actionBar.setVisibility(View.VISIBLE);
                this.titleEdit.setVisibility(View.GONE);
                this.counterText.setVisibility(View.GONE);
                if (this.badgeView != null) this.badgeView.setVisibility(View.GONE);
                this.backPhotoImage.setVisibility(View.INVISIBLE);
                this.detailsGroup2.setVisibility(View.GONE);
                this.arrowButton.setVisibility(View.GONE);
                this.controlsLayout.setVisibility(View.GONE);
            }
        }

        // A single finger on an already zoomed photo, more than 0.01 off baseScale, pans instead
        // of swiping or closing.
        if (this.gestureState == GestureState.UNDETERMINED && Math.abs(scale - this.baseScale) > 0.01 && this.viewMode != ViewMode.DETAILS) {
            this.gestureState = GestureState.PANPINCH;
        }
        // In details mode every event is treated as a details drag, overriding whatever state was
        // set above.
        if (this.viewMode == ViewMode.DETAILS) {
            this.gestureState = GestureState.DETAILS;
            this.updateBackgroundColor();
        }

        // Decide the gesture kind from the first movement past the threshold
        if (this.gestureState == GestureState.UNDETERMINED && this.cropRect != null) {
            // A downward drag is checked first, so a diagonal drag that moves more than 10 px down
            // closes the photo rather than swiping. Closing is refused while animating, while
            // showing the back photo, or when before-and-after exists and colours have been
            // edited.
            if (this.lastTouch.y - endPoint.y < -10.0F && !this.isAnimating && !this.backPhotoMode && (!this.hasBeforeAfter || !this.colorsEdited)) {
                this.gestureState = GestureState.CLOSE;
                this.updateBackgroundColor();
                this.updateFocusOverlay(this.tempRect);
                this.titleEdit.setVisibility(View.GONE);
                this.detailsGroup2.setVisibility(View.GONE);
                this.counterText.setVisibility(View.GONE);
                if (this.badgeView != null) this.badgeView.setVisibility(View.GONE);
                this.backPhotoImage.setVisibility(View.INVISIBLE);
                this.controlsLayout.setVisibility(View.GONE);
                this.broadcastReloadGrid();
            } else if (Math.abs(this.lastTouch.x - endPoint.x) > 10.0F && this.colorAdjustView == null) {
                this.gestureState = GestureState.LEFTRIGHT;
                this.updateBackgroundColor();
                // Swipe tracking starts from the current height, with no direction chosen yet.
                this.lastTouch.y = endPoint.y;
                this.lastDirection = 0;
                this.titleEdit.setVisibility(View.GONE);
                this.detailsGroup2.setVisibility(View.GONE);
                this.counterText.setVisibility(View.GONE);
                if (this.badgeView != null) this.badgeView.setVisibility(View.GONE);
                this.backPhotoImage.setVisibility(View.INVISIBLE);
                this.controlsLayout.setVisibility(View.GONE);
            } else if (this.lastTouch.y - endPoint.y > 10.0F && this.viewMode != ViewMode.NOCONTROLS && this.viewMode != ViewMode.EDIT && !this.backPhotoMode && !this.detailsVisible) {
                this.photoPager.setVisibility(View.VISIBLE);
                // The pager's image is replaced only when its size differs from the current photo,
                // so a matching bitmap is kept.
                if (this.photoPager.getImageBitmap().getWidth() != this.photoBitmap.getWidth() || this.photoPager.getImageBitmap().getHeight() != this.photoBitmap.getHeight()) {
                    this.photoPager.setImageBitmap(this.photoBitmap);
                }

                this.photoPager.bindPhoto(currentPhoto);
                this.layoutDetailsPanel();
                this.gestureState = GestureState.DETAILS;
                this.backPhotoImage.setVisibility(View.INVISIBLE);
                this.controlsLayout.setVisibility(View.GONE);
            }
        }

        this.handleTouchMove(endPoint, this.lastPoint);
    }

    private void addDetailsView() {
        // Creates the pager only once; later calls return at once.
        if (this.photoPager != null) return;

        this.photoPager = new PhotoPager(this, currentPhoto, photoBitmap, this);
        this.photoPager.setId(View.generateViewId());

        // Full width between the root's constraints and wrap-content height, positioned against
        // the barrier.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.e = this.rootLayout.getId();
        lp.h = this.rootLayout.getId();
        lp.j = this.barrier.getId();
        this.rootLayout.addView(this.photoPager, lp);
    }

    /**
     * Each tap in edit mode adds 90 degrees and animates to the new fit; the actual rotation is
     * committed a second after the last tap by applyRotation.
     */
    private void rotatePhoto() {
        if (!this.isAnimating2 && this.interactive) {
            if (this.viewMode != ViewMode.EDIT) return;

            Analytics.logEvent("ROTATE_PHOTO");
            // The analytics event is logged before this check, so taps with any other edit state
            // are still counted.
            if (this.editState != 2) return;

            // Keeps the angle within 0 to 270: 270 plus 90 gives 360, which wraps to 0.
            this.pendingDegrees += 90;
            if (this.pendingDegrees >= 360) this.pendingDegrees -= 360;
            if (this.pendingDegrees < 0) this.pendingDegrees += 360;

            Rect contentRect = this.getContentBounds();
            float targetWidth = (float) contentRect.width();
            float targetHeight = (float) contentRect.height();
            float bitmapWidth = (float) this.photoBitmap.getWidth();
            float bitmapHeight = (float) this.photoBitmap.getHeight();
            int centerX = contentRect.centerX();
            int centerY = contentRect.centerY();

            // scaleFit fits the upright bitmap, scaleRotated the bitmap with width and height
            // swapped. For 1000x800 bounds and a 2000x1000 bitmap, scaleFit = min(0.5, 0.8) = 0.5
            // and scaleRotated = min(1.0, 0.4) = 0.4.
            float scaleFit = Math.min(targetWidth / bitmapWidth, targetHeight / bitmapHeight);
            float scaleRotated = Math.min(targetWidth / bitmapHeight, targetHeight / bitmapWidth);

            Matrix rotatedMatrix = new Matrix();
            setBitmapCorners(this.srcPoints, this.photoBitmap);

            // Three corners of the rotated bitmap, fitted and centred in the content bounds
            if (this.pendingDegrees == 90) {
                // At 90 degrees the first pair lands at the left-bottom of the swapped box: with
                // the numbers above it is centerX - 200, centerY + 400, giving a 400x800 image.
                this.dstPoints[0] = (float) centerX - 0.5f * bitmapHeight * scaleRotated;
                this.dstPoints[1] = (float) centerY + 0.5f * bitmapWidth * scaleRotated;
                this.dstPoints[2] = this.dstPoints[0];
                this.dstPoints[3] = (float) centerY - 0.5f * bitmapWidth * scaleRotated;
                this.dstPoints[4] = (float) centerX + 0.5f * bitmapHeight * scaleRotated;
                this.dstPoints[5] = this.dstPoints[3];
            } else if (this.pendingDegrees == 180) {
                this.dstPoints[0] = (float) centerX + 0.5f * bitmapWidth * scaleFit;
                this.dstPoints[1] = (float) centerY + 0.5f * bitmapHeight * scaleFit;
                this.dstPoints[2] = (float) centerX - 0.5f * bitmapWidth * scaleFit;
                this.dstPoints[3] = (float) centerY + 0.5f * bitmapHeight * scaleFit;
                this.dstPoints[4] = this.dstPoints[2];
                this.dstPoints[5] = (float) centerY - 0.5f * bitmapHeight * scaleFit;
            } else if (this.pendingDegrees == 270) {
                this.dstPoints[0] = (float) centerX + 0.5f * bitmapHeight * scaleRotated;
                this.dstPoints[1] = (float) centerY - 0.5f * bitmapWidth * scaleRotated;
                this.dstPoints[2] = this.dstPoints[0];
                this.dstPoints[3] = (float) centerY + 0.5f * bitmapWidth * scaleRotated;
                this.dstPoints[4] = (float) centerX - 0.5f * bitmapHeight * scaleRotated;
                this.dstPoints[5] = this.dstPoints[3];
            } else {
                this.dstPoints[0] = (float) centerX - 0.5f * bitmapWidth * scaleFit;
                this.dstPoints[1] = (float) centerY - 0.5f * bitmapHeight * scaleFit;
                this.dstPoints[2] = (float) centerX + 0.5f * bitmapWidth * scaleFit;
                this.dstPoints[3] = (float) centerY - 0.5f * bitmapHeight * scaleFit;
                this.dstPoints[4] = this.dstPoints[2];
                this.dstPoints[5] = (float) centerY + 0.5f * bitmapHeight * scaleFit;
            }

            // Three point pairs fix an affine mapping, which is enough to express the rotation,
            // scale and centring together.
            rotatedMatrix.setPolyToPoly(this.srcPoints, 0, this.dstPoints, 0, 3);
            this.imageMatrix = rotatedMatrix;

            // Each new tap cancels the pending commit so only the last angle is applied.
            if (this.rotateTimer != null) {
                this.rotateTimer.cancel();
                this.rotateTimer = null;
            }

            // A full turn back to 0 schedules nothing, so the photo stays as it was. The task runs
            // on the Timer's own thread, not the UI thread.
            if (this.pendingDegrees != 0) {
                this.rotateTimer = new Timer();
                this.rotateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SinglePhotoActivity.this.interactive = false;
                        SinglePhotoActivity.this.applyRotation();
                    }
                }, 1000L);
            }

            // The view's matrix is animated to the target over 300 ms; the listener disables input
            // while it runs.
            ObjectAnimator objectAnimator = ObjectAnimator.ofObject(this.photoView, "imageMatrix", new MatrixEvaluator(), rotatedMatrix);
            objectAnimator.setDuration(300L);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    SinglePhotoActivity.this.interactive = true;
                    SinglePhotoActivity.this.isAnimating2 = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    SinglePhotoActivity.this.interactive = false;
                    SinglePhotoActivity.this.isAnimating2 = true;
                }
            });
            objectAnimator.start();
            // Set even when the angle returns to 0.
            this.colorsEdited = true;
        }
    }

    /**
     * Inflates the description bar once and reuses it after that; both paths then refresh the
     * back-photo thumbnail and label.
     */
    private void initDescriptionBar() {
        if (this.toolbar != null) {
            this.toolbar.setVisibility(View.VISIBLE);
        } else {
            this.toolbar = (LinearLayout) LayoutInflater.from(this).inflate(Layouts.descriptionBar, this.rootLayout, false);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            params.e = this.rootLayout.getId();
            params.h = this.rootLayout.getId();
            params.j = this.titleEdit.getId();
            params.topMargin = this.captionMargin;
            this.rootLayout.addView(this.toolbar, params);

            this.backButton = this.toolbar.findViewById(Ids.scanBackIcon);
            this.backThumbView = this.toolbar.findViewById(Ids.scanBackThumb);
            this.dateLabel = this.toolbar.findViewById(Ids.scanBackLabel);

            View sharpyIcon = this.toolbar.findViewById(Ids.editButton);
            sharpyIcon.setOnClickListener(this::onEditTapped);

            // The bottomBar field holds the view found under the voiceButton id, and tapping it
            // calls onDoneTapped.
            this.bottomBar = this.toolbar.findViewById(Ids.voiceButton);
            this.updateVoiceButton();
            this.bottomBar.setOnClickListener(this::onDoneTapped);

            this.bottomBar2 = this.toolbar.findViewById(Ids.overlayButton);
            this.bottomBar2.setOnClickListener(this::onOverlayTap);

            if (this.darkTheme) sharpyIcon.setVisibility(View.GONE);
        }

        if (this.backPhotoFile != null) {
            // The thumbnail path swaps ".jpg" for "_thumb.jpg", so ".../back.jpg" becomes
            // ".../back_thumb.jpg"; String.replace changes every ".jpg" in the path.
            String backPhotoPath = this.backPhotoFile.getPath().replace(".jpg", "_thumb.jpg");
            // With no thumbnail file the method returns early, leaving the label untouched and
            // skipping updateDetailsEnabledAsync.
            if (!new File(backPhotoPath).exists()) {
                Log.d("SinglePhotoActivity", "initDescriptionBar: Can't find thumb back photo file");
                return;
            }

            Bitmap backThumb = BitmapFactory.decodeFile(backPhotoPath, new BitmapFactory.Options());
            this.backThumbView.setImageBitmap(backThumb);
            this.dateLabel.setText(Localizer.translate("View"));
            this.backButton.setVisibility(View.INVISIBLE);
            this.backThumbView.setVisibility(View.VISIBLE);
        } else {
            // With no back photo the bar offers scanning one, showing the plain icon in place of a
            // thumbnail.
            this.dateLabel.setText(Localizer.translate("Scan back"));
            this.backButton.setVisibility(View.VISIBLE);
            this.backThumbView.setVisibility(View.INVISIBLE);
        }

        this.updateDetailsEnabledAsync();
    }

    /**
     * Runs only when not busy and in normal mode. A cached editedBitmap is reused unless forceRun
     * asks for a new pass.
     */
    private void startSharpy(boolean forceRun) {
        if (this.busy) return;
        if (this.viewMode != ViewMode.NORMAL) return;

        this.startTapCooldown();

        if (forceRun || this.editedBitmap == null) {
            Runnable runSharpy = new Runnable() {
                private void endAnimation() {
                    sharpyAnimator.end();
                }

                public void run() {
                    // Without completed face detection the pass only logs a warning and does
                    // nothing else.
                    if (!SinglePhotoActivity.this.faceDetectionDone) {
                        Log.w("SinglePhotoActivity", "SinglePhotoActivity.onClick: Trying to do sharpy before face detection");
                        Analytics.logWarning("SHARPY_PRE_FACE_DETECTION");
                    } else {
                        // A running Sharpy animation is ended on the UI thread, because Android
                        // animators must be driven from a thread with a Looper.
                        if (SinglePhotoActivity.this.sharpyAnimator != null) {
                            SinglePhotoActivity.this.runOnUiThread(this::endAnimation);
                        }

                        SinglePhotoActivity.this.controlsLayout.setVisibility(View.GONE);
                        SinglePhotoActivity.this.saveToGallery();
                    }
                }
            };

            // The prompt receives the runnable and is shown when it reports itself needed or when
            // the run is forced; otherwise the pass runs at once on the calling thread.
            if (SharpyPrompt.isNeeded() || forceRun) {
                this.setBusy(false);
                SharpyPrompt.show(this, this, runSharpy, forceRun);
            } else {
                runSharpy.run();
            }
        } else {
            // Cached path: the earlier result is applied again and a toast confirms it.
            this.setBusy(false);
            this.onSharpyApplied(this.editedBitmap);
            Popups.showToast(this, "main/sharpy_small_on", "Sharpy enabled");
        }
    }

    /**
     * Does nothing while details are visible; otherwise shows the arrow and plays a bounce.
     */
    private void showArrowButton() {
        if (this.detailsVisible) return;

        // The presence of a click listener marks the button as already set up, so icon, background
        // and listener are assigned only once.
        if (!this.arrowButton.hasOnClickListeners()) {
            if (!this.darkTheme) {
                this.arrowButton.setImageDrawable(IconLoader.load("action/arrow_down_camera"));
            } else {
                this.arrowButton.setImageDrawable(IconLoader.loadTinted("action/arrow_down_camera", getColor(Colors.iconOnDark)));
            }

            // Alpha 178 out of 255 makes the resting background colour about 70 percent opaque.
            int transparent = ColorUtils.setAlphaComponent(backgroundColor2, 178);
            this.arrowButton.setBackgroundColor(transparent);
            this.arrowButton.setOnClickListener(this::onContentClick);
        }

        this.arrowButton.setVisibility(View.VISIBLE);
        int dp = getResources().getDimensionPixelSize(Dimens.arrowBounce);

        // Moves down by the bounce distance and back over 2000 ms; a repeat count of 1 plays it
        // twice, about 4 s in all.
        ObjectAnimator moveDown = ObjectAnimator.ofObject(this.arrowButton, "translationY", new FloatEvaluator(), 0, dp, 0);
        moveDown.setInterpolator(new LinearInterpolator());
        moveDown.setRepeatCount(1);
        moveDown.setDuration(2000L);
        moveDown.start();
    }

}
