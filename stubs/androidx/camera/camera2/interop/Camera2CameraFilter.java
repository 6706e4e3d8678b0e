// Stand-in for androidx.camera.camera2.interop.Camera2CameraFilter (CameraX 1.0 Camera2 interop; removed from the
// served camera-camera2 1.6.1). Only what CameraNew/CameraUtils calls: createCameraFilter(Camera2Filter).
// It adapts the Camera2 filter to the served CameraX's CameraFilter, as the CameraX 1.0 class did.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link CameraFilter} that chooses cameras by their Camera2 information.
 */
public final class Camera2CameraFilter {

    /** Returns the cameras to keep, a subset of the given ones. */
    public interface Camera2Filter {
        List<Camera2CameraInfo> filter(List<Camera2CameraInfo> cameraInfos);
    }

    private Camera2CameraFilter() {}

    public static CameraFilter createCameraFilter(final Camera2Filter filter) {
        return new CameraFilter() {
            @Override
            public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
                Map<Camera2CameraInfo, CameraInfo> byCamera2Info = new IdentityHashMap<>();
                List<Camera2CameraInfo> camera2Infos = new ArrayList<>();
                for (CameraInfo info : cameraInfos) {
                    Camera2CameraInfo camera2Info = Camera2CameraInfo.from(info);
                    byCamera2Info.put(camera2Info, info);
                    camera2Infos.add(camera2Info);
                }
                List<CameraInfo> result = new ArrayList<>();
                for (Camera2CameraInfo kept : filter.filter(camera2Infos)) {
                    CameraInfo info = byCamera2Info.get(kept);
                    if (info == null) {
                        throw new IllegalArgumentException("The returned cameras must be a subset of the given ones");
                    }
                    result.add(info);
                }
                return result;
            }
        };
    }
}
