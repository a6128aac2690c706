/*
 * Plays one of three short camera sounds by mapping a constant to a raw resource and creating a
 * fresh MediaPlayer for each call. When playback completes, the player is released half a second
 * later through a shared Handler, so init() must run before the first sound finishes.
 */
package com.mellaro.shared.common;

import android.media.MediaPlayer;
import android.os.Handler;

import com.mellaro.shared.R;
import com.mellaro.shared.settings.Setting;

public class SoundEffect {
	public static final int SOUND_CAMERA_SHOOT = 1;
	public static final int SOUND_CAMERA_FOCUS = 2;
	public static final int SOUND_CAMERA_TICK = 3;

	private static Handler handler;

	public static void init() {
		handler = new Handler();
	}

	// Releases a finished player once it is run.
	private static class PlayerWatcher implements Runnable {
		MediaPlayer mediaPlayer;
		@Override
		public void run() {
			if(mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
	}

	public static void play(int sound) {
		int soundRes = -1;
		switch(sound) {
			case SOUND_CAMERA_FOCUS:
				soundRes = R.raw.s004;
				break;
			case SOUND_CAMERA_SHOOT:
				soundRes = R.raw.s003;
				break;
			case SOUND_CAMERA_TICK:
				soundRes = R.raw.s005;
				break;
			default:
				break;
		}
		// Unknown constants leave soundRes at -1 and return before any player is created.
		if(soundRes < 0) return;
		MediaPlayer mPlayer = MediaPlayer.create(Setting.getApplication(), soundRes);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				PlayerWatcher watcher = new PlayerWatcher();
				watcher.mediaPlayer = mp;
				handler.postDelayed(watcher, 500);
			}

		});
		mPlayer.start();
	}
}
