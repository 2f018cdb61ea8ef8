// Replacement of the short name com.c.a.a.a.d.l (the drag-to-reorder manager of a list), handing
// on to com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager of
// advrecyclerview 1.0.0. The project sets its options as fields (j: start a drag on long press,
// k: on touch, l_2: on move; e_3: the shadow of the dragged row); attaching hands them on.
package com.c.a.a.a.d;

import android.graphics.drawable.NinePatchDrawable;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

public class l extends RecyclerViewDragDropManager {
    public boolean j = isInitiateOnLongPressEnabled();
    public boolean k = isInitiateOnTouchEnabled();
    public boolean l_2 = isInitiateOnMoveEnabled();
    public NinePatchDrawable e_3;

    public RecyclerView.Adapter a(RecyclerView.Adapter adapter) {
        return createWrappedAdapter(adapter);
    }

    public void a(RecyclerView recyclerView) {
        setInitiateOnLongPress(j);
        setInitiateOnTouch(k);
        setInitiateOnMove(l_2);
        setDraggingItemShadowDrawable(e_3);
        attachRecyclerView(recyclerView);
    }

    /** Only called with false: the library's public cancelDrag() is its cancelDrag(false). */
    public void a(boolean immediately) {
        cancelDrag();
    }

    public void a() {
        release();
    }
}
