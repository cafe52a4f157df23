/*
 * Moves through three stages on each request: the permission check, the provider check, then a
 * read of the last fix plus update registration. A stage that cannot go on fires a system request
 * and returns, so the activity must call again after the result arrives. Fresh fixes arrive on the
 * activity's main looper through onLocationChanged, which unregisters this listener before passing
 * the fix on. One callback therefore sees a possibly null last fix first, then at most one fresh
 * fix per request.
 */
package app.stamp.camera.core.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callback.LocationCallback;

/**
 * Gets the device location from the framework's LocationManager and hands each fix to the
 * callback. Without the location permission it asks for it under request code 102; with location
 * turned off it asks the user to turn it on under request code 1. Both answers come back to the
 * activity, which calls requestLocation or start again.
 */
public class LocationFetcher implements LocationListener {

    public final Activity activity;
    public final LocationCallback callback;
    public final LocationManager locationManager;

    public LocationFetcher(Activity activity, LocationCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true if either provider is on, so requestLocation gets past this stage with at least
     * one provider to register.
     */
    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void start() {
        requestLocation();
    }

    /**
     * Hands the last known fix (or null when there is none) to the callback at once, then the
     * next fresh fix, after which the updates stop.
     */
    public void requestLocation() {
        // Only fine location is checked. A grant of coarse location alone still leads back to the
        // permission request.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 102);
            return;
        }
        // Request code 1 goes to the activity's onActivityResult, not to a permission callback.
        if (!isLocationEnabled()) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
            return;
        }
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // GPS is tried first, so its last fix wins. The network fix is used only when GPS
                // is off or has none.
                if (last == null) {
                    last = locationManager.getLastKnownLocation(provider);
                }
                // Zero time and zero distance ask for fixes as soon as possible. The same listener
                // is registered with both providers, so the first fix from either one ends both.
                locationManager.requestLocationUpdates(provider, 0L, 0F, this, activity.getMainLooper());
            }
        }
        // Runs synchronously, before any fresh fix, and may pass null, so the callback has to
        // accept null.
        callback.onLocationChanged(last);
    }

    @Override
    public void onLocationChanged(Location location) {
        // removeUpdates drops every registration of this listener at once. Without it, fixes would
        // keep coming from both providers.
        locationManager.removeUpdates(this);
        callback.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
