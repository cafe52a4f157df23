/*
 * Checks the screen where stamps and the logo are dragged and rotated over a live camera preview.
 * setUp adds a back camera, grants the camera and location permissions and opens CameraPrefs.
 * start then launches the screen with an optional AdjustStampType and waits until previewWidth is
 * set, which signals that the camera opened. Tests seed preferences before start and move views
 * with synthetic touch events dispatched straight to them. They then check each view's x and y
 * against the preview, which begins at cameraView's y, and against the positions written back to
 * the preferences.
 */
package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampPositionActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampPositionTest {

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MimeMex_StampPositionActivity> controller;

    @Before
    public void setUp() {
        TestDevice.addBackCamera();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = app.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE);
    }

    /**
     * A negative type leaves the extra out altogether. The wait runs for at most 150 rounds of 100
     * ms looper time, then idles another 300 ms before returning.
     */
    private MimeMex_StampPositionActivity start(int adjustStampType) throws InterruptedException {
        Intent intent = new Intent(app, MimeMex_StampPositionActivity.class);
        if (adjustStampType >= 0) {
            intent.putExtra("AdjustStampType", adjustStampType);
        }
        // controller is kept so a test can pause, stop and destroy this screen before starting
        // another.
        controller = Robolectric.buildActivity(MimeMex_StampPositionActivity.class, intent).setup();
        MimeMex_StampPositionActivity activity = controller.get();
        for (int i = 0; i < 150 && activity.previewWidth == 0; i++) {
            idle(100);
        }
        assertTrue("camera opened", activity.previewWidth > 0);
        idle(300);
        return activity;
    }

    /**
     * Advances the paused main looper's clock by the given time, then sleeps 20 ms of real time to
     * let other threads post their work.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }

    /**
     * Down time and event time are both now. x and y are in the view's own coordinates, because
     * the event goes to the view rather than the window.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the view by (dx, dy) from a grab point inside it. */
    private static void drag(View view, float dx, float dy) throws InterruptedException {
        // Only the difference between down and move is checked. With dx -50, the view's x drops by
        // 50 from wherever it was.
        touch(view, MotionEvent.ACTION_DOWN, 300, 300);
        touch(view, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy);
        touch(view, MotionEvent.ACTION_UP, 300 + dx, 300 + dy);
        idle(50);
    }

    /**
     * Two drawables loaded from the same resource share a ConstantState, so a match means the
     * background is dotted_bg, the outline of the selected stamp.
     */
    private static boolean dotted(View view) {
        return view.getBackground() != null && view.getBackground().getConstantState()
            == view.getContext().getDrawable(R.drawable.dotted_bg).getConstantState();
    }

    @Test
    public void draggedStampAndLogoFollowStayInsideAndAreStored() throws Exception {
        // A 40 by 30 PNG is stored as Base64 in tag_logo with tag_add_logo on, so the logo view is
        // shown alongside the date stamp.
        Bitmap logo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        prefs.edit().putBoolean("TimeStampEnabled", true).putBoolean("tag_add_logo", true)
            .putString("tag_logo", Base64.encodeToString(png.toByteArray(), 0)).commit();
        MimeMex_StampPositionActivity activity = start(0);
        int top = (int) activity.cameraView.getY();

        TextView date = activity.findViewById(R.id.txtDateStamp);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTrue(dotted(date));
        // timeWidth and timeHeight are the date stamp's size as measured by the activity. For a
        // 1080 wide preview and a 200 wide stamp, the default x is 1080 - 30 - 200 = 850.
        int w = activity.timeWidth;
        int h = activity.timeHeight;
        // default place: 30 px from the right, bottom 25 px above the preview's bottom
        assertEquals(activity.previewWidth - 30 - w, (int) date.getX());
        assertEquals(top + activity.previewHeight - 25 - h, (int) date.getY());

        float x0 = date.getX();
        float y0 = date.getY();
        drag(date, -50, -40);
        assertEquals(x0 - 50, date.getX(), 0.5f);
        assertEquals(y0 - 40, date.getY(), 0.5f);
        // X is stored as the view's x, but Y is stored as its bottom edge below the preview's top.
        // With top 100, y 500 and h 40, the stored value is 440.
        assertEquals((int) date.getX(), prefs.getInt("TimeStampXPosition", -1));
        assertEquals((int) date.getY() - top + h, prefs.getInt("TimeStampYPosition", -1));

        // A huge drag is clamped to the preview's top-left corner, so x is 0, y is top and the
        // stored bottom edge is just h.
        drag(date, -5000, -5000);
        assertEquals(0, (int) date.getX());
        assertEquals(top, (int) date.getY());
        assertEquals(h, prefs.getInt("TimeStampYPosition", -1));
        // a text dropped from another app is refused
        assertFalse(activity.onDrag(activity.rootLayout, DragEvent.obtain(DragEvent.ACTION_DROP, 5, 5, 0, 0, 0,
            null, null, ClipData.newPlainText("text", "dropped"), null, null, false)));

        View logoView = activity.findViewById(R.id.ivLogo);
        assertEquals(View.VISIBLE, logoView.getVisibility());
        // The logo's default place is 30 px from the left and 25 px above the preview's bottom,
        // mirroring the date stamp on the right.
        int lw = logoView.getMeasuredWidth();
        int lh = logoView.getMeasuredHeight();
        assertTrue(lh > 0);
        assertEquals(30, (int) logoView.getX());
        assertEquals(top + activity.previewHeight - lh - 25, (int) logoView.getY());

        // Dragged past the bottom-right corner, the logo stops with its right and bottom edges on
        // the preview's edges.
        drag(logoView, 5000, 5000);
        assertEquals(activity.previewWidth - lw, (int) logoView.getX());
        assertEquals(top + activity.previewHeight - lh, (int) logoView.getY());
        assertEquals(activity.previewWidth - lw, prefs.getInt("LogoXPosition", -1));
        // the logo stores its top edge, measured from the preview's top
        assertEquals(activity.previewHeight - lh, prefs.getInt("LogoYPosition", -1));

        // the camera screen's preview is as large: a stamp in the bottom-right corner here is there too
        drag(date, 5000, 5000);
        // The position screen is destroyed before the camera screen starts. The camera screen must
        // then place the date stamp with its right and bottom edges on its own preview's edges.
        controller.pause().stop().destroy();
        MimeMex_MainActivity camera = CameraScreenTest.start(Manifest.permission.CAMERA);
        TextView shown = camera.findViewById(R.id.txtDateStamp);
        assertEquals(camera.cameraView.getWidth(), (int) shown.getX() + shown.getMeasuredWidth());
        assertEquals((int) camera.cameraView.getY() + camera.cameraView.getHeight(), (int) shown.getY() + h);
    }

    @Test
    public void rotateTurnsOnlyTheSelectedStamp() throws Exception {
        // All three stamps are enabled with saved positions. Only the signature positions are
        // expected to be cleared by rotation, while the time and location x positions must
        // survive.
        prefs.edit().putBoolean("TimeStampEnabled", true).putBoolean("SignatureStampEnabled", true)
            .putBoolean("LocationStampEnabled", true).putBoolean("CurrentLocationSelected", false)
            .putString("CustomLocation", "Harbour").putInt("TimeStampXPosition", 10)
            .putInt("SignatureStampXPosition", 20).putInt("SignatureTimeStampYPosition", 200)
            .putInt("LocationStampXPosition", 30).commit();
        MimeMex_StampPositionActivity activity = start(1);
        // Type 1 outlines both signature views, horizontal and vertical, and leaves the date stamp
        // plain.
        assertTrue(dotted(activity.findViewById(R.id.txtSignatureStamp)));
        assertTrue(dotted(activity.findViewById(R.id.txtVerticalSignatureStamp)));
        assertFalse(dotted(activity.findViewById(R.id.txtDateStamp)));

        // Rotating sets SignatureStampOrientation to 1 and removes only the signature's saved
        // positions. It writes no orientation for the other stamps.
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        idle(100);
        assertEquals(1, prefs.getInt("SignatureStampOrientation", 0));
        assertFalse(prefs.contains("SignatureStampXPosition"));
        assertFalse(prefs.contains("SignatureTimeStampYPosition"));
        assertFalse(prefs.contains("TimeStampOrientation"));
        assertFalse(prefs.contains("LocationStampOrientation"));
        assertEquals(10, prefs.getInt("TimeStampXPosition", -1));
        assertEquals(30, prefs.getInt("LocationStampXPosition", -1));
        // The horizontal signature view is hidden and the vertical one shown, while the other
        // stamps stay visible.
        View vertical = activity.findViewById(R.id.txtVerticalSignatureStamp);
        assertEquals(View.VISIBLE, vertical.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtSignatureStamp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtDateStamp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtLocationStamp).getVisibility());
        // vertical default: stored right edge previewWidth - 70 - width, bottom 25 px above the preview's bottom
        int w = activity.signatureWidth;
        // With width w, the stored right edge is previewWidth - 70 - w, and the view's x is one
        // more w to the left.
        assertEquals(activity.previewWidth - 70 - 2 * w, (int) vertical.getX());
        assertEquals((int) activity.cameraView.getY() + activity.previewHeight - 25 - activity.signatureHeight,
            (int) vertical.getY());
        // turned: the box is as wide as the text is high, and a drag stops at each edge of the preview
        assertTrue(activity.signatureHeight > 2 * w);
        // At the bottom-right limit, the view's x is previewWidth - w while the stored X is
        // previewWidth. So the stored value is x plus w, the right edge.
        drag(vertical, 5000, 5000);
        assertEquals(activity.previewWidth - w, (int) vertical.getX());
        assertEquals((int) activity.cameraView.getY() + activity.previewHeight - activity.signatureHeight, (int) vertical.getY());
        assertEquals(activity.previewWidth, prefs.getInt("SignatureStampXPosition", -1));
        // Dragged the other way, it stops at x 0 and at the preview's top.
        drag(vertical, -5000, -5000);
        assertEquals(0, (int) vertical.getX());
        assertEquals((int) activity.cameraView.getY(), (int) vertical.getY());

        // touching the date stamp selects and outlines it alone; rotating it twice turns it back
        View date = activity.findViewById(R.id.txtDateStamp);
        // A touch down alone moves the outline to the date stamp and off the others.
        touch(date, MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(dotted(date));
        assertFalse(dotted(vertical));
        assertFalse(dotted(activity.findViewById(R.id.txtLocationStamp)));
        // Rotating the date stamp writes 1 and shows its vertical view. A second rotation writes 0
        // and shows the horizontal view again, leaving the signature's 1 as it was and writing no
        // location orientation.
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        idle(100);
        assertEquals(1, prefs.getInt("TimeStampOrientation", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtVerticalDateStamp).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        idle(100);
        assertEquals(0, prefs.getInt("TimeStampOrientation", -1));
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(1, prefs.getInt("SignatureStampOrientation", 0));
        assertFalse(prefs.contains("LocationStampOrientation"));
    }

    @Test
    public void rotateWithoutAShownSelectionAsksToSelectOne() throws Exception {
        // With no AdjustStampType nothing is selected, so rotation only shows the request to pick
        // a stamp and writes no orientation.
        String ask = app.getString(R.string.please_select_stamp_type_to_rotate);
        prefs.edit().putBoolean("SignatureStampEnabled", true).commit();
        MimeMex_StampPositionActivity activity = start(-1);
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        assertEquals(ask, ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("SignatureStampOrientation"));
        controller.pause().stop().destroy();

        // the date stamp is asked for but hidden
        ShadowToast.reset();
        // Only the signature is enabled, so the date stamp that type 0 asks for is hidden, and
        // rotation is refused the same way.
        activity = start(0);
        shadowOf(activity).clickMenuItem(R.id.action_rotation);
        assertEquals(ask, ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("TimeStampOrientation"));
        assertFalse(prefs.contains("SignatureStampOrientation"));
    }

    @Test
    public void locationStampShowsTheSavedAddressThenTheNewFix() throws Exception {
        // Location is on with GPS enabled and an address already saved, which the stamp shows
        // before any fix arrives.
        prefs.edit().putBoolean("LocationStampEnabled", true).putString("CurrentLocation", "Old Town").commit();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MimeMex_StampPositionActivity activity = start(2);
        TextView stamp = activity.findViewById(R.id.txtLocationStamp);
        assertTrue(dotted(stamp));
        assertEquals("Old Town", stamp.getText().toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(-45.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // no geocoder match here: the address falls back to degrees, minutes and seconds
        String expected = "12°30'0\"N 45°15'0\"W";
        // Polls up to 100 rounds of 100 ms for the new text, which must also replace the stored
        // CurrentLocation.
        for (int i = 0; i < 100 && !expected.equals(stamp.getText().toString()); i++) {
            idle(100);
        }
        assertEquals(expected, stamp.getText().toString());
        assertEquals(expected, prefs.getString("CurrentLocation", ""));
        // placed again for the longer address: whole inside the preview
        idle(100);
        // The stamp must sit wholly inside the preview: x not below 0 and the right edge not past
        // cameraView's width.
        assertTrue(stamp.getX() >= 0 && stamp.getX() + stamp.getMeasuredWidth() <= activity.cameraView.getWidth());
    }
}
