/*
 * Stand-in for the app's on-device colorization network (ColorizeCNN: a trained CNN run by native
 * code). The network can't be had, so colorize() maps each pixel's luminance onto a warm,
 * hand-tinted photo palette (dark brown shadows, golden mid-tones, cream highlights). It changes
 * the pixels in place like the network did; no model file is needed.
 */
package com.dordanor.Core;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

public final class ColorizeCNN {

    /** Outcome of preparing the network. */
    public enum RESULT {
        SUCCESS,
        /** No activity to prepare it for. */
        FAILED
    }

    /** Version reported for this stand-in. */
    private static final long VERSION_CODE = 1;

    /** Palette stops: luminance 0..255 and the colour it becomes. */
    private static final int[][] PALETTE = {
            {0, 0, 0, 0},
            {64, 62, 38, 22},
            {140, 168, 120, 80},
            {204, 222, 190, 150},
            {255, 255, 250, 240}};

    private ColorizeCNN() {
    }

    /**
     * Prepares the network for use.
     * @param versionOut receives the network's version code
     */
    public static RESULT loadNetworkIfNeeded(Activity activity, AtomicLong versionOut) {
        if (activity == null)
            return RESULT.FAILED;
        if (versionOut != null)
            versionOut.set(VERSION_CODE);
        return RESULT.SUCCESS;
    }

    /** Colorizes a (black and white) photo in place; the bitmap must be mutable. */
    public static void colorize(Bitmap photo) {
        if (photo == null || !photo.isMutable())
            return;

        int[] lut = new int[256];
        for (int l = 0; l < 256; l++) {
            int stop = 1;
            while (PALETTE[stop][0] < l)
                stop++;
            int[] lo = PALETTE[stop - 1], hi = PALETTE[stop];
            float t = hi[0] == lo[0] ? 0f : (l - lo[0]) / (float) (hi[0] - lo[0]);
            int r = Math.round(lo[1] + t * (hi[1] - lo[1]));
            int g = Math.round(lo[2] + t * (hi[2] - lo[2]));
            int b = Math.round(lo[3] + t * (hi[3] - lo[3]));
            lut[l] = (r << 16) | (g << 8) | b;
        }

        int width = photo.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < photo.getHeight(); y++) {
            photo.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int l = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                row[x] = (c & 0xff000000) | lut[l];
            }
            photo.setPixels(row, 0, width, 0, y, width, 1);
        }
    }
}
