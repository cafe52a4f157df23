/*
 * Shows the app's saved photos as a three-column grid split into day sections, with a full-screen
 * swipe pager laid over the grid. loadImages observes ImagesViewModel.images, and each non-empty
 * list refills both GalleryAdapter and ImagePagerAdapter from the same list, so an entry's rank in
 * the grid is also its page index in the pager. Tapping a grid cell resets the pager's transform
 * and shows its container. Back, or an unhandled zoom gesture while the pager toolbar is hidden,
 * runs performZoomOutImageAnimation, which shrinks the pager and hides the container. Long-presses
 * build a selection that switches the top toolbar between the album button and the share, delete
 * and cancel buttons. Images load only once the storage permission check passes.
 */
package elmevan.apps.autostampcamera.photostamp.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;

import app.stamp.camera.core.adapter.SectionedAdapter;
import app.stamp.dialog.LoadingDialog;
import app.stamp.camera.core.gesture.ZoomGestureListener;
import app.mimemex.listeners.BackClickListener;
import app.mimemex.listeners.GalleryPageListener;
import app.mimemex.listeners.MenuItemClickListener;
import app.model.HistoryEntry;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.DateFormatHelper;
import app.gallery.ImagesViewModel;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import elmevan.apps.autostampcamera.R;
import elmevan.apps.autostampcamera.photostamp.utils.StickyHeaderGridLayoutManager;
import elmevan.apps.autostampcamera.photostamp.view.CustomViewPager;
import elmevan.apps.autostampcamera.photostamp.view.FastScrollRecyclerView;

public class MimeMex_ImageGalleryActivity extends AppCompatActivity implements View.OnClickListener {
    public ImageView albumButton;
    public ImageView backButton;
    public ImageView cancelButton;
    public ImagePagerAdapter imagePagerAdapter;
    public CustomViewPager imagePager;
    public RelativeLayout imagePagerContainer;
    public FastScrollRecyclerView galleryRecyclerView;

    public final Rect globalRect = new Rect();
    public GestureDetector gestureDetector;

    public final Point offsetPoint = new Point();
    public Toolbar pagerToolbar;

    public GalleryAdapter gridAdapter;
    public ImageView shareButton;
    public ImageView deleteButton;


    /**
     * dispatchTouchEvent only feeds the gesture detector while this is 1.0 or less; it starts at 0
     * and is public, so other classes may set it.
     */
    public float zoomScale = 0.0f;
    /**
     * Only mode 1 lets touches reach the gesture detector.
     */
    public int viewMode = 1;

    public ZoomGestureListener zoomGestureListener;
    public TextView titleView;

    /**
     * Grid adapter that keeps the flat list in items and the per-day groups in sections. Both
     * lists share the same HistoryEntry objects, so checked flags set through sections are seen
     * through items and selectedItems too.
     */
    public class GalleryAdapter extends SectionedAdapter {

        public Context context;
        public List<List<HistoryEntry>> sections;
        public List<HistoryEntry> items;
        public List<HistoryEntry> selectedItems = new ArrayList<>();
        /**
         * The constructor ends in regroupByDate, which calls updateToolbarState on the activity's
         * toolbar views. Those views must already be found, so the adapter is only built after
         * setContentViewLayout.
         */
        public GalleryAdapter(Context context, List<HistoryEntry> entries) {
            this.context = context;
            sections = new ArrayList<>();
            items = new ArrayList<>();
            items.addAll(entries);
            regroupByDate();
        }

        @Override
        public int getSectionCount() {
            return sections.size();
        }

        @Override
        public int getItemCount(int section) {
            return sections.get(section).size();
        }

        @Override
        public void bindHeader(HeaderHolderBase holder, int section) {
            // An empty section happens when items is empty, because regroupByDate always adds one
            // bucket. Such a header is left unset instead of reading index 0.
            if (holder instanceof HeaderViewHolder && !sections.get(section).isEmpty()) {
                ((HeaderViewHolder) holder).headerTitle.setText(DateFormatHelper.formatTime(sections.get(section).get(0).timestamp, "EEE, MMM dd, yyyy"));
            }
        }

        @Override
        public void bindItem(ItemHolderBase holder, int section, int position) {
            // Each bind sets fresh click and long-click listeners, so the section and position
            // they capture always match the current grouping after a rebind.
            int visibility;
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                RequestManager requestManager = Glide.with(context);
                // label holds a file path; it is turned into a file Uri for Glide, with the
                // placeholder drawable used both while loading and on error.
                Uri uri = Uri.fromFile(new File(sections.get(section).get(position).label));
                RequestBuilder<Drawable> request = requestManager.load(uri);
                RequestOptions options = new RequestOptions().placeholder(R.drawable.image_placeholder);
                request.apply(options.centerCrop().error(R.drawable.image_placeholder))
                        .into(itemHolder.imageView);
                itemHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full-screen pager at this entry (rank is its index there), undoing
                        // the shrink of the zoom-out that last closed it.
                        imagePager.setX(0f);
                        imagePager.setY(0f);
                        imagePager.setScaleX(1f);
                        imagePager.setScaleY(1f);
                        imagePager.setCurrentItem(sections.get(section).get(position).rank, false);
                        pagerToolbar.setVisibility(View.VISIBLE);
                        imagePagerContainer.setVisibility(View.VISIBLE);
                    }
                });
                // The tick overlay follows the entry's checked flag, which long-press toggles and
                // regroupByDate and clearSelection reset.
                if (sections.get(section).get(position).checked) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                itemHolder.selectedIndicator.setVisibility(visibility);
                itemHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        HistoryEntry entry = sections.get(section).get(position);
                        entry.checked = !entry.checked;
                        if (entry.checked) {
                            selectedItems.add(entry);
                        } else {
                            // remove drops the first entry equal to this one. Toggling keeps each
                            // entry in the list at most once.
                            selectedItems.remove(entry);
                        }
                        updateToolbarState();
                        // Rebinding the whole grid refreshes the tick on the pressed cell, and
                        // updateToolbarState has already switched the toolbar buttons.
                        notifyDataSetChanged();
                        return true;
                    }
                });
            }
        }

        @Override
        public HeaderHolderBase createHeaderHolder(ViewGroup parent, int headerType) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.mimemex_gallery_view_header, null));
        }

        @Override
        public ItemHolderBase createItemHolder(ViewGroup itemParent, int itemType) {
            return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.mimemex_gallery_view_item, null));
        }

        /**
         * Cancels selection mode: every entry in every section is unchecked, the list is emptied,
         * the toolbar goes back to the album button and the grid redraws without ticks.
         */
        public void clearSelection() {
            for (int i = 0; i < sections.size(); i++) {
                for (HistoryEntry historyEntry : sections.get(i)) {
                    historyEntry.checked = false;
                }
            }
            selectedItems.clear();
            updateToolbarState();
            notifyDataSetChanged();
        }

        // Puts consecutive entries of the same day into one section.
        public void regroupByDate() {
            // Rank is rewritten here in list order, which is the same order the pager holds, so a
            // grid tap can open the right page. Example: timestamps Mon 10:00, Mon 09:00, Sun
            // 20:00, Mon 08:00 get ranks 0 to 3 and give sections [0,1], [2], [3]. Only neighbours
            // are merged, so the last Monday entry starts a new section. An empty items list
            // leaves one empty section.
            sections.clear();
            List<HistoryEntry> bucket = new ArrayList<>();
            sections.add(bucket);
            int index = 0;
            for (HistoryEntry item : items) {
                item.rank = index;
                item.checked = false;
                index++;
                // Days are compared by their formatted text, case-insensitively, against the
                // bucket's first entry rather than by date arithmetic.
                if (bucket.isEmpty() || DateFormatHelper.formatTime(item.timestamp, "EEE, MMM dd, yyyy")
                        .equalsIgnoreCase(DateFormatHelper.formatTime(bucket.get(0).timestamp, "EEE, MMM dd, yyyy"))) {
                    bucket.add(item);
                } else {
                    bucket = new ArrayList<>();
                    bucket.add(item);
                    sections.add(bucket);
                }
            }
            // Any regrouping, including the one after a reload, drops the whole selection, since
            // every checked flag was just cleared above.
            selectedItems.clear();
            updateToolbarState();
            notifyDataSetChanged();
        }

        public class HeaderViewHolder extends HeaderHolderBase {
            public TextView headerTitle;

            public HeaderViewHolder(View view) {
                super(view);
                headerTitle = view.findViewById(R.id.tvHeaderTitle);
            }
        }

        public class ItemViewHolder extends ItemHolderBase {
            public final ImageView imageView;
            public final ImageView selectedIndicator;

            public ItemViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.ivGalleryImage);
                selectedIndicator = view.findViewById(R.id.ivSelected);
            }
        }

        /**
         * Changes the activity's toolbar, not the grid. No selection shows the album button and a
         * blank title. Any selection shows the count, for example "3 Selected", with share, delete
         * and cancel.
         */
        public void updateToolbarState() {
            if (selectedItems.isEmpty()) {
                titleView.setText("");
                albumButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else {
                titleView.setText(selectedItems.size() + " Selected");
                albumButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Full-screen pager over a copy of the entry list. Each page is the inflated layout view
     * itself, which is also the key object that instantiateItem returns and isViewFromObject
     * compares by identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        public Context context;
        public List<HistoryEntry> photos;

        public ImagePagerAdapter(Context context, List<HistoryEntry> entries) {
            photos = new ArrayList<>();
            this.context = context;
            photos.addAll(entries);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages whose PhotoView scale is 1.0 or more return POSITION_NONE, so they are
            // rebuilt on notifyDataSetChanged; pages zoomed below 1.0, and non-View objects,
            // return POSITION_UNCHANGED and keep their current view. The cast assumes the
            // layout from instantiateItem, which always holds a PhotoView under ivGalleryImage.
            if (object instanceof View && !(((PhotoView) ((View) object).findViewById(R.id.ivGalleryImage)).getScale() < 1.0d)) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final View imageLayout = LayoutInflater.from(context).inflate(R.layout.mimemex_gallery_pager_item_view, null);
            final PhotoView photoView = imageLayout.findViewById(R.id.ivGalleryImage);
            // The tag holds the page index the view was built for.
            photoView.setTag(position);
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {

                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                }
            });
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the photo shows or hides the pager toolbar. unhandledZoom checks
                    // that visibility before it zooms out.
                    pagerToolbar.setVisibility(pagerToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });


            final ProgressBar bar = imageLayout.findViewById(R.id.imageProgress);
            bar.setVisibility(View.VISIBLE);

            // Glide loads into the hidden ImageView, and the listener copies the drawable into the
            // PhotoView. Returning false from both callbacks lets Glide carry on with its normal
            // handling of the hidden target. On failure the progress bar goes away and the
            // PhotoView stays empty.
            RequestBuilder<Drawable> request = Glide.with(context).load(photos.get(position).label);

            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    bar.setVisibility(View.GONE);
                    photoView.setImageDrawable(resource);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    bar.setVisibility(View.GONE);
                    return false;
                }
            };
            request = request.listener(listener);
            request.into((ImageView) imageLayout.findViewById(R.id.ivGalleryImageHidden));
            // The page must be added to the container before it is returned; destroyItem removes
            // the same view.
            container.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns null only for an empty list. An index outside 0 to size-1 still throws from
         * List.get.
         */
        public HistoryEntry getPhoto(int position) {
            if (photos.isEmpty()) {
                return null;
            }
            return photos.get(position);
        }
    }

    /**
     * Connects to the media scanner as soon as it is built. Once connected it scans the file with
     * no MIME type given, and when the scan reports a Uri it opens that Uri in a viewer and then
     * disconnects.
     */
    public class MediaScanConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        public File file;
        public MediaScannerConnection scanner;

        public MediaScanConnectionClient(Context context, File fileToScan) {
            file = fileToScan;
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Intent uriIntent = new Intent(Intent.ACTION_VIEW);
            uriIntent.setData(uri);
            startActivity(uriIntent);
            scanner.disconnect();
        }
    }

    public final Rect visibleRect = new Rect();

    /**
     * Must run after setContentView, because every field here comes from findViewById on that
     * layout. It wires the top toolbar buttons to onClick, sets up the pager toolbar, menu and
     * page listener, and gives the grid a three-column layout manager.
     */
    private void setContentViewLayout() {
        backButton = findViewById(R.id.ivBack);
        albumButton = findViewById(R.id.ivAlbum);
        shareButton = findViewById(R.id.ivShare);
        deleteButton = findViewById(R.id.ivDelete);
        cancelButton = findViewById(R.id.ivCancel);
        titleView = findViewById(R.id.tvTitle);
        backButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        imagePager = findViewById(R.id.vpGallery);
        pagerToolbar = findViewById(R.id.toolbarViewPager);
        pagerToolbar.inflateMenu(R.menu.image_options);
        pagerToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        pagerToolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_more_vert_white));
        pagerToolbar.setNavigationOnClickListener(new BackClickListener(this));
        pagerToolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));

        imagePagerContainer = findViewById(R.id.rlImagePager);
        imagePager.addOnPageChangeListener(new GalleryPageListener(MimeMex_ImageGalleryActivity.this));


        galleryRecyclerView = findViewById(R.id.rvGalleryScreen);
        galleryRecyclerView.setLayoutManager(new StickyHeaderGridLayoutManager(3));

        String rationale = "Allow access to storage to add stamp on photo.";
        // Returns true when access is already there, so images load at once. Otherwise a request
        // goes out under code 101 and onRequestPermissionsResult loads on a grant.
        if (CameraPrefsUtils.checkAndRequestPermissions(this, rationale, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101)) {
            loadImages();
        }

        zoomGestureListener = new ZoomGestureListener(new ZoomGestureListener.ZoomGestureCallback() {
            @Override
            protected void onZoom(boolean zoomed) {

            }

            @Override
            protected void onSwipe(boolean swiped) {

            }

            @Override
            public void unhandledZoom(float scale, float x, float y) {
                // Zooms out only for a scale above 1 while the pager toolbar is hidden; all other
                // gestures are ignored here.
                if (scale > 1.0f) {
                    if (!pagerToolbar.isShown()) {
                        performZoomOutImageAnimation(null);
                    }
                }
            }
        });
        gestureDetector = new GestureDetector(MimeMex_ImageGalleryActivity.this, zoomGestureListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimemex_activity_image_gallery);
        setContentViewLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super is always called, so normal touch dispatch goes on either way, and the detector's
        // own return value is ignored. The detector only watches events in mode 1 with zoomScale
        // at 1.0 or less.
        if (ev == null || viewMode != 1 || this.zoomScale > 1.0f) {
            return super.dispatchTouchEvent(ev);
        }
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public final void loadImages() {
        // The provider gives back the same view model for this activity each time, so every call
        // sees one images LiveData.
        ImagesViewModel imagesViewModel = new ViewModelProvider(this).get(ImagesViewModel.class);
        // Observed already: the folder is listed anew and that observer updates both adapters.
        if (imagesViewModel.images.hasObservers()) {
            imagesViewModel.loadImages();
            return;
        }
        // Only the first call, before any observer is attached, shows the loading dialog and
        // registers the observer. Errors from showing or dismissing the dialog are swallowed.
        LoadingDialog loadingDialog = new LoadingDialog(this);
        try {
            if (loadingDialog.dialog != null && !loadingDialog.dialog.isShowing()) {
                loadingDialog.dialog.show();
            }
        } catch (Exception e) {
        }
        // Tied to this activity's lifecycle, so updates arrive only while it is started. The first
        // update closes the dialog.
        imagesViewModel.images.observe(this, new Observer<List<HistoryEntry>>() {
            @Override
            public void onChanged(List<HistoryEntry> historyEntries) {
                try {
                    if (loadingDialog.dialog != null && loadingDialog.dialog.isShowing()) {
                        loadingDialog.dialog.dismiss();
                    }
                } catch (Exception e) {
                }
                // A null or empty list leaves both adapters as they were.
                if (historyEntries != null && !historyEntries.isEmpty()) {
                    if (imagePagerAdapter != null) {
                        imagePagerAdapter.photos.clear();
                        imagePagerAdapter.photos.addAll(historyEntries);
                        imagePagerAdapter.notifyDataSetChanged();
                        // A refreshed pager jumps back to the first page.
                        imagePager.setCurrentItem(0);
                    } else {
                        imagePagerAdapter = new ImagePagerAdapter(MimeMex_ImageGalleryActivity.this, historyEntries);
                        imagePager.setAdapter(imagePagerAdapter);
                    }

                    if (gridAdapter != null) {
                        gridAdapter.items.clear();
                        gridAdapter.items.addAll(historyEntries);
                        // Replacing items then regrouping recomputes the ranks to match the
                        // pager's new order and clears the selection.
                        gridAdapter.regroupByDate();
                    } else {
                        gridAdapter = new GalleryAdapter(MimeMex_ImageGalleryActivity.this, historyEntries);
                        galleryRecyclerView.setAdapter(gridAdapter);
                    }

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With the pager open, back returns to the grid.
        if (imagePagerContainer.getVisibility() == View.VISIBLE) {
            performZoomOutImageAnimation(null);
            return;
        }
        // With the pager hidden, back closes the activity.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 100 leads to the same storage check as start-up. Images load now
        // only if access is already granted; otherwise code 101 is requested again.
        if (requestCode == 100 && CameraPrefsUtils.checkAndRequestPermissions(this, "Allow access to storage to add stamp on photo.", new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101)) {
            loadImages();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAlbum:
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                // resolveActivity returns null when no installed app handles this intent; in that
                // case a toast is shown instead of starting it.
                photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (photoPickerIntent.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(MimeMex_ImageGalleryActivity.this, "No Application found to select image.", Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(photoPickerIntent);
                return;
            case R.id.ivBack:
                onBackPressed();
                return;
            case R.id.ivCancel:
                if (gridAdapter != null) {
                    gridAdapter.clearSelection();
                    return;
                }
                return;
            case R.id.ivDelete:
                if (gridAdapter != null) {
                    // The selected files go, and the view model lists the folder again.
                    for (HistoryEntry entry : gridAdapter.selectedItems) {
                        new File(entry.label).delete();
                    }
                    // Since the observer is normally attached already, this only asks the view
                    // model to reload. The observer then refills both adapters, and regroupByDate
                    // clears the selection.
                    loadImages();
                }
                return;
            case R.id.ivShare:
                if (gridAdapter != null) {
                    // Only reachable with a selection, since the share button is shown only then.
                    // Every selected file becomes a content Uri in one multi-item send.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.setType("image/*");
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (HistoryEntry photo : gridAdapter.selectedItems) {
                        // The authority must match a FileProvider declared for this package.
                        // getUriForFile throws IllegalArgumentException for a file outside the
                        // provider's configured paths.
                        String authority = getPackageName() + ".FileProvider";
                        File file = new File(photo.label);
                        Uri photoURI = FileProvider.getUriForFile(MimeMex_ImageGalleryActivity.this, authority, file);
                        uris.add(photoURI);
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    try {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                        startActivity(Intent.createChooser(shareIntent, "Share On :)"));
                        return;
                    } catch (ActivityNotFoundException e) {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                        startActivity(Intent.createChooser(shareIntent, "Share On :)"));
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // Code 101 matches the request made with the storage permission. An empty
                // grantResults means the request was cancelled.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadImages();
                    return;
                }
                return;
        }
    }

    /**
     * Closes the pager with a 200 ms animation that moves its top-left to visibleRect and scales
     * it to 0 about its pivot, which is the centre by default. The container is then made
     * INVISIBLE, keeping its layout space, on end or cancel. The shrunk transform stays until a
     * grid tap resets it.
     */
    public void performZoomOutImageAnimation(View view) {
        // With a view, visibleRect becomes that view's visible area relative to the pager
        // container. Example: a view at global (300, 500) in a container at global (0, 80) gives
        // left 300, top 420. With null, as both calls in this class pass, visibleRect keeps its
        // last value, all zeros until a view is given.
        if (view != null) {
            view.getGlobalVisibleRect(visibleRect);
            imagePagerContainer.getGlobalVisibleRect(globalRect, offsetPoint);
            visibleRect.offset(-offsetPoint.x, -offsetPoint.y);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(imagePager, View.X, visibleRect.left))
                .with(ObjectAnimator.ofFloat(imagePager, View.Y, visibleRect.top))
                .with(ObjectAnimator.ofFloat(imagePager, View.SCALE_X, 0f))
                .with(ObjectAnimator.ofFloat(imagePager, View.SCALE_Y, 0f));
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                imagePagerContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imagePagerContainer.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
    }
}
