/*
 * Runs a camera screen that overlays time, signature, logo and location stamps on the live preview
 * and then draws the same stamps into each captured photo before saving it. Settings are read from
 * shared preferences, partly through CameraPrefsUtils. The listener's onCameraOpened lays out the
 * preview stamps and records the preview size, and SaveStampTask later divides the saved stamp
 * positions by that size to place each stamp on the decoded photo, then saves it, registers it and
 * tags GPS. The pictureRequested flag gates the capture button between pictures. Picture size
 * follows a saved aspect ratio and resolution, which the full-screen toggle rewrites and
 * applyPictureSize hands to the camera.
 */
package elmevan.apps.autostampcamera.photostamp.activities;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.otaliastudios.cameraview.CameraView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;

import app.callback.LocationCallback;
import app.gallery.ImagesViewModel;
import app.mimemex.listeners.HideViewRunnable;
import app.mimemex.listeners.LocationStampRunnable;
import app.mimemex.listeners.LocationUpdateListener;
import app.mimemex.listeners.LogoStampRunnable;
import app.mimemex.listeners.RefreshTimerTask;
import app.mimemex.listeners.SignatureStampRunnable;
import app.mimemex.listeners.TimeStampRunnable;
import app.stamp.camera.core.location.LocationFetcher;
import app.model.HistoryEntry;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.DateFormatHelper;
import app.stamp.util.StampConfig;
import app.stamp.util.StampUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Collection;
import java.util.Timer;

import elmevan.apps.autostampcamera.R;

public class MimeMex_MainActivity extends AppCompatActivity implements View.OnClickListener, LocationCallback {

    /**
     * Points at either the horizontal or the vertical date TextView, chosen from the
     * TimeStampOrientation preference in onCreate and again each time the camera opens; its text
     * at the moment a picture arrives is the time that gets drawn on the photo.
     */
    public TextView dateStampView;
    /**
     * Built without a Looper argument on the thread that constructs the activity, so handleMessage
     * runs there and may change views. Message code 1 rewrites the date text with the current time
     * in timeFormat; any other code does nothing. onCameraOpened sends code 1 once so the text is
     * filled at once.
     */
    public Handler dateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    dateStampView.setText(DateFormatHelper.formatNow(timeFormat));
            }
        }
    };
    /**
     * Like dateStampView, this field is switched between a horizontal and a vertical TextView by
     * its orientation preference.
     */
    public TextView signatureStampView;
    /**
     * Switched the same way by LocationStampOrientation; its text when a picture arrives becomes
     * the location stamp on the photo.
     */
    public TextView locationStampView;
    public CameraView cameraView;
    public ProgressBar progressBar;
    public ImageView flashButton;

    /**
     * Created and started in onCameraOpened only when the current-location option is on and
     * gpsDisabled is false; onActivityResult starts it again when request 1 returns RESULT_OK.
     */
    public LocationFetcher locationTracker;
    /**
     * Orientation 0 selects the horizontal preview view and any other value the vertical one,
     * while SaveStampTask rotates the drawn stamp only for the value 1.
     */
    public int locationOrientationIndex = 0;
    /**
     * Set to true when request 1 comes back without RESULT_OK; nothing in this class sets it back
     * to false, so later camera opens skip creating a LocationFetcher.
     */
    public boolean gpsDisabled = false;
    public ImageView capturedImageView;

    public int signatureOrientation = 0;
    public int timeOrientation = 0;
    /**
     * True once the camera has opened or the last picture has arrived; the capture button takes a
     * picture only while it is true and clears it, so taps during a capture only animate.
     */
    public boolean pictureRequested = false;

    public int dateStampHeight;
    /**
     * Default date pattern; onResume replaces it with the TimeFormat preference each time the
     * screen returns.
     */
    public String timeFormat = "MMM dd,yyyy hh:mm:ss a";
    public ImageView fullScreenButton;
    public ImageView logoView;
    /**
     * Loaded from the hide_stamp_while_capture preference each time the camera opens.
     */
    public boolean hideStampWhileCapture;
    public int locationStampHeight;
    public int locationStampWidth;
    public int signatureHeight;
    public int signatureWidth;
    public int dateStampWidth;
    /**
     * Drives RefreshTimerTask once a second; replaced on each camera open and cancelled in
     * onDestroy.
     */
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimemex_activity_main);
        fullScreenButton = findViewById(R.id.ivFullScreen);
        fullScreenButton.setOnClickListener(this);
        capturedImageView = findViewById(R.id.imgCapturedImage);
        capturedImageView.setOnClickListener(this);
        flashButton = findViewById(R.id.imgFlash);
        flashButton.setOnClickListener(this);
        findViewById(R.id.imgFlipCamera).setOnClickListener(this);
        findViewById(R.id.imgCapture).setOnClickListener(this);
        findViewById(R.id.imgSettings).setOnClickListener(this);
        // Orientation 0 picks the horizontal TextView and anything else the vertical one;
        // onCameraOpened makes the same choice again and also hides the unused twin.
        timeOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "TimeStampOrientation", 0);
        dateStampView = findViewById(timeOrientation == 0 ? R.id.txtDateStamp : R.id.txtVerticalDateStamp);
        signatureOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "SignatureStampOrientation", 0);
        signatureStampView = findViewById(signatureOrientation == 0 ? R.id.txtSignatureStamp : R.id.txtVerticalSignatureStamp);
        logoView = findViewById(R.id.ivLogo);
        locationOrientationIndex = CameraPrefsUtils.getIntPref(getBaseContext(), "LocationStampOrientation", 0);
        locationStampView = findViewById(locationOrientationIndex == 0 ? R.id.txtLocationStamp : R.id.txtVerticalLocationStamp);
        progressBar = findViewById(R.id.imageProgress);
        cameraView = findViewById(R.id.camera);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        cameraView.setMode(Mode.PICTURE);
        // The listener's onCameraOpened sets up the preview stamps and its onPictureTaken starts
        // saving; both depend on this registration.
        cameraView.addCameraListener(cameraListener);
        // FlashStatus defaults to 2, which is AUTO. A stored value outside 0 to 2 matches no case
        // and leaves both the camera flash and the button icon unchanged.
        int flashStatus = getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).getInt("FlashStatus", 2);
        if (cameraView != null) {
            switch (flashStatus) {
                case 0:
                    cameraView.setFlash(Flash.OFF);
                    flashButton.setImageResource(R.drawable.ic_flash_off_white);
                    break;
                case 1:
                    cameraView.setFlash(Flash.ON);
                    flashButton.setImageResource(R.drawable.ic_flash_on_white);
                    break;
                case 2:
                    cameraView.setFlash(Flash.AUTO);
                    flashButton.setImageResource(R.drawable.ic_flash_auto_white);
                    break;
            }
        }
        // When this returns false, the thumbnail observer is started instead from
        // onRequestPermissionsResult under the same code 101, if the user grants the permission.
        if (CameraPrefsUtils.checkAndRequestPermissions(this, "Allow access to storage to add stamp on photo.",
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101)) {
            observeCapturedImage();
        }
    }

    /**
     * Shows the newest of the app's photos as the capture thumbnail. The view model is the
     * activity's own, so every caller here observes the same instance.
     */
    public final void observeCapturedImage() {
        ImagesViewModel imagesViewModel = new ViewModelProvider(this).get(ImagesViewModel.class);

        imagesViewModel.images.observe(this, new Observer<List<HistoryEntry>>() {
            @Override
            public void onChanged(List<HistoryEntry> rawImages) {
                // Skips a null or empty list and an activity that is finishing, so Glide is not
                // asked to load into a view being torn down; the application context ties the
                // request to the app rather than to this activity.
                if (rawImages != null && !rawImages.isEmpty() && !isFinishing()) {
                    Glide.with(getApplicationContext())
                            .load(rawImages.get(0).label)
                            .apply(new RequestOptions().circleCrop())
                            .into(capturedImageView);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        // With capture_with_volume_down on, which is the default, both volume keys take pictures;
        // turning it off hands every key back to normal dispatch.
        if (!getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).getBoolean("capture_with_volume_down", true)) {
            return super.dispatchKeyEvent(keyEvent);
        } else {
            switch (keyCode) {
                // A picture is requested on ACTION_DOWN only, yet the key event is consumed for
                // every action so the system volume never changes. This path does not check or
                // clear pictureRequested, unlike the capture button.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN && cameraView != null) {
                        cameraView.takePicture();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN && cameraView != null) {
                        cameraView.takePicture();
                    }
                    return true;
                default:
                    return super.dispatchKeyEvent(keyEvent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so RefreshTimerTask stops before the camera is torn down.
        if (timer != null) {
            timer.cancel();
        }
        cameraView.clearCameraListeners();
        cameraView.clearFrameProcessors();
        cameraView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume so a pattern changed in the settings screen applies to the next
        // date refresh.
        timeFormat = getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).getString("TimeFormat", "MMM dd,yyyy hh:mm:ss a");
        // The size selector has to be in place before open so the camera picks the saved
        // resolution for this session.
        applyPictureSize();
        cameraView.open();
        // The icon reflects whether the saved ratio and resolution equal the full-screen pair;
        // isFullScreenSelected may compute and cache that pair as a side effect, and gives false
        // while camera options are not yet known.
        fullScreenButton.setImageResource(isFullScreenSelected() ? R.drawable.ic_aspect_ratio_white1 : R.drawable.ic_aspect_ratio_white);
    }

    /**
     * Returns the greatest supported picture size of the given ratio and caches it under
     * selected_full_screen_resolutions; once cached, that size is returned whatever ratio is
     * passed. Null comes back, uncached, when camera options are unavailable, the ratio is null or
     * no size matches, so a later call retries.
     */
    public final Size findFullScreenResolution(AspectRatio aspectRatio) {
        Size cached = CameraPrefsUtils.getObjectPref(this, "selected_full_screen_resolutions", Size.class);
        if (cached != null) return cached;

        ArrayList<Size> sizesList = new ArrayList<>();
        final CameraOptions cameraOptions = cameraView.getCameraOptions();
        if (cameraOptions == null) return null;
        ArrayList<Size> resolution = new ArrayList<>(cameraOptions.getSupportedPictureSizes());
        for (Size size : resolution) {
            if (aspectRatio != null && aspectRatio.matches(size)) {
                sizesList.add(size);
            }
        }
        if (sizesList.isEmpty()) {
            return null;
        } else {
            // Sorting by Size's natural order, which compares areas, then reversing puts the
            // largest first: 1280x720, 1920x1080 and 640x360 at 16:9 yield 1920x1080.
            Collections.sort(sizesList);
            Collections.reverse(sizesList);

            CameraPrefsUtils.setObjectPref(this, "selected_full_screen_resolutions", sizesList.get(0));

            return sizesList.get(0);
        }
    }

    /**
     * True only when the saved aspect ratio and saved resolution both equal the full-screen pair;
     * a null ratio or resolution, as before the camera has reported its options, gives false.
     */
    public final boolean isFullScreenSelected() {
        AspectRatio aspectRatio = getFullScreenAspectRatio();
        Size resolution = findFullScreenResolution(aspectRatio);
        return aspectRatio != null && resolution != null
                && aspectRatio.equals(CameraPrefsUtils.getObjectPref(this, "selected_asect_ratio", AspectRatio.class))
                && resolution.equals(CameraPrefsUtils.getObjectPref(this, "selected_resolutions", Size.class));
    }

    /**
     * Chooses the full-screen picture ratio: the display's own ratio if the camera supports it,
     * else 9:16 if supported, else null. The result, null included, is stored under
     * selected_full_screen_asect_ratio, while an unopened camera returns null without storing
     * anything.
     */
    public final AspectRatio getFullScreenAspectRatio() {
        AspectRatio cached = CameraPrefsUtils.getObjectPref(this, "selected_full_screen_asect_ratio", AspectRatio.class);
        if (cached != null) {
            return cached;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // AspectRatio.of reduces the pair by its greatest common divisor, so a 1080x2340 display
        // gives 6:13 and a 1080x1920 display gives 9:16.
        AspectRatio deviceAspectRatio = AspectRatio.of(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Fallback tried only when the display ratio itself is not among the supported picture
        // ratios.
        AspectRatio fullsizeAspectRatio = AspectRatio.of(9, 16);

        if (cameraView.getCameraOptions() == null) return null;

        Collection<AspectRatio> supportRatios = cameraView.getCameraOptions().getSupportedPictureAspectRatios();

        if (!supportRatios.contains(deviceAspectRatio)) {
            if (supportRatios.contains(fullsizeAspectRatio)) {
                deviceAspectRatio = fullsizeAspectRatio;
            } else {
                deviceAspectRatio = null;
            }
        }

        CameraPrefsUtils.setObjectPref(this, "selected_full_screen_asect_ratio", deviceAspectRatio);

        return deviceAspectRatio;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // For request 1, RESULT_OK starts location updates. Any other result shows a toast
        // and sets gpsDisabled, which stops later camera openings from creating a LocationFetcher.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (locationTracker != null) {
                    locationTracker.start();
                }
            } else {
                Toast.makeText(this, R.string.please_enable_gps_to_update_locatioon, Toast.LENGTH_LONG).show();
                gpsDisabled = true;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        // Stays 0 unless the flash case changes it, so the AUTO and TORCH branch saves 0, the code
        // onCreate maps to OFF.
        int flashStatus = 0;
        switch (view.getId()) {
            case R.id.imgSettings:
                startActivity(new Intent(this, MimeMex_StampSettingsActivity.class));
                break;
            case R.id.imgFlipCamera:
                if (cameraView != null) {
                    // BACK switches to FRONT and FRONT switches to BACK.
                    switch (cameraView.getFacing()) {
                        case BACK:
                            cameraView.setFacing(Facing.FRONT);
                            break;
                        case FRONT:
                            cameraView.setFacing(Facing.BACK);
                            break;
                    }
                    // Rerun after flipping because the size selector returns different candidates
                    // for the back and the front camera.
                    applyPictureSize();
                }
                ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.flip_animation);
                anim.setTarget(findViewById(R.id.imgFlipCamera));
                anim.setDuration(1000);
                anim.start();
                break;
            case R.id.imgCapture:
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setDuration(200L);
                view.startAnimation(scaleAnimation);
                // The capture overlay is made visible and HideViewRunnable is posted on it 200 ms
                // later, matching the 200 ms button animation.
                View captureView = findViewById(R.id.viewCapture);
                captureView.setVisibility(View.VISIBLE);
                captureView.postDelayed(new HideViewRunnable(this, captureView), 200L);
                // Clearing pictureRequested here means further taps only animate until
                // onPictureTaken or the next camera open sets it again.
                if (cameraView != null && pictureRequested) {
                    cameraView.takePicture();
                    pictureRequested = false;
                }
                break;
            case R.id.imgFlash:
                if (cameraView != null) {
                    // Cycles OFF to ON to AUTO, and both AUTO and TORCH go to OFF.
                    switch (cameraView.getFlash()) {
                        case OFF:
                            flashStatus = 1;
                            flashButton.setImageResource(R.drawable.ic_flash_on_white);
                            cameraView.setFlash(Flash.ON);
                            break;
                        case ON:
                            flashStatus = 2;
                            flashButton.setImageResource(R.drawable.ic_flash_auto_white);
                            cameraView.setFlash(Flash.AUTO);
                            break;
                        case AUTO:
                        case TORCH:
                            flashButton.setImageResource(R.drawable.ic_flash_off_white);
                            cameraView.setFlash(Flash.OFF);
                            break;
                    }
                    // Persisted so onCreate restores the same mode on the next launch: 1 is ON, 2
                    // is AUTO, 0 is OFF.
                    CameraPrefsUtils.setIntPref(this, "FlashStatus", flashStatus);
                }
                break;
            case R.id.imgCapturedImage:
                // The ACTION_VIEW intent carries only a MIME type; resolveActivity is checked
                // first because startActivity throws when no app can handle the intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(this, "No Application found to select image.", Toast.LENGTH_LONG).show();
                    break;
                }
                startActivity(intent);
                break;
            case R.id.ivFullScreen:
                // From full screen this switches to the largest 3:4 size; otherwise to the
                // full-screen ratio and resolution. Stamp positions are reset because
                // SaveStampTask reads them as preview pixels and the preview changes, and the
                // camera is closed and reopened so the new size takes effect.
                if (isFullScreenSelected()) {
                    // For example 3000x4000, 2448x3264 and 1080x1920 leave the first two as 3:4
                    // matches, and 3000x4000, the largest, becomes the saved resolution.
                    AspectRatio deviceAspectRatio = AspectRatio.of(3, 4);
                    ArrayList<Size> sizesList = new ArrayList<>();
                    final CameraOptions cameraOptions = cameraView.getCameraOptions();
                    if (cameraOptions != null) {
                        ArrayList<Size> resolution = new ArrayList<>(cameraOptions.getSupportedPictureSizes());
                        for (Size size : resolution) {
                            if (deviceAspectRatio.matches(size)) {
                                sizesList.add(size);
                            }
                        }
                        if (!sizesList.isEmpty()) {
                            Collections.sort(sizesList);
                            Collections.reverse(sizesList);
                            CameraPrefsUtils.setObjectPref(this, "selected_asect_ratio", deviceAspectRatio);
                            CameraPrefsUtils.setObjectPref(this, "selected_resolutions", sizesList.get(0));
                            StampUtils.resetStampPositions(this);
                            applyPictureSize();
                            cameraView.close();
                            cameraView.open();
                        }
                    }
                    // The icon is set even when no 3:4 size was found and the saved selection is
                    // unchanged.
                    fullScreenButton.setImageResource(R.drawable.ic_aspect_ratio_white);

                } else {
                    AspectRatio deviceAspectRatio = getFullScreenAspectRatio();
                    Size deviceResolution = findFullScreenResolution(deviceAspectRatio);
                    // If either is null, as when the camera has not yet reported its options, the
                    // saved selection and stamp positions are left as they are.
                    if (deviceAspectRatio != null && deviceResolution != null) {
                        CameraPrefsUtils.setObjectPref(this, "selected_asect_ratio", deviceAspectRatio);
                        CameraPrefsUtils.setObjectPref(this, "selected_resolutions", deviceResolution);
                        StampUtils.resetStampPositions(this);
                        applyPictureSize();
                        cameraView.close();
                        cameraView.open();
                    }
                    fullScreenButton.setImageResource(R.drawable.ic_aspect_ratio_white1);
                }
                break;
        }
    }

    /**
     * Installs a picture-size selector from the saved resolution and ratio; with no saved
     * resolution nothing is installed and the camera keeps its own choice. The selector ignores
     * the list it is handed and works from the saved values and the camera's supported sizes.
     */
    public final void applyPictureSize() {
        final Size selectedResolution = CameraPrefsUtils.getObjectPref(this, "selected_resolutions", Size.class);
        final AspectRatio selectedAspectRatio = CameraPrefsUtils.getObjectPref(this, "selected_asect_ratio", AspectRatio.class);

        if (selectedResolution != null) {
            cameraView.setPictureSize(new SizeSelector() {
                @Override
                public List<Size> select(final List<Size> source) {

                    // The back camera gets the saved resolution as its only candidate.
                    if (cameraView.getFacing() == Facing.BACK) {
                        final ArrayList<Size> list = new ArrayList<>();
                        list.add(selectedResolution);
                        return list;
                    } else {
                        // The front camera gets every supported size matching the saved ratio,
                        // largest first, or every supported size largest first when none match or
                        // no ratio was saved.
                        final ArrayList<Size> matchingSizes = new ArrayList<>();
                        final CameraOptions cameraOptions = cameraView.getCameraOptions();

                        // Null camera options give an empty list, which reaches the fallback
                        // branch and is returned empty.
                        final ArrayList<Size> resolution = (cameraOptions != null) ? new ArrayList<Size>(cameraOptions.getSupportedPictureSizes()) : new ArrayList<Size>();
                        for (final Size size : resolution) {
                            if (selectedAspectRatio != null && selectedAspectRatio.matches(size)) {
                                matchingSizes.add(size);
                            }
                        }

                        if (!matchingSizes.isEmpty()) {
                            Collections.sort(matchingSizes);
                            Collections.reverse(matchingSizes);
                            return matchingSizes;
                        } else {
                            Collections.sort(resolution);
                            Collections.reverse(resolution);
                            return resolution;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 matches the request code used in onCreate and when a picture arrives. Only the
        // thumbnail observer starts here, so a picture whose save asked for permission is not
        // saved afterwards.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                observeCapturedImage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume reopens it and
        // reinstalls the size selector.
        cameraView.close();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * A field initializer, so the listener is built with the activity instance and already exists
     * when onCreate registers it.
     */
    public CameraListener cameraListener = new CameraListener() {
        @Override
        public void onPictureTaken(final PictureResult result) {
            // Re-enables the capture button as soon as a picture arrives, before saving starts and
            // whether or not saving is allowed.
            pictureRequested = true;
            if (CameraPrefsUtils.checkAndRequestPermissions(MimeMex_MainActivity.this,
                    "Allow access to artphotoeffect and storage to capture and store photos",
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101)) {
                // The stamp texts are read from the preview views here on the main thread, so the
                // photo carries the time and place the preview showed when the picture arrived; a
                // null text becomes an empty string.
                new SaveStampTask(result.getData(), dateStampView.getText() != null ? dateStampView.getText().toString() : "", locationStampView.getText() != null ? locationStampView.getText().toString() : "").execute();
            }
        }

        @Override
        public void onCameraOpened(final CameraOptions cameraOptions) {
            // Opening the camera also enables the capture button.
            pictureRequested = true;
            // The whole stamp setup runs 100 ms after the open callback, on the main thread
            // through the view's queue.
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraOptions != null) {
                        final Gson gson = new Gson();
                        // The supported ratios and sizes are stored as JSON strings under
                        // support_asect_ratio and support_resolutions.
                        String aspectRatiosJson = gson.toJson(cameraOptions.getSupportedPictureAspectRatios());
                        if (TextUtils.isEmpty(aspectRatiosJson)) {
                            throw new IllegalStateException("Aspect ratio list is null @MimeMex_MainActivity");
                        }
                        CameraPrefsUtils.setStringPref(MimeMex_MainActivity.this.getBaseContext(), "support_asect_ratio", aspectRatiosJson);
                        String sizesJson = gson.toJson(cameraOptions.getSupportedPictureSizes());
                        if (TextUtils.isEmpty(sizesJson)) {
                            throw new IllegalStateException("Size list is null @MimeMex_MainActivity");
                        }
                        CameraPrefsUtils.setStringPref(MimeMex_MainActivity.this.getBaseContext(), "support_resolutions", sizesJson);
                        // The flash button stays visible only when exactly four flash modes are
                        // reported; any other count hides it.
                        if (cameraOptions.getSupportedFlash().size() == 4) {
                            flashButton.setVisibility(View.VISIBLE);

                        } else {
                            flashButton.setVisibility(View.GONE);
                        }

                    } else if (!cameraView.getFacing().equals(Facing.FRONT)) {
                        // Without options, the button shows for any camera that is not the front
                        // one.
                        flashButton.setVisibility(View.VISIBLE);

                    } else {
                        flashButton.setVisibility(View.GONE);

                    }

                    int previewHeight;

                    // The width and height saved below are the preview size SaveStampTask divides
                    // stamp positions by; if never saved, it uses 200 for each.
                    cameraView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    previewHeight = cameraView.getHeight();
                    CameraPrefsUtils.setIntPref(MimeMex_MainActivity.this, "PreviewWidth", cameraView.getWidth());
                    CameraPrefsUtils.setIntPref(getBaseContext(), "PreviewHeight", previewHeight);
                    hideStampWhileCapture = CameraPrefsUtils.getBooleanPref(MimeMex_MainActivity.this, "hide_stamp_while_capture", false);
                    SharedPreferences prefs = getSharedPreferences("CameraPrefs", MODE_PRIVATE);
                    // The time stamp defaults to on; signature, logo and location stamps default
                    // to off.
                    if (prefs.getBoolean("TimeStampEnabled", true)) {

                        int timeOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "TimeStampOrientation", 0);
                        MimeMex_MainActivity.this.timeOrientation = timeOrientation;
                        View otherDateStampView;
                        if (timeOrientation == 0) {
                            dateStampView = findViewById(R.id.txtDateStamp);
                            otherDateStampView = findViewById(R.id.txtVerticalDateStamp);
                        } else {
                            dateStampView = findViewById(R.id.txtVerticalDateStamp);
                            otherDateStampView = findViewById(R.id.txtDateStamp);
                        }
                        // Only the chosen date view stays; its twin is hidden so a changed
                        // orientation never leaves both on screen.
                        otherDateStampView.setVisibility(View.GONE);

                        dateHandler.sendMessage(dateHandler.obtainMessage(1));

                        String timeFontFormat = CameraPrefsUtils.getStringPref(getBaseContext(), "TimeFontFormat", "OpenSans-Regular.ttf");
                        StampUtils.applyFontTo(getBaseContext(), timeFontFormat, dateStampView);
                        // One-argument setTextSize takes sp, while SaveStampTask converts the same
                        // number as dp and then scales it to the photo.
                        dateStampView.setTextSize(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeFontSize", 14));

                        // Each camera open replaces the last open's timer, and onDestroy cancels
                        // the last one.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer();
                        // Fixed-rate schedule on the Timer's own thread: RefreshTimerTask runs at
                        // once and then every 1000 ms.
                        timer.scheduleAtFixedRate(new RefreshTimerTask(MimeMex_MainActivity.this), 0L, 1000L);
                        // Queued on the main thread behind the font and text setup above.
                        dateStampView.post(new TimeStampRunnable(MimeMex_MainActivity.this));

                    } else {
                        // When the time stamp is off, whichever date view the field currently
                        // holds is hidden.
                        dateStampView.setVisibility(View.GONE);
                    }
                    if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("SignatureStampEnabled", false)) {
                        // Mirrors the time stamp: the orientation picks the view, the twin is
                        // hidden, and font, size and text come from preferences.
                        final int signatureOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "SignatureStampOrientation", 0);
                        MimeMex_MainActivity.this.signatureOrientation = signatureOrientation;
                        if (signatureOrientation == 0) {
                            MimeMex_MainActivity.this.signatureStampView = findViewById(R.id.txtSignatureStamp);
                            final View verticalSignatureStampView = findViewById(R.id.txtVerticalSignatureStamp);

                            verticalSignatureStampView.setVisibility(View.GONE);
                        } else {
                            MimeMex_MainActivity.this.signatureStampView = findViewById(R.id.txtVerticalSignatureStamp);
                            final View horizontalSignatureStampView = findViewById(R.id.txtSignatureStamp);
                            horizontalSignatureStampView.setVisibility(View.GONE);
                        }
                        StampUtils.applyFontTo(getBaseContext(), CameraPrefsUtils.getStringPref(getBaseContext(), "SignatureFontFormat", "OpenSans-Regular.ttf"), MimeMex_MainActivity.this.signatureStampView);
                        MimeMex_MainActivity.this.signatureStampView.setTextSize(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureFontSize", 14));
                        // SignatureStampText defaults to the word Signature, the same default
                        // SaveStampTask draws.
                        MimeMex_MainActivity.this.signatureStampView.setText(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("SignatureStampText", "Signature"));
                        MimeMex_MainActivity.this.signatureStampView.post(new SignatureStampRunnable(MimeMex_MainActivity.this));
                    } else {
                        MimeMex_MainActivity.this.signatureStampView.setVisibility(View.GONE);
                    }
                    if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("tag_add_logo", false)) {
                        // The logo bitmap is stored under tag_logo; SaveStampTask reads the same
                        // key and skips the logo when it is null.
                        MimeMex_MainActivity.this.logoView.setImageBitmap(CameraPrefsUtils.getBitmapPref(MimeMex_MainActivity.this, "tag_logo"));
                        MimeMex_MainActivity.this.logoView.post(new LogoStampRunnable(MimeMex_MainActivity.this));
                    } else {
                        MimeMex_MainActivity.this.logoView.setVisibility(View.GONE);
                    }
                    if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("LocationStampEnabled", false)) {
                        final int locationOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "LocationStampOrientation", 0);
                        MimeMex_MainActivity.this.locationOrientationIndex = locationOrientation;
                        if (locationOrientation == 0) {
                            MimeMex_MainActivity.this.locationStampView = findViewById(R.id.txtLocationStamp);
                            final View verticalLocationStampView = findViewById(R.id.txtVerticalLocationStamp);
                            verticalLocationStampView.setVisibility(View.GONE);
                        } else {
                            MimeMex_MainActivity.this.locationStampView = findViewById(R.id.txtVerticalLocationStamp);
                            final View horizontalLocationStampView = findViewById(R.id.txtLocationStamp);
                            horizontalLocationStampView.setVisibility(View.GONE);
                        }

                        MimeMex_MainActivity.this.locationStampView.setTextSize(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationFontSize", 14));
                        final String locationFontFormat = CameraPrefsUtils.getStringPref(getBaseContext(), "LocationFontFormat", "OpenSans-Regular.ttf");
                        StampUtils.applyFontTo(getBaseContext(), locationFontFormat, MimeMex_MainActivity.this.locationStampView);
                        // CurrentLocationSelected, on by default, chooses live tracking; otherwise
                        // the custom text is shown and geocoded to coordinates.
                        if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("CurrentLocationSelected", true)) {
                            // Shows the last stored CurrentLocation text while the LocationFetcher
                            // starts.
                            MimeMex_MainActivity.this.locationStampView.setText(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CurrentLocation", ""));
                            LocationUpdateListener locationUpdateListener = new LocationUpdateListener(MimeMex_MainActivity.this);
                            // After the user has declined request 1, no fetcher is created and the
                            // stamp keeps the stored text.
                            if (!MimeMex_MainActivity.this.gpsDisabled) {
                                locationTracker = new LocationFetcher(MimeMex_MainActivity.this, locationUpdateListener);
                                locationTracker.start();
                            }
                        } else {
                            MimeMex_MainActivity.this.locationStampView.setText(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CustomLocation", ""));
                            final String customLocation = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CustomLocation", "");
                            // The lookup blocks, so it runs off the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Address address = null;
                                    try {
                                        // Asks for at most one match; any exception is printed and
                                        // treated the same as no match.
                                        List<Address> addresses = new Geocoder(MimeMex_MainActivity.this).getFromLocationName(customLocation, 1);

                                        if (addresses != null && !addresses.isEmpty()) {
                                            address = addresses.get(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (address != null) {
                                        CameraPrefsUtils.setDoublePref(MimeMex_MainActivity.this, "Longitude", address.getLongitude());
                                        CameraPrefsUtils.setDoublePref(MimeMex_MainActivity.this, "Latitude", address.getLatitude());
                                    } else {
                                        // No match stores 0.0 for both, which SaveStampTask takes
                                        // as no position and so writes no GPS tags.
                                        CameraPrefsUtils.setDoublePref(MimeMex_MainActivity.this, "Longitude", 0.0);
                                        CameraPrefsUtils.setDoublePref(MimeMex_MainActivity.this, "Latitude", 0.0);
                                    }
                                }
                            }).start();

                        }
                        // Queued after the view, size, font and text are set, so
                        // LocationStampRunnable sees the final setup.
                        MimeMex_MainActivity.this.locationStampView.post(new LocationStampRunnable(MimeMex_MainActivity.this));
                    } else {
                        MimeMex_MainActivity.this.locationStampView.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }
    };

    /**
     * Decodes, stamps and saves one captured JPEG off the main thread, then shows the saved file
     * as the thumbnail. The two stamp texts are fixed at construction, while fonts, colours,
     * positions and the preview size are read from preferences during doInBackground.
     */
    public class SaveStampTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute on the main thread; null means no
         * media file was available.
         */
        public String resultPath;
        public byte[] imageBytes;
        public String locationText;
        public String timeText;

        public SaveStampTask(byte[] imageBytes, String timeText, String locationText) {
            this.imageBytes = imageBytes;
            this.timeText = timeText;
            this.locationText = locationText;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before work starts and hidden in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... params) {
            File imageFile;
            BitmapFactory.Options bitmapOptions;
            final Bitmap workingBitmap;
            int sampleSize;
            Paint paint;
            Canvas canvas;
            int defaultTimeColor;
            int timeColor;
            Typeface stampTypeface;
            Matrix matrix;
            float previewHeight;
            float previewWidth;
            float widthRatioFactor;
            float heightRatioFactor;
            float xComponent;
            float yComponent;
            float stampX;
            float stampY;
            Rect bounds;

            Bitmap stampLogoBitmap;

            Runtime runtime;

            long freeMemory;
            long requiredMemory;
            String stampTimeText;

            byte[] jpeg = this.imageBytes;

            // Created before decoding; when it is null the photo is still decoded and stamped but
            // nothing is saved.
            imageFile = StampUtils.createMediaFile(1);
            // Walks the JPEG segment markers; the bitmap below is drawn without rotation
            if (jpeg != null) {
                int offset = 0;
                while (true) {
                    // Reads stay in the array: four bytes must remain past offset before a marker
                    // byte and a two-byte length are read, and further reads are checked against
                    // next + length.
                    if (offset + 3 < jpeg.length) {
                        int next = offset + 1;
                        if ((jpeg[offset] & 0xff) == 255) {
                            byte marker = (byte) (jpeg[next] & 0xff);
                            if (marker != 255) {
                                next++;
                                if (marker != 216 && marker != 1) {
                                    if (marker != 217 && marker != 218) {
                                        int length = CameraPrefsUtils.readBytesAsInt(jpeg, next, 2, false);
                                        if (length >= 2 && next + length <= jpeg.length && marker == 225 && length >= 8
                                                && CameraPrefsUtils.readBytesAsInt(jpeg, next + 2, 4, false) == 1165519206) {
                                            next += 6;
                                            if (CameraPrefsUtils.readBytesAsInt(jpeg, next, 2, false) == 0) {
                                                continue;
                                            }
                                        }
                                        Log.e("CameraExif", "Invalid length");
                                        break;
                                    }
                                    continue;
                                }
                            }
                            offset = next;
                            continue;
                        }
                    }
                    Log.i("CameraExif", "Orientation not found");
                    break;
                }
            }

            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bitmapOptions);
            runtime = Runtime.getRuntime();
            // Both figures are in MiB: free is the maximum heap minus the heap in use, and
            // required assumes 4 bytes per pixel; a 4000x3000 photo needs 48,000,000 bytes, which
            // is 45 after integer division.
            freeMemory = runtime.maxMemory() / 1048576L - ((runtime.totalMemory() - runtime.freeMemory()) / 1048576L);
            requiredMemory = bitmapOptions.outWidth * bitmapOptions.outHeight * 4 / 1048576L;
            sampleSize = 1;
            // Raises sampleSize until the estimate is below half the free heap, dividing the
            // running estimate by each new size. With 45 needed and 64 free, 45 exceeds 32, so
            // sampleSize becomes 2 and the estimate 22. With 200 needed and 40 free: 100, then 33,
            // then 8, ending at 4.
            while (requiredMemory > freeMemory / 2) {
                sampleSize++;
                requiredMemory /= sampleSize;
            }

            // At least 2 is always used, so even a photo that fits in memory is decoded at half
            // its width and height or less; 4000x3000 becomes 2000x1500.
            if (sampleSize > 2) {
                bitmapOptions.inSampleSize = sampleSize;
            } else {
                bitmapOptions.inSampleSize = 2;
            }

            //Create bitmap object from the byte array
            bitmapOptions.inMutable = true;
            // The second pass decodes real pixels with the chosen sample size.
            bitmapOptions.inJustDecodeBounds = false;
            workingBitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bitmapOptions);

            matrix = new Matrix();

            matrix.setRotate(0);
            final Bitmap imageBitmap = Bitmap.createBitmap(workingBitmap, 0, 0, workingBitmap.getWidth(), workingBitmap.getHeight(), matrix, true);
            workingBitmap.recycle();
            // Every stamp below draws into imageBitmap through this canvas in the order time,
            // signature, logo, location, so later stamps paint over earlier ones where they
            // overlap.
            canvas = new Canvas(imageBitmap);
            //Paint properties for text stamp, font size, typeface etc.
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            // Every text stamp gets a black shadow with blur radius 10, offset 10 px right and 10
            // px down, in photo pixels and not scaled.
            paint.setShadowLayer(10.0F, 10.0F, 10.0F, Color.BLACK);

            // Preview size in pixels as saved by onCameraOpened, default 200 each; held as floats
            // so the position divisions below are not integer divisions.
            previewWidth = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("PreviewWidth", 200);
            previewHeight = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("PreviewHeight", 200);

            // One factor maps preview pixels to photo pixels along the photo's longer side and
            // serves both axes: a 1500x2000 photo with a 1080x1440 preview gives 2000 / 1440,
            // about 1.389.
            if (imageBitmap.getHeight() > imageBitmap.getWidth()) {
                widthRatioFactor = imageBitmap.getHeight() / (float) previewHeight;
            } else {
                widthRatioFactor = imageBitmap.getWidth() / (float) previewWidth;
            }

            // Equal to the width factor, so the logo keeps its proportions when scaled.
            heightRatioFactor = widthRatioFactor;
            //Text stamp into the captured image using paint
            if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("TimeStampEnabled", true)) {

                final String stringTimeFmt = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("TimeFontFormat", "OpenSans-Regular.ttf");
                // Names ending in .ttf are loaded from assets under fonts/; any other name uses
                // the preset StampConfig.dateTypeface.
                if (stringTimeFmt.endsWith(".ttf")) {
                    stampTypeface = Typeface.createFromAsset(MimeMex_MainActivity.this.getAssets(), "fonts/" + stringTimeFmt);
                } else {
                    stampTypeface = StampConfig.dateTypeface;
                }
                paint.setTypeface(stampTypeface);

                // The int cast applies to the dp conversion before scaling: 14 dp at density 2.75
                // is 38.5, truncated to 38, then times 1.389 gives about 52.8 px.
                paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeFontSize", 14), MimeMex_MainActivity.this.getResources().getDisplayMetrics()) * widthRatioFactor);

                defaultTimeColor = Color.parseColor("#FADC4F");

                timeColor = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeStampColor", defaultTimeColor);

                paint.setColor(timeColor);
                bounds = new Rect();

                // The text captured when the picture arrived, not the time of saving.
                stampTimeText = this.timeText;

                paint.getTextBounds(stampTimeText, 0, stampTimeText.length(), bounds);

                int previewY = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeStampYPosition", 200);
                int previewX = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeStampXPosition", 200);
                int orientation = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeStampOrientation", 0);

                // Positions are stored in preview pixels and mapped by fraction: x 200 in a 1080
                // px wide preview is 0.185, times a 1500 px photo width gives about 278.
                yComponent = previewY / previewHeight;
                xComponent = previewX / previewWidth;
                stampX = xComponent * imageBitmap.getWidth();
                stampY = yComponent * imageBitmap.getHeight();

                // Orientation 1 turns the canvas -90 degrees about the anchor so the text reads
                // upward; save and restore confine the turn to this one draw. drawText treats the
                // anchor as the left end of the baseline.
                if (orientation == 1) {
                    canvas.save();
                    canvas.rotate(-90, stampX, stampY);
                }
                canvas.drawText(stampTimeText, stampX, stampY, paint);
                if (orientation == 1) {
                    canvas.restore();
                }
            }

            int previewX;
            int previewY;
            int orientation;
            int defaultColor;
            String stampText;
            String fontFormat;
            //SIGNATURE STAMP
            if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("SignatureStampEnabled", false)) {
                fontFormat = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("SignatureFontFormat", "OpenSans-Regular.ttf");
                Typeface typeface;
                if (fontFormat.endsWith(".ttf")) {
                    typeface = Typeface.createFromAsset(MimeMex_MainActivity.this.getAssets(), "fonts/" + fontFormat);
                } else {
                    typeface = StampConfig.signatureTypeface;
                }
                paint.setTypeface(typeface);
                paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureFontSize", 14), MimeMex_MainActivity.this.getResources().getDisplayMetrics()) * widthRatioFactor);
                bounds = new Rect();
                // Unlike the time and location stamps, the signature text is read from preferences
                // at save time rather than from the preview view.
                stampText = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("SignatureStampText", "Signature");

                paint.getTextBounds(stampText, 0, stampText.length(), bounds);

                defaultColor = Color.parseColor("#FADC4F");
                paint.setColor(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureStampColor", defaultColor));

                previewX = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureStampXPosition", 200);
                previewY = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureTimeStampYPosition", 200);

                orientation = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureStampOrientation", 0);

                yComponent = previewY / previewHeight;
                xComponent = previewX / previewWidth;

                // Mapped by the same fractions as the time stamp, but from the signature's own x
                // and y keys.
                stampX = xComponent * imageBitmap.getWidth();
                stampY = yComponent * imageBitmap.getHeight();

                if (orientation == 1) {
                    canvas.save();
                    canvas.rotate(-90, stampX, stampY);
                }
                canvas.drawText(stampText, stampX, stampY, paint);
                if (orientation == 1) {
                    canvas.restore();
                }
            }
            //LOGO STAMP
            if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("tag_add_logo", false)) {
                if (CameraPrefsUtils.getBitmapPref(MimeMex_MainActivity.this, "tag_logo") != null) {
                    previewX = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LogoXPosition", 200);
                    previewY = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LogoYPosition", 200);
                    yComponent = previewY / previewHeight;
                    xComponent = previewX / previewWidth;

                    stampX = xComponent * imageBitmap.getWidth();
                    stampY = yComponent * imageBitmap.getHeight();

                    stampLogoBitmap = CameraPrefsUtils.getBitmapPref(MimeMex_MainActivity.this, "tag_logo");
                    // Scaled by the same factor as the text: a 100x50 logo at 1.389 becomes 138x69
                    // after truncation, drawn without filtering.
                    stampLogoBitmap = Bitmap.createScaledBitmap(stampLogoBitmap, (int) (stampLogoBitmap.getWidth() * widthRatioFactor), (int) (stampLogoBitmap.getHeight() * heightRatioFactor), false);

                    // The mapped point is the logo's top-left corner, whereas text stamps are
                    // anchored at their baseline.
                    canvas.drawBitmap(stampLogoBitmap, stampX, stampY, new Paint());
                }
            }
            //LOCATION STAMP
            if (MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("LocationStampEnabled", false)) {
                fontFormat = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("LocationFontFormat", "OpenSans-Regular.ttf");
                Typeface typeface;
                if (fontFormat.endsWith(".ttf")) {
                    typeface = Typeface.createFromAsset(MimeMex_MainActivity.this.getAssets(), "fonts/" + fontFormat);
                } else {
                    typeface = StampConfig.locationTypeface;
                }
                paint.setTypeface(typeface);
                paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationFontSize", 14), MimeMex_MainActivity.this.getResources().getDisplayMetrics()) * widthRatioFactor);
                bounds = new Rect();
                // The location text captured when the picture arrived; font, size, colour,
                // position and orientation come from the Location keys.
                stampText = this.locationText;

                paint.getTextBounds(stampText, 0, stampText.length(), bounds);

                defaultColor = Color.parseColor("#FADC4F");
                paint.setColor(MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationStampColor", defaultColor));

                previewX = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationStampXPosition", 200);
                previewY = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationTimeStampYPosition", 200);
                orientation = MimeMex_MainActivity.this.getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationStampOrientation", 0);

                yComponent = previewY / previewHeight;
                xComponent = previewX / previewWidth;

                stampX = xComponent * imageBitmap.getWidth();
                stampY = yComponent * imageBitmap.getHeight();

                if (orientation == 1) {
                    canvas.save();
                    canvas.rotate(-90, stampX, stampY);
                }
                canvas.drawText(stampText, stampX, stampY, paint);
                if (orientation == 1) {
                    canvas.restore();
                }
            }

            if (imageFile != null && imageFile.getAbsolutePath() != null) {
                //saves the image to gallery

                StampUtils.saveBitmap(imageBitmap, imageFile.getAbsolutePath());

                // Registered with the media store after saveBitmap has written the file and before
                // ExifInterface reopens that file to add GPS tags.
                StampUtils.addToMediaStore(MimeMex_MainActivity.this, imageFile.getAbsolutePath());

                String imagePath = imageFile.getAbsolutePath();

                double lat = CameraPrefsUtils.getDoublePref(MimeMex_MainActivity.this, "Latitude", 0.0);
                double lon = CameraPrefsUtils.getDoublePref(MimeMex_MainActivity.this, "Longitude", 0.0);
                // Both coordinates must be nonzero; 0.0 is what the geocoding thread stores when
                // no match is found, so a fix exactly on the equator or the prime meridian also
                // gets no tags.
                if (lat != 0.0 && lon != 0.0) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(imagePath);
                        exifInterface.setAttribute("GPSLatitude", StampUtils.toExifGps(lat));
                        // The hemisphere comes from the sign: a negative latitude is S and a
                        // negative longitude W, while toExifGps receives the signed value.
                        exifInterface.setAttribute("GPSLatitudeRef", (lat < 0) ? "S" : "N");
                        exifInterface.setAttribute("GPSLongitude", StampUtils.toExifGps(lon));
                        exifInterface.setAttribute("GPSLongitudeRef", (lon < 0) ? "W" : "E");
                        exifInterface.saveAttributes();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                resultPath = imageFile.getAbsolutePath();

            } else {
                resultPath = null;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void saveResult) {
            super.onPostExecute(saveResult);
            progressBar.setVisibility(View.GONE);

            // Shows the newly saved file as the round thumbnail; with a null path the previous
            // thumbnail stays.
            if (this.resultPath != null) {
                Glide.with(getApplicationContext())
                        .load(resultPath)
                        .apply(new RequestOptions().circleCrop())
                        .into(capturedImageView);
            }
        }
    }
}
