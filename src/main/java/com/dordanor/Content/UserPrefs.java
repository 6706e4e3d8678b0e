/*
 * Keeps every value in one in-memory NSDictionary, read once at construction and written back
 * whole by flush. Getters read that dictionary and, through number(), turn strings, booleans and
 * dates into numbers, so the type a value was stored with matters less than the getter used. Each
 * mutator goes through changed(), which marks the store dirty and queues one flush on the main
 * thread, so several changes in a row end in a single write. Public methods are synchronized on
 * the instance, so a flush never sees a half-made change.
 */
package com.dordanor.Content;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A persistent key/value store of one namespace, kept as a plist file (get one from
 * {@link Library#getDefaultUserPrefs()}). A change is written on the main thread's next turn;
 * {@link #flush()} writes it at once. Dates are kept as seconds since the iOS reference date (see
 * {@link iOSTime}), JSON objects as dictionaries. Getters convert between numbers, booleans and
 * number strings, so values that came from the server as text read as numbers.
 */
public class UserPrefs {
    private static final String TAG = "UserPrefs";

    /** How the albums screen orders albums. Stored by ordinal, so the order must not change. */
    public enum SortMethod {
        SORT_YEAR("Year"),
        SORT_NAME("Name"),
        SORT_TIME("Date created");

        private final String mDisplayText;

        SortMethod(String displayText) {
            mDisplayText = displayText;
        }

        /** @return the localized name shown in the settings. */
        public String getDisplayText() {
            return StringsLocalizer.localize(mDisplayText);
        }
    }

    private final File mFile;
    private NSDictionary mValues;
    private boolean mDirty;
    /**
     * Bound to the main looper, so queued flushes run on the main thread whichever thread made the
     * change.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in changed() can find and drop a flush already
     * queued.
     */
    private final Runnable mFlushRunnable = this::flush;

    UserPrefs(File file) {
        mFile = file;
        // load never returns null, so getters need no null check; an unreadable file starts empty
        // and is replaced by the next write.
        mValues = load(file);
    }

    private static NSDictionary load(File file) {
        if (file.exists()) {
            try {
                NSObject root = PropertyListParser.parse(file);
                // A root that is not a dictionary, such as an array, is ignored and an empty
                // dictionary is used.
                if (root instanceof NSDictionary)
                    return (NSDictionary) root;
            } catch (Exception e) {
                Log.w(TAG, "Unreadable prefs " + file + ": " + e);
            }
        }
        return new NSDictionary();
    }

    // ------------------------------------------------------------------ getters

    public synchronized String getString(String key) {
        return getString(key, null);
    }

    public synchronized String getString(String key, String def) {
        NSObject value = mValues.get(key);
        if (value == null)
            return def;
        if (value instanceof NSString)
            return ((NSString) value).getContent();
        if (value instanceof NSNumber) {
            NSNumber number = (NSNumber) value;
            // Booleans are checked before integers, so a stored true reads as "true" and not "1".
            if (number.isBoolean())
                return number.boolValue() ? "true" : "false";
            // Integers print without a fraction, so 3 gives "3", while 2.5 gives "2.5".
            return number.isInteger() ? Long.toString(number.longValue()) : Double.toString(number.doubleValue());
        }
        // Collections come back as JSON text.
        if (value instanceof NSDictionary || value instanceof NSArray)
            return Library.NSObjectToJSON(value).toString();
        return value.toString();
    }

    public synchronized int getInt(String key) {
        return getInt(key, 0);
    }

    public synchronized int getInt(String key, int def) {
        Double number = number(mValues.get(key));
        // Rounds instead of truncating, so a stored "2.6" gives 3.
        return number != null ? (int) Math.round(number) : def;
    }

    public synchronized long getLong(String key) {
        return getLong(key, 0);
    }

    public synchronized long getLong(String key, long def) {
        NSObject value = mValues.get(key);
        // Integers are read as long directly, since going through a double would lose digits above
        // 2^53.
        if (value instanceof NSNumber && ((NSNumber) value).isInteger())
            return ((NSNumber) value).longValue();
        Double number = number(value);
        return number != null ? Math.round(number) : def;
    }

    public synchronized double getDouble(String key, double def) {
        Double number = number(mValues.get(key));
        return number != null ? number : def;
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        NSObject value = mValues.get(key);
        if (value instanceof NSString) {
            // "yes" and "no" are accepted besides "true" and "false"; other text goes through
            // number(), so "2" reads as true and "abc" gives the default.
            String text = ((NSString) value).getContent().trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))
                return true;
            if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no"))
                return false;
        }
        Double number = number(value);
        return number != null ? number != 0 : def;
    }

    /** @return the date saved under the key, or null. */
    public synchronized Date getDate(String key) {
        return getDate(key, null);
    }

    public synchronized Date getDate(String key, Date def) {
        NSObject value = mValues.get(key);
        if (value instanceof NSDate)
            return ((NSDate) value).getDate();
        Double seconds = number(value);
        // A number or number string counts as seconds since the iOS reference date.
        return seconds != null ? iOSTime.dateFromDouble(seconds) : def;
    }

    /** @return the date saved under the key as ISO 8601 UTC text, or null. */
    public synchronized String getDateString(String key) {
        Date date = getDate(key);
        if (date == null)
            return null;
        // Gives UTC time with a literal Z and no milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** @return the JSON object saved under the key (a copy), or null. */
    public synchronized JSONObject getJSONObject(String key) {
        NSObject value = mValues.get(key);
        try {
            if (value instanceof NSDictionary)
                return (JSONObject) Library.NSObjectToJSON(value);
            if (value instanceof NSString)
                return new JSONObject(((NSString) value).getContent());
        } catch (Exception e) {
            Log.w(TAG, "Not a JSON object under " + key);
        }
        return null;
    }

    public synchronized boolean contains(String key) {
        return mValues.containsKey(key);
    }

    public synchronized boolean hasKey(String key) {
        return contains(key);
    }

    // ------------------------------------------------------------------ changes

    /**
     * Sets a value: a number, boolean, string, date, JSONObject/JSONArray or plist object. Null
     * removes the key.
     */
    public synchronized void put(String key, Object value) {
        NSObject object = toNSObject(value);
        // Null and JSONObject.NULL both give null from toNSObject, so putting either removes the
        // key.
        if (object == null) {
            remove(key);
            return;
        }
        mValues.put(key, object);
        changed();
    }

    /** Adds the amount to the number under the key (a missing key counts as 0). */
    public synchronized void increment(String key, int amount) {
        // Goes through getLong, so a stored string "4" incremented by 1 is saved as the number 5.
        put(key, getLong(key, 0) + amount);
    }

    public synchronized void remove(String key) {
        // Removing a missing key queues no write.
        if (mValues.remove(key) != null)
            changed();
    }

    public synchronized void clear() {
        // The write is queued before the dictionary is swapped, but it runs later under the lock
        // and so saves the new empty dictionary.
        if (mValues.size() > 0)
            changed();
        mValues = new NSDictionary();
    }

    /** Marks the values as changed and has them written soon. */
    private void changed() {
        mDirty = true;
        // Removing before posting keeps at most one flush queued, moved to the end of the queue.
        mHandler.removeCallbacks(mFlushRunnable);
        mHandler.post(mFlushRunnable);
    }

    /** Writes the changes to disk. */
    public synchronized void flush() {
        // A queued flush that runs after an explicit flush finds the store clean and does nothing.
        if (!mDirty)
            return;
        FileUtils.createFolderIfNeeded(mFile.getParentFile());
        // On failure the store stays dirty, so the next flush tries the write again.
        if (FileUtils.atomicWritePlist(mValues, mFile))
            mDirty = false;
        else
            Log.w(TAG, "Could not save " + mFile);
    }

    // ------------------------------------------------------------------ conversions

    private static Double number(NSObject value) {
        if (value instanceof NSNumber)
            return ((NSNumber) value).doubleValue();
        if (value instanceof NSString) {
            String text = ((NSString) value).getContent().trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))
                return 1.0;
            if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no"))
                return 0.0;
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (value instanceof NSDate)
            return (((NSDate) value).getDate().getTime() - iOSTime.dateFromDouble(0).getTime()) / 1000.0;
        return null;
    }

    private static NSObject toNSObject(Object value) {
        if (value == null || value == JSONObject.NULL)
            return null;
        if (value instanceof NSObject)
            return (NSObject) value;
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            NSDictionary dict = new NSDictionary();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                NSObject item = toNSObject(json.opt(key));
                // Members holding null are left out of the dictionary.
                if (item != null)
                    dict.put(key, item);
            }
            return dict;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            NSArray array = new NSArray(json.length());
            for (int i = 0; i < json.length(); i++) {
                NSObject item = toNSObject(json.opt(i));
                // An empty string takes the place of a null item, so later items keep their
                // indexes in the fixed-length array.
                array.setValue(i, item != null ? item : new NSString(""));
            }
            return array;
        }
        // Other Java values, such as numbers, booleans, strings and dates, go through the plist
        // library's own conversion.
        return NSObject.fromJavaObject(value);
    }
}
