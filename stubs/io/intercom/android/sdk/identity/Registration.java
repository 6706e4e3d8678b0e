// Stand-in for io.intercom.android.sdk.identity.Registration (Intercom Android SDK, not served).
// Only what Utilities/Utils calls: create(), withUserId, withEmail, withUserAttributes.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

/**
 * Identity of a user registered with Intercom.
 */
public class Registration {
    private String mUserId;
    private String mEmail;
    private UserAttributes mAttributes;

    private Registration() {}

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }

    public Registration withUserAttributes(UserAttributes attributes) {
        mAttributes = attributes;
        return this;
    }

    /** The id given with {@link #withUserId}. */
    public String getUserId() {
        return mUserId;
    }
}
