package com.mellaro.shared.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.device.PhotoItemView;
import com.mellaro.shared.explorer.FileExplorerFragment;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import box.Box;

/**
 * The composers (HDR, focus stacking, denoise mean and max, timelapse) as a user runs them: three
 * pictures picked in the file browser, on the phone or on the box, shared to a composer, merged,
 * the result written under Documents/Aurga and shown.
 *
 * Picture k (red, green, blue) is its colour with, in the top half, a black checkerboard over its
 * own third of the width; the bottom half is flat. Colour k is 200 in channel k and 40 in the
 * others, so a picture left out of a merge leaves its channel at 40 in the flat half.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {
    private static final int W = 96, H = 64;
    private static final int[] COLORS = {Color.rgb(200, 40, 40), Color.rgb(40, 200, 40), Color.rgb(40, 40, 200)};
    private static final String[] NAMES = {"a.jpg", "b.jpg", "c.jpg"};

    private static Box box;
    private static android.app.Activity activity;
    private static final File BOX_FOLDER = new File("target/composers/box");

    @BeforeClass
    public static void startBox() throws IOException {
        new File(BOX_FOLDER, "SD").mkdirs();
        new File(BOX_FOLDER, "USB").mkdirs();
        box = AppHost.startBox(BOX_FOLDER);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    /**
     * One session as a user runs it: on the phone's Shots folder HDR and Timelapse (720P), each
     * with the first picture unchecked; on the box's USB/Shots Focus stacking, and Denoise (mean)
     * with one unchecked; on the camera's card Denoise (max). Each result is checked in its file.
     */
    @Test
    public void composers() throws Exception {
        activity = AppHost.launch();
        assertTrue("box found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        writePictures(new File(Setting.getDocumentPath(), "Shots"));
        writePictures(new File(BOX_FOLDER, "USB/Shots"));
        writePictures(new File(box.camera.card, "DCIM/100D750"));
        click(text("Storages"));
        // the list fills as the box answers: its USB drive and SD card, the camera's card, the phone
        check("storages listed", AppHost.waitFor(() -> ((AbsListView) find(v -> v instanceof AbsListView)).getCount() == 4, 20000));
        openRow("This device");
        pickPictures("Shots");

        int[] c = channels(decode(compose("HDR", true, "HDR")).getPixel(W / 2, H * 3 / 4));
        assertEquals("HDR: one picture left out", 1, countNear40(c));
        for (int v : c) assertTrue("HDR: within the inputs", v >= 30 && v <= 210);

        List<Bitmap> frames = frames(Files.readAllBytes(compose("Timelapse", true, "Videos").toPath()));
        assertEquals("frames of the two checked pictures", 2, frames.size());
        int missing = 0b111;
        for (Bitmap frame : frames) {
            assertEquals("720P", 720, frame.getHeight());
            c = channels(frame.getPixel(frame.getWidth() / 2, frame.getHeight() * 3 / 4));
            for (int k = 0; k < 3; k++) if (c[k] > 150) missing &= ~(1 << k);
        }
        assertEquals("two distinct pictures", 1, Integer.bitCount(missing));

        backToStorages();
        openRow("USB drive");
        pickPictures("Shots");

        Bitmap fs = decode(compose("Focus stacking", false, "Focus Stack"));
        for (int k = 0; k < 3; k++) {
            assertTrue("third " + k + " keeps its sharp picture", textured(fs, k));
            c = channels(fs.getPixel(W * k / 3 + W / 6 + 1, H / 4 + 1)); // a coloured square
            assertTrue("third " + k + " has its picture's colour", c[k] > 150);
        }

        c = channels(decode(compose("Denoise (mean)", true, "Focus Stack")).getPixel(W / 2, H * 3 / 4));
        assertEquals("mean: one picture left out", 1, countNear40(c));
        for (int v : c) assertTrue("mean of the other two: (200 + 40) / 2", v < 50 || Math.abs(v - 120) < 10);

        backToStorages();
        pickPictures("SD"); // the camera's card
        c = channels(decode(compose("Denoise (max)", false, "Focus Stack")).getPixel(W / 2, H * 3 / 4));
        for (int v : c) assertTrue("max of the three in every channel", v >= 190);
    }

    // ---- the user's path

    /** Opens folder (its row), taps Edit and ticks the three pictures. */
    private static void pickPictures(String folder) {
        openRow(folder);
        click(text("Edit"));
        if (find(v -> v instanceof PhotoItemView) != null) { // the camera's album: its cells have no names
            AbsListView grid = (AbsListView) find(v -> v instanceof AbsListView);
            for (int i = 0; i < NAMES.length; i++) click(grid.getChildAt(i));
        } else {
            for (String name : NAMES) openRow(name);
        }
    }

    /** From the pictures in edit mode: Done, then back up to the storages list. */
    private static void backToStorages() {
        click(text("Done"));
        while (find(v -> v instanceof AbsListView).getId() != R.id.list_view) {
            click(find(v -> v.getId() == R.id.nav_back));
        }
    }

    /**
     * Share -> kind; in the composer unchecks the first picture if asked, taps Merge (for
     * timelapse picks 720P) and waits for the result under Documents/Aurga/folder, which it
     * returns once it is shown; then goes back to the pictures.
     */
    private static File compose(String kind, boolean uncheckOne, String folder) {
        File outDir = new File(Setting.getDocumentPath(), "Aurga/" + folder);
        List<String> before = outDir.exists() ? Arrays.asList(outDir.list()) : new ArrayList<>();
        click(find(v -> v instanceof BarButton && ((BarButton) v).id == FileExplorerFragment.BUTTON_SHARE));
        if (!onScreen(text(kind))) { // the row scrolls sideways
            swipe(find(v -> v instanceof HorizontalScrollView), -0.5f, 0);
        }
        click(text(kind));

        View[] merge = new View[1];
        check("composer ready", AppHost.waitFor(() -> (merge[0] = find(v -> v.getId() == R.id.nav_merge)) != null
                && merge[0].isEnabled(), 20000));
        List<CheckedImageView> slots = slots();
        assertEquals("a slot per picture and one for the result", NAMES.length + 1, slots.size());
        if (uncheckOne) {
            click(slots.get(0).iconView);
        }
        ViewGroup composer = (ViewGroup) find(v -> v.getClass().getSimpleName().endsWith("ComposerView"));
        TextView status = null;
        for (int i = 0; i < composer.getChildCount(); i++) if (composer.getChildAt(i) instanceof TextView) status = (TextView) composer.getChildAt(i);
        List<String> progress = new ArrayList<>();
        status.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { progress.add(s.toString()); }
            public void afterTextChanged(android.text.Editable s) { }
        });
        click(merge[0]);
        if (kind.equals("Timelapse")) {
            click(text("720P"));
            click(text("OK"));
        }
        CheckedImageView result = slots.get(slots.size() - 1);
        check("result written and shown", AppHost.waitFor(() -> added(outDir, before) != null && merge[0].isEnabled()
                && result.imageView.hasController(), 30000));
        assertTrue("progress shown: " + progress, progress.stream().anyMatch(s -> s.contains("%")));
        File out = added(outDir, before);
        if (!kind.equals("Timelapse")) {
            // the big view shows the merged picture
            int pixel = decode(out).getPixel(W / 2, H * 3 / 4);
            check("the result shown", AppHost.waitFor(() -> shown() != null && shown().getWidth() == W
                    && shown().getPixel(W / 2, H * 3 / 4) == pixel, 5000));
        } else {
            // the big view shows a frame of the video: the thumbnail made of it
            Bitmap frame = decode(new File(Setting.instance().getMediaThumbnailPath(android.net.Uri.fromFile(out))));
            check("a frame of the video shown", AppHost.waitFor(() -> shown() != null
                    && shown().getWidth() == frame.getWidth() && shown().getPixel(10, 10) == frame.getPixel(10, 10), 5000));
        }
        click(find(v -> v.getId() == R.id.nav_back));
        return out;
    }

    private static void writePictures(File dir) throws IOException {
        dir.mkdirs();
        for (int k = 0; k < 3; k++) {
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(COLORS[k]);
            for (int y = 0; y < H / 2; y++) {
                for (int x = W * k / 3; x < W * (k + 1) / 3; x++) {
                    if (((x / 4) + (y / 4)) % 2 == 1) bmp.setPixel(x, y, Color.BLACK);
                }
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, NAMES[k]))) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
    }

    // ---- checks

    private static Bitmap decode(File file) {
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
        assertNotNull("decodes: " + file, bmp);
        return bmp;
    }

    private static int[] channels(int c) {
        return new int[] {Color.red(c), Color.green(c), Color.blue(c)};
    }

    private static int countNear40(int[] c) {
        int n = 0;
        for (int v : c) if (Math.abs(v - 40) < 10) n++;
        return n;
    }

    /** Whether third k of the top half holds the checkerboard: dark and bright pixels both. */
    private static boolean textured(Bitmap bmp, int k) {
        int min = 255, max = 0;
        for (int y = 4; y < H / 2 - 4; y++) {
            for (int x = W * k / 3 + 4; x < W * (k + 1) / 3 - 4; x++) {
                int c = bmp.getPixel(x, y), l = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
                min = Math.min(min, l);
                max = Math.max(max, l);
            }
        }
        return min < 40 && max > 150;
    }

    /** The JPEG frames of an MP4 whose samples are JPEG pictures: stsz sizes over the mdat. */
    private static List<Bitmap> frames(byte[] mp4) {
        ByteBuffer b = ByteBuffer.wrap(mp4);
        int mdat = indexOf(mp4, "mdat") + 4, stsz = indexOf(mp4, "stsz") + 4;
        assertTrue("an MP4 with mdat and stsz", mdat > 4 && stsz > 4);
        int n = b.getInt(stsz + 8), at = mdat;
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int size = b.getInt(stsz + 12 + 4 * i);
            frames.add(BitmapFactory.decodeByteArray(mp4, at, size));
            assertNotNull("frame " + i + " decodes", frames.get(i));
            at += size;
        }
        return frames;
    }

    private static int indexOf(byte[] data, String type) {
        byte[] t = type.getBytes();
        outer:
        for (int i = 0; i + 4 <= data.length; i++) {
            for (int j = 0; j < 4; j++) if (data[i + j] != t[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The file of dir not named in before. */
    private static File added(File dir, List<String> before) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!before.contains(f.getName())) return f;
        }
        return null;
    }

    // ---- screen

    private static Bitmap shown() {
        ImageViewTouch view = (ImageViewTouch) find(v -> v instanceof ImageViewTouch);
        Drawable d = view == null ? null : view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static List<CheckedImageView> slots() {
        ViewGroup strip = (ViewGroup) find(v -> v instanceof CheckedImageView).getParent();
        List<CheckedImageView> slots = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) slots.add((CheckedImageView) strip.getChildAt(i));
        return slots;
    }

    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) roots.add(wm.getRootView(name));
        return roots;
    }

    /** The first shown view matching p, top window first. */
    private static View find(Predicate<View> p) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), p);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, Predicate<View> p) {
        if (!v.isShown()) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Asserts ok; on failure prints what is on screen. */
    private static void check(String message, boolean ok) {
        if (!ok) {
            for (View r : roots()) System.out.println("on screen: " + AppHost.texts(r));
            try { AppHost.screenshot(activity, new File("target/composers/failure.png")); } catch (Exception e) { }
        }
        assertTrue(message, ok);
    }

    /** Whether the view is all on screen, where a finger can reach it. */
    private static boolean onScreen(View v) {
        android.graphics.Rect r = new android.graphics.Rect();
        return v != null && v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    private static View findText(String text) {
        return find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static View text(String text) {
        View[] found = new View[1];
        boolean ok = AppHost.waitFor(() -> (found[0] = findText(text)) != null, 20000);
        check("no " + text + " on screen", ok);
        return found[0];
    }

    /** A finger tap at the middle of the view, through its window. */
    private static void click(View v) {
        AppHost.run(150); // a new window or list settles where it is drawn
        Viewers.tap(v);
        AppHost.run(100);
    }

    /** A finger drawn over the view by (dx, dy) of its size, from its middle. */
    private static void swipe(View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE,
                    x + v.getWidth() * dx * i / 10, y + v.getHeight() * dy * i / 10, 0));
            AppHost.idle();
        }
        // the finger rests before it lifts, so nothing flings on
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x + v.getWidth() * dx, y + v.getHeight() * dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 610, MotionEvent.ACTION_UP, x + v.getWidth() * dx, y + v.getHeight() * dy, 0));
        AppHost.run(200);
    }

    /** Taps the list row showing name, scrolling the list to it as a finger would. */
    private static void openRow(String name) {
        int[] down = {1};
        AppHost.waitFor(() -> {
            AbsListView list = (AbsListView) find(v -> v instanceof AbsListView);
            if (!onScreen(findText(name)) && list != null && list.getCount() > 0) {
                if (!list.canScrollList(down[0])) down[0] = -down[0]; // at one end: go the other way
                swipe(list, 0, -0.3f * down[0]);
            }
            return onScreen(findText(name));
        }, 20000);
        AppHost.run(200); // the list lays out where it scrolled to
        click(text(name));
        AppHost.run(300);
    }
}
