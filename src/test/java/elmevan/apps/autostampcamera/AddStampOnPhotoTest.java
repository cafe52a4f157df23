/*
 * Tests the screen that puts date, signature and location stamps on a saved photo. Before each
 * test, the stamp settings are written to "CameraPrefs". photo writes a 400 by 300 blue JPEG, open
 * starts the activity on it with a Note carrying its path and TAKEN, and waitFor drives the main
 * looper until loading ends. The tests check the stamps' text and placement, selection by touch
 * and dragging, rotation from the menu, and the saved copy's pixels through saved and
 * assertStampedInItsBox.
 */
package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import app.model.Note;
import app.stamp.util.StampConfig;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddStampOnPhotoActivity;

/**
 * NATIVE graphics mode gives real bitmap encoding, decoding and drawing, which the pixel checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddStampOnPhotoTest {

    /**
     * Passed as the note's timestamp. The date stamp must show this instant in the stored time
     * pattern.
     */
    private static final long TAKEN = 1700000000000L;

    @Before
    public void stamps() {
        // commit is used rather than apply, so the values are stored before the activity reads
        // them. Current location is off, so the location stamp shows the custom text "Paris".
        RuntimeEnvironment.getApplication().getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("TimeStampEnabled", true).putString("TimeFormat", "yyyy-MM-dd HH:mm")
            .putInt("TimeStampColor", Color.RED).putInt("TimeFontSize", 24)
            .putBoolean("SignatureStampEnabled", true).putString("SignatureStampText", "Sig")
            .putBoolean("LocationStampEnabled", true).putBoolean("CurrentLocationSelected", false)
            .putString("CustomLocation", "Paris").commit();
    }

    /** The only photo in the folder, so that a copy saved within the same second is new. */
    private static File photo(String name) throws Exception {
        CameraScreenTest.clearPhotos();
        StampConfig.photoDir.mkdirs();
        File file = new File(StampConfig.photoDir, name);
        // Pure blue, so a stamp's red or green pixels stand out, and 4:3, the ratio the shown
        // bounds must keep.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static MimeMex_AddStampOnPhotoActivity open(File file) throws Exception {
        Note note = new Note();
        // The note's text holds the file path and its timestamp holds the taken time. The activity
        // receives the note as the "image_data" extra.
        note.text = file.getPath();
        note.timestamp = TAKEN;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MimeMex_AddStampOnPhotoActivity.class)
            .putExtra("image_data", note);
        MimeMex_AddStampOnPhotoActivity activity = Robolectric.buildActivity(MimeMex_AddStampOnPhotoActivity.class, intent).setup().get();
        // Stops once the photo is placed, shown by non-empty bounds, or once the activity has
        // given up and is finishing.
        waitFor(() -> activity.isFinishing() || !activity.imageBounds.isEmpty());
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Real sleeps let other threads work, and each idle runs what they posted to the main
        // looper. After at most 100 rounds, about ten seconds, it returns quietly, and the
        // caller's assertions then fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Also runs posts delayed by up to 100 ms after the condition held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertInside(MimeMex_AddStampOnPhotoActivity activity, View stamp) {
        assertEquals(View.VISIBLE, stamp.getVisibility());
        // Stamp coordinates include the status bar offset but image bounds do not, so only the
        // vertical edges are shifted. One pixel of slack covers rounding.
        float top = activity.imageBounds.top + activity.statusBarOffset;
        float bottom = activity.imageBounds.bottom + activity.statusBarOffset;
        assertTrue(stamp.getX() >= activity.imageBounds.left - 1 && stamp.getX() + stamp.getMeasuredWidth() <= activity.imageBounds.right + 1);
        assertTrue(stamp.getY() >= top - 1 && stamp.getY() + stamp.getMeasuredHeight() <= bottom + 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own frame, since the event goes straight to the view. The
        // 100 ms of looper time runs whatever the event posts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void loadShowsThePhotoWithTheStampsInsideIt() throws Exception {
        MimeMex_AddStampOnPhotoActivity activity = open(photo("load.jpg"));
        Bitmap shown = ((BitmapDrawable) activity.addStampImage.getDrawable()).getBitmap();
        // The view holds the full 400 px bitmap, not a scaled copy.
        assertEquals(400, shown.getWidth());
        // The shown bounds keep the photo's 4:3 ratio to within 0.02.
        assertEquals(4 / 3.0F, activity.imageBounds.width() / activity.imageBounds.height(), 0.02F);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(TAKEN)), activity.dateStamp.getText().toString());
        assertEquals("Sig", activity.signatureStamp.getText().toString());
        assertEquals("Paris", activity.locationStamp.getText().toString());
        for (View stamp : Arrays.asList(activity.dateStamp, activity.signatureStamp, activity.locationStamp)) {
            assertInside(activity, stamp);
        }
    }

    @Test
    public void unreadablePhotoShowsTheToastAndCloses() throws Exception {
        File file = new File(StampConfig.photoDir, "broken.jpg");
        StampConfig.photoDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // No decoder accepts these bytes, so open returns because the activity is finishing
            // rather than because bounds were set.
            out.write("not a jpeg".getBytes());
        }
        MimeMex_AddStampOnPhotoActivity activity = open(file);
        assertTrue(activity.isFinishing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragKeepsTheStampInsideAndTouchSelectsIt() throws Exception {
        MimeMex_AddStampOnPhotoActivity activity = open(photo("drag.jpg"));
        TextView date = activity.dateStamp;
        // A touch selects the signature stamp, and only the selected stamp gets a background.
        touch(activity.signatureStamp, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(R.id.txtSignatureStamp, activity.selectedStampId);
        assertNotNull(activity.signatureStamp.getBackground());
        assertNull(date.getBackground());

        // Drags 5000 px right and down, then 5000 px left and up, far past the photo each way.
        // Both times the stamp must stop at the photo's edge.
        for (float far : new float[]{5000, -5000}) {
            touch(date, MotionEvent.ACTION_DOWN, 100, 100);
            touch(date, MotionEvent.ACTION_MOVE, 100 + far, 100 + far);
            touch(date, MotionEvent.ACTION_UP, 100 + far, 100 + far);
            assertInside(activity, date);
            // The stored x is measured from the image's left edge. The stored y is the stamp's
            // bottom without the status bar offset.
            assertEquals((int) (date.getX() - activity.imageBounds.left), activity.dateStampX, 1);
            assertEquals((int) (date.getY() - activity.statusBarOffset) + date.getMeasuredHeight(), activity.dateStampY, 1);
        }
        assertEquals(R.id.txtDateStamp, activity.selectedStampId);
        // The last drag went left, so the stamp ends against the image's left edge.
        assertEquals(activity.imageBounds.left, date.getX(), 1);
    }

    @Test
    public void rotateTurnsOnlyTheSelectedStamp() throws Exception {
        MimeMex_AddStampOnPhotoActivity activity = open(photo("rotate.jpg"));
        // No stamp has been touched, and the test expects the date stamp to turn, so it is the one
        // selected on opening. A value of 1 marks vertical.
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.dateVertical);
        assertEquals(View.GONE, activity.findViewById(R.id.txtDateStamp).getVisibility());
        // turned: as wide as the text is high, and whole inside the photo
        View vertical = activity.findViewById(R.id.txtVerticalDateStamp);
        // A vertical stamp is far taller than it is wide.
        assertTrue(vertical.getMeasuredHeight() > 2 * vertical.getMeasuredWidth());
        assertInside(activity, vertical);
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        assertEquals(0, activity.dateVertical);

        // Once the location stamp is selected, rotation changes its flag alone and leaves the
        // others at 0.
        touch(activity.locationStamp, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        assertEquals(1, activity.locationVertical);
        assertEquals(0, activity.dateVertical);
        assertEquals(0, activity.signatureVertical);
    }

    @Test
    public void saveWritesAStampedCopyAndCloses() throws Exception {
        File source = photo("source.jpg");
        MimeMex_AddStampOnPhotoActivity activity = open(source);
        // The date stamp is turned before saving, so the copy carries it vertical.
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        shadowOf(Looper.getMainLooper()).idle();
        // Names are listed after setup, so saved can tell the new file from the source.
        List<String> before = Arrays.asList(StampConfig.photoDir.list());

        // The vertical date stamp's box on the screen, scaled to the photo, holds all of its red.
        assertStampedInItsBox(activity, saved(activity, before), activity.dateStamp, Color.RED);
    }

    private static Bitmap saved(MimeMex_AddStampOnPhotoActivity activity, List<String> before) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        File saved = null;
        // The new file is the one whose name was not listed before the save.
        for (File file : StampConfig.photoDir.listFiles()) {
            if (!before.contains(file.getName())) {
                saved = file;
            }
        }
        assertNotNull(saved);
        assertTrue(saved.getName().endsWith(".jpg"));
        // The saved path was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // The copy is saved at the photo's full 400 px width.
        assertEquals(400, bitmap.getWidth());
        return bitmap;
    }

    /** The stamp's box on the screen, scaled to the photo, holds all pixels of its pure color. */
    private static void assertStampedInItsBox(MimeMex_AddStampOnPhotoActivity activity, Bitmap bitmap, TextView stamp, int color) {
        // Screen-to-photo scale. For example, with bounds 200 px wide the scale is 2, and a stamp
        // 30 px right of the bounds' left edge starts at x 60 in the photo.
        float scale = 400 / activity.imageBounds.width();
        int left = (int) ((stamp.getX() - activity.imageBounds.left) * scale);
        int top = (int) ((stamp.getY() - activity.statusBarOffset - activity.imageBounds.top) * scale);
        int inside = 0;
        int outside = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel within 60 of the color in every channel counts as stamp color. The
                // all-blue photo never matches red or green.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60) {
                    // A pixel is inside when it lies in the scaled box, with 1 px of slack on each
                    // side.
                    boolean in = x >= left - 1 && x <= left + stamp.getMeasuredWidth() * scale + 1
                        && y >= top - 1 && y <= top + stamp.getMeasuredHeight() * scale + 1;
                    inside += in ? 1 : 0;
                    outside += in ? 0 : 1;
                }
            }
        }
        // Enough of the color must be drawn, none of it outside the box, and the corner at (5, 5)
        // must still show the blue photo.
        assertTrue("stamp pixels " + inside, inside > 20);
        assertEquals(0, outside);
        assertTrue(Color.blue(bitmap.getPixel(5, 5)) > 200);
    }

    @Test
    public void aLateLongerAddressIsPlacedAgainAndSavedWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Current location is selected, with a stored "Oslo" shown until a position arrives; the
        // location stamp is green.
        app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit().putBoolean("CurrentLocationSelected", true)
            .putString("CurrentLocation", "Oslo").putInt("LocationStampColor", Color.GREEN).commit();
        // Location permissions and an enabled GPS provider let the activity receive the simulated
        // location below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MimeMex_AddStampOnPhotoActivity activity = open(photo("late.jpg"));
        // Before any location arrives, the stored address is shown.
        assertEquals("Oslo", activity.locationStamp.getText().toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(63.4305);
        fix.setLongitude(10.3951);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // no geocoder match here: the address falls back to degrees, minutes and seconds
        waitFor(() -> activity.locationStamp.getText().length() > 10);
        // The longer text is placed again and must still fit inside the photo. The saved copy must
        // then hold all of its green inside the stamp's box.
        assertInside(activity, activity.locationStamp);
        assertStampedInItsBox(activity, saved(activity, Arrays.asList(StampConfig.photoDir.list())), activity.locationStamp, Color.GREEN);
    }
}
