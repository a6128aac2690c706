package com.mellaro.shared.explorer;

import static com.mellaro.shared.explorer.FilesUi.bar;
import static com.mellaro.shared.explorer.FilesUi.find;
import static com.mellaro.shared.explorer.FilesUi.row;
import static com.mellaro.shared.explorer.FilesUi.screen;
import static com.mellaro.shared.explorer.FilesUi.shows;
import static com.mellaro.shared.explorer.FilesUi.tap;
import static com.mellaro.shared.explorer.FilesUi.text;
import static com.mellaro.shared.explorer.FilesUi.touch;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.home.MenuFragment;
import com.mellaro.shared.settings.Setting;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import box.Box;

/**
 * A box stand-in (roots USB and SD) for the test class, one phone storage folder, and the taps the
 * file tests share: from the home screen to a folder, selecting, pasting, back home.
 */
abstract class BoxAndPhone {
    static Box box;
    static File usb, sd, phone;
    static boolean cardListed;
    MainActivity activity;
    View root;

    @BeforeClass
    public static void startBox() throws IOException {
        File folder = Files.createTempDirectory("box").toFile();
        usb = new File(folder, "USB");
        sd = new File(folder, "SD");
        usb.mkdirs();
        sd.mkdirs();
        box = AppHost.startBox(folder);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
        phone = null;
        cardListed = false;
    }

    /** One phone storage folder for all the tests, as on a phone: the app keeps the first it reads. */
    @Before
    public void phoneStorage() {
        if (phone == null) {
            phone = Environment.getExternalStorageDirectory();
        }
        ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
    }

    /** The screens go as a user leaves them (each one pauses). */
    @After
    public void leave() {
        if (activity != null) {
            home();
        }
    }

    void start() throws IOException {
        activity = AppHost.launch();
        assertTrue("the box was not found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        root = activity.getWindow().getDecorView();
        if (!cardListed) {
            // Storages lists the camera card when the camera connects while it shows (the app keeps it)
            tap(root, "Storages");
            assertTrue("the camera card", AppHost.waitFor(() -> find(root, "SD") != null, 10000));
            cardListed = true;
            home();
        }
    }

    void home() {
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        AppHost.run(300);
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The sliding menu's view. */
    View menu() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) return f.getView();
        }
        throw new AssertionError("no menu");
    }

    /** Storages, then the storage row, then each folder row. */
    void open(String storage, String... folders) {
        tap(root, "Storages");
        shows(root, "SD card");
        for (int tries = 0; ; tries++) {
            row(root, storage);
            if (AppHost.waitFor(() -> !(screen() instanceof StorageFragment), 5000) && storage.equals(screen().title)) {
                break;
            }
            assertTrue(storage + ": " + screen().title, tries < 1); // a row came in above it as it was tapped
            activity.onBackPressed();
            AppHost.run(300);
        }
        for (String f : folders) {
            assertTrue(f, AppHost.waitFor(() -> find(root, f) != null, 8000));
            row(root, f);
        }
        AppHost.run(300);
    }

    /** Edit, then a tap on each name to select it. */
    void select(String... names) {
        touch(bar(root, R.id.nav_edit));
        for (String n : names) {
            row(root, n);
        }
    }

    /** In the storage picker: the storage, the folders, then Paste. */
    void pasteInto(String storage, String... folders) {
        assertTrue(AppHost.waitFor(() -> screen() instanceof StorageFragment, 5000));
        shows(root, "SD card");
        row(root, storage);
        for (String f : folders) {
            assertTrue(f, AppHost.waitFor(() -> text(root, f) != null, 8000));
            row(root, f);
        }
        AppHost.run(300);
        touch(bar(root, FileExplorerFragment.BUTTON_PASTE));
    }
}
