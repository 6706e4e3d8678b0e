/*
 * Exercises the screen helpers under Robolectric with native graphics, so bitmaps are really
 * encoded, decoded and drawn. Each test builds its own inputs: an adapter over a fixed array of
 * section sizes, image files and album folders in a temporary folder, and EventLogger's static
 * memory reset by reflection. Background bitmap decoding is driven by repeated StartApp.settle
 * calls, which idle the main looper until the callback arrives.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.SectionedRecyclerViewAdapter;
import com.dordanor.Utilities.iOSTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The helpers the screens rest on: sectioned lists, bitmap loading, icons, album metadata, logged events, iOS time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest extends AppTestCase {

    /**
     * A new folder is made for each test and deleted after it, so album folders and image files
     * never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Rows: global headers, then per non-empty section its header and items; an empty section takes no rows. */
    @Test
    public void sectionedAdapterMapsPositionsToSectionsAndItems() {
        // The adapter reads this array on each count query, so changing an entry later changes
        // what it reports, but only after a reload.
        final int[] sizes = {2, 0, 3};
        final List<String> bound = new ArrayList<>();
        // The view holders are never created because only binding is checked. Each bind records
        // "H" plus the section for a header, or "section.position" for an item.
        SectionedRecyclerViewAdapter<SectionedRecyclerViewAdapter.ViewHolder, SectionedRecyclerViewAdapter.ViewHolder> adapter =
                new SectionedRecyclerViewAdapter<SectionedRecyclerViewAdapter.ViewHolder, SectionedRecyclerViewAdapter.ViewHolder>() {
            @Override public int getSectionCount() { return sizes.length; }
            @Override public int getItemCountForSection(int section) { return sizes[section]; }
            @Override public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public void onBindItemViewHolder(ViewHolder holder, int section, int position) { bound.add(section + "." + position); }
            @Override public void onBindHeaderViewHolder(ViewHolder holder, int section) { bound.add("H" + section); }
            @Override public String keyForPosition(int section, int position) { return section + "." + position; }
            // Adds one global header row at position 0, ahead of every section.
            @Override protected int getGlobalHeaderCount() { return 1; }
        };
        // One holder serves every position because the binding callbacks ignore it.
        SectionedRecyclerViewAdapter.ViewHolder holder =
                new SectionedRecyclerViewAdapter.ViewHolder(new View(RuntimeEnvironment.getApplication()));

        // There are 8 rows: 1 global header, 1 header and 2 items for section 0, nothing for the
        // empty section 1, and 1 header and 3 items for section 2.
        assertEquals(8, adapter.getItemCount());
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Binding position 0, the global header, records nothing, which is why the expected
            // list has seven entries and starts at H0.
            adapter.onBindViewHolder(holder, position);
        }
        assertEquals(Arrays.asList("H0", "0.0", "0.1", "H2", "2.0", "2.1", "2.2"), bound);
        // Positions 0 (the global header), 1 (H0) and 4 (H2) are headers; positions 2 and 7 are
        // items.
        assertTrue(adapter.isHeaderInPosition(0) && adapter.isHeaderInPosition(1) && adapter.isHeaderInPosition(4));
        assertFalse(adapter.isHeaderInPosition(2) || adapter.isHeaderInPosition(7));
        // Both the global header and a position past the end (8 equals the count) give -1.
        assertEquals(-1, adapter.sectionIndexForPosition(0));
        assertEquals(2, adapter.sectionIndexForPosition(7));
        assertEquals(-1, adapter.sectionIndexForPosition(8));

        // The sizes are kept until reload().
        sizes[0] = 0;
        // The count is still 8, which shows the adapter caches the section sizes.
        assertEquals(8, adapter.getItemCount());
        adapter.reload();
        // After the reload the rows are 1 + 0 + 0 + (1 + 3) = 5, so position 1 is now the header
        // of section 2.
        assertEquals(5, adapter.getItemCount());
        assertEquals(2, adapter.sectionIndexForPosition(1));
        assertTrue(adapter.isHeaderInPosition(1));
    }

    /** Thumbnails are decoded to the short-axis size and handed over on the main thread, then served from the cache. */
    @Test
    public void bitmapLoaderScalesToShortAxisAndDeliversOnMainThread() throws Exception {
        // A 400x200 source has a short axis of 200. Scaling it to 50 divides both sides by 4,
        // giving 100x50.
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(200, 30, 30));
        File jpeg = mTemp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty file that cannot be decoded as an image.
        File broken = mTemp.newFile("broken.jpg");

        LocalBitmapLoader loader = new LocalBitmapLoader("test");
        loader.setShortAxisSize(50);
        final List<Object> delivered = new ArrayList<>();
        // Records the path, the ref and whether the callback ran on the main looper.
        LocalBitmapLoader.OnBitmapLoaded callback = (path, ref) ->
                delivered.add(Arrays.asList(path, ref, Looper.myLooper() == Looper.getMainLooper()));
        BitmapRef ref = loader.load(jpeg.getPath(), callback);
        BitmapRef brokenRef = loader.load(broken.getPath(), callback);
        // load returns a ref at once, but the ref holds no bitmap until decoding finishes.
        assertNull("the bitmap is decoded later, off the main thread", ref.get());
        // Runs up to 10 settle rounds, each sleeping about 1.5 seconds, and stops as soon as
        // anything is delivered.
        for (int i = 0; i < 10 && delivered.isEmpty(); i++) {
            StartApp.settle();
        }

        // Exactly one delivery happens. The broken file produces no callback, and the good file
        // arrives on the main thread with the same ref object that load returned.
        assertEquals(Arrays.asList(Arrays.asList(jpeg.getPath(), ref, true)), delivered);
        Bitmap bitmap = ref.get();
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        // The centre pixel's red channel must be within 12 of 200, allowing for JPEG loss.
        assertEquals(200, Color.red(bitmap.getPixel(50, 25)), 12);
        assertNull(brokenRef.get());
        // A cached bitmap is returned without a callback, so passing null is accepted here.
        assertSame("a loaded bitmap comes from the cache at once", ref, loader.load(jpeg.getPath(), null));
    }

    /** Icons (white PNGs at 3x) are tinted to the colour asked for, scaled and rotated about their centre. */
    @Test
    public void iconsAreTintedScaledAndRotated() {
        IconFactory.IconDrawable icon = IconFactory.getIconDrawable("navigation/back", Color.RED, 2.0f);
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The source PNG is drawn at 3x, so 72 pixels are 24 dp, then multiplied by density and
        // the 2.0 scale. At density 1 the size is 72 / 3 * 1 * 2 = 48.
        int size = Math.round(72 / 3.0f * density * 2.0f);
        assertEquals(size, icon.getIntrinsicWidth());
        assertEquals(size, icon.getIntrinsicHeight());

        // Bounds set to the intrinsic size make the icon fill the test bitmap.
        icon.setBounds(0, 0, size, size);
        Bitmap upright = draw(icon, size);
        icon.setRotationDeg(180);
        Bitmap turned = draw(icon, size);
        // drawn counts opaque upright pixels. offTurnedShape counts opaque turned pixels whose
        // point-mirror in the upright image is transparent. offUprightShape counts opaque turned
        // pixels that are transparent at the same spot upright.
        int drawn = 0;
        int offTurnedShape = 0;
        int offUprightShape = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int pixel = upright.getPixel(x, y);
                if (Color.alpha(pixel) == 255) {
                    assertEquals("the tint colour", Color.RED, pixel);
                    drawn++;
                }
                if (Color.alpha(turned.getPixel(x, y)) == 255) {
                    // Turning 180 degrees about the centre maps (x, y) to (size-1-x, size-1-y), so
                    // every opaque turned pixel must match an opaque upright pixel at that mirror
                    // point.
                    offTurnedShape += Color.alpha(upright.getPixel(size - 1 - x, size - 1 - y)) == 0 ? 1 : 0;
                    offUprightShape += Color.alpha(upright.getPixel(x, y)) == 0 ? 1 : 0;
                }
            }
        }
        assertTrue("the icon draws its shape", drawn > 100);
        assertEquals("rotated about its centre", 0, offTurnedShape);
        // For an arrow that is not symmetric, more than a quarter of its pixels must land
        // somewhere new, which shows the rotation really took effect.
        assertTrue("rotated, the arrow points the other way", offUprightShape > drawn / 4);
    }

    /**
     * Draws with the icon's current bounds and rotation into a new, fully transparent bitmap.
     */
    private static Bitmap draw(IconFactory.IconDrawable icon, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Makes an album in its own temp folder named by id. A zero value leaves its key out, so that
     * part of the date stays unset.
     */
    private Album album(String id, int year, int month, int day) throws Exception {
        Album album = new Album(new ArrayList<AnnotatedQuad>(), mTemp.newFolder(id), false);
        NSDictionary metadata = new NSDictionary();
        if (year > 0) metadata.put(MetadataUtils.KEY_YEAR, year);
        if (month > 0) metadata.put(MetadataUtils.KEY_MONTH, month);
        if (day > 0) metadata.put(MetadataUtils.KEY_DAY, day);
        album.resaveMetadata(metadata);
        return album;
    }

    /** The details screens: edits are saved only when they differ, read back, emptied; albums sort by date. */
    @Test
    public void albumMetadataIsComparedSavedAndSortedByDate() throws Exception {
        // A folder with no saved metadata gives the default title.
        Album album = new Album(new ArrayList<AnnotatedQuad>(), mTemp.newFolder("album_10"), false);
        assertEquals("Untitled album", album.getTitle());

        NSDictionary edited = new NSDictionary();
        edited.put(MetadataUtils.KEY_TITLE, "Summer");
        edited.put(MetadataUtils.KEY_YEAR, 1998);
        NSDictionary friend = new NSDictionary();
        friend.put(MetadataUtils.KEY_PLACE_NAME, "Ann");
        edited.put(MetadataUtils.KEY_FRIENDS, new NSArray(friend));
        // The edit differs from the stored metadata, so resaving it returns true.
        assertFalse(MetadataUtils.isEqual(album.metadata(), edited));
        assertTrue(album.resaveMetadata(edited));

        // Building a new Album over the same folder reads the metadata back from disk.
        Album reread = new Album(new ArrayList<AnnotatedQuad>(), album.getFile(), false);
        assertEquals("Summer", reread.getTitle());
        assertEquals(1998, reread.fromYear());
        assertTrue(MetadataUtils.isEqual(reread.metadata(), edited));
        // Adds a zero month and an empty audio file to a copy; isEqual treats these the same as
        // keys that are absent.
        NSDictionary sameWithZeros = (NSDictionary) edited.clone();
        sameWithZeros.put(MetadataUtils.KEY_MONTH, 0);
        sameWithZeros.put(MetadataUtils.KEY_AUDIO_FILE, "");
        assertTrue("unset and zero / empty values are the same", MetadataUtils.isEqual(edited, sameWithZeros));
        // An empty friends array against one friend counts as a difference.
        sameWithZeros.put(MetadataUtils.KEY_FRIENDS, new NSArray(0));
        assertFalse("removing a person is a change", MetadataUtils.isEqual(edited, sameWithZeros));

        // Saving empty details still reports a change, and it deletes the metadata file.
        assertTrue(reread.resaveMetadata(new NSDictionary()));
        assertFalse("empty details remove the file", reread.metadataFile().exists());

        List<Album> albums = new ArrayList<>(Arrays.asList(album("album_1", 1990, 0, 0),
                album("album_2", 0, 0, 0), album("album_3", 1998, 5, 0), album("album_4", 1998, 5, 3),
                album("album_5", 0, 0, 0), album("album_6", 1990, 0, 0)));
        albums.sort(new Album.AlbumComparator());
        List<String> ids = new ArrayList<>();
        for (Album a : albums) {
            ids.add(a.getId());
        }
        // Dated albums come newest first, from day precision down to year only, and undated ones
        // come last. Ties are broken so that album_6 comes before album_1 and album_5 before
        // album_2.
        assertEquals(Arrays.asList("album_4", "album_3", "album_6", "album_1", "album_5", "album_2"), ids);
    }

    /** Forgets EventLogger's memory, as a new run of the app starts with. */
    private static void newRunOfEventLogger() throws Exception {
        // These are static fields, so they are read and written with a null target.
        Field context = EventLogger.class.getDeclaredField("sContext");
        Field loaded = EventLogger.class.getDeclaredField("sLoggedEventsLoaded");
        Field events = EventLogger.class.getDeclaredField("sLoggedEvents");
        context.setAccessible(true);
        loaded.setAccessible(true);
        events.setAccessible(true);
        context.set(null, null);
        loaded.set(null, false);
        ((Set<?>) events.get(null)).clear();
    }

    /** CloudUploader asks whether the user ever did something, and keeps times in seconds since 2001. */
    @Test
    public void loggedEventsOutliveTheRunAndTimesUseThe2001Epoch() throws Exception {
        // The reset before logging gives a clean start. The reset after logging forces the next
        // check to reload from storage, which shows the event persisted.
        newRunOfEventLogger();
        EventLogger.logEvent("T5_REACHED_HEAVY", "Photos", 500);
        newRunOfEventLogger();
        // The lowercase query still matches the event that was logged in uppercase.
        assertTrue(CloudUploader.getInstance().eventOccuredToUser("t5_reached_heavy"));
        assertFalse(CloudUploader.getInstance().eventOccuredToUser("T5_NEVER_DONE"));

        Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).put(CloudUploader.Prefs.BACKUP_STARTDATE, 0L);
        // Zero seconds maps to 978307200 Unix seconds, expressed in milliseconds.
        assertEquals(978307200000L, CloudUploader.getBackupPlanStart().getTime());
        long now = System.currentTimeMillis();
        // Stores the current seconds on that same epoch. The round trip must come within 2000 ms
        // of the wall clock, which allows for truncation to whole seconds.
        Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).put(CloudUploader.Prefs.BACKUP_STARTDATE, iOSTime.getTimestamp());
        assertEquals(now, CloudUploader.getBackupPlanStart().getTime(), 2000);
    }
}
