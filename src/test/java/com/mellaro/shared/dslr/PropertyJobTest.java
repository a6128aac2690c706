package com.mellaro.shared.dslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J26: the property menu shows the camera's values; the dial sets new ones, which the camera and the menu then hold. */
@RunWith(RobolectricTestRunner.class)
public class PropertyJobTest {

    @Test
    public void menuShowsAndDialSets() throws Exception {
        CameraScreen s = CameraScreen.home("property");
        try {
            s.box.camera.setProperty(0x500F, 400);                  // set on the camera body before the app asks
            s.box.camera.setProperty(0x5005, 4);                    // white balance: daylight
            s.tapDslrTile();
            assertTrue(AppHost.waitFor(() -> s.box.camera.commands().contains(0x85), 10000));
            AppHost.run(500);
            s.press(s.view.infoPanel, 0.5f, 0.02f, 50);             // the info panel gives way to the menu
            AppHost.run(500);
            String wb = DevicePropertyUtils.propertyValueText((short) 0x5005, 4, true);
            assertEquals(Arrays.asList("DSLRBox-01", "MF", "M", "F4", "1/250s", "0 Ev.", "400", wb, "M.SPOT", "Off",
                    "0 Ev.", "S", "Standard"), AppHost.texts(s.view.menuPanel));

            // ISO: turned back at the list's start nothing goes; two steps on (60° each) give 125 then 160.
            s.box.camera.setProperty(0x500F, 100);                  // meanwhile changed on the body
            openDial(s, "400");
            assertEquals(Arrays.asList("ISO 100", "ISO"), AppHost.texts(s.view.dialPanel));   // the dial reads it afresh
            s.spin(s.view.dialPanel, 100, -90);
            AppHost.run(500);
            assertFalse(s.box.camera.commands().contains(0x82));
            s.spin(s.view.dialPanel, 100, 130);
            assertTrue(AppHost.waitFor(() -> s.box.camera.property(0x500F) == 160, 3000));
            assertEquals(Arrays.asList(0x500F, 4), Arrays.asList(s.box.camera.params(0x82)[0], s.box.camera.params(0x82)[1]));
            assertEquals(Arrays.asList("ISO 160", "ISO"), AppHost.texts(s.view.dialPanel));
            s.tap(s.view.dialPanel);                                 // a tap closes the dial; the menu holds 160
            AppHost.run(800);
            assertEquals("160", AppHost.texts(s.view.menuPanel).get(6));

            // Aperture F4: one step back (from 60° per value) gives F3.5, the camera's 350.
            openDial(s, "F4");
            s.spin(s.view.dialPanel, 100, -30);
            assertTrue(AppHost.waitFor(() -> s.box.camera.property(0x5007) == 350, 3000));
            assertEquals(2, s.box.camera.payload(0x82).length);      // u16 value bytes, little-endian
            assertEquals(350, (s.box.camera.payload(0x82)[0] & 0xFF) | (s.box.camera.payload(0x82)[1] & 0xFF) << 8);
            s.tap(s.view.dialPanel);
            AppHost.run(800);
            assertEquals("F3.5", AppHost.texts(s.view.menuPanel).get(3));
        } finally {
            s.close();
        }
    }

    /** Scrolls the menu until the button showing label is inside it, then taps it. */
    private static void openDial(CameraScreen s, String label) {
        for (int i = 0; i < 8 && offset(CameraScreen.text(s.view.menuPanel, label), s.view.menuPanel) != 0; i++) {
            s.drag(s.view.menuPanel, -85 * offset(CameraScreen.text(s.view.menuPanel, label), s.view.menuPanel));
        }
        s.tap(CameraScreen.text(s.view.menuPanel, label));
        AppHost.run(1000);
        assertEquals(View.VISIBLE, s.view.dialPanel.getVisibility());
    }

    /** 0 when v's middle lies within in's height, -1 above it, 1 below it. */
    private static int offset(View v, View in) {
        int[] a = new int[2], b = new int[2];
        v.getLocationInWindow(a);
        in.getLocationInWindow(b);
        int cy = a[1] + v.getHeight() / 2;
        return cy <= b[1] ? -1 : cy >= b[1] + in.getHeight() ? 1 : 0;
    }
}
