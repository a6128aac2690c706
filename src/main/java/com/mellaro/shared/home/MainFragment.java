/*
 * Home screen: it wraps a MainView in a SwipeRefreshLayout and starts device detection when the
 * user pulls to refresh and when the fragment is entered. As a QSCtl listener, registered when its
 * view is first built and removed in onDestroy, it passes detection and device-state callbacks to
 * MainView and keeps the refresh spinner in step with QSCtl's scanning state. From API 26 it asks
 * for location permission once per instance on resume, and a denial is handed to
 * PermissionCheckTask.
 */
package com.mellaro.shared.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.explorer.PermissionCheckTask;

public class MainFragment extends BaseFragment implements IDeviceDetectedListener {

    private SwipeRefreshLayout refreshCtrl;
    private MainView mainView;
    private boolean locationPermissionRequested;

    @Override
    public void hashTag() {
        // The tag is the MD5 of a fixed string, so every MainFragment shares one TAG.
        hashTag("MainFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the view built earlier, so the MainView and the QSCtl registration are created
        // only once per instance.
        if (fragmentView != null) {
            return fragmentView;
        }
        refreshCtrl = new SwipeRefreshLayout(getContext());

        mainView = new MainView(getContext());
        mainView.setFragment(this);
        refreshCtrl.addView(mainView);

        fragmentView = refreshCtrl;
        // Later screens read this title through getPreviousFragmentTitle.
        title = UiUtils.getString(R.string.home);

        refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startDetectingDevice();
            }
        });

        // Removed in onDestroy, not onDestroyView, so callbacks can still arrive while the view is
        // detached; refreshCtrl and mainView stay set during that time.
        QSCtl.instance().addListener(this);

        return fragmentView;
    }

    @Override
    public void load() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as Android delivers for a cancelled request, leaves
        // allGranted true, so no task runs.
        boolean allGranted = true;
        for(int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (!allGranted) {
            new PermissionCheckTask(getFragmentManager()).execute(requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This applies from API 26. Only coarse location is checked, but both location permissions
        // are requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (PermissionChecker.checkSelfPermission(this.getActivity(), Manifest.permission
                    .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && !locationPermissionRequested) {
                // Set before the request because the permission dialog pauses and resumes the
                // fragment; without it each resume would ask again. The flag lasts for this
                // instance only.
                locationPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission
                        .ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PermissionCheckTask.PERMISSON_TYPE_LOCATION);
            }
        }
    }

    @Override
    protected void onEntered() {
        startDetectingDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        QSCtl.instance().removeListener(this);
    }

    @Override
    public void startDetectingDevice() {
        mainView.startDetectingDevice();
        if (QSCtl.instance().isScanning()) {
            if (!refreshCtrl.isRefreshing()) {
                refreshCtrl.setRefreshing(true);
            }
        }
        else {
            if (refreshCtrl.isRefreshing()) {
                refreshCtrl.setRefreshing(false);
            }
        }
    }

    @Override
    public void endDetectingDevice() {
        // Stops the spinner first, then lets MainView handle the end of detection.
        if (refreshCtrl.isRefreshing()) {
            refreshCtrl.setRefreshing(false);
        }
        mainView.endDetectingDevice();
    }

    @Override
    public void deviceStateChanged() {
        mainView.deviceStateChanged();
    }
}
