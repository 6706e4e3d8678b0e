/*
 * A screen unit held in a ControllerStack. It builds its view lazily and keeps its own window
 * styling: bar colors, toolbar, full screen, keep-screen-on and overlay depth. It reapplies that
 * styling to the shared WindowLayout and window each time it is about to appear. Setters only
 * store a value unless this controller is on top of its stack, so covered controllers get their
 * styling later, in willAppear. Appear, disappear, push and pop events are passed on to registered
 * LifecycleListeners. didAppear and onStart ask the activity for permissions, and the results come
 * back through onGrantedPermissions and onDeniedPermissions.
 */
package com.dordanor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"UnusedParameters", "WeakerAccess"})
public class Controller implements PermissionsRequester{
    // Implements every LifecycleListener callback as a no-op, so a subclass overrides only the
    // events it needs.
    @SuppressWarnings("unused")
    public static class SimpleLifecycleListener implements LifecycleListener {

        @Override
        public void onWillAppear(Controller c) {

        }

        @Override
        public void onDidAppear(Controller c) {

        }

        @Override
        public void onWillDisappear(Controller c) {

        }

        @Override
        public void onDidDisappear(Controller c) {

        }

        @Override
        public void onBeforePush(Controller c) {

        }

        @Override
        public void onAfterPush(Controller c) {

        }

        @Override
        public void onBeforePop(Controller c) {

        }

        @Override
        public void onAfterPop(Controller c) {

        }

    }

    // Each callback receives the controller that raised the event; listeners are called in the
    // order they were added.
    public interface LifecycleListener {
        void onWillAppear(Controller c);
        void onDidAppear(Controller c);
        void onWillDisappear(Controller c);
        void onDidDisappear(Controller c);
        void onBeforePush(Controller c);
        void onAfterPush(Controller c);
        void onBeforePop(Controller c);
        void onAfterPop(Controller c);
    }

    private BaseActivity mActivity;
    private View mView;
    private ControllerStack mControllerStack;
    private boolean mToolbarVisible = false;
    private int mNavigationBarColor = Color.BLACK;
    private int mStatusBarColor = Color.BLACK;
    private boolean mFullScreen = false;
    // Set by didDisappear and cleared by didAppear; isReappearing also requires being on top, and
    // that result decides whether willAppear animates the root controller.
    private boolean mIsReappearing = false;
    private boolean mKeepScreenOn = false;
    // Read only in willAppear: true lifts the view to the window layout's overlay Z, false resets
    // Z to 0.
    private boolean mScreenOverlay;
    private boolean mDrawsStatusBar = true;
    // True from willAppear or willDisappear until the matching did call.
    private boolean mIsTransitioning = false;
    private boolean mLightStatusBar = false;

    // addLifecycleListener keeps nulls and duplicates out of this list.
    private List<LifecycleListener> mLifecycleListeners = new ArrayList<>();

    // These two flags stop didAppear and onStart from asking for permissions while a request is in
    // flight or the denial alert is on screen.
    private boolean mRequestingPermissions = false;
    private boolean mShowingDeniedPermissionsAlert = false;

    public Controller(BaseActivity activity){
        mActivity = activity;
    }

    // The cast is unchecked, so a wrong T fails with ClassCastException where the caller assigns
    // the result.
    @SuppressWarnings("unchecked")
    public <T extends BaseActivity>T getActivity(){
        return (T) mActivity;
    }

    // A null from createView is not cached, so createView runs again on each call until it returns
    // a view or setView is used.
    public View getView(){
        if (mView == null){
            mView = createView();
        }
        return mView;
    }

    // Returns no view here; willAppear, didDisappear and scrollToTop's callers must tolerate null.
    protected View createView(){
        return null;
    }

    public void setView(View view){
        mView = view;
    }

    /**
     * Whether this controller allows default popups to be shown over it.
     */
    public boolean allowDefaultPopups(){
        return false;
    }

    /**
     * Called when the required permissions have been granted.
     * @param wasAsked Whether the user was actually asked for the permissions.
     */
    @Override
    public void onGrantedPermissions(boolean wasAsked) {
        // Clears the in-flight flag set by onStart, and logs only when a prompt was actually
        // shown.
        mRequestingPermissions = false;
        if (wasAsked) EventLogger.debugLog(getClass().getName() + ": Permissions granted");
    }

    // Subclasses return false to suppress the denial alert and the re-request that follows it.
    protected boolean showPermissionDeniedDialog() {
        return true;
    }

    protected void onFloatingActionClicked() {}

    /**
     * Called when the required permissions were denied. Shows an explanation and asks again
     * once it is dismissed.
     * @param wasAsked Whether the user was actually asked for the permissions.
     */
    @Override
    public void onDeniedPermissions(boolean wasAsked) {
        mRequestingPermissions = false;
        // When the user was not asked, only the in-flight flag is cleared: nothing is logged or
        // shown.
        if (!wasAsked) return;
        EventLogger.debugLog(getClass().getName() + ": Permissions denied");
        if (showPermissionDeniedDialog()) {
            // Set before the alert is shown, so didAppear and onStart skip re-requesting while it
            // is up. Dismissing it clears the flag and asks again, so each further denial repeats
            // the cycle.
            mShowingDeniedPermissionsAlert = true;
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setMessage(StringsLocalizer.Localize("Dordanor won't work on your device without this permission.\nPlease consider granting the permission this time."))
                    .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                mShowingDeniedPermissionsAlert = false;
                                requestPermissionsIfNeeded();
                            }
                    })
                    .show();
        }
    }

    @Override
    public String[] requiredPermissions() {
        return null;
    }

    public int getNavigationBarColor() {
        return mNavigationBarColor;
    }

    public void setNavigationBarColor(int color) {
        setNavigationBarColor(color, false);
    }

    // hasAppeared goes into the same WindowLayout argument that willAppear fills with its animate
    // flag; when not on top, the color is only stored.
    public void setNavigationBarColor(int color, boolean hasAppeared){
        mNavigationBarColor = color;
        if (isTopController()) getWindowLayout().setNavigationColor(mNavigationBarColor, hasAppeared);
    }

    public int getStatusBarColor() {
        return mStatusBarColor;
    }
    // Only this one-argument form also derives light-status-bar mode from the color through
    // StyleGuide; the two-argument form leaves that mode as it is.
    public void setStatusBarColor(int color) {
        setStatusBarColor(color, false);
        setLightStatusBar(StyleGuide.COLOR.isLightStatusColor(color));
    }

    public void setStatusBarColor(int color, boolean hasAppeared) {
        mStatusBarColor = color;
        // When getDrawsStatusBar is false, the color is stored but the window layout is left
        // untouched.
        if (isTopController() && getDrawsStatusBar()) getWindowLayout().setStatusBarColor(mStatusBarColor, hasAppeared);
    }

    public boolean getToolbarVisible() {
        return mToolbarVisible;
    }

    public void setToolbarVisible(boolean visible) {
        setToolbarVisible(visible, false);
    }

    public void setToolbarVisible(boolean visible, boolean hasAppeared) {
        // Returns early when the value is unchanged, so the window layout is not driven again.
        if (mToolbarVisible == visible) return;
        mToolbarVisible = visible;
        if (isTopController()) getWindowLayout().setToolbarVisible(mToolbarVisible, hasAppeared);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    // Either value forces a transparent navigation color; FLAG_FULLSCREEN itself is applied only
    // by willAppear.
    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        setNavigationBarColor(Color.TRANSPARENT);
    }

    public boolean getLightStatusBar(){
        return mLightStatusBar;
    }

    public void setLightStatusBar(boolean lightStatusBar){
        if (mLightStatusBar == lightStatusBar) return;
        mLightStatusBar = lightStatusBar;
        if (isTopController()) {
            // Replaces the decor view's system UI flags with just the light-status flag, or with
            // none.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }

    // Example: MyAlbumsController gives "MyAlbums", while a class not ending in "Controller" keeps
    // its full simple name.
    public String getName() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Controller")) name = name.substring(0, name.length() - "Controller".length());
        return name;
    }


    // Makes the view visible and reapplies every window setting this controller owns, because the
    // controller on top before it may have changed them. Listeners run last, after all the state
    // has been applied.
    public void willAppear() {
        mIsTransitioning = true;
        EventLogger.debugLog("WillAppear: " + getName());
        View view = getView();
        if (view != null)
            view.setVisibility(View.VISIBLE);
        WindowLayout wl = getActivity().getWindowLayout();
        Window window = getActivity().getWindow();

        // From API 30 (R) the window no longer fits content inside the system bars, so content is
        // laid out behind them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            window.setDecorFitsSystemWindows(false);
        }

        // The mask limits the change to the FLAG_FULLSCREEN bit, which is set or cleared according
        // to mFullScreen.
        window.setFlags(mFullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The root controller appearing for the first time is not animated
        boolean animate = !(isRootController() && !isReappearing());

        if(getDrawsStatusBar()){
            // Full screen forces a transparent status bar, whatever color is stored.
            int statusBarColor = mFullScreen ? Color.TRANSPARENT : getStatusBarColor();
            // The light-status flag is not available below API 23 (M), so a light style falls back
            // to a black bar there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                if (mLightStatusBar) {
                    statusBarColor = Color.BLACK;
                }
            } else {
                window.getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }
            wl.setStatusBarColor(statusBarColor, animate);
        }

        wl.setNavigationColor(getNavigationBarColor(), animate);
        wl.setToolbarVisible(mToolbarVisible, animate);
        // Same masked pattern as full screen: only the keep-screen-on bit changes.
        getActivity().getWindow().setFlags(mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (view != null) view.setZ(mScreenOverlay ? wl.getOverlayZ() : 0.0f);

        for(LifecycleListener listener : mLifecycleListeners){
            listener.onWillAppear(this);
        }
    }

    public void didAppear() {
        mIsTransitioning = false;
        // Cleared here so this controller counts as reappearing only after a later didDisappear
        // sets the flag again.
        mIsReappearing = false;
        EventLogger.debugLog("DidAppear: " + getName());
        // Checks permissions on each appearance unless a request or the denial alert is already
        // pending.
        if (!mRequestingPermissions && !mShowingDeniedPermissionsAlert) {
            requestPermissionsIfNeeded();
        }

        // Screen name for analytics, stripped of the "Controller" suffix in the same way as
        // getName.
        String name = getClass().getSimpleName();
        if (name.endsWith("Controller")) name = name.substring(0, name.length() - "Controller".length());
        EventLogger.startScreen(name);
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onDidAppear(this);
        }

        // Application.gc is deferred through Promise.runLater with a delay argument of 500, rather
        // than called inline.
        Promise.runLater(500, new Runnable() {
            @Override
            public void run() {
                Application.gc();
            }
        });
    }

    public void onStart() {
        // Unlike didAppear, this marks a request as in flight before asking, so a didAppear that
        // arrives before the result does not ask again.
        if (!mRequestingPermissions && !mShowingDeniedPermissionsAlert) {
            mRequestingPermissions = true;
            requestPermissionsIfNeeded();
        }

    }

    public void willDisappear() {
        mIsTransitioning = true;
        EventLogger.debugLog("WillDisappear: " + getName());
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onWillDisappear(this);
        }
    }

    public void didDisappear() {
        mIsTransitioning = false;
        EventLogger.debugLog("DidDisappear: " + getName());
        View view = getView();
        ControllerStack stack = getControllerStack();
        // Hides the view only when a different controller, and an opaque one, is now on top. If
        // the new top is not opaque, this view stays visible beneath it.
        if (view != null && stack != null){
            Controller top = stack.getTopController();
            if (top != this && top.isOpaque()) view.setVisibility(View.GONE);
        }
        // Marks the next willAppear as a reappearance, which lets even the root controller animate
        // back in.
        mIsReappearing = true;
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onDidDisappear(this);
        }
    }

    protected void requestPermissionsIfNeeded() {
        getActivity().requestPermissionsIfNeeded(this);
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onStop() {
    }

    public void onDestroy() {

    }

    public void beforePush() {
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onBeforePush(this);
        }
    }

    public void afterPush() {
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onAfterPush(this);
        }
    }

    public void beforePop() {
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onBeforePop(this);
        }
    }

    public void afterPop() {
        for(LifecycleListener listener : mLifecycleListeners){
            listener.onAfterPop(this);
        }
    }

    public boolean onBack() {
        return false;
    }

    // Pads the top by the status bar height and the bottom by the navigation height, with zero on
    // the left and right, replacing any existing padding.
    public void applyDefaultViewPadding(View view) {
        WindowLayout wl = getWindowLayout();
        int navigationHeight = wl.getNavigationHeight();
        view.setPadding(0, wl.getStatusBarHeight(), 0, navigationHeight);
    }

    public WindowLayout getWindowLayout() {
        return mActivity.getWindowLayout();
    }

    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    void setControllerStack(ControllerStack controllerStack) {
        mControllerStack = controllerStack;
    }

    @SuppressWarnings("unchecked")
    public <T extends Controller>T getController(){
        return (T) this;
    }

    // Subclasses that return false keep the controllers beneath them visible: see didDisappear and
    // isVisible.
    public boolean isOpaque() {
        return true;
    }

    public boolean isTopController() {
        ControllerStack stack = getControllerStack();
        return stack != null && stack.getTopController() == this;
    }

    public boolean isRootController() {
        ControllerStack stack = getControllerStack();
        // The root is the controller at index 0 of the stack.
        return stack != null && stack.getController(0) == this;
    }

    public boolean isReappearing() {
        // Requires being on top, so a controller that disappeared and is still covered reports
        // false.
        return mIsReappearing && isTopController();
    }

    public boolean scrollToTop() {
        // Finds the first RecyclerView or ScrollView under the view with UIUtils.BFS and
        // smooth-scrolls it to the start; returns false when none is found.
        View scrollingView = UIUtils.BFS(getView(), new UIUtils.BFSCondition() {
            @Override
            public boolean matches(View view) {
                return view instanceof RecyclerView || view instanceof ScrollView;
            }
        });
        if (scrollingView != null) {
            if (scrollingView instanceof RecyclerView)
                ((RecyclerView)scrollingView).smoothScrollToPosition(0);
            else if (scrollingView instanceof ScrollView)
                ((ScrollView)scrollingView).smoothScrollTo(0, 0);
            else
                scrollingView.scrollTo(0, 0);
            return true;
        }
        return false;
    }

    // Blocks back navigation through the activity and touches through the window layout; input
    // stays blocked until this is called with false.
    public void setInteractionDisabled(boolean disable){
        getActivity().setBackDisabled(disable);
        getWindowLayout().setTouchesDisabled(disable);
    }

    public boolean getDrawsStatusBar(){
        return mDrawsStatusBar;
    }

    // Takes effect at the next willAppear or the next status color change; the bar currently shown
    // is not updated.
    public void setDrawsStatusBar(boolean val){
        mDrawsStatusBar = val;
    }

    public boolean isKeepScreenOn() {
        return mKeepScreenOn;
    }

    public void setKeepScreenOn(boolean keep){
        mKeepScreenOn = keep;
        if(isTopController()) {
            getActivity().getWindow().setFlags(mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    public boolean isScreenOverlay() {
        return mScreenOverlay;
    }

    // Applied only at the next willAppear, where it sets the view's Z.
    public void setScreenOverlay(boolean screenOverlay) {
        mScreenOverlay = screenOverlay;
    }

    public boolean isVisible() {
        final ControllerStack ctrlStack = getControllerStack();
        if(ctrlStack == null){
            return false;
        }

        // Walks down from the top of the stack, and this controller is visible if it is reached
        // before any opaque one. Example: with stack [A, B opaque, C not opaque], C and B are
        // visible; the loop breaks at B, so A is not.
        for (int i = ctrlStack.size() - 1; i >= 0; --i) {
            Controller controller = ctrlStack.getController(i);

            if (controller == this) {
                return true;
            }
            else if (controller.isOpaque()) {
                break;
            }

        }
        return false;
    }

    public boolean isTransitioning() {
        return mIsTransitioning;
    }

    public void performBack() {
        // A controller with no stack ignores the call; otherwise the activity's back handling
        // runs.
        if (getControllerStack() == null) return;
        getActivity().onBackPressed();
    }

    @SuppressWarnings("unchecked")
    public <T extends Controller>T getPreviousController(){
        ControllerStack stack = getControllerStack();
        int index = stack.indexOf(this);
        // An index of 0 (the bottom controller) or any negative index gives null.
        if (index <= 0) return null;
        else return (T) stack.getController(index - 1);
    }

    // Ignores null and duplicates, so each listener receives each event once.
    public void addLifecycleListener(LifecycleListener listener){
        if(listener == null){
            return;
        }

        if(mLifecycleListeners.contains(listener)){
            return;
        }

        mLifecycleListeners.add(listener);
    }


    public void removeLifecycleListener(LifecycleListener listener) {
        mLifecycleListeners.remove(listener);
    }
}
