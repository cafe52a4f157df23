/*
 * Handles the gallery toolbar's menu actions on the photo shown in the pager: delete, back to
 * grid, share, open the stamp editor and media scan. Each photo action reads the current page's
 * HistoryEntry from the activity's pager adapter, and its label field is used as the file path.
 * With no adapter, delete and share do nothing. A null entry makes share, stamp and media scan
 * show an error toast, while delete silently skips. Every path returns false.
 */
package app.mimemex.listeners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;

import app.model.HistoryEntry;
import app.model.Note;
import elmevan.apps.autostampcamera.R;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddStampOnPhotoActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity;

public class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final MimeMex_ImageGalleryActivity activity;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_delete:
                if (this.activity.imagePagerAdapter != null) {
                    // The current page's file goes, and the view model lists the folder again.
                    HistoryEntry current = this.activity.imagePagerAdapter.getPhoto(this.activity.imagePager.getCurrentItem());
                    if (current != null) {
                        new File(current.label).delete();
                        this.activity.loadImages();
                    }
                }
                break;
            case R.id.action_grid:
                // Closes the pager and shows the grid again.
                this.activity.performZoomOutImageAnimation(null);
                break;
            case R.id.action_share:
                if (this.activity.imagePagerAdapter != null) {
                    final HistoryEntry photo = this.activity.imagePagerAdapter.getPhoto(this.activity.imagePager.getCurrentItem());
                    if (photo != null) {
                        Context context = this.activity;
                        // The content URI comes from the FileProvider registered under the package
                        // name plus ".FileProvider", so the receiving app gets a content URI
                        // instead of a raw file path.
                        Uri uri = FileProvider.getUriForFile(context, this.activity.getPackageName() + ".FileProvider", new File(photo.label));
                        // A SEND intent with any image type carries the URI in the stream extra,
                        // and the chooser lets the user pick the target app.
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("image/*");
                        intent.putExtra("android.intent.extra.STREAM", uri);
                        try {
                            intent.putExtra("android.intent.extra.SUBJECT", "Subject Here");
                            context.startActivity(Intent.createChooser(intent, "Share On :)"));
                        } catch (ActivityNotFoundException unused) {
                            intent.putExtra("android.intent.extra.SUBJECT", "Subject Here");
                            context.startActivity(Intent.createChooser(intent, "Share On :)"));
                        }
                    } else {
                        Toast.makeText(this.activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_stamp:
                // The editor still starts when the adapter or pager is missing, just without an
                // image_data extra; only a null current entry stops it with a toast.
                Intent stampIntent = new Intent(this.activity, MimeMex_AddStampOnPhotoActivity.class);
                if (this.activity.imagePagerAdapter != null && this.activity.imagePager != null) {
                    HistoryEntry photo = this.activity.imagePagerAdapter.getPhoto(this.activity.imagePager.getCurrentItem());
                    Note imageData = new Note();
                    if (photo == null) {
                        Toast.makeText(this.activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // The photo's path goes into the Note's text and its timestamp is copied, so
                    // the editor gets both through the single image_data extra.
                    imageData.text = photo.label;
                    imageData.timestamp = photo.timestamp;
                    stampIntent.putExtra("image_data", imageData);
                }
                // Request code 100 is what onActivityResult receives for this launch.
                this.activity.startActivityForResult(stampIntent, 100);
                break;
            case R.id.action_view_as_grid:
                HistoryEntry image = null;
                if (this.activity.imagePagerAdapter != null) {
                    image = this.activity.imagePagerAdapter.getPhoto(this.activity.imagePager.getCurrentItem());
                }
                if (image == null) {
                    Toast.makeText(this.activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                } else {
                    // Creates the activity's inner MediaScanConnectionClient for the current file,
                    // with the activity as its outer instance; nothing else is done with it here.
                    this.activity.new MediaScanConnectionClient(this.activity, new File(image.label));
                }
                return false;
        }
        return false;
    }

    public MenuItemClickListener(MimeMex_ImageGalleryActivity activity) {
        this.activity = activity;
    }
}
