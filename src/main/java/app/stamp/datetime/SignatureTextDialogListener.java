/*
 * Click handler for the signature text dialog: empty input sets an error on the field, and any
 * other text is saved under SignatureStampText and shown in both fragment views that display the
 * signature.
 */
package app.stamp.datetime;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import app.stamp.util.CameraPrefsUtils;

import elmevan.apps.autostampcamera.R;

public class SignatureTextDialogListener implements DialogInterface.OnClickListener {

    public final SignatureSettingsFragment fragment;
    public final EditText input;

    public SignatureTextDialogListener(SignatureSettingsFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String text = input.getText().toString();
        if (TextUtils.isEmpty(text)) {
            input.setError(fragment.getString(R.string.please_enter_sgnature));
        } else {


            // Dismissed explicitly, and only once the text is non-empty.
            dialog.dismiss();

            CameraPrefsUtils.setStringPref(fragment.activity, "SignatureStampText", text);
            fragment.signatureText.setText(text);
            // txtFontFormat previews the chosen font using the signature text, so it is updated
            // too.
            fragment.txtFontFormat.setText(text);
        }
    }
}
