/*
 * Robolectric tests for the photo gallery screen, working on the shared photo folder. setUp points
 * external storage at the folder's grandparent so FileProvider can make URIs, then empties the
 * folder and grants write access. addPhotos writes three red JPEGs with fixed modification times
 * on two days. start opens the screen with a view intent and waits until the grid shows both
 * headers and all three photos. Helpers then find row holders after a layout pass and open the
 * full-screen pager. ScanningMediaProvider answers the media scan that view-as-grid triggers.
 */
package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.GridLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.model.HistoryEntry;
import app.model.Note;
import app.stamp.util.DateFormatHelper;
import app.stamp.util.StampConfig;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddStampOnPhotoActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_ImageGalleryActivity.GalleryAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /** Photos newest first: two on 10 March, one on 9 March. Grid rows: header, 0, 1, header, 2. */
    private final List<File> photos = new ArrayList<>();
    /**
     * Set by each test; item and openPager read it.
     */
    private MimeMex_ImageGalleryActivity activity;

    @Before
    public void setUp() {
        // The same folder CameraScreenTest saves into, so each test starts by emptying it.
        File dir = StampConfig.photoDir;
        // The FileProvider's external-path root is the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        // Created first because listFiles on a missing folder gives null, which the loop below
        // would fail on.
        dir.mkdirs();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Calendar.set keeps the current milliseconds, so the result is cut to a whole second:
     * 12:00:00.437 becomes 12:00:00.000. Equal arguments then always give the same value, which
     * the header text and timestamp checks depend on.
     */
    private static long time(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, day, hour, 0, 0);
        return calendar.getTimeInMillis() / 1000 * 1000;
    }

    private void addPhotos() throws IOException {
        for (String name : new String[]{"a", "b", "c"}) {
            // A solid red image, so isRed can test the loaded thumbnail by its centre pixel.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            File file = new File(StampConfig.photoDir, name + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // a is day 10 at 15:00, b day 10 at 09:00, c day 9 at 12:00; newest first they are a,
            // b, c.
            file.setLastModified(name.equals("a") ? time(10, 15) : name.equals("b") ? time(10, 9) : time(9, 12));
            photos.add(file);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each running 100 ms of virtual main-looper time, then sleeping 20 ms
        // of real time for loader threads.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private MimeMex_ImageGalleryActivity start() throws InterruptedException {
        MimeMex_ImageGalleryActivity a = Robolectric.buildActivity(MimeMex_ImageGalleryActivity.class,
                new Intent(Intent.ACTION_VIEW).setType("image/*")).setup().get();
        // Five children are two headers and three photos. With no photos the grid stays empty, so
        // the wait ends at once.
        waitFor(() -> photos.isEmpty() || (a.gridAdapter != null && a.galleryRecyclerView.getChildCount() == 5));
        return a;
    }

    private GalleryAdapter.ItemViewHolder item(int row) {
        // A change to the adapter leaves the rows without holders until the next layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Grid row and adapter position coincide: row 4 is photo c.
        return (GalleryAdapter.ItemViewHolder) activity.galleryRecyclerView.findViewHolderForAdapterPosition(row);
    }

    private static boolean isRed(Drawable d) {
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Thresholds leave room for JPEG noise in the red image.
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60;
    }

    private void openPager(int row) throws InterruptedException {
        item(row).imageView.performClick();
        // Runs the work the click posted before checking the pager container.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.imagePagerContainer.getVisibility());
    }

    private void idle300() {
        // 300 ms of virtual time lets the screen's delayed or posted work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void gridGroupsConsecutiveDaysInThreeColumns_emptyFolderShowsNothing() throws Exception {
        // Started before any photo exists, to check that an empty folder leaves no adapter and
        // keeps the screen open.
        MimeMex_ImageGalleryActivity empty = start();
        idle300();
        assertNull(empty.gridAdapter);
        assertEquals(0, empty.galleryRecyclerView.getChildCount());
        assertFalse(empty.isFinishing());

        addPhotos();
        activity = start();
        // Day 10 holds a and b; day 9 holds c.
        assertEquals(2, activity.gridAdapter.getSectionCount());
        assertEquals(2, activity.gridAdapter.sections.get(0).size());
        GridLayoutManager grid = (GridLayoutManager) activity.galleryRecyclerView.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        // Row 3, the second header, spans all three columns; row 4, a photo, takes one.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        GalleryAdapter.HeaderViewHolder header = (GalleryAdapter.HeaderViewHolder) activity.galleryRecyclerView.findViewHolderForAdapterPosition(3);
        // The header shows the section's day in this pattern.
        assertEquals(DateFormatHelper.formatTime(time(9, 12), "EEE, MMM dd, yyyy"), header.headerTitle.getText().toString());
        assertEquals(photos.get(2).getAbsolutePath(), activity.gridAdapter.sections.get(1).get(0).label);
        // Thumbnails load on another thread, so the test waits for the red image.
        waitFor(() -> isRed(item(4).imageView.getDrawable()));
    }

    @Test
    public void tapOpensPagerAtPhoto_tapTogglesToolbar_backAndGridReturn() throws Exception {
        addPhotos();
        activity = start();
        // Grid row 4 is photo c, third in the pager, index 2.
        openPager(4);
        assertEquals(2, activity.imagePager.getCurrentItem());
        // Pages carry their position as tag.
        View page = activity.imagePager.findViewWithTag(2);
        waitFor(() -> isRed(((com.github.chrisbanes.photoview.PhotoView) page).getDrawable()));
        // Tapping the page hides the toolbar; a second tap shows it again.
        page.performClick();
        assertEquals(View.GONE, activity.pagerToolbar.getVisibility());
        page.performClick();
        assertEquals(View.VISIBLE, activity.pagerToolbar.getVisibility());

        // Clicking each image button in the toolbar must close the pager and leave the activity
        // running.
        for (int i = 0; i < activity.pagerToolbar.getChildCount(); i++) {
            if (activity.pagerToolbar.getChildAt(i) instanceof ImageButton) {
                activity.pagerToolbar.getChildAt(i).performClick();
            }
        }
        idle300();
        assertEquals(View.INVISIBLE, activity.imagePagerContainer.getVisibility());
        assertFalse(activity.isFinishing());

        // Row 1 is photo a, pager index 0.
        openPager(1);
        assertEquals(0, activity.imagePager.getCurrentItem());
        // The grid menu item also closes the pager; then the back button finishes the screen.
        activity.pagerToolbar.getMenu().performIdentifierAction(R.id.action_grid, 0);
        idle300();
        assertEquals(View.INVISIBLE, activity.imagePagerContainer.getVisibility());
        activity.backButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressSelectsAndCountsAndCancelClears() throws Exception {
        addPhotos();
        activity = start();
        // Rows 1 and 4 select a and c.
        item(1).imageView.performLongClick();
        item(4).imageView.performLongClick();
        assertEquals("2 Selected", activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());
        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());
        assertEquals(View.VISIBLE, activity.cancelButton.getVisibility());
        // Selection mode hides the album button and shows share, delete and cancel.
        assertEquals(View.GONE, activity.albumButton.getVisibility());
        // A second long press on a unselects it, leaving c, still checked.
        item(1).imageView.performLongClick();
        assertEquals("1 Selected", activity.titleView.getText().toString());
        assertTrue(activity.gridAdapter.sections.get(1).get(0).checked);
        assertEquals(View.VISIBLE, item(4).selectedIndicator.getVisibility());
        // The selection survives a parcel.
        Parcel parcel = Parcel.obtain();
        // c's entry is written to a parcel and read back through CREATOR.
        activity.gridAdapter.sections.get(1).get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(HistoryEntry.CREATOR.createFromParcel(parcel).checked);

        activity.cancelButton.performClick();
        assertTrue(activity.gridAdapter.selectedItems.isEmpty());
        assertFalse(activity.gridAdapter.sections.get(1).get(0).checked);
        // Cancel clears the title together with every check mark.
        assertEquals("", activity.titleView.getText().toString());
        assertEquals(View.GONE, activity.shareButton.getVisibility());
        assertEquals(View.VISIBLE, activity.albumButton.getVisibility());
    }

    @Test
    public void shareSelectedAndPagerPhotoThroughFileProvider() throws Exception {
        addPhotos();
        activity = start();
        // Rows 1 and 2 select a and b, so the second URI is b's.
        item(1).imageView.performLongClick();
        item(2).imageView.performLongClick();
        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            // Files go out as content URIs under the app's FileProvider authority, not as file
            // paths.
            assertEquals("content", uri.getScheme());
            assertEquals("elmevan.apps.autostampcamera.FileProvider", uri.getAuthority());
        }
        assertTrue(uris.get(1).getPath().endsWith("/b.jpg"));

        // The pager's share item sends only the current photo, c from row 4.
        openPager(4);
        activity.pagerToolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://elmevan.apps.autostampcamera.FileProvider/") && uri.getPath().endsWith("/c.jpg"));
    }

    @Test
    public void deleteSelectedAndPagerPhotoReloads() throws Exception {
        addPhotos();
        activity = start();
        // Row 2 is b, photos.get(1).
        item(2).imageView.performLongClick();
        activity.deleteButton.performClick();
        assertFalse(photos.get(1).exists());
        // Deleting reloads the folder; grid and pager must both drop to two photos.
        waitFor(() -> activity.gridAdapter.items.size() == 2 && activity.imagePagerAdapter.getCount() == 2);
        assertEquals("", activity.titleView.getText().toString());

        // After the reload the rows are header, a, header, c, so row 1 opens a.
        openPager(1);
        activity.pagerToolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertFalse(photos.get(0).exists());
        waitFor(() -> activity.gridAdapter.items.size() == 1 && activity.imagePagerAdapter.getCount() == 1);
        // Only c remains, at pager index 0.
        assertEquals(photos.get(2).getAbsolutePath(), activity.imagePagerAdapter.getPhoto(0).label);
    }

    /** Answers MediaStore.scanFile with a content URI for the scanned file. */
    public static class ScanningMediaProvider extends ContentProvider {
        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pagerMenuStampListsTheCopyOnReturnAndViewAsGrid() throws Exception {
        addPhotos();
        activity = start();
        // Row 2 is b, the photo sent to the add-stamp screen.
        openPager(2);
        activity.pagerToolbar.getMenu().performIdentifierAction(R.id.action_stamp, 0);
        Intent stamp = shadowOf(activity).getNextStartedActivity();
        assertEquals(MimeMex_AddStampOnPhotoActivity.class.getName(), stamp.getComponent().getClassName());
        // The Note carries the photo's path and modification time.
        Note note = stamp.getParcelableExtra("image_data");
        assertEquals(photos.get(1).getAbsolutePath(), note.text);
        assertEquals(photos.get(1).lastModified(), note.timestamp);
        // Save on the add-stamp screen, then its result returns to the gallery under code 100.
        MimeMex_AddStampOnPhotoActivity adder = Robolectric.buildActivity(MimeMex_AddStampOnPhotoActivity.class, stamp).setup().get();
        // Saving waits until the image has been laid out and has bounds.
        waitFor(() -> !adder.imageBounds.isEmpty());
        shadowOf(adder).clickMenuItem(R.id.action_save);
        shadowOf(activity).receiveResult(stamp, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
        // The saved copy is a fourth photo; named IMG_ and newest, it comes first and adds a third
        // section.
        waitFor(() -> activity.gridAdapter.items.size() == 4 && activity.imagePagerAdapter.getCount() == 4);
        assertTrue(new File(activity.imagePagerAdapter.getPhoto(0).label).getName().startsWith("IMG_"));
        assertEquals(3, activity.gridAdapter.getSectionCount());
        // Order is now copy, a, b, c, so c is at index 3.
        assertEquals(photos.get(2).getAbsolutePath(), activity.gridAdapter.items.get(3).label);

        // Registering the provider under the media authority lets the scan return a URI.
        Robolectric.setupContentProvider(ScanningMediaProvider.class, "media");
        // View-as-grid scans the current photo and opens the viewer with the scanned URI.
        activity.pagerToolbar.getMenu().performIdentifierAction(R.id.action_view_as_grid, 0);
        List<Intent> viewer = new ArrayList<>();
        // The viewer intent appears only after the scan, so the wait keeps polling started
        // activities.
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                viewer.add(next);
            }
            return !viewer.isEmpty();
        });
        assertEquals(Intent.ACTION_VIEW, viewer.get(0).getAction());
        assertEquals("content://media/external/images/media/7", viewer.get(0).getDataString());
    }

    @Test
    public void albumOpensPickerOrToastsWhenNone() throws Exception {
        addPhotos();
        activity = start();
        // With no app for picking images, the album button shows a toast and starts nothing.
        activity.albumButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No Application found to select image.", ShadowToast.getTextOfLatestToast());

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.picker";
        info.activityInfo.name = "Picker";
        // Registering a handler for this intent lets the second click start the picker.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, info);
        activity.albumButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
    }
}
