/*
 * Builds a box folder with a USB subfolder and five typed files plus an empty SD folder, launches
 * the app, and drives the sliding menu from two buttons. From Storages, the menu lists storages
 * and opens the file browser. From the browser, it filters by media type, opens other screens, and
 * goes home. Last, it denies storage permission and checks that "This device" asks for it and
 * opens nothing. names() reads the browser's list from its items field.
 */
package com.mellaro.shared.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.explorer.FileExplorerFragment;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.player.MusicFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.settings.SettingFragment;
import com.mellaro.shared.transfer.TransferFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import box.Box;

/** J3: the sliding menu from the Storages and file browser menu buttons, its entries and filters. */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    @Test
    public void menuOpensScreensStoragesAndFilters() throws Exception {
        File folder = Files.createTempDirectory("box").toFile();
        File usb = new File(folder, "USB");
        new File(usb, "Trip").mkdirs();
        new File(folder, "SD").mkdirs();
        // Each file's content is its own name, so none is empty.
        for (String name : new String[] {"a.jpg", "b.mp3", "c.mp4", "notes.txt", "old.wma"}) {
            Files.write(new File(usb, name).toPath(), name.getBytes("UTF-8"));
        }
        Box box = AppHost.startBox(folder);
        try {
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
            Ui.tap(Ui.button(Ui.find(activity, MainView.class), "Storages"));
            assertTrue(AppHost.waitFor(() -> Ui.screen(activity) instanceof StorageFragment, 3000));

            // Storages' menu button: a row per available storage (the camera's card joins once the
            // camera has answered); a row opens the file browser on that storage
            openMenu(activity, activity.findViewById(R.id.action_menu));
            ViewGroup rows = activity.findViewById(R.id.menu_content_storage);
            assertTrue(AppHost.waitFor(() -> titles(rows).containsAll(Arrays.asList("USB drive", "SD card", "This device")), 5000));
            Ui.tap(Ui.text(rows, "USB drive"));
            assertTrue(AppHost.waitFor(() -> Ui.screen(activity) instanceof FileExplorerFragment, 3000));
            FileExplorerFragment explorer = (FileExplorerFragment) Ui.screen(activity);
            // Six is the Trip folder plus the five files. The expected order puts the folder
            // first, then the files by name.
            assertTrue(AppHost.waitFor(() -> names(explorer).size() == 6, 5000));
            assertEquals(Arrays.asList("Trip", "a.jpg", "b.mp3", "c.mp4", "notes.txt", "old.wma"), names(explorer));
            // The browser's menu button is taken as the first child of its tool bar, not found by
            // an id.
            View explorerMenu = ((ViewGroup) explorer.getView().findViewById(R.id.tool_bar)).getChildAt(0);

            // the file browser's menu button: photos, music, videos narrow its list to that type (wma is Audio_Ex)
            String[][] filters = {{"Photos", "a.jpg"}, {"Music", "b.mp3", "old.wma"}, {"Video", "c.mp4"}};
            for (String[] filter : filters) {
                openMenu(activity, explorerMenu);
                Ui.tap(Ui.text(activity.findViewById(R.id.menu_content_media), filter[0]));
                // subList(1, length) drops the filter's label. For Music, the list must equal
                // [b.mp3, old.wma] exactly and in that order.
                assertTrue(filter[0], AppHost.waitFor(() -> names(explorer).equals(Arrays.asList(filter).subList(1, filter.length)), 3000));
                // a pull lists the whole folder again
                Ui.pull((SwipeRefreshLayout) explorer.getView().findViewById(R.id.refresh_ctrl));
                // Each filter round starts from the full six-entry list, so one filter's result
                // cannot leak into the next.
                assertTrue(AppHost.waitFor(() -> names(explorer).size() == 6, 5000));
            }

            // Transfer, Music and Settings open their screen once the menu has closed; Home goes home
            Object[][] entries = {{R.id.menu_transfer, TransferFragment.class}, {R.id.menu_music, MusicFragment.class},
                    {R.id.menu_settings, SettingFragment.class}, {R.id.menu_home, MainFragment.class}};
            // Home is the last entry. Every other entry is undone with Back to the same browser
            // instance, so the loop ends on the main fragment.
            for (Object[] entry : entries) {
                openMenu(activity, explorerMenu);
                Ui.tap(activity.findViewById((Integer) entry[0]));
                Class<?> screen = (Class<?>) entry[1];
                assertTrue(screen.getName(), AppHost.waitFor(() -> screen.isInstance(Ui.screen(activity)), 3000));
                assertFalse(menuOpen(activity));
                if (screen != MainFragment.class) {
                    activity.onBackPressed();
                    assertTrue(AppHost.waitFor(() -> Ui.screen(activity) == explorer, 3000));
                }
            }
            // Back undid every screen pushed by the entries, and Home left nothing on the back
            // stack.
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

            // the phone's storage asks for its permission first; without it nothing opens
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            Ui.tap(Ui.button(Ui.find(activity, MainView.class), "Storages"));
            openMenu(activity, activity.findViewById(R.id.action_menu));
            // rows is the view found earlier; looking it up by the same id still gives this menu's
            // storage rows.
            Ui.tap(Ui.text(rows, "This device"));
            // Runs 500 ms so the permission request, and any screen change, has time to happen
            // before the checks.
            AppHost.run(500);
            assertNotNull(shadowOf(activity).getLastRequestedPermission());
            assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                    .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
            assertFalse(Ui.screen(activity) instanceof FileExplorerFragment);
        } finally {
            box.stop();
        }
    }

    private static void openMenu(MainActivity activity, View menuButton) {
        Ui.tap(menuButton);
        assertTrue("menu not open", menuOpen(activity));
    }

    private static boolean menuOpen(MainActivity activity) {
        return activity.findViewById(R.id.frame_menu).isShown();
    }

    /**
     * Each row's title is taken as the first text inside that row.
     */
    private static List<String> titles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(AppHost.texts(rows.getChildAt(i)).get(0));
        }
        return titles;
    }

    private static List<String> names(FileExplorerFragment explorer) {
        List<String> names = new ArrayList<>();
        // Reads the browser's private items list by reflection and keeps only each entry's last
        // path segment.
        for (FileItem item : Ui.<List<FileItem>>field(explorer, "items")) {
            names.add(new File(item.name).getName());
        }
        return names;
    }
}
