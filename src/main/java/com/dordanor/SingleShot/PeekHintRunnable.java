/*
 * Makes a second check on the UI thread before the peek intro animation. It stops if the user
 * moved to another photo, zoomed in, left NORMAL mode, started a gesture, or a dialog is open;
 * otherwise it blocks interaction and starts animateIntro.
 */
package com.dordanor.SingleShot;

import geometry.MatrixUtils;

import com.dordanor.Views.UiHelper;

class PeekHintRunnable implements Runnable {
    final PeekCheckRunnable parent;

    PeekHintRunnable(PeekCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // The photo counts as zoomed when the image matrix scale is above baseScale by more than
        // 1e-4, which allows for float rounding.
        if (parent.index != parent.activity.currentIndex
                || MatrixUtils.getScale(parent.activity.photoView.getImageMatrix()) - parent.activity.baseScale > 1.0E-4
                || parent.activity.viewMode != SinglePhotoActivity.ViewMode.NORMAL
                || parent.activity.gestureState != SinglePhotoActivity.GestureState.UNDETERMINED
                || parent.activity.isAnimating2
                || UiHelper.isDialogShowing(parent.activity.getSupportFragmentManager())) {
            return;
        }
        parent.activity.interactive = false;
        parent.activity.animateIntro();
    }
}
