/*
 * Handles the end of the state 1 full-file download. It always frees the debugOverlayEnabled
 * guard. On failure it sets cropModeActive, which blocks the loader's state 0/1 branch until
 * ApplyPendingStateRunnable2 runs on the UI thread.
 */
package com.dordanor.SingleShot;

import com.dordanor.Cloud.CloudHelper;

class ThumbFallbackCallback implements CloudHelper.CloudCallback {
    final PhotoLoaderThread loader;
    final int index;

    ThumbFallbackCallback(PhotoLoaderThread loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    @Override
    public void onResult(String localPath, boolean success) {
        SinglePhotoActivity.debugOverlayEnabled = false;
        if (!success) {
            SinglePhotoActivity.cropModeActive = true;
            loader.activity.runOnUiThread(new ApplyPendingStateRunnable2(this));
        }
    }
}
