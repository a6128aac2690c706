/*
 * Drives the app under Robolectric against the box and phone folder that BoxAndPhone sets up, with
 * one file job per test. Each test writes its files on disk under usb or phone, calls start() to
 * launch and wait for the box, then moves through screens with open() and select(). It checks both
 * the screen and the files on disk. email() and content() unpack the intents the app starts and
 * read back what the app hands to other apps.
 */
package com.mellaro.shared.explorer;

import static com.mellaro.shared.explorer.FilesUi.bar;
import static com.mellaro.shared.explorer.FilesUi.dialog;
import static com.mellaro.shared.explorer.FilesUi.enter;
import static com.mellaro.shared.explorer.FilesUi.find;
import static com.mellaro.shared.explorer.FilesUi.names;
import static com.mellaro.shared.explorer.FilesUi.popup;
import static com.mellaro.shared.explorer.FilesUi.row;
import static com.mellaro.shared.explorer.FilesUi.screen;
import static com.mellaro.shared.explorer.FilesUi.shows;
import static com.mellaro.shared.explorer.FilesUi.tap;
import static com.mellaro.shared.explorer.FilesUi.text;
import static com.mellaro.shared.explorer.FilesUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.device.CameraAlbumFragment;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.dialog.ProgressDialog;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.settings.Setting;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import box.Camera;

/** J4-J6 and J8-J10: storages, browse, new folder, delete, rename, open and email, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // j04 first: the menu lists the storages the first scan found
public class FileJobsTest extends BoxAndPhone {

    /**
     * Checks the storage list (box roots, camera card, phone storage) with capacity and free
     * space, then browses the camera card down to its photo and waits for the thumbnail file.
     */
    @Test
    public void j04StoragesListBoxRootsPhoneAndCameraCard() throws Exception {
        // The photo is captured before start() so the card already holds it when the app connects;
        // the returned handle names the file and builds its PTP URL below.
        int photo = box.camera.capturePhoto();
        start();
        // Registered after start() but before Storages is opened, so the storage screen reads
        // these numbers; of the three counts the expected text uses the available-block count,
        // 250000.
        ShadowStatFs.registerStats(phone, 1000000, 300000, 250000); // the phone's disk: 4 KiB blocks
        tap(root, "Storages");
        shows(root, "USB drive");
        List<String> texts = AppHost.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("USB drive", "SD card",
                "Capacity: " + Utils.getFileSizeText(usb.getTotalSpace()))));
        // The free-space line is the text right after the "USB drive" label.
        String free = texts.get(texts.indexOf("USB drive") + 1);
        double gb = Double.parseDouble(free.replaceAll("Free: ([0-9.]+) GB", "$1"));
        // 1073741824 is 2^30 bytes per GB; the 0.2 GB tolerance allows the real disk to change
        // between the app's read and this one.
        assertEquals(usb.getUsableSpace() / 1073741824.0, gb, 0.2);
        assertTrue("camera card", find(root, "SD") != null); // the camera's card, as the camera names it
        assertTrue("phone storage", find(root, "This device") != null);
        texts = AppHost.texts(root);
        // 250000 blocks × 4096 bytes = 1,024,000,000 bytes, formatted by the same helper the app
        // uses.
        assertEquals("Free: " + Utils.getFileSizeText(250000L * 4096), texts.get(texts.indexOf("This device") + 1));

        // the camera card, from the menu: its folders, its photo, and the photo's thumbnail
        touch(bar(root, R.id.action_menu));
        tap(menu(), "SD");
        for (String f : new String[] {"DCIM", "100D750"}) {
            assertTrue(f, AppHost.waitFor(() -> text(root, f) != null, 8000));
            row(root, f);
        }
        shows(root, box.camera.file(photo).getName());
        // The thumbnail's local path is derived from the photo's PTP URL (host, storage id,
        // handle), so its existence shows the explorer fetched that exact photo.
        File thumbnail = new File(Setting.instance().getMediaThumbnailPath(
                DSLRClient.getPTPUrl(DSLRClient.host(), Camera.STORAGE_ID, photo)));
        assertTrue(AppHost.waitFor(thumbnail::exists, 8000));
        AppHost.run(500); // the explorer takes the thumbnail into its cell
    }

    /**
     * Checks the sort orders and the two view modes on four entries whose sizes and modification
     * dates all differ.
     */
    @Test
    public void j05BrowseGridListAndSort() throws Exception {
        File dir = new File(usb, "browse");
        long day = 86400000L, now = System.currentTimeMillis();
        // 3000 NUL chars encode to 3000 UTF-8 bytes, shown as "2.9 KB" (3000 / 1024 ≈ 2.93); the
        // dates run sub (4 days ago), b (3), c (2), a (1).
        write(new File(dir, "b photo.jpg"), new String(new char[3000])).setLastModified(now - 3 * day);
        write(new File(dir, "a.txt"), "0123456789").setLastModified(now - day);
        write(new File(dir, "c song.wma"), new String(new char[500])).setLastModified(now - 2 * day); // Audio_Ex
        new File(dir, "sub").mkdirs();
        new File(dir, "sub").setLastModified(now - 4 * day);
        start();
        open("USB drive", "browse");
        touch(bar(root, FileExplorerFragment.BUTTON_SORT));
        OptionDialog sort = dialog(activity, OptionDialog.class);
        tap(sort.getView(), "File name");
        tap(sort.getView(), "OK");
        // By file name, the folder comes first, then the files alphabetically.
        assertEquals(Arrays.asList("sub", "a.txt", "b photo.jpg", "c song.wma"), names(root));

        // Which mode shows the "Text 10 B" subtitle depends on the stored view mode, so the
        // expectations follow that setting instead of assuming a start mode; two toggles must
        // return to it.
        boolean list = Setting.viewMode == 0;
        assertEquals(list, text(root, "Text 10 B") != null);
        touch(bar(root, FileExplorerFragment.BUTTON_VIEW_MODE));
        assertEquals(!list, text(root, "Text 10 B") != null);
        assertEquals(!list, text(root, "Music 500 B") != null);
        touch(bar(root, FileExplorerFragment.BUTTON_VIEW_MODE));
        assertEquals(list, text(root, "Photo 2.9 KB") != null);

        // Modified date is oldest first (sub, b, c, a); file size is largest first with the folder
        // last (3000, 500, 10 bytes, then sub); type puts photo, text and music before the folder.
        String[][] orders = {{"Modified date", "sub", "b photo.jpg", "c song.wma", "a.txt"},
                {"File size", "b photo.jpg", "c song.wma", "a.txt", "sub"},
                {"Type", "b photo.jpg", "a.txt", "c song.wma", "sub"}};
        for (String[] order : orders) {
            touch(bar(root, FileExplorerFragment.BUTTON_SORT));
            sort = dialog(activity, OptionDialog.class);
            tap(sort.getView(), order[0]);
            tap(sort.getView(), "OK");
            assertEquals(order[0], Arrays.asList(order).subList(1, 5), names(root));
            // After each re-sort, every subtitle label must have a laid-out height, not just the
            // rows that were first bound.
            for (TextView t : FilesUi.views(root, TextView.class)) { // a reused row lays its subtitle out
                if (t.getId() == R.id.cell_label_subtitle) assertTrue(order[0] + ": " + t.getText(), t.getHeight() > 0);
            }
        }
    }

    /**
     * Creates a folder after rejecting an empty name and an existing one; each message's OK brings
     * the name input back, which the next dialog() call expects.
     */
    @Test
    public void j06NewFolderWithEmptyAndExistingName() throws Exception {
        new File(usb, "folders/exists").mkdirs();
        start();
        open("USB drive", "folders");
        touch(bar(root, FileExplorerFragment.BUTTON_NEW_FOLDER));
        enter(dialog(activity, SingleInputDialog.class), "");
        MessageDialog message = dialog(activity, MessageDialog.class);
        assertTrue(AppHost.texts(message.getView()).contains("The file name cannot be empty."));
        tap(message.getView(), "OK");
        enter(dialog(activity, SingleInputDialog.class), "exists");
        message = dialog(activity, MessageDialog.class);
        assertTrue(AppHost.texts(message.getView()).contains("A file with this name already exists."));
        tap(message.getView(), "OK");
        // A name with a space and a non-ASCII letter must reach the disk unchanged.
        enter(dialog(activity, SingleInputDialog.class), "Neue Mappe ü");
        shows(root, "Neue Mappe ü");
        assertTrue(new File(usb, "folders/Neue Mappe ü").isDirectory());

        home();
        // The same button on phone storage must create the folder under the phone directory.
        open("This device");
        touch(bar(root, FileExplorerFragment.BUTTON_NEW_FOLDER));
        enter(dialog(activity, SingleInputDialog.class), "Phone folder");
        shows(root, "Phone folder");
        assertTrue(new File(phone, "Phone folder").isDirectory());
    }

    /**
     * Deletes a folder and a file from the box with progress text, then cancels one phone deletion
     * and completes another.
     */
    @Test
    public void j08DeleteWithProgress() throws Exception {
        File dir = new File(usb, "trash");
        write(new File(dir, "old/one.txt"), "1");
        write(new File(dir, "old/two.txt"), "2");
        write(new File(dir, "x.txt"), "x");
        write(new File(dir, "keep.txt"), "k");
        start();
        write(new File(phone, "gone.txt"), "g");
        // The camera album is put into edit mode and then popped by home() before the USB explorer
        // is used.
        open("SD"); // the camera card's album, left in edit mode
        assertTrue(AppHost.waitFor(() -> screen() instanceof CameraAlbumFragment, 8000));
        touch(bar(root, R.id.nav_edit));
        home();
        open("USB drive", "trash");
        // Selecting the folder "old" and x.txt gives four items to delete: one.txt, two.txt, old
        // and x.txt, hence the "/4" in the progress text.
        select("old", "x.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_TRASH));
        MessageDialog sure = dialog(activity, MessageDialog.class);
        assertTrue(AppHost.texts(sure.getView()).contains("Are you sure you want to delete the selected items?"));
        // The watch starts before OK is tapped so the first progress text, "Deleting...", is
        // caught.
        List<String> progress = FilesUi.watch(activity, ProgressDialog.class);
        tap(sure.getView(), "OK");
        assertTrue(AppHost.waitFor(() -> text(root, "x.txt") == null && text(root, "old") == null, 8000));
        // deepest first: the folder's files, then the folder and x.txt; "(n/m)name" as each goes
        assertEquals(progress.toString(), "Deleting...", progress.get(0));
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList("(1/4)one.txt", "(2/4)two.txt")));
        assertTrue(progress.toString(), progress.get(progress.size() - 1).startsWith("(4/4)"));
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(dir.list()));
        assertEquals(Arrays.asList("keep.txt"), names(root));

        home();
        open("This device");
        select("gone.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_TRASH));
        // clicked, not tapped: a tap's 120 ms wait, stretched by the frames drawn in it, can pass the 200 ms after which the deletion starts
        text(dialog(activity, MessageDialog.class).getView(), "OK").performClick();
        ProgressDialog deleting = dialog(activity, ProgressDialog.class);
        // Cancel is pressed while the dialog still waits, so the file must survive.
        text(deleting.getView(), "Cancel").performClick();
        assertTrue(AppHost.waitFor(() -> !deleting.isAdded(), 8000));
        assertTrue("deleted though cancelled", new File(phone, "gone.txt").exists());
        // The same selection and delete, this time without cancelling, must remove the file from
        // disk and from the list.
        home();
        open("This device");
        select("gone.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_TRASH));
        tap(dialog(activity, MessageDialog.class).getView(), "OK");
        assertTrue(AppHost.waitFor(() -> text(root, "gone.txt") == null, 8000));
        assertFalse(new File(phone, "gone.txt").exists());
    }

    /**
     * Renames on the box and on the phone; the input offers the base name and the extension is
     * kept.
     */
    @Test
    public void j09RenameOnBoxAndPhone() throws Exception {
        write(new File(usb, "rename/a.txt"), "a");
        write(new File(usb, "rename/c.txt"), "c");
        start();
        write(new File(phone, "ph.jpg"), "p");
        open("USB drive", "rename");
        select("a.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_SHARE));
        tap(popup(), "Rename");
        SingleInputDialog input = dialog(activity, SingleInputDialog.class);
        assertTrue(AppHost.texts(input.getView()).contains("a")); // the name without its extension
        enter(input, "");
        MessageDialog message = dialog(activity, MessageDialog.class);
        assertTrue(AppHost.texts(message.getView()).contains("The new name cannot be empty."));
        tap(message.getView(), "OK");
        enter(dialog(activity, SingleInputDialog.class), "d ü");
        shows(root, "d ü.txt");
        // The renamed file sorts after c.txt.
        assertEquals(Arrays.asList("c.txt", "d ü.txt"), names(root)); // re-sorted, and c.txt, now first, is not selected
        assertNull(text(root, "Select all(1/2)"));
        assertFalse(new File(usb, "rename/a.txt").exists());
        assertEquals("a", read(new File(usb, "rename/d ü.txt")));

        home();
        open("This device");
        select("ph.jpg");
        touch(bar(root, FileExplorerFragment.BUTTON_SHARE));
        tap(popup(), "Rename");
        enter(dialog(activity, SingleInputDialog.class), "renamed");
        // On the phone, "renamed" also keeps the original ".jpg".
        shows(root, "renamed.jpg");
        assertTrue(new File(phone, "renamed.jpg").exists() && !new File(phone, "ph.jpg").exists());
    }

    /**
     * Open must start a view intent and Email a single chooser; box files are handed on as content
     * Uris that carry their bytes.
     */
    @Test
    public void j10OpenAndEmailLeaveTheApp() throws Exception {
        write(new File(usb, "share/a.txt"), "text on the box");
        write(new File(usb, "share/ü 1.jpg"), "jpeg on the box");
        start();
        File local = write(new File(phone, "local.jpg"), "jpeg on the phone");
        open("USB drive", "share");
        select("a.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_SHARE));
        // The popup offers exactly these three actions, in this order, for a single selected file.
        assertEquals(Arrays.asList("Open", "Email", "Rename"), AppHost.texts(popup()));
        tap(popup(), "Open");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A box file opens by its HTTP URL on port 8080 under its root and folder, with a MIME
        // type from its extension.
        assertEquals("http://" + AppHost.BOX_ADDRESS + ":8080/USB/share/a.txt", view.getData().toString());
        assertEquals("text/plain", view.getType());

        // Still in edit mode, this tap adds the second file, so Email sends two files, in the
        // order they were selected.
        row(root, "ü 1.jpg");
        touch(bar(root, FileExplorerFragment.BUTTON_SHARE));
        tap(popup(), "Email");
        // Email starts its chooser only after a delay, so the test waits up to 10 s for it.
        assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        List<Uri> files = email(shadowOf(activity).getNextStartedActivity());
        assertNull("one chooser", shadowOf(activity).getNextStartedActivity());
        assertEquals(2, files.size());
        // The content matches the box file, so the app hands on the bytes themselves, not a link
        // to the box.
        assertEquals("text on the box", content(files.get(0)));
        assertEquals("jpeg on the box", content(files.get(1)));

        home();
        open("This device");
        select("local.jpg");
        touch(bar(root, FileExplorerFragment.BUTTON_SHARE));
        tap(popup(), "Open");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/jpeg", view.getType());
        assertEquals("jpeg on the phone", content(view.getData()));
        touch(bar(root, FileExplorerFragment.BUTTON_SHARE));
        tap(popup(), "Email");
        // Phone files go out as content Uris too; the length comparison shows all 17 bytes come
        // through.
        assertEquals(local.length(), content(email(shadowOf(activity).getNextStartedActivity()).get(0)).length());
    }

    /** The files an Email chooser hands on. */
    private static List<Uri> email(Intent chooser) {
        // Email wraps an ACTION_SEND_MULTIPLE intent in a chooser; the files are its EXTRA_STREAM
        // list, even when there is only one.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** What another app reads from a content:// Uri the app hands on. */
    private String content(Uri uri) throws IOException {
        // A content scheme means another app reads the bytes through the app's provider rather
        // than a file path.
        assertEquals("content", uri.getScheme());
        byte[] b = new byte[4096];
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // One read of up to 4096 bytes is enough for the short files here; Math.max turns the
            // -1 of an empty stream into an empty string.
            return new String(b, 0, Math.max(0, in.read(b)), StandardCharsets.UTF_8);
        }
    }
}
