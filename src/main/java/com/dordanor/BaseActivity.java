/*
 * Hosts a stack of controllers inside one window layout and passes the activity lifecycle, back
 * presses and runtime permission prompts on to them. onCreate builds the WindowLayout and then the
 * ControllerStack on top of it. Each lifecycle callback forwards only to the stack's top
 * controller. Permission requests wait in a FIFO queue so that only one system prompt is open at a
 * time; each result goes to the oldest queued callback, and then the next request is launched.
 * requestPermissionsIfNeeded builds on that queue and turns the results into granted, denied or
 * blocked outcomes for a PermissionsRequester.
 */
package com.dordanor;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amazonaws.util.StringUtils;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Description: Base Activity hosting a controller stack and handling permission requests
 */
public class BaseActivity extends AppCompatActivity implements PermissionsRequester {
    public static final String ACTION_VIEW_CONTROLLER = "com.dordanor.view_controller";
    public static final String EXTRA_CONTROLLER_NAME = "com.dordanor.controllerName";
    public static final String EXTRA_URL = "com.dordanor.url";

    /**
     * Weak reference to the most recently created instance, so getCurrentActivity can reach it
     * from anywhere without keeping a dead activity alive; it returns null once that instance has
     * been collected.
     */
    private static WeakReference<BaseActivity> sCurrentActivity = new WeakReference<>(null);
    private ControllerStack mControllerStack;
    private WindowLayout mWindowLayout;
    /**
     * Requests waiting for a system answer, oldest first; the head is the one whose prompt is
     * showing, so an empty queue means a new request can be launched at once.
     */
    private LinkedList<PermReq> mPendingPermsRequests = new LinkedList<>();
    /**
     * When true, onBackPressed ignores the key entirely.
     */
    private boolean mBackDisabled=false;
    private boolean mHasSoftNav=true;
    private boolean mVisible=false;

    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance replaces the static reference, so the newest activity is the one
        // returned.
        sCurrentActivity = new WeakReference<>(this);

        StyleGuide.setSyetemFontScale(getResources().getConfiguration().fontScale);
        mHasSoftNav = UIUtils.hasSoftNav(this);

        mWindowLayout = new WindowLayout(this);
        setContentView(mWindowLayout);

        getWindow().setBackgroundDrawable(null);

        // The stack is built on the window layout, so the controllers it manages are shown inside
        // that layout.
        mControllerStack = new ControllerStack(mWindowLayout);
    }

    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    /**
     * Every queued prompt uses this code; onRequestPermissionsResult passes answers with any other
     * code to the superclass.
     */
    private static final int PERM_REQ_CODE = 7004;
    public interface PermissionRequestCallback {
        void onRequestPermissionsResult(String[] permissions, int[] results);
    }

    /**
     * Reports one result per requested permission to callback. If all are already granted, no
     * prompt is shown; otherwise the request is queued and launched only when the queue was empty
     * before it, so a later call waits for earlier ones to be answered.
     */
    public void requestPermissions(@NonNull final PermissionRequestCallback callback,
                                   @NonNull final String... permissions) {
        // First, verify if all permissions are already granted
        final List<String> permsToRequest = new ArrayList<>();
        for (String perm : permissions) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permsToRequest.add(perm);
            }
        }

        if (permsToRequest.size() == 0) {
            // The already-granted answer is posted instead of called directly, so the callback
            // runs after this method returns, just as it does when a prompt is shown.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Every permission passed in is marked granted; for two permissions the
                    // callback receives [GRANTED, GRANTED].
                    final int[] results = new int[permissions.length];
                    for(int i=0; i<permissions.length; i++) {
                        results[i] = PackageManager.PERMISSION_GRANTED;
                    }

                    Promise.inMainThread(new Runnable() {
                        public void run() { callback.onRequestPermissionsResult(permissions, results); }
                    });
                }
            });

            return;
        }

        // The full permissions array is queued, not just permsToRequest, so the answer covers
        // every permission the caller named.
        mPendingPermsRequests.addLast(new PermReq(permissions, callback));

        if (mPendingPermsRequests.size() == 1) {
            // Two quick calls queue two entries but show one prompt; the second prompt is launched
            // from onRequestPermissionsResult after the first answer arrives.
            ActivityCompat.requestPermissions(this, permissions, PERM_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the queue head is ever launched, so an answer with this code belongs to the oldest
        // entry, and queue order matches answer order.
        if (requestCode == PERM_REQ_CODE && mPendingPermsRequests.size() > 0) {
            final PermReq req  = mPendingPermsRequests.pollFirst();
            final PermissionRequestCallback callback = req.callback;

            if (callback != null) {
                callback.onRequestPermissionsResult(permissions, grantResults);
            }

            // Starts the next waiting request, keeping one prompt open at a time until the queue
            // is empty.
            if (mPendingPermsRequests.size() > 0) {
                ActivityCompat.requestPermissions(this, mPendingPermsRequests.peekFirst().permissions, PERM_REQ_CODE);
            }

        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both storage permissions become External Storage, CAMERA becomes Camera, and any other
     * permission keeps its raw constant string; each name is then localized. The output keeps the
     * input's order and length, so two storage permissions give two entries.
     */
    public List<String> localizedNamesForPermissions(List<String> permissions) {
        ArrayList<String> names = new ArrayList<>();
        for (String perm: permissions) {
            String name = perm;
            if (perm.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    perm.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                name = "External Storage";
            }
            else if (perm.equals(android.Manifest.permission.CAMERA)) {
                name = "Camera";
            }

            names.add(StringsLocalizer.Localize(name));

        }

        return names;
    }

    /**
     * As its own requester the activity needs nothing, so requestPermissionsIfNeeded(this) in
     * onStart returns at once.
     */
    @Override
    public String[] requiredPermissions() {
        return null;
    }

    @Override
    public void onGrantedPermissions(boolean actual) {

    }

    @Override
    public void onDeniedPermissions(boolean actual) {

    }

    public void requestPermissionsIfNeeded(@NonNull final PermissionsRequester requester) {
        requestPermissionsIfNeeded(requester, null);
    }

    /**
     * A null or empty list reports nothing. If nothing is missing, onGrantedPermissions(false) is
     * called without a prompt. Otherwise the prompt's answer leads to the blocked handling, or to
     * onGrantedPermissions(true) or onDeniedPermissions(true).
     */
    public void requestPermissionsIfNeeded(@NonNull final PermissionsRequester requester, final Runnable blockedCallback) {
        final String[] perms = requester.requiredPermissions();
        if (perms == null || perms.length == 0) return;

        boolean needsRequest = false;
        for(String perm: perms) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needsRequest = true;
                break;
            }
        }

        if (needsRequest) {
            final BaseActivity activity = this;
            requestPermissions(new PermissionRequestCallback() {
                @Override
                public void onRequestPermissionsResult(String[] perms, int[] results) {
                    // Starts true only when there is at least one result, so an empty result array
                    // counts as not granted.
                    boolean granted = results.length > 0;

                    List<String> blockedPermissions = new ArrayList<>();
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            // A denied permission whose rationale is no longer offered is treated
                            // as blocked.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perms[i])) {
                                blockedPermissions.add(perms[i]);
                            }
                        }
                    }

                    // Blocked permissions take priority: neither requester hook is called, and a
                    // supplied blockedCallback replaces the dialog.
                    if (blockedPermissions.size() > 0) {
                        if (blockedCallback != null) {
                            blockedCallback.run();
                            return;
                        }

                        // The text depends on whether write storage is among the blocked
                        // permissions, and the comma-joined localized names are filled into it;
                        // for example, a blocked CAMERA gives the generic message with Camera.
                        String message = blockedPermissions.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ?
                                    "You didn’t allow the required permission for saving photos" :
                                    "Please grant the app permissions in order to continue";
                        message = StringsLocalizer.localize(message, StringUtils.join(",", localizedNamesForPermissions(blockedPermissions).toArray(new String[]{})));

                        new AlertDialog.Builder(activity)
                                .setMessage(message)
                                .setPositiveButton(StringsLocalizer.Localize("Fix this"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Utils.goToPermissionPage(BaseActivity.this);
                                    }
                                })
                                .setNegativeButton(StringsLocalizer.Localize("Close"), null)
                                .show();

                        return;
                    }

                    if (granted) {
                        requester.onGrantedPermissions(true);
                    }
                    else {
                        requester.onDeniedPermissions(true);

                    }
                }
            }, perms);
        }
        else {
            // No prompt was needed, and the false flag tells the requester that the grant was
            // already in place.
            requester.onGrantedPermissions(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        EventLogger.setContext(this);
        requestPermissionsIfNeeded(this);

        // Only the top controller receives lifecycle events; controllers beneath it receive none.
        Controller topController = getControllerStack().getTopController();
        if(topController!=null){
            topController.onStart();
        }
    }

    @Override
    protected void onStop() {
        // The top controller stops before the activity's own onStop, the reverse of the order used
        // in onStart.
        Controller topController = getControllerStack().getTopController();
        if(topController!=null){
            topController.onStop();
        }
        super.onStop();

    }

    @Override
    protected void onDestroy() {

        // Guarded against a stack that onCreate never assigned.
        if(getControllerStack() != null){
            Controller topController = getControllerStack().getTopController();
            if(topController!=null){
                topController.onDestroy();
            }
        }
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the top controller resumes, so isActivityVisible already reads true inside
        // its onResume.
        mVisible = true;
        Controller topController = getControllerStack().getTopController();
        if(topController!=null){
            topController.onResume();
        }

        EventLogger.flush();
    }

    @Override
    protected void onPause() {
        // Cleared before the top controller pauses, so isActivityVisible already reads false
        // inside its onPause.
        mVisible = false;
        Controller topController = getControllerStack().getTopController();
        if(topController!=null){
            topController.onPause();
        }
        EventLogger.flush();
        Application.gc();
        super.onPause();
    }

    public void setBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setBackgroundDrawable(Drawable drawable){
        getWindow().setBackgroundDrawable(drawable);
    }

    public WindowLayout getWindowLayout(){
        return mWindowLayout;
    }

    /**
     * Pairs a queued permission array with the callback that receives its answer.
     */
    private static final class PermReq {
        public PermReq(String[] perms, PermissionRequestCallback cb) {
            this.permissions = perms;
            this.callback = cb;
        }

        String[] permissions;
        PermissionRequestCallback callback;
    }

    @Override
    public void onBackPressed() {
        // While back is disabled, the press is swallowed, and neither the controllers nor the
        // system see it.
        if (mBackDisabled) return;

        Controller topController = mControllerStack.getTopController();
        // The top controller can consume back by returning true. Otherwise the stack pops, and
        // only a failed pop falls through to the default behaviour, which normally finishes the
        // activity.
        if(topController!=null && topController.onBack()){
            return;
        }
        else if(mControllerStack.pop().isFailure()){
            super.onBackPressed();
        }
    }

    public boolean isBackDisabled() {
        return mBackDisabled;
    }
    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    /**
     * Captured once in onCreate.
     */
    public boolean getHasSoftNav() {
        return mHasSoftNav;
    }

    public boolean isActivityVisible() {
        return mVisible;
    }
}
