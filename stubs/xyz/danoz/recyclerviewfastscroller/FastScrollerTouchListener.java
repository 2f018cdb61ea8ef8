// Replacement of xyz.danoz.recyclerviewfastscroller.FastScrollerTouchListener (the touch listener of
// the fast scroller; xyz.danoz:recyclerviewfastscroller 0.1.3 cannot run with androidx's RecyclerView):
// touching the bar scrolls the list; the bar shows while it is touched or the list moves and fades
// out a moment later.
package xyz.danoz.recyclerviewfastscroller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class FastScrollerTouchListener implements View.OnTouchListener {
    public final VerticalRecyclerViewFastScroller fastScroller;
    public final Animator fadeOut;
    /** Holds the pending hide. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            fadeOut.start();
        }
    };

    public FastScrollerTouchListener(VerticalRecyclerViewFastScroller scroller) {
        fastScroller = scroller;
        fadeOut = ObjectAnimator.ofFloat(scroller, View.ALPHA, 0f).setDuration(300);
        scroller.touchListener = this;
    }

    /** Shows the bar and hides it again 1.5 s after the last call. */
    public void show() {
        handler.removeCallbacks(hideTask);
        fadeOut.cancel();
        fastScroller.setAlpha(1f);
        handler.postDelayed(hideTask, 1500);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            handler.removeCallbacks(hideTask);
            fadeOut.cancel();
            fastScroller.setAlpha(1f);
            fastScroller.scrollTo(event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            show();
        }
        return true;
    }
}
