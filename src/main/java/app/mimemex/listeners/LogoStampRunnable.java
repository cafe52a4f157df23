/*
 * Places the logo view over the main camera preview from saved X/Y preferences, defaulting to 30px
 * from the left and 25px above the bottom. It writes those values back, so later reads see the
 * defaults, and it shows the logo unless stamps are hidden during capture.
 */
package app.mimemex.listeners;

import android.view.View;

import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class LogoStampRunnable implements Runnable {
    public final MimeMex_MainActivity activity;

    public LogoStampRunnable(MimeMex_MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        this.activity.logoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int y = (this.activity.cameraView.getHeight() - this.activity.logoView.getMeasuredHeight()) - 25;
        int xPos = CameraPrefsUtils.getIntPref(this.activity.getBaseContext(), "LogoXPosition", 30);
        int yPos = CameraPrefsUtils.getIntPref(this.activity.getBaseContext(), "LogoYPosition", y);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "LogoXPosition", xPos);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "LogoYPosition", yPos);
        // Unlike the text stamps, the stored Y here is the logo's top edge, offset only by the
        // preview's Y.
        this.activity.logoView.setY((int) (this.activity.cameraView.getY() + yPos));
        this.activity.logoView.setX(xPos);
        this.activity.logoView.setVisibility(this.activity.hideStampWhileCapture ? View.GONE : View.VISIBLE);
    }
}
