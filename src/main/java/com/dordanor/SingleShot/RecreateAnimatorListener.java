/*
 * Completes the cross-fade that swaps in a recreated photo bitmap. It is attached to the animation
 * that fades the activity's photo view out. At the end it moves the new bitmap and matrix into the
 * photo view, shows the view again, and drops the temporary view that sat beneath it. It then
 * updates the activity's shared state and runs the owner's optional callback.
 */
package com.dordanor.SingleShot;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import graphics.MatrixUtils;

class RecreateAnimatorListener implements Animator.AnimatorListener {
    private static final String TAG = "SinglePhotoActivity";

    final ImageView view;
    final Bitmap bitmap;
    final RecreateRunnable owner;

    RecreateAnimatorListener(RecreateRunnable owner, Bitmap bitmap, ImageView view) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Log.d(TAG, "run: recreate start animation");
        // Stays true for the whole fade; onAnimationEnd clears it again.
        owner.activity.isAnimating2 = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d(TAG, "run: recreate end animation");

        // markEdited is fixed when the RecreateRunnable is built, so a recreate that only changes
        // geometry can leave colorsEdited untouched.
        if (owner.markEdited) owner.activity.colorsEdited = true;
        owner.activity.rotateTimer = null;

        owner.activity.editState = 2;

        // The temporary view was given this same bitmap and activity.imageMatrix, so the photo
        // view now matches it exactly before it is made visible again.
        owner.activity.photoView.setImageBitmap(bitmap);
        owner.activity.photoView.setImageMatrix(owner.activity.imageMatrix);

        // The fade left the alpha at 0; restoring 255 brings the photo view back on top of the
        // temporary view.
        owner.activity.photoView.setImageAlpha(255);

        // Remove the transient view
        owner.activity.rootLayout.removeView(view);

        owner.activity.photoBitmap = bitmap;
        owner.activity.interactive = true;
        owner.activity.isAnimating2 = false;

        // baseScale follows the matrix that addImageView fitted to the new bitmap.
        owner.activity.baseScale = MatrixUtils.getScale(owner.activity.imageMatrix);

        if (owner.onDone != null) owner.onDone.run();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
