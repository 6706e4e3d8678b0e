// Stand-in for com.google.android.play.core.review.ReviewManager (Play Core 1.x review API, not served).
// Only what Utilities/Utils calls: requestReviewFlow(), launchReviewFlow(Activity, ReviewInfo).
// It behaves like Play Core's own FakeReviewManager: the request succeeds and the flow completes without any UI,
// since there is no Play Store here (Play never tells the app whether a review was left either).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

/**
 * Starts the in-app review flow.
 */
public class ReviewManager {
    private final Context mContext;

    ReviewManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    /**
     * Ignores both arguments and shows no review UI, unlike Play Core's.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "in-app review flow for " + mContext.getPackageName());
        return Tasks.forResult(null);
    }
}
