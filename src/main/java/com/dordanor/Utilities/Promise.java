package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A piece of work whose result arrives later.
 * <p>
 * Subclasses put the work in {@link #execute()} and start it with {@link #runAsync()} (or hand the
 * promise to an executor, as it is a {@link Runnable}). A plain {@code new Promise<>()} is settled
 * by whoever holds it through {@link #finish(Object)} or {@link #fail(Throwable)}.
 * A promise settles once: the first finish/fail wins, later ones are ignored.
 * Success, error and completion callbacks are always delivered on the main thread; a cancelled
 * promise delivers none.
 */
public class Promise<T> implements Runnable {
    private static final String TAG = "Promise";

    /**
     * One unbounded pool shared by all promises; daemon threads do not keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Promise-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private static Handler sMainHandler;

    private boolean mStarted;
    private boolean mDone;
    private boolean mCancelled;
    private T mResult;
    private Throwable mError;

    private final List<SuccessCallback<T>> mSuccessCallbacks = new ArrayList<>();
    /**
     * Holds both ErrorCallback and Callback objects; postError tells them apart with instanceof.
     */
    private final List<Object> mErrorCallbacks = new ArrayList<>();
    private final List<Callback<T>> mCompletionCallbacks = new ArrayList<>();
    /** Promises chained with then(), started once this one settles or is cancelled. */
    private final List<Promise<?>> mNext = new ArrayList<>();
    /** Internal listeners told (on the settling thread) when this promise settles. */
    private final List<Runnable> mSettleListeners = new ArrayList<>();

    /** Receives the result of a successful promise. */
    public interface SuccessCallback<T> {
        void onSuccess(T result);
    }

    /** Receives the error of a failed promise. */
    public interface ErrorCallback<T> {
        void onError(Throwable error);
    }

    /** A callback that can look at the promise it was registered on (e.g. its error). */
    public static abstract class Callback<T> implements Runnable {
        private Promise<T> mPromise;

        /** The promise this callback was registered on. */
        public Promise<T> getPromise() {
            return mPromise;
        }
    }

    /**
     * Work that may throw, for {@link #runAsync(Task)} given as a lambda.
     * As a Runnable it runs the work and rethrows a checked error wrapped in a RuntimeException.
     */
    public interface Task extends Runnable {
        void runThrowing() throws Throwable;

        @Override
        default void run() {
            try {
                runThrowing();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    /** The work of the promise; runs off the main thread. Its return value finishes the promise. */
    protected T execute() throws Throwable {
        return null;
    }

    /** Starts {@link #execute()} on a background thread. */
    public Promise<T> runAsync() {
        synchronized (this) {
            // mStarted is set only in run(), so two calls can both submit; run's own check lets
            // just one execute.
            if (mStarted || mDone || mCancelled) {
                return this;
            }
        }
        sExecutor.execute(this);
        return this;
    }

    /** Runs {@link #execute()} on the calling thread and settles the promise with its outcome. */
    @Override
    public void run() {
        synchronized (this) {
            // Work cancelled before it started never runs.
            if (mStarted || mDone || mCancelled) {
                return;
            }
            mStarted = true;
        }
        try {
            finish(execute());
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** Settles the promise successfully with the given result. */
    public void finish(T result) {
        synchronized (this) {
            // The first settle wins; later finish or fail calls are ignored.
            if (mDone) {
                return;
            }
            mDone = true;
            mResult = result;
        }
        settled();
    }

    /** Settles the promise as failed with the given error. */
    public void fail(Throwable error) {
        synchronized (this) {
            if (mDone) {
                return;
            }
            mDone = true;
            // A null error is replaced so that getError and isFailure still mark the promise as
            // failed.
            mError = error != null ? error : new RuntimeException("Promise failed");
        }
        Log.w(TAG, "Promise failed", mError);
        settled();
    }

    /** Cancels the promise: no callbacks are delivered; promises chained after it still start. */
    public void cancel() {
        List<Promise<?>> next;
        List<Runnable> listeners;
        synchronized (this) {
            if (mCancelled) {
                return;
            }
            mCancelled = true;
            // If the work never started, nothing will settle this promise: release the chain now.
            if (mStarted && !mDone) {
                // The work is running, and its settle releases the chain and listeners. The posted
                // callbacks check the flag and stay silent.
                return;
            }
            next = new ArrayList<>(mNext);
            mNext.clear();
            listeners = new ArrayList<>(mSettleListeners);
            mSettleListeners.clear();
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        for (Promise<?> promise : next) {
            promise.runAsync();
        }
    }

    /** The error of a failed promise, or null. */
    public synchronized Throwable getError() {
        return mError;
    }

    /** True once the promise has failed. */
    public synchronized boolean isFailure() {
        return mDone && mError != null;
    }

    /** Calls back on the main thread with the result once the promise succeeds. */
    public Promise<T> onSuccess(SuccessCallback<T> callback) {
        synchronized (this) {
            // Registered after a failure, a success callback is dropped.
            if (!mDone) {
                mSuccessCallbacks.add(callback);
            } else if (mError == null) {
                postSuccess(callback);
            }
        }
        return this;
    }

    /** Runs the callback on the main thread once the promise fails. */
    public Promise<T> onError(Callback<T> callback) {
        // Lets the callback reach this promise's error through getPromise().
        callback.mPromise = this;
        addErrorCallback(callback);
        return this;
    }

    /** Calls back on the main thread with the error once the promise fails. */
    public Promise<T> onError(ErrorCallback<T> callback) {
        addErrorCallback(callback);
        return this;
    }

    /** Runs the callback on the main thread once the promise has succeeded or failed. */
    public Promise<T> onCompletion(Callback<T> callback) {
        callback.mPromise = this;
        synchronized (this) {
            if (!mDone) {
                mCompletionCallbacks.add(callback);
            } else {
                postCompletion(callback);
            }
        }
        return this;
    }

    /**
     * Starts {@code next} once this promise has settled (or is cancelled before it ran), so that
     * chained work runs in order. Returns {@code next}.
     */
    public <U> Promise<U> then(Promise<U> next) {
        boolean startNow;
        synchronized (this) {
            // Work cancelled before it started never settles, so the chained promise starts at
            // once.
            startNow = mDone || (mCancelled && !mStarted);
            if (!startNow) {
                mNext.add(next);
            }
        }
        if (startNow) {
            next.runAsync();
        }
        return next;
    }

    private void addErrorCallback(Object callback) {
        synchronized (this) {
            if (!mDone) {
                mErrorCallbacks.add(callback);
            } else if (mError != null) {
                postError(callback);
            }
        }
    }

    private synchronized boolean isCancelledSync() {
        return mCancelled;
    }

    private void addSettleListener(Runnable listener) {
        synchronized (this) {
            // Same rule as then(): a promise that will never settle runs the listener now, outside
            // the lock.
            if (!mDone && !(mCancelled && !mStarted)) {
                mSettleListeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    /**
     * Delivers the outcome: public callbacks are posted to the main thread (under the lock, so
     * they keep their order with callbacks registered meanwhile); internal listeners and the
     * chain run now.
     */
    private void settled() {
        List<Promise<?>> next;
        List<Runnable> listeners;
        synchronized (this) {
            // A cancelled promise clears its callbacks without posting any.
            if (!mCancelled) {
                if (mError != null) {
                    for (Object callback : mErrorCallbacks) {
                        postError(callback);
                    }
                } else {
                    for (SuccessCallback<T> callback : mSuccessCallbacks) {
                        postSuccess(callback);
                    }
                }
                for (Callback<T> callback : mCompletionCallbacks) {
                    postCompletion(callback);
                }
            }
            mSuccessCallbacks.clear();
            mErrorCallbacks.clear();
            mCompletionCallbacks.clear();
            next = new ArrayList<>(mNext);
            listeners = new ArrayList<>(mSettleListeners);
            mNext.clear();
            mSettleListeners.clear();
        }

        for (Runnable listener : listeners) {
            listener.run();
        }
        for (Promise<?> promise : next) {
            promise.runAsync();
        }
    }

    private void postSuccess(final SuccessCallback<T> callback) {
        inMainThreadLater(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked when the callback runs, so cancelling after settling
                // still suppresses it.
                if (!isCancelledSync()) {
                    callback.onSuccess(mResult);
                }
            }
        });
    }

    private void postCompletion(final Callback<T> callback) {
        inMainThreadLater(new Runnable() {
            @Override
            public void run() {
                if (!isCancelledSync()) {
                    callback.run();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void postError(final Object callback) {
        inMainThreadLater(new Runnable() {
            @Override
            public void run() {
                if (isCancelledSync()) {
                    return;
                }
                if (callback instanceof ErrorCallback) {
                    ((ErrorCallback<T>) callback).onError(getError());
                } else {
                    ((Runnable) callback).run();
                }
            }
        });
    }

    private static synchronized Handler mainHandler() {
        // Rebuilt whenever the main looper is not the one the handler was made for.
        if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    private static void inMainThreadLater(Runnable runnable) {
        mainHandler().post(runnable);
    }

    /** Runs the runnable on a background thread; the promise fails if it throws. */
    public static Promise<Object> runAsync(final Runnable runnable) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                // A Task's runThrowing is called directly, so a checked error reaches fail
                // unwrapped.
                if (runnable instanceof Task) {
                    ((Task) runnable).runThrowing();
                } else {
                    runnable.run();
                }
                return null;
            }
        }.runAsync();
    }

    /** Runs work that may throw a checked error on a background thread; the promise fails if it throws. */
    public static Promise<Object> runAsync(Task task) {
        // The cast selects the Runnable overload; without it this method would call itself.
        return runAsync((Runnable) task);
    }

    /**
     * A promise that succeeds with true once every given promise has succeeded, or fails with the
     * first error once all have settled. Cancelling it cancels the given promises.
     */
    public static Promise<Boolean> join(final List<Promise> promises) {
        // Copied, so later changes to the caller's list do not affect the join.
        final List<Promise> all = new ArrayList<>(promises);
        final Promise<Boolean> joined = new Promise<Boolean>() {
            @Override
            public void cancel() {
                super.cancel();
                for (Promise promise : all) {
                    promise.cancel();
                }
            }
        };
        if (all.isEmpty()) {
            // An empty list succeeds at once.
            joined.finish(Boolean.TRUE);
            return joined;
        }
        final AtomicInteger remaining = new AtomicInteger(all.size());
        for (final Promise promise : all) {
            promise.addSettleListener(new Runnable() {
                @Override
                public void run() {
                    // Listeners run on whichever threads settle the members; the atomic count lets
                    // only the last one decide.
                    if (remaining.decrementAndGet() > 0) {
                        return;
                    }
                    // Reports the first error in list order, not the earliest in time. A member
                    // cancelled before it started counts as settled without error.
                    for (Promise p : all) {
                        if (p.getError() != null) {
                            joined.fail(p.getError());
                            return;
                        }
                    }
                    joined.finish(Boolean.TRUE);
                }
            });
        }
        return joined;
    }

    /** Runs the runnable on the main thread: now if already there, else posted to it. */
    public static void inMainThread(Runnable runnable) {
        // Already on the main thread the runnable runs inline, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            inMainThreadLater(runnable);
        }
    }

    /**
     * Runs the runnable on the main thread after the delay and then finishes the returned promise.
     * Finishing or cancelling the promise earlier skips the runnable.
     */
    public static Promise<Object> runLater(long delayMs, final Runnable runnable) {
        final Promise<Object> promise = new Promise<>();
        mainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Locks the promise to read its flags; a promise already finished or cancelled
                // skips the runnable.
                synchronized (promise) {
                    if (promise.mDone || promise.mCancelled) {
                        return;
                    }
                }
                try {
                    runnable.run();
                    // Only RuntimeExceptions fail the promise; an Error propagates out of the
                    // handler.
                    promise.finish(null);
                } catch (RuntimeException e) {
                    promise.fail(e);
                }
            }
        }, delayMs);
        return promise;
    }

    /** A promise with no work of its own, settled by its holder with finish() or fail(). */
    public static <T> Promise<T> dummyPromise() {
        return new Promise<>();
    }
}
