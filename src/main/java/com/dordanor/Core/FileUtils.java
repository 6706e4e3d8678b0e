package com.dordanor.Core;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers shared by the library code: copying assets out to real files, atomic writes, temp
 * files and deletes that leave a ".deleted" marker for the cloud uploader.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    /** Name of the folder (inside an album, or the library) that holds the upload indicators. */
    private static final String UPLOADED_FOLDER = ".uploaded";
    private static final String DELETED_SUFFIX = ".deleted";
    private static final String TEMP_SUFFIX = ".tmp";

    /** Sub folder of the cache dir that {@link #pathForAsset} copies assets into. */
    private static final String ASSETS_CACHE_FOLDER = "assets";

    private FileUtils() {
    }

    /**
     * Copies an asset (a model file, for example) into the app's files dir, so native-style code
     * can open it by path. An up-to-date copy (same size) is left as is.
     * @return the absolute path of the copy, or null if the asset could not be copied
     */
    public static String copyFile(String assetName, Context context) {
        return copyAsset(assetName, new File(context.getFilesDir(), assetName), context);
    }

    /**
     * A file path for an asset, for code that can only read files (videos, for example). The
     * asset is copied once into the cache dir.
     * @return the absolute path, or null if the asset does not exist
     */
    public static String pathForAsset(String assetName, Context context) {
        File dir = new File(context.getCacheDir(), ASSETS_CACHE_FOLDER);
        return copyAsset(assetName, new File(dir, assetName), context);
    }

    /**
     * Synchronized, so two callers never write the same temp file at once.
     */
    private static synchronized String copyAsset(String assetName, File target, Context context) {
        if (assetName == null || context == null)
            return null;

        InputStream in = null;
        try {
            long assetLength = -1;
            try {
                assetLength = context.getAssets().openFd(assetName).getLength();
            } catch (Exception e) {
                // compressed assets have no file descriptor; the copy is then redone each time
            }
            // A copy is reused only when the asset's length is known and matches; otherwise it is
            // copied again.
            if (assetLength >= 0 && target.isFile() && target.length() == assetLength)
                return target.getAbsolutePath();

            in = context.getAssets().open(assetName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }

            // A target without a parent folder gives null.
            if (!createFolderIfNeeded(target.getParentFile()))
                return null;
            if (!atomicWriteFile(bytes.toByteArray(), target))
                return null;
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy asset " + assetName + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** @return whether a file or folder exists at the given path (false for null). */
    public static boolean pathExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Creates the folder and its parents when missing. @return whether the folder exists now */
    public static boolean createFolderIfNeeded(File folder) {
        if (folder == null)
            return false;
        if (folder.isDirectory())
            return true;
        // mkdirs returns false when another thread made the folder first; the isDirectory check
        // counts that as success.
        return folder.mkdirs() || folder.isDirectory();
    }

    /**
     * A temp file beside the given file (same folder, so it can be renamed over it). Files ending
     * in ".tmp" are skipped by the album clean-up.
     */
    public static File tempForFile(File file) {
        // The temp name is fixed, so two writers of one file share it.
        return new File(file.getParentFile(), file.getName() + TEMP_SUFFIX);
    }

    /**
     * Writes the bytes to a temp file, syncs it and renames it over the target, so readers see
     * either the old or the whole new content.
     */
    public static boolean atomicWriteFile(byte[] data, File file) {
        if (data == null || file == null)
            return false;

        File temp = tempForFile(file);
        OutputStream out = null;
        try {
            // The result is not checked; a missing folder shows up as an IOException when the temp
            // file is opened.
            createFolderIfNeeded(file.getParentFile());
            FileOutputStream fos = new FileOutputStream(temp);
            out = fos;
            fos.write(data);
            fos.flush();
            // The data reaches the disk before the rename, so a crash cannot leave the target with
            // partial content.
            fos.getFD().sync();
            fos.close();
            // Cleared so the catch block does not close the stream a second time.
            out = null;

            if (!temp.renameTo(file)) {
                // some file systems refuse to rename over an existing file
                file.delete();
                if (!temp.renameTo(file)) {
                    temp.delete();
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "atomic write of " + file + " failed: " + e);
            closeQuietly(out);
            temp.delete();
            return false;
        }
    }

    /** Saves the dictionary as an XML plist, atomically. */
    public static boolean atomicWritePlist(NSDictionary dict, File file) {
        if (dict == null)
            return false;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            PropertyListParser.saveAsXML(dict, bytes);
        } catch (IOException e) {
            return false;
        }
        return atomicWriteFile(bytes.toByteArray(), file);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     * <p>
     * With markDeleted set and the item known to the cloud (an upload indicator exists for it),
     * an empty "&lt;name&gt;.deleted" marker is left beside it. The uploader sends the marker and
     * so removes the item from the cloud as well (an album folder's marker sits in the library
     * folder, a photo file's marker in its album).
     * @return whether the item is gone
     */
    public static boolean deleteFile(File file, boolean markDeleted) {
        if (file == null)
            return false;

        boolean wasUploaded = false;
        File indicator = null;
        if (markDeleted) {
            if (file.isDirectory()) {
                // A folder counts as uploaded when it holds its own .uploaded folder; a file when
                // its album's .uploaded folder has an entry of the same name.
                wasUploaded = new File(file, UPLOADED_FOLDER).isDirectory();
            } else {
                indicator = new File(new File(file.getParentFile(), UPLOADED_FOLDER), file.getName());
                wasUploaded = indicator.exists();
            }
        }

        boolean deleted = deleteRecursive(file);

        if (deleted && wasUploaded) {
            // The indicator is removed too, so the item is no longer taken as uploaded.
            if (indicator != null)
                indicator.delete();
            File marker = new File(file.getParentFile(), file.getName() + DELETED_SUFFIX);
            try {
                // An existing marker is kept; failing to create one does not change the result.
                if (!marker.exists() && !marker.createNewFile())
                    Log.w(TAG, "could not create delete marker " + marker);
            } catch (IOException e) {
                Log.w(TAG, "could not create delete marker " + marker + ": " + e);
            }
        }

        return deleted;
    }

    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Results for children are ignored; a child left behind makes the folder
                    // delete fail, and that result is what is returned.
                    deleteRecursive(child);
                }
            }
        }
        // An item that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
