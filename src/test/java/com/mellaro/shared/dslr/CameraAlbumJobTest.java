/*
 * Drives the camera album screen from end to end against the box's simulated camera. The test
 * fills the card with ten old photos and a movie, takes two new shots, and opens the album. It
 * checks each row's texts against the card files, using the same size and date formats. It then
 * deletes, filters, downloads to phone storage and deletes again after a cancel. One grid
 * reference is kept through all of it, and the camera's recorded operations and commands are
 * counted along the way. Every step waits with AppHost.waitFor or run, because the app works on
 * its own threads.
 */
package com.mellaro.shared.dslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.device.CameraAlbumFragment;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.picker.WheelPicker;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J27: the camera card from the photo button: info and thumbnails, sort and filter, download, delete. */
@RunWith(RobolectricTestRunner.class)
public class CameraAlbumJobTest {

    @Test
    public void browseFilterDownloadDelete() throws Exception {
        CameraScreen s = CameraScreen.open("album");
        try {
            // The card already holds ten photos and a movie, an hour old; two shots are taken now.
            File dcim = new File(s.box.camera.card, "DCIM/100D750");
            // Ten captures come before the two taps below, so those taps produce DSC_0011 and
            // DSC_0012, as the waits expect.
            for (int i = 0; i < 10; i++) s.box.camera.capturePhoto();
            Files.write(new File(dcim, "MOV_0001.MOV").toPath(), new byte[5000]);
            File[] old = dcim.listFiles();
            // Sorted by name, the old files get times one minute apart starting an hour ago. They
            // are therefore all older than the new shots and age in name order, with MOV_0001
            // sorting last and getting the latest of the old times.
            Arrays.sort(old);
            long t = System.currentTimeMillis() - 3600_000L;
            for (int i = 0; i < old.length; i++) old[i].setLastModified(t + i * 60_000L);
            s.tap(s.view.btnStart);
            assertTrue(AppHost.waitFor(() -> new File(dcim, "DSC_0011.JPG").exists(), 5000));
            AppHost.run(1000);
            s.tap(s.view.btnStart);
            assertTrue(AppHost.waitFor(() -> new File(dcim, "DSC_0012.JPG").exists(), 5000));
            AppHost.run(1000);

            // The photo button opens the card: its photos (0x1007 asks for images), newest first, each
            // with its object info (0x73) and a thumbnail the camera sent (0x90C4), cached on the phone.
            s.tap(s.view.btnPhoto);
            assertTrue(AppHost.waitFor(() -> BaseFragment.currentFragment instanceof CameraAlbumFragment
                    && s.box.camera.operations().size() >= 7, 10000));
            AppHost.run(1000);
            GridView grid = CameraScreen.find(s.root(), GridView.class);
            // 10 old photos + 1 movie + 2 new shots = 12 rows.
            assertEquals(12, grid.getCount());
            assertNotNull(s.text("SD"));
            assertEquals(Arrays.asList("640 x 480", "JPG", size(dcim, "DSC_0012.JPG"), date(dcim, "DSC_0012.JPG")), AppHost.texts(grid.getChildAt(0)));
            assertEquals(Arrays.asList("640 x 480", "JPG", size(dcim, "DSC_0011.JPG"), date(dcim, "DSC_0011.JPG")), AppHost.texts(grid.getChildAt(1)));
            assertEquals(Arrays.asList("640 x 480", "JPG", size(dcim, "DSC_0010.JPG"), date(dcim, "DSC_0010.JPG")), AppHost.texts(grid.getChildAt(2)));
            Uri newest = urls(s).get(0);
            // Ties the first row to the card object: the URL's file id equals the camera's handle
            // for DSC_0012.
            assertEquals(s.box.camera.handle(new File(dcim, "DSC_0012.JPG")), DSLRClient.fileIdForURL(newest));
            assertEquals(640, BitmapFactory.decodeFile(Setting.instance().getMediaThumbnailPath(newest)).getWidth());

            // Delete one right away (its info came on its own, no sort yet): Edit, tap it, delete, OK.
            s.tap("Edit");
            AppHost.run(500);
            // With newest first, index 0 is DSC_0012, index 1 is DSC_0011 and index 2 is DSC_0010.
            s.tap(grid.getChildAt(2));                               // DSC_0010
            s.tap(button(s.root(), 103));
            AppHost.run(500);
            answer(s, "MessageDialog.delete", true);
            assertTrue(AppHost.waitFor(() -> !new File(dcim, "DSC_0010.JPG").exists(), 5000));
            AppHost.run(500);
            // 12 − 1 = 11 rows, and DSC_0009 moves up into slot 2.
            assertEquals(11, grid.getCount());
            assertEquals(Arrays.asList("640 x 480", "JPG", size(dcim, "DSC_0009.JPG"), date(dcim, "DSC_0009.JPG")), AppHost.texts(grid.getChildAt(2)));

            // Sort: all object infos come at once (0x71); the filter keeps the movie only, then all again.
            s.tap(button(s.root(), 104));
            assertTrue(AppHost.waitFor(() -> CameraScreen.find(s.root(), CameraAlbumFragment.FilterView.class) != null, 8000));
            assertTrue(s.box.camera.commands().contains(0x71));
            WheelPicker types = CameraScreen.find(s.root(), WheelPicker.class);
            // Two equal drags move the wheel from All past JPG to MOV, in the order the trailing
            // comment gives.
            s.drag(types, -36);
            s.drag(types, -36);                                      // All, JPG, MOV
            ViewGroup filter = CameraScreen.find(s.root(), CameraAlbumFragment.FilterView.class);
            // Depends on the filter view's child order: child 8 is the button the comment names.
            s.tap(filter.getChildAt(8));                             // OK
            AppHost.run(1000);
            assertEquals(1, grid.getCount());
            assertEquals(Arrays.asList("0 x 0", "MOV", size(dcim, "MOV_0001.MOV"), date(dcim, "MOV_0001.MOV")), AppHost.texts(grid.getChildAt(0)));
            s.tap(button(s.root(), 104));
            assertTrue(AppHost.waitFor(() -> CameraScreen.find(s.root(), CameraAlbumFragment.FilterView.class) != null, 8000));
            s.tap(CameraScreen.find(s.root(), CameraAlbumFragment.FilterView.class).getChildAt(8));   // All
            AppHost.run(1000);
            assertEquals(12, grid.getCount());

            // Download the two new shots: Edit, tap both, copy, "This device", paste.
            s.tap("Edit");
            AppHost.run(500);
            s.tap(grid.getChildAt(0));
            s.tap(grid.getChildAt(1));
            s.tap(button(s.root(), 100));
            AppHost.run(1500);
            s.tap("This device");
            AppHost.run(1500);
            s.tap(button(s.root(), 106));
            // The "This device" paste writes into the phone's external storage, which is where the
            // checks below look.
            File phone = Environment.getExternalStorageDirectory();
            // The loop waits for the lengths to match while the copy runs, and only then compares
            // the bytes.
            assertTrue(AppHost.waitFor(() -> new File(phone, "DSC_0011.JPG").length() == new File(dcim, "DSC_0011.JPG").length()
                    && new File(phone, "DSC_0012.JPG").length() == new File(dcim, "DSC_0012.JPG").length(), 10000));
            for (String n : new String[] {"DSC_0011.JPG", "DSC_0012.JPG"}) {
                assertArrayEquals(Files.readAllBytes(new File(dcim, n).toPath()), Files.readAllBytes(new File(phone, n).toPath()));
            }
            // Two 0x1009 operations, matching the two selected files.
            assertEquals(2, s.box.camera.operations().stream().filter(op -> op == 0x1009).count());
            assertTrue(AppHost.waitFor(() -> s.text("2/2") != null, 3000));        // the transfer status

            // Back in the album, delete the newest: a first "Cancel" keeps it, then it goes (0x75).
            s.tap("SD");
            assertTrue(AppHost.waitFor(() -> BaseFragment.currentFragment instanceof CameraAlbumFragment, 3000));
            AppHost.run(500);
            // 11 is the 12 rows minus the earlier deleted DSC_0010.
            assertEquals(11, grid.getCount());                          // reloaded: the photos again
            s.tap("Done");
            AppHost.run(500);
            s.tap("Edit");
            AppHost.run(500);
            s.tap(grid.getChildAt(0));
            s.tap(button(s.root(), 103));
            AppHost.run(500);
            answer(s, "MessageDialog.delete", false);
            AppHost.run(1000);
            // The single 0x75 is the earlier delete of DSC_0010. The Cancel added none.
            assertEquals(1, s.box.camera.commands().stream().filter(c -> c == 0x75).count());
            assertEquals(11, grid.getCount());
            s.tap(button(s.root(), 103));
            AppHost.run(500);
            answer(s, "MessageDialog.delete", true);
            // Waits both for the file to go and for the grid to drop from 11 to 10.
            assertTrue(AppHost.waitFor(() -> !new File(dcim, "DSC_0012.JPG").exists() && grid.getCount() == 10, 5000));
            assertEquals(1, s.box.camera.params(0x75)[0]);
            // The 0x75 payload starts with the object id in little-endian order, and it must be
            // the id of the newest photo's URL.
            assertEquals(DSLRClient.fileIdForURL(newest), java.nio.ByteBuffer.wrap(s.box.camera.payload(0x75))
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
            AppHost.run(500);
            assertEquals(Arrays.asList("640 x 480", "JPG", size(dcim, "DSC_0011.JPG"), date(dcim, "DSC_0011.JPG")), AppHost.texts(grid.getChildAt(0)));
        } finally {
            s.close();
        }
    }

    /** Confirms (or cancels) the message dialog shown under this tag. */
    private static void answer(CameraScreen s, String tag, boolean confirm) {
        // The dialog must already be showing under this tag in the current fragment's manager.
        DialogFragment d = (DialogFragment) BaseFragment.currentFragment.getFragmentManager().findFragmentByTag(tag);
        View root = d.getDialog().getWindow().getDecorView();
        root.findViewById(confirm ? R.id.dlg_ok : R.id.dlg_cancel).performClick();
        // Gives the click's work time to run on the main looper.
        AppHost.run(300);
    }

    /** The object URLs the album lists, in order. */
    private static List<Uri> urls(CameraScreen s) throws Exception {
        // Reads the album's private items field by reflection, so the current fragment must be a
        // CameraAlbumFragment.
        java.lang.reflect.Field f = CameraAlbumFragment.class.getDeclaredField("items");
        f.setAccessible(true);
        List<Uri> r = new ArrayList<>();
        for (Object o : (List<?>) f.get(BaseFragment.currentFragment)) r.add(((FileItem) o).url);
        return r;
    }

    private static String size(File dir, String name) {
        // Builds the expected size text with the same Utils formatter, e.g. 1536 bytes gives "1.5
        // KB".
        return com.mellaro.shared.common.Utils.getFileSizeText(new File(dir, name).length());
    }

    private static String date(File dir, String name) {
        // Drops the milliseconds and formats month, day and time in the default time zone.
        return new java.text.SimpleDateFormat("MM-dd HH:mm:ss").format(new java.util.Date(new File(dir, name).lastModified() / 1000 * 1000));
    }

    /**
     * Depth-first search in child order that returns the first BarButton with this id, or null.
     */
    static BarButton button(View v, int id) {
        // Views that are not shown are skipped with their whole subtree, so a button on a hidden
        // bar is never returned.
        if (!v.isShown()) return null;
        if (v instanceof BarButton && ((BarButton) v).id == id) return (BarButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                BarButton b = button(((ViewGroup) v).getChildAt(i), id);
                if (b != null) return b;
            }
        }
        return null;
    }
}
