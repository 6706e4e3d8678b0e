/*
 * Shows one photo full screen and handles the actions on it: liking it by tap (with a heart
 * animation), sharing, adding tags to its description, placing Sharpy face results over the image,
 * and turning to the device's orientation. onCreate finds the views, builds the toolbar, installs
 * a gesture detector, registers local broadcast receivers and an orientation listener, then posts
 * init to run on the root layout's queue. The methods share currentPhoto, currentIndex, photoList
 * and photoPaths. Every change to a photo is written back with PhotoItem.save on that photo's
 * album together with the whole photoList. viewMode and gestureState decide which gestures,
 * rotations and back presses take effect.
 */
package com.dordanor.SingleShot;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.Analytics;

import common.AppContextHolder;
import common.ClickTracker;
import common.PermissionRequest;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.Label;
import com.dordanor.Views.Popups;
import com.dordanor.Views.StyleGuide;
import com.dordanor.share.ShareSelectionActivity;

import effects.HeartView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

import menus.ActionMenu;

import photos.PhotoItem;

import res.BoolIds;
import res.DimenIds;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import screens.ScreenCallbacks;

import tools.AnimatorQueue;
import tools.DateFormatter2;
import tools.HeartAnimator;
import tools.Localizer;
import tools.MatrixUtils;
import tools.RectUtils;
import tools.Sharpy;

@SuppressLint({"RtlHardcoded"})
public class SinglePhotoActivity extends AppCompatActivity implements PhotoPager.PagerListener, PlacePickerFragment.PlacePickerListener, ScreenCallbacks, ActionPanel.Callbacks, ActionMenu.Listener, Sharpy.Listener {
    // Static, so one value is shared by every instance of this activity in the process.
    static boolean sessionFlag = false;
    private ShapeableImageView arrowButton;
    private ConstraintLayout controlsLayout;
    private Label calloutText;
    private int bottomInset2;
    private ImageView closeButton;
    SharedPreferences prefs;
    private OrientationEventListener orientationListener;
    private Label titleLabel;
    private ImageView forwardButton;
    private View overlayView;
    RectF clipRect;
    // Starts as UNDETERMINED in onCreate. While it is DETAILS, the orientation listener ignores
    // device rotation.
    GestureState gestureState;
    ArrayList<String> photoPaths;
    public DetailsPanel detailsFragment;
    File albumFile;
    // Starts as NORMAL. onBackPressed branches on it, and rotation is ignored while it is DETAILS.
    public ViewMode viewMode;
    int currentIndex;
    public ArrayList<PhotoItem> photoList;
    // Set to -1 in onCreate.
    int editState;
    public PhotoItem currentPhoto;
    public float fitScale;
    protected SinglePhotoRootLayout rootLayout;
    protected FrameLayout contentFrame;
    private HeartView heartView;
    protected ImageView photoView;
    protected Guideline bottomGuideline;
    boolean detailsVisible2;
    boolean hasBeforeAfter;
    private int captionMargin;
    boolean darkTheme;
    private LinearLayout bottomBar;
    private int buttonMargin;
    private Group detailsGroup2;
    private int keyboardInset;
    private ColorAdjustView colorAdjustView;
    // When true, onCreate enables the orientation listener, skips the back-photo receiver and
    // makes the title field non-editable. onShare then sends the default album in place of
    // albumFile.
    boolean backPhotoMode;
    private Timer hideTimer;
    private View topBarView;
    private FrameLayout bannerContainer;
    private EditPanel editView;
    private AnimatorQueue animationQueue;
    LinearLayout actionBar;
    private FrameLayout cropContainer;
    EditText titleEdit;
    View anchorView;
    private View dividerView;
    // Views placed over each Sharpy face, keyed by the result's id. The map is cleared before a
    // new set of results is laid out.
    private HashMap<String, View> loadingViews;
    PhotoPager photoPager;
    TextView counterText;
    private Barrier barrierTitleTop;
    ShapeableImageView avatarImage;
    private GestureDetectorCompat gestureDetector;
    ShapeableImageView rightThumb;
    View dimView;
    private Guideline topGuideline;
    private RectF clipRect2;
    private Guideline bottomGuide;
    Matrix imageMatrix;
    ImageView backPhotoImage;
    private ImageView iconView;
    private Group detailsGroup;
    private final PointF lastTouch = new PointF();
    private final Matrix drawMatrix = new Matrix();
    private final PointF midPoint;
    private final PointF lastPoint;
    private final float[] matrixValues;
    private final float[] srcPoints;
    private final PointF centerPoint;
    // Registered in onCreate for the local broadcast action "com.dordanor.shrinkToRect".
    private final BroadcastReceiver shrinkReceiver;
    // Launched by onPermissionsRequested with the full permission list of a request when any of
    // its permissions is not yet granted.
    private final ActivityResultLauncher<String[]> permissionLauncher;
    // Set to false at the end of onCreate. While it is false, back presses are ignored and the
    // title field drops focus at once.
    protected boolean interactive;
    // Last applied rotation in degrees, snapped to a multiple of 90 by the orientation listener.
    // That listener never stores 180.
    private int rotation;
    private boolean animating;
    boolean isAnimating2;
    // While this is non-null, back presses in EDIT mode are ignored and orientation changes in
    // EDIT mode are skipped.
    Timer rotateTimer;
    // Loaded from the activity's preferences under "single_photo.keyboard", or 0 when nothing is
    // stored there.
    private float keyboardHeight;
    // Registered for "com.dordanor.beforeBackCloses" only when the activity is not in back-photo
    // mode.
    private final BroadcastReceiver backPhotoReceiver;
    // Chooses how onSharpyResults marks each face: a plain face view plus a "don't show again"
    // label when true, or a determinate progress ring per face when false.
    private boolean isActive;

    // Holds three strings set once by the constructor and not changed afterwards.
    static class Hint {
        String hintIcon;
        String hintText;
        String first;

        public Hint(String first, String hintText, String hintIcon) {
            this.first = first;
            this.hintText = hintText;
            this.hintIcon = hintIcon;
        }
    }

    public enum ViewMode {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS
    }

    // The kind of gesture in progress. Only UNDETERMINED and DETAILS are read in this code.
    static enum GestureState {
        UNDETERMINED,
        DETAILS,
        LEFTRIGHT,
        CLOSE,
        PANPINCH
    }

    // Passes gestures from the detector created in onCreate. Long press and single tap both call
    // refreshViewMode, and scrolls are forwarded to handleTouch.
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Each new touch clears the crop rect and drag offset left over from the previous
            // gesture.
            cropRect = null;
            dragOffset2 = 0;
            // Returning true claims the gesture, so the detector goes on to report the scroll and
            // tap callbacks that follow.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            refreshViewMode();
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float x3, float y3) {
            // Only the latest event goes to handleTouch; the scroll distances passed in are not
            // used.
            isDragging = true;
            handleTouch(motionEvent2);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            refreshViewMode();
            return true;
        }
    }

    // Flips the favorite flag of the current photo, with x3 and y3 as the tap point in view
    // coordinates. Returns early while a dialog is showing, so a second tap cannot undo the like
    // under the popup.
    public void toggleFavoriteAt(float x3, float y3) {
        if (Popups.isDialogShowing(getSupportFragmentManager())) {
            return;
        }
        boolean liked = DateFormatter2.isFavorite(currentPhoto);
        // The heart animation and the popup or toast happen only when liking. Unliking just logs
        // the event.
        if (!liked) {
            Analytics.logEvent("PHOTO_TAP_HEART_LIKE");
            // The heart overlay is created the first time it is needed and then reused.
            if (heartView == null) {
                heartView = createOverlayView();
            }
            HeartAnimator.play(heartView, x3, y3);
            // The explanatory popup keeps appearing until the cloud helper has recorded the "don't
            // show" event; after that a short toast is shown.
            if (!CloudHelper.hasEvent("PHOTO_TAP_HEART_DONT_SHOW_POPUP")) {
                View.OnClickListener dontShowListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent("PHOTO_TAP_HEART_DONT_SHOW_POPUP");
                    }
                };
                Popups.showPopup(getSupportFragmentManager(), "favorite_fragment_tag", "heart.png", "Added to favorites", "View your favorited photos anytime by tapping Search or select photos in the main screen.", null, "Don't show this again", null, dontShowListener);
            } else {
                Popups.showToast(this, null, "Added to favorites");
            }
        } else {
            Analytics.logEvent("PHOTO_TAP_HEART_UNLIKE");
        }
        // Stores the flipped value and saves the whole list. It then refreshes the like icon and
        // the pager, and reloads the entry at currentIndex so every view shows the new state.
        DateFormatter2.setFavorite(currentPhoto, !liked);
        PhotoItem.save(currentPhoto.getAlbum(), photoList);
        updateLikeIcon();
        photoPager.refresh();
        reloadQuad(currentPhoto.getFilePath(), currentIndex);
    }

    // Maps the photo's bounds through the given matrix, then rounds each edge to whole pixels with
    // Math.round; for example a left of 10.5 becomes 11 and a left of 10.4 becomes 10.
    protected Rect getImageRect(Matrix matrix) {
        RectF mappedRect = mapPhotoRect(matrix);
        Rect rect = new Rect();
        mappedRect.round(rect);
        return rect;
    }

    @Override
    public void onShare() {
        // Passes the file name of every path as the full list, and only the current photo as the
        // pre-selected entry. currentIndex must therefore be a valid index into photoPaths.
        Intent shareIntent = new Intent(this, ShareSelectionActivity.class);
        ArrayList<String> namesList = photoPaths.stream().map(path -> getFileName(path)).collect(Collectors.toCollection(ArrayList::new));
        shareIntent.putStringArrayListExtra("com.dordanor.fileList", namesList);
        ArrayList<String> selectedList = new ArrayList<>(Collections.singletonList(getFileName(photoPaths.get(currentIndex))));
        shareIntent.putStringArrayListExtra("com.dordanor.selectedList", selectedList);
        shareIntent.putExtra("com.dordanor.AlbumFile", backPhotoMode ? DateFormatter2.getDefaultAlbum() : albumFile);
        startActivity(shareIntent);
        Analytics.logEvent("PHOTO_TAP_SHARE");
    }

    @Override
    public void onSharpyResults(List<SharpyFace> results) {
        if (results == null || results.size() == 0) {
            onPhotoReady();
            return;
        }
        if (!results.get(0).getPhoto().equals(currentPhoto)) {
            Analytics.logError("SHARPY_CHANGED_PHOTO");
            return;
        }
        // The layout work is posted so it runs on the UI thread through contentFrame's message
        // queue.
        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                loadingViews.clear();
                // The image's on-screen rect is computed from the photo view's current matrix and
                // moved into the root layout's coordinates. Each face is then placed relative to
                // it.
                Rect clip = getImageRect(photoView.getImageMatrix());
                Rect frameRect = RectUtils.toViewRect(clip, photoView, rootLayout);
                Sharpy.showOverlay(SinglePhotoActivity.this, cropContainer, frameRect, true);
                // Face rects are in image pixels, so each one is scaled and offset by the frame's
                // origin. For example, with frame left 40, face left 100, face width 200 and scale
                // 0.5, the view's left margin is 40 + 100 × 0.5 = 90 and its width is 100.
                float scale = MatrixUtils.getScale(imageMatrix);
                for (SharpyFace result : results) {
                    Rect faceRect = result.getRect();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) ((float) faceRect.width() * scale), (int) ((float) faceRect.height() * scale));
                    params.leftMargin = (int) ((float) frameRect.left + (float) faceRect.left * scale);
                    params.topMargin = (int) ((float) frameRect.top + (float) faceRect.top * scale);
                    if (isActive) {
                        ImageView faceView = new ImageView(SinglePhotoActivity.this);
                        faceView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ClickTracker.track(faceView);
                        faceView.setBackgroundResource(DrawableIds.sharpy_face_background);
                        loadingViews.put(result.getId(), faceView);
                        contentFrame.addView(faceView, params);
                    } else {
                        // The ring's diameter is set to the scaled face width.
                        int progressHeight = (int) ((float) faceRect.width() * scale);
                        CircularProgressIndicator progress = new CircularProgressIndicator(SinglePhotoActivity.this);
                        progress.setIndeterminate(false);
                        progress.setIndicatorColor(StyleGuide.COLOR.SHARPY);
                        progress.setIndicatorSize(progressHeight);
                        progress.setIndicatorInset(0);
                        progress.setTrackThickness((int) getResources().getDimension(DimenIds.sharpy_track_thickness));
                        progress.setBackgroundResource(DrawableIds.sharpy_face_background);
                        // The ring's progress runs from 0 to 1000.
                        progress.setMax(1000);
                        ClickTracker.track(progress);
                        loadingViews.put(result.getId(), progress);
                        contentFrame.addView(progress, params);
                    }
                }
                if (isActive) {
                    final Label label = new Label(SinglePhotoActivity.this);
                    // Underlined text in the Sharpy color. Tapping it hides the label and turns
                    // the Sharpy animation off through Sharpy.setAnimationDisabled.
                    SpannableString spanString = new SpannableString(Localizer.translate("Don't show this animation again"));
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    label.setText(spanString);
                    label.setColor(StyleGuide.COLOR.SHARPY);
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            label.setVisibility(View.GONE);
                            Sharpy.setAnimationDisabled(true);
                        }
                    });
                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-2, -2);
                    params2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    params2.bottomMargin = (int) getResources().getDimension(DimenIds.small_margin) * 4;
                    contentFrame.addView(label, params2);
                    // Fades contentFrame to full alpha over 300 ms. The animator is put on the
                    // shared queue, not started here.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(contentFrame, "alpha", 1.0f).setDuration(300);
                    animationQueue.add(animator);
                }
            }
        });
    }

    @Override
    public void onPermissionsRequested(final PermissionRequest request) {
        boolean granted = true;
        for (String permission : request.getPermissions()) {
            granted &= ContextCompat.checkSelfPermission(this, permission) == 0;
        }
        if (granted) {
            request.proceed(false);
            return;
        }
        permissionLauncher.launch(request.getPermissions());
    }

    @Override
    public void onPhotoReady() {
        contentFrame.post(new Runnable() {
            @Override
            public void run() {
                Analytics.logEvent("PHOTO_SHARPY_FAIL");
                Popups.showAlert(getSupportFragmentManager(), "main/sharpy", "Oops! Sharpy could not improve this photo", "Sharpy only works on photos with fully visible and clear faces.", null, "Close", null);
                contentFrame.setVisibility(View.GONE);
                setBusy(true);
            }
        });
    }

    // Does nothing here. It is protected, so a subclass can override it.
    protected void onSetup() {
    }

    // Appends each tag to the photo's existing description, separated by spaces, skipping any tag
    // the text already contains. The check is for a substring, so "sun" is skipped when "sunset"
    // is present, and a repeated tag is added only once. For example, "beach" with tags [sun,
    // beach] gives "beach sun".
    public void addTags(ArrayList<String> tags) {
        StringBuilder builder = new StringBuilder();
        String description = DateFormatter2.getDescription(currentPhoto.getUuid());
        if (description != null) {
            builder.append(description);
        }
        for (String tag : tags) {
            if (!builder.toString().contains(tag)) {
                if (!builder.toString().isEmpty()) {
                    builder.append(" ");
                }
                builder.append(tag);
            }
        }
        // The result is shown in the title field, stored as the photo's description and saved with
        // the whole list. The field then gets focus so the user can keep typing.
        titleEdit.setText(builder);
        DateFormatter2.setDescription(currentPhoto.getUuid(), builder.toString());
        PhotoItem.save(currentPhoto.getAlbum(), photoList);
        titleEdit.requestFocus();
    }

    // Adds an icon button to the bottom bar, at index 0 when atStart is true and at the end
    // otherwise (index -1). It has a fixed width from resources and a height of -1 (MATCH_PARENT).
    // It gets a generated id so it can be referenced later.
    protected ImageView addToolbarButton(Drawable drawable, View.OnClickListener listener, boolean atStart) {
        ImageView button = new ImageView(this);
        button.setId(View.generateViewId());
        button.setBackground(AppCompatResources.getDrawable(this, DrawableIds.toolbar_button_background));
        button.setImageDrawable(drawable);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(DimenIds.toolbar_button_width), -1);
        bottomBar.addView(button, atStart ? 0 : -1, params);
        int buttonPadding = getResources().getDimensionPixelSize(DimenIds.toolbar_button_padding_horizontal);
        int smallPadding = getResources().getDimensionPixelSize(DimenIds.toolbar_button_padding_vertical);
        button.setPadding(buttonPadding, smallPadding, buttonPadding, smallPadding);
        return button;
    }

    @Override
    public void setCurrentPhoto(PhotoItem photo) {
        currentPhoto = photo;
        PhotoItem.save(currentPhoto.getAlbum(), photoList);
    }

    @Override
    public void onBackPressed() {
        if (!interactive) {
            return;
        }
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (viewMode != ViewMode.DETAILS) {
            if (viewMode == ViewMode.EDIT) {
                // A rotation still in progress blocks leaving edit mode.
                if (rotateTimer != null) {
                    return;
                }
                if (colorAdjustView != null && colorAdjustView.getVisibility() == View.VISIBLE) {
                    restoreViews();
                } else if (editView != null && editView.getVisibility() == View.VISIBLE) {
                    editView.close();
                } else {
                    finishEdit();
                }
            } else {
                finishWithFlip();
            }
        } else if (detailsFragment != null && detailsFragment.getVisibility() == View.VISIBLE) {
            detailsFragment.dismiss();
        } else if (photoPager != null && photoPager.getVisibility() == View.VISIBLE && photoPager.getAlpha() == 1.0f) {
            setViewMode(ViewMode.NORMAL);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge; the system bar and keyboard insets are handled by applyInsets,
        // registered further down.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        RectUtils.setupWindow(this, true);
        setContentView(LayoutIds.activity_single_photo);
        rootLayout = findViewById(ViewIds.root_layout);
        contentFrame = findViewById(ViewIds.content_frame);
        // Swallow touches so they don't reach the views underneath.
        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return true;
            }
        });
        bannerContainer = findViewById(ViewIds.banner_container);
        titleEdit = findViewById(ViewIds.title_edit);
        counterText = findViewById(ViewIds.counter_text);
        anchorView = findViewById(ViewIds.anchor_view);
        dividerView = findViewById(ViewIds.divider);
        barrierTitleTop = findViewById(ViewIds.barrier_title_top);
        avatarImage = findViewById(ViewIds.avatar_image);
        rightThumb = findViewById(ViewIds.right_thumb);
        dimView = findViewById(ViewIds.dim_view);
        backPhotoImage = findViewById(ViewIds.back_photo_image);
        iconView = findViewById(ViewIds.icon_view);
        topGuideline = findViewById(ViewIds.top_guideline);
        detailsGroup = findViewById(ViewIds.details_group);
        arrowButton = findViewById(ViewIds.arrow_button);
        controlsLayout = findViewById(ViewIds.controls_layout);
        controlsLayout.setTag("");
        calloutText = controlsLayout.findViewById(ViewIds.callout_text);
        bottomGuideline = findViewById(ViewIds.bottom_guideline);
        bottomGuide = findViewById(ViewIds.bottom_guide);
        detailsGroup2 = new Group(this);
        captionMargin = (int) getResources().getDimension(DimenIds.caption_margin);
        buttonMargin = (int) getResources().getDimension(DimenIds.button_margin);
        // Both inset fields start from the same dimension resource.
        bottomInset2 = keyboardInset = (int) getResources().getDimension(DimenIds.bottom_inset);
        readIntentExtras();
        detailsVisible2 = getResources().getBoolean(BoolIds.details_visible);
        hasBeforeAfter = getResources().getBoolean(BoolIds.has_before_after);
        darkTheme = getResources().getBoolean(BoolIds.dark_theme);
        editState = -1;
        viewMode = ViewMode.NORMAL;
        gestureState = GestureState.UNDETERMINED;
        buildToolbar();
        addReferenceGroup();
        titleEdit.setHint(Localizer.translate("What is the story of this photo?"));
        // The title can be edited only when the details layout is off and the activity is not in
        // back-photo mode. Otherwise the title field and the counter are made inert.
        if (!detailsVisible2 && !backPhotoMode) {
            // A focus listener is installed only if none is set yet.
            if (titleEdit.getOnFocusChangeListener() == null) {
                titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus is rejected while the activity is not interactive or an animation
                        // is running. Accepted focus enters title editing and shows the keyboard.
                        if (!hasFocus || !interactive || isAnimating2) {
                            v.clearFocus();
                        } else {
                            enterTitleEdit();
                            ClickTracker.showKeyboard(SinglePhotoActivity.this);
                        }
                    }
                });
            }
            counterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleEdit.requestFocus();
                    ClickTracker.focusKeyboard(titleEdit);
                }
            });
        } else {
            titleEdit.setClickable(false);
            titleEdit.setFocusable(false);
            counterText.setClickable(false);
        }
        // The title, counter and details views start hidden.
        titleEdit.setVisibility(View.GONE);
        counterText.setVisibility(View.GONE);
        detailsGroup.setVisibility(View.GONE);
        gestureDetector = new GestureDetectorCompat(this, new GestureHandler());
        LocalBroadcastManager.getInstance(this).registerReceiver(shrinkReceiver, new IntentFilter("com.dordanor.shrinkToRect"));
        if (!backPhotoMode) {
            LocalBroadcastManager.getInstance(this).registerReceiver(backPhotoReceiver, new IntentFilter("com.dordanor.beforeBackCloses"));
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, insets) -> applyInsets(view, insets));
        // Mode 0 is MODE_PRIVATE: preferences private to this activity.
        prefs = getPreferences(0);
        keyboardHeight = prefs.getFloat("single_photo.keyboard", 0.0f);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (Popups.isDialogShowing(getSupportFragmentManager())) {
                    return;
                }
                // Does nothing when the system auto-rotate setting is off; a missing setting is
                // read as 0, which also counts as off.
                int autoRotateOn = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 0);
                if (autoRotateOn == 0) {
                    return;
                }
                // Ignore angles between the four main orientations.
                if ((orientation > 20 && orientation < 70) || (orientation > 110 && orientation < 160) || (orientation > 200 && orientation < 250) || (orientation > 290 && orientation < 340)) {
                    return;
                }
                int oldRotation = rotation;
                // Rounds to the nearest quarter turn. For example, 85 gives (130/90)×90 = 90, 275
                // gives 270, and 350 gives 360 % 360 = 0.
                int rotation2 = (((orientation + 45) / 90) * 90) % 360;
                // Skipped when the angle has not changed, for upside-down (180), or during any
                // animation. Also skipped in details mode or gesture, while the action bar is
                // shown, or while the color panel is visible.
                if (rotation2 == rotation || rotation2 == 180 || animating || viewMode == ViewMode.DETAILS || gestureState == GestureState.DETAILS || (actionBar != null && actionBar.getVisibility() != View.GONE) || isAnimating2 || (colorAdjustView != null && colorAdjustView.getVisibility() == View.VISIBLE)) {
                    return;
                }
                // In EDIT mode, pending edits are saved before rotating, unless an earlier
                // rotation's timer is still running.
                if (viewMode == ViewMode.EDIT) {
                    if (rotateTimer != null) {
                        Log.d("SinglePhotoActivity", "onDoneEdit: rotateTimer is still active");
                        return;
                    }
                    saveEdits(false);
                }
                // The new angle is stored before the animation starts, so the next reading is
                // compared against it.
                rotation = rotation2;
                animateRotation(oldRotation, rotation2);
            }
        };
        if (backPhotoMode) {
            orientationListener.enable();
        }
        if (!detailsVisible2) {
            backPhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptBackPhoto();
                }
            });
        }
        controlsLayout.setOnClickListener(v -> handleHintClick(v));
        // Posted so init runs from the root layout's message queue, after onCreate has returned.
        rootLayout.post(() -> init());
        interactive = false;
        // With the details layout on, the back-photo, arrow, title, counter, anchor, details group
        // and heart views are removed from the root layout.
        if (detailsVisible2) {
            rootLayout.removeView(backPhotoImage);
            rootLayout.removeView(arrowButton);
            rootLayout.removeView(titleEdit);
            rootLayout.removeView(counterText);
            rootLayout.removeView(anchorView);
            rootLayout.removeView(detailsGroup);
            rootLayout.removeView(heartView);
        }
        AppContextHolder.getInstance().register(this, false);
    }
}
