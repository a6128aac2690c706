/*
 * Shows the storage used by the app's caches against the free disk space, and offers toggles and a
 * clear-cache action. The sizes are computed on a background task started by load, which runs on
 * entering the screen and after a confirmed cache clear. The loading flag is set in load and
 * cleared in onPostExecute, so only one calculation runs at a time. The two toggles flip a Setting
 * flag and save it at once.
 */
package com.mellaro.shared.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.image.util.AsyncTask;

import java.io.File;

public class FileSettingsFragment extends BaseFragment {
    @Override
    public void load() {
        // A load requested while a calculation is running is dropped, including the reload after
        // clearing the cache.
        if(loading)
            return;

        loading = true;

        // Uses the AsyncTask class from the image.util package on its thread pool.
        new CalculateCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void hashTag() {
        hashTag("FileSettingsFragment");
    }

    @Override
    protected void onEntered() {
        load();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused, so the listeners are bound only once.
        if(fragmentView != null)
            return  fragmentView;

        fragmentView = inflater.inflate(R.layout.view_file_settings, null);

        initTitle(UiUtils.getString(R.string.file_settings));

        fragmentView.findViewById(R.id.sec_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearCache();
            }
        });

        fragmentView.findViewById(R.id.sec_show_hidden_files).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowHiddenFiles();
            }
        });

        fragmentView.findViewById(R.id.sec_rename_ext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRenamePathExtension();
            }
        });

        fragmentView.findViewById(R.id.sec_format).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFormat();
            }
        });

        return fragmentView;
    }

    private void onRenamePathExtension() {
        Setting.instance().renameFileExtension = !Setting.instance().renameFileExtension;

        Setting.save();
    }

    private void onShowHiddenFiles() {
        Setting.instance().showHiddenFiles = !Setting.instance().showHiddenFiles;

        Setting.save();
    }

    private void onClearCache() {
        MessageDialog dialog = MessageDialog.dialogWarnMessage(R.string.are_you_want_to_clear_cache, R.string.clear_cache);
        dialog.cancelButtonHidden = false;
        dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
            @Override
            public void onConfirm(MessageDialog dialog, Object objectInfo) {
                // Clearing is followed by load so the displayed sizes are recalculated.
                Setting.instance().clearCache();
                load();
            }

            @Override
            public void onCancel(MessageDialog dialog) {

            }
        });
        dialog.show(getFragmentManager(), "clear.cache");
    }

    private void onFormat() {

    }

    private class CalculateCacheTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the background thread and read in onPostExecute once the task finishes.
         */
        private long usedSpace = 0;
        private long freeSpace = 0;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The used size is the sum of four cache folders under the data directory.
                usedSpace = Utils.getDirectorySize(new File(Setting.getDataDir() + "/ImageCaches/"));
                usedSpace += Utils.getDirectorySize(new File(Setting.getDataDir() + "/AppCache/"));
                usedSpace += Utils.getDirectorySize(new File(Setting.getDataDir() + "/Tmp/"));
                usedSpace += Utils.getDirectorySize(new File(Setting.getDataDir() + "/MediaMetaData/"));

                freeSpace = Utils.getAvailableSpaceOfDisk(Setting.getDataDir());
            }
            catch(Exception e) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared before the UI update so the next load can run.
            loading = false;

            TextView textDiskInfo = (TextView)fragmentView.findViewById(R.id.text_disk_info);
            if(null != textDiskInfo) {
                // Shown as "used/free", each formatted by getFileSizeText.
                textDiskInfo.setText(Utils.getFileSizeText(usedSpace) + "/" + Utils.getFileSizeText(freeSpace));
            }
        }
    }
}
