/*
 * Turns sharpening off for the current photo: it calls loadPhotoAndRun with SharpyDisableCallback
 * as the follow-up, then refreshes the sharpy button and logs the event.
 */
package com.dordanor.SingleShot;

import android.graphics.Bitmap;

import com.dordanor.Views.UiHelper;

class SharpyDisableRunnable implements Runnable {
    final SinglePhotoActivity activity;
    final Bitmap bitmap;

    SharpyDisableRunnable(SinglePhotoActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        activity.loadPhotoAndRun(false, new SharpyDisableCallback(this));
        activity.updateSharpyButton();
        UiHelper.logEvent(activity, "main/sharpy_small_off", "Sharpy disabled");
    }
}
