/*
 * Loads the GPS stamp prefs into fields and views, and saves each change made through the row
 * dialogs straight back to prefs. A location request goes LocationFetcher, then onLocationChanged,
 * then LocationLookupTask. That task's result fills either the format dialog's current-location
 * text or, while no location text exists yet, the main rows and the CurrentLocation pref. The host
 * is cached in activity and settingsActivity by both onAttach overloads, and again in onCreateView
 * and onClick. The four address-part flags are fields that the lookup reads, reloaded from prefs
 * whenever the format dialog opens.
 */
package app.stamp.camera.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import app.callback.ItemUpdateListener;
import app.callback.LocationCallback;
import app.callback.ValueChangeListener;
import app.stamp.camera.core.location.LocationFetcher;
import app.stamp.dialog.FontPickerDialog;
import app.stamp.datetime.GpsFormatConfirmListener;
import app.stamp.dialog.FontSizeDialog;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.StampUtils;
import elmevan.apps.autostampcamera.R;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddFontFormat;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampPositionActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampSettingsActivity;

/**
 * this class is used to set settings for the gps stamp
 */
public class LocationSettingsFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, LocationCallback {

	// member variables
	public Activity activity;
	/**
	 * Set only when the host is MimeMex_StampSettingsActivity. onClick and onCheckedChanged
	 * read gpsDisabled and isFinishing from it directly, so this fragment expects to be hosted by
	 * that activity.
	 */
	public MimeMex_StampSettingsActivity settingsActivity;

	// the prefs
	public boolean locationStampEnabled;
	/**
	 * Text used as the stamp. It is the saved CurrentLocation or CustomLocation string, chosen by
	 * the CurrentLocationSelected pref.
	 */
	public String locationFormat;
    /**
     * The area, city, state and country flags are passed to StampUtils.formatLocation. Only city
     * defaults to on.
     */
    public boolean areaSelected;
    public boolean citySelected;
	public boolean stateSelected;
	public boolean countrySelected;
	/**
	 * An ARGB color int. It sets the swatch background and is the color the picker opens on.
	 * Nothing in this class updates it after onCreateView.
	 */
	public int stampColor;

	// UI variables
	public SwitchCompat stampSwitch;
    public LinearLayout stampColorLayout;
    public ImageView selectedColorView, moreFontsButton;
    public CardView fontSizeLayout;

    /**
     * gpsFormatText and fontFormatText both show the location text. fontFormatText is also the
     * font preview.
     */
    public TextView fontFormatText, gpsFormatText, gpsFormatLabel, fontSizeText;


    // location variables
    public LocationFetcher locationFetcher;
    /**
     * Stays 0.0 until onLocationChanged receives a non-null fix.
     */
    public double latitude = 0.0;
	/**
	 * Passed to LocationLookupTask in latitude, longitude order.
	 */
	public double longitude = 0.0;

    // dialog UI variables
    public ProgressBar locationProgress;
    /**
     * Non-null only after the format dialog has been built once. LocationLookupTask uses this to
     * choose between updating the dialog and updating the main screen.
     */
    public TextView currentLocationText;

    //ad
    public AdView adView;

    // saves and previews the chosen font
    public ItemUpdateListener fontFormatListener = new ItemUpdateListener() {
        @Override
        public void onItemUpdated(int position, Object newValue) {
            // Saved under LocationFontFormat, the same key read when the view is built and when
            // the font dialog opens, so the preview matches later.
            CameraPrefsUtils.setStringPref(activity, "LocationFontFormat", (String) newValue);
            // The chosen value is a font file name, as is the default "OpenSans-Regular.ttf" used
            // elsewhere.
            StampUtils.applyFontTo(activity, (String) newValue, fontFormatText);
        }
    };

    // saves and shows the chosen font size
    public ValueChangeListener fontSizeListener = new ValueChangeListener() {
        @Override
        public void onValueChanged(int position, int newValue) {
            // The position argument is ignored, and only the size is kept.
            CameraPrefsUtils.setIntPref(activity, "LocationFontSize", newValue);
            fontSizeText.setText(String.valueOf(newValue));
        }
    };

    /**
     * Kept next to the Context overload so the host is captured whichever overload the framework
     * calls.
     */
    @SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        if (activity instanceof MimeMex_StampSettingsActivity) {
            settingsActivity = (MimeMex_StampSettingsActivity) activity;
        }
        // The null check keeps a previous host in activity rather than clearing it.
        if(activity != null)
            this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MimeMex_StampSettingsActivity) {
            settingsActivity = (MimeMex_StampSettingsActivity) context;
        }
        // The cast assumes an Activity context, which holds for a fragment hosted by an activity.
        if(context != null)
            activity = (Activity) context;
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//ad
		View view=inflater.inflate(R.layout.mimemex_fragment_date_time_settings, container, false);

        // A new banner is created and loaded on every view creation. onDestroy releases it.
        adView = new AdView(getContext(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = view.findViewById(R.id.banner_container);

        // Add the ad view to the layout
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        // The host is read again here, so activity is set before the prefs below are read with it.
        if (getActivity() instanceof MimeMex_StampSettingsActivity) {
            settingsActivity = (MimeMex_StampSettingsActivity) getActivity();
        }
        if(getActivity() != null)
            activity = getActivity();

		// CurrentLocationSelected defaults to true, so on first run the current location is used.
		// Its text defaults to empty until LocationLookupTask fills it in.
		boolean currentLocationSelected = CameraPrefsUtils.getBooleanPref(activity, "CurrentLocationSelected", true);
		locationFormat = currentLocationSelected ? CameraPrefsUtils.getStringPref(activity, "CurrentLocation", "") : CameraPrefsUtils.getStringPref(activity, "CustomLocation", "");

        locationStampEnabled = CameraPrefsUtils.getBooleanPref(activity, "LocationStampEnabled", false);
        areaSelected = CameraPrefsUtils.getBooleanPref(activity, "AreaSelected", false);
        // City is the only part on by default, so a first lookup gives just the city.
        citySelected = CameraPrefsUtils.getBooleanPref(activity, "CitySelected", true);
		stateSelected = CameraPrefsUtils.getBooleanPref(getActivity(), "StateSelected", false);
		countrySelected = CameraPrefsUtils.getBooleanPref(getActivity(), "CountrySelected", false);

        // The fetcher sends its permission and settings requests to the host activity, and its
        // fixes to onLocationChanged below.
        locationFetcher = new LocationFetcher(getActivity(), this);

        
        // get the stamp switch
		stampSwitch = view.findViewById(R.id.switchStamp);
		// The listener is attached before setChecked. Restoring a changed checked state therefore
		// fires onCheckedChanged, which saves the same value again and may start a location
		// request.
		stampSwitch.setOnCheckedChangeListener(this);
		stampSwitch.setChecked(locationStampEnabled);
        gpsFormatLabel = view.findViewById(R.id.txtDateFormatLabel);
        // The date-format views of this layout are relabelled and reused for the GPS format.
        stampSwitch.setText(R.string.gps_stamp);
        gpsFormatLabel.setText(R.string.gps_format);
		
		// get the stamp color layout
		stampColorLayout = view.findViewById(R.id.llStampColor);
		stampColorLayout.setOnClickListener(this);
		selectedColorView = view.findViewById(R.id.imgSelectedColor);
		// When no color has been saved, this fixed yellow is used.
		stampColor = CameraPrefsUtils.getIntPref(getActivity(), "LocationStampColor", Color.parseColor("#FADC4F"));
		selectedColorView.setBackgroundColor(stampColor);

        // get the GPS format view
        view.findViewById(R.id.llDateFormat).setOnClickListener(this);
        gpsFormatText = view.findViewById(R.id.txtDateFormat);
        // On first run this is empty until a lookup saves CurrentLocation.
        gpsFormatText.setText(locationFormat);

        // get the font size layout
        fontSizeLayout =  view.findViewById(R.id.llFontSize);
        fontSizeLayout.setOnClickListener(this);
        fontSizeText = view.findViewById(R.id.txtFontSize);
        // 14 is the default size, and the same default is passed to the font size dialog in
        // onClick.
        fontSizeText.setText(String.valueOf(CameraPrefsUtils.getIntPref(getActivity(), "LocationFontSize", 14)));

        // get the font format view
        view.findViewById(R.id.llFontFormat).setOnClickListener(this);
        fontFormatText = view.findViewById(R.id.txtFontFormat);
        // The saved font file is applied to the preview, with OpenSans-Regular.ttf when none has
        // been saved.
        StampUtils.applyFontTo(getActivity(), CameraPrefsUtils.getStringPref(getActivity(), "LocationFontFormat", "OpenSans-Regular.ttf"), fontFormatText);
        // The font preview shows the location text itself, drawn in the chosen font.
        fontFormatText.setText(locationFormat);

        // get the 'more fonts' icon
        moreFontsButton = view.findViewById(R.id.imgGetMoreFont);
        moreFontsButton.setOnClickListener(this);

        // get the stamp position layout
        view.findViewById(R.id.llStampPosition).setOnClickListener(this);

		// The view is returned with all listeners attached. The stamp switch may already have
		// started a location request.
		return view;
	}

    // releases the banner ad
    @Override
    public void onDestroy() {
        // Null if onCreateView never ran.
        if (adView != null) {
            // Releasing the banner here lets it stop loading and free its resources.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
        // Refreshed before any case below reads gpsDisabled or isFinishing from it.
        if (getActivity() instanceof MimeMex_StampSettingsActivity) {
            settingsActivity = (MimeMex_StampSettingsActivity) getActivity();
        }
		// switch on the id
		switch(v.getId()) {
		
		// for the font format layout
		case R.id.llFontFormat:
			// show the font format dialog
			FontPickerDialog fontDialog = new FontPickerDialog(activity, locationFormat, CameraPrefsUtils.getStringPref(activity, "LocationFontFormat", "OpenSans-Regular.ttf"), fontFormatListener);
			// The dialog gets locationFormat as its sample text and the saved font as the current
			// one. A pick comes back through fontFormatListener.
			fontDialog.show();
			break;

        // for the font size layout
        case R.id.llFontSize:
            // show the font size dialog
            FontSizeDialog fontSizeDialog = new FontSizeDialog(activity, fontSizeListener, CameraPrefsUtils.getIntPref(activity, "LocationFontSize", 14));
            // The chosen size comes back through fontSizeListener, which saves it and updates
            // fontSizeText.
            fontSizeDialog.show();
            break;
		
		// for the GPS format layout
		case R.id.llDateFormat:
            // make a custom location layout
            LayoutInflater inflater = LayoutInflater.from(activity);
            // The layout is inflated without a parent because it becomes the dialog's content.
            View gpsFormatLayout = inflater.inflate(R.layout.mimemex_gps_format_dialog, null);

            // This field is never reset to null, so once the dialog has opened, every later lookup
            // result goes to this dialog text and never to the main rows.
            currentLocationText = gpsFormatLayout.findViewById(R.id.txtCurrentLocation);
            RadioButton currentLocationButton = gpsFormatLayout.findViewById(R.id.rbCurrentLocation);
            CheckBox areaBox = gpsFormatLayout.findViewById(R.id.cbArea);
            CheckBox cityBox = gpsFormatLayout.findViewById(R.id.cbCity);
            CheckBox stateBox = gpsFormatLayout.findViewById(R.id.cbState);
            CheckBox countryBox = gpsFormatLayout.findViewById(R.id.cbCountry);
            RadioButton customLocationButton = gpsFormatLayout.findViewById(R.id.rbCustomLocation);
            EditText customLocationInput = gpsFormatLayout.findViewById(R.id.edtCustomLocation);
            locationProgress = gpsFormatLayout.findViewById(R.id.pLocation);
            boolean currentLocationSelected = CameraPrefsUtils.getBooleanPref(activity, "CurrentLocationSelected", true);
            if (currentLocationSelected) {
                // The spinner is shown only when location services are on. The request is still
                // made unless gpsDisabled is set. onLocationChanged hides the spinner either way.
                if (locationFetcher.isLocationEnabled()) {
                    if (locationProgress != null)
                        locationProgress.setVisibility(View.VISIBLE);
                }
                if (!settingsActivity.gpsDisabled)
                    locationFetcher.requestLocation();
            }

            // set the saved values
            areaSelected = CameraPrefsUtils.getBooleanPref(activity, "AreaSelected", false);
            // The flags are reloaded, so the boxes and any lookup started above use the values
            // saved at the last confirm, not those from onCreateView.
            citySelected = CameraPrefsUtils.getBooleanPref(activity, "CitySelected", true);
            stateSelected = CameraPrefsUtils.getBooleanPref(activity, "StateSelected", false);
            countrySelected = CameraPrefsUtils.getBooleanPref(activity, "CountrySelected", false);

            // set the click listener to null
			areaBox.setOnClickListener(null);
			cityBox.setOnClickListener(null);
			stateBox.setOnClickListener(null);
			countryBox.setOnClickListener(null);

            // set the click listener to null
            currentLocationButton.setOnClickListener(null);

            // Only overwrites the layout's text when a value was saved before.
            if (CameraPrefsUtils.hasPref(activity, "CurrentLocation")) {
                currentLocationText.setText(CameraPrefsUtils.getStringPref(activity, "CurrentLocation", ""));
            }
            if (CameraPrefsUtils.hasPref(activity, "CustomLocation")) {
                customLocationInput.setText(CameraPrefsUtils.getStringPref(activity, "CustomLocation", ""));
                // Puts the cursor after the restored text.
                customLocationInput.setSelection(customLocationInput.getText().length());
            }

            // The saved states are set after the listeners are cleared, so restoring them triggers
            // no click handling.
            areaBox.setChecked(areaSelected);
            cityBox.setChecked(citySelected);
            stateBox.setChecked(stateSelected);
            countryBox.setChecked(countrySelected);

            // Both radio buttons are set explicitly, so exactly one starts checked whatever the
            // layout defines.
            if (currentLocationSelected) {
                currentLocationButton.setChecked(true);
                customLocationButton.setChecked(false);
            } else {
                currentLocationButton.setChecked(false);
                customLocationButton.setChecked(true);
            }

            // show the dialog
            CameraPrefsUtils.showCustomDialog(activity, gpsFormatLayout, R.string.select_gps_format, -1, -1, new GpsFormatConfirmListener(this, areaBox, cityBox, stateBox, countryBox, currentLocationButton, customLocationInput));
			// GpsFormatConfirmListener gets this fragment and the dialog's controls, so their
			// state is read when the dialog is confirmed rather than now.
			break;
		
		// for the color layout
		case R.id.llStampColor:

            // Skips the transaction when the host is finishing, since a dialog added then would
            // not be shown.
            if (!settingsActivity.isFinishing()) {
                // create color dialog
                DialogFragment colorPickerDialog = new ColorPickerDialog();
                // The arguments use ColorPickerDialog's own key names, with stampColor as the
                // starting color and alpha and custom colors allowed.
                Bundle args = new Bundle();
                args.putInt("id", 0);
                args.putInt("dialogType", 0);
                // The picker opens on the current stamp color.
                args.putInt("color", stampColor);
                args.putIntArray("presets", ColorPickerDialog.MATERIAL_COLORS);
                args.putBoolean("alpha", true);
                args.putBoolean("allowCustom", true);
                args.putBoolean("allowPresets", false);
                args.putInt("dialogTitle", R.string.cpv_default_title);
                args.putBoolean("showColorShades", true);
                args.putInt("colorShape", 1);
                args.putInt("presetsButtonText", R.string.cpv_presets);
                args.putInt("customButtonText", R.string.cpv_custom);
                args.putInt("selectedButtonText", R.string.cpv_select);
                colorPickerDialog.setArguments(args);

                // The dialog is added through the host's fragment manager, so its result goes to
                // the host rather than to this fragment.
                FragmentTransaction ft = settingsActivity.getSupportFragmentManager().beginTransaction();
                // Add the dialog fragment without a tag
                ft.add(colorPickerDialog, null);
                // Commit, allowing state loss
                ft.commitAllowingStateLoss();
            }
			break;
		
        // for the more fonts icon
        case R.id.imgGetMoreFont:
            // goto the add font format activity
            startActivity(new Intent(activity, MimeMex_AddFontFormat.class));
            break;

        case R.id.llStampPosition:
            // goto the stamp position activity
            Intent stampPositionIntent = new Intent(activity, MimeMex_StampPositionActivity.class);
            // AdjustStampType tells the position screen which stamp to place. This row always
            // sends 2.
            stampPositionIntent.putExtra("AdjustStampType", 2);
            startActivity(stampPositionIntent);
            break;
		}
		
	}

    /**
     * Nothing is saved across recreation. onCreateView rebuilds every field from prefs.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {}

	@Override
	public void onLocationChanged(Location location) {
        // A null fix leaves the coordinates unchanged and skips the lookup. The spinner is hidden
        // in both cases.
        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // execute runs tasks one at a time on AsyncTask's serial executor, so results are
            // applied in the order the fixes arrived.
            new LocationLookupTask().execute(latitude, longitude);
        }
        if (locationProgress != null) {
            locationProgress.setVisibility(View.GONE);
        }
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// set the pref
		CameraPrefsUtils.setBooleanPref(getActivity(), "LocationStampEnabled", isChecked);

        // The pref is written before this check, so the switch state is stored even when GPS is
        // disabled.
        if (settingsActivity.gpsDisabled)
            return;

        // check if GPS should be stamped
		// if so, try to get the GPS location
		if (isChecked && locationFetcher != null && CameraPrefsUtils.getBooleanPref(getActivity(), "CurrentLocationSelected", true)) {
		    // Custom location text needs no fix, so a request is made only in current-location
		    // mode.
		    locationFetcher.requestLocation();
        }
	}

	// looks up the address text for a location in the background
	public class LocationLookupTask extends AsyncTask<Double, Integer, String> {

		/**
		 * Returns null when there is no activity or the device is offline. onPostExecute treats
		 * any null result as offline and shows a toast.
		 */
		@Override
		public String doInBackground(Double... coordinates) {

		    String addressText = null;

            // The flags are read on the background thread as they stand when the task runs.
            if (activity != null && StampUtils.isOnline(activity)) {
                // coordinates[0] is latitude and coordinates[1] is longitude, matching the order
                // passed to execute.
                addressText = StampUtils.formatLocation(activity, coordinates[0], coordinates[1], areaSelected, citySelected, stateSelected, countrySelected);
            }

			return addressText;
		}

		@Override
		public void onPostExecute(String addressText) {
			// onPostExecute runs on the main thread, so the views below can be touched directly.
			super.onPostExecute(addressText);

			// hide the progress bar
            if (locationProgress != null) {
                locationProgress.setVisibility(View.GONE);
            }

            if (addressText != null) {
                // if the location text is shown, just update it accordingly
                if (currentLocationText != null) {
                    // Once the dialog exists, the result only updates the dialog text. It is saved
                    // only when the user confirms. Otherwise the main screen is updated only while
                    // locationFormat is empty, so chosen text is never replaced here.
                    currentLocationText.setText(addressText);
                } else if (TextUtils.isEmpty(locationFormat)) {
                    // there is no text in the GPS format row yet, show the geolocation
                    locationFormat = addressText;
                    // Saving CurrentLocation means the next onCreateView shows this text, and
                    // later results stop replacing it because locationFormat is no longer empty.
                    CameraPrefsUtils.setStringPref(activity, "CurrentLocation", addressText);
                    // The views may be null if the fragment's view was not created.
                    if (gpsFormatText != null && fontFormatText != null) {
                        gpsFormatText.setText(addressText);
                        fontFormatText.setText(addressText);
                    }
                }

            } else {
                // A lookup that returns null for any reason shows this offline message.
                if(activity != null)
                    Toast.makeText(activity, "Please connect to internet to update your location", Toast.LENGTH_SHORT).show();
            }
		}

	}

}
