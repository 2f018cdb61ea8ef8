/*
 * A LinearLayout row whose checked state is only its activated state, so the autoLoad tick can be
 * styled through that state.
 */
package com.garmerex.android.squeezectrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of the home menu sort list (home_sort_item). Checked marks the item that is loaded at
 * start (autoLoad); it shows as the activated state.
 */
public class HomeMenuSortItem extends LinearLayout {

    /**
     * This two-argument constructor is the one used when the row is inflated from XML.
     */
    public HomeMenuSortItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        setActivated(checked);
    }
}
