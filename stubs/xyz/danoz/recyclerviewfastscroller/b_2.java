// Replacement of the short name xyz.danoz.recyclerviewfastscroller.b_2 (the touch listener of the
// fast scroller; xyz.danoz:recyclerviewfastscroller 0.1.3 cannot run with androidx's RecyclerView):
// touching the bar scrolls the list; the bar shows while it is touched or the list moves and fades
// out a moment later. a = the bar, b = its fade-out, c = the handler that holds the hide, d = the hide.
package xyz.danoz.recyclerviewfastscroller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class b_2 implements View.OnTouchListener {
    public final VerticalRecyclerViewFastScroller a;
    public final Animator b;
    public final Handler c = new Handler(Looper.getMainLooper());
    public final Runnable d = new Runnable() {
        @Override
        public void run() {
            b.start();
        }
    };

    public b_2(VerticalRecyclerViewFastScroller scroller) {
        a = scroller;
        b = ObjectAnimator.ofFloat(scroller, View.ALPHA, 0f).setDuration(300);
        scroller.touchListener = this;
    }

    /** Shows the bar and hides it again 1.5 s after the last call. */
    public void show() {
        c.removeCallbacks(d);
        b.cancel();
        a.setAlpha(1f);
        c.postDelayed(d, 1500);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            c.removeCallbacks(d);
            b.cancel();
            a.setAlpha(1f);
            a.scrollTo(event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            show();
        }
        return true;
    }
}
