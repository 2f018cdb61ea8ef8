// Replacement of the short name com.c.a.a.a.g.g (helpers for wrapped adapters), handing on to
// com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils of advrecyclerview 1.0.0:
// a(adapter) = releaseAll.
package com.c.a.a.a.g;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

public class g {
    public static RecyclerView.Adapter a(RecyclerView.Adapter adapter) {
        return WrapperAdapterUtils.releaseAll(adapter);
    }
}
