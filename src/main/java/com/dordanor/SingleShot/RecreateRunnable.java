/*
 * Rebuilds the current photo's bitmap and swaps it into the activity with a fade. run renders the
 * bitmap on the calling thread from the full-resolution bitmap, the file's EXIF orientation and
 * the photo's crop, rotation and color settings. The swap is then posted to the UI thread. There,
 * addImageView puts the new bitmap in a temporary view under the photo view, and fadeOutImage
 * fades the photo view out. RecreateAnimatorListener finishes the swap when the fade ends. It
 * reads markEdited, activity and onDone from this object.
 */
package com.dordanor.SingleShot;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import photos.PhotoItem;

import java.io.IOException;

class RecreateRunnable implements Runnable {
    private static final String TAG = "SinglePhotoActivity";

    /**
     * Read by RecreateAnimatorListener, which sets activity.colorsEdited when this is true.
     */
    final boolean markEdited;
    final SinglePhotoActivity activity;
    /**
     * May be null; otherwise it runs on the UI thread after the fade has finished.
     */
    final Runnable onDone;
    RecreateRunnable(SinglePhotoActivity activity, boolean markEdited, Runnable onDone) {
        this.activity = activity;
        this.markEdited = markEdited;
        this.onDone = onDone;
    }

    // Add a transient view with the new bitmap at the bottom of the root layout. Init scaling and position
    private ImageView addImageView(Bitmap bitmap) {
        ImageView imageView = new ImageView(activity);

        // Init image view
        imageView.setId(View.generateViewId());
        // Copying the photo view's layout params and position makes the temporary view cover
        // exactly the same area.
        imageView.setLayoutParams(activity.photoView.getLayoutParams());
        imageView.setX(activity.photoView.getX());
        imageView.setY(activity.photoView.getY());
        imageView.setImageBitmap(bitmap);
        // Overwrites the activity's shared imageMatrix in place. The listener later applies this
        // same matrix to the photo view, so both views show the bitmap at the same scale and
        // position.
        activity.imageMatrix.set(activity.fitBitmapMatrix(bitmap));

        // Init matrix
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(activity.imageMatrix);

        // Index 0 puts the view below the root's other children, so the photo view hides it until
        // its fade reveals it.
        activity.rootLayout.addView(imageView, 0);

        return imageView;
    }

    // Start the fade animation. The view passed will be removed when done.
    private void fadeOutImage(Bitmap bitmap, ImageView view) {
        // With a single target value, the animator starts from the view's current imageAlpha and
        // runs to 0 over 300 ms.
        ObjectAnimator imageFadeOutAnimation = ObjectAnimator.ofObject(activity.photoView, "imageAlpha", new IntEvaluator(),
                0);

        imageFadeOutAnimation.setDuration(300);
        imageFadeOutAnimation.addListener(new RecreateAnimatorListener(this, bitmap, view));
        imageFadeOutAnimation.start();
    }

    // Swap in the new bitmap with a fade animation
    private void swapWithAnimation(Bitmap bitmap) {
        ImageView view = addImageView(bitmap);
        fadeOutImage(bitmap, view);
    }

    private Bitmap createRecreatedBitmap() {
        int jpegOrientation;

        ExifInterface exif;
        try {
            String shotKey = PhotoItem.getShotPath(
                    activity.photoPaths.get(activity.currentIndex));
            String filepath = shotKey;
            // A photo path with no shot path makes this return null, and run then skips the swap.
            if (shotKey == null) {
                Log.i(TAG, "recreateImage: Can't get the shot path from inner name");
                return null;
            }
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            Log.e(TAG, "recreateImage: ", e);
            return null;
        }

        String orientationStr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        if (orientationStr == null) {
            Log.i(TAG, "recreateImage: can't get jpegOrientation, putting ORIENTATION_NORMAL"); // ORIENTATION_NORMAL = 1
            orientationStr = Integer.toString(1);
        }
        jpegOrientation = (Integer.parseInt(orientationStr));

        // The 4000 and 11 arguments are passed straight to renderBitmap; the EXIF orientation goes
        // with the crop points so the render can account for the file's stored rotation.
        return activity.currentPhoto.renderBitmap(
                activity.fullResBitmap,
                jpegOrientation,

                activity.currentPhoto.getCropPoints(),
                activity.currentPhoto.getRotationAngle(),

                4000,
                11,
                activity.currentPhoto.getColorAdjustments());
    }

    @Override
    public void run() {
        Log.d(TAG, "run: recreate");

        Bitmap bitmap = createRecreatedBitmap();
        // A null result from any failure above leaves the displayed photo unchanged.
        if (bitmap == null) return;

        // The bitmap has a java reference when you post it, so we can swap it later on
        activity.runOnUiThread(() -> swapWithAnimation(bitmap));
    }
}
