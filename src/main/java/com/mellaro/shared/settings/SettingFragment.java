/*
 * Settings menu screen that wires each row of its layout to push a sub-screen or open the firmware
 * download dialog. The view is inflated once and reused on later onCreateView calls. The device
 * settings row is hidden when the current device is not valid, and the camera settings row is
 * always hidden, though its click handler is still attached.
 */
package com.mellaro.shared.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.home.BaseFragment;

public class SettingFragment extends BaseFragment {

    @Override
    public void hashTag() {
        hashTag("SettingFragment");
    }

    /**
     * The menu is static, so load and onEntered have nothing to fetch or refresh.
     */
    @Override
    public void load() {
    }

    @Override
    protected void onEntered() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (fragmentView != null)
            return fragmentView;
        fragmentView = inflater.inflate(R.layout.view_settings, null);

        initTitle(UiUtils.getString(R.string.settings));

        View view = fragmentView.findViewById(R.id.setting_device_settings);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceSettings();
            }
        });
        // Visibility is decided only when the view is first built; since that view is cached, a
        // device that becomes valid later does not bring the row back unless a new fragment
        // instance builds its view.
        if (!Setting.instance().currentDevice.isValid())
            view.setVisibility(View.GONE);

        fragmentView.findViewById(R.id.setting_file_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileSettings();
            }
        });

        fragmentView.findViewById(R.id.setting_firmware).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadFirmware();
            }
        });

        view = fragmentView.findViewById(R.id.setting_camera_settings);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCameraSettings();
            }
        });
        view.setVisibility(View.GONE);

        fragmentView.findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbout();
            }
        });

        fragmentView.findViewById(R.id.setting_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        fragmentView.findViewById(R.id.setting_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLicense();
            }
        });

        return fragmentView;
    }

    private void downloadFirmware() {
        DownloadFirmwareDialog dialog = new DownloadFirmwareDialog();
        // The confirm button is hidden, so the dialog offers only its remaining buttons.
        dialog.confirmButtonHidden = true;
        dialog.show(getFragmentManager(), "Download Firmware");
    }

    private void showLicense() {
        // Each show method pushes a new fragment instance through the inherited showNextFragment,
        // so no sub-screen state is carried over from an earlier visit.
        LicenseFragment fragment = new LicenseFragment();
        showNextFragment(fragment);
    }

    private void showAbout() {
        AboutFragment fragment = new AboutFragment();
        showNextFragment(fragment);
    }

    private void showHelp() {
        HelpFragment fragment = new HelpFragment();
        showNextFragment(fragment);
    }

    private void showCameraSettings() {
        CameraSettingsFragment fragment = new CameraSettingsFragment();
        showNextFragment(fragment);
    }

    private void showFileSettings() {
        FileSettingsFragment fragment = new FileSettingsFragment();
        showNextFragment(fragment);
    }

    private void showDeviceSettings() {
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        showNextFragment(fragment);
    }
}
