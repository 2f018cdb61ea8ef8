/*
 * Subclasses supply the sliding view and the two bar callbacks; the library slides whatever
 * getForegroundView returns.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

/**
 * Row holder of a BaseItemAdapter: the foreground view slides aside when the row is swiped and
 * shows the delete bar behind it (onDragStart), which onDragEnd hides again.
 */
public abstract class DragHolder extends AbstractDraggableSwipeableItemViewHolder {
    /**
     * The whole row view, which need not be the view returned by getForegroundView.
     */
    protected final View foreground;

    public DragHolder(View itemView) {
        super(itemView);
        foreground = itemView;
    }

    public abstract View getForegroundView();

    public abstract void onDragStart();

    public abstract void onDragEnd();

    @Override
    public final View getSwipeableContainerView() {
        return getForegroundView();
    }
}
