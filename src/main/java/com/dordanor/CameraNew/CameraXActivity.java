/*
 * Runs a camera screen that shoots photos into an album folder and can also import JPEGs picked in
 * the system document chooser. It uses CameraX, or skips binding a camera device when
 * ImageFileCamera is active. The activity hosts a retained CameraXFragment and answers its
 * container calls: it builds the preview view, the toolbar and the bottom-left button, and it
 * carries out captures. Each captured or imported image goes to a new Library file, is handed to
 * the fragment, and starts an AlbumProcessor fix pass. Done, the thumbnail and multi-photo import
 * end the session through processAndFinish, while a successful post-processing broadcasts
 * BROADCAST_CAMERA_DONE and finishes directly. Capture taps share the mCaptureStart marker between
 * the main thread and a two-thread write executor, which debounces taps and drops stale frames.
 */
package com.dordanor.CameraNew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.graphics.drawable.RippleDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.extensions.HdrImageCaptureExtender;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.common.util.concurrent.ListenableFuture;
import com.dordanor.stubcamera.ImageFileCamera;
import com.dordanor.Application;
import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraXActivity extends AppCompatActivity
        implements CameraXFragment.CameraXFragmentContainer, QuadPostProcessor.QuadProcessingListener {

    /**
     * Local broadcast sent just before the activity finishes, both when the album processor
     * terminates and when post-processing succeeds.
     */
    public static final String BROADCAST_CAMERA_DONE = "CameraXActivity.CameraDone";

    /**
     * Intent extra holding the album folder as a Serializable File; onCreate reads it, and every
     * new picture file is created inside it.
     */
    public final static String EXTRA_ALBUM_FILE = "AlbumFile";

    /**
     * Request code for the import chooser; onActivityResult only handles results that carry this
     * code.
     */
    private static final int INTENT_RESULT_IMPORT_PHOTOS = 475;
    /**
     * These IDs are generated once, when the class loads, so every instance shares them;
     * findViewById uses them to find the content frame, the overlay and the permission memo.
     */
    private static final int CONTENT_VIEW_ID = View.generateViewId();
    private static final int OVERLAY_ID = View.generateViewId();
    private static final int NO_PERMISSION_ID = View.generateViewId();

    /**
     * Preference key set once the focus tip popup has been opened; startCamera shows the "Can't
     * focus?" tooltip only while it is still false.
     */
    public static final String PREF_FOCUS_TIP = "FocusTipShown";

    /**
     * One loading screen serves both album fixing and multi-photo import; onCreate disables back
     * on it.
     */
    private final LoadingFragment mLoadingFragment = new LoadingFragment();
    private AlbumProcessor mAlbumProcessor;
    private File mAlbumFile = null;
    private OrientationEventListener mOrientationListener;
    private DrawableView mCloseBtn;
    private Label mDoneButton;
    private CameraControl mCameraControl;
    private Label mImportButton;
    private ViewTooltip.TooltipView mFocusTooltip;
    private ImageView mFocusBtn;

    /**
     * Last rounded device orientation in degrees (0, 90, 180 or 270), so the listener only acts
     * when the quarter turn changes.
     */
    private int mOrientation = 0;

    /**
     * Input for updateDoneButton: set true when a photo is saved, set from the post-processing
     * result, and cleared by showError.
     */
    private boolean isPictureTaken = false;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PreviewView previewView;
    private Preview mPreviewUseCase;
    private ImageCapture imageCapture;

    /**
     * In-flight capture marker: 0 means nothing is pending, otherwise it holds the tap time of the
     * newest capture. Callbacks compare their own tap time with it to tell whether they are still
     * current.
     */
    private long mCaptureStart;
    /**
     * Writes captured JPEGs off the main thread; finish shuts it down and nulls the field, and
     * onCaptureSuccess checks for null to drop late frames.
     */
    private ExecutorService mCaptureExecutor;
    /**
     * Thread count of the write executor: up to two images are converted and written at once, and
     * further writes queue up.
     */
    private static final int CAPTURE_BUF_COUNT = 2;
    private CameraXFragment mFragment;
    private CameraSelector mCameraSelector;
    /**
     * Read from the lockFocus resource. When true, capture uses maximum quality, focus locks at
     * the closest distance, zoom is 2x, and the focus button replaces Import.
     */
    private boolean isZoomAndMacroShot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is looked up by its "CAMERA" tag so that, after recreation, the existing
        // instance is reused and only gets this activity as its new container.
        mFragment = (CameraXFragment) getSupportFragmentManager().findFragmentByTag("CAMERA");

        // Don't recreate the fragment on orientation change
        if (savedInstanceState == null || mFragment == null) {
            mFragment = new CameraXFragment(this);
        } else {
            mFragment.setFragmentContainer(this);
        }

        // The content frame is created only when no view with its generated ID exists yet, so a
        // second frame is never stacked.
        FrameLayout frameLayout = findViewById(CONTENT_VIEW_ID);
        if (frameLayout == null) {
            frameLayout = new FrameLayout(this);
            frameLayout.setId(CONTENT_VIEW_ID);
            setContentView(frameLayout);
        }

        // The add transaction runs only for a fragment that is not attached yet, so the same
        // fragment is never added twice.
        if (!mFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(frameLayout.getId(), mFragment, "CAMERA")
                    .commit();
        }

        isZoomAndMacroShot = Application.get().getResources().getBoolean(R.bool.lockFocus);
        try {
            // If choosing the best camera throws, the error is logged and the default back camera
            // is used, so the screen still opens.
            mCameraSelector = CameraUtils.getBestCamera();
        } catch (Exception e) {
            EventLogger.logEvent("CAMERA_SELECT_ERR", "Msg", e.getMessage());
            Log.e("CameraXActivity", "Exception selecting camera " + e.getMessage());
            mCameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        }

        mAlbumFile = (File) getIntent().getSerializableExtra(EXTRA_ALBUM_FILE);

        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        UIUtils.setLightStatusBar(window, true);
        UIUtils.layoutOverSystemBars(window, true);

        mOrientationListener = new OrientationEventListener(getApplicationContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds to the nearest quarter turn. For 100 degrees: (100 + 45) / 90 = 1, times
                // 90 gives 90. For 350: 395 / 90 = 4, times 90 is 360, and % 360 wraps it to 0.
                // ORIENTATION_UNKNOWN (-1) also rounds to 0.
                orientation = (orientation + 45) / 90 * 90 % 360;

                // Screen rotation index (0..3)
                int screenRotation = (360 - orientation) % 360 / 90;
                // The screen rotation index runs opposite to the device turn: 90 degrees gives
                // (360 - 90) % 360 / 90 = 3, which is the value of Surface.ROTATION_270 passed to
                // ImageCapture. Only a change of quarter turn updates anything.
                if (orientation != mOrientation) {

                    mOrientation = orientation;

                    // For the app whose unlocalized name matches this string, the new orientation
                    // is recorded, but neither capture rotation nor the camera UI follows it.
                    if (Application.get().getUnLocalizedName().equals("Colorize")) return;

                    // imageCapture is null until the camera is first bound, so a rotation before
                    // that is only stored in mOrientation.
                    if (imageCapture != null) imageCapture.setTargetRotation(screenRotation);

                    // Update camera UI orientation
                    mFragment.setOrientation(mOrientation);
                }
            }
        };

        // Back can't dismiss the loading screen while album fixes or imports are running.
        mLoadingFragment.setBackDisabled(true);

        // The provider future is fetched once here; onStart, onStop and onPictureSaved all wait on
        // it, through listeners or get().
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // mProcessorCallbacks is a field initializer, so it is already set when onCreate passes it
        // here.
        mAlbumProcessor = new AlbumProcessor(mAlbumFile, mProcessorCallbacks);

        mCaptureExecutor = Executors.newFixedThreadPool(CAPTURE_BUF_COUNT);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is enabled only on devices that can report orientation, and onStop disables
        // it again.
        if (mOrientationListener.canDetectOrientation()) mOrientationListener.enable();

        View fragmentView = mFragment.getView();
        // The fragment view can still be null at this point; if so, padding and the thumbnail
        // listener are skipped for this start.
        if (fragmentView != null) {
            // Keep the camera UI clear of the status and navigation bars
            fragmentView.setPadding(0, UIUtils.getStatusBarHeight(), 0, UIUtils.getNavBarHeight(this));
            // Tapping the thumbnail of the last shot ends the session the same way Done does.
            mFragment.getThumbnailView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processAndFinish();
                }
            });
        }

        // Runs on every start, so coming back from the settings page after granting the permission
        // starts the camera.
        requestCamera();

        EventLogger.logEvent("OPEN_CAMERA");
    }

    @Override
    public void onStop() {
        super.onStop();
        mOrientationListener.disable();

        // Unbinding waits until the provider is ready and runs on the main executor; failures are
        // only logged.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    cameraProvider.unbindAll();
                } catch (ExecutionException | InterruptedException e) {
                    Log.w("CameraXActivity", "Error unbinding camera : " + e.getMessage());
                    EventLogger.debugEvent("CAMERA_X_UNBIND_ERR", "MSG", e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));

    }

    @Override
    protected void onDestroy() {
        mFragment = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Already queued JPEG writes still finish after shutdown. The field is nulled, so a
        // capture that succeeds after finish is dropped.
        if (mCaptureExecutor != null) {
            mCaptureExecutor.shutdown();
            mCaptureExecutor = null;
        }

        super.finish();
        // Replaces the default exit transition with a cross fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void processAndFinish() {
        // The loading screen appears only when the processor still has fixes pending and the
        // screen isn't already shown. The finish itself happens in
        // mProcessorCallbacks.onTerminated, not here.
        if (mAlbumProcessor.hasPendingFixes() && !mLoadingFragment.isAdded()) {
            mLoadingFragment.show(getSupportFragmentManager(), "CAMERA_FIXING");
        }
        mAlbumProcessor.terminate();
    }

    // CAMERA
    /////////

    private static final int PERMISSION_REQUEST_CAMERA = 1662;

    /**
     * When the permission is already held, the camera starts and the film strips show at once;
     * otherwise both wait for onRequestPermissionsResult.
     */
    private void requestCamera() {
        if (ActivityCompat.checkSelfPermission(Application.get(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            CameraUtils.showHideFilmStrips(mFragment.getView(), true);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are left to super.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            boolean startedCamera;

            // Must have one single permission.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startCamera();
                startedCamera = true;
            } else {
                EventLogger.logEvent("CAMERAX_NO_PERMISSION");
                startedCamera = false;
                showNoPermissionMemo();
            }

            // The film strips follow the outcome: shown when the camera started, hidden when the
            // no-permission memo is up.
            CameraUtils.showHideFilmStrips(mFragment.getView(), startedCamera);
        }
    }

    public void showNoPermissionMemo() {
        // Guards against stacking a second memo when the permission is denied again.
        if (findViewById(NO_PERMISSION_ID) != null) return;

        Log.d("ALEX", "showNoPermissionMemo ");
        // The memo takes the preview's place in the same parent, so previewView must already exist
        // from createPreviewView.
        ViewGroup parent = (ViewGroup) this.previewView.getParent();
        this.previewView.setVisibility(View.GONE);

        // The field map fills placeholders in the memo's JSON asset: the icon path, and the
        // localized text with {APP} replaced by the app's localized name.
        HashMap<String, String> fields = new HashMap<>();
        fields.put("<ICON>", "menu/scan");
        String text = "<h5>Enable camera</h5><br><br>To enjoy the {APP} magic you need to enable its access to your camera.";
        fields.put("<TEXT>", StringsLocalizer.localize(text).replace("{APP}", Application.getLocalizedName()));
        String json = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/permission_missing.json", fields);
        // The memo's action opens the app's permission settings; onStart asks again once the user
        // returns.
        NataliTaliMemo memo = new NataliTaliMemo(this, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                Utils.goToPermissionPage(CameraXActivity.this);
            }
        });
        memo.setId(NO_PERMISSION_ID);
        memo.setBackgroundColor(getColor(R.color.dark_surface));
        parent.addView(memo, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Keeps the fragment's capture controls off until startCamera turns them on again.
        mFragment.setCameraEnabled(false);
    }
    @SuppressLint("ClickableViewAccessibility")
    private void startCamera() {
        // Remove "no permission" memo if there
        View noPermissionMemo = findViewById(NO_PERMISSION_ID);
        // Removes a memo left over from an earlier denial, so granting later brings the camera
        // back.
        if (noPermissionMemo != null) {
            ViewGroup parent = (ViewGroup) noPermissionMemo.getParent();
            parent.removeView(noPermissionMemo);
        }
        mFragment.setCameraEnabled(true);

        // Without a camera device (ImageFileCamera stands in) there is nothing to bind
        if (!ImageFileCamera.isActive()) cameraProviderFuture.addListener(() -> {
            // Existing bindings are dropped before the preview and capture use cases are bound
            // again, so a restart doesn't stack bindings; failures only show a toast.
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                cameraProvider.unbindAll();
                bindCameraPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Toast.makeText(Application.get(), "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));

        // The tooltip comes back at each camera start until the focus tip popup has been opened
        // once, which sets this preference.
        boolean isTipHidden = Library.getDefaultUserPrefs().getBoolean(PREF_FOCUS_TIP, false);

        // mFocusBtn exists only when isZoomAndMacroShot is true, so the same flag guards the
        // tooltip's anchor.
        if (isZoomAndMacroShot && !isTipHidden) {
            mFocusTooltip = UIUtils.animateToolTip(mFocusBtn, ViewTooltip.Position.TOP,
                    StringsLocalizer.localize("Can't focus?"));
        }
    }

    private void bindCameraPreview(ProcessCameraProvider cameraProvider) {
        // The preview stays invisible from createPreviewView until this bind.
        previewView.setVisibility(View.VISIBLE);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        // Tap to focus
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN returns true so the view keeps receiving the gesture and gets
                // ACTION_UP. Focusing happens on release, and all other actions return false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                        // The factory maps view coordinates to camera coordinates; mCameraControl
                        // is assigned in setCameraOptions at the end of this same method.
                        MeteringPointFactory factory = previewView.getMeteringPointFactory();
                        MeteringPoint point = factory.createPoint(motionEvent.getX(), motionEvent.getY());
                        FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();

                        ListenableFuture<FocusMeteringResult> result = mCameraControl.startFocusAndMetering(action);
                        // The focus result is only logged on the main thread.
                        result.addListener(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("ALEX", "Focus result " + result.get().isFocusSuccessful());
                                } catch (ExecutionException | InterruptedException e) {
                                    Log.w("CameraXActivity", "Error focusing camera " + e.getMessage());
                                }

                            }
                        }, ContextCompat.getMainExecutor(CameraXActivity.this));
                        break;

                    default:
                        return false;
                }

                return true;
            }
        });

        // Both use cases are built fresh on each bind and kept in fields, so onPictureSaved can
        // rebind the same objects after the fancy animation.
        mPreviewUseCase = new Preview.Builder().build();
        mPreviewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageCapture.Builder builder = new ImageCapture.Builder();

        // Maximum-quality mode is used only in the zoom and macro setup; otherwise CameraX's
        // default capture mode applies.
        if (isZoomAndMacroShot) builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);

        // The HDR extension's availability for the chosen camera is only checked and logged here.
        boolean hdrSupported = HdrImageCaptureExtender.create(builder).isExtensionAvailable(mCameraSelector);
        EventLogger.logEvent("HDR_EXTENSION", "Supported", hdrSupported);

        imageCapture = builder.build();

        // Bind only the use cases that aren't bound yet
        List<UseCase> useCases = new LinkedList<>();
        if (!cameraProvider.isBound(mPreviewUseCase)) {
            useCases.add(mPreviewUseCase);
        }
        if (!cameraProvider.isBound(imageCapture)) {
            useCases.add(imageCapture);
        }

        // The use cases are bound to this activity's lifecycle. Zoom, focus and resolution options
        // can only be set after binding, through the returned Camera.
        Camera camera = cameraProvider.bindToLifecycle(this, mCameraSelector, useCases.toArray(new UseCase[0]));
        setCameraOptions(camera);
    }

    /**
     Mostly for zoom and Macro (Lock Focus)
     **/
    private void setCameraOptions(Camera camera) {
        // Stored for tap-to-focus, and needed here because zoom and the Camera2 options go through
        // the bound camera's control.
        mCameraControl = camera.getCameraControl();
        CaptureRequestOptions.Builder captureRequestBuilder = new CaptureRequestOptions.Builder();
        Camera2CameraInfo cameraInfo = Camera2CameraInfo.from(camera.getCameraInfo());

        // Resolution is adjusted for every camera, whatever isZoomAndMacroShot says.
        setCameraToMaxResolution(cameraInfo);

        if (isZoomAndMacroShot) {
            // Test if the camera supports manual focus:
            boolean isFocusSupported = false;

            // requireNonNull turns a missing capabilities array into an exception here, instead of
            // a loop over null.
            int[] availableCapabilities = Objects.requireNonNull(cameraInfo.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES));
            for (int availableCapability : availableCapabilities) {
                // The MANUAL_SENSOR capability is the condition for setting the lens focus
                // distance directly.
                if (availableCapability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    isFocusSupported = true;
                    break;
                }
            }
            EventLogger.logEvent("MANUAL_FOCUS_SUPPORT", "Supported", isFocusSupported);


            // Lock the lens at its closest focus distance
            if (isFocusSupported) {
                Float minFocusDistance = cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                // Without a reported minimum focus distance, auto-focus stays on and only the zoom
                // applies.
                if (minFocusDistance != null) {
                    captureRequestBuilder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                    captureRequestBuilder.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, minFocusDistance);
                }
            }

            //We're setting zoom level once
            mCameraControl.setZoomRatio(2f);
        }

        // The options are applied even when the builder is empty, as it is outside the zoom and
        // macro setup.
        Camera2CameraControl.from(mCameraControl).addCaptureRequestOptions(captureRequestBuilder.build());
    }

    private void setCameraToMaxResolution(Camera2CameraInfo cameraInfo) {
        try {
            StreamConfigurationMap map = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A null map or an empty size array throws here and is caught below, which leaves
            // CameraX's own resolution in place.
            Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
            Size maxResolution = outputSizes[0];
            for(Size size: outputSizes) {
                Log.d("ALEX", "Available camera resolution " + size.getWidth() + "x" + size.getHeight());
                // The largest pixel area wins: 4000x3000 (12,000,000) beats 4032x2268 (9,144,576).
                // When two sizes have equal area, the earlier one stays.
                if (size.getWidth() * size.getHeight() > maxResolution.getWidth() * maxResolution.getHeight()) {
                    Log.d("ALEX", "Updating max resolution to " + size.getWidth() + "x" + size.getHeight());
                    maxResolution = size;
                }
            }

            // The resolution CameraX chose while binding is replaced only when it differs from the
            // largest JPEG size, and both sizes are logged.
            Size attachedResolution = imageCapture.getAttachedSurfaceResolution();
            if (!attachedResolution.equals(maxResolution)) {
                EventLogger.logEvent("MANUAL_RESOLUTION", "Original",
                        attachedResolution.getWidth() + "x" + attachedResolution.getHeight(),
                        "Manual",
                        maxResolution.getWidth() + "x" + maxResolution.getHeight());
                // Any exception from this call lands in the catch below and is only logged.
                imageCapture.updateSuggestedStreamSpec(StreamSpec.builder(maxResolution).build(), null);
                Log.d("CameraXActivity", "Setting attached resolution to " + maxResolution);
            }
        }
        catch (Exception e) {
            Log.w("CameraXActivity", "Unable to manually set camera resolution: " + e.getMessage());
            EventLogger.logEvent("MANUAL_RESOLUTION_FAILED", "Reason", e.getMessage());
        }
    }

    // IMPORTING
    ////////////

    private void importPhotos() {
        // Asks the document chooser for JPEG files only, through both the type and
        // EXTRA_MIME_TYPES; the allowImportMultiple resource decides multiple selection.
        Intent intent = new Intent();
        intent.setType("image/jpeg");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg" } );
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, Application.get().getResources().getBoolean(R.bool.allowImportMultiple));
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), INTENT_RESULT_IMPORT_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == INTENT_RESULT_IMPORT_PHOTOS) {
            // The Import button was disabled on click to block a second chooser; any result for
            // this request enables it again.
            mImportButton.setEnabled(true);

            // Importing photos
            if (intent == null) {
                // Nothing was actually selected
                EventLogger.logEvent("IMPORT_FAILED", "Reason", "Result intent missing");
                return;
            }

            try {
                // ClipData is checked first because a multi-selection result carries its items
                // there; a single pick sets only the data URI.
                if (intent.getClipData() != null) {
                    importMany(intent.getClipData());
                } else if (intent.getData() != null) {
                    // A single import is saved like a capture but without the capture animation
                    // (showCapture false), and the activity stays open.
                    File photoFile = importOneFile(intent.getData());
                    onPictureSaved(photoFile, false);
                } else {
                    EventLogger.logEvent("IMPORT_FAILED", "Reason", "No data in result intent");
                }
            } catch (Exception e) {
                // Any import failure is logged and shown in an error popup.
                EventLogger.logEvent("IMPORT_FAILED",
                        "Reason", "Exception",
                        "Message", e.getMessage());
                PopupMessageDialogFragment.showErrorMessage(this, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Copies the picked document into a new album file and returns it. It throws when the URI
     * can't be opened or the final rename fails.
     */
    private File importOneFile(Uri uri) throws Exception {
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException ignore) {}
        // A missing file and a null stream end in the same exception.
        if (is == null) throw new Exception("Unable to import file: " + uri);

        // Getting the file also raises the persisted shot counter, so imports count as shots.
        File picFile = newPictureFile();
        // Bytes go to a temporary file first and are renamed into place at the end, so picFile
        // never holds a partial copy.
        File tempFile = FileUtils.tempForFile(picFile);
        try (OutputStream output = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            int len;
            // The copy runs in 1 KB chunks; read returns -1 at the end of the stream, which ends
            // the loop.
            while ((len = is.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
        }
        if (!tempFile.renameTo(picFile)) throw new Exception("Unable to import photo");
        EventLogger.logEvent("IMPORT_PHOTO");
        return picFile;
    }

    /**
     * Copies every picked item on a background thread behind the loading screen, then runs an
     * album fix on the main thread and ends the session.
     */
    private void importMany(ClipData clip) {
        mLoadingFragment.show(getSupportFragmentManager(), "CAMERA_IMPORT");

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < clip.getItemCount(); ++i) {
                    try {
                        // A failed item is skipped without a log entry, so the others still get
                        // imported.
                        importOneFile(clip.getItemAt(i).getUri());
                    } catch (Exception ignore) {}
                }

                // Album processing and finishing touch the UI and the processor, so they are
                // posted back to the main thread.
                Executor executor = ContextCompat.getMainExecutor(CameraXActivity.this);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Fix in background and wait until done
                        mAlbumProcessor.fixAlbum();
                        processAndFinish();
                    }
                });
            }
        }).start();
    }

    // INTERNAL
    ///////////

    public File newPictureFile() {
        // Persisted counter of all shots and imports, flushed right after each increment;
        // onPictureSaved reads it for the first-shot message and the milestone events.
        int shotsCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0) + 1;
        Library.getDefaultUserPrefs().put("ShotsCount", shotsCount);
        Library.getDefaultUserPrefs().flush();
        Log.d("DordanorCamera", String.format("shots count: %d", shotsCount));
        // The new file is placed in the album folder passed in the intent.
        return Library.newPhotoFile(mAlbumFile);
    }

    /**
     * Callbacks from AlbumProcessor: progress text goes to the loading screen, and termination
     * closes the session.
     */
    private final AlbumProcessor.Callbacks mProcessorCallbacks = new AlbumProcessor.Callbacks() {
        @Override
        public void onProgress(String text) {
            mLoadingFragment.setText(text);
        }

        @Override
        public void onTerminated(File albumFile) {
            // The loading screen is shown only when fixes were pending, so it is dismissed only if
            // visible; dismissAllowingStateLoss avoids the exception a plain dismiss throws after
            // the state was saved.
            if (mLoadingFragment.isVisible()) {
                mLoadingFragment.dismissAllowingStateLoss();
            }

            Log.d("ALEX", "Broadcasting process done");
            // Listeners hear that the session ended before the activity finishes.
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));

            finish();
        }
    };


    private void updateDoneButton() {
        // Once a photo exists, Done is enabled and the close button is greyed out and disabled, so
        // the session can then end only through Done or the thumbnail.
        mDoneButton.setEnabled(isPictureTaken);

        mCloseBtn.setDrawable(IconFactory.getIconDrawable("item/controllers/close",
                isPictureTaken ? StyleGuide.COLOR.SEPARATOR : StyleGuide.COLOR.TITLE));
        mCloseBtn.setEnabled(!isPictureTaken);
    }

    // FRAGMENT CONTAINER
    /////////////////////

    @Override
    public View createPreviewView() {
        // Starts invisible; bindCameraPreview shows it, and showNoPermissionMemo hides it behind
        // the memo.
        previewView = new PreviewView(this);
        previewView.setVisibility(View.INVISIBLE);
        return previewView;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        // Shared by the close and help buttons: width fits the content, height fills the toolbar.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DrawableView closeButton = DrawableView.createCloseButton(this, StyleGuide.COLOR.TITLE);
        // Close calls finish directly, so no album processing and no done broadcast happen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        closeButton.setLayoutParams(layoutParams);
        mCloseBtn = closeButton;

        // Help Button
        DrawableView helpButton = new DrawableView(this);
        helpButton.setDrawable(IconFactory.getIconDrawable("menu/help", StyleGuide.COLOR.TITLE));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraTipsDialog cameraTipsDialog = new CameraTipsDialog();
                cameraTipsDialog.show(getSupportFragmentManager(), "CAMERA_TIPS");
            }
        });
        helpButton.setLayoutParams(layoutParams);

        // Two 20 dp gaps: one between close and help, one after help.
        View spacer1 = new View(this);
        spacer1.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, this), ViewGroup.LayoutParams.MATCH_PARENT));

        View spacer2 = new View(this);
        spacer2.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, this), ViewGroup.LayoutParams.MATCH_PARENT));

        ArrayList<View> leftViews = new ArrayList<>();
        leftViews.add(closeButton);
        leftViews.add(spacer1);
        leftViews.add(helpButton);
        leftViews.add(spacer2);

        // Done Button
        mDoneButton = new Label(this);
        mDoneButton.setText(StringsLocalizer.localize("Done"));
        mDoneButton.setStyle(StyleGuide.Style.ITEM);
        mDoneButton.setColor(Color.WHITE);
        mDoneButton.setGravity(Gravity.CENTER);
        // Disabled until a photo is taken; updateDoneButton turns it on.
        mDoneButton.setEnabled(false);
        // A ripple over a rounded rectangle, tinted from the button_bg color state list.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                ContextCompat.getDrawable(this, R.drawable.colored_rounded_rectangle),
                null);
        ripple.setTintList(getResources().getColorStateList(R.color.button_bg, null));
        mDoneButton.setBackground(ripple);

        int padding = UIUtils.dpToPxi(8, this);
        // 8 dp of vertical padding and 16 dp of horizontal padding.
        mDoneButton.setPadding(padding * 2, padding, padding * 2, padding);
        // The outline has 3 dp rounded corners, and clipToOutline cuts the ripple to that shape.
        mDoneButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPx(3, view.getContext()));
            }
        });
        mDoneButton.setClipToOutline(true);

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done ends the session through the album processor, like the thumbnail.
                processAndFinish();
            }
        });

        toolbar.setLeftViews(leftViews);
        toolbar.setRightView(mDoneButton);
    }

    @Override
    public void setupBottomBarLeftBtn(ViewGroup bottomBarLeftWrapper) {
        // Either the focus button or Import fills the left slot, never both: focus in the zoom and
        // macro setup, otherwise Import when the allowImport resource is set, or nothing at all.
        FrameLayout btnFrame = bottomBarLeftWrapper.findViewById(R.id.bar_left);
        if (isZoomAndMacroShot) {
            mFocusBtn = new ImageView(bottomBarLeftWrapper.getContext());
            mFocusBtn.setImageDrawable(IconFactory.getIconDrawable("action/focus"));
            mFocusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventLogger.logEvent("CAMERA_FOCUS_SHOWN");
                    // Dismiss tooltip
                    clearFocusTooltip();

                    PopupMessageDialogFragment dialogFragment = new PopupMessageDialogFragment();

                    // The message depends on what is being shot; it stays empty when neither
                    // shootingNegative nor shootingSlides is set.
                    String msg = "";
                    if (Application.get().getResources().getBoolean(R.bool.shootingNegative)) {
                        msg = "Tap the negative inside the camera screen to help the camera focus.";
                    } else if (Application.get().getResources().getBoolean(R.bool.shootingSlides)) {
                        msg = "Tap the slide inside the camera screen to help the camera focus.";

                    }

                    HashMap<String, String> fields = new HashMap<>();
                    fields.put("<TEXT>", msg);
                    String json = AssetsUtils.loadJsonFromAssets(CameraXActivity.this, "memos/focus_tip.json", fields);

                    NataliTaliMemo memo = new NataliTaliMemo(CameraXActivity.this, json, new NataliTaliMemo.OnActionListener() {
                        @Override
                        public void onAction(String action) {
                            // The memo's action closes the dialog that holds it, which the
                            // enclosing click handler captured.
                            dialogFragment.dismissAllowingStateLoss();
                        }
                    });

                    PopupMessageDialogFragment.showWithMemo(dialogFragment,
                            CameraXActivity.this.getSupportFragmentManager(),
                            memo,
                            "FOCUS_TIP");
                    // Marking the tip as seen keeps startCamera from showing the tooltip in later
                    // sessions.
                    Library.getDefaultUserPrefs().put(PREF_FOCUS_TIP, true);
                    Library.getDefaultUserPrefs().flush();
                }
            });
            btnFrame.addView(mFocusBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        } else if (Application.get().getResources().getBoolean(R.bool.allowImport)) {
            mImportButton = new Label(bottomBarLeftWrapper.getContext());
            mImportButton.setGravity(Gravity.CENTER);
            mImportButton.setStyle(StyleGuide.Style.ITEM);
            mImportButton.setColor(StyleGuide.COLOR.TITLE);
            mImportButton.setText(StringsLocalizer.localize("Import"));
            mImportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays disabled until onActivityResult, so a double tap can't open two
                    // choosers.
                    view.setEnabled(false);
                    importPhotos();
                }
            });
            mImportButton.setBackground(UIUtils.createRippleBackground(null));

            btnFrame.addView(mImportButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    @Override
    public QuadPostProcessor getPostProcessor() {
        // Delegated to the Application, with this activity as the listener.
        return Application.get().getQuadPostProcessor(this, true);
    }

    @Override
    public void onPostProcessingCompleted(boolean success) {
        // The Done state follows the result. On success the session ends at once with the done
        // broadcast, without going through processAndFinish.
        isPictureTaken = success;
        updateDoneButton();
        mFragment.closeFancyAnim();
        // Passing null removes any overlay and allows screenshots again.
        setOverlayView(null);

        if (success) {
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));
            finish();
        }
    }

    @Override
    public boolean isDemoMode() {
        return false;
    }

    @Override
    public void setOverlayView(View overlayView) {
        // Screenshots are blocked while an overlay is shown.
        Utils.disableScreenshots(this, overlayView != null);

        // At most one overlay exists, because the old one is removed by its ID before the new one
        // takes that ID.
        View oldOverlay = findViewById(OVERLAY_ID);
        if (oldOverlay != null) {
            ViewGroup parent = (ViewGroup) oldOverlay.getParent();
            parent.removeView(oldOverlay);
        }

        if (overlayView != null) {
            overlayView.setId(OVERLAY_ID);
            // Added full screen on top of the content frame through addContentView.
            addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void showError(AnnotatedQuad quad) {
        mFragment.closeFancyAnim();
        // After a failed shot, Done is disabled and close becomes usable again.
        isPictureTaken = false;
        updateDoneButton();

        // Delete the bad processed versions
        Library.deletePhotos(Collections.singletonList(quad));

        QuadPostProcessor.showGenericError(this);
    }

    @Override
    public boolean prepareCapture() {
        // Without a bound ImageCapture, capture is possible only through ImageFileCamera.
        if (imageCapture == null && !ImageFileCamera.isActive()) return false;

        // Create saving directory
        if (!mAlbumFile.exists()) {
            // Returns whether the album folder could be created; an existing folder passes
            // straight through.
            return mAlbumFile.mkdirs();
        }
        return true;
    }

    @Override
    public void capture() {
        // A tap that comes while mCaptureStart is non-zero waits 250 ms, and a newer tap in that
        // window replaces it. Tap at 1000: immediate. Tap at 1100: scheduled for 1350, and the
        // first frame is now stale. Tap at 1200: scheduled for 1450, so the 1350 run finds 1100 !=
        // 1200 and returns. Only the third fires.
        long previousCaptureStart = mCaptureStart;
        final long thisCaptureStart = System.currentTimeMillis();
        mCaptureStart = thisCaptureStart;
        if (previousCaptureStart != 0) {
            // Capture too many too quickly by a user gesture, wait a bit..
            Handler h = new Handler(Looper.myLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Check if it was canceled...
                    if (thisCaptureStart != mCaptureStart) return;
                    takePicture(thisCaptureStart);
                }
            }, 250);
        } else {
            // Capture right away
            takePicture(thisCaptureStart);
        }
    }
    public void takePicture(long thisCaptureStart ) {
        // Request time is later than the tap time when the capture was delayed, so the two logged
        // durations differ by the wait. Capture callbacks run on the main executor.
        final long captureRequestTime = System.currentTimeMillis();
        // Save the image
        ImageFileCamera.takePicture(this, imageCapture, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {

            @Override
            public void onCaptureSuccess(@NonNull ImageProxy imageProxy) {
                // A frame that belongs to a superseded or aborted capture, or that arrives after
                // finish, is dropped. Its ImageProxy must still be closed so the camera can reuse
                // the buffer.
                if (thisCaptureStart != mCaptureStart || mCaptureExecutor == null) {
                    imageProxy.close();
                    return;
                }
                // The first frame that is accepted hides the focus tooltip.
                clearFocusTooltip();
                long now = System.currentTimeMillis();
                // For a tap at 1000, a delayed request at 1250 and a frame at 1900, this logs
                // Total 900 and Focus 650 ms.
                long captureTime = now - thisCaptureStart;
                long focusTime = now - captureRequestTime;
                EventLogger.debugEvent("CAMX_CAPTURE_TIME", "Total", captureTime, "Focus", focusTime);

                // The target file is taken on the main thread before the write is queued, which
                // also raises the shot counter.
                final File targetFile = newPictureFile();
                Promise<File> promise = new Promise<File>() {
                    @Override
                    protected File execute() {
                        try {
                            final int w = imageProxy.getWidth();
                            final int h = imageProxy.getHeight();
                            Log.d("jordan", String.format("new capture %d %d", w, h));

                            // This clears the in-flight marker on the executor thread, unless a
                            // newer tap has replaced it. The next tap can then capture
                            // immediately while this image is still being written.
                            if (mCaptureStart == thisCaptureStart) mCaptureStart = 0;

                            // Recreates the album folder if it has been removed since
                            // prepareCapture.
                            targetFile.getParentFile().mkdirs();
                            // Converts the frame to JPEG bytes; a null result stands for an
                            // unsupported format and reports a failure on the promise.
                            byte[] jpegBytes = PhotoUtils.getImageBytes(imageProxy);
                            if (jpegBytes == null) {
                                fail(new RuntimeException("Invalid image format : " + imageProxy.getFormat()));
                            }
                            FileUtils.atomicWriteFile(jpegBytes, targetFile);
                        } finally {
                            // The proxy is closed on every path, exceptions included, so the
                            // camera gets its buffer back.
                            imageProxy.close();
                        }
                        return targetFile;
                    }
                }.onSuccess(new Promise.SuccessCallback<File>() {
                    @Override
                    public void onSuccess(File file) {
                        // Hands the written file on as a regular capture, with its capture
                        // animation.
                        onPictureSaved(targetFile, true);
                    }
                }).onError(new Promise.Callback<File>() {
                    @Override
                    public void run() {
                        // Write errors are only printed, and the shot is not passed to
                        // onPictureSaved.
                        getPromise().getError().printStackTrace();
                    }
                });

                // Up to two writes run at once on the executor; more wait in its queue.
                mCaptureExecutor.submit(promise);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // The marker is cleared only if this capture is still the newest, and abortCapture
                // then shifts it. From 0 that leaves -1, so the next tap goes through the 250 ms
                // delay.
                if (thisCaptureStart == mCaptureStart) mCaptureStart = 0;
                abortCapture();
                Log.w("CameraXActivity", "Error capturing image : " + exception.getMessage());
            }
        });
    }

    private void onPictureSaved(File pictureFile, boolean showCapture) {
        // With the FancyAnim preference on, the camera is released for the animation and rebound
        // when a one-shot local broadcast arrives.
        if (Library.getDefaultUserPrefs().getBoolean("FancyAnim", false)) {
            // Release the camera during the fancy animation and rebind it when it asks to resume
            try {
                cameraProviderFuture.get().unbindAll();

                LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.w("CameraXActivity", "Resuming camera");
                        // The receiver unregisters itself first, so each registration rebinds at
                        // most once.
                        LocalBroadcastManager.getInstance(CameraXActivity.this).unregisterReceiver(this);
                        ProcessCameraProvider cameraProvider = null;
                        try {
                            cameraProvider = CameraXActivity.this.cameraProviderFuture.get();
                            // Rebinds the stored preview and capture use cases on a freshly chosen
                            // camera and reapplies the zoom, focus and resolution options; errors
                            // are swallowed.
                            Camera camera = cameraProvider.bindToLifecycle(CameraXActivity.this,
                                    CameraUtils.getBestCamera(),
                                    CameraXActivity.this.mPreviewUseCase,
                                    CameraXActivity.this.imageCapture);
                            setCameraOptions(camera);
                        } catch (Exception e) {

                        }
                    }
                }, new IntentFilter("CameraFancyAnimationView.CameraResume"));
            } catch (Exception e) {
            }
        }

        // Read after newPictureFile raised the counter, so the first photo sees 1.
        int shots = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
        Runnable feedbackMessage = null;
        // The "Scan another" message is built only for the first two shots, and only when shooting
        // negatives or slides; it is handed to the fragment with the picture.
        if (shots <= 2 && (Application.get().getResources().getBoolean(R.bool.shootingNegative)
                || Application.get().getResources().getBoolean(R.bool.shootingSlides))) {
            feedbackMessage = new Runnable() {
                @Override
                public void run() {
                    PopupMessageDialogFragment.showAutoDisappearingMessage(CameraXActivity.this, null, "<b>Great!</b><br>Scan another");
                }
            };
        }

        mFragment.onPictureTaken(pictureFile, feedbackMessage, showCapture);

        // Each saved picture starts an album fix pass; processAndFinish later checks
        // hasPendingFixes to decide whether to show the loading screen.
        mAlbumProcessor.fixAlbum();

        isPictureTaken = true;
        updateDoneButton();

        EventLogger.logEvent("TAKE_PHOTO",
                "Shot", pictureFile.getParentFile().getName() + "/" + pictureFile.getName());
        // Milestone events fire only when the counter is exactly 20, 50 or 100.
        if (shots == 20 ||shots == 50 || shots == 100) {
            EventLogger.logEvent(String.format(Locale.ENGLISH,"TAKE_PHTO_%d",shots));
        }
    }

    @Override
    public void abortCapture() {
        // Shifting the marker by one makes it differ from the tap time of any pending capture, so
        // a delayed takePicture and a late frame for it are both dropped.
        mCaptureStart -= 1;
    }

    @Override
    public void onBackPressed() {
        // With an overlay open, back goes to the overlay's own back view if it has one.
        if (findViewById(OVERLAY_ID) != null) {
            View backView = findViewById(UIUtils.BACK_VIEW_ID);
            if (backView != null) {
                backView.performClick();
                return;
            }
        }

        // Next the fragment may consume back; only if it doesn't does the activity close.
        if (mFragment.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    public void clearFocusTooltip() {
        // Does nothing when no tooltip is shown. Nulling the field makes a second call a no-op.
        if (this.mFocusTooltip != null) {
            this.mFocusTooltip.clearAnimation();
            this.mFocusTooltip.removeNow();
            this.mFocusTooltip = null;
        }
    }

}
