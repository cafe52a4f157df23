/*
 * Builds a non-cancelable dialog around the progress layout, with a transparent window background;
 * callers show and dismiss it through the public dialog field.
 */
package app.stamp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import elmevan.apps.autostampcamera.R;

public class LoadingDialog {

    public Dialog dialog;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.mimemex_progress_dialog);
        // getWindow can return null, hence the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setCancelable(false);
    }
}
