/*
 * Plays a full-screen overlay animation after a shot is taken. It polls for a shot thumbnail and
 * then a quads text file, and draws the scanned photo with dashed outlines over each quad. For
 * each quad in turn it crops the quad from the scanned bitmap and animates it from its outline to
 * a centred frame. It then either hands the quad to a post processor or reveals an enhanced image
 * with a sweeping line, shrinks that image into the thumbnail area and moves to the next quad. The
 * chain runs setPhoto, tryLoadShot, tryLoadQuads, zoomToPhoto, imageEnhanceAnim, zoomToThumbAnim
 * and then zoomToPhoto again, and the last step ends in close. Background threads write bitmaps,
 * matrices and timestamps that dispatchDraw reads on each frame, and a non-null mTextureView marks
 * the animation as running.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraFancyAnimationView extends LinearLayout
{
    /**
     * The "Don't show this animation again" label is drawn only when the stored ShotsCount is at
     * least this value, outside demo mode, and when the allowFancyAnimCancel resource is true.
     */
    public static final int MIN_ANIMATED_SHOTS = 4;
    /**
     * Local broadcast action sent by close and when the last quad starts shrinking into the
     * thumbnail.
     */
    public static final String BROADCAST_CAMERA_RESUME = "CameraFancyAnimationView.CameraResume";
    /**
     * Milliseconds over which getBgAlpha fades the whole view in after setPhoto.
     */
    final int BG_ANIM_TIME = 200;
    /**
     * Milliseconds for the cropped quad to move from its on-screen outline to the client frame.
     */
    final int ZOOM_ANIM_TIME = 600;
    /**
     * Milliseconds for the line sweep that reveals the enhanced image; it also sets the delay
     * before the post processor runs and, plus one second, the delay before zoomToThumbAnim.
     */
    final int ENHANCE_ANIM_TIME = 600;
    /**
     * Milliseconds for the enhanced image to shrink into mThumbArea; plus one second, it is also
     * the delay before the next quad starts.
     */
    final int ZOOM_TO_THUMB_ANIM_TIME = 600;
    public static final long MIN_MEM = 3758096384L;
    /**
     * Null until the quads file is parsed and set to null again by close; dispatchDraw shows the
     * progress screen while it is null and the quad outlines once it is set.
     */
    List<AnnotatedQuad> mQuads;
    long mAppearedTime;
    Paint mBgPaint;
    Paint mQuadsOutlinePaint;
    Paint mEnhanceLinePaint;
    /**
     * Scratch buffer of four x,y corner pairs, reused by quadToPath on every call.
     */
    float[] mQuadPoints;
    /**
     * mScannedPhotoMatrix maps scanned-thumbnail pixels, the space the quad coordinates are in,
     * onto mPreviewArea. mExtracedPhotoMatrix is rewritten on each frame from interpolated values.
     * mEnhancedPhotoMatrix fits the enhanced bitmap into the client frame.
     */
    Matrix mScannedPhotoMatrix, mScannedPhotoMatrixInvert, mExtracedPhotoMatrix, mEnhancedPhotoMatrix;
    Paint mImagePaint;
    /**
     * Non-null only between setPhoto and close; isAnimRunning, tryLoadShot and onTouchEvent use it
     * as the running flag.
     */
    View mTextureView;
    Bitmap mScannedPhoto, mExtractedPhoto;
    Bitmap mEnhancedPhoto;
    Rect mPreviewArea;
    Runnable mEndRunnable;
    private QuadPostProcessor mQuadPostProcessor;
    /**
     * Nine-value matrix arrays in Matrix.getValues layout. zoomToPhoto and zoomToThumbAnim both
     * overwrite the start and end arrays, and dispatchDraw fills the mid array with an
     * element-wise blend for the current frame.
     */
    float[] mAnimStartVals, mAnimEndVals, mAnimMidVals;
    /**
     * Wall-clock milliseconds. An end time of zero means that phase has not been started, and
     * mZoomToThumbAnimEndTime is reset to zero to leave the shrink phase.
     */
    long mAnimStartTime, mAnimEndTime, mEnhanceAnimStartTime, mEnhanceAnimEndTime;
    /**
     * mPendingRotation holds the latest value given to setOrientation. mAddedRotation is the
     * rotation used for drawing, and it only takes the pending value while no animation runs, so
     * the layout does not turn mid-sequence.
     */
    int mPendingRotation, mAddedRotation;
    Context mContext;
    Handler mMainHandler;
    /**
     * Time when imageEnhanceAnim began waiting for an enhanced file; it is logged and reset to
     * zero once a bitmap is loaded.
     */
    private long waitingForEnhanceAnim = 0;
    Rect mTextRect;
    Paint mTextPaint;
    FancyProgressDrawable mProgressDrawable;
    float mScreenDensity;
    /**
     * In demo mode, selects which enhanced asset is copied and whether the first quad is forced to
     * rotation 270.
     */
    int mDemoStage;
    long mZoomToThumbAnimStartTime, mZoomToThumbAnimEndTime;
    Rect mLiveRect;
    /**
     * Hit area of the don't-show-again label in view coordinates. It is zeroed at the start of
     * every frame, so taps miss whenever the label is not drawn.
     */
    RectF mDontShowAgainRect;
    /**
     * Navigation bar height, taken off the bottom of the client frame.
     */
    int mNavigationHeight;

    boolean mDemoMode;

    /**
     * Target of the shrink animation; its width alone sets the thumbnail scale.
     */
    Rect mThumbArea;
    ColorAdjuster.RGBAColor mColorDeviation;

    /**
     * Moves the origin to the canvas centre and counter-rotates it so the progress text reads
     * upright.
     */
    Matrix mTextMatrix;
    public void setDemoStage(int demoStage)
    {
        mDemoStage = demoStage;
    }

    /**
     * Builds the paints, with sizes in dp converted through the screen density, and the scratch
     * arrays. No loading starts until setPhoto is called.
     */
    public CameraFancyAnimationView(Context context, boolean demoMode)
    {
        super(context);
        // VIEW_ID is generated once per process, so every instance of this view gets the same id.
        setId(VIEW_ID);
        mDemoMode = demoMode;
        mContext = context;
        // A Handler created without a Looper binds to the current thread, so the view must be
        // constructed on the main thread for later posts to run there.
        mMainHandler = new Handler();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenDensity = dm.density;

        mProgressDrawable = new FancyProgressDrawable(context);

        mTextRect = new Rect();

        mDontShowAgainRect = new RectF();

        mBgPaint = new Paint();
        mBgPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mTextPaint.setTextSize(14 * mScreenDensity);
        mTextPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);

        mQuadsOutlinePaint = new Paint();
        mQuadsOutlinePaint.setColor(Color.WHITE);
        mQuadsOutlinePaint.setStyle(Paint.Style.STROKE);
        mQuadsOutlinePaint.setStrokeWidth(3 * mScreenDensity);
        // Dashes of 10 dp drawn with 10 dp gaps for the quad outlines.
        mQuadsOutlinePaint.setPathEffect(new DashPathEffect(new float[] {10 * mScreenDensity, 10 * mScreenDensity},0));
        mQuadsOutlinePaint.setStrokeCap(Paint.Cap.ROUND);

        mEnhanceLinePaint = new Paint();
        mEnhanceLinePaint.setColor(Color.WHITE);
        mEnhanceLinePaint.setStyle(Paint.Style.STROKE);
        mEnhanceLinePaint.setStrokeWidth(4 * mScreenDensity);

        mImagePaint = new Paint();
        // Matrix.getValues needs nine floats; a quad needs eight for its four corners.
        mAnimEndVals = new float[9];
        mAnimStartVals = new float[9];
        mAnimMidVals = new float[9];
        mQuadPoints = new float[8];

        mTextMatrix = new Matrix();
    }

    /**
     * Copies the four corners in order 1 to 4 and maps them through mScannedPhotoMatrix into view
     * coordinates. That matrix is only set in tryLoadShot, so calling this earlier throws.
     */
    void getQuadPointsOnScreen(AnnotatedQuad quad, float[] points)
    {
        points[0] = (float)quad.x1;
        points[1] = (float)quad.y1;

        points[2] = (float)quad.x2;
        points[3] = (float)quad.y2;

        points[4] = (float)quad.x3;
        points[5] = (float)quad.y3;

        points[6] = (float)quad.x4;
        points[7] = (float)quad.y4;

        mScannedPhotoMatrix.mapPoints(points);
    }

    /**
     * Returns a closed four-sided path. The corner buffer is shared, but the path copies the
     * coordinates, so later calls do not change it.
     */
    Path quadToPath(AnnotatedQuad quad)
    {
        Path p = new Path();

        getQuadPointsOnScreen(quad, mQuadPoints);

        p.moveTo(mQuadPoints[0], mQuadPoints[1]);
        p.lineTo(mQuadPoints[2], mQuadPoints[3]);
        p.lineTo(mQuadPoints[4], mQuadPoints[5]);
        p.lineTo(mQuadPoints[6], mQuadPoints[7]);
        p.close();

        return p;
    }

    /**
     * Cubic ease-in over BG_ANIM_TIME. For example, 100 ms after appearing pct is 0.5 and the
     * alpha is 0.125; from 200 ms on it is 1. The lower clamp keeps the value at zero if the clock
     * reads earlier than mAppearedTime.
     */
    private float getBgAlpha()
    {
        float pct = (float)Math.min(1, (double) ((System.currentTimeMillis() - mAppearedTime) / (double) BG_ANIM_TIME));
        pct = Math.max(0, pct);
        float ret = (float)Math.pow(pct, 3);
        return ret;
    }

    /**
     * Paints every layer itself and never calls super.dispatchDraw, so child views are not drawn.
     * The layers are the scanned photo or the progress screen, the quad outlines, the moving crop
     * and the enhanced image. Any exception is logged and the rest of that frame is skipped.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The fade-in is applied by resetting the view alpha on each frame until it reaches 1.
        setAlpha(getBgAlpha());

        try
        {
            // The label branch below sets the rect again when the label is drawn, otherwise it
            // stays empty.
            mDontShowAgainRect.set(0, 0, 0, 0);
            long now = System.currentTimeMillis();

            // The outer block runs while a shot is loaded or the animation is running.
            if (mScannedPhoto != null|| mTextureView != null)
            {
                canvas.save();
                if (mEnhancedPhoto != null && mZoomToThumbAnimEndTime > 0)
                {
                    // During the zoom to thumb animation, clip to the live view.
                    canvas.clipRect(mLiveRect);
                }

                // The scanned photo appears only after the quads are loaded, drawn over opaque
                // white inside the live rect.
                if (mScannedPhoto != null)
                {
                    // Add a white rect behind the scanned photo before drawing it.

                    if(mQuads != null){
                        canvas.clipRect(mLiveRect);
                        Paint p = new Paint();
                        p.setColor(Color.WHITE);
                        p.setAlpha(255);
                        canvas.drawRect(mLiveRect, p);

                        canvas.drawBitmap(mScannedPhoto, mScannedPhotoMatrix, mImagePaint);
                    }
                }

                canvas.restore();

                // Progress screen while waiting for the quads file: an opaque white fill, a
                // centred spinner and a rotated caption.
                if (mQuads == null)
                {
                    mBgPaint.setColor(Color.argb(255, 255, 255, 255));
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBgPaint);

                    FancyProgressDrawable pd = mProgressDrawable;

                    UIUtils.scaleInRect(0, 0, canvas.getWidth(), canvas.getHeight(),
                            pd, UIUtils.ScaleType.Center);

                    // Counter-rotates the spinner by the added rotation so it matches the rotated
                    // text.
                    pd.setRotation(-mAddedRotation);

                    canvas.save();

                    mTextMatrix.reset();

                    // Each branch puts the origin at the canvas centre. For 90, preTranslate(-h/2,
                    // w/2) runs first and then the -90 rotation maps (x,y) to (y,-x), so the
                    // origin lands at (w/2, h/2). For 0, the spinner is raised by half its
                    // intrinsic height so the text sits below it.
                    if (mAddedRotation == 0)
                    {
                        mTextMatrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
                        pd.getBounds().bottom -= pd.getIntrinsicHeight() / 2;
                        pd.getBounds().top -= pd.getIntrinsicHeight() / 2;
                    }
                    else if (mAddedRotation == 270)
                    {
                        mTextMatrix.postRotate(-mAddedRotation);
                        mTextMatrix.preTranslate(canvas.getHeight() / 2, -canvas.getWidth() / 2);
                    }
                    else if (mAddedRotation == 90)
                    {
                        mTextMatrix.postRotate(-mAddedRotation);
                        mTextMatrix.preTranslate(-canvas.getHeight() / 2, canvas.getWidth() / 2);
                    }
                    else if (mAddedRotation == 180)
                    {
                        mTextMatrix.postRotate(-mAddedRotation);
                        mTextMatrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
                    }
                    // setMatrix replaces the whole canvas matrix; the restore call further down
                    // undoes it before the spinner is drawn.
                    canvas.setMatrix(mTextMatrix);

                    // The caption baseline ends up at -20 dp plus 40 dp, so 20 dp below the
                    // centre; the pixel offset is taken before the dp value is reassigned. At
                    // density 2 that is -40 + 80 = 40 px, and sideways or upside-down layouts add
                    // half the spinner height.
                    float offsetHeightDp = -20;
                    float offsetHeightPx = offsetHeightDp * mScreenDensity;

                    String progressBarText = StringsLocalizer.localize("Cropping magic in progress...");
                    mTextPaint.getTextBounds(progressBarText, 0, progressBarText.length(), mTextRect);
                    // mTextPaint keeps its reduced size, so each later frame shrinks it by another
                    // 20% while the caption is still wider than the canvas, until it fits. The
                    // label below then uses the same size.
                    if (mTextRect.width() > canvas.getWidth()){
                        mTextPaint.setTextSize(mTextPaint.getTextSize() * 0.8f);
                        mTextPaint.getTextBounds(progressBarText, 0, progressBarText.length(), mTextRect);
                    }

                    offsetHeightDp = 40;
                    canvas.drawText(progressBarText, -mTextRect.width() / 2.0f, offsetHeightPx +
                            (mAddedRotation == 0 ? 0 : pd.getIntrinsicHeight() / 2) + offsetHeightDp * mScreenDensity, mTextPaint);

                    int shotCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);

                    boolean allowFancyAnimCancel = Application.get().getResources().getBoolean(R.bool.allowFancyAnimCancel);

                    // The label is offered only outside demo mode, when the resource allows it and
                    // after enough shots have been taken.
                    if (!mDemoMode && allowFancyAnimCancel && shotCount >= MIN_ANIMATED_SHOTS){
                        String text = StringsLocalizer.localize("Don't show this animation again");
                        mTextPaint.getTextBounds(text, 0, text.length(), mTextRect);
                        float tx = -mTextRect.width() / 2.0f;
                        // Baseline 80 dp above the bottom edge of the rotated space. For 90 and
                        // 270 the vertical half-extent is the canvas width, and an offset of 40 dp
                        // is used instead.
                        float ty = canvas.getHeight() / 2 - 80 * mScreenDensity;

                        if (mAddedRotation == 270 || mAddedRotation == 90)
                        {
                            ty = canvas.getWidth() / 2 - 40 * mScreenDensity;
                        }

                        canvas.drawText(text, tx, ty, mTextPaint);

                        // The rect is built in the text's local space from the baseline downward
                        // and mapped to view coordinates. mapRect returns the bounding box, and
                        // the negative inset widens it by 20 dp on every side to make the tap
                        // target easier to hit.
                        mDontShowAgainRect.set(tx, ty, tx + mTextRect.width(), ty + mTextRect.height());
                        mTextMatrix.mapRect(mDontShowAgainRect);
                        mDontShowAgainRect.inset(-20 * mScreenDensity, -20 * mScreenDensity);
                    }

                    canvas.restore();
                    pd.draw(canvas);

                    // Keeps frames coming while the spinner animates.
                    postInvalidateOnAnimation();
                }

                // All quads are merged into one path and stroked dashed over the scanned photo.
                if (mQuads != null)
                {
                    Path quadsPath = new Path();

                    for (AnnotatedQuad aq : mQuads)
                    {
                        quadsPath.addPath(quadToPath(aq));
                    }
                    quadsPath.close();

                    canvas.save();
                    quadsPath.setFillType(Path.FillType.INVERSE_WINDING);
                    canvas.clipPath(quadsPath, Region.Op.INTERSECT);
                    canvas.restore();

                    canvas.drawPath(quadsPath, mQuadsOutlinePaint);
                }
            }

            // Created lazily so the draw below has an identity matrix before zoomToPhoto supplies
            // one.
            if (mExtracedPhotoMatrix == null){
                mExtracedPhotoMatrix = new Matrix();
            }

            if (mExtractedPhoto != null)
            {
                if (mAnimEndTime > 0)
                {
                    // The fraction runs from 0 to 1 and is eased out with p*(2-p). At 300 ms of
                    // 600, p = 0.5 becomes 0.75, and the backdrop alpha is 55 + 0.75*200 = 205.
                    // Each matrix entry is blended linearly between the start and end values.
                    float zoomPct = (float)(now - mAnimStartTime) / (float)(mAnimEndTime - mAnimStartTime);

                    if (zoomPct > 1)
                    {
                        zoomPct = 1;
                    }
                    else
                    {
                        // More frames are requested only until the zoom finishes.
                        postInvalidateOnAnimation();
                    }
                    zoomPct = zoomPct * (2 - zoomPct);

                    mBgPaint.setColor(Color.WHITE);
                    mBgPaint.setAlpha((int)(55 + (zoomPct * 200)));

                    for (int i = 0; i < 9; i++)
                    {
                        mAnimMidVals[i] = mAnimStartVals[i] + (mAnimEndVals[i] - mAnimStartVals[i]) * zoomPct;
                    }
                    mExtracedPhotoMatrix.setValues(mAnimMidVals);
                }

                // The crop and its white backdrop stay on screen until the shrink phase starts;
                // the enhanced image is drawn over them.
                if (mZoomToThumbAnimEndTime == 0)
                {
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBgPaint);
                    canvas.drawBitmap(mExtractedPhoto, mExtracedPhotoMatrix, mImagePaint);
                }

                if (mEnhancedPhoto != null)
                {
                    if (mZoomToThumbAnimEndTime > 0)
                    {
                        // Cubic ease-out (p-1)^3+1: at p = 0.5 this gives 0.875, so the white
                        // backdrop alpha is (1-0.875)*255, or about 31, fading out the backdrop as
                        // the image shrinks.
                        float zoomPct = (float)(now - mZoomToThumbAnimStartTime) / (float)(mZoomToThumbAnimEndTime - mZoomToThumbAnimStartTime);
                        if (zoomPct > 1)
                        {
                            zoomPct = 1;
                        }
                        else
                        {
                            postInvalidateOnAnimation();
                        }
                        zoomPct = (float)Math.pow((zoomPct - 1.0), 3) + 1.0f;

                        mBgPaint.setColor(Color.WHITE);
                        mBgPaint.setAlpha((int)((1.0f - zoomPct) * 255));
                        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBgPaint);

                        // Reuses mExtracedPhotoMatrix to hold the blend from mEnhancedPhotoMatrix
                        // to the thumbnail matrix.
                        for (int i = 0; i < 9; i++)
                        {
                            mAnimMidVals[i] = mAnimStartVals[i] + (mAnimEndVals[i] - mAnimStartVals[i]) * zoomPct;
                        }
                        mExtracedPhotoMatrix.setValues(mAnimMidVals);

                        // Clip during the animation so the parts of the image outside the
                        // square thumbnail are hidden as it shrinks.

                        canvas.save();
                        canvas.setMatrix(mExtracedPhotoMatrix);

                        // The canvas now draws in bitmap pixels, and the longer side is clipped
                        // evenly toward a square. A 1000x1400 image has (1400-1000)/2 = 200. The
                        // compound multiply truncates to int, so at 0.5 it clips 100 px from the
                        // top and bottom, and at 1 a 1000x1000 square remains. Landscape images
                        // give a negative value and are clipped left and right instead.
                        int clipVGoingDown = mEnhancedPhoto.getHeight() - mEnhancedPhoto.getWidth();
                        clipVGoingDown /= 2;
                        clipVGoingDown *= zoomPct;

                        if (clipVGoingDown >= 0)
                        {
                            canvas.clipRect(0, clipVGoingDown, mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight() - clipVGoingDown);
                        }
                        else
                        {
                            int clipHGoingDown = -clipVGoingDown;
                            canvas.clipRect(clipHGoingDown, 0, mEnhancedPhoto.getWidth() - clipHGoingDown, mEnhancedPhoto.getHeight());
                        }

                        canvas.drawBitmap(mEnhancedPhoto, 0, 0, mImagePaint);
                        canvas.restore();
                    }
                    else
                    {
                        canvas.save();
                        canvas.setMatrix(mEnhancedPhotoMatrix);

                        if (mEnhanceAnimEndTime > 0)
                        {
                            // Cubic ease-in of the reveal: halfway through, the fraction is 0.125,
                            // so the line sits at one eighth of the bitmap height and only the
                            // part above it is drawn. Once the fraction reaches 1, the clip is
                            // skipped and the whole image is drawn.
                            float enhanceAnimPct = (float)(now - mEnhanceAnimStartTime) / (float)(mEnhanceAnimEndTime - mEnhanceAnimStartTime);
                            enhanceAnimPct = (float)Math.pow(enhanceAnimPct, 3);

                            if (enhanceAnimPct < 1)
                            {
                                postInvalidateOnAnimation();

                                float y = enhanceAnimPct * mEnhancedPhoto.getHeight();
                                canvas.drawLine(0, y, mEnhancedPhoto.getWidth(), y, mEnhanceLinePaint);
                                canvas.clipRect(0, 0, mEnhancedPhoto.getWidth(), y);
                            }
                        }

                        canvas.drawBitmap(mEnhancedPhoto, 0, 0, mImagePaint);
                        canvas.restore();

                        // Frames are requested on every draw for as long as the enhanced image is
                        // shown outside the shrink phase.
                        postInvalidateOnAnimation();
                    }
                }
            }
        }
        catch(Exception e){
            Log.d("omer", e.toString());
        }
    }

    /**
     * View bounds inset by margin, with the bottom also raised by the navigation bar height. For
     * example, a 1080x2160 view with a 40 px margin and a 126 px bar gives (40, 40, 1040, 1994).
     */
    RectF getClientFrame(int margin)
    {
        RectF ret = new RectF();
        ret.set(margin, margin, getWidth() - margin, getHeight() - margin - mNavigationHeight);
        return ret;
    }

    /**
     * Overrides LinearLayout's layout-orientation setter to take a rotation in degrees instead;
     * the superclass is not called. A change that arrives while the animation runs is applied by
     * close.
     */
    @Override
    public void setOrientation(int orientation)
    {
        mPendingRotation = orientation;

        if (!isAnimRunning())
        {
            mAddedRotation = mPendingRotation;
        }
    }

    /**
     * Blends from mEnhancedPhotoMatrix to a matrix that centres the image on mThumbArea, scaled so
     * its short side equals the thumbnail width. For example, 1000x1400 with a 100 px thumbnail
     * scales by 0.1 to 100x140, and the square clip in dispatchDraw trims that to 100x100. For 90
     * and 270 the extents are swapped because the image is drawn sideways.
     */
    private void zoomToThumbAnim(int photoIndex){
        mZoomToThumbAnimStartTime = System.currentTimeMillis();
        mZoomToThumbAnimEndTime = mZoomToThumbAnimStartTime + ZOOM_TO_THUMB_ANIM_TIME;

        mEnhancedPhotoMatrix.getValues(mAnimStartVals);
        float[] photoRect = new float[]
                {
                        0,
                        0,
                        mEnhancedPhoto.getWidth(),
                        0,
                        mEnhancedPhoto.getWidth(),
                        mEnhancedPhoto.getHeight(),
                        0,
                        mEnhancedPhoto.getHeight()
                };

        float thumbScale = (float)mThumbArea.width() / (float)Math.min(mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight());
        float fw = (mEnhancedPhoto.getWidth() * thumbScale) / 2;
        float fh = (mEnhancedPhoto.getHeight() * thumbScale) / 2;

        if (mAddedRotation == 270 || mAddedRotation == 90)
        {
            fw = (mEnhancedPhoto.getHeight() * thumbScale) / 2;
            fh = (mEnhancedPhoto.getWidth() * thumbScale) / 2;
        }

        float cx = mThumbArea.centerX();
        float cy = mThumbArea.centerY();
        RectF thumbRect = new RectF(cx - fw, cy - fh, cx + fw, cy + fh);
        // thumbRect already has the rotated image's aspect ratio, so the returned corners fill it
        // exactly.
        float[] targetRect = findPhotoDestPoints(thumbRect, mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight(), mAddedRotation);
        Matrix endMatrix = new Matrix();
        endMatrix.setPolyToPoly(photoRect, 0, targetRect, 0, 4);
        endMatrix.getValues(mAnimEndVals);
        postInvalidateOnAnimation();

        // On the last quad, the camera-resume broadcast goes out while the final shrink still
        // plays.
        if (photoIndex >= mQuads.size() - 1){
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(CameraFancyAnimationView.BROADCAST_CAMERA_RESUME));
        }

        // The next quad starts one second after the shrink ends; an index past the end makes
        // zoomToPhoto call close.
        mMainHandler.postDelayed(new Runnable(){
            public void run(){
                zoomToPhoto(photoIndex + 1);
            }}, ZOOM_TO_THUMB_ANIM_TIME + 1000);
    }

    /**
     * Polls on the main handler every 50 ms until the extracted file or its "_thumb2" variant
     * exists. In demo mode it replaces the full file with a bundled asset. It then decodes the
     * image on a worker thread, preferring the thumbnail variant, and starts the reveal. The
     * shrink animation is scheduled for one second after the reveal ends.
     */
    public void imageEnhanceAnim(AnnotatedQuad quad, int photoIndex)
    {
        final File fullImagePath = new File(quad.getExtractedFile());
        // String.replace swaps every literal ".jpg" in the path.
        final File thumbImagePath = new File(quad.getExtractedFile().replace(".jpg", "_thumb2.jpg"));
        // Only the first call in a series of retries records the start of the wait.
        if (waitingForEnhanceAnim == 0){
            waitingForEnhanceAnim = System.currentTimeMillis();
        }

        if (!fullImagePath.exists() && !thumbImagePath.exists())
        {
            mMainHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    imageEnhanceAnim(quad, photoIndex);
                }

            }, 50);
            return;
        }

        // Both files are deleted and the asset is copied to the full path, so the loader below,
        // finding no thumbnail, decodes the asset.
        if(mDemoMode){
            String enhancedPhotoFileName = Application.get().getAssetsProvider().getDemoEnhancedPhotoFileName(mDemoStage);
            if(enhancedPhotoFileName != null){
                try
                {
                    thumbImagePath.delete();
                    fullImagePath.delete();

                    InputStream open = mContext.getAssets().open(enhancedPhotoFileName);
                    FileOutputStream outputStream = new FileOutputStream(fullImagePath);

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[1024];
                    int read;
                    while ((read = open.read(buf)) > 0)
                    {
                        outputStream.write(buf, 0, read);
                    }
                    outputStream.close();
                    open.close();
                }
                catch(Exception e){
                    Log.e("omer", e.toString());
                }
            }
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Bitmap enhanced = null;
                    if (thumbImagePath.exists()){
                        enhanced = Algo.loadBitmap(thumbImagePath);
                    }
                    else {
                        enhanced = Algo.loadBitmap(fullImagePath);
                    }

                    Log.i("omer", String.format("waiting for enhanced anim: %d", (int)(System.currentTimeMillis() - waitingForEnhanceAnim)));
                    waitingForEnhanceAnim = 0;

                    // A failed decode restarts the whole method after 50 ms, and the file checks
                    // run again.
                    if (enhanced == null)
                    {
                        mMainHandler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                imageEnhanceAnim(quad, photoIndex);
                            }

                        }, 50);
                        return;
                    }

                    // Blocks this worker thread in 50 ms steps until the crop zoom has finished,
                    // so the enhanced image does not appear mid-zoom.
                    while (mAnimEndTime > System.currentTimeMillis())
                    {
                        Thread.sleep(50);
                    }

                    float[] photoRect = new float[]
                            {
                                    0,
                                    0,
                                    enhanced.getWidth(),
                                    0,
                                    enhanced.getWidth(),
                                    enhanced.getHeight(),
                                    0,
                                    enhanced.getHeight()
                            };
                    // Fitted into the client frame with a 20 dp margin, rotated by mAddedRotation
                    // only.
                    float[] targetRect = findPhotoDestPoints(getClientFrame((int) (20 * mScreenDensity)), enhanced.getWidth(), enhanced.getHeight(), mAddedRotation);
                    mEnhancedPhotoMatrix = new Matrix();
                    mEnhancedPhotoMatrix.setPolyToPoly(photoRect, 0, targetRect, 0, 4);

                    // Clearing the shrink phase sends dispatchDraw into the reveal branch.
                    mZoomToThumbAnimEndTime = 0;
                    mEnhanceAnimStartTime = System.currentTimeMillis();
                    mEnhanceAnimEndTime = mEnhanceAnimStartTime + ENHANCE_ANIM_TIME;

                    // The field is swapped before the old bitmap is recycled.
                    Bitmap oldBitmap = mEnhancedPhoto;
                    mEnhancedPhoto = enhanced;

                    if (oldBitmap != null)
                    {
                        oldBitmap.recycle();
                    }

                    postInvalidateOnAnimation();

                    // Any exception in zoomToThumbAnim ends the sequence; for example, after close
                    // mEnhancedPhoto is null and reading its width throws.
                    mMainHandler.postDelayed(new Runnable(){
                        public void run(){try{
                            zoomToThumbAnim(photoIndex);
                        }
                        catch (Exception e){
                            close();
                        }
                        }}, ENHANCE_ANIM_TIME + 1000);
                }
                catch(Exception e){}
            }

        }).start();
    }

    /**
     * Run at the end of every close call.
     */
    public void setEndRunnable(Runnable runnable)
    {
        mEndRunnable = runnable;
    }

    public void setQuadPostProcessor(QuadPostProcessor quadPostProcessor)
    {
        mQuadPostProcessor = quadPostProcessor;
    }

    /**
     * Running is defined purely as holding a texture view between setPhoto and close.
     */
    public boolean isAnimRunning()
    {
        return mTextureView != null;
    }

    /**
     * Used from worker threads. Because close can run more than once, the check on the main thread
     * skips closing when an earlier call has already done it.
     */
    private void closeOnMain()
    {
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAnimRunning())
                {
                    close();
                }
            }
        });
    }

    /**
     * Tears down the sequence: it broadcasts camera resume, recycles and clears all three bitmaps,
     * shows the texture view again and drops it, stops the spinner, clears the quads and runs the
     * end runnable. A repeated call still broadcasts and runs the end runnable.
     */
    public void close()
    {
        LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(CameraFancyAnimationView.BROADCAST_CAMERA_RESUME));

        if (mEnhancedPhoto != null)
        {
            mEnhancedPhoto.recycle();
            mEnhancedPhoto = null;
        }
        if (mScannedPhoto != null)
        {
            mScannedPhoto.recycle();
            mScannedPhoto = null;
        }
        if (mExtractedPhoto != null)
        {
            mExtractedPhoto.recycle();
            mExtractedPhoto = null;
        }

        // Dropping the reference is what makes isAnimRunning return false and stops the
        // tryLoadShot polling.
        if (mTextureView != null)
        {
            mTextureView.setVisibility(View.VISIBLE);
            mTextureView = null;
        }

        mProgressDrawable.setAnimating(false);
        mQuads = null;
        postInvalidateOnAnimation();

        if (mEndRunnable != null)
        {
            mEndRunnable.run();
        }

        // Applies any rotation that setOrientation deferred while running.
        mAddedRotation = mPendingRotation;
    }

    /**
     * Starts quad index on a worker thread. It first leaves the shrink phase and frees the
     * previous enhanced image, and closes if there are no quads or the index is past the last one.
     * The crop comes from the scanned bitmap and is mapped from the quad's on-screen corners to
     * the client frame.
     */
    public void zoomToPhoto(final int index)
    {
        mZoomToThumbAnimEndTime = 0;

        if(mEnhancedPhoto != null){
            mEnhancedPhoto.recycle();
            mEnhancedPhoto = null;
        }

        if (mQuads == null)
        {
            close();
            return;
        }

        if (index >= mQuads.size())
        {
            close();
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If close cleared mQuads meanwhile, this throws and the catch below closes on
                    // the main thread.
                    final AnnotatedQuad quad = mQuads.get(index);
                    float[] srcPoints = new float[8];
                    // Needs mScannedPhotoMatrix, which tryLoadShot sets before loading the quads.
                    getQuadPointsOnScreen(quad, srcPoints);

                    if(mScannedPhoto == null){
                        closeOnMain();
                        return;
                    }

                    // The crop is produced from the scanned preview bitmap rather than the
                    // full-size shot. If the crop fails, the sequence ends through close().
                    final Bitmap photo = quad.cropFromBitmap(mScannedPhoto, 0, null, 0, 750, 0, false);

                    if (photo == null)
                    {
                        closeOnMain();
                        return;
                    }

                    float[] photoRect = new float[]
                            {
                                    0,
                                    0,
                                    photo.getWidth(),
                                    0,
                                    photo.getWidth(),
                                    photo.getHeight(),
                                    0,
                                    photo.getHeight()
                            };

                    RectF r = getClientFrame((int) (20 * mScreenDensity));
                    int rotation = quad.getIntRotation();

                    // In the first demo stage, when the shootingNegative resource is set, the
                    // first quad is forced to rotation 270.
                    if (mDemoMode && mDemoStage == 1 && index == 0 && mContext.getResources().getBoolean(R.bool.shootingNegative))
                    {
                        rotation = 270;
                    }

                    float[] targetRect = findPhotoDestPoints(r, photo.getWidth(), photo.getHeight(), rotation + mAddedRotation);

                    mExtracedPhotoMatrix = new Matrix();
                    // The start matrix is a perspective map from the crop rectangle onto the
                    // quad's screen corners, so at fraction 0 the crop sits exactly on its dashed
                    // outline.
                    mExtracedPhotoMatrix.setPolyToPoly(photoRect, 0, srcPoints, 0, 4);
                    mExtracedPhotoMatrix.getValues(mAnimStartVals);

                    Matrix endMatrix = new Matrix();
                    endMatrix.setPolyToPoly(photoRect, 0, targetRect, 0, 4);
                    endMatrix.getValues(mAnimEndVals);

                    // Timing is set before mExtractedPhoto is published, so the first frame that
                    // draws the crop already has a valid interpolation.
                    mAnimStartTime = System.currentTimeMillis();
                    mAnimEndTime = mAnimStartTime + ZOOM_ANIM_TIME;

                    Bitmap oldBitmap = mExtractedPhoto;
                    mExtractedPhoto = photo;

                    if (oldBitmap != null)
                    {
                        oldBitmap.recycle();
                    }

                    // Drawing requests and the next step both run on the main thread.
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            postInvalidateOnAnimation();

                            // Hand the quad and the on-screen margins of the photo
                            // to the post processor on the main thread.

                            if(!mDemoMode && mQuadPostProcessor != null)
                            {
                                // After ENHANCE_ANIM_TIME, the post processor gets the distances
                                // from the view edges to the fitted photo: left and top from the
                                // corner shown top-left, right and bottom from the one shown
                                // bottom-right. For example, corners (40,300) and (1040,1700) in a
                                // 1080x2000 view give {40, 300, 40, 300}. The parent's top and
                                // bottom padding are then added.
                                postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        RectF r = getClientFrame((int) (20 * mScreenDensity));
                                        int rotation = quad.getIntRotation();
                                        float[] topPoints = findPhotoDestPoints(r, mExtractedPhoto.getWidth(), mExtractedPhoto.getHeight(), rotation + mAddedRotation);
                                        int[] quadPoints = null;
                                        // Normalises to 0 to 359 even for negative sums; for
                                        // example, -90 becomes ((-90 % 360) + 360) % 360 = 270.
                                        // The case picks which returned corner is on screen
                                        // top-left.
                                        switch (((rotation + mAddedRotation) % 360 + 360) % 360)
                                        {
                                            case 270:
                                                quadPoints = new int[]{ (int) topPoints[6], (int) topPoints[7], (int)(getWidth() - topPoints[2]), (int)(getHeight() - topPoints[3]) };
                                                break;
                                            case 180:
                                                quadPoints = new int[]{ (int) topPoints[4], (int) topPoints[5], (int)(getWidth() - topPoints[0]), (int)(getHeight() - topPoints[1]) };
                                                break;
                                            case 90:
                                                quadPoints = new int[]{ (int) topPoints[2], (int) topPoints[3], (int)(getWidth() - topPoints[6]), (int)(getHeight() - topPoints[7]) };
                                                break;
                                            default:
                                                quadPoints = new int[]{ (int) topPoints[0], (int) topPoints[1], (int)(getWidth() - topPoints[4]), (int)(getHeight() - topPoints[5]) };
                                                break;
                                        }

                                        // getParent must return a View here, otherwise the cast
                                        // throws.
                                        View parentView = (View)getParent();

                                        quadPoints[1] += parentView.getPaddingTop();
                                        quadPoints[3] += parentView.getPaddingBottom();

                                        mQuadPostProcessor.processQuad(quad, quadPoints, quad, true);
                                    }}, ENHANCE_ANIM_TIME);
                            }
                            else
                            {
                                // Without a post processor, and always in demo mode, the built-in
                                // enhance animation runs.
                                imageEnhanceAnim(quad, index);
                            }

                        }
                    });
                }
                catch(Exception e){
                    closeOnMain();
                }
            }

        }).start();
    }

    /**
     * Polls every 100 ms for the quads file beside the shot. replaceAll takes a regular
     * expression, so the dot matches any character; for a path ending in ".jpg" the result is the
     * same name ending in "_quads.txt".
     */
    void tryLoadQuads(final String shotPath)
    {
        String quadsPath = shotPath.replaceAll(".jpg", "_quads.txt");
        if (!new File(quadsPath).exists())
        {
            mMainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    tryLoadQuads(shotPath);
                }}, 100);
        }
        else
        {
            try
            {
                ArrayList<AnnotatedQuad> quads = new ArrayList<>();
                mColorDeviation = new ColorAdjuster.RGBAColor();
                AnnotatedQuad.quadsFromFile(new File(quadsPath), quads, mColorDeviation);
                // Quads are published before zoomToPhoto(0) reads them; a parse failure closes the
                // view.
                mQuads = quads;
                postInvalidateOnAnimation();
                zoomToPhoto(0);
            }
            catch(Exception e){
                Log.d("omer", e.toString());
                close();
            }
        }
    }

    /**
     * Fits a photo into frame, keeping its aspect ratio and centring it, after normalising the
     * rotation to 0 to 359. It returns the screen corners for the bitmap's top-left, top-right,
     * bottom-right and bottom-left. For 90 the bitmap's top-left lands at the screen bottom-left,
     * for 180 at the bottom-right and for 270 at the top-right. For example, a 3000x4000 photo in
     * a 1000x2000 frame at 0 scales by min(1/3, 1/2) to 1000x1333, spanning y 333 to 1667.
     */
    private static float[] findPhotoDestPoints(RectF frame, float photoWidth, float photoHeight, int addedRotation)
    {
        while (addedRotation >= 360)
        {
            addedRotation -= 360;
        }
        while (addedRotation < 0)
        {
            addedRotation += 360;
        }

        // Sideways rotations swap the extents so the fit uses the photo's on-screen shape;
        // 4000x3000 then scales by min(0.25, 0.667) to 1000x750.
        if (addedRotation == 270 || addedRotation == 90)
        {
            float temp = photoWidth;
            photoWidth = photoHeight;
            photoHeight = temp;
        }
        float scl = Math.min(frame.width() / photoWidth, frame.height() / photoHeight);
        float[] ret = new float[8];
        ret[0] = frame.centerX() - scl * photoWidth / 2.0f;
        ret[1] = frame.centerY() - scl * photoHeight / 2.0f;

        ret[2] = frame.centerX() + scl * photoWidth / 2.0f;
        ret[3] = frame.centerY() - scl * photoHeight / 2.0f;

        ret[4] = frame.centerX() + scl * photoWidth / 2.0f;
        ret[5] = frame.centerY() + scl * photoHeight / 2.0f;

        ret[6] = frame.centerX() - scl * photoWidth / 2.0f;
        ret[7] = frame.centerY() + scl * photoHeight / 2.0f;

        if (addedRotation == 270)
        {
            ret = new float[]{ret[2], ret[3], ret[4], ret[5], ret[6], ret[7], ret[0], ret[1]};
        }
        else if (addedRotation == 180)
        {
            ret = new float[]{ret[4], ret[5], ret[6], ret[7], ret[0], ret[1], ret[2], ret[3]};
        }
        else if (addedRotation == 90)
        {
            ret = new float[]{ret[6], ret[7], ret[0], ret[1], ret[2], ret[3], ret[4], ret[5]};
        }

        return ret;
    }

    private static final int VIEW_ID = generateViewId();

    /**
     * Stops as soon as the animation is not running. Otherwise it polls every 100 ms for the
     * "_thumb.jpg" file and retries while decoding returns null. It then fits the thumbnail into
     * mPreviewArea at the current added rotation and starts polling for quads.
     */
    void tryLoadShot(final String shotPath)
    {
        if (mTextureView == null)
        {
            return;
        }

        String shotThumbFile = shotPath.replaceAll(".jpg", "_thumb.jpg");
        if (!new File(shotThumbFile).exists())
        {
            mMainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    tryLoadShot(shotPath);
                }}, 100);
        }
        else
        {
            mScannedPhoto = Algo.loadBitmap(shotThumbFile);
            if (mScannedPhoto == null)
            {
                mMainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tryLoadShot(shotPath);
                    }}, 100);
            }
            else
            {
                float[] photoRect = new float[]
                        {
                                0,
                                0,
                                mScannedPhoto.getWidth(),
                                0,
                                mScannedPhoto.getWidth(),
                                mScannedPhoto.getHeight(),
                                0,
                                mScannedPhoto.getHeight()
                        };
                // Quad coordinates are in this thumbnail's pixel space, so this matrix also places
                // the outlines and the crop start points.
                float[] targetRect = findPhotoDestPoints(new RectF(mPreviewArea.left, mPreviewArea.top, mPreviewArea.right, mPreviewArea.bottom), mScannedPhoto.getWidth(),mScannedPhoto.getHeight(), mAddedRotation);
                mScannedPhotoMatrix = new Matrix();
                mScannedPhotoMatrixInvert = new Matrix();
                mScannedPhotoMatrix.setPolyToPoly(photoRect, 0, targetRect, 0, 4);
                mScannedPhotoMatrix.invert(mScannedPhotoMatrixInvert);
                postInvalidateOnAnimation();

                tryLoadQuads(shotPath);
            }
        }
    }

    /**
     * While running, every touch is consumed. A touch inside the label's hit rect logs an event,
     * saves FancyAnim as false in the preferences and closes the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mTextureView != null)
        {
            if (mDontShowAgainRect.contains((int)event.getX(),(int)event.getY()))
            {
                EventLogger.logEvent("FANCY_ANIMATION_DONT_SHOW_AGAIN");
                Library.getDefaultUserPrefs().put("FancyAnim", false);
                close();
            }


            return true;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Entry point: records the preview, live and thumbnail areas and the navigation bar height,
     * marks the animation as running, starts the fade and the spinner, and begins polling for the
     * shot files.
     */
    public void setPhoto(String plotPhotoFile, Rect previewArea, Rect liveArea, Rect thumbArea, View textureView)
    {
        mPreviewArea = previewArea;
        mThumbArea = thumbArea;
        mLiveRect = liveArea;
        mNavigationHeight = UIUtils.getNavBarHeight();

        mTextureView = textureView;
        mAppearedTime = System.currentTimeMillis();
        mProgressDrawable.setAnimating(true);

        postInvalidateOnAnimation();
        tryLoadShot(plotPhotoFile);
    }

    /**
     * Reports every device as supported; the context is not consulted.
     */
    public static boolean isDeviceSupported(Context context){
        return true;
    }
}
