/*
 * Saves each checked state of the logo checkbox under tag_add_logo, and when it is checked while
 * no tag_logo bitmap is stored, it opens the fragment's image picker.
 */
package app.stamp.datetime;

import android.widget.CompoundButton;

import app.stamp.util.CameraPrefsUtils;

public class LogoCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SignatureSettingsFragment fragment;

    public LogoCheckListener(SignatureSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This is saved before the pick starts, so a cancelled pick leaves the flag true with no
        // logo stored.
        CameraPrefsUtils.setBooleanPref(fragment.getActivity(), "tag_add_logo", isChecked);

        // No stored logo yet: let the user pick one
        if (CameraPrefsUtils.getBitmapPref(fragment.getActivity(), "tag_logo") == null && isChecked) {
            fragment.pickLogoImage();
        }
    }
}
