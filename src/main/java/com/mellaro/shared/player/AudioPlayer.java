/*
 * Keeps one shared playlist of URIs and drives a single MediaPlayer at a time, playing tracks in
 * order, by repeat mode or in shuffle. playAtIndex builds and prepares a fresh player
 * asynchronously, onPrepared starts it and asks for metadata, and onCompletion advances through
 * nextSong. State, metadata and progress changes are posted as messages to a Handler, which passes
 * them to registered listeners under a lock on the listener list; a Timer posts a progress message
 * every 500 ms. File renames and deletions reported by FileHandle keep the playlist in step, and
 * MediaCenter reports when a track's metadata is ready.
 */
package com.mellaro.shared.player;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.OnFileChangedListener;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.settings.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, OnFileChangedListener, MediaCenter.OnMediaCenterListener {

    /**
     * Message codes posted to handler and routed to the matching listener dispatch method.
     */
    private static final int MSG_METADATA_UPDATED = 0x1000;
    private static final int MSG_PLAYER_STATE_CHANGED = 0x4000;
    private static final int MSG_UPDATE_PROGRESS = 0x8000;

    private static final String TAG = "AudioPlayer";
    /**
     * Created on first sharedInstance call; the handler and the timer task reach the player
     * through this field.
     */
    static AudioPlayer _instance;
    VolumeObserver volumeObserver;
    private List<Uri> items = new ArrayList<>();
    /**
     * Tracks already played in the current shuffle round; nextSong picks only among items not in
     * this list.
     */
    private List<Uri> shuffledItems = new ArrayList<Uri>();
    /**
     * Index into items (not into shuffledItems) of the current track.
     */
    public int selectedIndex;
    private String audioUrl;
    private Uri playingUrl;
    private AudioPlayerState state;
    private boolean stopped;
    private MediaPlayer player;
    /**
     * A Handler built with no Looper argument delivers on the thread that created it, so progress
     * posted from the timer thread reaches listeners on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_PROGRESS)
                _instance.onUpdateProgress();
            if (msg.what == MSG_METADATA_UPDATED)
                _instance.onMetaInfoUpdated();
            if (msg.what == MSG_PLAYER_STATE_CHANGED)
                _instance.onStateChanged();
        }
    };
    private List<OnAudioPlayerListener> listeners = new ArrayList<OnAudioPlayerListener>();
    private boolean shuffle = false;
    private boolean loading = false;
    private AudioPlayerRepeat repeat = AudioPlayerRepeat.All;
    private String title;
    private String artist;
    private String album;
    /**
     * When true, playAtIndex records the track and title but creates no MediaPlayer.
     */
    private boolean useNativeAudioPlayer = false;

    /**
     * 当文件列表发生改变时，更新播放列表
     */
    @Override
    public void onFileChanged(int type, Uri url, FileItem fileItem, Object params) {
        if (items == null)
            return;

        // A file was moved; replace its entry with the new location
        if (type == FileHandle.FILE_CHANGED_RENAMED) {
            // The new URL goes into the same position, so selectedIndex still points at the same
            // track; the loop breaks right after changing the list, because continuing the
            // for-each would throw ConcurrentModificationException.
            Uri oldPath = url;
            String oldPathString = oldPath.toString();
            for (Uri item : items) {
                if (TextUtils.equals(oldPathString, item.toString())) {
                    int pos = items.indexOf(item);
                    items.remove(pos);
                    items.add(pos, fileItem.url);
                    break;
                }
            }
        }
        // Files were deleted; drop them from the playlist
        if (type == FileHandle.FILE_CHANGED_DELETE) {
            List<Uri> deletedItems = new ArrayList<>();
            // params is read as a list of deleted URIs; entries that are not Uri are skipped.
            List<?> deletedPaths = (List<?>) params;
            for (Object deletedPath : deletedPaths) {
                if (deletedPath instanceof Uri) {
                    String deletedPathString = ((Uri) deletedPath).toString();
                    for (Uri item : items) {
                        if (TextUtils.equals(deletedPathString, item.toString())) {
                            deletedItems.add(item);
                            break;
                        }
                    }
                }
            }
            if (deletedItems.size() > 0) {
                // Counting deleted entries before the current one keeps selectedIndex on the same
                // track: items [a,b,c,d] with index 3 and a, c deleted gives 3-2=1, and [b,d] at 1
                // is still d.
                int removedBefore = 0;
                for (int i = 0; i < selectedIndex && i < items.size(); i++)
                    if (deletedItems.contains(items.get(i)))
                        removedBefore++;
                selectedIndex -= removedBefore;
                items.removeAll(deletedItems);
                shuffledItems.removeAll(deletedItems);
            }
        }
    }

    public Uri getUrl() {
        return playingUrl;
    }

    @Override
    public void onMediaScanningFinished() {
    }

    @Override
    public void onMediaProcessed(Uri path) {
        // Only the playing track's metadata matters; URIs are compared as strings.
        if (playingUrl != null) {
            if (TextUtils.equals(playingUrl.toString(), path.toString()))
                onMetaInfoUpdated();
        }

    }

    private AudioPlayer() {
        // The task first runs at once, then every 500 ms on the Timer's own thread, for as long as
        // the singleton exists.
        Timer updateTimer = new Timer();
        AudioPlayerTimerTask timerTask = new AudioPlayerTimerTask();
        updateTimer.schedule(timerTask, 0, 500);

        FileHandle.sharedInstance().addOnFileChangedListener(this);
        MediaCenter.instance().addListener(this);
    }

    public List<Uri> getItems() {
        return items;
    }

    public static AudioPlayer sharedInstance() {
        if (_instance == null)
            _instance = new AudioPlayer();
        return _instance;
    }

    public int getDuration() {
        if (player == null)
            return 0;
        return player.getDuration();
    }

    public int getPosition() {
        if (player == null)
            return 0;
        return player.getCurrentPosition();
    }

    /**
     * 停止当前播放的音乐
     */
    public void stop() {
        // The state becomes Stopped and listeners are told even when no player exists.
        if (player != null) {
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player = null;
        }

        state = AudioPlayerState.Stopped;
        handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
    }

    public void addListener(OnAudioPlayerListener listener) {
        // The same lock guards the loops in onUpdateProgress, onMetaInfoUpdated and
        // onStateChanged.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnAudioPlayerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 播放指定位置的音乐
     */
    public void playAtIndex(int index) {
        // An out-of-range index, including any index on an empty list, leaves the current track
        // untouched.
        if (index < 0 || index >= items.size())
            return;

        selectedIndex = index;
        loading = true;
        // Stays None until onPrepared switches it to Playing.
        state = AudioPlayerState.None;
        Uri uri = items.get(selectedIndex);

        playingUrl = uri;
        // Marks the track as played in this shuffle round so nextSong will not pick it again.
        if (shuffle && !shuffledItems.contains(playingUrl))
            shuffledItems.add(playingUrl);

        title = "";
        artist = "";
        album = "";

        // Title comes from the file name without extension: "Song.mp3" gives "Song"; pos > 0 keeps
        // a name such as ".mp3" whole.
        title = uri.getLastPathSegment();
        int pos = title.lastIndexOf(".");
        if (pos > 0)
            title = title.substring(0, pos);

        if (useNativeAudioPlayer) {
            return;
        }

        // 释放旧的播放器
        if (player != null) {
            player.setOnCompletionListener(null);
            player.setOnInfoListener(null);
            player.stop();
            player.release();
        }

        player = new android.media.MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(Setting.getApplication(), PowerManager.PARTIAL_WAKE_LOCK);

        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnPreparedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // file URIs are opened by path; other schemes are first resolved through
            // Setting.getFullUri.
            if (TextUtils.equals("file", uri.getScheme())) {
                player.setDataSource(uri.getPath());
            } else {
                Uri playUri = Setting.getFullUri(uri);
                player.setDataSource(Setting.getApplication(), playUri);
            }
            // Playback starts in onPrepared. If setting the data source fails, the exception is
            // printed and listeners are told that playback stopped.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            state = AudioPlayerState.Stopped;
            handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
        }
    }

    /**
     * 设置音乐播放列表
     */
    public void playItems(List<Uri> uris, int startingIndex) {
        // Replaces the playlist and resets shuffle history; a null list leaves items empty, so
        // playAtIndex returns without playing.
        items.clear();
        if (uris != null)
            items.addAll(uris);
        shuffledItems.clear();
        playAtIndex(startingIndex);
    }

    private void onUpdateProgress() {
        if (player == null)
            return;

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).audioPlayerUpdateProgress();
            }
        }
    }

    /**
     * 更新音乐元数据
     */
    private void onMetaInfoUpdated() {
        if (listeners.size() == 0)
            return;

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).audioPlayerUpdateMetaInfo();
            }
        }
    }

    private void onStateChanged() {
        if (listeners.size() == 0)
            return;

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).audioPlayerStateChanged();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");

        // Metadata not yet processed is queued, and MediaCenter later calls onMediaProcessed to
        // notify listeners; otherwise listeners are notified at once.
        if (!MediaCenter.instance().metadataForURL(playingUrl).updated)
            MediaCenter.instance().addMediaURLToDownloadQueue(playingUrl);
        else
            handler.sendEmptyMessage(MSG_METADATA_UPDATED);

        mp.start();
        state = AudioPlayerState.Playing;
        handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
    }

    /**
     * 播放结束跳转至下一首
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int position = mp.getCurrentPosition();
        int duration = mp.getDuration();
        mp.setOnCompletionListener(null);

        // Passing false lets repeat One replay the same track.
        nextSong(false);
        Log.d(TAG, "onCompletion");
    }

    /**
     * 播放下一首
     */
    public void nextSong(boolean byUser) {
        Log.d(TAG, "nextSong");
        int next = selectedIndex + 1;

        // Repeat One only affects automatic advance; a user skip moves on as usual.
        if (!byUser && repeat == AudioPlayerRepeat.One) {
            playAtIndex(selectedIndex);
            return;
        }

        if (shuffle) {
            // When every item is in shuffledItems, the round ends: history is cleared and, with
            // repeat None, playback stops instead of starting a new round.
            if (items.size() == shuffledItems.size()) {
                shuffledItems.clear();
                if (repeat == AudioPlayerRepeat.None) {
                    state = AudioPlayerState.Stopped;
                    handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
                    return;
                }
            }

            // Candidates are the unplayed items; the random pick is mapped back to its index in
            // items, where indexOf finds the first of any duplicate URIs.
            List<Uri> temp = new ArrayList<Uri>();
            temp.addAll(items);
            temp.removeAll(shuffledItems);
            int r = new Random().nextInt(temp.size());
            Uri uri = temp.get(r);
            r = items.indexOf(uri);
            playAtIndex(r);
            return;
        }

        // Past the last track, repeat All wraps to 0; with 5 items and index 4, next is 5, which
        // becomes 0 under All, otherwise playback pauses on the last track.
        if (next > items.size() - 1 && repeat == AudioPlayerRepeat.All)
            next = 0;
        if (next < items.size()) {
            playAtIndex(next);
        } else {
            state = AudioPlayerState.Paused;
            if (player != null)
                player.pause();
            handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    public void prevSong(boolean byUser) {
        // Always steps back in list order, even in shuffle; at index 0 with repeat All and 4 items
        // it goes to 3, otherwise it stays at 0 and returns without restarting.
        int next = selectedIndex - 1;
        if (next < 0) {
            next = 0;
            if (repeat == AudioPlayerRepeat.All)
                next = items.size() - 1;
        }

        if (next == selectedIndex)
            return;

        playAtIndex(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which advances to the next track.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public AudioPlayerState getState() {
        return state;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        // Changing the mode resets history; turning shuffle on counts the current track as already
        // played.
        this.shuffle = shuffle;
        shuffledItems.clear();
        if (items != null && shuffle && selectedIndex < items.size())
            shuffledItems.add(items.get(selectedIndex));
    }

    public AudioPlayerRepeat getRepeat() {
        return repeat;
    }

    public void setRepeat(AudioPlayerRepeat repeat) {
        this.repeat = repeat;
    }

    public void playOrPause() {
        // Toggles only between Playing and Paused; in None or Stopped nothing happens.
        if (player == null)
            return;

        if (state == AudioPlayerState.Playing) {
            state = AudioPlayerState.Paused;
            player.pause();
            handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
        } else if (state == AudioPlayerState.Paused) {
            state = AudioPlayerState.Playing;
            player.start();
            handler.sendEmptyMessage(MSG_PLAYER_STATE_CHANGED);
        }
    }

    /**
     * Returns the music stream volume as a fraction, e.g. 5 of a maximum 15 gives about 0.333, and
     * 0 when the maximum is 0.
     */
    public float getVolume() {
        AudioManager am = (AudioManager) Setting.getApplication().getSystemService(Setting.getApplication().AUDIO_SERVICE);

        float volumne = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxValue = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxValue == 0)
            return 0;

        return volumne / maxValue;
    }

    public void setVolumne(float value) {
        AudioManager am = (AudioManager) Setting.getApplication().getSystemService(Setting.getApplication().AUDIO_SERVICE);

        float maxValue = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The fraction is scaled and truncated: 0.5 with maximum 15 gives 7.5, set as 7; flag 0
        // shows no system volume UI.
        value = value * maxValue;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) value, 0);
    }

    public void seek(int position) {
        // Seeks are ignored unless a track is Playing.
        if (state == AudioPlayerState.Playing)
            player.seekTo(position);
    }


    public enum AudioPlayerState {
        /**
         * A track is chosen but its player is not yet prepared.
         */
        None,
        Playing,
        Paused,
        Stopped
    }

    public enum AudioPlayerRepeat {
        None,
        All,
        One
    }

    /**
     * Static, so it holds no reference to a player instance; it reads the singleton on each run
     * and does nothing before one exists.
     */
    static class AudioPlayerTimerTask extends TimerTask {

        @Override
        public void run() {
            if (AudioPlayer._instance == null)
                return;
            AudioPlayer._instance.handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }

    }
}
