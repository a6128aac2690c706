/*
 * Starts a simulated box with a set id, ssid, kernel and version, launches the app, and checks
 * what the scan stored about the box. It also checks that this kernel brings up the firmware
 * warning dialog, which is found by its fragment tag. Then it renames the box, pulls to refresh,
 * and waits for the new title and a fresh warning. dismissWarnings clears the dialogs between the
 * two scans. comparesKernelVersions checks Version ordering on its own.
 */
package com.mellaro.shared.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.MenuButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import box.Box;

/** J2: the scan at start and on pull-to-refresh finds the box; an old kernel brings the warning. */
@RunWith(RobolectricTestRunner.class)
public class FindBoxTest {

    @Test
    public void scanFindsBoxAndWarnsOfOldFirmware() throws Exception {
        Box box = AppHost.startBox(Files.createTempDirectory("box").toFile());
        box.id = "DSLRBox-7A";
        box.ssid = "Studio Box";
        box.kernel = "4.4.14.10000";
        box.version = "1.0.9";
        try {
            MainActivity activity = AppHost.launch();
            DeviceInfo device = Setting.instance().currentDevice;
            // Polls for up to 20 s, because the first scan has to find the box before any of its
            // fields can be checked.
            assertTrue("box not found", AppHost.waitFor(device::isValid, 20000));
            MainView home = Ui.find(activity, MainView.class);
            assertTrue(AppHost.waitFor(() -> Ui.<MenuButton>field(home, "_indicatorStatus").isEnabled(), 5000));
            // what the box's reply said, as the app keeps it
            assertEquals("dslrbox-7a", device.name);
            assertEquals("Studio Box", device.title);
            assertEquals("mobiledslr-l1", device.model);
            assertEquals("4.4.14.10000", device.kernelVersion.toString());
            // The three-part "1.0.9" comes back with a fourth part of 0.
            assertEquals("1.0.9.0", device.version.toString());
            assertEquals(AppHost.BOX_ADDRESS, device.ip);

            // The expected text is built from the app's own string resource with the kernel
            // version filled in, so a wording change does not break the test.
            String warning = activity.getString(R.string.firmware_version_is_too_old, "4.4.14.10000");
            assertTrue(AppHost.waitFor(() -> warningShown(activity, warning), 5000));
            dismissWarnings(activity);

            // the box is renamed; a pull on the home screen scans again and learns the new name
            box.ssid = "Studio Box 2";
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.getParent();
            Ui.pull(refresh);
            // Checked at once: the pull itself has to set the refreshing state.
            assertTrue("pull did not start a scan", refresh.isRefreshing());
            assertTrue(AppHost.waitFor(() -> "Studio Box 2".equals(device.title), 10000));
            assertTrue(AppHost.waitFor(() -> warningShown(activity, warning), 5000));
            // By the time the new scan's warning shows, the refreshing state has been cleared.
            assertFalse(refresh.isRefreshing());
        } finally {
            // The box is stopped even when an assertion fails.
            box.stop();
        }
    }

    /** Taps OK on each warning shown (one per scan end) until the scans are over and none is left. */
    private static void dismissWarnings(MainActivity activity) {
        // At most 10 rounds. Each round waits for the scan to end, lets 300 ms run, and dismisses
        // the dialog under the tag if there is one.
        for (int i = 0; i < 10; i++) {
            AppHost.waitFor(() -> !QSCtl.instance().isScanning(), 5000);
            AppHost.run(300);
            DialogFragment dialog = warningDialog(activity);
            if (dialog == null) {
                return;
            }
            Ui.tap(Ui.text(dialog.getDialog().getWindow().getDecorView(), "OK"));
            // The dialog under the tag must be gone or replaced by another instance before the
            // next round looks again.
            assertTrue(AppHost.waitFor(() -> warningDialog(activity) != dialog, 2000));
        }
        // Reached only if a dialog was still shown in all 10 rounds.
        throw new AssertionError("warnings keep coming");
    }

    private static DialogFragment warningDialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("firmware.version.dialog");
    }

    private static boolean warningShown(MainActivity activity, String warning) {
        DialogFragment dialog = warningDialog(activity);
        // Every link is checked for null in turn: the fragment, then its dialog, then whether it
        // is showing and holds the text.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
                && AppHost.texts(dialog.getDialog().getWindow().getDecorView()).contains(warning);
    }

    @Test
    public void comparesKernelVersions() {
        Version min = Version.version("4.4.14.10100");
        assertTrue(Version.version("4.4.14.10000").compare(min) < 0);
        // Parts compare as numbers: 9 < 14 in the third part, so this is lower even though its
        // fourth part is larger.
        assertTrue(Version.version("4.4.9.20000").compare(min) < 0);
        assertTrue(Version.version("4.4.14.10100").compare(min) == 0);
        assertTrue(Version.version("4.4.14.10200").compare(min) > 0);
        // The second part decides here: 10 > 4.
        assertTrue(Version.version("4.10.0.0").compare(min) > 0);
        // a suffix after the digits of a part is left out; missing parts count as 0
        assertTrue(Version.version("4.4.14.10100-rc1").compare(min) == 0);
        assertTrue(Version.version("4.4").compare(min) < 0);
    }
}
