/*
 * Animator listener that snaps the animated view's horizontal offset back to zero when its
 * animation ends.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

final class ResetTranslationListener extends AnimatorListenerAdapter {
    final ContentListFragment outer;

    ResetTranslationListener(ContentListFragment caller) {
        outer = caller;
    }

    @Override
    public final void onAnimationEnd(Animator ani) {
        // The cast assumes an ObjectAnimator; any other animator type throws ClassCastException.
        View target = (View)((ObjectAnimator)ani).getTarget();

        if (target != null) {
            target.setTranslationX(0.0f);
        }
    }
}
