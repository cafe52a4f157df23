/*
 * Checks how a location fix, a typed place or a disabled location source reaches the camera
 * screen's location stamp. GeocoderService replaces the platform Geocoder, so every lookup answers
 * the static answer list whatever the coordinates or name. Each test writes CameraPrefs flags
 * through the static CameraPrefsUtils helpers and starts the screen with CameraScreenTest.start
 * and the listed permissions. It then feeds in fixes, connectivity changes, activity results or
 * dialog clicks, and checks the stamp text, the stored preferences, toasts and request codes.
 * Results that arrive later are polled with CameraScreenTest.waitUntil.
 */
package elmevan.apps.autostampcamera;

import static android.Manifest.permission.*;
import static app.stamp.util.CameraPrefsUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.mimemex.listeners.LocationUpdateListener;
import app.stamp.camera.core.location.LocationFetcher;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocationTest.GeocoderService.class)
public class LocationTest {

    /** The device's geocoder: every lookup answers these addresses. */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Shared by both lookups and by every test. A test that needs a match assigns it before
         * starting the screen, and an empty list means no address is found.
         */
        static List<Address> answer = Arrays.asList();
        static boolean namedOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Records only the thread of the latest name lookup, so the check made after it
            // reflects the last call.
            namedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            return answer;
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LocationManager locations = ctx.getSystemService(LocationManager.class);

    private static Address eiffelTower() {
        Address address = new Address(null);
        address.setLatitude(48.8584);
        address.setLongitude(2.2945);
        address.setSubLocality("Montmartre");
        address.setLocality("Paris");
        address.setAdminArea("Ile-de-France");
        address.setCountryName("France");
        return address;
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void aFixBecomesTheChosenAddressOnlineAndAToastOffline() {
        GeocoderService.answer = Arrays.asList(eiffelTower());
        setBooleanPref(ctx, "LocationStampEnabled", true);
        setBooleanPref(ctx, "AreaSelected", true);
        setBooleanPref(ctx, "CountrySelected", true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MimeMex_MainActivity a = CameraScreenTest.start(CAMERA, ACCESS_FINE_LOCATION);

        shadowOf(locations).simulateLocation(fix(48.88, 2.34));
        // The geocoder answer has sub-locality Montmartre, locality Paris and country France. The
        // expected text joins these with ", " and leaves the admin area out.
        String place = "Montmartre, Paris, France";
        CameraScreenTest.waitUntil(() -> place.equals(a.locationStampView.getText().toString()));
        // placed again for the whole address: inside the preview, and stored for the photo
        TextView stamp = a.locationStampView;
        // This second wait covers the repositioning after the text changes. The stamp's right edge
        // must end inside the preview width before its x is compared with the stored
        // LocationStampXPosition.
        CameraScreenTest.waitUntil(() -> stamp.getX() + stamp.getMeasuredWidth() <= a.cameraView.getWidth());
        assertEquals((int) stamp.getX(), getIntPref(ctx, "LocationStampXPosition", -1));
        assertEquals(place, getStringPref(ctx, "CurrentLocation", null));
        assertEquals(48.88, getDoublePref(ctx, "Latitude", 0), 0);

        // Removing the active network makes the next fix take the offline branch. The listener is
        // built directly on the screen, not reached through the location manager.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new LocationUpdateListener(a).onLocationChanged(fix(10.5, 20.5));
        CameraScreenTest.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Offline, the new latitude is still stored, but the stamp keeps the previous address and
        // only a toast is shown.
        assertEquals("Please connect to internet to update your location", ShadowToast.getTextOfLatestToast());
        assertEquals(place, a.locationStampView.getText().toString());
        assertEquals(10.5, getDoublePref(ctx, "Latitude", 0), 0);
    }

    @Test
    public void customLocationGeocodesToItsFirstMatchOrToNothing() throws Exception {
        // Two matches are answered. The stored longitude 2.2945 shows that the first match is used
        // and the second, blank address is ignored.
        GeocoderService.answer = Arrays.asList(eiffelTower(), new Address(null));
        setBooleanPref(ctx, "LocationStampEnabled", true);
        setBooleanPref(ctx, "CurrentLocationSelected", false);
        setStringPref(ctx, "CustomLocation", "Eiffel Tower");
        MimeMex_MainActivity a = CameraScreenTest.start(CAMERA, WRITE_EXTERNAL_STORAGE);
        // The typed place is shown as the stamp text straight after start, before any lookup
        // result arrives.
        assertEquals("Eiffel Tower", a.locationStampView.getText().toString());
        CameraScreenTest.waitUntil(() -> getDoublePref(ctx, "Longitude", 0) == 2.2945);
        // The lookup blocks, so it must not run on the main thread.
        assertFalse(GeocoderService.namedOnMainThread);

        // With an empty answer, reopening the camera looks the name up again and stores 0 for both
        // coordinates. The waits default to 1, so a missing key does not pass.
        GeocoderService.answer = Arrays.asList();
        a.cameraListener.onCameraOpened(a.cameraView.getCameraOptions());
        CameraScreenTest.waitUntil(() -> getDoublePref(ctx, "Latitude", 1) == 0 && getDoublePref(ctx, "Longitude", 1) == 0);
        String photo = CameraScreenTest.takePhoto(a, 360, 640).getPath();
        // A photo taken at this point carries no GPS latitude in its EXIF data.
        assertNull(new ExifInterface(photo).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        // With no address the text falls back to degrees, minutes and seconds.
        assertEquals("33°52'8\"S 151°12'33\"E", StampUtils.formatLocation(ctx, -33.8688, 151.2093, true, true, true, true));
    }

    @Test
    public void locationOffAsksToTurnItOnAndDecliningStopsFurtherFetchers() {
        setBooleanPref(ctx, "LocationStampEnabled", true);
        // With both providers off, the screen asks to turn location on by starting an activity for
        // result under request code 1.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MimeMex_MainActivity a = CameraScreenTest.start(CAMERA, ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE);

        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, ask.requestCode);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.please_enable_gps_to_update_locatioon), ShadowToast.getTextOfLatestToast());

        // After declining, reopening the camera must neither replace the fetcher held in
        // locationTracker nor start another request.
        LocationFetcher fetcher = a.locationTracker;
        a.cameraListener.onCameraOpened(a.cameraView.getCameraOptions());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(fetcher, a.locationTracker);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void afterARefusalTheDialogsYesAsksAgainUnderTheCallersCode() {
        // Marking the storage permission as one that needs a rationale makes the screen show a
        // dialog. Its positive button must start the request under code 101.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        MimeMex_MainActivity a = CameraScreenTest.start(CAMERA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
    }
}
