/*
 * Forwards a click on whatever view it is attached to into the gallery activity's back handling,
 * so that view behaves like the system back key.
 */
package app.mimemex.listeners;

import android.view.View;

import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity;

public class BackClickListener implements View.OnClickListener {

    public final MimeMex_ImageGalleryActivity activity;

    public BackClickListener(MimeMex_ImageGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
