/*
 * Registers a camera under the given id with Robolectric's camera shadows, then adds one recording
 * profile per quality level 0 to 8 under that same id. The shadows are filled through static
 * methods, so tests call this before the code under test queries or opens the camera.
 */
package elmevan.apps.autostampcamera;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's part under Robolectric: a camera in the camera shadows, with a recording profile
 * for each quality, so that CameraView opens it and reports its options.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static void addBackCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        for (int quality = 0; quality <= 8; quality++) {
            // Every quality level gets the same 1280x720, 30 fps profile, so the options differ
            // only in their quality number.
            ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                id, quality, 2, 2, 3000000, 30, 1280, 720, 3, 96000, 44100, 1));
        }
    }
}
