// Replacement of the short name com.c.a.a.a.d.d (an adapter whose rows can be dragged), handing on
// to com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter of advrecyclerview
// 1.0.0: each of the library's callbacks calls the letter method the project implements.
package com.c.a.a.a.d;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

public interface d extends DraggableItemAdapter<RecyclerView.ViewHolder> {
    boolean a(RecyclerView.ViewHolder holder, int position, int x, int y);

    void b(int fromPosition, int toPosition);

    j c();

    void d();

    void e();

    @Override
    default boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return a(holder, position, x, y);
    }

    @Override
    default ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return c();
    }

    @Override
    default void onMoveItem(int fromPosition, int toPosition) {
        b(fromPosition, toPosition);
    }

    /** Asked only when the drag manager's check-can-drop is on, which nothing turns on. */
    @Override
    default boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    default void onItemDragStarted(int position) {
        d();
    }

    @Override
    default void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        e();
    }
}
