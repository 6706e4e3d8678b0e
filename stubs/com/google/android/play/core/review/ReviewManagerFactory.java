// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play Core 1.x review API, not served).
package com.google.android.play.core.review;

import android.content.Context;

/**
 * Creates the {@link ReviewManager}.
 */
public class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }
}
