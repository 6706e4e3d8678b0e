/*
 * Runs the shared flow for post-processing a detected quad. It shows a subclass-supplied progress
 * overlay, waits for the extracted image to appear on disk, runs the subclass's processInternal()
 * on a background thread, and then reports the result through QuadProcessingListener on the main
 * thread. Subclasses supply the processing view, the processing step and the result view. The
 * listener only sees overlay changes, an error or completion.
 */
package com.dordanor.Camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.util.Arrays;

public abstract class QuadPostProcessor {

    public interface QuadProcessingListener{
        void setOverlayView(View view);

        void showError(AnnotatedQuad quad);

        void onPostProcessingCompleted(boolean shouldShowResult);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected final QuadProcessingListener mQuadProcessingListener;
    /**
     * Set by every processQuad() call before processing starts so subclasses can read the margins,
     * and the shorter overload sets it to null.
     */
    protected int[] mPhotoMargins;
    private final boolean mShouldShowPostProcessingView;

    public QuadPostProcessor(QuadProcessingListener listener, boolean shouldShowPostProcessingView) {
        mShouldShowPostProcessingView = shouldShowPostProcessingView;
        mQuadProcessingListener = listener;
    }

    public void processQuad(AnnotatedQuad quad, AnnotatedQuad originalQuad, boolean isShooting) {
        processQuad(quad, null, originalQuad, isShooting);
    }

    public void processQuad(AnnotatedQuad quad, int[] photoMargins, AnnotatedQuad originalQuad, boolean isShooting) {
        if (photoMargins != null) {
            Log.i("SHAY", "Processing quad with margins : " + Arrays.toString(photoMargins));
        }
        mPhotoMargins = photoMargins;
        // Called on the caller's thread, so the processing overlay is shown before any file check.
        View processingView = getProcessingView(isShooting);
        mQuadProcessingListener.setOverlayView(processingView);
        actuallyProcessQuad(quad, originalQuad);
    }

    private void actuallyProcessQuad(final AnnotatedQuad quad, final AnnotatedQuad originalQuad) {
        final File extractedFile = new File(quad.getExtractedFile());
        final File extractedFileThumb = new File(quad.getExtractedFile().replace(".jpg", "_thumb2.jpg"));
        // Polls every 50 ms on the main thread until the extracted file or its _thumb2 variant
        // exists, with no limit on attempts.
        if (!extractedFile.exists() && !extractedFileThumb.exists()) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actuallyProcessQuad(quad, originalQuad);
                }
            }, 50);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thumbnail is preferred when present. The decode only gates the step: a null
                // result, such as from a file still being written, restarts the whole wait after
                // 50 ms.
                Bitmap fileBmp = extractedFileThumb.exists()? Algo.loadBitmap(extractedFileThumb) : Algo.loadBitmap(extractedFile);
                if (null == fileBmp) {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actuallyProcessQuad(quad, originalQuad);
                        }
                    }, 50);
                } else {
                    // Runs on this background thread, so implementations must not touch views.
                    final boolean processSuccess = processInternal(quad);

                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Sent before any result is reported, whether processing succeeded or
                            // failed.
                            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CameraFancyAnimationView.CameraResume"));
                            if (processSuccess) {
                                if (mShouldShowPostProcessingView) {
                                    View completedOverlay = getPostProcessedView(quad);
                                    mQuadProcessingListener.setOverlayView(completedOverlay);
                                    // A non-null post-processed view replaces the overlay, and
                                    // completion is then not reported here. A null view clears the
                                    // overlay and completion is reported at once.
                                    if (null == completedOverlay) {
                                        mQuadProcessingListener.onPostProcessingCompleted(true);
                                    }
                                } else {
                                    mQuadProcessingListener.onPostProcessingCompleted(true);
                                    mQuadProcessingListener.setOverlayView(null);
                                }
                            } else {
                                mQuadProcessingListener.setOverlayView(null);
                                // The error is reported for originalQuad rather than the processed
                                // quad.
                                mQuadProcessingListener.showError(originalQuad);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Called on the main thread after a successful processInternal() when the post-processing view
     * is enabled, and may return null.
     */
    protected abstract View getPostProcessedView(AnnotatedQuad quad);

    protected abstract boolean processInternal(AnnotatedQuad quad);

    protected abstract View getProcessingView(boolean isShooting);

    public static void showGenericError(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
                .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                .show();
    }
}
