/*
 * Shows the remote device's download queue in three tabs (active, waiting and stopped) with
 * pull-to-refresh. Every reload goes through load(). It sets the inherited loading flag, shows the
 * spinner and starts a LoadTask, which queries AriaClient off the main thread and clears the flag
 * and spinner in onPostExecute. Tab taps go through loadCategory, which restyles the tabs and
 * calls load() only when the chosen tab changes.
 */
package com.mellaro.shared.download;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.explorer.SwipeGridView;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;

import java.util.List;

import org.json.JSONObject;

public class RemoteDownloadFragment extends BaseFragment
{
    private SwipeRefreshLayout refreshCtrl;
    private SwipeGridView gridView;
    private TextView seg_actived, seg_waiting, seg_stopped;
    private BarButton button_start, button_pause, button_clear;

    /**
     * Selected tab: 1 is active, 2 is waiting and 3 is stopped, the same numbers the tab listeners
     * pass to loadCategory.
     */
    private int category = 1;

    /**
     * A call made while loading is set is dropped. The flag is cleared only in
     * LoadTask.onPostExecute, so every started task must reach it or later loads stay blocked. The
     * spinner is switched on only if it is not already showing, which covers a load started by the
     * swipe gesture itself.
     */
    @Override
    public void load()
    {
        if (loading)
        {
            return;
        }

        loading = true;
        if (!refreshCtrl.isRefreshing())
            refreshCtrl.setRefreshing(true);
        new LoadTask().execute();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onEntered() {
        load();
    }

    @Override
    public void hashTag() {
        super.hashTag("RemoteDownloadFragment");
    }

    /**
     * A cached view is returned as is, so the lookups and listeners run once per fragment
     * instance. The layout is inflated with a null parent, so it takes no layout params from the
     * container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        if (fragmentView != null)
        {
            return fragmentView;
        }

        fragmentView = inflater.inflate(R.layout.view_remote_download, null);

        refreshCtrl = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refresh_ctrl);
        gridView = (SwipeGridView) fragmentView.findViewById(R.id.list_view);

        button_start = (BarButton)fragmentView.findViewById(R.id.button_start);
        button_pause = (BarButton)fragmentView.findViewById(R.id.button_pause);
        button_clear = (BarButton)fragmentView.findViewById(R.id.button_clear);
        seg_actived = (TextView) fragmentView.findViewById(R.id.seg_actived);
        seg_waiting = (TextView)fragmentView.findViewById(R.id.seg_waiting);
        seg_stopped = (TextView)fragmentView.findViewById(R.id.seg_stopped);

        seg_actived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategory(1);
            }
        });

        seg_waiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategory(2);
            }
        });

        seg_stopped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategory(3);
            }
        });

        // A swipe during a running load only hides the spinner the gesture started and leaves the
        // running task to finish. Otherwise load() finds the spinner already on and does not set
        // it again.
        refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (loading)
                {
                    refreshCtrl.setRefreshing(false);
                    return;
                }

                load();
            }
        });

        return fragmentView;
    }

    /**
     * Restyles the tabs so the chosen one alone has a background and the theme text colour. Values
     * outside 1..3 change no styling but are still stored. A new value reloads the list.
     */
    private void loadCategory(int cate)
    {
        if (cate == 1)
        {
            seg_actived.setBackgroundResource(R.drawable.segment_item_left);
            seg_waiting.setBackground(null);
            seg_stopped.setBackground(null);
            seg_actived.setTextColor(UiUtils.getColor(R.color.theme));
            seg_waiting.setTextColor(UiUtils.getColor(R.color.white));
            seg_stopped.setTextColor(UiUtils.getColor(R.color.white));
        }

        if (cate == 2)
        {
            seg_waiting.setBackgroundResource(R.color.white);
            seg_actived.setBackground(null);
            seg_stopped.setBackground(null);
            seg_actived.setTextColor(UiUtils.getColor(R.color.white));
            seg_waiting.setTextColor(UiUtils.getColor(R.color.theme));
            seg_stopped.setTextColor(UiUtils.getColor(R.color.white));
        }

        if (cate == 3)
        {
            seg_stopped.setBackgroundResource(R.drawable.segment_item_right);
            seg_waiting.setBackground(null);
            seg_actived.setBackground(null);
            seg_actived.setTextColor(UiUtils.getColor(R.color.white));
            seg_waiting.setTextColor(UiUtils.getColor(R.color.white));
            seg_stopped.setTextColor(UiUtils.getColor(R.color.theme));
        }

        // Tapping the tab already shown only restyles it. If a load is still running when the tab
        // changes, load() returns early, so the new tab waits for the next load.
        if (category != cate)
        {
            category = cate;
            load();
        }
    }

    /**
     * doInBackground runs the network call on a worker thread, and onPostExecute runs on the main
     * thread, where the spinner may be touched. onPostExecute ignores the result and only resets
     * the loading state.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<JSONObject>> {

        @Override
        protected List<JSONObject> doInBackground(Void... params) {

            AriaClient client = new AriaClient();
            JSONObject obj = client.getDownloadStatus();

            return null;
        }

        @Override
        protected void onPostExecute(List<JSONObject> result) {
            loading = false;
            refreshCtrl.setRefreshing(false);
        }
    }
}
