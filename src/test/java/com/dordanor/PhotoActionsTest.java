package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dordanor.Album.AlbumController;
import com.dordanor.Album.AlbumView;
import com.dordanor.Album.HeaderView;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.MultiSelect.SelectPhotosActionController;
import com.dordanor.SingleSelect.AlbumSelector;
import com.dordanor.SingleShot.ShareSinglePhotoController;
import com.dordanor.Views.PopupMessageController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Actions on photos and albums, driven from the album screen as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.FreshApp.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class PhotoActionsTest extends AppTestCase {

    private MainActivity mActivity;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps the folders of its roots in a static cache, while Robolectric gives
        // every test new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        StartApp.markOnboarded();
        // Each test builds its own activity on the fresh app.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle();
    }

    /** The test's app goes; its uploader must not work on in the next test's files. */
    // ------------------------------------------------------------------ the jobs

    /** Long press, Delete, confirm: the photo's files leave the album and the grid shows one photo less. */
    @Test
    public void deletePhotoFromAlbum() throws Exception {
        // One shot with two prints gives two photos.
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);
        List<AnnotatedQuad> before = new ArrayList<>(album.getAlbum().getQuads());
        assertEquals(2, before.size());

        longPress(album, 0);
        clickAction(album, "Delete");
        clickTag("OK");          // "Delete this photo?"
        settle();

        assertFalse(new File(before.get(0).getExtractedFile()).exists());
        assertFalse(new File(before.get(0).getExtractedThumbFile()).exists());
        assertTrue(new File(before.get(1).getExtractedFile()).exists());
        assertEquals(1, album.getAlbum().getQuads().size());
        // Parsing the folder again shows the delete reached disk, not only the open album.
        assertEquals(1, Album.parseDirectory(albumFolder).getQuads().size());
    }

    /** Move, pick the other album: the photo and its shot land there and leave the source album. */
    @Test
    public void movePhotoToAnotherAlbum() throws Exception {
        File source = newAlbum(1);
        File target = newAlbum(1);
        AlbumController album = openAlbum(source);
        AnnotatedQuad moving = album.getAlbum().getQuads().get(1);

        longPress(album, 1);
        clickAction(album, "Move");
        AlbumSelector picker = (AlbumSelector) mActivity.getControllerStack().getTopController();
        RecyclerView albums = picker.getView().findViewById(R.id.recycler_view);
        // The source album is not offered as a target.
        int index = picker.getAlbums().indexOf(target);
        assertTrue(index >= 0);
        assertFalse(picker.getAlbums().contains(source));
        // Adapter row 0 is not an album, so album i sits at row i + 1.
        assertTrue(albums.findViewHolderForAdapterPosition(index + 1).itemView.performClick());
        settleUntil(() -> mActivity.getControllerStack().getTopController() instanceof PopupMessageController);   // "Photos moved"

        List<AnnotatedQuad> inTarget = Album.parseDirectory(target).getQuads();
        // Two photos already there plus the moved one. The moved photo comes last, and its shot
        // file is copied along.
        assertEquals(3, inTarget.size());
        assertTrue(new File(target, moving.getShotFile().getName()).exists());
        assertTrue(new File(inTarget.get(2).getExtractedFile()).exists());
        assertEquals(1, Album.parseDirectory(source).getQuads().size());
        assertEquals(1, album.getAlbum().getQuads().size());
    }

    /** Reorder, drag the first photo onto the second, Save: reorder.txt and the album list follow. */
    @Test
    public void reorderPhotosByDragging() throws Exception {
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);
        String first = album.getAlbum().getQuads().get(0).getReorderId();
        String second = album.getAlbum().getQuads().get(1).getReorderId();

        longPress(album, 0);
        clickAction(album, "Reorder");
        DragAndDropSelectionController reorder = (DragAndDropSelectionController) mActivity.getControllerStack().getTopController();
        drag((RecyclerView) reorder.getGridView(), 0, 1);
        clickText("Save");
        settle();

        // reorder.txt is a property list of reorder ids. After the swap, the second photo's id
        // leads.
        NSArray order = (NSArray) PropertyListParser.parse(new File(albumFolder, "reorder.txt"));
        assertEquals(second, order.objectAtIndex(0).toString());
        assertEquals(first, order.objectAtIndex(1).toString());
        assertEquals(second, album.getAlbum().getQuads().get(0).getReorderId());
        assertEquals(second, Album.parseDirectory(albumFolder).getQuads().get(0).getReorderId());
    }

    /** Select all, Share: a chooser for ACTION_SEND_MULTIPLE with the photos as FileProvider content URIs. */
    @Test
    public void sharePhotosFromAlbum() throws Exception {
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);

        longPress(album, 0);
        ViewGroup toolbar = album.getView().findViewById(com.dordanor.base.R.id.toolbar);
        // The toolbar's last child is "select all".
        assertTrue(toolbar.getChildAt(toolbar.getChildCount() - 1).performClick());   // select all
        assertEquals(2, album.getSelectedPhotos().size());
        clickAction(album, "Share");

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.dordanor.provider", uris.get(0).getAuthority());
        // Without the read grant, the receiving app cannot open the content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Tap the album header, fill in title, date, place (from the server's place search) and people, save. */
    @Test
    public void editAlbumDetails() throws Exception {
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);

        tapAlbumTitle(album);
        clickTag("TITLE");
        ((EditText) first(topDialog(), v -> v instanceof EditText)).setText("Summer at the lake");
        clickText("Save");

        clickTag("DATE");
        // Index 2 assumes the dialog's pickers come in a fixed order with the start year third.
        // The values are display strings, so the index of "1985" is set.
        NumberPicker fromYear = (NumberPicker) all(topDialog(), v -> v instanceof NumberPicker).get(2);
        fromYear.setValue(Arrays.asList(fromYear.getDisplayedValues()).indexOf("1985"));
        clickText("Save");

        clickTag("LOCATION");
        ((EditText) first(topDialog(), v -> v instanceof EditText)).setText("Paris");
        // Results come from the server's place search asynchronously, so wait for the "Paris,
        // Europe" result.
        settleUntil(() -> !all(topDialog(), v -> hasText(v, "Paris, Europe")).isEmpty());
        // clickText matches whole texts, so this taps the view reading exactly "Paris" and climbs
        // to its clickable row.
        clickText("Paris");

        clickTag("NAMES");
        ((EditText) first(topDialog(), v -> v instanceof EditText)).setText("Ann");
        clickText("Save");

        // Nothing reaches disk before SAVE. The asserts below read the saved file.
        clickTag("SAVE");

        NSDictionary saved = Album.loadMetadata(albumFolder.getAbsolutePath());
        assertEquals("Summer at the lake", saved.get("Title").toString());
        assertEquals(1985, ((NSNumber) saved.get("Year")).intValue());
        assertEquals("Paris", ((NSDictionary) saved.get("Place")).get("name").toString());
        assertEquals(Collections.singletonList("Ann"), Album.getFriends(saved));
        HeaderView header = albumView(album).getHeaderView();
        first(header, v -> hasText(v, "Summer at the lake"));
        // Date, place and people share one header view. The title has a view of its own.
        first(header, v -> hasText(v, "1985") && hasText(v, "Paris") && hasText(v, "Ann"));
    }

    /** In the album details: Record, Stop (the recorder writes its file), Save; then Delete recording, Save. */
    @Test
    @Config(shadows = RecorderWritingFile.class)
    public void recordAndDeleteVoiceNote() throws Exception {
        // Recording needs this permission granted.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);

        tapAlbumTitle(album);
        clickText("Record");
        clickText("Stop");
        clickTag("SAVE");

        NSDictionary saved = Album.loadMetadata(albumFolder.getAbsolutePath());
        assertTrue(Album.hasAudio(saved));
        // AudioFile holds a name relative to the album folder.
        File note = new File(albumFolder, saved.get("AudioFile").toString());
        assertTrue(note.getName().endsWith(".m4a") && note.exists());
        assertTrue(saved.containsKey("AudioTimestamp"));
        assertTrue(album.getAlbum().hasAudio());

        tapAlbumTitle(album);
        clickText("Delete recording");
        clickTag("SAVE");

        saved = Album.loadMetadata(albumFolder.getAbsolutePath());
        // Deleting the recording drops all three audio keys and the file.
        assertFalse(saved.containsKey("AudioFile") || saved.containsKey("AudioLength") || saved.containsKey("AudioTimestamp"));
        assertFalse(note.exists());
        assertFalse(album.getAlbum().hasAudio());
    }

    /** Two photos, Collage: a collage image is made and offered for sharing as a content URI. */
    @Test
    public void collageFromSelectedPhotos() throws Exception {
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);

        longPress(album, 0);
        // The long press selects photo 0, and the tap adds photo 1.
        tapCell(album, 1);
        clickAction(album, "Collage");

        settleUntil(() -> mActivity.getControllerStack().getTopController() instanceof ShareSinglePhotoController);
        // The collage is written to the external cache dir under a fixed name.
        File collage = new File(mActivity.getExternalCacheDir(), "collage/collage_new.jpg");
        Bitmap image = BitmapFactory.decodeFile(collage.getAbsolutePath());
        assertEquals(1000, image.getWidth());
        assertEquals(735, image.getHeight());

        // "More" sends ACTION_SEND directly, without the chooser the album's Share uses.
        clickAction(mActivity.getControllerStack().getTopController(), "More");
        Intent send = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dordanor.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("collage/collage_new.jpg"));
    }

    /** Save, skip the mail prompt, "Save to this device": the photos go to MediaStore and the export is reported. */
    @Test
    public void savePhotosToDevice() throws Exception {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File albumFolder = newAlbum(1);
        AlbumController album = openAlbum(albumFolder);
        List<AnnotatedQuad> photos = new ArrayList<>(album.getAlbum().getQuads());

        longPress(album, 0);
        tapCell(album, 1);
        clickAction(album, "Save");
        clickTag("CANCEL");      // skips the mail prompt
        clickTag("LOCAL");
        // The event carries the count of saved photos: 2 here.
        settleUntil(() -> loggedEvent("SHARE_CAMERA_ROLL", "2"));            // both photos saved
        // The message's timeout must pass before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the "Saved" message goes away

        List<String> saved = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(mActivity.getContentResolver()).getInsertStatements()) {
            // Only image inserts count; other inserts are ignored.
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())) {
                ContentValues values = insert.getContentValues();
                assertEquals("Pictures/" + Application.get().getSaveFolderName(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                saved.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            }
        }
        // Both lists are sorted because insert order is not asserted. Each display name is the
        // photo's extracted file name.
        Collections.sort(saved);
        List<String> expected = new ArrayList<>();
        for (AnnotatedQuad photo : photos) expected.add(new File(photo.getExtractedFile()).getName());
        Collections.sort(expected);
        assertEquals(expected, saved);
        assertTrue(loggedEvent("SUCCESSFUL_EXPORT", "Save"));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /**
     * All photos screen: a search term finds a whole album by its title and single photos by their
     * details (a year inside a date range, a person); a blank search shows everything again. A photo
     * tapped while a search is on is picked, and Delete removes it from the library and the matches.
     */
    @Test
    public void selectingPhotosBySearch() throws Exception {
        File beach = newAlbum(1);
        NSDictionary title = new NSDictionary();
        title.put("Title", "Beach trip");
        Album.saveMetadata(beach.getAbsolutePath(), title);
        File family = newAlbum(1);
        // Holds the details of the family album's photos. The first one gets a date range and a
        // person.
        File quadsFile = new File(Album.parseDirectory(family).getQuads().get(0).getQuadFile());
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(quadsFile, quads, null);
        NSDictionary details = new NSDictionary();
        details.put("Year", 1980);
        details.put("ToYear", 1990);
        details.put("Friends", new NSArray(NSDictionary.fromJavaObject(Collections.singletonMap("name", "Ann"))));
        quads.get(0).setMetadata(details);
        // Saved to the file, so the search screen reads the new details.
        AnnotatedQuad.saveQuadsToFile(quadsFile, quads);
        String tagged = quads.get(0).getExtractedFile();

        mActivity.getMyAlbumsController().onSelectPhotos();
        settle();
        SelectPhotosActionController screen = (SelectPhotosActionController) mActivity.getControllerStack().getTopController();
        RecyclerView list = screen.getView().findViewById(R.id.recycler_view);
        EditText search = list.findViewById(R.id.search_box);
        assertEquals(7, list.getAdapter().getItemCount());      // search bar, 2 x (header + 2 photos)

        search.setText("beach");
        settle();
        // 4 = bar + beach header + both beach photos. A title match brings the whole album.
        assertEquals(4, list.getAdapter().getItemCount());
        search.setText("1985");
        settle();
        // 1985 lies inside 1980 to 1990: 3 = bar + family header + the one tagged photo.
        assertEquals(3, list.getAdapter().getItemCount());
        search.setText("ann, beach");
        settle();
        // Comma-separated terms add up: bar + beach (1 + 2) + family (1 + 1) = 6.
        assertEquals(6, list.getAdapter().getItemCount());
        search.setText("");
        settle();
        assertEquals(7, list.getAdapter().getItemCount());

        // the tagged photo is picked and deleted while the search shows it beside the beach album
        search.setText("ann, beach");
        settle();
        View photo = null;
        // Only rows on screen are searched. The tagged photo must be among them.
        for (int i = 0; i < list.getChildCount() && photo == null; i++) {
            AnnotatedQuad shown = (AnnotatedQuad) list.getChildAt(i).getTag(R.id.photo);
            if (shown != null && shown.getExtractedFile().equals(tagged)) photo = list.getChildAt(i);
        }
        // With a search on, a tap picks the photo instead of opening it.
        assertTrue(photo.performClick());
        idle();
        assertEquals(1, screen.getSelectedPhotos().size());
        first(screen.getView(), v -> hasText(v, "1 photo selected"));

        clickAction(screen, "Delete");
        clickTag("OK");          // "Delete this photo?"
        assertFalse(new File(tagged).exists());
        assertEquals(1, Album.parseDirectory(family).getQuads().size());
        // The family album has no match left, so its header goes too.
        assertEquals(4, list.getAdapter().getItemCount());      // search bar, beach (header + 2 photos)
        assertTrue(screen.getSelectedPhotos().isEmpty());
        search.setText("");
        settle();
        // 6 = bar + beach (1 + 2) + family (1 + 1).
        assertEquals(6, list.getAdapter().getItemCount());      // search bar, 2 + 1 photos with their headers
    }

    /**
     * Deleting photos renumbers the album's order and cover entries of their shot and drops theirs,
     * also when a photo's inner index went stale after an earlier delete.
     */
    @Test
    public void deletingPhotosKeepsOrderAndCover() throws Exception {
        // Two shots of two prints each: four photos.
        File folder = newAlbum(2);
        Album album = Album.parseDirectory(folder);
        List<AnnotatedQuad> q = new ArrayList<>(album.getQuads());
        // Sorting by reorder id fixes which photo is which.
        Collections.sort(q, (x, y) -> x.getReorderId().compareTo(y.getReorderId()));
        AnnotatedQuad a0 = q.get(0), a1 = q.get(1), b0 = q.get(2), b1 = q.get(3);   // shot a: photos 0, 1; shot b: 0, 1
        assertEquals(a0.getShotFile(), a1.getShotFile());
        album.saveReorder(Arrays.asList(b1, a1, b0, a0));
        album.metadata().put("CoverPhoto", a1.getReorderId());
        album.resaveMetadata();

        Library.deletePhotos(Collections.singletonList(a0));

        assertFalse(new File(a0.getExtractedFile()).exists());
        // a1 now carries a0's id, since the ids of the shot's remaining photos are renumbered:
        // [b1, a1, b0, a0] becomes [b1, a0's id, b0].
        assertEquals(Arrays.asList(b1.getReorderId(), a0.getReorderId(), b0.getReorderId()), reorderIds(folder));
        // The cover followed a1 to its new id.
        assertEquals(a0.getReorderId(), Album.loadMetadata(folder.getAbsolutePath()).get("CoverPhoto").toString());
        Album after = Album.parseDirectory(folder);
        assertEquals(Arrays.asList(b1.getExtractedFile(), a1.getExtractedFile(), b0.getExtractedFile()), extractedFiles(after));
        assertEquals(new File(a1.getExtractedFile()), after.findCoverPhoto());

        Library.deletePhotos(Collections.singletonList(a1));   // its inner index (1) is stale now

        assertFalse(new File(a1.getExtractedFile()).exists());
        // a1 still had index 1 but now sat at 0. It is found anyway.
        assertEquals(Arrays.asList(b1.getReorderId(), b0.getReorderId()), reorderIds(folder));
        // Deleting the cover's photo removes the cover key.
        assertFalse(Album.loadMetadata(folder.getAbsolutePath()).containsKey("CoverPhoto"));
        assertEquals(Arrays.asList(b1.getExtractedFile(), b0.getExtractedFile()), extractedFiles(Album.parseDirectory(folder)));
    }

    private static List<String> reorderIds(File folder) throws Exception {
        NSArray order = (NSArray) PropertyListParser.parse(new File(folder, "reorder.txt"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < order.count(); i++) ids.add(order.objectAtIndex(i).toString());
        return ids;
    }

    /** The album's photos' files, in the album's order (also used by ScanningTest). */
    static List<String> extractedFiles(Album album) {
        List<String> files = new ArrayList<>();
        for (AnnotatedQuad quad : album.getQuads()) files.add(quad.getExtractedFile());
        return files;
    }

    // ------------------------------------------------------------------ helpers

    /** A recorder that, like a device's, has written its output file once it is stopped. */
    @Implements(MediaRecorder.class)
    public static class RecorderWritingFile extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The base stop runs first. The file is then written at the path the recorder was
            // given.
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
            } catch (Exception e) {
                // stop() declares no checked exception, so a write failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** A new album of {@code shots} shots (light paper, two dark photos on each), cut as after a scan. */
    private File newAlbum(int shots) throws Exception {
        File folder = Library.getDefault().newAlbumFile();
        // The folder must not exist yet.
        assertTrue(folder.mkdirs());
        for (int i = 0; i < shots; i++) {
            Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            canvas.drawColor(Color.rgb(235, 235, 230));
            Paint paint = new Paint();
            // Colours change with i, so shots differ from each other.
            paint.setColor(Color.rgb(40 + 30 * i, 50, 70));
            canvas.drawRect(100, 150, 520, 720, paint);
            paint.setColor(Color.rgb(70, 40 + 30 * i, 30));
            canvas.drawRect(660, 200, 1100, 640, paint);
            try (FileOutputStream out = new FileOutputStream(Library.newPhotoFile(folder))) {
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Cuts each shot into its two photos.
        Album.fixAlbum(mActivity, folder, false, false, null);
        return folder;
    }

    /** Opens the album as a tap on it in My Albums does. */
    private AlbumController openAlbum(File folder) throws Exception {
        mActivity.getMyAlbumsController().openAlbum(folder);
        settle();
        AlbumController album = (AlbumController) mActivity.getControllerStack().getTopController();
        assertNotNull(album.getAlbum());
        return album;
    }

    /** Lets animations and short delays pass on the main looper (what a tap in a dialog needs). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** As {@link #idle()}, then lets background work (loading, saving, rendering) finish too. */
    private static void settle() throws Exception {
        idle();
        StartApp.settle();
    }

    /** Settles until the condition holds (slow machines may need more than one round). */
    private static void settleUntil(BooleanSupplier condition) throws Exception {
        // Up to ten rounds of 2 s of main-looper time plus background work. Fails if the condition
        // still does not hold.
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) settle();
        assertTrue(condition.getAsBoolean());
    }

    private static AlbumView albumView(AlbumController album) {
        return album.getView().findViewById(com.dordanor.base.R.id.album_view);
    }

    private static void longPress(AlbumController album, int position) {
        assertTrue(albumView(album).getGridView().getItemViewAtPosition(position).performLongClick());
        idle();
    }

    private static void tapCell(AlbumController album, int position) {
        assertTrue(albumView(album).getGridView().getItemViewAtPosition(position).performClick());
        idle();
    }

    /** Opens the album's details as a tap on its title in the header does. */
    private static void tapAlbumTitle(AlbumController album) {
        // Finds the header only while the album has no title.
        assertTrue(first(albumView(album).getHeaderView(), v -> hasText(v, "Untitled album")).performClick());
        idle();
    }

    /** Presses a cell of the grid, drags it just past another cell and lets go. */
    private static void drag(RecyclerView grid, int from, int to) {
        View a = grid.findViewHolderForAdapterPosition(from).itemView;
        View b = grid.findViewHolderForAdapterPosition(to).itemView;
        float x0 = a.getLeft() + a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f;
        // Overshooting by 1.2 × the distance between the cells puts the drop past the target.
        float x1 = x0 + (b.getLeft() - a.getLeft()) * 1.2f, y1 = y0 + (b.getTop() - a.getTop()) * 1.2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding past the long-press timeout makes the grid start a drag instead of a scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Ten moves, 20 ms apart, so the grid sees a gradual drag.
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Taps the action (save, share, delete...) of that title in the screen's action grid. */
    private static void clickAction(Controller screen, String title) throws Exception {
        // Actions are found by their visible content description.
        assertTrue(first(screen.getView(), v -> v.isShown() && title.contentEquals(String.valueOf(v.getContentDescription()))).performClick());
        settle();
    }

    /** Taps the view tagged so (memo buttons) in the newest dialog, or else on the top screen. */
    private void clickTag(String tag) {
        tap(v -> tag.equals(v.getTag()) && v.hasOnClickListeners());
    }

    /** Taps the text shown (or the row holding it) in the newest dialog, or else on the top screen. */
    private void clickText(String text) {
        // EditTexts are left out so typed text is not taken for a button. The match is on the
        // whole text.
        tap(v -> !(v instanceof EditText) && text.contentEquals(v instanceof TextView ? ((TextView) v).getText() : ""));
    }

    private void tap(Predicate<View> test) {
        List<View> roots = new ArrayList<>();
        List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
        // Fragments are searched from the end of the list back, then the top screen.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).getView() != null) roots.add(fragments.get(i).getView());
        }
        roots.add(mActivity.getControllerStack().getTopController().getView());
        for (View root : roots) {
            List<View> found = all(root, v -> v.isShown() && test.test(v));
            if (found.isEmpty()) continue;
            View target = found.get(0);
            while (!target.hasOnClickListeners()) target = (View) target.getParent();
            assertTrue(target.performClick());
            idle();
            return;
        }
        throw new AssertionError("nothing to tap");
    }

    /** The newest dialog's view. */
    private View topDialog() {
        List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment && fragments.get(i).getView() != null) return fragments.get(i).getView();
        }
        throw new AssertionError("no dialog");
    }

    private static boolean hasText(View view, String text) {
        return view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text);
    }

    private static View first(View root, Predicate<View> test) {
        List<View> found = all(root, test);
        assertFalse("not found", found.isEmpty());
        return found.get(0);
    }

    /** The views in the tree, depth first, that pass the test. */
    private static List<View> all(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), test));
        }
        return found;
    }

    /** Whether EventLogger logged this event in this test, with a parameter holding {@code value}. */
    private static boolean loggedEvent(String name, String value) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The value is matched anywhere in the message, so "2" matches any 2 after the name.
            if (item.msg != null && item.msg.startsWith(name + " ") && item.msg.contains(value)) return true;
        }
        return false;
    }
}
