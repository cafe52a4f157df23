/*
 * Handles the confirm button of the location-format dialog: it saves the four address-part
 * checkboxes and then, depending on the radio button, saves either the current location or the
 * typed custom location. The fragment's preview texts, its locationFormat field and the prefs
 * change only when the chosen text is non-empty, and only then does this code dismiss the dialog.
 * Otherwise it shows a toast or an error on the input field. The views are passed in by the
 * fragment that built the dialog and are read only at click time.
 */
package app.stamp.datetime;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import app.stamp.camera.main.fragments.LocationSettingsFragment;
import app.stamp.util.CameraPrefsUtils;
import elmevan.apps.autostampcamera.R;

public class GpsFormatConfirmListener implements DialogInterface.OnClickListener {
	public final CheckBox areaCheckBox;
	public final CheckBox cityCheckBox;
	public final CheckBox stateCheckBox;
	public final CheckBox countryCheckBox;
	public final EditText customLocationEdittext;
    public final RadioButton currentLocationButton;
	public final LocationSettingsFragment fragment;

	public GpsFormatConfirmListener(final LocationSettingsFragment fragment, final CheckBox areaCheckBox, final CheckBox cityCheckBox, final CheckBox stateCheckBox, final CheckBox countryCheckBox, final RadioButton currentLocationButton, final EditText customLocationEdittext) {
		this.fragment = fragment;
		this.areaCheckBox = areaCheckBox;
        this.cityCheckBox = cityCheckBox;
		this.stateCheckBox = stateCheckBox;
		this.countryCheckBox = countryCheckBox;
        this.currentLocationButton = currentLocationButton;
        this.customLocationEdittext = customLocationEdittext;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// save which address parts are selected
		CameraPrefsUtils.setBooleanPref(fragment.activity, "AreaSelected", areaCheckBox.isChecked());
        CameraPrefsUtils.setBooleanPref(fragment.activity, "CitySelected", cityCheckBox.isChecked());
		CameraPrefsUtils.setBooleanPref(fragment.activity, "StateSelected", stateCheckBox.isChecked());
		CameraPrefsUtils.setBooleanPref(fragment.activity, "CountrySelected", countryCheckBox.isChecked());

        if (currentLocationButton.isChecked()) {
            // A null text is treated as empty, which leads to the toast branch.
            String currentLocationStr = fragment.currentLocationText.getText() != null ? fragment.currentLocationText.getText().toString() : "";

            // TextUtils.isEmpty is true for null or zero length; text made only of spaces counts
            // as non-empty and is accepted.
            boolean dismissDialog = !TextUtils.isEmpty(currentLocationStr);
            if (dismissDialog) {
                dialog.dismiss();

                // remember that the current location is used
                CameraPrefsUtils.setBooleanPref(fragment.activity, "CurrentLocationSelected", true);

                // update the GPS format text
                fragment.gpsFormatText.setText(currentLocationStr);

                // update the font format text
                fragment.fontFormatText.setText(currentLocationStr);

                // update the current location pref
                fragment.locationFormat = currentLocationStr;
                // CurrentLocation and CustomLocation are separate prefs, so saving one leaves the
                // other untouched; CurrentLocationSelected records which branch saved last.
                CameraPrefsUtils.setStringPref(fragment.activity, "CurrentLocation", currentLocationStr);


            } else {
                // no current location is known yet
                Toast.makeText(fragment.activity, R.string.current_location_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            // The custom text gets the same null-as-empty handling as the current location above.
            String customLocation = customLocationEdittext.getText() != null ? customLocationEdittext.getText().toString() : "";
            boolean dismissDialog = !TextUtils.isEmpty(customLocation);
            // close the dialog if a custom location was entered
            if(dismissDialog) {
                dialog.dismiss();

                // remember that the custom location is used
                CameraPrefsUtils.setBooleanPref(fragment.activity, "CurrentLocationSelected", false);

                // update the GPS format text
                fragment.gpsFormatText.setText(customLocation);

                // update the font format text
                fragment.fontFormatText.setText(customLocation);

                // update the custom location pref
                fragment.locationFormat = customLocation;
                CameraPrefsUtils.setStringPref(fragment.activity, "CustomLocation", customLocation);
            } else {
                // The error appears on the input field, and this branch does not dismiss the
                // dialog.
                customLocationEdittext.setError(fragment.getString(R.string.please_enter_location));
            }
        }
    }
}
