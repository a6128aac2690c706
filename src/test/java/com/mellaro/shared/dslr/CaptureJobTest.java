package com.mellaro.shared.dslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.dslr.picker.WheelPicker;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J25: shots from the start button, the thumbnail, capture to the phone, self-timer, autofocus, manual focus. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobTest {

    @Test
    public void captureTimerAndFocus() throws Exception {
        CameraScreen s = CameraScreen.open("capture");
        try {
            File dcim = new File(s.box.camera.card, "DCIM/100D750");
            File phone = new File(Setting.getDocumentPath(), "Camera/Shutterbox");
            View start = s.view.btnStart;
            assertEquals(0xFF000000, centre(s.view.btnPhoto));          // no photo yet: a black disc

            // A shot to the camera only: cmd 0x10 with a single-shot ShotInfo, the thumbnail on the photo button.
            s.tap(start);
            assertTrue(AppHost.waitFor(() -> new File(dcim, "DSC_0001.JPG").exists() && centre(s.view.btnPhoto) != 0xFF000000, 5000));
            assertArrayEquals(new int[] {0, 0, 0, 0}, s.box.camera.params(0x10));
            byte[] shot = s.box.camera.payload(0x10);
            assertEquals(198, shot.length);                              // mode 0, one empty item, no path
            assertEquals(0, shot[0]);
            assertEquals(1, shot[23]);                                   // item count
            // The button shows the middle square of the shot: its point at (1/4, 1/2) is the photo's (200, 240).
            assertTrue(near(BitmapFactory.decodeFile(new File(dcim, "DSC_0001.JPG").getPath()).getPixel(200, 240), pixel(s.view.btnPhoto, 0.25f, 0.5f)));
            assertFalse(phone.exists() && phone.list().length > 0);

            // Settings > Storage: "Capture photo to device" On; then a second shot comes to the phone and opens.
            s.tap(s.view.functionBar, "Settings");
            AppHost.run(400);
            s.tap(s.view.functionBar, "Storage");
            AppHost.run(1000);
            WheelPicker rows = CameraScreen.find(s.view, WheelPicker.class);
            WheelPicker values = (WheelPicker) ((ViewGroup) rows.getParent()).getChildAt(1);
            s.drag(rows, -36);                                           // row 1: capture photo to device
            s.drag(values, -36);                                         // Off -> On
            s.tap(s.view.functionBar, "Settings");   // the panel closes
            AppHost.run(500);
            s.tap(start);
            assertTrue(AppHost.waitFor(() -> new File(phone, "DSC_0001.JPG").exists() && photoShown(s), 8000));
            assertEquals(4, s.box.camera.params(0x10)[1]);              // p2: capture to device
            File second = new File(dcim, "DSC_0002.JPG");
            assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(phone, "DSC_0001.JPG").toPath()));
            Bitmap shown = photoBitmap(s);
            Bitmap taken = BitmapFactory.decodeFile(second.getPath());
            assertTrue(near(taken.getPixel(320, 240), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
            s.tap(CameraScreen.find(s.view.getChildAt(1), BarButton.class));   // back from the photo
            AppHost.run(500);
            assertEquals(View.GONE, s.view.getChildAt(1).getVisibility());

            // Self-timer 3 s: the start button counts 3..0, then the shot goes.
            s.tap(s.view.functionBar, "Off");
            AppHost.run(400);
            s.tap(s.view.functionBar, "3s");
            AppHost.run(400);
            assertNotNull(CameraScreen.text(s.view.functionBar, "3s"));
            int shots = count(s.box.camera.commands(), 0x10);
            s.tap(start);
            AppHost.run(300);
            assertNotNull(CameraScreen.text(start, "3"));
            AppHost.run(2000);
            assertEquals(shots, count(s.box.camera.commands(), 0x10));
            assertTrue(AppHost.waitFor(() -> new File(phone, "DSC_0002.JPG").exists() && photoShown(s), 6000));
            assertTrue(new File(dcim, "DSC_0003.JPG").exists());
            assertNull(CameraScreen.text(start, "0"));
            s.tap(CameraScreen.find(s.view.getChildAt(1), BarButton.class));
            AppHost.run(500);

            // A press over a second on the start button focuses (0x30) and takes no shot.
            s.press(start, 0.5f, 0.5f, 1300);
            assertTrue(AppHost.waitFor(() -> s.box.camera.commands().contains(0x30), 3000));
            AppHost.run(500);
            assertFalse(new File(dcim, "DSC_0004.JPG").exists());

            // Manual focus: the focus button (MF) opens the dial; with live view off a turn sends nothing.
            s.press(s.view.infoPanel, 0.5f, 0.02f, 50);                 // the info panel gives way to the menu
            AppHost.run(500);
            s.tap(s.view.menuPanel, "MF");
            AppHost.run(800);
            s.spin(s.view.dialPanel, 100, 200);
            AppHost.run(500);
            assertFalse(s.box.camera.commands().contains(0x31));
            s.tap(s.view.dialPanel);                                     // a tap closes the dial
            AppHost.run(800);
            s.tap(s.view.functionBar, "Live view");
            AppHost.run(400);
            s.tap(s.view.functionBar, "On");
            assertTrue(AppHost.waitFor(() -> s.box.camera.frames() > 0, 5000));
            s.tap(s.view.menuPanel, "MF");
            AppHost.run(800);
            s.spin(s.view.dialPanel, 100, 200);                          // half a turn on: 300 lens steps
            assertTrue(AppHost.waitFor(() -> s.box.camera.commands().contains(0x31), 3000));
            assertEquals(300, s.box.camera.params(0x31)[0]);
            s.spin(s.view.dialPanel, 100, -100);                         // back: -300
            assertTrue(AppHost.waitFor(() -> s.box.camera.params(0x31)[0] == -300, 3000));
        } finally {
            s.close();
        }
    }

    private static boolean photoShown(CameraScreen s) {
        return s.view.getChildAt(1).getVisibility() == View.VISIBLE && photoBitmap(s) != null;
    }

    /** The bitmap PhotoView (the view's second child) shows, or null. */
    private static Bitmap photoBitmap(CameraScreen s) {
        ImageView image = CameraScreen.find(s.view.getChildAt(1), ImageView.class);
        return image != null && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Two colours within 24 on each channel. */
    private static boolean near(int a, int b) {
        for (int sh = 0; sh < 24; sh += 8) {
            if (Math.abs((a >> sh & 0xFF) - (b >> sh & 0xFF)) > 24) return false;
        }
        return true;
    }

    private static int count(List<Integer> list, int v) {
        int n = 0;
        for (int x : list) if (x == v) n++;
        return n;
    }

    /** The colour at the middle of a view as drawn. */
    private static int centre(View v) {
        return pixel(v, 0.5f, 0.5f);
    }

    /** The colour at (fx, fy) of a view's size as drawn. */
    private static int pixel(View v, float fx, float fy) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel((int) (v.getWidth() * fx), (int) (v.getHeight() * fy));
    }
}
