package com.dordanor.SingleShot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dd.plist.NSDictionary;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.dordanor.Account.AccountView;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.AutoDetectBW;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.PrintUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives its own gesture callbacks (tap, long press, fling) plus completion callbacks from
 * colorization and from quad post-processing, which reach it through onColorizationDone,
 * onPostProcessingCompleted, setOverlayView and showError.
 */
public class ExtractedPhotoView extends FrameLayout implements GestureDetector.OnGestureListener, ColorizationController.OnColorizationDone, QuadPostProcessor.QuadProcessingListener {

    /**
     * Read only by animateTooltip, which skips the print tooltip while this stays null.
     */
    protected Button mPrintBtn;
    ButtonsBar mToolbar;
    Button mMetadataBtn;
    /**
     * Owner of this view; supplies the window layout, the controller stack used for closing and
     * pushing screens, the activity and the album.
     */
    protected ExtractedPhotoController mParentController;
    /**
     * Wrapped as a synchronized list in setPhotos, because the loader thread and the edit worker
     * threads read and replace entries while the UI thread also uses it.
     */
    protected List<AnnotatedQuad> mAllPhotos;
    /**
     * Index of the shown entry in mAllPhotos; the loader thread compares it with the index it
     * started decoding to drop results for a photo the user has since left.
     */
    protected int mPhotoIndex;
    /**
     * Full-resolution bitmap for the current index, or null while it is still loading; the loader
     * thread sleeps while this is non-null and starts a new decode once loadPhoto sets it back to
     * null.
     */
    Bitmap mFullResPhoto;
    /**
     * The bitmap actually drawn: the thumbnail right after loadPhoto, later replaced by
     * mFullResPhoto in dispatchDraw or by replacePhoto after an edit.
     */
    Bitmap mPhoto;
    /**
     * Pixel size of mPhoto; every matrix here maps from this photo space, so they must change
     * together with mPhoto.
     */
    int mPhotoWidth;
    int mPhotoHeight;
    /**
     * Thumbnails of the neighbouring entries, drawn sliding in during a swipe; each is null at its
     * end of the list.
     */
    Bitmap mPrevPhoto;
    Bitmap mNextPhoto;
    /**
     * Set while an edit, filter slide-in or similar operation runs; touch handling and the action
     * methods return early while it is true.
     */
    protected boolean mBusy;
    /**
     * Non-null from the time doRotate schedules post-processing until onPostProcessingCompleted
     * clears it; while set, touches, taps, flings, crop and back are ignored.
     */
    protected Timer mPostProcessingTimer;
    /**
     * Pointer state of the current gesture: 0 before the first event, 1 for a one-finger pan or
     * swipe, 2 once a pinch began; reset to 0 on any up event.
     */
    int mNumberOfTouches;
    /**
     * Maps photo pixels to view pixels; mPhotoMatrixInvert is kept as its inverse so touch points
     * can be taken back into photo space.
     */
    Matrix mPhotoMatrix;
    Matrix mNextPhotoMatrix;
    Matrix mPhotoMatrixInvert;
    Paint mAlphaPaint;
    Paint mBgPaint;
    GestureDetector mDetector;
    /**
     * Anchor of a pan or pinch, in photo coordinates; null means the next performPanPinch call
     * only records a new anchor instead of moving the photo.
     */
    RectF mPinchInitialRect;
    /**
     * True while the photo sits at its fitted position; one-finger drags then swipe or close
     * instead of panning, and a tap toggles the GUI instead of refitting.
     */
    boolean mShowingFullImage;
    /**
     * Signed swipe progress as a fraction of the view width: positive moves toward the next photo,
     * negative toward the previous one, 0 means no swipe.
     */
    float mNextPhotoAnimStage;
    /**
     * Touch position at the start of the current one-finger gesture, used to measure swipe and
     * close-swipe distances.
     */
    float mPanInitialX;
    float mPanInitialY;
    /**
     * Downward drag distance of a close swipe in dp; afterPanPinch closes the screen when it
     * exceeds 80.
     */
    float mCloseSwipePos;
    boolean mDoingCloseSwipe;

    /**
     * Time window of the running animation in milliseconds; mAnimEndTime of 0 means idle, and many
     * entry points refuse to start while it is nonzero.
     */
    long mAnimStartTime;
    long mAnimEndTime;
    /**
     * Nine matrix values each, for Matrix.getValues/setValues; dispatchDraw blends start and end
     * into mid values every frame.
     */
    float[] mAnimStartVals;
    float[] mAnimEndVals;
    float[] mAnimMidVals;
    /**
     * Start and end of an animated swipe stage; a nonzero start makes dispatchDraw animate
     * mNextPhotoAnimStage instead of the matrix.
     */
    float mAnimStartNextPhotoVal;
    float mAnimEndNextPhotoVal;
    /**
     * Used both as the on-screen crop editor, when added as a child, and off screen to rebuild the
     * extracted bitmap after rotate, flip or filter changes.
     */
    ScannedPhotoView mScannedPhotoView;
    boolean mNeedToReloadAlbum;
    private View mFlipBtn;
    private View mShareBtn;
    private Button mColorizeBtn;

    WindowLayout mWindowLayout;
    private RelativeLayout actionContainer;
    private ImageButton mBackBtn;

    /**
     * Passed with the photo's metadata to Formatter when building the details label.
     */
    String mAlbumDate;
    /**
     * Runs once when the next animation completes in dispatchDraw, then is cleared.
     */
    Runnable mAfterAnimListener;
    /**
     * Created on the constructing thread, so posts made from worker threads through it run on the
     * UI thread.
     */
    private Handler mMainThreadHandler;

    /**
     * Extra child view set through setOverlayView; while non-null, onBack swallows the back
     * action.
     */
    private View mOverlayView;
    /**
     * May be null; crop and rotate check it before asking for post-processing.
     */
    private final QuadPostProcessor mQuadPostProcessor;

    /**
     * Gets its post-processor before init, and passes false for its second argument.
     */
    public ExtractedPhotoView (Context context, ExtractedPhotoController parent) {
        super(context);
        mQuadPostProcessor = Application.get().getQuadPostProcessor(this, false);
        init(null, 0, parent);
    }

    /**
     * Forwards the redraw request only when called on the main thread and only logs otherwise, so
     * background code here posts to the UI thread before asking for a redraw.
     */
    @Override
    public void postInvalidate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.postInvalidate();
        }
        else {
            Log.d("devlog", "bhhhhh");
        }
    }

    /**
     * True during the opening animation from mBlowFrom; it fades the background in and makes the
     * loader thread wait 200 ms before handing over its bitmap.
     */
    boolean mDoingBlowAnim;
    /**
     * True during the closing animation started by performShrinkAnim; it fades the background out,
     * clips the photo toward a square, and stops swipe completions from changing the index.
     */
    boolean mDoingShrinkAnim;
    /**
     * Source rectangle of the opening animation; dispatchDraw consumes it on the first frame and
     * sets it to null.
     */
    RectF mBlowFrom;
    /**
     * Set by recycleAll and performShrinkAnim; makes the loader thread exit and makes a late
     * decoded bitmap get recycled instead of shown.
     */
    boolean mIsZombie;

    /**
     * Created at most once per view by createReloadingThread.
     */
    Thread mLoadFullResThread;
    /**
     * Upper limit on width times height of a decoded full-resolution bitmap, in pixels.
     */
    float mMaxSizeForFullRes;
    /**
     * Handshake flag: the loader thread clears it before posting a bitmap and waits until the
     * posted runnable sets it again.
     */
    boolean mDone;

    /**
     * Asks dispatchDraw to detach mScannedPhotoView on its next pass instead of removing it at
     * once.
     */
    boolean mNeedToRemoveScannedPhotoView;

    /**
     * Builds the whole UI in code: back button, top-right action container, bottom toolbar and
     * details label, with the buttons chosen by read-only mode and by the negative or slide
     * shooting flags, then installs the touch handling.
     */
    private void init(AttributeSet attrs, int defStyle, ExtractedPhotoController parent) {

        setClickable(true);

        // Bound to the looper of the thread that builds the view; the loader thread and workers
        // post their results through it.
        mMainThreadHandler = new Handler();
        // 24*1024*1024 = 25,165,824 pixels, so a 6000x4000 photo (24,000,000 pixels) decodes
        // without downscaling.
        mMaxSizeForFullRes = 24.0f*1024.0f*1024.0f;

        // These resource flags decide whether a flip button exists and whether the share button
        // moves to the top-right container.
        mIsNegative = getContext().getResources().getBoolean(R.bool.shootingNegative);
        mIsSlide = getContext().getResources().getBoolean(R.bool.shootingSlides);

        // drek device
        if (Utils.getDeviceMemory(getContext())/1048576 < 2048) {
            mMaxSizeForFullRes = 5.0f*1024.0f*1024.0f;
            Log.d("devlog", String.format("Drek device. Max size for full res: %d", (int)(mMaxSizeForFullRes/(1024.0f*1024.0f))));
        }

        mParentController = parent;
        mWindowLayout = parent.getWindowLayout();
        mCloudUploader = CloudUploader.getInstance();

        // Created once and reused by every crop, rotate, flip and filter operation on this view.
        mScannedPhotoView = new ScannedPhotoView(getContext(), mWindowLayout);
        mScannedPhotoView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);

        mIsZombie = false;
        mAnimEndVals = new float[9];
        mAnimStartVals = new float[9];
        mAnimMidVals = new float[9];

        mNextPhotoMatrix = new Matrix();

        mAlphaPaint = new Paint();
        mBgPaint = new Paint();

        // Top padding keeps child views clear of the status bar; the photo itself is drawn by hand
        // and is not bound by it.
        setPadding(0, mWindowLayout.getStatusBarHeight(), 0, 0);

        // Holds the toolbar; the filters panel later gets its own container of the same kind.
        LinearLayout castView = new LinearLayout(getContext());
        addView(castView);

        // Dark-to-transparent gradient from the bottom up; it is not a child view, dispatchDraw
        // draws it behind the toolbar and details label.
        mToolbarBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xb0000000, 0 } );
        ((GradientDrawable)mToolbarBg).setShape(GradientDrawable.RECTANGLE);

        float density = getResources().getDisplayMetrics().density;
        Drawable backIcon = IconFactory.getIconDrawable("navigation/back", 0xFFFFFFFF);
        backIcon.setBounds(0, 0, backIcon.getIntrinsicWidth(), backIcon.getIntrinsicHeight());
        mBackBtn = new ImageButton(getContext());
        mBackBtn.setImageDrawable(backIcon);
        mBackBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.light_ripple));
        int btnSize = UIUtils.dpToPxi(50.0f, getContext());
        mBackBtn.setLayoutParams(new LayoutParams(btnSize, btnSize));
        // onBack returns true when it handled the press itself, for example by closing the filters
        // panel; only otherwise is this screen popped.
        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!onBack())
                    mParentController.getControllerStack().pop();
            }
        });

        mBackBtn.setId(View.generateViewId());
        addView(mBackBtn);


        Drawable coloredIcon = IconFactory.getIconDrawable("menu/colorize", 0xFFFFFFFF);
        coloredIcon.setBounds(0, 0, coloredIcon.getIntrinsicWidth(), coloredIcon.getIntrinsicHeight());

        actionContainer = new RelativeLayout(getContext());
        actionContainer.setBackgroundColor(0);

        FrameLayout.LayoutParams rlp0 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        actionContainer.setLayoutParams(rlp0);

        // Subclasses can supply one more top-right button; the default returns null.
        View extraButton = createExtraButton();
        if (extraButton != null)
            actionContainer.addView(extraButton);

        // Read-only mode gets no colorize, rotate, flip, crop, filter or more button, only share
        // in the toolbar.
        if (!Application.get().isReadOnly()) {
            Button colorizeButton = new Button(getContext());
            colorizeButton.setCompoundDrawables(coloredIcon, null, null, null);
            colorizeButton.setBackgroundColor(0);
            int sqr = (int) (50.0f * density);
            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(sqr, sqr);
            colorizeButton.setLayoutParams(rlp1);
            colorizeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onColorize();
                }
            });

            // Starts invisible; checkBW makes it visible only when the photo is detected as black
            // and white.
            colorizeButton.setId(android.R.id.edit);
            actionContainer.addView(colorizeButton);

            addView(actionContainer);

            mColorizeBtn = colorizeButton;
            mColorizeBtn.setVisibility(INVISIBLE);

            // The colorize tooltip shows until the "ColoredPicture" preference is set, which
            // onColorize does.
            mShowColorizeTooltip = !Library.getDefaultUserPrefs().getBoolean("ColoredPicture", false);
        } else {
            mShowColorizeTooltip = false;
        }

        mToolbar = new ButtonsBar(getContext(), mWindowLayout.getNavigationHeight());
        castView.addView(mToolbar);

        mMetadataBtn = new Button(getContext());
        mMetadataBtn.setBackgroundColor(0);
        mMetadataBtn.setGravity(Gravity.LEFT);
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        mMetadataBtn.setLayoutParams(rlp);
        // Lifts the details label above the navigation bar plus 56 dp, so it sits above the
        // toolbar.
        rlp.setMargins(0, 0, 0, mWindowLayout.getNavigationHeight() + UIUtils.dpToPxi(56.0f, getContext()));

        addView(mMetadataBtn);

        // When sharing is locked, the share icon carries a lock badge and onShare leads to the
        // account screen instead.
        boolean isShareLocked = AccountView.checkLocks(AccountView.LockType.SHARE, getContext());

        mShowShareTooltip = !Library.getDefaultUserPrefs().getBoolean("SharedPicture", false);

        if (!Application.get().isReadOnly()) {
            mToolbar.addButtonToToolbar("menu/rotate").setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRotate();
                }
            });

            View cropButton;
            // For negatives or slides the toolbar gains a flip button and share moves to the
            // top-right container, placed at the right with colorize to its left.
            if (mIsNegative || mIsSlide) {
                mFlipBtn = mToolbar.addButtonToToolbar("menu/flip", false);
                mFlipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFlip();
                    }
                });

                DrawableView dv = DrawableView.createWithIcon(getContext(), "menu/share_photo_screen", 0xFFFFFFFF);
                if (isShareLocked) {
                    ((IconFactory.IconDrawable) dv.getDrawable()).setScaleType(UIUtils.ScaleType.Center);

                    IconFactory.IconDrawable lockIcon = IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY);
                    lockIcon.setScaleType(UIUtils.ScaleType.TopLeft);

                    CompositeDrawable shareIconWithLock = new CompositeDrawable(dv.getDrawable(), lockIcon);
                    // Negative margins pull the lock badge 12 dp and 7 dp toward the share icon's
                    // top-left corner.
                    shareIconWithLock.marginsForDrawable(lockIcon).set(-UIUtils.dpToPxi(12.0f, getContext()), -UIUtils.dpToPxi(7.0f, getContext()));
                    dv.setDrawable(shareIconWithLock);
                }

                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int)(50.0f * density), (int)(50.0f * density));
                dv.setLayoutParams(rlp2);
                dv.setId(View.generateViewId());
                rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                if (mColorizeBtn != null)
                    ((RelativeLayout.LayoutParams) mColorizeBtn.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, dv.getId());
                actionContainer.addView(dv);
                mShareBtn = dv;

                cropButton = mToolbar.addButtonToToolbar("menu/crop");
            }
            else {
                cropButton = mToolbar.addButtonToToolbar("menu/crop");
                mShareBtn = mToolbar.addButtonToToolbar("menu/share_photo_screen", isShareLocked);
            }
            cropButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCrop();
                }
            });

            createFilterBtn();

            mToolbar.addButtonToToolbar("menu/more").setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMore();
                }
            });
        }
        else {
            // Read-only layout: share is the only toolbar button.
            mShareBtn = mToolbar.addButtonToToolbar("menu/share_photo_screen", isShareLocked);
        }

        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onShare();
            }
        });

        mDetector = new GestureDetector(getContext(), this);

        // Feeds every event to the gesture detector first for taps, long presses and flings, then
        // does its own pan, pinch and swipe handling; returning true keeps the event stream with
        // this view.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_POINTER_UP:
                    // On release the gesture state is reset and afterPanPinch decides what to
                    // animate: close, settle the swipe, refit or snap back.
                    case MotionEvent.ACTION_UP:
                    {
                        mPinchInitialRect = null;
                        mNumberOfTouches = 0;
                        afterPanPinch();
                        mDoingCloseSwipe = false;
                        mCloseSwipePos = 0.0f;
                        mNextPhotoAnimStage = 0.0f;
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    {
                        // No gesture starts while an animation, a busy operation or pending
                        // post-processing is running.
                        if (mAnimEndTime != 0)
                            break;
                        if (mBusy)
                            break;
                        if (mPostProcessingTimer != null)
                            break;

                        // Two fingers pinch; when the gesture came from one finger, the anchor is
                        // dropped so the first two-finger event records a fresh one instead of
                        // jumping.
                        if (event.getPointerCount() == 2 && mNumberOfTouches >= 1) {
                            mShowingFullImage = false;
                            mNextPhotoAnimStage = 0.0f;
                            if (mNumberOfTouches == 1) {
                                mPinchInitialRect = null;
                            }

                            PointF p1 = new PointF(event.getX(0), event.getY(0));
                            PointF p2 = new PointF(event.getX(1), event.getY(1));
                            performPanPinch(p1, p2);
                            mNumberOfTouches = 2;
                        }
                        else if (event.getPointerCount() == 1 && mNumberOfTouches < 2) {
                            PointF p1 = new PointF(event.getX(0), event.getY(0));

                            // First event of a gesture: remember where it began and clear any
                            // previous anchor or swipe stage.
                            if (mNumberOfTouches == 0) {
                                mPanInitialX = p1.x;
                                mPanInitialY = p1.y;
                                mPinchInitialRect = null;
                                mNextPhotoAnimStage = 0.0f;
                            }

                            if (mShowingFullImage) {
                                // At the fitted position, dragging down more than 20 dp (40 px at
                                // density 2) with no horizontal swipe under way starts a close
                                // swipe, which continues for the rest of the gesture.
                                if (Math.abs(mNextPhotoAnimStage) < 0.01f && ((p1.y - mPanInitialY > 20.0f * density) || mDoingCloseSwipe))  {
                                    // The x is pinned to the start and the second point is the
                                    // first plus the photo size, so performPanPinch sees a
                                    // constant spread and only translates the photo vertically.
                                    p1.x = mPanInitialX;
                                    PointF p2 = new PointF(p1.x + mPhotoWidth, p1.y + mPhotoHeight);
                                    // Stored in dp so the 80 dp close threshold in afterPanPinch
                                    // does not depend on screen density.
                                    mCloseSwipePos = (p1.y - mPanInitialY)/density;
                                    mNextPhotoAnimStage = 0.0f;
                                    performPanPinch(p1, p2);
                                    mDoingCloseSwipe = true;
                                }

                                p1.y = mPanInitialY;
                                if (!mDoingCloseSwipe) {
                                    // After more than 10 dp of sideways travel, or once a swipe is
                                    // under way, the stage becomes start x minus current x over
                                    // the width; on a 1080 px wide view, 324 px to the left gives
                                    // 0.3.
                                    if (p1.x - mPanInitialX < -10.0f * density | (mNextPhotoAnimStage != 0.0f)) {
                                        mNextPhotoAnimStage = (mPanInitialX - p1.x) / (float) getWidth();
                                        postInvalidate();
                                    }
                                    if (p1.x - mPanInitialX > 10.0f * density | (mNextPhotoAnimStage != 0.0f)) {
                                        mNextPhotoAnimStage = (mPanInitialX - p1.x) / (float) getWidth();
                                        postInvalidate();
                                    }
                                }
                            }
                            else {
                                // Zoomed in: one finger pans, using a fixed-size pair of points so
                                // the scale stays constant.
                                PointF p2 = new PointF(p1.x + mPhotoWidth, p1.y + mPhotoHeight);
                                performPanPinch(p1, p2);
                            }
                            mNumberOfTouches = 1;
                        }
                        break;
                    }
                }
                return true;
            }
        });

    }


    /**
     * Maps the point through the matrix and writes the result back into the same PointF.
     */
    protected void applyTransformToPoint(Matrix m, PointF pt) {
        float[] pts = new float[2];
        pts[0] = pt.x;
        pts[1] = pt.y;
        m.mapPoints(pts);
        pt.x = pts[0];
        pt.y = pts[1];
    }

    /**
     * Two-phase pan and pinch: with no anchor, the two points are taken into photo space and
     * stored as an anchor rectangle centred on their midpoint; on later calls, the anchor's
     * corners are mapped onto a view rectangle built the same way from the current points, so the
     * photo spot under the fingers stays under them and the scale follows the finger spread.
     */
    protected void performPanPinch(PointF p1, PointF p2) {

        Matrix matrix = new Matrix();

        if (mPinchInitialRect == null) {

            // Needs mPhotoMatrixInvert to exist, which zoomToImage and dispatchDraw ensure before
            // a gesture can begin.
            applyTransformToPoint(mPhotoMatrixInvert, p1);
            applyTransformToPoint(mPhotoMatrixInvert, p2);

            float w0 = mPhotoWidth;
            float h0 = mPhotoHeight;

            applyTransformToPoint(matrix, p1);
            applyTransformToPoint(matrix, p2);

            float centerX = (p1.x + p2.x)/2.0f;
            float centerY = (p1.y + p2.y)/2.0f;
            float w = Math.abs(p2.x - p1.x);
            float h = Math.abs(p2.y - p1.y);

            // The rectangle takes the photo's aspect ratio from its larger side: for a 4000x3000
            // photo and a 400 by 100 finger span, h becomes 400*3000/4000 = 300.
            if (w > h) {
                h = w * h0/w0;
            }
            else {
                w = h * w0/h0;
            }

            mPinchInitialRect = new RectF(centerX - w/2, centerY - h/2, centerX + w/2, centerY + h/2);
        }
        else {

            float[] poly = new float[8];

            poly[0] = mPinchInitialRect.left;
            poly[1] = mPinchInitialRect.top;

            poly[2] = mPinchInitialRect.right;
            poly[3] = mPinchInitialRect.top;

            poly[4] = mPinchInitialRect.right;
            poly[5] = mPinchInitialRect.bottom;

            poly[6] = mPinchInitialRect.left;
            poly[7] = mPinchInitialRect.bottom;

            float centerX = (p1.x + p2.x)/2.0f;
            float centerY = (p1.y + p2.y)/2.0f;
            float w = Math.abs(p2.x - p1.x);
            float h = Math.abs(p2.y - p1.y);

            matrix.invert(matrix);
            matrix.mapPoints(poly);

            // The current rectangle uses the same aspect rule, so the mapping between the two
            // rectangles is a uniform scale plus translation.
            if (w > h) {
                h = w * mPhotoHeight/mPhotoWidth;
            }
            else {
                w = h * mPhotoWidth/mPhotoHeight;
            }

            float[] poly2 = new float[8];
            poly2[0] = centerX - w/2;
            poly2[1] = centerY - h/2;
            poly2[2] = centerX + w/2;
            poly2[3] = centerY - h/2;
            poly2[4] = centerX + w/2;
            poly2[5] = centerY + h/2;
            poly2[6] = centerX - w/2;
            poly2[7] = centerY + h/2;

            if (mPhotoMatrix == null) {
                mPhotoMatrix = new Matrix();
            }
            // Four anchor corners to four current corners gives a new photo-to-view matrix each
            // move; the inverse is refreshed so the next gesture's anchor is computed against it.
            mPhotoMatrix.setPolyToPoly(poly, 0, poly2, 0, 4);
            mPhotoMatrix.invert(mPhotoMatrixInvert);

            invalidate();
        }
    }

    /**
     * The area where a fitted photo goes: from below the status bar to above the toolbar and
     * navigation bar; with height 2000, status bar 60, toolbar 150 and navigation 100, it spans y
     * 60 to 1750.
     */
    RectF getClientFrame() {
        RectF rect = new RectF();
        int sbHeight = mWindowLayout.getStatusBarHeight();
        int tbHeight = mToolbar.getHeight();
        int navHeight = mWindowLayout.getNavigationHeight();

        rect.set(0.0f, sbHeight, getWidth(), getHeight() - tbHeight - navHeight);
        return rect;
    }

    /**
     * Maps the photo corners through the matrix and takes their bounding box; true when it is
     * smaller than the client frame in both width and height, so the photo should be refitted
     * rather than snapped.
     */
    boolean needToZoomOut() {
        RectF frame = getClientFrame();

        float[] corners = new float[8];
        corners[0] = 0;
        corners[1] = 0;
        corners[2] = mPhotoWidth;
        corners[3] = 0;
        corners[4] = mPhotoWidth;
        corners[5] = mPhotoHeight;
        corners[6] = 0;
        corners[7] = mPhotoHeight;

        // A missing matrix becomes identity, which shows the photo at its pixel size from the view
        // origin.
        if (mPhotoMatrix == null)
            mPhotoMatrix = new Matrix();

        mPhotoMatrix.mapPoints(corners);
        float left = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
        float top = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
        float right = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
        float bottom = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));

        RectF rect = new RectF(left, top, right, bottom);

        if (rect.width() < frame.width() && rect.height() < frame.height()) {
            return true;
        }

        return false;
    }

    /**
     * Works out an integer shift that brings a zoomed photo back into place and animates to it
     * over 200 ms; a side larger than the frame must cover the top or left at 0 and reach the
     * frame's bottom or right, while a smaller side only needs to keep some part across the
     * frame's centre line.
     */
    void snapToBounds() {
        RectF frame = getClientFrame();

        float[] corners = new float[8];
        corners[0] = 0;
        corners[1] = 0;
        corners[2] = mPhotoWidth;
        corners[3] = 0;
        corners[4] = mPhotoWidth;
        corners[5] = mPhotoHeight;
        corners[6] = 0;
        corners[7] = mPhotoHeight;
        mPhotoMatrix.mapPoints(corners);

        float left = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
        float top = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
        float right = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
        float bottom = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));

        RectF rect = new RectF(left, top, right, bottom);

        int horizontalStep = 0;
        // When both conditions hold, the second assignment wins, so the far edge is the one pulled
        // into place.
        if (rect.width() > frame.width()) {
            if (rect.left > 0) {
                horizontalStep = (int)-rect.left;
            }
            if (rect.right < frame.right) {
                horizontalStep = (int)(frame.right - rect.right);
            }
        }
        else {
            // Example: frame centre x 540 and a narrower photo whose left edge is at 600 gives a
            // step of -60, moving its left edge onto the centre line.
            if (rect.left > frame.centerX()) {
                horizontalStep = (int)(frame.centerX() - rect.left);
            }
            if (rect.right < frame.centerX()) {
                horizontalStep = (int)(frame.centerX() - rect.right);
            }
        }

        int verticalStep = 0;
        if (rect.height() > frame.height()) {
            if (rect.top > 0) {
                verticalStep = (int)-rect.top;
            }
            if (rect.bottom < frame.bottom) {
                verticalStep = (int)(frame.bottom - rect.bottom);
            }
        }
        else {
            if (rect.top > frame.centerY()) {
                verticalStep = (int)(frame.centerY() - rect.top);
            }
            if (rect.bottom < frame.centerY()) {
                verticalStep = (int)(frame.centerY() - rect.bottom);
            }
        }

        // The target is built from the shifted corners instead of changing the matrix at once, so
        // dispatchDraw slides the photo to it.
        if (horizontalStep != 0 || verticalStep != 0) {

            Matrix m1 = new Matrix();

            float[] poly = new float[8];
            poly[0] = 0;
            poly[1] = 0;
            poly[2] = mPhotoWidth;
            poly[3] = 0;
            poly[4] = mPhotoWidth;
            poly[5] = mPhotoHeight;
            poly[6] = 0;
            poly[7] = mPhotoHeight;

            for (int i = 0; i < 4; i++) {
                corners[i*2] += horizontalStep;
                corners[i*2 + 1] += verticalStep;
            }

            m1.setPolyToPoly(poly, 0, corners, 0, 4);

            mPhotoMatrix.getValues(mAnimStartVals);
            m1.getValues(mAnimEndVals);

            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + 200;

            postInvalidate();
        }
    }

    float distance2D(float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Fits the photo into the client frame, centred with its aspect kept, optionally showing it
     * flipped or turned by reassigning which photo corner lands on which target corner; it does
     * nothing while another animation runs, applies at once for time 0 and otherwise animates over
     * time milliseconds.
     */
    void zoomToImage(int time, int rotate, boolean flip) {
        if (mAnimEndTime > 0)
            return;

        mShowingFullImage = true;

        Matrix invert = new Matrix();
        invert.invert(invert);

        RectF frame = getClientFrame();

        float corners[] = new float[8];
        corners[0] = 0;
        corners[1] = 0;
        corners[2] = mPhotoWidth;
        corners[3] = 0;
        corners[4] = mPhotoWidth;
        corners[5] = mPhotoHeight;
        corners[6] = 0;
        corners[7] = mPhotoHeight;

        // Flip swaps the left and right photo corners, mirroring the photo horizontally.
        if (flip) {
            corners[0] = mPhotoWidth;
            corners[1] = 0;
            corners[2] = 0;
            corners[3] = 0;
            corners[4] = 0;
            corners[5] = mPhotoHeight;
            corners[6] = mPhotoWidth;
            corners[7] = mPhotoHeight;
        }

        // With rotate -90 the photo's right edge lands on top; this order replaces the flip order
        // when both are requested.
        if (rotate == -90) {
            corners[0] = mPhotoWidth;
            corners[1] = 0;
            corners[2] = mPhotoWidth;
            corners[3] = mPhotoHeight;
            corners[4] = 0;
            corners[5] = mPhotoHeight;
            corners[6] = 0;
            corners[7] = 0;
        }

        invert.mapPoints(corners);

        // Edge lengths of the reordered corners, so a turned photo swaps its width and height:
        // 4000x3000 yields w 3000 and h 4000.
        float w = Math.max(distance2D(corners[0], corners[1], corners[2], corners[3]),
                        distance2D(corners[4], corners[5], corners[6], corners[7]));
        float h = Math.max(distance2D(corners[2], corners[3], corners[4], corners[5]),
                        distance2D(corners[0], corners[1], corners[6], corners[7]));

        // Fit scale: a 4000x3000 photo in a 1080 by 1690 frame gives min(0.27, 0.563) = 0.27,
        // shown as 1080 by 810 and centred.
        float scale = Math.min(frame.width()/w, frame.height()/h);

        float corners2[] = new float[8];

        corners2[0] = frame.centerX() - w*scale/2;
        corners2[1] = frame.centerY() - h*scale/2;

        corners2[2] = frame.centerX() + w*scale/2;
        corners2[3] = frame.centerY() - h*scale/2;

        corners2[4] = frame.centerX() + w*scale/2;
        corners2[5] = frame.centerY() + h*scale/2;

        corners2[6] = frame.centerX() - w*scale/2;
        corners2[7] = frame.centerY() + h*scale/2;

        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(corners, 0, corners2, 0, 4);

        if (mPhotoMatrixInvert == null)
            mPhotoMatrixInvert = new Matrix();

        // An immediate fit replaces the matrix object and its inverse directly.
        if (time == 0) {
            mPhotoMatrix =  matrix;
            mPhotoMatrix.invert(mPhotoMatrixInvert);
        }
        else {
            // An animated fit records the current values as the start; dispatchDraw reaches the
            // target and keeps the inverse in sync.
            if (mPhotoMatrix == null)
                mPhotoMatrix = new Matrix();

            mPhotoMatrix.getValues(mAnimStartVals);
            matrix.getValues(mAnimEndVals);

            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + time;
        }
        postInvalidate();
    }

    /**
     * Runs on every finger release and picks what happens next: close or spring back after a close
     * swipe, settle a horizontal swipe, then refit or snap the zoomed photo.
     */
    protected void afterPanPinch() {
        if (mBusy || mPostProcessingTimer != null)
            return;

        if (mDoingCloseSwipe) {
            // Beyond 80 dp of downward drag the swipe state is cleared and the screen is popped;
            // anything shorter animates back to the fitted position.
            if (mCloseSwipePos > 80.0f) {
                mNextPhotoAnimStage = 0.0f;
                mAnimEndTime = 0;
                mAnimEndNextPhotoVal = 0.0f;
                mAnimStartNextPhotoVal = 0.0f;
                mParentController.getControllerStack().pop();
            }
            else {
                zoomToImage(200, 0, false);
            }
            return;
        }

        if (mNextPhotoAnimStage != 0.0f) {
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + 200;
            mAnimStartNextPhotoVal = mNextPhotoAnimStage;

            // A swipe past 30% of the width completes to 1 or -1 and changes the photo when it
            // ends; e.g. 0.35 completes to the next photo, while 0.2 returns to 0.
            if (mNextPhotoAnimStage > 0.3f)
                mAnimEndNextPhotoVal = 1.0f;
            else if (mNextPhotoAnimStage < -0.3f)
                mAnimEndNextPhotoVal = -1.0f;
            else
                mAnimEndNextPhotoVal = 0.0f;

            postInvalidate();
        }

        // zoomToImage does nothing when a swipe animation was just started above, because
        // mAnimEndTime is already set.
        if (needToZoomOut()) {
            zoomToImage(200, 0, false);
        }
        else {
            snapToBounds();
        }
    }

    /**
     * Only marks the view as dead; the loader thread sees the flag, recycles any late bitmap and
     * exits.
     */
    public void recycleAll() {
        mIsZombie = true;
    }

    /**
     * Starts the single loader thread: it waits while a full-resolution bitmap exists, then for
     * the current index downloads the extracted file if missing, decodes it, shrinks it under the
     * pixel cap, posts it to the UI thread and waits for that post to run before looping.
     */
    void createReloadingThread() {
        if (mLoadFullResThread != null)
            return;

        mLoadFullResThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Polls every 100 ms; loadPhoto setting mFullResPhoto to null is what
                        // triggers the next decode.
                        while (mFullResPhoto != null && !mIsZombie) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ignored) {
                    }
                    if (mIsZombie)
                        break;

                    String extractedFileName;
                    try {
                        // Any failure to read the current entry, for example an index past the end
                        // of the list, ends the thread.
                        extractedFileName = mAllPhotos.get(mPhotoIndex).getExtractedFile();
                    } catch (Exception e) {
                        Log.d("devlog", e.toString());
                        break;
                    }

                    // A missing file triggers a download request and another check 100 ms later,
                    // repeated until the file exists.
                    if (!new File(extractedFileName).exists()) {
                        mCloudUploader.downloadFile(extractedFileName, null, false, null);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                        continue;
                    }

                    Log.d("devlog", "before decode");

                    // Captured before the slow decode so the result can be dropped if the user
                    // moved to another photo in the meantime.
                    final int loadedIndex = mPhotoIndex;
                    Bitmap fullResPhoto = null;
                    try {
                        fullResPhoto = Algo.loadBitmap(new File(extractedFileName));
                    }
                    catch(Exception | OutOfMemoryError e) {
                        EventLogger.logEvent("FAIL_LOAD_PHOTO");
                    }

                    if (fullResPhoto == null) {
                        try {
                            Thread.sleep(250);
                        } catch (Exception ignored) {
                        }
                        continue;
                    }

                    // make sure not too big
                    float scale = 1.0f;
                    // Shrinks by 1% steps until width times height fits the cap: a 6000x5000 photo
                    // under 25,165,824 needs nine steps, scale 0.99^9 ≈ 0.9135, giving 5481x4567.
                    while(true) {
                        int w = (int) (fullResPhoto.getWidth() * scale);
                        int h = (int) (fullResPhoto.getHeight() * scale);

                        if (w*h <= mMaxSizeForFullRes)
                            break;

                        scale *= 0.99f;
                    }

                    // Only rescales when at least one step was taken.
                    if (scale < 0.99f) {
                        fullResPhoto = Bitmap.createScaledBitmap(fullResPhoto, (int)(fullResPhoto.getWidth() * scale), (int)(fullResPhoto.getHeight() * scale), true);
                        Log.d("devlog", String.format("resize: %.2f %dx%d", scale, fullResPhoto.getWidth(), fullResPhoto.getHeight()));
                    }

                    final Bitmap photo = fullResPhoto;
                    mDone = false;

                    Log.d("devlog", "after decode");
                    // While the opening animation flag is set, the hand-off is delayed by 200 ms.
                    if (mDoingBlowAnim) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ignored) {
                        }
                    }

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Accepted only if the view is alive, the index is unchanged and no
                            // closing animation runs; the previous full-resolution bitmap is
                            // recycled, and a rejected bitmap is recycled instead.
                            if (!mIsZombie && mPhotoIndex == loadedIndex && !mDoingShrinkAnim) {
                                Log.d("devlog", "before recycle");
                                if (mFullResPhoto != null)
                                    mFullResPhoto.recycle();
                                mFullResPhoto = photo;
                                postInvalidate();
                            } else {
                                photo.recycle();
                            }
                            // Lets the loader thread continue its loop.
                            mDone = true;
                        }
                    });

                    try {
                        while (!mDone) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                Log.d("devlog", "loader thread finished");
            }
        });

        mLoadFullResThread.setName("FullResThread");
        mLoadFullResThread.start();
    }

    /**
     * Scheduled 50 ms after refreshMetadata so the label has a text layout; if the text needs more
     * lines than allowed, it is reset without the edit icon, ellipsized, with a read-more icon
     * whose tap expands the label.
     */
    void refreshReadMoreIcon() {
        boolean needToShow = false;
        if (mMetadataBtn.getLayout() != null) {
            needToShow = (mMetadataBtn.getLayout().getLineCount() > mMetadataBtn.getMaxLines());
        }
        if (needToShow) {
            String text = Formatter.formatMetadataForPhoto(mAllPhotos.get(mPhotoIndex).getMetadata(), mAlbumDate);
            Spannable formatedDate = StyleGuide.formatString(getContext(), text, 0xFFFFFFFF);
            mMetadataBtn.setEllipsize(TextUtils.TruncateAt.END);
            mMetadataBtn.setText(formatedDate);

            float density = getResources().getDisplayMetrics().density;
            Drawable iconDrawable = IconFactory.getIconDrawable("action/read_more", 0xFFFFFFFF);
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
            mMetadataBtn.setCompoundDrawablePadding((int)(density*10.0f));
            mMetadataBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshMetadata(true);
                }
            });
        }
    }

    /**
     * Opens the details dialog on the current entry's metadata dictionary; after it closes, the
     * shot's quads file is reloaded, and if the dictionary handed to the dialog differs from what
     * the file holds, that dictionary is written into the file and the list entry is replaced by
     * the reloaded quad.
     */
    void editMetadata() {
        BaseActivity baseActivity = (BaseActivity)getContext();
        final NSDictionary oldMetadata = mAllPhotos.get(mPhotoIndex).getMetadata();
        final PhotoDetailsController controller = new PhotoDetailsController();
        controller.show(baseActivity.getSupportFragmentManager(), "DETAILS");
        controller.setModel(oldMetadata, false);
        controller.setPhoto(baseActivity, mPhoto);
        controller.setAfterPopupListener(new BaseController.AfterPopListener() {
            @Override
            public void onAfterPop() {

                String quadFileName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                int photoIndexInQuad = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();
                try {
                    // The quads file path comes from the shot path by replacing ".jpg" with
                    // "_quads.txt", e.g. album/shot.jpg becomes album/shot_quads.txt.
                    String quadsFileName = quadFileName.replaceAll(".jpg", "_quads.txt");

                    List<AnnotatedQuad> quads = new ArrayList<>();
                    AnnotatedQuad.quadsFromFile(new File(quadsFileName), quads, null);

                    // getInnerPhotoIndex is the entry's position within its shot's quads file, not
                    // its index in mAllPhotos.
                    NSDictionary newMetadata = quads.get(photoIndexInQuad).getMetadata();
                    if (!MetadataUtils.isEqual(oldMetadata, newMetadata)) {
                        quads.get(photoIndexInQuad).setMetadata(oldMetadata);
                        mAllPhotos.set(mPhotoIndex, quads.get(photoIndexInQuad));
                        AnnotatedQuad.saveQuadsToFile(new File(quadsFileName), quads);

                        refreshMetadata(true);
                        PopupMessageController.showAutoDisappearingMessage((BaseActivity)getContext(), "main/done", "Details saved");
                    }
                } catch (Exception e) {
                    Log.d("devlog", e.toString());
                }
            }
        });
    }

    /**
     * Rebuilds the details label; expanded or read-only allows 200 lines, otherwise 2, and the
     * mini app shows none. An editable photo with no text gets a secondary-coloured title prompt,
     * and any exception leaves the label empty.
     */
    void refreshMetadata(boolean expanded) {
        if (Application.get().isMiniApp())
            return;

        try {

            NSDictionary metadata = mAllPhotos.get(mPhotoIndex).getMetadata();

            mMetadataBtn.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_VIEW_START);
            mMetadataBtn.setTextColor(0xFFFFFFFF);
            mMetadataBtn.setAllCaps(false);
            mMetadataBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mMetadataBtn.setSingleLine(false);

            mMetadataBtn.setMaxLines(expanded || Application.get().isReadOnly()? 200: 2);
            mMetadataBtn.setEllipsize(null);

            String text = Formatter.formatMetadataForPhoto(metadata, mAlbumDate);
            int textColor = 0xFFFFFFFF;
            if (text == null && !Application.get().isReadOnly()) {
                textColor = StyleGuide.COLOR.TEXT_SECONDARY;
                text = StringsLocalizer.Localize("Give your photo a title");
            }

            Spannable formatedDate = StyleGuide.formatString(getContext(), text, textColor);
            if (!Application.get().isReadOnly()) {
                Drawable icon = IconFactory.getIconDrawable("action/edit_album", 0xFFFFFFFF);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

                // Two spaces and one placeholder character; the image span over index 2 to 3 draws
                // the edit icon in place of that character.
                SpannableString sp = new SpannableString("  a");
                sp.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE), 2, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                mMetadataBtn.setText(TextUtils.concat(formatedDate, sp));

                mMetadataBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMetadata();
                    }
                });
            }
            else {
                mMetadataBtn.setText(formatedDate);
            }

            // The 50 ms delay gives the label time to lay out before its line count is checked.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshReadMoreIcon();
                }
            }, 50);
        }
        catch (Exception e) {
            mMetadataBtn.setText(StyleGuide.formatString(getContext(), "", 0xFFFFFFFF));
        }
    }

    CloudUploader mCloudUploader;

    boolean mIsNegative;
    boolean mIsSlide;
    /**
     * Default animation length in milliseconds, used for tap-to-fit and the filters panel slide.
     */
    final private int mStdAnimTime = 200;

    /**
     * The tooltip currently on screen; at most one shows, because animateToolTip refuses while
     * this is set.
     */
    private ViewTooltip.TooltipView mShowingToolTip;
    private boolean mShowColorizeTooltip;
    private boolean mShowPrintTooltip;
    private boolean mShowShareTooltip;
    Drawable mToolbarBg;

    /**
     * Decides whether the colorize button and tooltips appear: read-only mode skips detection and
     * shows tooltips 200 ms later with isBW 0, so colorize is never offered there; otherwise
     * detection runs on a new thread and its result is applied on the UI thread.
     */
    protected void checkBW(final Bitmap photo) {
        if (Application.get().isReadOnly()) {
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTooltip(0);
                }
            }, 200);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int isBW = AutoDetectBW.detectIsBW(photo);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A detection result of 1 means black and white; the button exists
                            // here because read-only mode returned earlier.
                            mColorizeBtn.setVisibility(isBW == 1 ? VISIBLE : INVISIBLE);
                            if (isBW == 1) {
                                EventLogger.logEvent("COLORIZE_SHOW_ICON");
                            }
                            animateTooltip(isBW);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Shares only the current photo: a locked account goes to the account screen, otherwise an
     * album is built over the whole list, rooted at the shot file's folder, with only the current
     * index selected.
     */
    void onShare() {
        if (mBusy)
            return;
        clearToolTip();

        final BaseMainActivity activity = (BaseMainActivity)getContext();

        if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
            activity.gotoAccountController("SHARE", true);
            return;
        }

        String inputQuadName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
        Album album = new Album(mAllPhotos, new File(inputQuadName).getParentFile(), false);

        ShareSelectionController shareController = new ShareSelectionController(activity, album);
        List<Integer> selected = new LinkedList<>();
        selected.add(mPhotoIndex);
        shareController.setQuads(album.getQuads(), selected);
        mParentController.getControllerStack().push(shareController, mParentController.getControllerStack().fadeSlideBottomTransition());

        ShareUtils.saveSharedOnPrefs();
        mShowShareTooltip = false;
    }

    /**
     * Subclasses can override to change or drop the filter button.
     */
    protected void createFilterBtn() {
        mToolbar.addButtonToToolbar("menu/filter").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onFilters();
            }
        });
    }


    /**
     * Non-null while the filters panel is shown; onBack slides it away and clears it.
     */
    FiltersPreviewsView mFiltersPanel;

    /**
     * Fits the photo, then adds a filters panel at the bottom that slides up over 200 ms; mBusy
     * stays set until the slide ends, and the details label is hidden until the panel closes.
     */
    void onFilters() {
        if (mBusy)
            return;

        clearToolTip();

        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;

        zoomToImage(200, 0, false);

        mBusy = true;

        LinearLayout castView = new LinearLayout(getContext());
        castView.setOrientation(LinearLayout.VERTICAL);
        addView(castView);

        castView.setGravity(Gravity.BOTTOM);
        castView.setClickable(true);

        boolean locked = AccountView.checkLocks(AccountView.LockType.FILTERS, getContext());

        float density = getResources().getDisplayMetrics().density;
        int sbHeight = mWindowLayout.getNavigationHeight();
        // Panel height is 110 dp plus the navigation bar, e.g. 456 px at density 3 with a 126 px
        // bar, with the bar's height as bottom padding.
        int panelHeight = (int) (110.0f * density + sbHeight);

        FiltersPreviewsView filtersPanel = new FiltersPreviewsView(getContext(), mAllPhotos.get(mPhotoIndex), locked, mIsNegative, mCloudUploader, new FiltersPreviewsView.Listener() {
            @Override
            public void onNewFilter(ColorAdjuster adjuster, boolean cloud) {
                // Local filter choices go to onApplyFilter; for cloud ones, a locked account sends
                // the user to the account screen.
                if (cloud) {
                    if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, getContext())) {
                        BaseMainActivity activity = (BaseMainActivity) getContext();
                        activity.gotoAccountController("FILTERS", true);
                        return;
                    }
                } else {
                    onApplyFilter(adjuster);
                }
            }
        });

        filtersPanel.setPadding(0, 0, 0, sbHeight);
        filtersPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, panelHeight));
        castView.addView(filtersPanel);

        // Starts exactly one panel height below its place so the animation slides it into view.
        filtersPanel.setTranslationY(panelHeight);
        filtersPanel.animate().setDuration(mStdAnimTime).translationY(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                mBusy = false;
            }
        });
        mMetadataBtn.setVisibility(INVISIBLE);

        mFiltersPanel = filtersPanel;

        EventLogger.logEvent("SHOW_FILTERS");
    }

    /**
     * Returns true when the shot and its thumbnail exist locally; otherwise shows a loading
     * screen, requests both downloads and returns false, and the callers stop and let onFinished
     * call them again once both files exist.
     */
    boolean loadShotIfNeeded(final Runnable onFinished) {
        final String quadFileName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
        final String quadThumbName = mAllPhotos.get(mPhotoIndex).getShotThumbFile();

        // Created on the calling UI thread so the download callbacks can post back to it.
        final Handler mainThread = new Handler();

        if (!new File(quadFileName).exists() || !new File(quadThumbName).exists()) {

            LoadingController loading = new LoadingController(mParentController.getActivity());
            loading.setFullScreen(true);
            loading.setBackDisabled(true);
            mLoadingController = loading;
            mParentController.getControllerStack().push(loading, ControllerStack.fadeTransition());

            CloudUploader.FileDownloadCallback callback = new CloudUploader.FileDownloadCallback() {
                @Override
                public void afterDownload(String filename, boolean success) {
                    // A failed download removes the loading screen, since the action cannot run.
                    // Nulling mLoadingController stops a second pop.
                    if (!success)
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingController != null)
                                    mParentController.getControllerStack().pop();
                                mLoadingController = null;
                            }
                        });

                    // The callback fires once per file; the call that finds both files present
                    // pops the loading screen and reruns the action on the UI thread.
                    if (new File(quadFileName).exists() && new File(quadThumbName).exists()) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingController != null)
                                    mParentController.getControllerStack().pop();
                                mLoadingController = null;
                                onFinished.run();
                            }
                        });
                    }
                }
            };

            mCloudUploader.downloadFile(quadFileName, null, false, callback);
            mCloudUploader.downloadFile(quadThumbName, null, false, callback);
            return false;
        }

        return true;
    }

    /**
     * Stores the chosen adjuster in the shot's quads file and rebuilds the extracted bitmap on a
     * worker thread, then swaps it in on the UI thread with the matrix cleared so the next frame
     * refits.
     */
    void onApplyFilter(final ColorAdjuster adjuster) {
        if (mBusy)
            return;

        if (!loadShotIfNeeded(new Runnable() {
            @Override
            public void run() {
                onApplyFilter(adjuster);
            }
        }))
            return;

        mBusy = true;

        EventLogger.logEvent("PHOTO_EDIT_COLORS");

        // Read on the UI thread and passed to setShot as the bottom limit for the rebuild.
        final int bottom = getHeight() - mToolbar.getHeight();

        Thread genImages = new Thread(new Runnable() {
            @Override
            public void run() {
                final String quadFileName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                final int inputPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();

                try {
                    String quadsFileName = quadFileName.replaceAll(".jpg", "_quads.txt");

                    List<AnnotatedQuad> quads = new ArrayList<>();
                    AnnotatedQuad.quadsFromFile(new File(quadsFileName), quads, null);
                    quads.get(inputPhotoIndex).setColorAdjuster(adjuster);
                    mAllPhotos.set(mPhotoIndex, quads.get(inputPhotoIndex));
                    AnnotatedQuad.saveQuadsToFile(new File(quadsFileName), quads);
                } catch (Exception e) {
                    Log.d("devlog", e.toString());
                }

                mScannedPhotoView.setShot(quadFileName, inputPhotoIndex, inputPhotoIndex, bottom, null, null);
                final Bitmap result = mScannedPhotoView.resaveExtractedPhoto();

                // Waits until the fit animation started by onFilters has finished, so clearing the
                // matrix afterwards is not overwritten by a running animation.
                while(mAnimEndTime != 0) {
                    try {
                        Thread.currentThread().sleep(10);
                    } catch (Exception ignored) {
                    }
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        // A null matrix makes dispatchDraw refit the new bitmap on its next frame.
                        mPhotoMatrix = null;
                        replacePhoto(result);

                        mBusy = false;

                        postInvalidate();
                    }
                });
            }
        }, "FiltersThread");

        genImages.start();
    }


    void onFlip() {
        doRotate(0, true);
    }

    /**
     * Rotates by deg or flips the current photo: the view first animates a preview turn or mirror,
     * then a worker rewrites the rotation and corner order in the quads file, rebuilds the bitmap,
     * swaps it in and schedules post-processing one second later. A full-resolution bitmap must
     * already be loaded, and any pending post-processing is cancelled first.
     */
    void doRotate(final int deg, final boolean doFlip) {
        if (mPostProcessingTimer != null) {
            mPostProcessingTimer.cancel();
            mPostProcessingTimer = null;
        }

        // Taken before the edit so post-processing and showError can compare against or restore
        // the earlier quad.
        final AnnotatedQuad originalQuad = mAllPhotos.get(mPhotoIndex);

        clearToolTip();

        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;

        if (mFullResPhoto == null)
            return;

        if (!loadShotIfNeeded(new Runnable() {
            @Override
            public void run() {
                doRotate(deg, doFlip);
            }
        }))
            return;

        // Passing -deg means a 90 degree rotate uses zoomToImage's -90 corner order; 0 with flip
        // uses the mirrored order.
        zoomToImage(200, -deg, doFlip);

        mBusy = true;

        Thread genImages = new Thread(new Runnable() {
            @Override
            public void run() {
                final String quadFileName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
                final int inputPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();

                try {
                    String quadsFileName = quadFileName.replaceAll(".jpg", "_quads.txt");

                    List<AnnotatedQuad> quads = new ArrayList<>();
                    AnnotatedQuad.quadsFromFile(new File(quadsFileName), quads, null);
                    // Normalised into 0..359, so 270 plus 90 becomes 0.
                    int rotate = quads.get(inputPhotoIndex).getIntRotation() + deg;
                    while (rotate >= 360) rotate -= 360;
                    quads.get(inputPhotoIndex).setRotation(rotate);

                    if (doFlip) {
                        int x1 = quads.get(inputPhotoIndex).x1;
                        int y1 = quads.get(inputPhotoIndex).y1;
                        int x2 = quads.get(inputPhotoIndex).x2;
                        int y2 = quads.get(inputPhotoIndex).y2;
                        int x3 = quads.get(inputPhotoIndex).x3;
                        int y3 = quads.get(inputPhotoIndex).y3;
                        int x4 = quads.get(inputPhotoIndex).x4;
                        int y4 = quads.get(inputPhotoIndex).y4;

                        // The corners swapped depend on the new rotation: for 90 or 270, corners 1
                        // and 4 and corners 2 and 3 trade places; otherwise 1 with 2 and 3 with 4.
                        if (rotate == 90 || rotate == 270) {
                            quads.get(inputPhotoIndex).x2 = x3;
                            quads.get(inputPhotoIndex).y2 = y3;
                            quads.get(inputPhotoIndex).x1 = x4;
                            quads.get(inputPhotoIndex).y1 = y4;
                            quads.get(inputPhotoIndex).x4 = x1;
                            quads.get(inputPhotoIndex).y4 = y1;
                            quads.get(inputPhotoIndex).x3 = x2;
                            quads.get(inputPhotoIndex).y3 = y2;
                        } else {
                            quads.get(inputPhotoIndex).x1 = x2;
                            quads.get(inputPhotoIndex).y1 = y2;
                            quads.get(inputPhotoIndex).x2 = x1;
                            quads.get(inputPhotoIndex).y2 = y1;
                            quads.get(inputPhotoIndex).x3 = x4;
                            quads.get(inputPhotoIndex).y3 = y4;
                            quads.get(inputPhotoIndex).x4 = x3;
                            quads.get(inputPhotoIndex).y4 = y3;
                        }
                    }

                    mAllPhotos.set(mPhotoIndex, quads.get(inputPhotoIndex));
                    AnnotatedQuad.saveQuadsToFile(new File(quadsFileName), quads);
                } catch (Exception e) {
                    Log.d("devlog", e.toString());
                }

                mScannedPhotoView.setShot(quadFileName, inputPhotoIndex, inputPhotoIndex, getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight(), null, null);
                final Bitmap result = mScannedPhotoView.resaveExtractedPhoto();

                while(mAnimEndTime != 0) {
                    try {
                        Thread.currentThread().sleep(10);
                    } catch (Exception ignored) {
                    }
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        mPhotoMatrix = null;
                        replacePhoto(result);

                        postInvalidate();
                        mBusy = false;

                        // Post-processing runs one second later on the UI thread;
                        // mPostProcessingTimer stays set until onPostProcessingCompleted, blocking
                        // touches and back meanwhile.
                        if (mQuadPostProcessor != null) {
                            try {
                                mPostProcessingTimer = new Timer();
                                mPostProcessingTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mQuadPostProcessor.processQuad(mAllPhotos.get(mPhotoIndex), originalQuad, false);
                                            }
                                        });
                                    }
                                }, 1000);
                            } catch (IllegalStateException e) {
                                mPostProcessingTimer = null;
                                Log.w("ExtractedPhotoView", "Error running post processing timer: " + e.getMessage());
                            }
                        }
                    }
                });
            }
        }, "RotateThread");

        genImages.start();
    }

    void onRotate() {
        doRotate(90, false);
    }

    /**
     * Hands the original shot to the controller just below this screen on the stack, and only if
     * that controller is an album controller.
     */
    void onEditOrOriginalShot() {
        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;

        try {
            EventLogger.logEvent("PHOTO_VIEW_AND_EDIT_ORIGINAL_SHOTS");

            ControllerStack stack = mParentController.getControllerStack();
            Controller backController = stack.getController(stack.size() - 2);
            if (backController instanceof BaseAlbumController) {
                BaseAlbumController albumController = (BaseAlbumController) backController;
                albumController.onEditOriginals(mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath());
            }
        } catch (Exception e) {
            Log.d("devlog", e.toString());
        }
    }

    /**
     * The new bitmap becomes both the full-resolution and the drawn bitmap, so dispatchDraw sees
     * no pending swap; callers clear or refit the matrix afterwards because the size may change.
     */
    void replacePhoto(Bitmap newPhoto) {
        if (mFullResPhoto != null) {
            mFullResPhoto.recycle();
        }
        mFullResPhoto = newPhoto;
        mPhoto = mFullResPhoto;
        mPhotoWidth = mPhoto.getWidth();
        mPhotoHeight = mPhoto.getHeight();
    }

    /**
     * Opens mScannedPhotoView as an on-screen crop editor over the current shot; when an edit
     * changes the quad, the list entry and bitmap are replaced, then post-processing runs or,
     * without a post-processor, the old extracted files are deleted if the file name changed.
     */
    void onCrop() {
        if (mBusy)
            return;

        if (mPostProcessingTimer != null)
            return;

        clearToolTip();

        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;

        if (!loadShotIfNeeded(new Runnable() {
            @Override
            public void run() {
                onCrop();
            }
        }))
            return;

        try {
            final AnnotatedQuad originalQuad = mAllPhotos.get(mPhotoIndex);
            final String oldExtractedName = mAllPhotos.get(mPhotoIndex).getExtractedFile();

            final String quadFileName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            final int inputPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();

            mScannedPhotoView.setShot(quadFileName, inputPhotoIndex, inputPhotoIndex, getHeight() - mToolbar.getHeight() - mWindowLayout.getNavigationHeight(), null, null);
            addView(mScannedPhotoView);
            postInvalidate();
            mMetadataBtn.setVisibility(INVISIBLE);
            mScannedPhotoView.setEditDoneListener(new ScannedPhotoView.OnEditDoneListener() {
                @Override
                public void afterQuadEditDone(boolean changed, boolean canceled) {

                    if (changed) {
                        mPhotoMatrix = null;
                        AnnotatedQuad editedQuad = mScannedPhotoView.getEditedQuad();
                        mAllPhotos.set(mPhotoIndex, editedQuad);

                        replacePhoto(mScannedPhotoView.resaveExtractedPhoto());

                        if (mQuadPostProcessor != null) {
                            mQuadPostProcessor.processQuad(mAllPhotos.get(mPhotoIndex), originalQuad, false);
                        }
                        else if (!mAllPhotos.get(mPhotoIndex).getExtractedFile().equalsIgnoreCase(oldExtractedName)) {
                            deleteOldQuad(oldExtractedName);
                        }
                    }

                    mMetadataBtn.setVisibility(VISIBLE);
                    // Detaching is left to the next dispatchDraw through this flag.
                    mNeedToRemoveScannedPhotoView = true;
                    postInvalidate();
                }
            });
        }
        catch(Exception e) {
            Log.d("devlog", e.toString());
        }
    }

    /**
     * Deletes every file Application lists for the extracted name; errors are only logged.
     */
    void deleteOldQuad(String filename) {
        try {
            for(String file: Application.get().getQuadFileList(filename)) {
                FileUtils.deleteFile(new File(file), true);
            }
        }
        catch (Exception e) {
            Log.d("devlog", String.format("error deleting file: %s", e.toString()));
        }
    }

    /**
     * Removes the current photo from its shot's quads file, deletes its extracted files and drops
     * it from the list, then animates to a neighbour; later photos from the same shot have their
     * inner index lowered by one, so a shot holding 0, 1, 2 becomes 0, 1 after deleting 1.
     */
    void actualDelete() {

        try {
            final String quadFileName = mAllPhotos.get(mPhotoIndex).getShotFile().getAbsolutePath();
            final int inputPhotoIndex = mAllPhotos.get(mPhotoIndex).getInnerPhotoIndex();

            String quadsFileName = quadFileName.replaceAll(".jpg", "_quads.txt");

            List<AnnotatedQuad> quads = new ArrayList<>();
            AnnotatedQuad.quadsFromFile(new File(quadsFileName), quads, null);
            quads.remove(inputPhotoIndex);
            AnnotatedQuad.saveQuadsToFile(new File(quadsFileName), quads);
            deleteOldQuad(mAllPhotos.get(mPhotoIndex).getExtractedFile());

            // With five photos, deleting index 2 lowers the index to 1 and a forward swipe
            // animation raises it to 2, showing the old index 3; deleting the last, index 4, keeps
            // 4 and a backward animation moves to 3.
            boolean last = (mPhotoIndex == mAllPhotos.size() - 1);

            mAllPhotos.remove(mPhotoIndex);

            for (int i = 0; i < mAllPhotos.size(); i++) {
                String q = mAllPhotos.get(i).getShotFile().getAbsolutePath();
                int photoIndex = mAllPhotos.get(i).getInnerPhotoIndex();
                if (q.equalsIgnoreCase(quadFileName) && photoIndex > inputPhotoIndex) {
                    mAllPhotos.get(i).setInnerPhotoIndex(photoIndex - 1);
                }
            }

            if (!last)
                mPhotoIndex--;

            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + 200;
            // Start values of ±0.01 are nonzero so dispatchDraw runs this as a swipe animation
            // rather than a matrix animation.
            mAnimStartNextPhotoVal = last ? -0.01f : 0.01f;
            mAnimEndNextPhotoVal = last ? -1.0f : 1.0f;
            mNextPhotoAnimStage = 0.0f;

            PopupMessageController.showAutoDisappearingMessage((BaseMainActivity) getContext(), "main/done", "Deleted");

            EventLogger.logEvent("DELETE_EXTRACTED");

            postInvalidate();

            // With no photos left, both this screen and the one beneath it are popped.
            if (mAllPhotos.size() == 0) {
                // go back to album
                mParentController.getControllerStack().popN(2, mParentController.getControllerStack().fadeSlideBottomTransition());
            }

        }
        catch(Exception e) {
            Log.d("devlog", e.toString());
        }
    }

    /**
     * Hook for subclasses to add a button to the top-right container; none by default.
     */
    protected View createExtraButton() {
        return null;
    }

    protected void clearToolTip() {
        clearToolTip(false);
    }

    /**
     * Removes the current tooltip on the UI thread; with reAnimate, checkBW then runs again on
     * mPhoto, which may show tooltips for the new photo.
     */
    protected void clearToolTip(final boolean reAnimate) {
        if (mShowingToolTip != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mShowingToolTip != null) {
                            mShowingToolTip.clearAnimation();
                            mShowingToolTip.removeNow();
                            mShowingToolTip = null;

                            if (reAnimate) {
                                checkBW(mPhoto);
                            }
                        }
                    }
                    catch (Exception ignored) {}
                }
            });
        }
        else if (reAnimate) {
            checkBW(mPhoto);
        }
    }

    /**
     * Tries the colorize, print and share tooltips in that order; since only one can show at a
     * time, the first that starts wins, and each flag is cleared once its tooltip has shown.
     */
    protected void animateTooltip(int isBW) {

        if (isBW == 1 && mShowColorizeTooltip && animateToolTip(mColorizeBtn, ViewTooltip.Position.LEFT, StringsLocalizer.localize("Colorize this photo"))) {
            mShowColorizeTooltip = false;
        }

        if (mShowPrintTooltip && animateToolTip(mPrintBtn, ViewTooltip.Position.BOTTOM, StringsLocalizer.localize("Print photo"))) {
            mShowPrintTooltip = false;
        }

        if (mShowShareTooltip && animateToolTip(mShareBtn, (mIsNegative || mIsSlide) ? ViewTooltip.Position.BOTTOM : ViewTooltip.Position.TOP, StringsLocalizer.localize("Share this photo"))) {
            mShowShareTooltip = false;
        }
    }

    /**
     * Returns whether a tooltip started; none shows for a null view, while the GUI is hidden, or
     * while another is up, and the dismiss callback clears mShowingToolTip.
     */
    protected boolean animateToolTip(View centeredView, ViewTooltip.Position pos, String msg) {
        if (centeredView == null)
            return false;

        if (mGuiIsHidden)
            return false;

        if (mShowingToolTip != null)
            return false;

        mShowingToolTip = UIUtils.animateToolTip(centeredView, pos, msg, new Runnable() {
            @Override
            public void run() {
                mShowingToolTip = null;
            }
        });

        return (mShowingToolTip != null);
    }

    /**
     * Marks the feature as used so its tooltip stops appearing, then starts colorization of the
     * current entry; completion comes back through onColorizationDone.
     */
    void onColorize() {
        if (mBusy)
            return;

        clearToolTip();

        Library.getDefaultUserPrefs().put("ColoredPicture", true);
        Library.getDefaultUserPrefs().flush();

        mShowColorizeTooltip = false;

        new ColorizationController(mParentController.getActivity(), this).colorizeImage(mAllPhotos, mPhotoIndex);
    }

    /**
     * Records the print tap, marks printing as used, then prints the full-resolution bitmap.
     */
    void onPrint() {
        if (mBusy)
            return;

        EventLogger.logEvent("PRINT_TAP");

        clearToolTip();

        Library.getDefaultUserPrefs().put("PrintedPicture", true);
        Library.getDefaultUserPrefs().flush();

        mShowPrintTooltip = false;

        PrintUtils.print(getContext(), Collections.singletonList(mFullResPhoto));
    }

    /**
     * Opens the bottom menu from an asset JSON with placeholders filled: the share entry gets a
     * lock badge while sharing is locked, and the print placeholder is filled with nothing; the
     * chosen tag goes to performMenuAction.
     */
    void onMore() {
        if (mBusy)
            return;

        clearToolTip();

        if (mScannedPhotoView.getParent() != null || mBusy || mAnimEndTime != 0)
            return;

        String shareBadge = !AccountView.checkLocks(AccountView.LockType.SHARE, getContext()) ? "" : ", \"Badge\" : \"action/lock_big\"";
        HashMap<String, String> replaces = new HashMap<>();
        replaces.put("<SHARE_BADGE>", shareBadge);
        replaces.put("<PRINT_BTN>", "");

        String s = AssetsUtils.loadJsonFromAssets(getContext(), "memos/single_photo_menu.json", replaces);

        NataliTaliMemo memo = new NataliTaliMemo(getContext(), s, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                performMenuAction(tag);
            }
        });

        PopupMessageController.showFromBottom((BaseActivity) getContext(), memo);
    }

    /**
     * Pops the top controller first, then acts on the tag; each tag is checked on its own.
     */
    protected void performMenuAction(String tag) {
        BaseActivity activity = (BaseActivity)getContext();
        activity.getControllerStack().pop();

        if (tag.equalsIgnoreCase("DELETE_PHOTO")) {
            String msg;
            String multi = null;
            // The extra backup-deletion line appears only outside the mini app, and only when the
            // account is upgraded, or logged in and not expired.
            if (Application.get().isMiniApp() || (!CloudUploader.getInstance().isUpgraded() && (!CloudUploader.getInstance().isLoggedIn() || CloudUploader.getInstance().isExpired()))) {
                msg = "Delete this photo?";
            }
            else {
                msg = "Delete this photo?";
                multi = "The backup copy of this photo will also be deleted.";
            }

            PopupMessageController.show((BaseActivity) getContext(), "main/delete", msg, multi, "Delete", "Cancel", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    actualDelete();
                }
            });
        }
        if (tag.equalsIgnoreCase("DETAILS")) {
            editMetadata();
        }
        if (tag.equalsIgnoreCase("VIEW_ORIGINAL")) {
            onEditOrOriginalShot();
        }
        if (tag.equalsIgnoreCase("SAVE")) {
            onSave();
        }
        if (tag.equalsIgnoreCase("PRINT")) {
            onPrint();
        }
        if (tag.equalsIgnoreCase("SHARE")) {
            onShare();
        }
        if (tag.equalsIgnoreCase("COLORIZE")) {
            onColorize();
        }
        // Stores the current photo's reorder id as the album's cover and reports through an event
        // whether saving the metadata succeeded.
        if (tag.equalsIgnoreCase("COVER")) {
            Album album = mParentController.getAlbum();
            album.metadata().put("CoverPhoto",  mAllPhotos.get(mPhotoIndex).getReorderId());
            boolean success = album.resaveMetadata();
            EventLogger.logEvent("ALBUM_NEW_COVER", "AlbumId", album.getId(), "Success", success);

            PopupMessageController.showAutoDisappearingMessage((BaseActivity) getContext(), "main/done", "Saved");
        }
    }

    /**
     * Saving is blocked entirely by the SAVE lock; with full-resolution saving unlocked, the
     * current photo is saved at once, otherwise a popup offers good quality or the locked best
     * quality, which goes to the account screen.
     */
    private void onSave() {
        boolean saveLocked = AccountView.checkLocks(AccountView.LockType.SAVE, getContext());
        BaseMainActivity baseActivity = (BaseMainActivity)mParentController.getActivity();

        if (saveLocked) {
            baseActivity.gotoAccountController("CAMERAROLL", true);
            return;
        }

        boolean saveFullResLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, baseActivity);

        if (!saveFullResLocked) {
            new QuadsSaver(baseActivity).saveQuads(Arrays.asList(mAllPhotos.get(mPhotoIndex)));
            return;
        }

        String json = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : ["
                + "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }"
                + ",{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" } "
                +"] },{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },{ \"Type\" : \"BigSpace\" } ] }";

        new Handler();

        NataliTaliMemo memo = new NataliTaliMemo(baseActivity, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                PopupMessageDialogFragment.dismiss(baseActivity.getSupportFragmentManager(), "SAVEQUALITY");
                if (action.equalsIgnoreCase("LOCAL_BEST")) {
                    baseActivity.gotoAccountController("SAVEBEST", true);
                }
                if (action.equalsIgnoreCase("LOCAL")) {
                    new QuadsSaver(baseActivity).saveQuads(Arrays.asList(mAllPhotos.get(mPhotoIndex)));
                }
            }
        });
        PopupMessageDialogFragment.showWithMemo(baseActivity.getSupportFragmentManager(), memo, "SAVEQUALITY");
    }

    /**
     * Reloads the post-processed extracted file and refits immediately; busy and timer state are
     * cleared whether or not loading succeeded.
     */
    @Override
    public void onPostProcessingCompleted(boolean success) {
        try {
            String extractedFileName = mAllPhotos.get(mPhotoIndex).getExtractedFile();

            replacePhoto(Algo.loadBitmap(new File(extractedFileName)));
            zoomToImage(0, 0, false);
        } catch(Exception ignored) {}

        mBusy = false;
        mPostProcessingTimer = null;
    }

    /**
     * Returns true when it handled back: pending post-processing or an overlay swallow it, an open
     * filters panel slides away, the crop editor gets the press first and is otherwise detached;
     * otherwise the result is mBusy.
     */
    public boolean onBack() {
        if (mPostProcessingTimer != null || mOverlayView != null)
            return true;

        if (mFiltersPanel != null) {
            mFiltersPanel.animate().setDuration(200).translationY(mFiltersPanel.getHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    removeView((View)mFiltersPanel.getParent());
                    mMetadataBtn.setVisibility(VISIBLE);
                    mFiltersPanel = null;
                    mBusy = false;
                }
            });
            return true;
        }

        if (mScannedPhotoView.getParent() != null) {
            // True means the editor handled back itself and stays open.
            boolean home = mScannedPhotoView.onBack();
            if (home)
                return true;

            mNeedToRemoveScannedPhotoView = true;
            postInvalidate();
            return true;
        }

        return mBusy;
    }

    public int getPhotoIndex() {
        return mPhotoIndex;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * A tap on a zoomed photo refits it; at the fitted position it toggles the controls.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mBusy || mPostProcessingTimer != null)
            return true;

        if (!mShowingFullImage) {
            zoomToImage(mStdAnimTime, 0, false);
        }
        else {
            showHideGUI();
        }
        mNumberOfTouches = 0;

        return true;
    }

    boolean mGuiIsHidden;

    /**
     * Flips mGuiIsHidden and shows or hides the toolbar, details label, back button and top-right
     * container together; the gradient in dispatchDraw follows the same flag.
     */
    void showHideGUI() {
        clearToolTip();
        mGuiIsHidden ^= true;
        mToolbar.setVisibility(mGuiIsHidden ? INVISIBLE: VISIBLE);
        mMetadataBtn.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        mBackBtn.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        actionContainer.setVisibility(mGuiIsHidden ? INVISIBLE : VISIBLE);
        postInvalidate();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A long press shares the current photo, with the same checks as the share button.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        onShare();
    }

    /**
     * A horizontal fling faster than 1500 dp/s (3000 px/s at density 2) completes the swipe at
     * once: flinging right goes to the previous photo, left to the next.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (mBusy || mDoingShrinkAnim || mPostProcessingTimer != null)
            return false;

        final float density = getResources().getDisplayMetrics().density;
        if (Math.abs(velocityX) > 1500*density) {
            mAnimStartTime = System.currentTimeMillis();
            mAnimEndTime = mAnimStartTime + 200;
            mAnimStartNextPhotoVal = mNextPhotoAnimStage;
            mAnimEndNextPhotoVal = velocityX > 0 ? -1.0f : 1.0f;
            mPinchInitialRect = null;
            mNumberOfTouches = 0;
            mNextPhotoAnimStage = 0.0f;
            postInvalidate();
            return true;
        }

        return false;
    }

    void loadPhoto() {
        loadPhoto(true);
    }
    /**
     * Shows the thumbnail at once and lets the loader thread fetch the full-resolution bitmap; a
     * missing thumbnail becomes a 10x10 placeholder and the screen is popped. Neighbour thumbnails
     * are reloaded for swipes.
     */
    void loadPhoto(boolean logView) {
        if (logView)
            EventLogger.logEvent("VIEW_PHOTO");

        mPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex).getExtractedThumbFile());
        refreshMetadata(false);

        if (mPhoto == null) {
            mPhoto = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            ControllerStack stack = mParentController != null ? mParentController.getControllerStack() : null;
            if (stack != null) {
                stack.pop();
            }
            return;
        }

        // Reruns the black-and-white check on the new photo, updating the colorize button and
        // tooltips.
        clearToolTip(true);

        // A null full-resolution bitmap is the loader thread's signal to decode the current index.
        mFullResPhoto = null;

        createReloadingThread();

        mPhotoWidth = mPhoto.getWidth();
        mPhotoHeight = mPhoto.getHeight();

        if (mPrevPhoto != null) {
            mPrevPhoto.recycle();
            mPrevPhoto = null;
        }

        if (mNextPhoto != null) {
            mNextPhoto.recycle();
            mNextPhoto = null;
        }

        if (mPhotoIndex > 0)
            mPrevPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex - 1).getExtractedThumbFile());

        if (mPhotoIndex < mAllPhotos.size() - 1)
            mNextPhoto = Algo.loadBitmap(mAllPhotos.get(mPhotoIndex + 1).getExtractedThumbFile());
    }

    public void recropAllPhotos() {
        if (mScannedPhotoView != null)
            mScannedPhotoView.recropAllPhotos();
    }

    public boolean needToReloadAlbum() {
        return mNeedToReloadAlbum;
    }

    public void setBlowAnimListener(Runnable afterBlowAnim) {
        mAfterAnimListener = afterBlowAnim;
    }

    /**
     * Entry point before the first draw: sourceRect makes the first frame grow the photo out of
     * that rectangle, and the toolbar slides up 60 dp while fading in over 200 ms.
     */
    public void setPhotos(List<AnnotatedQuad> photos, int atIndex, RectF sourceRect, String albumDate) {
        mAllPhotos = photos != null ? Collections.synchronizedList(photos) : photos;
        mPhotoIndex = atIndex;
        mBlowFrom = sourceRect;
        mAlbumDate = albumDate;

        float density = getResources().getDisplayMetrics().density;
        mToolbar.setTranslationY((int)(60*density));
        mToolbar.setAlpha(0);
        mToolbar.animate().translationY(0).alpha(1).setDuration(200).start();

        mBackBtn.setAlpha(0);
        mBackBtn.animate().alpha(1).setDuration(200).start();

        loadPhoto();
        invalidate();
    }

    /**
     * Builds a matrix that places the photo over rect: the rect is first stretched to the photo's
     * aspect so the photo fills it; for a 200x200 rect and a 3000x4000 photo the target is 200 by
     * 266.7, and the photo then fits it at scale 0.0667.
     */
    private Matrix findMatrixForRect(RectF rect) {
        float rectWidth = rect.width();
        float rectHeight = rect.height();

        if (mPhotoHeight > mPhotoWidth)
            rectHeight = rectWidth * mPhotoHeight/mPhotoWidth;
        else
            rectWidth = rectHeight * mPhotoWidth/mPhotoHeight;

        RectF dst = new RectF(rect.centerX() - rectWidth/2, rect.centerY() - rectHeight/2, rect.centerX() + rectWidth/2, rect.centerY() + rectHeight/2);

        float[] photo = new float[8];
        photo[0] = 0;
        photo[1] = 0;
        photo[2] = mPhotoWidth;
        photo[3] = 0;
        photo[4] = mPhotoWidth;
        photo[5] = mPhotoHeight;
        photo[6] = 0;
        photo[7] = mPhotoHeight;

        float w = Math.max(distance2D(photo[0], photo[1], photo[2], photo[3]),
                distance2D(photo[4], photo[5], photo[6], photo[7]));
        float h = Math.max(distance2D(photo[2], photo[3], photo[4], photo[5]),
                distance2D(photo[0], photo[1], photo[6], photo[7]));

        float scale = Math.min(dst.width()/w, dst.height()/h);

        float dst2[] = new float[8];

        dst2[0] = dst.centerX() - w*scale/2;
        dst2[1] = dst.centerY() - h*scale/2;

        dst2[2] = dst.centerX() + w*scale/2;
        dst2[3] = dst.centerY() - h*scale/2;

        dst2[4] = dst.centerX() + w*scale/2;
        dst2[5] = dst.centerY() + h*scale/2;

        dst2[6] = dst.centerX() - w*scale/2;
        dst2[7] = dst.centerY() + h*scale/2;

        Matrix matrix = new Matrix();

        matrix.setPolyToPoly(photo, 0, dst2, 0, 4);

        return matrix;
    }

    /**
     * Starts the closing animation toward target; if no matrix exists yet, it redraws and tries
     * again on a later UI pass. It stops the loader thread, fades the controls and animates the
     * matrix to findMatrixForRect(target) over 200 ms.
     */
    public void performShrinkAnim(final RectF target) {
        clearToolTip();
        if (mPhotoMatrix == null) {
            postInvalidate();
            post(new Runnable() {
                @Override
                public void run() {
                    performShrinkAnim(target);
                }
            });

            return;
        }

        mIsZombie = true;

        mToolbar.animate().translationY((int)(mToolbar.getHeight() - mWindowLayout.getNavigationHeight())).alpha(0).setDuration(200).start();
        mBackBtn.animate().alpha(0).setDuration(200).start();
        mMetadataBtn.animate().alpha(0).setDuration(200).start();


        mPhotoMatrix.getValues(mAnimStartVals);

        Matrix matrix = findMatrixForRect(target);
        matrix.getValues(mAnimEndVals);

        mAnimStartTime = System.currentTimeMillis();
        mAnimEndTime = mAnimStartTime + 200;

        mDoingShrinkAnim = true;

        postInvalidate();
    }

    /**
     * Renders everything and drives all animations: it consumes a pending editor removal, sets up
     * the first matrix, swaps in the full-resolution bitmap, advances the running animation, then
     * draws background, photo, neighbour, gradient and child views in that order.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mPhoto == null)
            return;

        if (mPhoto.isRecycled())
            return;

        // While the crop editor is attached and not flagged for removal, only child views are
        // drawn; once flagged it is removed here and normal drawing continues.
        if (mScannedPhotoView.getParent() != null) {
            if (!mNeedToRemoveScannedPhotoView) {
                super.dispatchDraw(canvas);
                return;
            }
            removeView(mScannedPhotoView);
            mNeedToRemoveScannedPhotoView = false;

            super.dispatchDraw(canvas);
        }


        // A missing matrix means either the first frame, which animates the photo out of
        // mBlowFrom, or an edit that cleared it, which refits at once.
        if (mPhotoMatrix == null) {
            if (mBlowFrom != null) {
                mPhotoMatrixInvert = new Matrix();
                mPhotoMatrix = findMatrixForRect(mBlowFrom);
                mPhotoMatrix.invert(mPhotoMatrixInvert);
                mBlowFrom = null;
                mDoingBlowAnim = true;
                mDoingShrinkAnim = false;
                mShowingFullImage = true;
                zoomToImage(200, 0, false);
            }
            else {
                zoomToImage(0, 0, false);
            }
        }

        // The swap happens only while idle: at the fitted position the larger bitmap is fitted at
        // once, which keeps the same on-screen size; when zoomed, the photo first animates back to
        // fit and a later frame swaps it.
        if (mAnimEndTime == 0 && mFullResPhoto != mPhoto && mFullResPhoto != null) {
            if (mShowingFullImage) {
                mPhoto = mFullResPhoto;
                mPhotoWidth = mPhoto.getWidth();
                mPhotoHeight = mPhoto.getHeight();
                zoomToImage(0, 0, false);
            } else {
                zoomToImage(mStdAnimTime, 0, false);
            }
        }

        long now = System.currentTimeMillis();
        float anim = 0;


        if (mAnimEndTime > 0) {
            // Progress from 0 to 1, e.g. a window from 1000 to 1200 at now 1150 gives 0.75.
            anim = (float) (now - mAnimStartTime) / (float) (mAnimEndTime - mAnimStartTime);

            if (anim > 1.0f)
                anim = 1.0f;

            if (mAnimStartNextPhotoVal == 0) {
                for (int i = 0; i < 9; i++) {
                    // Blends each of the nine matrix values linearly; the inverse is refreshed so
                    // touches after the animation map correctly.
                    mAnimMidVals[i] = mAnimStartVals[i] + (mAnimEndVals[i] - mAnimStartVals[i])*anim;
                }

                if (mPhotoMatrix == null)
                    mPhotoMatrix = new Matrix();
                if (mPhotoMatrixInvert == null)
                    mPhotoMatrixInvert = new Matrix();

                mPhotoMatrix.setValues(mAnimMidVals);
                mPhotoMatrix.invert(mPhotoMatrixInvert);
            }
            else {
                mNextPhotoAnimStage = mAnimStartNextPhotoVal + (mAnimEndNextPhotoVal - mAnimStartNextPhotoVal)*anim;
            }

            if (anim == 1) {
                //  handle animation done
                boolean nextPhotoAnimDone = mAnimEndNextPhotoVal == 1.0f;
                boolean prevPhotoAnimDone = mAnimEndNextPhotoVal == -1.0f;

                mAnimEndTime = 0;
                mNextPhotoAnimStage = 0;
                mAnimStartNextPhotoVal = 0;
                mAnimEndNextPhotoVal = 0;

                if (mAfterAnimListener != null) {
                    mAfterAnimListener.run();
                    mAfterAnimListener = null;
                }

                mDoingBlowAnim = false;

                // Every completed animation except the closing one leaves the background fully
                // black.
                if (!mDoingShrinkAnim)
                    mBgPaint.setARGB(0xFF, 0, 0, 0);

                // A completed forward or backward swipe changes the index only if a neighbour
                // exists on that side and no closing animation runs, then loads and fits the new
                // photo at once.
                if (nextPhotoAnimDone && mPhotoIndex < mAllPhotos.size() - 1 && !mDoingShrinkAnim) {
                    mPhotoIndex++;
                    loadPhoto();
                    zoomToImage(0, 0, false);
                }
                if (prevPhotoAnimDone && mPhotoIndex > 0 && !mDoingShrinkAnim) {
                    mPhotoIndex--;
                    loadPhoto();
                    zoomToImage(0, 0, false);
                }
            }
            else {
                if (mDoingBlowAnim) {
                    mBgPaint.setARGB((int) (anim * 255.0f), 0, 0, 0);
                }
                if (mDoingShrinkAnim) {
                    mBgPaint.setARGB((int) ((1.0 - anim) * 255.0f), 0, 0, 0);
                }

                // Keeps requesting frames until the animation reaches 1.
                postInvalidate();
            }
        }

        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);

        canvas.save();
        canvas.concat(mPhotoMatrix);

        // During a swipe the current photo shrinks about its centre by up to 20% and fades: a
        // stage of 0.5 gives scale 0.9 and alpha 127.
        if (mNextPhotoAnimStage != 0) {
            float normalizedNextPhotoAnim = Math.abs(mNextPhotoAnimStage);
            // With no neighbour on that side and an animation running, 1 minus the stage is used,
            // so at stage ±1 the photo is back at full size and opacity.
            if (mNextPhotoAnimStage < 0 && mAnimEndNextPhotoVal != 0 && mPrevPhoto == null)
                normalizedNextPhotoAnim = 1.0f - normalizedNextPhotoAnim;
            if (mNextPhotoAnimStage > 0 && mAnimEndNextPhotoVal != 0 && mNextPhoto == null)
                normalizedNextPhotoAnim = 1.0f - normalizedNextPhotoAnim;

            float scaleFactor = 0.2f;
            float scale = 1.0f - scaleFactor*normalizedNextPhotoAnim;

            canvas.translate(mPhotoWidth/2, mPhotoHeight/2);
            canvas.scale(scale, scale);
            canvas.translate(-mPhotoWidth/2, -mPhotoHeight/2);

            mAlphaPaint.setAlpha((int)(255.0f - normalizedNextPhotoAnim*255.0f));
            canvas.drawBitmap(mPhoto, 0, 0, mAlphaPaint);
        }
        else {
            if (mDoingShrinkAnim) {
                // The closing animation trims the longer side toward a square: for a 3000x4000
                // photo, c grows to 500, leaving rows 500 to 3500; a landscape photo gives a
                // negative c and trims columns.
                int c = (int) (((mPhoto.getHeight() - mPhoto.getWidth()) / 2) * anim);
                if (c >= 0)
                    canvas.clipRect(0, c, mPhoto.getWidth(), mPhoto.getHeight() - c);
                else
                    canvas.clipRect(-c, 0, mPhoto.getWidth() + c, mPhoto.getHeight());
            }
            canvas.drawBitmap(mPhoto, 0, 0, null);
        }

        // Keeps frames coming until an idle frame can swap in the full-resolution bitmap.
        if (mAnimEndTime == 0 && mFullResPhoto != null && mFullResPhoto != mPhoto) {
            postInvalidate();
        }

        canvas.restore();

        // Draws the neighbour fitted to the client frame, independent of the current matrix,
        // sliding from off screen toward its centred place as the stage grows.
        if (mNextPhotoAnimStage != 0 && !mDoingShrinkAnim) {
            // the prev or next photo...

            Bitmap auxPhoto = mNextPhotoAnimStage > 0 ? mNextPhoto : mPrevPhoto;

            if (auxPhoto != null) {
                float auxPhotoW = auxPhoto.getWidth();
                float auxPhotoH = auxPhoto.getHeight();

                float auxPhotoCorners[] = new float[8];
                auxPhotoCorners[0] = 0;
                auxPhotoCorners[1] = 0;
                auxPhotoCorners[2] = auxPhotoW;
                auxPhotoCorners[3] = 0;
                auxPhotoCorners[4] = auxPhotoW;
                auxPhotoCorners[5] = auxPhotoH;
                auxPhotoCorners[6] = 0;
                auxPhotoCorners[7] = auxPhotoH;


                RectF frame = getClientFrame();

                float w = Math.max(distance2D(auxPhotoCorners[0], auxPhotoCorners[1], auxPhotoCorners[2], auxPhotoCorners[3]),
                        distance2D(auxPhotoCorners[4], auxPhotoCorners[5], auxPhotoCorners[6], auxPhotoCorners[7]));
                float h = Math.max(distance2D(auxPhotoCorners[2], auxPhotoCorners[3], auxPhotoCorners[4], auxPhotoCorners[5]),
                        distance2D(auxPhotoCorners[0], auxPhotoCorners[1], auxPhotoCorners[6], auxPhotoCorners[7]));

                float scale = Math.min(frame.width()/w, frame.height()/h);

                float dstCorners[] = new float[8];

                float fromW = frame.centerX() - w*scale/2;
                float toW = frame.right;

                if (mNextPhotoAnimStage < 0)
                    toW = -w*scale;

                // slides in from off-screen towards the centered position as the stage grows
                float xPos = toW + (fromW - toW)*Math.abs(mNextPhotoAnimStage);

                dstCorners[0] = xPos;
                dstCorners[1] = frame.centerY() - h*scale/2;

                dstCorners[2] = xPos + w*scale;
                dstCorners[3] = frame.centerY() - h*scale/2;

                dstCorners[4] = xPos + w*scale;
                dstCorners[5] = frame.centerY() + h*scale/2;

                dstCorners[6] = xPos;
                dstCorners[7] = frame.centerY() + h*scale/2;

                mNextPhotoMatrix.setPolyToPoly(auxPhotoCorners, 0, dstCorners, 0, 4);

                canvas.save();
                canvas.concat(mNextPhotoMatrix);

                canvas.drawBitmap(auxPhoto, 0, 0, null);

                canvas.restore();
            }
        }

        // The gradient runs from 70% of the height, raised by the details label's height, down to
        // the bottom; it is hidden during the closing animation and while the controls are hidden.
        mToolbarBg.setBounds(0, (int)(getHeight()*0.7f) - getPaddingBottom() - mMetadataBtn.getHeight(), getWidth(), getHeight() - getPaddingBottom());
        if (!mDoingShrinkAnim && !mGuiIsHidden)
            mToolbarBg.draw(canvas);

        // Child views are drawn last, over the photo.
        super.dispatchDraw(canvas);
    }

    /**
     * Non-null while a loading screen pushed by loadShotIfNeeded is showing; cleared so a second
     * download callback does not pop again.
     */
    Controller mLoadingController;

    /**
     * Starts a forward swipe animation; its 0.01 start takes the swipe path, and at completion the
     * index moves to the next entry if one exists.
     */
    @Override
    public void onColorizationDone() {
        mAnimStartTime = System.currentTimeMillis();
        mAnimEndTime = mAnimStartTime + 200;
        mAnimStartNextPhotoVal = 0.01f;
        mAnimEndNextPhotoVal = 1.0f;
        postInvalidate();
    }

    /**
     * Reloads the quad's own file, puts the quad at its inner index and saves the whole list back.
     */
    private void saveQuadTofile(AnnotatedQuad quad) {
        if (quad == null)
            return;

        String quadFile = quad.getQuadFile();
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(quadFile), quads, null);
        quads.set(quad.getInnerPhotoIndex(), quad);
        saveQuadTofile(quad, quads);
    }

    /**
     * Also replaces the current list entry with the quad, so it assumes the quad belongs to the
     * photo on screen.
     */
    private void saveQuadTofile(AnnotatedQuad quad, List<AnnotatedQuad> quads) {
        if (quad == null)
            return;

        String quadFile = quad.getQuadFile();
        mAllPhotos.set(mPhotoIndex, quad);
        AnnotatedQuad.saveQuadsToFile(new File(quadFile), quads);
    }

    /**
     * Replaces any previous overlay child; while one is set, onBack swallows back presses.
     */
    @Override
    public void setOverlayView(View overlayView) {
        if (mOverlayView != null) {
            removeView(mOverlayView);
        }
        mOverlayView = overlayView;
        if (overlayView != null) {
            addView(overlayView);
        }
        invalidate();
        requestLayout();
    }

    /**
     * On a worker thread, writes the pre-processing quad back to its file and has the album
     * rechecked using the resource flags; then on the UI thread removes the overlay, reloads the
     * photo without logging a view, refits it and shows the generic error.
     */
    @Override
    public void showError(final AnnotatedQuad originalQuad) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (originalQuad != null) {
                    // restore the quad as it was before post processing
                    saveQuadTofile(originalQuad);
                    Album.fixAlbum(Application.get(), originalQuad.getAlbumFile(),
                            Application.get().getResources().getBoolean(R.bool.shootingNegative),
                            Application.get().getResources().getBoolean(R.bool.shootingJustOne), null);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setOverlayView(null);
                        loadPhoto(false);
                        zoomToImage(0, 0, false);
                        QuadPostProcessor.showGenericError(getContext());
                    }
                });
            }
        }).start();
    }
}
