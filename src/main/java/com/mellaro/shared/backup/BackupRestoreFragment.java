/*
 * Fragment for one media type that, after a background check, asks BackupCenter to prepare either
 * a backup or a restore. setType stores the type and rebuilds the tag. CheckStorageTask reads the
 * direction from its first parameter. On the main thread it then clears the inherited loading flag
 * and calls the prepare method that matches both the type and the direction.
 */
package com.mellaro.shared.backup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.home.BaseFragment;

public class BackupRestoreFragment extends BaseFragment {
    /**
     * Selects which BackupCenter prepare method runs; any value other than 1, 2 or 3 prepares
     * nothing.
     */
    private int mType;

    public BackupRestoreFragment() {
    }

    @Override
    public void hashTag() {
        hashTag("BackupRestoreFragment" + mType);
    }

    public void setType(int type) {
        // The tag includes the type, so it is rebuilt whenever the type changes.
        mType = type;
        hashTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (fragmentView != null)
            return fragmentView;

        return fragmentView;
    }

    private class CheckStorageTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Set from params[0] in doInBackground and read later in onPostExecute on the main thread.
         */
        boolean isRestoring = false;
        public CheckStorageTask() {
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean success = false;
            // Calling execute with no parameter throws on params[0]; the catch turns that into a
            // false result, so nothing is prepared.
            try {
                isRestoring = params[0];
                success = true;
            } catch (Exception e) {
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // loading is cleared whether or not the check succeeded, before the result is
            // examined.
            loading = false;
            if (result) {
                // 1: camera, 2: contacts, 3: calendar
                if (isRestoring) {
                    if (mType == 1) {
                        BackupCenter.instance().prepareRestoringCamera(BackupRestoreFragment.this, false);
                    }
                    if (mType == 2) {
                        BackupCenter.instance().prepareRestoringContact(BackupRestoreFragment.this, false);
                    }
                    if (mType == 3) {
                        BackupCenter.instance().prepareRestoringCalendar(BackupRestoreFragment.this, false);
                    }
                } else {

                    if (mType == 1) {
                        BackupCenter.instance().prepareBackingupCamera(BackupRestoreFragment.this, false);
                    }
                    if (mType == 2) {
                        BackupCenter.instance().prepareBackingupContact(BackupRestoreFragment.this, false);
                    }
                    if (mType == 3) {
                        BackupCenter.instance().prepareBackingupCalendar(BackupRestoreFragment.this, false);
                    }
                }
            }
        }
    }

    @Override
    protected void onEntered() {
    }

    @Override
    public void load() {
    }
}
