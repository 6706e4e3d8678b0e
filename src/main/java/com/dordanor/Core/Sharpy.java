package com.dordanor.Core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class Sharpy {

    /**
     * A separate lock from BakumCNN's, so the two networks can be copied at the same time.
     */
    private static final Semaphore gCopyLock = new Semaphore(1);

    /**
     * ensuring the file is copied and then load the network
     * @param context used for copying the network file
     * @return whether the file was loaded successfully
     */
    public static boolean initNetwork(Context context) {
        String networkFile = copyNetworkFile(context);

        // A failed copy short-circuits, so loadNetwork is never called with null.
        return networkFile != null && loadNetwork(networkFile);
    }

    /**
     * copy the network bin file and report the result to the native side
     * @param context passed on to the copy
     * @return full path to the copied file, or null if the copy failed
     */
    public static String copyNetworkFile(Context context) {
        // Acquired without interruption and released outside a finally, so an exception thrown by
        // the copy leaves the lock held for good.
        gCopyLock.acquireUninterruptibly();

        String networkFile = FileUtils.copyFile("sharpynet_tiny.bin", context);
        // Reports failure too, keeping the native copied flag in step with the last copy attempt.
        setNetworkCopied(networkFile != null);

        gCopyLock.release();

        return networkFile;
    }

    private static native void setNetworkCopied(boolean beenCopied);
    public static native boolean loadNetwork(String fullNetworkPath);

    public static native int runSharpy(@NonNull int[] rgbaInput, @NonNull int[] imageDim, int thumbDim,
                                       @NonNull float[] node1Values, @NonNull ByteBuffer confidenceMask);
}
