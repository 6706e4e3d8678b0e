// Stand-in for androidx.camera.extensions.HdrImageCaptureExtender (CameraX 1.0 extensions; gone from the served
// camera-extensions 1.6.1). Only what CameraNew/CameraXActivity calls: create(ImageCapture.Builder) and
// isExtensionAvailable(CameraSelector). HDR capture needs the device maker's extensions library, which this
// stand-in has no access to, so it reports HDR as not available and leaves the builder unchanged.
package androidx.camera.extensions;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;

/**
 * HDR extension for an {@link ImageCapture} use case.
 */
public class HdrImageCaptureExtender {

    private HdrImageCaptureExtender() {}

    public static HdrImageCaptureExtender create(ImageCapture.Builder builder) {
        return new HdrImageCaptureExtender();
    }

    /** Whether the HDR extension can be used with the camera {@code cameraSelector} picks: never here. */
    public boolean isExtensionAvailable(CameraSelector cameraSelector) {
        // Always false, unlike CameraX, which asks the device's extensions.
        return false;
    }
}
