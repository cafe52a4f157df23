/*
 * Positions the signature stamp text over the main camera preview. It measures the view, stores
 * its size in the activity, reads a saved X/Y with a bottom-right default and saves them back. It
 * then converts them to view coordinates and applies the saved color and the capture-hiding flag.
 */
package app.mimemex.listeners;

import android.graphics.Color;
import android.view.View;

import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class SignatureStampRunnable implements Runnable {
    public final MimeMex_MainActivity activity;

    public SignatureStampRunnable(MimeMex_MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        this.activity.signatureStampView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.activity.signatureHeight = this.activity.signatureStampView.getMeasuredHeight();
        this.activity.signatureWidth = this.activity.signatureStampView.getMeasuredWidth();
        int width = (this.activity.cameraView.getWidth() - 30) - this.activity.signatureWidth;
        int height = this.activity.cameraView.getHeight() - 25;
        // Orientation 0 lifts the default bottom by the stamp height plus 40px, and any other
        // orientation moves the default X 40px further left. E.g. a preview 1920 high and a stamp
        // 60 high give 1895 - 60 - 40 = 1795.
        if (this.activity.signatureOrientation == 0) {
            height = (height - this.activity.signatureHeight) - 40;
        } else {
            width -= 40;
        }
        int xPos = CameraPrefsUtils.getIntPref(this.activity, "SignatureStampXPosition", width);
        int yPos = CameraPrefsUtils.getIntPref(this.activity, "SignatureTimeStampYPosition", height);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "SignatureStampXPosition", xPos);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "SignatureTimeStampYPosition", yPos);
        int y = (yPos - this.activity.signatureHeight) + ((int) this.activity.cameraView.getY());
        // Orientation 1 treats the stored X as the right edge, shifting the view left by its width
        // after the value is saved.
        if (this.activity.signatureOrientation == 1) {
            xPos -= this.activity.signatureWidth;
        }
        this.activity.signatureStampView.setY(y);
        this.activity.signatureStampView.setX(xPos);
        this.activity.signatureStampView.setTextColor(CameraPrefsUtils.getIntPref(this.activity, "SignatureStampColor", Color.parseColor("#FADC4F")));
        this.activity.signatureStampView.setVisibility(this.activity.hideStampWhileCapture ? View.GONE : View.VISIBLE);
    }
}
