package com.dordanor.Utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Turns album and photo metadata (the {@link MetadataUtils} keys) into the texts shown to the user:
 * dates, date ranges and one-line summaries.
 * <p>
 * A date is as exact as its fields: "1998", "May 1998" or "May 3, 1998" (in the device's
 * language); a range adds its "To" end: "1990 – 1995".
 */
public class Formatter {
    private static final String RANGE_SEPARATOR = " – ";
    private static final String PART_SEPARATOR = " · ";

    private Formatter() {
    }

    /**
     * The summary line under an album's title: its photo count (when {@code showCount}), its date
     * range and, with {@code showDetails}, its place and people.
     */
    public static Spannable formatMetadataForAlbum(NSDictionary metadata, int photoCount, boolean showCount, boolean showDetails) {
        List<String> parts = new ArrayList<>();
        if (showCount) {
            // Zero shows as "0 photos"; only exactly one uses the singular text.
            parts.add(photoCount == 1
                    ? StringsLocalizer.localize("1 photo")
                    : StringsLocalizer.localize("%d photos", photoCount));
        }
        if (metadata != null) {
            String date = formatDateRange(metadata);
            if (date.length() > 0) {
                parts.add(date);
            }
            if (showDetails) {
                String place = MetadataUtils.getLocation(metadata);
                if (!TextUtils.isEmpty(place)) {
                    parts.add(place);
                }
                String people = formatPeople(metadata);
                if (people != null) {
                    parts.add(people);
                }
            }
        }
        // With nothing to show this is an empty string, not null.
        return new SpannableString(TextUtils.join(PART_SEPARATOR, parts));
    }

    /**
     * A photo's metadata as lines: its title, its date and place, and the people in it. A photo
     * without a date of its own shows {@code albumDate}. Null when the photo has no title, date,
     * place or people of its own.
     */
    public static String formatMetadataForPhoto(NSDictionary metadata, String albumDate) {
        if (metadata == null) {
            return null;
        }
        String title = metadata.containsKey(MetadataUtils.KEY_TITLE)
                ? metadata.get(MetadataUtils.KEY_TITLE).toString().trim() : "";
        String date = formatDateRange(metadata);
        String place = MetadataUtils.getLocation(metadata);
        String people = formatPeople(metadata);

        // Checked before the album date is borrowed, so a photo with nothing of its own still gets
        // null rather than the album's date alone.
        if (title.isEmpty() && date.isEmpty() && TextUtils.isEmpty(place) && people == null) {
            return null;
        }
        if (date.isEmpty() && !TextUtils.isEmpty(albumDate)) {
            date = albumDate;
        }

        List<String> lines = new ArrayList<>();
        if (!title.isEmpty()) {
            lines.add(title);
        }
        List<String> datePlace = new ArrayList<>();
        if (!date.isEmpty()) {
            datePlace.add(date);
        }
        if (!TextUtils.isEmpty(place)) {
            datePlace.add(place);
        }
        if (!datePlace.isEmpty()) {
            lines.add(TextUtils.join(PART_SEPARATOR, datePlace));
        }
        if (people != null) {
            lines.add(people);
        }
        // E.g. "Beach\nMay 3, 1998 · Nice\nWith A, B"; a missing line is left out, not left blank.
        return TextUtils.join("\n", lines);
    }

    /** The date of the Year/Month/Day fields, or "" when none is set. */
    public static String formatDate(NSDictionary metadata) {
        if (metadata == null) {
            return "";
        }
        return formatDate(MetadataUtils.getInt(metadata, MetadataUtils.KEY_YEAR),
                MetadataUtils.getInt(metadata, MetadataUtils.KEY_MONTH),
                MetadataUtils.getInt(metadata, MetadataUtils.KEY_DAY));
    }

    /** The date, or the range up to the ToYear/ToMonth/ToDay fields when they are set; "" when none. */
    public static String formatDateRange(NSDictionary metadata) {
        String from = formatDate(metadata);
        // A "To" end without a start is never shown.
        if (metadata == null || from.isEmpty()) {
            return from;
        }
        String to = formatDate(MetadataUtils.getInt(metadata, MetadataUtils.KEY_TO_YEAR),
                MetadataUtils.getInt(metadata, MetadataUtils.KEY_TO_MONTH),
                MetadataUtils.getInt(metadata, MetadataUtils.KEY_TO_DAY));
        // Equal ends collapse, so From 1998 and To 1998 give "1998", not "1998 – 1998".
        if (to.isEmpty() || to.equals(from)) {
            return from;
        }
        return from + RANGE_SEPARATOR + to;
    }

    /** As {@link #formatDateRange(NSDictionary)}, but null instead of "". */
    public static String formatDateRangeAndReturnNullIfEmpty(NSDictionary metadata) {
        String range = formatDateRange(metadata);
        return range.isEmpty() ? null : range;
    }

    /** "With A, B" for the tagged people, or null when there are none. */
    private static String formatPeople(NSDictionary metadata) {
        List<String> people = MetadataUtils.getPeople(metadata);
        if (people == null || people.isEmpty()) {
            return null;
        }
        return StringsLocalizer.localize("With") + " " + TextUtils.join(", ", people);
    }

    /** A date as exact as the fields given (0 = not set); "" when neither year nor month is set. */
    private static String formatDate(int year, int month, int day) {
        boolean hasYear = year > 0;
        boolean hasMonth = month >= 1 && month <= 12;
        // A day counts only with a valid month; a day alone is dropped.
        boolean hasDay = hasMonth && day >= 1 && day <= 31;
        if (!hasYear && !hasMonth) {
            return "";
        }

        String skeleton;
        if (hasYear && hasDay) {
            skeleton = "yMMMd";
        } else if (hasYear && hasMonth) {
            skeleton = "yMMMM";
        } else if (hasYear) {
            // A year alone is shown as plain digits, without a locale pattern.
            return String.valueOf(year);
        } else if (hasDay) {
            skeleton = "MMMMd";
        } else {
            // "LLLL" is the stand-alone month name, the form some languages need when the month
            // has no day.
            skeleton = "LLLL";
        }

        Locale locale = Locale.getDefault();
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);
        Calendar calendar = Calendar.getInstance();
        // Drops the current time, so only the fields set below reach the date.
        calendar.clear();
        // Calendar months are 0-based (May is 4). Without a year, 2000 fills in; it is a leap
        // year, so February 29 still formats, and the pattern has no year to show it.
        calendar.set(hasYear ? year : 2000, hasMonth ? month - 1 : 0, hasDay ? day : 1);
        return new SimpleDateFormat(pattern, locale).format(calendar.getTime());
    }
}
