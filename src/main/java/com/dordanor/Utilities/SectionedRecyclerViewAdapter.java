package com.dordanor.Utilities;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * A {@link RecyclerView.Adapter} over items grouped in sections, each shown under a header row.
 * <p>
 * Rows are laid out as: the global headers ({@link #getGlobalHeaderCount()}, built and bound by
 * the subclass itself), then for each section that has items, its header followed by its items.
 * A section without items takes no rows at all.
 * <p>
 * Section sizes are read once and kept: after the data changes, call {@link #reload()} (or
 * {@link #reloadSizes()} when the rows were already signalled one by one), so that positions
 * keep matching what the RecyclerView shows.
 */
public abstract class SectionedRecyclerViewAdapter<I extends SectionedRecyclerViewAdapter.ViewHolder,
        H extends SectionedRecyclerViewAdapter.ViewHolder>
        extends RecyclerView.Adapter<SectionedRecyclerViewAdapter.ViewHolder> {

    /** View type of section headers. */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    /** View type of section items. */
    private static final int TYPE_ITEM = 0;

    /** For each section, the position of its header row, or -1 when the section is empty. */
    private int[] mHeaderPositions = new int[0];
    /** Header positions of the non-empty sections, in order, and the sections they belong to. */
    private int[] mRowStarts = new int[0];
    private int[] mRowSections = new int[0];
    /**
     * Total row count, global headers included. Stays in use until reloadSizes runs again.
     */
    private int mItemCount;
    /**
     * False until the first reloadSizes. After that, only reload() or reloadSizes() read the sizes
     * again.
     */
    private boolean mSizesValid;

    /** A row's holder; headers and items both extend it. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Number of sections. */
    public abstract int getSectionCount();

    /** Number of items in the section. */
    public abstract int getItemCountForSection(int indexOfSection);

    /** Creates an item row's holder. */
    public abstract I onCreateItemViewHolder(ViewGroup parent, int viewType);

    /** Creates a section header row's holder. */
    public abstract H onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    /** Shows item {@code positionInSection} of section {@code indexOfSection} in the holder. */
    public abstract void onBindItemViewHolder(I holder, int indexOfSection, int positionInSection);

    /** Shows the header of section {@code indexOfSection} in the holder. */
    public abstract void onBindHeaderViewHolder(H holder, int indexOfSection);

    /** A key unique to the item, used as its stable id when stable ids are turned on. */
    public abstract String keyForPosition(int indexOfSection, int positionInSection);

    /** Rows before the first section (e.g. a search bar), handled by the subclass. None by default. */
    protected int getGlobalHeaderCount() {
        return 0;
    }

    /** Reads the section sizes again and redraws every row. */
    public void reload() {
        reloadSizes();
        notifyDataSetChanged();
    }

    /** Reads the section sizes again, without signalling any change. */
    public void reloadSizes() {
        int sectionCount = getSectionCount();
        int[] headers = new int[sectionCount];
        int[] starts = new int[sectionCount];
        int[] startSections = new int[sectionCount];
        int nonEmpty = 0;
        int position = getGlobalHeaderCount();
        for (int section = 0; section < sectionCount; section++) {
            int size = getItemCountForSection(section);
            if (size > 0) {
                headers[section] = position;
                starts[nonEmpty] = position;
                startSections[nonEmpty] = section;
                nonEmpty++;
                // A section takes its header row plus its items. Example: 1 global header and
                // sizes 2, 0, 3 give header positions 1, -1, 4 and 8 rows.
                position += size + 1;
            } else {
                headers[section] = -1;
            }
        }
        mHeaderPositions = headers;
        // Trimmed to the non-empty sections, so the search below never meets an unused zero entry.
        mRowStarts = Arrays.copyOf(starts, nonEmpty);
        mRowSections = Arrays.copyOf(startSections, nonEmpty);
        mItemCount = position;
        mSizesValid = true;
    }

    /**
     * Reads the sizes lazily on first use, so a freshly built adapter answers without an explicit
     * reload.
     */
    private void ensureSizes() {
        if (!mSizesValid) {
            reloadSizes();
        }
    }

    /** True for section headers and global header rows. */
    public boolean isHeaderInPosition(int position) {
        ensureSizes();
        if (position < getGlobalHeaderCount()) {
            return true;
        }
        int section = sectionIndexForPosition(position);
        // Empty sections never match, because their header position is -1.
        return section >= 0 && mHeaderPositions[section] == position;
    }

    /** The section whose header or item is at the position, or -1 (global headers, out of range). */
    public int sectionIndexForPosition(int position) {
        ensureSizes();
        if (position < getGlobalHeaderCount() || position >= mItemCount) {
            return -1;
        }
        // Binary search for the last non-empty section whose header is at or before the position.
        int low = 0;
        // Only non-empty sections appear in mRowStarts, so an empty section is never returned.
        int high = mRowStarts.length - 1;
        int found = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (mRowStarts[mid] <= position) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found >= 0 ? mRowSections[found] : -1;
    }

    @Override
    public int getItemCount() {
        ensureSizes();
        return mItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Global header rows also report TYPE_HEADER, so they are built through
        // onCreateHeaderViewHolder unless the subclass overrides this.
        return isHeaderInPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        if (!hasStableIds()) {
            return RecyclerView.NO_ID;
        }
        int section = sectionIndexForPosition(position);
        if (section < 0) {
            // Global headers get -1, -2, ... Section headers sit at -2^40 and below, and items in
            // 0..2^32-1, so the three kinds of ids stay apart.
            return -1 - position;
        }
        int header = mHeaderPositions[section];
        if (header == position) {
            // The long shift keeps the value below every global header id, as long as there are
            // fewer than 2^40 rows.
            return -(1L << 40) - section;
        }
        // The mask makes the key's hash a non-negative 32-bit id. Example: header at 4, position 6
        // is item 1 of the section.
        return keyForPosition(section, position - header - 1).hashCode() & 0xFFFFFFFFL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    /**
     * The casts hold because header rows are created by onCreateHeaderViewHolder (H) and all other
     * rows by onCreateItemViewHolder (I).
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int section = sectionIndexForPosition(position);
        if (section < 0) {
            // Global header rows and positions out of range are left to the subclass to bind.
            return;
        }
        int header = mHeaderPositions[section];
        if (header == position) {
            onBindHeaderViewHolder((H) holder, section);
        } else {
            onBindItemViewHolder((I) holder, section, position - header - 1);
        }
    }
}
