package com.dordanor.Core;

import android.graphics.Bitmap;

/**
 * Tells black and white (or toned, such as sepia) photos from colour ones, from pixel statistics.
 * Each pixel's chroma is a 2-D vector (red-green, yellow-blue). In a monochrome photo all vectors
 * point one way (the tone) or are near zero, so the spread across that direction is tiny, and a
 * tone is never strongly saturated; colour photos spread in every direction.
 */
public final class AutoDetectBW {

    /** Chroma spread across the main tone (0..255 units) below which a photo counts as monochrome. */
    private static final double MONOCHROME_SPREAD = 6.0;
    /** Mean chroma above which a photo is too colourful to be a toned print. */
    private static final double MAX_TONE_CHROMA = 75.0;

    private AutoDetectBW() {
    }

    /** @return 1 for a black and white photo, 0 for a colour photo, -1 if it cannot tell. */
    public static int detectIsBW(Bitmap photo) {
        if (photo == null || photo.isRecycled() || photo.getWidth() == 0 || photo.getHeight() == 0)
            return -1;

        int width = photo.getWidth();
        int height = photo.getHeight();
        // Step that samples about 20000 pixels: 4000x3000 gives sqrt(600) = 24, about 167 by 125
        // samples.
        int step = Math.max(1, (int) Math.sqrt((double) width * height / 20000.0));

        // Second moments (about zero, not the mean) of the pixels' chroma vectors.
        double sumAA = 0, sumBB = 0, sumAB = 0;
        int count = 0;
        int[] row = new int[width];
        for (int y = 0; y < height; y += step) {
            photo.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                int c = row[x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Both axes range over -255..255; alpha is ignored.
                double ca = r - g;
                double cb = (r + g) / 2.0 - b;
                sumAA += ca * ca;
                sumBB += cb * cb;
                sumAB += ca * cb;
                count++;
            }
        }
        if (count == 0)
            return -1;

        double saa = sumAA / count, sbb = sumBB / count, sab = sumAB / count;
        // smaller eigenvalue of the moment matrix: the spread across the main tone direction
        double half = (saa - sbb) / 2.0;
        // Smaller eigenvalue of the symmetric matrix [saa sab; sab sbb]. A photo whose chroma all
        // lies along one direction gives 0 here.
        double minor = (saa + sbb) / 2.0 - Math.sqrt(half * half + sab * sab);
        // max(0) guards against a slightly negative value from rounding.
        double spread = Math.sqrt(Math.max(0, minor));
        // Root of the trace: the root mean square length of the chroma vectors.
        double chroma = Math.sqrt(saa + sbb);
        return spread < MONOCHROME_SPREAD && chroma < MAX_TONE_CHROMA ? 1 : 0;
    }
}
