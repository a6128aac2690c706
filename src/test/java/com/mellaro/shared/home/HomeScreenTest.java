/*
 * Launches the app against a simulated box, and once the box is found checks the home screen's
 * texts and its four indicators. It then taps each tile in turn, checks which screen class opens,
 * and goes Back to the main fragment before the next tile.
 */
package com.mellaro.shared.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.dslr.DSLRFragment;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.settings.SettingFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.transfer.TransferFragment;
import com.mellaro.shared.view.MenuButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import box.Box;

/** J1: the home screen as the app starts, and each tile opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsTilesAndEachTileOpensItsScreen() throws Exception {
        Box box = AppHost.startBox(Files.createTempDirectory("box").toFile());
        try {
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
            MainView home = Ui.find(activity, MainView.class);
            List<String> texts = AppHost.texts(home);
            // containsAll only requires these texts to be present; their order and any other texts
            // are not checked.
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("DSLRBox-01", "DSLR", "Storages", "Device", "Settings")));
            // the indicators under the tiles: device status (on, the box is found), sync, music, internet
            assertTrue(AppHost.waitFor(() -> Ui.<MenuButton>field(home, "_indicatorStatus").isEnabled(), 5000));
            // The three other indicators must be laid out and visible (shown, nonzero width) yet
            // disabled.
            for (String off : new String[] {"_indicatorSync", "_indicatorMusic", "_indicatorInternet"}) {
                MenuButton indicator = Ui.field(home, off);
                assertTrue(off, indicator.isShown() && indicator.getWidth() > 0 && !indicator.isEnabled());
            }

            Object[][] tiles = {{"DSLR", DSLRFragment.class}, {"Storages", StorageFragment.class},
                    {"Device", TransferFragment.class}, {"Settings", SettingFragment.class}};
            for (Object[] tile : tiles) {
                Ui.tap(Ui.button(home, (String) tile[0]));
                // This wait's result is ignored on purpose, so that the assertEquals below fails
                // with the expected and actual screen classes.
                AppHost.waitFor(() -> Ui.screen(activity).getClass() == tile[1], 3000);
                assertEquals(tile[1], Ui.screen(activity).getClass());
                activity.onBackPressed();
                // Each tile starts from the main fragment, so a Back that fails to return fails
                // here and not on the next tap.
                assertTrue(AppHost.waitFor(() -> Ui.screen(activity) instanceof MainFragment, 3000));
            }
        } finally {
            // The box is stopped even when an assertion fails.
            box.stop();
        }
    }
}
