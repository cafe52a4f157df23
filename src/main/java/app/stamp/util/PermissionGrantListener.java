/*
 * Dialog button listener that stores an activity, a permission list and a request code, and on
 * click asks the system for those permissions; CameraPrefsUtils uses it for its rationale dialog's
 * positive button.
 */
package app.stamp.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/** A click listener that requests the set of permissions. */
public final class PermissionGrantListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final ArrayList<String> permissions;
    public final int requestCode;
    public PermissionGrantListener(Activity activity, ArrayList<String> permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }
    @Override
    public void onClick(
            DialogInterface dialog,
            int which) {
            // Any button index triggers the request, and the results return to the stored activity
            // under requestCode.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);

    }
}
