/*
 * Static bridge to one process-wide native media player. It is opened with a URL string, driven by
 * the play, pause, seek and surface calls, and reports back through the PlayerInterface given to
 * setInterface. The STATE_ codes are what VPControlBar compares against the arg1 of state
 * messages.
 */
package com.mellaro.shared.player;

import android.view.Surface;

public class NativePlayer {
    public static native boolean open(String str);

    public static native void close();

    public static native void start();

    public static native void stop();

    public static native void resume();

    public static native void playOrPause();

    public static native void pause();

    public static final int STATE_LOADED = 2;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_PAUSED = 7;
    public static final int STATE_PLAYER_DONE = 5;
    public static final int STATE_PLAYER_READY = 4;
    public static final int STATE_PLAYING = 6;
    public static final int STATE_STOPPED = 3;

    public static native int getPlayState();

    /**
     * Callers in this package pass seconds; VPControlBar divides its millisecond seek-bar progress
     * by 1000.
     */
    public static native void seek(double d);

    public static native void resize(int i, int i2);

    public static native void setAudioSampleRate(int i, int i2);

    public static native void setAudioTrack(int i);

    public static native void setInterface(PlayerInterface playerInterface);

    public static native void setSubtitleTrack(int i);

    public static native void setSurface(Surface surface);

    /**
     * Read as seconds by VPControlBar, which multiplies by 1000 for the seek bar.
     */
    public static native double getDuration();

    public static native double getPosition();
}
