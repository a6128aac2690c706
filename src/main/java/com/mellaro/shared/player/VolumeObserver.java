/*
 * Android broadcast receiver that turns every received intent, whatever its action or extras, into
 * a plain callback on one optional listener.
 */
package com.mellaro.shared.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VolumeObserver extends BroadcastReceiver {
    private OnVolumeChangedListner onVolumeChangedListner;

    public interface OnVolumeChangedListner {
        void onVolumeChanged();
    }

    public void setOnVolumeChangedListner(OnVolumeChangedListner onVolumeChangedListner) {
        this.onVolumeChangedListner = onVolumeChangedListner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set are dropped, not queued.
        if(null != this.onVolumeChangedListner){
            this.onVolumeChangedListner.onVolumeChanged();
        }
    }
}
