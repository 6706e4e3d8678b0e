/*
 * Places backPhotoImage at the photo's top-right corner, or at the right edge of anchorView when
 * canSwipe is true, and animates it as a pulse. It grows from 0 to the sharpyPulse size in one
 * second. When backPhotoFile is null it then waits 5 s and breathes twice between full size and
 * 30% over 3 s. SizeAnimationUpdater applies each frame, and PulseAnimationStartListener sets
 * visibility when the pulse starts.
 */
package com.dordanor.SingleShot;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.LinearInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

import geometry.RectUtils;

import resources.DimenIds;

class PulseAnimationRunnable implements Runnable {
    final SinglePhotoActivity activity;
    final ConstraintLayout.LayoutParams params;

    PulseAnimationRunnable(SinglePhotoActivity activity, ConstraintLayout.LayoutParams params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        // The pulse is shown only in NORMAL mode.
        if (activity.viewMode != SinglePhotoActivity.ViewMode.NORMAL) {
            return;
        }
        if (!activity.canSwipe) {
            // The photo's top-right corner is mapped from photoView into rootLayout; floor and
            // ceil round it to whole-pixel margins.
            PointF photoEdge = new PointF(
                    activity.photoBounds.right, activity.photoBounds.top);
            PointF screenEdge = RectUtils.mapPoint(
                    photoEdge, activity.photoView, activity.rootLayout);
            params.topMargin = (int) Math.floor(screenEdge.y);
            params.leftMargin = (int) Math.ceil(screenEdge.x);
        } else {
            params.topMargin = activity.anchorView.getTop();
            params.leftMargin = activity.anchorView.getRight();
        }
        // The anchor x is kept here; the updater subtracts the current size from it so the right
        // edge stays put as the view grows.
        activity.dragOffset = params.leftMargin;

        SizeAnimationUpdater sizeUpdater = new SizeAnimationUpdater(this);

        // Any pulse still running is cancelled so two animator sets never drive the same layout
        // params.
        if (activity.sharpyAnimator != null && activity.sharpyAnimator.isRunning()) {
            activity.sharpyAnimator.cancel();
        }
        if (activity.sharpyAnimator != null) {
            activity.sharpyAnimator = null;
        }

        int targetSize = (int) activity.getResources().getDimension(DimenIds.sharpyPulse);
        // The breathing low point is 30% of full size, e.g. 100 px gives 30 px.
        int smallSize = (int) (targetSize * 0.3);

        activity.sharpyAnimator = new AnimatorSet();
        activity.sharpyAnimator.addListener(new PulseAnimationStartListener(this));

        ValueAnimator grow = ValueAnimator.ofInt(0, targetSize);
        grow.setDuration(1000L);
        grow.addUpdateListener(sizeUpdater);

        if (activity.backPhotoFile == null) {
            ValueAnimator breathe = ValueAnimator.ofInt(
                    targetSize, smallSize, targetSize, smallSize, targetSize);
            breathe.setStartDelay(5000L);
            breathe.setDuration(3000L);
            breathe.setInterpolator(new LinearInterpolator());
            breathe.addUpdateListener(sizeUpdater);
            activity.sharpyAnimator.playSequentially(grow, breathe);
        } else {
            activity.sharpyAnimator.play(grow);
        }
        activity.sharpyAnimator.start();
    }
}
