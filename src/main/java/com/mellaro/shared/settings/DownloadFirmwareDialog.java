/*
 * Checks for, downloads and verifies device firmware while a progress dialog shows the state, then
 * may offer the upgrade when the dialog is closed. Building the view starts a background task that
 * reads a "version|md5" record from the upgrade server. It compares that version with the device's
 * kernel version and either reuses a verified cached file or downloads one into the "fw" data
 * folder. If the server can't be reached, the task falls back to the newest verified local file
 * instead. The task reports (progress, message) pairs to the UI thread and returns whether a newer
 * firmware is ready. Closing the dialog opens the upgrade prompt only when that result was true
 * and the caller set allowUpgrade.
 */
package com.mellaro.shared.settings;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.configuration.PackageManager;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.view.DialogButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFirmwareDialog extends MessageDialog {
    /**
     * Scaled from 0 to 10000 by initContentView, so every progress value the task reports uses
     * that range.
     */
    public ProgressBar dlg_progress;

    /**
     * Set by the caller before the dialog is shown; it decides whether the offline fallback may
     * offer a local firmware and whether closing opens the upgrade prompt.
     */
    public boolean allowUpgrade = false;
    /**
     * Written by the background task and formatted into the upgrade prompt's message.
     */
    private String fwVersion;
    /**
     * Set only in onPostExecute when the task returns true; it is never cleared afterwards.
     */
    private boolean upgradable = false;
    /**
     * Set when the chosen version is at or below the fixed version 4.4.14.10100, and passed on to
     * upgradeFirmware.
     */
    private boolean useBuiltinFW = false;

    @Override
    protected View initContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_progress, null);

        dlg_icon = (ImageView)view.findViewById(R.id.dlg_icon);
        dlg_title = (TextView)view.findViewById(R.id.dlg_title);
        dlg_message = (TextView)view.findViewById(R.id.dlg_message);
        button_border = view.findViewById(R.id.dlg_border2);
        dlg_cancel = (DialogButton)view.findViewById(R.id.dlg_cancel);
        dlg_confirm = (DialogButton)view.findViewById(R.id.dlg_ok);
        dlg_button_panel = view.findViewById(R.id.dlg_button_panel);
        dlg_progress = (ProgressBar)view.findViewById(R.id.dlg_progress);
        dlg_progress.setMax(10000);

        // The confirm button is always hidden here, so the cancel button is the only way out and
        // is stretched to fill the panel below.
        confirmButtonHidden = true;
        title = UiUtils.getString(R.string.download_firmware);

        if(0 < iconResId) {
            dlg_icon.setImageResource(iconResId);
        }
        else {
            dlg_icon.setVisibility(View.GONE);
        }

        dlg_title.setText(title);
        dlg_message.setText(message);

        if(!TextUtils.isEmpty(cancelButtonText)) {
            dlg_cancel.setText(cancelButtonText);
        }
        if(!TextUtils.isEmpty(confirmButtonText)) {
            dlg_confirm.setText(confirmButtonText);
        }

        if(cancelButtonHidden && confirmButtonHidden) {
            dlg_button_panel.setVisibility(View.GONE);
        }
        else {
            if(cancelButtonHidden) {
                dlg_cancel.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);
            }

            if(confirmButtonHidden) {
                dlg_confirm.setVisibility(View.GONE);
                button_border.setVisibility(View.GONE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dlg_cancel.setLayoutParams(lp);
            }
        }

        dlg_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken before dismiss so the follow-up prompt can still be shown from the same
                // manager once this dialog is gone.
                FragmentManager fm = getFragmentManager();
                DownloadFirmwareDialog.this.dismiss();
                if(allowUpgrade && upgradable)
                    showUpgradeDialog(fm);
            }
        });

        dlg_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(null);
            }
        });

        // Stays disabled until onPostExecute, so the dialog can't be left while the check or
        // download is running.
        dlg_cancel.setEnabled(false);

        checkFirmware();
        return view;
    }

    // Returns the file name of the newest local firmware whose md5 matches its name, or null.
    private String getFirmwareFromLocal() {
        String rslt = null;

        try {
            String dataDir = Setting.getDataDir() + "/fw";

            File fwDir = new File(dataDir);
            String [] files = fwDir.list();

            // An empty Version serves as the baseline, so the first verified file always wins the
            // first comparison.
            Version ver0 = new Version();

            // Matches names such as "aurga-c1-v5.0.1.bin_ab12", capturing the version and the md5
            // suffix; the lazy version group stops at ".bin".
            Pattern p = Pattern.compile("^aurga-c1-v([\\d\\.]+?)\\.bin_([a-fA-F0-9]+)$");
            // If the folder is missing, list() returns null, and the resulting exception is
            // swallowed by the catch, so the result is null.
            for(String fname : files) {
                Matcher m = p.matcher(fname);
                if(!m.find() || m.groupCount() != 2)
                    continue;

                String ver = m.group(1);
                String md5 = m.group(2);

                Version ver1 = Version.version(ver);
                String fwPath = dataDir + "/" + fname;
                // The md5 is recomputed from the file contents and must equal the suffix in the
                // name; otherwise the file is skipped as corrupt.
                String md5_1 = Utils.md5File(new File(fwPath));

                if(!TextUtils.equals(md5_1, md5))
                    continue;

                // The comparison is strict, so among files with equal versions the first one
                // listed is kept.
                if(0 < ver1.compare(ver0)) {
                    rslt = fname;
                    ver0 = ver1;
                }
            }
        }
        catch(Exception e) {
        }

        return rslt;
    }

    private void showUpgradeDialog(FragmentManager fm) {
        MessageDialog dialog = MessageDialog.dialogInfoMessage(String.format(UiUtils.getString(R.string.firmware_is_ready_for_upgrade), fwVersion), UiUtils.getString(R.string.firmware_upgrade));
        dialog.cancelButtonHidden = false;
        dialog.cancelButtonText = UiUtils.getString(R.string.not_now);
        dialog.confirmButtonText = UiUtils.getString(R.string.upgrade);
        // The fragment manager travels through objectInfo and is recovered in onConfirm to start
        // the upgrade.
        dialog.objectInfo = fm;
        dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object objectInfo) {
                // The path is rebuilt at confirm time from the newest verified local file, not
                // taken from the name the task just downloaded.
                String fwPath = Setting.getDataDir() + "/fw/" + getFirmwareFromLocal();
                if(objectInfo instanceof FragmentManager) {
                    FragmentManager fm0 = (FragmentManager)objectInfo;
                    PackageManager.instance().upgradeFirmware(fm0, fwPath, useBuiltinFW);
                }
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });

        dialog.show(fm, "Upgrade.Dialog");
    }

    private void checkFirmware() {
        this.dlg_message.setText(R.string.contacting_upgrade_server);

        // Runs on the thread pool rather than the default serial executor.
        new CheckFirmwareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each progress update is an (Integer, String) pair. The Boolean result is true only when a
     * newer verified firmware is ready to install.
     */
    private class CheckFirmwareTask extends AsyncTask<Void, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Read and write time out after 5 s; the connect timeout is left at the client
                // default.
                OkHttpClient client = new OkHttpClient.Builder()
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .writeTimeout(5000, TimeUnit.MILLISECONDS)
                        .build();

                Request request = new Request.Builder()
                        .get()
                        .url("https://www.device-vendor.example/download/fw/firmware.ver")
                        .build();

                String [] infos;

                try {
                    Response response = client.newCall(request).execute();
                    String ver = response.body().string();
                    // The pipe is escaped because split takes a regular expression.
                    infos = ver.split("\\|");
                }
                catch(Exception e) {
                    // Server unreachable: fall back to the newest verified local firmware
                    String ver_file = getFirmwareFromLocal();
                    // Offline, with no verified local file and upgrades not allowed, the task
                    // reports the failure and stops.
                    if(ver_file == null && false == allowUpgrade) {
                        publishProgress(0, UiUtils.getString(R.string.could_not_connect_to_the_upgrade_server));
                        return false;
                    }

                    String fwVer0;
                    if(!TextUtils.isEmpty(ver_file)) {
                        Pattern p = Pattern.compile("^aurga-c1-v([\\d\\.]+?)\\.bin_([a-fA-F0-9]+)$");
                        Matcher m = p.matcher(ver_file);

                        // The result of find is not checked, because ver_file comes from
                        // getFirmwareFromLocal, which only returns names matching this same
                        // pattern.
                        m.find();

                        fwVer0 = m.group(1);
                    }
                    else {
                        fwVer0 = null;
                    }

                    Version ver0 = Version.version(fwVer0);
                    Version ver1 = Version.version("4.4.14.10100");
                    // A local version at or below 4.4.14.10100 is replaced by the built-in
                    // firmware at that version; for example, a local 4.4.14.9000 switches to the
                    // built-in one.
                    if(0 >= ver0.compare(ver1)) {
                        fwVer0 = "4.4.14.10100";
                        useBuiltinFW = true;
                        ver0 = Version.version("4.4.14.10100");
                    }

                    Version kernelVer = Setting.instance().currentDevice.kernelVersion;
                    // The firmware is offered only if the device reports a kernel version, the
                    // candidate is strictly newer and upgrades are allowed; the bar is then shown
                    // full.
                    if(kernelVer != null && !kernelVer.isEmpty() && 0 < ver0.compare(kernelVer) && allowUpgrade) {
                        fwVersion = fwVer0;
                        publishProgress(10000, String.format(UiUtils.getString(R.string.firmware_is_ready_for_upgrade), fwVer0));
                        return true;
                    }

                    if(allowUpgrade) {
                        publishProgress(0, UiUtils.getString(R.string.could_not_connect_to_the_upgrade_server_and_get_latest_fw));
                    }
                    else {
                        String str = String.format(UiUtils.getString(R.string.could_not_connect_to_the_upgrade_server_the_local_version_is), fwVer0);

                        publishProgress(0, str);
                    }
                    return false;
                }

                // Expected format: "<version>|<md5>"
                if(infos.length != 2) {
                    publishProgress(0, UiUtils.getString(R.string.could_not_retrieve_upgrade_information));
                    return false;
                }

                publishProgress(0, UiUtils.getString(R.string.downloading_firmware));
                String ver = infos[0].trim();
                String md5 = infos[1].trim();

                // isNewer becomes the task result on both the cached path and the download path.
                boolean needDownload = true;
                boolean isNewer = true;

                Version ver1 = Version.version(ver);
                Version curKernelVer = Setting.instance().kernelVersion;
                // With no known kernel version, the server firmware is always fetched and treated
                // as newer.
                if(curKernelVer == null || curKernelVer.isEmpty()) {
                    needDownload = true;
                }
                else {
                    // A server version that isn't newer than the current kernel needs no download,
                    // and the task will return false.
                    if(0 >= ver1.compare(curKernelVer)) {
                        needDownload = false;
                        isNewer = false;
                    }

                    Version ver0 = Version.version("4.4.14.10100");
                    // At or below the fixed version, the built-in firmware is used and nothing is
                    // downloaded; isNewer keeps the value from the check above.
                    if(0 >= ver1.compare(ver0)) {
                        useBuiltinFW = true;
                        needDownload = false;
                    }
                }

                String fname = "aurga-c1-v" + ver + ".bin";
                // The local name carries the md5, for example "aurga-c1-v5.0.1.bin_ab12", which is
                // the form getFirmwareFromLocal matches.
                String fname1 = fname + "_" + md5;

                File file;
                String dataDir = Setting.getDataDir() + "/fw";
                file = new File(dataDir);
                if(!file.exists())
                    file.mkdir();
                String absPath = dataDir + "/" + fname1;
                file = new File(absPath);
                // A cached copy is checked again. A mismatch deletes it and forces a download,
                // even if the checks above had cleared needDownload.
                if(file.exists()) {
                    String md5_1 = Utils.md5File(file);
                    if(TextUtils.equals(md5_1, md5)) {
                        needDownload = false;
                    }
                    else {
                        file.delete();
                        needDownload = true;
                    }
                }

                // No download is needed: the task reports a full bar and returns isNewer.
                if(false == needDownload) {
                    fwVersion = ver.trim();
                    publishProgress(10000, UiUtils.getString(R.string.firmware_has_been_downloaded));
                    return isNewer;
                }

                // The server name has no md5 suffix; only the local copy carries it.
                request = new Request.Builder()
                        .get()
                        .url("https://www.device-vendor.example/download/fw/" + fname)
                        .build();

                Response response = client.newCall(request).execute();
                if(!response.isSuccessful()) {
                    // The body is closed before returning so the connection is released.
                    response.body().close();
                    publishProgress(0, UiUtils.getString(R.string.failed_to_download_firmware));
                    return false;
                }

                InputStream inputStream = response.body().byteStream();
                byte [] buffer = new byte [1024 * 64];
                int readBytes = -1;
                int len = 0;
                int total = 0;
                int current = 0;

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);

                    // OkHttp reports -1 when the length is unknown; the loop then reads until end
                    // of stream.
                    total = (int)response.body().contentLength();
                    current = 0;
                    while(total < 0 || current < total) {
                        // Each read is capped at the bytes still expected, and never more than the
                        // 64 KiB buffer.
                        len = total - current;

                        if(total < 0 || len > buffer.length)
                            len = buffer.length;

                        readBytes = inputStream.read(buffer, 0, len);

                        if(readBytes < 0)
                            break;

                        fos.write(buffer, 0, readBytes);

                        current += readBytes;
                        // Progress is scaled to 10000; for example, 3 MB of 6 MB gives 5000, a
                        // half bar.
                        publishProgress((int)((float)current / total * 10000.0f), UiUtils.getString(R.string.downloading_firmware));
                    }
                }
                finally {
                    // Both streams are closed even if a read or write throws.
                    inputStream.close();
                    if(fos != null)
                        fos.close();
                }

                // A short download or an md5 mismatch deletes the file, so no unverified file
                // stays under a name that claims that md5.
                if((total >= 0 && total != current) || !TextUtils.equals(Utils.md5File(file), md5)) {
                    file.delete();
                    publishProgress((int)((float)current / total * 10000.0f), UiUtils.getString(R.string.failed_to_download_firmware));
                    return false;
                }

                fwVersion = ver.trim();
                publishProgress(10000, UiUtils.getString(R.string.firmware_is_downloaded));
                return isNewer;
            }
            catch(Exception e) {
                // Any other failure, such as a network error during download, reports failure; the
                // method then returns false.
                publishProgress(0, UiUtils.getString(R.string.failed_to_download_firmware));
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The cancel button is re-enabled whatever the result, so the dialog can always be
            // closed once the task ends.
            dlg_cancel.setEnabled(true);
            if(result)
                upgradable = true;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Updates that aren't (progress, message) pairs are ignored.
            if(values.length != 2) {
                return;
            }
            Integer progress = (Integer)values[0];
            String message = (String)values[1];

            dlg_progress.setProgress(progress);
            dlg_message.setText(message);

            // At full scale the single button is relabelled OK.
            if(progress == 10000) {
                dlg_cancel.setText(R.string.ok);
            }
        }
    }
}
