/*
 * Drives live view on the camera screen of a box-backed app: it turns live view on from the
 * function bar, checks that frames reach the live view's image, then focuses, zooms, cycles assist
 * grids and turns live view off. Each step is checked through what the box's camera recorded
 * (commands, their params, properties, frame count) or through what a view draws. The steps run in
 * order on one screen, since focus and zoom need frames showing and the sizes checked below are
 * taken after the menu has come in.
 */
package com.mellaro.shared.dslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.dslr.core.DSLRClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: live view on and off, long press to focus, pinch to zoom, assist grids over the frame. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobTest {

    @Test
    public void liveViewFocusZoomAndGrids() throws Exception {
        CameraScreen s = CameraScreen.open("liveview");
        try {
            LiveView lv = s.view.liveView;
            ImageView image = (ImageView) lv.getChildAt(0);
            View assist = lv.getChildAt(2);
            s.tap(s.view.functionBar, "Live view");
            s.tap(s.view.functionBar, "On");
            // Waits until the box has sent more than two frames and the image holds a bitmap, so
            // the width check reads a decoded frame.
            assertTrue("frames shown", AppHost.waitFor(() -> s.box.camera.frames() > 2
                    && image.getDrawable() instanceof BitmapDrawable, 8000));
            assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

            s.press(s.view.infoPanel, 0.5f, 0.02f, 50);            // the info panel goes, the menu comes
            AppHost.run(400);
            // The frame (160x120) fits the 320x282 view as 320x240 with 21 px bars above and below.
            assertEquals(320, lv.getWidth());
            assertEquals(282, lv.getHeight());
            // 0.03 of 282 is about 8 px down, inside the 21 px top bar, so the press lands off the
            // frame.
            s.press(lv, 0.75f, 0.03f, 900);                      // a long press on the bar: nothing
            AppHost.run(300);
            assertFalse(s.box.camera.commands().contains(0x32));
            // Worked: (0.75·320, 0.5·282) = (240, 141); in frame pixels x = 240·160/320 = 120 and
            // y = (141−21)·120/240 = 60, which the 0x32 params below expect.
            s.press(lv, 0.75f, 0.5f, 900);                       // on the frame: (240, 141) in the view
            assertTrue(AppHost.waitFor(() -> s.box.camera.commands().contains(0x30), 3000));
            assertArrayEquals(new int[] {120, 60, 0, 1}, s.box.camera.params(0x32));

            // Each pinch from 60 to 200 px raises property 0xD1A3 by one step; the pause lets the
            // first step land before the second.
            s.pinch(lv, 60, 200);
            assertTrue(AppHost.waitFor(() -> s.box.camera.property(0xD1A3) == 1, 3000));
            AppHost.run(500);
            s.pinch(lv, 60, 200);
            assertTrue(AppHost.waitFor(() -> s.box.camera.property(0xD1A3) == 2, 3000));
            // The low 16 bits of the first 0x82 param name the property that was set.
            assertEquals(0xD1A3, s.box.camera.params(0x82)[0] & 0xFFFF);

            assertEquals(0, inked(assist));
            s.tap(s.view.functionBar, "Assist");
            AppHost.run(400);
            s.tap(s.view.functionBar, "Grid");
            assertEquals(20, DSLRClient.instance().composeMethod);
            int grid = inked(assist);
            // A second tap moves composeMethod from 20 to 21 and the assist view draws something
            // different.
            s.tap(s.view.functionBar, "Grid");                               // again: the next grid
            assertEquals(21, DSLRClient.instance().composeMethod);
            assertTrue(grid > 0 && inked(assist) > 0 && inked(assist) != grid);
            s.tap(s.view.functionBar, "Off");
            AppHost.run(400);
            assertEquals(0, inked(assist));

            s.tap(s.view.functionBar, "Live view");
            AppHost.run(400);
            s.tap(s.view.functionBar, "Off");
            assertTrue(AppHost.waitFor(() -> !s.box.camera.liveView() && image.getDrawable() == null, 5000));
            AppHost.run(500);
            // Two frame counts taken 500 ms apart must match, showing the box sends no more
            // frames.
            int frames = s.box.camera.frames();
            AppHost.run(500);
            assertEquals(frames, s.box.camera.frames());
            assertNull(image.getDrawable());
        } finally {
            s.close();
        }
    }

    /** Pixels the assist view draws (over a transparent canvas). */
    private static int inked(View v) {
        // Counts pixels with non-zero alpha; the bitmap starts fully transparent, so 0 means the
        // assist view drew nothing.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if ((b.getPixel(x, y) >>> 24) != 0) n++;
            }
        }
        return n;
    }
}
