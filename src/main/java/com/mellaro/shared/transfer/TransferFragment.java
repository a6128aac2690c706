/*
 * Shows all file transfer tasks in a one-column grid of TransferCellView rows. load runs a
 * background LoadTask that gathers tasks from two ServerTransfer instances, FileHandle and
 * DSLRClient, and sorts them. On the UI thread the task swaps them into the shared tasks list and
 * notifies the adapter. While any server task is idle, started or paused and the fragment is
 * visible, each load schedules another a second later. Status changes from FileHandle or
 * MessageCenter refresh only the visible row showing that task, without a reload.
 */
package com.mellaro.shared.transfer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.mellaro.shared.R;
import com.mellaro.shared.common.MessageCenter;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.explorer.SwipeGridView;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.file.TransferringTaskListener;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.http.ServerTransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransferFragment extends BaseFragment implements TransferringTaskListener, MessageCenter.MessageNotification {
    private SwipeGridView gridView;
    private TaskAdapter adapter;
    private boolean loading = false;

    /**
     * Written by the background load and read on the UI thread after that load finishes.
     */
    private boolean hasServerTasks = false;
    private boolean hasPTPTasks = false;
    /** Posted by a load while hasServerTasks is set; one at a time, whichever load posted it. */
    private final Runnable reload = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /**
     * Locked when replaced and when searched for a row update; getView reads it without the lock,
     * on the UI thread, where replacement also happens.
     */
    private List<FileTask> tasks = new ArrayList<>();

    private class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TransferCellView view;
            if (convertView instanceof TransferCellView) {
                view = (TransferCellView)convertView;
            } else {
                view = new TransferCellView(getContext());
            }

            // Rows are 110 converted units high, or 80 percent of that on small screens: 110
            // becomes 88 when getPixel returns its input.
            int h = UiUtils.getPixel(110);
            if (UiUtils.isSmallScreen()) {
                h = (int)(h * 0.8f);
            }

            AbsListView.LayoutParams params = (AbsListView.LayoutParams)view.getLayoutParams();
            // A row built here gets full width (-1 is MATCH_PARENT) and the computed height; a
            // recycled row keeps the params it already has.
            if (params == null) {
                view.setLayoutParams(new AbsListView.LayoutParams(-1, h));
            } else {
                view.setLayoutParams(params);
            }
            view.index = position;
            view.setFileTask(tasks.get(position));
            return view;
        }
    }

    @Override
    public void load() {
        // The flag is cleared only in onPostExecute, so a load requested meanwhile is dropped, not
        // queued.
        if (loading) return;
        loading = true;

        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void hashTag() {
        hashTag("TransferFragment");
    }

    @Override
    protected void onEntered() {
        // The listener is removed in onExit, but the MessageCenter observer is removed in onPause.
        load();

        FileHandle.sharedInstance().addTransferringTaskListener(this);
        MessageCenter.center().addObserver(this, FileHandle.NOTIFICATION_FILE_TRANSFER_IN_PROGRESS, this);
    }

    @Override
    protected void onExit() {
        super.onExit();
        FileHandle.sharedInstance().removeTransferringTaskListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MessageCenter.center().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and returned as is on later calls, which keeps the grid and
        // adapter.
        if (fragmentView != null) return fragmentView;

        fragmentView = inflater.inflate(R.layout.view_transfer,null);

        gridView = fragmentView.findViewById(R.id.grid_view);

        initTitle(UiUtils.getString(R.string.status));

        adapter = new TaskAdapter();
        gridView.setAdapter(adapter);
        gridView.setNumColumns(1);

        return fragmentView;
    }

    @Override
    public void transferringListChanged() {
        load();
    }

    @Override
    public void transferringStatusChanged(final FileTask task) {
        // The task is matched by identity, and then the visible child whose index is its position
        // is refreshed; a task that is not on screen waits for the next adapter refresh.
        synchronized (tasks) {
            for (int k = 0; k < tasks.size(); k++) {
                if (task == tasks.get(k)) {
                    for (int i = 0; i < gridView.getChildCount(); i++) {
                        View v = gridView.getChildAt(i);
                        if (v instanceof TransferCellView) {
                            TransferCellView cv = (TransferCellView)v;
                            if (cv.index == k) {
                                cv.setFileTask(task);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void messageNotified(Object sender, Object... args) {
        // Expects at least one argument; only a FileTask is acted on.
        Object object = args[0];
        if (object instanceof FileTask) {
            transferringStatusChanged((FileTask)object);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private List<FileTask> result;

        @Override
        protected Void doInBackground(Void... voids) {
            run();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared here on the UI thread, which lets the next load run.
            loading = false;
            // Replaced in one locked step on the UI thread, so the adapter and row updates never
            // see a half-filled list.
            if (result != null) {
                synchronized (tasks) {
                    tasks.clear();
                    tasks.addAll(result);
                }
            }
            // Called even when the load failed and result is null, so the grid redraws the
            // unchanged list.
            adapter.notifyDataSetChanged();
            // The box's jobs are read only by a load, so an open list loads again until they end.
            if (hasServerTasks && visible) {
                // Removing first keeps at most one reload pending.
                gridView.removeCallbacks(reload);
                gridView.postDelayed(reload, 1000);
            }
            super.onPostExecute(aVoid);
        }

        public void run() {
            try {
                ServerTransfer serverTransfer = new ServerTransfer();
                FileHandle fileHandle = FileHandle.sharedInstance();
                DSLRClient dslrClient = DSLRClient.instance();

                List<FileTask> temp = new ArrayList<>();
                temp.addAll(serverTransfer.getFsTasks());
                temp.addAll((new ServerTransfer(1)).getFsTasks());
                // Only tasks from the two ServerTransfer instances count toward hasServerTasks;
                // local and camera tasks added afterwards never do.
                boolean running = false;
                for (FileTask task : temp) {
                    running |= task.state == FileTask.FileTaskState.Idle || task.state == FileTask.FileTaskState.Start
                            || task.state == FileTask.FileTaskState.Paused;
                }
                // If getFsTasks throws, this line is skipped and hasServerTasks keeps its previous
                // value.
                hasServerTasks = running;
                temp.addAll(fileHandle.getAllTasks());
                temp.addAll(dslrClient.getAllTasks());

                // Sorted by FileTask's natural ordering.
                Collections.sort(temp);

                // Handed to onPostExecute, which replaces the shown list on the UI thread.
                result = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
