/*
 * Draws the album header: a title with an optional trailing icon, a description and, unless the
 * app is read-only, a sync indicator at the right. onMeasure sizes the text beside the sync
 * indicator and records the full height as mMaxHeight. onLayout places the children inside
 * whatever height the parent gives, and hides any child whose top falls outside that height. When
 * the height collapses to zero, clipping is turned off and a shadow strip is drawn just below the
 * header. Taps on the text go to the ActionCallbacks, which must be set first.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

public class HeaderView extends BaseLayout {

    private final Label mFullTitleLabel;
    private final SyncIndicator mSyncView;
    private final TextView mDescriptionLabel;
    private final View mShadowView;
    /**
     * Full expanded height, computed on each onMeasure pass and read by getMaxHeight; 0 until the
     * first measure.
     */
    private int mMaxHeight;
    /**
     * The padding constants are in dp and converted to pixels with UIUtils.dpToPxi at each use.
     */
    private static final float SYNC_PAD_DP = 14.f;
    private static final float TEXT_PAD_DP = 2.0f;
    private static final float VERTICAL_PAD = 11.2f;



    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setClipToPadding(true);
        setClipToOutline(true);
        setClipChildren(true);
        setWillNotDraw(true);

        mFullTitleLabel = new Label(context);
        mFullTitleLabel.setStyle(StyleGuide.Style.H5);
        mFullTitleLabel.setColor(StyleGuide.COLOR.TITLE);
        addView(mFullTitleLabel);

        mDescriptionLabel = new TextView(context);
        addView(mDescriptionLabel);

        // In read-only mode the text gets no click listeners and no sync indicator is created, so
        // mSyncView stays null and every later use checks for that.
        if (!Application.get().isReadOnly()) {
            mFullTitleLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionCallbacks.onEditDetails();
                }
            });

            mDescriptionLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionCallbacks.onEditDetails();
                }
            });

            mSyncView = new SyncIndicator(context);

            mSyncView.setSubscribeCallback(new SyncIndicator.SubscribeCallback() {
                @Override
                public void onSubscribe() {
                    ((BaseMainActivity) getContext()).gotoAccountController(
                            "CLOUD_ICON",
                            true);
                }
            });

            addView(mSyncView);
        } else {
            mSyncView = null;
        }

        // The shadow is added here, but onLayout removes it while the header is expanded and adds
        // it back once the header collapses.
        mShadowView = UIUtils.createShadowView(context, GradientDrawable.Orientation.TOP_BOTTOM);
        addView(mShadowView);
    }

    public interface ActionCallbacks {
        void onToolbarBack();
        void onSave();
        void onPhotoReorder();
        void onSelectPhotos(boolean isSelect);
        void onSharePhotos();
        void onTakePhoto();
        void selectAllPhotos();
        void onEditDetails();
    }

    /**
     * Used from the text click listeners, so it must be set before the user can tap them.
     */
    private ActionCallbacks mActionCallbacks;

    public void setActionCallbacks(ActionCallbacks actionCallbacks) {
        mActionCallbacks = actionCallbacks;
    }
    

    public int getMinHeight() {
        return 0;
    }

    /**
     * Returns 0 when the header is GONE, otherwise the height recorded by the last measure pass.
     */
    public int getMaxHeight() {
        if (getVisibility() == GONE)
            return 0;

        return mMaxHeight;
    }

    /**
     * The title icon is chosen as follows: a progress report outside read-only mode gets the
     * record icon; otherwise an album gets the edit icon, and anything else gets none.
     */
    public void setText(String title, Spannable description, boolean isAlbum, boolean isProgressReport) {

        IconFactory.IconDrawable editDrawable = null;
        if (isAlbum) {
            editDrawable = IconFactory.getIconDrawable("action/edit_album", StyleGuide.COLOR.TITLE);
        }
        IconFactory.IconDrawable progressDrawable = null;
        if (isProgressReport && !Application.get().isReadOnly()) {
            progressDrawable = IconFactory.getIconDrawable("action/record_indication_album", StyleGuide.COLOR.TITLE);
        } else {
            progressDrawable = editDrawable;
        }

        UIUtils.addDrawableToText(mFullTitleLabel, title, progressDrawable);
        mDescriptionLabel.setText(description);

        // Text changes alter the measured heights, so a new measure and layout is requested.
        requestLayout();
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Context context = getContext();
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // The shadow is measured as a 3dp strip across the full width.
        if (mShadowView != null) {
            mShadowView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UIUtils.dpToPxi(3, context), MeasureSpec.EXACTLY));
        }

        // The sync indicator takes its own width plus a pad on each side; it is 0 when there is no
        // indicator.
        int syncViewSpace = 0;
        if (mSyncView != null) {
            mSyncView.measureToFit();
            final int syncPad = UIUtils.dpToPxi(SYNC_PAD_DP, context);
            syncViewSpace = syncPad * 2 + mSyncView.getMeasuredWidth();
        }

        // The text gets the width minus the left pad and the sync space. For example, a 360px
        // header with a 40px pad and a 60px indicator leaves 360 - 40 - (80 + 60) = 180px.
        int textWidthSpec = MeasureSpec.makeMeasureSpec(width - UIUtils.dpToPxi(SYNC_PAD_DP, getContext()) -
                syncViewSpace, MeasureSpec.AT_MOST);

        mFullTitleLabel.measure(
                textWidthSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mDescriptionLabel.measure(
                textWidthSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // mMaxHeight is the title height plus the description height, plus the gap between them
        // and the top and bottom pads.
        mMaxHeight = mFullTitleLabel.getMeasuredHeight() + mDescriptionLabel.getMeasuredHeight() + UIUtils.dpToPxi(TEXT_PAD_DP,
                getContext()) + UIUtils.dpToPxi(VERTICAL_PAD * 2, getContext());

        // AT_MOST lets the parent shrink the header below its full height, which the collapse
        // handling in onLayout depends on.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        final int height = b - t;
        final Context context = getContext();
        final int syncPad = UIUtils.dpToPxi(SYNC_PAD_DP, context);
        final int verticalPad = UIUtils.dpToPxi(VERTICAL_PAD, context);
        final int top = verticalPad;

        // A height equal to getMinHeight (0) is the collapsed state: clipping is off so the
        // shadow, placed just below the bottom edge, stays visible.
        if (height == getMinHeight()) {
            if (mShadowView != null) {
                setClipToOutline(false);
                setClipToPadding(false);
                setClipChildren(false);

                // The shadow may have been removed during an earlier expanded layout, so it is
                // re-added before use.
                if (mShadowView.getParent() == null) {
                    addView(mShadowView);
                }

                mShadowView.layout(0, height, width, height + mShadowView.getMeasuredHeight());
            }
        } else {
            setClipToPadding(true);
            setClipChildren(true);
            setClipToOutline(true);

            // While expanded, the shadow is detached.
            removeView(mShadowView);
        }

        int l1 = syncPad;
        // The bottom is clamped to the current height so a partly collapsed header cuts the label
        // off instead of running past the bottom edge.
        mFullTitleLabel.layout(
                l1,
                top,
                l1 + mFullTitleLabel.getMeasuredWidth(),
                Math.min(top + mFullTitleLabel.getMeasuredHeight(), height));

        // The description starts below the title, separated by the text pad.
        int y1 = top + mFullTitleLabel.getMeasuredHeight() + UIUtils.dpToPxi(TEXT_PAD_DP, context);
        mDescriptionLabel.layout(
                mFullTitleLabel.getLeft(),
                y1,
                mFullTitleLabel.getLeft() + mDescriptionLabel.getMeasuredWidth(),
                Math.min(y1 + mDescriptionLabel.getMeasuredHeight(), height));

        // A view whose top is at or below the visible height becomes GONE; shouldShowShortTitle
        // relies on this for the title.
        updateVisibilityForView(mFullTitleLabel, height);
        updateVisibilityForView(mDescriptionLabel, height);

        if (mSyncView != null) {
            final int r1 = width - syncPad;
            // The sync indicator's bottom lines up with the bottom of the description, inset from
            // the right edge by the sync pad.
            mSyncView.layout(
                    r1 - mSyncView.getMeasuredWidth(),
                    mDescriptionLabel.getMeasuredHeight() + y1 - mSyncView.getMeasuredHeight(),
                    r1,
                    mDescriptionLabel.getMeasuredHeight() + y1);

            updateVisibilityForView(mSyncView, height);
        }

        // For right-to-left languages both labels are laid out again, right-aligned within the
        // width left over after the sync space. These bounds are not clamped to the height.
        if (StyleGuide.isRTLLanguage()) {

            if (mSyncView != null) {
                width -= syncPad * 2 + mSyncView.getMeasuredWidth();
            }

            mFullTitleLabel.layout(
                    width - mFullTitleLabel.getMeasuredWidth(),
                    top,
                    width,
                    mFullTitleLabel.getMeasuredHeight() + top);

            mDescriptionLabel.layout(
                    width - mDescriptionLabel.getMeasuredWidth(),
                    y1,
                    width,
                    mDescriptionLabel.getMeasuredHeight() + y1);
        }
    }

    /**
     * True once the header has collapsed far enough that the title is hidden by
     * updateVisibilityForView.
     */
    public boolean shouldShowShortTitle() {
        return mFullTitleLabel.getVisibility() == GONE;
    }

    /**
     * Only the view's top is compared, so a view that is partly visible stays VISIBLE.
     */
    private void updateVisibilityForView(View view, int maxY) {
        view.setVisibility(view.getTop() < maxY ? VISIBLE : GONE);
    }

    /**
     * Does nothing in read-only mode, since there is no indicator.
     */
    public void setSyncState(SyncIndicator.State state, boolean needAnimation) {
        if (mSyncView != null) {
            mSyncView.setState(state, needAnimation);
        }
    }
}
