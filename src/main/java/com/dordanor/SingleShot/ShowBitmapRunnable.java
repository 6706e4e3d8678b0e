/*
 * Shows on the UI thread a bitmap decoded by PhotoLoaderThread and advances editState: a
 * _thumb2.jpg overlay moves it to 1, any other file to 2. Every exit clears cropModeActive so the
 * loader can post again.
 */
package com.dordanor.SingleShot;

import android.graphics.Bitmap;

import java.io.File;

class ShowBitmapRunnable implements Runnable {
    final PhotoLoaderThread loader;
    final int index;
    final Bitmap decoded;
    final File file;

    ShowBitmapRunnable(PhotoLoaderThread loader, int index, Bitmap decoded, File file) {
        this.loader = loader;
        this.index = index;
        this.decoded = decoded;
        this.file = file;
    }

    @Override
    public void run() {
        // The bitmap is dropped if the user moved to another photo or is dragging or animating;
        // the loader then decodes again on a later pass.
        if (index != loader.activity.currentIndex
                || loader.activity.isDragging
                || loader.activity.isAnimating2) {
            SinglePhotoActivity.cropModeActive = false;
            return;
        }
        // Once colors are edited, the swap is skipped so the edited image is not replaced, and the
        // state goes straight to 2.
        if (loader.activity.colorsEdited) {
            loader.activity.editState = 2;
            SinglePhotoActivity.cropModeActive = false;
            return;
        }
        if (decoded != null) {
            loader.activity.swapBitmap(decoded);
        }
        if (file.getName().contains("_thumb2.jpg")) {
            loader.activity.editState = 1;
        } else {
            loader.activity.editState = 2;
        }
        SinglePhotoActivity.cropModeActive = false;
    }
}
