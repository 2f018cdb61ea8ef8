/*
 * Holds its panels side by side and moves between them by changing scrollX. A touch gesture is
 * watched in onInterceptTouchEvent and taken only on the second qualifying horizontal move.
 * onTouchEvent then drags the content with the finger and, on release, settles on the nearest
 * panel or a flung neighbour through scrollToPanel. currentPanel is the shared state: every move
 * sets it, onLayout re-aligns to it, and flings count from it.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Horizontal row of full-width panels (menus, now playing, playlist) of which one is shown. A
 * horizontal swipe or scrollToPanel moves to a neighbour; the listener hears the panel chosen when
 * the move starts (onPanelSelected) and again when it has settled (onPanelChanged). A swipe that a
 * view under it can take (the image viewer's pages) is left to that view.
 */
public class SlidingLinearLayout extends LinearLayout {

    public interface PanelListener {
        void onPanelSelected(int panelIdx);

        void onPanelChanged(int panelIdx);
    }

    private PanelListener listener;
    private int currentPanel = 0;
    /**
     * In pixels, scaled for the device.
     */
    private final int touchSlop;
    /**
     * downX and downY mark where the gesture began; lastX is the x position the scroll was last
     * moved to.
     */
    private float downX, downY, lastX;
    /**
     * offered records that one qualifying move has been seen, and dragging turns true on the next
     * one.
     */
    private boolean dragging = false, offered = false;
    private VelocityTracker velocityTracker;
    /**
     * Only one slide runs at a time; a new scrollToPanel cancels the running one.
     */
    private ObjectAnimator scroller;

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void setListener(PanelListener listener) {
        this.listener = listener;
    }

    public final int getCurrentPanelIdx() {
        return currentPanel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // every panel takes the full width of this layout
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            // EXACTLY forces each panel to the layout's own size; three panels at 1080px make
            // 3240px of content and a scroll range of 0 to 2160.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A running slide is left alone. Otherwise, after a resize, the current panel is
        // realigned: panel 2 at a new width of 1080 gives scrollX 2160.
        if (scroller == null || !scroller.isRunning()) {
            scrollTo(currentPanel * getWidth(), 0);
        }
    }

    public final void scrollToPanel(int panelIdx, boolean animate) {
        // Clamped to a real panel: -1 becomes 0, and 5 with three children becomes 2. With no
        // children, min gives -1 and max turns it into 0.
        panelIdx = Math.max(0, Math.min(panelIdx, getChildCount() - 1));
        final int target = panelIdx;
        currentPanel = target;
        if (listener != null) {
            listener.onPanelSelected(target);
        }
        // The cancelled slide sets its own flag, so only the newest target is reported as changed.
        if (scroller != null) {
            scroller.cancel();
        }
        // At width 0 the layout has not been laid out yet; the jump is immediate, and onLayout
        // later applies currentPanel times the real width.
        if (!animate || getWidth() == 0) {
            scrollTo(target * getWidth(), 0);
            if (listener != null) {
                listener.onPanelChanged(target);
            }
            return;
        }
        scroller = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), target * getWidth());
        scroller.setDuration(250);
        scroller.addListener(new AnimatorListenerAdapter() {
            // An Animator also calls onAnimationEnd after it is cancelled, so this flag keeps a
            // superseded slide from reporting its target.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && listener != null) {
                    listener.onPanelChanged(target);
                }
            }
        });
        scroller.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = offered = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move qualifies once it exceeds the slop and is more than twice as wide as it
                // is tall; with a slop of 24, 30px across and 10px down qualifies.
                float dx = Math.abs(ev.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY) * 2
                        && !canChildScroll(this, ev.getX() < downX ? 1 : -1, downX + getScrollX(), downY)) {
                    // The child under the finger sees the first move past the slop and may take
                    // the drag (a swiped list row, requestDisallowInterceptTouchEvent); the panels
                    // take it from the next move.
                    dragging = offered;
                    offered = true;
                    lastX = ev.getX();
                }
                break;
        }
        // True takes over the gesture, so the rest of it goes to onTouchEvent instead of the
        // children.
        return dragging;
    }

    /**
     * Whether a view under (x, y), in the coordinates of group's content, scrolls horizontally in
     * direction.
     */
    private static boolean canChildScroll(ViewGroup group, int direction, float x, float y) {
        // Starts from the last child because later children draw on top and get the first say.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                if (child.canScrollHorizontally(direction))
                    return true;
                if (child instanceof ViewGroup && canChildScroll((ViewGroup) child, direction,
                        x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Obtained lazily and recycled on up or cancel, so each gesture starts with a fresh
        // tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child handled the down; returning true keeps the rest of
                // the gesture here.
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // With three panels 1000px wide, scrollX stays between 0 and 2000.
                int maxScroll = (getChildCount() - 1) * getWidth();
                // A finger moving left makes lastX greater than the new x, which increases scrollX
                // and reveals the panel to the right.
                int x = getScrollX() + (int) (lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                lastX = ev.getX();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                // At least 1, so the division below cannot be by zero before layout.
                int width = Math.max(getWidth(), 1);
                // Rounds to the nearest panel: scrollX 1400 at width 1000 gives (1400+500)/1000 =
                // 1, and 1600 gives 2.
                int panel = (getScrollX() + width / 2) / width;
                // a quick fling moves one panel in its direction
                if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 4) {
                    // Counted from currentPanel rather than the nearest panel, with negative
                    // velocity (finger moving left) going forward; scrollToPanel clamps a step
                    // past either end.
                    panel = velocity < 0 ? currentPanel + 1 : currentPanel - 1;
                }
                scrollToPanel(panel, true);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
