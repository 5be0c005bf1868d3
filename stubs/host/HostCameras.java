package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Host stand-in for a phone's cameras, which Robolectric lacks (its CameraManager lists none): a
 * rear camera "0" with a flash unit and a front camera "1", added through Robolectric's
 * CameraManager shadow with the characteristics CameraX reads to choose and configure a camera
 * (lens facing, hardware level, capabilities, sensor orientation, active array, the output sizes
 * for JPEG, YUV and PRIVATE streams, target frame rates, flash). The torch then switches on the
 * rear camera. The tests and the start command install it with {@link #install(Context)}.
 */
public final class HostCameras {
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private HostCameras() {
    }

    /** Adds the rear and the front camera to the context's CameraManager. */
    public static void install(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 90, new Size(4032, 3024), true));
        shadowOf(manager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 270, new Size(3264, 2448), false));
    }

    private static CameraCharacteristics camera(int facing, int orientation, Size sensor, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, sensor.getWidth(), sensor.getHeight()));
        // The builder takes the HAL's formats: JPEG streams are BLOB ones.
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, sensor);
        // CameraX caps a preview at the display's size: the host's default screen is 320x470.
        for (Size size : new Size[] {new Size(1920, 1440), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
            streams.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size)
                    .addOutputSize(ImageFormat.YUV_420_888, size)
                    .addOutputSize(ImageFormat.PRIVATE, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(15, 30), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return characteristics;
    }
}
