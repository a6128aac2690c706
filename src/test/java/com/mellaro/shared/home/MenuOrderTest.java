package com.mellaro.shared.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.settings.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import box.Box;

/** The menu's rule: a tapped entry waits until the menu has closed (onClosed), and runs once. */
@RunWith(RobolectricTestRunner.class)
public class MenuOrderTest {

    @Test
    public void entryRunsAfterTheMenuHasClosedAndOnlyOnce() throws Exception {
        Box box = AppHost.startBox(Files.createTempDirectory("box").toFile());
        try {
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
            Ui.tap(Ui.button(Ui.find(activity, MainView.class), "Storages"));
            assertTrue(AppHost.waitFor(() -> Ui.screen(activity) instanceof StorageFragment, 3000));
            Fragment storages = Ui.screen(activity);
            FragmentManager fragments = activity.getSupportFragmentManager();
            View menuButton = activity.findViewById(R.id.action_menu);
            View menuFrame = activity.findViewById(R.id.frame_menu);

            Ui.tap(menuButton);
            assertTrue(menuFrame.isShown());
            activity.findViewById(R.id.menu_settings).performClick();
            // the menu is closing; nothing has run yet, not even a transaction waiting to be applied
            assertFalse(menuFrame.isShown());
            fragments.executePendingTransactions();
            assertSame(storages, Ui.screen(activity));
            // the close ends (onClosed): now the entry runs
            assertTrue(AppHost.waitFor(() -> Ui.screen(activity) instanceof SettingFragment, 3000));

            activity.onBackPressed();
            assertTrue(AppHost.waitFor(() -> Ui.screen(activity) == storages, 3000));
            int depth = fragments.getBackStackEntryCount();
            // opened and closed again with no entry tapped (a tap on the moved-aside screen): nothing runs
            Ui.tap(menuButton);
            assertTrue(menuFrame.isShown());
            View window = activity.getWindow().getDecorView();
            Ui.tapAt(window, window.getWidth() - 10, window.getHeight() / 2);
            assertFalse(menuFrame.isShown());
            AppHost.run(500);
            assertSame(storages, Ui.screen(activity));
            assertEquals(depth, fragments.getBackStackEntryCount());
        } finally {
            box.stop();
        }
    }
}
