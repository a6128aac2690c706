package com.mellaro.shared.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.photo.Viewers;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import box.Box;

/**
 * J14 Video on the box: the browser lists the clips with their lengths (read with a frame for the
 * thumbnail), a tapped clip opens the player (the native player's clock), play/pause and seek
 * move the position, next/previous change the clip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void video() throws Exception {
        File folder = Files.createTempDirectory("video-box").toFile();
        byte[] frame = Viewers.jpeg(320, 180, 0xFF2040A0);
        Viewers.write(new File(folder, "USB/Videos/clip1.mp4"), Viewers.mp4(60, frame, 320, 180, null, null, null));
        Viewers.write(new File(folder, "USB/Videos/clip2.mp4"), Viewers.mp4(3725, frame, 320, 180, null, null, null));
        Box box = AppHost.startBox(folder);
        try {
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
            View root = activity.getWindow().getDecorView();
            Viewers.openFolder(activity, "USB drive", "Videos");
            // the list shows each clip's length once its thumbnail is made
            assertTrue(AppHost.texts(root).toString(), AppHost.waitFor(() -> AppHost.texts(root).toString().contains("0:01:00")
                    && AppHost.texts(root).toString().contains("1:02:05"), 10000));
            Viewers.tap(root, "clip1.mp4");

            VPControlBar bar = root.findViewById(R.id.control_bar);
            View video = root.findViewById(R.id.video_view);
            TextView title = root.findViewById(R.id.nav_title);
            TextView played = Viewers.field(bar, "label_played_time"), length = Viewers.field(bar, "label_remain_time");
            BarButton play = Viewers.field(bar, "button_play"), next = Viewers.field(bar, "button_next"),
                    prev = Viewers.field(bar, "button_prev");
            SeekBar seek = Viewers.field(bar, "progressBar");
            assertEquals("clip1.mp4", title.getText().toString());
            // the bars hide on the first tick; a tap on the picture shows them
            assertTrue(AppHost.waitFor(() -> !bar.isShown(), 5000));
            Viewers.tap(video);
            assertTrue(bar.isShown());
            assertTrue(AppHost.waitFor(() -> "00:01:00".equals(length.getText().toString()) && seconds(played) >= 1, 5000));
            assertEquals(R.drawable.vp_pause, icon(play));

            // pause holds the position, play goes on
            show(bar, video);
            Viewers.tap(play);
            assertTrue(AppHost.waitFor(() -> icon(play) == R.drawable.vp_play, 2000));
            int held = seconds(played);
            AppHost.run(1500);
            assertEquals(held, seconds(played));
            show(bar, video);
            Viewers.tap(play);
            assertTrue(AppHost.waitFor(() -> icon(play) == R.drawable.vp_pause && seconds(played) > held, 3000));

            // seek to the middle
            show(bar, video);
            Viewers.drag(seek, 0.2f, 0.5f);
            assertTrue(played.getText().toString(), AppHost.waitFor(() -> seconds(played) >= 29 && seconds(played) <= 33, 3000));

            // next, previous, and previous again on the first clip keeps it
            show(bar, video);
            Viewers.tap(next);
            assertTrue(AppHost.waitFor(() -> "clip2.mp4".equals(title.getText().toString()), 3000));
            show(bar, video);
            assertTrue(AppHost.waitFor(() -> "01:02:05".equals(length.getText().toString()), 3000));
            Viewers.tap(prev);
            assertTrue(AppHost.waitFor(() -> "clip1.mp4".equals(title.getText().toString())
                    && "00:01:00".equals(length.getText().toString()), 3000));
        } finally {
            box.stop();
        }
    }

    /** Taps the picture when the bars have hidden themselves. */
    private static void show(View bar, View video) {
        if (!bar.isShown()) {
            Viewers.tap(video);
        }
    }

    private static int seconds(TextView label) {
        String[] hms = label.getText().toString().split(":");
        return hms.length == 3 && !hms[0].startsWith("-")
                ? Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]) : -1;
    }

    private static int icon(BarButton button) {
        return shadowOf(button.getImageView().getDrawable()).getCreatedFromResId();
    }
}
