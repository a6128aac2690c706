/*
 * Callbacks the native player sends for messages, progress and decoded subtitles.
 */
package com.mellaro.shared.player;

public interface PlayerInterface {
    void playerHandleMessage(int what, int arg1, int arg2);
    void playerProgressChanged(double duration, double position);
    void playerSubtitleDecoded(Subtitle subtitle);
}
