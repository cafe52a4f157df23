/*
 * Hosts four stamp settings pages (date/time, signature, location, camera) in a swipeable pager
 * with icon-only tabs, and routes activity-level callbacks to those pages. The fragments are
 * created once in onCreate and kept in public fields, which later callbacks use directly. A color
 * picked in the color picker dialog is saved under a preference key chosen by the selected tab and
 * shown in that page's preview view. Permission and activity results then restart location lookup
 * through the location page's fetcher.
 */
package elmevan.apps.autostampcamera.photostamp.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.stamp.camera.main.fragments.CameraSettingsFragment;
import app.stamp.datetime.DateTimeSettingsFragment;
import app.stamp.camera.main.fragments.LocationSettingsFragment;
import app.stamp.datetime.SignatureSettingsFragment;

import app.stamp.util.CameraPrefsUtils;

import app.stamp.camera.core.location.LocationFetcher;

import java.util.ArrayList;
import java.util.List;

import elmevan.apps.autostampcamera.R;

public class MimeMex_StampSettingsActivity extends AppCompatActivity implements View.OnClickListener, ColorPickerDialogListener {

    /**
     * These fields are assigned in onCreate before any callback below can use them, so callbacks
     * assume they are non-null.
     */
    public CameraSettingsFragment cameraSettingsFragment;
    public DateTimeSettingsFragment timeFragment;
    public SignatureSettingsFragment signatureFragment;
    public LocationSettingsFragment locationFragment;

    public ViewPager viewPager;
    /**
     * Set to true in onActivityResult when request code 1 returns anything other than RESULT_OK;
     * nothing in this class sets it back to false.
     */
    public boolean gpsDisabled = false;

    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mimemex_activity_stamp_settings);

        viewPager = findViewById(R.id.viewpager);
        // The order of the adds fixes each page's tab position: 0 time, 1 signature, 2 location, 3
        // camera. The icon switch and onColorSelected both depend on this order.
        StampPagerAdapter adapter = new StampPagerAdapter(getSupportFragmentManager());
        adapter.fragments.add(timeFragment = new DateTimeSettingsFragment());
        adapter.fragments.add(signatureFragment = new SignatureSettingsFragment());
        adapter.fragments.add(locationFragment = new LocationSettingsFragment());
        adapter.fragments.add(cameraSettingsFragment = new CameraSettingsFragment());
        viewPager.setAdapter(adapter);

        tabLayout = findViewById(R.id.tabs);
        // This builds one tab per adapter page, with titles from getPageTitle, which are empty, so
        // the icons set below are the only labels.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Stays -1 for any position past 3, which could happen only if more pages were added
            // to the adapter.
            int id = -1;
            switch (i) {
                case 0:
                    id = R.drawable.time;
                    break;
                case 1:
                    id = R.drawable.signature;
                    break;
                case 2:
                    id = R.drawable.location;
                    break;
                case 3:
                    id = R.drawable.camera_setting;
                    break;
            }
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setIcon(id);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    // Saves the picked color for the selected tab and shows it in that tab's color preview.
    @Override
    public void onColorSelected(int dialogId, int color) {
        // There is no case for position 3 (camera), so a color picked on that tab is neither saved
        // nor shown.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                CameraPrefsUtils.setIntPref(this, "TimeStampColor", color);
                // The preview view is looked up here only if the fragment has not bound it yet. If
                // the fragment has no view yet, the preference is still saved but no preview is
                // updated.
                if (timeFragment.selectedColorView == null && timeFragment.getView() != null) {
                    timeFragment.selectedColorView = timeFragment.getView().findViewById(R.id.imgSelectedColor);
                }
                if (timeFragment.selectedColorView != null) {
                    timeFragment.selectedColorView.setBackgroundColor(color);
                }
                break;
            case 1:
                CameraPrefsUtils.setIntPref(this, "SignatureStampColor", color);
                if (signatureFragment.imgSelectedColor == null && signatureFragment.getView() != null) {
                    signatureFragment.imgSelectedColor = signatureFragment.getView().findViewById(R.id.imgSelectedColor);
                }
                if (signatureFragment.imgSelectedColor != null) {
                    signatureFragment.imgSelectedColor.setBackgroundColor(color);
                }
                break;
            case 2:
                CameraPrefsUtils.setIntPref(this, "LocationStampColor", color);
                if (locationFragment.selectedColorView == null && locationFragment.getView() != null) {
                    locationFragment.selectedColorView = locationFragment.getView().findViewById(R.id.imgSelectedColor);
                }
                if (locationFragment.selectedColorView != null) {
                    locationFragment.selectedColorView.setBackgroundColor(color);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. A denial or an empty result does nothing.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The fetcher is created on demand here, with the location page as its callback, so a
            // grant always leads to a location request.
            if (locationFragment.locationFetcher == null) {
                locationFragment.locationFetcher = new LocationFetcher(locationFragment.activity, locationFragment);
            }
            locationFragment.locationFetcher.requestLocation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK, location is requested again only when a fetcher already exists. Unlike the
        // permission path, no fetcher is created here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (locationFragment != null && locationFragment.locationFetcher != null) {
                    locationFragment.locationFetcher.requestLocation();
                }
            } else {
                // The flag is set on any result other than OK.
                Toast.makeText(this, R.string.please_enable_gps_to_update_locatioon, Toast.LENGTH_LONG).show();
                gpsDisabled = true;
            }
        }
        // Calling super after the local handling still lets the framework deliver the result to
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the same fragment instances that onCreate added to the list. The list must be filled
     * before setAdapter, because getCount reads its size.
     */
    public class StampPagerAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();

        public StampPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An empty title keeps the tabs text-free and leaves only their icons.
            return "";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
