/*
 * Signature stamp settings screen: onCreateView reads each stored signature preference through
 * CameraPrefsUtils, shows it, and places a banner ad in its container. Row clicks all arrive at
 * onClick, which opens the text dialog, color picker, font picker or size dialog, or starts
 * another activity. Font, size and text results are saved first and then shown in txtFontFormat,
 * txtFontSize and signatureText. The logo path runs from pickLogoImage through onActivityResult to
 * a Glide bitmap load, stores a Base64 JPEG under tag_logo, and then checks addLogoCheckBox. Most
 * handlers use the cached activity field as their context.
 */
package app.stamp.datetime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.callback.ItemUpdateListener;
import app.callback.ValueChangeListener;
import app.stamp.dialog.FontPickerDialog;
import app.stamp.dialog.FontSizeDialog;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.StampUtils;

import com.bumptech.glide.load.engine.GlideException;

import java.io.ByteArrayOutputStream;

import elmevan.apps.autostampcamera.R;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddFontFormat;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampPositionActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampSettingsActivity;

/**
 * Implements both listener interfaces itself: onCheckedChanged serves the stamp switch, reached
 * through SignatureSwitchListener, and onClick serves every clickable row.
 */
public class SignatureSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public LinearLayout adContainer;
    /**
     * Holds the signature text as read in onCreateView; SignatureTextDialogListener updates the
     * views and preferences but not this field.
     */
    public String stampText;
    /**
     * Set in onCreateView and again in onClick when the host is a MimeMex_StampSettingsActivity;
     * used as the context for dialogs, intents and preference writes.
     */
    public MimeMex_StampSettingsActivity activity;
    public SwitchCompat stampSwitch;

    public ImageView imgSelectedColor;
    /**
     * Current stamp color as an ARGB int, handed to the color picker as its starting color.
     */
    public int stampColor;
    public LinearLayout stampColorLayout;
    public TextView signatureText;
    public CardView llFontSize;
    public TextView txtFontSize;
    public TextView signatureLabel;

    public TextView txtFontFormat;
    public ImageView imgGetMoreFont;

    public ImageView logoView;
    /**
     * Its checked state mirrors tag_add_logo; onActivityResult also checks it once a logo has been
     * saved.
     */
    public CheckBox addLogoCheckBox;

    public LinearLayout logoLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one pickLogoImage uses; cancelled picks and results without a data
        // Uri are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && intent != null && intent.getData() != null) {
            // Glide.with throws for a null host, so no load starts without an attached host.
            // Load the picked image as a bitmap and store it as the Base64-encoded logo
            com.bumptech.glide.RequestManager requestManager = com.bumptech.glide.Glide.with(getActivity());
            // asBitmap makes the listener and target receive a decoded Bitmap, which is why
            // onResourceReady can cast the resource.
            com.bumptech.glide.RequestBuilder<Bitmap> builder = requestManager.asBitmap();
            builder = builder.load(intent.getData());
            com.bumptech.glide.request.RequestListener listener = new com.bumptech.glide.request.RequestListener() {
                @Override
                public boolean onResourceReady(Object loadedResource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    Bitmap resource = (Bitmap) loadedResource;
                    Context context = SignatureSettingsFragment.this.getActivity();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Quality 100 keeps JPEG loss as low as it goes; Base64.DEFAULT adds line breaks
                    // to the stored string.
                    resource.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    // Stored as a string because SharedPreferences holds no byte arrays; tag_logo
                    // is the same key that getBitmapPref is asked for elsewhere.
                    String encodedLogo = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    // apply() writes to disk in the background.
                    SharedPreferences.Editor edit = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit();
                    edit.putString("tag_logo", encodedLogo);
                    edit.apply();
                    // The logo is saved before the box is checked, so LogoCheckListener's
                    // getBitmapPref check for "tag_logo" runs after the new value is in preferences.
                    addLogoCheckBox.setChecked(true);
                    // Returning false lets Glide go on to set the bitmap into logoView, so the
                    // preview updates along with the stored logo.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException exception, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                    // Returning false keeps Glide's default failure handling; nothing is stored
                    // and the checkbox is left unchanged.
                    return false;
                }
            };
            builder = builder.listener(listener);
            // into() starts the load; Glide calls the listener before handing the bitmap to the
            // logoView target.
            builder.into(logoView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager attaches the returned root.
        View root = layoutInflater.inflate(R.layout.mimemex_fragment_signature_settings, viewGroup, false);

        adContainer = root.findViewById(R.id.ll_ad_container);

        // The banner is built and its load is started before it is added to the container.
        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(getContext());
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");

        com.google.android.gms.ads.AdRequest.Builder adBuilder = new com.google.android.gms.ads.AdRequest.Builder();
        adView.loadAd(adBuilder.build());

        if (adContainer != null) {
            // Clears any earlier children so that only this banner is shown.
            adContainer.removeAllViews();
        }
        adContainer.addView(adView); // Banner Ad in the UI.


        if (getActivity() instanceof MimeMex_StampSettingsActivity) {
            activity = (MimeMex_StampSettingsActivity) getActivity();
        }

        // The signature text is shown in two places: signatureText and the txtFontFormat font
        // preview.
        this.stampText = CameraPrefsUtils.getStringPref(getActivity(), "SignatureStampText", "Signature");



        this.stampSwitch = root.findViewById(R.id.switchStamp);
        // The listener is attached before setChecked, so restoring a saved true state also fires
        // onCheckedChanged and writes the same value back.
        this.stampSwitch.setOnCheckedChangeListener(this);


        this.stampSwitch.setChecked(CameraPrefsUtils.getBooleanPref(getActivity(), "SignatureStampEnabled", false));


        // The layout's date-format ids are reused for the signature label and text rows.
        signatureLabel = root.findViewById(R.id.txtDateFormatLabel);

        this.stampSwitch.setText(R.string.signature_stamp);
        // Replaces the listener set above; SignatureSwitchListener forwards to onCheckedChanged,
        // so user flips still save SignatureStampEnabled.
        this.stampSwitch.setOnCheckedChangeListener(new SignatureSwitchListener(this));
        signatureLabel.setText(R.string.signature);


        this.stampColorLayout = root.findViewById(R.id.llStampColor);
        this.stampColorLayout.setOnClickListener(this);
        this.imgSelectedColor = root.findViewById(R.id.imgSelectedColor);


        // Defaults to #FADC4F when no color has been saved; the swatch shows it as its background.
        this.stampColor = CameraPrefsUtils.getIntPref(getActivity(), "SignatureStampColor", Color.parseColor("#FADC4F"));

        this.imgSelectedColor.setBackgroundColor(this.stampColor);

        this.signatureText = root.findViewById(R.id.txtDateFormat);


        this.signatureText.setText(this.stampText);
        root.findViewById(R.id.llDateFormat).setOnClickListener(this);


        this.llFontSize = root.findViewById(R.id.llFontSize);
        this.llFontSize.setOnClickListener(this);

        this.txtFontSize = root.findViewById(R.id.txtFontSize);

        // Shown as a plain number, 14 when nothing is saved.
        this.txtFontSize.setText(String.valueOf(CameraPrefsUtils.getIntPref(getActivity(), "SignatureFontSize", 14)));


        root.findViewById(R.id.llFontFormat).setOnClickListener(this);
        this.txtFontFormat = root.findViewById(R.id.txtFontFormat);

        // The font file name defaults to OpenSans-Regular.ttf; the preview shows the signature
        // text in that typeface.
        StampUtils.applyFontTo(getActivity(), CameraPrefsUtils.getStringPref(getActivity(), "SignatureFontFormat", "OpenSans-Regular.ttf"), this.txtFontFormat);

        this.txtFontFormat.setText(this.stampText);


        this.imgGetMoreFont = root.findViewById(R.id.imgGetMoreFont);
        this.imgGetMoreFont.setOnClickListener(this);


        root.findViewById(R.id.llStampPosition).setOnClickListener(this);


        logoLayout = root.findViewById(R.id.llLogo);
        logoLayout.setOnClickListener(this);

        logoView = root.findViewById(R.id.ivLogo);
        // getBitmapPref is called twice, once to test and once to set; with no stored logo the
        // ImageView keeps what the layout gives it.
        if (CameraPrefsUtils.getBitmapPref(getActivity(), "tag_logo") != null) {
            logoView.setImageBitmap(CameraPrefsUtils.getBitmapPref(getActivity(), "tag_logo"));
        }


        addLogoCheckBox = root.findViewById(R.id.cbAddLogo);
        // The state is restored before the listener is attached, so restoring never triggers
        // LogoCheckListener or the image picker.
        addLogoCheckBox.setChecked(CameraPrefsUtils.getBooleanPref(getActivity(), "tag_add_logo", false));
        addLogoCheckBox.setOnCheckedChangeListener(new LogoCheckListener(this));


        return root;
    }

    /**
     * These lifecycle overrides only call super.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Nothing is added to the bundle; all state lives in preferences and is reread in
     * onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Reached from the stamp switch through SignatureSwitchListener, storing the flag on each
        // change.
        CameraPrefsUtils.setBooleanPref(getActivity(), "SignatureStampEnabled", isChecked);

    }




    @Override
    public void onClick(View view) {
        // Every case except llLogo uses activity, so it is refreshed first; llLogo only starts the
        // picker from this fragment.
        if (view.getId() != R.id.llLogo && getActivity() instanceof MimeMex_StampSettingsActivity) {
            activity = (MimeMex_StampSettingsActivity) getActivity();
        }
        switch (view.getId()) {

            case R.id.llDateFormat: {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View signatureInputView = inflater.inflate(R.layout.mimemex_signature_input_view, null);
                final EditText signatureInput = signatureInputView.findViewById(R.id.edtSignature);
                // Prefilled from preferences rather than from stampText, so the field shows the
                // last saved text.
                String savedText = CameraPrefsUtils.getStringPref(activity, "SignatureStampText", "Signature");
                signatureInput.setText(savedText);
                // Places the cursor at the end of the prefilled text.
                signatureInput.setSelection(signatureInput.getText().length());
                // SignatureTextDialogListener receives the EditText so that it can read, validate
                // and save the entered text.
                CameraPrefsUtils.showCustomDialog(activity,
                        signatureInputView, R.string.enter_signature,
                        -1, -1,
                        new SignatureTextDialogListener(this, signatureInput));
                break;
            }


            case R.id.llStampColor: {
                // Skipped while the activity is finishing, so no dialog is added to a host that is
                // being torn down.
                if(!activity.isFinishing()) {

                    int[] presets = com.jaredrummler.android.colorpicker.ColorPickerDialog.MATERIAL_COLORS;

                    // Arguments go in a bundle directly: the current stampColor is the starting
                    // color, and alpha and custom entry are enabled.
                    DialogFragment colorPickerDialog = new com.jaredrummler.android.colorpicker.ColorPickerDialog();
                    Bundle args = new Bundle();
                    args.putInt("id", 0);
                    args.putInt("dialogType", 0);
                    args.putInt("color", stampColor);
                    args.putIntArray("presets", presets);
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

                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.add(colorPickerDialog, null);
                    // commitAllowingStateLoss lets the add go through after the host has saved its
                    // state instead of throwing; in that case the dialog can be lost on restore.
                    ft.commitAllowingStateLoss();
                }

                break;
            }

            case R.id.llFontFormat: {
                // The picker previews fonts with the saved signature text and marks the saved font
                // as current; fontFormatListener receives the choice.
                FontPickerDialog fontPickerDialog = new FontPickerDialog(activity, CameraPrefsUtils.getStringPref(activity, "SignatureStampText", "Signature"),
                        CameraPrefsUtils.getStringPref(activity, "SignatureFontFormat", "OpenSans-Regular.ttf"),
                        fontFormatListener);
                fontPickerDialog.show();

                break;
            }

            case R.id.llFontSize: {
                // Opens with the saved size, 14 if none is saved; fontSizeListener stores and
                // shows the new value.
                FontSizeDialog dialog = new FontSizeDialog(activity, fontSizeListener, CameraPrefsUtils.getIntPref(activity, "SignatureFontSize", 14));
                dialog.show();

                break;
            }


            case R.id.imgGetMoreFont: {
                Intent intent = new Intent(activity, MimeMex_AddFontFormat.class);
                startActivity(intent);

                break;
            }

            case R.id.llStampPosition: {
                Intent intent = new Intent(activity, MimeMex_StampPositionActivity.class);
                intent.putExtra("AdjustStampType", 1);
                startActivity(intent);

                break;
            }

            case R.id.llLogo: {
                // This is the same picker that LogoCheckListener opens when the box is checked
                // with no stored logo.
                pickLogoImage();
                break;
            }
        }

    }


    /**
     * The position argument is ignored; the value is stored first, then shown.
     */
    public ValueChangeListener fontSizeListener = new ValueChangeListener() {
        @Override
        public void onValueChanged(int position, int value) {
            CameraPrefsUtils.setIntPref(activity, "SignatureFontSize", value);
            txtFontSize.setText(String.valueOf(value));


        }
    };


    /**
     * Saves the chosen font file name and restyles the preview; item must be a String, or the cast
     * throws ClassCastException.
     */
    public ItemUpdateListener fontFormatListener = new ItemUpdateListener() {
        @Override
        public void onItemUpdated(int position, Object item) {
            String fontFileName = (String) item;
            CameraPrefsUtils.setStringPref(activity, "SignatureFontFormat", fontFileName);

            // Only the typeface changes; the preview text is left as it is.
            StampUtils.applyFontTo(activity, fontFileName, txtFontFormat);
        }
    };


    public void pickLogoImage() {
        // GET_CONTENT is the chooser's main intent, and the MediaStore PICK intent is added as an
        // extra initial option, so both kinds of picker are listed.
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);

        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(getContentIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        // Started from the fragment, so the result returns to this fragment's onActivityResult,
        // which checks for request code 1.
        startActivityForResult(chooserIntent, 1);

    }
}
