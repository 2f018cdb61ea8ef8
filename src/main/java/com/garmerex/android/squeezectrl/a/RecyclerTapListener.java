/*
 * Reports single taps on RecyclerView items to a TapCallback without taking any touch events away
 * from the list.
 */
package com.garmerex.android.squeezectrl.a;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerTapListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector detector;
    private final TapCallback listener;
    private View childView;
    private int position;

    public RecyclerTapListener(Context context, TapCallback listener) {
        this.listener = listener;
        // onSingleTapUp returns true, so the detector reports a finished tap; long presses are
        // ignored.
        this.detector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }
                });
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Only events over a child are passed to the detector, and events over empty space are
        // skipped.
        childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (childView != null) {
            // This can be RecyclerView.NO_POSITION, and it is passed to the callback unchanged.
            position = rv.getChildAdapterPosition(childView);
            if (listener != null && detector.onTouchEvent(e)) {
                listener.onItemTap(childView, position);
            }
        }
        // The method always returns false, so the RecyclerView keeps scrolling and its children
        // still receive the events.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface TapCallback {
        void onItemTap(View view, int position);
    }
}
