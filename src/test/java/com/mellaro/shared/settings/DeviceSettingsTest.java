/*
 * Drives Settings -> Device settings and the firmware screens against a simulated box through Ui,
 * checking dialog texts, the commands the box received and the firmware bytes it was sent. The
 * tests share one static box and run in name order, so j21 and j22 find it running, and
 * upgradeDialogOnResumeAndAfterFailedUpload, which sorts last, stops it. Each test begins with
 * start(). upgrade() walks the common path to the Upgrade offer, and image() writes local firmware
 * files whose md5 in the name may or may not match their content.
 */
package com.mellaro.shared.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.configuration.PackageManager;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.TimeoutDialog;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import box.Box;

/** J21 Factory reset and Restart, J22 Firmware, from Settings -> Device settings; the box's kernel is old. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceSettingsTest {
    /**
     * Created by the first start() and set back to null when the last test stops it, so stopBox
     * and any later start() can tell that it is gone.
     */
    private static Box box;

    /** The box (kernel 4.4.14.10000), the app until it found it, the old-firmware warning read and closed. */
    private static void start() throws Exception {
        // Only the first call creates the box, and its kernel is set before the app launches and
        // finds it.
        if (box == null) {
            box = AppHost.startBox(new File("target/test-box/device-settings"));
            box.kernel = "4.4.14.10000";
        }
        Ui.activity = AppHost.launch();
        assertTrue("box not found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        // The warning may not come: Ui.dialog waits up to 3 s and returns null if it did not
        // appear, and the test then goes on without tapping.
        MessageDialog warning = Ui.dialog("firmware.version.dialog", 3000);
        if (warning != null) Ui.ok(warning);
    }

    @AfterClass
    public static void stopBox() {
        if (box != null) box.stop();
    }

    /**
     * Countdown dialogs show their remaining seconds on this button, so tests poll it for values
     * such as 29 or 69.
     */
    private static String button(MessageDialog d) {
        return Ui.text(d.getView(), R.id.dlg_ok);
    }

    @Test
    public void j21_resetAndRestart() throws Exception {
        start();
        // Renamed so that the factory reset below can be seen to bring the name back to
        // DSLRBox-01.
        box.ssid = "Renamed";
        Ui.openSettingsRow(R.id.setting_device_settings);

        Ui.tap(R.id.sec_reboot);
        MessageDialog ask = Ui.dialog("reboot.dialog", 2000);
        assertEquals("Do you want to restart Mobile DSLR?", Ui.message(ask));
        Ui.ok(ask);
        MessageDialog countdown = Ui.dialog("TimeoutDialog", 5000);
        // The box already has the reboot command while the countdown is showing.
        assertEquals("reboot", box.lastCommand());
        assertEquals("Restart", Ui.text(countdown.getView(), R.id.dlg_title));
        // Reading 29 within 3 s shows that the countdown has started and ticked once below its 30
        // s.
        assertTrue(AppHost.waitFor(() -> "29".equals(button(countdown)), 3000));
        Ui.closeDialogs(); // the 30 s a user waits

        Ui.tap(R.id.sec_factory_reset);
        ask = Ui.dialog("reset.dialog", 2000);
        assertEquals("Caution: this will erase all settings on Mobile DSLR.", Ui.message(ask));
        assertEquals("Reset", button(ask));
        Ui.ok(ask);
        MessageDialog resetCountdown = Ui.dialog("TimeoutDialog", 5000);
        assertEquals("reset_factory", box.lastCommand());
        assertEquals("DSLRBox-01", box.ssid);
        assertEquals("Restart", Ui.text(resetCountdown.getView(), R.id.dlg_title));
        // Its 70 s start ticking once the restart countdown before it (one serial task queue) has run out.
        assertEquals(70, ((TimeoutDialog) resetCountdown).timeout);
        // home() dismisses the reset countdown and pops the back stack, so the next test starts
        // from the home screen.
        Ui.home();
    }

    @Test
    public void j22_firmware() throws Exception {
        start();
        File fw = new File(Setting.getDataDir(), "fw");
        File image = image(fw, "4.4.14.10300", "firmware 10300", true);
        // Version 10400 is newer but is written with a wrong md5, so it must be passed over and
        // 10300 named below.
        File broken = image(fw, "4.4.14.10400", "firmware 10400", false);

        // Settings -> Firmware: no server; the newest verified image here is named.
        Ui.openSettingsRow(R.id.setting_firmware);
        MessageDialog check = Ui.dialog("Download Firmware", 2000);
        View close = check.getView().findViewById(R.id.dlg_cancel);
        // The close button is enabled only once the check has ended, and up to 15 s are allowed
        // for that.
        assertTrue(AppHost.waitFor(close::isEnabled, 15000));
        assertEquals("Could not connect to the upgrade server. The local firmware version is 4.4.14.10300.", Ui.message(check));
        Ui.tap(close);
        assertNull(Ui.dialog("Upgrade.Dialog", 300));

        // Device settings -> Firmware upgrade: that image goes up to the box, then the reboot countdown.
        List<String> shown = new ArrayList<>();
        // Registered before upgrade() so that the dialog's first message is caught as well.
        watchUpgradeMessages(shown);
        upgrade("4.4.14.10300");
        MessageDialog up = Ui.dialog("Upgrade", 2000);
        // 69 means the 70 s reboot countdown has begun, and by then all three messages below have
        // been shown.
        assertTrue(AppHost.waitFor(() -> "69".equals(button(up)), 5000));
        assertEquals("[Uploading the firmware to Mobile DSLR..., Upgrading the firmware to the new version...,"
                + " The upgrade is finished. Mobile DSLR is restarting; reconnect to Mobile DSLR when it is back.]",
                shown.toString());
        assertEquals(10000, ((ProgressBar) up.getView().findViewById(R.id.dlg_progress)).getProgress());
        assertEquals(image.getName(), box.files.upgradeName);
        assertArrayEquals(java.nio.file.Files.readAllBytes(image.toPath()), box.files.upgradeData);
        Ui.closeDialogs(); // the 70 s a user waits

        // With no verified image newer than the built-in one, the built-in image goes up.
        image.delete();
        assertTrue(broken.exists());
        upgrade("4.4.14.10100");
        MessageDialog up2 = Ui.dialog("Upgrade", 2000);
        assertTrue(AppHost.waitFor(() -> "69".equals(button(up2)), 5000));
        assertEquals("buildin.bin", box.files.upgradeName);
        assertArrayEquals(asset("aurga.bin"), box.files.upgradeData);
        Ui.home();
    }

    @Test
    public void upgradeDialogOnResumeAndAfterFailedUpload() throws Exception {
        start();
        upgrade("4.4.14.10100");
        MessageDialog up = Ui.dialog("Upgrade", 2000);
        assertTrue(AppHost.waitFor(() -> "69".equals(button(up)), 5000));
        // The user leaves the app and comes back: no second upload.
        box.files.upgradeName = null;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(Ui.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(Ui.activity);
        AppHost.run(1500);
        assertNull(box.files.upgradeName);
        Ui.closeDialogs();

        // The box is gone: the upload fails and Exit closes the dialog.
        box.stop();
        // Nulled so that stopBox does not stop the box twice; the upgrade that follows has no box
        // to upload to.
        box = null;
        upgrade("4.4.14.10100");
        MessageDialog failed = Ui.dialog("Upgrade", 2000);
        // When the upload fails, the OK button turns into Exit; up to 10 s are allowed.
        assertTrue(AppHost.waitFor(() -> "Exit".equals(button(failed)), 10000));
        assertEquals("Failed to upload the firmware.", Ui.message(failed));
        Ui.ok(failed);
        assertFalse(failed.isAdded());
    }

    /** Device settings -> Firmware upgrade, the found version offered, OK, then Upgrade. */
    private static void upgrade(String version) {
        Ui.openSettingsRow(R.id.setting_device_settings);
        Ui.tap(R.id.sec_firmware_upgrade);
        MessageDialog check = Ui.dialog("DownloadFirmwareDialog", 2000);
        String ready = "Firmware " + version + " is ready. Upgrade now?";
        assertTrue(AppHost.waitFor(() -> ready.equals(Ui.message(check)), 15000));
        // On this dialog the cancel button reads OK and is the way forward; tapping it brings up
        // Upgrade.Dialog with the same question and an Upgrade button.
        assertEquals("OK", Ui.text(check.getView(), R.id.dlg_cancel));
        Ui.cancel(check);
        MessageDialog offer = Ui.dialog("Upgrade.Dialog", 2000);
        assertNotNull(offer);
        assertEquals(ready, Ui.message(offer));
        assertEquals("Upgrade", button(offer));
        Ui.ok(offer);
    }

    /** Records each message the upgrade dialog shows, from its first. */
    private static void watchUpgradeMessages(List<String> shown) {
        // With false, only fragments of the activity's own manager are watched, not nested ones.
        // For each UpgradeDialog whose view is created, a TextWatcher on its message records the
        // texts.
        Ui.fm().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (!(f instanceof PackageManager.UpgradeDialog)) return;
                ((TextView) v.findViewById(R.id.dlg_message)).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void afterTextChanged(Editable s) {
                        // A text equal to the last recorded one is not added again, so A, A, B
                        // gives [A, B]; A after B would still be added.
                        if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) shown.add(s.toString());
                    }
                });
            }
        }, false);
    }

    /** A local firmware image named as the app keeps them: aurga-c1-v<version>.bin_<md5>. */
    static File image(File fw, String version, String content, boolean md5Matches) throws Exception {
        // The content is written to tmp first, so its md5 can be taken from the real bytes before
        // the final name is built.
        fw.mkdirs();
        File tmp = new File(fw, "tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes("UTF-8"));
        }
        // With md5Matches false, the name carries the digest of a different string, so it does not
        // match the file.
        String md5 = md5Matches ? Utils.md5File(tmp) : Utils.MD5("something else");
        File f = new File(fw, "aurga-c1-v" + version + ".bin_" + md5);
        assertTrue(tmp.renameTo(f));
        return f;
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
