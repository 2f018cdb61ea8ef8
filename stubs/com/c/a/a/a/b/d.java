// Replacement of the short name com.c.a.a.a.b.d (the item animator of lists with drag and swipe),
// handing on to com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator of
// advrecyclerview 1.0.0.
package com.c.a.a.a.b;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;

public class d extends DraggableItemAnimator {
}
