package com.dordanor.Core;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Four corners of a photo inside a shot, in the coordinates of the shot's thumbnail (the upright
 * shot scaled so that its longer side is {@link #SPACE_SIZE} pixels).
 * Corner 1 is the photo's top left, then clockwise: 2 top right, 3 bottom right, 4 bottom left.
 * <p>
 * A quads file ("&lt;shot&gt;_quads.txt") is an XML plist dictionary: "Quads" holds one dictionary
 * per photo, other keys hold facts about the whole shot ("ColorDeviation"), and a shot whose
 * photos all moved to another album keeps only "Moved" = YES.
 */
public class Quad {
    /** Longer side, in pixels, of the space the corners are given in. */
    public static final int SPACE_SIZE = 1000;

    /**
     * The key of the array of per-photo dictionaries.
     */
    static final String KEY_QUADS = "Quads";
    /** Quads file key set (alone) once all photos of the shot moved to another album. */
    protected static final String KEY_MOVED = "Moved";
    /** Quads file key of the shot's colour cast, found when the shot was processed. */
    protected static final String KEY_COLOR_DEVIATION = "ColorDeviation";

    /**
     * Corners are in SPACE_SIZE coordinates, in the corner order given above.
     */
    public int x1, y1, x2, y2, x3, y3, x4, y4;

    /**
     * Writes the quads into a quads file.
     * @param append true to add them after the quads already in the file, false to replace them
     * @return whether the file was written
     */
    public static boolean serializeToFile(Quad[] quads, boolean append, File file) {
        return writeQuadsFile(quads, append, null, file);
    }

    /**
     * Writes a quads file. Keys of the existing file other than the quads (and "Moved") are kept;
     * the given extra keys are set.
     */
    static boolean writeQuadsFile(Quad[] quads, boolean append, NSDictionary extras, File file) {
        // The existing file is read first so its other keys survive. A missing or unreadable file
        // starts from an empty dictionary.
        NSDictionary dict = readQuadsFile(file);
        if (dict == null)
            dict = new NSDictionary();

        // A "Quads" value that is not an array is dropped, even when appending.
        NSArray old = append && dict.get(KEY_QUADS) instanceof NSArray ? (NSArray) dict.get(KEY_QUADS) : null;
        int oldCount = old != null ? old.count() : 0;

        NSArray array = new NSArray(oldCount + quads.length);
        for (int i = 0; i < oldCount; i++) {
            // Existing entries are copied as they stand, without being parsed, so entries of any
            // shape are kept.
            array.setValue(i, old.objectAtIndex(i));
        }
        for (int i = 0; i < quads.length; i++) {
            array.setValue(oldCount + i, quads[i].toDictionary());
        }

        // Writing quads means the shot holds photos again, so the "Moved" marker is cleared.
        dict.remove(KEY_MOVED);
        dict.put(KEY_QUADS, array);
        // Extras are put last, so they win over any existing key of the same name.
        if (extras != null) {
            for (String key : extras.allKeys()) {
                dict.put(key, extras.get(key));
            }
        }
        return FileUtils.atomicWritePlist(dict, file);
    }

    /** @return the quads file's dictionary, or null if it is missing or unreadable. */
    protected static NSDictionary readQuadsFile(File file) {
        if (file == null || !file.exists())
            return null;
        try {
            NSObject root = PropertyListParser.parse(file);
            // A file whose root is not a dictionary counts as unreadable.
            return root instanceof NSDictionary ? (NSDictionary) root : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** @return the per-photo dictionaries of a quads file's dictionary (empty for a moved shot). */
    protected static List<NSDictionary> quadDictionaries(NSDictionary file) {
        List<NSDictionary> result = new ArrayList<>();
        if (file == null || !(file.get(KEY_QUADS) instanceof NSArray))
            return result;

        NSArray array = (NSArray) file.get(KEY_QUADS);
        for (int i = 0; i < array.count(); i++) {
            NSObject item = array.objectAtIndex(i);
            // A non-dictionary entry becomes an empty one instead of being skipped. This keeps
            // indexes in line with the file's array; such an entry reads as all-zero corners.
            result.add(item instanceof NSDictionary ? (NSDictionary) item : new NSDictionary());
        }
        return result;
    }

    /** The dictionary saved for this quad in a quads file. */
    protected NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        // These keys are the ones readDictionary reads back.
        dict.put("x1", x1);
        dict.put("y1", y1);
        dict.put("x2", x2);
        dict.put("y2", y2);
        dict.put("x3", x3);
        dict.put("y3", y3);
        dict.put("x4", x4);
        dict.put("y4", y4);
        return dict;
    }

    /** Reads the corners from a dictionary written by {@link #toDictionary()}. */
    protected void readDictionary(NSDictionary dict) {
        x1 = intValue(dict, "x1");
        y1 = intValue(dict, "y1");
        x2 = intValue(dict, "x2");
        y2 = intValue(dict, "y2");
        x3 = intValue(dict, "x3");
        y3 = intValue(dict, "y3");
        x4 = intValue(dict, "x4");
        y4 = intValue(dict, "y4");
    }

    /** Copies the corners of another quad. */
    protected void setCorners(Quad other) {
        x1 = other.x1; y1 = other.y1;
        x2 = other.x2; y2 = other.y2;
        x3 = other.x3; y3 = other.y3;
        x4 = other.x4; y4 = other.y4;
    }

    /** The corners as x1, y1, ... x4, y4. */
    protected float[] corners() {
        // The corners are interleaved x,y pairs in corner order 1 to 4.
        return new float[]{x1, y1, x2, y2, x3, y3, x4, y4};
    }

    protected static int intValue(NSDictionary dict, String key) {
        NSObject value = dict.get(key);
        // A missing or non-numeric value reads as 0; real numbers are rounded, so 12.5 gives 13.
        return value instanceof NSNumber ? (int) Math.round(((NSNumber) value).doubleValue()) : 0;
    }
}
