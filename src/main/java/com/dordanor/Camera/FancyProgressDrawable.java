/*
 * Draws a progress animation made of a picture in the middle, a dashed rectangle around it, and a
 * pair of scissor blades that trace the rectangle's outline while opening and closing. One cycle
 * is a phase running from 0 to 2. The first half traces the outline in one color over the other,
 * and the second half swaps the colors so the trace appears to repaint it. The phase comes from
 * elapsed uptime while setAnimating(true) is in effect, and from setAnimationPhase() otherwise;
 * draw() derives every position, angle and color from it. draw() does not request the next frame
 * itself, so the host must keep redrawing for the animation to move.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TimingFunctions;
import com.dordanor.Views.UIUtils;

import java.util.concurrent.ThreadLocalRandom;

public class FancyProgressDrawable extends Drawable {

    private final static int BASE_BLADE_ROT_DEG = -90;
    private static final float ICONS_SCALE = 1.0f;
    private static final float PICT_SCALE_PERC = 0.05f;
    private static final int PAD_INTERNAL = 20; // in dp
    private static final float SCISSORS_TURN_PERC = 0.4f;
    private static final float SCISSORS_OPEN_PERC = 0.5f;
    private static final float PICT_PHASE_LEN = 0.5f;
    private static final float SCISSORS_PHASE_LEN = 0.2f;

    private final Context mContext;
    private IconFactory.IconDrawable mTopBlade;
    private IconFactory.IconDrawable mBottomBlade;
    /**
     * Candidate center images. setAnimating(true) picks one at random, while the first one alone
     * sizes the intrinsic bounds.
     */
    private final IconFactory.IconDrawable[] mPictures = new IconFactory.IconDrawable[]{
            IconFactory.getIconDrawable("FancyAnim/balloon"),
            IconFactory.getIconDrawable("FancyAnim/dog"),
            IconFactory.getIconDrawable("FancyAnim/people"),
    };
    /**
     * Length of one full 0 to 2 phase cycle, covering both the forward and the reversed half.
     */
    private static final long ANIM_DUR_MS = 7 * 1000;
    /**
     * Phase read by draw(), where values above 1 select the reversed color scheme.
     */
    private float mAnimationPhase;
    private int mPictureIndex = 0;
    /**
     * Uptime at which the timed animation started. A value of 0 means it is stopped, and draw()
     * then uses mAnimationPhase as set.
     */
    private long mAnimationStart;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath = new Path();
    private int mRotation = 0;

    /**
     * Triangle wave over repeating windows of length phaseLen, rising from 0 to 1 over the first
     * turnPerc of each window and then falling back to 0. Example with phaseLen 0.2 and turnPerc
     * 0.5: phase 0.25 sits 0.05 into its window, so subPhase is 0.25 and the result is 0.5. Phase
     * 0.35 gives subPhase 0.75, which is also 0.5 on the way down.
     */
    private float getSubPhase(float animationPhase, float phaseLen, float turnPerc) {
        float fraction = (float)(animationPhase - Math.floor(animationPhase / phaseLen) * phaseLen);
        float subPhase = fraction / phaseLen;

        if (subPhase > turnPerc)
            return 1.0f - (subPhase - turnPerc) / (1.0f - turnPerc);
        return subPhase / turnPerc;
    }

    public FancyProgressDrawable(Context context) {

        mContext = context;
        mTopBlade = IconFactory.getIconDrawable("FancyAnim/blade_top", StyleGuide.COLOR.PRIMARY);
        mBottomBlade = IconFactory.getIconDrawable("FancyAnim/blade_bottom", StyleGuide.COLOR.PRIMARY);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[] {
                UIUtils.dpToPx(4, context),
                UIUtils.dpToPx(5, context)
        }, 0));
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2, context));

        int w = mTopBlade.getIntrinsicWidth();
        int h = mTopBlade.getIntrinsicHeight();
        mTopBlade.setBounds(-w / 2, -h / 2, w, h);
        w = mBottomBlade.getIntrinsicWidth();
        h = mBottomBlade.getIntrinsicHeight();
        mBottomBlade.setBounds(-w / 2, -h / 2, w, h);

        mTopBlade.scaleBy(ICONS_SCALE);
        mBottomBlade.scaleBy(ICONS_SCALE);
        for (IconFactory.IconDrawable image : mPictures) {
            image.scaleBy(ICONS_SCALE);
            image.setRedrawsOnBoundsChange(false);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        if (mAnimationStart > 0) {
            // Example: 10,500 ms elapsed wraps to 3,500 ms, giving phase 1.0, the last forward
            // frame. 5,250 ms gives 1.5, the middle of the reversed half.
            long diff = (SystemClock.uptimeMillis() - mAnimationStart) % (ANIM_DUR_MS);
            float ph = diff * 2.0f / ANIM_DUR_MS;
            mAnimationPhase = ph;
        }
        float animationPhase = mAnimationPhase;

        boolean isReversePhase = animationPhase > 1;
        // Both halves then run the same 0 to 1 geometry, and only the colors differ.
        if (isReversePhase)
            animationPhase -= 1.0f;

        // Blade opening repeats every SCISSORS_PHASE_LEN of phase, so the blades open and close
        // five times per half.
        float scissorsXSubPhase = getSubPhase(animationPhase, SCISSORS_PHASE_LEN, SCISSORS_OPEN_PERC);
        float scissorsXTurn = TimingFunctions.easeInOutQuart(scissorsXSubPhase);
        float scissorsRotTurn = TimingFunctions.easeInOutQuad(getSubPhase(animationPhase, PICT_PHASE_LEN, SCISSORS_OPEN_PERC));

        // Insets the outline by half the top blade's larger side, leaving room for a blade
        // centered on the outline.
        int pad = (int)Math.max(Math.ceil(mTopBlade.getIntrinsicHeight() / 2.f), Math.ceil(mTopBlade.getIntrinsicWidth() / 2.f));
        Rect bounds = getBounds();
        int w = bounds.width() - pad * 2;
        int h = bounds.height() - pad * 2;

        IconFactory.IconDrawable selectedPict = mPictures[mPictureIndex];

        // The picture is placed in the full bounds before the canvas is translated. It therefore
        // uses absolute coordinates, while the outline below uses coordinates relative to the
        // bounds' top-left corner.
        UIUtils.scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, selectedPict, UIUtils.ScaleType.Center);
        selectedPict.setRotationDeg(mRotation);
        selectedPict.draw(canvas);

        int saveCount = canvas.save();
        {
            int x = pad;
            int y = pad;
            // translate to the top-left corner of the bounds
            canvas.translate(bounds.left, bounds.top);

            mPaint.setColor(isReversePhase ? StyleGuide.COLOR.SEPARATOR : StyleGuide.COLOR.PRIMARY);
            // The full outline is drawn in the base color, and the traced path is painted over it
            // in the other color.
            canvas.drawRect(pad, pad, pad + w, pad + h, mPaint);

            // Each side gets a quarter of the half-phase, since PICT_PHASE_LEN / 2 = 0.25. The top
            // side uses phase 0 to 0.25, the right side 0.25 to 0.5, the bottom 0.5 to 0.75 and
            // the left 0.75 to 1. Values are negative before a side starts and are clamped at 1
            // after it ends.
            float progress = Math.min(1.0f, animationPhase / (PICT_PHASE_LEN / 2.f));
            float progressRight = Math.min(1.0f, (animationPhase - PICT_PHASE_LEN / 2.f) / (PICT_PHASE_LEN / 2.f));
            float progressBottom = Math.min(1.0f, (animationPhase - PICT_PHASE_LEN) / (PICT_PHASE_LEN / 2.f));
            float progressLeft = Math.min(1.0f, (animationPhase - PICT_PHASE_LEN * 1.5f) / (PICT_PHASE_LEN / 2.f));
            // Within each side, the first 60% of its span draws the line and the remaining 40%
            // turns the blades 90° at the corner. Example: phase 0.1 gives progress 0.4, so the
            // line reaches 0.4 / 0.6, two thirds of the width. Phase 0.2 gives progress 0.8 and a
            // rotProgress of 0.5 before easing.
            float pf = PICT_PHASE_LEN * 1.2f;

            float rotation = 0;
            mPath.reset();
            mPath.moveTo(pad, pad);
            if (progress > 0) {
                if (progress >= pf) {
                    float rotProgress = (progress - pf) / (1.0f - pf);
                    rotProgress = TimingFunctions.easeInOutCubic(rotProgress);

                    float rot = rotProgress * 90.f;
                    rotation += rot;

                    x = pad + w;
                    y = pad;
                    mPath.lineTo(x, y);
                } else {
                    float lineX = pad + w * (progress / pf);
                    x = Math.round(lineX);
                    y = pad;
                    mPath.lineTo(lineX, y);
                }
            }

            // Each later side overwrites rotation and the blade position, so the blades end up at
            // the tip of the furthest side drawn.
            if (progressRight > 0) {
                if (progressRight >= pf) {
                    float rotProgress = (progressRight - pf) / (1.0f - pf);
                    rotProgress = TimingFunctions.easeInOutCubic(rotProgress);
                    float rot = rotProgress * 90.f;
                    rotation = 90 + rot;

                    x = pad + w;
                    y = pad + h;
                    mPath.lineTo(x, y);
                } else {
                    rotation = 90;
                    float lineY = pad + h * (progressRight / pf);
                    x = pad + w;
                    y = Math.round(lineY);
                    mPath.lineTo(x, lineY);
                }
            }


            if (progressBottom > 0) {
                if (progressBottom >= pf) {
                    float rotProgress = (progressBottom - pf) / (1.0f - pf);
                    rotProgress = TimingFunctions.easeInOutCubic(rotProgress);
                    float rot = rotProgress * 90.f;
                    rotation = 180 + rot;

                    x = pad;
                    y = pad + h;

                    mPath.lineTo(x, y);
                } else {
                    rotation = 180;
                    // The bottom and left sides run backwards, right to left and then bottom to
                    // top, which closes the loop.
                    float lineX = pad + w * (1.0f - progressBottom / pf);
                    x = Math.round(lineX);
                    y = pad + h;
                    mPath.lineTo(lineX, y);
                }
            }

            if (progressLeft > 0) {
                if (progressLeft >= pf) {
                    float rotProgress = (progressLeft - pf) / (1.0f - pf);
                    rotProgress = TimingFunctions.easeInOutCubic(rotProgress);
                    float rot = rotProgress * 90.f;
                    rotation = 270 + rot;

                    x = pad;
                    y = pad;

                    mPath.lineTo(x, y);
                } else {
                    rotation = 270;
                    float lineY = pad + h * (1.0f - progressLeft / pf);
                    x = pad;
                    y = Math.round(lineY);
                    mPath.lineTo(x, lineY);
                }
            }

            mPaint.setColor(isReversePhase ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR);
            canvas.drawPath(mPath, mPaint);

            int bladeRotation;
            float openness;

            // Both blades are centered on the path's current tip, and x and y still hold (pad,
            // pad) when no side has started.
            UIUtils.layoutCenterToPoint(mTopBlade, x, y);
            UIUtils.layoutCenterToPoint(mBottomBlade, x, y);
            // BASE_BLADE_ROT_DEG orients the blades for the top side. The opening angle, up to
            // 30°, is added to one blade and subtracted from the other.
            bladeRotation = BASE_BLADE_ROT_DEG + (int)rotation;
            openness = 30.f * scissorsXTurn;
            mTopBlade.setRotationDeg(bladeRotation + (int)openness);
            mBottomBlade.setRotationDeg(bladeRotation - (int)openness);

            mTopBlade.draw(canvas);
            mBottomBlade.draw(canvas);
        }
        canvas.restoreToCount(saveCount);
    }

    public void setAnimationPhase(float progress) {
        // Redraws only when the value changes, and while the timed animation runs, draw()
        // overwrites this value from the clock.
        if (mAnimationPhase != progress) {
            mAnimationPhase = progress;
            invalidateSelf();
        }
    }

    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getIntrinsicWidth() {
        // Sized for the first picture plus internal padding and one blade width, whichever picture
        // is actually drawn.
        return mPictures[0].getIntrinsicWidth() + UIUtils.dpToPxi(PAD_INTERNAL, mContext) + mTopBlade.getIntrinsicWidth();
    }

    public int getIntrinsicHeight() {
        return mPictures[0].getIntrinsicHeight() + UIUtils.dpToPxi(PAD_INTERNAL, mContext) + mTopBlade.getIntrinsicHeight();
    }

    public boolean getAnimating() {
        return mAnimationStart > 0;
    }

    public void setAnimating(boolean animating) {
        boolean wasAnimating = getAnimating();
        if (animating != wasAnimating) {
            if (animating) {
                // Each start picks a random picture. Stopping leaves mAnimationPhase at the last
                // value draw() computed.
                mPictureIndex = ThreadLocalRandom.current().nextInt(mPictures.length);
                mAnimationStart = SystemClock.uptimeMillis();
            } else {
                mAnimationStart = 0;
            }
        }
    }

    public void setRotation(int rotation) {
        // Applied only to the center picture, so the outline and blades are not rotated.
        mRotation = rotation;
    }
}
