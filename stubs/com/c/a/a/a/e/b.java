// Replacement of the short name com.c.a.a.a.e.b (the swipe manager of a list), handing on to
// com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager of advrecyclerview 1.0.0.
package com.c.a.a.a.e;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;

public class b extends RecyclerViewSwipeManager {
    public RecyclerView.Adapter a(RecyclerView.Adapter adapter) {
        return createWrappedAdapter(adapter);
    }

    public void a(RecyclerView recyclerView) {
        attachRecyclerView(recyclerView);
    }

    public void a() {
        release();
    }
}
