/*
 * When the pulse animation starts, makes backPhotoImage visible. In darkTheme it is shown only if
 * backPhotoFile is set and hidden otherwise.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class PulseAnimationStartListener extends AnimatorListenerAdapter {
    final PulseAnimationRunnable parent;

    PulseAnimationStartListener(PulseAnimationRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (parent.activity.darkTheme) {
            parent.activity.backPhotoImage.setVisibility(
                    parent.activity.backPhotoFile == null ? View.GONE : View.VISIBLE);
        } else {
            parent.activity.backPhotoImage.setVisibility(View.VISIBLE);
        }
    }
}
