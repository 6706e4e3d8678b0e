package com.dordanor.Utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads image files from local storage into {@link BitmapRef}s, decoded off the main thread and
 * scaled down so their short side is the size given with {@link #setShortAxisSize(int)} (and,
 * after {@link #setDefaultMaxSize()}, their long side no larger than the screen).
 * <p>
 * Loaded bitmaps are kept in a memory cache that owns one count of each ref; a user that keeps a
 * bitmap takes its own count with {@link BitmapRef#increment()}. Call it from the main thread;
 * load results arrive on the main thread.
 */
public class LocalBitmapLoader {
    /** Threads decoding at once, per loader. */
    private static final int THREADS = 2;

    private final String mName;
    private final ExecutorService mExecutor;
    private final LruCache<String, BitmapRef> mCache;
    private final Map<String, PendingLoad> mPending = new HashMap<>();
    private int mShortAxisSize;
    private int mMaxSize;

    /** Told when a bitmap asked for with {@link #load} has been decoded. */
    public interface OnBitmapLoaded {
        void onBitmapLoaded(String path, BitmapRef bitmapRef);
    }

    private static class PendingLoad {
        final BitmapRef mRef = new BitmapRef(null);
        final List<OnBitmapLoaded> mCallbacks = new ArrayList<>();
        Promise<Bitmap> mPromise;
    }

    /** A loader whose threads and log lines carry {@code name}. */
    public LocalBitmapLoader(String name) {
        mName = name;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private int mCount;

            @Override
            public synchronized Thread newThread(Runnable r) {
                // Synchronized because mCount is a plain int shared by thread creations.
                Thread thread = new Thread(r, "BitmapLoader-" + mName + "-" + (++mCount));
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        // Idle threads end, so a loader that is no longer used holds none.
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
        // LruCache takes an int, so a quarter-GB heap and up is capped there. Example: a 256 MB
        // heap gives a 32 MB cache.
        int cacheBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, BitmapRef>(cacheBytes) {
            @Override
            protected int sizeOf(String key, BitmapRef value) {
                Bitmap bitmap = value.get();
                // An empty or recycled ref still counts as 1, so every entry has a positive size.
                return bitmap != null && !bitmap.isRecycled() ? bitmap.getByteCount() : 1;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapRef oldValue, BitmapRef newValue) {
                // A put of the same ref under its key is not a release. Any other removal,
                // eviction or replacement drops the cache's own count.
                if (oldValue != newValue) {
                    release(oldValue);
                }
            }
        };
    }

    /** Bitmaps are decoded with their short side at {@code size} pixels (0 = as stored). */
    public void setShortAxisSize(int size) {
        // Negative sizes become 0, which leaves the short side as stored.
        mShortAxisSize = Math.max(0, size);
    }

    /** Caps the long side of decoded bitmaps at the screen's long side. */
    public void setDefaultMaxSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Taking the larger side makes the cap the same in either orientation.
        mMaxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The bitmap of the file at {@code path}. A cached one comes back at once, filled. Otherwise
     * the returned ref is still empty: it is filled off the main thread, and then
     * {@code callback} gets it on the main thread. A file that can't be decoded leaves it empty.
     */
    public BitmapRef load(final String path, OnBitmapLoaded callback) {
        // Sizes are read now, so a setter called later does not change a decode already queued.
        final int shortAxis = mShortAxisSize;
        final int maxSize = mMaxSize;
        // Each size has its own entry, as in "/a.jpg@200x1920".
        final String key = path + "@" + shortAxis + "x" + maxSize;

        BitmapRef cached = mCache.get(key);
        // A cached ref that is no longer valid falls through to a fresh load.
        if (cached != null && cached.isValid()) {
            return cached;
        }

        // Requests for the same key while its decode runs share that one decode and one ref.
        PendingLoad pending = mPending.get(key);
        if (pending != null) {
            if (callback != null) {
                pending.mCallbacks.add(callback);
            }
            return pending.mRef;
        }

        final PendingLoad load = new PendingLoad();
        if (callback != null) {
            load.mCallbacks.add(callback);
        }
        mPending.put(key, load);

        load.mPromise = new Promise<Bitmap>() {
            @Override
            protected Bitmap execute() {
                return decode(path, shortAxis, maxSize);
            }
        }.onSuccess(new Promise.SuccessCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The load was forgotten by recycleAllBitmaps or replaced for this key, so its
                // result is dropped.
                if (mPending.get(key) != load) {
                    return;
                }
                mPending.remove(key);
                // On a failed decode the ref stays empty and no callback is ever called.
                if (bitmap == null) {
                    Log.w("LocalBitmapLoader", mName + ": could not decode " + path);
                    return;
                }
                load.mRef.set(bitmap);
                // The cache now holds the ref's count. A callback that keeps the bitmap must
                // increment it.
                mCache.put(key, load.mRef);
                // Callbacks run after the put, so a load made from a callback gets the cached ref.
                for (OnBitmapLoaded cb : load.mCallbacks) {
                    cb.onBitmapLoaded(path, load.mRef);
                }
            }
        }).onError(new Promise.ErrorCallback<Bitmap>() {
            @Override
            public void onError(Throwable error) {
                if (mPending.get(key) == load) {
                    mPending.remove(key);
                }
                Log.w("LocalBitmapLoader", mName + ": failed loading " + path, error);
            }
        });
        // Runs on this loader's two threads, not Promise's shared pool; callbacks still arrive on
        // the main thread.
        mExecutor.execute(load.mPromise);
        return load.mRef;
    }

    /** Drops every cached bitmap (recycling those no user holds) and forgets pending loads. */
    public void recycleAllBitmaps() {
        for (PendingLoad load : mPending.values()) {
            // A cancelled promise delivers no success, so pending refs stay empty and their
            // callbacks are never called.
            load.mPromise.cancel();
        }
        mPending.clear();
        // Each evicted entry goes through entryRemoved, which releases the cache's count.
        mCache.evictAll();
    }

    private static void release(BitmapRef ref) {
        try {
            ref.decrement();
        } catch (RuntimeException e) {
            // Already released by its last user.
        }
    }

    /** Decodes the file with its short side at {@code shortAxis} and long side at most {@code maxSize}. */
    private static Bitmap decode(String path, int shortAxis, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the dimensions, without allocating pixels. A missing or undecodable file
        // leaves them at 0 or -1.
        BitmapFactory.decodeFile(path, bounds);
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        if (w <= 0 || h <= 0) {
            return null;
        }

        float scale = 1.0f;
        // Only shrinks, never enlarges. Example: 4000x3000 with shortAxis 1000 gives scale 0.333.
        if (shortAxis > 0 && Math.min(w, h) > shortAxis) {
            scale = (float) shortAxis / Math.min(w, h);
        }
        // The long-side cap wins when tighter. Example: 4000x1000 at shortAxis 500 gives a 2000
        // long side; with maxSize 1920 the scale becomes 0.48.
        if (maxSize > 0 && Math.max(w, h) * scale > maxSize) {
            scale = (float) maxSize / Math.max(w, h);
        }

        // Sub-sample while the result stays at least as large as wanted, then scale exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Powers of two only. Example: for 4000x3000 at scale 0.333 (target 1333x1000), 2 gives
        // 2000x1500, while 4 would drop below the target.
        while (w / (options.inSampleSize * 2) >= w * scale && h / (options.inSampleSize * 2) >= h * scale) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // With no downscale wanted, the full-size decode is returned as is.
        if (bitmap == null || scale >= 1.0f) {
            return bitmap;
        }
        // Rounded, and at least 1 pixel so a very thin image still gets a valid size.
        int tw = Math.max(1, Math.round(w * scale));
        int th = Math.max(1, Math.round(h * scale));
        if (bitmap.getWidth() == tw && bitmap.getHeight() == th) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, tw, th, true);
        // createScaledBitmap can hand back its input. Only the intermediate bitmap is recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
