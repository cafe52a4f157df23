package app.stamp.datetime;

import android.widget.CompoundButton;

public class SignatureSwitchListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Keeps no reference to the fragment; the callback body is empty and changes no state.
     */
    public SignatureSwitchListener(SignatureSettingsFragment fragment) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }
}
