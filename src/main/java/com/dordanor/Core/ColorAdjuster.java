package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.Locale;

/**
 * A colour filter for a photo: tint, saturation, contrast and brightness, applied in that order
 * through one {@link ColorMatrix}. It is saved with its photo in the quads file, so a re-crop of the
 * photo gives the same colours.
 */
public class ColorAdjuster {

    /** A colour with float channels, 0..1 for a plain colour (deviations may be negative). */
    public static class RGBAColor {
        public float r;
        public float g;
        public float b;
        public float a;

        public RGBAColor() {
        }

        public RGBAColor(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }

    private static final String KEY_BRIGHTNESS = "Brightness";
    private static final String KEY_CONTRAST = "Contrast";
    private static final String KEY_SATURATION = "Saturation";
    private static final String KEY_TINT = "Tint";

    /** Share of a photo's colour cast that the automatic filter removes at full tint level. */
    private static final double WHITE_BALANCE_STRENGTH = 0.6;

    /** Added to every channel, as a fraction of full scale (-1..1, 0 = unchanged). */
    private float mBrightness;
    /** Spread around mid grey (0 = flat grey, 1 = unchanged, 2 = double). */
    private float mContrast = 1f;
    /** 0 = black and white, 1 = unchanged, above 1 = more vivid. */
    private float mSaturation = 1f;
    /** Tint colour (r, g, b) laid over the photo with strength a (0 = no tint). */
    private final RGBAColor mTint = new RGBAColor(1f, 1f, 1f, 0f);

    /** An adjuster that leaves colours as they are. */
    public ColorAdjuster() {
    }

    public ColorAdjuster(float brightness, float contrast, float saturation, RGBAColor tint) {
        setBrightness(brightness);
        setContrast(contrast);
        setSaturation(saturation);
        setTint(tint);
    }

    public void setBrightness(float brightness) {
        mBrightness = clamp(brightness, -1f, 1f);
    }

    public void setContrast(float contrast) {
        mContrast = clamp(contrast, 0f, 4f);
    }

    public void setSaturation(float saturation) {
        mSaturation = clamp(saturation, 0f, 4f);
    }

    public void setTint(RGBAColor tint) {
        if (tint == null) {
            mTint.r = mTint.g = mTint.b = 1f;
            mTint.a = 0f;
            return;
        }
        mTint.r = clamp(tint.r, 0f, 1f);
        mTint.g = clamp(tint.g, 0f, 1f);
        mTint.b = clamp(tint.b, 0f, 1f);
        mTint.a = clamp(tint.a, 0f, 1f);
    }

    /** @return whether applying this adjuster changes nothing. */
    public boolean isIdentity() {
        // Exact compares work because the neutral values pass through the clamps unchanged.
        return mBrightness == 0f && mContrast == 1f && mSaturation == 1f && mTint.a == 0f;
    }

    /** The colour matrix of this adjuster (tint, then saturation, contrast and brightness). */
    public ColorMatrix getColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();

        if (mTint.a > 0f) {
            // Luminance-normalised gains, so a tint shifts the hue without darkening the photo.
            float lum = 0.299f * mTint.r + 0.587f * mTint.g + 0.114f * mTint.b;
            // Dividing by the tint's luminance keeps grey's luminance at full strength. For tint
            // (1, 0.8, 0.6) lum is 0.837, so at a = 1 the gains are 1.19, 0.96 and 0.72. A
            // near-black tint (lum 0.01 or less) skips the normalising, which would give huge
            // gains.
            float k = lum > 0.01f ? 1f / lum : 1f;
            float a = mTint.a;
            // Each gain blends 1 (at a = 0) with the normalised tint (at a = 1).
            matrix.setScale(1f - a + a * mTint.r * k, 1f - a + a * mTint.g * k, 1f - a + a * mTint.b * k, 1f);
        }

        if (mSaturation != 1f) {
            ColorMatrix saturation = new ColorMatrix();
            saturation.setSaturation(mSaturation);
            // postConcat applies each step after the ones before, which gives the order tint,
            // saturation, contrast, brightness.
            matrix.postConcat(saturation);
        }

        if (mContrast != 1f || mBrightness != 0f) {
            // Contrast pivots on 128, so mid grey stays put. With contrast 1.5 and no brightness
            // the offset is -64: 128 stays 128 and 200 becomes 236. Brightness 0.1 adds 25.5 to
            // every channel.
            float offset = 128f * (1f - mContrast) + 255f * mBrightness;
            matrix.postConcat(new ColorMatrix(new float[]{
                    mContrast, 0, 0, 0, offset,
                    0, mContrast, 0, 0, offset,
                    0, 0, mContrast, 0, offset,
                    0, 0, 0, 1, 0}));
        }

        return matrix;
    }

    /** @return a new bitmap with this adjuster's colours; the source is left untouched. */
    public Bitmap apply(Bitmap source) {
        // The result is always ARGB_8888, whatever the source's config.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix()));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /** The dictionary saved in the quads file. */
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put(KEY_BRIGHTNESS, (double) mBrightness);
        dict.put(KEY_CONTRAST, (double) mContrast);
        dict.put(KEY_SATURATION, (double) mSaturation);
        NSDictionary tint = new NSDictionary();
        tint.put("R", (double) mTint.r);
        tint.put("G", (double) mTint.g);
        tint.put("B", (double) mTint.b);
        tint.put("A", (double) mTint.a);
        dict.put(KEY_TINT, tint);
        return dict;
    }

    /** Reads an adjuster saved by {@link #toDictionary()}; missing values stay neutral. */
    public static ColorAdjuster fromDictionary(NSDictionary dict) {
        ColorAdjuster adjuster = new ColorAdjuster();
        if (dict == null)
            return adjuster;

        adjuster.setBrightness(floatValue(dict, KEY_BRIGHTNESS, 0f));
        adjuster.setContrast(floatValue(dict, KEY_CONTRAST, 1f));
        adjuster.setSaturation(floatValue(dict, KEY_SATURATION, 1f));
        NSObject tint = dict.get(KEY_TINT);
        if (tint instanceof NSDictionary) {
            NSDictionary t = (NSDictionary) tint;
            adjuster.setTint(new RGBAColor(floatValue(t, "R", 1f), floatValue(t, "G", 1f),
                    floatValue(t, "B", 1f), floatValue(t, "A", 0f)));
        }
        return adjuster;
    }

    /**
     * The automatic enhancement filter for a photo: a white balance that cancels the photo's
     * colour cast (weighted by tintLevel), a contrast stretch of its tones and a slight
     * saturation lift for faded prints.
     * @param deviationOut if not null, receives the photo's colour cast (channel mean minus grey, in 0..1 units)
     */
    static ColorAdjuster automatic(Bitmap sample, double tintLevel, RGBAColor deviationOut) {
        int width = sample.getWidth();
        int height = sample.getHeight();
        // About 40000 samples; a 256 by 192 sample gives step 1, so every pixel is read.
        int step = Math.max(1, (int) Math.sqrt((double) width * height / 40000.0));

        int[] histogram = new int[256];
        double sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        int[] row = new int[width];
        for (int y = 0; y < height; y += step) {
            sample.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += step) {
                int c = row[x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                sumR += r;
                sumG += g;
                sumB += b;
                // The integer weights sum to 1000, so the index stays in 0..255.
                histogram[(r * 299 + g * 587 + b * 114) / 1000]++;
                count++;
            }
        }

        ColorAdjuster adjuster = new ColorAdjuster();
        if (count == 0)
            return adjuster;

        double meanR = sumR / count, meanG = sumG / count, meanB = sumB / count;
        double grey = (meanR + meanG + meanB) / 3.0;
        if (deviationOut != null) {
            // The three deviations always sum to 0.
            deviationOut.r = (float) ((meanR - grey) / 255.0);
            deviationOut.g = (float) ((meanG - grey) / 255.0);
            deviationOut.b = (float) ((meanB - grey) / 255.0);
            deviationOut.a = 1f;
        }

        // white balance: gains that bring every channel mean towards the grey mean. Only part
        // of the cast is removed, since a print's own colours also move the means.
        if (tintLevel > 0 && meanR > 1 && meanG > 1 && meanB > 1) {
            // Gains are clamped to 0.8..1.25 and then divided by the largest, so the tint channels
            // stay in 0..1. Means 150, 120, 90 give grey 120, gains 0.8, 1 and 1.25, and tint
            // 0.64, 0.8, 1.
            double gr = clamp((float) (grey / meanR), 0.8f, 1.25f);
            double gg = clamp((float) (grey / meanG), 0.8f, 1.25f);
            double gb = clamp((float) (grey / meanB), 0.8f, 1.25f);
            double max = Math.max(gr, Math.max(gg, gb));
            adjuster.setTint(new RGBAColor((float) (gr / max), (float) (gg / max), (float) (gb / max),
                    (float) (WHITE_BALANCE_STRENGTH * Math.min(1.0, tintLevel))));
        }

        // contrast stretch between the 1st and 99th luminance percentiles
        int low = percentile(histogram, count, 0.01);
        int high = percentile(histogram, count, 0.99);
        // A luminance range of 16 or less is nearly flat and is left unstretched.
        if (high - low > 16) {
            float contrast = clamp(255f / (high - low), 1f, 1.5f);
            float mid = (low + high) / 2f;
            // brightness that moves the stretched middle tone back to mid grey
            float brightness = clamp((128f - (contrast * mid + 128f * (1f - contrast))) / 255f, -0.15f, 0.15f);
            adjuster.setContrast(contrast);
            adjuster.setBrightness(brightness);
        }

        // The saturation lift is applied to every photo that has samples, without a condition.
        adjuster.setSaturation(1.1f);
        return adjuster;
    }

    private static int percentile(int[] histogram, int count, double fraction) {
        // Returns the first bin where the running total exceeds count times fraction, rounded
        // down.
        int target = (int) (count * fraction);
        int seen = 0;
        for (int i = 0; i < histogram.length; i++) {
            seen += histogram[i];
            if (seen > target)
                return i;
        }
        return histogram.length - 1;
    }

    private static float floatValue(NSDictionary dict, String key, float def) {
        NSObject value = dict.get(key);
        return value instanceof NSNumber ? ((NSNumber) value).floatValue() : def;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean equals(Object o) {
        // Adjusters that agree to four decimals compare equal; hashCode uses the same text, so the
        // two stay consistent.
        return o instanceof ColorAdjuster && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** A stable text form (four decimals per value), also used to name the cropped files. */
    @Override
    public String toString() {
        // Locale.US keeps a decimal point whatever the device locale, so file names and equality
        // do not change with it.
        return String.format(Locale.US, "b%.4f c%.4f s%.4f t%.4f,%.4f,%.4f,%.4f",
                mBrightness, mContrast, mSaturation, mTint.r, mTint.g, mTint.b, mTint.a);
    }
}
