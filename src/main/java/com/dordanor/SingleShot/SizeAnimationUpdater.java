/*
 * Applies each animated size to backPhotoImage as its width and height, and sets leftMargin to
 * dragOffset minus the size so the right edge stays at dragOffset; e.g. an offset of 500 and a
 * size of 80 give a margin of 420.
 */
package com.dordanor.SingleShot;

import android.animation.ValueAnimator;

class SizeAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    final PulseAnimationRunnable parent;

    SizeAnimationUpdater(PulseAnimationRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        parent.params.width = (int) animation.getAnimatedValue();
        parent.params.height = (int) animation.getAnimatedValue();
        parent.params.leftMargin = parent.activity.dragOffset - (int) animation.getAnimatedValue();
        parent.activity.backPhotoImage.setLayoutParams(parent.params);
    }
}
