package com.mellaro.shared.dslr.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
/**
 * The "Advanced" functions of the DSLR screen (jobs J28-J31) run as a user taps them, against
 * the box stand-in's camera.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdvancedFunctionsTest extends CameraScreen {

    // ---- J28 ---------------------------------------------------------------------------------

    /** Two programs entered in the intervalometer view go out in one ShotInfo; none gives an error. */
    @Test
    public void j28ProgramShot() {
        box.camera.setProperty(0x500E, 1);                         // the body's dial on M
        tap("Advanced");
        tap("Program");
        start();                                                   // no program yet
        assertDialog("The setup is not finished.");
        dialogTap("OK");

        tapIcon(R.drawable.icon_add);
        tap("Start");
        type(root, 0, "07");
        type(root, 1, "05");
        type(root, 2, "00");
        tapIcon(R.drawable.nav_back);
        tap("Photos");
        type(root, 0, "5");
        tapIcon(R.drawable.nav_back);
        tap("Interval");
        type(root, 0, "02");
        type(root, 1, "00");
        tapIcon(R.drawable.nav_back);
        tap("Bracketing type");                        // the camera is in M: shutter or ISO
        tap("Shutter speed");
        tap("Bracketing step");
        type(root, 0, "2");
        tapIcon(R.drawable.nav_back);
        tap("Bracketing count");
        type(root, 0, "3");
        tapIcon(R.drawable.nav_back);
        tap("Custom exposure");
        tap("On");
        tap(activity.getString(R.string.aperture));     // the camera's aperture list
        tap("F8");
        tap("White balance");
        tap("Daylight");
        assertTrue(AppHost.texts(root).containsAll(Arrays.asList("07:05:00", "2'", "F8", "Daylight", "1/250s")));
        tapIcon(R.drawable.nav_back);

        tapIcon(R.drawable.icon_add);
        tap("Photos");
        type(root, 0, "3");
        tapIcon(R.drawable.nav_back);
        tap("Bulb mode");
        type(root, 0, "00");
        type(root, 1, "30");
        tapIcon(R.drawable.nav_back);
        tapIcon(R.drawable.nav_back);
        tap("Save to");
        int[] at = new int[2];                         // back tapped twice fast: the list slides back once
        icon(root, R.drawable.nav_back).getLocationInWindow(at);
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP}) touch(a, at[0] + 5, at[1] + 5);
        AppHost.run(300);
        tap("Save to");
        AppHost.waitFor(() -> text(root, "USB drive") != null, 3000);
        tap("USB drive");
        assertNotNull(text(root, "\u2460 At 07:05:00, shoot 5 photos, one every 2'"));
        assertNotNull(text(root, "\u2461 Bulb: shoot 3 photos"));

        Shot shot = capture();
        assertEquals(1, shot.mode);
        assertEquals("/USB/", shot.path);
        assertEquals(2, shot.itemCount);
        // done, captured, shots, count, interval, bulb, h, m, s, custom, aperture, shutter, iso, ev, wb, ct, bracket
        assertArrayEquals(new int[]{0, 0, 5, 0, 120, 0, 7, 5, 0, 1, 800, 0x000100FA, 100, 0, 4, 20, 2, 2, 3},
                shot.items.get(0));
        assertArrayEquals(new int[]{0, 0, 3, 0, 0, 30000, 0, 0, 0, 0, 400, 0x000100FA, 100, 0, 2, 20, 0, 0, 0},
                shot.items.get(1));
        assertNull("the panel closed", first(root, ProgramShotPanel.class));

        tap("Program");                                // the same programs again
        assertEquals(2, capture().itemCount);
        assertTrue(dialogTexts().isEmpty());
    }

    // ---- J29 ---------------------------------------------------------------------------------

    /** The camera's mode decides the bracketing types; Start sends the panel's item with smart mode 101. */
    @Test
    public void j29Bracketing() {
        box.camera.setProperty(0x500E, 2);                         // the body's dial on P
        tap("Advanced");
        tap("HDR");
        assertDialog("The camera mode must be M, A or S.");
        dialogTap("OK");
        start();
        assertDialog("The setup is not finished.");
        dialogTap("OK");

        box.camera.setProperty(0x500E, 4);                         // turned to S: EV, shutter or ISO
        tap("Program");
        tap("HDR");
        tap("Bracketing type");
        assertTrue(AppHost.texts(root).containsAll(Arrays.asList("EV", "Shutter speed", "ISO")));
        tap("ISO");
        tap("Bracketing step");
        type(root, 0, "2");
        tapIcon(R.drawable.nav_back);
        tap("Bracketing count");
        type(root, 0, "5");
        tapIcon(R.drawable.nav_back);
        Shot shot = capture();
        assertEquals(1, shot.mode);
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 5}, shot.items.get(0));
        assertArrayEquals(new int[]{0, 0, 101 << 1, 0}, box.camera.params(0x10));
        tap("HDR");
        tap("Bracketing step");
        type(root, 0, "300");                                      // past a byte: held at 127
        tapIcon(R.drawable.nav_back);
        assertEquals(127, capture().items.get(0)[17]);

        box.camera.withheld.add(0xD0C0);                           // a body without bracketing
        try {
            reopenCamera();
            tap("Advanced");
            tap("Program");
            tap("HDR");
            assertDialog("The current camera does not support this feature.");
            dialogTap("OK");
            tap("Program");                            // the menu still opens panels
            assertNotNull(first(root, ProgramShotPanel.class));
        } finally {
            box.camera.withheld.clear();
        }
    }

    // ---- J30 ---------------------------------------------------------------------------------

    /** The focus stack item goes out in a mode-2 ShotInfo with smart mode 100; the camera stacks. */
    @Test
    public void j30FocusStacking() {
        tap("Advanced");
        tap("Focus stacking");
        tap("Photos");
        type(root, 0, "4");
        tapIcon(R.drawable.nav_back);
        tap("Direction");
        tap("Far to near");
        tap("Focus step");
        tap("50");
        tap("Step count");
        type(root, 0, "2");
        tapIcon(R.drawable.nav_back);
        Shot shot = capture();
        assertEquals(2, shot.mode);
        // done, captured, shots, count, interval, bulb, h, m, s, custom, direction, focus step, step count ...
        assertArrayEquals(new int[]{0, 0, 1, 4, 0, 0, 0, 0, 0, 0, 1, 50, 2, 0, 0, 0, 0, 0, 0}, shot.items.get(0));
        assertArrayEquals(new int[]{0, 0, 100 << 1, 0}, box.camera.params(0x10));
        assertDialog("Do you want to download the photos from the camera and merge them?");
        dialogBack();

        box.camera.withheld.add(0x9201);                           // a body without focus drive
        try {
            reopenCamera();
            tap("Advanced");
            tap("Program");
            tap("Focus stacking");
            assertDialog("The current camera does not support this feature.");
            dialogTap("OK");
            tap("Program");
            assertNotNull(first(root, ProgramShotPanel.class));
        } finally {
            box.camera.withheld.clear();
        }
    }

    // ---- J31 ---------------------------------------------------------------------------------

    /** ND steps multiply the camera's shutter time: it is shot as bulb, or a listed speed is set, shot and restored. */
    @Test
    public void j31AutoFilter() {
        box.camera.setProperty(0xD100, 0x00010FA0);                // 1/4000 s on the body
        tap("Advanced");
        tap("Filter");
        View panel = first(root, AutoFilterPanel.class);
        assertTrue(AppHost.waitFor(() -> text(panel, "1/4000s") != null, 3000));
        int n = count(0x10);
        start();                                                   // no filter yet: nothing to shoot
        AppHost.run(500);
        assertEquals(n, count(0x10));

        tapIcon(R.drawable.icon_add);
        tap("f-stops 10/ 3.0/ ND 1024");
        tapIcon(R.drawable.icon_add);
        tap("f-stops 3/ 0.9/ ND 8");
        tap("Bulb");
        tap("On");
        assertNotNull(text(panel, "1/4000s -> 2.0s(Bulb)"));
        int sets = box.camera.propertySets().size(), from = box.camera.commands().size();
        Shot bulb = capture();                                     // 1/4000 x 1024 x 8 = 2.048 s of bulb
        assertEquals(0, bulb.mode);
        assertEquals(2048, bulb.items.get(0)[5]);
        tap("Bulb");                                               // while it exposes: the next one at 2 s
        tap("Off");
        assertNotNull("2.048 s: the nearest listed speed", text(panel, "1/4000s -> 2s"));
        start();
        assertTrue(AppHost.waitFor(() -> box.camera.propertySets().size() == sets + 2 && count(0x10) == n + 2, 6000));
        List<long[]> set = box.camera.propertySets().subList(sets, sets + 2);
        assertArrayEquals(new long[]{0xD100, 0x00020001}, set.get(0));
        assertArrayEquals(new long[]{0xD100, 0x00010FA0}, set.get(1));
        List<Integer> sent = box.camera.commands().subList(from, box.camera.commands().size());
        int shot = sent.lastIndexOf(0x10);
        assertTrue("set, shoot, restore: " + sent, sent.indexOf(0x82) < shot && sent.lastIndexOf(0x82) > shot);
    }

    /** The filter time against the camera's list: exact, nearest, bulb only past 1 s, bulb past 31 s. */
    @Test
    public void filterTimes() {
        box.camera.setProperty(0xD100, 0x000100FA);                // 1/250 s on the body
        tap("Advanced");
        tap("Filter");
        View panel = first(root, AutoFilterPanel.class);
        assertTrue(AppHost.waitFor(() -> text(panel, "1/250s") != null, 3000));
        tapIcon(R.drawable.icon_add);
        tap("f-stops 1/ 0.3/ ND 2");
        assertNotNull(text(panel, "1/250s -> 1/125s"));
        tap("Bulb");
        tap("On");
        assertNotNull("bulb only past 1 s", text(panel, "1/250s -> 1/125s"));
        tapIcon(R.drawable.icon_add);
        tap("f-stops 10/ 3.0/ ND 1024");
        assertNotNull(text(panel, "1/250s -> 8.2s(Bulb)"));
        tap("Bulb");
        tap("Off");
        assertNotNull("8.19 s: 8 s is nearer than 10 s", text(panel, "1/250s -> 8s"));
        tapIcon(R.drawable.icon_add);
        tap("f-stops 4/ 1.2/ ND 16");
        assertNotNull("past 31 s", text(panel, "1/250s -> 131s(Bulb)"));
        tap("\u2461 f-stops 10/ 3.0/ ND 1024");                    // the second filter becomes 5 stops
        tap("f-stops 5/ 1.5/ ND 32");
        assertNotNull(text(panel, "1/250s -> 4s"));
    }
}
