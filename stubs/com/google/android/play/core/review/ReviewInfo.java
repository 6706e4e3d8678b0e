// Stand-in for com.google.android.play.core.review.ReviewInfo (Play Core 1.x review API, not served).
package com.google.android.play.core.review;

/**
 * Handle of one in-app review flow, from {@link ReviewManager#requestReviewFlow()}.
 */
public class ReviewInfo {
    ReviewInfo() {}
}
