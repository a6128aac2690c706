package com.mellaro.mobiledslr;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The host's part: the phone's audio output as its mixer reports it (AudioManager.getProperty of
 * OUTPUT_SAMPLE_RATE and OUTPUT_FRAMES_PER_BUFFER), which Robolectric leaves unset. Otherwise
 * Robolectric's own AudioSystem shadow.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 240;
    }
}
