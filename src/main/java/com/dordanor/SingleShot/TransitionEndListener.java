/*
 * Follows the layout transition started by ToggleLayoutClickListener. Interaction is off from its
 * start. At its end the avatar and right thumbnail are hidden, the details fragment view is
 * removed and nulled, and swiping, the title and the counter are enabled again.
 */
package com.dordanor.SingleShot;

import android.transition.Transition;
import android.view.View;

class TransitionEndListener implements Transition.TransitionListener {
    final ToggleLayoutClickListener listener;

    TransitionEndListener(ToggleLayoutClickListener listener) {
        this.listener = listener;
    }

    /**
     * Cancel, pause and resume do nothing here.
     */
    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        listener.activity.avatarImage.setVisibility(View.GONE);
        listener.activity.rightThumb.setVisibility(View.GONE);
        listener.activity.rootLayout.removeView(listener.activity.detailsFragment);
        listener.activity.detailsFragment = null;
        listener.activity.interactive = true;
        listener.activity.titleEdit.clearFocus();
        // detachedView is removed only in the default layout; with useAlternate it stays in
        // rootLayout.
        if (!listener.useAlternate) {
            listener.activity.rootLayout.removeView(listener.detachedView);
        }
        listener.activity.photoPager.swipeEnabled = true;
        listener.activity.titleEdit.setEnabled(true);
        listener.activity.counterText.setEnabled(true);
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }

    @Override
    public void onTransitionStart(Transition transition) {
        listener.activity.interactive = false;
    }
}
