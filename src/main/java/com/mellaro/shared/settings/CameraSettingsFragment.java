/*
 * Settings screen that only inflates its layout and sets a localized title, with no click handlers
 * or data loading of its own. The view is built on the first onCreateView call, and that cached
 * instance is returned on every later call.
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

public class CameraSettingsFragment extends BaseFragment {
    @Override
    public void hashTag() {
        hashTag("CameraSettingsFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(null != fragmentView){
            return fragmentView;
        }

        fragmentView = inflater.inflate(R.layout.view_camera_settings, null);

        initTitle(UiUtils.getString(R.string.camera_settings));

        return fragmentView;
    }

    @Override
    protected void onEntered() {

    }

    @Override
    public void load() {
    }
}
