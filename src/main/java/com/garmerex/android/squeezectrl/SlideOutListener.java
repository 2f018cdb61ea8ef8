/*
 * Animator listener that, when an animation ends, leaves the target view shifted left by an amount
 * scaled by screen density.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

final class SlideOutListener extends AnimatorListenerAdapter {
    final ContentListFragment outer;

    SlideOutListener(ContentListFragment caller) {
        outer = caller;
    }

    @Override
    public final void onAnimationEnd(Animator ani) {
        // Only an ObjectAnimator works here; its target may be null, in which case nothing moves.
        View target = (View)((ObjectAnimator)ani).getTarget();

        if (target != null) {
            // Offset is SqueezeCtrl.density times -25; for example, density 2 gives -50.
            target.setTranslationX(SqueezeCtrl.density * -25.0f);
        }
    }
}
