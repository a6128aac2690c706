/*
 * Lists the storages the user can browse or pick from and opens the chosen one. load runs LoadTask
 * on a thread pool; it lists the server's storages over HTTP and caches them in storage slot 0,
 * then computeStorages rebuilds the visible list from Setting.instance().storages and the adapter
 * redraws. Camera storages arrive through onCameraInfoChanged, whose queued command fills slot 1
 * through loadStorageInfo and recomputes the list. The fragment is registered for DSLR events only
 * between onResume and onPause. Opening the local (offline) storage first needs the storage
 * permission, and a denial is reported through PermissionCheckTask.
 */
package com.mellaro.shared.explorer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.KActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.device.CameraAlbumFragment;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLREventHandler;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.StorageIcon;

import java.util.ArrayList;
import java.util.List;

public class StorageFragment extends BaseFragment implements DSLREventHandler {

    /**
     * None means browse mode. Any other value turns the fragment into a picker, which hides the
     * menu, narrows the list in computeStorages and sets the explorer's view state. It must be set
     * before onCreateView for the menu to be hidden.
     */
    public StoragePickerType pickerType = StoragePickerType.None;
    /**
     * Set in load and cleared in LoadTask.onPostExecute, so at most one LoadTask runs at a time.
     */
    private boolean loading = false;
    /**
     * Filtered list that the adapter and onItemSelected index by position; computeStorages is the
     * only code that rebuilds it.
     */
    private List<StorageInfo> storages = new ArrayList<>(); //存放可用的存储信息
    private StorageAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipe_refresh_layout;

    /**
     * Receives the camera storage command queued in onCameraInfoChanged. Each StorageInfo is
     * wrapped in a FileItem because the cache takes FileItems, and the result goes to slot 1, the
     * same slot that onCameraInfoChanged clears with null.
     */
    private OnCommandExecutedListener loadStorageInfo = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem cmd) {
            // Unchecked cast: the command's result must be a List<StorageInfo>.
            List<StorageInfo> infos = (List<StorageInfo>)cmd.result;
            List<FileItem> cache_items = new ArrayList<>();
            for (StorageInfo info : infos) {
                FileItem item = new FileItem();
                item.info = info;
                cache_items.add(item);
            }
            Setting.cacheStorageInfo(cache_items, 1);
            computeStorages();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onEntered(){ load(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {  //权限获取
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One dialog is shown for the first denied permission in the result, and none if all are
        // granted or the array is empty. The request code doubles as the PermissionCheckTask type,
        // so requests must use one of its constants.
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                new PermissionCheckTask(getFragmentManager()).execute(requestCode);
                break;
            }
        }
    }

    @Override
    public void hashTag() { super.hashTag("StorageFragment"); }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and returned on later calls, so the listeners and adapter below
        // are set up only the first time.
        if (fragmentView != null) return fragmentView;
        title = getResources().getString(R.string.storages);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.view_storage, null);
        //下拉刷新布局控件
        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        //Back
        BarButton back = (BarButton) view.findViewById(R.id.nav_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { goback(); }
        });
        back.setText(getPreviousFragmentTitle());
        //Menu
        BarButton menu = (BarButton) view.findViewById(R.id.action_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showMenu(); }
        });
        // INVISIBLE rather than GONE keeps the button's space in the bar.
        if (pickerType != StoragePickerType.None)
            menu.setVisibility(View.INVISIBLE);

        listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new StorageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  //配置界面按钮点击事件
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onItemSelected(i);
            }
        });
        //下拉刷新
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { load(); }
        });

        fragmentView = view;
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the removal in onPause, so camera info changes refresh the list only while
        // the fragment is resumed.
        DSLRClient.instance().addEventHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DSLRClient.instance().removeEventHandler(this);
    }

    @Override
    public void load() {  //可用的各存储器加载，Server与本地
        // A load requested while another is running is dropped rather than queued, and the spinner
        // stays on until the running one finishes.
        if (loading)
            return;
        loading = true;
        // The swipe gesture has already turned the spinner on when a refresh starts this way;
        // calls from onEntered need it turned on here.
        if (!swipe_refresh_layout.isRefreshing())
            swipe_refresh_layout.setRefreshing(true);
        // Runs on the platform AsyncTask thread-pool executor.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTask extends com.mellaro.shared.image.util.AsyncTask<Void, Void, List<StorageInfo>> {
        @Override
        protected List<StorageInfo> doInBackground(Void... params) {
            List<FileItem> items = new ArrayList<>();
            //Server
            Uri server_url = Setting.instance().getDeviceUri();
            //Test USB
            try {
                UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                int device_count = usbManager.getDeviceList().size();
                for (int i = 0; i < device_count; ++i) {
                    UsbDevice device = usbManager.getDeviceList().get(0);
                    for (int n = 0; n < device.getInterfaceCount(); ++n) {
                        UsbInterface iface = device.getInterface(n);
                        if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                            break;
                        }
                    }
                }
            } catch (Exception e) { }
            HttpFs fs = new HttpFs();
            fs.listFiles(server_url, items);  //Http连接Server
            // Server storages go to slot 0; camera storages use slot 1 elsewhere.
            Setting.cacheStorageInfo(items, 0);
            List<StorageInfo> result = new ArrayList<>();
            for (StorageInfo info : Setting.instance().storages) {
                if (info.available)
                    result.add(info);
            }
            return result;
        }
        @Override
        protected void onPostExecute(List<StorageInfo> storageInfos) {
            super.onPostExecute(storageInfos);
            loading = false;
            swipe_refresh_layout.setRefreshing(false);
            // The list is rebuilt from the cache so the pickerType and task filters apply.
            computeStorages();
            adapter.notifyDataSetChanged();  //不更新不刷新出来

            // With no handler or listener attached, nothing comes back to this code from this
            // command directly.
            CommandItem stateInfo = new CommandItem((byte) 1, null, null);  //Load stateInfo
            DSLRClient.instance().addCommand(stateInfo);
        }
    }

    private void computeStorages() {
        // Rebuilds are serialised on the fragment's monitor because both the load task and the
        // camera command listener call this.
        synchronized (this) {
            storages.clear();
            for (StorageInfo si : Setting.instance().storages) { //拷贝已选存储
                if (!si.available)  //对不可用的进行过滤
                    continue;
                //Filter offline storage for the last picker types
                if (pickerType.ordinal() >= StoragePickerType.BackupCamera.ordinal() &&
                        pickerType.ordinal() <= StoragePickerType.RestoreCalendar.ordinal()) {
                    if (si.type == StorageInfo.StorageType.StorageOffline)
                        continue;
                }
                //Save To Local
                if (pickerType == StoragePickerType.SaveToLocal &&
                        si.type != StorageInfo.StorageType.StorageOffline) {
                    continue;
                }

                // While a file task is pending, camera (PTP) storages are hidden unless the task's
                // first item has the "ptp" scheme. For example, a first item with the http scheme,
                // or an empty item list, hides them.
                if (FileHandle.sharedInstance().currentTask != null) {
                    Uri target = null;
                    if (FileHandle.sharedInstance().currentTask.items.size() > 0)
                        target = FileHandle.sharedInstance().currentTask.items.get(0);
                    if (target == null || !TextUtils.equals("ptp", target.getScheme())) {  //Not a PTP file
                        //Filter PTP
                        if (si.type.ordinal() >= StorageInfo.StorageType.StoragePTP.ordinal() &&
                                si.type.ordinal() <= StorageInfo.StorageType.StoragePTP_MAX.ordinal()) {
                            continue;
                        }
                    }
                }

                // Any picker mode hides camera storages as well. This range includes
                // StoragePTP_MAX itself.
                if (pickerType != StoragePickerType.None &&
                        si.type.ordinal() >= StorageInfo.StorageType.StoragePTP.ordinal() &&
                        si.type.ordinal() <= StorageInfo.StorageType.StoragePTP_MAX.ordinal()) {
                    continue;
                }

                storages.add(si);
            }
        }
    }

    /**
     * Order matters: computeStorages compares ordinals to group the backup and restore types.
     */
    public enum StoragePickerType {
        None,
        WiFiBackup,
        WiFiRestore,
        USBBackup,
        USBRestore,
        USBClone,
        Save,
        SaveToLocal,
        BackupCamera,
        BackupContact,
        BackupCalendar,
        RestoreCamera,
        RestoreContact,
        RestoreCalendar
    }

    private void onItemSelected(int pos) {  //打开所选存储器
        // pos indexes the filtered list, not Setting.instance().storages.
        StorageInfo si = storages.get(pos);
        // If the read permission is missing, read and write are requested and the tap is dropped.
        // The user must tap again after granting, since onRequestPermissionsResult only reacts to
        // denials.
        if (si.type == StorageInfo.StorageType.StorageOffline) {
            if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {  //Request Internal Storage Permission
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionCheckTask.PERMISSON_TYPE_STORAGE);
                return;
            }
        }
        // Camera storages open an album only in browse mode; in picker mode a tap on one does
        // nothing.
        if (si.type.ordinal() >= StorageInfo.StorageType.StoragePTP.ordinal() &&
                si.type.ordinal() < StorageInfo.StorageType.StoragePTP_MAX.ordinal()) {
            if (pickerType == StoragePickerType.None) {
                CameraAlbumFragment fragment = new CameraAlbumFragment();
                fragment.title = si.title;
                fragment.setUri(si.url);
                showNextFragment(fragment);
            }
        } else {
            FileExplorerFragment explorer = new FileExplorerFragment();
            explorer.title = si.title;

            // Browse mode opens a plain explorer. Every picker type starts from
            // VIEW_STATE_FILE_PICKER.
            if (pickerType == StoragePickerType.None) {  //Explorer mode
                explorer.viewState = FileExplorerFragment.VIEW_STATE_FILE;
            } else {  //Select mode
                explorer.viewState = FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            }
            // The backup and restore types replace that state with their own flag OR-ed with
            // VIEW_STATE_FILE_PICKER, so the explorer sees both. WiFi, USB and Save types keep the
            // plain picker state.
            if (pickerType == StoragePickerType.BackupCamera)
                explorer.viewState = FileExplorerFragment.VIEW_STATE_BackupCamera | FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            if (pickerType == StoragePickerType.BackupContact)
                explorer.viewState = FileExplorerFragment.VIEW_STATE_BackupContact | FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            if (pickerType == StoragePickerType.BackupCalendar)
                explorer.viewState = FileExplorerFragment.VIEW_STATE_BackupCalendar | FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            if (pickerType == StoragePickerType.RestoreCamera)
                explorer.viewState = FileExplorerFragment.VIEW_STATE_RestoreCamera | FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            if (pickerType == StoragePickerType.RestoreContact)
                explorer.viewState = FileExplorerFragment.VIEW_STATE_RestoreContact | FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            if (pickerType == StoragePickerType.RestoreCalendar)
                explorer.viewState = FileExplorerFragment.VIEW_STATE_RestoreCalendar | FileExplorerFragment.VIEW_STATE_FILE_PICKER;
            // setUri calls hashTag, which reads viewState, so it runs after viewState is set.
            explorer.setUri(si.url);
            showNextFragment(explorer);

        }
    }

    /**
     * Assumes the hosting activity is a KActivity; any other activity makes this cast throw.
     */
    private void showMenu() { ((KActivity)getActivity()).getSlidingMenu().showMenu(true); }

    //Storage Item Adapter，根据当前可用的存储器个数更新UI
    private final class StorageAdapter extends BaseAdapter {
        /**
         * Row count follows the filtered list, so notifyDataSetChanged must follow every
         * computeStorages call.
         */
        @Override
        public int getCount() { return storages.size(); }
        /**
         * Items are never looked up through the adapter; clicks are resolved by position in
         * onItemSelected.
         */
        @Override
        public Object getItem(int position) { return null; }
        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every field below is set again for the new
            // position.
            if (convertView == null)
                convertView = View.inflate(getContext(), R.layout.list_item_storage, null);
            // 158 scaled pixels: with a scaledDensity of 2.0 the row is at least 316 pixels tall,
            // and it grows with the user's font scale.
            convertView.setMinimumHeight((int)(getResources().getDisplayMetrics().scaledDensity*158));

            StorageIcon icon = (StorageIcon)convertView.findViewById(R.id.list_item_icon);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.list_item_title);
            TextView txtText = (TextView)convertView.findViewById(R.id.list_item_subtitle);
            TextView txtText2 = (TextView) convertView.findViewById(R.id.list_item_subtitle2);

            StorageInfo si = storages.get(position);
            int t = si.type.ordinal();
            // The icon is chosen by ordinal range, with the upper bounds exclusive. A type outside
            // every range leaves the recycled row's previous icon.
            if (t >= StorageInfo.StorageType.StorageUSB.ordinal() &&
                    t < StorageInfo.StorageType.StorageUSB_MAX.ordinal())
                icon.setImage(R.drawable.storage_usb);
            if (t >= StorageInfo.StorageType.StorageSD.ordinal() &&
                    t < StorageInfo.StorageType.StorageSD_MAX.ordinal())
                icon.setImage(R.drawable.storage_sd);
            if (t >= StorageInfo.StorageType.StoragePTP.ordinal() &&
                    t < StorageInfo.StorageType.StoragePTP_MAX.ordinal())
                icon.setImage(R.drawable.storage_camera);
            if (t == StorageInfo.StorageType.StorageOffline.ordinal())
                icon.setImage(R.drawable.storage_app);
            double progress = 0;
            // Progress is the used fraction. For example, a capacity of 100 with 25 free gives
            // 0.75. A capacity of zero or less keeps it at 0 and avoids dividing by zero.
            if (si.capacity > 0) {
                progress = (double)(si.capacity-si.freeSpace)/si.capacity;
            }
            icon.setProgress(progress);
            txtTitle.setText(si.title);
            txtText.setText(String.format(getResources().getString(R.string.freespace_n),
                    Utils.getFileSizeText(si.freeSpace)));
            txtText2.setText(String.format(getResources().getString(R.string.capacity_n),
                    Utils.getFileSizeText(si.capacity)));

            return convertView;
        }
    }

    /**
     * Only camera info changes affect the storage list; the other event callbacks are left empty.
     */
    @Override
    public void onCameraModeChanged(PropertyInfo pi) {}
    @Override
    public void onCameraDevicePropertyChanged(PropertyInfo pi) {}
    @Override
    public void onCameraInfoChanged() {  //check new camera device connect and disconnect
        // No camera info means there is nothing to check yet, and the list is left as it is.
        DSLRClient device = DSLRClient.instance();
        if (device.cameraInfo == null)
            return;
        // A camera lacking either operation code has its slot 1 storages cleared with null and the
        // list redrawn at once, with no command queued.
        if (!device.cameraInfo.supportOperation((short)0x1004) ||
                !device.cameraInfo.supportOperation((short)0x1005)) {
            Setting.cacheStorageInfo(null, 1);
            computeStorages();
            adapter.notifyDataSetChanged();
            return;
        }
        // The reply goes to loadStorageInfo, which caches it and redraws the list. requiredState
        // is passed to DSLRClient along with the command.
        CommandItem cmd = new CommandItem((byte) 0x70, this, loadStorageInfo);
        cmd.requiredState = 1;
        device.addCommand(cmd);
    }
    @Override
    public void onCameraLiveViewStatusChanged() {}
    @Override
    public void onCameraCaptureDone(List<Uri> uris, int errorCode) {}
    @Override
    public void onCameraCapturing(int remain_pictures) {}
    @Override
    public void onCameraCaptureError(int error) {}
}
