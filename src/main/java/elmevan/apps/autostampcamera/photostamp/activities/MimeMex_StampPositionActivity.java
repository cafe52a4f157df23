/*
 * Shows a live camera preview with the date, signature, location and optional logo stamps laid
 * over it, lets the user drag each stamp and flip one between its horizontal and vertical view,
 * and saves the results as preferences. onCreate reads each stamp's orientation and picks the
 * matching view, but placement waits for the camera listener, which records the preview size and
 * then runs the update method of each stamp. Each update method reads that stamp's font, size,
 * text, colour and saved position and places the view in a posted runnable. StampTouchListener
 * writes dragged positions back under the same keys the time, signature and location update
 * methods read, and the rotate menu item clears a stamp's saved position before re-running its
 * update method. The location text can come from a LocationFetcher plus a background AsyncTask,
 * and onActivityResult restarts the fetcher or sets gpsDenied.
 */
package elmevan.apps.autostampcamera.photostamp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.LocationCallback;
import app.mimemex.listeners.LogoPositionRunnable;
import app.stamp.camera.core.location.LocationFetcher;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.DateFormatHelper;
import app.stamp.util.StampUtils;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;

import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;

import java.util.ArrayList;
import java.util.List;

import elmevan.apps.autostampcamera.R;

/**
 * The activity registers itself as the drag listener of rootLayout; its own onLocationChanged and
 * onClick have empty bodies, and the location stamp uses a separate callback built in
 * updateLocationStamp.
 */
public class MimeMex_StampPositionActivity extends AppCompatActivity implements LocationCallback, View.OnDragListener, View.OnClickListener{

    /**
     * Toolbar set as the support action bar so the up arrow and the options menu appear.
     */
    public Toolbar toolbar;
    /**
     * Root container; also gets this activity as its drag listener.
     */
    public RelativeLayout rootLayout;
    /**
     * Points at either the horizontal or the vertical date view, depending on timeOrientation, and
     * is reassigned by updateTimeStamp after a rotation.
     */
    public TextView dateStampView;
    /**
     * Same choice as the date view, driven by signatureOrientation.
     */
    public TextView signatureStampView;
    /**
     * Same choice again, driven by locationOrientation.
     */
    public TextView locationStampView;
    /**
     * Preview whose position on screen and size give the frame that every stamp is placed in and
     * clamped to.
     */
    public CameraView cameraView;


    //To check whether user denied gps enable request
    public boolean gpsDenied=false;

    /**
     * Gap between the view's left edge and the raw touch X, taken at ACTION_DOWN and added to each
     * raw X during the drag so the view keeps the same grip point.
     */
    public int dragOffsetX;
    /**
     * Vertical counterpart of dragOffsetX.
     */
    public int dragOffsetY;
    /**
     * View id that the rotate menu item acts on; it comes from the intent extra, a touch on a text
     * stamp, or a rotation, and keeps its default when none of these has happened.
     */
    public int selectedStampId;

    /**
     * Logo view; hidden unless the tag_add_logo preference is set.
     */
    public ImageView logoView;

    //Area, City etc orientation
    public int locationOrientation = 0;
    /**
     * Measured width of the location view, refreshed each time placeLocation runs.
     */
    public int locationWidth = 0;
    /**
     * Measured height of the location view, used to turn its stored bottom edge into a top
     * position.
     */
    public int locationHeight = 0;

    //Signature orientation
    public int signatureOrientation = 0;
    /**
     * Measured height of the signature view, refreshed inside its placement runnable.
     */
    public int signatureHeight = 0;
    /**
     * Measured width of the signature view; a vertical signature's stored X is its right edge, so
     * this is subtracted when placing it.
     */
    public int signatureWidth = 0;

    //Time orientation
    public int timeOrientation = 0;
    /**
     * Measured height of the date view, refreshed inside its placement runnable.
     */
    public int timeHeight = 0;
    /**
     * Measured width of the date view; also used to convert a vertical view's stored right edge
     * into a left X.
     */
    public int timeWidth = 0;

    //camera preview height, width
    public int previewHeight, previewWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the layout that holds both orientation variants of each text stamp.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimemex_activity_stamp_position);

        toolbar = findViewById(R.id.toolbar);
        // The second setTitle call replaces this one, so the toolbar shows the stamp_position
        // title.
        toolbar.setTitle(R.string.stamp_settings);
        toolbar.setTitle(R.string.stamp_position);
        setSupportActionBar(toolbar);
        // The action bar may be null, so the up button is only enabled when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The camera is opened in onResume, not here.
        cameraView = findViewById(R.id.cameraPreview);
        // Registered before the camera is opened so that onCameraOpened drives all stamp
        // placement.
        cameraView.addCameraListener(cameraListener);


        rootLayout = findViewById(R.id.rootLayout);
        // Stamps are moved by the touch listener; this drag listener only decides which drag
        // events the root accepts.
        rootLayout.setOnDragListener(this);

        // An orientation of 0 selects the horizontal view and any other value selects the vertical
        // one; the rotate menu item writes the same key.
        timeOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "TimeStampOrientation", 0);
        //Get Horizontal or vertical view according to orientation
        dateStampView = (timeOrientation == 0) ? findViewById(R.id.txtDateStamp) : findViewById(R.id.txtVerticalDateStamp);


        signatureOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "SignatureStampOrientation", 0);
        //Get Horizontal or vertical view according to orientation
        signatureStampView = signatureOrientation == 0 ? findViewById(R.id.txtSignatureStamp) : findViewById(R.id.txtVerticalSignatureStamp);

        //Get Horizontal or vertical view according to orientation
        locationOrientation = CameraPrefsUtils.getIntPref(getBaseContext(), "LocationStampOrientation", 0);
        // All three orientation preferences default to 0, so a first run shows every stamp
        // horizontally.
        locationStampView = locationOrientation == 0 ? findViewById(R.id.txtLocationStamp) : findViewById(R.id.txtVerticalLocationStamp);


        //Get passed intent
        Intent intent = getIntent();
        // With the default of -1 no switch case matches, so no stamp starts highlighted and
        // selectedStampId keeps its default.
        int adjustStampType = -1;
        if (intent != null) {
            //check which stamp type passed
            adjustStampType = intent.getIntExtra("AdjustStampType", -1);
        }

        //Check passed stamp type, show dotted background to selected element
        switch (adjustStampType) {
            // Both date views get the dotted background so the stamp still looks selected
            // whichever view is shown after a rotation.
            case 0:
                selectedStampId = dateStampView.getId();
                findViewById(R.id.txtDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                findViewById(R.id.txtVerticalDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                break;

            // Signature case, marked the same way on both of its views.
            case 1:
                selectedStampId = signatureStampView.getId();
                findViewById(R.id.txtSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                findViewById(R.id.txtVerticalSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                break;

            // Location case, marked the same way on both of its views.
            case 2:
                selectedStampId = locationStampView.getId();
                findViewById(R.id.txtLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                findViewById(R.id.txtVerticalLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                break;
        }


        // The logo is set up later in onCameraOpened, once the preview size is known.
        logoView = findViewById(R.id.ivLogo);

    }

    @Override
    public void onDestroy() {
        // Listeners and frame processors are removed before destroy so no camera callback reaches
        // the activity after this point.
        cameraView.clearCameraListeners();
        cameraView.clearFrameProcessors();
        cameraView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed();
        return true;
    }

    //Only drag start, location, end and enter events are accepted
    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Returning true for ACTION_DRAG_STARTED lets the root go on receiving drag events; other
        // actions, including drops, return false.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Taps do nothing; stamp selection is handled in StampTouchListener on ACTION_DOWN.
     */
    @Override
    public void onClick(View view) {

    }


    /**
     * Runs each time the camera opens, including each reopen from onResume, so stamps are placed
     * again after the activity returns to the front.
     */
    public CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraOpened(CameraOptions result) {

            //Get Height and Width of camera preview
            cameraView.measure(0,0);
            // Every default position and the drag clamp depend on these two values, so the stamp
            // updates below must run after they are read.
            previewHeight=cameraView.getHeight();
            previewWidth=cameraView.getWidth();
            // Placement order is time, signature, logo, then location; each update method posts
            // its own placement runnable.
            updateTimeStamp();
            updateSignatureStamp();

            //Update Logo If added
            boolean isLogoAdded=getSharedPreferences("CameraPrefs",MODE_PRIVATE).getBoolean("tag_add_logo",false);
            // When the logo is enabled it gets the same touch listener as the text stamps, its
            // bitmap comes from the tag_logo preference, and LogoPositionRunnable is posted so it
            // runs after layout.
            if(isLogoAdded){
                logoView.setOnTouchListener(new StampTouchListener());
                logoView.setImageBitmap(CameraPrefsUtils.getBitmapPref(MimeMex_StampPositionActivity.this,"tag_logo"));
                logoView.post(new LogoPositionRunnable(MimeMex_StampPositionActivity.this));
            }else{
                logoView.setVisibility(View.GONE);
            }
            // Runs last because it may start a location fetch that updates the text later.
            updateLocationStamp();
        }
    };

    /**
     * Set Time Stamp  Runnable
     */
    public void updateTimeStamp() {

        // When the stamp is disabled only the view currently held in dateStampView is hidden.
        boolean isAdded = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("TimeStampEnabled", false);
        if (isAdded) {

            //Get Horizontal or vertical view according to orientation
            if (timeOrientation == 0) {
                // Horizontal chosen: keep this view and hide the vertical one so only one date
                // stamp shows.
                dateStampView = findViewById(R.id.txtDateStamp);
                findViewById(R.id.txtVerticalDateStamp).setVisibility(View.GONE);
            } else {
                // Vertical chosen: the horizontal view is hidden instead.
                dateStampView = findViewById(R.id.txtVerticalDateStamp);
                findViewById(R.id.txtDateStamp).setVisibility(View.GONE);
            }

            // A fresh listener is set on each call, replacing any earlier one on the same view.
            dateStampView.setOnTouchListener(new StampTouchListener());

            // The preference holds a font file name, with OpenSans-Regular.ttf as the default.
            String fontFormat = CameraPrefsUtils.getStringPref(getBaseContext(), "TimeFontFormat",
                    "OpenSans-Regular.ttf");
            StampUtils.applyFontTo(getBaseContext(), fontFormat, dateStampView);

            // TextView.setTextSize(float) treats the value as scaled pixels, so the default of 14
            // is 14sp.
            int size = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeFontSize", 14);
            dateStampView.setTextSize(size);
            String format = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("TimeFormat", "MMM dd,yyyy hh:mm:ss a");

            // The pattern is replaced by the formatted current time, so the view shows a snapshot
            // taken when this method ran.
            format = DateFormatHelper.formatNow(format);
            dateStampView.setText(format);

            // Posted so the text and font above are applied before measuring; measure(0, 0) asks
            // for the view's natural, unconstrained size.
            dateStampView.post(new Runnable() {
                @Override
                public void run() {
                    dateStampView.measure(0, 0);       //must call measure!
                    timeHeight = dateStampView.getMeasuredHeight();//height;
                    timeWidth = dateStampView.getMeasuredWidth();
                    // Horizontal X is a left edge and vertical X is a right edge; with
                    // previewWidth 1080 and timeWidth 300 the horizontal default is 750 and the
                    // vertical default is 1050, and both put the view's right edge 30 px from the
                    // preview edge.
                    int defaultX = timeOrientation == 0 ?  previewWidth -30 - timeWidth: previewWidth -30;
                    // Stored Y is the bottom edge measured from the preview top; with
                    // previewHeight 1600 the default is 1575.
                    int defaultY =   previewHeight - 25;
                    int yPos = CameraPrefsUtils.getIntPref(getBaseContext(), "TimeStampYPosition", defaultY);
                    int xPos = CameraPrefsUtils.getIntPref(getBaseContext(), "TimeStampXPosition", defaultX);

                    // Converts the stored bottom edge to a top position in the root: with yPos
                    // 1575, timeHeight 50 and cameraView.getY() 100, the view's top goes to 1625.
                    int actualYPos= (int) (yPos - timeHeight+cameraView.getY());
                    // Reverses the right-edge convention: vertical 1050 minus width 300 gives a
                    // left X of 750.
                    int actualXPos= timeOrientation == 1 ? xPos - timeWidth : xPos;
                    dateStampView.setY(actualYPos);
                    dateStampView.setX(actualXPos);
                }
            });

            // Colour and visibility are applied right away, before the posted placement runs.
            int color = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeStampColor", Color.parseColor("#FADC4F"));
            dateStampView.setTextColor(color);
            dateStampView.setVisibility(View.VISIBLE);

        } else {
            dateStampView.setVisibility(View.GONE);
        }


    }

    /**
     * Set Signature Stamp
     */
    public void updateSignatureStamp() {

        // Same structure as updateTimeStamp, with the signature preference keys.
        boolean isAdded = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("SignatureStampEnabled", false);
        if (isAdded) {

            //Get Horizontal or vertical view according to orientation
            if (signatureOrientation == 0) {
                signatureStampView = findViewById(R.id.txtSignatureStamp);
                findViewById(R.id.txtVerticalSignatureStamp).setVisibility(View.GONE);
            } else {
                signatureStampView = findViewById(R.id.txtVerticalSignatureStamp);
                findViewById(R.id.txtSignatureStamp).setVisibility(View.GONE);
            }

            // Font, size and text are set before the post so the runnable measures the final text.
            signatureStampView.setOnTouchListener(new StampTouchListener());
            String fontFormat = CameraPrefsUtils.getStringPref(getBaseContext(), "SignatureFontFormat",
                    "OpenSans-Regular.ttf");
            StampUtils.applyFontTo(getBaseContext(), fontFormat, signatureStampView);

            int size = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureFontSize", 14);
            signatureStampView.setTextSize(size);

            // Shows the word Signature when no custom text has been saved.
            String signatureText = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("SignatureStampText", "Signature");
            signatureStampView.setText(signatureText);

            // Unlike the date stamp, colour and visibility are set inside the runnable, so the
            // signature appears only once it has been placed.
            signatureStampView.post(new Runnable() {
                @Override
                public void run() {
                    signatureStampView.measure(0, 0);       //must call measure!
                    signatureHeight = signatureStampView.getMeasuredHeight();//height;
                    signatureWidth = signatureStampView.getMeasuredWidth();
                    // Defaults keep the signature clear of the date stamp: with previewWidth 1080
                    // and width 60, a vertical signature gets defaultX 950, which places its left
                    // edge at 890.
                    int defaultX = signatureOrientation == 0 ? previewWidth -30 - signatureWidth:  previewWidth -30 - signatureWidth-40;
                    // Horizontal default bottom is 40 px above the signature's own height over the
                    // date line: previewHeight 1600 and height 50 give 1485.
                    int defaultY = signatureOrientation == 0 ? previewHeight - 25 - signatureHeight - 40 : previewHeight - 25;

                    // This Y key name must match the one StampTouchListener writes, or dragged
                    // positions would not be read back.
                    int yPos = CameraPrefsUtils.getIntPref(getBaseContext(), "SignatureTimeStampYPosition",defaultY);
                    int xPos = CameraPrefsUtils.getIntPref(getBaseContext(), "SignatureStampXPosition", defaultX);


                    int actualYPos= (int) (yPos - signatureHeight + cameraView.getY());
                    int actualXPos= signatureOrientation == 1 ? xPos - signatureWidth : xPos;
                    signatureStampView.setY(actualYPos);
                    signatureStampView.setX(actualXPos);

                    int color = CameraPrefsUtils.getIntPref(getBaseContext(), "SignatureStampColor",Color.parseColor("#FADC4F"));
                    signatureStampView.setTextColor(color);
                    signatureStampView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            signatureStampView.setVisibility(View.GONE);
        }


    }


    /**
     * Set Location Stamp
     */
    public void updateLocationStamp() {
        // Same pattern as the other stamps, plus optional live location text.
        boolean isAdded = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("LocationStampEnabled", false);
        if (isAdded) {
            //Get Horizontal or vertical view according to orientation
            if (locationOrientation == 0) {
                locationStampView = findViewById(R.id.txtLocationStamp);
                findViewById(R.id.txtVerticalLocationStamp).setVisibility(View.GONE);
            } else {
                locationStampView = findViewById(R.id.txtVerticalLocationStamp);
                findViewById(R.id.txtLocationStamp).setVisibility(View.GONE);
            }

            locationStampView.setOnTouchListener(new StampTouchListener());
            String fontFormat = CameraPrefsUtils.getStringPref(getBaseContext(), "LocationFontFormat",
                    "OpenSans-Regular.ttf");

            StampUtils.applyFontTo(getBaseContext(), fontFormat, locationStampView);


            // Shows the last saved address right away so the stamp is not empty while a fetch
            // runs.
            locationStampView.setText(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CurrentLocation", ""));
            int size = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationFontSize", 14);
            locationStampView.setTextSize(size);
            // Kept in a variable so the same placement can be posted again after the address text
            // changes size.
            final Runnable placeLocation = new Runnable() {
                @Override
                public void run() {
                    locationStampView.measure(0, 0);       //must call measure!
                    locationHeight = locationStampView.getMeasuredHeight();//height;
                    locationWidth = locationStampView.getMeasuredWidth();
                    int defaultX = previewWidth -30 - locationWidth;
                    // Horizontal default bottom sits one view height above the date line; a
                    // vertical view's bottom goes to the date line.
                    int defaultY = locationOrientation == 0 ? previewHeight - 25 - locationHeight :previewHeight - 25;

                    int yPos = CameraPrefsUtils.getIntPref(getBaseContext(), "LocationTimeStampYPosition",defaultY);
                    int xPos = CameraPrefsUtils.getIntPref(getBaseContext(), "LocationStampXPosition", defaultX);

                    int actualYPos= (int) (yPos - locationHeight+cameraView.getY());
                    // For a horizontal view, a right edge past the camera width is pulled back:
                    // xPos 900, width 300 and camera width 1080 overshoot by 120, giving 780. A
                    // vertical view converts its right-edge X as usual.
                    int actualXPos= locationOrientation == 1 ? xPos - locationWidth : locationWidth+xPos>cameraView.getWidth() ? xPos-( locationWidth +xPos -cameraView.getWidth() ) : xPos;
                    locationStampView.setY(actualYPos);
                    locationStampView.setX(actualXPos);

                    int color = CameraPrefsUtils.getIntPref(getBaseContext(), "LocationStampColor", Color.parseColor("#FADC4F"));
                    locationStampView.setTextColor(color);
                    locationStampView.setVisibility(View.VISIBLE);
                }
            };
            // CurrentLocationSelected defaults to true, meaning a live fetch; otherwise the saved
            // CustomLocation text is shown.
            if (getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("CurrentLocationSelected", true)) {
                // Only this callback feeds the stamp; the activity's own onLocationChanged is not
                // involved.
                LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            //Update Visible Location text
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                public String doInBackground(Void... params) {
                                    if (!StampUtils.isOnline(getBaseContext()))
                                        return null;
                                    return StampUtils.formatLocation(getBaseContext(), location.getLatitude(), location.getLongitude(),
                                            CameraPrefsUtils.getBooleanPref(getBaseContext(), "AreaSelected", false),
                                            CameraPrefsUtils.getBooleanPref(getBaseContext(), "CitySelected", true),
                                            CameraPrefsUtils.getBooleanPref(getBaseContext(), "StateSelected", false),
                                            CameraPrefsUtils.getBooleanPref(getBaseContext(), "CountrySelected", false));
                                }

                                @Override
                                public void onPostExecute(String address) {
                                    super.onPostExecute(address);

                                    if (address != null) {
                                        //Save and show current location
                                        CameraPrefsUtils.setStringPref(MimeMex_StampPositionActivity.this, "CurrentLocation", address);
                                        // The new text can change the view's size, so placement is
                                        // posted again on the next line.
                                        locationStampView.setText(address);
                                        locationStampView.post(placeLocation);
                                    } else
                                        Toast.makeText(getBaseContext(), "Please connect to internet to update your location", Toast.LENGTH_SHORT).show();

                                }
                            }.execute();
                        } else {
                            // With no location fix, the saved address is shown again without
                            // re-posting placement.
                            locationStampView.setText(CameraPrefsUtils.getStringPref(MimeMex_StampPositionActivity.this,
                                    "CurrentLocation", ""));
                        }

                    }

                };
                // gpsDenied is set only after the user refuses to enable GPS; then no fetcher is
                // started, and a new one is created each time this branch runs.
                if(!gpsDenied) {
                    locationProvider = new LocationFetcher(this, locationCallback);
                    locationProvider.start();
                }

            }else{
                // Custom location mode shows the user's fixed text, empty if none has been saved.
                locationStampView.setText(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CustomLocation", ""));

            }

            // Posted whatever the text source is; a later async result posts placement again.
            locationStampView.post(placeLocation);
        } else {
            // Disabled: only the view currently referenced is hidden.
            locationStampView.setVisibility(View.GONE);
        }


    }

    /**
     * Stamp Touch listener to handle setOnTouchEvent both for ImageView and TextView
     */
    public final class StampTouchListener implements View.OnTouchListener {

        /**
         * Handles the logo and the text stamps; every event is consumed so the move events of a
         * gesture keep coming.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Raw screen coordinates, turned into view positions by adding the offsets saved at
            // ACTION_DOWN.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            // Masking strips the pointer index bits, so multi-touch variants match the plain
            // actions.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    //Update Stamp view background according to current selected stamp
                    if (view.getId() != R.id.ivLogo) {
                        selectedStampId = view.getId();
                        switch (selectedStampId) {
                            // Any text stamp that is neither location nor date takes this branch,
                            // which covers both signature views.
                            default:
                                findViewById(R.id.txtSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                                findViewById(R.id.txtVerticalSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
                                dateStampView.setBackgroundResource(0);
                                locationStampView.setBackgroundResource(0);
                                view.setBackgroundResource(R.drawable.dotted_bg);
                                break;
                            // Location selected: mark both location views and clear the date and
                            // signature backgrounds.
                            case R.id.txtLocationStamp:
                            case R.id.txtVerticalLocationStamp:
                                findViewById(R.id.txtLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                                findViewById(R.id.txtVerticalLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
                                signatureStampView.setBackgroundResource(0);
                                dateStampView.setBackgroundResource(0);
                                view.setBackgroundResource(R.drawable.dotted_bg);
                                break;
                            // Date selected: mark both date views and clear the signature and
                            // location backgrounds.
                            case R.id.txtDateStamp:
                            case R.id.txtVerticalDateStamp:
                                findViewById(R.id.txtDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                                findViewById(R.id.txtVerticalDateStamp).setBackgroundResource(R.drawable.dotted_bg);
                                signatureStampView.setBackgroundResource(0);
                                locationStampView.setBackgroundResource(0);
                                view.setBackgroundResource(R.drawable.dotted_bg);
                        }
                    }

                    // Example: a view at x 200 touched at raw x 260 gives an offset of -60, so a
                    // later raw x of 300 moves the view to 240.
                    dragOffsetX = (int) (view.getX() - event.getRawX());
                    dragOffsetY = (int) (view.getY() - event.getRawY());

                    break;
                case MotionEvent.ACTION_MOVE:

                    x += dragOffsetX;
                    y += dragOffsetY;

                    // The measured size sets the clamp limits and the edge corrections below.
                    view.measure(0,0);

                    // X is kept within 0 to previewWidth minus the view width: with previewWidth
                    // 1080 and width 300, an X of 900 becomes 780.
                    if(x>=0) {
                        if ((x + view.getMeasuredWidth())>previewWidth) {
                            x = previewWidth - view.getMeasuredWidth();
                        }
                    }else{
                        x=0;
                    }


                    //Following calculation is to restrict previewHeight
                    if (y < cameraView.getY()) {
                        // Above the preview top, snap to the preview top.
                        y = (int) (cameraView.getY());
                    } else if ((y + view.getMeasuredHeight()) > cameraView.getY() + previewHeight) {
                        // Below the preview bottom, place the view's bottom at the preview's
                        // bottom edge.
                        y = (int) (cameraView.getY() + previewHeight - view.getMeasuredHeight());
                    }
                    // A zero duration moves the view at once, following the finger.
                    view.animate().x(x).y(y).setDuration(0).start();


                    //We needed only Y position, x position already calculated
                    int actualYPos = (int) (y - cameraView.getY());
                    // Text stamps store their bottom edge relative to the preview: with
                    // cameraView.getY() 100, y 1200 and height 50, actualYPos is 1100 and 1150 is
                    // stored, which the update methods turn back into 1150 - 50 + 100 = 1200.
                    switch (view.getId()) {
                        case R.id.ivLogo:
                            // The height is subtracted and then added back, so the logo's stored Y
                            // is its top offset from the preview top, and its X is the left edge.
                            actualYPos = actualYPos - view.getMeasuredHeight();
                            CameraPrefsUtils.setIntPref(getBaseContext(), "LogoXPosition", x);
                            CameraPrefsUtils.setIntPref(getBaseContext(), "LogoYPosition", ((actualYPos + view.getMeasuredHeight())));

                            break;
                        case R.id.txtDateStamp:
                        case R.id.txtVerticalDateStamp:
                            // A vertical stamp stores its right edge, matching the width
                            // subtraction in updateTimeStamp.
                            x = (timeOrientation == 1 ? x + view.getMeasuredWidth() : x);

                            CameraPrefsUtils.setIntPref(getBaseContext(), "TimeStampXPosition", x);
                            CameraPrefsUtils.setIntPref(getBaseContext(), "TimeStampYPosition", (actualYPos + view.getMeasuredHeight()));
                            break;

                        case R.id.txtSignatureStamp:
                        case R.id.txtVerticalSignatureStamp:
                            // Same right-edge rule for a vertical signature.
                            x = (signatureOrientation == 1 ? x + view.getMeasuredWidth() : x);
                            CameraPrefsUtils.setIntPref(getBaseContext(), "SignatureStampXPosition", x);
                            CameraPrefsUtils.setIntPref(getBaseContext(), "SignatureTimeStampYPosition", (actualYPos + view.getMeasuredHeight()));
                            break;

                        case R.id.txtLocationStamp:
                        case R.id.txtVerticalLocationStamp:
                            // Same right-edge rule for a vertical location view.
                            x = (locationOrientation == 1 ? x + view.getMeasuredWidth() : x);
                            CameraPrefsUtils.setIntPref(getBaseContext(), "LocationStampXPosition", x);
                            CameraPrefsUtils.setIntPref(getBaseContext(), "LocationTimeStampYPosition", (actualYPos + view.getMeasuredHeight()));
                            break;

                    }
                    break;
                // Nothing to do on release, because the position was already saved on each move.
                case MotionEvent.ACTION_UP:
                    break;

            }
            // Asks the root to redraw after each handled event.
            rootLayout.invalidate();
            return true;

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the rotation action.
        getMenuInflater().inflate(R.menu.stamp_position_options, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Flip the selected stamp

        if (item.getItemId() == R.id.action_rotation) {
            // Finds the currently selected stamp view so it can be checked before flipping.
            View stampView = findViewById(selectedStampId);
            // With nothing selected, or the selected view hidden, the user is told to pick a stamp
            // and nothing is rotated.
            if (stampView == null || stampView.getVisibility() == View.GONE) {
                Toast.makeText(this, R.string.please_select_stamp_type_to_rotate, Toast.LENGTH_LONG).show();
                return true;
            }

            // The default branch handles the signature ids; the guard above has already made sure
            // the selected view exists and is visible.
            switch (selectedStampId) {
                default:


                    // Saved coordinates are removed because X means a left edge in one orientation
                    // and a right edge in the other; the update then falls back to its defaults.
                    CameraPrefsUtils.removePref(getBaseContext(), "SignatureStampXPosition");
                    CameraPrefsUtils.removePref(getBaseContext(), "SignatureTimeStampYPosition");
                    if (signatureOrientation == 0) {
                        CameraPrefsUtils.setIntPref(getBaseContext(), "SignatureStampOrientation", 1);
                        signatureOrientation = 1;
                        // The selection follows the newly shown view so a second rotation flips it
                        // back.
                        selectedStampId = R.id.txtVerticalSignatureStamp;
                    } else {
                        CameraPrefsUtils.setIntPref(getBaseContext(), "SignatureStampOrientation", 0);
                        signatureOrientation = 0;
                        selectedStampId = R.id.txtSignatureStamp;
                    }

                    // Re-runs placement with the new orientation, hiding the other view.
                    updateSignatureStamp();
                    break;
                case R.id.txtLocationStamp:
                case R.id.txtVerticalLocationStamp:


                    // Location positions are cleared for the same left-edge versus right-edge
                    // reason.
                    CameraPrefsUtils.removePref(getBaseContext(), "LocationStampXPosition");
                    CameraPrefsUtils.removePref(getBaseContext(), "LocationTimeStampYPosition");
                    if (locationOrientation == 0) {
                        CameraPrefsUtils.setIntPref(getBaseContext(), "LocationStampOrientation", 1);
                        locationOrientation = 1;
                        selectedStampId = R.id.txtVerticalLocationStamp;
                    } else {
                        CameraPrefsUtils.setIntPref(getBaseContext(), "LocationStampOrientation", 0);
                        locationOrientation = 0;
                        selectedStampId = R.id.txtLocationStamp;
                    }

                    // This also runs the location fetch logic again if live location is selected.
                    updateLocationStamp();
                    break;
                case R.id.txtDateStamp:
                case R.id.txtVerticalDateStamp:

                    // Date positions are cleared before the flip for the same reason.
                    CameraPrefsUtils.removePref(getBaseContext(), "TimeStampXPosition");
                    CameraPrefsUtils.removePref(getBaseContext(), "TimeStampYPosition");
                    //Check orientation, Switch orientation
                    if (timeOrientation == 0) {
                        CameraPrefsUtils.setIntPref(getBaseContext(), "TimeStampOrientation", 1);
                        timeOrientation = 1;
                        selectedStampId = R.id.txtVerticalDateStamp;
                    } else {
                        CameraPrefsUtils.setIntPref(getBaseContext(), "TimeStampOrientation", 0);
                        timeOrientation = 0;
                        selectedStampId = R.id.txtDateStamp;
                    }

                    // Re-measures and places the date view in its new orientation.
                    updateTimeStamp();
            }

        }


        // The superclass result is returned even after a rotation has been handled here.
        return super.onOptionsItemSelected(item);

    }


    /**
     * Set only by updateLocationStamp when live location is used; null until then, which
     * onActivityResult checks before restarting it.
     */
    public LocationFetcher locationProvider;

    /**
     * Empty body; location updates for the stamp go through the callback built in
     * updateLocationStamp.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onPause() {
        // The camera is closed on pause and opened again in onResume, which triggers
        // onCameraOpened and a new placement of every stamp.
        super.onPause();
        cameraView.close();

    }

    @Override
    public void onResume() {
        super.onResume();

        //Check selected resolution
        Size selectedResolution = CameraPrefsUtils.getObjectPref(this, "selected_resolutions", Size.class);
        // A saved resolution turns the size selector into a one-item list holding that size,
        // whatever sizes the camera offers; with none saved, the library's own choice stands.
        if (selectedResolution != null) {
            cameraView.setPictureSize(new SizeSelector() {
                @Override
                public List<Size> select(List<Size> sizes) {

                    ArrayList<Size> selectedSizes = new ArrayList<Size>();

                    selectedSizes.add(selectedResolution);
                    return selectedSizes;
                }
            });
        }


        // Opening the camera leads to onCameraOpened, where stamp placement starts.
        cameraView.open();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Result of the request to enable GPS
        if (requestCode == 1) {
            // Request code 1 is the GPS-enable result: on success an existing fetcher is started
            // again; otherwise a toast is shown and gpsDenied is set, which nothing here resets,
            // so later location updates skip fetching.
            if (resultCode == RESULT_OK) {
                //Able to enable Gps, so retry
                if (locationProvider != null) {
                    locationProvider.start();
                }
            } else {
                Toast.makeText(this, R.string.please_enable_gps_to_update_locatioon, Toast.LENGTH_LONG).show();
                gpsDenied=true;
            }
        }

        // The result is still passed on to the superclass after it has been handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
