/*
 * Turns location updates into the location stamp's text. With a location, it saves latitude and
 * longitude to preferences at once and, on a background task, formats an address from the
 * coordinates using the area, city, state and country preference flags, but only when online. Back
 * on the UI thread the address is saved as CurrentLocation, shown, and the stamp placed again.
 * With a null location, the last saved address is shown, or empty text if none was saved.
 */
package app.mimemex.listeners;

import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import app.callback.LocationCallback;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class LocationUpdateListener implements LocationCallback {

    public final MimeMex_MainActivity activity;

    public LocationUpdateListener(MimeMex_MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location != null) {
            new AsyncTask<Void, Void, String>() {

                @Override
                public String doInBackground(Void... params) {
                    // Offline gives null, which onPostExecute turns into a toast instead of
                    // changing the stamp.
                    if (!StampUtils.isOnline(LocationUpdateListener.this.activity.getBaseContext())) {
                        return null;
                    }
                    // By default only the city part is selected; area, state and country default
                    // to off.
                    return StampUtils.formatLocation(LocationUpdateListener.this.activity.getBaseContext(), location.getLatitude(), location.getLongitude(), CameraPrefsUtils.getBooleanPref(LocationUpdateListener.this.activity.getBaseContext(), "AreaSelected", false), CameraPrefsUtils.getBooleanPref(LocationUpdateListener.this.activity.getBaseContext(), "CitySelected", true), CameraPrefsUtils.getBooleanPref(LocationUpdateListener.this.activity.getBaseContext(), "StateSelected", false), CameraPrefsUtils.getBooleanPref(LocationUpdateListener.this.activity.getBaseContext(), "CountrySelected", false));
                }

                @Override
                public void onPostExecute(String address) {
                    super.onPostExecute(address);
                    if (address != null) {
                        CameraPrefsUtils.setStringPref(LocationUpdateListener.this.activity, "CurrentLocation", address);
                        LocationUpdateListener.this.activity.locationStampView.setText(address);
                        // Placed again for the new text's width.
                        LocationUpdateListener.this.activity.locationStampView.post(new LocationStampRunnable(LocationUpdateListener.this.activity));
                        return;
                    }
                    Toast.makeText(LocationUpdateListener.this.activity.getBaseContext(), "Please connect to internet to update your location", Toast.LENGTH_SHORT).show();
                }
            }.execute();
            // These run right after execute(), so the coordinates are stored before the address
            // lookup finishes.
            CameraPrefsUtils.setDoublePref(this.activity, "Longitude", location.getLongitude());
            CameraPrefsUtils.setDoublePref(this.activity, "Latitude", location.getLatitude());
            return;
        }
        this.activity.locationStampView.setText(CameraPrefsUtils.getStringPref(this.activity, "CurrentLocation", ""));
    }
}
