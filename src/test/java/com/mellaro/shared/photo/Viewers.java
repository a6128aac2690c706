package com.mellaro.shared.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.shared.R;
import com.mellaro.shared.view.BarButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * What the viewer tests share: a finger on the screen (tap, horizontal drag, seek bar drag), the
 * way from the home screen into a folder, and the media files they make (JPEG, tagged MP3, MP4
 * with mvhd/tkhd/ilst and JPEG frames, plain multi-page PDF).
 */
public final class Viewers {
    private Viewers() {
    }

    /** The shown TextView with exactly that text, or null. */
    public static TextView text(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = text(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown toolbar button with that id (FileExplorerFragment.BUTTON_*), or null. */
    public static BarButton bar(View root, int id) {
        if (root instanceof BarButton && ((BarButton) root).id == id && root.isShown()) {
            return (BarButton) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                BarButton found = bar(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the toolbar button with that id, waiting up to 10 s for it to show. */
    public static void tapBar(View root, int id) {
        AppHost.waitFor(() -> bar(root, id) != null, 10000);
        tap(bar(root, id));
    }

    /** A finger down and up at the middle of view. */
    public static void tap(View view) {
        if (view == null) {
            throw new AssertionError("nothing to tap");
        }
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /** Taps the shown text, waiting up to 10 s for it to appear. */
    public static void tap(View root, String text) {
        if (!AppHost.waitFor(() -> text(root, text) != null, 10000)) {
            throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        }
        tap(text(root, text));
    }

    /**
     * A finger across view from fromX to toX (fractions of its width), at half its height, in
     * small steps.
     */
    public static void drag(View view, float fromX, float toX) {
        drag(view, fromX, toX, true);
    }

    /** As drag, the finger kept down when up is false (lift it with lift). */
    public static void drag(View view, float fromX, float toX, boolean up) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float y = xy[1] + view.getHeight() / 2f;
        float x0 = xy[0] + view.getWidth() * fromX, x1 = xy[0] + view.getWidth() * toX;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
            AppHost.idle();
        }
        if (up) {
            lift(view, toX);
        }
    }

    /** The finger up from view at x (a fraction of its width). */
    public static void lift(View view, float x) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
                xy[0] + view.getWidth() * x, xy[1] + view.getHeight() / 2f, 0));
        AppHost.idle();
    }

    /** From the home screen: Storages, the storage row, then each folder of the path. */
    public static void openFolder(Activity activity, String storage, String... folders) {
        View root = activity.getWindow().getDecorView();
        tap(root, "Storages");
        // the rows come in one by one (the box's roots, the camera's cards): tap once they stay put
        String[] last = {""};
        AppHost.waitFor(() -> {
            String now = AppHost.texts(root).toString();
            boolean same = now.equals(last[0]) && now.contains(storage);
            last[0] = now;
            AppHost.run(300);
            return same;
        }, 10000);
        tap(root, storage);
        for (String folder : folders) {
            tap(root, folder);
        }
    }

    /** The shown fragment in the window's content. */
    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tag_view_content);
    }

    /** Taps the confirm button of the dialog shown under that tag, waiting up to 5 s for it. */
    public static void confirm(FragmentActivity activity, String tag) {
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(R.id.dlg_ok).performClick();
        AppHost.idle();
    }

    /** A private field the code keeps. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return (T) field.get(owner);
                } catch (NoSuchFieldException e) {
                    // the superclass may have it
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** A JPEG of w x h in one colour. */
    public static byte[] jpeg(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** An MP3: ID3v2.3 with TIT2, TPE1 and TALB, then a few silent 128 kbit/s frames. */
    public static byte[] mp3(String title, String artist, String album) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            int n = text.length + 1;
            frames.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 127), (byte) (size >> 14 & 127),
                (byte) (size >> 7 & 127), (byte) (size & 127)}, 0, 10);
        out.write(frames.toByteArray(), 0, size);
        for (int i = 0; i < 8; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /**
     * An MP4 of seconds length (mvhd); with frame != null also one video track of w x h whose one
     * sample is that JPEG, and with title != null the ilst tags title, artist and album.
     */
    public static byte[] mp4(int seconds, byte[] frame, int w, int h, String title, String artist, String album) {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), new byte[4], "isom".getBytes(StandardCharsets.ISO_8859_1));
        byte[] mdat = box("mdat", frame == null ? new byte[0] : frame);
        byte[] mvhd = new byte[100];
        put(mvhd, 12, 1000);
        put(mvhd, 16, seconds * 1000);
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        add(moov, box("mvhd", mvhd));
        if (frame != null) {
            byte[] tkhd = new byte[84];
            put(tkhd, 76, w << 16);
            put(tkhd, 80, h << 16);
            byte[] mdhd = new byte[24];
            put(mdhd, 12, 1000);
            put(mdhd, 16, seconds * 1000);
            byte[] hdlr = new byte[25];
            System.arraycopy("vide".getBytes(StandardCharsets.ISO_8859_1), 0, hdlr, 8, 4);
            byte[] entry = box("jpeg", new byte[8]);
            byte[] stsd = cat(ints(0, 1), entry);
            byte[] stbl = box("stbl", box("stsd", stsd), box("stts", ints(0, 1, 1, seconds * 1000)),
                    box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, frame.length)),
                    box("stco", ints(0, 1, ftyp.length + 8)));
            add(moov, box("trak", box("tkhd", tkhd), box("mdia", box("mdhd", mdhd), box("hdlr", hdlr), box("minf", stbl))));
        }
        if (title != null) {
            add(moov, box("udta", box("meta", new byte[4], box("hdlr", new byte[25]), box("ilst",
                    tag("\u00a9nam", title), tag("\u00a9ART", artist), tag("\u00a9alb", album)))));
        }
        return cat(ftyp, mdat, box("moov", moov.toByteArray()));
    }

    private static byte[] tag(String key, String value) {
        return box(key, box("data", ints(1, 0), value.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        byte[] head = new byte[8];
        put(head, 0, body.length + 8);
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, head, 4, 4);
        return cat(head, body);
    }

    private static byte[] ints(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            put(out, i * 4, values[i]);
        }
        return out;
    }

    private static void put(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    private static void add(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            add(out, part);
        }
        return out.toByteArray();
    }

    /** A plain uncompressed PDF whose pages have these sizes in points ({w, h} each). */
    public static byte[] pdf(int[]... pages) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        pdf.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages.length)
                .append(" >>\nendobj\n");
        for (int i = 0; i < pages.length; i++) {
            pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(pages[i][0])
                    .append(' ').append(pages[i][1]).append("] >>\nendobj\n");
        }
        pdf.append("trailer\n<< /Size ").append(pages.length + 3).append(" /Root 1 0 R >>\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
