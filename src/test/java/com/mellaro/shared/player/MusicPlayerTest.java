package com.mellaro.shared.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.IFileStream;
import com.mellaro.shared.photo.Viewers;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.DensityImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import box.Box;

/**
 * J13 Music on the phone's storage: a tapped song plays with the folder's songs as the playlist
 * (Robolectric's MediaPlayer; every source a 60 s clip), with the tags the native reader finds.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private static Box box;

    @BeforeClass
    public static void startBox() throws IOException {
        File folder = Files.createTempDirectory("music-box").toFile();
        new File(folder, "USB").mkdirs();
        box = AppHost.startBox(folder);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    @Test
    public void music() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        Viewers.write(new File(music, "01 One.mp3"), Viewers.mp3("First Song", "Artist A", "Album X"));
        Viewers.write(new File(music, "02 Two.mp3"), Viewers.mp3("Second Song", "Artist B", "Album Y"));
        // an MP4 song whose video track is its cover picture
        Viewers.write(new File(music, "03 Three.m4a"), Viewers.mp4(60, Viewers.jpeg(120, 120, 0xFF3366CC), 120, 120,
                "Third Song", "Artist C", "Album Z"));
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        View root = activity.getWindow().getDecorView();
        Viewers.openFolder(activity, "This device", "Music");
        Viewers.tap(root, "02 Two.mp3");

        MusicView view = root.findViewById(R.id.music_view);
        Object panel = Viewers.field(view, "mControlPanel");
        TextView title = Viewers.field(panel, "mLabelTitle"), artist = Viewers.field(panel, "mLabelArtist"),
                album = Viewers.field(panel, "mLabelAlbum"), played = Viewers.field(panel, "mLabelPlayedTime"),
                remain = Viewers.field(panel, "mLabelRemainTime");
        BarButton play = Viewers.field(panel, "mButtonPlay"), next = Viewers.field(panel, "mButtonNext"),
                prev = Viewers.field(panel, "mButtonPrev"), shuffle = Viewers.field(panel, "mButtonShuffle"),
                repeat = Viewers.field(panel, "mButtonRepeat");
        DensityImageView cover = Viewers.field(view, "mAlbumImageView");
        assertTrue(AppHost.waitFor(() -> "Second Song".equals(title.getText().toString()) && "00:01".equals(played.getText().toString()), 10000));
        assertEquals("Artist B", artist.getText().toString());
        assertEquals("Album Y", album.getText().toString());
        assertEquals("-00:58", remain.getText().toString());
        assertEquals(R.drawable.mp_player_pause, icon(play));

        // pause holds the time; play goes on
        Viewers.tap(play);
        assertEquals(R.drawable.mp_player_play, icon(play));
        AppHost.run(1500);
        String held = played.getText().toString();
        assertEquals(AudioPlayer.AudioPlayerState.Paused, AudioPlayer.sharedInstance().getState());
        Viewers.tap(play);
        assertTrue(AppHost.waitFor(() -> !held.equals(played.getText().toString()), 3000));

        // seek three quarters in: 45 s played, 15 s left
        SeekBar seek = Viewers.field(panel, "mProgressBar");
        Viewers.drag(seek, 0.5f, 0.75f);
        assertTrue(AppHost.waitFor(() -> played.getText().toString().startsWith("00:4"), 3000));
        int at = Integer.parseInt(played.getText().toString().substring(3));
        assertTrue("played " + played.getText(), at >= 44 && at <= 50);
        assertEquals(60 - at, Integer.parseInt(remain.getText().toString().substring(4)), 1);

        // next: the m4a, its tags and its cover; next wraps (repeat all) to the first; previous
        Viewers.tap(next);
        assertTrue(AppHost.waitFor(() -> "Third Song".equals(title.getText().toString()), 10000));
        assertEquals("Artist C", artist.getText().toString());
        assertEquals(ScalingUtils.ScaleType.FIT_CENTER, cover.getHierarchy().getActualImageScaleType());
        Viewers.tap(next);
        assertTrue(AppHost.waitFor(() -> "First Song".equals(title.getText().toString()), 10000));
        assertEquals(ScalingUtils.ScaleType.CENTER, cover.getHierarchy().getActualImageScaleType());
        Viewers.tap(prev);
        assertTrue(AppHost.waitFor(() -> "Third Song".equals(title.getText().toString()), 10000));

        // shuffle on and off; repeat all, one, none, all
        Viewers.tap(shuffle);
        assertEquals(R.drawable.mp_shuffle_on, icon(shuffle));
        assertTrue(AudioPlayer.sharedInstance().isShuffle());
        // shuffle from the third: back to the second, next (the first, the only one left), back to
        // the third again; next starts a new round
        Viewers.tap(prev);
        assertTrue(AppHost.waitFor(() -> "Second Song".equals(title.getText().toString()), 10000));
        Viewers.tap(next);
        assertTrue(AppHost.waitFor(() -> "First Song".equals(title.getText().toString()), 10000));
        Viewers.tap(prev);
        assertTrue(AppHost.waitFor(() -> "Third Song".equals(title.getText().toString()), 10000));
        Viewers.tap(next);
        assertTrue(AppHost.waitFor(() -> AudioPlayer.sharedInstance().getState() == AudioPlayer.AudioPlayerState.Playing, 3000));
        Viewers.tap(shuffle);
        assertEquals(R.drawable.mp_shuffle_off, icon(shuffle));
        int[] icons = {R.drawable.mp_repeat_one, R.drawable.mp_repeat_off, R.drawable.mp_repeat_on};
        AudioPlayer.AudioPlayerRepeat[] modes = {AudioPlayer.AudioPlayerRepeat.One, AudioPlayer.AudioPlayerRepeat.None,
                AudioPlayer.AudioPlayerRepeat.All};
        for (int i = 0; i < icons.length; i++) {
            Viewers.tap(repeat);
            assertEquals(icons[i], icon(repeat));
            assertEquals(modes[i], AudioPlayer.sharedInstance().getRepeat());
        }
    }

    /**
     * The playlist's order: repeat all wraps both ways, repeat none stops at the ends, repeat one
     * replays only when a song ends, shuffle plays each song once a round; a renamed song stays in
     * its place under its new name (the notification RenameTask sends), a deleted one leaves.
     */
    @Test
    public void playlistRules() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Songs");
        List<Uri> songs = new ArrayList<>();
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3", "d.mp3"}) {
            File file = new File(folder, name);
            Viewers.write(file, Viewers.mp3(name, "", ""));
            songs.add(Uri.fromFile(file));
        }
        AppHost.launch();
        AudioPlayer player = AudioPlayer.sharedInstance();
        player.setShuffle(false);
        player.setRepeat(AudioPlayer.AudioPlayerRepeat.All);
        player.playItems(songs, 2);
        assertEquals(songs.get(2), player.getUrl());
        player.nextSong(true);
        player.nextSong(true);
        assertEquals(0, player.selectedIndex);
        player.prevSong(true);
        assertEquals(3, player.selectedIndex);

        player.setRepeat(AudioPlayer.AudioPlayerRepeat.None);
        assertTrue(AppHost.waitFor(() -> player.getState() == AudioPlayer.AudioPlayerState.Playing, 3000));
        player.nextSong(true);
        assertEquals(3, player.selectedIndex);
        assertEquals(AudioPlayer.AudioPlayerState.Paused, player.getState());
        player.playAtIndex(0);
        player.prevSong(true);
        assertEquals(0, player.selectedIndex);

        // repeat one: a user's next moves on, the end of a song plays it again; repeat all: the next
        player.setRepeat(AudioPlayer.AudioPlayerRepeat.One);
        player.nextSong(true);
        assertEquals(1, player.selectedIndex);
        endSong(player);
        assertEquals(1, player.selectedIndex);
        player.setRepeat(AudioPlayer.AudioPlayerRepeat.All);
        endSong(player);
        assertEquals(2, player.selectedIndex);

        // shuffle from c: the three others once each, then (repeat none) stop
        player.setShuffle(true);
        player.setRepeat(AudioPlayer.AudioPlayerRepeat.None);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            player.nextSong(true);
            played.add(player.selectedIndex);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 3)), played);
        player.nextSong(true);
        assertEquals(AudioPlayer.AudioPlayerState.Stopped, player.getState());
        player.setShuffle(false);

        // c.mp3 renamed to cc.mp3, then d.mp3 deleted
        IFileStream stream = FileHandle.fileStreamForURL(songs.get(2));
        Uri renamed = Uri.fromFile(new File(folder, "cc.mp3"));
        assertTrue(stream.moveFile(songs.get(2), renamed));
        player.onFileChanged(FileHandle.FILE_CHANGED_RENAMED, songs.get(2), stream.getFileItem(renamed), null);
        player.playAtIndex(2);
        assertEquals(renamed, player.getUrl());
        assertEquals("cc", player.getTitle());
        player.onFileChanged(FileHandle.FILE_CHANGED_DELETE, null, null, Arrays.asList(songs.get(3)));
        assertEquals(Arrays.asList(songs.get(0), songs.get(1), renamed), player.getItems());
    }

    /** Plays the current song to its end (the last second of its 60). */
    private static void endSong(AudioPlayer player) {
        assertTrue(AppHost.waitFor(() -> player.getState() == AudioPlayer.AudioPlayerState.Playing, 3000));
        Object playing = Viewers.field(player, "player");
        player.seek(59000);
        // the song after it (or the same again) plays on a new MediaPlayer
        assertTrue(AppHost.waitFor(() -> Viewers.field(player, "player") != playing, 5000));
        assertTrue(AppHost.waitFor(() -> player.getState() == AudioPlayer.AudioPlayerState.Playing, 3000));
    }

    private static int icon(BarButton button) {
        return shadowOf(button.getImageView().getDrawable()).getCreatedFromResId();
    }
}
