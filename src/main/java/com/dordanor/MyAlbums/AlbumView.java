/*
 * Lays out an album card by hand: a cover image of fixed height across the content width, with
 * title and description labels below it and a sync indicator at the right edge beside them.
 * onMeasure derives the card height from the image, text and indicator sizes, and onLayout places
 * them, mirroring the text block for RTL languages. setTexts fills the labels and fades them in
 * through a "textAlpha" animator that drives setTextAlpha. recycle resets the card to an empty
 * state so it can be reused; the constructor calls it to set the starting state.
 */
package com.dordanor.MyAlbums;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dordanor.Content.Album;
import com.dordanor.MainActivity;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

/**
 * Card showing an album's cover image at a fixed height, with its title,
 * description and sync indicator below.
 */

public class AlbumView extends BaseLayout
{
    /**
     * These values are in dp and are converted to pixels at each use.
     */
    private final static float IMAGE_HEIGHT_DP = 155;
    private final static float PADDING = 14;
    private final static float PADDING_SMALL = 10.5f;
    private final static float TEXT_PAD_DP = 2;
    private final static float SYNC_PAD_DP = 7;

    private final DrawableView mDrawableView;
    private final LinearLayout mTextsLayout;
    private final Label mTitleLabel;
    private final Label mDescriptionLabel;
    private final SyncIndicator mSyncIndicator;
    /**
     * ObjectAnimator resolves the "textAlpha" property to setTextAlpha, so renaming that method
     * breaks the fade.
     */
    private final ObjectAnimator mTextAnimator = ObjectAnimator.ofFloat(this, "textAlpha", 0, 1);

    public AlbumView(Context context)
    {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        setBackgroundColor(Color.WHITE);
        setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD, context));
        setTouchIndicator(7);
        setClipToPadding(false);

        int padding = UIUtils.dpToPxi(PADDING, context);
        setPadding(padding, padding, padding, padding);

        mDrawableView = new DrawableView(context);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
        mDrawableView.getAnimator().setInterpolator(new DecelerateInterpolator());
        addView(mDrawableView);
        // setBitmap passes the bitmap itself as the key, so this handler recycles it once the
        // DrawableView clears that drawable. After that point a bitmap handed to setBitmap must
        // not be drawn elsewhere.
        mDrawableView.setCleanupHandler(new DrawableView.CleanupHandler() {
            @Override
            public void onDrawableCleared(Drawable d, Object key) {
                Bitmap b = (Bitmap) key;
                b.recycle();
            }
        });

        mTextsLayout = new LinearLayout(context);
        mTextsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mTextsLayout);

        // One params object is shared by both labels: full width, height wrapping the text.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int textPad = UIUtils.dpToPxi(TEXT_PAD_DP, context);

        mTitleLabel = new Label(context);
        mTitleLabel.setSingleLine(true);
        mTitleLabel.setStyle(StyleGuide.Style.H3);
        mTitleLabel.setLayoutParams(llParams);
        mTitleLabel.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);
        mTextsLayout.addView(mTitleLabel);

        mDescriptionLabel = new Label(context);
        mDescriptionLabel.setSingleLine(true);
        mDescriptionLabel.setColor(StyleGuide.COLOR.TEXT_BODY);
        mDescriptionLabel.setLayoutParams(llParams);
        mDescriptionLabel.setGravity(!StyleGuide.isRTLLanguage() ? Gravity.LEFT : Gravity.RIGHT);
        mDescriptionLabel.setPadding(0, textPad, 0, 0);
        mTextsLayout.addView(mDescriptionLabel);

        mSyncIndicator = new SyncIndicator(context);
        mSyncIndicator.setPadding(padding, 0, 0, UIUtils.dpToPxi(SYNC_PAD_DP, context));
        mSyncIndicator.setSubscribeCallback(new SyncIndicator.SubscribeCallback() {
            @Override
            public void onSubscribe() {
                ((MainActivity) getContext()).gotoAccountController("CLOUD_ICON", true);
            }
        });
        addView(mSyncIndicator);

        // Starts with hidden text, no image, no sync state and empty labels.
        recycle();
    }

    @Override
    public void setBackground(Drawable d)
    {
        super.setBackground(d);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height is the vertical padding, plus the image, plus the taller of the texts and the
        // indicator, plus a small gap. Example at density 2: 56 + 310 + max(60, 40) + 21 = 447 px.
        Context context = getContext();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getPaddingTop() + getPaddingBottom();
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int imageHeight = UIUtils.dpToPxi(IMAGE_HEIGHT_DP, context);

        // The indicator is measured first because the text block may only use the content width
        // left over beside it.
        mSyncIndicator.measureToFit();
        mTextsLayout.measure(
                MeasureSpec.makeMeasureSpec(contentWidth - mSyncIndicator.getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int smallPadding = UIUtils.dpToPxi(PADDING_SMALL, context);
        height += imageHeight + Math.max(mTextsLayout.getMeasuredHeight(), mSyncIndicator.getMeasuredHeight()) + smallPadding;
        setMeasuredDimension(width, height);
        mDrawableView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // r1 and b1 are padding amounts, not edge coordinates.
        int l1 = getPaddingLeft();
        int t1 = getPaddingTop();
        int r1 = getPaddingRight();
        int b1 = getPaddingBottom();

        int width = getWidth();
        int height = getHeight();

        Context context = getContext();
        mDrawableView.layout(l1, t1, width - r1, t1 + mDrawableView.getMeasuredHeight());

        int smallPadding = UIUtils.dpToPxi(PADDING_SMALL, context);
        int dx = l1;
        int dy = mDrawableView.getBottom() + smallPadding;
        // Includes an extra small gap and is used only to centre the sync indicator vertically
        // against the text block.
        int textHeight = mTextsLayout.getMeasuredHeight() + UIUtils.dpToPxi(PADDING_SMALL, context);
        mTextsLayout.layout(dx, dy, dx + mTextsLayout.getMeasuredWidth(), dy + mTextsLayout.getMeasuredHeight());
        // In RTL the text block is laid out again to end just left of the sync indicator, which
        // stays at the right edge in both directions.
        if (StyleGuide.isRTLLanguage()) {
            dx = getWidth() - r1 - mSyncIndicator.getMeasuredWidth();
            mTextsLayout.layout(dx - mTextsLayout.getMeasuredWidth(), dy, dx, dy + mTextsLayout.getMeasuredHeight());
        }
        mSyncIndicator.layout(width - r1 - mSyncIndicator.getMeasuredWidth(),
                dy + (textHeight - mSyncIndicator.getMeasuredHeight()) / 2,
                width - r1, dy + (textHeight + mSyncIndicator.getMeasuredHeight()) / 2);
    }

    public void setTexts(NSDictionary album, int flags)
    {
        // A recording icon is attached to the title only when the album has audio.
        Drawable iconDrawable = Album.hasAudio(album) ? IconFactory.getIconDrawable("action/record_indication_album", StyleGuide.COLOR.TITLE) : null;
        UIUtils.addDrawableToText(mTitleLabel, Album.getTitle(album), iconDrawable);
        mDescriptionLabel.setText(Formatter.formatMetadataForAlbum(album, flags, true, false));

        mTitleLabel.requestLayout();
        mDescriptionLabel.requestLayout();
        requestLayout();

        // The fade starts from the current alpha, so text that is already visible does not flash
        // back to transparent.
        mTextAnimator.setFloatValues(mTitleLabel.getAlpha(), 1);
        mTextAnimator.start();
    }

    public void setBitmap(Bitmap bitmap, boolean animate)
    {
        if (bitmap == null) {
            mDrawableView.setBitmap(null, animate, null);
        } else {
            mDrawableView.setBitmap(bitmap, animate, bitmap);
        }
    }

    public void recycle()
    {
        // Cancelling first stops a running fade from overwriting the zero alpha. The setTexts call
        // below then starts a new fade of the empty labels.
        mTextAnimator.cancel();
        setTextAlpha(0);
        mDrawableView.clear();
        mSyncIndicator.setState(SyncIndicator.State.None);
        setTexts(new NSDictionary(), 0);
    }

    public void setTextAlpha(float alpha)
    {
        // The sync indicator fades together with both labels.
        mTitleLabel.setAlpha(alpha);
        mDescriptionLabel.setAlpha(alpha);
        mSyncIndicator.setAlpha(alpha);
    }

    public Bitmap getBitmap()
    {
        return mDrawableView.getBitmap();
    }

    public SyncIndicator getSyncIndicator()
    {
        return mSyncIndicator;
    }

    public void setTitleColor(int color)
    {
        mTitleLabel.setColor(color);
    }
}
