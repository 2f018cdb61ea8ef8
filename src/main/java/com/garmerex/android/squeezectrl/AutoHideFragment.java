/*
 * Drives one target view's visibility. show() makes it visible, runs the subclass's animator and
 * arms a delayed hide; hide(int) fades alpha to 0, and when the fade ends it sets GONE, restores
 * alpha and calls onHidden. A single hideTask on one Handler is the only timer, so each show or
 * resetAutoHide replaces the previous one. The reset receiver is registered only between onResume
 * and onPause, and onPause also drops any pending hide. setTargetView must run first, since show
 * and hide return early while the target is null.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the popups laid over the screen (position bar, header menus, server options and
 * messages). The target view is shown with the subclass's animator, hides itself after the
 * auto-hide delay (0 keeps it up) and is hidden when the server disconnects or the player goes,
 * unless the subclass ignores those broadcasts.
 */
public abstract class AutoHideFragment extends Fragment {
    /**
     * Created in onCreate; subclasses use it to send their own broadcasts.
     */
    protected LocalBroadcastManager broadcastManager;
    /**
     * Duration of the hide animation in milliseconds.
     */
    protected int duration = 200;
    private View targetView;
    private int autoHideDelay = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment, so hideTask runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!shouldIgnoreBroadcast()) {
                // A zero-length fade, so the popup goes at once after a disconnect or a lost
                // player.
                hide(0);
            }
        }
    };

    /**
     * Animator resource loaded fresh on every show and started on the target view.
     */
    protected abstract int getAnimatorRes();

    /**
     * True keeps the popup from showing.
     */
    protected boolean isLocked() {
        return false;
    }

    protected boolean shouldIgnoreBroadcast() {
        return false;
    }

    /**
     * Called before each hide; true keeps the popup up.
     */
    protected boolean interceptHide(boolean triggerEvent) {
        return false;
    }

    protected void onHidden() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        filter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        broadcastManager.registerReceiver(resetReceiver, filter);
    }

    @Override
    public void onPause() {
        broadcastManager.unregisterReceiver(resetReceiver);
        cancelAutoHide();
        super.onPause();
    }

    protected final void setTargetView(View view) {
        targetView = view;
        if (view != null) {
            // Starting GONE keeps isShowing false until the first show.
            view.setVisibility(View.GONE);
        }
    }

    public final void setAutoHideDelay(int delay) {
        autoHideDelay = delay;
    }

    public final boolean isShowing() {
        return targetView != null && targetView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // A null context means the fragment is detached, so no animator can be loaded.
        if (targetView == null || getContext() == null) {
            return;
        }
        if (!isShowing()) {
            // isLocked is asked only for a hidden popup; one already up stays up and just has its
            // timer restarted.
            if (isLocked()) {
                return;
            }
            targetView.setAlpha(1f);
            targetView.setVisibility(View.VISIBLE);
            Animator animator = AnimatorInflater.loadAnimator(getContext(), getAnimatorRes());
            animator.setTarget(targetView);
            animator.start();
        }
        // Runs even when the view was already visible, so each show pushes the hide back by the
        // full delay.
        resetAutoHide();
    }

    public final void hide() {
        hide(duration);
    }

    public final void hide(int hideDuration) {
        cancelAutoHide();
        // The timer is already cancelled, so a hide refused by interceptHide leaves the popup up
        // with no auto-hide armed.
        if (!isShowing() || interceptHide(true)) {
            return;
        }
        // Captured so the end action resets the view that was faded, even if the target changes
        // meanwhile.
        final View view = targetView;
        view.animate().alpha(0f).setDuration(hideDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                // Alpha goes back to 1 so the hidden view is opaque again for the next show.
                view.setAlpha(1f);
                onHidden();
            }
        });
    }

    public final void cancelAutoHide() {
        handler.removeCallbacks(hideTask);
    }

    public final void resetAutoHide() {
        cancelAutoHide();
        // A delay of 0 or less arms nothing. Example: a delay of 3000 hides the popup about 3 s
        // after the last show or reset.
        if (autoHideDelay > 0) {
            handler.postDelayed(hideTask, autoHideDelay);
        }
    }
}
