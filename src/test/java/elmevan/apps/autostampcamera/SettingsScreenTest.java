/*
 * Drives MimeMex_StampSettingsActivity, whose view pager holds the time, signature, location and
 * camera pages at indexes 0 to 3. Each test checks that a control writes the matching key in the
 * CameraPrefs preferences and updates its row. Dialogs are reached through the latest dialog
 * Robolectric recorded and are answered by calling onItemClick or clicking buttons. Colour picks,
 * permission answers and activity results are handed straight to the activity, and which key they
 * write depends on the page being shown. The main looper is paused, so steps that post work are
 * followed by idle before they are checked.
 */
package elmevan.apps.autostampcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import app.stamp.dialog.FontFaceDialog;
import app.stamp.dialog.FontPickerDialog;
import app.stamp.dialog.FontSizeDialog;
import app.stamp.dialog.StringChoiceDialog;
import app.stamp.util.DateFormatHelper;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampPositionActivity;
import elmevan.apps.autostampcamera.photostamp.activities.MimeMex_StampSettingsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

    /**
     * This is the same file the screens read; mode 0 is Context.MODE_PRIVATE.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CameraPrefs", 0);

    /**
     * Builds the activity through create, start and resume, moves the pager to the given index and
     * drains the main looper. This gives the page's fragment a view before page() is called on it.
     */
    private MimeMex_StampSettingsActivity open(int page) {
        MimeMex_StampSettingsActivity activity = Robolectric.buildActivity(MimeMex_StampSettingsActivity.class).setup().get();
        activity.viewPager.setCurrentItem(page);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks a view up inside a fragment's own view. The fragment must already have been created,
     * because getView() is null before that.
     */
    private static View page(androidx.fragment.app.Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * A colour counts as dark when its relative luminance is under one half. For example,
     * Color.RED at about 0.21 is dark, while white at 1 is not.
     */
    private static boolean dark(int color) {
        return Color.luminance(color) < 0.5f;
    }

    @Test
    public void dateTimePageSavesEachChoice() {
        MimeMex_StampSettingsActivity activity = open(0);
        assertEquals(4, activity.tabLayout.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(activity.tabLayout.getTabAt(i).getIcon());
        }
        androidx.fragment.app.Fragment time = activity.timeFragment;

        // Reading with default true proves the click wrote false, rather than the key simply being
        // absent.
        page(time, R.id.switchStamp).performClick();
        assertFalse(prefs.getBoolean("TimeStampEnabled", true));

        // The date format row opens a StringChoiceDialog. Item 1 stores the pattern dd/MM/yy, and
        // the row then shows the current time formatted with it, as DateFormatHelper.formatNow
        // gives.
        page(time, R.id.llDateFormat).performClick();
        ((StringChoiceDialog) ShadowDialog.getLatestDialog()).onItemClick(null, 1);
        assertEquals("dd/MM/yy", prefs.getString("TimeFormat", null));
        assertEquals(DateFormatHelper.formatNow("dd/MM/yy"), ((TextView) page(time, R.id.txtDateFormat)).getText().toString());

        // Item 1 of the font picker stores a font file name.
        page(time, R.id.llFontFormat).performClick();
        ((FontPickerDialog) ShadowDialog.getLatestDialog()).onItemClick(null, 1);
        assertEquals("IndieFlower.ttf", prefs.getString("TimeFontFormat", null));

        // Item 4 of the size dialog stores 12 as an int, and the row shows it as text.
        page(time, R.id.llFontSize).performClick();
        ((FontSizeDialog) ShadowDialog.getLatestDialog()).onItemClick(null, 4);
        assertEquals(12, prefs.getInt("TimeFontSize", 0));
        assertEquals("12", ((TextView) page(time, R.id.txtFontSize)).getText().toString());

        // The colour row opens the picker; the picked colour comes back through the activity.
        page(time, R.id.llStampColor).performClick();
        // The picker is a fragment, so the looper is drained before the fragment manager is
        // searched for it.
        idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ColorPickerDialog));
        // The picker's result is fed straight to the activity. With the time page shown, it lands
        // in TimeStampColor and in the swatch background.
        activity.onColorSelected(0, Color.RED);
        assertEquals(Color.RED, prefs.getInt("TimeStampColor", 0));
        assertEquals(Color.RED, ((ColorDrawable) page(time, R.id.imgSelectedColor).getBackground()).getColor());

        // The position row starts MimeMex_StampPositionActivity with AdjustStampType 0, the value
        // that outlines the date stamp on that screen.
        page(time, R.id.llStampPosition).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MimeMex_StampPositionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("AdjustStampType", -1));
    }

    @Test
    public void dialogRowsAndInputsAreDarkOnTheLightDialogs() {
        MimeMex_StampSettingsActivity activity = open(0);
        page(activity.timeFragment, R.id.llDateFormat).performClick();
        idle();
        // Draining first lets the recycler view lay out its rows; the name text in row 0 must be
        // dark.
        View row = ((StringChoiceDialog) ShadowDialog.getLatestDialog()).recyclerView.getChildAt(0);
        assertTrue(dark(((TextView) row.findViewById(R.id.txtName)).getCurrentTextColor()));
        // The unchecked circle is drawn in a dark colour over the white dialog.
        View radio = row.findViewById(R.id.radioButton);
        // Draws the radio button onto a white bitmap of its own size and scans every pixel. One
        // dark pixel is enough to pass.
        Bitmap drawn = Bitmap.createBitmap(radio.getWidth(), radio.getHeight(), Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.WHITE);
        radio.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(SettingsScreenTest::dark));

        // On page 1, the signature row opens an AlertDialog whose text field must be dark for both
        // typed text and hint.
        activity.viewPager.setCurrentItem(1);
        idle();
        page(activity.signatureFragment, R.id.llDateFormat).performClick();
        EditText input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtSignature);
        assertTrue(dark(input.getCurrentTextColor()) && dark(input.getCurrentHintTextColor()));

        // On page 2, the row opens the location dialog, where the radio label, the current
        // location text and the custom field must all be dark.
        activity.viewPager.setCurrentItem(2);
        idle();
        page(activity.locationFragment, R.id.llDateFormat).performClick();
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : new int[]{R.id.rbCustomLocation, R.id.txtCurrentLocation, R.id.edtCustomLocation}) {
            assertTrue(dark(((TextView) gps.findViewById(id)).getCurrentTextColor()));
        }
    }

    @Test
    public void signaturePageSavesSwitchTextColourAndLogo() throws Exception {
        MimeMex_StampSettingsActivity activity = open(1);
        androidx.fragment.app.Fragment signature = activity.signatureFragment;

        // Every flip is saved, not only the first.
        page(signature, R.id.switchStamp).performClick();
        // It reads with default false and then default true, so each assertion would fail if the
        // key were left unset.
        assertTrue(prefs.getBoolean("SignatureStampEnabled", false));
        page(signature, R.id.switchStamp).performClick();
        assertFalse(prefs.getBoolean("SignatureStampEnabled", true));

        // An empty signature sets an error on the field, keeps the dialog open and writes nothing.
        page(signature, R.id.llDateFormat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.edtSignature);
        input.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.please_enter_sgnature), input.getError().toString());
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("SignatureStampText"));
        // A non-empty entry closes the dialog and is both stored and shown on the row.
        input.setText("Jane Doe");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Jane Doe", prefs.getString("SignatureStampText", null));
        assertEquals("Jane Doe", ((TextView) page(signature, R.id.txtDateFormat)).getText().toString());

        // On page 1, the same colour callback lands in SignatureStampColor instead of the time
        // key.
        activity.onColorSelected(0, Color.BLUE);
        assertEquals(Color.BLUE, prefs.getInt("SignatureStampColor", 0));
        assertEquals(Color.BLUE, ((ColorDrawable) page(signature, R.id.imgSelectedColor).getBackground()).getColor());

        // The picked image comes back as a content Uri and is stored as the logo.
        Bitmap png = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8 by 8 green PNG is served from a registered content Uri, so the activity can read it
        // through its content resolver.
        png.eraseColor(Color.GREEN);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Uri uri = Uri.parse("content://test.images/logo.png");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes.toByteArray()));
        // The logo row starts a picker for result. Answering RESULT_OK with the Uri as data hands
        // the image back.
        page(signature, R.id.llLogo).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits up to 100 rounds of draining plus 100 ms of real sleep for tag_logo to appear.
        // After that, the key must be non-empty and the add-logo box checked and saved.
        for (int i = 0; i < 100 && !prefs.contains("tag_logo"); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(prefs.getString("tag_logo", "").length() > 0);
        assertTrue(((CheckBox) page(signature, R.id.cbAddLogo)).isChecked());
        assertTrue(prefs.getBoolean("tag_add_logo", false));
    }

    @Test
    public void gpsPageAsksForALocationAndSavesTheFormat() {
        // Location services start off, so granting the permission leads to a request to turn them
        // on.
        MimeMex_StampSettingsActivity activity = open(2);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(false);

        // Turning the stamp on saves it and asks for the location permission (102).
        page(activity.locationFragment, R.id.switchStamp).performClick();
        // Turning the stamp on stores the flag at once, before any permission answer.
        assertTrue(prefs.getBoolean("LocationStampEnabled", false));
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granted: the page's fetcher asks to turn location on (1); turned on, the fix reaches the page.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission answer goes directly to the activity with code 102 and result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        ShadowActivity.IntentForResult turnOn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, turnOn.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, turnOn.intent.getAction());
        // The last known GPS fix is set before the RESULT_OK answer, and its latitude 48.85 must
        // reach locationFragment.latitude to within 1e-9.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(activity).receiveResult(turnOn.intent, Activity.RESULT_OK, null);
        assertEquals(48.85, activity.locationFragment.latitude, 1e-9);

        // Current location: refused while empty, saved with the chosen address parts.
        page(activity.locationFragment, R.id.llDateFormat).performClick();
        // With the current location text emptied, OK shows the not-found toast and leaves the
        // dialog open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView current = dialog.findViewById(R.id.txtCurrentLocation);
        current.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.current_location_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.cbCity)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.cbCountry)).setChecked(true);
        // With text present, OK closes the dialog and stores the text, the city and country box
        // states, and CurrentLocationSelected as true.
        current.setText("Paris");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Paris", prefs.getString("CurrentLocation", null));
        assertFalse(prefs.getBoolean("CitySelected", true));
        assertTrue(prefs.getBoolean("CountrySelected", false));
        assertTrue(prefs.getBoolean("CurrentLocationSelected", false));

        // Custom location: refused while empty, then saved and shown.
        page(activity.locationFragment, R.id.llDateFormat).performClick();
        // The row is clicked again and the newest dialog is taken. Choosing the custom radio with
        // an empty field sets an error instead of saving.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.rbCustomLocation)).setChecked(true);
        EditText custom = dialog.findViewById(R.id.edtCustomLocation);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.please_enter_location), custom.getError().toString());
        // Once filled, the custom text is stored, CurrentLocationSelected becomes false, and the
        // row shows the custom text.
        custom.setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Home", prefs.getString("CustomLocation", null));
        assertFalse(prefs.getBoolean("CurrentLocationSelected", true));
        assertEquals("Home", ((TextView) page(activity.locationFragment, R.id.txtDateFormat)).getText().toString());

        // Declining to turn location on shows the Toast and stops further requests.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancelled result under code 1, passed straight to onActivityResult, must show the
        // enable-GPS toast and set gpsDisabled.
        assertEquals(activity.getString(R.string.please_enable_gps_to_update_locatioon), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.gpsDisabled);
    }

    @Test
    public void cameraPageSavesRatioWithItsLargestSizeAndTheSwitches() {
        // Stores the supported ratios and sizes as Gson JSON before the page opens. It also stores
        // a time stamp x position, which choosing a ratio must clear.
        Gson gson = new Gson();
        prefs.edit()
            .putString("support_asect_ratio", gson.toJson(Arrays.asList(AspectRatio.of(16, 9), AspectRatio.of(4, 3))))
            .putString("support_resolutions", gson.toJson(Arrays.asList(new Size(640, 480), new Size(1920, 1080), new Size(4000, 3000), new Size(1280, 720))))
            .putInt("TimeStampXPosition", 30)
            .commit();
        MimeMex_StampSettingsActivity activity = open(3);
        androidx.fragment.app.Fragment camera = activity.cameraSettingsFragment;

        page(camera, R.id.llAspectRatio).performClick();
        ((FontFaceDialog) ShadowDialog.getLatestDialog()).onItemClick(null, 1);
        // Item 1 is 4:3. Of the four sizes, 640x480 and 4000x3000 have that ratio, and the larger
        // one, 4000x3000, is stored as selected_resolutions.
        assertEquals(AspectRatio.of(4, 3), gson.fromJson(prefs.getString("selected_asect_ratio", null), AspectRatio.class));
        assertEquals(new Size(4000, 3000), gson.fromJson(prefs.getString("selected_resolutions", null), Size.class));
        // Picking a ratio removes the saved stamp position, and the row shows the ratio as 4:3.
        assertFalse(prefs.contains("TimeStampXPosition"));
        assertEquals("4:3", ((TextView) page(camera, R.id.txtAspectRatio)).getText().toString());

        // Volume capture starts checked, so one click stores false; one click on the hide-stamp
        // switch must store true.
        assertTrue(((Checkable) page(camera, R.id.switchVolumeCapture)).isChecked());
        page(camera, R.id.switchVolumeCapture).performClick();
        page(camera, R.id.switchHideStamp).performClick();
        assertFalse(prefs.getBoolean("capture_with_volume_down", true));
        assertTrue(prefs.getBoolean("hide_stamp_while_capture", false));
    }
}
