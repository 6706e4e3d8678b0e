package com.dordanor.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;

/**
 * Shows an album's cloud backup state as a small icon with a word next to it:
 * <ul>
 * <li>{@link State#None}: nothing (the size shrinks to the padding);</li>
 * <li>{@link State#NotRegistered}: the user has no (active) cloud account; tapping the indicator
 * calls the {@link SubscribeCallback} to offer one;</li>
 * <li>{@link State#InProgress}: the album is being synced, the sync icon turns;</li>
 * <li>{@link State#Finished}: the album is backed up.</li>
 * </ul>
 * The parent sizes it with {@link #measureToFit()}: the indicator is always as big as its content.
 */
public class SyncIndicator extends View {

    /**
     * None is also the starting state and what a null state becomes.
     */
    public enum State {
        None,
        NotRegistered,
        InProgress,
        Finished
    }

    /**
     * Called when the user taps the indicator while there is no cloud account.
     */
    public interface SubscribeCallback {
        void onSubscribe();
    }

    private static final float ICON_SIZE_DP = 18;
    private static final float GAP_DP = 4;
    private static final float TEXT_SIZE_SP = 12;
    private static final long FADE_DURATION_MS = 250;
    private static final long ROTATION_DURATION_MS = 1200;

    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int mIconSize;
    private final int mGap;
    private final ValueAnimator mRotation;
    private final ValueAnimator mFade;

    /**
     * Starts as None to match the empty icon and text, so setState(None) before any other state
     * does nothing.
     */
    private State mState = State.None;
    private Drawable mIcon;
    private String mText;
    private float mRotationDeg;
    private float mContentAlpha = 1;
    private SubscribeCallback mSubscribeCallback;

    public SyncIndicator(Context context) {
        super(context);

        mIconSize = UIUtils.dpToPxi(ICON_SIZE_DP, context);
        mGap = UIUtils.dpToPxi(GAP_DP, context);

        // TEXT_SCALE is read first: it makes sure StyleGuide has loaded the typefaces.
        mTextPaint.setTextSize(TEXT_SIZE_SP * StyleGuide.TEXT_SCALE * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);

        // Linear and endless, so the icon turns at a constant speed with no pause at each turn.
        mRotation = ValueAnimator.ofFloat(0, 360);
        mRotation.setDuration(ROTATION_DURATION_MS);
        mRotation.setRepeatCount(ValueAnimator.INFINITE);
        mRotation.setInterpolator(new LinearInterpolator());
        mRotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotationDeg = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        // Drives mContentAlpha for both the icon and the text.
        mFade = ValueAnimator.ofFloat(0, 1);
        mFade.setDuration(FADE_DURATION_MS);
        mFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mContentAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == State.NotRegistered && mSubscribeCallback != null)
                    mSubscribeCallback.onSubscribe();
            }
        });
        // setOnClickListener makes the view clickable; this turns it off again until the state is
        // NotRegistered.
        setClickable(false);
    }

    public void setSubscribeCallback(SubscribeCallback callback) {
        mSubscribeCallback = callback;
    }

    public void setState(State state) {
        setState(state, false);
    }

    /**
     * Switches to state; with animate the new content fades in. Setting the current state again
     * does nothing.
     */
    public void setState(State state, boolean animate) {
        // Null is handled as None.
        if (state == null) state = State.None;
        // Returns before anything changes, so repeated calls do not restart the fade.
        if (state == mState) return;
        mState = state;

        switch (state) {
            case NotRegistered:
                mIcon = IconFactory.getIconDrawable("main/cloud_backup", StyleGuide.COLOR.PRIMARY);
                mText = StringsLocalizer.Localize("Back up");
                mTextPaint.setColor(StyleGuide.COLOR.PRIMARY);
                break;
            case InProgress:
                mIcon = IconFactory.getIconDrawable("main/sync", StyleGuide.COLOR.PRIMARY);
                mText = StringsLocalizer.Localize("Syncing");
                mTextPaint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
                break;
            case Finished:
                mIcon = IconFactory.getIconDrawable("main/done", StyleGuide.COLOR.TEXT_SECONDARY);
                mText = StringsLocalizer.Localize("Backed up");
                mTextPaint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
                break;
            case None:
            default:
                mIcon = null;
                mText = null;
                break;
        }

        // Only the offer to subscribe reacts to taps; otherwise taps reach the card below.
        setClickable(state == State.NotRegistered);
        // Runs after mState changes, so the spin starts or stops with the new state.
        updateRotation();

        // A fade still running from an earlier change must not overwrite the alpha set below.
        mFade.cancel();
        // A detached view or None shows at full alpha at once; there is nothing to fade in.
        if (animate && state != State.None && isAttachedToWindow()) {
            mContentAlpha = 0;
            mFade.start();
        } else {
            mContentAlpha = 1;
        }

        // The size depends on the text, so it is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Measures the indicator at exactly the size of its content plus padding, whatever room the
     * parent has.
     */
    public void measureToFit() {
        // UNSPECIFIED specs make resolveSize return the content size unchanged.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private int textWidth() {
        // Rounded up so the last fraction of a pixel of text is not cut off.
        return mText != null ? (int) Math.ceil(mTextPaint.measureText(mText)) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();

        if (mState != State.None) {
            int textWidth = textWidth();
            Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
            // Example: an 18 dp icon at density 3 is 54 px; with a 12 px gap and 100 px of text
            // the width is 166 px plus padding.
            width += mIconSize + (textWidth > 0 ? mGap + textWidth : 0);
            // The taller of the icon and one line of text.
            height += Math.max(mIconSize, fm.descent - fm.ascent);
        }

        // Under an AT_MOST or EXACTLY spec from the parent, the size may be smaller than the
        // content.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mState == State.None) return;

        // Content alpha 0..1 scaled to 0..255.
        int alpha = Math.round(255 * mContentAlpha);
        int contentTop = getPaddingTop();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int centerY = contentTop + contentHeight / 2;
        boolean rtl = StyleGuide.isRTLLanguage();

        int textWidth = textWidth();
        int contentWidth = mIconSize + (textWidth > 0 ? mGap + textWidth : 0);
        // The content hugs the right edge, where the parents put the indicator.
        int left = getWidth() - getPaddingRight() - contentWidth;

        // The icon is on the side away from the text's reading start: after the text in RTL.
        int iconLeft = rtl ? left + contentWidth - mIconSize : left;
        // In RTL the text starts at the left of the content, followed by the icon.
        int textLeft = rtl ? left : left + mIconSize + mGap;

        if (mIcon != null) {
            mIcon.setBounds(iconLeft, centerY - mIconSize / 2, iconLeft + mIconSize, centerY - mIconSize / 2 + mIconSize);
            mIcon.setAlpha(alpha);
            // Save and restore so the rotation turns only the icon, not the text.
            int save = canvas.save();
            if (mState == State.InProgress)
                canvas.rotate(mRotationDeg, iconLeft + mIconSize / 2.0f, centerY);
            mIcon.draw(canvas);
            canvas.restoreToCount(save);
        }

        if (textWidth > 0) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Centres the text line: with ascent -30 and descent 8 the baseline is centerY + 11.
            float baseline = centerY - (fm.ascent + fm.descent) / 2;
            // The colour's own alpha is restored after drawing, so the next fade starts from it.
            int textAlpha = mTextPaint.getAlpha();
            mTextPaint.setAlpha(alpha);
            canvas.drawText(mText, textLeft, baseline, mTextPaint);
            mTextPaint.setAlpha(textAlpha);
        }
    }

    private void updateRotation() {
        // Spins only while syncing and actually on screen.
        boolean spin = mState == State.InProgress && isAttachedToWindow() && isShown();
        if (spin && !mRotation.isStarted()) {
            mRotation.start();
        } else if (!spin && mRotation.isStarted()) {
            mRotation.cancel();
            // Reset so a stopped icon is drawn upright.
            mRotationDeg = 0;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The endless rotation must not keep a detached view (and its screen) alive.
        mRotation.cancel();
        mFade.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Called from View's constructor too, before the animators exist.
        if (mRotation != null) updateRotation();
    }
}
