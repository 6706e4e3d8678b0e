/*
 * Loops in the background until the activity's executor shuts down, moving the current photo
 * through stages keyed by editState. State 0 shows the _thumb2.jpg overlay and state 1 the full
 * file; state 2 preloads _thumb.jpg and the full bitmap for editing; any other state runs B/W
 * detection and picks a hint. Missing files are fetched through cloudManager, with callbacks that
 * clear the matching busy flags. ShowBitmapRunnable sets the next editState on the UI thread.
 * cropModeActive stays true from the post until that runnable runs, which blocks a second post.
 */
package com.dordanor.SingleShot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordanor.Core.AutoDetectBW;

import model.PhotoItem;

import java.io.File;
import java.util.ArrayList;

class PhotoLoaderThread implements java.lang.Runnable {
    final SinglePhotoActivity activity;

    PhotoLoaderThread(SinglePhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (!activity.executor.isShutdown()) {
            // These values are read once per pass while the UI thread may change them, so each
            // posted runnable checks index against currentIndex again.
            int index = activity.currentIndex;
            int state = activity.editState;
            PhotoItem photo = activity.currentPhoto;
            ArrayList<PhotoItem> items = activity.photoList;
            // An empty list or an out-of-range index skips the pass and loops again at once.
            if (activity.photoPaths.size() == 0 || index < 0 || index >= activity.photoPaths.size()) {
                continue;
            }
            // A null result from PhotoItem.resolve skips the pass.
            String path = PhotoItem.resolve(activity.photoPaths.get(index));
            if (path == null) continue;
            File file = new File(path);
            String fileName = file.getName();
            // State 0/1: load overlay bitmap once the previously posted one has been shown
            if ((state == 0 || state == 1) && !SinglePhotoActivity.cropModeActive) {
                String overlayPath;
                // State 0 targets the overlay made by replacing .jpg, e.g. a/b.jpg becomes
                // a/b_thumb2.jpg; state 1 targets the stored path itself.
                if (state == 0) {
                    overlayPath = activity.photoPaths.get(index).replace(".jpg", "_thumb2.jpg");
                } else {
                    overlayPath = activity.photoPaths.get(index);
                }
                String sourcePath = state == 0 ? overlayPath : activity.photoPaths.get(index);
                File sourceFile = new File(sourcePath);
                File overlayFile = new File(overlayPath);
                File fullFile = new File(activity.photoPaths.get(index));
                // If the overlay is missing but the full file exists locally, the loop goes
                // straight to state 1 and uses the full file.
                if (state == 0 && !overlayFile.exists()) {
                    if (fullFile.exists()) {
                        sourceFile = fullFile;
                        state = 1;
                    } else if (SinglePhotoActivity.shareModeActive) {
                        // An overlay download is already running, so the loop waits 100 ms and
                        // tries again on a later pass.
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    } else {
                        // download both overlay and full bitmap
                        SinglePhotoActivity.shareModeActive = true;
                        // shareModeActive is set before the request so later passes wait instead
                        // of asking again; DownloadDoneCallback clears it.
                        activity.cloudManager.download(overlayPath, null, false, new DownloadDoneCallback(this));
                        // debugOverlayEnabled lets only one full-file download run at a time;
                        // ThumbDownloadCallback releases it.
                        if (!SinglePhotoActivity.debugOverlayEnabled) {
                            SinglePhotoActivity.debugOverlayEnabled = true;
                            activity.cloudManager.download(activity.photoPaths.get(index), null, false,
                                    new ThumbDownloadCallback(this, index));
                        }
                    }
                }
                // In state 1 with no local full file, the file is requested once; later passes
                // wait 100 ms until ThumbFallbackCallback clears the guard.
                if (state == 1 && !fullFile.exists()) {
                    if (!SinglePhotoActivity.debugOverlayEnabled) {
                        SinglePhotoActivity.debugOverlayEnabled = true;
                        activity.cloudManager.download(sourcePath, null, false,
                                new ThumbFallbackCallback(this, index));
                    } else {
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    }
                }
                // There is nothing to decode yet, so the loop tries again once a download has
                // landed.
                if (!sourceFile.exists()) continue;
                // decodeFile may return null; ShowBitmapRunnable then skips the swap but still
                // advances the state.
                Bitmap decoded = BitmapFactory.decodeFile(sourceFile.getPath(), new BitmapFactory.Options());
                // The loop waits for animation and dragging to stop, because ShowBitmapRunnable
                // would drop the bitmap if either were still true.
                while (activity.isAnimating2 || activity.isDragging) {
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                }
                // This is set before posting so the outer check skips state 0/1 until
                // ShowBitmapRunnable clears it on the UI thread.
                SinglePhotoActivity.cropModeActive = true;
                activity.runOnUiThread(new ShowBitmapRunnable(this, index, decoded, sourceFile));
                // Face detection runs only on a full-size decode outside backPhotoMode. If the
                // settings already hold FacesDic, it is marked done without running.
                if (!sourceFile.getName().contains("_thumb2.jpg") && !activity.backPhotoMode && photo != null) {
                    if (!photo.getSettings().contains("FacesDic")) {
                        activity.detectFaces(decoded, photo, items);
                    } else {
                        activity.faceDetectionDone = true;
                    }
                }
                continue;
            }
            // State 2: load thumbnail and full bitmap for editing
            if (state == 2 && (activity.viewMode == SinglePhotoActivity.ViewMode.EDIT || activity.isTouching)
                    && (!fileName.equals(activity.backPhotoPath) || !fileName.equals(activity.sharePath))) {
                // The branch above is skipped only when fileName matches both sharePath and
                // backPhotoPath. The thumbnail sibling is named like x.jpg giving x_thumb.jpg.
                String thumbPath = path.replace(".jpg", "_thumb.jpg");
                File thumbFile = new File(thumbPath);
                if (!fileName.equals(activity.sharePath)) {
                    // isDownloading allows one request at a time; ClearThumbFlagCallback clears
                    // it.
                    if (!thumbFile.exists() && !activity.isDownloading) {
                        activity.isDownloading = true;
                        activity.cloudManager.download(thumbPath, null, false,
                                new ClearThumbFlagCallback(this));
                    } else if (thumbFile.exists()) {
                        // A successful decode records the file in sharePath, so later passes skip
                        // this step for the same photo.
                        Bitmap thumbBmp = BitmapFactory.decodeFile(thumbPath);
                        if (thumbBmp != null) activity.sharePath = fileName;
                    } else {
                        activity.sharePath = null;
                    }
                }
                // The full bitmap for this file is already loaded.
                if (fileName.equals(activity.backPhotoPath)) continue;
                // isDecoding allows one request at a time; ClearFaceFlagsCallback clears it.
                if (!file.exists() && !activity.isDecoding) {
                    activity.isDecoding = true;
                    activity.cloudManager.download(path, null, false,
                            new ClearFaceFlagsCallback(this));
                }
                if (file.exists()) {
                    Bitmap fullBitmap = BitmapFactory.decodeFile(path);
                    if (fullBitmap != null) {
                        activity.backPhotoPath = fileName;
                        activity.fullResBitmap = fullBitmap;
                    }
                } else {
                    // While the full file is missing, any full bitmap from another file is
                    // cleared, and the loop waits 100 ms before trying again.
                    activity.backPhotoPath = null;
                    activity.fullResBitmap = null;
                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                }
                continue;
            }
            // Fallback: detect B/W, pick hint, etc.
            if (activity.lastIndex == -1 && !activity.backPhotoMode && !activity.darkTheme) {
                // A lastIndex of -1 makes this step run detectIsBW and store its result there,
                // after which the loop runs again.
                activity.lastIndex = AutoDetectBW.detectIsBW(activity.photoBitmap);
                continue;
            }
            // The loop waits 200 ms while a hint is already set, B/W detection is pending, there
            // is no photo, or face detection is pending in the default theme with details hidden.
            if (activity.currentHint != null
                    || (!activity.detailsVisible && !activity.darkTheme && !activity.faceDetectionDone)
                    || activity.lastIndex == -1
                    || photo == null) {
                try { Thread.sleep(200); } catch (InterruptedException e) { }
                continue;
            }
            // The hint is shown on the UI thread only if the index has not changed by then.
            activity.pickRandomHint(photo);
            activity.runOnUiThread(new RefreshAfterSelectRunnable(this, index));
        }
    }
}
