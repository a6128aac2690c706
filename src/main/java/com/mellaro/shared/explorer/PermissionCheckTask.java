/*
 * Shows an error dialog saying the app lacks a given permission. The permission code passed to
 * execute goes through doInBackground unchanged and reaches onPostExecute, where it picks the
 * string resource naming the permission and formats it into the shared message with the app name.
 * If the fragment manager is null, nothing is shown.
 */
package com.mellaro.shared.explorer;

import android.support.v4.app.FragmentManager;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.settings.Setting;

public class PermissionCheckTask extends AsyncTask<Integer, Void, Integer> {

    /**
     * These codes are also used as permission request codes, so a request code reported back to a
     * fragment can be passed straight to execute.
     */
    public static final int PERMISSON_TYPE_STORAGE = 100;
    public static final int PERMISSON_TYPE_CONTACTS = 101;
    public static final int PERMISSON_TYPE_CALENDAR = 102;
    public static final int PERMISSON_TYPE_WIFI = 103;
    public static final int PERMISSON_TYPE_LOCATION = 104;

    public FragmentManager fragmentManager;

    public PermissionCheckTask(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Only the first argument is used, so execute must be given at least one code.
        return params[0];
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (fragmentManager != null) {
            String message = null;
            // The boxed result is unboxed for each comparison. A code matching none of the
            // constants leaves message null, and that null is still passed to the dialog.
            if (result == PERMISSON_TYPE_STORAGE) {
                message = String.format(UiUtils.getString(R.string.the_app_has_no_permission),
                        UiUtils.getString(R.string.storage), Setting.appName());
            }
            if (result == PERMISSON_TYPE_CONTACTS) {
                message = String.format(UiUtils.getString(R.string.the_app_has_no_permission),
                        UiUtils.getString(R.string.contacts), Setting.appName());
            }
            if (result == PERMISSON_TYPE_CALENDAR) {
                message = String.format(UiUtils.getString(R.string.the_app_has_no_permission),
                        UiUtils.getString(R.string.calendar), Setting.appName());
            }
            if (result == PERMISSON_TYPE_WIFI) {
                message = String.format(UiUtils.getString(R.string.the_app_has_no_permission),
                        UiUtils.getString(R.string.wifi), Setting.appName());
            }
            if (result == PERMISSON_TYPE_LOCATION) {
                message = String.format(UiUtils.getString(R.string.the_app_has_no_permission),
                        UiUtils.getString(R.string.location), Setting.appName());
            }
            MessageDialog.dialogErrorMessage(message, UiUtils.getString(R.string.error))
                    .show(fragmentManager, "MessageDialog");
        }
    }
}
