/*
 * Runs a single QR pairing flow inside a dialog. scan loads a picture in the background, shows it
 * in the preview and decodes it with ZXing; a code it finds goes to connect, which sends it to the
 * server through Grease, and a reply closes the dialog. Each failure leaves the dialog open with a
 * message and a retry button that calls scan again. mBusy keeps one attempt running at a time, and
 * mScanned records a confirmed link. onDismiss reports that flag to the callback at most once, on
 * the first dismissal, whichever way the dialog was closed.
 */
package com.dordanor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the QR code shown by the web portal on the user's computer from a camera picture and
 * hands it to the server, which opens the user's photos on that computer. The callback learns
 * whether that worked when the dialog closes.
 * <p>
 * The picture comes from the camera stand-in's image: the file named by the system property
 * "dordanor.camera.image", else the bundled sample shot.
 */
public class QRReaderDialog extends DordanorDialogFragment {

    /**
     * Told once when the dialog closes.
     */
    public interface QRReaderCallback {
        /**
         * @param wasScanned Whether a code was read and the computer was let in.
         */
        void onQRRead(boolean wasScanned);
    }

    /**
     * This system property may hold a file path for the picture; when it is unset, takePicture
     * reads CAMERA_DEFAULT_ASSET from the app's assets.
     */
    private static final String CAMERA_IMAGE_PROPERTY = "dordanor.camera.image";
    private static final String CAMERA_DEFAULT_ASSET = "camera/sample_shot.jpg";
    /**
     * Limit for the long side of the decoded picture. It bounds the int array that decode
     * allocates: a 1600×1200 frame needs about 1.9 million ints.
     */
    private static final int MAX_FRAME_SIDE = 1600;

    private QRReaderCallback mCallback;
    /**
     * Set only after the server has answered the link request, and read in onDismiss.
     */
    private boolean mScanned = false;
    /**
     * Makes the callback fire once, even if onDismiss runs more than once.
     */
    private boolean mReported = false;
    /**
     * True from the start of scan until an attempt ends. On a successful decode it stays true
     * through the connect request.
     */
    private boolean mBusy = false;

    private ImageView mPreview;
    private TextView mStatus;
    private TextView mRetryButton;

    public void setCallback(QRReaderCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = UIUtils.dpToPxi(24, context);

        FrameLayout root = new FrameLayout(context);

        LinearLayout card = LoadingFragment.createCard(context, padding);

        TextView title = createText(context, StringsLocalizer.Localize("Scan the QR code"), StyleGuide.COLOR.TITLE);
        title.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);
        card.addView(title);

        TextView explanation = createText(context, StringsLocalizer.Localize("Point your camera at the QR code shown on your computer screen."), StyleGuide.COLOR.TEXT_BODY);
        card.addView(explanation, marginTop(padding / 2));

        mPreview = new ImageView(context);
        mPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPreview.setBackgroundColor(Color.BLACK);
        int previewSize = UIUtils.dpToPxi(220, context);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(previewSize, previewSize);
        previewParams.topMargin = padding;
        card.addView(mPreview, previewParams);

        mStatus = createText(context, "", StyleGuide.COLOR.TEXT_SECONDARY);
        card.addView(mStatus, marginTop(padding / 2));

        mRetryButton = createText(context, StringsLocalizer.Localize("Try again"), StyleGuide.COLOR.PRIMARY);
        mRetryButton.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);
        mRetryButton.setPadding(padding, padding / 2, padding, padding / 2);
        // Stays hidden until showStatus is called with canRetry true after a failed attempt.
        mRetryButton.setVisibility(View.GONE);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        card.addView(mRetryButton, marginTop(padding / 2));

        TextView closeButton = createText(context, StringsLocalizer.Localize("Close"), StyleGuide.COLOR.TEXT_SECONDARY);
        closeButton.setPadding(padding, padding / 2, padding, padding / 2);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss also works after the activity has saved its state;
                // onDismiss then reports the result.
                dismissAllowingStateLoss();
            }
        });
        card.addView(closeButton);

        int sideMargin = UIUtils.dpToPxi(16, context);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardParams.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
        root.addView(card, cardParams);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventLogger.logEvent("SENDTODESKTOP_QR_SHOW");
        // Scanning starts as soon as the view exists, with no tap needed.
        scan();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // The transparent window background and full-screen size leave the card, centred in
            // the root with 16dp margins, as the only visible box.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mReported) {
            mReported = true;
            if (mCallback != null) mCallback.onQRRead(mScanned);
        }
    }

    /**
     * Takes a picture, looks for a QR code in it and, if there is one, lets the computer in.
     */
    private void scan() {
        // Ignored while an attempt runs, so repeated taps on retry can't start parallel scans or
        // link requests.
        if (mBusy) return;
        mBusy = true;
        showStatus(StringsLocalizer.Localize("Looking for a QR code..."), false);

        // The background task reads assets through the application context, which stays valid if
        // the dialog's activity goes away.
        final Context appContext = requireContext().getApplicationContext();
        new Promise<String>() {
            @Override
            protected String execute() throws Throwable {
                final Bitmap frame = takePicture(appContext);
                // A null bitmap is turned into an exception so that it reaches onError and shows
                // the camera message, not the "no QR code" one.
                if (frame == null) throw new java.io.IOException("No camera picture");
                // execute runs off the main thread, so the preview is set through
                // Promise.inMainThread while decoding continues.
                Promise.inMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPreview != null) mPreview.setImageBitmap(frame);
                    }
                });
                return decode(frame);
            }
        }.onSuccess(new Promise.SuccessCallback<String>() {
            @Override
            public void onSuccess(String code) {
                // A code that is blank after trimming counts as not found; otherwise the trimmed
                // text is what is sent to the server.
                if (code == null || code.trim().isEmpty()) {
                    // mBusy is cleared at every end that leaves the dialog open, so the retry
                    // button can start a new attempt.
                    mBusy = false;
                    EventLogger.logEvent("SENDTODESKTOP_QR_NOT_FOUND");
                    showStatus(StringsLocalizer.Localize("No QR code found. Hold your phone steady in front of the code and try again."), true);
                } else {
                    connect(code.trim());
                }
            }
        }).onError(new Promise.ErrorCallback<String>() {
            @Override
            public void onError(Throwable error) {
                mBusy = false;
                EventLogger.logEvent("SENDTODESKTOP_QR_CAMERA_ERROR");
                showStatus(StringsLocalizer.Localize("The camera isn't available right now."), true);
            }
        }).runAsync();
    }

    /**
     * Sends the scanned code with the portal-link request, so the server lets that computer into
     * the user's photos.
     */
    private void connect(final String code) {
        showStatus(StringsLocalizer.Localize("Connecting to your computer..."), false);
        new Promise<Boolean>() {
            @Override
            protected Boolean execute() throws Throwable {
                // Any non-null JSON reply counts as linked; a null reply or a thrown error both go
                // to onConnectFailed.
                JSONObject res = Grease.executeCommand("api/portal-link", "SendPortalLink", "QRCode", code);
                return res != null;
            }
        }.onSuccess(new Promise.SuccessCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean linked) {
                if (Boolean.TRUE.equals(linked)) {
                    mBusy = false;
                    mScanned = true;
                    EventLogger.logEvent("SENDTODESKTOP_QR_SCANNED");
                    // Dismissing leads to onDismiss, which then reports true; it is skipped when
                    // the fragment is no longer attached.
                    if (isAdded()) dismissAllowingStateLoss();
                } else {
                    onConnectFailed();
                }
            }
        }).onError(new Promise.ErrorCallback<Boolean>() {
            @Override
            public void onError(Throwable error) {
                onConnectFailed();
            }
        }).runAsync();
    }

    private void onConnectFailed() {
        mBusy = false;
        EventLogger.logEvent("SENDTODESKTOP_QR_FAILED");
        showStatus(StringsLocalizer.Localize("We couldn't connect to your computer. Please check your internet connection and try again."), true);
    }

    private void showStatus(String text, boolean canRetry) {
        // Both views are checked for null because they exist only after onCreateView.
        if (mStatus != null) mStatus.setText(text);
        if (mRetryButton != null) mRetryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * The camera's picture, scaled down to at most MAX_FRAME_SIDE pixels on its long side.
     */
    private static Bitmap takePicture(Context context) throws Exception {
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass sets inJustDecodeBounds, so only the size is read into bounds and no
        // pixels are loaded.
        decodeFrame(context, path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        // inSampleSize doubles until the long side fits. For a 4000-pixel side: 4000/1 and
        // 4000/2=2000 are above 1600, and 4000/4=1000 is not, so the picture is decoded at a
        // quarter size. An unreadable size never exceeds the limit and keeps the factor at 1.
        while (longSide / options.inSampleSize > MAX_FRAME_SIDE) {
            options.inSampleSize *= 2;
        }
        return decodeFrame(context, path, options);
    }

    private static Bitmap decodeFrame(Context context, String path, BitmapFactory.Options options) throws Exception {
        if (path != null) {
            // decodeFile returns null for a missing or unreadable file; an asset that can't be
            // opened throws instead. Both cases end in scan's onError.
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream in = context.getAssets().open(CAMERA_DEFAULT_ASSET)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * The text of the QR code in the picture, or null when there is none.
     */
    private static String decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // One ARGB int per pixel, in the layout that RGBLuminanceSource reads.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);

        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time looking for a code in the picture.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(bitmap, hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    private static TextView createText(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(color);
        view.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        view.setText(text);
        return view;
    }

    /**
     * Wrap-content layout params with only a top margin, used to space the card's rows.
     */
    private static LinearLayout.LayoutParams marginTop(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        return params;
    }
}
