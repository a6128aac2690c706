/*
 * Receives notifications when the media server or renderer changes.
 */
package com.mellaro.shared.media;

public interface MediaServerListener {
    public void mediaServerChanged();

    public void mediaRendererChanged();
}
