/*
 * Runs on the UI thread after the loader picks a hint, and shows the hint only if the user is
 * still on the photo at the captured index.
 */
package com.dordanor.SingleShot;

class RefreshAfterSelectRunnable implements Runnable {
    final PhotoLoaderThread loader;
    final int index;

    RefreshAfterSelectRunnable(PhotoLoaderThread loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    @Override
    public void run() {
        if (index != loader.activity.currentIndex) return;
        loader.activity.showHint();
    }
}
