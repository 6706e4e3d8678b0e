// Stand-in for io.intercom.android.sdk.UserAttributes (Intercom Android SDK, not served).
// Only the Builder calls Utilities/Utils makes: withUserId, withEmail, withCustomAttribute(s), build().
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes sent along with a user registration.
 */
public class UserAttributes {
    private final Map<String, Object> mAttributes;

    private UserAttributes(Map<String, Object> attributes) {
        mAttributes = attributes;
    }

    /** Collects standard and custom attributes. */
    public static class Builder {
        private final Map<String, Object> mStandard = new HashMap<>();
        private final Map<String, Object> mCustom = new HashMap<>();

        public Builder withUserId(String userId) {
            mStandard.put("user_id", userId);
            return this;
        }

        public Builder withEmail(String email) {
            mStandard.put("email", email);
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            mCustom.put(key, value);
            return this;
        }

        /** Adds every entry of {@code attributes}; a null map adds nothing. */
        public Builder withCustomAttributes(Map<String, ?> attributes) {
            if (attributes != null) mCustom.putAll(attributes);
            return this;
        }

        public UserAttributes build() {
            Map<String, Object> all = new HashMap<>(mStandard);
            all.put("custom_attributes", new HashMap<>(mCustom));
            return new UserAttributes(all);
        }
    }
}
