/*
 * Full-screen viewer for a single photo. `init` builds a square, matrix-scaled image view of side
 * max(width, height) centred on the root layout, and routes touches from both that view and the
 * root through one gesture detector. `animateEntrance` then grows the photo out of its thumbnail
 * rectangle. Rotations are animated by interpolating the image matrix, while `applyRotation` and
 * `finishEdit` write rotation and edit results back into the photo list file and reload the image.
 * `openSpecialEffect` shows a bottom sheet with a looping preview video before running a
 * caller-supplied action. A shared `interactive` flag is cleared during animations and checked by
 * every touch and click path, and `init` must run once the root layout has a size.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.BottomMenu;
import com.dordanor.Views.Label;
import com.dordanor.Views.MenuSheet;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import anim.MatrixEvaluator;
import dialogs.ViewerDialog;
import listeners.ViewerListener;
import model.PhotoItem;
import res.Ids;
import utils.AssetUtils;
import utils.DateFormatter2;
import utils.Localizer;
import utils.MatrixUtils;
import utils.RectUtils;
import utils.ViewerTask;

/**
 * Activity that receives callbacks from the pager, place picker, viewer panel, dialog and
 * background task through the interfaces it implements, and keeps all viewer state in the fields
 * below.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity
    implements
    PhotoPager.PagerListener,
        PlacePickerFragment.PlacePickerListener,
        ViewerListener,
        ViewerPanel.Listener,
        ViewerDialog.Listener,
        ViewerTask.Listener
{
    /**
     * `animateRotation` uses NOCONTROLS when the photo is turned to 90 or 270 degrees, and NORMAL
     * at 0 degrees and after the entrance animation.
     */
    public enum ViewMode {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS
    }

    /**
     * Colour painted on the placeholder that covers the thumbnail during the entrance animation;
     * it is also the colour the root background fades to.
     */
    protected static final int backgroundColor2 = StyleGuide.COLOR.BACKGROUND_LIGHT;
    private final PointF lastTouch = new PointF();
    private final Matrix drawMatrix = new Matrix();
    private final PointF midPoint;
    private final PointF lastPoint;
    /**
     * Scratch buffer that `setBitmapCorners` fills with three bitmap points, used as the source of
     * `setPolyToPoly`. `animateRotation` and `animateEntrance` both overwrite it.
     */
    private final float[] srcPoints;
    /**
     * Scratch buffer holding three destination points as x,y pairs in indices 0 to 5, paired one
     * by one with srcPoints for a three-point affine mapping.
     */
    private final float[] dstPoints;
    private final BroadcastReceiver shrinkReceiver;
    private ControlsView colorAdjustView;
    private boolean animating;
    /**
     * Thumbnail rectangle the entrance animation starts from. It is rounded outward to whole
     * pixels before use.
     */
    private RectF clipRect2;
    private FrameLayout bannerContainer;
    public float scale;
    TextView counterText;
    protected Guideline bottomGuideline;
    private Guideline topGuideline;
    private Group detailsGroup2;
    private int detailsTopMargin;
    private LinearLayout bottomBar2;
    private Label titleLabel2;
    private GestureDetectorCompat gestureDetector;
    boolean isAnimating2;
    private OrientationEventListener orientationListener;
    private boolean isAnimating;
    boolean backPhotoMode;
    private Group detailsGroup;
    Bitmap photoBitmap;
    protected ImageView photoView;
    protected boolean interactive;
    public ArrayList<PhotoItem> photoList;
    public PhotoItem currentPhoto;
    public ViewMode viewMode;
    ArrayList<String> photoPaths;
    int currentIndex;
    protected SinglePhotoRootLayout rootLayout;
    View anchorView;
    private ImageView backImage;
    private ShapeableImageView backThumbView;
    private QuadEditView editView;
    int editState;
    RectF photoBounds;
    private View overlayView;
    private View dividerView;
    /**
     * Rotation in degrees collected before `applyRotation` adds it to the photo's stored rotation
     * and resets it to 0.
     */
    private int pendingDegrees;
    /**
     * `applyRotation` requires this to be non-null. It cancels the timer, and sets it to null
     * itself only when no rotation is pending.
     */
    Timer rotateTimer;
    private String filePath;
    /**
     * Image path captured on the first `finishEdit` call and never overwritten afterwards.
     */
    private String cachedPath;
    private boolean busy;
    private int fileIndex;
    float baseScale;
    Matrix imageMatrix;
    protected boolean modified;


    /**
     * `apply` selects between committing the edit view's quad together with the colour adjuster,
     * and simply closing the editor. Either way the editor fades out and is removed, and
     * interaction is turned back on.
     */
    private void finishEdit(boolean apply, ColorAdjuster adjuster)
    {
        if (cachedPath == null)
        {
            // Captured before `currentPhoto` is replaced below, so the path belongs to the photo
            // as it was before this edit.
            cachedPath = currentPhoto.getImagePath();
        }
        if (apply)
        {
            // The list file is read from the photo being replaced, so the edited quad is saved
            // into the same file.
            File file = currentPhoto.getListFile();
            PhotoItem editedQuad = editView.getEditedQuad();
            currentPhoto = editedQuad;
            // Any state other than -1 is reset to 0, while -1 is kept. For example, a state of 3
            // becomes 0 and -1 stays -1.
            editedQuad.setState(editedQuad.getState() != -1 ? 0 : -1);
            currentPhoto.setColorAdjuster(adjuster);
            // The edited item is stored at its own index so that the whole list written next holds
            // the new version.
            photoList.set(currentPhoto.getIndex(), currentPhoto);
            PhotoItem.save(file, photoList);
            reloadPhoto(true);
            // In back-photo mode a second list, loaded from `filePath`, also holds this photo at
            // `fileIndex`. That entry is given the new image path and the list is written back.
            if (backPhotoMode)
            {
                ArrayList<PhotoItem> list = new ArrayList<>();
                PhotoItem.load(new File(filePath), list);
                DateFormatter2.update(list.get(fileIndex), currentPhoto.getImagePath());
                PhotoItem.save(new File(filePath), list);
            }
        }
        // After applying, the editor stays visible for a second before its 333 ms fade begins. A
        // cancel starts the fade at once.
        int delay = apply ? 1000 : 0;
        // Disabled first so the editor ignores input while it fades out.
        editView.setEnabled(false);
        editView.animate().setDuration(333).setStartDelay(delay).alpha(0f).withEndAction(
            new Runnable()
            {
                @Override
                public void run()
                {
                    detailsGroup.setVisibility(View.VISIBLE);
                    titleLabel2.setVisibility(View.VISIBLE);
                    // The editor is removed and the field cleared only after the fade ends, so the
                    // whole fade plays on a live view.
                    rootLayout.removeView(editView);
                    editView = null;
                    interactive = true;
                }
            }).start();
    }

    private void onCancelClick(View view)
    {
        rotatePhoto();
    }

    @SuppressLint("InflateParams")
    private void openSpecialEffect(final JSONObject json, final Runnable onSuccess) {
        if(editState != 2)
            return;

        setBusy(false);

        // Shared by the direct path, the sheet's OK button and the purchase dialog, so each of
        // them dismisses the sheet and calls `setBusy(true)` before running `onSuccess`.
        final Runnable applyEffect = new Runnable() {
            @Override
            public void run() {

                MenuSheet.dismiss(getSupportFragmentManager(), "SPECIAL_EFFECT");
                setBusy(true);

                onSuccess.run();
            }
        };

        if(onSuccess == null || !CloudHelper.getBoolean("PURCHASE_EFFECT_PURCHASE_OK")) {

            try {
                final HashMap<String, String> replacementMap = new HashMap<>();
                replacementMap.put("<ICON>", json.getString("Icon"));
                replacementMap.put("<TITLE>", Localizer.formatTitle(json.getString("Title")));
                replacementMap.put("<SUBTITLE>", Localizer.formatSubtitle(json.getString("Subtitle")));

                // The OK button that leads to `applyEffect` is inserted into the template only
                // when `onSuccess` is non-null. Without it, the template's `<BUTTON>` placeholder
                // is replaced by an empty string.
                final String buttonString = onSuccess != null ? "{ \"Type\" : \"ActionButton\", \"Text\" : \"Try it out\", \"Tag\" : \"OK\" }, { \"Type\" : \"MidSpace\" }," : "";

                replacementMap.put("<BUTTON>", buttonString);
                final String menuStr = AssetUtils.loadTemplate(this, "memos/special_effect.json", replacementMap);
                BottomMenu menu = new BottomMenu(this, menuStr, new BottomMenu.Listener() {
                    @Override
                    public void onAction(String tag) {
                        if (tag.equalsIgnoreCase("CANCEL")) {
                            MenuSheet.dismiss(getSupportFragmentManager(), "SPECIAL_EFFECT");
                            setBusy(true);

                        } else if (tag.equalsIgnoreCase("OK")) {
                            // When the `DID_ANIMATION_DOWNLOADED` flag is false the effect runs
                            // directly. When it is true, a purchase dialog is shown and given
                            // `applyEffect` instead.
                            if(!CloudHelper.getBoolean("DID_ANIMATION_DOWNLOADED")) {
                                applyEffect.run();
                            } else {
                                analytics.Analytics.logEvent("PURCHASE_EFFECT_PURCHASE_TRANSACTION");
                                new com.dordanor.Account.PurchaseDialog(applyEffect)
                                        .show(getSupportFragmentManager(), "VIDEO_EFFECT_PURCHASE");
                            }
                        }
                    }
                });

                // The preview layout is inflated without a parent and then added into the sheet's
                // view tagged VIDEO.
                ViewGroup videoProxy = (ViewGroup) menu.getViewByTag("VIDEO");

                ConstraintLayout constraintLayout = (ConstraintLayout)(LayoutInflater.from(this).inflate(res.Layouts.specialEffectVideo, null));

                FrameLayout frame_videoLayout = constraintLayout.findViewById(Ids.videoFrame);

                VideoView v = frame_videoLayout.findViewById(Ids.videoView);
                FrameLayout beforeLayout = frame_videoLayout.findViewById(Ids.beforeLayout);

                frame_videoLayout.setForeground(ContextCompat.getDrawable(this, AssetUtils.getDrawableId(json.optString("Image"))));
                int screenDensity = getResources().getDisplayMetrics().densityDpi;
                Log.d("SinglePhotoActivity", "openSpecialEffect: " + screenDensity);

                // Padding in pixels is chosen from the density buckets 160, 240, 320 and 480 dpi.
                // For example, a 420 dpi screen falls into the fourth branch and gets (120, 20,
                // 120, 100).
                if (screenDensity <= 160) {
                    frame_videoLayout.setPadding(0,0,20,15 );
                } else if (screenDensity <= 240) {
                    frame_videoLayout.setPadding(40,5,40,35 );
                } else if (screenDensity <= 320) {
                    frame_videoLayout.setPadding(80,10,80,70 );
                } else if(screenDensity <= 480) {
                    frame_videoLayout.setPadding(120,20,120,100 );
                } else {
                    frame_videoLayout.setPadding(140,60,140,120 );
                }

                videoProxy.addView(constraintLayout);

                int videoId = AssetUtils.getRawId(json.optString("Video"));

                // The video is addressed by the raw resource id found from the JSON "Video" name,
                // through an android.resource URI built on this package.
                v.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoId));

                v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Looping is set when the player is prepared, so the preview repeats for
                        // as long as the sheet is shown.
                        mp.setLooping(true);
                        mp.start();
                    }
                });

                v.start();

                MenuSheet.show(getSupportFragmentManager(), menu, "SPECIAL_EFFECT")
                        .setOnShown(new Runnable() {
                            @Override
                            public void run() {
                                // `beforeLayout` is made visible only once the sheet reports that
                                // it is shown.
                                setBusy(true);
                                beforeLayout.setVisibility(View.VISIBLE);
                            }
                        });

                analytics.Analytics.logEvent("PHOTO_EFFECTS_SHOW_POPUP_DID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            applyEffect.run();
        }
    }


    /**
     * Each call starts its own thread that sets the adjuster and reloads the photo. Two calls made
     * close together are not ordered against each other.
     */
    private void adjustColorAsync(final ColorAdjuster adjustment)
    {
        new Thread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    currentPhoto.setColorAdjuster(adjustment);
                    reloadPhoto(false);
                }
            }).start();
    }

    /**
     * Ignores the tap while the view is not interactive, while busy, or outside NORMAL mode.
     * Otherwise it starts the tap cooldown before opening the live portrait.
     */
    private void onEditClick2(View view)
    {
        if (!interactive)
        {
            return;
        }

        if(busy){
            return;
        }

        if (viewMode != ViewMode.NORMAL) return;

        startTapCooldown();

        openLivePortrait();
    }

    /**
     * `degrees` is the change and `targetDegrees` the final orientation. A call is dropped while
     * another rotation is running, while interaction is off, or while the root layout is not
     * shown.
     */
    private void animateRotation(int degrees, final int targetDegrees)
    {
        if (animating || !interactive) return;
        if (!rootLayout.isShown())
        {
            return;
        }
        animating = true;
        interactive = false;

        // Map photo rect
        Matrix startMatrix = photoView.getImageMatrix();
        // The photo's current on-screen rectangle, taken before the view's rotation changes.
        final RectF startRect = mapPhotoRect(startMatrix);

        if (targetDegrees == 90 || targetDegrees == 270) setViewMode(ViewMode.NOCONTROLS, false);
        else if (targetDegrees == 0) setViewMode(ViewMode.NORMAL, false);

        // The step is wrapped into the range 0 to 359. For example, a target of 0 reached from a
        // change of 90 gives -90 + 360 = 270, which uses the last branch.
        int currentRotation = targetDegrees - degrees;
        if (currentRotation < 0) currentRotation += 360;
        // The view is turned to its final angle at once. midMatrix below rotates the image back
        // against this, so the first frame looks unchanged.
        photoView.setRotation(360 - targetDegrees);

        final Matrix endMatrix = fitBitmapMatrix(photoBitmap);

        Matrix midMatrix = new Matrix();
        // Width serves as the side length because `init` makes `photoView` square.
        int size = photoView.getWidth();
        if (currentRotation == 90)
        {
            // For a 90-degree step each point (x, y) of the old rectangle maps to (size - y, x)
            // inside the square view.
            dstPoints[0] = size - startRect.top;
            dstPoints[1] = startRect.left;
            dstPoints[2] = size - startRect.top;
            dstPoints[3] = startRect.right;
            dstPoints[4] = size - startRect.bottom;
            dstPoints[5] = startRect.right;
        }
        else if (currentRotation == 180)
        {
            // For a 180-degree step each point maps to (size - x, size - y).
            dstPoints[0] = size - startRect.left;
            dstPoints[1] = size - startRect.top;
            dstPoints[2] = size - startRect.right;
            dstPoints[3] = size - startRect.top;
            dstPoints[4] = size - startRect.right;
            dstPoints[5] = size - startRect.bottom;
        }
        else
        {
            // For the remaining case, 270 degrees, each point maps to (y, size - x).
            dstPoints[0] = startRect.top;
            dstPoints[1] = size - startRect.left;
            dstPoints[2] = startRect.top;
            dstPoints[3] = size - startRect.right;
            dstPoints[4] = startRect.bottom;
            dstPoints[5] = size - startRect.right;
        }
        setBitmapCorners(srcPoints, photoBitmap);
        // Three point pairs fix an affine matrix, which is enough to place the rectangle's rotated
        // corners exactly.
        midMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);
        photoView.setImageMatrix(midMatrix);

        // Only an end value is given, so the animator reads the current `imageMatrix` (midMatrix)
        // as its start and moves it to the fitted matrix over 2000 ms.
        ObjectAnimator animator = ObjectAnimator.ofObject(photoView, "imageMatrix",
                new MatrixEvaluator(), endMatrix).setDuration(2000);
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                interactive = false;
                isAnimating2 = true;
                if (targetDegrees == 0)
                {
                    // When returning to 0 degrees, `photoBounds` is recomputed from the final
                    // matrix before NORMAL mode is restored.
                    photoBounds = mapPhotoRect(endMatrix);
                    setViewMode(ViewMode.NORMAL, false);
                }
                backImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                backImage.setRotation(360 - targetDegrees);
                baseScale = MatrixUtils.getScale(endMatrix);
                animating = false;
                interactive = true;
                isAnimating2 = false;
                // Left true only for the landscape targets of 90 and 270 degrees.
                isAnimating = targetDegrees == 90 || targetDegrees == 270;
                imageMatrix = fitBitmapMatrix(photoBitmap);
                restoreNormalView();
            }
        });
        animator.addUpdateListener(
            new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // Cleared on every frame so that nothing turns interaction back on before the
                    // animation ends.
                    interactive = false;
                }
            });
        animator.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init()
    {
        // A single listener is shared by the root layout and `photoView`. Events are swallowed
        // while interaction is off or while the colour-adjust or overlay view is visible.
        View.OnTouchListener listener =
            new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (!interactive) return true;

                    if(colorAdjustView != null && colorAdjustView.getVisibility() == View.VISIBLE) return true;
                    if(overlayView != null && overlayView.getVisibility() == View.VISIBLE) return true;

                    boolean consumed;
                    if (v.getId() == rootLayout.getId())
                    {
                        // Shifts root-layout coordinates into `photoView` coordinates. For
                        // example, a 1080×1920 root gives a square of 1920 at x = -420, so a touch
                        // at x 540 becomes 540 + 420 = 960.
                        event.offsetLocation((photoView.getWidth() - rootLayout.getWidth()) / 2, 0);
                    }
                    consumed = gestureDetector.onTouchEvent(event);
                    // Every finger lift ends a drag and is consumed, whatever the gesture detector
                    // returned.
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        onDragReleased();
                        consumed = true;
                    }

                    return consumed;
                }
            };
        rootLayout.setOnTouchListener(listener);
        // The square's side is the larger root dimension, so the photo can be rotated to either
        // orientation without resizing the view. It is centred, so one axis overhangs the root.
        int size = Math.max(rootLayout.getWidth(), rootLayout.getHeight());
        photoView = new ImageView(this);
        photoView.setId(Ids.photo);
        photoView.setX((rootLayout.getWidth() - size) / 2.0f);
        photoView.setY((rootLayout.getHeight() - size) / 2.0f);
        photoView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        photoView.setOnTouchListener(listener);
        photoView.setScaleType(ImageView.ScaleType.MATRIX);
        // Added at index 1 in the root layout, while `backImage` is appended after it with the
        // same size and position.
        rootLayout.addView(photoView, 1);

        backImage = new ImageView(this);
        backImage.setId(View.generateViewId());
        backImage.setX((rootLayout.getWidth() - size) / 2.0f);
        backImage.setY((rootLayout.getHeight() - size) / 2.0f);
        backImage.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        backImage.setScaleType(ImageView.ScaleType.MATRIX);
        rootLayout.addView(backImage);

        // `animateEntrance` reads `photoBitmap` and `imageMatrix`, so it runs only after the photo
        // has been found and loaded.
        findQuad(photoPaths.get(currentIndex), true);
        loadNewPhoto();
        animateEntrance();
        interactive = true;
    }

    /**
     * Adds the collected degrees to the photo's rotation, wraps the result once into 0 to 359,
     * resets the state (keeping -1) and reloads. The sum is assumed to be within one turn of that
     * range: for example, 270 + 180 = 450 becomes 90.
     */
    private void applyRotation()
    {
        if (rotateTimer == null)
        {
            Log.e("SinglePhotoActivity", "applyRotation: apply rotate timer is null!" );
            return;
        }
        rotateTimer.cancel();
        if (pendingDegrees == 0)
        {
            // No pending rotation
            rotateTimer = null;
            return;
        }
        int oldRotation = currentPhoto.getRotation();
        int newRotation = oldRotation + pendingDegrees;
        pendingDegrees = 0;
        if (newRotation >= 360) newRotation -= 360;
        else if (newRotation < 0) newRotation += 360;
        currentPhoto.setRotation(newRotation);
        currentPhoto.setState(currentPhoto.getState() == -1 ? -1 : 0);
        reloadPhoto(true);
    }

    private void onBackClick(View view)
    {
        goBack(false);
    }

    /**
     * In back-photo mode it only switches to NORMAL mode. Otherwise it grows the photo from the
     * thumbnail rectangle to the full square in 250 ms while the background fades in.
     */
    private void animateEntrance()
    {
        if (backPhotoMode)
        {
            setViewMode(ViewMode.NORMAL, false);
            return;
        }
        interactive = false;

        final Rect clip = new Rect();
        clipRect2.roundOut(clip);
        // The placeholder is positioned in `bannerContainer` coordinates, while `endRect` below is
        // the same rectangle in `photoView` coordinates.
        final Rect clipRect = RectUtils.mapToView(clip, bannerContainer);
        final View banner = new View(this);
        banner.setX(clipRect.left);
        banner.setY(clipRect.top);
        bannerContainer.addView(banner, 0,
            new ViewGroup.LayoutParams(clipRect.width(), clipRect.height()));
        banner.setBackgroundColor(backgroundColor2);

        Rect endRect = RectUtils.mapToView(clip, photoView);

        final float aspect =
            (float)photoBitmap.getWidth() / photoBitmap.getHeight();
        final RectF rectF = new RectF();
        // The bitmap's shorter side spans the clip rect's width
        if (photoBitmap.getWidth() > photoBitmap.getHeight())
        {
            // For example, a 4000×3000 bitmap (aspect 1.333) with a clip width of 300 gives a
            // 400×300 rectangle centred on the clip. A 3000×4000 bitmap (aspect 0.75) gives
            // 300×400 instead.
            rectF.set(endRect.centerX() - endRect.width() * aspect / 2, endRect.centerY() - endRect.width() / 2f,
                endRect.centerX() + endRect.width() * aspect / 2, endRect.centerY() + endRect.width() / 2f);
        }
        else
        {
            rectF.set(endRect.centerX() - endRect.width() / 2f, endRect.centerY() - endRect.width() / aspect / 2,
                endRect.centerX() + endRect.width() / 2f, endRect.centerY() + endRect.width() / aspect / 2);
        }
        setBitmapCorners(srcPoints, photoBitmap);
        // Three corners of the rectangle, top-left, top-right and bottom-right, paired with the
        // corners `setBitmapCorners` writes.
        dstPoints[0] = rectF.left;
        dstPoints[1] = rectF.top;
        dstPoints[2] = rectF.right;
        dstPoints[3] = rectF.top;
        dstPoints[4] = rectF.right;
        dstPoints[5] = rectF.bottom;
        final Matrix startMatrix = new Matrix();
        startMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);

        final Rect endClip = new Rect();
        int size = Math.max(rootLayout.getWidth(), rootLayout.getHeight());
        // The clip grows from the thumbnail rectangle to the whole square view.
        endClip.set(0, 0, size, size);

        ObjectAnimator animator1 = ObjectAnimator.ofObject(photoView, "imageMatrix",
            new MatrixEvaluator(), startMatrix, imageMatrix);
        animator1.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator animator2 = ObjectAnimator.ofObject(photoView, "clipBounds",
            new RectEvaluator(), endRect, endClip);
        ObjectAnimator animator3 = ObjectAnimator.ofObject(rootLayout, "backgroundColor",
            new ArgbEvaluator(), Color.TRANSPARENT, backgroundColor2);
        // Only an end value is given, so the bottom bar fades from its current alpha to 1.
        ObjectAnimator animator4 = ObjectAnimator.ofObject(bottomBar2, "alpha",
            new FloatEvaluator(), 1f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator1, animator2, animator3, animator4);
        set.setDuration(250);
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                isAnimating2 = true;
                counterText.setVisibility(View.GONE);

                // The counter and the details group are hidden while the photo expands.
                detailsGroup2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                bannerContainer.removeView(banner);
                isAnimating2 = false;
                setViewMode(ViewMode.NORMAL, false);
                // Orientation changes are listened for only from the end of the entrance animation
                // onward.
                orientationListener.enable();
                restoreNormalView();
                interactive = true;
            }
        });
        set.start();
    }

    /**
     * Uses the same three guards and the tap cooldown as the edit button, then starts detection.
     */
    private void onInfoClick2(View view)
    {
        if (!interactive)
        {
            return;
        }

        if(busy)
            return;

        if (viewMode != ViewMode.NORMAL) return;

        startTapCooldown();

        startDetection();
    }
}
