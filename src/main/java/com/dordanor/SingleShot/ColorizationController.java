/*
 * Offers to colorize one photo from a list, then does the work on a background thread and inserts
 * the colored result as a new standalone photo right after the source. colorizeImage only shows a
 * confirmation popup. On confirm, colorizeImageInternal tries to load the on-device network,
 * choosing local colorizing on success and the server otherwise, pushes a loading screen and
 * starts the worker. The worker fetches the source file if it is missing, colorizes it, and writes
 * the new photo's files through saveStandalonePhoto. It then posts back to drop the loading screen
 * and either notify the listener or show a shareable collage. mIsCanceled is shared between the
 * Back handler and the worker, and all UI work is posted to mHandler, so the controller must be
 * built on a thread with a Looper.
 */
package com.dordanor.SingleShot;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.ColorizeCNN;
import com.dordanor.Core.Quad;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class ColorizationController {

    /**
     * Called on the handler's thread after a successful colorization; when a listener is set, it
     * replaces the collage and share screen.
     */
    public interface OnColorizationDone {
        public void onColorizationDone();
    }

    private BaseActivity mActivity;
    private Handler mHandler;
    /**
     * May be null, in which case showResultPopup runs on success.
     */
    private OnColorizationDone mListener;
    /**
     * Written by the loading screen's Back handler and polled by the worker thread at two
     * checkpoints; reset at the start of each run.
     */
    private boolean mIsCanceled = false;

    public ColorizationController(BaseActivity activity, OnColorizationDone listener) {
        mActivity = activity;
        // Uses the constructing thread's Looper; every UI step from the worker is posted here.
        mHandler = new Handler();
        mListener = listener;
    }

    /**
     * Only shows the popup; photosList and photoIndex are read when the button is tapped, so the
     * index must still be valid then.
     */
    public void colorizeImage(final List<AnnotatedQuad> photosList, final int photoIndex) {
        EventLogger.logEvent("COLORIZE_SHOW_POPUP");
        PopupMessageController.show(mActivity,
                "main/colorized",
                StringsLocalizer.localize("Colorize black-and-white photo"),
                StringsLocalizer.localize("Turn this black-and-white photo into a vibrant memory! Tap below to instantly colorize this photo."),
                StringsLocalizer.localize("Colorize this photo"),
                StringsLocalizer.localize("Cancel"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorizeImageInternal(photosList, photoIndex);
                    }
                });
    }

    /**
     * Runs on the caller's thread: picks local or server colorizing, shows the loading screen, and
     * hands the rest to a new thread.
     */
    private void colorizeImageInternal(final List<AnnotatedQuad> photosList, final int photoIndex) {
        // Starts at -1 and is filled by loadNetworkIfNeeded with the loaded network's version
        // code, which is used only in the log events.
        final AtomicLong loadedVersionCode = new AtomicLong(-1);
        ColorizeCNN.RESULT loadResult = ColorizeCNN.loadNetworkIfNeeded(mActivity, loadedVersionCode);

        // Any load result other than SUCCESS means the server does the colorizing.
        final boolean doLocal = (loadResult == ColorizeCNN.RESULT.SUCCESS);

        EventLogger.logEvent("COLORIZE_SEND_TO_SERVER", new Object[]{
                "Location", (doLocal ? "Local" : "Server")
        });
        EventLogger.logEvent("COLORIZE_LOCAL_NETWORK", new Object[]{
                "VersionCode", loadedVersionCode.get(),
                "Result", loadResult.toString()
        });

        final AnnotatedQuad quad = photosList.get(photoIndex);
        String shotFilepath = quad.getExtractedFile();
        String bigFile = quad.getExtractedThumb2File();
        final int innerPhotoIndex = quad.getInnerPhotoIndex();

        String s = shotFilepath;
        // The server path uses the thumb2 rendition when that file exists on disk; local
        // colorizing always decodes the full extracted shot. For example, server mode with no
        // thumb2 file still sends shotFilepath.
        if (!doLocal && new File(bigFile).exists()) {
            s = bigFile;
        }

        final String filename = s;

        // Clears a cancel left over from an earlier run before the worker can poll it.
        mIsCanceled = false;

        final LoadingController loading = new LoadingController(mActivity);
        loading.setBackListener(new LoadingController.BackListener() {
            @Override
            public void onBack() {
                // Back only raises a flag. The worker checks it after the download and after
                // colorizing, and then drops the result. The flag is cleared when the next
                // colorization starts.
                mIsCanceled = true;
            }
        });
        String text = StringsLocalizer.localize("Hold on, adding colors...<br>This can take up to 30 seconds.");
        // The localized server text marks its line break with <br>, which becomes a real newline
        // for the loading screen; local mode uses the shorter text.
        text = text.replaceAll("<br>", "\n");
        loading.setText(doLocal ? StringsLocalizer.localize("Hold on, adding colors...") : text);
        mActivity.getControllerStack().push(loading, ControllerStack.fadeTransition());

        EventLogger.logEvent("COLORIZE_SEND_TO_SERVER", new Object[]{
                "Location", (doLocal ? "Local" : "Server")
        });
        EventLogger.logEvent("COLORIZE_LOCAL_NETWORK", new Object[]{
                "VersionCode", loadedVersionCode.get(),
                "Result", loadResult.toString()
        });

        new Thread(new Runnable() {

            // True while a cloud download is in flight; the download callback clears it, which
            // ends the poll loop below.
            boolean downloading = false;

            @Override
            public void run() {
                try {
                    File file = new File(filename);
                    // A missing source file is downloaded first; the callback's success flag is
                    // not checked, so whatever is on disk afterwards goes on to decoding or
                    // upload.
                    if (!file.exists()) {
                        downloading = true;
                        CloudUploader.getInstance().downloadFile(filename, null, false, new CloudUploader.FileDownloadCallback() {
                            @Override
                            public void afterDownload(String destinationFilepath, boolean success) {
                                downloading = false;
                            }
                        });
                        // Polls every 100 ms and ends only when the callback fires or the user
                        // presses Back.
                        while (downloading && !mIsCanceled) {
                            Thread.sleep(100);
                        }
                    }

                    // First cancel checkpoint: the loading screen is removed on the handler's
                    // thread, and nothing is written or added to the list.
                    if (mIsCanceled) {
                        // remove dialogs
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });

                        return;
                    }

                    // The new photo's files go into the same folder as the source file.
                    File parentFolder = file.getParentFile();
                    // The base name is the quad's shot file name with .jpg removed, so shot.jpg
                    // gives shot.
                    String baseName = quad.getShotFile().getName().replace(".jpg", "");
                    int n = 1;
                    //loop until we find a name that isn't taken
                    String standAloneName;
                    // Probes shot.1.jpg, shot.2.jpg and so on, keeping the first name with no
                    // existing file; if only shot.1.jpg exists, the name becomes shot.2.
                    while (true) {
                        standAloneName = String.format(Locale.ENGLISH, "%s.%d", baseName, n);
                        File cand = new File(parentFolder, String.format(Locale.ENGLISH, "%s.jpg", standAloneName));
                        if (!cand.exists())
                            break;
                        ++n;
                    }

                    Bitmap coloredPhoto;
                    double start = iOSTime.getTimestampDouble();
                    // Local mode decodes the file and colorizes that bitmap in place, while server
                    // mode gets a new bitmap back; each path logs its elapsed seconds under its
                    // own event.
                    if (doLocal) {
                        coloredPhoto = TurboJpeg.decodeFile(filename);
                        ColorizeCNN.colorize(coloredPhoto);
                        EventLogger.logEvent("COLORIZE_TIME_LOCAL", (iOSTime.getTimestampDouble() - start));
                    } else {
                        coloredPhoto = Grease.colorize(filename);
                        EventLogger.logEvent("COLORIZE_TIME_SERVER", (iOSTime.getTimestampDouble() - start));
                    }

                    // Second cancel checkpoint: a finished result is dropped without saving
                    // anything.
                    if (mIsCanceled) {
                        // remove dialogs
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });

                        return;
                    }


                    // A null bitmap counts as failure: the loading screen is removed and an error
                    // dialog is shown.
                    if (coloredPhoto == null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });

                        showError();
                        EventLogger.logEvent("COLORIZE_ERROR");

                        return;
                    }

                    // All files for the new photo are written before the list changes, so an
                    // exception here leaves photosList untouched.
                    final AnnotatedQuad newQuad = saveStandalonePhoto(parentFolder, baseName, standAloneName, innerPhotoIndex, coloredPhoto);

                    // Inserted from the worker thread directly after the source photo, which
                    // shifts every later entry up by one.
                    photosList.add(photoIndex + 1, newQuad);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getControllerStack().remove(loading);
                            EventLogger.logEvent("COLORIZE_SHOW_RESULT");

                            // With a listener set, the collage is not built and the share screen
                            // is not opened.
                            if (mListener != null) {
                                mListener.onColorizationDone();
                            } else {
                                showResultPopup(quad, coloredPhoto);
                            }
                        }
                    });

                } catch (Exception ex) {
                    //dispatch to the UI thread to remove the loading screen
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getControllerStack().remove(loading);
                        }
                    });

                    // Any exception from the download, decoding, colorizing or saving ends up
                    // here; showError posts its dialog itself, so it can be called from this
                    // worker thread.
                    showError();
                }

            }
        }).start();
    }

    /**
     * Logs the error event and posts an alert dialog to the handler's thread, so callers on any
     * thread can use it.
     */
    private void showError() {
        EventLogger.logEvent("COLORIZE_ERROR");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
                        .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                        .show();
            }
        });
    }

    /**
     * Writes the full image, three scaled renditions, a one-quad file and an optional reorder
     * entry for the new photo. It returns a quad for it with inner index 0 and the new shot file
     * set.
     */
    private AnnotatedQuad saveStandalonePhoto(File parentFolder,
                              String baseName,
                              String standAloneName,
                              int innerPhotoIndex,
                              Bitmap newPhoto) throws Exception {

        //produce thumbs and jpegs
        int bigSide = Math.max(newPhoto.getHeight(), newPhoto.getWidth());

        // Scales the longer side to 256 px: a 2000x1500 photo gives factor 0.128 and a 256x192
        // small thumbnail.
        float factor = 256.f / bigSide;
        Bitmap smallBm = Algo.createScaledBitmap(newPhoto, (int) (newPhoto.getWidth() * factor), (int) (newPhoto.getHeight() * factor), true);
        // Same rule for 1000 px, so 2000x1500 becomes 1000x750.
        factor = 1000.f / bigSide;
        Bitmap bigBm = Algo.createScaledBitmap(newPhoto, (int) (newPhoto.getWidth() * factor), (int) (newPhoto.getHeight() * factor), true);

        //new 1024 scale
        Bitmap bigBm2 = null;
        // The 1024 px rendition is made only when the longer side exceeds 1200 px; 2000x1500 gives
        // 1024x768, and 1200x900 gets none.
        if (bigSide > 1200)
        {
            factor = 1024.f / bigSide;
            bigBm2= Algo.createScaledBitmap(newPhoto,
                    (int) (newPhoto.getWidth() * factor),
                    (int) (newPhoto.getHeight() * factor),
                    true);
        }

        //produce a quad
        AnnotatedQuad newQuad = AnnotatedQuad.fromPoints(0, 0,
                bigBm.getWidth(), 0,
                bigBm.getWidth(), bigBm.getHeight(),
                0, bigBm.getHeight());

        // reorder.txt is a property-list array of entries named base_innerIndex. When the source
        // entry is listed, standAloneName_0 is inserted right after it, so shot_2 is followed by
        // shot.1_0. With no file or no matching entry, the order is left alone.
        File reorderPath = new File(parentFolder, "reorder.txt");
        if (reorderPath.exists()) {
            NSArray neworder = (NSArray) PropertyListParser.parse(reorderPath);
            int oldIndexp1 = neworder.indexOfObject(String.format(Locale.ENGLISH, "%s_%d", baseName, innerPhotoIndex));
            if (oldIndexp1 >= 0) {
                //insert object after this one
                List<NSObject> items = new ArrayList<>(Arrays.asList(neworder.getArray())); // dd-plist's NSArray has a fixed size
                items.add(oldIndexp1 + 1, NSObject.fromJavaObject(String.format("%s_0", standAloneName)));
                neworder = new NSArray(items.toArray(new NSObject[0]));
                PropertyListParser.saveAsASCII(neworder, reorderPath);
            }
        }

        File shotFile = new File(parentFolder, standAloneName + ".jpg");

        // The full image is saved under the plain name and the 1000 px one as _thumb. Under the
        // quad's extracted-shot suffix come the full image again and the 256 px image as its
        // thumb.
        saveToFile(shotFile, newPhoto);
        saveToFile(new File(parentFolder, standAloneName + "_thumb.jpg"), bigBm);
        saveToFile(new File(parentFolder, standAloneName + newQuad.getExtractedShotSuffix() + ".jpg"), newPhoto);
        saveToFile(new File(parentFolder, standAloneName + newQuad.getExtractedShotSuffix() + "_thumb.jpg"), smallBm);

        //save 1024 image
        if (bigBm2 != null)
        {
            String extractSufx = newQuad.getExtractedShotSuffix();
            saveToFile(new File(parentFolder, standAloneName + extractSufx + "_thumb2.jpg"), bigBm2);
        }

        // The single quad covers the whole 1000 px rendition, because it was built from bigBm's
        // width and height.
        Quad.serializeToFile(new Quad[]{newQuad}, false, new File(parentFolder, standAloneName + "_quads.txt"));
        // Inner index 0 matches the _0 suffix written into the reorder entry.
        newQuad.setInnerPhotoIndex(0);
        newQuad.setShotFile(shotFile);

        return newQuad;
    }

    /**
     * Opens the share screen for the collage; when createCollage returns null, nothing is shown.
     */
    private void showResultPopup(AnnotatedQuad quad, Bitmap coloredPhoto) {
        String collagePath = createCollage(quad, coloredPhoto);
        if (collagePath == null)
            return;

        ShareSinglePhotoController controller = new ShareSinglePhotoController(
                mActivity,
                collagePath,
                "COLORIZE",
                StringsLocalizer.localize("Share the magic"));
        mActivity.getControllerStack().push(controller,
                mActivity.getControllerStack().fadeSlideBottomTransition());
    }

    /**
     * Draws the colored photo on white with a bottom band and a caption image, saves it to a fixed
     * cache path and returns that path. It returns null for a null bitmap or any exception. Each
     * call overwrites the previous collage.jpg.
     */
    private String createCollage(AnnotatedQuad quad, Bitmap ei) {

        Bitmap collageBitmap = null;
        Bitmap dordanorTextBim = null;
        Bitmap b = null;
        try {
            if (ei == null) {
                return null;
            }

            int photoMaskWidth = ei.getWidth();
            int photoMaskHeight = ei.getHeight();

            // The band is 10% of the longer side, so a 1000x800 photo gives a 100 px band and a
            // 1000x900 collage.
            int borderThicknessTop = (int)(Math.max(photoMaskWidth, photoMaskHeight) * 0.1);
            int borderThicknessLR = (int)UIUtils.dpToPx(4, mActivity);

            collageBitmap = Bitmap.createBitmap(photoMaskWidth, photoMaskHeight + borderThicknessTop ,
                    Bitmap.Config.ARGB_8888);

            Canvas scaleCanvas = new Canvas(collageBitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);


            scaleCanvas.drawColor(Color.WHITE);


            //draw photo
            scaleCanvas.drawBitmap(ei,
                    0, 0,
                    paint);

            InputStream is = mActivity.getAssets().open("Images/colorized_by_dordanor.png");
            b = BitmapFactory.decodeStream(is);
            is.close();

            // The caption is 40% of the band tall and keeps its aspect ratio: a 100 px band and a
            // 400x100 asset give a 160x40 caption.
            int newHeight = (int)(borderThicknessTop * 0.4);
            dordanorTextBim = Bitmap.createScaledBitmap(b,
                    newHeight * b.getWidth() / b.getHeight(),
                    newHeight,
                    true);

            // Right-aligned 12 dp from the edge, and placed 30% of the band plus 4 dp below the
            // photo's bottom.
            scaleCanvas.drawBitmap(dordanorTextBim,
                    photoMaskWidth - dordanorTextBim.getWidth() - UIUtils.dpToPx(12, mActivity),
                    (float) (photoMaskHeight + (borderThicknessLR + borderThicknessTop) * 0.3),
                    paint);


            File folder = new File(mActivity.getExternalCacheDir(), "collage");
            folder.mkdirs();
            File file = new File(folder, "collage.jpg");

            //file IO
            saveToFile(file, collageBitmap);

            return file.getAbsolutePath();

        } catch (Exception e) {
            ;
        } finally {
            // The recycling runs after the JPEG has been written, so the returned file is
            // complete; the input bitmap ei is not recycled here.
            if (collageBitmap != null) {
                collageBitmap.recycle();
            }
            if (dordanorTextBim != null) {
                dordanorTextBim.recycle();
            }
            if (b != null) {
                b.recycle();
            }
        }

        return null;
    }

    /**
     * Writes JPEG at quality 85, replacing any existing file; exceptions from opening or writing
     * go to the caller.
     */
    private static void saveToFile(File file, Bitmap bim) throws Exception {
        FileOutputStream outputStream = new FileOutputStream(file);
        bim.compress(Bitmap.CompressFormat.JPEG,
                85,
                outputStream);
        outputStream.flush();
        outputStream.close();
    }
}
