package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shot processing: turns a new shot into photos. It writes the shot's thumbnail, finds the photos
 * in it ({@link QuadsCNN}), picks each photo's automatic enhancement filter, writes the quads file
 * and crops every photo in all sizes. Also the bitmap loading and scaling the screens share.
 */
public final class Algo {
    private static final String TAG = "Algo";

    private static final int SHOT_THUMB_QUALITY = 90;
    /** Longer side of the preview crop the automatic filter is measured on. */
    private static final int FILTER_SAMPLE_SIZE = 256;

    /** Whether the automatic filter is off; null until set or first read from the settings. */
    private static Boolean sNoAutoFilter;

    /** Facts about one processing run. */
    public static class ProcessingInfo {
        /** Time spent finding the photos, in milliseconds. */
        public long CNNTime;
    }

    private Algo() {
    }

    /** Turns the automatic enhancement filter off (true) or on for shots processed from now on. */
    public static synchronized void setNoAutoFilter(boolean noAutoFilter) {
        sNoAutoFilter = noAutoFilter;
    }

    private static synchronized boolean isNoAutoFilter() {
        // Read once; a value set through setNoAutoFilter wins over the stored setting.
        if (sNoAutoFilter == null)
            sNoAutoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1;
        return sNoAutoFilter;
    }

    /** @return the decoded image (mutable), or null. */
    public static Bitmap loadBitmap(File file) {
        return file != null ? ImageUtils.loadBitmap(file.getAbsolutePath()) : null;
    }

    /** @return the decoded image (mutable), or null. */
    public static Bitmap loadBitmap(String path) {
        return ImageUtils.loadBitmap(path);
    }

    /** @return a new bitmap of the given size. */
    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, boolean filter) {
        // Sizes are kept at least 1, since Bitmap.createScaledBitmap throws for a width or height
        // below 1.
        return Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), filter);
    }

    /**
     * Processes a new shot: writes "&lt;shot&gt;_thumb.jpg" (upright, longer side
     * {@link Quad#SPACE_SIZE}), finds its photos, writes "&lt;shot&gt;_quads.txt" and crops the
     * photos. The camera animation follows these files as they appear, in this order.
     * @param negative whether the shot is of a film negative
     * @param justOne whether the shot holds a single photo
     * @param autoTint strength (0..1) of the automatic white balance
     * @return whether the shot could be read and its quads file written
     */
    public static boolean processPhoto(File shot, ProcessingInfo info, boolean negative, boolean justOne, double autoTint) {
        Bitmap raw = TurboJpeg.decodeFile(shot);
        if (raw == null) {
            Log.w(TAG, "Unreadable shot " + shot);
            return false;
        }
        int orientation = ImageUtils.exifOrientation(shot.getAbsolutePath());

        try {
            Bitmap thumb = uprightThumbnail(raw, orientation);
            // Only a lowercase ".jpg" ending is stripped; any other name keeps its full path as
            // the base, so the files become "<name>_thumb.jpg" beside it.
            String base = shot.getAbsolutePath().replaceAll("\\.jpg$", "");
            ImageUtils.saveJpeg(thumb, new File(base + "_thumb.jpg"), SHOT_THUMB_QUALITY);

            long start = SystemClock.uptimeMillis();
            List<int[]> found = QuadsCNN.detect(thumb, justOne);
            if (info != null)
                info.CNNTime = SystemClock.uptimeMillis() - start;

            boolean autoFilter = !isNoAutoFilter();
            List<AnnotatedQuad> quads = new ArrayList<>();
            ColorAdjuster.RGBAColor deviation = new ColorAdjuster.RGBAColor();
            int measured = 0;
            for (int[] c : found) {
                AnnotatedQuad quad = AnnotatedQuad.fromPoints(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
                quad.setShotFile(shot);
                quad.setInnerPhotoIndex(quads.size());

                // Measured on the thumbnail rather than the full shot, and at most 256 pixels on
                // the longer side, so the cost per photo stays small.
                Bitmap sample = quad.cropFromBitmap(thumb, 0, null, 0, FILTER_SAMPLE_SIZE, 0, negative);
                // A quad whose sample cannot be made is still kept, but gets no adjuster and does
                // not count towards the average cast.
                if (sample != null) {
                    ColorAdjuster.RGBAColor cast = new ColorAdjuster.RGBAColor();
                    // Computed even with the automatic filter off, because the cast it measures
                    // still feeds the shot's colour deviation.
                    ColorAdjuster adjuster = ColorAdjuster.automatic(sample, autoTint, cast);
                    if (autoFilter)
                        quad.setColorAdjuster(adjuster);
                    deviation.r += cast.r;
                    deviation.g += cast.g;
                    deviation.b += cast.b;
                    measured++;
                    sample.recycle();
                }
                quads.add(quad);
            }
            // The average is over measured photos only; with none, every channel of the deviation,
            // alpha included, stays 0.
            if (measured > 0) {
                deviation.r /= measured;
                deviation.g /= measured;
                deviation.b /= measured;
                deviation.a = 1f;
            }
            // The thumbnail is not needed after sampling; raw stays alive for the full-resolution
            // crops below.
            thumb.recycle();

            NSDictionary extras = new NSDictionary();
            NSDictionary deviationEntry = new NSDictionary();
            deviationEntry.put("R", (double) deviation.r);
            deviationEntry.put("G", (double) deviation.g);
            deviationEntry.put("B", (double) deviation.b);
            deviationEntry.put("A", (double) deviation.a);
            extras.put(Quad.KEY_COLOR_DEVIATION, deviationEntry);

            File quadsFile = new File(base + "_quads.txt");
            // On this failure no photo is cropped, although the thumbnail is already on disk.
            if (!Quad.writeQuadsFile(quads.toArray(new Quad[0]), false, extras, quadsFile))
                return false;

            for (AnnotatedQuad quad : quads) {
                // A failed crop is only logged and does not change the result.
                if (!quad.cropAndSaveAllSizes(raw, orientation, quad.getColorAdjuster(), quad.getIntRotation(), quad.getExtractedThumbFile(), false, negative))
                    Log.w(TAG, "Could not crop photo " + quad.getInnerPhotoIndex() + " of " + shot);
            }
            return true;
        } finally {
            // Runs on every path, including the early return and exceptions.
            raw.recycle();
        }
    }

    /** The stored shot turned upright and scaled so that its longer side is Quad.SPACE_SIZE. */
    private static Bitmap uprightThumbnail(Bitmap raw, int orientation) {
        // Scale can exceed 1, so a shot smaller than SPACE_SIZE is enlarged. A 4000x3000 shot gets
        // scale SPACE_SIZE/4000, so the thumbnail is SPACE_SIZE wide and three quarters of that
        // high.
        float scale = Quad.SPACE_SIZE / (float) Math.max(raw.getWidth(), raw.getHeight());
        Bitmap scaled = OpenCV.createScaledBitmap(raw, Math.round(raw.getWidth() * scale), Math.round(raw.getHeight() * scale),
                OpenCV.Interpolation.AREA);
        // EXIF orientation 1 is upright; it and anything below keep the scaled image as is.
        if (orientation <= 1)
            return scaled;

        int width = scaled.getWidth();
        int height = scaled.getHeight();
        boolean swap = ImageUtils.orientationSwapsSides(orientation);
        // For orientations that swap sides, the target is height by width.
        Bitmap thumb = Bitmap.createBitmap(swap ? height : width, swap ? width : height, Bitmap.Config.ARGB_8888);
        new Canvas(thumb).drawBitmap(scaled, ImageUtils.orientationMatrix(orientation, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        scaled.recycle();
        return thumb;
    }
}
