/*
 * Device settings screen whose four rows lead to wireless setup, firmware upgrade, factory reset
 * and reboot. Reset and reboot each ask for confirmation, send the command through QSCtl on a
 * pooled background thread, and then show a countdown dialog while the device restarts.
 * CheckFirmwareTask compares a remote or locally saved firmware version with the device's kernel
 * version, downloads into the fw folder under the data directory, and checks the file by MD5. Its
 * background thread waits on the _sem semaphore while a dialog posted to the UI thread asks the
 * user, and needDownload carries the answer back.
 */
package com.mellaro.shared.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.configuration.PackageManager;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.TimeoutDialog;
import com.mellaro.shared.home.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceSettingsFragment extends BaseFragment {
    @Override
    public void hashTag() {
        hashTag("DeviceSettingsFragment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(null != fragmentView){
            return fragmentView;
        }

        fragmentView = inflater.inflate(R.layout.view_device_settings, null);

        initTitle(UiUtils.getString(R.string.device_settings));

        fragmentView.findViewById(R.id.sec_wireless).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWirelessSetup();
            }
        });

        fragmentView.findViewById(R.id.sec_firmware_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeFirmware();
            }
        });

        fragmentView.findViewById(R.id.sec_factory_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFactorySettings();
            }
        });

        fragmentView.findViewById(R.id.sec_reboot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reboot();
            }
        });

        return fragmentView;
    }

    @Override
    protected void onEntered() {

    }

    /**
     * Sends the reboot command in doInBackground, off the main thread. onPostExecute then runs on
     * the main thread and opens a 30-second countdown dialog.
     */
    private class RebootTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            QSCtl.instance().rebootDevice();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            showRebootTimeout(30);
        }
    }

    /**
     * Same flow as RebootTask, but for a factory reset. The countdown is 70 seconds instead of the
     * 30 used for a plain reboot.
     */
    private class ResetTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            QSCtl.instance().factoryReset();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            showRebootTimeout(70);
        }
    }

    /**
     * Both dialog buttons are no-ops, so the dialog is informational only. The app name fills two
     * placeholders in the message format. Nothing is shown when getFragmentManager returns null,
     * for example once the fragment is detached.
     */
    private void showRebootTimeout(int timeout){
        TimeoutDialog dlg = new TimeoutDialog();
        dlg.timeout = timeout;
        dlg.title = UiUtils.getString(R.string.reboot);
        dlg.message = String.format(UiUtils.getString(R.string.aurga_will_restart_now_please_reconnect_android_device_to_aurga), Setting.appName(), Setting.appName());
        dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object data) {
            }
            @Override
            public void onCancel(MessageDialog dialog) {
            }
        });
        FragmentManager fm = getFragmentManager();
        if(null != fm){
            dlg.show(fm, "TimeoutDialog");
        }
    }

    private void reboot(){
        // The reboot runs only from the confirm callback. Cancelling just closes the dialog.
        final MessageDialog dlg = MessageDialog.dialogInfoMessage(String.format(UiUtils.getString(R.string.do_you_want_to_reboot), Setting.appName()), UiUtils.getString(R.string.reboot));
        dlg.cancelButtonHidden = false;
        dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object data) {
                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing
                // it behind them on the default serial executor.
                new RebootTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            @Override
            public void onCancel(MessageDialog dialog) {
            }
        });
        FragmentManager fm = getFragmentManager();
        dlg.show(fm, "reboot.dialog");
    }

    private void resetFactorySettings(){
        final MessageDialog dlg = MessageDialog.dialogInfoMessage(String.format(UiUtils.getString(R.string.caution_this_operation_will_erase_all_settings_on_aurga), Setting.appName()), UiUtils.getString(R.string.reset_to_factory_settings));
        dlg.cancelButtonHidden = false;
        // The confirm button is relabeled so the destructive action is named on the button itself.
        dlg.confirmButtonText = UiUtils.getString(R.string.reset);
        dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object data) {
                new ResetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            @Override
            public void onCancel(MessageDialog dialog) {
            }
        });
        FragmentManager fm = getFragmentManager();
        dlg.show(fm, "reset.dialog");
    }

    private void showWirelessSetup(){
        showNextFragment(new RouterSetupFragment());
    }

    /**
     * Posted to the UI thread by CheckFirmwareTask while its background thread is blocked on _sem.
     * Each button releases the semaphore exactly once. Cancel clears needDownload before the
     * release, so the woken thread sees the refusal.
     */
    private Runnable showDownloadDialog = new Runnable() {
        @Override
        public void run() {
            MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.new_firmware_is_available_for_upgrade, R.string.information);
            dialog.cancelButtonHidden = false;
            dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onCancel(MessageDialog dialog) {
                    needDownload = false;
                    _sem.release();
                }

                @Override
                public void onConfirm(MessageDialog dialog, Object data) {
                    _sem.release();
                }
            });
            dialog.show(getFragmentManager(), "Download.Dialog");
        }
    };

    /**
     * Shared between the background task and the dialog callbacks. It is true while a download is
     * still wanted.
     */
    boolean needDownload = false;
    /**
     * Returns the path of a firmware file whose MD5 matches the expected hash, or null for
     * anything else: no newer version, the user declining, a download or hash mismatch, or any
     * exception.
     */
    private class CheckFirmwareTask extends AsyncTask<Void, Void, String>{
        @Override
        protected String doInBackground(Void... voids) {
            OkHttpClient client = new OkHttpClient();
            // Paired with setWake(false) in the outer finally, so every exit path resets it,
            // including the early returns.
            Setting.setWake(true);
            try {
                try{
                    String version = "";
                    String md5 = "";
                    try{
                        // The version file is expected to hold "version|md5". For example, "2.0.5
                        // | 9e1f" splits on the literal pipe and trims to version "2.0.5" and md5
                        // "9e1f".
                        Request request = new Request.Builder().get().url("https://www.firmware-host.example/download/fw/aurga.ver").build();
                        Response response = client.newCall(request).execute();
                        String vs = response.body().string();
                        String[] vs_md5 = vs.split("\\|");
                        // A body without exactly one pipe ends the task here. It does not try the
                        // local fallback, because that only runs on an exception.
                        if(vs_md5.length != 2){
                            //如果没有这两个参数, 直接返回
                            return null;
                        }
                        version = vs_md5[0].trim();//版本号
                        md5 = vs_md5[1].trim();//md5
                        needDownload = true;
                    }catch (Exception ex){
                        //备用方案，从保存的文件中获取固件
                        String firmwareFile = getFirmwareFromLocal();
                        // Fallback when the request or read throws: use the newest firmware file
                        // already saved in the fw folder. With no such file there is nothing to
                        // offer.
                        if(null == firmwareFile){
                            return null;
                        }
                        //截取 aurga-c1-v%s.bin_%s
                        Pattern pattern = Pattern.compile("^aurga-c1-v([\\d\\.]+?)\\.bin_([a-fA-F0-9]+)$");
                        Matcher matcher = pattern.matcher(firmwareFile);
                        // getFirmwareFromLocal returns only names that match this same pattern, so
                        // find succeeds here. A name ending in "v1.4.2.bin_ab12cd" yields version
                        // "1.4.2" and md5 "ab12cd".
                        matcher.find();
                        version = matcher.group(1);
                        md5 = matcher.group(2);
                    }

                    Version newVersion = Version.version(version);//获取的版本号
                    Version version1 = Setting.instance().currentDevice.kernelVersion;//当前设备内核版本号
                    // A null or empty current kernel version skips the comparison, so a download
                    // is still considered. A result of zero or less means the fetched version is
                    // not newer; for example, 1.2.0 against 1.2.0 stops here.
                    if(null != version1 && !version1.isEmpty() && newVersion.compare(version1) <= 0){
                        //如果获取到的版本号不高于当前版本, 不需要更新
                        needDownload = false;
                        return null;
                    }

                    //开始下载了
                    String fileName = "aurga-c1-v" + version + ".bin";
                    // The expected hash is appended to the saved name, so the file records its own
                    // hash. The local fallback parses it back out with the pattern above.
                    String saveName = fileName + "_" + md5;
                    String path = Setting.getDataDir() + "/fw/";
                    File fwDir = new File(path);
                    // mkdir creates only the last directory level, so the data directory itself
                    // must already exist.
                    if(!fwDir.exists()){
                        fwDir.mkdir();
                    }
                    path = path + "/" + saveName;
                    File f = new File(path);
                    // A saved file with a matching hash needs no download. A file with a
                    // mismatched hash is deleted and fetched again.
                    if(f.exists()){
                        String _md5 = Utils.md5File(f);
                        if(TextUtils.equals(_md5, md5)){
                            needDownload = false;
                        }else
                        {
                            f.delete();
                            needDownload = true;
                        }
                    }

                    if(needDownload){
                        //显示提示, 等待用户选择
                        _sem = new Semaphore(0);
                        fragmentView.post(showDownloadDialog);
                        _sem.acquire();
                        _sem = null;
                        // The user pressed cancel in the download dialog.
                        if(!needDownload){
                            return null;
                        }
                        Request request = new Request.Builder().get().url("https://www.firmware-host.example/download/fw/" + fileName).build();
                        Response response = client.newCall(request).execute();
                        InputStream stream = response.body().byteStream();
                        byte[] buffer = new byte[65536];
                        int total = 0;
                        // contentLength is -1 when the size is unknown. In that case the loop
                        // reads until end of stream. Otherwise it reads exactly filesize bytes,
                        // with each read capped by what remains. For example, 100000 bytes with a
                        // 65536-byte buffer gives reads of up to 65536 and then up to 34464.
                        int filesize = (int)response.body().contentLength();
                        try{
                            FileOutputStream fos = new FileOutputStream(f);
                            try{
                                while(filesize < 0 || total < filesize){
                                    int size = filesize - total;
                                    size = filesize < 0 || size > buffer.length ? buffer.length: size;
                                    int len = stream.read(buffer, 0, size);
                                    // If the stream ends early, the loop stops, and the size check
                                    // below catches the short file.
                                    if(len < 0){
                                        break;
                                    }
                                    fos.write(buffer, 0, len);
                                    total += len;
                                }
                            }finally{
                                fos.close();
                            }
                        }finally{
                            stream.close();
                        }
                        // When the size is known, a short file is deleted. A file of unknown
                        // length is kept and left to the MD5 check below.
                        if(filesize >= 0 && filesize != total){
                            f.delete();
                        }else{
                            needDownload = false;
                        }
                    }

                    // Final gate for every path: a file skipped as already present, a fresh
                    // download, or a file of unknown length. The path is returned only when the
                    // file's hash equals the expected one. The comparison is case-sensitive, so
                    // the expected hash must use the same case that Utils.md5File returns.
                    if(f.exists()){
                        String _md5 = Utils.md5File(f);
                        if(TextUtils.equals(_md5, md5)){
                            return path;
                        }
                    }
                    return null;
                }catch (Exception e){
                    return null;
                }
            }finally {
                Setting.setWake(false);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            _upgrading = false;
            FragmentManager fm = getFragmentManager();
            try{
                if(null != s){
                    //截取 aurga-c1-v%s.bin_%s
                    Pattern pattern = Pattern.compile("aurga-c1-v([\\d\\.]+?)\\.bin_([a-fA-F0-9]+)$");
                    Matcher matcher = pattern.matcher(s);
                    matcher.find();
                    String version = matcher.group(1);
                    // Confirm passes the verified path to PackageManager.upgradeFirmware. "Not
                    // now" leaves the file in place, so a later check finds it by its hash and
                    // skips the download.
                    MessageDialog dlg = MessageDialog.dialogInfoMessage(String.format(UiUtils.getString(R.string.firmware_is_ready_for_upgrade), version), UiUtils.getString(R.string.firmware_upgrade));
                    dlg.cancelButtonHidden = false;
                    dlg.cancelButtonText = UiUtils.getString(R.string.not_now);
                    dlg.confirmButtonText = UiUtils.getString(R.string.upgrade);
                    dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onConfirm(MessageDialog dialog, Object data) {
                            //调用升级接口
                            PackageManager.instance().upgradeFirmware(getFragmentManager(), s, false);
                        }
                        @Override
                        public void onCancel(MessageDialog dialog) {
                        }
                    });
                    dlg.show(fm, "Upgrade.Dialog");
                }else{
                    // Any null result is shown with this message, together with the device's
                    // current kernel version.
                    MessageDialog dlg = MessageDialog.dialogWarnMessage(String.format(UiUtils.getString(R.string.the_firmware_is_up_to_date), Setting.instance().currentDevice.kernelVersion.toString()), UiUtils.getString(R.string.information));
                    dlg.show(fm, "Upgrade.UpToDate");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the fw folder for names matching the saved-firmware pattern. It starts from a default
     * Version and keeps a file only when its version compares greater than the best so far, so on
     * a tie the first name listed wins. It returns the bare file name, not a path, or null when
     * nothing matches.
     */
    private String getFirmwareFromLocal(){
        String firmwareFile = null;
        String path = Setting.getDataDir() + "/fw";
        File f = new File(path);
        String[] fs = f.list();
        Version latest = new Version();
        Pattern pattern = Pattern.compile("^aurga-c1-v([\\d\\.]+?)\\.bin_([a-fA-F0-9]+)$");
        for(String firmware : fs){
            Matcher matcher = pattern.matcher(firmware);
            if(matcher.find() && matcher.groupCount() == 2){
                String version = matcher.group(1);
                Version v = Version.version(version);
                int r = v.compare(latest);
                if(r > 0){
                    latest = v;
                    firmwareFile = firmware;
                }
            }
        }
        return firmwareFile;
    }

    private boolean _upgrading = false;
    private Semaphore _sem = null;
    /**
     * Opens DownloadFirmwareDialog with allowUpgrade set. That dialog takes over the rest of the
     * firmware flow from this button.
     */
    private void upgradeFirmware(){
        DownloadFirmwareDialog dlg = new DownloadFirmwareDialog();
        dlg.allowUpgrade = true;
        dlg.show(getFragmentManager(), "DownloadFirmwareDialog");
    }

    @Override
    public void load() {
    }
}
