/*
 * Adapter base that implements the drag and swipe callbacks of advrecyclerview as final methods
 * and passes them to overridable hooks and to the listener. By default rows may be dragged from
 * any point and not swiped. A move only reports the two positions to the listener; reordering the
 * data is left to it. Swipe background changes tell the DragHolder to show or hide its bar, so
 * every row holder must be a DragHolder.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;

/**
 * Base of the list adapters whose rows (DragHolder) can be dragged to a new place and swiped
 * aside to show their delete bar. The row views report clicks to the BaseItemListener.
 */
public abstract class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DraggableItemAdapter<RecyclerView.ViewHolder>, SwipeableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * Receives the row events; every method does nothing unless overridden.
     */
    public static class BaseItemListener {
        public void onItemClick(View view) {
        }

        /**
         * The row's menu: its menu button, or a long press on its add button.
         */
        public void onItemLongClick(View view) {
        }

        public void onItemDelete(View view) {
        }

        /**
         * A row dragged from the first position to the second.
         */
        public void onItemMove(int fromPosition, int toPosition) {
        }

        public void onAddClicked(View view) {
        }

        public void onSpinnerSelected(Spinner spinner, int position) {
        }
    }

    /**
     * While null, moves are dropped; onMoveItem checks for it.
     */
    protected BaseItemListener listener;

    public final void setItemListener(BaseItemListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is held beyond the listener, which stays for a restart of the list.
     */
    public void release() {
    }

    /**
     * Whether a drag may start on the row.
     */
    public boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return true;
    }

    public boolean canStartDrag(DragHolder holder, int position, int x, int y) {
        return true;
    }

    /**
     * The swipe directions the row takes (SwipeableItemConstants REACTION_*), none by default.
     */
    public int getSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
    }

    /**
     * A swipe of the row starts; the library needs the rows rebound here.
     */
    public void onSwipeStarted(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * A drag starts; the library needs the rows rebound here.
     */
    public void onDragStarted() {
    }

    /**
     * A drag has ended; the library needs the rows rebound here.
     */
    public void onDragFinished() {
    }

    @Override
    public final boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Goes to the ViewHolder overload, which allows any row and any touch point unless
        // overridden.
        return canStartDrag(holder, position, x, y);
    }

    @Override
    public final ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // Null puts no range limit on the drag, so a row may move across the whole list.
        return null;
    }

    @Override
    public final void onMoveItem(int fromPosition, int toPosition) {
        // A row dropped where it started is not reported.
        if (listener != null && fromPosition != toPosition) {
            listener.onItemMove(fromPosition, toPosition);
        }
    }

    @Override
    public final boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop position is accepted.
        return true;
    }

    @Override
    public final void onItemDragStarted(int position) {
        onDragStarted();
    }

    @Override
    public final void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // The drag result and positions are not passed on; the hook runs whether or not the row
        // moved.
        onDragFinished();
    }

    @Override
    public final int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return getSwipeReactionType(holder, position, x, y);
    }

    @Override
    public final void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
        onSwipeStarted(holder, position);
    }

    @Override
    public final void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
        // The neutral background means the row is at rest and hides the bar; any directional type
        // shows it. A holder that is not a DragHolder throws ClassCastException here.
        if (type == SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND) {
            ((DragHolder) holder).onDragEnd();
        } else {
            ((DragHolder) holder).onDragStart();
        }
    }

    /**
     * A row swiped aside stays there, showing its delete bar; any other end puts it back.
     */
    @Override
    public final SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
        if (result == SwipeableItemConstants.RESULT_SWIPED_LEFT || result == SwipeableItemConstants.RESULT_SWIPED_RIGHT) {
            // An empty subclass, so the library's move-to-side behaviour applies unchanged.
            return new SwipeResultActionMoveToSwipedDirection() {
            };
        }
        // Any other result sends the row back to its place.
        return new SwipeResultActionDefault();
    }
}
