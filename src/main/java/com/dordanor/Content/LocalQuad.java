package com.dordanor.Content;

import android.graphics.BitmapFactory;

import java.io.File;

/**
 * A standalone photo file (a collage or a shared image, for example) handled like an album photo.
 * The file itself is the photo and each of its sizes; its quad spans the whole image.
 */
public class LocalQuad extends AnnotatedQuad {

    private final String mPhotoFilename;

    /**
     * The photo's file stands in for every extracted file and thumbnail, so all four getters below
     * return the same path.
     */
    public LocalQuad(String photoFilename) {
        mPhotoFilename = photoFilename;
        setShotFile(new File(photoFilename));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated; if decoding fails, outWidth and
        // outHeight are -1 and are clamped to 0 below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFilename, options);
        int width = Math.max(0, options.outWidth);
        int height = Math.max(0, options.outHeight);
        // Scales the longer side to SPACE_SIZE. A 4000×3000 image gives x2 = x3 = SPACE_SIZE and
        // y3 = y4 = 3/4 of it. An unreadable image gives a scale of 0, so every corner is 0.
        float scale = Math.max(width, height) > 0 ? SPACE_SIZE / (float) Math.max(width, height) : 0f;
        x2 = x3 = Math.round(width * scale);
        y3 = y4 = Math.round(height * scale);
    }

    @Override
    public String getExtractedFile() {
        return mPhotoFilename;
    }

    @Override
    public String getExtractedThumbFile() {
        return mPhotoFilename;
    }

    @Override
    public String getExtractedThumb2File() {
        return mPhotoFilename;
    }

    @Override
    public String getShotThumbFile() {
        return mPhotoFilename;
    }
}
