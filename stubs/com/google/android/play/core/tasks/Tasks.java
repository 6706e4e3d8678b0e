// Stand-in for com.google.android.play.core.tasks.Tasks (Play Core 1.x tasks API, not served).
// The stand-in review manager builds its completed tasks here.
package com.google.android.play.core.tasks;

/**
 * Factory of tasks.
 */
public final class Tasks {
    private Tasks() {}

    /** A task that has already completed successfully with {@code result}. */
    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        Task<ResultT> task = new Task<>();
        task.setResult(result);
        return task;
    }
}
