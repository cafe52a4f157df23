/*
 * Sets the given view to GONE when run, so it can be posted to a handler or view to take that view
 * out of the layout later.
 */
package app.mimemex.listeners;

import android.view.View;

import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_MainActivity;

public class HideViewRunnable implements Runnable {

    public final View view;

    public HideViewRunnable(MimeMex_MainActivity activity, View view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.setVisibility(View.GONE);
    }
}
