/*
 * Handles the end of the full-file download started in the loader's state 0 path. It always frees
 * the debugOverlayEnabled guard. On failure it sets cropModeActive, which blocks the loader's
 * state 0/1 branch until ApplyPendingStateRunnable runs on the UI thread.
 */
package com.dordanor.SingleShot;

import com.dordanor.Cloud.CloudHelper;

class ThumbDownloadCallback implements CloudHelper.CloudCallback {
    final PhotoLoaderThread loader;
    final int index;

    ThumbDownloadCallback(PhotoLoaderThread loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    @Override
    public void onResult(String localPath, boolean success) {
        SinglePhotoActivity.debugOverlayEnabled = false;
        if (!success) {
            SinglePhotoActivity.cropModeActive = true;
            loader.activity.runOnUiThread(new ApplyPendingStateRunnable(this));
        }
    }
}
