/*
 * Backs up and restores the camera roll, contacts and calendar against a storage location given as
 * a Uri, through one shared instance. The prepare methods rearrange the fragment back stack and
 * then show either a progress screen for a running job or a storage picker. The backup and restore
 * methods mark a job as running, show that screen and start an AsyncTask on the thread pool. Tasks
 * report start, progress and finish through sendMessage, and the handler passes each report to
 * every registered listener. Camera copies are matched by an MD5 fingerprint kept in the names of
 * empty marker files under CameraBackup/db, and camera work can be paused between files.
 */
package com.mellaro.shared.backup;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.IFileStream;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.Setting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance is created lazily by instance(). Its flags, listener list and mFragment are the
 * state that every method and task here shares.
 */
public class BackupCenter {
    /**
     * Created on the first instance() call. The Handler field is built during construction and
     * binds to that thread's Looper, so the first call must come from a thread with a Looper.
     * Listener callbacks then run on that thread.
     */
    private static BackupCenter _instance = null;
    /**
     * Guarded by the instance's monitor. add and remove lock this, and the handler locks
     * _instance, which is the same object.
     */
    private List<OnBackupRestoreListener> mListeners;
    /**
     * Holds the last fragment given to a prepare method. The backup and restore methods read its
     * fragment manager and push screens through it, so a prepare call must have come first.
     */
    private BaseFragment mFragment;
    /**
     * Callbacks arrive on the handler's thread, with type and isRestore decoded from the message's
     * arg1.
     */
    public interface OnBackupRestoreListener {
        void onBackupStarting(int type, boolean isRestore);

        void onBackupFinished(int type, boolean isRestore);

        /**
         * progress is a fraction of the whole job scaled to 0..10000; 3 of 8 contacts gives 3750.
         * strProgress is display text such as "3/8". The calculating phase of the camera tasks
         * sends 0.
         */
        void onBackupProgressChanged(int type, boolean isRestore, String strProgress, int progress);
    }

    /**
     * Message codes built by sendMessage and read only by mHandler.
     */
    private static final int MSG_PROGRESS_CHANGED = 0x100;
    private static final int MSG_FINISHED = 0x101;
    private static final int MSG_START = 0x102;

    private static final String TAG = "BackupCenter";

    /**
     * Each data kind has running and cancel flags. While a backing-up or restoring flag is true,
     * any new job of that kind is refused in either direction, until the task's onPostExecute
     * clears the flag.
     */
    public boolean backingUpContact;
    /**
     * Cancel flags are set to false when a job starts and again when it finishes.
     */
    public boolean cancelBackupContact;

    public boolean restoringContact;
    public boolean cancelRestoreContact;

    public boolean backingUpCalendar;
    public boolean cancelBackupCalendar;
    public boolean restoringCalendar;
    public boolean cancelRestoreCalendar;

    public boolean backingUpCamera;
    /**
     * Set by pauseCameraRoll. It is volatile because the camera tasks poll it from a worker thread
     * before each file.
     */
    public volatile boolean pausingCameraRoll;
    public boolean cancelBackupCamera;

    public boolean restoringCamera;
    public boolean cancelRestoreCamera;

    private Semaphore sem_contact;
    private Semaphore sem_calendar;
    /**
     * A paused camera task waits on this semaphore. It exists only while the worker is at a pause
     * point, and volatile lets pauseCameraRoll, running on another thread, see it.
     */
    private volatile Semaphore sem_camera;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what code are ignored.
            if (msg.what == MSG_FINISHED || msg.what == MSG_PROGRESS_CHANGED || msg.what == MSG_START) {
                // Low nibble holds the type (1 camera, 2 contact, 3 calendar), 0xF0 marks a restore
                int type = msg.arg1&0xF;
                // arg1 241 is 0xF1, which gives type 1 with isRestore true. arg1 2 gives type 2
                // with isRestore false.
                boolean isRestore = ((msg.arg1&0xF0)==0xF0);
                // Uses the same monitor as add/removeOnBackupRestoreListener, so the list cannot
                // change from another thread during the loop.
                synchronized (_instance) {
                    for (OnBackupRestoreListener listener: mListeners) {
                        if (msg.what == MSG_START)
                            listener.onBackupStarting(type, isRestore);
                        if (msg.what == MSG_FINISHED)
                            listener.onBackupFinished(type, isRestore);
                        if (msg.what == MSG_PROGRESS_CHANGED)
                            listener.onBackupProgressChanged(type, isRestore, (String)msg.obj, msg.arg2);
                    }
                }
            }
        }

    };

    /**
     * Private, so instance() is the only way to get an object.
     */
    private BackupCenter() {
        mListeners = new ArrayList<OnBackupRestoreListener>();
    }

    /**
     * Listeners are kept in the order they were added. A listener added twice is called twice, and
     * one remove drops only one of those entries.
     */
    public void addOnBackupRestoreListener(OnBackupRestoreListener listener) {
        synchronized (this) {
            mListeners.add(listener);
        }
    }
    public void removeOnBackupRestoreListener(OnBackupRestoreListener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static BackupCenter instance() {
        if (_instance == null)
            _instance = new BackupCenter();
        return _instance;
    }

    /**
     * Walks the back stack from the bottom, looking up each entry's name as a fragment tag, until
     * it finds a camera detail screen in backup mode. If a camera job of either direction is
     * running, a new detail screen for that job is pushed. Otherwise the picker for a backup
     * location opens, or, with findLast, a CheckFileTask starts instead.
     */
    public void prepareBackingupCamera(BaseFragment fmgmt, boolean findLast) {
        mFragment = fmgmt;

        FragmentManager fm = fmgmt.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 1 &&
                        detail.isBackingUp) {
                    // popBackStack with the tag and flag 0 pops only the entries above the match.
                    // With 4 entries and a match at index 1, two entries are popped; a match at
                    // the top (i = 3) pops nothing.
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    break;
                }
            }
        }

        if (backingUpCamera || restoringCamera) {
            // The running flag chooses the mode. A running restore therefore shows the restore
            // screen even though a backup was asked for.
            BackupDetailFragment fragment = new BackupDetailFragment(1,
                     backingUpCamera);
            fmgmt.showNextFragment(fragment);
        } else {
            if (findLast) {
                CheckFileTask checkFileTask = new CheckFileTask();
                checkFileTask.pickerType = StorageFragment.StoragePickerType.BackupCamera;
                // The task gets a null Uri, for which CheckFileTask returns false without looking
                // at storage.
                checkFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{null});
            } else {
                StorageFragment fragment = new StorageFragment();
                fragment.pickerType = StorageFragment.StoragePickerType.BackupCamera;
                fmgmt.showNextFragment(fragment);
            }

        }
    }

    /**
     * Works like prepareBackingupCamera. It looks for a camera detail screen in restore mode and
     * opens the restore-location picker.
     */
    public void prepareRestoringCamera(BaseFragment fmgmt, boolean findLast) {
        mFragment = fmgmt;

        FragmentManager fm = fmgmt.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 1 &&
                        !detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    break;
                }
            }
        }

        if (backingUpCamera || restoringCamera) {
            BackupDetailFragment fragment = new BackupDetailFragment(1,
                    backingUpCamera);
            fmgmt.showNextFragment(fragment);
        } else {
            if (findLast) {
                CheckFileTask checkFileTask = new CheckFileTask();
                checkFileTask.pickerType = StorageFragment.StoragePickerType.RestoreCamera;
                checkFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{null});
            } else {
                StorageFragment fragment = new StorageFragment();
                fragment.pickerType = StorageFragment.StoragePickerType.RestoreCamera;
                fmgmt.showNextFragment(fragment);
            }
        }
    }

    /**
     * Refuses to start while any camera job runs, in either direction. Otherwise it marks the
     * backup as running, brings an existing camera backup screen to the top or pushes a new one,
     * and starts BackupCameraTask. mFragment must already have been set by a prepare call.
     */
    public void backupCamera(Uri fileUrl) {
        if (restoringCamera || backingUpCamera)
            return;

        // Set here, on the calling thread, before the task starts, so a second call made before
        // the task runs is already refused.
        backingUpCamera = true;
        cancelBackupCamera = false;
        FragmentManager fm = mFragment.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        boolean found = false;
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 1 &&
                            detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            BackupDetailFragment fragment = new BackupDetailFragment(1, true);
            mFragment.showNextFragment(fragment);
        }

        // THREAD_POOL_EXECUTOR is used instead of AsyncTask's default serial executor, so a camera
        // job does not queue behind a contact or calendar job.
        new BackupCameraTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{fileUrl});
    }

    /**
     * Contact counterpart of prepareBackingupCamera, using type 2 with the contact flags and
     * picker.
     */
    public void prepareBackingupContact(BaseFragment fmgmt, boolean findLatest) {
        mFragment = fmgmt;

        FragmentManager fm = fmgmt.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());
            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 2 &&
                        detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    break;
                }
            }
        }

        if (backingUpContact || restoringContact) {
            BackupDetailFragment fragment = new BackupDetailFragment(2,
                    backingUpContact);
            fmgmt.showNextFragment(fragment);
        } else {
            if (findLatest) {
                CheckFileTask checkFileTask = new CheckFileTask();
                checkFileTask.pickerType = StorageFragment.StoragePickerType.BackupContact;
                checkFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{null});
            } else {
                StorageFragment fragment = new StorageFragment();
                fragment.pickerType = StorageFragment.StoragePickerType.BackupContact;
                fmgmt.showNextFragment(fragment);
            }
        }
    }

    /**
     * Calendar counterpart of prepareBackingupCamera, using type 3 with the calendar flags and
     * picker.
     */
    public void prepareBackingupCalendar(BaseFragment fmgmt, boolean findLatest) {
        mFragment = fmgmt;

        FragmentManager fm = fmgmt.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());
            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 3 &&
                        detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    break;
                }
            }
        }

        if (backingUpCalendar || restoringCalendar) {
            BackupDetailFragment fragment = new BackupDetailFragment(3,
                    backingUpCalendar);
            fmgmt.showNextFragment(fragment);
        } else {
            if (findLatest) {
                CheckFileTask checkFileTask = new CheckFileTask();
                checkFileTask.pickerType = StorageFragment.StoragePickerType.BackupCalendar;
                checkFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{null});
            } else {
                StorageFragment fragment = new StorageFragment();
                fragment.pickerType = StorageFragment.StoragePickerType.BackupCalendar;
                fmgmt.showNextFragment(fragment);
            }
        }
    }

    /**
     * Contact counterpart of prepareRestoringCamera: it looks for a type 2 screen in restore mode
     * and opens the contact restore picker.
     */
    public void prepareRestoringContact(BaseFragment fmgmt, boolean findLatest) {
        mFragment = fmgmt;

        FragmentManager fm = fmgmt.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 2 &&
                        !detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    break;
                }
            }
        }

        if (backingUpContact || restoringContact) {
            BackupDetailFragment fragment = new BackupDetailFragment(2,
                    backingUpContact);
            fmgmt.showNextFragment(fragment);
        } else {
            if (findLatest) {
                CheckFileTask checkFileTask = new CheckFileTask();
                checkFileTask.pickerType = StorageFragment.StoragePickerType.RestoreContact;
                checkFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{null});
            } else {
                StorageFragment fragment = new StorageFragment();
                fragment.pickerType = StorageFragment.StoragePickerType.RestoreContact;
                fmgmt.showNextFragment(fragment);
            }
        }
    }

    /**
     * Calendar counterpart of prepareRestoringCamera: it looks for a type 3 screen in restore mode
     * and opens the calendar restore picker.
     */
    public void prepareRestoringCalendar(BaseFragment fmgmt, boolean findLatest) {
        mFragment = fmgmt;

        FragmentManager fm = fmgmt.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 3 &&
                        !detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    break;
                }
            }
        }

        if (backingUpCalendar || restoringCalendar) {
            BackupDetailFragment fragment = new BackupDetailFragment(3,
                    backingUpCalendar);
            fmgmt.showNextFragment(fragment);
        } else {
            if (findLatest) {
                CheckFileTask checkFileTask = new CheckFileTask();
                checkFileTask.pickerType = StorageFragment.StoragePickerType.RestoreCalendar;
                checkFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{null});
            } else {
                StorageFragment fragment = new StorageFragment();
                fragment.pickerType = StorageFragment.StoragePickerType.RestoreCalendar;
                fmgmt.showNextFragment(fragment);
            }
        }
    }

    /**
     * Packs a report for mHandler. type goes in arg1, with the kind in the low nibble and 0xF0
     * added for restores, so 242 is a contact restore. value goes in arg2 and the text in obj.
     * Handler.sendMessage only queues the message, so worker threads can call this and listeners
     * run later on the handler's thread.
     */
    private void sendMessage(int type, int what, String progress, int value) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = type;
        msg.arg2 = value;
        msg.obj = progress;
        mHandler.sendMessage(msg);
    }

    /**
     * Contact version of backupCamera: the same guard and flag steps, a type 2 detail screen, then
     * BackupContactTask.
     */
    public void backupContact(Uri fileUrl) {
        if (restoringContact || backingUpContact)
            return;

        backingUpContact = true;
        cancelBackupContact = false;
        FragmentManager fm = mFragment.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        boolean found = false;
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());
            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 2 &&
                        detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);

                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            BackupDetailFragment fragment = new BackupDetailFragment(2, true);
            mFragment.showNextFragment(fragment);
        }
        new BackupContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{fileUrl});
    }

    /**
     * Calendar version of backupCamera: the same guard and flag steps, a type 3 detail screen,
     * then BackupCalendarTask.
     */
    public void backupCalendar(Uri fileUrl) {
        if (restoringCalendar || backingUpCalendar)
            return;

        backingUpCalendar = true;
        cancelBackupCalendar = false;

        FragmentManager fm = mFragment.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        boolean found = false;
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());
            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 3 &&
                        detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            BackupDetailFragment fragment = new BackupDetailFragment(3, true);
            mFragment.showNextFragment(fragment);
        }
        new BackupCalendarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{fileUrl});
    }

    /**
     * Mirror of backupCamera for restores. It sets restoringCamera, looks for the camera screen in
     * restore mode and runs RestoreCameraTask with the backup location.
     */
    public void restoreCamera(Uri fileUrl) {
        if (restoringCamera || backingUpCamera)
            return;

        restoringCamera = true;
        cancelRestoreCamera = false;

        FragmentManager fm = mFragment.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        boolean found = false;
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 1 &&
                        !detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            BackupDetailFragment fragment = new BackupDetailFragment(1, false);
            mFragment.showNextFragment(fragment);
        }
        new RestoreCameraTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{fileUrl});
    }
    /**
     * Contact version of restoreCamera, with a type 2 restore screen and RestoreContactTask.
     */
    public void restoreContact(Uri fileUrl) {
        if (restoringContact || backingUpContact)
            return;

        restoringContact = true;
        cancelRestoreContact = false;

        FragmentManager fm = mFragment.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        boolean found = false;
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 2 &&
                        !detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            BackupDetailFragment fragment = new BackupDetailFragment(2, false);
            mFragment.showNextFragment(fragment);
        }
        new RestoreContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{fileUrl});
    }

    /**
     * Calendar version of restoreCamera, with a type 3 restore screen and RestoreCalendarTask.
     */
    public void restoreCalendar(Uri fileUrl) {
        if (restoringCalendar || backingUpCalendar)
            return;

        restoringCalendar = true;
        cancelRestoreCalendar = false;

        FragmentManager fm = mFragment.getFragmentManager();
        final int back = fm.getBackStackEntryCount();
        boolean found = false;
        for (int i=0; i<back; i++) {
            BackStackEntry entry = fm.getBackStackEntryAt(i);
            Fragment f = fm.findFragmentByTag(entry.getName());

            if (f instanceof BackupDetailFragment) {
                BackupDetailFragment detail = (BackupDetailFragment)f;

                if (detail.type == 3 &&
                        !detail.isBackingUp) {
                    if (back > i+1)
                        fm.popBackStack(detail.getTag(), 0);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            BackupDetailFragment fragment = new BackupDetailFragment(3, false);
            mFragment.showNextFragment(fragment);
        }
        new RestoreCalendarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{fileUrl});
    }

    public Uri getCalendarURI(boolean isEvent) {
        if (Build.VERSION.SDK_INT <= 7) {
            if (isEvent)
                return Uri.parse("content://calendar/events");
            else
                return Uri.parse("content://calendar/calendars");
        } else {
            if (isEvent)
                return Uri.parse("content://com.android.calendar/events");
            else
                return Uri.parse("content://com.android.calendar/calendars");
        }
    }

    /**
     * Exports every contact as a vCard and writes them all into one file in the chosen folder. The
     * result is true when the write completes. It is also true when no vCards were collected, in
     * which case no file is created.
     */
    private class BackupContactTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri fileUrl = params[0];
            boolean bOk = false;

            try {
                ContentResolver cr = Setting.getApplication().getContentResolver();
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                StringBuilder sb = new StringBuilder();
                // Sent only after the query has returned, so listeners see a start before any
                // progress.
                sendMessage(2, MSG_START, "", 0);

                try {
                    int totalContact = cur.getCount();
                    int index = 1;
                    while (cur.moveToNext()) {
                        // Sent before the vCard is read, so index counts the contact being worked
                        // on; contact 3 of 8 gives arg2 3750.
                        sendMessage(2, MSG_PROGRESS_CHANGED,
                                index+"/"+totalContact, (int)((float)index / totalContact * 10000.0F));
                        String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        // CONTENT_VCARD_URI with the lookup key appended yields one contact's
                        // vCard as a readable asset.
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                        AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
                        FileInputStream fis = fd.createInputStream();
                        // The vCard asset is read to its end, whatever length it declares.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[60 * 1024];
                        int n;
                        while ((n = fis.read(buf)) > 0)
                            bos.write(buf, 0, n);
                        fis.close();

                        // Each vCard is followed by CRLF. The joined text is encoded as UTF-8
                        // before writing.
                        sb.append(new String(bos.toByteArray()));
                        sb.append("\r\n");

                        Log.d(TAG, "");
                        index ++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cur.close();
                    throw e;
                }
                cur.close();

                bOk = true;
                if (sb.length() > 0) {
                    byte[] arrBuf = sb.toString().getBytes("UTF-8");

                    // yyyyMMddHHmmss gives 14 digits from year to second, so backups made in
                    // different seconds get different file names.
                    String strDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    fileUrl = Utils.urlWithFullPath(fileUrl, "Contacts_"+strDate+".vcf");
                    IFileStream fileStream = FileHandle.fileStreamForURL(fileUrl);
                    // open receives the total length up front. Writing then goes in slices of at
                    // most 60 KB: 150000 bytes go as 61440, 61440 and 27120.
                    bOk = fileStream.open(fileUrl, true, 0, arrBuf.length);
                    if (bOk) {
                        int nWrite = 0;
                        int lenFile = arrBuf.length;
                        while (nWrite < lenFile) {
                            int len = lenFile - nWrite;
                            if (len > 60 * 1024)
                                len = 60 * 1024;
                            int lenWritten = fileStream.write(arrBuf, nWrite, len);
                            // A negative count ends the loop early. bOk then comes out false
                            // because nWrite falls short of lenFile.
                            if (lenWritten < 0)
                                break;
                            nWrite += lenWritten;
                        }
                        bOk = (nWrite == lenFile);
                    }
                    fileStream.close();
                }
                Setting.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bOk;
        }

        /**
         * Runs on the UI thread after doInBackground. It clears both contact flags so new contact
         * jobs are accepted, then reports the finish whatever the result.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cancelBackupContact = false;
            backingUpContact = false;

            sendMessage(2, MSG_FINISHED, "", 100);
        }
    }

    private class BackupCalendarTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Uri... params) {
            Setting.getApplication().getContentResolver();

            return false;
        }

        /**
         * Clears the calendar flags on the UI thread and reports the finish as type 3.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cancelBackupCalendar = false;
            backingUpCalendar = false;
            sendMessage(3, MSG_FINISHED, "", 100);
        }
    }

    /**
     * Restores backed-up camera files into DCIM/MobileDSLR. It lists the markers in
     * CameraBackup/db and drops those whose fingerprint matches an image already on the device. It
     * sums the sizes named in the remaining markers, then copies each matching file from
     * CameraBackup into place through a cache file. It returns false when either folder is missing
     * or not a folder, on any exception, or when a copy ends short.
     */
    private class RestoreCameraTask extends AsyncTask<Uri, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri fileUrl = params[0];
            Uri subFolderUrl = Utils.urlWithFullPath(fileUrl, "CameraBackup", true);
            Uri dbFolderUrl = Utils.urlWithFullPath(subFolderUrl, "db", true);

            List<FileItem> dbFiles = new ArrayList<FileItem>();

            // 241 is 0xF1: camera, restore.
            sendMessage(241, MSG_START, "", 0);

            //List contents of DB Folder to verify
            IFileStream dbStream = FileHandle.fileStreamForURL(subFolderUrl);

            //Download all photos to MobileDSLR folder, with .bak/hash verification
            File basePath = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "MobileDSLR");
            try {
                basePath.mkdirs();

                sendMessage(241, MSG_PROGRESS_CHANGED, UiUtils.getString(R.string.calculating), 0);
                FileItem fileItem = dbStream.getFileItem(subFolderUrl);
                if (fileItem == null)
                    return false;

                if (!fileItem.isDirectory)
                    return false;

                fileItem = dbStream.getFileItem(dbFolderUrl);
                if (fileItem == null)
                    return false;

                if (!fileItem.isDirectory)
                    return false;

                // The markers are the only record read here; their names carry fingerprint, size
                // and copy name.
                dbStream.listFiles(dbFolderUrl, dbFiles);
                Cursor photos;
                String[] columns = {MediaStore.Images.Media.DATA};

                // Only the images table is read, and each row's DATA path becomes a file Uri.
                photos = Setting.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
                List<Uri> photoFiles = new ArrayList<Uri>();
                if (photos.moveToFirst()) {
                    do {
                        String filePath = photos.getString(photos.getColumnIndex(MediaStore.Images.Media.DATA));
                        photoFiles.add(Uri.fromFile(new File(filePath)));
                    } while (photos.moveToNext());
                }
                photos.close();

                final int READ_BUFFER_SIZE = 2 * 1024;
                byte[] headbuffer = new byte[READ_BUFFER_SIZE];
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                List<FileItem> files_to_delete = new ArrayList<FileItem>();

                for (int i = 0; i < photoFiles.size(); i++) {
                    // At this pause point the semaphore is published before the flag is checked
                    // again. A resume that comes after the first check either finds the semaphore
                    // and releases it, or clears the flag before the recheck, and then the worker
                    // never blocks.
                    if (pausingCameraRoll)
                    {
                        sem_camera = new Semaphore(0);
                        if (pausingCameraRoll)
                            sem_camera.acquire();
                        sem_camera = null;
                    }
                    sendMessage(241, MSG_PROGRESS_CHANGED, String.format(UiUtils.getString(R.string.calculating_n), i+1,photoFiles.size()), 0);

                    Uri localUri = photoFiles.get(i);
                    String strPath = localUri.getPath();
                    long nSize = new File(strPath).length();

                    String hash;
                    // The fingerprint is an MD5 over up to three blocks of 2048 bytes. A file of
                    // 2048 bytes or less is hashed whole as one block; a 500-byte file gives
                    // nReadBytes 500.
                    int nReadBytes = READ_BUFFER_SIZE > nSize ? (int)nSize : READ_BUFFER_SIZE;
                    md5.reset();
                    FileInputStream inputStream = new FileInputStream(new File(strPath));
                    inputStream.read(headbuffer, 0, nReadBytes);
                    md5.update(headbuffer, 0, nReadBytes);
                    if (nSize != nReadBytes) {
                        nSize -= nReadBytes;
                        // The two skips land on the same offsets BackupCameraTask seeks to. With
                        // 10000 bytes, the head is 0-2047 and nSize becomes 7952; the middle read
                        // starts at 3976 and the tail at 7952, covering the last 2048 bytes.
                        inputStream.skip((nSize/2)-nReadBytes);
                        inputStream.read(headbuffer, 0, nReadBytes);
                        md5.update(headbuffer, 0, nReadBytes);
                        inputStream.skip(nSize-((nSize/2))-nReadBytes);
                        inputStream.read(headbuffer, 0, nReadBytes);
                        md5.update(headbuffer, 0, nReadBytes);
                    }
                    inputStream.close();

                    hash = Utils.bytesToStr(md5.digest());
                    for (int j = 0; j < dbFiles.size(); j++) {
                        FileItem dbFile = dbFiles.get(j);
                        // Only the first marker that begins with this fingerprint is dropped for
                        // each local file.
                        if (dbFile.name.startsWith(hash)) {
                            files_to_delete.add(dbFile);
                            break;
                        }
                    }
                }

                // The markers that remain have no matching image on the device; these are the
                // files to restore.
                dbFiles.removeAll(files_to_delete);

                int len = 60 * 1024;
                byte[] arrBuf = new byte[len];

                // Marker names look like <32 hex digits>-<size>-<name>.bak. Group 1 is the size
                // and group 2 the copy name, so ...-52341-IMG_1.jpg.bak gives 52341 and IMG_1.jpg.
                // When the copy name was prefixed at backup, group 2 includes that prefix, since
                // \d+ stops at the next hyphen.
                String regex = "^[a-fA-F0-9]{32}-(\\d+)-(.+)\\.bak$";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

                //Generate filesize
                String strOutputPath = Setting.instance().getFileCacheDir() + "/image.tmp";
                File fileCache = new File(strOutputPath);
                fileCache.delete();
                fileCache.createNewFile();

                long totalsize =0;
                // The total comes only from marker names, so it is known before any file is opened
                // and serves as the progress denominator. Names that do not match the pattern add
                // nothing and are skipped in the copy loop too.
                for (int i=0; i<dbFiles.size(); i++) {
                    FileItem dbFile = dbFiles.get(i);
                    String input = dbFile.name;
                    Matcher matcher = pattern.matcher(input);
                    if (matcher.find()) {
                        String sizeString = matcher.group(1);
                        long filesize = Long.parseLong(sizeString);

                        totalsize+=filesize;
                    }
                }

                long restored = 0;
                float lastreported = 0;
                // Same pause point as in the fingerprint scan above.
                for (int i=0; i<dbFiles.size(); i++) {
                    if (pausingCameraRoll)
                    {
                        sem_camera = new Semaphore(0);
                        if (pausingCameraRoll)
                            sem_camera.acquire();
                        sem_camera = null;
                    }
                    FileItem dbFile = dbFiles.get(i);
                    String input = dbFile.name;
                    Matcher matcher = pattern.matcher(input);
                    if (matcher.find()) {
                        String sizeString = matcher.group(1);
                        String filename = matcher.group(2);
                        long filesize = Long.parseLong(sizeString);
                        File outputFile = new File(basePath, filename);
                        // Rejects names that would resolve outside MobileDSLR, such as one
                        // containing ../, before anything is written.
                        if (!isInsideFolder(basePath, outputFile))
                            continue;
                        FileOutputStream fos;
                        IFileStream fileStream = FileHandle.fileStreamForURL(subFolderUrl);
                        // The backup copy is looked up flat in CameraBackup by the name taken from
                        // the marker. A copy that cannot be opened is skipped, not treated as a
                        // failure.
                        if(!fileStream.open(Utils.urlWithFullPath(subFolderUrl, filename), false, 0, 0)) {
                            fileStream.close();
                            continue;
                        }
                        long filelen = fileStream.getFileSize();

                        // A copy whose length differs from the size in its marker is skipped.
                        if (filesize != filelen) {
                            fileStream.close();
                            continue;
                        }

                        boolean bOk = false;
                        long nWrite = 0;
                        long lenFile = filelen;
                        int len2 = arrBuf.length;
                        fos = new FileOutputStream(fileCache);

                        while (nWrite < filelen) {
                            // Reads at most 60 KB at a time: a 130000-byte file goes as 61440,
                            // 61440 and 7120 bytes.
                            if (arrBuf.length < lenFile - nWrite) {
                                len2 = arrBuf.length;
                            } else {
                                len2 = (int)(lenFile - nWrite);
                            }
                            int lenRead = fileStream.read(arrBuf, 0, len2);
                            if (lenRead < 0)
                                break;
                            fos.write(arrBuf, 0, lenRead);
                            nWrite += lenRead;
                            restored+=lenRead;
                            float progress = (float) ((double) restored / (double) totalsize);
                            // A report is sent only when progress has grown by more than 0.001 of
                            // the total, giving about a thousand messages per job; arg2 is that
                            // fraction times 10000.
                            if (progress > lastreported+0.001)
                            {
                                sendMessage(241, MSG_PROGRESS_CHANGED, (i+1)+"/"+dbFiles.size(), (int)(10000.0F * progress));
                                lastreported = progress;
                            }
                        }

                        fos.flush();
                        fos.close();
                        fileStream.close();

                        bOk = (nWrite == filelen);
                        // A short copy aborts the whole restore; files restored before it stay in
                        // place.
                        if (!bOk)
                        {
                            return false;
                        }
                        // renameTo moves the finished temp file to its final name. The next file
                        // opens a new FileOutputStream on the same temp path, which starts it
                        // empty.
                        fileCache.renameTo(outputFile);
                        // Asks the media scanner to index the new file; the callback only logs the
                        // result.
                        MediaScannerConnection.scanFile(Setting.getApplication(),
                                new String[]{outputFile.toString()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.e("ExternalStorage", "Scanned " + path + ":");
                                        Log.e("ExternalStorage", "-> uri=" + uri);
                                    }
                                });

                        Utils.addMediaToAlbum(Setting.getApplication(), outputFile);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;

        }

        /**
         * Clears the camera restore flags on the UI thread and reports the finish as type 241.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cancelRestoreCamera = false;
            restoringCamera = false;
            sendMessage(241, MSG_FINISHED, "", 100);
        }
    }

    /**
     * One local file queued for backup: uuid holds its fingerprint, fileSize its length when it
     * was hashed, and url its file Uri.
     */
    private class PhotoItem {
        public String uuid;
        public long fileSize;
        public Uri url;
    }

    /**
     * Copies every image and video not yet backed up into CameraBackup and records each finished
     * copy with an empty marker in CameraBackup/db. Both folders are created when missing, and an
     * entry of either name that is not a folder makes the task return false. Files are compared by
     * fingerprint against existing markers and against each other, so an already backed-up file or
     * a repeat within the run is not copied again.
     */
    private class BackupCameraTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri fileUrl = params[0];
            Uri subFolderUrl = Utils.urlWithFullPath(fileUrl, "CameraBackup", true);
            Uri dbFolderUrl = Utils.urlWithFullPath(subFolderUrl, "db", true);
            IFileStream streamFile = FileHandle.fileStreamForURL(subFolderUrl);
            List<FileItem> dbFiles = new ArrayList<FileItem>();

            try {
                sendMessage(1, MSG_START, "", 0);

                sendMessage(1, MSG_PROGRESS_CHANGED, UiUtils.getString(R.string.calculating), 0);
                FileItem fileItem = streamFile.getFileItem(subFolderUrl);
                if (fileItem == null) {
                    if (!streamFile.createFolder(subFolderUrl))
                        return false;
                }
                else if (!fileItem.isDirectory)
                    return false;

                FileItem dbItem = streamFile.getFileItem(dbFolderUrl);
                if (dbItem == null) {
                    if (!streamFile.createFolder(dbFolderUrl))
                        return false;
                }
                else if (!dbItem.isDirectory)
                    return false;

                streamFile.listFiles(dbFolderUrl, dbFiles);

                Cursor photos;
                String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

                ContentResolver cr = Setting.getApplication().getContentResolver();
                photos = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns);
                photos.getColumnIndex(MediaStore.Images.Media._ID);
                int imDATA = photos.getColumnIndex(MediaStore.Images.Media.DATA);
                List<Uri> photoFiles = new ArrayList<Uri>();
                if (photos.moveToFirst()) {
                    do {
                        String filePath = photos.getString(imDATA);
                        photoFiles.add(Uri.fromFile(new File(filePath)));
                    } while (photos.moveToNext());
                }
                photos.close();

                String[] columns2 = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};

                // Videos go into the same list, so they are fingerprinted and copied exactly like
                // images.
                photos = MediaStore.Video.query(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns2);
                photos.getColumnIndex(MediaStore.Video.Media._ID);
                int imDATA2 = photos.getColumnIndex(MediaStore.Video.Media.DATA);
                if (photos.moveToFirst()) {
                    do {
                        String filePath = photos.getString(imDATA2);
                        photoFiles.add(Uri.fromFile(new File(filePath)));
                    } while (photos.moveToNext());
                }
                photos.close();


                final int READ_BUFFER_SIZE = 2 * 1024;
                byte[] headbuffer = new byte[READ_BUFFER_SIZE];
                List<PhotoItem> files_to_backup = new ArrayList<PhotoItem>();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                long totalSize = 0;

                for (int i = 0; i < photoFiles.size(); i++) {
                    if (pausingCameraRoll)
                    {
                        sem_camera = new Semaphore(0);
                        if (pausingCameraRoll)
                            sem_camera.acquire();
                        sem_camera = null;
                    }
                    sendMessage(1, MSG_PROGRESS_CHANGED, String.format(UiUtils.getString(R.string.calculating_n), i+1, photoFiles.size()), 0);

                    Uri localUri = photoFiles.get(i);
                    String strPath = localUri.getPath();
                    long nSize = new File(strPath).length();
                    // An empty file gives nReadBytes 0, so its fingerprint covers no bytes.
                    int nReadBytes = READ_BUFFER_SIZE > nSize ? (int)nSize : READ_BUFFER_SIZE;

                    md5.reset();
                    FileInputStream inputStream = new FileInputStream(new File(strPath));
                    inputStream.read(headbuffer, 0, nReadBytes);
                    md5.update(headbuffer, 0, nReadBytes);
                    // The channel shares the stream's position, so fc.position moves where the
                    // next read starts. With 10000 bytes the blocks are 0-2047, 3976-6023 and
                    // 7952-9999.
                    FileChannel fc = inputStream.getChannel();
                    if (nSize != nReadBytes) {
                        long nRemain = nSize - nReadBytes;
                        fc.position(nRemain/2);
                        inputStream.read(headbuffer, 0, nReadBytes);
                        md5.update(headbuffer, 0, nReadBytes);
                        fc.position(nRemain);
                        inputStream.read(headbuffer, 0, nReadBytes);
                        md5.update(headbuffer, 0, nReadBytes);
                    }
                    inputStream.close();

                    String hash = Utils.bytesToStr(md5.digest());
                    boolean found = false;
                    // dbFiles was listed once before the scan, so it holds no markers written
                    // during this run. The queue check below covers repeats within the run.
                    for (int j=0; j<dbFiles.size(); j++) {
                        FileItem dbFile = dbFiles.get(j);
                        if (dbFile.name.startsWith(hash)) {
                            found = true;
                            break;
                        }
                    }

                    // A second local file with the same fingerprint, such as a copy in another
                    // folder, is not queued twice.
                    if (!found) {
                        for (PhotoItem item: files_to_backup) {
                            if (TextUtils.equals(item.uuid, hash)) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        PhotoItem item = new PhotoItem();
                        item.url = localUri;
                        item.uuid = hash;
                        item.fileSize = nSize;
                        files_to_backup.add(item);
                        // totalSize counts only queued files, so progress reflects the bytes this
                        // run will copy.
                        totalSize += item.fileSize;
                    }
                }

                int len = 60 * 1024;
                byte[] arrBuf = new byte[len];
                long backuped = 0;
                float lastreported = 0;
                // Same pause point as in the fingerprint scan, checked before each file is copied.
                for (int i=0; i<files_to_backup.size(); i++) {
                    if (pausingCameraRoll)
                    {
                        sem_camera = new Semaphore(0);
                        if (pausingCameraRoll)
                            sem_camera.acquire();
                        sem_camera = null;
                    }
                    PhotoItem backupItem = files_to_backup.get(i);
                    // The copy keeps the local file name and sits flat in CameraBackup, next to
                    // the db folder. When a copy of another photo already has that name, the
                    // fingerprint is put in front, and the marker names the copy the same way.
                    String backupName = backupItem.url.getLastPathSegment();
                    if (FileHandle.fileStreamForURL(subFolderUrl).getFileItem(Utils.urlWithFullPath(subFolderUrl, backupName)) != null) {
                        backupName = backupItem.uuid + "-" + backupName;
                    }
                    Uri backupFileUrl = Utils.urlWithFullPath(subFolderUrl, backupName);

                    IFileStream fileStream = FileHandle.fileStreamForURL(backupFileUrl);
                    // open for writing receives the expected length. When it fails, this file is
                    // skipped and the task moves on.
                    boolean bOk = fileStream.open(backupFileUrl, true, 0, backupItem.fileSize);
                    if (!bOk) {
                        fileStream.close();
                        continue;
                    }

                    long nWrite = 0;
                    long lenFile = backupItem.fileSize;
                    len = arrBuf.length;
                    FileInputStream fis = new FileInputStream(new File(backupItem.url.getPath()));

                    while (nWrite < lenFile) {
                        // len goes back to the full buffer while more than 60 KB remain and
                        // shrinks to the remainder at the end, so 130000 bytes copy as 61440,
                        // 61440 and 7120.
                        if (arrBuf.length < lenFile - nWrite) {
                            len = arrBuf.length;
                        }
                        if (lenFile - nWrite < len)
                            len = (int)(lenFile - nWrite);

                        int lenRead = fis.read(arrBuf, 0, len);
                        if (lenRead<0)
                            break;
                        int lenWritten = fileStream.write(arrBuf, 0, lenRead);
                        // A short or failed write stops this file, and the length check below then
                        // deletes the partial copy.
                        if (lenWritten != lenRead)
                            break;
                        nWrite += lenRead;
                        backuped+=lenRead;
                        float progress = (float) ((double) backuped / (double) totalSize);
                        if (progress > lastreported+0.001)
                        {
                            sendMessage(1, MSG_PROGRESS_CHANGED, (i+1)+"/"+files_to_backup.size(), (int)(10000.0F * progress));
                            lastreported = progress;
                        }
                    }

                    fis.close();
                    fileStream.close();

                    // Any shortfall from a failed read or write removes the partial copy, so no
                    // marker is written for it.
                    if (nWrite!=backupItem.fileSize)
                    {
                        //Delete broken file
                        IFileStream deleteStream = FileHandle.fileStreamForURL(backupFileUrl);
                        deleteStream.deleteFile(backupFileUrl);
                    }
                    else
                    {
                        //Write .bak
                        Uri dbFileUrl = Utils.urlWithFullPath(dbFolderUrl, backupItem.uuid+"-"+backupItem.fileSize+"-"+backupName+".bak");
                        IFileStream dbStream = FileHandle.fileStreamForURL(dbFileUrl);
                        dbStream.open(dbFileUrl, true, 0, 0);
                        dbStream.close();
                    }

                }

                Setting.save();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception. The normal path returns true above, even when some
            // files were skipped.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            cancelBackupCamera = false;
            backingUpCamera = false;
            sendMessage(1, MSG_FINISHED, "", 100);
        }
    }

    private class RestoreContactTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Uri... params) {
            // 242 is 0xF2: contacts, restore.
            sendMessage(242, MSG_START, "", 0);

            return false;
        }

        /**
         * Clears the flags and reports the finish before the result is looked at. On true, the
         * cached Contact.vcf is handed to another app through ACTION_VIEW with the vCard MIME
         * type, and a failure to start that app is only logged.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            cancelRestoreContact = false;
            restoringContact = false;
            sendMessage(242, MSG_FINISHED, "", 100);

            if (aBoolean) {
                try {
                    String strFilePath = Setting.instance().getFileCacheDir() + "/" + "Contact.vcf";

                    File file = new File(strFilePath);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "text/x-vcard");

                    mFragment.getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private class RestoreCalendarTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Uri... params) {
            // 243 is 0xF3: calendar, restore.
            sendMessage(243, MSG_START, "", 0);

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Clears the calendar restore flags on the UI thread and reports the finish as type
            // 243.
            super.onPostExecute(aBoolean);

            cancelRestoreCalendar = false;
            restoringCalendar = false;
            sendMessage(243, MSG_FINISHED, "", 100);
        }
    }

    /**
     * Checks in the background whether storage holds an item at the given Uri.
     */
    private class CheckFileTask extends AsyncTask<Uri, Void, Boolean> {
        private StorageFragment.StoragePickerType pickerType;
        private Uri fileUrl;
        @Override
        protected Boolean doInBackground(Uri... params) {
            fileUrl = params[0];
            boolean ret = false;
            // A null Uri, which every prepare method passes, returns false without opening any
            // stream.
            if (fileUrl == null) {
                return false;
            }

            IFileStream streamFile = FileHandle.fileStreamForURL(fileUrl);
            FileItem item = streamFile.getFileItem(fileUrl);

            if (item != null) {
                ret = true;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            aBoolean.booleanValue();
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. The separator is
     * appended so a sibling sharing the prefix fails: /DCIM/MobileDSLR2/a.jpg is not inside
     * /DCIM/MobileDSLR, and neither is the folder itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * Pausing only sets the flag, and a running camera task blocks at its next pause point,
     * between files rather than in the middle of a copy. Resuming clears the flag first and then
     * releases the semaphore if the worker is waiting on one. That order matches the worker's,
     * which publishes the semaphore before its second flag check.
     */
    public void pauseCameraRoll(boolean pause)
    {
        pausingCameraRoll = pause;
        // The field is read once, so the null check and the release use the same semaphore even if
        // the worker clears the field in between.
        Semaphore sem = sem_camera;
        if ((pause == false)&&(sem!=null))
        {
            sem.release();
        }
    }
}
