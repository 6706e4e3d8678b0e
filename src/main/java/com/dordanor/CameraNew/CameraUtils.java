/*
 * Static helpers for the camera screen that pick which back camera CameraX should bind and set up
 * the negative-shooting layout. getBestCamera ranks back-facing camera2 devices by active sensor
 * area and horizontal field of view, using getBestCamera2Id and getHFOV. It then turns the winner
 * into a CameraSelector filter. setupNegativeMode adds two dark side strips over the preview
 * container and color-inverts a PreviewView. showHideFilmStrips later toggles those strips through
 * the ids generated here.
 */
package com.dordanor.CameraNew;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.camera2.interop.Camera2CameraFilter;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraSelector;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dordanor.Application;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.Collections;
import java.util.List;

public class CameraUtils {
    /**
     * Ids are generated once when the class loads, so every call in the process looks for the same
     * views. showHideFilmStrips relies on setupNegativeMode having given these ids to the strips.
     */
    public final static int PREVIEW_ID = View.generateViewId();

    public final static int STRIP1_ID = View.generateViewId();
    public final static int STRIP2_ID = View.generateViewId();

    private CameraUtils() {}

    /**
     * Returns the horizontal field of view in radians as 2*atan(sensorWidth / (2*focalLength)),
     * using the first listed focal length. Example: a 6.4mm-wide sensor with a 4mm lens gives
     * 2*atan(0.8), about 1.35. Missing data yields 1.1.
     */
    private static float getHFOV(CameraCharacteristics c) {
        SizeF physicalSize = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (physicalSize == null || focalLengths == null || focalLengths.length < 1)
            return 1.1f;
        return (float) (Math.atan(physicalSize.getWidth() / (focalLengths[0] * 2)) * 2);
    }

    private static String getBestCamera2Id() {
        try {
            CameraManager manager = (CameraManager) Application.get().getSystemService(Context.CAMERA_SERVICE);

            String[] cameraIds = manager.getCameraIdList();

            String bestCamera = null;
            long bestSize = 0;
            float bestFov = 100;

            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras with unknown facing are kept. Only cameras known to face another way are
                // skipped, along with any that lack an active array size.
                if (facing != null && facing != CameraSelector.LENS_FACING_BACK)
                    continue;

                Rect fullSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                if (fullSize == null)
                    continue;

                long camSize = fullSize.width() * fullSize.height();
                float fov = getHFOV(characteristics);

                Log.d("tester", String.format("camera %s: %dx%d field:%f", id, fullSize.width(), fullSize.height(), fov));

                // The first usable camera is always taken because bestSize starts at 0. A later
                // one replaces it only with strictly more pixels and a strictly narrower view.
                // Example: 4000x3000 at 1.2 rad stays ahead of 4608x3456 at 1.4 rad.
                if (bestSize == 0 || (camSize > bestSize && fov < bestFov)) {
                    bestCamera = id;
                    bestSize = camSize;
                    bestFov = fov;
                }
            }

            return bestCamera;
        } catch (Exception e ) {
            // Any exception ends the search with null, which getBestCamera turns into the default
            // back camera.
            return null;
        }

    }

    public static CameraSelector getBestCamera() {
        final String bestCameraId = getBestCamera2Id();

        if (bestCameraId == null) {
            return CameraSelector.DEFAULT_BACK_CAMERA;
        }

        // If the chosen id is not among the cameras CameraX offers, the filter passes the whole
        // list through rather than leaving nothing to bind.
        CameraFilter filter = Camera2CameraFilter.createCameraFilter(new Camera2CameraFilter.Camera2Filter() {
            @Override
            public List<Camera2CameraInfo> filter(List<Camera2CameraInfo> list) {
                for (Camera2CameraInfo info : list) {
                    if (bestCameraId.equals(info.getCameraId()))
                        return Collections.singletonList(info);
                }
                return list;
            }
        });

        return new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .addCameraFilter(filter)
                .build();
    }

    public static void setupNegativeMode(ConstraintLayout container) {
        Context context = container.getContext();

        int screenWidthPx = context.getResources().getDisplayMetrics().widthPixels;
        // Each strip is 15% of the screen width, for example 162px on a 1080px screen. A height of
        // 0 lets the top and bottom constraints stretch it over the preview's height.
        int stripSizePx = (int) (screenWidthPx * 0.15);

        final FrameLayout previewContainer = container.findViewById(R.id.preview_container);
        View preview = previewContainer.findViewById(PREVIEW_ID);
        int index = container.indexOfChild(previewContainer);

        View strip1 = new View(context);
        strip1.setId(STRIP1_ID);
        int bgColor = StyleGuide.COLOR.BLACK_TRANSPARENT;
        strip1.setBackgroundColor(bgColor);
        // Both strips are inserted at index + 1, just above the preview container in drawing
        // order, so they cover its left and right edges. strip2 is inserted second at the same
        // index, so it ends up before strip1.
        container.addView(strip1, index + 1, new ConstraintLayout.LayoutParams(stripSizePx, 0));

        View strip2 = new View(context);
        strip2.setId(STRIP2_ID);
        strip2.setBackgroundColor(bgColor);
        container.addView(strip2, index + 1, new ConstraintLayout.LayoutParams(stripSizePx, 0));


        // The set is cloned after the strips are added, so their ids are part of it. applyTo
        // writes the new constraints back to the container.
        ConstraintSet cs = new ConstraintSet();
        cs.clone(container);
        cs.connect(strip1.getId(), ConstraintSet.START, R.id.preview_container, ConstraintSet.START, 0);
        cs.connect(strip1.getId(), ConstraintSet.TOP, R.id.preview_container, ConstraintSet.TOP, 0);
        cs.connect(strip1.getId(), ConstraintSet.BOTTOM, R.id.preview_container, ConstraintSet.BOTTOM, 0);

        cs.connect(strip2.getId(), ConstraintSet.END, R.id.preview_container, ConstraintSet.END, 0);
        cs.connect(strip2.getId(), ConstraintSet.TOP, R.id.preview_container, ConstraintSet.TOP, 0);
        cs.connect(strip2.getId(), ConstraintSet.BOTTOM, R.id.preview_container, ConstraintSet.BOTTOM, 0);
        cs.applyTo(container);

        // The color filter is set only when the preview child is a PreviewView; any other view
        // keeps its normal colors.
        if (preview instanceof PreviewView) {
            Paint paint = new Paint();
            // The matrix negates R, G and B, adds an offset to each and keeps alpha. A pixel
            // (R,G,B) becomes (255-R, 255-G, 205-B), clamped to 0..255, so white turns black.
            float[] filter = new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 205,
                    0, 0, 0, 1, 0
            };
            ColorMatrix colorFilter = new ColorMatrix(filter);
            paint.setColorFilter(new ColorMatrixColorFilter(colorFilter));
            // A hardware layer uses this paint when the layer is composited, so the color filter
            // applies to what the preview draws into it.
            preview.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }

    }
    /**
     * Both strips follow the one flag, becoming VISIBLE or GONE. Strips that were never added are
     * skipped.
     */
    public static void showHideFilmStrips(View root, boolean showStrip1) {
        View strip1 = root.findViewById(STRIP1_ID);
        if (strip1 != null) {
            strip1.setVisibility(showStrip1 ? View.VISIBLE : View.GONE);
        }

        View strip2 = root.findViewById(STRIP2_ID);
        if (strip2 != null) {
            strip2.setVisibility(showStrip1 ? View.VISIBLE : View.GONE);
        }
    }
}
