package com.dordanor.Content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.ImageUtils;
import com.dordanor.Core.OpenCV;
import com.dordanor.Core.Quad;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.CRC32;

/**
 * One photo cut from a shot: its corners in the shot, its rotation and colour filter, and its
 * metadata (title, date, people...). All photos of a shot are kept in the shot's quads file, in
 * order; a photo's place in that list is its inner index.
 * <p>
 * Files of shot "PhotoN.jpg": thumbnail "PhotoN_thumb.jpg" (the space the corners are given in,
 * see {@link Quad#SPACE_SIZE}), quads file "PhotoN_quads.txt", and per photo the cropped image
 * "PhotoN_inner_&lt;key&gt;.jpg" with "_thumb.jpg" (256 px) and "_thumb2.jpg" (1024 px, for large
 * photos) beside it. The key is a checksum of the corners, rotation and filter, so an edited photo
 * gets new files and the album clean-up removes the old ones.
 */
public class AnnotatedQuad extends Quad {

    /** Longer side of the small thumbnail. */
    private static final int THUMB_SIZE = 256;
    /** Longer side of the big thumbnail ("_thumb2"), made for photos above THUMB2_MIN_SIZE. */
    private static final int THUMB2_SIZE = 1024;
    private static final int THUMB2_MIN_SIZE = 1200;
    private static final int JPEG_QUALITY = 92;

    private static final String KEY_ROTATION = "Rotation";
    private static final String KEY_METADATA = "Metadata";
    private static final String KEY_COLOR_ADJUSTER = "ColorAdjuster";

    private static final String SHOT_EXTENSION = ".jpg";
    private static final String QUADS_SUFFIX = "_quads.txt";

    private File mShotFile;
    private int mInnerPhotoIndex;
    private int mRotation;
    private NSDictionary mMetadata = new NSDictionary();
    private ColorAdjuster mColorAdjuster;

    public AnnotatedQuad() {
    }

    /** A quad with the given corners (top left, top right, bottom right, bottom left). */
    public static AnnotatedQuad fromPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        AnnotatedQuad quad = new AnnotatedQuad();
        quad.x1 = x1;
        quad.y1 = y1;
        quad.x2 = x2;
        quad.y2 = y2;
        quad.x3 = x3;
        quad.y3 = y3;
        quad.x4 = x4;
        quad.y4 = y4;
        return quad;
    }

    // ------------------------------------------------------------------ quads files

    /**
     * Reads the photos of a quads file and appends them to out, with their shot file and inner
     * index set.
     * @param colorDeviation if not null, receives the shot's colour cast as found when it was processed
     * @return false if the file is missing or is not a quads file
     */
    public static boolean quadsFromFile(File quadsFile, List<AnnotatedQuad> out, ColorAdjuster.RGBAColor colorDeviation) {
        NSDictionary dict = readQuadsFile(quadsFile);
        if (dict == null)
            return false;

        File shot = shotFileForQuadsFile(quadsFile);
        List<NSDictionary> items = quadDictionaries(dict);
        for (int i = 0; i < items.size(); i++) {
            AnnotatedQuad quad = new AnnotatedQuad();
            quad.readDictionary(items.get(i));
            quad.mShotFile = shot;
            quad.mInnerPhotoIndex = i;
            out.add(quad);
        }

        if (colorDeviation != null && dict.get(KEY_COLOR_DEVIATION) instanceof NSDictionary) {
            NSDictionary deviation = (NSDictionary) dict.get(KEY_COLOR_DEVIATION);
            colorDeviation.r = floatValue(deviation, "R");
            colorDeviation.g = floatValue(deviation, "G");
            colorDeviation.b = floatValue(deviation, "B");
            colorDeviation.a = floatValue(deviation, "A");
        }
        return true;
    }

    /**
     * Writes the photos of one shot to its quads file (replacing the photos there, keeping the
     * shot's other facts). The quads' inner indexes are set to their places in the list.
     */
    public static boolean saveQuadsToFile(File quadsFile, List<AnnotatedQuad> quads) {
        for (int i = 0; i < quads.size(); i++) {
            quads.get(i).mInnerPhotoIndex = i;
        }
        return serializeToFile(quads.toArray(new Quad[0]), false, quadsFile);
    }

    /**
     * Turns a quads file into the marker of a shot whose photos all moved to another album; the
     * original shots screen hides such shots.
     */
    static boolean saveMovedMarker(File quadsFile) {
        NSDictionary dict = new NSDictionary();
        dict.put(KEY_MOVED, true);
        return FileUtils.atomicWritePlist(dict, quadsFile);
    }

    private static File shotFileForQuadsFile(File quadsFile) {
        String name = quadsFile.getName();
        if (name.endsWith(QUADS_SUFFIX))
            name = name.substring(0, name.length() - QUADS_SUFFIX.length());
        return new File(quadsFile.getParentFile(), name + SHOT_EXTENSION);
    }

    @Override
    protected NSDictionary toDictionary() {
        NSDictionary dict = super.toDictionary();
        dict.put(KEY_ROTATION, mRotation);
        if (mMetadata != null && mMetadata.size() > 0)
            dict.put(KEY_METADATA, mMetadata);
        if (mColorAdjuster != null)
            dict.put(KEY_COLOR_ADJUSTER, mColorAdjuster.toDictionary());
        return dict;
    }

    @Override
    protected void readDictionary(NSDictionary dict) {
        super.readDictionary(dict);
        mRotation = normalizedRotation(intValue(dict, KEY_ROTATION));
        NSObject metadata = dict.get(KEY_METADATA);
        mMetadata = metadata instanceof NSDictionary ? (NSDictionary) metadata : new NSDictionary();
        NSObject adjuster = dict.get(KEY_COLOR_ADJUSTER);
        mColorAdjuster = adjuster instanceof NSDictionary ? ColorAdjuster.fromDictionary((NSDictionary) adjuster) : null;
    }

    /** A copy of this photo that belongs to another shot file (used when photos move). */
    AnnotatedQuad copyForShot(File shotFile, int innerIndex) {
        AnnotatedQuad copy = new AnnotatedQuad();
        copy.readDictionary(toDictionary());
        copy.mMetadata = mMetadata.clone();
        copy.mShotFile = shotFile;
        copy.mInnerPhotoIndex = innerIndex;
        return copy;
    }

    // ------------------------------------------------------------------ properties

    public File getShotFile() {
        return mShotFile;
    }

    public void setShotFile(File shotFile) {
        mShotFile = shotFile;
    }

    /** @return this photo's place in its shot's quads file. */
    public int getInnerPhotoIndex() {
        return mInnerPhotoIndex;
    }

    public void setInnerPhotoIndex(int innerPhotoIndex) {
        mInnerPhotoIndex = innerPhotoIndex;
    }

    /** @return the clockwise rotation of the cropped photo, in degrees (0, 90, 180 or 270). */
    public int getIntRotation() {
        return mRotation;
    }

    public void setRotation(int degrees) {
        mRotation = normalizedRotation(degrees);
    }

    /** @return the photo's metadata dictionary (never null; changes go to the next save). */
    public NSDictionary getMetadata() {
        return mMetadata;
    }

    public void setMetadata(NSDictionary metadata) {
        mMetadata = metadata != null ? metadata : new NSDictionary();
    }

    /** @return the photo's colour filter, or null for none. */
    public ColorAdjuster getColorAdjuster() {
        return mColorAdjuster;
    }

    public void setColorAdjuster(ColorAdjuster colorAdjuster) {
        mColorAdjuster = colorAdjuster;
    }

    // ------------------------------------------------------------------ file names

    /** The shot's path without ".jpg". */
    private String shotBasePath() {
        String path = mShotFile.getAbsolutePath();
        return path.toLowerCase(Locale.ROOT).endsWith(SHOT_EXTENSION) ? path.substring(0, path.length() - SHOT_EXTENSION.length()) : path;
    }

    /**
     * The part added to the shot's name to name this photo's files: "_inner_" and a checksum of
     * everything that shapes the cropped image.
     */
    public String getExtractedShotSuffix() {
        String key = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,r%d,%s", x1, y1, x2, y2, x3, y3, x4, y4, mRotation,
                mColorAdjuster != null && !mColorAdjuster.isIdentity() ? mColorAdjuster.toString() : "");
        CRC32 crc = new CRC32();
        crc.update(key.getBytes());
        return String.format(Locale.US, "_inner_%08x", crc.getValue());
    }

    /** @return the path of the full-size cropped photo. */
    public String getExtractedFile() {
        return shotBasePath() + getExtractedShotSuffix() + SHOT_EXTENSION;
    }

    /** @return the path of the cropped photo's small (256 px) thumbnail. */
    public String getExtractedThumbFile() {
        return shotBasePath() + getExtractedShotSuffix() + "_thumb.jpg";
    }

    /** @return the path of the cropped photo's big (1024 px) thumbnail; only large photos have one. */
    public String getExtractedThumb2File() {
        return shotBasePath() + getExtractedShotSuffix() + "_thumb2.jpg";
    }

    /** @return the path of the shot's thumbnail. */
    public String getShotThumbFile() {
        return shotBasePath() + "_thumb.jpg";
    }

    /** @return the path of the shot's quads file. */
    public String getQuadFile() {
        return shotBasePath() + QUADS_SUFFIX;
    }

    /** @return the album folder. */
    public File getAlbumFile() {
        return mShotFile.getParentFile();
    }

    /** @return the album's id (its folder name). */
    public String getAlbumId() {
        return getAlbumFile().getName();
    }

    /** @return the id used in the album's reorder.txt and cover entry: "&lt;shot&gt;_&lt;inner index&gt;". */
    public String getReorderId() {
        String name = mShotFile.getName();
        if (name.toLowerCase(Locale.ROOT).endsWith(SHOT_EXTENSION))
            name = name.substring(0, name.length() - SHOT_EXTENSION.length());
        return name + "_" + mInnerPhotoIndex;
    }

    // ------------------------------------------------------------------ cropping

    /**
     * Cuts this photo out of a shot bitmap: straightens the quad (perspective), turns it by the
     * rotation and applies the colour filter.
     * @param shot the shot as stored, or its thumbnail (any size; the corners are scaled to it)
     * @param exifOrientation the stored image's EXIF orientation (0 or 1 if already upright)
     * @param adjuster colour filter, or null
     * @param rotation clockwise degrees
     * @param maxSize longest side of the result, or 0 for the natural size
     * @param margin pixels of the surrounding shot kept around the photo
     * @param negative whether the shot is of a film negative, whose colours are inverted
     * @return the photo, or null if the quad is degenerate
     */
    public Bitmap cropFromBitmap(Bitmap shot, int exifOrientation, ColorAdjuster adjuster, int rotation, int maxSize, int margin, boolean negative) {
        int width = shot.getWidth();
        int height = shot.getHeight();

        // corners in the upright shot's pixels, then in the stored image's pixels
        float[] src = corners();
        float scale = Math.max(width, height) / (float) SPACE_SIZE;
        for (int i = 0; i < src.length; i++) {
            src[i] *= scale;
        }
        Matrix toRaw = new Matrix();
        ImageUtils.orientationMatrix(exifOrientation, width, height).invert(toRaw);
        toRaw.mapPoints(src);

        float photoWidth = (distance(src, 0, 1) + distance(src, 3, 2)) / 2f;
        float photoHeight = (distance(src, 0, 3) + distance(src, 1, 2)) / 2f;
        if (photoWidth < 1f || photoHeight < 1f)
            return null;

        float outWidth = photoWidth + 2 * margin;
        float outHeight = photoHeight + 2 * margin;
        float[] dst = {margin, margin, margin + photoWidth, margin, margin + photoWidth, margin + photoHeight, margin, margin + photoHeight};

        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4))
            return null;

        int degrees = normalizedRotation(rotation);
        if (degrees != 0) {
            matrix.postRotate(degrees);
            if (degrees == 90) {
                matrix.postTranslate(outHeight, 0);
            } else if (degrees == 180) {
                matrix.postTranslate(outWidth, outHeight);
            } else {
                matrix.postTranslate(0, outWidth);
            }
            if (degrees != 180) {
                float swap = outWidth;
                outWidth = outHeight;
                outHeight = swap;
            }
        }

        if (maxSize > 0 && Math.max(outWidth, outHeight) > maxSize) {
            float fit = maxSize / Math.max(outWidth, outHeight);
            matrix.postScale(fit, fit);
            outWidth *= fit;
            outHeight *= fit;
        }

        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(outWidth)), Math.max(1, Math.round(outHeight)), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix colors = new ColorMatrix();
        boolean filtered = false;
        if (negative) {
            colors.set(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});
            filtered = true;
        }
        if (adjuster != null && !adjuster.isIdentity()) {
            colors.postConcat(adjuster.getColorMatrix());
            filtered = true;
        }
        if (filtered)
            paint.setColorFilter(new ColorMatrixColorFilter(colors));

        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(shot, matrix, paint);
        return result;
    }

    /**
     * Crops the photo from the full shot and saves the full-size image, the big thumbnail (for
     * large photos) and the small thumbnail.
     * @param thumbFile where the small thumbnail goes
     * @param thumbsOnly true to save only the thumbnails
     * @return whether every file was written
     */
    public boolean cropAndSaveAllSizes(Bitmap shot, int exifOrientation, ColorAdjuster adjuster, int rotation, String thumbFile, boolean thumbsOnly, boolean negative) {
        Bitmap photo = cropFromBitmap(shot, exifOrientation, adjuster, rotation, 0, 0, negative);
        if (photo == null)
            return false;

        boolean ok = true;
        if (!thumbsOnly)
            ok = ImageUtils.saveJpeg(photo, new File(getExtractedFile()), JPEG_QUALITY);

        int longest = Math.max(photo.getWidth(), photo.getHeight());
        if (longest > THUMB2_MIN_SIZE)
            ok &= saveScaled(photo, THUMB2_SIZE, getExtractedThumb2File());
        ok &= saveScaled(photo, THUMB_SIZE, thumbFile != null ? thumbFile : getExtractedThumbFile());

        photo.recycle();
        return ok;
    }

    private static boolean saveScaled(Bitmap photo, int longestSide, String path) {
        float factor = Math.min(1f, longestSide / (float) Math.max(photo.getWidth(), photo.getHeight()));
        Bitmap scaled = factor < 1f
                ? OpenCV.createScaledBitmap(photo, (int) (photo.getWidth() * factor), (int) (photo.getHeight() * factor), OpenCV.Interpolation.AREA)
                : photo;
        boolean ok = ImageUtils.saveJpeg(scaled, new File(path), JPEG_QUALITY);
        if (scaled != photo)
            scaled.recycle();
        return ok;
    }

    private static float distance(float[] points, int a, int b) {
        return (float) Math.hypot(points[2 * a] - points[2 * b], points[2 * a + 1] - points[2 * b + 1]);
    }

    private static int normalizedRotation(int degrees) {
        int quarter = Math.round(degrees / 90f);
        return ((quarter % 4) + 4) % 4 * 90;
    }

    private static float floatValue(NSDictionary dict, String key) {
        NSObject value = dict.get(key);
        return value instanceof NSNumber ? ((NSNumber) value).floatValue() : 0f;
    }

    // ------------------------------------------------------------------ identity

    /** Photos are equal when they are the same place in the same shot, cropped the same way. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        AnnotatedQuad other = (AnnotatedQuad) o;
        return mInnerPhotoIndex == other.mInnerPhotoIndex
                && Objects.equals(mShotFile, other.mShotFile)
                && getExtractedShotSuffix().equals(other.getExtractedShotSuffix());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mShotFile, mInnerPhotoIndex);
    }
}
