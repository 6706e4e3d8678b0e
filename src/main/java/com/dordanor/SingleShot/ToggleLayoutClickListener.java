/*
 * Handles a click by moving the avatar, right thumbnail and details views to new layouts in one
 * AutoTransition over the given duration, and can fade the avatar's image alpha at the same time.
 * The constructor stores every target layout ahead of time; the click applies them after
 * beginDelayedTransition, so the change is animated. TransitionEndListener hides and removes views
 * and restores interaction when the transition ends.
 */
package com.dordanor.SingleShot;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tracking.ClickTracker;

class ToggleLayoutClickListener implements View.OnClickListener {
    final SinglePhotoActivity activity;
    final int duration;
    /**
     * When true, the avatar uses alternateParams instead of defaultParams; when false, the end
     * listener also removes detachedView.
     */
    final boolean useAlternate;
    final View detachedView;
    /**
     * When true, the avatar's image alpha is left as it is.
     */
    final boolean skipAlpha;
    final int alphaTarget;
    final ConstraintLayout.LayoutParams defaultParams;
    final ConstraintLayout.LayoutParams alternateParams;
    final ConstraintLayout.LayoutParams rightThumbParams;
    final ConstraintLayout.LayoutParams detailsParams;

    ToggleLayoutClickListener(SinglePhotoActivity activity, int duration, boolean useAlternate,
                              View detachedView, boolean skipAlpha, int alphaTarget,
                              ConstraintLayout.LayoutParams defaultParams,
                              ConstraintLayout.LayoutParams alternateParams,
                              ConstraintLayout.LayoutParams rightThumbParams,
                              ConstraintLayout.LayoutParams detailsParams) {
        this.activity = activity;
        this.duration = duration;
        this.useAlternate = useAlternate;
        this.detachedView = detachedView;
        this.skipAlpha = skipAlpha;
        this.alphaTarget = alphaTarget;
        this.defaultParams = defaultParams;
        this.alternateParams = alternateParams;
        this.rightThumbParams = rightThumbParams;
        this.detailsParams = detailsParams;
    }


    @Override
    public void onClick(View v) {
        ClickTracker.track(v);
        TransitionSet transition = new AutoTransition();
        // ORDERING_TOGETHER runs every change at once over the same duration as the alpha
        // animator.
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        transition.setDuration((long) duration);
        transition.addListener(new TransitionEndListener(this));
        if (!skipAlpha) {
            // With a single value, ofObject animates imageAlpha from its current value to
            // alphaTarget.
            ObjectAnimator alphaAnim = ObjectAnimator.ofObject(
                    activity.avatarImage, "imageAlpha",
                    new IntEvaluator(),
                    alphaTarget);
            alphaAnim.setDuration((long) duration);
            alphaAnim.start();
        }
        // beginDelayedTransition must come before the layout changes below, or they would apply at
        // once without animation.
        TransitionManager.beginDelayedTransition(activity.rootLayout, transition);
        activity.dimView.setVisibility(View.GONE);
        if (!useAlternate) {
            activity.avatarImage.setLayoutParams(defaultParams);
        } else {
            activity.avatarImage.setLayoutParams(alternateParams);
        }
        activity.rightThumb.setLayoutParams(rightThumbParams);
        activity.detailsFragment.setLayoutParams(detailsParams);
    }

}
