/*
 * Shows and edits the settings of the date/time stamp, reading each value from CameraPrefsUtils
 * when the view is built and writing it back as soon as the user changes it. onCreateView fills
 * the switch, colour swatch, date pattern, font size and font preview, and onClick opens a dialog
 * or activity for the tapped row. The dialogs report back through fontSizeListener,
 * fontFormatListener and this fragment's own onItemUpdated. The pref keys TimeFormat,
 * TimeFontSize, TimeFontFormat, TimeStampColor and TimeStampEnabled are the shared state, and
 * several defaults are written out in more than one place, so a changed default has to be repeated
 * at each read of that key.
 */
package app.stamp.datetime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import app.callback.ItemUpdateListener;
import app.callback.ValueChangeListener;
import app.stamp.dialog.FontPickerDialog;
import app.stamp.dialog.FontSizeDialog;
import app.stamp.dialog.StringChoiceDialog;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.DateFormatHelper;
import app.stamp.util.StampUtils;

import java.util.List;

import elmevan.apps.autostampcamera.R;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_AddFontFormat;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampPositionActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampSettingsActivity;

/**
 * The fragment is its own click, switch and item-update listener; its ItemUpdateListener role
 * receives the date pattern picked in StringChoiceDialog, while font picks go to the separate
 * fontFormatListener field.
 */
public class DateTimeSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ItemUpdateListener {
	public TextView dateFormatLabel;
	public AdView adView;
	public TextView dateFormatText;
	public CardView fontSizeCard;
	public RelativeLayout fontFormatLayout;
	public ImageView getMoreFontButton;
	public TextView fontFormatText;
	public TextView fontSizeText;
	public ImageView selectedColorView;
	public SwitchCompat stampSwitch;
	public CardView stampPositionCard;
	/**
	 * Host activity, set in onAttach and again on each click; it stays null when the host is
	 * another activity type, and the listeners and click branches use it as their Context and for
	 * its fragment manager.
	 */
	public MimeMex_StampSettingsActivity settingsActivity;
	/**
	 * Colour read from prefs in onCreateView; onClick hands it to the colour picker as the
	 * starting colour.
	 */
	public int stampColor;
	public LinearLayout stampColorLayout;
	public String formattedDate;

	/**
	 * Receives the font picked in FontPickerDialog; the item must be a String file name or the
	 * cast fails. It saves the name under TimeFontFormat and restyles the preview, whose text (the
	 * formatted date) stays as it was.
	 */
	public ItemUpdateListener fontFormatListener = new ItemUpdateListener() {
		@Override
		public void onItemUpdated(int fontPosition, Object item) {
			String fontName = (String) item;
			CameraPrefsUtils.setStringPref(settingsActivity, "TimeFontFormat", fontName);
			StampUtils.applyFontTo(settingsActivity, fontName, fontFormatText);
		}
	};

	/**
	 * The position is ignored; only the new size is saved and shown.
	 */
	public ValueChangeListener fontSizeListener = new ValueChangeListener() {
		@Override
		public void onValueChanged(int position, int newFontSize) {
			CameraPrefsUtils.setIntPref(settingsActivity, "TimeFontSize", newFontSize);
			fontSizeText.setText(String.valueOf(newFontSize));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.mimemex_fragment_date_time_settings, container, false);
		// A new banner is created for each view and released in onDestroy.
		adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = view.findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();
		if (getActivity() instanceof MimeMex_StampSettingsActivity) {
			settingsActivity = (MimeMex_StampSettingsActivity) getActivity();
		}
		String defaultPattern = "MMM dd,yyyy hh:mm:ss a";
		// formattedDate holds the current time already formatted, not the pattern. The default
		// pattern must stay the same as the one used by the font picker below.
		formattedDate = DateFormatHelper.formatNow(CameraPrefsUtils.getStringPref(getActivity(), "TimeFormat", defaultPattern));
		stampSwitch = view.findViewById(R.id.switchStamp);
		// The listener is attached before the saved state is restored, so setChecked may call
		// onCheckedChanged, which writes the same value back; TimeStampEnabled defaults to true.
		stampSwitch.setOnCheckedChangeListener(this);
		stampSwitch.setChecked(CameraPrefsUtils.getBooleanPref(getActivity(), "TimeStampEnabled", true));
		dateFormatLabel = view.findViewById(R.id.txtDateFormatLabel);
		stampSwitch.setText(R.string.date_time_stamp);
		dateFormatLabel.setText(R.string.date_format);
		stampColorLayout = view.findViewById(R.id.llStampColor);
		stampColorLayout.setOnClickListener(this);
		selectedColorView = view.findViewById(R.id.imgSelectedColor);
		stampColor = CameraPrefsUtils.getIntPref(getActivity(), "TimeStampColor", Color.parseColor("#FADC4F"));
		selectedColorView.setBackgroundColor(stampColor);
		stampPositionCard = view.findViewById(R.id.llStampPosition);
		stampPositionCard.setOnClickListener(this);
		view.findViewById(R.id.llDateFormat).setOnClickListener(this);
		dateFormatText = view.findViewById(R.id.txtDateFormat);
		// The row shows the saved pattern applied to the current time, e.g. the pattern dd/MM/yy
		// shows today's day, month and two-digit year.
		dateFormatText.setText(formattedDate);
		fontSizeCard = view.findViewById(R.id.llFontSize);
		fontSizeCard.setOnClickListener(this);
		fontSizeText = view.findViewById(R.id.txtFontSize);
		// The size defaults to 14 here and in the FontSizeDialog call in onClick, so both must
		// change together.
		fontSizeText.setText(String.valueOf(CameraPrefsUtils.getIntPref(getActivity(), "TimeFontSize", 14)));
		fontFormatLayout = view.findViewById(R.id.llFontFormat);
		fontFormatLayout.setOnClickListener(this);
		fontFormatText = view.findViewById(R.id.txtFontFormat);
		// The preview is styled with the saved font file and then given the formatted date, so the
		// user sees the date text in that font.
		StampUtils.applyFontTo(getActivity(), CameraPrefsUtils.getStringPref(getActivity(), "TimeFontFormat", "OpenSans-Regular.ttf"), fontFormatText);
		fontFormatText.setText(formattedDate);
		getMoreFontButton = view.findViewById(R.id.imgGetMoreFont);
		getMoreFontButton.setOnClickListener(this);
		return view;
	}


	@Override
	public void onDestroy() {
		// The null check covers a fragment destroyed before onCreateView ever created the banner.
		if (adView != null) {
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View view) {
		// Refreshes the host reference before the branches below use it.
		if (getActivity() instanceof MimeMex_StampSettingsActivity) {
			settingsActivity = (MimeMex_StampSettingsActivity) getActivity();
		}
		switch (view.getId()) {
			case R.id.llStampColor:
				// The colour picker is only added while the host activity is not finishing; the
				// return leaves onClick at once.
				if (!settingsActivity.isFinishing()) {
					int[] presets = ColorPickerDialog.MATERIAL_COLORS;
					ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
					Bundle args = new Bundle();
					// These are the bundle keys ColorPickerDialog reads; dialogType 0 together
					// with allowPresets false keeps the dialog on its custom picker with no
					// presets button, and alpha true lets the user pick transparency.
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
					FragmentTransaction fragmentTransaction = settingsActivity.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(colorPickerDialog, null);
					// commitAllowingStateLoss lets the add go through even after the host has
					// saved its state, where commit would throw IllegalStateException.
					fragmentTransaction.commitAllowingStateLoss();
				}
				return;
			case R.id.llStampPosition:
				Intent stampPositionIntent = new Intent(settingsActivity, MimeMex_StampPositionActivity.class);
				stampPositionIntent.putExtra("AdjustStampType", 0);
				startActivity(stampPositionIntent);

				break;
			case R.id.llFontSize:
				// The dialog opens on the saved size (default 14) and reports the new size through
				// fontSizeListener.
				new FontSizeDialog(settingsActivity, fontSizeListener, CameraPrefsUtils.getIntPref(settingsActivity, "TimeFontSize", 14)).show();
				break;
			case R.id.llDateFormat:
				// A new helper is built on each click and filled with 44 patterns in display
				// order; the dialog lists formatEntries and sends the pick back to onItemUpdated
				// of this fragment.
				DateFormatHelper formatHelper = new DateFormatHelper();
				// The first entry is the same pattern as the TimeFormat default used in
				// onCreateView and below.
				formatHelper.formatEntries.add(formatHelper.createEntry("MMM dd,yyyy hh:mm:ss a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MM/yy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MM/yy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MM/yy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MM/yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MM/yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MM/yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM/dd/yy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM/dd/yy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM/dd/yy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM/dd/yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM/dd/yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM/dd/yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("yyyy/MM/dd"));
				formatHelper.formatEntries.add(formatHelper.createEntry("yyyy/MM/dd HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("yyyy/MM/dd HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("yyyyMMdd"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd.MM.yy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd.MM.yy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd.MM.yy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd.MM.yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd.MM.yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd.MM.yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM.dd.yy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM.dd.yy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM.dd.yy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM.dd.yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM.dd.yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MM.dd.yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MMM/yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MMM/yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd/MMM/yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd MMM, yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd MMM, yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd MMM, yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd MMMM, yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd MMMM, yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("dd MMMM, yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MMM dd, yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MMM dd, yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MMM dd, yyyy HH:mm a"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MMMM dd, yyyy"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MMMM dd, yyyy HH:mm"));
				formatHelper.formatEntries.add(formatHelper.createEntry("MMMM dd, yyyy HH:mm a"));
				List<String> formats = formatHelper.formatEntries;
				StringChoiceDialog dialog = new StringChoiceDialog(settingsActivity, formats, this);
				dialog.show();
				break;
			case R.id.llFontFormat:
				// The picker gets sample text (the current time in the saved pattern) and the
				// saved font file, and reports the choice through fontFormatListener.
				new FontPickerDialog(settingsActivity, DateFormatHelper.formatNow(CameraPrefsUtils.getStringPref(settingsActivity, "TimeFormat", "MMM dd,yyyy hh:mm:ss a")), CameraPrefsUtils.getStringPref(settingsActivity, "TimeFontFormat", "OpenSans-Regular.ttf"), fontFormatListener).show();
				break;
			case R.id.imgGetMoreFont:
				startActivity(new Intent(settingsActivity, MimeMex_AddFontFormat.class));
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Runs on user taps and also from the restore in onCreateView.
		CameraPrefsUtils.setBooleanPref(getActivity(), "TimeStampEnabled", isChecked);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MimeMex_StampSettingsActivity) {
			settingsActivity = (MimeMex_StampSettingsActivity) getActivity();
		}
	}

	@Override
	public void onItemUpdated(int itemIndex, Object selectedItemText) {
		if (selectedItemText instanceof String) {
			// the chosen entry's second line is the date pattern
			String[] parts = ((String) selectedItemText).split("\n");
			// An entry that does not have exactly one line break is ignored, leaving the display
			// and prefs as they were.
			if (parts.length == 2) {
				// Both previews and the pref take the same pattern, so the screen matches what
				// onCreateView would build next time.
				dateFormatText.setText(DateFormatHelper.formatNow(parts[1]));
				fontFormatText.setText(DateFormatHelper.formatNow(parts[1]));
				CameraPrefsUtils.setStringPref(settingsActivity, "TimeFormat", parts[1]);
			}
		}
	}

}
