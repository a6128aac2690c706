/*
 * Checks, through the Wireless and firmware screens, how the app shows the box's replies, which
 * names and passwords it refuses, and which firmware image it names. One box is started before the
 * class and stopped after it. Tests change its fields (name, password, access points) before
 * opening a screen, using WirelessTest's helpers and Ui for the taps. No method order is fixed, so
 * tests set up the state they check themselves, as ssidAndPasswordChecks does by resetting the
 * box.
 */
package com.mellaro.shared.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.dialog.MessageDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import box.Box;

/** The rules the settings jobs rest on, through the screens: the box's replies, input checks, firmware choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private static Box box;

    @BeforeClass
    public static void startBox() throws Exception {
        box = AppHost.startBox(new File("target/test-box/settings-rules"));
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    @Test
    public void boxInfoAndAccessPointList() throws Exception {
        // A name with spaces, no password; the bridged one listed first however weak; icons by signal.
        box.ssid = "Studio Box 2";
        box.password = "";
        box.wanSsid = "Bridged";
        box.accessPoints.clear();
        box.accessPoints.add(new Box.AccessPoint("Weak", "02:00:00:00:00:0a", false, 10, false));
        box.accessPoints.add(new Box.AccessPoint("Bridged", "02:00:00:00:00:0b", true, 5, true));
        box.accessPoints.add(new Box.AccessPoint("Mid", "02:00:00:00:00:0c", true, 70, false));
        box.accessPoints.add(new Box.AccessPoint("Strong", "02:00:00:00:00:0d", false, 71, false));
        box.accessPoints.add(new Box.AccessPoint("Low", "02:00:00:00:00:0e", false, 11, false));
        WirelessTest.openWireless(box, null);
        assertEquals("Studio Box 2", WirelessTest.shown(R.id.sec_item_ssid));
        // Off while the box has no password; the second visit, after a password is set, reads On.
        assertEquals("Off", WirelessTest.shown(R.id.sec_item_security));
        assertEquals("[Bridged bridged secured, Strong, Mid secured, Low, Weak, Other network...]",
                WirelessTest.rows().toString());
        // Signals one apart get different icons, 71 and 70 wifi3 and wifi2, 11 and 10 wifi1 and
        // wifi0, which pins the icon bounds between those pairs.
        assertSignal("Strong", R.drawable.wifi3);
        assertSignal("Mid", R.drawable.wifi2);
        assertSignal("Low", R.drawable.wifi1);
        assertSignal("Weak", R.drawable.wifi0);
        // The row for adding a network keeps its signal view's space but shows no icon.
        assertEquals(View.INVISIBLE, WirelessTest.row("Other network...").findViewById(R.id.cell_ap_signal).getVisibility());

        // With a password the box is secured; an empty list leaves the row to add one.
        box.password = "a password";
        box.accessPoints.clear();
        // Back and in again so the screen is built from the changed box; the wait ends once a
        // single row is left.
        Ui.tap(R.id.nav_back);
        Ui.tap(R.id.sec_wireless);
        assertTrue(AppHost.waitFor(() -> WirelessTest.rows().size() == 1, 10000));
        assertEquals("On", WirelessTest.shown(R.id.sec_item_security));
        assertEquals("[Other network...]", WirelessTest.rows().toString());
        Ui.home();
    }

    /**
     * Two drawables loaded from the same resource are different objects but share a ConstantState,
     * so the states are compared, with the ssid as the failure message.
     */
    private static void assertSignal(String ssid, int drawable) {
        ImageView icon = (ImageView) WirelessTest.row(ssid).findViewById(R.id.cell_ap_signal);
        assertEquals(ssid, Ui.activity.getResources().getDrawable(drawable).getConstantState(),
                icon.getDrawable().getConstantState());
    }

    @Test
    public void ssidAndPasswordChecks() throws Exception {
        // Puts the name back to DSLRBox-01 whatever an earlier test set, since no test order is
        // fixed here.
        box.resetFactory();
        WirelessTest.openWireless(box, null);
        assertTrue(AppHost.waitFor(() -> "DSLRBox-01".equals(WirelessTest.shown(R.id.sec_item_ssid)), 5000));
        View save = Ui.find(R.id.nav_edit);

        String[][] refusedNames = {{"two\nlines", "The SSID contains invalid characters."},
                {"a-name-of-33-characters-is-refus", "The SSID is too long."}};
        // The second name is 32 characters as written, and the appended d makes it 33, one more
        // than the 32-character name that is accepted next.
        refusedNames[1][0] += "d";
        for (String[] c : refusedNames) {
            WirelessTest.enter(R.id.sec_wifi_ssid, c[0]);
            MessageDialog error = Ui.dialog("MessageDialog", 2000);
            assertEquals(c[1], Ui.message(error));
            Ui.ok(error);
            // A refused name leaves the shown name as it was.
            assertEquals("DSLRBox-01", WirelessTest.shown(R.id.sec_item_ssid));
        }
        assertFalse(save.isEnabled());
        WirelessTest.enter(R.id.sec_wifi_ssid, "a-name-of-32-characters-is-taken");
        assertEquals("a-name-of-32-characters-is-taken", WirelessTest.shown(R.id.sec_item_ssid));
        assertTrue(save.isEnabled());
        // Taking the first name back leaves nothing to save.
        WirelessTest.enter(R.id.sec_wifi_ssid, "DSLRBox-01");
        // Save follows whether the entries differ from the box's values, not whether anything was
        // edited.
        assertFalse(save.isEnabled());

        // Lengths 7 and 33 lie just outside the 8 to 32 range, and the 8 and 32 in the next loop
        // are its bounds, which pass.
        for (String refused : new String[] {"7-chars", "a-password-of-33-characters-long!"}) {
            WirelessTest.enter(R.id.sec_wifi_security, refused);
            MessageDialog error = Ui.dialog("MessageDialog", 2000);
            assertEquals("The password must have 8 to 32 characters.", Ui.message(error));
            Ui.ok(error);
            // Save stays off because the name is the box's again and no valid password has been
            // entered yet.
            assertFalse(save.isEnabled());
        }
        for (String taken : new String[] {"8-chars!", "a-password-of-32-characters-long"}) {
            WirelessTest.enter(R.id.sec_wifi_security, taken);
            // A 100 ms wait with no error dialog counts as acceptance.
            assertNull(Ui.dialog("MessageDialog", 100));
            assertTrue(save.isEnabled());
        }
        Ui.tap(save);
        assertTrue(AppHost.waitFor(() -> Ui.fm().findFragmentByTag("TimeoutDialog") != null, 5000));
        // Only the last accepted password is sent, quoted inside the set command.
        assertEquals("set password=\"a-password-of-32-characters-long\"", box.lastCommand());
        Ui.home();
    }

    @Test
    public void firmwareVersionsAndMd5() throws Exception {
        Ui.activity = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        File fw = new File(Setting.getDataDir(), "fw");
        // No image here: the download-only entry has nothing to name.
        assertEquals("Could not connect to the upgrade server.", firmwareCheck());
        // Versions compare field by field (4.4.15.10 above 4.4.15.2); a name whose md5 is not the file's is passed over.
        DeviceSettingsTest.image(fw, "4.4.15.2", "a", true);
        DeviceSettingsTest.image(fw, "4.4.15.10", "b", true);
        DeviceSettingsTest.image(fw, "4.4.16.0", "c", false);
        assertEquals("Could not connect to the upgrade server. The local firmware version is 4.4.15.10.", firmwareCheck());

        // Below the built-in image, the built-in one counts.
        for (File f : fw.listFiles()) assertTrue(f.delete());
        // In the last field 9 < 10100, so this image is below the built-in 4.4.14.10100 and the
        // built-in version is named.
        DeviceSettingsTest.image(fw, "4.4.14.9", "d", true);
        assertEquals("Could not connect to the upgrade server. The local firmware version is 4.4.14.10100.", firmwareCheck());

        // ...and as it is not newer than the box's 4.4.14.10200, no upgrade is offered.
        Ui.openSettingsRow(R.id.setting_device_settings);
        Ui.tap(R.id.sec_firmware_upgrade);
        MessageDialog check = Ui.dialog("DownloadFirmwareDialog", 2000);
        View close = check.getView().findViewById(R.id.dlg_cancel);
        assertTrue(AppHost.waitFor(close::isEnabled, 15000));
        assertEquals("Could not connect to the upgrade server to get the latest firmware.", Ui.message(check));
        Ui.tap(close);
        assertNull(Ui.dialog("Upgrade.Dialog", 300));
        Ui.home();
    }

    /** Settings -> Firmware: what the dialog says once the check is over; then it is closed. */
    private static String firmwareCheck() {
        // Waits up to 15 s for the close button to turn on, which marks the end of the check, and
        // reads the message before the tap closes the dialog.
        Ui.openSettingsRow(R.id.setting_firmware);
        MessageDialog check = Ui.dialog("Download Firmware", 2000);
        View close = check.getView().findViewById(R.id.dlg_cancel);
        assertTrue(AppHost.waitFor(close::isEnabled, 15000));
        String said = Ui.message(check);
        Ui.tap(close);
        return said;
    }
}
