/*
 * Turns fast sideways flings into next or previous calls on a target, and swaps the direction
 * while the target reports that it is at its edge.
 */
package com.garmerex.android.squeezectrl.a;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class FlingListener extends GestureDetector.SimpleOnGestureListener {
    private FlingListener.FlingTarget target;

    public FlingListener(FlingListener.FlingTarget target) {
        this.target = target;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flings faster than 500 px/s sideways and slower than 2000 px/s vertically count;
        // all others go to the default, which does not consume them.
        if (target.isEnabled() && Math.abs(velocityY) < 2000
                && Math.abs(velocityX) > 500) {
            // Example: a rightward fling away from the edge calls next, and the same fling at the
            // edge calls previous.
            if (velocityX > 0 ? !target.isAtEdge() : target.isAtEdge()) {
                target.next();
            } else {
                target.previous();
            }
            return true;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    public interface FlingTarget extends Gate {
        boolean isAtEdge();

        void next();

        void previous();
    }
}
