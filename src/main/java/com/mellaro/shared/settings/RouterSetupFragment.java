/*
 * Shows and edits the wireless setup of the connected device: the phone's own Wi-Fi network, the
 * device's SSID and password state, and the list of access points it can bridge to. Data comes
 * from the shared QSCtl controller: load only starts a scan, and the controller's listener
 * callbacks, registered between onResume and onPause, start LoadTask, which reads device info and
 * the AP list off the main thread and rebuilds the views. SSID and security dialogs edit
 * routerInfo in place and enable Save only when it differs from the values captured at the last
 * load. Save and bridge set the inherited loading flag, which blocks further edits, taps and
 * reloads until their task ends.
 */
package com.mellaro.shared.settings;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.RouterInfo;
import com.mellaro.shared.dialog.APBridgingDialog;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.dialog.TimeoutDialog;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;

import java.util.ArrayList;
import java.util.List;

public class RouterSetupFragment extends BaseFragment implements IDeviceDetectedListener {
    /**
     * Access points from the last load, in the order the controller returned them; cleared and
     * refilled by every LoadTask and mirrored row for row in ll_ap_list.
     */
    private List<AccessPoint> apList;
    /**
     * Device settings being edited, replaced wholesale by each LoadTask with the controller's
     * result, which may be null; every edit, save and connect path returns early while it is null.
     */
    private RouterInfo routerInfo;

    private TextView text_wifi;
    private TextView text_ssid;
    private TextView text_security;
    private LinearLayout ll_ap_list;
    private SwipeRefreshLayout refreshCtrl;
    private BarButton button_save;

    /**
     * Snapshot of routerInfo taken at the last load that returned device info; updateChangeInfo
     * and SaveTask compare against it to decide whether Save is enabled and which fields go into
     * the command.
     */
    private String old_ssid;
    private String old_password;

    /**
     * Reports the network the phone is joined to, not the device's own SSID. Null connection info
     * or an empty BSSID counts as not connected, and any exception is swallowed so the label
     * simply keeps its previous text.
     */
    private void updateWLANSSID() {
        try {
            WifiManager mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            if (mWifiInfo == null || TextUtils.isEmpty(mWifiInfo.getBSSID())) {
                text_wifi.setText(R.string.no_wifi_connected);
                return;
            }
            String ssid = mWifiInfo.getSSID();
            // Drops the quotes Android wraps around a UTF-8 SSID, when present: "Home" is shown
            // as Home.
            if (TextUtils.isEmpty(ssid))
                text_wifi.setText(R.string.no_wifi_connected);
            else if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
                text_wifi.setText(ssid.substring(1, ssid.length() - 1));
            else
                text_wifi.setText(ssid);
        } catch (Exception e) {
        }
    }

    /**
     * Only starts a scan and refreshes the phone's Wi-Fi label; the device views are rebuilt
     * later, when the controller calls deviceStateChanged or endDetectingDevice on this registered
     * listener.
     */
    @Override
    public void load() {
        QSCtl.instance().scan();
        updateWLANSSID();
    }

    /**
     * Listener registration follows the visible lifecycle, so controller callbacks cannot start
     * LoadTask while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        QSCtl.instance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        QSCtl.instance().addListener(this);
    }

    @Override
    protected void onEntered() {
        load();
    }

    @Override
    public void hashTag() {
        hashTag("RouterSetupFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and reused when the fragment is shown again, so the fields and
        // listeners below are set up only on the first call.
        if (fragmentView != null)
            return fragmentView;

        apList = new ArrayList<>();
        routerInfo = new RouterInfo();

        fragmentView = inflater.inflate(R.layout.view_router_setup, null);
        initTitle(UiUtils.getString(R.string.wireless));
        button_save = (BarButton) fragmentView.findViewById(R.id.nav_edit);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });
        // Save stays disabled until an edit makes routerInfo differ from old_ssid or old_password.
        button_save.setEnabled(false);

        refreshCtrl = (SwipeRefreshLayout)fragmentView.findViewById(R.id.refresh_ctrl);
        refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture has already turned the spinner on, so it is switched off at
                // once while a load or save runs; otherwise load starts a scan and LoadTask stops
                // the spinner when it finishes.
                if (loading) {
                    refreshCtrl.setRefreshing(false);
                }
                else {
                    load();
                }
            }
        });

        fragmentView.findViewById(R.id.sec_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings so the phone can join another network; the label
                // picks that up on the next load.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                getActivity().startActivity(intent);
            }
        });
        fragmentView.findViewById(R.id.sec_wifi_ssid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSSID();
            }
        });
        fragmentView.findViewById(R.id.sec_wifi_security).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSecurity();
            }
        });

        text_wifi = (TextView)fragmentView.findViewById(R.id.sec_item_wifi);
        text_ssid = (TextView)fragmentView.findViewById(R.id.sec_item_ssid);
        text_security = (TextView)fragmentView.findViewById(R.id.sec_item_security);
        ll_ap_list = (LinearLayout)fragmentView.findViewById(R.id.sec_ap_list);

        return fragmentView;
    }

    /**
     * Sets loading before starting SaveTask, so a second tap, further edits, connects and reloads
     * are refused until SaveTask.onPostExecute clears it.
     */
    private void saveSettings() {
        if (loading)
            return;

        if (routerInfo == null)
            return;

        loading = true;
        new SaveTask().execute();
    }

    /**
     * Unlike changeSSID, the dialog is not prefilled with the current password. A confirmed value
     * must pass verifyPassword; it is then stored in routerInfo, the label is updated and Save is
     * re-evaluated.
     */
    private void changeSecurity() {
        if (loading)
            return;
        if (routerInfo == null)
            return;

        SingleInputDialog dialog = new SingleInputDialog();
        dialog.title = UiUtils.getString(R.string.security);
        dialog.hint = UiUtils.getString(R.string.password);
        dialog.secured = true;
        dialog.message = UiUtils.getString(R.string.enter_the_router_password);
        dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object o) {
                String new_password = (String)o;
                if (!verifyPassword(new_password))
                    return;

                routerInfo.password = new_password;
                if (!TextUtils.isEmpty(new_password))
                    text_security.setText(R.string.on);
                else
                    text_security.setText(R.string.off);
                updateChangeInfo();
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        dialog.show(getFragmentManager(), "SingleInputDialog");
    }

    private void updateChangeInfo() {
        // TextUtils.equals treats two nulls as equal, so an untouched null field counts as
        // unchanged. Example: SSID loaded as Home, changed to Home2 and then back to Home leaves
        // Save disabled again.
        if (TextUtils.equals(old_ssid, routerInfo.ssid) && TextUtils.equals(old_password, routerInfo.password))
            button_save.setEnabled(false);
        else
            button_save.setEnabled(true);
    }

    /**
     * Both bounds are inclusive: 8 and 32 characters pass, 7 or 33 show an error dialog and reject
     * the input without touching routerInfo.
     */
    private boolean verifyPassword(String password) {
        if (password.length() < 8 || password.length() > 32) {
            MessageDialog.dialogErrorMessage(R.string.password_requires_8_to_32_characters, R.string.error).show(getFragmentManager(), "MessageDialog");
            return false;
        }
        return true;
    }

    /**
     * Rejects more than 32 characters or any carriage return or line feed. The length counts
     * UTF-16 chars, not encoded bytes.
     */
    private boolean verifySSID(String ssid) {
        if (ssid.length() > 32) {
            MessageDialog.dialogErrorMessage(R.string.ssid_is_too_long, R.string.error).show(getFragmentManager(), "MessageDialog");
            return false;
        }

        for (int i = 0; i < ssid.length(); i++) {
            if (ssid.charAt(i) == '\n' || ssid.charAt(i) == '\r') {
                MessageDialog.dialogErrorMessage(R.string.ssid_contains_invalid_characters, R.string.error).show(getFragmentManager(), "MessageDialog");
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog is prefilled with the current SSID. An empty confirmed value is ignored silently,
     * with no error dialog, and the SSID stays as it was.
     */
    private void changeSSID() {
        if (loading)
            return;

        if (routerInfo == null)
            return;

        SingleInputDialog dialog = new SingleInputDialog();
        dialog.title = UiUtils.getString(R.string.change_ssid);
        dialog.origin_text = routerInfo.ssid;
        dialog.hint = UiUtils.getString(R.string.ssid);
        dialog.message = UiUtils.getString(R.string.enter_the_ssid);
        dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object o) {
                String new_ssid = (String)o;
                if (TextUtils.isEmpty(new_ssid))
                    return;
                if (!verifySSID(new_ssid))
                    return;

                text_ssid.setText(new_ssid);
                routerInfo.ssid = new_ssid;
                updateChangeInfo();
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        dialog.show(getFragmentManager(), "SingleInputDialog");
    }

    /**
     * Appends one row per call; a null access point makes the trailing add row, which shows the
     * add_ap text and no bridged, signal or lock icon. The AccessPoint is stored in the view tag,
     * and the click handler reads it back from there before calling connectAP.
     */
    private void addCellView(AccessPoint accessPoint) {
        if (getContext() == null)
            return;
        View cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_access_point, null);
        cell.setTag(accessPoint);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessPoint cell_ap = (AccessPoint)view.getTag();
                connectAP(cell_ap);
            }
        });

        ImageView cell_bridged = (ImageView)cell.findViewById(R.id.cell_ap_bridged);
        if (accessPoint != null && accessPoint.connected)
            cell_bridged.setVisibility(View.VISIBLE);
        else
            cell_bridged.setVisibility(View.INVISIBLE);

        ImageView cell_signal = (ImageView)cell.findViewById(R.id.cell_ap_signal);
        if (accessPoint == null)
            cell_signal.setVisibility(View.INVISIBLE);
        else {
            // Each threshold is strict. Example: 71 shows wifi3, 70 and 41 show wifi2, 40 and 11
            // show wifi1, and 10 or less shows wifi0.
            if (accessPoint.signal > 70)
                cell_signal.setImageResource(R.drawable.wifi3);
            else if (accessPoint.signal > 40)
                cell_signal.setImageResource(R.drawable.wifi2);
            else if (accessPoint.signal > 10)
                cell_signal.setImageResource(R.drawable.wifi1);
            else
                cell_signal.setImageResource(R.drawable.wifi0);
        }


        ImageView cell_security = (ImageView)cell.findViewById(R.id.cell_ap_security);
        if (accessPoint == null || !accessPoint.secured)
            cell_security.setVisibility(View.INVISIBLE);
        else
            cell_security.setVisibility(View.VISIBLE);

        TextView cell_ssid = (TextView)cell.findViewById(R.id.cell_ap_ssid);
        if (accessPoint == null)
            cell_ssid.setText(R.string.add_ap);
        else
            cell_ssid.setText(accessPoint.ssid);

        ll_ap_list.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.getPixel(57)));
    }

    /**
     * Asks for confirmation, then removes the network and reloads. Unlike save and bridge, this
     * path does not set the loading flag.
     */
    private void forgetAccessPoint(AccessPoint ap) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.confirmButtonText = UiUtils.getString(R.string.forget);
        messageDialog.title = String.format(UiUtils.getString(R.string.forget_wifi_network), ap.ssid);
        messageDialog.message = String.format(UiUtils.getString(R.string.your_aurga_will_never_join_this_network), Setting.appName());
        messageDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object o) {
                // executeOnExecutor with the thread pool runs this without queuing behind other
                // AsyncTasks on the default serial executor.
                new ForgetNetworkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ap);
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        messageDialog.show(getFragmentManager(), "forget.network");
    }

    @Override
    public void deviceStateChanged() {
        // A notification that arrives while loading is dropped, not queued, so a change made
        // during a save shows only after a later callback or a pull to refresh.
        if (loading)
            return;
        if (!refreshCtrl.isRefreshing())
            refreshCtrl.setRefreshing(true);
        loading = true;
        new LoadTask().execute();
    }

    @Override
    public void endDetectingDevice() {
        deviceStateChanged();
    }

    @Override
    public void startDetectingDevice() {

    }

    /**
     * Both controller queries run off the main thread; routerInfo is assigned here, and
     * onPostExecute then reads it on the main thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<AccessPoint>> {
        @Override
        protected List<AccessPoint> doInBackground(Void... voids) {
            routerInfo = QSCtl.instance().getDeviceInfo();
            return QSCtl.instance().getAPList();
        }

        @Override
        protected void onPostExecute(List<AccessPoint> aps) {
            super.onPostExecute(aps);

            // With no device info the labels keep showing loading, and old_ssid and old_password
            // keep their earlier values.
            if (routerInfo == null) {
                text_ssid.setText(R.string.loading);
                text_security.setText(R.string.loading);
            } else {
                old_ssid = routerInfo.ssid;
                old_password = routerInfo.password;

                text_ssid.setText(routerInfo.ssid);
                if (routerInfo.secured)
                    text_security.setText(R.string.on);
                else
                    text_security.setText(R.string.off);
            }

            // Clearing first keeps rows from piling up across reloads; the final addCellView(null)
            // always adds the add row after the access points.
            apList.clear();
            if (aps != null)
                apList.addAll(aps);

            ll_ap_list.removeAllViews();
            for (AccessPoint ap :
                    apList) {
                addCellView(ap);
            }
            addCellView(null);

            // Ends the load begun by deviceStateChanged. Save is disabled because the fields now
            // equal the freshly captured snapshot.
            loading = false;
            button_save.setEnabled(false);
            refreshCtrl.setRefreshing(false);
        }
    }

    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Builds one command holding only the changed fields. Example: SSID changed from Home
            // to Lab with the password unchanged gives set ssid="Lab".
            String cmd = "set";

            // A value containing a double quote cannot be placed in a quoted field, so nothing is sent.
            if (!TextUtils.equals(old_ssid, routerInfo.ssid)) {
                if (routerInfo.ssid != null && routerInfo.ssid.indexOf('"') >= 0)
                    return false;
                cmd = cmd + " ssid=\"" + routerInfo.ssid + "\"";
            }

            if (!TextUtils.equals(old_password, routerInfo.password)) {
                if (routerInfo.password != null && routerInfo.password.indexOf('"') >= 0)
                    return false;
                cmd = cmd + " password=\"" + routerInfo.password + "\"";
            }

            // The controller's boolean becomes the success flag; a value refused for a quote also
            // yields false, and either way no dialog follows.
            return QSCtl.instance().sendMultiCommand(cmd);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // loading is cleared before the dialog appears; confirming the dialog calls load,
            // which refreshes routerInfo and the snapshot.
            loading = false;

            if (success) {
                showConnectMessage(10, "");
            }
        }
    }

    /**
     * Bridges the device to the chosen access point; the apply-settings dialog is shown whatever
     * the controller returns.
     */
    private class BridgeTask extends AsyncTask<AccessPoint, Void, Boolean> {
        @Override
        protected Boolean doInBackground(AccessPoint... aps) {
            AccessPoint ap = aps[0];
            return QSCtl.instance().bridgeAccessPoint(ap);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            loading = false;

            showConnectMessage(10, "");
        }
    }

    /**
     * Removes the stored network by SSID and marks the in-memory AccessPoint as neither stored nor
     * connected; onPostExecute then calls load to start a new scan.
     */
    private class ForgetNetworkTask extends AsyncTask<AccessPoint, Void, Void> {
        @Override
        protected Void doInBackground(AccessPoint... aps) {
            AccessPoint ap = aps[0];
            QSCtl.instance().removeAP(ap.ssid);
            ap.stored = false;
            ap.connected = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            load();
        }
    }

    /**
     * Chooses by row state: a connected access point offers to forget it, an open one is bridged
     * at once, and a secured one or the null add row opens APBridgingDialog, whose confirm
     * supplies the AccessPoint to bridge.
     */
    private void connectAP(AccessPoint ap) {
        if (loading)
            return;
        if (routerInfo == null)
            return;

        if (ap != null && ap.connected)
            forgetAccessPoint(ap);
        else if (ap != null && !ap.secured) {
            loading = true;
            new BridgeTask().execute(ap);
        } else {
            APBridgingDialog dialog = new APBridgingDialog();
            dialog.accessPoint = ap;
            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object o) {
                    AccessPoint ap = (AccessPoint)o;
                    loading = true;
                    new BridgeTask().execute(ap);
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });
            dialog.show(getFragmentManager(), "APBridgingDialog");
        }
    }

    /**
     * The timeout value is handed to TimeoutDialog as is; confirming the dialog calls load so the
     * screen reads the device's new settings.
     */
    private void showConnectMessage(int timeout, String ssid) {
        TimeoutDialog timeoutDialog = new TimeoutDialog();
        timeoutDialog.timeout = timeout;
        timeoutDialog.title = UiUtils.getString(R.string.apply_settings);
        timeoutDialog.message = String.format(UiUtils.getString(R.string.apply_settings_and_reboot), Setting.appName(), Setting.appName());
        timeoutDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object o) {
                load();
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        timeoutDialog.show(getFragmentManager(), "TimeoutDialog");
    }
}
