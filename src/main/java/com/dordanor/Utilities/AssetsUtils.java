/*
 * Static helpers for reading app assets. They load JSON text with optional printf-style or regex
 * substitution, and bitmaps from an absolute file path or the asset folder. They also look up
 * drawable ids by name, join string arrays out of JSON with a separator, find the subtitle for a
 * playback time, and collect numbered image sequences. The helpers share no state, and most I/O
 * and lookup failures come back as null, an empty string or -1 instead of an exception.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsUtils {
    private AssetsUtils() {
    }

    /**
     * These are key names for asset JSON; none of the methods in this file refers to them.
     */
    public static class JsonKeys {
        public static final String PADDING = "Padding";
        public static final String STYLE   = "Style";
        public static final String TEXT    = "Text";
        public static final String SCROLL  = "Scroll";
        public static final String IMAGE   = "Image";
        public static final String TITLE   = "Title";
        public static final String CAPTIONS= "Captions";
        public static final String TIPS    = "Tips";
        public static final String TIP     = "Tip";
        public static final String TEXT_ARG= "TextArg";
        public static final String VIDEO   = "Video";
        private JsonKeys() {}
    }

    public static String loadJsonFromAssets(Context context, String filename, Object... textArgs) {
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized by available() and filled by a single read; a short read is only
            // logged, and the unread tail of the buffer stays zero bytes in the resulting string.
            int size = is.available();
            byte[] buffer = new byte[size];
            int read = is.read(buffer);
            if (size != read) {
                Log.w("AssetsUtils", "Asset bytes read " + read + " out of " + size);
            }
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);

            // With any text args, the whole file is treated as a format string, so a literal % in
            // the asset must be written %%; format errors are not caught here.
            if (textArgs != null && textArgs.length > 0) {
                json = String.format(json, textArgs);
            }

            return json;

        } catch (IOException ex) {
            // A missing or unreadable asset yields null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Load title/tips from json asset with text substitution specified in map as
     * well
     **/
    public static String loadJsonFromAssets(Context context, String filename, Map<String, String> replaceMap) {
        // This calls the varargs overload with no args, so no String.format pass happens before
        // the map replacements.
        String json = loadJsonFromAssets(context, filename);
        if (json == null) {
            return null;
        }

        Set<Map.Entry<String, String>> entries = replaceMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            // replaceAll treats each key as a regex and each value as a replacement in which $ and
            // \ are special; entries apply in the map's iteration order, so a later key can match
            // text that an earlier value inserted.
            json = json.replaceAll(entry.getKey(), entry.getValue());
        }

        return json;
    }

    public static Bitmap loadImageFromAssets(Context context, String path) {
        return loadImageFromAssets(context, path, null);
    }

    public static Bitmap loadImageFromAssets(Context context, String path, BitmapFactory.Options opts) {
        Bitmap bitmap = null;

        try {
            // An absolute path is decoded from disk with opts first; a relative path, or a file
            // that fails to decode, falls through to the asset lookup.
            if ((new File(path)).isAbsolute()) {
                bitmap = BitmapFactory.decodeFile(path, opts);
            }
        } catch (Exception ignored) {/*Wrong path*/}

        if (bitmap == null) {

            try {
                String localPath = path;
                // A name without .png or .jpg gets .jpg appended, so "icons/star" opens
                // "icons/star.jpg" while "a.png" is used as is.
                if (!localPath.endsWith(".png") && !localPath.endsWith(".jpg")) {
                    localPath += ".jpg";
                }
                InputStream is = context.getResources().getAssets().open(localPath);
                // The asset is decoded without opts, so the options apply only to the
                // absolute-path attempt.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ignored) {
                    return null;
                }
            }
        }

        return bitmap;
    }

    public static int getDrawableIdFromName(Context context, String name) {
        // getIdentifier returns 0 when no drawable with that name exists in the app's package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static final String STRING_BR = "<br>";
    public static String extractStringArrFromJson(JSONObject json, final String ARR) {
        return extractStringArrFromJson(json, ARR, STRING_BR);
    }

    public static String extractStringArrFromJson(JSONObject json, final String ARR, String separator) {
        String result = "";
        try {
            // A missing key throws JSONException here, which skips to the warning and returns an
            // empty string.
            Object textObj = json.get(ARR);
            if (textObj instanceof String) {
                // A plain string is returned without localizing, while each array element is
                // localized.
                return (String) textObj;
            } if (textObj instanceof JSONArray) {
                JSONArray array = (JSONArray) textObj;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < array.length(); ++i) {
                    builder.append(StringsLocalizer.localize(array.optString(i))).append(separator);
                }
                // The trailing separator is cut off: ["A","B"] with "<br>" becomes localized A +
                // "<br>" + localized B, and an empty array gives "".
                if (array.length() > 0) {
                    builder.delete(builder.length() - separator.length(), builder.length());
                }
                return builder.toString();
            }
        } catch (JSONException ignored) {}

        // Values that are neither a string nor an array, such as numbers or objects, also end
        // here.
        Log.w("AssetUtils", "Unable to extract String for key '" + ARR + "' from json " + json.toString());
        return result;
    }

    /** @return index of corresponding subtitle. -1 if not exist **/
    public static int getSubtitleForPosition(JSONArray subtitles, int playbackPosMs) {
        if (subtitles != null && playbackPosMs >= 0) {
            final int n = subtitles.length();
            for (int i = 0; i < n; ++i) {
                JSONObject obj = subtitles.optJSONObject(i);
                if (obj != null) {
                    int fromMs = obj.optInt("Start", -1);
                    int toMs   = obj.optInt("End",   -1);
                    // Each interval is [Start, End), so an entry with Start 1000 and End 2500
                    // matches positions 1000 through 2499 ms; the first match wins, and entries
                    // missing either key are skipped.
                    if (fromMs >= 0 && toMs >= 0 && fromMs <= playbackPosMs && toMs > playbackPosMs) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static String[] getAllSubsequentImages(Context context, String startImage) {
        ArrayList<String> images = new ArrayList<>();
        images.add(startImage);
        // Only names ending in "_1.jpg" start a sequence, and the start image itself is never
        // checked for existence.
        if (startImage.endsWith("_1.jpg")) {
            int counter = 2;
            try {
                AssetManager assetManager = context.getResources().getAssets();
                // The loop probes _2 through _9 and stops at the first missing one, which throws
                // on open; "intro_1.jpg" with _2 and _3 present gives [intro_1.jpg, intro_2.jpg,
                // intro_3.jpg].
                while (counter < 10) {
                    // Locale.US keeps the digits ASCII, so the asset names looked up match the
                    // files.
                    final String img = startImage.replace("_1.jpg", String.format(Locale.US, "_%d.jpg", counter++));
                    InputStream is = assetManager.open(img);
                    images.add(img);
                    // The stream is opened only to test that the asset exists.
                    is.close();
                }
            } catch (IOException ignored) {}
        }

        return images.toArray(new String[0]);
    }
}
