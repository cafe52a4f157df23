/*
 * Lets the user place date, signature and location text stamps on one photo, drag and turn them,
 * and save a stamped copy. The photo comes as a Note extra or from an image chooser. PhotoLoadTask
 * decodes and shows it, then records its drawn edges in imageBounds before calling the three
 * update methods. Each update picks the horizontal or vertical TextView by its orientation flag,
 * styles it from CameraPrefs and posts a placement near the image's bottom-right corner.
 * Placement, dragging and saving share the per-stamp X and Y fields: X is measured from the
 * image's left edge, and Y is the stamp's bottom in stamp coordinates.
 */
package elmevan.apps.autostampcamera.photostamp.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import app.callback.LocationCallback;
import app.stamp.camera.core.location.LocationFetcher;
import app.model.Note;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.DateFormatHelper;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.R;

public class MimeMex_AddStampOnPhotoActivity extends AppCompatActivity
{
  public ActionBar actionBar;
  /**
   * Whichever of the two date views, horizontal or vertical, updateDateStamp last chose. onCreate
   * starts it at the horizontal one, and the other stamp fields follow the same pattern.
   */
  public TextView dateStamp;
  /**
   * Date X measured from imageBounds.left. It is the view's left edge when horizontal and its
   * right edge when vertical. Placement and dragging write it, and save reads it.
   */
  public int dateStampX;
  /**
   * Date stamp's bottom edge in stamp coordinates, that is the view's bottom Y minus
   * statusBarOffset. It is not relative to the image's top; drawStamp subtracts that.
   */
  public int dateStampY;
  public TextView locationStamp;
  /**
   * Same convention as dateStampX and dateStampY, for the location stamp.
   */
  public int locationStampX;
  public int locationStampY;
  public ImageView logoImage;
  /**
   * Gap between the dragged view's position and the touch point at ACTION_DOWN, added to each
   * later raw touch so the view keeps its grab point. Example: a view at X 300 touched at raw X
   * 340 gives -40, so a move to raw 400 puts the view at 360.
   */
  public int dragOffsetX;
  public int dragOffsetY;
  /**
   * Natural size of the date view at its last placement. Saving measures from the view itself
   * instead.
   */
  public int dateHeight = 0;
  public int dateWidth = 0;
  /**
   * 0 shows the horizontal date view and 1 the vertical one. The rotate action toggles it, and
   * locationVertical and signatureVertical work the same way.
   */
  public int dateVertical = 0;
  public int locationHeight = 0;
  public int locationWidth = 0;
  public int locationVertical = 0;
  public Toolbar toolbar;
  public ImageView addStampImage;
  /**
   * The chosen photo: text holds its file path and timestamp its date, which the date stamp shows.
   * It is null when the chooser query failed, so PhotoLoadTask decodes nothing and the screen
   * closes.
   */
  public Note photoInfo;
  public ProgressBar progressBar;
  /**
   * Set when the location settings screen returns without OK. From then on, updateLocationStamp
   * starts no LocationFetcher and keeps the saved address.
   */
  public boolean gpsDenied = false;
  
  public int logoX;
  
  public int logoY;
  
  /**
   * View id of the stamp the rotate action works on. onCreate sets it from AdjustStampType,
   * touch-down on a stamp sets it, and each rotation moves it to the other orientation's id.
   */
  public int selectedStampId;
  
  public int signatureHeight = 0;
  
  /**
   * Same convention as dateStampX and dateStampY, for the signature.
   */
  public int signatureStampX;
  
  public int signatureStampY;
  
  public int signatureVertical = 0;
  
  public int signatureWidth = 0;
  
  public TextView signatureStamp;

  /**
   * Negative top of the window's visible frame. Adding it turns stamp coordinates into view
   * coordinates, and subtracting it turns them back.
   */
  public float statusBarOffset = 0.0F;
  /**
   * A new fetcher is made on each location update. onActivityResult restarts it when the location
   * settings return OK.
   */
  public LocationFetcher locationFetcher;
  // The photo as decoded by PhotoLoadTask, and where it shows: its edges in the stamps' parent,
  // with Y in stamp coordinates (without statusBarOffset). Stamps are laid out and dragged
  // inside these edges, and saved scaled from them to the photo's pixels.
  public Bitmap photoBitmap;
  public RectF imageBounds = new RectF();
  
  /**
   * Shows or hides the location stamp per LocationStampEnabled. When it is shown, this picks its
   * view, styles it, fills in its text and positions it.
   */
  public void updateLocationStamp()
  {
    if (getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("LocationStampEnabled", false))
    {
      // Each orientation has its own view. The unchosen one is hidden, and locationStamp now
      // points at the chosen one, so rotation, saving and dragging act on it.
      if (this.locationVertical == 0)
      {
        this.locationStamp = findViewById(R.id.txtLocationStamp);
        findViewById(R.id.txtVerticalLocationStamp).setVisibility(View.GONE);
      }
      else
      {
        this.locationStamp = findViewById(R.id.txtVerticalLocationStamp);
        findViewById(R.id.txtLocationStamp).setVisibility(View.GONE);
      }
      // A fresh listener on each call. It keeps its drag state in the activity's fields, so
      // replacing it loses nothing.
      this.locationStamp.setOnTouchListener(new StampDragListener());
      StampUtils.applyFontTo(getBaseContext(), CameraPrefsUtils.getStringPref(getBaseContext(), "LocationFontFormat", "OpenSans-Regular.ttf"), this.locationStamp);
      // The last saved address shows at once, before any new fix comes in.
      this.locationStamp.setText(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CurrentLocation", ""));
      this.locationStamp.setTextSize(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("LocationFontSize", 14));
      // Reused runnable. It is posted below with the saved or custom text, and again after a new
      // address arrives, because a different text length changes the width the corner placement
      // subtracts.
      final Runnable placeLocation = new Runnable()
      {
        public void run()
        {
          // measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural text size with
          // no parent limit.
          locationStamp.measure(0, 0);
          MimeMex_AddStampOnPhotoActivity.this.locationHeight = MimeMex_AddStampOnPhotoActivity.this.locationStamp.getMeasuredHeight();
          MimeMex_AddStampOnPhotoActivity.this.locationWidth = MimeMex_AddStampOnPhotoActivity.this.locationStamp.getMeasuredWidth();
          // Example with the image's right and bottom edges at 1000 and 1500, width 200, height 40
          // and statusBarOffset -24. Horizontal gives stampX 770, stampY 1435, view (770, 1371).
          // Vertical gives stampX 770, stampY 1475, view X 570, so the stored X is the view's
          // right edge.
          int stampX = (int)(imageBounds.right - 30.0F);
          int stampY = (int)(imageBounds.bottom - 25.0F);
          if (MimeMex_AddStampOnPhotoActivity.this.locationVertical == 0)
          {
            stampX -= MimeMex_AddStampOnPhotoActivity.this.locationWidth;
            stampY -= MimeMex_AddStampOnPhotoActivity.this.locationHeight;
          }
          else
          {
            stampX -= MimeMex_AddStampOnPhotoActivity.this.locationWidth;
          }
          // The image's left edge is truncated before subtracting, giving the stored X relative to
          // the image as dragging and saving expect. Y stays absolute in stamp coordinates.
          int offsetX = (int)imageBounds.left;
          MimeMex_AddStampOnPhotoActivity.this.locationStampX = (stampX - offsetX);
          MimeMex_AddStampOnPhotoActivity.this.locationStampY = stampY;
          // The view's top is its bottom minus its height, moved into view coordinates by
          // statusBarOffset.
          int viewY = (int)(stampY - MimeMex_AddStampOnPhotoActivity.this.locationHeight + MimeMex_AddStampOnPhotoActivity.this.statusBarOffset);
          int viewX = stampX;
          if (MimeMex_AddStampOnPhotoActivity.this.locationVertical == 1) {
            viewX -= MimeMex_AddStampOnPhotoActivity.this.locationWidth;
          }
          MimeMex_AddStampOnPhotoActivity.this.locationStamp.setY(viewY);
          MimeMex_AddStampOnPhotoActivity.this.locationStamp.setX(viewX);
          MimeMex_AddStampOnPhotoActivity.this.locationStamp.setTextColor(CameraPrefsUtils.getIntPref(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "LocationStampColor", Color.parseColor("#FADC4F")));
          MimeMex_AddStampOnPhotoActivity.this.locationStamp.setVisibility(View.VISIBLE);
        }
      };
      // With CurrentLocationSelected, the text follows the device location. Otherwise it is the
      // fixed CustomLocation text.
      if (getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("CurrentLocationSelected", true))
      {
        LocationCallback locationCallback = new LocationCallback()
        {
          public void onLocationChanged(final Location location)
          {
            if (location != null)
            {
              // Turning coordinates into an address runs off the main thread. The area, city,
              // state and country prefs choose which parts the text holds.
              new AsyncTask<Void, Void, String>()
              {
                public String doInBackground(Void... params)
                {
                  // Offline gives null, which onPostExecute reports with a toast, leaving the
                  // current text.
                  if (!StampUtils.isOnline(MimeMex_AddStampOnPhotoActivity.this.getBaseContext())) {
                    return null;
                  }
                  return StampUtils.formatLocation(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), location.getLatitude(), location.getLongitude(), CameraPrefsUtils.getBooleanPref(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "AreaSelected", false), CameraPrefsUtils.getBooleanPref(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "CitySelected", true), CameraPrefsUtils.getBooleanPref(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "StateSelected", false), CameraPrefsUtils.getBooleanPref(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "CountrySelected", false));
                }
                
                public void onPostExecute(String address)
                {
                  super.onPostExecute(address);
                  if (address != null)
                  {
                    // The address is persisted so the next time the stamp opens,
                    // updateLocationStamp already shows it.
                    CameraPrefsUtils.setStringPref(MimeMex_AddStampOnPhotoActivity.this, "CurrentLocation", address);
                    MimeMex_AddStampOnPhotoActivity.this.locationStamp.setText(address);
                    MimeMex_AddStampOnPhotoActivity.this.locationStamp.post(placeLocation);
                  }
                  else
                  {
                    Toast.makeText(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "Please connect to internet to update your location", Toast.LENGTH_SHORT).show();
                  }
                }
              }.execute();
            }
            else
            {
              // No fix: the saved address shows, and this branch does not post a new placement.
              locationStamp.setText(CameraPrefsUtils.getStringPref(MimeMex_AddStampOnPhotoActivity.this, "CurrentLocation", ""));
            }
          }
        };
        // Once settings were refused, no fetcher starts, and only the saved address and the
        // placement below apply.
        if (!this.gpsDenied)
        {
          this.locationFetcher = new LocationFetcher(this, locationCallback);
          this.locationFetcher.start();
        }
      }
      else
      {
        this.locationStamp.setText(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("CustomLocation", ""));
      }
      // Placement runs as a task posted to the view, so it runs after this method returns and uses
      // the text set above.
      this.locationStamp.post(placeLocation);
    }
    else
    {
      // A disabled stamp is GONE, so drawStamp leaves it off the saved photo.
      this.locationStamp.setVisibility(View.GONE);
    }
  }
  
  /**
   * Same flow as updateLocationStamp, for the SignatureStampText text with no location lookup. The
   * placement is posted once per call.
   */
  public void updateSignatureStamp()
  {
    if (getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("SignatureStampEnabled", false))
    {
      if (this.signatureVertical == 0)
      {
        this.signatureStamp = findViewById(R.id.txtSignatureStamp);
        findViewById(R.id.txtVerticalSignatureStamp).setVisibility(View.GONE);
      }
      else
      {
        this.signatureStamp = findViewById(R.id.txtVerticalSignatureStamp);
        findViewById(R.id.txtSignatureStamp).setVisibility(View.GONE);
      }
      // A fresh drag listener each time; drag state lives in the activity.
      this.signatureStamp.setOnTouchListener(new StampDragListener());
      StampUtils.applyFontTo(getBaseContext(), CameraPrefsUtils.getStringPref(getBaseContext(), "SignatureFontFormat", "OpenSans-Regular.ttf"), this.signatureStamp);
      this.signatureStamp.setTextSize(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("SignatureFontSize", 14));
      this.signatureStamp.setText(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("SignatureStampText", "Signature"));
      this.signatureStamp.post(new Runnable()
      {
        public void run()
        {
          // Natural size with no parent limit, which the corner placement below subtracts.
          signatureStamp.measure(0, 0);
          MimeMex_AddStampOnPhotoActivity.this.signatureHeight = MimeMex_AddStampOnPhotoActivity.this.signatureStamp.getMeasuredHeight();
          MimeMex_AddStampOnPhotoActivity.this.signatureWidth = MimeMex_AddStampOnPhotoActivity.this.signatureStamp.getMeasuredWidth();
          int stampX = (int)(imageBounds.right - 30.0F);
          int stampY = (int)(imageBounds.bottom - 25.0F);
          if (MimeMex_AddStampOnPhotoActivity.this.signatureVertical == 0)
          {
            stampX -= MimeMex_AddStampOnPhotoActivity.this.signatureWidth;
            // The extra 40 px stacks the signature beside the location stamp. With height 40,
            // horizontal stampY is 25 + 80 = 105 above the image's bottom edge. With width 200,
            // vertical stampX is 30 + 240 = 270 left of its right edge.
            stampY -= MimeMex_AddStampOnPhotoActivity.this.signatureHeight + 40;
          }
          else
          {
            stampX -= MimeMex_AddStampOnPhotoActivity.this.signatureWidth + 40;
          }
          int offsetX = (int)imageBounds.left;
          // Stored X is relative to the image's left edge, and Y is the absolute bottom. For a
          // vertical stamp, viewX below takes the width off, so the stored X is the view's right
          // edge.
          MimeMex_AddStampOnPhotoActivity.this.signatureStampX = (stampX - offsetX);
          MimeMex_AddStampOnPhotoActivity.this.signatureStampY = stampY;
          // The view's top in view coordinates: bottom minus height, plus statusBarOffset.
          int viewY = (int)(stampY - MimeMex_AddStampOnPhotoActivity.this.signatureHeight + MimeMex_AddStampOnPhotoActivity.this.statusBarOffset);
          int viewX = stampX;
          if (MimeMex_AddStampOnPhotoActivity.this.signatureVertical == 1) {
            viewX -= MimeMex_AddStampOnPhotoActivity.this.signatureWidth;
          }
          MimeMex_AddStampOnPhotoActivity.this.signatureStamp.setY(viewY);
          MimeMex_AddStampOnPhotoActivity.this.signatureStamp.setX(viewX);
          MimeMex_AddStampOnPhotoActivity.this.signatureStamp.setTextColor(CameraPrefsUtils.getIntPref(MimeMex_AddStampOnPhotoActivity.this.getBaseContext(), "SignatureStampColor", Color.parseColor("#FADC4F")));
          MimeMex_AddStampOnPhotoActivity.this.signatureStamp.setVisibility(View.VISIBLE);
        }
      });
    }
    else
    {
      // Disabled: the current signature view is hidden, so save skips it.
      this.signatureStamp.setVisibility(View.GONE);
    }
  }
  
  /**
   * Shows the date stamp when TimeStampEnabled is set. Its text is the photo's timestamp formatted
   * with the TimeFormat pattern, and its placement at the image's bottom-right corner is posted.
   */
  public void updateDateStamp()
  {
    if (getSharedPreferences("CameraPrefs", MODE_PRIVATE).getBoolean("TimeStampEnabled", false))
    {
      if (this.dateVertical == 0)
      {
        this.dateStamp = findViewById(R.id.txtDateStamp);
        findViewById(R.id.txtVerticalDateStamp).setVisibility(View.GONE);
      }
      else
      {
        this.dateStamp = findViewById(R.id.txtVerticalDateStamp);
        findViewById(R.id.txtDateStamp).setVisibility(View.GONE);
      }
      this.dateStamp.setOnTouchListener(new StampDragListener());
      StampUtils.applyFontTo(getBaseContext(), CameraPrefsUtils.getStringPref(getBaseContext(), "TimeFontFormat", "OpenSans-Regular.ttf"), this.dateStamp);
      this.dateStamp.setTextSize(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeFontSize", 14));
      // With no photo info, the current time is shown.
      long stampTime = photoInfo == null ? System.currentTimeMillis() : this.photoInfo.timestamp;
      this.dateStamp.setText(DateFormatHelper.formatTime(stampTime, getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("TimeFormat", "MMM dd,yyyy hh:mm:ss a")));
      this.dateStamp.post(new Runnable()
      {
        public void run()
        {
          dateStamp.measure(0, 0);
          MimeMex_AddStampOnPhotoActivity.this.dateHeight = MimeMex_AddStampOnPhotoActivity.this.dateStamp.getMeasuredHeight();
          MimeMex_AddStampOnPhotoActivity.this.dateWidth = MimeMex_AddStampOnPhotoActivity.this.dateStamp.getMeasuredWidth();
          // Unlike the other stamps, a vertical date stamp keeps stampX 30 px inside the image's
          // right edge, which becomes its right edge, and its view X is that minus width.
          int baseX = (int)(imageBounds.right - 30.0F);
          int stampX = baseX;
          if (MimeMex_AddStampOnPhotoActivity.this.dateVertical == 0) {
            stampX = baseX - MimeMex_AddStampOnPhotoActivity.this.dateWidth;
          }
          int stampY = (int)(imageBounds.bottom - 25.0F);
          // The float left edge is subtracted before truncating, so the stored X is relative to
          // the image.
          MimeMex_AddStampOnPhotoActivity.this.dateStampX = (int)(stampX - imageBounds.left);
          MimeMex_AddStampOnPhotoActivity.this.dateStampY = stampY;
          // Top of the view in view coordinates, from the stored bottom edge.
          int viewY = (int)(stampY - MimeMex_AddStampOnPhotoActivity.this.dateHeight + MimeMex_AddStampOnPhotoActivity.this.statusBarOffset);
          int viewX = stampX;
          if (MimeMex_AddStampOnPhotoActivity.this.dateVertical == 1) {
            viewX = stampX - MimeMex_AddStampOnPhotoActivity.this.dateWidth;
          }
          MimeMex_AddStampOnPhotoActivity.this.dateStamp.setY(viewY);
          MimeMex_AddStampOnPhotoActivity.this.dateStamp.setX(viewX);
        }
      });
      // Color and visibility are set at once here, before the posted placement runs. The other two
      // stamps set them inside their placement.
      this.dateStamp.setTextColor(getSharedPreferences("CameraPrefs", MODE_PRIVATE).getInt("TimeStampColor", Color.parseColor("#FADC4F")));
      this.dateStamp.setVisibility(View.VISIBLE);
    }
    else
    {
      this.dateStamp.setVisibility(View.GONE);
    }
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 2 is the image chooser started by pickImage. RESULT_CANCELED leaves the
    // screen.
    if (requestCode == 2)
    {
      switch (resultCode)
      {
        case RESULT_OK: 
          // A result with no Uri does nothing further.
          if ((data != null) && (data.getData() != null)) {
            Uri uri = data.getData();
            Note info = null;
            Cursor cursor = null;
            try
            {
              info = new Note();
              // Asks the provider for the chosen image's file path and date-taken columns.
              cursor = getContentResolver().query(uri, new String[] { "_data", "datetaken" }, null, null, null);
              int pathColumn = cursor.getColumnIndexOrThrow("_data");
              int dateColumn = cursor.getColumnIndexOrThrow("datetaken");
              cursor.moveToFirst();
              info.text = cursor.getString(pathColumn);
              info.timestamp = cursor.getLong(dateColumn);
            }
            catch (Exception e)
            {
              // Any failure, such as a null cursor, a missing column or no rows, leaves info null.
              // PhotoLoadTask then finds no photo, and the screen closes with a toast.
              info = null;
            }
            finally
            {
              // The cursor is closed on success and on failure.
              if (cursor != null) {
                cursor.close();
              }
            }
            this.photoInfo = info;
            // Decoding starts even when info is null, which is how a failed query reaches the
            // user.
            new PhotoLoadTask().execute();
          }
          break;
        case RESULT_CANCELED: 
          onBackPressed();
          break;
        default: 
          break;
      }
    }
    // Request code 1 is the location settings screen that LocationFetcher opens. Any result other
    // than OK shows the GPS toast and sets gpsDenied.
    if (requestCode == 1) {
      if (resultCode == RESULT_OK)
      {
        if (this.locationFetcher != null) {
          // Settings now allow it: the same fetcher tries again with the callback it was made
          // with.
          this.locationFetcher.start();
        }
      }
      else
      {
        Toast.makeText(this, R.string.please_enable_gps_to_update_locatioon, Toast.LENGTH_LONG).show();
        this.gpsDenied = true;
      }
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mimemex_activity_add_stamp_on_photo);
    setupToolbar();
    this.addStampImage = findViewById(R.id.ivAddStamp);
    this.dateStamp = findViewById(R.id.txtDateStamp);
    this.locationStamp = findViewById(R.id.txtLocationStamp);
    this.signatureStamp = findViewById(R.id.txtSignatureStamp);
    this.progressBar = findViewById(R.id.progressBar);
    this.logoImage = findViewById(R.id.ivLogo);
    Intent intent = getIntent();
    // A Note passed by the caller skips the chooser. Otherwise storage permission is asked first,
    // and the chooser opens once it is granted, here or in onRequestPermissionsResult.
    if ((intent != null) && (intent.hasExtra("image_data")))
    {
      photoInfo = intent.getParcelableExtra("image_data");
      new PhotoLoadTask().execute();
    }
    else
    {
      if (CameraPrefsUtils.checkAndRequestPermissions(this, "Allow access to storage to add stamp on photo.", new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 101))
      {
        pickImage();
      }
    }
    Rect rectangle = new Rect();
    Window window = getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
    // Read here. PhotoLoadTask's onPostExecute runs on the main thread after onCreate returns, so
    // the offset is set before imageBounds uses it.
    this.statusBarOffset = (-rectangle.top);
    setupToolbar();
    // AdjustStampType picks the stamp first selected for rotation and outlined: 0 is date, 1 is
    // signature and 2 is location. Both orientation views get the outline, so it stays after a
    // rotation.
    int adjustStampType = intent != null ? intent.getIntExtra("AdjustStampType", 0) : 0;
    switch (adjustStampType)
    {
    case 0: 
      findViewById(R.id.txtDateStamp).setBackgroundResource(R.drawable.dotted_bg);
      findViewById(R.id.txtVerticalDateStamp).setBackgroundResource(R.drawable.dotted_bg);
      selectedStampId = dateStamp.getId();
      break;
    case 1: 
      findViewById(R.id.txtSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
      findViewById(R.id.txtVerticalSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
      selectedStampId = signatureStamp.getId();
      break;
    case 2: 
      findViewById(R.id.txtLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
      findViewById(R.id.txtVerticalLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
      selectedStampId = locationStamp.getId();
      break;
    }
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.action_save) {
      // The shown stamps are drawn on a copy of the photo, scaled from the shown image to its
      // pixels, written as a new JPEG in the photo folder and added to the MediaStore. Before the
      // photo shows, or without a folder, Save only reports an error and closes the screen.
      File file = StampUtils.createMediaFile(1);
      if (imageBounds.isEmpty() || file == null) {
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        finish();
        return true;
      }
      // The stamps are drawn on a mutable ARGB_8888 copy, leaving the shown bitmap unchanged.
      Bitmap stampedPhoto = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
      Canvas canvas = new Canvas(stampedPhoto);
      // Photo pixels per shown pixel. Example: a 3000 px wide photo shown 1000 px wide gives 3.
      float scale = stampedPhoto.getWidth() / imageBounds.width();
      // Drawn in this order, so where stamps overlap, location covers signature and signature
      // covers date.
      drawStamp(canvas, dateStamp, dateStampX, dateStampY, dateVertical, scale);
      drawStamp(canvas, signatureStamp, signatureStampX, signatureStampY, signatureVertical, scale);
      drawStamp(canvas, locationStamp, locationStampX, locationStampY, locationVertical, scale);
      StampUtils.saveBitmap(stampedPhoto, file.getPath());
      StampUtils.addToMediaStore(this, file.getPath());
      finish();
      return true;
    }
    if (item.getItemId() == R.id.action_rotation)
    {
      // A disabled stamp, which is GONE, cannot be turned.
      if (findViewById(selectedStampId).getVisibility() == View.GONE) {
        Toast.makeText(this, R.string.please_select_stamp_type_to_rotate, Toast.LENGTH_LONG).show();
        return true;
      }
      // Date ids are checked first, then location ids. Any other id is treated as the signature.
      if (selectedStampId != R.id.txtDateStamp && selectedStampId != R.id.txtVerticalDateStamp)
      {
        if (selectedStampId != R.id.txtLocationStamp && selectedStampId != R.id.txtVerticalLocationStamp) {
          if (signatureVertical == 0)
          {
            // Toggling the flag and moving selectedStampId to the other view's id keeps the
            // visibility check above aimed at the view now shown.
            signatureVertical = 1;
            selectedStampId = R.id.txtVerticalSignatureStamp;
          }
          else
          {
            signatureVertical = 0;
            selectedStampId = R.id.txtSignatureStamp;
          }
          updateSignatureStamp();
          return true;
        }
        if (locationVertical == 0)
        {
          locationVertical = 1;
          selectedStampId = R.id.txtVerticalLocationStamp;
        }
        else
        {
          locationVertical = 0;
          selectedStampId = R.id.txtLocationStamp;
        }
        // Re-runs the whole update, which swaps views, restyles the stamp and places it at the
        // corner again, discarding any drag.
        updateLocationStamp();
        return true;
      }
      if (dateVertical == 0)
      {
        dateVertical = 1;
        selectedStampId = R.id.txtVerticalDateStamp;
      }
      else
      {
        dateVertical = 0;
        selectedStampId = R.id.txtDateStamp;
      }
      // The date case reaches the superclass call below instead of returning true.
      updateDateStamp();
    }
    return super.onOptionsItemSelected(item);
  }
  
  public boolean onSupportNavigateUp()
  {
    onBackPressed();
    return true;
  }
  
  /**
   * Installs the layout's toolbar as the action bar with an up arrow, which onSupportNavigateUp
   * turns into a back press.
   */
  public void setupToolbar()
  {
    this.toolbar = findViewById(R.id.toolbar);
    this.toolbar.setTitle(R.string.add_stamp_on_photo);
    setSupportActionBar(this.toolbar);
    this.actionBar = getSupportActionBar();
    if (this.actionBar != null)
    {
      this.actionBar.setDisplayHomeAsUpEnabled(true);
      this.actionBar.setDisplayShowHomeEnabled(true);
    }
  }
  
  /**
   * Draws a shown stamp on the photo: its box, from its stamp coordinates against the shown image,
   * is scaled to the photo's pixels, and a vertical stamp's text is turned.
   */
  public void drawStamp(Canvas canvas, TextView stamp, int stampX, int stampY, int vertical, float scale)
  {
    // GONE stamps, disabled ones included, leave no mark on the saved photo.
    if (stamp.getVisibility() != View.VISIBLE) {
      return;
    }
    // A vertical stamp stores its right edge, so its width is taken off to get the left edge,
    // matching its view X.
    float left = vertical == 1 ? stampX - stamp.getMeasuredWidth() : stampX;
    // Stored Y is the bottom in stamp coordinates. Subtracting the height and the image's top
    // gives the top relative to the photo. Example: bottom 1435, height 40 and image top 200 give
    // 1195 shown pixels, or 3585 photo pixels at scale 3.
    float top = stampY - stamp.getMeasuredHeight() - imageBounds.top;
    // Copying the TextView's paint keeps its font, text size and style. The size is in shown
    // pixels and is scaled with the canvas, so the stamp keeps its size relative to the photo.
    Paint paint = new Paint(stamp.getPaint());
    paint.setColor(stamp.getCurrentTextColor());
    // save and restore keep each stamp's scale, offset and turn from adding onto the next one.
    canvas.save();
    // Scaling first lets translate take shown-pixel offsets, which the canvas multiplies by scale.
    canvas.scale(scale, scale);
    canvas.translate(left, top);
    // A vertical stamp's text is turned as VerticalTextView draws it.
    canvas.rotate(vertical == 1 ? -90.0F : 0.0F, stamp.getMeasuredHeight() / 2.0F, stamp.getMeasuredHeight() / 2.0F);
    // The text starts at the view's left padding and sits on the view's first baseline.
    canvas.drawText(stamp.getText().toString(), stamp.getPaddingLeft(), stamp.getBaseline(), paint);
    canvas.restore();
  }
  
  public void pickImage()
  {
    // The result returns to onActivityResult under request code 2.
    Intent getContentIntent = new Intent("android.intent.action.GET_CONTENT");
    getContentIntent.setType("image/*");
    Intent pickIntent = new Intent("android.intent.action.PICK");
    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    Intent chooser = Intent.createChooser(getContentIntent, "Select Image");
    Intent[] initialIntents = new Intent[] { pickIntent };
    // The chooser offers the gallery pick beside the GET_CONTENT targets.
    chooser.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents);
    startActivityForResult(chooser, 2);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu holds the save and rotation items handled in onOptionsItemSelected.
    getMenuInflater().inflate(R.menu.add_photo_options, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  public void onPause()
  {
    super.onPause();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The results can be empty if the request was interrupted, hence the length check. Code 101
    // matches the request made in onCreate.
    if ((requestCode == 101) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      pickImage();
    }
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Decodes photoInfo's file off the main thread at a size the heap can hold. Then, on the main
   * thread, it shows the photo, records imageBounds and places the stamps. photoBitmap is written
   * in the background and read only from onPostExecute onward.
   */
  public class PhotoLoadTask
    extends AsyncTask<Void, Void, Void>
  {
    public PhotoLoadTask() {}
    
    public Void doInBackground(Void... params)
    {
      // No photo info: nothing is decoded, and onPostExecute closes the screen if photoBitmap is
      // null.
      if (photoInfo == null) {
        return null;
      }
      String path = photoInfo.text;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The first pass reads only the pixel size and allocates no pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      Runtime runtime = Runtime.getRuntime();
      // Heap limit and current use, both truncated to whole megabytes.
      long maxMemoryMb = runtime.maxMemory() / 1048576L;
      long usedMemoryMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
      // Four bytes per ARGB_8888 pixel, in whole megabytes. A 4000 by 3000 photo gives 45.
      long bitmapSizeMb = options.outWidth * options.outHeight * 4 / 1048576L;
      // As the camera screen's save: the sample size grows until the estimate fits in half the
      // free heap, dividing the running estimate by each new size.
      int sampleSize = 1;
      // Example: 45 MB against 40 MB free gives a limit of 20. Size 2 leaves 22 and size 3 leaves
      // 7, so 3 is used.
      while (bitmapSizeMb > (maxMemoryMb - usedMemoryMb) / 2) {
        sampleSize++;
        bitmapSizeMb /= sampleSize;
      }
      // The decoder divides each side by this factor, and may round it down to a power of two.
      options.inSampleSize = sampleSize;
      options.inJustDecodeBounds = false;
      // Stays null for a file that cannot be decoded.
      photoBitmap = BitmapFactory.decodeFile(path, options);
      return null;
    }
    
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      // The progress bar hides whether or not decoding worked.
      progressBar.setVisibility(View.GONE);
      // A photo that could not be read closes the screen with an error toast.
      if (photoBitmap == null) {
        Toast.makeText(MimeMex_AddStampOnPhotoActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      addStampImage.setImageBitmap(photoBitmap);
      // Posted so the image is laid out before its edges are read and the stamps placed inside.
      addStampImage.post(new Runnable()
      {
        public void run()
        {
          imageBounds.set(0.0F, 0.0F, photoBitmap.getWidth(), photoBitmap.getHeight());
          // The image matrix maps bitmap pixels to where they are drawn in the view. The offset
          // moves that box into the parent and subtracts statusBarOffset so Y is in stamp
          // coordinates.
          addStampImage.getImageMatrix().mapRect(imageBounds);
          imageBounds.offset(addStampImage.getX(), addStampImage.getY() - statusBarOffset);
          // Every placement reads imageBounds, so the stamps are placed only once it is set.
          updateDateStamp();
          updateSignatureStamp();
          updateLocationStamp();
        }
      });
    }
    
    public void onPreExecute()
    {
      super.onPreExecute();
      // Shown while the file decodes; onPostExecute hides it.
      progressBar.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Selects a stamp on touch-down and moves it with the finger, kept inside the shown image, while
   * writing the coordinates save will use. One class serves every stamp, and its drag state lives
   * in the activity's fields.
   */
  public final class StampDragListener
    implements View.OnTouchListener
  {
    public StampDragListener() {}
    
    public boolean onTouch(View view, MotionEvent event)
    {
      // Raw positions are screen coordinates, which become view positions through the offsets
      // taken at touch-down.
      int rawX = (int)event.getRawX();
      int rawY = (int)event.getRawY();
      switch (event.getActionMasked())
      {
      case MotionEvent.ACTION_UP: 
      default: 
        break;
      case MotionEvent.ACTION_DOWN: 
        // On the logo, only the drag offset is taken. Other views become selected and outlined.
        if (view.getId() != R.id.ivLogo)
        {
          selectedStampId = view.getId();
          // Both views of the selected stamp get the outline so it stays after rotation, and the
          // other two stamps' current views lose theirs. Ids outside the date and location cases,
          // the signature's included, take the default branch.
          switch (selectedStampId)
          {
          case R.id.txtDateStamp: 
          case R.id.txtVerticalDateStamp: 
            findViewById(R.id.txtDateStamp).setBackgroundResource(R.drawable.dotted_bg);
            findViewById(R.id.txtVerticalDateStamp).setBackgroundResource(R.drawable.dotted_bg);
            signatureStamp.setBackgroundResource(0);
            locationStamp.setBackgroundResource(0);
            view.setBackgroundResource(R.drawable.dotted_bg);
            break;
          default: 
            findViewById(R.id.txtSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
            findViewById(R.id.txtVerticalSignatureStamp).setBackgroundResource(R.drawable.dotted_bg);
            dateStamp.setBackgroundResource(0);
            locationStamp.setBackgroundResource(0);
            view.setBackgroundResource(R.drawable.dotted_bg);
            break;
          case R.id.txtLocationStamp: 
          case R.id.txtVerticalLocationStamp: 
            findViewById(R.id.txtLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
            findViewById(R.id.txtVerticalLocationStamp).setBackgroundResource(R.drawable.dotted_bg);
            signatureStamp.setBackgroundResource(0);
            dateStamp.setBackgroundResource(0);
            view.setBackgroundResource(R.drawable.dotted_bg);
          }
        }
        // Uses the unrounded raw position, so the offset matches the view's exact position.
        dragOffsetX = ((int)(view.getX() - event.getRawX()));
        dragOffsetY = ((int)(view.getY() - event.getRawY()));
        break;
      case MotionEvent.ACTION_MOVE: 
        int newX = rawX + dragOffsetX;
        int newY = rawY + dragOffsetY;
        // Measured again so the clamping below uses the view's current natural size.
        view.measure(0, 0);
        // keep the dragged view inside the allowed horizontal range
        if (newX < imageBounds.left)
        {
          // X is compared in parent coordinates, the same space as imageBounds.
          newX = (int)imageBounds.left;
        }
        else
        {
          float right = view.getMeasuredWidth() + newX;
          if (right > imageBounds.right)
          {
            // Example: image right edge 1000 and width 200 cap X at 800.
            newX = (int)(imageBounds.right - view.getMeasuredWidth());
          }
        }
        // keep the dragged view inside the allowed vertical range
        if (newY < statusBarOffset + imageBounds.top)
        {
          // Y is compared in view coordinates, so the image's stamp-space edges get
          // statusBarOffset added.
          newY = (int)(statusBarOffset + imageBounds.top);
        }
        else
        {
          float bottom = view.getMeasuredHeight() + newY;
          if (bottom > statusBarOffset + imageBounds.bottom)
          {
            newY = (int)(statusBarOffset + imageBounds.bottom - view.getMeasuredHeight());
          }
        }
        float targetX = newX;
        float targetY = newY;
        // A zero duration moves the view at once through its animator.
        view.animate().x(targetX).y(targetY).setDuration(0L).start();
        // The view's left edge relative to the image's left edge.
        int stampX = (int)(targetX - imageBounds.left);
        // Example: with targetY 1371, statusBarOffset -24 and height 40, stampY is 1395 and
        // stampBottom is 1435, which matches the Y that placement stores.
        int stampY = (int)(targetY - statusBarOffset);
        int stampBottom = view.getMeasuredHeight() + stampY;
        // Each stamp stores X from the image's left edge and its bottom Y, as placement does. The
        // logo stores its top instead.
        switch (view.getId())
        {
        case R.id.ivLogo: 
          int logoTop = stampBottom - view.getMeasuredHeight();
          MimeMex_AddStampOnPhotoActivity.this.logoX = stampX;
          MimeMex_AddStampOnPhotoActivity.this.logoY = logoTop;
          break;
        case R.id.txtDateStamp: 
        case R.id.txtVerticalDateStamp: 
          if (dateVertical == 1) {
            // A vertical stamp stores its right edge. Example: view X 570 and width 200 give
            // 770 with the image's left edge at 0.
            stampX += view.getMeasuredWidth();
          }
          MimeMex_AddStampOnPhotoActivity.this.dateStampX = stampX;
          MimeMex_AddStampOnPhotoActivity.this.dateStampY = stampBottom;
          break;
        case R.id.txtLocationStamp: 
        case R.id.txtVerticalLocationStamp: 
          if (locationVertical == 1) {
            stampX += view.getMeasuredWidth();
          }
          MimeMex_AddStampOnPhotoActivity.this.locationStampX = stampX;
          MimeMex_AddStampOnPhotoActivity.this.locationStampY = stampBottom;
          break;
        case R.id.txtSignatureStamp: 
        case R.id.txtVerticalSignatureStamp: 
          if (signatureVertical == 1) {
            stampX += view.getMeasuredWidth();
          }
          MimeMex_AddStampOnPhotoActivity.this.signatureStampX = stampX;
          MimeMex_AddStampOnPhotoActivity.this.signatureStampY = stampBottom;
        }
        break;
      }
      // Returning true consumes every event, so the view keeps getting MOVE events after DOWN.
      return true;
    }
  }
}
