// Replacement of the short name com.c.a.a.a.g.d (an adapter that wraps another one and can be
// released), handing on to com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter
// of advrecyclerview 1.0.0.
package com.c.a.a.a.g;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;

public class d<VH extends RecyclerView.ViewHolder> extends SimpleWrapperAdapter<VH> {
    public d(RecyclerView.Adapter<VH> adapter) {
        super(adapter);
    }
}
