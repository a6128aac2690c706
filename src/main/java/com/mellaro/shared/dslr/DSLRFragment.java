/*
 * Hosts a single DSLRView, built once in onCreateView and returned again on later calls. onEntered
 * resets client settings, queues command 1 and brings the view to the foreground. It also asks for
 * storage access at most once per fragment instance. onResume registers the view with the shared
 * DSLRClient, turns on automatic stacking and warns if a known firmware kernel version is older
 * than 4.4.14.10100; onPause undoes the registration and stacking and sends the view to the
 * background. onEntered, onResume and onPause cast fragmentView, so they need onCreateView to have
 * run first.
 */
package com.mellaro.shared.dslr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.Constants;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.explorer.PermissionCheckTask;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.Setting;

public class DSLRFragment extends BaseFragment {

    /**
     * Set before the request is made, so a denial is not asked again on later entries of the same
     * instance.
     */
    private boolean storagePermissionRequested;

    @Override
    public void hashTag() {
        hashTag("DSLRFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasError = false;
        // One denied entry is enough to report an error; an empty result array leaves hasError
        // false.
        for(int g : grantResults) {
            if (g != PackageManager.PERMISSION_GRANTED) {
                hasError = true;
                break;
            }
        }
        if (hasError) {
            // The request code is handed on so the task can tell which permission group failed.
            new PermissionCheckTask(getFragmentManager()).execute(requestCode);
        }
    }

    @Override
    protected void onEntered() {
        // smartMode and captureTimeout are reset to 0 on every entry, not only the first.
        DSLRClient.instance().smartMode = 0;
        DSLRClient.instance().captureTimeout = 0;
        // Throws ClassCastException if fragmentView holds another view type.
        final DSLRView dslrView = (DSLRView)fragmentView;
        dslrView.fragment = this;

        // Queued before the activity check, so the command goes out even when the fragment has no
        // activity.
        DSLRClient.instance().addCommand(new CommandItem((byte) 1, null, null));
        dslrView.enterForeground();
        if (getActivity() == null) return;

        // Only read access is tested, and the flag stops repeated prompts after the first request.
        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED && !storagePermissionRequested) {
            storagePermissionRequested = true;
            // Only read access is checked, but read and write are requested together.
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionCheckTask.PERMISSON_TYPE_STORAGE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DSLRView dslrView = (DSLRView)fragmentView;
        // The view gets stack-photo and event callbacks only while resumed; onPause clears both.
        DSLRClient.instance().setOnStackPhotoListener(dslrView);
        DSLRClient.instance().addEventHandler(dslrView);
        DSLRClient.instance().autoImageStacking = true;

        DeviceInfo currentDevice = Setting.instance().currentDevice;
        Version kernelVersion = Version.version("4.4.14.10100");
        // A major of 0 or less skips the check, so a device with no known version gets no warning.
        if (currentDevice.kernelVersion.major > 0) {
            // A negative compare result means the device's version is older than the minimum.
            if (currentDevice.kernelVersion.compare(kernelVersion) < 0) {
                String message = String.format(UiUtils.getString(R.string.firmware_version_is_too_old), currentDevice.kernelVersion.toString());
                MessageDialog.dialogWarnMessage(message, UiUtils.getString(R.string.warning)).show(getFragmentManager(), "firmware.version.dialog");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the view is removed as a handler and sent to the background.
        DSLRClient.instance().setOnStackPhotoListener(null);
        DSLRView dslrView = (DSLRView)fragmentView;
        DSLRClient.instance().removeEventHandler(dslrView);
        DSLRClient.instance().autoImageStacking = false;
        dslrView.enterBackground();
    }

    @Override
    public void load() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view built earlier is returned as is, so the state resets below run only when the view
        // is first built.
        if (fragmentView != null)
            return fragmentView;

        mCanSwipeToBack = false;

        // load view.
        DSLRView dslrView = new DSLRView(getContext());
        dslrView.fragment = this;

        fragmentView = dslrView;

        // sceneMode is turned off whenever a new view is built.
        DSLRClient.instance().sceneMode = false;

        // load states
        DSLRClient.instance().recordingTime = 0;
        if (DSLRClient.instance().cameraInfo != null) {
            // recordingMode is cleared only when camera info exists and its state lacks the
            // recording bit. With null camera info it keeps its previous value.
            if (!Utils.hasAttribute(DSLRClient.instance().cameraInfo.state, Constants.DEVICE_STATE_RECORDING)) {
                DSLRClient.instance().recordingMode = false;
            }
        }
        return fragmentView;
    }

}
