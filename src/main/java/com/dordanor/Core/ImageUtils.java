package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Bitmap helpers: decoding, JPEG saving and EXIF orientation. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes an image file into a mutable ARGB_8888 bitmap (callers may paint on it or change
     * its pixels in place).
     * @return the bitmap, or null if the file is missing or not an image
     */
    public static Bitmap loadBitmap(String path) {
        // A missing or null path returns null before any decoding is tried.
        if (path == null || !new File(path).isFile())
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Saves the bitmap as a JPEG, atomically. */
    public static boolean saveJpeg(Bitmap bitmap, File file, int quality) {
        if (bitmap == null)
            return false;
        // The JPEG is built in memory first, so the file is replaced only once the whole image has
        // encoded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes))
            return false;
        return FileUtils.atomicWriteFile(bytes.toByteArray(), file);
    }

    /** @return the EXIF orientation tag of a JPEG file (1..8), or 0 if it has none. */
    public static int exifOrientation(String path) {
        try {
            // Any exception while reading the file gives 0, the same as a missing tag.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The matrix that turns a stored (raw) image of the given size upright according to its EXIF
     * orientation, with the result placed at the origin.
     */
    public static Matrix orientationMatrix(int exifOrientation, int width, int height) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // The mirror is applied after the rotation: a quarter turn, then a horizontal
                // flip.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // Normal, 0 and unknown values give the identity, which needs no shift.
                return matrix;
        }
        // Turns and flips move the image into negative coordinates, so it is shifted back by the
        // mapped top left. For example, a quarter turn of 400x300 maps to x -300..0, y 0..400, so
        // the shift is (300, 0).
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        return matrix;
    }

    /** @return whether the orientation swaps width and height. */
    public static boolean orientationSwapsSides(int exifOrientation) {
        // In EXIF numbering, the values 5 to 8 are exactly the ones with a quarter turn.
        return exifOrientation >= ExifInterface.ORIENTATION_TRANSPOSE && exifOrientation <= ExifInterface.ORIENTATION_ROTATE_270;
    }
}
