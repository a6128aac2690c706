/*
 * Drives the app end to end. A box is started over a temporary folder, PDFs are written to the
 * phone's Docs folder, and the viewer is opened by taps as a user would. Swipes and seek-bar drags
 * are then checked against the title's "page/count" text. Each page's shape comes from the width
 * and height pair given to Viewers.pdf, so a landscape drawable marks page 2.
 */
package com.mellaro.shared.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.photo.Viewers;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import box.Box;

/**
 * J15 PDF on the phone's storage: a tapped PDF shows its first page with "1/n"; a swipe turns the
 * page; the seek bar previews the page under the finger and opens it when let go.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    /**
     * Shared by the class: started once before the tests and stopped once after them.
     */
    private static Box box;

    @BeforeClass
    public static void startBox() throws IOException {
        File folder = Files.createTempDirectory("pdf-box").toFile();
        new File(folder, "USB").mkdirs();
        box = AppHost.startBox(folder);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    @Test
    public void pdf() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        // portrait, landscape, portrait, portrait
        Viewers.write(new File(docs, "manual.pdf"), Viewers.pdf(new int[] {612, 792}, new int[] {792, 612},
                new int[] {612, 792}, new int[] {612, 792}));
        // A second, one-page file in the same folder; the test opens only manual.pdf.
        Viewers.write(new File(docs, "notes.pdf"), Viewers.pdf(new int[] {612, 792}));
        MainActivity activity = AppHost.launch();
        // Waits up to 20 s for the app to take the box as its current device before browsing.
        assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        View root = activity.getWindow().getDecorView();
        Viewers.openFolder(activity, "This device", "Docs");
        Viewers.tap(root, "manual.pdf");

        TextView title = root.findViewById(R.id.nav_title);
        ImageViewTouch page = root.findViewById(R.id.photo_view);
        // The title must read "1/4" for the four pages of manual.pdf, and the drawable must be set
        // before its shape is checked.
        assertTrue(AppHost.waitFor(() -> "1/4".equals(title.getText().toString()) && page.getDrawable() != null, 10000));
        assertTrue(portrait(page.getDrawable()));

        // swipe left: the next page (landscape); swipe right: back
        Viewers.drag(page, 0.8f, 0.2f);
        // A drag from 80% to 20% of the width turns one page forward. The title and the page image
        // are each waited on in turn.
        assertTrue(AppHost.waitFor(() -> "2/4".equals(title.getText().toString()), 5000));
        assertTrue(AppHost.waitFor(() -> !portrait(page.getDrawable()), 5000));
        // Runs the app for 300 ms so the page turn ends before the next drag starts.
        AppHost.run(300);
        Viewers.drag(page, 0.2f, 0.8f);
        assertTrue(AppHost.waitFor(() -> "1/4".equals(title.getText().toString()) && portrait(page.getDrawable()), 5000));
        AppHost.run(300);

        // the seek bar: while the finger is down the preview shows the page under it
        SeekBar seek = root.findViewById(R.id.seek_bar);
        View preview = root.findViewById(R.id.pdf_preview);
        TextView previewPage = root.findViewById(R.id.text_page);
        // Passing false keeps the finger down at 60% of the bar, so only the preview should change
        // while the title stays at "1/4".
        Viewers.drag(seek, 0.1f, 0.6f, false);
        assertTrue(preview.isShown());
        assertTrue(AppHost.waitFor(() -> "3/4".equals(previewPage.getText().toString()), 5000));
        assertEquals("1/4", title.getText().toString());
        // Lifting the finger where it rests opens the previewed page and hides the preview.
        Viewers.lift(seek, 0.6f);
        assertTrue(AppHost.waitFor(() -> "3/4".equals(title.getText().toString()), 5000));
        assertTrue(!preview.isShown());
        // to the end: the last page
        Viewers.drag(seek, 0.6f, 1f);
        assertTrue(AppHost.waitFor(() -> "4/4".equals(title.getText().toString()), 5000));
    }

    /**
     * A drawable counts as portrait when it is taller than wide. A null drawable gives false.
     */
    private static boolean portrait(Drawable drawable) {
        return drawable != null && drawable.getIntrinsicHeight() > drawable.getIntrinsicWidth();
    }
}
