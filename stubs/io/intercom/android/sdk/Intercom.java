// Stand-in for io.intercom.android.sdk.Intercom (Intercom Android SDK; not served: 17.x's POM can't be read, 14.0.0 fails aapt).
// Only what Utilities/Utils calls: client(), registerIdentifiedUser(Registration), displayMessenger().
// There is no Intercom workspace here: the client keeps the registered user and the messenger request is logged.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

/**
 * The Intercom client: identifies the user and opens the support chat.
 */
public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom sClient = new Intercom();

    private Registration mRegistration;

    private Intercom() {}

    /** The single client of the app. */
    public static Intercom client() {
        return sClient;
    }

    /** Identifies the current user; later calls replace the earlier registration. */
    public synchronized void registerIdentifiedUser(Registration registration) {
        mRegistration = registration;
        Log.i(TAG, "registered user " + registration.getUserId());
    }

    /** Opens the messenger for the registered user (no messenger service here, so only logged). */
    public synchronized void displayMessenger() {
        // Only logs, unlike the Intercom SDK, which opens the messenger screen.
        Log.i(TAG, "messenger requested for " + (mRegistration != null ? mRegistration.getUserId() : "unidentified user"));
    }
}
