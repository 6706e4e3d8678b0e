// Stand-in for com.google.android.play.core.tasks.OnCompleteListener (Play Core 1.x tasks API, not served).
package com.google.android.play.core.tasks;

/**
 * Told when a {@link Task} completes, successfully or not.
 */
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
