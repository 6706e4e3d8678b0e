/*
 * Handles the end of the _thumb2.jpg overlay download: it clears the static shareModeActive flag,
 * which ends the loader's 100 ms waits and allows a new overlay request.
 */
package com.dordanor.SingleShot;

import com.dordanor.Cloud.CloudHelper;

class DownloadDoneCallback implements CloudHelper.CloudCallback {
    final PhotoLoaderThread loader;

    DownloadDoneCallback(PhotoLoaderThread loader) { this.loader = loader; }

    @Override
    public void onResult(String localPath, boolean success) {
        SinglePhotoActivity.shareModeActive = false;
    }
}
