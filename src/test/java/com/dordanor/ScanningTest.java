/*
 * Tests scanning and photo editing under Robolectric with native graphics. writeShot paints a
 * synthetic shot, a light table with two gradient prints at PRINTS, and saves it as JPEG. The job
 * tests drive the real UI: camera, album grid and the photo view's toolbar. They poll with
 * waitFor, which moves the main looper's clock, then check the quads files and extracted JPEGs by
 * size and by middle-pixel colour. The rule tests call AnnotatedQuad, FileUtils and AutoDetectBW
 * directly. The helpers find views by type or text, send synthetic touches and render views off
 * screen to read their middle pixel.
 */
package com.dordanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Camera.ShutterButton;
import com.dordanor.CameraNew.CameraXActivity;
import com.dd.plist.NSDictionary;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.SingleShot.ExtractedPhotoView;
import com.dordanor.SingleShot.FiltersPreviewsView;
import com.dordanor.SingleShot.ScannedPhotoView;
import com.dordanor.Core.AutoDetectBW;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.Views.ButtonsBar;
import com.dordanor.Views.GridView;
import com.dordanor.stubcamera.ImageFileCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Scanning and photo processing: the camera scans prints into an album, and the photo viewer
 * shows, re-crops, rotates, filters and colorizes the cropped photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ScanningTest extends AppTestCase {

    /**
     * Pixel size of every synthetic shot; both PRINTS rectangles lie inside it.
     */
    private static final int SHOT_W = 1200, SHOT_H = 900;
    /** The two prints on the scanned table: left, top, right, bottom in the shot's pixels. */
    private static final int[][] PRINTS = {{120, 100, 520, 400}, {640, 430, 1080, 800}};

    // ------------------------------------------------------------------ jobs

    @Test
    public void cameraScansTwoPrintsIntoNewAlbum() throws Exception {
        // The shot goes in the cache directory, and its path is published through the
        // ImageFileCamera property before the camera activity is built.
        File shot = writeShot(new File(RuntimeEnvironment.getApplication().getCacheDir(), "table.jpg"), false);
        System.setProperty(ImageFileCamera.IMAGE_PROPERTY, shot.getAbsolutePath());
        MainActivity main = startApp();

        findByText(root(main), "Start scanning").performClick();
        // The click only asks to start CameraXActivity, so the test takes the intent, reads the
        // album file it names and builds the activity itself from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraXActivity.class.getName(), intent.getComponent().getClassName());
        File album = (File) intent.getSerializableExtra(CameraXActivity.EXTRA_ALBUM_FILE);

        // The camera permission is granted before setup, ahead of the camera activity's start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraXActivity> camera = Robolectric.buildActivity(CameraXActivity.class, intent).setup();
        View shutter = findViews(root(camera.get()), ShutterButton.class).get(0);
        // A down then an up at view-local (10, 10) makes one tap on the shutter.
        touch(shutter, MotionEvent.ACTION_DOWN, 10, 10);
        touch(shutter, MotionEvent.ACTION_UP, 10, 10);
        View done = findByText(root(camera.get()), "Done");
        // The test waits for Done to become enabled before clicking it, then waits until the
        // camera activity is finishing.
        waitFor(() -> done.isEnabled());
        done.performClick();
        waitFor(() -> camera.get().isFinishing());

        // the album opened for the new album lists the shot's two photos, each cut from a print
        waitFor(() -> topController(main) instanceof BaseAlbumController
                && ((BaseAlbumController) topController(main)).getAlbum() != null);
        BaseAlbumController albumController = (BaseAlbumController) topController(main);
        assertEquals(album, albumController.getAlbum().getFile());
        List<AnnotatedQuad> photos = albumController.getAlbum().getQuads();
        assertEquals(2, photos.size());
        Bitmap table = BitmapFactory.decodeFile(shot.getPath());
        // HashSet of int[] compares by identity, which works because each match adds the very row
        // from PRINTS. Its size counts the distinct prints that some photo was cut from.
        Set<int[]> cut = new HashSet<>();
        for (AnnotatedQuad q : photos) {
            Bitmap photo = BitmapFactory.decodeFile(q.getExtractedFile());
            int middle = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
            for (int[] p : PRINTS) {
                // A photo matches a print when its size is within 15 px of the print's size on
                // each side and its middle colour is within 60 of the shot's pixel at the print's
                // centre. For example, print 0 is 400 x 300 with its centre at (320, 250), so a
                // 392 x 296 crop of that region matches it.
                if (Math.abs(p[2] - p[0] - photo.getWidth()) <= 15 && Math.abs(p[3] - p[1] - photo.getHeight()) <= 15
                        && colorDistance(middle, table.getPixel((p[0] + p[2]) / 2, (p[1] + p[3]) / 2)) < 60) {
                    cut.add(p);
                }
            }
        }
        assertEquals(2, cut.size());
    }

    @Test
    public void photoViewShowsTheCroppedPhoto() throws Exception {
        MainActivity main = startApp();
        BaseAlbumController album = openScannedAlbum(main, false);

        ExtractedPhotoView view = openPhoto(main, album, 1);
        Bitmap cropped = BitmapFactory.decodeFile(album.getAlbum().getQuads().get(1).getExtractedFile());
        // The middle pixel of the cropped file is the colour that the photo view must show at its
        // middle, within a distance of 30.
        int expected = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
        waitFor(() -> colorDistance(expected, redraw(view)) < 30);
    }

    @Test
    public void draggingACornerRecropsThePhoto() throws Exception {
        MainActivity main = startApp();
        BaseAlbumController album = openScannedAlbum(main, false);
        AnnotatedQuad before = album.getAlbum().getQuads().get(0);
        AnnotatedQuad other = album.getAlbum().getQuads().get(1);
        int widthBefore = BitmapFactory.decodeFile(before.getExtractedFile()).getWidth();
        ExtractedPhotoView view = openPhoto(main, album, 0);

        // Toolbar child 1 opens the crop editor. The loop redraws and clicks until the editor
        // appears, since the view keeps animating as it draws and an early tap may do nothing.
        View crop = toolbarButton(view, 1);
        waitFor(() -> {
            redraw(view);
            crop.performClick();
            return !findViews(view, ScannedPhotoView.class).isEmpty();
        });
        ScannedPhotoView editor = findViews(view, ScannedPhotoView.class).get(0);
        // The handle search renders the editor, so it has to be laid out first.
        waitFor(() -> editor.getWidth() > 0);
        // the bottom right handle of the photo's outline, dragged up and left
        int[] handle = bottomRightHandle(editor);
        touch(editor, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        // The drag moves the handle up and left by (90, 60) in two steps before releasing it
        // there.
        touch(editor, MotionEvent.ACTION_MOVE, handle[0] - 45, handle[1] - 30);
        touch(editor, MotionEvent.ACTION_MOVE, handle[0] - 90, handle[1] - 60);
        touch(editor, MotionEvent.ACTION_UP, handle[0] - 90, handle[1] - 60);
        findByText(editor, "Done").performClick();
        // The test waits for the file named by the re-read quad, which changes with the new
        // corners.
        waitFor(() -> new File(saved(before).getExtractedFile()).exists());

        AnnotatedQuad after = saved(before);
        // Corner 3 must have moved more than 20 px on both axes while corner 1 stays put. The old
        // extracted file must be gone, the new crop must be more than 40 px narrower, and the
        // other photo's file name must be unchanged.
        assertTrue(after.x3 < before.x3 - 20 && after.y3 < before.y3 - 20);
        assertEquals(before.x1, after.x1);
        assertFalse(new File(before.getExtractedFile()).exists());
        assertTrue(BitmapFactory.decodeFile(after.getExtractedFile()).getWidth() < widthBefore - 40);
        assertEquals(other.getExtractedFile(), saved(other).getExtractedFile());
    }

    @Test
    public void rotatingAndFilteringSaveIntoTheQuadsFile() throws Exception {
        MainActivity main = startApp();
        BaseAlbumController album = openScannedAlbum(main, false);
        AnnotatedQuad before = album.getAlbum().getQuads().get(0);
        Bitmap cropBefore = BitmapFactory.decodeFile(before.getExtractedFile());
        ExtractedPhotoView view = openPhoto(main, album, 0);

        // rotate (a tap before the full photo has loaded does nothing, as for the user)
        View rotate = toolbarButton(view, 0);
        // The saved rotation is checked before each click, so once it reads 90 the loop stops
        // instead of rotating again.
        waitFor(() -> {
            redraw(view);
            if (saved(before).getIntRotation() == 90) return true;
            rotate.performClick();
            return false;
        });
        // then the black and white filter from the filters panel
        View filters = toolbarButton(view, 3);
        waitFor(() -> {
            redraw(view);
            filters.performClick();
            return !findViews(view, FiltersPreviewsView.class).isEmpty();
        });
        // The clickable item is the parent of the text view labelled "B&W".
        View blackAndWhite = (View) findByText(findViews(view, FiltersPreviewsView.class).get(0), "B&W").getParent();
        waitFor(() -> {
            redraw(view);
            // The same pattern as for rotate: the test clicks until the quads file holds the
            // adjuster that the B&W filter saves, and no more.
            if (new ColorAdjuster(0f, 1.15f, 0f, null).equals(saved(before).getColorAdjuster())) return true;
            blackAndWhite.performClick();
            return false;
        });

        AnnotatedQuad after = saved(before);
        assertEquals(90, after.getIntRotation());
        assertEquals(new ColorAdjuster(0f, 1.15f, 0f, null), after.getColorAdjuster());
        waitFor(() -> new File(after.getExtractedFile()).exists());
        Bitmap photo = BitmapFactory.decodeFile(after.getExtractedFile());
        // A 90 degree rotation swaps the crop's width and height.
        assertEquals(cropBefore.getWidth(), photo.getHeight());
        assertEquals(cropBefore.getHeight(), photo.getWidth());
        int middle = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // Red and blue nearly equal at the middle shows that the saved photo came out grey.
        assertTrue(Math.abs(Color.red(middle) - Color.blue(middle)) < 8);
    }

    @Test
    public void colorizeAddsAColoredCopyOfABlackAndWhitePhoto() throws Exception {
        MainActivity main = startApp();
        BaseAlbumController album = openScannedAlbum(main, true);
        AnnotatedQuad source = album.getAlbum().getQuads().get(1);
        ExtractedPhotoView view = openPhoto(main, album, 1);

        // the colorize button shows for a black and white photo
        View colorize = view.findViewById(android.R.id.edit);
        waitFor(() -> colorize.getVisibility() == View.VISIBLE);
        colorize.performClick();
        StartApp.settle();
        findByText(topController(main).getView(), "Colorize this photo").performClick();

        // The copy's quads file path comes from the shot's path, with ".jpg" replaced by
        // ".1_quads.txt".
        File copy = new File(source.getShotFile().getPath().replace(".jpg", ".1_quads.txt"));
        waitFor(() -> topController(main) instanceof ExtractedPhotoController && copy.exists());
        List<AnnotatedQuad> quads = new ArrayList<>();
        assertTrue(AnnotatedQuad.quadsFromFile(copy, quads, null));
        // the coloured copy joins the album beside its black and white source, and differs from it
        List<String> inAlbum = PhotoActionsTest.extractedFiles(Album.parseDirectory(album.getAlbum().getFile()));
        // Three extracted photos: the two from the scanned shot plus the coloured copy.
        assertEquals(3, inAlbum.size());
        assertTrue(inAlbum.containsAll(Arrays.asList(source.getExtractedFile(), quads.get(0).getExtractedFile())));
        Bitmap colored = BitmapFactory.decodeFile(quads.get(0).getExtractedFile());
        Bitmap gray = BitmapFactory.decodeFile(source.getExtractedFile());
        int middle = colored.getPixel(colored.getWidth() / 2, colored.getHeight() / 2);
        // The copy must differ from its grey source by more than 30 at the middle.
        assertTrue(colorDistance(middle, gray.getPixel(gray.getWidth() / 2, gray.getHeight() / 2)) > 30);
        // the viewer moves on to the colored copy
        waitFor(() -> colorDistance(middle, redraw(view)) < 30);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void quadsFileKeepsWhatMakesEachPhotoAndNamesItsFiles() throws Exception {
        File album = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Library/album_7");
        File shot = new File(album, "Photo123.jpg");
        // The corners are given as x1, y1 through x4, y4, and the same order is compared after
        // reading back.
        AnnotatedQuad first = AnnotatedQuad.fromPoints(10, 20, 300, 25, 310, 400, 5, 390);
        first.setShotFile(shot);
        // 450 reads back as 90, so the rotation is kept modulo 360.
        first.setRotation(450);
        NSDictionary metadata = new NSDictionary();
        metadata.put("Title", "Grandma's garden");
        first.setMetadata(metadata);
        ColorAdjuster warm = new ColorAdjuster(0.1f, 1.2f, 0.5f, new ColorAdjuster.RGBAColor(1f, 0.8f, 0.6f, 0.3f));
        first.setColorAdjuster(warm);
        AnnotatedQuad second = AnnotatedQuad.fromPoints(500, 500, 900, 500, 900, 700, 500, 700);
        second.setShotFile(shot);
        // The quads file sits beside the shot and is named by the shot's name without ".jpg" plus
        // "_quads.txt".
        File quadsFile = new File(album, "Photo123_quads.txt");
        assertEquals(quadsFile.getPath(), first.getQuadFile());
        // the shot's colour cast, found when it was scanned, outlives edits of its photos
        NSDictionary cast = new NSDictionary();
        cast.put("R", 0.25);
        NSDictionary shotFacts = new NSDictionary();
        shotFacts.put("ColorDeviation", cast);
        // The file is written as a plist holding ColorDeviation before the quads are saved.
        // Reading back 0.25 for r proves that saveQuadsToFile keeps that entry.
        assertTrue(FileUtils.atomicWritePlist(shotFacts, quadsFile));

        assertTrue(AnnotatedQuad.saveQuadsToFile(quadsFile, Arrays.asList(first, second)));
        List<AnnotatedQuad> read = new ArrayList<>();
        ColorAdjuster.RGBAColor deviation = new ColorAdjuster.RGBAColor();
        assertTrue(AnnotatedQuad.quadsFromFile(quadsFile, read, deviation));
        assertEquals(0.25f, deviation.r, 1e-6);
        assertEquals(2, read.size());
        AnnotatedQuad back = read.get(0);
        assertArrayEquals(new int[]{10, 20, 300, 25, 310, 400, 5, 390},
                new int[]{back.x1, back.y1, back.x2, back.y2, back.x3, back.y3, back.x4, back.y4});
        assertEquals(90, back.getIntRotation());
        assertEquals("Grandma's garden", back.getMetadata().get("Title").toJavaObject());
        assertEquals(warm, back.getColorAdjuster());
        assertNull(read.get(1).getColorAdjuster());
        // The second quad is number 1 in its shot, and its reorder id joins the shot's base name
        // and that index.
        assertEquals(1, read.get(1).getInnerPhotoIndex());
        assertEquals(shot, read.get(1).getShotFile());
        assertEquals("Photo123_1", read.get(1).getReorderId());

        // file names: the photo's key follows its corners, rotation and filter (not a neutral one)
        String base = new File(album, "Photo123").getPath();
        assertEquals(base + "_thumb.jpg", back.getShotThumbFile());
        String name = back.getExtractedFile();
        // Extracted names are the shot's base name, then "_inner_", then eight hex digits, then
        // ".jpg".
        assertTrue(name, name.matches(Pattern.quote(base) + "_inner_[0-9a-f]{8}\\.jpg"));
        assertEquals(name.replace(".jpg", "_thumb.jpg"), back.getExtractedThumbFile());
        assertEquals(name.replace(".jpg", "_thumb2.jpg"), back.getExtractedThumb2File());
        // The freshly read quad and the original give the same name, so the key depends on the
        // quad's values and not on the object.
        assertEquals(first.getExtractedFile(), name);
        back.setRotation(180);
        String rotated = back.getExtractedFile();
        back.setColorAdjuster(null);
        String unfiltered = back.getExtractedFile();
        back.x3++;
        // Rotation, removing the filter and moving one corner each give a new name, so all four
        // names differ.
        assertEquals(4, new HashSet<>(Arrays.asList(name, rotated, unfiltered, back.getExtractedFile())).size());
        String plain = second.getExtractedFile();
        second.setColorAdjuster(new ColorAdjuster());
        // A default ColorAdjuster counts as neutral and leaves the same name as having none.
        assertEquals(plain, second.getExtractedFile());
    }

    @Test
    public void anUnreadableShotLeavesTheAlbumsOtherShotsScanned() throws Exception {
        File album = Library.getDefault().newAlbumFile();
        album.mkdirs();
        // The first photo file in the new album holds bytes that are not an image. A valid shot is
        // then added by MyAlbumsTest.addShot.
        assertTrue(FileUtils.atomicWriteFile("not a picture".getBytes(), Library.newPhotoFile(album)));
        MyAlbumsTest.addShot(album);
        // Only one quads file and one extracted photo result, so the unreadable shot yields
        // nothing while the other shot is still scanned.
        assertEquals(1, album.list((dir, name) -> name.endsWith("_quads.txt")).length);
        assertEquals(1, PhotoActionsTest.extractedFiles(Album.parseDirectory(album)).size());
    }

    @Test
    public void filesAreWrittenWholeAndDeletesOfUploadedFilesLeaveMarkers() throws Exception {
        File album = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Library/album_7");
        File metadata = new File(album, "metadata.txt");
        assertTrue(FileUtils.atomicWriteFile("one".getBytes(), metadata));
        // The second write replaces the first. A null write then fails and leaves "two" in place,
        // and no temp file is left behind.
        assertTrue(FileUtils.atomicWriteFile("two".getBytes(), metadata));
        assertFalse(FileUtils.atomicWriteFile(null, metadata));
        assertEquals("two", new String(Files.readAllBytes(metadata.toPath())));
        assertFalse(FileUtils.tempForFile(metadata).exists());

        // a photo the cloud has (it has an upload indicator): the marker tells the uploader
        File uploaded = new File(album, "Photo1.jpg");
        File indicator = new File(album, ".uploaded/Photo1.jpg");
        assertTrue(FileUtils.atomicWriteFile(new byte[]{1}, uploaded));
        assertTrue(FileUtils.atomicWriteFile(new byte[]{1}, indicator));
        // Deleting with marking on a file that has an upload indicator removes both and leaves
        // "<name>.deleted" beside it.
        assertTrue(FileUtils.deleteFile(uploaded, true));
        assertFalse(uploaded.exists());
        assertFalse(indicator.exists());
        assertTrue(new File(album, "Photo1.jpg.deleted").exists());
        // a photo the cloud never had, or a delete without marking, leaves none
        File local = new File(album, "Photo2.jpg");
        assertTrue(FileUtils.atomicWriteFile(new byte[]{1}, local));
        assertTrue(FileUtils.deleteFile(local, true));
        assertFalse(new File(album, "Photo2.jpg.deleted").exists());
        File unmarked = new File(album, "Photo3.jpg");
        assertTrue(FileUtils.atomicWriteFile(new byte[]{1}, unmarked));
        assertTrue(FileUtils.atomicWriteFile(new byte[]{1}, new File(album, ".uploaded/Photo3.jpg")));
        assertTrue(FileUtils.deleteFile(unmarked, false));
        assertFalse(new File(album, "Photo3.jpg.deleted").exists());
        // an uploaded album goes with everything in it; its marker sits in the library
        assertTrue(FileUtils.deleteFile(album, true));
        assertFalse(album.exists());
        assertTrue(new File(album.getParentFile(), "album_7.deleted").exists());
    }

    @Test
    public void blackAndWhiteIsToldFromColour() {
        // Grey and brownish gradients are expected to count as black and white (1), while a
        // blue-to-red gradient is expected to count as colour (0).
        assertEquals(1, AutoDetectBW.detectIsBW(print(Color.rgb(200, 200, 200), Color.rgb(20, 20, 20))));
        assertEquals(1, AutoDetectBW.detectIsBW(print(Color.rgb(230, 205, 160), Color.rgb(60, 40, 20))));
        assertEquals(0, AutoDetectBW.detectIsBW(print(Color.rgb(40, 90, 200), Color.rgb(200, 60, 40))));
    }

    // ------------------------------------------------------------------ helpers

    /** A photo fading from one colour at the top to another at the bottom. */
    private static Bitmap print(int top, int bottom) {
        // A 200 x 150 ARGB bitmap filled with a vertical gradient from the top colour to the
        // bottom colour.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, 150, top, bottom, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, 200, 150, paint);
        return bitmap;
    }

    private static MainActivity startApp() throws Exception {
        // Onboarding is marked done before MainActivity is built, and the looper is settled after
        // setup.
        StartApp.markOnboarded();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle();
        return activity;
    }

    /**
     * A new album holding one shot of two prints, opened from the albums screen; the album
     * processes the shot as it opens.
     */
    private static BaseAlbumController openScannedAlbum(MainActivity main, boolean blackAndWhite) throws Exception {
        // A new album with one shot file written into it. The test then waits until the album
        // shows and lists two quads, since processing happens as it opens.
        File album = Library.getDefault().newAlbumFile();
        writeShot(Library.newPhotoFile(album), blackAndWhite);
        main.getMyAlbumsController().openAlbum(album);
        waitFor(() -> topController(main) instanceof BaseAlbumController
                && ((BaseAlbumController) topController(main)).getAlbum() != null
                && ((BaseAlbumController) topController(main)).getAlbum().getQuads().size() == 2);
        return (BaseAlbumController) topController(main);
    }

    /**
     * Taps a photo in the album's grid (once its thumbnail shows) and waits until the photo view
     * has opened.
     */
    private static ExtractedPhotoView openPhoto(MainActivity main, BaseAlbumController album, int position) throws Exception {
        GridView grid = findViews(album.getView(), GridView.class).get(0);
        // The test waits for the thumbnail bitmap, so the click lands on a loaded grid item.
        waitFor(() -> grid.getItemViewAtPosition(position) instanceof GridView.ThumbView
                && ((GridView.ThumbView) grid.getItemViewAtPosition(position)).getDrawableView().getBitmap() != null);
        grid.getItemViewAtPosition(position).performClick();
        Controller photo = topController(main);
        assertTrue(photo instanceof ExtractedPhotoController);
        final boolean[] appeared = {false};
        // The listener is added after the click and records onDidAppear; the wait also needs a
        // non-zero middle colour.
        photo.addLifecycleListener(new Controller.SimpleLifecycleListener() {
            @Override
            public void onDidAppear(Controller c) {
                appeared[0] = true;
            }
        });
        ExtractedPhotoView view = (ExtractedPhotoView) photo.getView();
        // the view's drawing runs its opening animation
        waitFor(() -> redraw(view) != 0 && appeared[0]);
        return view;
    }

    private static View toolbarButton(ExtractedPhotoView view, int index) {
        return findViews(view, ButtonsBar.class).get(0).getChildAt(index);
    }

    /** The photo as its shot's quads file holds it now. */
    private static AnnotatedQuad saved(AnnotatedQuad quad) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        // The result of quadsFromFile is ignored; the photo is picked from the fresh list by its
        // inner index.
        AnnotatedQuad.quadsFromFile(new File(quad.getQuadFile()), quads, null);
        return quads.get(quad.getInnerPhotoIndex());
    }

    /**
     * Where the editor draws the bottom right corner handle (a white disc) of the open outline,
     * above its bar of buttons.
     */
    private static int[] bottomRightHandle(ViewGroup editor) {
        // The editor is rendered off screen, and the area above its first child, with a 5 px
        // margin, is scanned for white pixels whose four diagonal neighbours 5 px away are also
        // white. The point with the largest x + y wins, so a disc at (800, 1200) beats one at
        // (100, 100).
        Bitmap bitmap = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(bitmap));
        int[] best = null;
        for (int y = 5; y < editor.getChildAt(0).getTop() - 5; y++) {
            for (int x = 5; x < bitmap.getWidth() - 5; x++) {
                if ((best == null || x + y > best[0] + best[1]) && bitmap.getPixel(x, y) == Color.WHITE
                        && bitmap.getPixel(x - 5, y - 5) == Color.WHITE && bitmap.getPixel(x + 5, y + 5) == Color.WHITE
                        && bitmap.getPixel(x - 5, y + 5) == Color.WHITE && bitmap.getPixel(x + 5, y - 5) == Color.WHITE) {
                    best = new int[]{x, y};
                }
            }
        }
        assertNotNull(best);
        return best;
    }

    /**
     * Draws the view as the screen does (the photo view runs its animations as it draws) and
     * returns the colour at its middle.
     */
    private static int redraw(View view) {
        // A view that is not laid out yet yields 0, the same value as a fully transparent middle
        // pixel.
        if (view.getWidth() == 0) return 0;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int colorDistance(int a, int b) {
        // Sum of the absolute channel differences, with alpha ignored. For example, (30, 50, 150)
        // against (40, 40, 140) gives 10 + 10 + 10 = 30.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }

    private static Controller topController(MainActivity activity) {
        return activity.getControllerStack().getTopController();
    }

    /** A table top (light) with two prints on it, colourful ones or black and white ones. */
    private static File writeShot(File file, boolean blackAndWhite) throws Exception {
        Bitmap shot = Bitmap.createBitmap(SHOT_W, SHOT_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.rgb(236, 234, 228));
        Paint paint = new Paint();
        // The black and white prints use two greys, and the colour prints use a blue and a red.
        int[][] colors = blackAndWhite ? new int[][]{{150, 150, 150}, {190, 190, 190}} : new int[][]{{30, 50, 150}, {150, 40, 30}};
        for (int i = 0; i < PRINTS.length; i++) {
            int[] p = PRINTS[i];
            int[] c = colors[i];
            // a print with some content: its colour darkens downwards
            for (int y = p[1]; y < p[3]; y++) {
                // k falls from 1 at the print's top row toward 0.5 at its bottom. For print 0 at y
                // = 250, k = 1 - 0.5 * 150 / 300 = 0.75, giving rgb(22, 37, 112).
                float k = 1f - 0.5f * (y - p[1]) / (p[3] - p[1]);
                paint.setColor(Color.rgb((int) (c[0] * k), (int) (c[1] * k), (int) (c[2] * k)));
                canvas.drawRect(p[0], y, p[2], y + 1, paint);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The shot is saved as JPEG at quality 92.
            shot.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return file;
    }

    /** Runs the main looper (moving its clock on) until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait is capped at 30 s of wall time. Each round moves the looper's clock 50 ms and
        // sleeps 10 ms of real time so work threads can progress, and a final idle runs what is
        // left queued.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View root(android.app.Activity activity) {
        // The decor view, so searches cover the whole window.
        return activity.getWindow().getDecorView();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // An event at the current uptime with meta state 0, recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static <T extends View> List<T> findViews(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first search that puts the root before its children, so earlier views in the tree
        // come first.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static View findByText(View root, String text) {
        for (TextView view : findViews(root, TextView.class)) {
            // contentEquals compares against any CharSequence text. The first match in tree order
            // wins, and an AssertionError is thrown if there is none.
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }
}
