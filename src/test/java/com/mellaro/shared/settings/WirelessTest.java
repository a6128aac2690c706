/*
 * Drives the app's Wireless settings screen end to end under Robolectric against a box started
 * from a test folder, and checks both what the screen shows and the text control lines the box
 * receives. openWireless launches the app, waits until the current device is valid, then opens the
 * screen, while the helpers read list rows and single fields, fill input dialogs and wait through
 * the apply countdown. The one test runs its steps in a fixed order, each relying on the box state
 * the previous one left: rename with a new password, bridge a secured access point, forget it,
 * then bridge an open one and cancel the countdown.
 */
package com.mellaro.shared.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.dialog.MessageDialog;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import box.Box;

/** J20 Wireless: Settings -> Device settings -> Wireless against the box's access points. */
@RunWith(RobolectricTestRunner.class)
public class WirelessTest {
    private static Box box;

    @AfterClass
    public static void stopBox() {
        // Stays null when openWireless failed before returning a box.
        if (box != null) box.stop();
    }

    /** The box, the app until it found it, then Settings -> Device settings -> Wireless, loaded. */
    static Box openWireless(Box running, String folder) throws Exception {
        // A running box is reused; otherwise one is started from target/test-box/<folder>, and it
        // is returned so the caller can stop it later.
        Box b = running != null ? running : AppHost.startBox(new File("target/test-box/" + folder));
        Ui.activity = AppHost.launch();
        assertTrue("box not found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        Ui.openSettingsRow(R.id.setting_device_settings);
        Ui.tap(R.id.sec_wireless);
        // Loading counts as done once the access point list has any row.
        assertTrue("wireless not loaded", AppHost.waitFor(() -> rows().size() > 0, 10000));
        return b;
    }

    /** The access point rows: ssid, then "bridged" and "secured" where their icons show. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) Ui.find(R.id.sec_ap_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            // Each row becomes one string, for example "HomeNet bridged secured", or "CafeFree"
            // when neither icon is visible, so a whole list compares as a single toString().
            rows.add(Ui.text(cell, R.id.cell_ap_ssid)
                    + (cell.findViewById(R.id.cell_ap_bridged).getVisibility() == View.VISIBLE ? " bridged" : "")
                    + (cell.findViewById(R.id.cell_ap_security).getVisibility() == View.VISIBLE ? " secured" : ""));
        }
        return rows;
    }

    static View row(String ssid) {
        ViewGroup list = (ViewGroup) Ui.find(R.id.sec_ap_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is exact and the first matching cell wins; null when no cell carries that
            // ssid.
            if (ssid.equals(Ui.text(list.getChildAt(i), R.id.cell_ap_ssid))) return list.getChildAt(i);
        }
        return null;
    }

    static String shown(int id) {
        return Ui.text(Ui.screen().getView(), id);
    }

    /** Types text into the one-line input dialog that the row opened and confirms it. */
    static void enter(int rowId, String text) {
        Ui.tap(rowId);
        // The dialog is found by its fragment tag, waiting up to 2000 ms for it to appear.
        MessageDialog d = Ui.dialog("SingleInputDialog", 2000);
        ((EditText) d.getView().findViewById(R.id.dlg_input)).setText(text);
        Ui.ok(d);
    }

    /** Waits out the 10 s apply countdown (the button counting down), after which the screen reloads. */
    static void sitThroughCountdown() {
        MessageDialog d = Ui.dialog("TimeoutDialog", 3000);
        assertNotNull("no countdown", d);
        // The OK button reading "9" shows the countdown has started ticking.
        assertTrue(AppHost.waitFor(() -> "9".contentEquals(((android.widget.TextView) d.getView().findViewById(R.id.dlg_ok)).getText()), 3000));
        // 13000 ms leaves 3 s of slack over the 10 s countdown before the dialog must be gone.
        assertTrue(AppHost.waitFor(() -> !d.isAdded(), 13000));
    }

    @Test
    public void j20_wireless() throws Exception {
        box = openWireless(null, "wireless");
        // Waits because the box's values arrive after the screen has loaded.
        assertTrue(AppHost.waitFor(() -> "DSLRBox-01".equals(shown(R.id.sec_item_ssid)), 5000));
        assertEquals("DSLRBox-01", shown(R.id.sec_item_wifi)); // the phone's network
        assertEquals("On", shown(R.id.sec_item_security));
        // HomeNet is the box's wan at the start, so it is the only row marked bridged.
        assertEquals("[HomeNet bridged secured, CafeFree, Office-5G secured, Other network...]", rows().toString());
        View save = Ui.find(R.id.nav_edit);
        // Save stays disabled until an accepted edit.
        assertFalse(save.isEnabled());

        // An empty name is ignored; one over 32 characters is refused; then a new name and password.
        enter(R.id.sec_wifi_ssid, "");
        // The name is 33 characters, one over the limit of 32.
        enter(R.id.sec_wifi_ssid, "A-name-of-thirty-three-characters");
        MessageDialog error = Ui.dialog("MessageDialog", 2000);
        assertEquals("The SSID is too long.", Ui.message(error));
        Ui.ok(error);
        assertEquals("DSLRBox-01", shown(R.id.sec_item_ssid));
        // Neither the empty name nor the refused one enables save.
        assertFalse(save.isEnabled());
        enter(R.id.sec_wifi_ssid, "Studio Box");
        enter(R.id.sec_wifi_security, "newpass123");
        assertEquals("Studio Box", shown(R.id.sec_item_ssid));
        assertTrue(save.isEnabled());
        Ui.tap(save);
        assertTrue(AppHost.waitFor(() -> Ui.fm().findFragmentByTag("TimeoutDialog") != null, 5000));
        // Both edits travel in one set command with quoted values.
        assertEquals("set ssid=\"Studio Box\" password=\"newpass123\"", box.lastCommand());
        sitThroughCountdown();
        // After the countdown the screen reloads: the last command is the list request, and save
        // is disabled again.
        assertTrue(AppHost.waitFor(() -> box.lastCommand().equals("get wlan_ap_list") && !save.isEnabled(), 8000));
        assertEquals("Studio Box", shown(R.id.sec_item_ssid));

        // A secured access point asks for its password, then the box bridges to it.
        Ui.tap(row("Office-5G"));
        MessageDialog bridging = Ui.dialog("APBridgingDialog", 2000);
        ((EditText) bridging.getView().findViewById(R.id.dlg_ap_password)).setText("office-pass");
        Ui.ok(bridging);
        // commands() is searched rather than lastCommand() because other requests may follow the
        // set; the bssid is the one the list reported.
        assertTrue(AppHost.waitFor(() -> box.commands().contains(
                "set wan_ssid=\"Office-5G\" wan_bssid=\"02:1a:11:f0:00:03\" wan_password=\"office-pass\""), 5000));
        sitThroughCountdown();
        // The newly bridged network is expected first in the list.
        assertTrue(AppHost.waitFor(() -> rows().get(0).equals("Office-5G bridged secured"), 8000));

        // The bridged one is forgotten after asking.
        Ui.tap(row("Office-5G"));
        MessageDialog forget = Ui.dialog("forget.network", 2000);
        Ui.ok(forget);
        // No row is bridged any more: bridging Office-5G replaced HomeNet as the wan, and
        // forgetting Office-5G cleared it.
        assertTrue(AppHost.waitFor(() -> rows().toString().equals(
                "[HomeNet secured, CafeFree, Office-5G secured, Other network...]"), 8000));
        assertTrue(box.commands().contains("remove_ap Office-5G"));

        // An open one is bridged at once.
        Ui.tap(row("CafeFree"));
        // An open network sends an empty password without asking first.
        assertTrue(AppHost.waitFor(() -> box.commands().contains(
                "set wan_ssid=\"CafeFree\" wan_bssid=\"02:1a:11:f0:00:02\" wan_password=\"\""), 5000));
        MessageDialog applying = Ui.dialog("TimeoutDialog", 3000);
        assertNotNull(applying);
        // The box already holds the new wan before the countdown ends.
        assertEquals("CafeFree", box.wanSsid);
        // List loads are counted before the cancel so that any reload afterwards shows up as a
        // higher count.
        long loads = box.commands().stream().filter("get wlan_ap_list"::equals).count();
        applying.getDialog().cancel();                                  // the back key closes the countdown
        // Runs past the full 10 s countdown, after which a reload would have happened had the
        // countdown completed.
        AppHost.run(11000);
        assertEquals("reloaded by a closed countdown", loads, box.commands().stream().filter("get wlan_ap_list"::equals).count());
        Ui.home();
    }
}

