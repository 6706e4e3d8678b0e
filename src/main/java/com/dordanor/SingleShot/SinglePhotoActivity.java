/*
 * Shows one photo full screen in a single activity and hosts the photo's details, editing, voice
 * recording, sharing and back-photo capture. loadNewImage decodes the photo's "_thumb.jpg" sibling
 * and fits it with an image matrix. It also resets per-photo state and snapshots photoItems into
 * savedItems. A back photo arrives either as a camera result or as a local broadcast: both set
 * backPhotoFile, then either flip the view to the back side or reload the current quad. The fields
 * are shared state read by the receivers, animator listeners and the LoaderTask that startLoader
 * runs on its own thread.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.s_2;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.AppContextHolder;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Core.FileUtils;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.BubbleView;
import com.dordanor.Views.CompareView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.ToastView;

import analytics.Analytics;

import dialogs.DialogListener;

import editing.EditorFragment;

import model.PhotoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import res.DimenIds;
import res.DrawableIds;
import res.ViewIds;

import tasks.PendingTask;

import util.DateFormatter2;
import util.ImageCache;
import util.MatrixUtils;
import util.PhotoSharer;
import util.RectUtils;

import vision.FaceDetector;

/**
 * Implements the listener interfaces of the pager, place picker, dialogs, actions view, editor
 * fragment and sharer, so callbacks from each of them act on this one instance's fields.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity implements PhotoPager.PagerListener,
        PlacePickerFragment.PlacePickerListener, DialogListener, ActionsView.Listener, EditorFragment.Callback,
        PhotoSharer.Listener {

    /**
     * One hint's three strings. loadNewImage clears currentHint and resets hintCount to zero for
     * each new photo.
     */
    static class Hint {
        String first;
        String hintText;
        String hintIcon;

        public Hint(String first, String hint, String icon) {
            this.first = first;
            this.hintText = hint;
            this.hintIcon = icon;
        }
    }

    /**
     * Display modes switched through setViewMode; reloadPhoto and the back-photo receiver both
     * return to NORMAL.
     */
    public enum ViewMode {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS
    }

    /**
     * Classification of the touch gesture in progress, held in gestureState.
     */
    enum GestureState {
        UNDETERMINED,
        DETAILS,
        LEFTRIGHT,
        CLOSE,
        PANPINCH
    }

    /**
     * Starting value of backgroundColor, and the root background that loadNewImage sets in
     * back-photo mode.
     */
    protected static final int backgroundColor2 = StyleGuide.COLOR.BACKGROUND_LIGHT;
    private static final int backgroundDarkColor = StyleGuide.COLOR.BACKGROUND_DARK;
    /**
     * Resolved once, when the class is initialized, so AppContextHolder must be able to resolve
     * dimensions before this activity class is first used.
     */
    private static final int spacingPx = AppContextHolder.dimenPx(DimenIds.controlSpacing);
    /**
     * These three flags are static, so every instance of the activity in the process shares them
     * and they outlive a single activity.
     */
    static boolean debugOverlayEnabled = false;
    static boolean cropModeActive = false;
    static boolean shareModeActive = false;
    private ShapeableImageView thumbImage;
    private Matrix baseMatrix;
    private ConstraintLayout controlsLayout;
    private ConstraintLayout.LayoutParams controlsLayoutParams;
    private Label titleLabel;
    private Rect cropRect;
    private ImageView backButton;
    private int keyboardInset;
    private ImageView arrowButton;
    private ImageView compareButton;
    SharedPreferences prefs;
    private ShapeableImageView avatarImage;
    private OrientationEventListener orientationListener;
    private Label dateLabel;
    private Bitmap originalBitmap;
    private LinearLayout bottomBar;
    private String filePath;
    private LinearLayout actionBar;
    private int lastOrientation;
    private ImageView micButton;
    private boolean fileDeleted;
    private ImageView sharpyButton;
    private PhotoItem backPhotoItem;
    private View closeOverlay;
    /**
     * Image rectangle under imageMatrix, recomputed by loadNewImage together with baseScale.
     */
    RectF photoBounds;
    GestureState gestureState;
    AnimatorSet sharpyAnimator;
    ArrayList<String> photoPaths;
    /**
     * Reset to 0 by each load.
     */
    int dragOffset;
    public ZoomController zoomController;
    File albumFile;
    Hint currentHint;
    public ViewMode viewMode;
    int currentIndex;
    public ArrayList<PhotoItem> photoItems;
    /**
     * Reset to 0 by each load; selectedQuadIndex is reset to -1 at the same time.
     */
    int pendingRotation;
    int selectedQuadIndex;
    public PhotoItem currentPhoto;
    /**
     * Set by the camera result and by backPhotoReceiver; the receiver sets it to null when the
     * broadcast carries no path.
     */
    File backPhotoFile;
    private int imageWidth;
    private String sharePath;
    public float scale;
    private int imageHeight;
    boolean hintShown;
    protected SinglePhotoRootLayout rootLayout;
    boolean beforeAfterPending;
    protected FrameLayout contentFrame;
    private PendingTask pendingTask;
    protected ImageView photoView;
    float baseScale;
    protected Guideline topGuideline;
    private ArrayList<PhotoItem> originalItems;
    boolean detailsVisible;
    boolean hasBeforeAfter;
    protected boolean zoomed;
    private int captionMargin;
    boolean isMoving;
    private LinearLayout toolbar;
    private int hintMargin;
    private Group detailsGroup;
    private int buttonMargin;
    private ImageView backImage;
    private int hintCount;
    private EditView editView;
    boolean backPhotoMode;
    private Timer hideTimer;
    private View dimView;
    private boolean hasDetails;
    Bitmap cachedBitmap;
    private FrameLayout cropFrame;
    boolean colorsEdited;
    private Label hintLabel;
    boolean reloadPending;
    private boolean isActive;
    private CropBorderView cropView;
    boolean loadFinished;
    private ImageCache imageCache;
    LinearLayout cropControls;
    /**
     * startLoader clears this flag and loadFinished before it hands LoaderTask to a new executor.
     */
    boolean loadCancelled;
    private FrameLayout overlayFrame;
    EditText titleEdit;
    boolean editMode;
    private CompareView compareView;
    View topSpacer;
    private FaceDetector faceDetector;
    private View handleView;
    boolean frameMode;
    private HashMap<String, View> loadingViews;
    PhotoPager photoPager;
    /**
     * Thumbnail decoded by loadNewImage; backPhotoReceiver puts it back on photoView after
     * reloading the quad.
     */
    Bitmap photoBitmap;
    TextView counterText;
    private BubbleView bubbleView;
    private RectF cropBounds;
    private Barrier barrier;
    private Matrix cropMatrix;
    ShapeableImageView leftThumb;
    private s_2 windowInsets;
    ShapeableImageView rightThumb;
    View thumbDivider;
    private Bitmap thumbBitmap;
    private Guideline bottomGuideline;
    private RectF thumbBounds;
    private Guideline middleGuideline;
    Matrix imageMatrix;
    ImageView flipButton;
    ExecutorService executor;
    private ImageView colorizeButton;
    private Label subtitleLabel;
    private Group backPhotoGroup;
    private Group editGroup;
    Bitmap fullResBitmap;
    /**
     * These final objects are created once per activity and changed in place; shrinkReceiver, for
     * example, copies into shrinkRect rather than replacing it.
     */
    private final PointF touchPoint = new PointF();
    private final Matrix drawMatrix = new Matrix();
    final CloudHelper cloudManager = CloudHelper.getInstance();
    private final RectF shrinkRect = new RectF();
    private final Rect visibleRect = new Rect();
    private final Matrix inverseMatrix = new Matrix();
    private final boolean debugTouches;
    private final PointF startPoint;
    private final PointF lastPoint;
    private final PointF midPoint;
    private final float[] animPoints;
    private final float[] srcCorners;
    private final float[] dstCorners;
    private final PointF pivotPoint;
    private final Matrix startMatrix;
    private final BroadcastReceiver shrinkReceiver;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final Matrix animMatrix;
    protected boolean interactive;
    private int backgroundColor;
    private int defaultBackground;
    private int rotation;
    private boolean animating;
    boolean isZooming;
    private final ValueAnimator.AnimatorUpdateListener matrixUpdateListener;
    Timer rotateTimer;
    private int pendingDegrees;
    String backPhotoPath;
    String pageName;
    private float fitScale;
    boolean hintPending;
    boolean firstHintShown;
    /**
     * Stays null until the first backupPhotoItems call, which loadNewImage makes at the end of a
     * normal load.
     */
    private ArrayList<PhotoItem> savedItems;
    private final BroadcastReceiver backPhotoReceiver;
    private boolean backPhotoDone;
    private boolean editPending;
    private final ActivityResultLauncher<Intent> cameraLauncher;
    private boolean firstLoad;

    /**
     * Both launchers are registered here, during construction, because the activity-result API
     * accepts registration only before the activity reaches the STARTED state.
     */
    public SinglePhotoActivity() {
        debugTouches = false;
        startPoint = new PointF();
        lastPoint = new PointF();
        midPoint = new PointF();
        animPoints = new float[4];
        srcCorners = new float[8];
        dstCorners = new float[8];
        pivotPoint = new PointF();
        startMatrix = new Matrix();
        shrinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // RectF.set copies the four coordinates, so any code that holds shrinkRect sees
                // the new bounds.
                shrinkRect.set((RectF) intent.getExtras().get("com.dordanor.shrinkToRect"));
            }
        };
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // The permission result goes to the fragment tagged VOICE_RECORD; if none
                        // is attached, or it is not a VoiceRecordFragment, the result is dropped.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("VOICE_RECORD");
                        if (fragment instanceof VoiceRecordFragment) {
                            ((VoiceRecordFragment) fragment).onPermissionResult(result);
                        }
                    }
                });
        animMatrix = new Matrix();
        interactive = false;
        backgroundColor = backgroundColor2;
        defaultBackground = 0;
        rotation = 0;
        animating = false;
        isZooming = false;
        // Keeps the title edit just below the image while the image matrix animates.
        matrixUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Touch interaction is switched off on every frame of the matrix animation.
                interactive = false;
                animMatrix.set((Matrix) animation.getAnimatedValue());
                // Bottom edge of the image under this frame's matrix. If it is 1200.6 and
                // captionMargin is 24, the int cast gives a top margin of 1224.
                float bottom = getImageRect(animMatrix).bottom;
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) titleEdit.getLayoutParams();
                params.topMargin = (int) (bottom + captionMargin);
                titleEdit.setLayoutParams(params);
            }
        };
        rotateTimer = null;
        pendingDegrees = 0;
        backPhotoPath = "";
        pageName = "";
        fitScale = 0.0F;
        hintPending = false;
        firstHintShown = false;
        savedItems = null;
        backPhotoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent.getExtras().getString("com.dordanor.backPhotoPath");
                // A missing path means the back photo was removed: the reference is cleared and a
                // "Deleted" toast appears after 1000 ms.
                if (path == null) {
                    backPhotoFile = null;
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToastView.show(SinglePhotoActivity.this, "main/done", "Deleted");
                        }
                    }, 1000L);
                } else {
                    backPhotoFile = new File(path);
                }
                // The quad is found and reloaded first, so photoBitmap and imageMatrix are up to
                // date before they are pushed to photoView. Interaction is re-enabled only after
                // the normal view has been restored.
                findQuad(currentPhoto.getPath(), true);
                reloadQuad(currentPhoto.getPath(), currentIndex);
                photoView.setImageBitmap(photoBitmap);
                photoView.setImageMatrix(imageMatrix);
                setViewMode(ViewMode.NORMAL, false);
                restoreNormalView();
                interactive = true;
            }
        };
        backPhotoDone = false;
        editPending = false;
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // There are three early exits, each logged: a result code other than OK,
                        // no result intent, and no photo filename extra, which means no shot was
                        // taken.
                        if (result.getResultCode() != RESULT_OK) {
                            Log.d("SinglePhotoActivity", "onActivityResult: result is not OK, it's " + result.getData());
                            return;
                        }
                        if (result.getData() == null) {
                            Log.d("SinglePhotoActivity", "No result data from camera activity");
                            return;
                        }
                        String fileName = result.getData().getStringExtra("com.dordanor.photo_filename");
                        if (fileName == null) {
                            Log.d("SinglePhotoActivity", "onActivityResult: No shots taken");
                            return;
                        }
                        backPhotoFile = new File(fileName);
                        // In normal mode the view flips to the new back photo after a 500 ms
                        // delay. In back-photo mode photoPaths is replaced by a one-element list
                        // with the new file, and the image is loaded again.
                        if (!backPhotoMode) {
                            flipToBackPhoto(500);
                        } else {
                            photoPaths = new ArrayList<>(1);
                            photoPaths.add(backPhotoFile.getPath());
                            findQuad(backPhotoFile.getPath(), true);
                            loadNewImage();
                        }
                    }
                });
        firstLoad = true;
    }

    // Adds a button beside the title edit and includes it in the barrier.
    private ImageView addRecordButton() {
        ImageView view = new ImageView(this);
        view.setId(View.generateViewId());
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = buttonMargin;
        params.e = titleEdit.getId();
        params.h = titleEdit.getId();
        params.j = findViewById(ViewIds.captionAnchor).getId();
        view.setImageResource(DrawableIds.microphone);
        // The barrier's ids are copied into an array one longer, with the new button's id
        // appended. For example, [a, b] becomes [a, b, new], so the barrier also accounts for the
        // button.
        int[] referencedIds = barrier.getReferencedIds();
        int length = referencedIds.length;
        int[] ids = new int[length + 1];
        System.arraycopy(referencedIds, 0, ids, 0, referencedIds.length);
        ids[length] = view.getId();
        barrier.setReferencedIds(ids);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVoiceRecorder();
            }
        });
        rootLayout.addView(view, params);
        return view;
    }

    /**
     * With a full-resolution bitmap available, the reload goes to loadPhotoAndRun. Otherwise the
     * view returns to NORMAL, rotateTimer and reloadPending are cleared, and the runnable is not
     * run.
     */
    private void reloadPhoto(boolean animate, Runnable runnable) {
        if (fullResBitmap != null) {
            loadPhotoAndRun(animate, runnable);
        } else {
            setViewMode(ViewMode.NORMAL);
            rotateTimer = null;
            reloadPending = false;
        }
    }

    /**
     * Each item is cloned into a new list of the same size, so replacing or reordering entries in
     * photoItems leaves the snapshot unchanged.
     */
    private void backupPhotoItems() {
        savedItems = new ArrayList<>(photoItems.size());
        for (PhotoItem item : photoItems) {
            savedItems.add(item.clone());
        }
    }

    /**
     * Builds a fresh image from fullResBitmap, using the EXIF orientation of the shot that belongs
     * to the current path together with the current photo's corners, rotation and colour mode. It
     * returns null when no shot path can be derived or the EXIF data cannot be read.
     */
    private Bitmap recreateImage() {
        ExifInterface exif;
        try {
            String shotPath = PhotoItem.getShotPath(photoPaths.get(currentIndex));
            if (shotPath == null) {
                Log.i("SinglePhotoActivity", "recreateImage: Can't get the shot path from inner name");
                return null;
            }
            exif = new ExifInterface(shotPath);
        } catch (IOException e) {
            Log.e("SinglePhotoActivity", "recreateImage: ", e);
            return null;
        }
        String orientation = exif.getAttribute("Orientation");
        // When the Orientation tag is absent, ORIENTATION_NORMAL is used as the default.
        if (orientation == null) {
            Log.i("SinglePhotoActivity", "recreateImage: can't get jpegOrientation, putting ORIENTATION_NORMAL");
            orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
        }
        int jpegOrientation = Integer.parseInt(orientation);
        PhotoItem photo = currentPhoto;
        return photo.renderBitmap(fullResBitmap, jpegOrientation, photo.getCorners(), currentPhoto.getRotation(), 4000, 11,
                currentPhoto.getColorMode());
    }

    // Flips the photo view around its vertical axis to show the back photo.
    private void flipToBackPhoto(int startDelay) {
        // String.replace swaps every ".jpg", so "/p/x.jpg" becomes "/p/x_thumb.jpg". If that
        // thumbnail cannot be decoded, the activity finishes with no transition animation.
        String thumbPath = backPhotoFile.getPath().replace(".jpg", "_thumb.jpg");
        Bitmap thumb = BitmapFactory.decodeFile(thumbPath, new BitmapFactory.Options());
        if (thumb == null) {
            Log.e("SinglePhotoActivity", "loadNewImage: Can't get thumb for image " + thumbPath);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        Rect rect = getImageRect(imageMatrix);
        rect.set(RectUtils.convertRect(rect, photoView, rootLayout));
        Matrix thumbMatrix = computeFitMatrix(thumb, false);
        photoView.setVisibility(View.VISIBLE);
        float density = getResources().getDisplayMetrics().density;
        // Camera distance is multiplied by screen density so that the 3D flip has a similar
        // perspective on screens of different density.
        photoView.setCameraDistance(density * 8000.0F);
        ObjectAnimator flip = ObjectAnimator.ofObject(photoView, "rotationY", new FloatEvaluator(), Integer.valueOf(180))
                .setDuration(500L);
        flip.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // At the halfway point the view is edge-on at 90 degrees, so the bitmap swap is
                // hidden there. New values from -180 to 0 make the rotation continue from -90
                // (-180 + 0.5 × 180) to 0, so the back photo ends facing the viewer without being
                // mirrored. The listener removes itself so the swap happens only once.
                if (animator.getAnimatedFraction() >= 0.5) {
                    flip.removeUpdateListener(this);
                    photoView.setImageBitmap(thumb);
                    animator.setFloatValues(-180.0F, 0.0F);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    photoView.setImageMatrix(thumbMatrix);
                    flipButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        flip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                openBackPhotoCapture();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Captions, counters, toolbars and edit controls are hidden when the flip starts,
                // so only the turning image is seen.
                titleEdit.setVisibility(View.GONE);
                counterText.setVisibility(View.GONE);
                flipButton.setVisibility(View.INVISIBLE);
                toolbar.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.GONE);
                editGroup.setVisibility(View.GONE);
                // micButton may be null, so it is checked before it is hidden.
                if (micButton != null) {
                    micButton.setVisibility(View.GONE);
                }
            }
        });
        // The camera callback passes 500 here, so the flip waits half a second before it starts.
        flip.setStartDelay(startDelay);
        flip.start();
        Analytics.logEvent("VIEW_BACKPHOTO");
    }

    /**
     * Fills eight floats as x,y pairs clockwise from the top-left corner. For a 400×300 bitmap the
     * result is [0,0, 400,0, 400,300, 0,300], the same order that setRectCornersF uses.
     */
    private void setBitmapCorners(float[] corners, Bitmap bitmap) {
        corners[0] = 0.0F;
        corners[1] = 0.0F;
        corners[2] = bitmap.getWidth();
        corners[3] = 0.0F;
        corners[4] = bitmap.getWidth();
        corners[5] = bitmap.getHeight();
        corners[6] = 0.0F;
        corners[7] = bitmap.getHeight();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * the new index.
     */
    private void broadcastCurrentIndex() {
        Intent intent = new Intent();
        intent.setAction("com.dordanor.updateIndex");
        intent.putExtra("com.dordanor.curIndex", currentIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void loadNewImage() {
        String path = currentPhoto.getPath();
        // A missing thumbnail ends the activity, with no transition, before any state is changed.
        Bitmap bitmap = BitmapFactory.decodeFile(path.replace(".jpg", "_thumb.jpg"), new BitmapFactory.Options());
        if (bitmap == null) {
            Log.e("SinglePhotoActivity", "loadNewImage: Can't get thumb for image " + path);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        Analytics.logEvent("VIEW_PHOTO");
        photoView.setImageBitmap(bitmap);
        // Resets the per-photo state: the displayed bitmap, the cached render, the rotation, the
        // quad selection, the fit matrix with its bounds and base scale.
        photoBitmap = bitmap;
        cachedBitmap = null;
        pendingRotation = 0;
        selectedQuadIndex = -1;
        frameMode = isFrameReady();
        imageMatrix = new Matrix(fitBitmapMatrix(bitmap));
        photoBounds = mapPhotoRect(imageMatrix);
        baseScale = MatrixUtils.getScale(imageMatrix);
        photoView.setImageMatrix(imageMatrix);
        // In back-photo mode the method returns here, skipping the details setup, the hint reset,
        // the view counter and the item snapshot.
        if (backPhotoMode) {
            if (backPhotoGroup != null) {
                backPhotoGroup.setVisibility(View.VISIBLE);
            }
            rootLayout.setBackgroundColor(backgroundColor2);
            return;
        }
        if (!detailsVisible) {
            layoutStoryText(true);
            titleEdit.setText(DateFormatter2.format(currentPhoto.getCaption()));
            updateControlsLayout();
            // The details pager is created on the first load and only updated with the new photo
            // after that. Its frame mode is set once it exists.
            if (photoPager == null) {
                addDetailsView();
            } else {
                photoPager.setPhoto(currentPhoto, photoBitmap);
            }
            photoPager.setFrameMode(frameMode);
            photoPager.setVisibility(View.INVISIBLE);
            updateLikeIcon();
            updateSharpyButton();
            hintPending = false;
            scheduleDelayedLoad();
        } else {
            updateSharpyButton();
            hintPending = false;
        }
        currentHint = null;
        hintCount = 0;
        // Counts photo views in preferences; apply writes to disk in the background.
        int viewCount = prefs.getInt("ViewPhoto", 0);
        prefs.edit().putInt("ViewPhoto", viewCount + 1).apply();
        // The snapshot is taken last, so savedItems reflects the items as they stood when this
        // photo was loaded.
        backupPhotoItems();
    }

    /**
     * Converts the Rect to a RectF and fills the corners in the same clockwise order.
     */
    private void setRectCorners(float[] corners, Rect rect) {
        setRectCornersF(corners, new RectF(rect));
    }

    /**
     * The sidecar is overwritten with an empty entry list before the photo's related files are
     * deleted.
     */
    private void deletePhotoFiles() {
        PhotoItem.writeEntries(new File(currentPhoto.getSidecarPath()), new ArrayList<>(0));
        deleteFiles(currentPhoto.getPath());
        fileDeleted = true;
    }

    /**
     * Each call clears both load flags, then creates a new single-thread executor whose thread is
     * named "LoaderThread" and replaces the executor field.
     */
    private void startLoader() {
        loadFinished = false;
        loadCancelled = false;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "LoaderThread");
            }
        });
        executor.execute(new LoaderTask(this));
    }

    private void setRectCornersF(float[] corners, RectF rect) {
        corners[0] = rect.left;
        corners[1] = rect.top;
        corners[2] = rect.right;
        corners[3] = rect.top;
        corners[4] = rect.right;
        corners[5] = rect.bottom;
        corners[6] = rect.left;
        corners[7] = rect.bottom;
    }

    /**
     * The try block wraps the whole loop, so the first exception is logged and ends the loop, and
     * the remaining related files are left in place.
     */
    private void deleteFiles(String path) {
        try {
            for (String file : AppContextHolder.getInstance().getRelatedFiles(path)) {
                FileUtils.delete(new File(file), true);
            }
        } catch (Exception e) {
            Log.d("SinglePhotoActivity", String.format("error deleting file: %s", e));
        }
    }

    /**
     * Back-photo mode gives 3 columns. Otherwise before/after photos give 4, as do hidden details
     * when the screen width divided by the thumbnail size is at most 4.0. For example, 1080 / 300
     * = 3.6 gives 4, while 1440 / 300 = 4.8 gives 5. Visible details without before/after also
     * give 5.
     */
    private int getGridColumnCount() {
        return backPhotoMode ? 3
                : hasBeforeAfter || !detailsVisible && !((float) getResources().getDisplayMetrics().widthPixels
                / getResources().getDimensionPixelSize(DimenIds.thumbnailSize) > 4.0F) ? 4 : 5;
    }
}
