/*
 * Robolectric tests that drive the main camera screen against simulated camera devices, with real
 * bitmap drawing and a fixed 360x640 dp screen. The static helper start clears the shared photo
 * folder, grants permissions and builds the activity. It then blocks until the activity writes
 * PreviewHeight to CameraPrefs, which is the tests' sign that the camera has opened. waitUntil
 * alternates a real-time pause with virtual main-looper time, so camera, save and timer threads
 * can post their results. The tests cover stamp placement and ticking, the pixels and GPS tags of
 * a saved photo, flash and aspect-ratio toggles, camera flipping and the thumbnail's intents.
 */
package elmevan.apps.autostampcamera;

import static android.Manifest.permission.*;
import static app.stamp.util.CameraPrefsUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.otaliastudios.cameraview.PictureResults;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.stamp.util.StampConfig;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

/**
 * Native graphics mode makes bitmaps really draw, compress and decode, which the pixel counts
 * below depend on. The qualifier fixes the screen size so on-screen stamp positions can be
 * asserted as exact numbers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraScreenTest {

    /**
     * The same application context the activity uses, so preferences written here before start are
     * what the screen reads when it opens.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Starts the screen with these permissions and no photos left by earlier tests; waits until
     * the camera has opened.
     */
    static MimeMex_MainActivity start(String... permissions) {
        // Clearing first leaves takePhoto's listFiles()[0] pointing at the one photo this test
        // saves.
        clearPhotos();
        // Permissions are granted before the activity is built, so it sees them from its first
        // lifecycle callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        TestDevice.addBackCamera();
        // setup() takes the activity through create, start and resume.
        MimeMex_MainActivity a = Robolectric.buildActivity(MimeMex_MainActivity.class).setup().get();
        // Tests that reopen the camera remove this key first and wait for it again, reusing the
        // same signal.
        waitUntil(() -> a.getSharedPreferences("CameraPrefs", 0).contains("PreviewHeight"));
        return a;
    }

    /** Deletes the photos that earlier tests left in the shared photo folder. */
    static void clearPhotos() {
        // listFiles gives null when the folder does not exist, which the loop guard treats as
        // nothing to delete.
        File[] old = StampConfig.photoDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    /** Idles the main looper while other threads run, until cond holds. */
    static void waitUntil(BooleanSupplier cond) {
        // At most 100 rounds: each parks the test thread 50 ms of real time for background
        // threads, then runs 100 ms of queued and delayed main-looper work. That gives about 5 s
        // real and 10 s virtual time before the test fails.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            LockSupport.parkNanos(50_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Re-checking after the loop turns a timeout into a test failure rather than a silent
        // return.
        assertTrue(cond.getAsBoolean());
    }

    /** Counts the live threads whose names start with this prefix. */
    static long threads(String prefix) {
        // Callers compare against a count taken earlier, because threads left by other tests share
        // the same process.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith(prefix)).count();
    }

    /** Hands a blue JPEG to the screen as the camera would; returns the saved file. */
    static File takePhoto(MimeMex_MainActivity a, int width, int height) {
        // A solid blue background keeps the red and green stamp pixels counted later apart from
        // the photo itself.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The listener is called directly with JPEG bytes, skipping the shutter, so the save path
        // runs on known data.
        a.cameraListener.onPictureTaken(PictureResults.of(jpeg.toByteArray(), width, height));
        // The progress bar going away marks the end of saving; only then is the file complete.
        waitUntil(() -> a.progressBar.getVisibility() == View.GONE);
        // Relies on start having emptied the folder, so the first file is the new photo.
        return StampConfig.photoDir.listFiles()[0];
    }

    @Test
    public void enabledStampsShowAtTheirPlacesAndTheTimeTicks() {
        // Seconds in the format make the text change within waitUntil's time window.
        setStringPref(ctx, "TimeFormat", "HH:mm:ss");
        setBooleanPref(ctx, "SignatureStampEnabled", true);
        // With orientation 1 the signature is drawn by the vertical stamp view checked below.
        setIntPref(ctx, "SignatureStampOrientation", 1);
        setStringPref(ctx, "SignatureStampText", "Sig");
        setBooleanPref(ctx, "tag_add_logo", true);
        setStringPref(ctx, "tag_logo", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==");
        // Only the camera permission is granted here; the saving tests also grant storage.
        MimeMex_MainActivity a = start(CAMERA);

        TextView time = a.findViewById(R.id.txtDateStamp);
        assertTrue(time.isShown());
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // By default 30 px from the preview's right edge, its bottom 25 px above the preview's.
        assertEquals(a.cameraView.getWidth() - 30 - time.getMeasuredWidth(), (int) time.getX());
        assertEquals(a.cameraView.getBottom() - 25 - time.getMeasuredHeight(), (int) time.getY());
        // The preview, and each stamp in it, lies between the button bars.
        assertEquals(((View) a.flashButton.getParent()).getBottom(), a.cameraView.getTop());
        assertEquals(((View) a.capturedImageView.getParent()).getTop(), a.cameraView.getBottom());
        TextView signature = a.findViewById(R.id.txtVerticalSignatureStamp);
        assertTrue(signature.isShown());
        assertEquals("Sig", signature.getText().toString());
        assertTrue(a.logoView.isShown());
        assertFalse(a.locationStampView.isShown());

        // The text is read once, then the virtual clock advanced until a timer update replaces it.
        String first = time.getText().toString();
        waitUntil(() -> !first.equals(time.getText().toString()));
    }

    @Test
    public void aPhotoIsSavedWithItsStampScaledAndGpsTags() throws Exception {
        // Red and green are far apart in every channel from each other and from the blue photo, so
        // one count cannot pick up the other stamp.
        setIntPref(ctx, "TimeStampColor", Color.RED);
        setIntPref(ctx, "TimeFontSize", 30);
        setIntPref(ctx, "TimeStampXPosition", 20);
        setIntPref(ctx, "TimeStampYPosition", 100);
        setBooleanPref(ctx, "SignatureStampEnabled", true);
        setIntPref(ctx, "SignatureStampOrientation", 1);
        setIntPref(ctx, "SignatureStampColor", Color.GREEN);
        setIntPref(ctx, "SignatureFontSize", 30);
        setIntPref(ctx, "SignatureStampXPosition", 300);
        setIntPref(ctx, "SignatureTimeStampYPosition", 400);
        setDoublePref(ctx, "Latitude", 48.8566);
        setDoublePref(ctx, "Longitude", -2.3522);
        MimeMex_MainActivity a = start(CAMERA, WRITE_EXTERNAL_STORAGE);
        // Kept to show, at the end, that the thumbnail is replaced once the photo is saved.
        Drawable placeholder = a.capturedImageView.getDrawable();

        // 1440 x 2560 is 9:16 like the screen. Against the 360 x 512 preview that is 4x across and
        // 5x down, or 2x and 2.5x once decoded at half size.
        File photo = takePhoto(a, 1440, 2560);
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Decoded at half size: the 360 x 512 preview's (20, 100) is (40, 250), 30 dp text 75 px.
        assertTrue(pixels(saved, 40, 200, 400, 250, Color.RED) > 300);
        // The raw screen point (20, 100), if drawn unscaled, would land in this top strip; no red
        // there shows the scaling was applied.
        assertEquals(0, pixels(saved, 0, 0, 720, 180, Color.RED));
        // The vertical stamp's box on the screen (right edge 300, bottom 400), scaled to the photo,
        // holds its pixels; only the letters' descent reaches past its right edge.
        View sig = a.findViewById(R.id.txtVerticalSignatureStamp);
        // Across, 300 becomes 600 and the view's width w becomes 2w; for example, a 30 px wide
        // view gives left 540.
        int left = 2 * (300 - sig.getMeasuredWidth());
        // Down, 400 becomes 1000 and a height h becomes 5h/2; a 40 px tall view gives top 900.
        int top = 1000 - 5 * sig.getMeasuredHeight() / 2;
        // Right bound 625 leaves 25 px past the scaled edge at 600 for the descent.
        int inside = pixels(saved, left, top, 625, 1000, Color.GREEN);
        assertTrue(inside > 300);
        // The whole-image count equals the box count, so no green lies anywhere outside the box.
        assertEquals(pixels(saved, 0, 0, 720, 1280, Color.GREEN), inside);
        // EXIF keeps latitude and longitude as unsigned values plus a reference letter, so the
        // negative longitude checks that the reference was written too.
        double[] latLong = new ExifInterface(photo.getPath()).getLatLong();
        assertEquals(48.8566, latLong[0], 1e-4);
        assertEquals(-2.3522, latLong[1], 1e-4);
        // The thumbnail is refreshed after saving, on a later looper turn.
        waitUntil(() -> a.capturedImageView.getDrawable() != placeholder);
    }

    /** Counts the pixels within the box that are near this pure colour. */
    private static int pixels(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                count += Math.abs(Color.red(c) - Color.red(color)) < 96 && Math.abs(Color.green(c) - Color.green(color)) < 96
                    && Math.abs(Color.blue(c) - Color.blue(color)) < 96 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Returns the resource ID the view's drawable was loaded from, so icons can be compared with
     * R.drawable constants.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashCyclesAndIsRestoredFullScreenAndFlipSwitch() {
        // The device: a 9:16 picture size for this 9:16 screen, a front camera.
        TestDevice.addBackCamera();
        // Opens the simulated camera only to set its picture sizes, then releases it so the screen
        // can open it.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Listing 1280x720 gives the full-screen toggle a 9:16 size to choose, stored as 720x1280
        // below.
        parameters.set("picture-size-values", "1280x720,800x600");
        camera.setParameters(parameters);
        camera.release();
        // Camera ID 1 faces the front, giving the flip button a second camera.
        TestDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // java.util.Timer names its threads Timer-N, so this counts timers running before the
        // screen opens.
        long timers = threads("Timer-");
        MimeMex_MainActivity a = start(CAMERA);

        // Starting from the saved default, clicks step OFF, ON, AUTO and repeat; the icon and the
        // FlashStatus value follow i % 3, stored as 0, 1 and 2.
        Flash[] modes = {Flash.OFF, Flash.ON, Flash.AUTO, Flash.OFF, Flash.ON};
        int[] icons = {R.drawable.ic_flash_off_white, R.drawable.ic_flash_on_white, R.drawable.ic_flash_auto_white};
        for (int i = 0; i < modes.length; i++) {
            a.flashButton.performClick();
            assertEquals(modes[i], a.cameraView.getFlash());
            assertEquals(icons[i % 3], icon(a.flashButton));
            assertEquals(i % 3, getIntPref(ctx, "FlashStatus", -1));
        }
        // A fresh activity, only created, reads FlashStatus 1 from the last click and restores ON
        // with its icon.
        MimeMex_MainActivity next = Robolectric.buildActivity(MimeMex_MainActivity.class).create().get();
        assertEquals(Flash.ON, next.cameraView.getFlash());
        assertEquals(R.drawable.ic_flash_on_white, icon(next.flashButton));

        // A custom stamp position set here must be reset to -1 by the aspect-ratio change.
        setIntPref(ctx, "TimeStampXPosition", 5);
        // Removed so the wait below sees the camera reopen and write the key again.
        removePref(ctx, "PreviewHeight");
        a.fullScreenButton.performClick();
        assertEquals(AspectRatio.of(9, 16), getObjectPref(ctx, "selected_asect_ratio", AspectRatio.class));
        assertEquals(new Size(720, 1280), getObjectPref(ctx, "selected_resolutions", Size.class));
        assertEquals(-1, getIntPref(ctx, "TimeStampXPosition", -1));
        assertEquals(R.drawable.ic_aspect_ratio_white1, icon(a.fullScreenButton));
        waitUntil(() -> getIntPref(ctx, "PreviewHeight", 0) > 0);
        removePref(ctx, "PreviewHeight");
        // The second click goes back to 3:4 and its icon.
        a.fullScreenButton.performClick();
        assertEquals(AspectRatio.of(3, 4), getObjectPref(ctx, "selected_asect_ratio", AspectRatio.class));
        assertEquals(R.drawable.ic_aspect_ratio_white, icon(a.fullScreenButton));
        waitUntil(() -> getIntPref(ctx, "PreviewHeight", 0) > 0);

        removePref(ctx, "PreviewHeight");
        // Flipping reopens the camera with the front camera added above.
        a.findViewById(R.id.imgFlipCamera).performClick();
        waitUntil(() -> getIntPref(ctx, "PreviewHeight", 0) > 0);
        assertEquals(Facing.FRONT, a.cameraView.getFacing());
        // Four camera opens leave one time stamp timer running.
        waitUntil(() -> threads("Timer-") == timers + 1);
    }

    @Test
    public void thumbnailOpensThePhotosOrSaysNoAppFound() {
        // Both permissions are granted, so the thumbnail click can start the viewer.
        MimeMex_MainActivity a = start(CAMERA, WRITE_EXTERNAL_STORAGE);
        a.capturedImageView.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // Removing the gallery activity leaves the view intent without a handler, so the second
        // click shows the toast and starts nothing.
        shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(ctx, MimeMex_ImageGalleryActivity.class));
        a.capturedImageView.performClick();
        assertEquals("No Application found to select image.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
