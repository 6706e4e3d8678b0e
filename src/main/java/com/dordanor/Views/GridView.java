package com.dordanor.Views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Utilities.BitmapRef;

/**
 * A vertically scrolling grid of square cells. The cells ({@link ItemView}s) come from a
 * {@link GridView.Adapter} and are reused as they scroll out of sight; a space of the adapter's
 * header height stays free above the first row.
 */
public class GridView extends RecyclerView {
    private static final float SPACING_DP = 4;
    private static final float MIN_CELL_DP = 110;
    private static final int MIN_COLUMNS = 3;

    /**
     * Where {@link #scrollToPosition(int, ScrollPosition, boolean)} puts the cell.
     */
    public enum ScrollPosition {
        Top,
        Bottom
    }

    /**
     * Gives the grid its cells.
     */
    public abstract static class Adapter {
        public Adapter() {}

        public abstract int getItemCount(GridView gridView);

        /**
         * The cell for {@code position}. {@code recycledItemView} is a cell of the same type that
         * left the screen (or null); return it filled in, or a new cell.
         */
        public abstract ItemView getItemView(GridView gridView, int position, ItemView recycledItemView, ViewGroup parent);

        /** Cells are only reused for positions of the same type; one type unless overridden. */
        public int getItemViewType(GridView gridView, int position) {
            return 0;
        }

        /** Free space above the first row, in pixels; none unless overridden. */
        public int getHeaderHeight(GridView gridView) {
            return 0;
        }
    }

    /**
     * A cell. It fills its square; its children fill it unless a subclass lays them out.
     */
    public static class ItemView extends ViewGroup {
        GridView mGridView;
        int mPosition = NO_POSITION;

        public ItemView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(childWidth, childHeight);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).layout(0, 0, r - l, b - t);
            }
        }

        /** Called when the cell scrolled away, before it is offered for reuse. */
        void onRecycled() {
        }
    }

    /**
     * A cell showing a photo thumbnail, cropped to fill it.
     */
    public static class ThumbView extends ItemView {
        private final DrawableView mDrawableView;

        public ThumbView(Context context) {
            super(context);
            mDrawableView = new DrawableView(context);
            mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
            // The thumbnail holds a reference of its own, given back when it leaves the cell.
            mDrawableView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable drawable, Object key) {
                    if (key instanceof BitmapRef) {
                        try {
                            ((BitmapRef) key).decrement();
                        } catch (RuntimeException ignored) {
                            // Already released by its last owner.
                        }
                    }
                }
            });
            addView(mDrawableView);
        }

        /**
         * The grid this cell is shown in, or null before it was placed in one.
         */
        public GridView getGridView() {
            return mGridView;
        }

        public DrawableView getDrawableView() {
            return mDrawableView;
        }

        public void setBitmapRef(BitmapRef bitmapRef, boolean animate) {
            mDrawableView.setBitmapRef(bitmapRef, animate);
        }

        @Override
        void onRecycled() {
            mDrawableView.clear();
        }
    }

    /**
     * Holds the square frame each cell sits in; the frame keeps the spacing around the cell.
     */
    private static final class CellHolder extends ViewHolder {
        final CellFrame frame;
        ItemView item;

        CellHolder(CellFrame frame) {
            super(frame);
            this.frame = frame;
        }
    }

    private static final class CellFrame extends ViewGroup {
        private final int mInset;

        CellFrame(Context context, int inset) {
            super(context);
            mInset = inset;
            setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int cell = Math.max(0, width - 2 * mInset);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, width);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(mInset, mInset, mInset + child.getMeasuredWidth(), mInset + child.getMeasuredHeight());
            }
        }
    }

    private Adapter mAdapter;
    private final GridLayoutManager mLayoutManager;
    private final int mInset;
    private int mHeaderHeight = 0;

    private final RecyclerView.Adapter<CellHolder> mBridge = new RecyclerView.Adapter<CellHolder>() {
        @Override
        public int getItemCount() {
            // With no adapter there are no items, so the other bridge methods are not called with
            // a null adapter.
            return mAdapter != null ? mAdapter.getItemCount(GridView.this) : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(GridView.this, position);
        }

        @NonNull
        @Override
        public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every view type gets the same empty frame; the cell is put into it on bind.
            return new CellHolder(new CellFrame(parent.getContext(), mInset));
        }

        @Override
        public void onBindViewHolder(@NonNull CellHolder holder, int position) {
            // Holders are reused per view type, so the cell handed back is of the same type as the
            // position.
            ItemView item = mAdapter.getItemView(GridView.this, position, holder.item, holder.frame);
            if (item != holder.item) {
                holder.frame.removeAllViews();
                if (item != null) {
                    // A view can have only one parent, and a cell returned from another frame
                    // would make addView throw.
                    if (item.getParent() instanceof ViewGroup) ((ViewGroup) item.getParent()).removeView(item);
                    holder.frame.addView(item);
                }
                holder.item = item;
            }
            if (item != null) {
                // The grid and position are stored for getItemViewAtPosition and
                // getPositionForView.
                item.mGridView = GridView.this;
                item.mPosition = position;
            }
        }

        @Override
        public void onViewRecycled(@NonNull CellHolder holder) {
            if (holder.item != null) {
                // A recycled cell reports no position until it is bound again.
                holder.item.mPosition = NO_POSITION;
                holder.item.onRecycled();
            }
        }
    };

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int spacing = UIUtils.dpToPxi(SPACING_DP, context);
        // Each frame is inset by half the spacing on every side, and the grid's side padding adds
        // the other half. With 8 px spacing: 4 + 4 = 8 px between cells and 8 px at each edge.
        mInset = spacing / 2;
        setPadding(mInset, getPaddingTop(), mInset, getPaddingBottom());
        // Cells are laid out and drawn into the padding.
        setClipToPadding(false);

        // With no width yet, columns come from the display width.
        mLayoutManager = new GridLayoutManager(context, columnsForWidth(0));
        setLayoutManager(mLayoutManager);
        // No item animator, so a reload swaps cells without animation.
        setItemAnimator(null);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                int position = parent.getChildAdapterPosition(view);
                // Only the first row (positions below the column count) is pushed down by the
                // header height; the rows after follow it.
                outRect.set(0, position != NO_POSITION && position < getColumnCount() ? mHeaderHeight : 0, 0, 0);
            }
        });
        // RecyclerView only ever sees the bridge; the grid's own Adapter is reached through it.
        super.setAdapter(mBridge);
    }

    /**
     * Sets the source of the cells and shows them.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        reload();
    }

    /**
     * Asks the adapter again for every cell.
     */
    public void reload() {
        // A negative header height counts as none.
        mHeaderHeight = mAdapter != null ? Math.max(0, mAdapter.getHeaderHeight(this)) : 0;
        updateColumns(getWidth());
        // Decorations cache offsets, so a new header height needs them recomputed.
        invalidateItemDecorations();
        mBridge.notifyDataSetChanged();
    }

    ////////////////////////////// Columns //////////////////////////////

    public int getColumnCount() {
        return mLayoutManager.getSpanCount();
    }

    private int columnsForWidth(int width) {
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        // One column per 110 dp of width, rounded down, with at least 3. At density 3 (330 px per
        // column), 1080 px gives 3 and 1440 px gives 4.
        int columns = (int) (width / UIUtils.dpToPx(MIN_CELL_DP, getContext()));
        return Math.max(MIN_COLUMNS, columns);
    }

    private void updateColumns(int width) {
        int columns = columnsForWidth(width);
        if (columns != mLayoutManager.getSpanCount()) {
            mLayoutManager.setSpanCount(columns);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            int before = getColumnCount();
            updateColumns(w);
            // The adapter pads to whole rows, so a new column count changes its item count.
            if (before != getColumnCount()) post(new Runnable() {
                @Override
                public void run() {
                    mBridge.notifyDataSetChanged();
                }
            });
        }
    }

    ////////////////////////////// Cells //////////////////////////////

    /**
     * The cell on screen at {@code position}, or null when that cell is not shown.
     */
    public ItemView getItemViewAtPosition(int position) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder instanceof CellHolder) {
            ItemView item = ((CellHolder) holder).item;
            // The holder may carry a cell now bound to another position; only a cell showing this
            // position is returned.
            if (item != null && item.mPosition == position) return item;
        }
        return null;
    }

    /**
     * The position the cell shows, or -1 when it is not in this grid.
     */
    public int getPositionForView(ItemView itemView) {
        if (itemView == null || itemView.mGridView != this) return NO_POSITION;
        if (itemView.getParent() instanceof View) {
            // The parent is the cell's frame, whose adapter position is current. The stored
            // position is used while the frame is not laid out.
            int position = getChildAdapterPosition((View) itemView.getParent());
            if (position != NO_POSITION) return position;
        }
        return itemView.mPosition;
    }

    private int rowPitch() {
        int contentWidth = getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getResources().getDisplayMetrics().widthPixels - 2 * mInset;
        // Frames are square, so the row height equals the column pitch. For example, 1072 px of
        // content in 3 columns gives a 357 px pitch.
        return contentWidth / getColumnCount();
    }

    /**
     * Top of the cell's frame in scrolled content (0 is the top of the first row's header).
     */
    private int frameTopInContent(int position) {
        // Every row is shifted by the header. For example, position 7 in 3 columns is row 2, at
        // padding + header + 2 × pitch.
        return getPaddingTop() + mHeaderHeight + (position / getColumnCount()) * rowPitch();
    }

    /**
     * How far the content is scrolled, worked out from a cell on screen.
     */
    private int contentScrollY() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            if (position == NO_POSITION) continue;
            // This holds only because all rows have the same pitch. With no cell laid out, the
            // offset is taken as 0.
            return frameTopInContent(position) - child.getTop();
        }
        return 0;
    }

    /**
     * The cell's rect in this view's coordinates, whether it is on screen or not.
     */
    private void getLocalRectForPosition(int position, RectF outRect) {
        int pitch = rowPitch();
        int column = position % getColumnCount();
        float left = getPaddingLeft() + column * pitch + mInset;
        float top = frameTopInContent(position) - contentScrollY() + mInset;
        // Matches the cell size CellFrame measures: pitch less the inset on both sides.
        float size = Math.max(0, pitch - 2 * mInset);
        outRect.set(left, top, left + size, top + size);
    }

    /**
     * Fills {@code outRect} with the cell's rect on the screen.
     */
    public void getScreenRectForPosition(int position, RectF outRect) {
        getLocalRectForPosition(position, outRect);
        int[] location = new int[2];
        getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
    }

    /**
     * The part of the cell that is on screen: 1 when wholly shown, less when cut off. The value
     * is negative when the cut-off part is above the grid, positive when below.
     */
    public float getVisibleAreaOfPosition(int position) {
        RectF rect = new RectF();
        getLocalRectForPosition(position, rect);
        float height = rect.height();
        // Cells with no height (pitch no larger than twice the inset) count as not shown.
        if (height <= 0) return 0;

        float visibleTop = getPaddingTop();
        float visibleBottom = getHeight() - getPaddingBottom();
        float shown = Math.max(0, Math.min(rect.bottom, visibleBottom) - Math.max(rect.top, visibleTop));
        // For example, a 300 px cell with 75 px shown gives 0.25, or -0.25 when cut off at the
        // top.
        float area = Math.min(1f, shown / height);
        if (area >= 1f) return 1f;

        boolean above = rect.top < visibleTop;
        // A cell wholly above still reads as negative.
        return above ? (area > 0 ? -area : Math.nextDown(0f)) : area;
    }

    /**
     * Scrolls so the cell's top meets the grid's top, or its bottom the grid's bottom.
     */
    public void scrollToPosition(int position, ScrollPosition scrollPosition, boolean animate) {
        RectF rect = new RectF();
        getLocalRectForPosition(position, rect);
        int dy;
        if (scrollPosition == ScrollPosition.Top) {
            // The inset is taken off so the frame, not just the cell, meets the top of the grid.
            dy = Math.round(rect.top - mInset - getPaddingTop());
        } else {
            dy = Math.round(rect.bottom + mInset - (getHeight() - getPaddingBottom()));
        }
        if (dy == 0) return;
        if (animate) smoothScrollBy(0, dy);
        else scrollBy(0, dy);
    }
}
