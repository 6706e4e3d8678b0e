package com.dordanor.Content;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The photo library on this device: one folder per album ("album_&lt;id&gt;") under the app's files
 * dir (see {@link Album} for what an album folder holds), the delete markers of removed albums
 * ("&lt;album&gt;.deleted", sent to the cloud by the uploader) and the user's preference stores.
 */
public class Library {
    private static final String TAG = "Library";

    private static final String LIBRARY_FOLDER = "Library";
    private static final String PREFS_FOLDER = "Prefs";
    private static final String DEFAULT_NAMESPACE = "Default";
    private static final String AB_TESTS_NAMESPACE = "ABTests";

    private static final String ALBUM_PREFIX = "album_";
    private static final String PHOTO_PREFIX = "Photo";
    private static final String DELETED_SUFFIX = ".deleted";
    private static final String PREF_ALBUMS_SORT = "AlbumsSort";

    /** "Photo&lt;id&gt;" at the start of a shot name; a colorized copy adds ".&lt;n&gt;" to the id. */
    private static final Pattern PHOTO_ID = Pattern.compile("^[Pp]hoto(\\d+(?:\\.\\d+)?)");
    private static final Pattern DIGITS = Pattern.compile("(\\d+)");

    private static Library sDefault;
    private static final Map<String, UserPrefs> sPrefs = new HashMap<>();

    private final File mPath;

    private Library(File path) {
        mPath = path;
        FileUtils.createFolderIfNeeded(mPath);
    }

    /** @return the device's library. */
    public static synchronized Library getDefault() {
        // The library is created on first use, and its folder is made then if it is missing.
        if (sDefault == null)
            sDefault = new Library(new File(Application.get().getFilesDir(), LIBRARY_FOLDER));
        return sDefault;
    }

    /** @return the folder that holds the album folders. */
    public File getPath() {
        return mPath;
    }

    // ------------------------------------------------------------------ preferences

    /** @return the app's general preferences. */
    public static UserPrefs getDefaultUserPrefs() {
        return getDefaultUserPrefs(DEFAULT_NAMESPACE);
    }

    /** @return the preferences of a namespace ("Cloud" holds the account, for example). */
    public static UserPrefs getDefaultUserPrefs(String namespace) {
        // A null or empty namespace shares the default store.
        if (namespace == null || namespace.length() == 0)
            namespace = DEFAULT_NAMESPACE;
        // One UserPrefs per namespace is shared by the whole process.
        synchronized (sPrefs) {
            UserPrefs prefs = sPrefs.get(namespace);
            if (prefs == null) {
                // Characters other than letters, digits, "_" and "-" become "_", so "A/B" is
                // stored in "A_B.plist". The cache is still keyed by the namespace as given.
                String fileName = namespace.replaceAll("[^A-Za-z0-9_-]", "_") + ".plist";
                File folder = new File(Application.get().getFilesDir(), PREFS_FOLDER);
                prefs = new UserPrefs(new File(folder, fileName));
                sPrefs.put(namespace, prefs);
            }
            return prefs;
        }
    }

    /** @return the remote variables (A/B tests) the server sent last. */
    public static UserPrefs getABTestsPrefs() {
        return getDefaultUserPrefs(AB_TESTS_NAMESPACE);
    }

    /** @return how the user wants albums ordered. */
    public UserPrefs.SortMethod getSortMethod() {
        int index = getDefaultUserPrefs().getInt(PREF_ALBUMS_SORT, UserPrefs.SortMethod.SORT_YEAR.ordinal());
        UserPrefs.SortMethod[] methods = UserPrefs.SortMethod.values();
        // A stored index outside the enum falls back to ordering by year.
        return index >= 0 && index < methods.length ? methods[index] : UserPrefs.SortMethod.SORT_YEAR;
    }

    // ------------------------------------------------------------------ albums

    /** @return every album folder on the device, by name. */
    public File[] listAlbumFiles() {
        File[] folders = mPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getName().startsWith(".");
            }
        });
        // listFiles returns null when the folder cannot be read; an empty array is returned
        // instead.
        if (folders == null)
            return new File[0];
        // Folders are sorted by path, so the unsorted listing is stable between calls.
        Arrays.sort(folders);
        return folders;
    }

    /**
     * @return the album folders that hold anything (an album folder made for a scan that never
     * happened is left out), in the user's sort order if sorted is set
     */
    public File[] listAlbums(boolean sorted) {
        List<File> albums = new ArrayList<>();
        for (File folder : listAlbumFiles()) {
            if (hasContent(folder))
                albums.add(folder);
        }
        if (sorted)
            sortAlbums(albums, getSortMethod());
        return albums.toArray(new File[0]);
    }

    private static boolean hasContent(File albumFolder) {
        String[] names = albumFolder.list();
        if (names == null)
            return false;
        for (String name : names) {
            // The album counts as soon as it holds a shot, a quads file or a description.
            if (name.endsWith(".jpg") || name.endsWith("_quads.txt") || name.equals("metadata.txt"))
                return true;
        }
        return false;
    }

    private static void sortAlbums(List<File> albums, UserPrefs.SortMethod method) {
        final Map<File, Album> details = new HashMap<>();
        for (File folder : albums) {
            // an album without photos, just to read its metadata
            details.put(folder, new Album(new ArrayList<AnnotatedQuad>(), folder, false));
        }

        final Comparator<File> newestFirst = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared with a, so higher ids, which are later creation times, come first.
                return Long.compare(getAlbumNumericId(b), getAlbumNumericId(a));
            }
        };

        switch (method) {
            case SORT_NAME: {
                final Collator collator = Collator.getInstance();
                // At SECONDARY strength, case differences are ignored while accents still count.
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(albums, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        Album albumA = details.get(a);
                        Album albumB = details.get(b);
                        // untitled albums go last
                        if (albumA.hasTitle() != albumB.hasTitle())
                            return albumA.hasTitle() ? -1 : 1;
                        int ret = collator.compare(albumA.getTitle(), albumB.getTitle());
                        // Albums with equal titles fall back to newest first, which keeps the
                        // order stable.
                        return ret != 0 ? ret : newestFirst.compare(a, b);
                    }
                });
                break;
            }
            case SORT_TIME:
                Collections.sort(albums, newestFirst);
                break;
            case SORT_YEAR:
            default: {
                final Album.AlbumComparator byDate = new Album.AlbumComparator();
                Collections.sort(albums, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return byDate.compare(details.get(a), details.get(b));
                    }
                });
                break;
            }
        }
    }

    /** @return the delete markers of albums removed on this device, still to be sent to the cloud. */
    public File[] listDeletedAlbums() {
        File[] markers = mPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(DELETED_SUFFIX);
            }
        });
        return markers != null ? markers : new File[0];
    }

    /** @return a free folder for a new album (not created yet). */
    public synchronized File newAlbumFile() {
        long id = System.currentTimeMillis();
        File folder = new File(mPath, ALBUM_PREFIX + id);
        // Names whose delete marker still waits for the cloud are skipped too, so a new album
        // never takes over a pending deletion. The id goes up by one until both names are free.
        while (folder.exists() || new File(mPath, folder.getName() + DELETED_SUFFIX).exists()) {
            folder = new File(mPath, ALBUM_PREFIX + (++id));
        }
        return folder;
    }

    /**
     * A number for an album, stable for its folder: the id in its name (its creation time), or a
     * hash of the name for folders named otherwise.
     */
    public static long getAlbumNumericId(File albumFolder) {
        String name = albumFolder.getName();
        if (name.startsWith(ALBUM_PREFIX)) {
            Matcher matcher = DIGITS.matcher(name.substring(ALBUM_PREFIX.length()));
            // The digits must follow the prefix directly; "album_123x" gives 123. Digits that
            // overflow a long fall back to the hash.
            if (matcher.lookingAt()) {
                try {
                    return Long.parseLong(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The mask keeps the result between 0 and 2^31-1, so hashed ids are never negative.
        return name.hashCode() & 0x7fffffffL;
    }

    // ------------------------------------------------------------------ photos

    /** @return a free file for a new shot in the album ("Photo&lt;time&gt;.jpg"; not created). */
    public static synchronized File newPhotoFile(File albumFolder) {
        long id = System.currentTimeMillis();
        File file = new File(albumFolder, PHOTO_PREFIX + id + ".jpg");
        // A name is also taken while the shot's quads file exists, even if its jpg is gone.
        while (file.exists() || new File(albumFolder, PHOTO_PREFIX + id + "_quads.txt").exists()) {
            file = new File(albumFolder, PHOTO_PREFIX + (++id) + ".jpg");
        }
        return file;
    }

    /**
     * The id of a shot, which orders shots by creation: the number in its name. A colorized copy
     * "PhotoN.k.jpg" gets N.k, right after its source.
     */
    public static double getPhotoId(String shotPath) {
        Matcher matcher = PHOTO_ID.matcher(new File(shotPath).getName());
        if (matcher.find()) {
            try {
                // For example, "Photo1500.2.jpg" gives 1500.2, which sorts between 1500 and 1501.
                return Double.parseDouble(matcher.group(1));
            } catch (NumberFormatException ignored) {
            }
        }
        // A name without a photo id gets 0, which sorts before every shot.
        return 0;
    }

    /**
     * Deletes photos: removes them from their shots' quads files, deletes their cropped files
     * (leaving delete markers for the cloud) and keeps the album's order and cover pointing at the
     * right photos. The shots stay, so a photo can be cropped again from the original.
     */
    public static void deletePhotos(List<AnnotatedQuad> quads) {
        for (AnnotatedQuad quad : quads) {
            // a standalone photo file is not part of a shot
            if (quad instanceof LocalQuad)
                FileUtils.deleteFile(new File(quad.getExtractedFile()), false);
        }
        for (Map.Entry<String, List<AnnotatedQuad>> group : groupByShot(quads).entrySet()) {
            File quadsFile = new File(group.getKey());
            try {
                List<AnnotatedQuad> shotQuads = new ArrayList<>();
                AnnotatedQuad.quadsFromFile(quadsFile, shotQuads, null);
                TreeSet<Integer> removed = findIndexes(shotQuads, group.getValue());

                // Indexes are removed from the highest down so that each removal leaves the
                // indexes still to be removed pointing at the same photos.
                for (int index : removed.descendingSet()) {
                    deletePhotoFiles(shotQuads.remove(index));
                }
                // When nothing matched, the quads file, order and cover are not touched.
                if (!removed.isEmpty()) {
                    AnnotatedQuad.saveQuadsToFile(quadsFile, shotQuads);
                    // Any photo of the group gives the shot name used for renumbering.
                    renumberAlbumEntries(quadsFile.getParentFile(), group.getValue().get(0), removed);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not delete photos of " + quadsFile + ": " + e);
            }
        }
    }

    /**
     * Moves photos to another album. Each photo's shot (and its thumbnail) is copied to the
     * target album with the photo's files; a shot whose photos have all left is deleted from the
     * source album and marked as moved. Files that live only in the cloud are copied there.
     * @return whether every photo was moved
     */
    public boolean moveQuads(List<AnnotatedQuad> quads, String destAlbumPath, CloudUploader cloudUploader) {
        File destFolder = new File(destAlbumPath);
        if (!FileUtils.createFolderIfNeeded(destFolder))
            return false;

        boolean success = true;
        // Standalone photos make the result false, but the other photos are still moved.
        for (AnnotatedQuad quad : quads) {
            // a standalone photo file is not part of a shot and is not moved
            if (quad instanceof LocalQuad)
                success = false;
        }
        for (Map.Entry<String, List<AnnotatedQuad>> group : groupByShot(quads).entrySet()) {
            File srcQuadsFile = new File(group.getKey());
            File srcFolder = srcQuadsFile.getParentFile();
            // Photos already in the target album are skipped without counting as a failure.
            if (srcFolder.getAbsoluteFile().equals(destFolder.getAbsoluteFile()))
                continue;

            try {
                List<AnnotatedQuad> srcQuads = new ArrayList<>();
                AnnotatedQuad.quadsFromFile(srcQuadsFile, srcQuads, null);
                TreeSet<Integer> moving = findIndexes(srcQuads, group.getValue());
                // Photos no longer in their shot's quads file are skipped without counting as a
                // failure.
                if (moving.isEmpty())
                    continue;

                File srcShot = srcQuads.get(moving.first()).getShotFile();
                File destShot = new File(destFolder, srcShot.getName());
                AnnotatedQuad first = srcQuads.get(moving.first());
                // If the shot cannot be copied, none of its photos move and the source stays
                // untouched.
                if (!copyForMove(srcShot, destShot, cloudUploader)) {
                    success = false;
                    continue;
                }
                // The thumbnail's copy result is not counted toward success.
                copyForMove(new File(first.getShotThumbFile()), new File(destFolder, new File(first.getShotThumbFile()).getName()), cloudUploader);

                // the target may hold photos of the same shot already (moved earlier)
                AnnotatedQuad destProbe = first.copyForShot(destShot, 0);
                File destQuadsFile = new File(destProbe.getQuadFile());
                List<AnnotatedQuad> destQuads = new ArrayList<>();
                AnnotatedQuad.quadsFromFile(destQuadsFile, destQuads, null);

                for (int index : moving) {
                    AnnotatedQuad quad = srcQuads.get(index);
                    // New photos are numbered after the ones already in the target, so the
                    // existing entries keep their indexes.
                    AnnotatedQuad moved = quad.copyForShot(destShot, destQuads.size());
                    destQuads.add(moved);
                    // copyForMove returns true for a target that already exists, so a rerun does
                    // not overwrite files copied earlier.
                    copyForMove(new File(quad.getExtractedFile()), new File(moved.getExtractedFile()), cloudUploader);
                    copyForMove(new File(quad.getExtractedThumbFile()), new File(moved.getExtractedThumbFile()), cloudUploader);
                    copyForMove(new File(quad.getExtractedThumb2File()), new File(moved.getExtractedThumb2File()), cloudUploader);
                }
                // If the target cannot be saved, the source is left as it was, and the files
                // already copied stay in the target.
                if (!AnnotatedQuad.saveQuadsToFile(destQuadsFile, destQuads)) {
                    success = false;
                    continue;
                }

                // the source keeps only the photos that stayed
                for (int index : moving.descendingSet()) {
                    deletePhotoFiles(srcQuads.remove(index));
                }
                // Once every photo has left a shot, the shot leaves the source album and a moved
                // marker takes the place of its quads file.
                if (srcQuads.isEmpty()) {
                    AnnotatedQuad.saveMovedMarker(srcQuadsFile);
                    FileUtils.deleteFile(srcShot, true);
                    FileUtils.deleteFile(new File(first.getShotThumbFile()), true);
                } else {
                    AnnotatedQuad.saveQuadsToFile(srcQuadsFile, srcQuads);
                }
                // The same index shift as a deletion applies, because the moved photos are gone
                // from the source's order and cover.
                renumberAlbumEntries(srcFolder, first, moving);
            } catch (Exception e) {
                Log.w(TAG, "Could not move photos of " + srcQuadsFile + ": " + e);
                success = false;
            }
        }
        return success;
    }

    /** Photos grouped by their quads file, in the order first seen (standalone photos left out). */
    private static Map<String, List<AnnotatedQuad>> groupByShot(List<AnnotatedQuad> quads) {
        Map<String, List<AnnotatedQuad>> groups = new LinkedHashMap<>();
        for (AnnotatedQuad quad : quads) {
            if (quad instanceof LocalQuad)
                continue;
            String key = quad.getQuadFile();
            List<AnnotatedQuad> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(quad);
        }
        return groups;
    }

    /** Indexes in the shot's current quads of the given photos (matched by their crop, then by index). */
    private static TreeSet<Integer> findIndexes(List<AnnotatedQuad> shotQuads, List<AnnotatedQuad> wanted) {
        TreeSet<Integer> indexes = new TreeSet<>();
        for (AnnotatedQuad quad : wanted) {
            String file = quad.getExtractedFile();
            int found = -1;
            int index = quad.getInnerPhotoIndex();
            // The photo's own index is tried first, then a search by cropped file name. Indexes
            // already taken are skipped, so two photos with the same file match two different
            // entries. A photo that matches nothing is left out.
            if (index >= 0 && index < shotQuads.size() && !indexes.contains(index) && shotQuads.get(index).getExtractedFile().equals(file)) {
                found = index;
            } else {
                for (int i = 0; i < shotQuads.size() && found < 0; i++) {
                    if (!indexes.contains(i) && shotQuads.get(i).getExtractedFile().equals(file))
                        found = i;
                }
            }
            if (found >= 0)
                indexes.add(found);
        }
        return indexes;
    }

    private static void deletePhotoFiles(AnnotatedQuad quad) {
        FileUtils.deleteFile(new File(quad.getExtractedFile()), true);
        FileUtils.deleteFile(new File(quad.getExtractedThumbFile()), true);
        FileUtils.deleteFile(new File(quad.getExtractedThumb2File()), true);
    }

    /**
     * After photos left a shot, the album's reorder.txt and cover entries ("&lt;shot&gt;_&lt;index&gt;")
     * of that shot are renumbered, and those of the removed photos dropped.
     */
    private static void renumberAlbumEntries(File albumFolder, AnnotatedQuad anyOfShot, TreeSet<Integer> removed) {
        String reorderId = anyOfShot.getReorderId();
        // The shot name is the reorder id up to its last underscore, so the id must contain one.
        String shotName = reorderId.substring(0, reorderId.lastIndexOf('_'));

        File reorderFile = new File(albumFolder, "reorder.txt");
        if (reorderFile.exists()) {
            try {
                // A file that is not an array makes this cast fail; the error is logged and the
                // file is left as it was.
                NSArray order = (NSArray) PropertyListParser.parse(reorderFile);
                List<NSObject> ids = new ArrayList<>();
                for (int i = 0; i < order.count(); i++) {
                    String id = renumberedId(order.objectAtIndex(i).toString(), shotName, removed);
                    if (id != null)
                        ids.add(new NSString(id));
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                PropertyListParser.saveAsXML(new NSArray(ids.toArray(new NSObject[0])), bytes);
                FileUtils.atomicWriteFile(bytes.toByteArray(), reorderFile);
            } catch (Exception e) {
                Log.w(TAG, "Could not update " + reorderFile + ": " + e);
            }
        }

        NSDictionary details = Album.loadMetadata(albumFolder.getAbsolutePath());
        NSObject cover = details.get("CoverPhoto");
        if (cover != null) {
            String id = renumberedId(cover.toString(), shotName, removed);
            // Metadata is rewritten only when the cover changed; a cover that named a removed
            // photo is dropped.
            if (!cover.toString().equals(id)) {
                if (id == null)
                    details.remove("CoverPhoto");
                else
                    details.put("CoverPhoto", id);
                Album.saveMetadata(albumFolder.getAbsolutePath(), details);
            }
        }
    }

    /** @return the id after the removal, or null if it named a removed photo. */
    private static String renumberedId(String id, String shotName, TreeSet<Integer> removed) {
        // Only ids of exactly "<shotName>_<number>" are renumbered; an id with any other form, or
        // one from another shot, is returned unchanged.
        String[] parts = id.split("_");
        if (parts.length != 2 || !parts[0].equals(shotName))
            return id;
        try {
            int index = Integer.parseInt(parts[1]);
            if (removed.contains(index))
                return null;
            // Each kept index drops by the number of removed indexes below it. For example, with
            // {1, 3} removed, "<shot>_4" becomes "<shot>_2", "<shot>_2" becomes "<shot>_1", and
            // "<shot>_0" is unchanged.
            return shotName + "_" + (index - removed.headSet(index).size());
        } catch (NumberFormatException e) {
            return id;
        }
    }

    /** Copies a file into another album: locally if it is here, else in the cloud. */
    private static boolean copyForMove(File src, File dst, CloudUploader cloudUploader) {
        // An existing target counts as copied and is never overwritten.
        if (dst.exists())
            return true;
        // a file of that name deleted here before must not be deleted from the cloud again
        new File(dst.getParentFile(), dst.getName() + DELETED_SUFFIX).delete();
        if (src.exists())
            return copyFile(src, dst);
        if (cloudUploader != null) {
            String srcKey = src.getParentFile().getName() + "/" + src.getName();
            String dstKey = dst.getParentFile().getName() + "/" + dst.getName();
            return cloudUploader.copyFile(srcKey, dstKey);
        }
        return false;
    }

    private static boolean copyFile(File src, File dst) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // The buffer starts at the file's size, but at least 32 bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) Math.max(32, src.length()));
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 at the end of the file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return FileUtils.atomicWriteFile(bytes.toByteArray(), dst);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // ------------------------------------------------------------------ storage

    /**
     * Bytes that cloud-only mode can free on this device: the album files it keeps only in the
     * cloud (shots and full-size photos). Album descriptions, quads files and small thumbnails
     * stay on the device.
     */
    public long calcCloudOnlyStorageSaving() {
        long total = 0;
        for (File album : listAlbumFiles()) {
            File[] files = album.listFiles();
            if (files == null)
                continue;
            for (File file : files) {
                String name = file.getName();
                if (!file.isFile() || name.startsWith("."))
                    continue;
                // This list must match what cloud-only mode keeps: descriptions, quads files,
                // inner-photo thumbnails, markers and temporary files.
                boolean keptLocally = name.equals("metadata.txt") || name.equals("reorder.txt")
                        || name.endsWith("_quads.txt") || (name.contains("inner") && name.endsWith("_thumb.jpg"))
                        || name.endsWith(DELETED_SUFFIX) || name.endsWith(".tmp");
                if (!keptLocally)
                    total += file.length();
            }
        }
        return total;
    }

    // ------------------------------------------------------------------ plist to JSON

    /**
     * Converts a plist object to its JSON form: dictionaries to JSONObject, arrays to JSONArray,
     * numbers, booleans and strings as they are, dates as ISO 8601 text, data as Base64 text.
     */
    public static Object NSObjectToJSON(NSObject object) {
        if (object == null)
            return JSONObject.NULL;
        if (object instanceof NSDictionary) {
            JSONObject json = new JSONObject();
            NSDictionary dict = (NSDictionary) object;
            for (String key : dict.allKeys()) {
                try {
                    json.put(key, NSObjectToJSON(dict.get(key)));
                } catch (JSONException ignored) {
                    // a NaN or infinite number has no JSON form
                }
            }
            return json;
        }
        if (object instanceof NSArray) {
            JSONArray json = new JSONArray();
            NSArray array = (NSArray) object;
            for (int i = 0; i < array.count(); i++) {
                json.put(NSObjectToJSON(array.objectAtIndex(i)));
            }
            return json;
        }
        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            if (number.isBoolean())
                return number.boolValue();
            if (number.isInteger()) {
                long value = number.longValue();
                // A value that fits in an int is returned as an int; 3000000000, for example,
                // stays a long.
                return value == (int) value ? (Object) (int) value : (Object) value;
            }
            return number.doubleValue();
        }
        if (object instanceof NSString)
            return ((NSString) object).getContent();
        if (object instanceof NSDate) {
            // A new format is made on each call because SimpleDateFormat is not thread-safe.
            // Milliseconds are dropped, and the time is written in UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(((NSDate) object).getDate());
        }
        if (object instanceof NSData)
            return ((NSData) object).getBase64EncodedData();
        // Other plist types are turned into their text form.
        return object.toString();
    }
}
