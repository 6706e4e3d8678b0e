package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public final class BakumCNN {
    private final static String TAG = "BakumCNN";


    /**
     * Held around both the file copy and the native copied flag, so concurrent callers never see
     * the flag disagree with the file on disk.
     */
    private static final Semaphore gCopyLock = new Semaphore(1);

    public static final String[] mediaKinds = {"film", "photo", "slide"};


    /**
     * ensuring the file is copied and then load the network
     * @param context used for copying the network file
     * @return whether the file was loaded successfully
     */
    public static boolean initNetwork(Context context) {
        String networkFile = copyNetworkFile(context);

        // Loading is skipped when the copy returned null, so the native side never receives a null
        // path.
        return networkFile != null && loadNetwork(networkFile);
    }

    /**
     * copy the network bin file and report the result to the native side
     * @param context passed on to the copy
     * @return full path to the copied file, or null if the copy failed
     */
    public static String copyNetworkFile(Context context) {
        // Uninterruptible, so a thread interrupt can't make the copy skip the lock; release is not
        // in a finally, so an exception from the copy leaves the lock held.
        gCopyLock.acquireUninterruptibly();

        String networkFile = FileUtils.copyFile("bakumnet.bin", context);
        // Always reports the outcome, including failure, so the native side learns of a failed
        // copy as well.
        setNetworkCopied(networkFile != null);

        gCopyLock.release();

        return networkFile;
    }

    private static native void setNetworkCopied(boolean beenCopied);
    public static native boolean loadNetwork(String fullNetworkPath);
    public static native int runBakum(Bitmap image, float[] outputValues);

    public static int runBakumOnPhoto(String photoPath, float[] outputValues) {
        long millis = System.currentTimeMillis();
        Bitmap image = ImageUtils.loadBitmap(photoPath);
        if (image == null) {
            Log.w(TAG, "Unable to load photo from " + photoPath);
            // 0 is returned for an unreadable photo and outputValues is left untouched, so callers
            // can't tell it from a native result of 0 by the return value alone.
            return 0;
        }

        int result = runBakum(image, outputValues);

        Log.d(TAG, "runBakumAlgo: result is " + result);
        Log.d(TAG, "runBakumAlgo: Output values : " + Arrays.toString(outputValues));
        Log.d(TAG, "runBakumAlgo: total time is " + (System.currentTimeMillis() - millis));

        return result;
    }
}
