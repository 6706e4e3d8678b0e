/*
 * Drives MainActivity under Robolectric with native graphics, a fixed phone screen and a fresh
 * app. It covers the onboarding quick start, the terms-of-use page, and logging in to the desktop
 * site with a QR code. Each test builds the activity in a try block and calls settle() after every
 * tap so that animations and background work finish. It then checks the outcome through top() and
 * the controller stack. The find, settle and top helpers come from MyAlbumsTest, while dialog
 * lookup by fragment tag, clicking by text and writing camera pictures are defined here.
 */
package com.dordanor;

import static com.dordanor.MyAlbumsTest.find;
import static com.dordanor.MyAlbumsTest.settle;
import static com.dordanor.MyAlbumsTest.top;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordanor.CameraNew.CameraXDemoController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Onboarding with its camera demo, the terms of use page, and logging in to the desktop site with
 * a QR code. (Printing from the photo view is not offered by the UI: the photo menu's print entry
 * is always emptied and the print button is never created, so it has no test.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", application = StartApp.FreshApp.class)
public class MoreJobsTest extends AppTestCase {

    @Test
    public void quickStartRunsTheCameraDemoAndFinishingShowsTheAlbums() throws Exception {
        // Try-with-resources closes the ActivityController when the test ends, so the next test
        // starts with a new activity.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            // The app is fresh and not marked as onboarded, so the first screen is expected to be
            // the onboarding controller.
            OnBoardingController onboarding = (OnBoardingController) top(c.get());
            onboarding.getView().findViewById(R.id.start).performClick();            // "Quick start"
            settle();
            assertDemoShown(onboarding);
            View skip = find(onboarding.getView(), TextView.class, "Skip");
            // The Skip view already exists at this point; only its visibility is checked.
            assertEquals(View.INVISIBLE, skip.getVisibility());                    // not before the demo ran

            onboarding.getView().findViewWithTag("NEXT").performClick();            // the first tip: "show me"
            settle();
            // This clicks the same Skip view found before the tip, not a new lookup.
            skip.performClick();                                                    // shown by the skip timer
            settle();
            // This Skip is searched for again because the plans page shows its own.
            clickText(onboarding.getView(), "Skip");                                // the plans
            settle();
            clickText(dialog(c.get(), "DIALOG"), "Got it");                         // "Subscribing is optional"
            settle();

            assertTrue(top(c.get()) instanceof MyAlbumsController);
            // Finishing onboarding is expected to leave the album list as the only controller, not
            // one stacked over onboarding.
            assertEquals(1, c.get().getControllerStack().size());
            assertTrue(Library.getDefaultUserPrefs().getBoolean("FinishedOnBoarding", false));
        }
    }

    @Test
    public void termsOfUseShowTheTermsPageAndAgreeingStartsTheOnboarding() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            OnBoardingController onboarding = (OnBoardingController) top(c.get());
            // Tapping the footer text is what opens the terms page on top of onboarding.
            onboarding.getView().findViewById(R.id.footer_text).performClick();
            settle();

            WebViewController terms = (WebViewController) top(c.get());
            WebView page = find(terms.getView(), WebView.class, null);
            assertEquals("https://app-vendor.example/terms-of-use", shadowOf(page).getLastLoadedUrl());

            clickText(terms.getView(), "I agree");
            settle();
            // Agreeing is expected to return to the very same onboarding instance, not a new one,
            // and to show the demo just as the quick start does.
            assertSame(onboarding, top(c.get()));
            assertEquals(1, c.get().getControllerStack().size());
            assertDemoShown(onboarding);
        }
    }

    @Test
    public void qrCodeFromTheComputerLetsItIn() throws Exception {
        // Skips onboarding so that only the deep link decides what opens.
        StartApp.markOnboarded();
        // Polls up to 200 times at 50 ms, which is about 10 seconds, for the uploader to get a
        // user id before the mail change is tried. If the id never arrives the loop ends quietly
        // and the next assertion fails.
        for (int i = 0; i < 200 && CloudUploader.getInstance().getUserId() == null; i++) Thread.sleep(50);
        assertEquals(CloudUploader.ChangeMailResult.OK, CloudUploader.getInstance().tryChangeUserMail("qr-user@example.com"));
        File picture = new File(Application.get().getCacheDir(), "camera.png");
        // A plain white 400 by 400 image holds no code, so the first read is expected to fail.
        Bitmap blank = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        writePng(blank, picture);                                                     // nothing to read
        // The camera is pointed at this file by path, so rewriting the file later changes what the
        // next read sees.
        System.setProperty("dordanor.camera.image", picture.getPath());

        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            c.get().handleDordanorDeepLink("dordanor://qrscanner", "dordanor://");
            settle();
            // The mail prompt's button tagged QR leads to the reader.
            dialog(c.get(), "MAIL_PROMPT").findViewWithTag("QR").performClick();   // "Near your computer now?"
            settle();
            View reader = dialog(c.get(), "QRReader");
            assertNotNull(find(reader, TextView.class, "No QR code found"));

            // The same file is overwritten with a real code, so "Try again" reads the new picture.
            writePng(qrCode("PORTAL-SESSION-42"), picture);                        // the computer's code
            clickText(reader, "Try again");
            settle();
            // A successful read is expected to close the reader fragment and open a dialog
            // confirming the scan.
            assertNull(c.get().getSupportFragmentManager().findFragmentByTag("QRReader"));
            assertNotNull(find(dialog(c.get(), "DIALOG"), TextView.class, "QR code scanned!"));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The onboarding's demo page: the demo camera, with the first tip over it. */
    private static void assertDemoShown(OnBoardingController onboarding) {
        // The camera controller is read from the private field by reflection.
        Object camera = ReflectionHelpers.getField(onboarding, "mCameraController");
        assertTrue(camera instanceof CameraXDemoController);
        View cameraView = ((CameraXDemoController) camera).getView();
        // Walks up from the camera view toward the onboarding root. If the camera view is not
        // attached under that root, the walk ends at null and the next assertion fails.
        View parent = cameraView;
        while (parent != null && parent != onboarding.getView()) parent = (View) parent.getParent();
        assertNotNull("demo camera on screen", parent);
        assertNotNull(find(onboarding.getView(), TextView.class, "Skip"));
    }

    private static View dialog(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag as its message when no fragment carries that tag.
        assertNotNull(tag, fragment);
        return fragment.getView();
    }

    private static void clickText(View root, String text) {
        TextView view = find(root, TextView.class, text);
        assertNotNull(text, view);
        View clickable = view;
        while (!clickable.hasOnClickListeners()) clickable = (View) clickable.getParent();
        clickable.performClick();
    }

    private static Bitmap qrCode(String text) throws Exception {
        // The encoder is asked for a 400 by 400 matrix, so each matrix cell maps to exactly one
        // pixel below: set cells become black and the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    private static void writePng(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the written pixels are
            // exact.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
