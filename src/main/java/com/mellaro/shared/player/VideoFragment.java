/*
 * Full-screen video screen. It inflates the player surface, control bar and nav bar once, links
 * them to itself, passes audio output parameters to the native player and opens urls[playIndex].
 * It registers with NativePlayer in onCreate and routes the native callbacks, sending state
 * messages (what 0) and progress ticks to the control bar. Next and previous move playIndex within
 * urls and reopen the player. onPause and onResume pause and resume playback, and onDestroy
 * unregisters, closes the player and detaches both views.
 */
package com.mellaro.shared.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.home.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements PlayerInterface {

    private VideoPlayerView playerView;
    private VPControlBar controlBar;
    private View navBar;
    private TextView nav_title;
    /**
     * The caller must fill urls and set playIndex before the view is created, because onCreateView
     * opens that entry.
     */
    public List<Uri> urls = new ArrayList<>();
    public int playIndex;

    @Override
    protected void onEntered() {

    }

    @Override
    public void playerHandleMessage(int what, int arg1, int arg2) {
        // Only what 0 is handled, with arg1 as a NativePlayer STATE_ code; arg2 and other message
        // kinds are ignored.
        if(what == 0) {
            this.controlBar.playerStateChanged(arg1);
        }
    }

    @Override
    public void playerProgressChanged(double duration, double position) {
        // The arguments are unused; the control bar reads duration and position from NativePlayer
        // itself.
        this.controlBar.progressChanged();
    }

    @Override
    public void playerSubtitleDecoded(Subtitle subtitle) {

    }

    /**
     * At API 16 and below, it takes the first of 44100 and 48000 for which AudioRecord reports a
     * positive minimum buffer, and passes that byte count as the buffer value. If neither rate
     * works, both values stay 0. Newer versions read the device's native output rate and frames
     * per buffer from AudioManager.
     */
    private void setAudioSampleRate() {
        int r = Build.VERSION.SDK_INT;
        int sampleRate = 0;
        int framesPerBuffer = 0;
        if (r <= 16) {
            int[] samplePriority = { 44100, 48000 };
            for(int i = 0; i < samplePriority.length; i++) {
                int sampleRateInHz = samplePriority[i];
                framesPerBuffer = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT) ;
                if(framesPerBuffer > 0) {
                    sampleRate = sampleRateInHz;
                    break;
                }
            }
        } else {
            Context context = getContext();
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            String nativeSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            sampleRate = Integer.parseInt(nativeSampleRate);
            String nativeSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            framesPerBuffer = Integer.parseInt(nativeSize);
        }
        NativePlayer.setAudioSampleRate(sampleRate, framesPerBuffer);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and reused, so audio setup and the first open happen only on the
        // first call.
        if(fragmentView == null) {
            mCanSwipeToBack = false;
            fragmentView = inflater.inflate(R.layout.view_video, null);
            playerView = fragmentView.findViewById(R.id.video_view);
            controlBar = fragmentView.findViewById(R.id.control_bar);
            controlBar.setVideoFragment(this);
            playerView.setVideoFragment(this);

            navBar = fragmentView.findViewById(R.id.nav_bar);
            nav_title = fragmentView.findViewById(R.id.nav_title);

            fragmentView.findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goback();
                }
            });

            // Audio parameters are passed to the native player before the first item is opened.
            setAudioSampleRate();
            playAtIndex(playIndex);
        }
        return fragmentView;
    }

    @Override
    public void load() {

    }

    @Override
    public void hashTag() {
        hashTag("VideoFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        playerView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.resume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before onCreateView opens the first item.
        NativePlayer.setInterface(this);
    }

    @Override
    public void onDestroy() {
        // The interface is cleared and the player closed before both views drop their reference to
        // this fragment.
        NativePlayer.setInterface(null);
        NativePlayer.close();
        controlBar.setVideoFragment(null);
        playerView.setVideoFragment(null);
        super.onDestroy();
    }

    private void playAtIndex(int index) {
        // An index past the end leaves playIndex and the player unchanged. The nav title shows the
        // URI's last path segment.
        if(index < urls.size()) {
            playIndex = index;
            Uri uri = urls.get(index);
            nav_title.setText(uri.getLastPathSegment());
            String player_url = uri.toString();
            NativePlayer.open(player_url);
        }
    }

    public void setUIHidden(boolean hidden) {
        if(hidden) {
            // INVISIBLE rather than GONE, so the bars keep their space in the layout.
            controlBar.setVisibility(View.INVISIBLE);
            navBar.setVisibility(View.INVISIBLE);
        } else {
            controlBar.setVisibility(View.VISIBLE);
            navBar.setVisibility(View.VISIBLE);
        }
        fragmentView.requestLayout();
    }

    /**
     * Called on a tap on the video. Showing restarts the control bar's idle timer, so the next
     * progress tick does not hide the UI again at once.
     */
    public void showOrHideUI() {
        if(controlBar.getVisibility() == View.VISIBLE) {
            setUIHidden(true);
        } else {
            controlBar.resetHiddenTimer();
            setUIHidden(false);
        }
    }

    public void nextItem() {
        // Stops at the last item; for example, with 3 urls, playIndex 2 does nothing.
        if(playIndex < urls.size() - 1) {
            playAtIndex(++playIndex);
        }
    }

    public void prevItem() {
        // Moves back only from index 1 or higher.
        if(playIndex - 1 < urls.size() && playIndex > 0) {
            playAtIndex(--playIndex);
        }
    }
}
