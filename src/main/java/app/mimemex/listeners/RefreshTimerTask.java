/*
 * Runs on a Timer thread and only posts message 1 to the activity's dateHandler, so the date
 * refresh itself happens on that handler's thread.
 */
package app.mimemex.listeners;

import java.util.TimerTask;

import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class RefreshTimerTask extends TimerTask {

    public final MimeMex_MainActivity activity;

    public RefreshTimerTask(MimeMex_MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.dateHandler.sendMessage(this.activity.dateHandler.obtainMessage(1));
    }
}
