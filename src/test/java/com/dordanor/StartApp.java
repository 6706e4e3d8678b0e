package com.dordanor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dordanor.Content.Library;
import com.android.vending.billing.InAppBillingStandIn;
import com.dordanor.stubserver.ApiServer;
import com.dordanor.stubserver.S3Server;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The program's start: builds MainActivity under DordanorApplication from the real manifest,
 * with the local replacements of the API server and S3 running on 127.0.0.1, and writes a
 * picture of the screen to target/screen.png. Run with
 * {@code mvn -B test -Dtest=StartApp -Dstart=true} (add {@code -Dstart.onboarded=true} to skip
 * the onboarding). The tests use its helpers to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    /**
     * The app as the manifest names it, for tests: the library's folder and preference caches are
     * statics that outlive one test's application, so each test starts them anew.
     */
    public static class FreshApp extends DordanorApplication {
        @Override
        public void onCreate() {
            // The caches are emptied before super.onCreate(), so the application's own startup
            // finds nothing left from the previous test's application.
            ReflectionHelpers.setStaticField(Library.class, "sDefault", null);
            ((Map<?, ?>) ReflectionHelpers.getStaticField(Library.class, "sPrefs")).clear();
            super.onCreate();
        }
    }

    /** Starts the servers' replacements and points the app's settings at them. */
    @BeforeClass
    public static void startServers() throws Exception {
        // The API server's base URL serves both the API and the assets setting. All three
        // properties are set once per class, before any test builds the app.
        String api = ApiServer.start(0);
        System.setProperty("dordanor.api.url", api);
        System.setProperty("dordanor.assets.url", api);
        System.setProperty("dordanor.s3.url", S3Server.start(0));
    }

    @AfterClass
    public static void stopServers() {
        ApiServer.stop();
        S3Server.stop();
    }

    /** Marks the onboarding as finished, as finishing it in the app does. */
    public static void markOnboarded() {
        // The flush writes the flag out now, so a later start still sees it after the preference
        // cache is cleared.
        Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
        Library.getDefaultUserPrefs().flush();
    }

    /**
     * What the device gives the app: the content providers that the manifest declares, created
     * as Android does before the activity starts (Robolectric creates them only when asked), and
     * the Play store's billing service, answered by the billing stand-in.
     */
    public static void startDeviceServices() {
        // Providers are created here, before the activity is built, as on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dordanor.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dordanor.firebaseinitprovider");
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    /** Lets background work and the main looper run until the screen has settled. */
    public static void settle() throws InterruptedException {
        // 30 rounds of idle and a 50 ms sleep give background threads about 1.5 s of real time.
        // The last idle runs whatever they posted during the final sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the whole window into a PNG file. */
    public static void screenshot(View root, File file) throws Exception {
        // The bitmap takes the view's laid-out size. Bitmap.createBitmap throws if the width or
        // height is 0, so this only works after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property "start". Without -Dstart=true this test
        // returns at once and passes, so ordinary test runs skip it.
        if (!Boolean.getBoolean("start")) return;
        // The flag has to be set before the activity is built, or the first screen is the
        // onboarding.
        if (Boolean.getBoolean("start.onboarded")) markOnboarded();
        startDeviceServices();
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached and measured before the picture is taken.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            View root = controller.get().getWindow().getDecorView();
            // The relative path resolves against the working directory, which under Maven is the
            // module root.
            File file = new File("target/screen.png");
            screenshot(root, file);
            System.out.println("Screen written to " + file.getAbsolutePath());
        }
    }
}
