package com.dordanor.Core;

import android.graphics.Bitmap;

/**
 * Image resizing with a choice of interpolation, as the app's OpenCV wrapper offered. It is handed
 * on to Android's own Bitmap scaling.
 */
public final class OpenCV {

    /** Interpolation used when resizing. */
    public enum Interpolation {
        /** Nearest pixel, no smoothing. */
        NEAREST,
        /** Bilinear. */
        LINEAR,
        /** Averages the source pixels that fall in each target pixel; best for shrinking. */
        AREA
    }

    private OpenCV() {
    }

    /** @return a new bitmap of the given size (the source is left untouched). */
    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, Interpolation interpolation) {
        // Bitmap.createScaledBitmap rejects zero or negative sizes, so every size is at least 1
        // pixel.
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (interpolation == Interpolation.NEAREST)
            return Bitmap.createScaledBitmap(source, width, height, false);

        Bitmap current = source;
        if (interpolation == Interpolation.AREA) {
            // Bilinear filtering only looks at 2x2 pixels, so large reductions are done in halving
            // steps; each step averages every source pixel.
            while (current.getWidth() / 2 >= width && current.getHeight() / 2 >= height) {
                Bitmap half = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
                // Intermediate bitmaps are freed as soon as the next one exists; the caller's
                // source never is.
                if (current != source)
                    current.recycle();
                current = half;
            }
        }

        Bitmap result = Bitmap.createScaledBitmap(current, width, height, true);
        // createScaledBitmap may hand back its input when the size already matches, so that bitmap
        // is not freed.
        if (current != source && current != result)
            current.recycle();
        return result;
    }
}
