/*
 * Callback contract for audio player state, progress and metadata changes.
 */
package com.mellaro.shared.player;

public interface OnAudioPlayerListener {
    void audioPlayerStateChanged();
    void audioPlayerUpdateProgress();
    void audioPlayerUpdateMetaInfo();
}
