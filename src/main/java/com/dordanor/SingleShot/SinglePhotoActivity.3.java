/*
 * An activity that shows one scanned photo at a time, picked from an album file list or, in
 * back-photo mode, a single back-side image tied to a front quad. readIntentExtras chooses the
 * mode and fills photoPaths and currentIndex. computeFitMatrix places the bitmap inside the
 * content bounds. Edit mode starts in enterEditMode and ends in finishEdit, which saves and may
 * start sharpy; the flags interactive, matrixAnimating and rotateTimer block gestures and edits
 * while work is pending. Background threads wait for full-resolution or original images and run
 * their callbacks on the UI thread, and hint taps open features by hint id.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentManager;

import common.AppContextHolder;
import common.ClickTracker;
import common.DesktopLink;
import common.OcrSession;
import com.dordanor.Account.FreeSpaceDialog;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.ScanInfo;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.LivePortraitActivity;
import com.dordanor.Views.Alerts;
import com.dordanor.Views.Label;
import com.dordanor.Views.SheetFragment;
import com.dordanor.Views.ToolbarView;

import analytics.Analytics;
import animation.ImageMatrixEvaluator;
import compat.ResourceDrawables;
import dialogs.ActionListener;
import effects.EffectRunner;
import icons.Drawables;
import metadata.MetadataMap;
import parsing.TitleParser;
import photos.PhotoItem;
import progress.LoadingDialog;
import qr.QrReaderPrompt;
import util.AssetReader;
import util.FamilyShare;
import util.Localizer;
import util.MetadataHelper;
import util.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several listener interfaces, so helpers such as PhotoPager, PlacePickerFragment and
 * EffectRunner call back into this one activity.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity extends AppCompatActivity
        implements PhotoPager.PagerListener, PlacePickerFragment.PlacePickerListener,
        ActionListener, EditToolbar.Listener, EffectRunner.Listener,
        Permissions.Callback {
    public PhotoItem currentPhoto;
    public ViewMode viewMode;
    public float scale;
    public PhotoDetailsView detailsView;
    protected ImageView photoView;
    private ConstraintLayout hintLayout;
    Bitmap fullResBitmap;
    ImageView backPhotoImage;
    private Label doneLabel;
    Bitmap editedBitmap;
    File albumFile;
    View anchorView;
    Bitmap photoBitmap;
    /**
     * Compared against 2 in showColorAdjuster; the color adjuster opens only in that state.
     */
    int editState;
    /**
     * Target matrix that animateImageMatrix animates photoView toward.
     */
    Matrix imageMatrix;
    /**
     * Cleared while a matrix animation, flip or finishEdit runs, so taps and edits are ignored
     * until it is set true again.
     */
    protected boolean interactive;
    GestureState gestureState;
    PhotoPager photoPager;
    SharedPreferences prefs;
    boolean detailsVisible;
    boolean darkTheme;
    private LinearLayout bottomBar;
    LinearLayout actionBar;
    EditText titleEdit;
    /**
     * Position of the front photo inside the quad list loaded from frontQuadPath; used only in
     * back-photo mode.
     */
    private int frontQuadIndex;
    private String frontQuadPath;
    /**
     * Decoded on a background thread in readIntentExtras, so it stays null until that decode has
     * finished.
     */
    private Bitmap frontBitmap;
    File backPhotoFile;
    private PhotoItem frontQuad;
    Hint currentHint;
    protected SinglePhotoRootLayout rootLayout;
    protected Guideline bottomGuideline;
    /**
     * While non-null, finishEdit, showColorAdjuster and flipPhoto all return early.
     */
    Timer rotateTimer;
    private final PointF lastTouch = new PointF();
    private final Matrix drawMatrix = new Matrix();
    final CloudHelper cloudManager = CloudHelper.getInstance();
    /**
     * Holds a copy of the grid cell rectangle passed in the intent.
     */
    private final RectF tempRect = new RectF();
    private final PointF midPoint = new PointF();
    private final PointF lastPoint = new PointF();
    /**
     * Four x,y pairs of bitmap corners; computeFitMatrix passes only the first three pairs to
     * setPolyToPoly.
     */
    private final float[] srcPoints = new float[8];
    private final float[] dstPoints = new float[8];
    private int lastDirection;
    private Guideline topGuideline;
    private Group rescanGroup;
    private Group detailsGroup;
    private FilterView filterView;
    private RectF gridRect;
    private boolean isAnimating;
    private Label rescanLabel;
    private ImageView deleteButton;
    private ControlsView colorAdjustView;
    /**
     * Degrees; 90 and 270 swap the available width and height in computeFitMatrix.
     */
    private int rotation;
    private ImageView sharpyButton;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    private boolean hintsBlocked;
    private ToolbarView toolbar;
    ArrayList<String> photoPaths;
    public ArrayList<PhotoItem> photoList;
    int currentIndex;
    boolean isDownloading;
    /**
     * Polled every 500 ms by waitForOriginal; the wait lasts while this stays true.
     */
    boolean isLoadingOriginal;
    boolean backPhotoMode;
    boolean matrixAnimating;
    /**
     * Controls the 50-pixel fit padding and the pager frame mode.
     */
    boolean hasTitle;

    /**
     * Uses the title state as the padding flag, so a photo with a title gets a smaller fit.
     */
    final Matrix fitBitmapMatrix(Bitmap bitmap) {
        return computeFitMatrix(bitmap, hasTitle);
    }

    /**
     * A height of zero is ignored, so a hidden or unmeasured keyboard never overwrites a stored
     * value. A write happens only when the value changes, and apply() saves it in the background.
     */
    private void saveKeyboardHeight(float keyboardHeight) {
        if (keyboardHeight == 0)
            return;
        if (prefs.getFloat("single_photo.keyboard", 0) != keyboardHeight) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("single_photo.keyboard", keyboardHeight);
            editor.apply();
        }
    }

    /**
     * Back-photo mode yields one path at index 0. Otherwise the file list is mapped entry by entry
     * through getPhotoPath, and the start index and grid rectangle come from the extras.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without the key, backPhotoMode keeps its current value; with it, the stored Boolean is
        // unboxed.
        if (extras.containsKey("com.dordanor.backPhotoMode"))
            backPhotoMode = (Boolean) extras.get("com.dordanor.backPhotoMode");
        if (backPhotoMode) {
            frontQuadPath = extras.getString("com.dordanor.frontQuadPath");
            frontQuadIndex = extras.getInt("com.dordanor.frontQuadIndex");
            ArrayList<PhotoItem> quads = new ArrayList<PhotoItem>();
            // loadAll fills quads from the front file; frontQuadIndex must be a valid index into
            // that list.
            PhotoItem.loadAll(new File(frontQuadPath), quads);
            frontQuad = quads.get(frontQuadIndex);
            String frontPath = frontQuad.getImagePath();
            // Decoding runs off the UI thread so opening the activity does not wait on a full
            // bitmap read.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    frontBitmap = BitmapFactory.decodeFile(frontPath, new BitmapFactory.Options());
                }
            }).start();

            backPhotoFile = new File(extras.getString("com.dordanor.backPhotoFile"));
            photoPaths = new ArrayList<String>();
            photoPaths.add(backPhotoFile.getPath());
            currentIndex = 0;

        } else {
            ArrayList<String> strings = extras.getStringArrayList("com.dordanor.fileList");
            albumFile = (File) extras.getSerializable("com.dordanor.AlbumFile");
            photoPaths = strings.stream()
                    .map(this::getPhotoPath)
                    .collect(Collectors.toCollection(ArrayList::new));
            currentIndex = extras.getInt("com.dordanor.imageIndex");
            gridRect = (RectF) extras.get("com.dordanor.gridRect");
            tempRect.set(gridRect);
        }
    }

    /**
     * Saves the edited title into the current photo's metadata. The parsed date fills Year, Month
     * and Day only when the stored Year is zero or less and the parser found a positive year. A
     * parsed place leads to a tag prompt only when the photo has no place yet; otherwise a newly
     * added title notifies the pager unless the theme is dark. After saving, it recomputes
     * hasTitle, relayouts, and reloads the quad so the frame matches.
     */
    private void applyTitle() {
        String title = String.valueOf(titleEdit.getText());
        boolean addingTitle = !title.isEmpty();

        if (addingTitle)
            Analytics.log("METADATA_PHOTO_ADD_TITLE");
        TitleParser p = TitleParser.getInstance();
        p.parse(title);

        MetadataMap metadata = currentPhoto.getMetadata();
        metadata.set("Title", title);
        if (MetadataHelper.getInt(metadata, "Year") <= 0 && p.getYear() > 0) {
            Analytics.log("METADATA_PHOTO_AUTOTAG_DATE");
            metadata.set("Year", p.getYear());
            metadata.set("Month", p.getMonth());
            metadata.set("Day", p.getDay());
            photoPager.refreshDetails();
        }
        String place = p.getPlace();
        if (MetadataHelper.getPlace(metadata) == null && place != null && !place.isEmpty()) {
            Analytics.log("METADATA_PHOTO_AUTOTAG_PLACE_ASK");
            String tagTitle = Localizer.localize("Tag a location?");

            String tagMessage = Localizer.localize("Is {PLACE} the name of a location? If so, you can tag it to this photo’s details.");
            // The place text is wrapped in <r> tags inside the localized message.
            tagMessage = tagMessage.replace("{PLACE}", "<r>" + place + "</r>");

            String yesTag = Localizer.localize("Yes, tag it!");
            String no = Localizer.localize("Close");
            Alerts.showPrompt(getSupportFragmentManager(), "main/location", tagTitle, tagMessage, yesTag, no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Analytics.log("METADATA_PHOTO_AUTOTAG_PLACE_OK");
                            SheetFragment placePickerFragment = new PlacePickerFragment(false, SinglePhotoActivity.this, place);
                            placePickerFragment.setOnClose(new Runnable() {
                                @Override
                                public void run() {
                                    // Status bar color is reset to 0 when the place picker closes.
                                    getWindow().setStatusBarColor(0);
                                }
                            });
                            placePickerFragment.show(getSupportFragmentManager(), "PLACE_FRAGMENT");
                        }
                    });
        } else if (addingTitle && photoPager != null) {
            if (!darkTheme)
                photoPager.onTitleAdded();
        }
        // The whole photo list is saved under the current photo's key, so metadata edits on any
        // item are written together.
        PhotoItem.saveAll(currentPhoto.getKey(), photoList);

        hasTitle = !title.isEmpty();
        updateControlsLayout();
        updateTitleLabel();
        if (photoPager != null)
            photoPager.setFrameMode(hasTitle);
        reloadQuad(currentPhoto.getImagePath(), currentIndex);
    }

    /**
     * editedBitmap is cleared even when the method returns early. A pending rotation keeps edit
     * mode open, and the interactive check stops a second tap from saving twice.
     */
    private void finishEdit() {
        editedBitmap = null;
        if (rotateTimer != null) {
            Log.d("SinglePhotoActivity", "onDoneEdit: rotateTimer is still active");
            return;
        }
        if (!interactive)
            return;
        interactive = false;

        saveEdits(false);
        setViewMode(ViewMode.NORMAL);

        // Sharpy restarts only when its button is active, the photo's skip value is 0, and sharpy
        // is not disabled app-wide.
        if (sharpyButton != null && sharpyButton.isActivated() && currentPhoto.getSkipSharpy() == 0 &&
                !AppContextHolder.getInstance().isSharpyDisabled())
            startSharpy(true);
        updateSharpyButton();
        // Backup runs after saving so it holds the edited state.
        backupPhotoItems();
    }

    /**
     * Maps only the top-left and bottom-right bitmap corners. RectF.set does not sort, so under
     * rotation left may exceed right. Example: a 400x300 bitmap with scale 0.5 and translate
     * (10,20) gives (10,20,210,170).
     */
    private RectF mapPhotoRect(Matrix matrix) {
        float[] pts = new float[]{0, 0, photoBitmap.getWidth(), photoBitmap.getHeight()};

        matrix.mapPoints(pts);
        RectF result = new RectF();
        result.set(pts[0], pts[1], pts[2], pts[3]);

        return result;
    }

    /**
     * Backs up photo items before any edit, giving a restore point. The done label is created once
     * and reused, but its click listener is set again on every entry.
     */
    private void enterEditMode() {
        Analytics.log("SINGLEPHOTO_EDIT_MODE");

        backupPhotoItems();
        addToolbarButtons();
        if (doneLabel == null)
            doneLabel = addDoneLabel();
        doneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEdit();
            }
        });

        setViewMode(ViewMode.EDIT);
    }

    private void waitForFullRes(Runnable runnable) {
        downloadFullResShot(runnable, true);
    }

    /**
     * With fullResBitmap already loaded, the runnable runs at once on the caller's thread.
     * Otherwise isDownloading is set, the loading dialog is posted to the UI thread when
     * requested, and WaitForReadyTask gets the runnable and the showLoading flag.
     */
    private void downloadFullResShot(Runnable runnable, boolean showLoading) {
        Log.d("SinglePhotoActivity", "waitForFullResShot: download shot");
        if (fullResBitmap != null) {
            runnable.run();
            return;
        }

        isDownloading = true;
        if (showLoading)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.show(getSupportFragmentManager());
                }
            });

        Thread thread = new Thread(new WaitForReadyTask(SinglePhotoActivity.this,
                showLoading, runnable));
        thread.start();
    }

    private boolean isFrameReady() {
        return hasFrameStatus(currentPhoto);
    }

    /**
     * Shows the loading dialog, then polls on a background thread: one 500 ms sleep, more sleeps
     * while isLoadingOriginal is true, then up to ten 500 ms checks (about 5 s) for the file. The
     * dialog is always hidden on the UI thread; the runnable runs there only if the file exists,
     * otherwise an error message appears.
     */
    private void waitForOriginal(Runnable runnable) {
        LoadingDialog.show(getSupportFragmentManager());
        String bitmapPath = currentPhoto.getOriginalPath();
        File file = new File(bitmapPath);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }

                // interruptions do not end the wait, only the flag does
                while (isLoadingOriginal) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                }
                // give the file up to ten more polls to appear
                if (!file.exists()) {
                    for (int i = 0; i < 10; ++i) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignore) {
                        }
                        if (file.exists())
                            break;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.hide(getSupportFragmentManager());
                        if (!file.exists())
                            Alerts.showMessage(SinglePhotoActivity.this, "Unable to retrieve original shot");
                        else
                            runnable.run();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * A null quad counts as not ready; otherwise the frame status must be a non-null, non-empty
     * string.
     */
    private boolean hasFrameStatus(PhotoItem quad) {
        if (quad == null) {
            Log.d("SinglePhotoActivity", "refreshFrameStatus: quad is not loaded - should not happen");
            return false;
        }
        String status = MetadataHelper.getFrame(quad.getMetadata());
        return status != null && !status.isEmpty();
    }

    /**
     * Opens only when no close gesture is active, editState is 2, no rotation is pending, the mode
     * is EDIT and the filter view is not showing. Each call builds a new ControlsView.
     */
    private void showColorAdjuster() {
        if (gestureState == GestureState.CLOSE)
            return;
        if (editState != 2) {
            return;
        }
        if (rotateTimer != null) {
            return;
        }
        if (viewMode != ViewMode.EDIT)
            return;

        if (filterView != null && filterView.getVisibility() == View.VISIBLE)
            return;

        setupEditBar();
        colorAdjustView = new ControlsView(this, currentPhoto, false, cloudManager, new ControlsView.Listener() {
            @Override
            public void onAdjust(ColorAdjuster adjuster, boolean finishedSliding) {
                // Every slider change starts an asynchronous color adjustment; finishedSliding is
                // not used.
                adjustColorAsync(adjuster);
            }
        });
        colorAdjustView.setId(View.generateViewId());

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.e = rootLayout.getId();
        params.k = toolbar.getId();
        rootLayout.addView(colorAdjustView, params);
        // The done label stays hidden while the adjuster is on screen.
        doneLabel.setVisibility(View.GONE);
    }

    /**
     * Animates photoView's image matrix to imageMatrix over 250 ms and blocks interaction until it
     * ends. restoreNormalView runs at the end, while updateBackgroundColor runs at once, as the
     * animation starts.
     */
    private void animateImageMatrix() {
        ObjectAnimator animator = ObjectAnimator.ofObject(photoView, "imageMatrix", new ImageMatrixEvaluator(), imageMatrix)
                .setDuration(250);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                interactive = false;
                matrixAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                matrixAnimating = false;
                interactive = true;
                restoreNormalView();
            }
        });
        animator.start();
        updateBackgroundColor();
    }

    /**
     * Runs only in edit mode with no rotation pending and interaction allowed. interactive is left
     * false here and is set true again by the later matrix animation or reload.
     */
    private void flipPhoto() {
        if (rotateTimer != null)
            return;
        if (!interactive)
            return;
        if (viewMode != ViewMode.EDIT)
            return;

        Analytics.log("FLIP_PHOTO");
        interactive = false;

        animateToCenter();
        updateQuad();
        reloadPhoto(true);
    }

    /**
     * An empty hint id means the hint was already used; hintsBlocked and the tap cooldown drop
     * fast repeat taps. Each hint has a preference counter named HINT_ plus its id, so a third OCR
     * tap stores 3 under HINT_OCR.
     */
    private void onHintClick(View view) {
        if (currentHint.id.isEmpty() || !interactive)
            return;
        if (hintsBlocked)
            return;

        startTapCooldown();
        String key = String.format("HINT_%s", currentHint.id);
        int count = prefs.getInt(key, 0);
        prefs.edit().putInt(key, count + 1).apply();
        Analytics.log(key);

        switch (currentHint.id) {
            case "INVITE":
                Analytics.log("FAMILYSHARE_SHOW_WITH_ORIGIN", "Origin", "HINT");
                FamilyShare.invite(this);
                break;
            case "SEND_TO_PC": {
                Analytics.log("SENDTODESKTOP_SHOW_FROM_HINT");
                DesktopLink.ScanListener scanListener = new DesktopLink.ScanListener() {
                    @Override
                    public void onScanned(boolean scanned) {
                        if (scanned)
                            Alerts.showPrompt(getSupportFragmentManager(), "main/done", "",
                                    "QR code scanned!<br>Go to see your photos on your computer. Please allow a few seconds for the page to load.",
                                    null, "Close", null);
                    }
                };
                new QrReaderPrompt(scanListener).show(getSupportFragmentManager(), "QR_READER_PROMPT");
                break;
            }
            case "TAG_PERSON":
            case "SCROLL_DOWN":
                showDetailsView();
                break;
            case "SHARE_PHOTO":
                sharePhoto();
                break;
            case "BEFORE_AFTER":
                showBeforeAfter();
                break;
            case "ANIMATE_PERSON":
                openLivePortrait();
                break;
            case "ADD_TITLE":
                enterTitleEdit();
                // The keyboard is shown after title edit is entered, so titleEdit can take focus.
                ClickTracker.showKeyboardFor(titleEdit);
                break;
            case "BACK_PHOTO":
                promptBackPhoto();
                break;
            case "OCR":
                openOcr();
                break;
            case "VOICE":
                showVoiceRecorder();
                break;
            case "COLORIZE":
                showColorize();
                break;
            case "SHOW_OFF":
                if (detailsVisible)
                    photoPager = new PhotoPager(this, currentPhoto, null, this);
                photoPager.startShowOff();
                break;
            case "FREE_SPACE":
                FreeSpaceDialog.show(getSupportFragmentManager(), null, this);
                break;
            case "EDIT_MODE":
                enterEditMode();
                break;
            default:
                Log.d("SinglePhotoActivity", "onHintClick: Unrecognized hint id " + currentHint.id);
                break;
        }
        // Clearing the id and hiding the layout make the hint single-use until showHint sets a new
        // one.
        currentHint.id = "";
        hintLayout.setVisibility(View.GONE);
    }

    /**
     * Adds 50 pixels per side only when padding is wanted, details are hidden, and the mode is
     * NORMAL or DETAILS. At 90 or 270 degrees the box is swapped, and the smaller ratio keeps the
     * whole bitmap visible. Example: bounds (0,0,1000,800), a 2000x1000 bitmap and no padding give
     * scale min(0.5,0.8)=0.5, so the corners map to (0,150), (1000,150) and (1000,650).
     */
    private Matrix computeFitMatrix(Bitmap bitmap, boolean wantPadding) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        Rect contentBounds = getContentBounds();
        float padding = detailsVisible || !wantPadding ? 0 : 50;

        float pW = viewMode == ViewMode.NORMAL || viewMode == ViewMode.DETAILS ?
                padding : 0;
        float pH = pW;
        float vw = contentBounds.width() - pW * 2;
        float vh = contentBounds.height() - pH * 2;

        if (rotation == 90 || rotation == 270) {
            float temp = vh;
            vh = vw;
            vw = temp;
        }
        float cx = contentBounds.centerX();
        float cy = contentBounds.centerY();
        // This local scale hides the field of the same name; the field is not changed.
        float scale = Math.min(vw / w, vh / h);
        setBitmapCorners(srcPoints, bitmap);

        dstPoints[0] = cx - w / 2 * scale;
        dstPoints[1] = cy - h / 2 * scale;
        dstPoints[2] = cx + w / 2 * scale;
        dstPoints[3] = dstPoints[1];
        dstPoints[4] = dstPoints[2];
        dstPoints[5] = cy + h / 2 * scale;

        Matrix result = new Matrix();

        // Three point pairs set an affine map; only the first six entries of each array are read.
        result.setPolyToPoly(srcPoints, 0, dstPoints, 0, 3);
        return result;
    }

    /**
     * Shows the back-photo thumb, hint and voice button only in NORMAL mode, when no animation is
     * running and not in back-photo mode.
     */
    private void restoreNormalView() {
        if (viewMode == ViewMode.NORMAL && !isAnimating) {
            if (!backPhotoMode) {
                showBackPhotoThumb();
                showHint();
                updateVoiceButton();
            }
        }
        TitleParser.getInstance();
    }

    /**
     * Negative film, on this photo or app-wide, always counts as having no faces. Otherwise a
     * non-empty FacesDic entry is required.
     */
    private boolean hasFaces() {
        ScanInfo.FilmType t = currentPhoto.filmType;
        if (t == ScanInfo.FilmType.NEGATIVE ||
                AppContextHolder.getInstance().getFilmType() == ScanInfo.FilmType.NEGATIVE)
            return false;
        MetadataMap facesDic = (MetadataMap) currentPhoto.getMetadata().get("FacesDic");
        return facesDic != null && facesDic.size() > 0;
    }

    /**
     * The launch runnable goes to openSpecialEffect with the LivePortrait entry read from the
     * special-effects asset. A null asset text does nothing, and JSON errors are only logged.
     */
    private void openLivePortrait() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SinglePhotoActivity.this,
                        LivePortraitActivity.class);

                intent.putExtra("imagePath", currentPhoto.getImagePath());
                intent.putExtra("skipSharpy", currentPhoto.getSkipSharpy());
                startActivity(intent);
            }
        };
        try {
            String text = AssetReader.readText(this,
                    "memos/special_effects.json");
            if (text != null) {
                JSONObject obj = new JSONObject(text);
                obj = obj.getJSONObject("LivePortrait");
                openSpecialEffect(obj, runnable);
            }
        } catch (JSONException e) {
            Log.w("SinglePhotoActivity", "Unable to open live portrait : " + e);
        }
    }

    /**
     * Exits when details are shown, in back-photo mode, when the thumb is already visible, or when
     * the title action bar is open. The thumb is left invisible at zero size before
     * PulseAnimationRunnable gets its layout params.
     */
    private void showBackPhotoThumb() {
        if (detailsVisible)
            return;
        if (backPhotoMode)
            return;
        if (backPhotoImage.getVisibility() == View.VISIBLE)
            return;

        if (actionBar != null && actionBar.getVisibility() == View.VISIBLE)
            return;

        backPhotoImage.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) backPhotoImage.getLayoutParams();
        params.width = 0;
        params.height = 0;

        backPhotoFile = MetadataHelper.getBackPhotoFile(currentPhoto);
        // A linked back photo whose image file is missing is treated as absent, so the
        // add-back-photo icon shows instead.
        if (backPhotoFile != null) {
            File file = new File(PhotoItem.imagePathFor(backPhotoFile.getPath()));
            if (!file.exists())
                backPhotoFile = null;
        }

        if (backPhotoFile != null)
            backPhotoImage.setImageDrawable(ResourceDrawables.getDrawable(this,
                    Drawables.backPhotoThumb));
        else
            backPhotoImage.setImageDrawable(ResourceDrawables.getDrawable(this,
                    Drawables.addBackPhoto));

        // Posting with zero delay runs the pulse on a later pass of the view's message queue,
        // after the current changes.
        anchorView.postDelayed(new PulseAnimationRunnable(this, params), 0);
    }

    private void openOcr() {
        // A title still being edited is saved first, so OCR uses the current metadata.
        if (actionBar != null && actionBar.getVisibility() == View.VISIBLE)
            applyTitle();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final OcrSession ocr = new OcrSession(currentPhoto, fragmentManager, this,
                rootLayout.getHeight(), rootLayout.getWidth());

        // Cached OCR text is shown at once. Otherwise recognition runs with showText as its result
        // callback, and the second runnable gives focus back to the title field with the keyboard.
        String text = OcrSession.getCachedText(currentPhoto.getKey());
        boolean hasText = text != null;
        if (hasText)
            ocr.showText();
        else
            ocr.recognize(ocr::showText, new Runnable() {
                @Override
                public void run() {
                    titleEdit.requestFocus();
                    ClickTracker.showKeyboard(SinglePhotoActivity.this);
                }
            });
    }

    /**
     * Only in back-photo mode without details or dark theme; the Group shows and hides the rescan
     * label and delete button together and starts hidden.
     */
    private void addReferenceGroup() {
        if (!backPhotoMode)
            return;
        if (detailsVisible || darkTheme)
            return;
        rescanLabel = createRescanLabel();
        deleteButton = addDeleteButton();
        int ids[] = new int[]{rescanLabel.getId(), deleteButton.getId()};

        rescanGroup = new Group(this);
        rescanGroup.setReferencedIds(ids);
        rootLayout.addView(rescanGroup);
        rescanGroup.setVisibility(View.GONE);
    }

    /**
     * CLOSE blocks the color adjuster.
     */
    enum GestureState {
        UNDETERMINED,
        DETAILS,
        LEFTRIGHT,
        CLOSE,
        PANPINCH
    }

    /**
     * NORMAL and DETAILS are the modes where computeFitMatrix may add padding; EDIT gets none.
     */
    public enum ViewMode {
        NORMAL,
        NOCONTROLS,
        EDIT,
        DETAILS
    }
}
