/*
 * Reuses the parent's content view but replaces the confirm button's label with a countdown, then
 * confirms automatically when the count reaches zero. A background task sleeps one second per step
 * and publishes each step, and on the UI thread the remaining seconds are written onto the
 * disabled confirm button. When the task finishes, onConfirm(null) is called and the dialog closes
 * if allowDismiss is set. The task is created in initContentView and cancelled in onDestroyView,
 * so the view must be built before it is destroyed.
 */
package com.mellaro.shared.dialog;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

public class TimeoutDialog extends MessageDialog {
    /**
     * Countdown length in whole seconds, read by the task while it runs. A value of zero or less
     * skips the countdown and confirms as soon as the task completes.
     */
    public int timeout = 10;
    private TimeoutTask task;
    /**
     * Hides cancel by default, so the only way forward is the countdown (or closing the dialog).
     */
    public TimeoutDialog() {
        super();
        this.cancelButtonHidden = true;
    }

    @Override
    protected View initContentView(LayoutInflater layoutInflater) {
        View v = super.initContentView(layoutInflater);
        // Disabled so the user cannot confirm early. The shown code never enables it again.
        dlg_confirm.setEnabled(false);
        task = new TimeoutTask();
        task.execute();
        return v;
    }

    /**
     * A dialog closed before the countdown ends (the back key) stops it, so it confirms nothing.
     */
    @Override
    public void onDestroyView() {
        task.cancel(false);
        super.onDestroyView();
    }


    private class TimeoutTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            int i = 0;
            // Counts 1 to timeout, one second apart. Each count is published after its sleep, so
            // the first update arrives after one second.
            while (i < timeout) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                i++;
                publishProgress(i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Integer index = values[0];
            // Shows the seconds left: with timeout 10, the labels run 9, 8 … 0.
            dlg_confirm.setText(timeout - index + "");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Any exception from onConfirm or dismiss is swallowed here, so a failure at the end
            // of the countdown does not propagate from the task callback.
            try {
                TimeoutDialog.this.onConfirm(null);
                if (allowDismiss) {
                    TimeoutDialog.this.dismiss();
                }
            } catch (Exception e) {

            }
        }
    }
}
