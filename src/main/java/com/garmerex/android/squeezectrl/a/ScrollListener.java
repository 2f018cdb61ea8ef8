/*
 * Turns drags along one axis into seeks on a target, with the target's duration scaling how far
 * each drag moves. Small movements add up until they reach a whole unit, and seeks happen at least
 * 200 ms apart.
 */
package com.garmerex.android.squeezectrl.a;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ScrollListener extends GestureDetector.SimpleOnGestureListener {
    private ScrollTarget target;
    private float accumulated = 0.0f;
    private long lastScrollTime = 0;
    private float speed = 1.0f;
    /* direction = 0 (vertical), 1 (horizontal) */
    private int direction = 0;

    public ScrollListener(float multiplier, ScrollTarget target) {
        this.target = target;
        speed = multiplier;
    }

    /**
     * Values other than 0 and 1 are ignored.
     */
    public final void setDirection(int direction) {
        if (direction >= 0 && direction <= 1) {
            this.direction = direction;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Setting the time 200 ms back lets the first qualifying scroll of a new gesture seek at
        // once.
        lastScrollTime = SystemClock.uptimeMillis() - 200;
        accumulated = 0.0f;
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (target.isEnabled()) {
            float dist, opDist;
            if (direction > 0) {
                // distanceX is the previous x minus the current x, so negating it makes a
                // rightward drag seek forward; in vertical mode an upward drag seeks forward.
                dist = -distanceX;
                opDist = distanceY;
            } else {
                dist = distanceY;
                opDist = distanceX;
            }
            // Movement counts only when the distance across the axis is less than half the
            // distance along it.
            if (Math.abs(opDist) < Math.abs(dist)/2) {

                int duration = target.getDuration();
                // Example: with duration 300 and speed 1, a 10 px step adds 3.
                float delta = ((dist/speed)*(duration/1000.0f));
                accumulated += delta;
                // Math.floor makes any negative sum trigger a seek, so backward seeks start after
                // smaller movements than forward ones.
                if (Math.floor(accumulated) != 0 && (SystemClock.uptimeMillis() - lastScrollTime) > 200) {
                    lastScrollTime = SystemClock.uptimeMillis();
                    int position = target.getPosition();
                    if (position >= 0) {
                        // The new position is clamped to 0..duration; when the position is
                        // negative nothing seeks and the sum is kept.
                        long newPosition = (long)(position + accumulated);
                        accumulated = 0.0f;
                        if (newPosition < 0) {
                            newPosition = 0;
                        } else if (newPosition > duration) {
                            newPosition = duration;
                        }
                        target.seekTo((int) newPosition);
                    }
                }
                // The event is consumed even when no seek has happened yet.
                return true;
            }
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    public interface ScrollTarget extends Gate {
        void seekTo(int position);

        int getPosition();

        int getDuration();
    }
}
