// Stand-in for com.google.android.play.core.tasks.Task (Play Core 1.x, whose tasks API is not served; Play Core 2 dropped it).
// Only what Utilities/Utils calls: addOnCompleteListener, isSuccessful, getResult.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an asynchronous Play Core call. Listeners run on the main thread once the task is
 * complete, also when they are added after completion.
 */
public class Task<ResultT> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<ResultT>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private boolean mSuccessful;
    private ResultT mResult;
    private Exception mException;

    /** Marks the task successful with {@code result} and tells the listeners. */
    void setResult(ResultT result) {
        complete(true, result, null);
    }

    private void complete(boolean successful, ResultT result, Exception e) {
        List<OnCompleteListener<ResultT>> listeners;
        synchronized (this) {
            if (mComplete) throw new IllegalStateException("Task is already complete");
            mComplete = true;
            mSuccessful = successful;
            mResult = result;
            mException = e;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<ResultT> listener : listeners) {
            post(listener);
        }
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    private void post(final OnCompleteListener<ResultT> listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mSuccessful;
    }

    /**
     * @throws IllegalStateException if the task is not complete
     * @throws RuntimeExecutionException if the task failed
     */
    public synchronized ResultT getResult() {
        if (!mComplete) throw new IllegalStateException("Task is not yet complete");
        if (!mSuccessful) throw new RuntimeExecutionException(mException);
        return mResult;
    }

    /** Thrown by {@link #getResult()} for a failed task. */
    public static class RuntimeExecutionException extends RuntimeException {
        RuntimeExecutionException(Throwable cause) {
            super(cause);
        }
    }
}
