/*
 * Shows one photo from a list of paths and drives its gestures, view modes and editing screens. A
 * released drag is sorted by gestureState and by how far lastTouch lies from midPoint, and then
 * closes the screen, opens or closes the details panel, swipes to a neighbour through jumpToImage,
 * or snaps back. jumpToImage animates photoView and backImage together and reloads when both
 * finish. Title editing animates the photo matrix while keeping titleEdit pinned below the photo.
 * Sharpy removal runs on a worker thread and hands its results back through runOnUiThread. The
 * interactive flag, isAnimating2, viewMode and currentIndex are shared by all of these paths.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import analytics.Analytics;

import anim.MatrixTypeEvaluator;

import com.google.android.material.imageview.ShapeableImageView;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudHelper;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Details.PlacePickerFragment;
import com.dordanor.Views.EditToolbar;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.VoiceDialog;

import compat.ResourceDrawables;

import editor.EditorSheet;

import handlers.PhotoEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import model.PhotoItem;

import progress.BusyIndicator;

import res.Dimens;
import res.Drawables;

import sync.SyncRegistry;

import util.DateFormatter2;
import util.MatrixUtils;
import util.RectUtils;
import util.SharpyRemovalDialog;

/**
 * Implements the listener interfaces of the pager, place picker, panel, editor sheet and removal
 * dialog so that their callbacks arrive here directly.
 */
@SuppressLint("RtlHardcoded")
public class SinglePhotoActivity
    extends AppCompatActivity
    implements PhotoPager.PagerListener, PlacePickerFragment.PlacePickerListener,
               PhotoEventHandler, SinglePhotoPanel.Listener, EditorSheet.Listener,
               SharpyRemovalDialog.Listener {
  /**
   * Fill colour of the overlay view that updateFocusOverlay places in bannerContainer.
   */
  protected static final int backgroundColor2 = StyleGuide.COLOR.BACKGROUND_LIGHT;
  private ShapeableImageView arrowButton;
  private Matrix animMatrix;
  private ConstraintLayout controlsLayout;
  private ConstraintLayout.LayoutParams controlsLayoutParams;
  private Rect clipRect;
  private ImageView centerIndicator;
  private ImageView badgeView;
  private PhotoItem backPhoto;
  /**
   * Classification of the current drag; onDragReleased resets it to UNDETERMINED on every path
   * except the one that closes the screen.
   */
  GestureState gestureState;
  ArrayList<String> photoPaths;
  public ViewMode viewMode;
  /**
   * Index into photoPaths; jumpToImage undoes any step that would leave the range 0 to size minus
   * one.
   */
  int currentIndex;
  public ArrayList<PhotoItem> photoList;
  File backPhotoFile;
  public PhotoItem currentPhoto;
  /**
   * Step that a successful horizontal swipe adds to currentIndex.
   */
  private int lastDirection;
  /**
   * Also used as the bottom margin of the colour edit bar in setupEditBar.
   */
  public float scale;
  private int dragOffset2;
  protected SinglePhotoRootLayout rootLayout;
  protected ImageView photoView;
  /**
   * A photo matrix whose scale is above this counts as zoomed in onPhotoTapped.
   */
  float baseScale;
  protected boolean imageReady;
  private int captionMargin;
  private LinearLayout bottomBar2;
  private Group detailsGroup;
  private ImageView backImage;
  boolean backPhotoMode;
  private View closeOverlay;
  private boolean isEditingTitle;
  Bitmap editedBitmap;
  private FrameLayout bannerContainer;
  /**
   * onDragReleased does nothing unless this is true, and every path through it clears it.
   */
  boolean isDragging;
  private Label titleLabel2;
  boolean colorsEdited;
  private boolean editPending;
  LinearLayout actionBar;
  EditText titleEdit;
  boolean isTouching;
  View anchorView;
  boolean frameReady;
  PhotoPager photoPager;
  Bitmap photoBitmap;
  TextView counterText;
  private EditToolbar bottomGuideline2;
  private RectF cropRect;
  /**
   * A horizontal swipe only commits when this neighbour bitmap is loaded; it is cleared once the
   * jump animation ends.
   */
  private Bitmap nextBitmap;
  private Guideline topGuideline;
  ImageView backPhotoImage;
  private Label hintLabel;
  private Group detailsGroup2;
  private Group editGroup;
  Bitmap fullResBitmap;
  /**
   * The gap between lastTouch and midPoint decides what a released drag does.
   */
  private final PointF lastTouch = new PointF();
  private final Matrix drawMatrix = new Matrix();
  final CloudHelper cloudManager = CloudHelper.getInstance();
  /**
   * Reused by each call to updateFocusOverlay instead of allocating a new Rect.
   */
  private final Rect clipRect3 = new Rect();
  private final PointF midPoint;
  private final float[] matrixValues;
  /**
   * Taps are ignored while false; jumpToImage clears it for the length of its animation.
   */
  protected boolean interactive;
  /**
   * When positive, enterTitleEdit retargets its animation to this value as the vertical size.
   */
  private int defaultBackground;
  boolean isAnimating2;
  /**
   * Taps are ignored while this is non-null.
   */
  Timer rotateTimer;
  /**
   * Preferred vertical size for the title-edit layout; 0 falls back to half the root height.
   */
  private float fitScale;
  private final ActivityResultLauncher<Intent> cameraLauncher;

  private ImageView addToolButton(Drawable icon, View.OnClickListener onClickListener,
      int marginRight) {
    // Ids already in detailsGroup; the last one is the button the new one chains to.
    int[] refs = detailsGroup.getReferencedIds();

    ImageView imageView = new ImageView(this);
    imageView.setId(View.generateViewId());
    imageView.setScaleType(ImageView.ScaleType.CENTER);
    imageView.setForeground(ResourceDrawables.get(
        this, Drawables.toolButtonForeground));
    imageView.setImageDrawable(icon);
    imageView.setOnClickListener(onClickListener);
    // The same dimension is used for width and height, so each button is square.
    int size = getResources().getDimensionPixelSize(Dimens.toolButtonSize);
    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size, size);
    // buttons are chained from the right edge, each one left of the previous
    if (refs.length == 0) {
      params.rightToRight = rootLayout.getId();
    } else {
      params.rightToLeft = refs[refs.length - 1];
    }
    params.rightMargin = marginRight;
    // Buttons sit with their bottom edge on topGuideline.
    params.bottomToBottom = topGuideline.getId();
    rootLayout.addView(imageView, params);
    // Appending the new id lets the next call chain left of it and puts it under detailsGroup's
    // visibility. For example, with refs [a, b] the button goes left of b and the group becomes
    // [a, b, new].
    refs = Arrays.copyOf(refs, refs.length + 1);
    refs[refs.length - 1] = imageView.getId();
    detailsGroup.setReferencedIds(refs);
    return imageView;
  }

  /**
   * Rounds the rect outward to whole pixels, converts it to bannerContainer coordinates and
   * replaces the previous overlay with one that covers it.
   */
  private void updateFocusOverlay(RectF rect) {
    Rect bounds = new Rect();
    rect.roundOut(bounds);
    clipRect3.set(RectUtils.relativeTo(bounds, bannerContainer));

    // Removing the earlier overlay first keeps at most one of them in the container.
    if (bannerContainer.indexOfChild(closeOverlay) != -1) {
      bannerContainer.removeView(closeOverlay);
    }

    closeOverlay = new View(this);
    closeOverlay.setId(View.generateViewId());
    closeOverlay.setX(clipRect3.left);
    closeOverlay.setY(clipRect3.top);
    // Index 0 places the overlay beneath the container's other children.
    bannerContainer.addView(
        closeOverlay, 0, new ViewGroup.LayoutParams(clipRect3.width(), clipRect3.height()));
    closeOverlay.setBackgroundColor(backgroundColor2);
  }

  private void showDetailsView() {
    photoPager.setVisibility(View.VISIBLE);
    // refresh the pager's bitmap when its size differs from the current one
    if (photoPager.getImageBitmap().getWidth() != photoBitmap.getWidth()) {
      photoPager.setImageBitmap(photoBitmap);
    }
    // The photo is bound before the panel is laid out and the mode is switched.
    photoPager.bindPhoto(currentPhoto);
    layoutDetailsPanel();
    setViewMode(ViewMode.DETAILS);
  }

  private void onPhotoTapped() {
    // Ignored while input is disabled or while rotateTimer is running.
    if (interactive && rotateTimer == null) {
      if (viewMode != ViewMode.EDIT && !isEditingTitle) {
        // a tap on a zoomed-in photo brings the controls back
        if (MatrixUtils.getScale(photoView.getImageMatrix()) > baseScale) {
          setViewMode(ViewMode.NORMAL);
          return;
        }
        // In back-photo mode a tap never hides the controls; a tap in DETAILS changes nothing.
        if (viewMode == ViewMode.NORMAL && !backPhotoMode) {
          setViewMode(ViewMode.NOCONTROLS);
        } else if (viewMode == ViewMode.NOCONTROLS && !isEditingTitle) {
          setViewMode(ViewMode.NORMAL);
        }
        return;
      }
      // Reached only in EDIT mode or while the title is being edited: the tap ends the edit.
      finishEditing();
    }
  }

  private void onDragReleased() {
    if (!isDragging) return;

    // Crop state and drag offset are cleared on every handled release.
    cropRect = null;
    dragOffset2 = 0;

    // Closing needs the finger to end more than 100 px above midPoint. For example, lastTouch.y
    // 300 and midPoint.y 450 give -150, which closes.
    if (gestureState == GestureState.CLOSE && lastTouch.y - midPoint.y < -100) {
      finishWithFlip();
    } else {
      if (gestureState == GestureState.DETAILS && viewMode == ViewMode.DETAILS) {
        // handle swipe panel to close PhotoPager panel
        float delta = midPoint.y - lastTouch.y;
        // Positive delta means the finger ended above midPoint; more than 10 px switches to
        // NORMAL, anything else keeps DETAILS.
        if (delta > 10) {
          setViewMode(ViewMode.NORMAL);
        } else {
          setViewMode(ViewMode.DETAILS);
        }
        gestureState = GestureState.UNDETERMINED;
        isDragging = false;
        // This early return skips the final clear below, so isDragging is reset here as well.
        return;
      }

      if (gestureState == GestureState.DETAILS) {
        // handle swipe up to the details panel
        float delta = lastTouch.y - midPoint.y;
        // Here the finger must end more than 10 px below midPoint to open the panel; otherwise the
        // pager is hidden again and the photo refitted.
        if (delta > 10) {
          setViewMode(ViewMode.DETAILS);
        } else {
          photoPager.setVisibility(View.INVISIBLE);
          fitImageMatrix();
        }
        gestureState = GestureState.UNDETERMINED;
      } else if (gestureState == GestureState.LEFTRIGHT &&
                 Math.abs(lastTouch.x - midPoint.x) > 100 && nextBitmap != null) {
        // handle successful photo swipe
        gestureState = GestureState.UNDETERMINED;
        // Only reached when the finger moved more than 100 px sideways and a neighbour bitmap is
        // ready.
        jumpToImage(lastDirection);
      } else {
        // handle restore previous pose
        interactive = false;
        gestureState = GestureState.UNDETERMINED;

        transitionViewMode(viewMode, false, true);
        fitImageMatrix();
      }
    }

    isDragging = false;
  }

  /**
   * Looks up the photo's faces, makes sure the full-resolution shot is present, and crops the
   * first face from both the edited and the displayed bitmap into equal-size thumbnails for
   * SharpyRemovalDialog. setBusy(false) is called at the start and setBusy(true) on each early
   * exit.
   */
  private void removeSharpy() {
    setBusy(false);

    ArrayList<Face> faces = DateFormatter2.getFaces(currentPhoto, true);
    if (faces == null || faces.size() == 0) {
      Analytics.logWarning("SHARPY_REMOVE_NO_FACES");
      Log.w("SinglePhotoActivity", "Trying to unSharpy a photo with no faces");
      setBusy(true);
      return;
    }
    // Only the first detected face is used.
    Face face = faces.get(0);

    // The busy indicator is shown only when the full-resolution shot still has to be fetched;
    // every exit path below hides it.
    if (fullResBitmap == null) {
      BusyIndicator.show(getSupportFragmentManager());
    }

    // The download and bitmap work run off the UI thread; dialog and indicator calls are posted
    // back with runOnUiThread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        isTouching = true;
        downloadFullResShot(new Runnable() {
          @Override
          public void run() {
            if (fullResBitmap == null) {
              Log.w("SinglePhotoActivity", "SinglePhotoActivity.OnSharpyRemoveClicked: shot is null");
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  BusyIndicator.hide(getSupportFragmentManager());
                  setBusy(true);
                }
              });
              return;
            }
            Rect srcRect = face.getRect();
            RectF faceTransformedRectF = new RectF(srcRect);
            RectF faceRectF = new RectF(srcRect);
            Log.d("SinglePhotoActivity", "SinglePhotoActivity removing sharpy: faceRect " + srcRect);

            // The edited bitmap is built once and then reused by later calls.
            if (editedBitmap == null) {
              editedBitmap = recreateRotatedBitmap();
            }

            if (editedBitmap == null) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  BusyIndicator.hide(getSupportFragmentManager());
                  setBusy(true);
                }
              });
              return;
            }

            // map the face rectangle back into each bitmap's own coordinates
            Matrix shotMatrix = DateFormatter2.getPhotoMatrix(currentPhoto, editedBitmap);
            Matrix inverse = new Matrix();
            shotMatrix.invert(inverse);
            inverse.mapRect(faceTransformedRectF);
            // srcRect is overwritten here, so from this point on it holds the face rectangle in
            // editedBitmap's pixels.
            faceTransformedRectF.round(srcRect);

            shotMatrix = DateFormatter2.getPhotoMatrix(currentPhoto, photoBitmap);
            shotMatrix.invert(inverse);
            inverse.mapRect(faceRectF);
            Rect srcRect2 = new Rect();
            faceRectF.round(srcRect2);

            // Both crops are scaled to the same square thumbnail size, so the dialog can show them
            // side by side.
            int shotSize = (int)getResources().getDimension(Dimens.faceThumbSize);
            final Bitmap shotBmp = Bitmap.createBitmap(shotSize, shotSize, Bitmap.Config.ARGB_8888);
            final Bitmap photoBmp = Bitmap.createBitmap(shotSize, shotSize, Bitmap.Config.ARGB_8888);
            new Canvas(shotBmp).drawBitmap(
                editedBitmap, srcRect, new Rect(0, 0, shotSize, shotSize), new Paint());
            new Canvas(photoBmp).drawBitmap(
                photoBitmap, srcRect2, new Rect(0, 0, shotSize, shotSize), new Paint());

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                SharpyRemovalDialog.show(SinglePhotoActivity.this, SinglePhotoActivity.this, shotBmp, photoBmp);
                BusyIndicator.hide(getSupportFragmentManager());
              }
            });
          }
        }, false);
      }
    }).start();
  }

  /**
   * Saves pending edits, moves currentIndex, loads the neighbour into backImage, and slides both
   * image views by the same distance over 250 ms. The new photo is loaded when the animation ends.
   */
  private void jumpToImage(int direction) {
    // Edits are saved before the index changes, so they are written against the photo being left.
    if (viewMode == ViewMode.EDIT || editPending) saveEdits(false);

    currentIndex += direction;
    // Out-of-range steps are undone without animating. For example, index 0 with direction -1
    // becomes -1 and is put back to 0.
    if (currentIndex < 0 || currentIndex >= photoPaths.size()) {
      Log.e("SinglePhotoActivity", "jumpToNextImage: can't jump to image index that out of bounds");
      currentIndex -= direction;
      return;
    }

    findQuad(photoPaths.get(currentIndex), true);

    frameReady = isFrameReady();
    Matrix newMatrix = fitBitmapMatrix(nextBitmap);

    ObjectAnimator frontAnimator =
        ObjectAnimator.ofObject(backImage, "imageMatrix", new MatrixTypeEvaluator(), newMatrix);

    // Horizontal distance the back image travels. For example, from translation 1080 to 0 gives
    // transX 1080, so the current photo moves by -1080 alongside it.
    float transX =
        MatrixUtils.getValue(backImage.getImageMatrix(), Matrix.MTRANS_X) -
        MatrixUtils.getValue(newMatrix, Matrix.MTRANS_X);

    // slide the current photo by the same horizontal distance
    Matrix endMatrix = new Matrix(photoView.getImageMatrix());
    MatrixUtils.translateX(endMatrix, -transX);

    ObjectAnimator backAnimator =
        ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixTypeEvaluator(), endMatrix);
    AnimatorSet actionSet = new AnimatorSet();
    actionSet.setDuration(250);
    actionSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        isAnimating2 = true;
        interactive = false;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Order at the end: save, broadcast the new index, reset alpha, clear the back image and
        // neighbour bitmap, re-enable input, then load and apply the mode.
        saveEdits(false);
        broadcastIndexUpdate();
        photoView.setImageAlpha(0xFF);
        backImage.setImageBitmap(null);
        nextBitmap = null;
        interactive = true;
        isAnimating2 = false;
        loadNewPhoto();
        applyViewMode(viewMode, false);
      }
    });
    actionSet.playTogether(backAnimator, frontAnimator);
    actionSet.start();
  }

  private void showVoiceRecorder() {
    Analytics.logEvent("SINGLEPHOTO_AUDIO_POPUP");
    // A title still being typed is applied before the recorder opens.
    if (actionBar != null && actionBar.getVisibility() == View.VISIBLE) {
      applyTitle();
    }
    VoiceDialog dialog = new VoiceRecordDialog(this, currentPhoto, currentIndex);
    dialog.open(getSupportFragmentManager(), "VOICE_RECORD");
    // The voice button is refreshed when the dialog closes, whatever the outcome.
    dialog.setDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        updateVoiceButton();
      }
    });
  }

  /**
   * photoList is indexed by the photo's quad index and photoPaths by currentIndex. Both lists
   * shrink, the list is saved and the generated files are deleted before the removal is broadcast;
   * currentIndex itself is left as it was.
   */
  private void deleteCurrentPhoto() {
    photoList.remove(currentPhoto.getQuadIndex());
    PhotoItem.saveList(currentPhoto.getShotPath(), photoList);
    deleteGeneratedFiles(currentPhoto.getFileName());
    photoPaths.remove(currentIndex);

    Analytics.logEvent("DELETE_EXTRACTED");
    broadcastItemRemoved();
  }

  /**
   * Opens a second instance of this activity in back-photo mode, passing the front photo's quad
   * path and index and the back photo file.
   */
  private void openBackPhotoCapture() {
    Intent intent = new Intent(this, SinglePhotoActivity.class);
    intent.putExtra("com.dordanor.backPhotoMode", true)
        .putExtra("com.dordanor.frontQuadPath", currentPhoto.getQuadPath())
        .putExtra("com.dordanor.frontQuadIndex", currentPhoto.getQuadIndex())
        .putExtra("com.dordanor.backPhotoFile", backPhotoFile.getPath())
        .addFlags(0x00010000);
    startActivity(intent);
  }

  private void captureBackPhoto() {
    // Input stays disabled while the camera screen is open.
    interactive = false;
    Intent intent = new Intent(this, CameraXActivity.class);
    intent.putExtra("AlbumFile", DateFormatter2.getAlbumFile());
    intent.putExtra("SingleShot", true);
    intent.putExtra("ProcessingMode", com.dordanor.Core.ProcessingConfig.Mode.BACKPHOTO);
    // In back-photo mode the capture is named after the back photo; otherwise after the current
    // one.
    intent.putExtra("com.dordanor.photo_filename",
        (backPhotoMode ? backPhoto : currentPhoto).getFileName());
    cameraLauncher.launch(intent);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * True when the sync registry has an entry for the shot path; otherwise the cloud is searched
   * for the file name in the photo's album, and only exactly one match counts, so zero or several
   * give false.
   */
  private boolean hasCloudCopy() {
    ArrayList<String> map = SyncRegistry.lookup(currentPhoto.getShotPath());
    if (map != null) {
      return true;
    } else {
      String filename = currentPhoto.getFile().getName();
      ArrayList<String> filenames = new ArrayList<String>(1);
      filenames.add(filename);
      if (cloudManager.findFiles(filenames, currentPhoto.getAlbumId()).size() == 1) {
        return true;
      }
    }
    return false;
  }

  private void onEditClick(View view) {
    saveEdits(true);
    startDetection();
  }

  private void onSaveClick(View view) {
    showColorAdjuster();
  }

  private void onOverflowClick(View view) {
    flipPhoto();
  }

  private void onInfoClick(View view) {
    showInfo();
  }

  /**
   * Switches the title field to a multi-line editor, adds or reuses the done label, and over 500
   * ms animates the photo into a crop matrix while the editor follows the photo's bottom edge and
   * the done label fades in.
   */
  private void enterTitleEdit() {
    Analytics.logEvent("SINGLEPHOTO_EDIT_TITLE");
    interactive = false;
    // Fixed editor height of 350 px.
    titleEdit.getLayoutParams().height = 350;
    titleEdit.setBackground(ResourceDrawables.get(
        SinglePhotoActivity.this, Drawables.titleEditBackground));
    titleEdit.setCursorVisible(true);
    titleEdit.setGravity(Gravity.LEFT);
    titleEdit.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

    initDescriptionBar();

    // if needed, create done btn and set listeners
    if (titleLabel2 == null) {
      titleLabel2 = addDoneLabel();
    }
    // The listener is set again on every call, including when the label is reused.
    titleLabel2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { applyTitle(); }
    });

    // For example, with fitScale 0 and a 2000 px root, the target size is 1000.
    final float endVerticalSize = fitScale != 0 ? fitScale : rootLayout.getHeight() * 0.5f;

    final Matrix endImageMatrix = computeCropMatrix(endVerticalSize);
    final ObjectAnimator imageAnimator =
        ObjectAnimator.ofObject(photoView, "imageMatrix", new MatrixTypeEvaluator(), endImageMatrix);
    imageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animMatrix = (Matrix)animation.getAnimatedValue();
        clipRect = getImageRect(animMatrix);
        // For example, a photo bottom of 1200 and a caption margin of 24 put the editor's top
        // margin at 1224.
        float targetYPos = clipRect.bottom + captionMargin;

        // keep the title editor right below the photo
        controlsLayoutParams = (ConstraintLayout.LayoutParams)titleEdit.getLayoutParams();
        controlsLayoutParams.topMargin = (int)targetYPos;
        titleEdit.setLayoutParams(controlsLayoutParams);

        // The retarget below runs at most once: only when defaultBackground is positive, differs
        // from the chosen size and the repeat count is still 0.
        if (defaultBackground <= 0 || animation.getRepeatCount() != 0 ||
            endVerticalSize == defaultBackground)
          return;

        // retarget once to the size known only after the animation started
        animMatrix = computeCropMatrix(defaultBackground);
        // A repeat count of 1 blocks any further retarget and replays the animation from the
        // current matrix to the new one.
        imageAnimator.setRepeatCount(1);
        imageAnimator.setObjectValues(animation.getAnimatedValue(), animMatrix);
      }
    });

    ObjectAnimator ao =
        ObjectAnimator.ofObject(titleLabel2, "alpha", new FloatEvaluator(), 0, 1);

    AnimatorSet as = new AnimatorSet();
    // On start, the done label and action bar are shown and the counter, edit group, bottom bar,
    // pager, back image, controls, badge and arrow are hidden.
    as.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        isAnimating2 = true;
        titleLabel2.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.VISIBLE);

        counterText.setVisibility(View.GONE);
        editGroup.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.GONE);

        if (photoPager != null) {
          photoPager.setVisibility(View.INVISIBLE);
        }
        backPhotoImage.setVisibility(View.INVISIBLE);
        controlsLayout.setVisibility(View.GONE);

        if (badgeView != null) {
          badgeView.setVisibility(View.GONE);
        }
        arrowButton.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        isAnimating2 = false;
      }
    });
    as.playTogether(imageAnimator, ao);
    as.setDuration(500L);
    as.start();
  }

  private void setupEditBar() {
    // The bitmap and colour adjuster from before editing are captured, so that cancel can restore
    // them.
    final Bitmap photoBmp = photoBitmap;
    final ColorAdjuster colorBuilder = currentPhoto.getColorAdjuster();
    bottomGuideline2 = new EditToolbar(this, 0);
    bottomGuideline2.setId(View.generateViewId());
    ConstraintLayout.LayoutParams lp =
        new ConstraintLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomToBottom = rootLayout.getId();
    // The bar sits above the root's bottom edge by the scale value.
    lp.bottomMargin = (int)scale;
    rootLayout.addView(bottomGuideline2, lp);

    // Both buttons are looked up from the toolbar by action key.
    View delBt = bottomGuideline2.getAction("action/cancel_photo");
    View saveBt = bottomGuideline2.getAction("action/done_photo");

    saveBt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("PHOTO_EDIT_COLORS");
        colorsEdited = true;
        // An adjust state of -1 stays -1; any other value becomes 0.
        currentPhoto.setAdjustState(currentPhoto.getAdjustState() == -1 ? -1 : 0);
        restoreViews();
      }
    });

    // cancel restores the color settings and bitmap from before editing
    delBt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        currentPhoto.setColorAdjuster(colorBuilder);
        // The bitmap is swapped back only when it changed since the bar was set up.
        if (!photoBitmap.equals(photoBmp)) swapBitmap(photoBmp);
        restoreViews();
      }
    });

    // The details buttons are hidden while the edit bar is shown.
    detailsGroup.setVisibility(View.INVISIBLE);
  }

  /**
   * onDragReleased branches on these; PANPINCH falls through to the restore path.
   */
  enum GestureState { UNDETERMINED, DETAILS, LEFTRIGHT, CLOSE, PANPINCH }

  /**
   * Taps switch between NORMAL and NOCONTROLS, while in EDIT a tap ends the edit.
   */
  public static enum ViewMode { NORMAL, NOCONTROLS, EDIT, DETAILS }
}
