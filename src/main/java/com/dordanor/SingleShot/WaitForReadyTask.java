package com.dordanor.SingleShot;

/**
 * Check every 500ms that the photo was decoded. Running the callback on the UI thread when done.
 */
class WaitForReadyTask implements Runnable {
    final SinglePhotoActivity activity;
    final boolean hideDialog;
    final Runnable onDone;
    WaitForReadyTask(SinglePhotoActivity activity, boolean hideDialog, Runnable onDone) {
        this.activity = activity;
        this.hideDialog = hideDialog;
        this.onDone = onDone;
    }

    /**
     * Blocks the calling thread; must not run on the UI thread.
     */
    @Override
    public void run() {
        // Wait until the bitmap is loaded. Will sleep every 500ms.
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            // Only after decoding ends does it wait up to ten 500 ms polls for fullResBitmap.
            if (!activity.isDecoding) {
                // Then wait up to 5 seconds for the full resolution bitmap.
                for (int i = 0; i < 10; i++) {
                    if (activity.fullResBitmap != null) break;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Breaks even if fullResBitmap is still null, so onDone may run without it.
                break;
            }

        }

        // Interruptions are swallowed, so only the conditions above end the wait.
        activity.runOnUiThread(new UiCallback(this));
    }
}
