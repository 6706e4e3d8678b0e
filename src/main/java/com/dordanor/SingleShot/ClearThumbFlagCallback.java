/*
 * Handles the end of the _thumb.jpg download from the loader's state 2 branch, success or not: it
 * clears isDownloading so the next pass may request it again.
 */
package com.dordanor.SingleShot;

import com.dordanor.Cloud.CloudHelper;

class ClearThumbFlagCallback implements CloudHelper.CloudCallback {
    final PhotoLoaderThread loader;

    ClearThumbFlagCallback(PhotoLoaderThread loader) { this.loader = loader; }

    @Override
    public void onResult(String localPath, boolean success) {
        loader.activity.isDownloading = false;
    }
}
