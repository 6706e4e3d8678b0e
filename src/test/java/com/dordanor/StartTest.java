/*
 * Robolectric tests that start MainActivity and drive it through onboarding, deep links and the
 * side menu, then check the controller stack's lifecycle order and how user preferences persist.
 * Each test opens its activity in try-with-resources so the controller is closed afterwards, and
 * calls settle() between steps before asserting. The find, settle and top helpers come from
 * MyAlbumsTest. Tests that do not exercise onboarding call StartApp.markOnboarded first.
 */
package com.dordanor;

import static com.dordanor.MyAlbumsTest.find;
import static com.dordanor.MyAlbumsTest.settle;
import static com.dordanor.MyAlbumsTest.top;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.CameraNew.CameraXActivity;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.MyAlbums.MyAlbumsController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.SideMenu.HelpAndSupportFragment;
import com.dordanor.SideMenu.SideMenuMainFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The program's start, its deep links and side menu, and the screen stack and preferences beneath. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.FreshApp.class)
public class StartTest extends AppTestCase {
    @Test
    public void firstRunShowsOnboardingThenTheAlbumList() throws Exception {
        // The album is created before the first start, so the list has content once onboarding
        // closes.
        File album = MyAlbumsTest.makeAlbum("Summer 1985");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            // A fresh app opens on onboarding even though an album is already on disk.
            assertTrue(top(c.get()) instanceof OnBoardingController);
            c.get().handleDeepLink("dordanor://newalbum");                              // waits for the album list
            settle();
            assertTrue(top(c.get()) instanceof OnBoardingController);

            c.get().closeTutorial();
            settle();
            MyAlbumsController list = (MyAlbumsController) top(c.get());
            // Closing the tutorial leaves exactly one controller on the stack: the album list.
            assertEquals(1, c.get().getControllerStack().size());
            RecyclerView albums = MyAlbumsTest.albumList(list);
            assertEquals(View.VISIBLE, albums.getVisibility());
            // The list shows only the album made above, matched by numeric id, and its title
            // appears as text.
            assertEquals(Arrays.asList(Library.getAlbumNumericId(album)), MyAlbumsTest.shownAlbums(albums));
            assertNotNull(find(albums, TextView.class, "Summer 1985"));
        }
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(top(c.get()) instanceof MyAlbumsController);                      // onboarding only once
        }
    }

    @Test
    public void deepLinksReachTheirHandlers() throws Exception {
        // Skips onboarding, which would otherwise hold the link back as the first test shows.
        StartApp.markOnboarded();
        Intent newAlbum = new Intent(Intent.ACTION_VIEW, Uri.parse("dordanor://newalbum"));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, newAlbum).setup()) {
            settle();
            // The newalbum link starts the camera activity with an album file extra rather than
            // pushing a controller.
            Intent camera = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(CameraXActivity.class.getName(), camera.getComponent().getClassName());
            assertNotNull(camera.getSerializableExtra(CameraXActivity.EXTRA_ALBUM_FILE));

            // newIntent hands the login link to the running activity, which shows the account
            // dialog under the ACCOUNT tag.
            c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dordanor://login")));
            settle();
            assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("ACCOUNT") instanceof DialogFragment);
        }
    }

    @Test
    public void sideMenuShowsItsItemsAndOpensHelp() throws Exception {
        StartApp.markOnboarded();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            settle();
            View list = top(c.get()).getView();
            ((Toolbar) list.findViewById(R.id.toolbar)).getLeftViews().iterator().next().performClick();
            settle();

            DialogFragment menu = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("SIDEMENU");
            // Pages live in the menu's child fragment manager, and openFragment replaces the page
            // in the same container, so index 0 is the page on show.
            Fragment page = menu.getChildFragmentManager().getFragments().get(0);
            assertTrue(page instanceof SideMenuMainFragment);
            for (String item : new String[] {"Help & Support", "Settings", "Give us feedback", "Terms and patents"})
                assertNotNull(item, find(page.getView(), TextView.class, item));

            // Tapping the view tagged HELP replaces the main page with the help page.
            page.getView().findViewWithTag("HELP").performClick();
            settle();
            page = menu.getChildFragmentManager().getFragments().get(0);
            assertTrue(page instanceof HelpAndSupportFragment);
            assertNotNull(find(page.getView(), TextView.class, "Scanning tips"));

            c.recreate();                                                                 // the device rotates
            settle();
            // The fragment manager restores both the dialog and the help page; the re-created page
            // gets its callback in onAttach from its parent.
            menu = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("SIDEMENU");
            page = menu.getChildFragmentManager().getFragments().get(0);
            assertTrue(page instanceof HelpAndSupportFragment);
            page.getView().findViewWithTag("COUPON").performClick();                     // the coupon popup closes the menu
            settle();
            assertNull(c.get().getSupportFragmentManager().findFragmentByTag("SIDEMENU"));
        }
    }

    // ---------------------------------------------------------------- rules

    /** A screen that writes down what the stack tells it. */
    private static class Screen extends Controller {
        /**
         * Logs each callback as name.event; willAppear gets a trailing < when the stack has a
         * popping controller at that moment, which marks an appearance caused by a pop.
         */
        Screen(BaseActivity activity, final String name, final List<String> log) {
            super(activity);
            addLifecycleListener(new LifecycleListener() {
                public void onWillAppear(Controller c) { log.add(name + ".willAppear" + (c.getControllerStack().getPopingController() != null ? "<" : "")); }
                public void onDidAppear(Controller c) { log.add(name + ".didAppear"); }
                public void onWillDisappear(Controller c) { log.add(name + ".willDisappear"); }
                public void onDidDisappear(Controller c) { log.add(name + ".didDisappear"); }
                public void onBeforePush(Controller c) { log.add(name + ".beforePush"); }
                public void onAfterPush(Controller c) { log.add(name + ".afterPush"); }
                public void onBeforePop(Controller c) { log.add(name + ".beforePop"); }
                public void onAfterPop(Controller c) { log.add(name + ".afterPop"); }
            });
        }

        @Override
        protected View createView() {
            // A bare view is enough, since only the callbacks are checked.
            return new FrameLayout(getActivity());
        }
    }

    @Test
    public void controllerStackOrdersAppearAndDisappear() throws Exception {
        StartApp.markOnboarded();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            List<String> log = new ArrayList<>();
            // A new stack over the activity's window layout that holds only the four screens.
            ControllerStack stack = new ControllerStack(c.get().getWindowLayout());
            Screen a = new Screen(c.get(), "a", log), b = new Screen(c.get(), "b", log);
            Screen s = new Screen(c.get(), "c", log), d = new Screen(c.get(), "d", log);

            // With no transition, every callback of the push runs at once in the order before,
            // will, did, after.
            stack.push(a, null);
            assertEquals(Arrays.asList("a.beforePush", "a.willAppear", "a.didAppear", "a.afterPush"), log);

            log.clear();
            stack.push(b, ControllerStack.fadeTransition());
            assertEquals(Arrays.asList("b.beforePush", "a.willDisappear", "b.willAppear"), log); // "did" waits for the animation
            stack.push(s, null);                                                               // which ends first
            // Pushing c during the fade first completes b's push (a.didDisappear through
            // b.afterPush), then runs c's push with no animation.
            assertEquals(Arrays.asList("b.beforePush", "a.willDisappear", "b.willAppear", "a.didDisappear", "b.didAppear", "b.afterPush",
                    "c.beforePush", "b.willDisappear", "c.willAppear", "b.didDisappear", "c.didAppear", "c.afterPush"), log);

            log.clear();
            final Controller[] popped = new Controller[1];
            // From a, b, c: b is not on show, so it gets only before/after pop, while c disappears
            // and a reappears with the pop marker; the promise's result is checked after settle.
            stack.popTo(a).onSuccess(new Promise.SuccessCallback<Controller>() {
                public void onSuccess(Controller result) { popped[0] = result; }
            });
            assertEquals(Arrays.asList("b.beforePop", "b.afterPop", "c.beforePop", "c.willDisappear", "a.willAppear<",
                    "c.didDisappear", "a.didAppear", "c.afterPop"), log);
            settle();
            assertSame(a, popped[0]);
            assertEquals(1, stack.size());
            // The popped screen's view is detached and the popping marker is cleared once the pop
            // is done.
            assertNull(s.getView().getParent());
            assertNull(stack.getPopingController());

            log.clear();
            // replace pushes d over a and then pops a, so the callbacks of the two operations
            // interleave.
            stack.replace(d, null);
            assertEquals(Arrays.asList("d.beforePush", "a.beforePop", "a.willDisappear", "d.willAppear", "a.didDisappear",
                    "d.didAppear", "d.afterPush", "a.afterPop"), log);
            // After the replace d is the only controller, at index 0.
            assertSame(d, stack.getController(0));
            assertNull(a.getView().getParent());
            assertTrue(stack.pop().isFailure());                                                // the root stays
        }
    }

    @Test
    public void userPrefsKeepTypedValuesAcrossStarts() throws Exception {
        // Values go into prefs named T1; the cache is then cleared and T1 fetched again, so each
        // value must survive being stored.
        UserPrefs prefs = Library.getDefaultUserPrefs("T1");
        // Stored as text but read back as an int below.
        prefs.put("Count", "12");                          // numbers may come from the server as text
        prefs.put("Flag", "yes");
        // 5_000_000_000 is beyond int range, so this checks long storage; getString later returns
        // its decimal text.
        prefs.put("Big", 5_000_000_000L);
        // The date must come back with the same millisecond time.
        prefs.put("When", new Date(1_600_000_000_000L));
        prefs.put("User", new JSONObject("{\"Name\":\"Dana\",\"Plan\":{\"Years\":2}}"));
        prefs.put("Gone", 1);
        // A missing counter starts from zero: 0 + 2 + 1 = 3 on reading.
        prefs.increment("Launches", 2);
        prefs.increment("Launches", 1);
        prefs.remove("Gone");
        settle();                                          // written without a flush
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Library.class, "sPrefs")).clear();

        // With the static sPrefs map emptied, Library cannot hand back the earlier object and has
        // to load T1 again.
        UserPrefs again = Library.getDefaultUserPrefs("T1");
        assertEquals(12, again.getInt("Count"));
        assertTrue(again.getBoolean("Flag", false));
        assertEquals(5_000_000_000L, again.getLong("Big"));
        // The long also reads back as its text, "5000000000".
        assertEquals("5000000000", again.getString("Big"));
        assertEquals(1_600_000_000_000L, again.getDate("When").getTime());
        // Nested JSON objects come back intact, down to Plan.Years = 2.
        assertEquals(2, again.getJSONObject("User").getJSONObject("Plan").getInt("Years"));
        assertEquals(3, again.getInt("Launches"));
        // The removed key is absent after reloading, not just hidden in the cached object.
        assertFalse(again.contains("Gone"));
        // A missing key yields the given default, here 7.
        assertEquals(7, again.getInt("Missing", 7));
    }
}
