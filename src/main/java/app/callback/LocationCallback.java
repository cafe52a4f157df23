/*
 * Callback that receives a new Android Location when the position changes.
 */
package app.callback;

import android.location.Location;

public interface LocationCallback {
    void onLocationChanged(Location location);
}
