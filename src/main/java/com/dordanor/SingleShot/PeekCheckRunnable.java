/*
 * Decides whether to show the intro peek hint for the photo at index. It returns early if the
 * details or the action bar are showing, the view mode is not NORMAL, the hint has been counted
 * three times, or it was already shown. Otherwise it posts PeekHintRunnable to the UI thread,
 * which checks again there.
 */
package com.dordanor.SingleShot;

import android.view.View;

import com.dordanor.Cloud.CloudHelper;

class PeekCheckRunnable implements Runnable {
    final SinglePhotoActivity activity;
    final int index;

    PeekCheckRunnable(SinglePhotoActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        int peekCount = activity.prefs.getInt("single_photo.peek", 0);
        if (activity.detailsVisible
                || activity.darkTheme
                || activity.backPhotoMode
                || activity.viewMode != SinglePhotoActivity.ViewMode.NORMAL
                || (activity.actionBar != null && activity.actionBar.getVisibility() == View.VISIBLE)
                || CloudHelper.isEnabled("SINGLEPHOTO_VIEW_DETAILS")
                || peekCount >= 3
                || activity.hasBeenShown) {
            return;
        }
        activity.runOnUiThread(new PeekHintRunnable(this));
    }
}
