package elmevan.apps.autostampcamera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraScreenTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void enabledStampsShowAtTheirPlacesAndTheTimeTicks() {
        CameraPrefsUtils.putString(ctx, "TimeFormat", "HH:mm:ss");
        CameraPrefsUtils.putBoolean(ctx, "SignatureStampEnabled", true);
        CameraPrefsUtils.putInt(ctx, "SignatureStampOrientation", 1);
        CameraPrefsUtils.putString(ctx, "SignatureStampText", "Sig");
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        CameraPrefsUtils.putBoolean(ctx, "tag_add_logo", true);
        CameraPrefsUtils.putString(ctx, "tag_logo", Base64.encodeToString(png.toByteArray(), 0));
        MimeMex_MainActivity a = CameraScreens.start(CAMERA);

        TextView time = a.findViewById(R.id.txtDateStamp);
        assertSame(time, a.dateStampView);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // By default 30 px from the preview's right edge, its bottom 25 px above the preview's.
        assertEquals(a.cameraView.getWidth() - 30 - time.getMeasuredWidth(), (int) time.getX());
        assertEquals(a.cameraView.getHeight() - 25 - time.getMeasuredHeight(), (int) time.getY());
        TextView signature = a.findViewById(R.id.txtVerticalSignatureStamp);
        assertEquals(View.VISIBLE, signature.getVisibility());
        assertEquals("Sig", signature.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.txtSignatureStamp).getVisibility());
        assertEquals(View.VISIBLE, a.logoView.getVisibility());
        assertEquals(20, a.logoView.getDrawable().getIntrinsicWidth());
        assertEquals(30, (int) a.logoView.getX());
        assertEquals(View.GONE, a.locationStampView.getVisibility());

        String first = time.getText().toString();
        CameraScreens.waitUntil(() -> !first.equals(time.getText().toString()));
    }

    @Test
    public void aPhotoIsSavedWithItsStampScaledAndGpsTags() throws Exception {
        CameraPrefsUtils.putInt(ctx, "TimeStampColor", Color.RED);
        CameraPrefsUtils.putInt(ctx, "TimeFontSize", 30);
        CameraPrefsUtils.putInt(ctx, "TimeStampXPosition", 20);
        CameraPrefsUtils.putInt(ctx, "TimeStampYPosition", 100);
        CameraPrefsUtils.putDouble(ctx, "Latitude", 48.8566);
        CameraPrefsUtils.putDouble(ctx, "Longitude", -2.3522);
        MimeMex_MainActivity a = CameraScreens.start(CAMERA, WRITE_EXTERNAL_STORAGE);
        Drawable placeholder = a.capturedImageView.getDrawable();

        File photo = CameraScreens.takePhoto(a, 1440, 2560);
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(720, saved.getWidth());
        // The 360 x 640 preview's (20, 100) is (40, 200) on the photo, text 30 dp scaled to 60 px.
        assertTrue(redPixels(saved, 40, 150, 400, 200) > 300);
        assertEquals(0, redPixels(saved, 0, 0, 720, 140) + redPixels(saved, 0, 230, 720, 1280));
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals(48.8566, exif.getLatLong()[0], 1e-4);
        assertEquals(-2.3522, exif.getLatLong()[1], 1e-4);
        CameraScreens.waitUntil(() -> a.capturedImageView.getDrawable() != placeholder);

        View flashOverlay = a.findViewById(R.id.viewCapture);
        a.findViewById(R.id.imgCapture).performClick();
        assertEquals(View.VISIBLE, flashOverlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, flashOverlay.getVisibility());
        KeyEvent volumeDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(a.dispatchKeyEvent(volumeDown));
        CameraPrefsUtils.putBoolean(ctx, "capture_with_volume_down", false);
        assertFalse(a.dispatchKeyEvent(volumeDown));
    }

    private static int redPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                count += Color.red(c) > 160 && Color.green(c) < 100 && Color.blue(c) < 100 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void flashCyclesAndIsRestoredFullScreenAndFlipSwitch() {
        // The device: a 9:16 picture size for this 9:16 screen, and a front camera.
        TestDevice.addBackCamera();
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", "1280x720,800x600");
        camera.setParameters(parameters);
        camera.release();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        MimeMex_MainActivity a = CameraScreens.start(CAMERA);

        Flash[] modes = {Flash.OFF, Flash.ON, Flash.AUTO, Flash.OFF, Flash.ON};
        int[] icons = {R.drawable.ic_flash_off_white, R.drawable.ic_flash_on_white, R.drawable.ic_flash_auto_white};
        for (int i = 0; i < modes.length; i++) {
            a.flashButton.performClick();
            assertEquals(modes[i], a.cameraView.getFlash());
            assertEquals(icons[i % 3], shadowOf(a.flashButton.getDrawable()).getCreatedFromResId());
            assertEquals(i % 3, CameraPrefsUtils.getInt(ctx, "FlashStatus", -1));
        }
        MimeMex_MainActivity next = Robolectric.buildActivity(MimeMex_MainActivity.class).create().get();
        assertEquals(Flash.ON, next.cameraView.getFlash());
        assertEquals(R.drawable.ic_flash_on_white, shadowOf(next.flashButton.getDrawable()).getCreatedFromResId());

        ImageView fullScreen = a.fullScreenButton;
        CameraPrefsUtils.putInt(ctx, "TimeStampXPosition", 5);
        fullScreen.performClick();
        assertEquals(AspectRatio.of(9, 16), CameraPrefsUtils.getObject(ctx, "selected_asect_ratio", AspectRatio.class));
        assertEquals(new Size(720, 1280), CameraPrefsUtils.getObject(ctx, "selected_resolutions", Size.class));
        assertEquals(-1, CameraPrefsUtils.getInt(ctx, "TimeStampXPosition", -1));
        assertEquals(R.drawable.ic_aspect_ratio_white1, shadowOf(fullScreen.getDrawable()).getCreatedFromResId());
        fullScreen.performClick();
        assertEquals(AspectRatio.of(3, 4), CameraPrefsUtils.getObject(ctx, "selected_asect_ratio", AspectRatio.class));
        assertEquals(new Size(600, 800), CameraPrefsUtils.getObject(ctx, "selected_resolutions", Size.class));
        assertEquals(R.drawable.ic_aspect_ratio_white, shadowOf(fullScreen.getDrawable()).getCreatedFromResId());

        CameraPrefsUtils.remove(ctx, "PreviewHeight");
        a.findViewById(R.id.imgFlipCamera).performClick();
        assertEquals(Facing.FRONT, a.cameraView.getFacing());
        CameraScreens.waitUntil(() -> CameraPrefsUtils.getInt(ctx, "PreviewHeight", 0) > 0);
        assertEquals(Facing.FRONT, a.cameraView.getFacing());
        a.findViewById(R.id.imgFlipCamera).performClick();
        assertEquals(Facing.BACK, a.cameraView.getFacing());
    }

    @Test
    public void thumbnailOpensThePhotosOrSaysNoAppFound() {
        MimeMex_MainActivity a = CameraScreens.start(CAMERA, WRITE_EXTERNAL_STORAGE);
        a.capturedImageView.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(ctx, MimeMex_ImageGalleryActivity.class));
        a.capturedImageView.performClick();
        assertEquals("No Application found to select image.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
