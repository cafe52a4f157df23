package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.otaliastudios.cameraview.PictureResults;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.stamp.util.StampConfig;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

/**
 * Starts the camera screen on the test device and hands it a photo as the camera would.
 */
final class CameraScreens {

    private CameraScreens() {
    }

    /**
     * Starts the screen with these permissions granted and waits until the camera has opened and
     * the screen has placed its stamps.
     */
    static MimeMex_MainActivity start(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        TestDevice.addBackCamera();
        MimeMex_MainActivity activity = Robolectric.buildActivity(MimeMex_MainActivity.class).setup().get();
        waitUntil(() -> activity.getSharedPreferences("CameraPrefs", 0).contains("PreviewHeight"));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Idles the main looper, letting the camera and background threads run, until cond holds. */
    static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Hands a blue width x height JPEG to the screen and returns the file that it saves. */
    static File takePhoto(MimeMex_MainActivity activity, int width, int height) {
        File[] old = StampConfig.photoDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        activity.cameraListener.onPictureTaken(PictureResults.of(jpeg.toByteArray(), width, height));
        waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
        return StampConfig.photoDir.listFiles()[0];
    }
}
