/*
 * Walks the Settings tile and its rows as a user would: the list and About, file settings with
 * disk and cache sizes, and the help and license pages. The tests share one static box and run in
 * name order. j17 runs first and launches the app before any box exists, then starts the box
 * itself, while the later tests call start() and find it running. Ui does the taps and dialog
 * lookups, and small helpers write files and read assets.
 */
package com.mellaro.shared.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.MessageDialog;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import box.Box;

/** J17 Settings list and About, J18 File settings, J19 Help and License, from the Settings tile. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static Box box;

    /** The box (started once) and the app as a user opens it, until the scan has found the box. */
    private static void start() throws Exception {
        // startBox creates the box only the first time, so later tests reuse it.
        startBox();
        Ui.activity = AppHost.launch();
        assertTrue("box not found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
    }

    private static void startBox() throws Exception {
        if (box == null) {
            box = AppHost.startBox(new File("target/test-box/settings"));
        }
    }

    @AfterClass
    public static void stopBox() {
        if (box != null) box.stop();
    }

    @Test
    public void j17_settingsListAndAbout() throws Exception {
        // Before any box answered, the list has no Device settings row.
        System.setProperty("box.address", AppHost.BOX_ADDRESS);
        // No box has been started yet, so the list is read before any box has answered.
        Ui.activity = AppHost.launch();
        Ui.tapTile("Settings");
        List<String> rows = AppHost.texts(Ui.screen().getView());
        assertEquals("[Home, Settings, File settings, Firmware upgrade, Help, About, License]", rows.toString());

        // With the box found, a new visit to Settings shows the row; About shows what the box reported.
        Ui.home();
        startBox();
        // The box is started while the app is running, and the app finds it within 20 s without
        // being launched again.
        assertTrue("box not found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        Ui.tapTile("Settings");
        assertTrue(AppHost.texts(Ui.screen().getView()).contains("Device settings"));
        Ui.tap(R.id.setting_about);
        View about = Ui.screen().getView();
        assertEquals("About", Ui.text(about, R.id.nav_title));
        // Model, kernel and firmware are the values the box reported.
        assertEquals("Aurga C1", Ui.text(about, R.id.tv_model));
        assertEquals("4.4.14.10200", Ui.text(about, R.id.tv_kernel));
        assertEquals("1.0.2.0", Ui.text(about, R.id.tv_fw));
        assertEquals("1.0", Ui.text(about, R.id.tv_app));
    }

    @Test
    public void j18_fileSettings() throws Exception {
        start();
        String data = Setting.getDataDir();
        // 300 × 4096 = 1,228,800 bytes, about 1.17 MB, which shows as the 1.2 MB after the slash.
        ShadowStatFs.registerStats(data, 1000, 400, 300); // the phone's disk: 300 free blocks of 4 KB
        // 3000 + 2000 + 1000 + 2240 = 8240 bytes, and 8240 / 1024 ≈ 8.05 shows as 8.0 KB, so the
        // cache size counts all four folders.
        write(new File(data, "ImageCaches/t1.jpg"), 3000);
        write(new File(data, "AppCache/a/b.bin"), 2000);
        write(new File(data, "Tmp/x.tmp"), 1000);
        write(new File(data, "MediaMetaData/m.db"), 2240);

        Ui.openSettingsRow(R.id.setting_file_settings);
        assertTrue(AppHost.waitFor(() -> "8.0 KB/1.2 MB".equals(Ui.text(Ui.screen().getView(), R.id.text_disk_info)), 5000));

        Ui.tap(R.id.sec_clear_cache);
        MessageDialog ask = Ui.dialog("clear.cache", 2000);
        assertEquals("Do you want to clear the cache?", Ui.message(ask));
        Ui.ok(ask);
        // After clearing, the counted size reads 0 B while the free space stays at 1.2 MB.
        assertTrue(AppHost.waitFor(() -> "0 B/1.2 MB".equals(Ui.text(Ui.screen().getView(), R.id.text_disk_info)), 5000));
        assertEquals(0, Utils.getDirectorySize(new File(data, "AppCache")));
        assertFalse(new File(data, "ImageCaches/t1.jpg").exists());

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // The starting values are kept, so the test holds whatever they are; each tap must flip
        // its setting and store it in the settings preferences.
        boolean hidden = Setting.instance().showHiddenFiles, rename = Setting.instance().renameFileExtension;
        Ui.tap(R.id.sec_show_hidden_files);
        Ui.tap(R.id.sec_rename_ext);
        assertEquals(!hidden, prefs.getBoolean("showHiddenFiles", hidden));
        assertEquals(!rename, prefs.getBoolean("renameFileExtension", rename));
    }

    @Test
    public void j19_helpAndLicense() throws Exception {
        start();
        Ui.openSettingsRow(R.id.setting_help);
        // Sixteen rows in page order: row i opens help/en/ with number i + 1 in two digits, so the
        // first row opens 01.html and the last 16.html.
        int[] rows = {R.id.sec_help_setup_aurga, R.id.sec_help_connect_app_to_aurga,
                R.id.sec_help_camera_view_introduction, R.id.sec_help_liveview, R.id.sec_help_manual_focus,
                R.id.sec_help_change_camera_settings, R.id.sec_help_compose_rules_assist, R.id.sec_help_timelapse,
                R.id.sec_help_hdr, R.id.sec_help_focus_stacking, R.id.sec_help_auto_filter,
                R.id.sec_help_camera_bridging, R.id.sec_help_smart_scene_mode, R.id.sec_help_change_ssid_and_secure,
                R.id.sec_help_bridge_aurga_to_wlan, R.id.sec_help_access_data_on_aurga};
        for (int i = 0; i < rows.length; i++) {
            Ui.tap(rows[i]);
            WebView web = (WebView) Ui.find(R.id.webview);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals(String.format("file:///android_asset/help/en/%02d.html", i + 1), url);
            // Robolectric's WebView loads nothing: as the real one, hand the page's <title> to the
            // ChromeClient the screen set, and see it become the screen's title.
            String title = pageTitle(url);
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
            assertEquals(title, Ui.text(Ui.screen().getView(), R.id.nav_title));
            // Back to the help list before the next row.
            Ui.tap(R.id.nav_back);
        }

        Ui.openSettingsRow(R.id.setting_license);
        assertEquals("License", Ui.text(Ui.screen().getView(), R.id.nav_title));
        String url = shadowOf((WebView) Ui.find(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.txt", url);
        // The license asset is read directly, as the WebView here shows nothing.
        assertTrue(asset(url).contains("Permission is hereby granted"));
    }

    private static String asset(String url) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring("file:///android_asset/".length()))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static String pageTitle(String url) throws Exception {
        // Non-greedy and without DOTALL, the pattern takes the first title that sits on one line,
        // and a page with no match fails the test.
        Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(asset(url));
        assertTrue(m.find());
        assertNotNull(m.group(1));
        return m.group(1);
    }

    private static void write(File f, int size) throws Exception {
        // Parent folders are made first, then the file gets size zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }
}
