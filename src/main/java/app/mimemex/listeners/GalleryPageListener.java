/*
 * Tracks page changes in the gallery activity's pager and copies the newly selected photo's zoom
 * level into the activity's shared zoomScale field; the scroll and scroll-state callbacks do
 * nothing.
 */
package app.mimemex.listeners;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity;

public class GalleryPageListener implements ViewPager.OnPageChangeListener {

    public final MimeMex_ImageGalleryActivity activity;

    public GalleryPageListener(MimeMex_ImageGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page views are found by a tag equal to their position; a page that has not been built
        // yet gives null and leaves zoomScale unchanged.
        PhotoView photoView = this.activity.imagePager.findViewWithTag(position);
        if (photoView != null) {
            this.activity.zoomScale = StampUtils.roundTo(photoView.getScale(), 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
