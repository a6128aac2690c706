/*
 * Drives the app against a simulated box and a phone folder to copy and move files, then checks
 * the results on disk and in the transfer list. Each test lays out files, calls start(), then
 * repeats one pattern: open a storage, select entries, tap Copy or Move on the bar, paste into a
 * target, and poll the file system until the job's effect shows. The second test then opens the
 * transfer screen twice, once from the Device tile and once from the menu, and reads each job's
 * row through transferRow. photos() tells finished photo copies from partial ones by comparing
 * lengths with the card.
 */
package com.mellaro.shared.explorer;

import static com.mellaro.shared.explorer.FilesUi.bar;
import static com.mellaro.shared.explorer.FilesUi.dialog;
import static com.mellaro.shared.explorer.FilesUi.find;
import static com.mellaro.shared.explorer.FilesUi.screen;
import static com.mellaro.shared.explorer.FilesUi.tap;
import static com.mellaro.shared.explorer.FilesUi.text;
import static com.mellaro.shared.explorer.FilesUi.touch;
import static com.mellaro.shared.explorer.FilesUi.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.device.CameraAlbumFragment;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.transfer.TransferFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import box.FileServer;

/** J7 and J11: copy and move between the phone, the box and the camera card, and the transfer list. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends BoxAndPhone {

    @Test
    public void j07CopyAndMoveBetweenPhoneBoxAndCamera() throws Exception {
        // The four box-side files are written before start(); the phone-side files are written
        // after it.
        File dir = new File(usb, "copy");
        write(new File(dir, "m1.txt"), "move one");
        write(new File(dir, "m2.txt"), "move two");
        write(new File(dir, "c1.txt"), "box copy one");
        write(new File(dir, "c2.txt"), "box copy two");
        // Two photos on the camera card; the camera step later expects exactly two copies in
        // phoneDir.
        box.camera.capturePhoto();
        box.camera.capturePhoto();
        start();
        File phoneDir = new File(phone, "j7");
        write(new File(phoneDir, "p1.txt"), "phone one");
        write(new File(phoneDir, "p2.txt"), "phone two");
        write(new File(phoneDir, "m1.txt"), "old");
        write(new File(phoneDir, "p0.txt"), "gone");

        // a source removed between Copy and Paste: nothing arrives, and the next copy still runs
        open("This device", "j7");
        // The source is deleted between Copy and Paste. Nothing is asserted right here: the next
        // copy's assertions are what show the earlier job did not stop the queue.
        select("p0.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        assertTrue(new File(phoneDir, "p0.txt").delete());
        pasteInto("USB drive", "copy");
        home();

        // phone -> box (copy)
        open("This device", "j7");
        select("p1.txt", "p2.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        pasteInto("USB drive", "copy");
        // 9 is the length of "phone two", so this waits until the second file has been written in
        // full before the contents are read.
        assertTrue(AppHost.waitFor(() -> new File(dir, "p2.txt").length() == 9, 10000));
        assertEquals("phone one", read(new File(dir, "p1.txt")));
        // The source is still on the phone, so this was a copy and not a move.
        assertTrue(new File(phoneDir, "p1.txt").exists());

        // box -> phone (move): the one that exists asks first
        home();
        open("USB drive", "copy");
        select("m1.txt", "m2.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_MOVE));
        pasteInto("This device", "j7");
        // m1.txt already exists in j7 (it holds "old"), so the move stops on this dialog. m2.txt
        // has no clash.
        OptionDialog ask = dialog(activity, OptionDialog.class);
        assertTrue(AppHost.texts(ask.getView()).toString(), AppHost.texts(ask.getView()).containsAll(Arrays.asList(
                "m1.txt already exists. Do you want to overwrite it?", "Overwrite", "Overwrite all", "Skip", "Skip all")));
        // Picking an option alone does not resume the job; OK confirms it. The overwrite is then
        // checked by m1.txt holding "move one" instead of "old".
        tap(ask.getView(), "Overwrite");
        tap(ask.getView(), "OK");
        // The move is done once its last source is gone from the box folder; m1.txt is checked as
        // gone too.
        assertTrue(AppHost.waitFor(() -> !new File(dir, "m2.txt").exists(), 10000));
        assertEquals("move one", read(new File(phoneDir, "m1.txt")));
        assertEquals("move two", read(new File(phoneDir, "m2.txt")));
        assertFalse(new File(dir, "m1.txt").exists());

        // box -> box (copy, done by the box)
        home();
        open("USB drive", "copy");
        select("c1.txt", "c2.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        // No folder is given, so the files land in the root of sd.
        pasteInto("SD card");
        assertTrue(AppHost.waitFor(() -> new File(sd, "c2.txt").exists() && new File(sd, "c1.txt").exists(), 10000));
        assertEquals("box copy two", read(new File(sd, "c2.txt")));

        // camera -> phone
        home();
        open("SD");
        // Waits for the album screen and for the "640 x 480" text, so the photos are listed before
        // edit mode is entered.
        assertTrue(AppHost.waitFor(() -> screen() instanceof CameraAlbumFragment && text(root, "640 x 480") != null, 8000));
        touch(bar(root, R.id.nav_edit));
        SwipeGridView grid = views(root, SwipeGridView.class).get(0);
        // In edit mode, touching the first two grid cells selects both photos.
        touch(grid.getChildAt(0));
        touch(grid.getChildAt(1));
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        pasteInto("This device", "j7");
        // Uses 15000 ms rather than 10000; the count reaches 2 only when both copies have the
        // card's length.
        assertTrue(AppHost.waitFor(() -> photos(phoneDir).size() == 2, 15000));
        // Byte-for-byte comparison with the same-named file on the card, with the file name as the
        // failure message.
        for (File got : photos(phoneDir)) {
            assertArrayEquals(got.getName(), Files.readAllBytes(new File(box.camera.card, "DCIM/100D750/" + got.getName()).toPath()),
                    Files.readAllBytes(got.toPath()));
        }
    }

    @Test
    public void j11TransferListShowsBoxPhoneAndCameraJobs() throws Exception {
        // 200000 NUL chars. The later length check expects 200000 bytes, which shows as 195.3 KB
        // (200000 / 1024 = 195.31).
        write(new File(usb, "big.bin"), new String(new char[200000]));
        new File(usb, "jobs").mkdirs();
        box.camera.capturePhoto();
        start();
        write(new File(phone, "j11/up.txt"), "up");

        // a box job from a storage into its folder: the list shows, Back goes to the browsed storage
        open("USB drive");
        select("big.bin");
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        // Reset to 0 once this job ends, so the phone and camera jobs that follow run without the
        // delay.
        box.files.transferChunkDelayMs = 400; // the box copies for over a second: the open list follows it to the end
        pasteInto("USB drive", "jobs");
        assertTrue(AppHost.waitFor(() -> screen() instanceof TransferFragment, 5000));
        assertTrue(AppHost.waitFor(() -> new File(usb, "jobs/big.bin").length() == 200000, 10000));
        // Done and total are both 195.3 KB, so the open list has followed the job to its end.
        assertTrue(AppHost.texts(root).toString(), AppHost.waitFor(() -> text(root, "195.3 KB/195.3 KB") != null, 5000));
        box.files.transferChunkDelayMs = 0;
        activity.onBackPressed();
        assertTrue(AppHost.waitFor(() -> screen() instanceof FileExplorerFragment, 5000));
        // Back lands on the browser of the storage the copy came from, not on the paste target's
        // folder.
        assertEquals("USB drive", ((TextView) root.findViewById(R.id.nav_title)).getText().toString());
        assertTrue(views(root, com.mellaro.shared.view.BarButton.class).stream()
                .noneMatch(b -> b.id == FileExplorerFragment.BUTTON_PASTE)); // the browser, not the picker

        home();
        open("This device", "j11");
        select("up.txt");
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        pasteInto("USB drive", "jobs");
        assertTrue(AppHost.waitFor(() -> new File(usb, "jobs/up.txt").exists(), 10000));

        home();
        open("SD");
        assertTrue(AppHost.waitFor(() -> screen() instanceof CameraAlbumFragment && text(root, "640 x 480") != null, 8000));
        touch(bar(root, R.id.nav_edit));
        touch(views(root, SwipeGridView.class).get(0).getChildAt(0));
        touch(bar(root, FileExplorerFragment.BUTTON_COPY));
        pasteInto("USB drive", "jobs");
        // Waits until box.files.jobs(1) holds exactly one job and that job's state is 4.
        assertTrue(AppHost.waitFor(() -> box.files.jobs(1).size() == 1 && box.files.jobs(1).get(0).state == 4, 10000));
        FileServer.Job camera = box.files.jobs(1).get(0);
        assertTrue(camera.src, camera.src.startsWith("ptp://") && camera.dst.endsWith("/USB/jobs/"));
        // The URI's last segment must parse as an integer. It picks the card file whose name the
        // transfer row shows; a non-numeric segment throws and fails the test.
        String photo = box.camera.file(Integer.parseInt(Uri.parse(camera.src).getLastPathSegment())).getName();
        // The expected size comes from the app's own formatter and the job's totalSize, so it
        // matches the row's text whatever the photo's length.
        String photoSize = Utils.getFileSizeText(camera.totalSize);

        home();
        tap(root, "Device");
        // "Status" showing means the transfer screen is up. The 500 ms run then lets its rows fill
        // in before they are read.
        assertTrue(AppHost.waitFor(() -> screen() instanceof TransferFragment && text(root, "Status") != null, 5000));
        AppHost.run(500);
        // Each row reads as the name, then done/total size, then "1/1".
        assertEquals(Arrays.asList("big.bin", "195.3 KB/195.3 KB", "1/1"), transferRow("big.bin"));
        assertEquals(Arrays.asList("up.txt", "2 B/2 B", "1/1"), transferRow("up.txt"));
        assertEquals(Arrays.asList(photo, photoSize + "/" + photoSize, "1/1"), transferRow(photo));

        home(); // and from the menu
        tap(root, "Storages");
        touch(bar(root, R.id.action_menu));
        tap(menu(), "Transfers");
        // find scrolls the list, so up.txt is found even when its row is off screen.
        assertTrue(AppHost.waitFor(() -> screen() instanceof TransferFragment && find(root, "up.txt") != null, 5000));
    }

    /** The camera's photos in a phone folder that are as long as on the card. */
    private static List<File> photos(File dir) {
        // File.length() is 0 for a name missing from the card. Phone files with no card namesake
        // therefore never match, unless they are empty themselves.
        List<File> out = new java.util.ArrayList<>();
        for (File f : dir.listFiles()) {
            if (f.length() == new File(box.camera.card, "DCIM/100D750/" + f.getName()).length()) out.add(f);
        }
        return out;
    }

    /** The texts of the transfer list row that shows name. */
    private List<String> transferRow(String name) {
        // find scrolls the transfer list until the name shows. The row's texts are then read from
        // the name view's parent.
        TextView t = find(root, name);
        assertTrue(name + " not listed: " + AppHost.texts(root), t != null);
        return AppHost.texts((View) t.getParent());
    }

}
