/*
 * Slides a panel in or out in step with the SearchController. The first frame of a forward run
 * shows the target and the search. A run that starts anywhere else hides the search, and a run
 * that ends at fraction 0 removes the target from layout. Both callbacks cast the animation to
 * ObjectAnimator, so it must be one.
 */
package com.garmerex.android.squeezectrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Keeps the panel in step with the slide. A start at fraction 0 opens from closed; any other start
 * is a reverse and hides search.
 */
final class SlideAnimatorListener extends AnimatorListenerAdapter {
    
    /**
     * Told to show or hide search only when an animation starts.
     */
    final SearchController controller;

    SlideAnimatorListener(SearchController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {

        ObjectAnimator animator = (ObjectAnimator)animation;

        // Fraction 0 at the end means a reverse finished, so the panel leaves layout.
        if (animator.getAnimatedFraction() == 0F) {

            View target = (View)animator.getTarget();
            // A null target is skipped, and the callback does nothing else.
            if (target != null) {
                target.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onAnimationStart(Animator animation) {

        ObjectAnimator animator = (ObjectAnimator)animation;

        if (animator.getAnimatedFraction() == 0F) {

            View target = (View)animator.getTarget();
            if (target != null) {
                target.setVisibility(View.VISIBLE);
            }

            controller.showSearch();

        } else {
            controller.hideSearch();
        }
    }
}
