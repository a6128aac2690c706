package com.mellaro.shared.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.explorer.FileExplorerFragment;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import box.Box;

/**
 * J12 Photo viewer on the box: a tapped picture shows full screen with "name(i/n)"; swipes go to
 * the next and previous picture of the folder; copy (to the phone), delete and move (to the SD
 * card) from the viewer's bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    @Test
    public void photoViewer() throws Exception {
        File folder = Files.createTempDirectory("photo-box").toFile();
        File pics = new File(folder, "USB/Pics");
        byte[] a = Viewers.jpeg(400, 300, 0xFFFF0000);
        Viewers.write(new File(pics, "a.jpg"), a);
        Viewers.write(new File(pics, "b.jpg"), Viewers.jpeg(200, 400, 0xFF00FF00));
        Viewers.write(new File(pics, "c.jpg"), Viewers.jpeg(300, 300, 0xFF0000FF));
        new File(folder, "SD").mkdirs();
        Box box = AppHost.startBox(folder);
        try {
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
            View root = activity.getWindow().getDecorView();
            Viewers.openFolder(activity, "USB drive", "Pics");
            Viewers.tap(root, "b.jpg");

            TextView title = root.findViewById(R.id.nav_title);
            ImageViewTouch photo = root.findViewById(R.id.photo_view);
            shows(title, photo, "b.jpg(2/3)", 200, 400);
            Viewers.drag(photo, 0.7f, 0.2f);
            shows(title, photo, "c.jpg(3/3)", 300, 300);
            // the last picture: a swipe to the next keeps it
            Viewers.drag(photo, 0.7f, 0.2f);
            AppHost.run(800);
            shows(title, photo, "c.jpg(3/3)", 300, 300);
            Viewers.drag(photo, 0.2f, 0.7f);
            shows(title, photo, "b.jpg(2/3)", 200, 400);

            // delete asks, then removes the file from the box
            Viewers.tap(root.findViewById(R.id.button_trash));
            Viewers.confirm(activity, "MessageDialog.delete");
            assertTrue(AppHost.waitFor(() -> !new File(pics, "b.jpg").exists(), 5000));

            Viewers.drag(photo, 0.2f, 0.7f);
            shows(title, photo, "a.jpg(1/3)", 400, 300);
            // copy to the phone: the storage picker, the phone, paste
            Viewers.tap(root.findViewById(R.id.button_copy));
            Viewers.tap(root, "This device");
            Viewers.tapBar(root, FileExplorerFragment.BUTTON_PASTE);
            File copy = new File(Environment.getExternalStorageDirectory(), "a.jpg");
            assertTrue(AppHost.waitFor(() -> copy.length() == a.length, 5000));
            assertArrayEquals(a, Files.readAllBytes(copy.toPath()));
            // back from the transfer list to the picture; move it to the SD card
            activity.onBackPressed();
            assertTrue(AppHost.waitFor(() -> Viewers.screen(activity) instanceof PhotoFragment, 3000));
            Viewers.tap(root.findViewById(R.id.button_move));
            Viewers.tap(root, "SD card");
            Viewers.tapBar(root, FileExplorerFragment.BUTTON_PASTE);
            assertTrue(AppHost.waitFor(() -> new File(folder, "SD/a.jpg").length() == a.length
                    && !new File(pics, "a.jpg").exists(), 5000));
            assertTrue(new File(pics, "c.jpg").exists());
        } finally {
            box.stop();
        }
    }

    /** The title, and a picture of the given size's ratio shown. */
    private static void shows(TextView title, ImageViewTouch photo, String text, int w, int h) {
        assertTrue(title.getText().toString(), AppHost.waitFor(() -> text.equals(title.getText().toString())
                && ratio(photo.getDrawable()) == (float) w / h, 5000));
    }

    private static float ratio(Drawable drawable) {
        return drawable == null ? 0 : (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }
}
