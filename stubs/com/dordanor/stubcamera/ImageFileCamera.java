// Stand-in for the camera device behind CameraX's ImageCapture.takePicture (CameraX can't reach a camera under
// Robolectric: there is no camera HAL). When no camera device is present, a capture hands the app a JPEG image
// read from a file: the path in the system property "dordanor.camera.image", else the app asset
// "camera/sample_shot.jpg". With a camera device it passes the call on to the real ImageCapture.
package com.dordanor.stubcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Build;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * A camera that "shoots" an image file.
 */
public final class ImageFileCamera {
    /** System property naming the image file a capture returns. */
    public static final String IMAGE_PROPERTY = "dordanor.camera.image";
    /** Asset returned when the property is not set. */
    public static final String DEFAULT_ASSET = "camera/sample_shot.jpg";

    private ImageFileCamera() {}

    /**
     * Whether captures come from the image file: when running without a camera device (under
     * Robolectric) or when the property names a file.
     */
    public static boolean isActive() {
        return "robolectric".equals(Build.FINGERPRINT) || System.getProperty(IMAGE_PROPERTY) != null;
    }

    /**
     * Takes a picture like {@link ImageCapture#takePicture(Executor, ImageCapture.OnImageCapturedCallback)}:
     * the callback gets a JPEG {@link ImageProxy} (or an error) on {@code executor}.
     */
    public static void takePicture(Context context, ImageCapture imageCapture, Executor executor,
                                   final ImageCapture.OnImageCapturedCallback callback) {
        if (!isActive()) {
            imageCapture.takePicture(executor, callback);
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ImageProxy image = new JpegImageProxy(toJpeg(readImage(appContext)));
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCaptureSuccess(image);
                        }
                    });
                } catch (final IOException e) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new ImageCaptureException(ImageCapture.ERROR_FILE_IO,
                                    "Unable to read the camera image: " + e.getMessage(), e));
                        }
                    });
                }
            }
        }, "ImageFileCamera").start();
    }

    private static byte[] readImage(Context context) throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        try (InputStream in = path != null ? new FileInputStream(new File(path)) : context.getAssets().open(DEFAULT_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** JPEG files are kept as they are; other images (PNG, ...) are re-encoded as JPEG. */
    private static byte[] toJpeg(byte[] bytes) throws IOException {
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) return bytes;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("Not an image");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Width and height from the JPEG's start-of-frame segment, or {0, 0} if there is none. */
    private static int[] jpegSize(byte[] jpeg) {
        int i = 2;
        while (i + 9 < jpeg.length) {
            if ((jpeg[i] & 0xff) != 0xff) {
                i++;
                continue;
            }
            int marker = jpeg[i + 1] & 0xff;
            if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7) || marker == 0xff) {
                i += marker == 0xff ? 1 : 2;
                continue;
            }
            int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            boolean startOfFrame = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
            if (startOfFrame) {
                int height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
                int width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                return new int[]{width, height};
            }
            i += 2 + length;
        }
        return new int[]{0, 0};
    }

    /** A captured JPEG frame: one plane holding the file's bytes, as CameraX hands out for JPEG capture. */
    private static final class JpegImageProxy implements ImageProxy {
        private final ByteBuffer mBuffer;
        private final int mWidth;
        private final int mHeight;
        private final long mTimestamp = System.nanoTime();
        private Rect mCropRect;

        JpegImageProxy(byte[] jpeg) {
            mBuffer = ByteBuffer.wrap(jpeg);
            int[] size = jpegSize(jpeg);
            mWidth = size[0];
            mHeight = size[1];
            mCropRect = new Rect(0, 0, mWidth, mHeight);
        }

        /**
         * This does nothing here. A CameraX ImageProxy's close() closes the Image it wraps and
         * hands it back to the camera.
         */
        @Override
        public void close() {
        }

        @Override
        public Rect getCropRect() {
            return mCropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            mCropRect = rect != null ? rect : new Rect(0, 0, mWidth, mHeight);
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return mBuffer;
                }
            }};
        }

        @Override
        public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override
                public TagBundle getTagBundle() {
                    return TagBundle.emptyBundle();
                }

                @Override
                public long getTimestamp() {
                    return mTimestamp;
                }

                // This always gives 0, so the frame is taken as already upright. CameraX reports
                // the rotation needed to turn the captured image to its correct orientation.
                @Override
                public int getRotationDegrees() {
                    return 0;
                }

                @Override
                public void populateExifData(ExifData.Builder exifBuilder) {
                    exifBuilder.setOrientationDegrees(0);
                }
            };
        }

        /** There is no {@link Image} behind a file frame. */
        @Override
        public Image getImage() {
            return null;
        }
    }
}
