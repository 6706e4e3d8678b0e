/*
 * Follows the reload from SharpyDisableRunnable: it marks the activity busy and sets editedBitmap
 * to the bitmap that runnable was given. Only when hasBeforeAfter is set does it also flag colors
 * as edited, save, mark the image ready, rebuild the view-mode menu and reset the photo state.
 */
package com.dordanor.SingleShot;

import model.PhotoItem;

class SharpyDisableCallback implements Runnable {
    final SharpyDisableRunnable parent;

    SharpyDisableCallback(SharpyDisableRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.setBusy(true);
        parent.activity.editedBitmap = parent.bitmap;
        if (!parent.activity.hasBeforeAfter) {
            return;
        }
        parent.activity.colorsEdited = true;
        parent.activity.saveEdits(true);
        parent.activity.imageReady = true;
        parent.activity.createViewModeMenu();
        PhotoItem photo = parent.activity.currentPhoto;
        // The photo is no longer sharpened (state 1); a kept state of -1 stays.
        photo.setState(photo.getState() == -1 ? -1 : 0);
    }
}
