/*
 * Positions the location stamp text over the main camera preview and stores that position in
 * preferences. It measures the view, writes its size into the activity's shared fields, reads a
 * saved X/Y with a bottom-right default, pulls X back inside the preview's right edge, saves the
 * result and converts it to view coordinates. LocationUpdateListener posts it after the address
 * text changes, so the new width is measured.
 */
package app.mimemex.listeners;

import android.graphics.Color;
import android.view.View;

import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class LocationStampRunnable implements Runnable {
    public final MimeMex_MainActivity activity;

    public LocationStampRunnable(MimeMex_MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        this.activity.locationStampView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.activity.locationStampHeight = this.activity.locationStampView.getMeasuredHeight();
        this.activity.locationStampWidth = this.activity.locationStampView.getMeasuredWidth();
        // Default X leaves a 30px right margin after the stamp width, e.g. 1080 - 30 - 200 = 850.
        int width = (this.activity.cameraView.getWidth() - 30) - this.activity.locationStampWidth;
        int height = this.activity.cameraView.getHeight() - 25;
        // Stored Y is the stamp's bottom edge, so in orientation 0 the default bottom is lifted by
        // one stamp height.
        if (this.activity.locationOrientationIndex == 0) {
            height -= this.activity.locationStampHeight;
        }
        int xPos = CameraPrefsUtils.getIntPref(this.activity.getBaseContext(), "LocationStampXPosition", width);
        int yPos = CameraPrefsUtils.getIntPref(this.activity.getBaseContext(), "LocationTimeStampYPosition", height);
        // Keep the stamp inside the preview's right edge
        if (this.activity.locationOrientationIndex != 1 && this.activity.locationStampWidth + xPos > this.activity.cameraView.getWidth()) {
            // E.g. xPos 900, stamp width 200, preview width 1080: 1100 - 1080 = 20 too far, so
            // xPos becomes 880.
            xPos -= (xPos + this.activity.locationStampWidth) - this.activity.cameraView.getWidth();
        }
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "LocationStampXPosition", xPos);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "LocationTimeStampYPosition", yPos);
        // Subtracting the height turns the stored bottom edge into the top edge, and adding the
        // preview's Y moves it into the parent's coordinates.
        int y = (yPos - this.activity.locationStampHeight) + ((int) this.activity.cameraView.getY());
        if (this.activity.locationOrientationIndex == 1) {
            // Orientation 1 treats the stored X as the right edge, so the view shifts left by its
            // width; this happens after saving, so the stored value stays the anchor.
            xPos -= this.activity.locationStampWidth;
        }
        this.activity.locationStampView.setY(y);
        this.activity.locationStampView.setX(xPos);
        this.activity.locationStampView.setTextColor(CameraPrefsUtils.getIntPref(this.activity, "LocationStampColor", Color.parseColor("#FADC4F")));
        this.activity.locationStampView.setVisibility(this.activity.hideStampWhileCapture ? View.GONE : View.VISIBLE);
    }
}
