/*
 * Covers the album list on MainActivity and the Library rules beneath it, under Robolectric with
 * native graphics and a fresh app. Every test is first marked as onboarded, so the activity opens
 * on MyAlbumsController. Albums are built on disk before the activity starts, with makeAlbum,
 * which uses addShot for one processed print. The tests then tap through the screens, calling
 * settle() after each step, and read the result back from the list adapter, the controller stack
 * and the files. The static helpers are package-visible so that other tests can share them;
 * MoreJobsTest imports find, settle and top.
 */
package com.dordanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Album.AlbumController;
import com.dordanor.Account.UserProfile;
import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.Views.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The album list: new album, opening, sorting and deleting albums, and the library rules beneath. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.FreshApp.class)
public class MyAlbumsTest extends AppTestCase {

    @Before
    public void setUp() {
        // Without this mark, the fresh app would open on onboarding instead of the album list.
        StartApp.markOnboarded();
    }

    // ---------------------------------------------------------------- helpers (also used by StartTest)

    /** A shot of one print, put in the album and processed as the camera does. */
    static void addShot(File album) throws Exception {
        // Creates the album folder if needed, so a folder from newAlbumFile that does not yet
        // exist can be passed in.
        album.mkdirs();
        // An 800 by 600 dark background with one lighter 500 by 400 rectangle stands in for a
        // single print lying on a table.
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 200, 150));
        canvas.drawRect(150, 100, 650, 500, paint);
        try (FileOutputStream out = new FileOutputStream(Library.newPhotoFile(album))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The shot is then processed in place, so the album holds a cut photo as well as the raw
        // JPEG.
        Album.fixAlbum(Application.get(), album, false, false, null);
    }

    /** A titled album with one photo. */
    static File makeAlbum(String title) throws Exception {
        // newAlbumFile only supplies the folder path; addShot creates the folder.
        File album = Library.getDefault().newAlbumFile();
        addShot(album);
        // The Album object wraps an empty quad list; it is used here only to write the title into
        // the album's metadata on disk.
        Album details = new Album(new ArrayList<AnnotatedQuad>(), album, false);
        details.setTitle(title);
        details.resaveMetadata();
        return album;
    }

    /** Runs the main looper through the screens' animations, then lets background work finish. */
    static void settle() throws Exception {
        // Advances the main looper's clock by one second, running the tasks posted within it, and
        // only then waits on background work. Doing it in this order means work started by those
        // tasks is waited for as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.settle();
    }

    static Controller top(BaseActivity activity) {
        return activity.getControllerStack().getTopController();
    }

    /** The first view under root of the class, or showing the text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // A view matches when it is an instance of the type and, if text is given, is a TextView
        // whose text contains it. A null text matches on type alone.
        if (type.isInstance(root) && (text == null || (root instanceof TextView && ((TextView) root).getText().toString().contains(text))))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            // Searches depth first with the parent before its children, so the first match in
            // layout order wins. It returns null when nothing matches.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static RecyclerView albumList(MyAlbumsController list) {
        return list.getView().findViewById(R.id.recycler_view);
    }

    /** The albums the list shows, in order. */
    static List<Long> shownAlbums(RecyclerView list) {
        List<Long> ids = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only items of view type 0 are counted as album rows; other view types are left out
            // of the ids.
            if (adapter.getItemViewType(i) == 0) ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    /** Clicks the album card that shows the text. */
    static void clickAlbum(RecyclerView list, String title) {
        View view = find(list, TextView.class, title);
        while (view.getParent() != list) view = (View) view.getParent();
        view.performClick();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void newAlbumOpensTheCameraAndTheScannedAlbumJoinsTheLibrary() throws Exception {
        // Another album already exists, so the library is not empty when the new one is added.
        makeAlbum("Old one");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            MyAlbumsController list = (MyAlbumsController) top(c.get());
            list.getView().findViewById(R.id.btn_new_album).performClick();

            Intent camera = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(CameraXActivity.class.getName(), camera.getComponent().getClassName());
            // The camera is handed a folder directly under the library root that does not exist
            // yet; nothing is created before the camera runs.
            File album = (File) camera.getSerializableExtra(CameraXActivity.EXTRA_ALBUM_FILE);
            assertEquals(Library.getDefault().getPath(), album.getParentFile());
            assertFalse(album.exists());

            // what the camera does: a shot in the album, then "done"
            addShot(album);
            // The camera's "done" broadcast is what makes the list open the new album.
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(CameraXActivity.BROADCAST_CAMERA_DONE));
            settle();

            AlbumController opened = (AlbumController) top(c.get());
            assertEquals(album, opened.getAlbum().getFile());
            assertTrue(Arrays.asList(Library.getDefault().listAlbums(true)).contains(album));
        }
    }

    @Test
    public void openingAnAlbumShowsItsPhotos() throws Exception {
        File album = makeAlbum("Grandma");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            clickAlbum(albumList((MyAlbumsController) top(c.get())), "Grandma");
            settle();

            AlbumController opened = (AlbumController) top(c.get());
            assertEquals(album, opened.getAlbum().getFile());
            // makeAlbum's single print yields exactly one photo.
            assertEquals(1, opened.getAlbum().getQuads().size());
            assertNotNull(find(opened.getView(), TextView.class, "Grandma"));
            GridView grid = find(opened.getView(), GridView.class, null);
            GridView.ThumbView photo = (GridView.ThumbView) grid.getItemViewAtPosition(0);
            // The first cell's thumbnail is expected to be loaded once the screen has settled.
            assertNotNull(photo.getDrawableView().getDrawable());
        }
    }

    @Test
    public void sortingTheListIsForUnlockedUsers() throws Exception {
        File apple = makeAlbum("Apple");
        File zebra = makeAlbum("Zebra");
        long appleId = Library.getAlbumNumericId(apple), zebraId = Library.getAlbumNumericId(zebra);
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            RecyclerView list = albumList((MyAlbumsController) top(c.get()));
            // Both albums are undated under the default year sort, and Zebra, made second, is
            // listed first.
            assertEquals(Arrays.asList(zebraId, appleId), shownAlbums(list)); // by year: undated, newest first

            pickSort(c.get(), "NAME");
            // When sorting is locked, picking a sort opens the plans dialog tagged ACCOUNT
            // instead, and the stored sort stays by year.
            assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("ACCOUNT")); // locked: the plans instead
            assertEquals(UserPrefs.SortMethod.SORT_YEAR, Library.getDefault().getSortMethod());
            ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("ACCOUNT")).dismissAllowingStateLoss();
            settle();

            // Unlocks for 600 seconds, which is long enough for the rest of the test.
            CloudUploader.unlockOnceForSeconds(600);                            // what an "unlock once" coupon does
            pickSort(c.get(), "NAME");
            assertEquals(UserPrefs.SortMethod.SORT_NAME, Library.getDefault().getSortMethod());
            // The same RecyclerView is expected to show the new order without being looked up
            // again.
            assertEquals(Arrays.asList(appleId, zebraId), shownAlbums(list));
        }
    }

    private static void pickSort(MainActivity activity, String tag) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Opens the sort popup as the settings do, then taps the option tagged with the given sort
        // name. It throws if the popup tagged SORT does not appear.
        UserProfile.onAlbumsSort(activity, UserProfile.createSettingsMemo(fm, activity, CloudUploader.getInstance()));
        settle();
        Fragment popup = fm.findFragmentByTag("SORT");
        popup.getView().findViewWithTag(tag).performClick();
        settle();
    }

    @Test
    public void deletingAnAlbumFromItsMenuTakesItOffTheList() throws Exception {
        File keep = makeAlbum("Keep");
        File gone = makeAlbum("Gone");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            MyAlbumsController list = (MyAlbumsController) top(c.get());
            clickAlbum(albumList(list), "Gone");
            settle();

            // The album screen's Options entry opens the menu that holds the item tagged DELETE.
            find(top(c.get()).getView(), TextView.class, "Options").performClick();
            settle();
            top(c.get()).getView().findViewWithTag("DELETE").performClick();
            settle();
            // Each tap runs on whatever controller is on top at that moment: first the menu, then
            // the confirmation.
            top(c.get()).getView().findViewWithTag("OK").performClick(); // "Delete this album?"
            settle();

            assertFalse(gone.exists());
            assertTrue(keep.exists());
            // After the delete, the album list is still at the bottom of the stack and no album
            // screen sits above it.
            assertSame(list, c.get().getControllerStack().getController(0));
            assertFalse(c.get().getControllerStack().getController(1) instanceof AlbumController);
            // Only Keep's id is expected to be left in the list.
            assertEquals(Arrays.asList(Library.getAlbumNumericId(keep)), shownAlbums(albumList(list)));
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void libraryListsAlbumsWithContentInTheChosenOrderAndKeepsDeleteMarkers() throws Exception {
        File root = Library.getDefault().getPath();
        // This folder holds neither photos nor metadata and must not be listed.
        new File(root, "album_100").mkdirs();                              // a scan that never happened
        // The folder named .trash has metadata, yet it is expected to stay out of every list.
        saveDetails(new File(root, ".trash"), "Hidden", 2000);
        File a = saveDetails(new File(root, "album_200"), "Beta", 1990);
        File b = saveDetails(new File(root, "album_300"), "alpha", 0);
        File c = saveDetails(new File(root, "album_400"), null, 2001);
        File d = saveDetails(new File(root, "album_500"), "Gamma", 1990);
        // Adds Month 6 to d's stored metadata; a, also from 1990, has no month.
        NSDictionary june = Album.loadMetadata(d.getPath());
        june.put("Month", 6);
        Album.saveMetadata(d.getPath(), june);

        UserPrefs prefs = Library.getDefaultUserPrefs();
        // Sorted by year, newest first: c with 2001, then d and a, both from 1990 with d first,
        // and b, which has no year, last.
        assertEquals(Arrays.asList(c, d, a, b), Arrays.asList(Library.getDefault().listAlbums(true)));
        prefs.put("AlbumsSort", UserPrefs.SortMethod.SORT_NAME.ordinal());
        // By name, lowercase alpha comes before Beta, so case is ignored, since a case-sensitive
        // compare would put Beta first. Untitled c comes last.
        assertEquals(Arrays.asList(b, a, d, c), Arrays.asList(Library.getDefault().listAlbums(true)));
        prefs.put("AlbumsSort", UserPrefs.SortMethod.SORT_TIME.ordinal());
        // By time, the order is d, c, b, a, which here is the reverse of the order the folders
        // were created.
        assertEquals(Arrays.asList(d, c, b, a), Arrays.asList(Library.getDefault().listAlbums(true)));
        prefs.put("AlbumsSort", 7);                                         // unknown: by year
        // Any ordinal outside the enum, such as 7, falls back to sorting by year.
        assertEquals(UserPrefs.SortMethod.SORT_YEAR, Library.getDefault().getSortMethod());

        // an album that reached the cloud leaves a marker when deleted; a local-only one does not
        new File(a, ".uploaded").mkdirs();
        // a carries an .uploaded subfolder, so its delete leaves an album_200.deleted marker; b
        // has none and leaves no trace.
        assertTrue(FileUtils.deleteFile(a, true));
        assertTrue(FileUtils.deleteFile(b, true));
        assertEquals(Arrays.asList(new File(root, "album_200.deleted")), Arrays.asList(Library.getDefault().listDeletedAlbums()));
        // The list holds only c and d after the deletes, and the markers never appear among the
        // albums.
        assertEquals(Arrays.asList(c, d), Arrays.asList(Library.getDefault().listAlbums(false)));
    }

    private static File saveDetails(File album, String title, int year) {
        // A null title or a year of 0 or less leaves that key out, which makes an untitled or
        // undated album.
        album.mkdirs();
        NSDictionary details = new NSDictionary();
        if (title != null) details.put("Title", title);
        if (year > 0) details.put("Year", year);
        Album.saveMetadata(album.getPath(), details);
        return album;
    }
}
