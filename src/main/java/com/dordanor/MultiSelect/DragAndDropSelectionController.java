package com.dordanor.MultiSelect;

import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen for putting an album's photos in a new order: press and hold a photo, then drag it to its
 * new place. Photos that are checked move together: when one of them is dropped, all checked photos
 * line up where it was dropped, in the order they had. Tapping a photo checks or unchecks it.
 * Save hands the new order to the callback; closing the screen keeps the old order.
 */
public class DragAndDropSelectionController extends BaseMultiSelectController {

    /**
     * A dragged photo grows to 110% while held.
     */
    private static final float DRAG_SCALE = 1.1f;

    /**
     * Receives the photos in their new order.
     */
    public interface Callback {
        void onPhotosDropped(List<AnnotatedQuad> finalQuads);
    }

    private Callback mCallback;
    private List<AnnotatedQuad> mOriginalOrder = new ArrayList<>();
    private List<AnnotatedQuad> mGroupBeforeDrag = new ArrayList<>();
    private AnnotatedQuad mDragged;

    public DragAndDropSelectionController(BaseActivity activity) {
        super(activity);
        setTitle(StringsLocalizer.Localize("Drag photos to reorder"));
    }

    /**
     * @param selectedIndexes Photos that start out checked, so they move as one group.
     */
    @Override
    public void setQuads(List<AnnotatedQuad> quads, List<Integer> selectedIndexes) {
        super.setQuads(quads, selectedIndexes);
        // Taken after super copied the list, so it matches mQuads exactly; save compares against
        // it.
        mOriginalOrder = new ArrayList<>(mQuads);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected View createView() {
        View root = super.createView();
        final GridView gridView = (GridView) getGridView();

        DrawableView closeButton = DrawableView.createCloseButton(getActivity(), StyleGuide.COLOR.PRIMARY);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        getToolbar().setLeftView(closeButton);

        Label saveButton = new Label(getActivity());
        saveButton.setStyle(StyleGuide.Style.B);
        saveButton.setColor(StyleGuide.COLOR.PRIMARY);
        saveButton.setText(StringsLocalizer.Localize("Save"));
        int padding = UIUtils.dpToPxi(StyleGuide.SIZE_DP.CONTROLS_MARGIN, getActivity());
        saveButton.setPadding(padding, padding, 0, padding);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        getToolbar().setRightView(saveButton);

        // The grid is a RecyclerView, so ItemTouchHelper drives the drags on it.
        new ItemTouchHelper(new DragCallback(gridView)).attachToRecyclerView(gridView);
        return root;
    }

    private void save() {
        // A copy, so later changes to mQuads do not alter the list handed to the callback.
        final List<AnnotatedQuad> finalQuads = new ArrayList<>(mQuads);
        final boolean changed = !sameOrder(finalQuads, mOriginalOrder);
        EventLogger.logEvent("ALBUM_REORDER_DONE", "Changed", changed);

        // The screen is popped before the callback runs. When the order did not change, the
        // callback is not called.
        getControllerStack().pop();
        if (changed && mCallback != null) {
            mCallback.onPhotosDropped(finalQuads);
        }
    }

    private static boolean sameOrder(List<AnnotatedQuad> a, List<AnnotatedQuad> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) return false;
        }
        return true;
    }

    /**
     * After a checked photo is dropped, all checked photos are put together where it was dropped,
     * keeping the order they had before the drag.
     */
    private void gatherGroup(AnnotatedQuad dropped) {
        // A drag of an unchecked photo, or of a group of one, is already a plain move.
        if (mGroupBeforeDrag.size() < 2 || !mGroupBeforeDrag.contains(dropped)) return;

        List<AnnotatedQuad> others = new ArrayList<>();
        for (AnnotatedQuad quad : mQuads) {
            if (!mGroupBeforeDrag.contains(quad)) others.add(quad);
        }
        // The group goes where the dropped photo is among the unchecked photos, led by the
        // checked photos that came before it.
        int insertAt = 0;
        for (AnnotatedQuad quad : mQuads) {
            if (quad == dropped) break;
            if (!mGroupBeforeDrag.contains(quad)) insertAt++;
        }
        others.addAll(insertAt, mGroupBeforeDrag);

        // Moves one photo at a time so the picks follow their photos.
        for (int target = 0; target < others.size(); target++) {
            int from = indexOfInstance(others.get(target));
            moveQuad(from, target);
        }
        ((GridView) getGridView()).reload();
    }

    private List<AnnotatedQuad> currentGroup() {
        List<Integer> indexes = new ArrayList<>(getSelectedIndexes());
        Collections.sort(indexes);
        List<AnnotatedQuad> group = new ArrayList<>();
        // The group is ordered by grid position.
        for (int index : indexes) group.add(mQuads.get(index));
        return group;
    }

    /**
     * Lets the grid's cells be dragged in every direction; dropping moves the photo in the list.
     */
    private class DragCallback extends ItemTouchHelper.Callback {
        private final GridView mGrid;

        DragCallback(GridView grid) {
            mGrid = grid;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drags go in all four directions. Swipe flags are 0, so onSwiped is never called.
            int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(drag, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Refuses the move while either cell has no adapter position.
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
            // The list moves first and the adapter is told the same from and to, so the grid and
            // mQuads stay in step. Each call moves one step as the finger passes a cell.
            moveQuad(from, to);
            recyclerView.getAdapter().notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                int position = viewHolder.getAdapterPosition();
                // The photo is kept by instance, because its position changes while it is dragged.
                mDragged = position >= 0 && position < mQuads.size() ? mQuads.get(position) : null;
                // Taken before any move, so it records the checked photos in their order before
                // the drag.
                mGroupBeforeDrag = currentGroup();
                viewHolder.itemView.animate().scaleX(DRAG_SCALE).scaleY(DRAG_SCALE).setDuration(100).start();
                viewHolder.itemView.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.CARD_PICKED, mGrid.getContext()));
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            viewHolder.itemView.setElevation(0);

            final AnnotatedQuad dropped = mDragged;
            // Cleared here, so a later clearView without a new drag start does not line up the
            // group again.
            mDragged = null;
            if (dropped != null) {
                // Waits for the drop to settle before the group is lined up.
                mGrid.post(new Runnable() {
                    @Override
                    public void run() {
                        gatherGroup(dropped);
                    }
                });
            }
        }
    }
}
