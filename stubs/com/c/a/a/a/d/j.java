// Replacement of the short name com.c.a.a.a.d.j (the range of rows a drag may reach), handing on
// to com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange of advrecyclerview 1.0.0.
package com.c.a.a.a.d;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

public class j extends ItemDraggableRange {
    public j(int start, int end) {
        super(start, end);
    }
}
