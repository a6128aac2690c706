package com.mellaro.shared.dslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.settings.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.Box;

/** J23: the connect overlay until the camera answers; the camera button switches between found boxes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    @Test
    public void overlayUntilCameraAnswersThenSwitchBoxes() throws Exception {
        CameraScreen s = CameraScreen.homeWithoutBox();
        Box second = null;
        try {
            // No box yet: the camera screen opens under the connect overlay, which offers a new search.
            s.tapDslrTile();
            DSLRConnectView overlay = s.view.dcv;
            TextView banner = (TextView) overlay.findViewById(R.id.dslr_connect_banner);
            AppHost.run(1000);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(s.activity.getString(R.string.search_aurga_again), banner.getText().toString());

            // The box comes up; the running search finds it and the banner says so.
            s.box = CameraScreen.startBox("connect", AppHost.BOX_ADDRESS);
            assertTrue(AppHost.waitFor(() -> s.activity.getString(R.string.connect_camera_and_search_again)
                    .equals(banner.getText().toString()), 15000));
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertFalse(s.box.camera.commands().contains(1));

            // A tap on the banner asks the camera (cmd 1, then 0xFE); the overlay goes and the menu names the box.
            s.tap(banner);
            assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.GONE, 8000));
            assertEquals(0x01, (int) s.box.camera.commands().get(0));
            assertEquals(0xFE, (int) s.box.camera.commands().get(1));
            assertEquals("D750", DSLRClient.instance().cameraInfo.model);
            s.press(s.view.infoPanel, 0.5f, 0.02f, 50);
            AppHost.run(500);
            assertNotNull(CameraScreen.text(s.view.menuPanel, "DSLRBox-01"));

            // A second box: the camera button searches (one box known), then offers both.
            String[] a = AppHost.BOX_ADDRESS.split("\\.");
            second = CameraScreen.startBox("connect2", a[0] + "." + a[1] + "." + a[2] + "." + (Integer.parseInt(a[3]) + 100));
            second.id = "dslrbox02";
            second.ssid = "DSLRBox-02";
            assertTrue(AppHost.waitFor(() -> !QSCtl.instance().isScanning(), 10000));   // the app's own search is over
            System.setProperty("box.address", second.address);
            s.tap(s.view.menuPanel, "DSLRBox-01");
            assertTrue(AppHost.waitFor(() -> Setting.instance().devices.size() == 2, 10000));
            s.tap(s.view.menuPanel, "DSLRBox-01");
            AppHost.run(500);
            DialogFragment picker = (DialogFragment) s.view.menuPanel.fragment.getFragmentManager().findFragmentByTag("select.camera");
            View dialog = picker.getDialog().getWindow().getDecorView();
            ListView list = CameraScreen.find(dialog, ListView.class);
            assertEquals(2, list.getCount());
            TextView row = CameraScreen.text(dialog, "DSLRBox-02");
            int at = list.getPositionForView(row);
            list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, at);
            CameraScreen.text(dialog, s.activity.getString(R.string.select)).performClick();
            Box b2 = second;
            assertTrue(AppHost.waitFor(() -> b2.camera.commands().contains(0x85) && DSLRClient.instance().cameraInfo != null, 10000));
            AppHost.run(500);
            assertEquals(b2.address, Setting.instance().currentDevice.ip);
            assertNotNull(CameraScreen.text(s.view.menuPanel, "DSLRBox-02"));
            assertEquals(View.GONE, overlay.getVisibility());
        } finally {
            s.close();
            if (second != null) second.stop();
        }
    }
}
