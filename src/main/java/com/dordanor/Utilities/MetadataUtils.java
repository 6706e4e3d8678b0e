/*
 * Reads and compares photo metadata stored as a plist NSDictionary. The fields are a title, a from
 * and to date, an audio file with its length and timestamp, a place name and friends' names. The
 * read helpers turn a missing key into 0 or null. isEqual compares two dictionaries field by
 * field, treating a null or empty string as equal to another null or empty one and a missing
 * number as 0.
 */
package com.dordanor.Utilities;

import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.LinkedList;
import java.util.List;

public class MetadataUtils {
    private MetadataUtils() {
    }

    // NSDictionary
    public static final String KEY_TITLE        = "Title";
    public static final String KEY_MONTH        = "Month";
    public static final String KEY_YEAR         = "Year";
    public static final String KEY_DAY          = "Day";
    public static final String KEY_TO_MONTH     = "ToMonth";
    public static final String KEY_TO_YEAR      = "ToYear";
    public static final String KEY_TO_DAY       = "ToDay";
    public static final String KEY_AUDIO_FILE   = "AudioFile";
    public static final String KEY_AUDIO_LENGTH = "AudioLength";
    public static final String KEY_AUDIO_TIMESTAMP = "AudioTimestamp";
    public static final String KEY_PLACE          = "Place";
    public static final String KEY_FRIENDS        = "Friends";
    /**
     * "name" is the key for the place's name and also for each friend's name.
     */
    public static final String KEY_PLACE_NAME = "name";


    public static int getInt(NSDictionary nsDictionary, String key) {
        int result = 0;
        // A missing key gives 0, so it compares equal to an explicit 0; a value that is not an
        // NSNumber throws ClassCastException.
        if (nsDictionary.containsKey(key)) {
            NSNumber number = (NSNumber) nsDictionary.get(key);
            result = number.intValue();
        }
        return result;
    }

    private static String getString(NSDictionary nsDictionary, String key) {
        String result = null;
        if (nsDictionary.containsKey(key)) {
            // A value whose Java form is not a String throws ClassCastException, which is not
            // caught here.
            result = (String) nsDictionary.get(key).toJavaObject();
        }
        return result;
    }

    public static String getLocation(NSDictionary nsDictionary) {
        String result = null;
        try {
            // Any failure, such as a place that is not a dictionary or has no name, leaves the
            // result null.
            if (nsDictionary.containsKey(KEY_PLACE)) {
                NSDictionary place = (NSDictionary) nsDictionary.get(KEY_PLACE);
                result = (String)place.get(KEY_PLACE_NAME).toJavaObject();

            }
        } catch (Exception ignored) {

        }
        return result;
    }

    public static List<String> getPeople(NSDictionary nsDictionary) {
        List<String> result = null;
        try {
            if (nsDictionary.containsKey(KEY_FRIENDS)) {
                // The list is created before the loop, so a malformed friend entry stops the loop
                // and returns the names collected so far; a missing key returns null.
                result = new LinkedList<>();

                NSArray friends = (NSArray) nsDictionary.get(KEY_FRIENDS);
                int friendsCount = (friends != null) ? friends.count() : 0;
                for (int i = 0; i < friendsCount; ++i) {
                    NSDictionary friend = (NSDictionary) friends.objectAtIndex(i);
                    String fullName = (String)friend.get(KEY_PLACE_NAME).toJavaObject();
                    result.add(fullName);
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    public static boolean isEqual(NSDictionary dict1, NSDictionary dict2){

        if (dict1 == null && dict2 == null ) {
            return true;
        }

        if ( (dict1 != null && dict2 == null) || (dict1 == null && dict2 != null) ) {
            return false;
        }

        // The non-short-circuit & makes every comparison run, and the result is the same as with
        // &&.
        boolean b = compareString(getString(dict1, KEY_TITLE               ), getString(dict2, KEY_TITLE              ))
                & compareNumber(dict1, dict2, KEY_YEAR               )
                & compareNumber(dict1, dict2, KEY_MONTH              )
                & compareNumber(dict1, dict2, KEY_DAY                )
                & compareNumber(dict1, dict2, KEY_TO_YEAR            )
                & compareNumber(dict1, dict2, KEY_TO_MONTH           )
                & compareNumber(dict1, dict2, KEY_TO_DAY             )
                & compareString(getLocation(dict1)                  , getLocation(dict2)                );

        List<String> people1 = getPeople(dict1);
        List<String> people2 = getPeople(dict2);
        // A missing first list matches a missing or empty second list; otherwise the lists must be
        // equal in order, so an empty first list does not match a missing second one.
        if (people1 == null) {
            b &=  people2 == null || people2.size() == 0;
        } else {
            b &= people1.equals(people2);
        }
        b &= compareString(getString(dict1, KEY_AUDIO_FILE       ), getString(dict2, KEY_AUDIO_FILE        ))
                &compareNumber(dict1, dict2, KEY_AUDIO_LENGTH     )
                &compareNumber(dict1, dict2, KEY_AUDIO_TIMESTAMP  );

        return b;
    }

    private static boolean compareString(final String str1, final String str2) {
        // A null string and "" count as equal, and any other string must match exactly.
        return (TextUtils.isEmpty(str1)) ? TextUtils.isEmpty(str2) : str1.equals(str2);
    }

    private static boolean compareNumber(NSDictionary dict1, NSDictionary dict2, String key) {
        return getInt(dict1, key) == getInt(dict2, key);
    }
}
