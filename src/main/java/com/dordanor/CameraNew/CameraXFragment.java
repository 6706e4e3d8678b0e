/*
 * Builds the camera screen in code: a ConstraintLayout with a toolbar on top, a bottom bar at the
 * foot and the preview container stretched between them. The host container supplies the toolbar
 * contents, the preview view, the left button and the capture itself. A shutter press arms on
 * touch-down through prepareCapture, fires on touch-up with a white flash and capture(), and the
 * host answers with onPictureTaken. That call either loads the thumbnail at once or overlays a
 * CameraFancyAnimationView whose end runnable removes it, then shows the thumbnail and runs the
 * feedback. View fields are nulled in onDestroyView, while mOrientation and mCameraEnabled outlive
 * the view and are reapplied when it is rebuilt.
 */
package com.dordanor.CameraNew;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.dordanor.Camera.CameraFancyAnimationView;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Camera.SavedPictureView;
import com.dordanor.Camera.ShutterButton;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;

/**
 * The camera screen: a toolbar, the live preview, and a bottom bar with the shutter, the
 * thumbnail of the last shot and a container-provided button on the left. The preview and the
 * actual capture belong to the {@link CameraXFragmentContainer} (the real camera, or the onboarding
 * demo). After a shot the "fancy" animation can show how the photos in it are found, cropped and
 * enhanced; it ends by flying the photo into the thumbnail.
 */
public class CameraXFragment extends Fragment {

    /**
     * What the camera screen needs from its host.
     */
    public interface CameraXFragmentContainer {
        /** The view showing the live camera picture. */
        View createPreviewView();

        /**
         * Fills the toolbar before it is added to the root; called on every onCreateView.
         */
        void setupToolbar(Toolbar toolbar);

        /** Fills the bottom bar's left slot, the FrameLayout with id {@code bar_left}. */
        void setupBottomBarLeftBtn(ViewGroup bottomBar);

        /** Processes the photos of a shot while the fancy animation shows them; may be null. */
        QuadPostProcessor getPostProcessor();

        /**
         * True for the onboarding demo; it alone is enough to select the fancy animation, and it
         * is passed to CameraFancyAnimationView and to the event log.
         */
        boolean isDemoMode();

        /** Called when the shutter is pressed; false if no picture can be taken now. */
        boolean prepareCapture();

        /** Takes the picture; the host later calls {@link #onPictureTaken}. */
        void capture();

        /** Drops a picture requested but not delivered yet. */
        void abortCapture();
    }

    /**
     * Sizes in dp, converted to pixels with UIUtils when the views are built.
     */
    private static final float TOOLBAR_HEIGHT_DP = 56;
    private static final float BOTTOM_BAR_HEIGHT_DP = 112;
    private static final float SHUTTER_SIZE_DP = 72;
    private static final float THUMBNAIL_SIZE_DP = 52;
    /**
     * Duration of the turn that keeps the buttons upright after an orientation change.
     */
    private static final long ROTATION_ANIM_MS = 300;

    /** The running "fancy" shot animation, null when none. */
    public CameraFancyAnimationView mCameraFancyAnimationView;

    /**
     * onCreateView, onPictureTaken and startFancyAnim use this without a null check, so it must be
     * set by a constructor or setFragmentContainer before they run.
     */
    private CameraXFragmentContainer mContainer;
    private ConstraintLayout mRootView;
    private View mPreviewView;
    private View mFlashView;
    private ShutterButton mShutterButton;
    private SavedPictureView mThumbnailView;
    private FrameLayout mBarLeft;
    private ObjectAnimator mShutterHintAnimator;
    /**
     * Whether the pulse is wanted; a request made while no view exists stays true, so onCreateView
     * or onStart can start it later.
     */
    private boolean mShutterHint;
    private boolean mCameraEnabled = true;
    /**
     * Set on touch-down only when the camera is enabled and the host agreed; a touch-up without it
     * takes nothing.
     */
    private boolean mCaptureArmed;
    /**
     * True from capture() until onPictureTaken; while set, onStop or disabling the camera makes
     * the host abort the capture.
     */
    private boolean mCapturePending;
    /**
     * Last device orientation in degrees; the buttons are rotated by its negative.
     */
    private int mOrientation;

    /**
     * Only for the system, which recreates the fragment after a configuration change; the
     * activity then hands it its container with {@link #setFragmentContainer}.
     */
    public CameraXFragment() {
    }

    /**
     * Used when the host creates the screen itself.
     */
    public CameraXFragment(CameraXFragmentContainer container) {
        mContainer = container;
    }

    public void setFragmentContainer(CameraXFragmentContainer container) {
        mContainer = container;
    }

    /**
     * The thumbnail of the last shot; the host decides what a tap on it does.
     */
    public View getThumbnailView() {
        return mThumbnailView;
    }

    /**
     * The host hooks setupToolbar, createPreviewView and setupBottomBarLeftBtn are called during
     * the build, so mContainer must already be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The demo controller calls this itself, before the fragment is attached, so everything
        // is built from the inflater's context.
        Context context = inflater.getContext();

        mRootView = new ConstraintLayout(context);
        mRootView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        Toolbar toolbar = new Toolbar(context);
        // ConstraintSet.connect works by id, so every constrained child needs one.
        toolbar.setId(View.generateViewId());
        toolbar.setDefaultPadding();
        toolbar.setIncludeStatusBar(false);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mContainer.setupToolbar(toolbar);
        mRootView.addView(toolbar, new ConstraintLayout.LayoutParams(ConstraintSet.MATCH_CONSTRAINT, UIUtils.dpToPxi(TOOLBAR_HEIGHT_DP, context)));

        FrameLayout previewContainer = new FrameLayout(context);
        // A fixed resource id, because the constraints below refer to it by
        // R.id.preview_container.
        previewContainer.setId(R.id.preview_container);
        previewContainer.setBackgroundColor(Color.BLACK);
        mPreviewView = mContainer.createPreviewView();
        mPreviewView.setId(CameraUtils.PREVIEW_ID);
        previewContainer.addView(mPreviewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Added after the preview so it draws on top of it; it stays invisible at alpha 0 until
        // flash().
        mFlashView = new View(context);
        mFlashView.setBackgroundColor(Color.WHITE);
        mFlashView.setAlpha(0);
        previewContainer.addView(mFlashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // MATCH_CONSTRAINT lets the constraints below size it to the space between toolbar and
        // bottom bar.
        mRootView.addView(previewContainer, new ConstraintLayout.LayoutParams(ConstraintSet.MATCH_CONSTRAINT, ConstraintSet.MATCH_CONSTRAINT));

        LinearLayout bottomBar = createBottomBar(context);
        mRootView.addView(bottomBar, new ConstraintLayout.LayoutParams(ConstraintSet.MATCH_CONSTRAINT, UIUtils.dpToPxi(BOTTOM_BAR_HEIGHT_DP, context)));
        // Called after the bar is built so the bar_left slot already exists for the host to fill.
        mContainer.setupBottomBarLeftBtn(bottomBar);

        ConstraintSet constraints = new ConstraintSet();
        // clone copies the children's current layout params, so the connects below add to the
        // sizes given in addView.
        constraints.clone(mRootView);
        constraints.connect(toolbar.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraints.connect(toolbar.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraints.connect(toolbar.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraints.connect(bottomBar.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraints.connect(bottomBar.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraints.connect(bottomBar.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraints.connect(R.id.preview_container, ConstraintSet.TOP, toolbar.getId(), ConstraintSet.BOTTOM);
        constraints.connect(R.id.preview_container, ConstraintSet.BOTTOM, bottomBar.getId(), ConstraintSet.TOP);
        constraints.connect(R.id.preview_container, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraints.connect(R.id.preview_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraints.applyTo(mRootView);

        if (context.getResources().getBoolean(R.bool.shootingNegative)) {
            CameraUtils.setupNegativeMode(mRootView);
        }

        // Reapplies state kept from before the view existed; the rotation is set directly here,
        // without the turn animation.
        mShutterButton.setEnabled(mCameraEnabled);
        mShutterButton.setRotation(-mOrientation);
        mThumbnailView.setRotation(-mOrientation);
        if (mShutterHint) {
            startShutterHint();
        }
        return mRootView;
    }

    /**
     * Three slots of weight 1 and width 0 split the bar into equal thirds, so the shutter sits in
     * the middle third.
     */
    private LinearLayout createBottomBar(Context context) {
        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setId(View.generateViewId());
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mBarLeft = new FrameLayout(context);
        mBarLeft.setId(R.id.bar_left);
        bottomBar.addView(mBarLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        FrameLayout center = new FrameLayout(context);
        mShutterButton = new ShutterButton(context);
        mShutterButton.setImageDrawable(createShutterDrawable(context));
        mShutterButton.setContentDescription(StringsLocalizer.localize("Take photo"));
        mShutterButton.setInteractionListener(new ShutterButton.InteractionListener() {
            @Override
            public void onTouchDown() {
                stopShutterHint();
                // Disarmed when the host refuses, so lifting the finger after a refused press does
                // nothing.
                mCaptureArmed = mCameraEnabled && mContainer.prepareCapture();
            }

            @Override
            public void onTouchUp() {
                // Checked again because the camera may have been disabled between touch-down and
                // touch-up.
                if (!mCaptureArmed || !mCameraEnabled) {
                    return;
                }
                // Cleared so that one press triggers at most one capture.
                mCaptureArmed = false;
                mCapturePending = true;
                flash();
                mContainer.capture();
            }
        });
        int shutterSize = UIUtils.dpToPxi(SHUTTER_SIZE_DP, context);
        center.addView(mShutterButton, new FrameLayout.LayoutParams(shutterSize, shutterSize, Gravity.CENTER));
        bottomBar.addView(center, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        FrameLayout right = new FrameLayout(context);
        mThumbnailView = new SavedPictureView(context);
        mThumbnailView.setEmptyColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
        mThumbnailView.setContentDescription(StringsLocalizer.localize("Done"));
        // The rounded outline plus clipToOutline cut the thumbnail's corners to the small style
        // radius.
        final float corner = UIUtils.dpToPx(StyleGuide.CORNER_RADIUS_SMALL, context);
        mThumbnailView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
            }
        });
        mThumbnailView.setClipToOutline(true);
        int thumbSize = UIUtils.dpToPxi(THUMBNAIL_SIZE_DP, context);
        right.addView(mThumbnailView, new FrameLayout.LayoutParams(thumbSize, thumbSize, Gravity.CENTER));
        bottomBar.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        return bottomBar;
    }

    /**
     * A ring around a disc; ShutterButton tints it with the button colours.
     */
    private static Drawable createShutterDrawable(Context context) {
        // The ring is given the full 72 dp size; the disc is inset 8 dp on every side, so it is 56
        // dp wide inside the 4 dp white ring.
        int size = UIUtils.dpToPxi(SHUTTER_SIZE_DP, context);

        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke(UIUtils.dpToPxi(4, context), Color.WHITE);
        ring.setSize(size, size);

        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(Color.WHITE);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{ring, disc});
        int inset = UIUtils.dpToPxi(8, context);
        drawable.setLayerInset(1, inset, inset, inset, inset);
        return drawable;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mShutterHint) {
            startShutterHint();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The hint stops but stays requested for the next start
        boolean hint = mShutterHint;
        stopShutterHint();
        mShutterHint = hint;
        // A picture still on its way is dropped so the host does not deliver it into a stopped
        // screen.
        abortPendingCapture();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pulse while the button still exists; this also clears mShutterHint, so the
        // next view starts without it unless asked again.
        stopShutterHint();
        mRootView = null;
        mPreviewView = null;
        mFlashView = null;
        mShutterButton = null;
        mThumbnailView = null;
        mBarLeft = null;
        mCameraFancyAnimationView = null;
    }

    /**
     * Allows or blocks taking pictures (for example while the camera permission is missing).
     */
    public void setCameraEnabled(boolean enabled) {
        mCameraEnabled = enabled;
        if (mShutterButton != null) {
            mShutterButton.setEnabled(enabled);
        }
        // Disabling disarms a press in progress and aborts a capture already sent to the host.
        if (!enabled) {
            mCaptureArmed = false;
            abortPendingCapture();
        }
    }

    /**
     * The device orientation in degrees (0, 90, 180, 270); the buttons turn to stay upright.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        // The button stands for all bottom bar views, which onCreateView builds together; without
        // views only the value is kept for the next build.
        if (mShutterButton != null) {
            rotateUpright(mShutterButton);
            rotateUpright(mThumbnailView);
            for (int i = 0; i < mBarLeft.getChildCount(); i++) {
                rotateUpright(mBarLeft.getChildAt(i));
            }
        }
        // The fancy view turns its own content.
        if (mCameraFancyAnimationView != null) {
            mCameraFancyAnimationView.setOrientation(orientation);
        }
    }

    private void rotateUpright(View view) {
        // Turns the shortest way, e.g. from -270 to 0 through -360
        float current = view.getRotation();
        // Java's % keeps the dividend's sign, so +540 makes the value non-negative before the
        // second %, and delta lands in [-180, 180). E.g. current 0 and orientation 90: -90 % 360 =
        // -90, +540 = 450, % 360 = 90, -180 = -90, so the view turns to -90.
        float delta = (((-mOrientation - current) % 360) + 540) % 360 - 180;
        view.animate().rotation(current + delta).setDuration(ROTATION_ANIM_MS);
    }

    /**
     * Pulses the shutter to show where to tap, or stops the pulse.
     */
    public void animateShutterHint(boolean show) {
        mShutterHint = show;
        if (show) {
            startShutterHint();
        } else {
            stopShutterHint();
        }
    }

    private void startShutterHint() {
        // Without a button there is nothing to pulse yet; a running pulse is left alone so
        // animators do not stack.
        if (mShutterButton == null || (mShutterHintAnimator != null && mShutterHintAnimator.isRunning())) {
            return;
        }
        // Grows the button to 115% and back, 600 ms each way, until cancelled.
        mShutterHintAnimator = ObjectAnimator.ofPropertyValuesHolder(mShutterButton,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.15f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f));
        mShutterHintAnimator.setDuration(600);
        mShutterHintAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mShutterHintAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mShutterHintAnimator.start();
    }

    private void stopShutterHint() {
        // Clears the request as well, so every caller that only wants to pause must restore the
        // flag itself, as onStop does.
        mShutterHint = false;
        if (mShutterHintAnimator != null) {
            mShutterHintAnimator.cancel();
            mShutterHintAnimator = null;
        }
        if (mShutterButton != null) {
            // cancel() leaves the scale wherever the pulse was, so it is reset to normal size.
            mShutterButton.setScaleX(1f);
            mShutterButton.setScaleY(1f);
        }
    }

    private void flash() {
        if (mFlashView == null) {
            return;
        }
        // Cancelling the running fade lets a quick second shot start again from 0.8.
        mFlashView.animate().cancel();
        mFlashView.setAlpha(0.8f);
        mFlashView.animate().alpha(0).setDuration(250);
    }

    private void abortPendingCapture() {
        // The flag is cleared before the host is told, so the host is asked to abort a given
        // capture once.
        if (mCapturePending && mContainer != null) {
            mCapturePending = false;
            mContainer.abortCapture();
        }
    }

    /**
     * A picture was saved. With showCapture the fancy animation plays (when the user has it on, in
     * the demo, or when the shot's photos are post-processed); the thumbnail then shows the
     * picture and the feedback runs (at the end of the animation if one plays).
     */
    public void onPictureTaken(File pictureFile, Runnable feedback, boolean showCapture) {
        // The picture has arrived, so nothing is pending any more; without a view the feedback
        // still runs so the host's follow-up is not lost.
        mCapturePending = false;
        if (mRootView == null) {
            if (feedback != null) {
                feedback.run();
            }
            return;
        }

        // The post-processor is only asked for when the capture is to be shown.
        QuadPostProcessor postProcessor = showCapture ? mContainer.getPostProcessor() : null;
        // The fancy path needs showCapture, then demo mode, a post-processor or the FancyAnim
        // preference (off by default), and finally device support.
        boolean fancy = showCapture
                && (mContainer.isDemoMode() || postProcessor != null || Library.getDefaultUserPrefs().getBoolean("FancyAnim", false))
                && CameraFancyAnimationView.isDeviceSupported(mRootView.getContext());

        if (fancy) {
            startFancyAnim(pictureFile, postProcessor, feedback);
        } else {
            // Without the animation the thumbnail takes the picture at once, with its own
            // animation.
            showThumbnail(pictureFile, true);
            if (feedback != null) {
                feedback.run();
            }
        }
    }

    private void startFancyAnim(final File pictureFile, QuadPostProcessor postProcessor, final Runnable feedback) {
        // Any earlier animation is closed first, so only one overlay exists at a time.
        closeFancyAnim();
        EventLogger.logEvent("CAMERA_FANCY_ANIM", "Demo", mContainer.isDemoMode() ? 1 : 0);

        final CameraFancyAnimationView fancyView = new CameraFancyAnimationView(mRootView.getContext(), mContainer.isDemoMode());
        mCameraFancyAnimationView = fancyView;
        fancyView.setOrientation(mOrientation);
        if (postProcessor != null) {
            fancyView.setQuadPostProcessor(postProcessor);
        }
        fancyView.setEndRunnable(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue, so the removal and the feedback run afterwards on
                // the UI thread rather than from inside the animation's own callback.
                fancyView.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewParent parent = fancyView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(fancyView);
                        }
                        // Only cleared when it still refers to this view, since a newer animation
                        // may already have taken the field.
                        if (mCameraFancyAnimationView == fancyView) {
                            mCameraFancyAnimationView = null;
                        }
                        // Set without animation, because the fancy animation itself ends by flying
                        // the photo into the thumbnail.
                        showThumbnail(pictureFile, false);
                        if (feedback != null) {
                            feedback.run();
                        }
                    }
                });
            }
        });

        // The animation covers the whole screen, inside the root's padding like the other views
        fancyView.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.DIALOG, mRootView.getContext()));
        // Pinned to all four parent edges, so it covers toolbar, preview and bottom bar.
        ConstraintLayout.LayoutParams fancyParams = new ConstraintLayout.LayoutParams(ConstraintSet.MATCH_CONSTRAINT, ConstraintSet.MATCH_CONSTRAINT);
        fancyParams.topToTop = ConstraintSet.PARENT_ID;
        fancyParams.bottomToBottom = ConstraintSet.PARENT_ID;
        fancyParams.startToStart = ConstraintSet.PARENT_ID;
        fancyParams.endToEnd = ConstraintSet.PARENT_ID;
        mRootView.addView(fancyView, fancyParams);

        // The preview, its black container and the thumbnail, all in the overlay's coordinates, so
        // the animation can start from the live picture and end on the thumbnail.
        Rect previewArea = rectInRoot(mPreviewView);
        Rect liveArea = rectInRoot((View) mPreviewView.getParent());
        Rect thumbArea = rectInRoot(mThumbnailView);
        // The camera is released during the animation; the animation shows the preview again
        mPreviewView.setVisibility(View.INVISIBLE);
        // The preview view is handed over so the animation can show it again when it wants.
        fancyView.setPhoto(pictureFile.getAbsolutePath(), previewArea, liveArea, thumbArea, mPreviewView);
    }

    /**
     * The view's laid-out rectangle in the coordinates of a view filling the root's padded area.
     */
    private Rect rectInRoot(View view) {
        // Sums getLeft and getTop up the parent chain until the root; each is relative to its own
        // parent, and scroll and translation are not counted. E.g. a thumbnail at left 30 in a
        // slot at left 720 of a bar at top 1800 gives left 750, top 1800 plus its own top.
        int left = 0;
        int top = 0;
        View current = view;
        while (current != null && current != mRootView) {
            left += current.getLeft();
            top += current.getTop();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        // The overlay is laid out inside the root's padding, so the padding is taken off.
        left -= mRootView.getPaddingLeft();
        top -= mRootView.getPaddingTop();
        // Width and height are the view's own laid-out size; before layout both are 0.
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }

    /**
     * Ends the fancy animation, if one is running.
     */
    public void closeFancyAnim() {
        // The field is cleared before close(), so anything reached from close() finds no animation
        // registered and the end runnable's check leaves the field alone.
        if (mCameraFancyAnimationView != null) {
            CameraFancyAnimationView fancyView = mCameraFancyAnimationView;
            mCameraFancyAnimationView = null;
            fancyView.close();
        }
    }

    /**
     * Back skips a running fancy animation; otherwise it is left to the host.
     */
    public boolean onBackPressed() {
        // Back is consumed, and true returned, only while the animation is actually running.
        if (mCameraFancyAnimationView != null && mCameraFancyAnimationView.isAnimRunning()) {
            EventLogger.logEvent("CAMERA_FANCY_ANIM_BACK");
            closeFancyAnim();
            return true;
        }
        return false;
    }

    private void showThumbnail(final File pictureFile, final boolean animate) {
        if (mThumbnailView == null) {
            return;
        }
        // Before layout the width is 0, so the 52 dp size is the floor.
        final int size = Math.max(mThumbnailView.getWidth(), UIUtils.dpToPxi(THUMBNAIL_SIZE_DP, mThumbnailView.getContext()));

        // loadThumbnail runs in the Promise's execute and the bitmap is applied in onSuccess.
        new Promise<Bitmap>() {
            @Override
            protected Bitmap execute() throws Throwable {
                return loadThumbnail(pictureFile, size);
            }
        }.onSuccess(new Promise.SuccessCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The decode may have failed, or the view may have been destroyed by the time the
                // result comes back.
                if (bitmap == null || mThumbnailView == null) {
                    return;
                }
                if (animate) {
                    mThumbnailView.setBitmap(bitmap);
                } else {
                    mThumbnailView.setBitmapWithoutAnimation(bitmap);
                }
            }
        }).runAsync();
    }

    /**
     * The picture scaled down to about twice the given size, turned upright as its EXIF says.
     */
    private static Bitmap loadThumbnail(File pictureFile, int size) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the picture's size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size while the next halving still keeps the shorter side at least
        // twice the target. E.g. 4000x3000 and size 156: 1500, 750 and 375 are all at least 312,
        // 187 is not, so the sample size is 8 and the decode is 500x375. If the bounds cannot be
        // read they are -1, the loop does not run and the decode below returns null.
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= size * 2) {
            sampleSize *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }

        int rotation;
        // Only the three pure rotations are handled; mirrored and unknown EXIF values fall to the
        // default and the bitmap is returned as decoded.
        switch (new ExifInterface(pictureFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
            default: rotation = 0; break;
        }
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Filtering smooths the rotated pixels; width and height swap for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
