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
import com.mellaro.shared.dslr.DSLRSceneView;
import com.mellaro.shared.dslr.InfoPanel;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.settings.Setting;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import box.Box;
/**
 * Camera bridging, scenes, the settings panel, stacking status and recording (jobs J32-J36) run
 * as a user taps them, against the box stand-in's camera.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraFunctionsTest extends CameraScreen {

    // ---- J32 ---------------------------------------------------------------------------------

    /** Sync sends the shot to every box found; continuous only to the cameras picked. */
    @Test
    public void j32CameraBridging() throws Exception {
        String[] a = AppHost.BOX_ADDRESS.split("\\.");              // a second box on the same network
        String address2 = a[0] + "." + a[1] + "." + a[2] + "." + (Integer.parseInt(a[3]) + 100) % 254;
        Box box2 = Box.start(new File("target/camerafn/box2"), address2);
        box2.id = "dslrbox02";
        box2.ssid = "DSLRBox-02";
        System.setProperty("box.address", AppHost.BOX_ADDRESS + "," + address2);
        try {
            View info = first(root, InfoPanel.class);              // a tap on the picture: the menu
            int[] l = new int[2];
            info.getLocationInWindow(l);
            touch(MotionEvent.ACTION_DOWN, l[0] + 5, l[1] + info.getHeight() - 5);
            touch(MotionEvent.ACTION_UP, l[0] + 5, l[1] + info.getHeight() - 5);
            tap("DSLRBox-01");                                     // one box known: search again
            assertTrue(AppHost.waitFor(() -> Setting.instance().devices.size() == 2, 5000));
            tap("Advanced");
            tap("Bridging");
            int n1 = count(0x10), n2 = count(box2, 0x10);
            start();                                               // Sync: every box
            assertTrue(AppHost.waitFor(() -> count(box2, 0x10) == n2 + 1 && count(0x10) == n1 + 1, 5000));
            for (Box b : new Box[]{box, box2}) {
                Shot shot = Shot.decode(b.camera.payload(0x10));
                assertEquals(0, shot.mode);
                assertArrayEquals(new int[19], shot.items.get(0));
            }

            tap("Mode");
            tap("Continuous");
            start();                                               // no camera picked yet
            AppHost.run(1500);
            assertEquals(n2 + 1, count(box2, 0x10));
            tapIcon(R.drawable.icon_add);
            assertNotNull(text(root, "DSLRBox-01"));
            tap("DSLRBox-02");
            tap("Interval");
            type(root, 0, "200");
            tapIcon(R.drawable.nav_back);
            start();
            assertTrue(AppHost.waitFor(() -> count(box2, 0x10) == n2 + 2, 5000));
            AppHost.run(1500);
            assertEquals("only the picked camera", n1 + 1, count(0x10));
        } finally {
            System.setProperty("box.address", AppHost.BOX_ADDRESS);
            box2.stop();
        }
    }

    // ---- J33 ---------------------------------------------------------------------------------

    /** A stacking scene sets the smart mode the next capture carries; a preset hands over its program. */
    @Test
    public void j33Scenes() {
        box.camera.setProperty(0x500E, 1);                         // the body's dial on M
        tap("Scene");
        tap("Stacking");
        tapIcon(R.drawable.nav_back);                              // back without a choice: a plain shot
        Shot plain = capture();
        assertEquals(0, plain.mode);
        assertEquals(0, box.camera.params(0x10)[2]);

        tap("Stacking");
        tap("HDR");
        Shot hdr = capture();
        assertEquals(2 << 1, box.camera.params(0x10)[2]);
        assertEquals(1, hdr.mode);
        // shots 1, interval 1; in M the shutter is bracketed (type 2), step 2, 3 photos
        assertArrayEquals(new int[]{0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 3}, hdr.items.get(0));
        tap("Stacking");
        tap("Long exposure (sunset and sunrise)");
        Shot sunset = capture();
        assertEquals(3 << 1, box.camera.params(0x10)[2]);
        assertArrayEquals(new int[]{0, 0, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, sunset.items.get(0));

        box.camera.setProperty(0x500E, 3);                         // A: the preset puts the camera in M
        tap("Preset");
        int sets = box.camera.propertySets().size();
        tap(first(root, DSLRSceneView.SceneTVC.class));
        assertTrue(AppHost.waitFor(() -> box.camera.propertySets().size() > sets, 3000));
        assertEquals(1, box.camera.params(0x90C2)[0]);             // control by phone
        assertArrayEquals(new long[]{0x500E, 1}, box.camera.propertySets().get(sets));
        AppHost.run(1000);
        Shot preset = capture();
        assertEquals(0, box.camera.params(0x10)[2]);
        assertEquals(1, preset.mode);
        // a program at the camera's exposure: interval 2 s, custom, F4, 1/250, ISO 100, 0 EV, AWB, 20
        assertArrayEquals(new int[]{0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 400, 0x000100FA, 100, 0, 2, 20, 0, 0, 0},
                preset.items.get(0));

        tap("Stacking");
        tap("Dehaze");
        tap("Scene");                                              // scene mode off: a plain shot again
        Shot off = capture();
        assertEquals(0, off.mode);
        assertEquals(0, box.camera.params(0x10)[2]);
    }

    /** Each stacking scene gives its smart mode; a preset gives none. */
    @Test
    public void sceneCodes() {
        tap("Scene");
        String[] scenes = {"Full focus stacking", "HDR", "Long exposure (sunset and sunrise)",
                "Long exposure (daytime)", "Dehaze", "Light trails", "Smart focus stacking"};
        int[] modes = {102, 2, 3, 4, 200, 5, 1};
        for (int i = 0; i < scenes.length; i++) {
            tap("Stacking");
            tap(scenes[i]);
            assertEquals(scenes[i], modes[i], DSLRClient.instance().smartMode);
        }
        tap("Preset");
        List<DSLRSceneView.SceneTVC> tiles = all(root, DSLRSceneView.SceneTVC.class, new ArrayList<>());
        assertEquals(5, tiles.size());
        tap(tiles.get(4));
        assertEquals(0, DSLRClient.instance().smartMode);
    }

    // ---- J34 ---------------------------------------------------------------------------------

    /** Save to, storage and camera properties change the next capture; capture to device brings the photo. */
    @Test
    public void j34Settings() {
        box.files.listDelayMs = 1500;                              // a slow box: the storages come late
        tap("Settings");
        tap("Storage");
        assertTrue(AppHost.waitFor(() -> wheelData(0).size() > 3, 3000));
        wheel(0, 1);                                               // "Save photos to the device" while they load
        assertEquals(Arrays.asList("Off", "On"), wheelData(1));
        AppHost.run(2000);
        box.files.listDelayMs = 0;
        wheel(0, 0);                                               // Save to: Storage
        wheel(1, 1);
        wheel(0, 2);                                               // Storage: the second of the box's cards
        assertEquals(Arrays.asList("USB drive", "SD card"), wheelData(1));
        wheel(1, 1);
        wheel(0, 3);                                               // Image quality: JPEG Normal
        wheel(1, 1);
        wheel(0, 5);                                               // Image size: 4512x3008
        wheel(1, 1);
        tap("Settings");
        Shot shot = capture();
        assertEquals(0, shot.mode);
        assertEquals("SD", shot.path);
        assertArrayEquals("to the box, not to the phone", new int[]{0, 1, 0, 0}, box.camera.params(0x10));
        assertEquals(1, box.camera.property(0x5004));
        assertEquals("4512x3008", box.camera.propertyText(0x5003));

        File photos = new File(Setting.getDocumentPath(), "Camera/Shutterbox");
        int before = photos.list() == null ? 0 : photos.list().length;
        tap("Settings");
        tap("Storage");
        assertTrue(AppHost.waitFor(() -> wheelData(0).size() > 3, 3000));
        wheel(0, 1);
        wheel(1, 1);                                               // Save photos to the device: On
        tap("Settings");
        capture();
        assertArrayEquals(new int[]{0, 1 | 4, 0, 0}, box.camera.params(0x10));
        assertTrue("the photo came to the phone",
                AppHost.waitFor(() -> photos.list() != null && photos.list().length > before, 5000));
        tapIcon(R.drawable.nav_back);                              // its preview closes
        tap("Settings");                                           // back to the camera, off
        tap("Storage");
        assertTrue(AppHost.waitFor(() -> wheelData(0).size() > 3, 3000));
        wheel(0, 1);
        wheel(1, 0);
        wheel(0, 0);
        wheel(1, 0);
        tap("Settings");
    }

    // ---- J35 ---------------------------------------------------------------------------------

    /** Stacks the camera reports: the polls show their progress, then the result is offered to merge. */
    @Test
    public void j35StackingStatus() throws Exception {
        box.camera.setStacking(100, 3);
        reopenCamera();
        assertTrue(AppHost.waitFor(() -> text(root, "Shooting 0/3...") != null, 5000));
        int looked = count(0x73);
        box.camera.setStacked(box.camera.capturePhoto(), box.camera.capturePhoto(), box.camera.capturePhoto());
        assertDialog("Do you want to download the photos from the camera and merge them?");
        assertNull("the progress went away", text(root, "Shooting 0/3..."));
        assertEquals("each result photo was looked up", 3, count(0x73) - looked);
        dialogBack();                                              // not now
        int n = count(0x10);
        start();                                                   // the camera is free again
        assertTrue(AppHost.waitFor(() -> count(0x10) > n, 3000));

        box.camera.setStacking(100, 2);
        reopenCamera();
        assertTrue(AppHost.waitFor(() -> text(root, "Shooting 0/2...") != null, 5000));
        box.camera.setStacked(box.camera.capturePhoto(), box.camera.capturePhoto());
        assertDialog("Do you want to download the photos from the camera and merge them?");
        dialogTap("OK");
        assertTrue("the merge opens with both photos", AppHost.waitFor(() -> text(root, "Merge(2/2)") != null, 5000));
    }

    // ---- J36 ---------------------------------------------------------------------------------

    /** A recording the camera reports is ended by the start button, not while a panel is open. */
    @Test
    public void j36StopRecording() {
        box.camera.startRecording();                               // started on the camera body
        reopenCamera();
        tap("Advanced");
        tap("Program");
        int stops = count(0x25), shots = count(0x10);
        start();                                                   // a panel is open: nothing happens
        AppHost.run(500);
        assertEquals(stops, count(0x25));
        tapIcon(R.drawable.dslr_back);
        start();
        assertTrue(AppHost.waitFor(() -> (box.camera.state() & 0x8) == 0, 3000));
        assertEquals(stops + 1, count(0x25));
        assertEquals("no photo was taken", shots, count(0x10));
    }
}
