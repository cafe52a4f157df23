package app.stamp.datetime;

import android.widget.CompoundButton;

public class SignatureSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SignatureSettingsFragment fragment;

    /**
     * Hands every flip to the fragment, which saves it under SignatureStampEnabled.
     */
    public SignatureSwitchListener(SignatureSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.onCheckedChanged(buttonView, isChecked);
    }
}
