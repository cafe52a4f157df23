/*
 * Builds a settings page from prefs: the saved aspect ratio text and the two switch states.
 * Tapping the ratio row opens a picker over the ratios the camera screen stored. The pick returns
 * through onItemUpdated, which saves the ratio, a matching resolution and cleared stamp positions.
 * Both switches share onCheckedChanged and are told apart by view id. The JSON lists are read with
 * Gson into CameraView's AspectRatio and Size types.
 */
package app.stamp.camera.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import app.callback.ItemUpdateListener;
import app.stamp.dialog.FontFaceDialog;
import app.stamp.util.CameraPrefsUtils;
import app.stamp.util.StampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import elmevan.apps.autostampcamera.R;

/**
 * Settings page for the camera: the picture aspect ratio, capture with the volume keys and hiding
 * the stamps while a photo is taken. Every change is written straight to prefs under the keys the
 * camera screen reads.
 */
public class CameraSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ItemUpdateListener {
    public TextView aspectRatioText;
    public SwitchCompat volumeCaptureSwitch;
    public SwitchCompat hideStampSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mimemex_fragment_camera_settings, container, false);
        aspectRatioText = view.findViewById(R.id.txtAspectRatio);
        // When no ratio has been saved, the row shows empty text.
        AspectRatio selectedRatio = CameraPrefsUtils.getObjectPref(getActivity(), "selected_asect_ratio", AspectRatio.class);
        aspectRatioText.setText(selectedRatio != null ? selectedRatio.toString() : "");
        view.findViewById(R.id.llAspectRatio).setOnClickListener(this);
        // The states are restored before the listeners are attached, so opening the page stores
        // nothing.
        volumeCaptureSwitch = view.findViewById(R.id.switchVolumeCapture);
        // When nothing has been saved yet, volume capture defaults to on and stamp hiding to off.
        volumeCaptureSwitch.setChecked(CameraPrefsUtils.getBooleanPref(getActivity(), "capture_with_volume_down", true));
        volumeCaptureSwitch.setOnCheckedChangeListener(this);
        hideStampSwitch = view.findViewById(R.id.switchHideStamp);
        hideStampSwitch.setChecked(CameraPrefsUtils.getBooleanPref(getActivity(), "hide_stamp_while_capture", false));
        hideStampSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The ratios are the ones the camera screen stored when the camera last opened; before
        // that the list is empty.
        List<AspectRatio> ratios = new Gson().fromJson(CameraPrefsUtils.getStringPref(getActivity(), "support_asect_ratio", "[]"), new TypeToken<List<AspectRatio>>() {}.getType());
        // The dialog gets the saved ratio, which is null if none exists, and this fragment as its
        // ItemUpdateListener, so a pick arrives in onItemUpdated with the ratio as its item.
        new FontFaceDialog(getActivity(), ratios, CameraPrefsUtils.getObjectPref(getActivity(), "selected_asect_ratio", AspectRatio.class), this).show();
    }

    /**
     * Saves the chosen ratio with the largest supported size of that ratio, then drops the saved
     * stamp places, as the camera screen's full-screen switch does.
     */
    @Override
    public void onItemUpdated(int position, Object item) {
        AspectRatio ratio = (AspectRatio) item;
        // The default "[]" gives an empty list when the camera has not stored any resolutions.
        List<Size> sizes = new Gson().fromJson(CameraPrefsUtils.getStringPref(getActivity(), "support_resolutions", "[]"), new TypeToken<List<Size>>() {}.getType());
        List<Size> ratioSizes = new ArrayList<>();
        for (Size size : sizes) {
            // Keeps only the sizes whose shape is the chosen ratio, so a 4:3 pick skips 16:9
            // sizes.
            if (ratio.matches(size)) {
                ratioSizes.add(size);
            }
        }
        // Every stored ratio comes from a stored size, so at least one size matches.
        CameraPrefsUtils.setObjectPref(getActivity(), "selected_asect_ratio", ratio);
        // Collections.max picks by Size's own compareTo and needs the filtered list to be
        // non-empty.
        CameraPrefsUtils.setObjectPref(getActivity(), "selected_resolutions", Collections.max(ratioSizes));
        StampUtils.resetStampPositions(getActivity());
        aspectRatioText.setText(ratio.toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Any id other than the volume switch is taken as the hide-stamp switch, because only
        // these two switches have this listener.
        if (compoundButton.getId() == R.id.switchVolumeCapture) {
            CameraPrefsUtils.setBooleanPref(getActivity(), "capture_with_volume_down", isChecked);
        } else {
            CameraPrefsUtils.setBooleanPref(getActivity(), "hide_stamp_while_capture", isChecked);
        }
    }
}
