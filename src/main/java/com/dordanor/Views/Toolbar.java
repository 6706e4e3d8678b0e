/*
 * Lays out a toolbar's child views in three rows: left, right and centre. A child can be in only
 * one row, and each setter replaces its whole row. onMeasure fixes the bar's own size first. It
 * then measures the left row, gives the right row what is left, and gives the centre row the space
 * that stays clear of the wider side on both edges. onLayout then places the rows. Every child is
 * centred vertically between contentTop() and the bottom padding, then moved by its
 * OffsetLayoutParams offsets.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The bar at the top of a screen: a row of views at the left, a row at the right and a row
 * centred between them (often just a title). It can reach up under the status bar, in which case
 * its views sit below it.
 */
public class Toolbar extends ViewGroup {
    /**
     * Heights in dp; heightForOrientation converts them to pixels.
     */
    private static final float HEIGHT_PORTRAIT_DP = 56;
    private static final float HEIGHT_LANDSCAPE_DP = 48;

    /**
     * List order is the left-to-right drawing order inside each row; setViews keeps each view in
     * at most one of the three lists.
     */
    private final List<View> mLeftViews = new ArrayList<>();
    private final List<View> mCenterViews = new ArrayList<>();
    private final List<View> mRightViews = new ArrayList<>();

    /**
     * Adds the status bar height both to the default height and to contentTop(), so the views sit
     * below the status bar.
     */
    private boolean mIncludeStatusBar = false;
    /**
     * Created on the first setTitle and reused afterwards, so repeated titles swap text on the
     * same child.
     */
    private Label mTitleLabel;

    /**
     * Layout params that move a view by (offsetX, offsetY) pixels from where the toolbar puts it.
     */
    public static class OffsetLayoutParams extends ViewGroup.LayoutParams {
        /**
         * Applied in layoutChild after centring; they do not change measurement.
         */
        public int offsetX;
        public int offsetY;

        public OffsetLayoutParams(int width, int height, int offsetX, int offsetY) {
            super(width, height);
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * Copies only width and height from the source, so offsets start at 0.
         */
        OffsetLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public Toolbar(Context context) {
        super(context);
        init();
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The default is no shadow: a null outline provider gives an elevated view nothing to cast.
     */
    private void init() {
        setShouldDisplayElevationShadow(false);
    }

    /**
     * Height of a toolbar in the given orientation ({@link Configuration#ORIENTATION_UNDEFINED}
     * for the current one), with the status bar added when asked.
     */
    public static int heightForOrientation(int orientation, boolean includeStatusBar, Context context) {
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            orientation = context.getResources().getConfiguration().orientation;
        }
        // Example: portrait at density 2 gives 56 dp → 112 px, plus the status bar height when
        // includeStatusBar is set.
        float dp = orientation == Configuration.ORIENTATION_LANDSCAPE ? HEIGHT_LANDSCAPE_DP : HEIGHT_PORTRAIT_DP;
        int height = UIUtils.dpToPxi(dp, context);
        if (includeStatusBar) height += UIUtils.getStatusBarHeight();
        return height;
    }

    /**
     * The height this toolbar takes when its layout does not fix one.
     */
    public int getDefaultHeight() {
        // Excludes padding; onMeasure adds the top and bottom padding to this.
        return heightForOrientation(Configuration.ORIENTATION_UNDEFINED, mIncludeStatusBar, getContext());
    }

    /**
     * Gives the toolbar the standard side padding.
     */
    public void setDefaultPadding() {
        int padding = StyleGuide.SIZEI.PADDING_EDGE;
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    /**
     * Whether the toolbar reaches up under the status bar (its views then start below it).
     */
    public void setIncludeStatusBar(boolean includeStatusBar) {
        // An unchanged value returns early and skips a relayout.
        if (mIncludeStatusBar == includeStatusBar) return;
        mIncludeStatusBar = includeStatusBar;
        requestLayout();
    }

    /**
     * Whether a raised toolbar (elevation above 0) casts a shadow.
     */
    public void setShouldDisplayElevationShadow(boolean display) {
        setOutlineProvider(display ? ViewOutlineProvider.BOUNDS : null);
    }

    ////////////////////////////// Content //////////////////////////////

    public void setLeftView(View view) {
        // A null view empties the left row.
        setViews(mLeftViews, view == null ? Collections.<View>emptyList() : Collections.singletonList(view));
    }

    public void setLeftViews(List<View> views) {
        setViews(mLeftViews, views);
    }

    public Collection<View> getLeftViews() {
        // A read-only wrapper over the live list, so later changes to the row show through it.
        return Collections.unmodifiableList(mLeftViews);
    }

    public void setRightView(View view) {
        setViews(mRightViews, view == null ? Collections.<View>emptyList() : Collections.singletonList(view));
    }

    public void setRightViews(View... views) {
        setViews(mRightViews, Arrays.asList(views));
    }

    /**
     * Puts the view in the middle; null leaves the middle empty.
     */
    public void setCenterView(View view) {
        setViews(mCenterViews, view == null ? Collections.<View>emptyList() : Collections.singletonList(view));
    }

    public void setCenterViews(View... views) {
        setViews(mCenterViews, Arrays.asList(views));
    }

    /**
     * Shows {@code title} in the middle, in the given colour.
     */
    public void setTitle(String title, int color) {
        // The label style and ellipsizing are set once, at creation; later calls only change
        // colour and text.
        if (mTitleLabel == null) {
            mTitleLabel = new Label(getContext());
            mTitleLabel.setStyle(StyleGuide.Style.ITEM);
            mTitleLabel.setSingleLine(true);
            mTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
        }
        mTitleLabel.setColor(color);
        mTitleLabel.setText(title);
        setCenterView(mTitleLabel);
    }

    private void setViews(List<View> slot, List<View> views) {
        // Old views are removed only while this toolbar is still their parent; one may already
        // have been moved elsewhere.
        for (View old : slot) {
            if (old.getParent() == this) removeView(old);
        }
        slot.clear();

        for (View view : views) {
            // Null entries are skipped, so a row can end up shorter than the list given.
            if (view == null) continue;
            // A view must be detached from its current parent before addView, or the framework
            // throws. If the parent is this toolbar, this also takes it out of the view tree
            // before it is re-added.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            // A view moved from another slot leaves that slot.
            mLeftViews.remove(view);
            mCenterViews.remove(view);
            mRightViews.remove(view);
            slot.add(view);
            addView(view);
        }
        requestLayout();
    }

    ////////////////////////////// Layout //////////////////////////////

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepts any non-null params, so children with plain LayoutParams are kept; only
        // OffsetLayoutParams add offsets.
        return p != null;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new OffsetLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new OffsetLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // XML attributes are read as plain width and height, then wrapped with zero offsets.
        return new OffsetLayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
    }

    private int contentTop() {
        return getPaddingTop() + (mIncludeStatusBar ? UIUtils.getStatusBarHeight() : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec size in every mode, so the bar always takes all the width offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Example: a default of 112 px with 8 px padding on top and bottom gives 128 px, cut
            // down to the limit under AT_MOST.
            height = getDefaultHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);

        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - contentTop() - getPaddingBottom());

        // The left row is measured first and may take the full content width; the right row only
        // gets what remains.
        int leftWidth = measureRow(mLeftViews, contentWidth, contentHeight);
        int rightWidth = measureRow(mRightViews, Math.max(0, contentWidth - leftWidth), contentHeight);
        // The middle row stays centred, so it gets the room left between the wider side and
        // its mirror.
        int centerRoom = Math.max(0, contentWidth - 2 * Math.max(leftWidth, rightWidth));
        // Example: a content width of 300, left row 40 and right row 80 gives the centre 300 − 2 ×
        // 80 = 140.
        measureRow(mCenterViews, centerRoom, contentHeight);
    }

    private int measureRow(List<View> views, int availableWidth, int contentHeight) {
        int used = 0;
        for (View child : views) {
            if (child.getVisibility() == GONE) continue;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Room shrinks as earlier views use width, so late views can get 0.
            int room = Math.max(0, availableWidth - used);

            int widthSpec;
            // Exact sizes are passed through even when they exceed the room left.
            if (lp.width >= 0) widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            else if (lp.width == LayoutParams.MATCH_PARENT) widthSpec = MeasureSpec.makeMeasureSpec(room, MeasureSpec.EXACTLY);
            else widthSpec = MeasureSpec.makeMeasureSpec(room, MeasureSpec.AT_MOST);

            int heightSpec;
            if (lp.height >= 0) heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            else if (lp.height == LayoutParams.MATCH_PARENT) heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
            else heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);

            child.measure(widthSpec, heightSpec);
            // The total can exceed availableWidth when fixed widths are larger than the room.
            used += child.getMeasuredWidth();
        }
        return used;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = contentTop();
        int bottom = getHeight() - getPaddingBottom();

        int x = getPaddingLeft();
        for (View child : mLeftViews) {
            if (child.getVisibility() == GONE) continue;
            layoutChild(child, x, top, bottom);
            x += child.getMeasuredWidth();
        }

        // The right row ends at the right padding edge and is laid out left to right from its
        // computed start.
        x = getWidth() - getPaddingRight() - rowWidth(mRightViews);
        for (View child : mRightViews) {
            if (child.getVisibility() == GONE) continue;
            layoutChild(child, x, top, bottom);
            x += child.getMeasuredWidth();
        }

        int contentLeft = getPaddingLeft();
        int contentRight = getWidth() - getPaddingRight();
        // Centred on the whole content width, not on the gap between the side rows; the centerRoom
        // limit keeps a well-behaved row clear of both sides. Example: width 360, padding 16 on
        // each side, row 100 gives x = 16 + (328 − 100) / 2 = 130.
        x = contentLeft + (contentRight - contentLeft - rowWidth(mCenterViews)) / 2;
        for (View child : mCenterViews) {
            if (child.getVisibility() == GONE) continue;
            layoutChild(child, x, top, bottom);
            x += child.getMeasuredWidth();
        }
    }

    /**
     * Skips GONE children exactly as the layout loops do, so the computed starting points match
     * what is placed.
     */
    private static int rowWidth(List<View> views) {
        int width = 0;
        for (View child : views) {
            if (child.getVisibility() != GONE) width += child.getMeasuredWidth();
        }
        return width;
    }

    /**
     * Places the child at x, centred between top and bottom, moved by its offsets.
     */
    private static void layoutChild(View child, int x, int top, int bottom) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        // Example: top 24, bottom 136 and h 40 give y = 24 + 36 = 60. A child taller than the band
        // starts above top.
        int y = top + (bottom - top - h) / 2;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Offsets apply after centring, so they move the child away from its computed slot without
        // affecting its neighbours.
        if (lp instanceof OffsetLayoutParams) {
            x += ((OffsetLayoutParams) lp).offsetX;
            y += ((OffsetLayoutParams) lp).offsetY;
        }
        child.layout(x, y, x + w, y + h);
    }
}
