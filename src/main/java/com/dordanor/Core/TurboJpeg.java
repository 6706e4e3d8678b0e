package com.dordanor.Core;

import android.graphics.Bitmap;

import java.io.File;

/**
 * JPEG decoding. The app's fast native decoder is handed on to Android's own BitmapFactory; the
 * result is a mutable ARGB_8888 bitmap, as the native decoder gave.
 */
public final class TurboJpeg {

    private TurboJpeg() {
    }

    /** @return the decoded image, or null if the file is missing or unreadable. */
    public static Bitmap decodeFile(String path) {
        // Any format BitmapFactory can read is decoded, not only JPEG.
        return ImageUtils.loadBitmap(path);
    }

    /** @return the decoded image, or null if the file is missing or unreadable. */
    public static Bitmap decodeFile(File file) {
        // A null file gives null, as a missing path does.
        return file != null ? ImageUtils.loadBitmap(file.getAbsolutePath()) : null;
    }
}
