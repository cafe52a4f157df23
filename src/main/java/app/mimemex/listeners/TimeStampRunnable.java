/*
 * Places the date/time stamp over the main camera preview the same way as the location and
 * signature stamps. It measures the view, records its size in the activity, reads a saved X/Y with
 * a bottom-right default, saves them, converts them to view coordinates, and applies color and
 * visibility.
 */
package app.mimemex.listeners;

import android.graphics.Color;
import android.view.View;

import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class TimeStampRunnable implements Runnable {
    public final MimeMex_MainActivity activity;

    public TimeStampRunnable(MimeMex_MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        this.activity.dateStampView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.activity.dateStampHeight = this.activity.dateStampView.getMeasuredHeight();
        this.activity.dateStampWidth = this.activity.dateStampView.getMeasuredWidth();
        // Only orientation 0 subtracts the stamp width from the default X, because orientation 1
        // subtracts it later when placing the view. In both orientations the stamp's right edge
        // lands 30px in from the preview's edge.
        int width = (this.activity.cameraView.getWidth() - 30) - (this.activity.timeOrientation == 0 ? this.activity.dateStampWidth : 0);
        int height = this.activity.cameraView.getHeight() - 25;
        int xPos = CameraPrefsUtils.getIntPref(this.activity, "TimeStampXPosition", width);
        int yPos = CameraPrefsUtils.getIntPref(this.activity, "TimeStampYPosition", height);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "TimeStampXPosition", xPos);
        CameraPrefsUtils.setIntPref(this.activity.getBaseContext(), "TimeStampYPosition", yPos);
        // Stored Y is the bottom edge; e.g. yPos 1895, height 50 and a preview at Y 100 give a top
        // of 1945.
        int y = (yPos - this.activity.dateStampHeight) + ((int) this.activity.cameraView.getY());
        int x = this.activity.timeOrientation == 1 ? xPos - this.activity.dateStampWidth : xPos;
        this.activity.dateStampView.setX(x);
        this.activity.dateStampView.setY(y);
        this.activity.dateStampView.setTextColor(CameraPrefsUtils.getIntPref(this.activity, "TimeStampColor", Color.parseColor("#FADC4F")));
        this.activity.dateStampView.setVisibility(this.activity.hideStampWhileCapture ? View.GONE : View.VISIBLE);
    }
}
