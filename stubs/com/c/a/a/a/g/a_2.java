// Replacement of the short name com.c.a.a.a.g.a_2 (the row holder of a list whose rows can be
// dragged), handing on to com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
// of advrecyclerview 1.0.0.
package com.c.a.a.a.g;

import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public abstract class a_2 extends AbstractDraggableItemViewHolder {
    public a_2(View itemView) {
        super(itemView);
    }
}
