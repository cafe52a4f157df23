/*
 * Places the logo view over the camera preview on the stamp-position screen from saved
 * preferences, measuring the logo first and always making it visible. Unlike LogoStampRunnable, it
 * only reads the position and never writes it back.
 */
package app.mimemex.listeners;

import android.view.View;

import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampPositionActivity;

public class LogoPositionRunnable implements Runnable {
    public final MimeMex_StampPositionActivity activity;

    public LogoPositionRunnable(MimeMex_StampPositionActivity stampPositionActivity) {
        this.activity = stampPositionActivity;
    }

    @Override
    public void run() {
        this.activity.logoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The default Y puts the logo's bottom 25px above the preview's bottom, and the default X
        // is 30px.
        int y = (this.activity.cameraView.getHeight() - this.activity.logoView.getMeasuredHeight()) - 25;
        int xPos = CameraPrefsUtils.getIntPref(this.activity.getBaseContext(), "LogoXPosition", 30);
        int yPos = CameraPrefsUtils.getIntPref(this.activity.getBaseContext(), "LogoYPosition", y);
        this.activity.logoView.setY((int) (this.activity.cameraView.getY() + yPos));
        this.activity.logoView.setX(xPos);
        this.activity.logoView.setVisibility(View.VISIBLE);
    }
}
