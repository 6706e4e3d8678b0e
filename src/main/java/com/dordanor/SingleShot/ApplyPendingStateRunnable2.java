/*
 * Runs on the UI thread after ThumbFallbackCallback reports a failed download, and always clears
 * cropModeActive so the loader's state 0/1 branch can run again.
 */
package com.dordanor.SingleShot;

class ApplyPendingStateRunnable2 implements Runnable {
    final ThumbFallbackCallback callback;

    ApplyPendingStateRunnable2(ThumbFallbackCallback callback) { this.callback = callback; }

    @Override
    public void run() {
        if (callback.index != callback.loader.activity.currentIndex) {
            SinglePhotoActivity.cropModeActive = false;
        } else {
            // The state only moves to 2 if the failed download was for the photo still shown; this
            // takes the loader out of its overlay stage.
            callback.loader.activity.editState = 2;
            SinglePhotoActivity.cropModeActive = false;
        }
    }
}
