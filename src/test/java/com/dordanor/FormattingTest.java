/*
 * Checks the exact texts shown to the user, using plain assertions under Robolectric with US
 * English qualifiers so that month names and the strings table come out in English. The date cases
 * are built by a small helper that turns positional numbers into a metadata dictionary. The album
 * and photo cases add place, friends and title entries by hand, and each result is passed to
 * Formatter or StringsLocalizer and compared word for word.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The texts shown to the user: metadata dates and summaries (Formatter) and the strings table (StringsLocalizer). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FormattingTest extends AppTestCase {

    /**
     * Takes up to six numbers in this order: year, month, day, then the range's "to" year, month
     * and day. A zero leaves its key out, so date(1990, 0, 0, 1995) stores only Year 1990 and
     * ToYear 1995. A seventh number would index past keys and throw.
     */
    private static NSDictionary date(int... yearMonthDayToYearMonthDay) {
        String[] keys = {MetadataUtils.KEY_YEAR, MetadataUtils.KEY_MONTH, MetadataUtils.KEY_DAY,
                MetadataUtils.KEY_TO_YEAR, MetadataUtils.KEY_TO_MONTH, MetadataUtils.KEY_TO_DAY};
        NSDictionary metadata = new NSDictionary();
        for (int i = 0; i < yearMonthDayToYearMonthDay.length; i++) {
            // Skipping zeros is what lets a case leave out middle fields, such as a day, while
            // still giving later ones.
            if (yearMonthDayToYearMonthDay[i] != 0) {
                metadata.put(keys[i], yearMonthDayToYearMonthDay[i]);
            }
        }
        return metadata;
    }

    /** A date is as exact as its fields; a range shows its "To" end; the album line counts its photos. */
    @Test
    public void metadataDatesRangesAndAlbumSummary() {
        assertEquals("1998", Formatter.formatDateRange(date(1998)));
        assertEquals("May 1998", Formatter.formatDateRange(date(1998, 5)));
        assertEquals("May 3, 1998", Formatter.formatDateRange(date(1998, 5, 3)));
        // Only the two years are stored, so both ends print as bare years joined by an en dash.
        assertEquals("1990 – 1995", Formatter.formatDateRange(date(1990, 0, 0, 1995)));
        assertEquals("May 1990 – Jun 2, 1991", Formatter.formatDateRange(date(1990, 5, 0, 1991, 6, 2)));
        assertEquals("an end equal to the start is no range", "1990", Formatter.formatDateRange(date(1990, 0, 0, 1990)));
        // formatDate reads only the start, so the ToYear of 2000 here is ignored.
        assertEquals("May 3, 1998", Formatter.formatDate(date(1998, 5, 3, 2000)));
        assertNull(Formatter.formatDateRangeAndReturnNullIfEmpty(new NSDictionary()));
        // Only ToYear is stored, and without a start the range counts as empty and gives null.
        assertNull("a range needs its start", Formatter.formatDateRangeAndReturnNullIfEmpty(date(0, 0, 0, 1995)));

        // The same dictionary is reused, so the place and friends added below also apply to the
        // later calls.
        NSDictionary album = date(1998);
        assertEquals("1 photo · 1998", Formatter.formatMetadataForAlbum(album, 1, true, false).toString());
        NSDictionary place = new NSDictionary();
        place.put(MetadataUtils.KEY_PLACE_NAME, "Paris");
        album.put(MetadataUtils.KEY_PLACE, place);
        NSDictionary ann = new NSDictionary();
        ann.put(MetadataUtils.KEY_PLACE_NAME, "Ann");
        NSDictionary bob = new NSDictionary();
        bob.put(MetadataUtils.KEY_PLACE_NAME, "Bob");
        album.put(MetadataUtils.KEY_FRIENDS, new NSArray(ann, bob));
        // The place and friends are present, yet with the last flag false they are not shown and
        // only the count and year appear.
        assertEquals("3 photos · 1998", Formatter.formatMetadataForAlbum(album, 3, true, false).toString());
        // With the last flag true, the place and a comma-joined friend list follow the year. A
        // count of 0 takes the plural, as 3 does, while only 1 takes the singular.
        assertEquals("0 photos · 1998 · Paris · With Ann, Bob",
                Formatter.formatMetadataForAlbum(album, 0, true, true).toString());

        // The photo viewer: a photo without a date of its own shows the album's; one without any
        // details of its own shows none.
        NSDictionary photo = new NSDictionary();
        photo.put(MetadataUtils.KEY_TITLE, " Grandma ");
        // The title's surrounding spaces are trimmed, and the given album date goes on a second
        // line because the photo has no date of its own.
        assertEquals("Grandma\nMay 1998", Formatter.formatMetadataForPhoto(photo, "May 1998"));
        assertNull(Formatter.formatMetadataForPhoto(new NSDictionary(), "May 1998"));
    }

    /** The table is read from texts/Base.lproj/Localizable.strings; unknown keys show as themselves; %@ formats. */
    @Test
    public void localizerReadsTheStringsTable() {
        assertEquals("Do you enjoy " + Application.getLocalizedName() + "?",
                StringsLocalizer.Localize("Do you enjoy the app?"));
        // With no arguments, the %@ placeholder is still converted to Java's %s.
        assertEquals("Hi %s,", StringsLocalizer.Localize("Hi %@,"));
        assertEquals("Hi Ann,", StringsLocalizer.localize("Hi %@,", "Ann"));
        // A key missing from the table comes back as itself, with %@ converted all the same.
        assertEquals("No such %s key", StringsLocalizer.Localize("No such %@ key"));
        assertEquals("3 photos", StringsLocalizer.localize("%d photos", 3));
        // A %d given a string yields an empty text rather than an exception.
        assertEquals("a bad format gives an empty text", "", StringsLocalizer.localize("%d photos", "three"));
    }
}
