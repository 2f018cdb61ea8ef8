// Replacement of the short name com.c.a.a.a.c.a_2 (a divider between list rows), handing on to
// com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator of
// advrecyclerview 1.0.0; every caller draws the divider over the rows (overlap).
package com.c.a.a.a.c;

import android.graphics.drawable.Drawable;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

public class a_2 extends SimpleListDividerDecorator {
    public a_2(Drawable divider) {
        super(divider, true);
    }
}
