/*
 * Tests the rules beneath the file jobs: the entry records HttpFs reads from the box, the four
 * overwrite answers and cancel, and which pastes are refused. A second USB folder beside USB and
 * SD makes the box list numbered drive names. copy(), answer() and contents() run one paste from a
 * box folder into a phone folder, answer each overwrite question and sum up the target folder, so
 * every test step reads as select, paste, answer, compare.
 */
package com.mellaro.shared.explorer;

import static com.mellaro.shared.explorer.FilesUi.bar;
import static com.mellaro.shared.explorer.FilesUi.dialog;
import static com.mellaro.shared.explorer.FilesUi.screen;
import static com.mellaro.shared.explorer.FilesUi.shows;
import static com.mellaro.shared.explorer.FilesUi.tap;
import static com.mellaro.shared.explorer.FilesUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.settings.Setting;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the file jobs rest on: the box's entry records, the overwrite choices, where a paste may go. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest extends BoxAndPhone {

    /**
     * Runs after BoxAndPhone.startBox, since JUnit runs superclass class setup first, so USB2 is
     * made inside the box's folder and shows in the test's listings.
     */
    @BeforeClass
    public static void secondUsbDrive() {
        new File(usb.getParentFile(), "USB2").mkdirs();
    }

    /**
     * Reads the roots and one folder straight through HttpFs, without the UI, then checks the user
     * sees the same drive names.
     */
    @Test
    public void entryRecordsGiveRootsNamesSizesAndDates() throws Exception {
        File dir = new File(usb, "names");
        // Non-ASCII names and a space test how names are encoded in URLs and decoded back, and the
        // millisecond timestamp tests how precisely dates are kept.
        File photo = write(new File(dir, "Ünï cödé 1.jpg"), "photo");
        photo.setLastModified(1600000000123L);
        write(new File(dir, "日本 語.txt"), "0123456789");
        new File(dir, "a folder").mkdirs();
        start();
        String device = Setting.instance().getDeviceUri().toString();

        List<FileItem> roots = new ArrayList<>();
        assertTrue(new HttpFs().listFiles(Setting.instance().getDeviceUri(), roots));
        assertEquals(3, roots.size()); // SD, USB, USB2 (folder order); SD by its write-time flag
        assertEquals(Arrays.asList("SD card", "USB drive #1", "USB drive #2"),
                Arrays.asList(roots.get(0).name, roots.get(1).name, roots.get(2).name));
        assertEquals(StorageInfo.StorageType.StorageSD, roots.get(0).storageType);
        // Each root URL is the device URL plus the folder name and a trailing slash.
        assertEquals(device + "USB2/", roots.get(2).url.toString());
        assertEquals(usb.getTotalSpace(), roots.get(1).capacity);
        // Free space may move while the test runs, so 1e8 bytes (100 MB) of drift is allowed.
        assertEquals(usb.getUsableSpace(), roots.get(1).freeSpace, 1e8);

        List<FileItem> items = new ArrayList<>();
        Uri names = Uri.parse(device + "USB/names/");
        assertTrue(new HttpFs().listFiles(names, items));
        assertEquals(3, items.size());
        FileItem folder = items.get(0), jpg = items.get(1), txt = items.get(2);
        assertEquals(Arrays.asList("a folder", "Ünï cödé 1.jpg", "日本 語.txt"), Arrays.asList(folder.name, jpg.name, txt.name));
        assertTrue(folder.isDirectory && !jpg.isDirectory);
        // Folder URLs percent-encode the space and end with a slash.
        assertEquals(device + "USB/names/a%20folder/", folder.url.toString());
        // getLastPathSegment decodes, so the segment equals the plain name.
        assertEquals("Ünï cödé 1.jpg", jpg.url.getLastPathSegment());
        assertEquals(10, txt.fileSize);
        assertEquals(1600000000123L, jpg.modifiedDate.getTime()); // FILETIME: 100 ns units
        // This file's time was not set by the test, so a difference of up to 1000 ms is allowed.
        assertEquals(txt.modifiedDate.getTime(), new File(dir, "日本 語.txt").lastModified(), 1000);

        FileItem info = new HttpFs().getFileItem(jpg.url);
        // The single-entry lookup gives "photo" as 5 bytes and the same millisecond date as the
        // listing.
        assertEquals(5, info.fileSize);
        assertEquals(1600000000123L, info.modifiedDate.getTime());
        // A path the box does not have gives null rather than an item.
        assertNull(new HttpFs().getFileItem(Uri.parse(device + "USB/names/missing.txt")));

        tap(root, "Storages"); // and the user sees both drives by those names
        shows(root, "USB drive #2");
        shows(root, "USB drive #1");
    }

    /**
     * Four conflicting files get Overwrite, Skip and Overwrite all; a second paste tests Skip all,
     * and a third paste is cancelled.
     */
    @Test
    public void overwriteOneSkipOneOverwriteAllSkipAllAndCancel() throws Exception {
        File dir = new File(usb, "ow");
        for (String n : new String[] {"a", "b", "c", "d"}) {
            write(new File(dir, n + ".txt"), "new " + n);
        }
        start();
        File to = new File(phone, "ow");
        for (String n : new String[] {"a", "b", "c", "d"}) {
            write(new File(to, n + ".txt"), "old " + n);
        }
        copy(dir, to, "a.txt", "b.txt", "c.txt", "d.txt");
        answer("a.txt", "Overwrite");
        answer("b.txt", "Skip");
        answer("c.txt", "Overwrite all"); // and d.txt without asking
        // a and c are overwritten, b is kept, and d is overwritten without a question because of
        // "Overwrite all".
        assertTrue(AppHost.waitFor(() -> contents(to).equals("new a,old b,new c,new d"), 8000));

        write(new File(dir, "a.txt"), "newer a");
        write(new File(dir, "e.txt"), "new e");
        copy(dir, to, "a.txt", "b.txt", "e.txt");
        // a.txt keeps "new a" although the box now holds "newer a".
        answer("a.txt", "Skip all"); // b.txt is skipped without asking; e.txt is new
        assertTrue(AppHost.waitFor(() -> contents(to).equals("new a,old b,new c,new d,new e"), 8000));

        new File(to, "e.txt").delete();
        // b.txt still conflicts, so the question comes first; cancelling it must keep e.txt from
        // being copied.
        copy(dir, to, "b.txt", "e.txt");
        OptionDialog ask = dialog(activity, OptionDialog.class);
        tap(ask.getView(), "Cancel"); // the rest of the task stops
        // The wait gives any job that kept running time to write e.txt before the check.
        AppHost.run(1000);
        assertEquals("new a,old b,new c,new d", contents(to));
    }

    /** Box folder dir to phone folder to: the names, then Paste. */
    private void copy(File dir, File to, String... names) {
        // Going home first lets open() start from the home screen, wherever the previous paste
        // left the app.
        home();
        open("USB drive #1", dir.getName());
        select(names);
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        pasteInto("This device", to.getName());
    }

    /**
     * Checks that the question names the conflicting file, then picks the answer and confirms with
     * OK.
     */
    private void answer(String name, String choice) {
        OptionDialog ask = dialog(activity, OptionDialog.class);
        assertEquals(name + " already exists. Do you want to overwrite it?", AppHost.texts(ask.getView()).get(0));
        tap(ask.getView(), choice);
        tap(ask.getView(), "OK");
    }

    /**
     * Joins the file contents in sorted name order, e.g. "new a,old b,new c,new d" for a.txt to
     * d.txt.
     */
    private static String contents(File dir) {
        StringBuilder sb = new StringBuilder();
        String[] names = dir.list();
        Arrays.sort(names);
        for (String n : names) {
            try {
                sb.append(sb.length() > 0 ? "," : "").append(read(new File(dir, n)));
            } catch (java.io.IOException e) {
                // This string never equals an expected value, so a waitFor that gets it keeps
                // polling.
                return "being replaced: " + n;                        // read again on the next wait
            }
        }
        return sb.toString();
    }

    /**
     * A paste into the source folder and a move into the moved folder's own subfolder must both be
     * refused; a move within phone storage must succeed.
     */
    @Test
    public void pasteRefusesTheSameAndAnInnerFolderAndMovesWithinAHost() throws Exception {
        write(new File(usb, "here/a.txt"), "a");
        new File(usb, "here/in/deeper").mkdirs();
        start();
        write(new File(phone, "mv/one.txt"), "1");
        write(new File(phone, "mv/two.txt"), "2");
        new File(phone, "mv/to").mkdirs();

        open("USB drive #1", "here"); // a.txt into its own folder
        select("a.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        // The target is the folder a.txt already sits in.
        pasteInto("USB drive #1", "here");
        AppHost.run(1000);
        assertTrue(screen() instanceof FileExplorerFragment); // still the picker: nothing happened
        String[] here = new File(usb, "here").list();
        Arrays.sort(here);
        assertEquals(Arrays.asList("a.txt", "in"), Arrays.asList(here));
        // No job reached the box for this refused paste.
        assertTrue(box.files.jobs(0).isEmpty());

        home();
        open("USB drive #1", "here"); // the folder in into its own inner folder
        select("in");
        touch(bar(root, FileExplorerFragment.BUTTON_MOVE));
        // here/in/deeper lies inside the folder being moved.
        pasteInto("USB drive #1", "here", "in", "deeper");
        AppHost.run(1000);
        assertTrue(screen() instanceof FileExplorerFragment);
        assertTrue(box.files.jobs(0).isEmpty() && new File(usb, "here/in/deeper").isDirectory());
        // Although refused, the task is kept, not cleared.
        assertTrue(FileHandle.sharedInstance().currentTask != null); // the refused task stays pending

        home();
        open("This device", "mv"); // a move on the phone renames each item
        select("one.txt", "two.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_MOVE));
        pasteInto("This device", "mv", "to");
        // Waiting on the second file, then checking the first, shows both reached mv/to and
        // neither is left in mv.
        assertTrue(AppHost.waitFor(() -> new File(phone, "mv/to/two.txt").exists(), 8000));
        assertTrue(new File(phone, "mv/to/one.txt").exists());
        assertFalse(new File(phone, "mv/one.txt").exists() || new File(phone, "mv/two.txt").exists());
    }
}
