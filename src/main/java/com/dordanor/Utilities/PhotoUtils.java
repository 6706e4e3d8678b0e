/*
 * Exports photos, bitmaps and videos into the device's shared Pictures and Movies locations, and
 * turns camera frames into JPEG bytes. Saving a selection starts at savePhotos, which either saves
 * at once through QuadsSaver or, through shareToZip, first shows a choice popup built from a JSON
 * layout whose button tags pick the next step. A single-file save asks for storage permissions,
 * downloads the file through CloudUploader if it is not on disk, copies it with
 * saveImageToExternalStorage, and sends an export broadcast after the confirmation popup. The
 * storage helpers share one pattern: on Android Q and later they insert a MediaStore row and write
 * through the content resolver, otherwise they write to a public directory path, and both end with
 * a media-scan broadcast.
 */
package com.dordanor.Utilities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public class PhotoUtils
{
    /**
     * Private so the class is used only through its static methods.
     */
    private PhotoUtils()
    {
    }

    /**
     * An empty selection returns before any UI appears. In mini-app mode the items are saved at
     * once; otherwise shareToZip decides whether to save directly or offer options first.
     */
    public static void savePhotos(BaseMainActivity act, List<AnnotatedQuad> selectedQuad)
    {
        if (selectedQuad.size() == 0)
            return;

        if (Application.get().isMiniApp())
            actualSavePhotos(act, selectedQuad);
        else
            shareToZip(act, selectedQuad);
    }

    /**
     * Delegates with the path of the quad's extracted file, so the file-based overload does all
     * the work.
     */
    private static void savePhoto(BaseActivity act, AnnotatedQuad quad)
    {
        savePhoto(act, quad.getExtractedFile());
    }

    /**
     * The save runs only from the requester's granted callback, so nothing touches storage until
     * the activity reports the permission result.
     */
    public static void savePhoto(BaseActivity act, String filename)
    {
        act.requestPermissionsIfNeeded(new PermissionsRequester()
        {
            @Override
            public void onGrantedPermissions(boolean allGranted)
            {
                savePhotoWithPermissions(act, filename);
            }

            @Override
            public void onDeniedPermissions(boolean canAskAgain)
            {
                // Denial ends the flow with the permission dialog, and nothing is saved.
                UIUtils.showPermissionDialog(act, true);
            }

            @Override
            public String[] requiredPermissions()
            {
                // The write permission is the one the pre-Q branch of saveImageToExternalStorage
                // needs to create files under the public Pictures directory.
                return new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }
        });
    }

    /**
     * A "Saving..." loading fragment is shown first and dismissed on every branch, success or
     * failure, so the spinner covers the whole download and copy.
     */
    private static void savePhotoWithPermissions(AppCompatActivity activity, String filename)
    {
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.setText(StringsLocalizer.Localize("Saving..."));

        loadingFragment.show(activity.getSupportFragmentManager(), "SAVING");

        // When the file is missing, downloadFile is asked for the same filename and the callback
        // then copies extractedFile. The download must therefore place the file at that same path
        // for the copy to succeed.
        File extractedFile = new File(filename);
        if(!extractedFile.exists())
        {
            CloudUploader.getInstance().downloadFile(filename, null, false, new CloudUploader.FileDownloadCallback()
            {
                @Override
                public void afterDownload(String filepath, boolean success)
                {
                    if(success)
                    {
                        // The copy runs before dismiss so the loading indicator stays up for the
                        // whole write.
                        boolean result = saveImageToExternalStorage(extractedFile);
                        loadingFragment.dismiss();
                        if (result)
                        {
                            // The export broadcast is sent only once the promise returned by the
                            // "Saved" message reports success, so listeners hear about the export
                            // after the confirmation.
                            PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved").onSuccess(new Promise.SuccessCallback<Object>()
                            {
                                @Override
                                public void onSuccess(Object o)
                                {
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CloudUploader.SUCCESSFUL_EXPORT"));
                                }
                            });
                        }
                        else
                        {
                            // A failed copy is only logged; the loading fragment is already gone
                            // and no message is shown.
                            Log.e("PhotoUtils", "Error saving image (downloaded) " + filepath);
                        }
                    }
                    else
                    {
                        Log.e("PhotoUtils", "Error downloading file " + filepath);
                        loadingFragment.dismiss();
                    }
                }
            });
        }
        else
        {

            // Same copy, dismiss and confirm sequence as the downloaded branch, applied to the
            // file already on disk.
            boolean result = saveImageToExternalStorage(extractedFile);
            loadingFragment.dismiss();
            if (result)
            {
                PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved").onSuccess(new Promise.SuccessCallback<Object>()
                {
                    @Override
                    public void onSuccess(Object o)
                    {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CloudUploader.SUCCESSFUL_EXPORT"));
                    }
                });
            }
            else
            {
                Log.e("PhotoUtils", "Error saving image " + filename);
            }
        }
    }

    /**
     * Convenience overload that passes no album.
     */
    public static void shareToZip(BaseMainActivity act, List<AnnotatedQuad> selectedQuad)
    {
        shareToZip(act, null, selectedQuad);
    }

    /**
     * Saves directly when the app is read-only, or when full-resolution saving is not locked and
     * exactly one item is selected. Examples: one item, unlocked, saves at once; three items,
     * unlocked, get a popup with "Save to this device" and "Send to my computer"; any count while
     * locked gets the good/best quality buttons plus the computer button.
     */
    public static void shareToZip(BaseMainActivity act, Album album, List<AnnotatedQuad> selectedQuad)
    {
        // Full-resolution saving may be locked for this account
        boolean lockedSaveFullRes = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, act);
        if(Application.get().isReadOnly() || (!lockedSaveFullRes && selectedQuad.size()==1))
        {
            actualSavePhotos(act, selectedQuad);
        }
        else
        {
            // Builds a comma-separated run of JSON button objects that is dropped into the
            // ButtonsTable array through %s below. Neither branch ends with a comma, which is why
            // the computer button is appended with a leading one.
            String buttons = "";
            if(lockedSaveFullRes)
            {
                buttons += "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }," +
                    "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" }";
            }
            else
            {
                buttons += "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save to this device\", \"Icon\" : \"menu/device\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" }";
            }
            buttons += "," +
                    "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Send to my computer\", \"Icon\" : \"item/pc_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"PC\" }";

            // The lock event is logged only when the locked variant of the popup is about to be
            // shown.
            if(lockedSaveFullRes)
                EventLogger.logEvent("USER_LOCKED_SAVES");

            // The layout is spacing, an icon, a title, the buttons table and a "Close" text tagged
            // CANCEL. It goes through String.format, so its only format specifier must stay the
            // single %s for the buttons.
            String layout = String.format(
                    "{ \"Scroll\" : [ " +
                            "{ \"Type\" : \"BigSpace\" }, " +
                            "{ \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                            "{ \"Type\" : \"MidSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" }," +
                            "{ \"Type\" : \"MidSpace\" }," +
                            "{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [%s] }," +
                            "{ \"Type\" : \"MidSpace\" }, " +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }," +
                            "{ \"Type\" : \"BigSpace\" } " +
                            "] }",
                    buttons);

            Handler handler = new Handler();

            // Every action first dismisses the popup by the SAVE_OPTIONS tag. Tags are compared
            // ignoring case: PC opens the QR-scanner deep link, LOCAL_BEST goes to the account
            // screen, and LOCAL saves. CANCEL, or any other tag, only closes the popup.
            NataliTaliMemo memo = new NataliTaliMemo(act, layout, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String tag)
                {
                    PopupMessageDialogFragment.dismiss(act.getSupportFragmentManager(), "SAVE_OPTIONS");
                    if(tag.equalsIgnoreCase("PC"))
                    {
                        act.handleDordanorDeepLink("dordanor://qrscanner", Application.getDeeplinkScheme());
                        EventLogger.logEvent("SENDTODESKTOP_SHOW_FROM_SHARE");
                    }
                    if(tag.equalsIgnoreCase("LOCAL_BEST"))
                    {
                        act.gotoAccountController("SAVEBEST", true);
                    }
                    if(tag.equalsIgnoreCase("LOCAL"))
                    {
                        actualSavePhotos(act, selectedQuad);
                    }
                }
            });


            // The tag here must match the one used to dismiss the popup in onAction.
            PopupMessageDialogFragment.showWithMemo(act.getSupportFragmentManager(), memo, "SAVE_OPTIONS");
        }
    }

    /**
     * Hands the whole list to a new QuadsSaver bound to the activity.
     */
    private static void actualSavePhotos(BaseMainActivity act, List<AnnotatedQuad> selectedQuad)
    {
        QuadsSaver saver = new QuadsSaver(act);
        saver.saveQuads(selectedQuad);
    }

    /**
     * Asks the media scanner, through the application context, to index the given Uri so gallery
     * apps can see the new item.
     */
    public static void sendImageSavedIntent(Uri uri)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        Application.get().sendBroadcast(mediaScanIntent);
    }


    /**
     * Copies a file into Pictures/<save folder>, keeping its name. It returns true on success; any
     * exception is logged and gives false. On Q and later the MediaStore row is created with
     * IS_PENDING set to 1, which keeps it hidden from other apps until the bytes are written.
     * Before Q the folder is created and a plain file is written.
     */
    public static boolean saveImageToExternalStorage(File image)
    {
        final String fileName = image.getName();
        String relativePath = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();
        try
        {
            OutputStream fos;
            Uri imageUri;
            Utils.GenericCallback scanFileCallback = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                final ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // The MIME type is fixed and does not depend on the source file's contents.
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                // requireNonNull turns a failed insert into an exception, which the catch below
                // turns into false.
                fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));

                final Uri imageReleaseUri = imageUri;
                // Deferred so IS_PENDING is cleared only after the stream is flushed and closed.
                // Clearing it earlier would expose a partly written image.
                scanFileCallback = new Utils.GenericCallback()
                {
                    @Override
                    public void run()
                    {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(imageReleaseUri, contentValues, null, null);
                        sendImageSavedIntent(imageReleaseUri);
                    }
                };
            }
            else
            {
                // Before Q an absolute path is built. If the folder cannot be created, the method
                // returns false before any stream is opened.
                final String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName();

                File file = new File(imagesDir);
                if (!FileUtils.createFolderIfNeeded(file))
                    return false;
                file = new File(imagesDir, fileName);
                fos = new FileOutputStream(file);
                imageUri = Uri.fromFile(file);
            }

            InputStream in = new FileInputStream(image);

            // Copies in 1 KB chunks until read reports the end of the stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                fos.write(buf, 0, len);
            }
            in.close();

            fos.flush();
            Objects.requireNonNull(fos).close();

            // Exactly one scan broadcast is sent: on Q the callback clears the pending flag and
            // broadcasts the content Uri, and before Q the file Uri is broadcast directly.
            if (scanFileCallback != null)
                scanFileCallback.run();
            else
                sendImageSavedIntent(imageUri);
        }
        catch(Exception e)
        {
            Log.w("PhotoUtils", "Error saving image " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Works like saveImageToExternalStorage, but the content comes from compressing the bitmap
     * straight into the MediaStore or file stream, and name is used as given for the display or
     * file name.
     */
    public static boolean saveBitmapToExternalStorage(Bitmap bitmap, String name)
    {
        String relativePath = Environment.DIRECTORY_PICTURES + "/" + Application.get().getSaveFolderName();
        try
        {
            OutputStream fos;
            Uri imageUri;
            Utils.GenericCallback scanFileCallback = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                final ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));

                final Uri imageReleaseUri = imageUri;
                scanFileCallback = new Utils.GenericCallback()
                {
                    @Override
                    public void run()
                    {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(imageReleaseUri, contentValues, null, null);
                        sendImageSavedIntent(imageReleaseUri);
                    }
                };
            }
            else
            {
                final String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + Application.get().getSaveFolderName();

                File file = new File(imagesDir);
                if (!FileUtils.createFolderIfNeeded(file))
                    return false;
                file = new File(imagesDir, name);
                fos = new FileOutputStream(file);
                imageUri = Uri.fromFile(file);
            }

            // JPEG at quality 90 on the 0–100 scale, written directly into the output stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

            fos.flush();
            Objects.requireNonNull(fos).close();

            if (scanFileCallback != null)
                scanFileCallback.run();
            else
                sendImageSavedIntent(imageUri);
        }
        catch(Exception e)
        {
            Log.w("PhotoUtils", "Error saving bitmap " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Downloads a video into Movies/<filename>. Here filename is the subfolder and the file's own
     * name is the URL's last path segment: a URL ending in clip.mp4 with filename "Trips" lands at
     * Movies/Trips/clip.mp4. Progress is reported after every chunk, and any exception gives
     * false.
     */
    public static boolean saveVideoToExternalStorage(Uri videoUrl, String filename, Album.ProgressListener progressListener)
    {
        String fileName = videoUrl.getLastPathSegment();

        try
        {
            OutputStream fos;
            Uri videoUri;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                String relativePath = Environment.DIRECTORY_MOVIES + "/" + filename;
                ContentResolver resolver = Application.get().getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

                videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                fos = resolver.openOutputStream(Objects.requireNonNull(videoUri));
            }
            else
            {
                final String VIDEOS_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + "/" + filename;
                if (!FileUtils.createFolderIfNeeded(new File(VIDEOS_DIR)))
                    return false;
                File file = new File(VIDEOS_DIR, fileName);
                fos = new FileOutputStream(file);
                videoUri = Uri.fromFile(file);
            }

            // The Uri is turned into a java.net.URL so the bytes are fetched through URLConnection
            // in 4 KB buffered chunks.
            URL url = new URL(videoUrl.toString());
            URLConnection urlConnection = url.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);
            int totalLen = urlConnection.getContentLength();
            // readLen is a float so readLen / totalLen gives a real fraction. For example, 8192
            // bytes read of 409600 gives 0.02, whereas with integer types it would stay 0 until
            // the end.
            float readLen = 0f;
            byte[] buf = new byte[4096];
            int len;
            while ((len = bis.read(buf)) != -1)
            {
                fos.write(buf, 0, len);
                readLen += len;
                progressListener.onProgress(Album.ProgressListener.ProgressStage.SAVING, readLen / totalLen);
            }
            bis.close();
            in.close();

            fos.flush();
            Objects.requireNonNull(fos).close();

            // The same media-scan broadcast used for images also makes the video visible to
            // gallery apps.
            sendImageSavedIntent(videoUri);

        }
        catch(Exception e)
        {
            Log.w("PhotoUtils", "Error saving video " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Accepts only YUV_420_888 and copies every remaining byte of the Y plane, then V, then U,
     * into one array in NV21 order. ByteBuffer.get advances each plane's position, so a second
     * call on the same ImageProxy finds the buffers drained unless their positions are reset.
     */
    public static YuvImage toYuvImage(ImageProxy image)
    {
        if (image.getFormat() != ImageFormat.YUV_420_888)
        {
            throw new IllegalArgumentException("Invalid image format");
        }

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        byte[] nv21 = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        int width = image.getWidth();
        int height = image.getHeight();

        // Passing null strides lets YuvImage use the default NV21 strides for this width.
        return new YuvImage(nv21, ImageFormat.NV21, width, height, null);
    }

    /**
     * The format is checked before conversion so a wrong frame fails with the same exception. The
     * whole frame rectangle is compressed at the given quality from 0 to 100, and null is returned
     * if compression throws.
     */
    public static byte[] toJpegImage(ImageProxy image, int quality)
    {
        if (image.getFormat() != ImageFormat.YUV_420_888)
        {
            throw new IllegalArgumentException("Invalid image format");
        }
        YuvImage yuvImage = toYuvImage(image);

        byte[] ret = null;

        int width = image.getWidth();
        int height = image.getHeight();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
            ret = out.toByteArray();
        }
        catch(Exception e)
        {
            Log.e("PhotoUtils", "Unable to load image: " + e.getMessage());
        }

        return ret;
    }

    /**
     * JPEG frames are copied raw from plane 0, and YUV frames are converted at quality 100. Any
     * other format is logged with its numeric value and gives null. Each call also logs which
     * format it saw.
     */
    public static byte[] getImageBytes(ImageProxy imageProxy)
    {
        byte[] imageBytes;
        switch (imageProxy.getFormat())
        {
            case ImageFormat.YUV_420_888:
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "YUV_420_888");
                imageBytes = PhotoUtils.toJpegImage(imageProxy, 100);
                break;
            case ImageFormat.JPEG:
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "JPEG");
                ByteBuffer buffer = imageProxy.getPlanes()[0].getBuffer();
                imageBytes = new byte[buffer.remaining()];
                // Copying consumes the buffer's remaining bytes, so the array size taken just
                // before matches exactly what is read.
                buffer.get(imageBytes);
                break;
            default:
                int format = imageProxy.getFormat();
                EventLogger.logEvent("GET_IMAGE_BYTES", "Format", "Unknown", "Value", format);
                Log.w("PhotoUtils", "Inavlid image format : " + format);
                return null;
        }
        return imageBytes;
    }
}
