/*
 * Handles the end of the full-file download from the loader's state 2 branch, success or not: it
 * clears isDecoding so a later pass can request it again, and also clears isTouching.
 */
package com.dordanor.SingleShot;

import com.dordanor.Cloud.CloudHelper;

class ClearFaceFlagsCallback implements CloudHelper.CloudCallback {
    final PhotoLoaderThread loader;

    ClearFaceFlagsCallback(PhotoLoaderThread loader) { this.loader = loader; }

    @Override
    public void onResult(String localPath, boolean success) {
        loader.activity.isDecoding = false;
        loader.activity.isTouching = false;
    }
}
