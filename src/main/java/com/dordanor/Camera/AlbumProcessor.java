/*
 * Runs album repair passes on a dedicated worker thread that owns its own Looper, and reports
 * progress and shutdown back on the main thread. The constructor starts the thread and blocks
 * until the worker's Handler exists. fixAlbum() then queues a pass, which scans the album
 * directory for shots lacking a quads file and hands them to Album.runDetectionForShots. Progress
 * from that call flows through mProgressListener into Callbacks.onProgress. terminate() lets
 * already-queued passes finish before Callbacks.onTerminated fires, and passes run one at a time
 * in the order they were queued.
 */
package com.dordanor.Camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AlbumProcessor {

    /**
     * Both methods are invoked on the main thread, through mMainHandler.
     */
    public interface Callbacks {
        void onProgress(String message);
        void onTerminated(File albumFile);
    }

    private static final int MSG_FIX_ALBUM = 1;

    private final File mAlbumFile;
    private final Callbacks mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CountDownLatch mReady = new CountDownLatch(1);
    private volatile Looper mLooper;
    private volatile Handler mHandler;
    /**
     * Written only by the worker thread and true from the start to the end of a pass, so a pass
     * that is queued but not yet started reads as false.
     */
    private boolean mIsWorking;

    private final Album.ProgressListener mProgressListener = new Album.ProgressListener() {
        @Override public boolean shouldCancel() {
            // Detection is never cancelled from here.
            return false;
        }

        @Override public void onProgress(ProgressStage progressStage, float v) {
            final String newText;
            // Example: v = 0.42 gives progress 42, formatted for the default locale, and a
            // DETECTION message of the localized label followed by " 42%...".
            int progress = (int)(100.f * v);
            String percentage = NumberFormat.getNumberInstance().format(progress);
            switch (progressStage) {
                case DETECTION:
                    String s = StringsLocalizer.Localize("Detecting") + " %s%%...";
                    // Near the ends of detection, below 1% or above 99%, only the bare label is
                    // shown, without a percentage.
                    newText = v > 0.99f || v < 0.01f ? StringsLocalizer.localize("Detecting") : String.format(s, percentage);
                    break;
                case CROPPING:
                    newText = String.format(StringsLocalizer.Localize("Cropping") + " %s%%...", percentage);
                    break;
                default:
                    newText = StringsLocalizer.localize("Processing...");
            }
            // This runs on whatever thread the detection code reports from, so the text is handed
            // to the main thread before it reaches the callback.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onProgress(newText);
                }
            });
        }
    };

    private final Thread mThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            boolean isNegative = Application.get().getResources().getBoolean(R.bool.shootingNegative);
            boolean justOne = Application.get().getResources().getBoolean(R.bool.shootingJustOne);

            // mLooper and mHandler are set on the worker thread. The constructor waits on mReady
            // until they are set, so fixAlbum() and terminate() see them once it returns.
            mLooper = Looper.myLooper();
            mHandler = new Handler(mLooper) {
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    switch (what) {
                        case MSG_FIX_ALBUM: {
                            mIsWorking = true;
                            long now = System.currentTimeMillis();
                            // A set gives fast lookups for the quads-file check below.
                            Set<String> albumFilesSet = new HashSet<>();
                            List<String> newShots = new ArrayList<>();

                            try {
                                // If list() returns null, because the path is not a directory or
                                // an I/O error occurs, the loop throws. The exception is swallowed
                                // and the set stays empty, so the pass processes nothing.
                                String[] albumFiles = mAlbumFile.list();
                                for (String file : albumFiles) {
                                    albumFilesSet.add(file);
                                }
                            }
                            catch (Exception ignored) {}

                            String albumPath = mAlbumFile.getAbsolutePath();
                            if (!albumPath.endsWith("/")) {
                                albumPath += "/";
                            }
                            for (String file : albumFilesSet) {
                                // A shot is new when it is a .jpg, is neither an inner nor a
                                // thumbnail image, and has no sibling quads file, as with a.jpg
                                // and a_quads.txt.
                                if (file.endsWith(".jpg") &&
                                        !file.contains("inner") &&
                                        !file.contains("thumb") &&
                                        !albumFilesSet.contains(file.replaceAll(".jpg", "_quads.txt"))) {
                                    newShots.add(albumPath + file);
                                }
                            }

                            Log.d("omer", String.format("ALBUM TIME look for new shots: %d", System.currentTimeMillis() - now));
                            now = System.currentTimeMillis();
                            try {
                                // Runs synchronously on this worker thread, and failures are
                                // swallowed so mIsWorking is still cleared below.
                                Album.runDetectionForShots(Application.get(), newShots, isNegative, justOne, mProgressListener);
                                Log.d("omer", String.format("ALBUM TIME detect&crop: %d", System.currentTimeMillis() - now));
                            }
                            catch (Exception ignored) {}
                            mIsWorking = false;
                        } break;

                        default:
                            // Only MSG_FIX_ALBUM is ever sent, and only by fixAlbum().
                            throw new RuntimeException("Received unknown message: " + what);
                    }
                }
            };
            mReady.countDown();
            // Blocks here handling messages until terminate() quits the looper, and only after
            // that is onTerminated posted.
            Looper.loop();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onTerminated(mAlbumFile);
                }
            });
        }
    };

    public AlbumProcessor(File albumFile, Callbacks callbacks) {
        mAlbumFile = albumFile;
        mCallbacks = callbacks;
        mThread.start();
        try {
            // Waits for the worker to create mHandler. If interrupted, the interrupt flag is
            // restored and mHandler may still be null, in which case fixAlbum() does nothing.
            mReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void fixAlbum() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_FIX_ALBUM);
        }
    }

    public void terminate() {
        if (mLooper != null) {
            // quitSafely lets messages already due, including queued passes, finish before the
            // loop exits. Clearing the fields makes later fixAlbum() and terminate() calls no-ops.
            mLooper.quitSafely();
            mLooper = null;
            mHandler = null;
        }
    }

    public boolean hasPendingFixes() {
        return mIsWorking;
    }
}
