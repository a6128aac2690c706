package com.mellaro.shared.dslr.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.ShotPanel;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.picker.PickerView;
import com.mellaro.shared.dslr.picker.WheelPicker;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.tableview.TableView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import box.Box;

/**
 * The DSLR screen as a user reaches it (home screen, DSLR tile, camera connected) over the box
 * stand-in's camera, the user's taps on it, and what the camera received (the ShotInfo decoded).
 * Test classes of the camera functions (jobs J28-J36) extend it.
 */
public abstract class CameraScreen {
    static Box box;
    MainActivity activity;
    View root;

    @BeforeClass
    public static void startBox() throws Exception {
        File folder = new File("target/camerafn/box");
        new File(folder, "USB").mkdirs();
        new File(folder, "SD").mkdirs();
        box = AppHost.startBox(folder);
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    /** Home screen, box found, then the DSLR tile until the camera is connected. */
    @Before
    public void openCamera() throws Exception {
        activity = AppHost.launch();
        root = activity.getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        tap("DSLR");
        assertTrue(AppHost.waitFor(() -> DSLRClient.instance().cameraInfo != null && text(root, "Advanced") != null,
                10000));
        AppHost.run(300);
    }

    /** Back to the home screen and into the DSLR tile again: the camera is asked for its info anew. */
    void reopenCamera() {
        for (int i = 0; i < 3 && first(root, ShotPanel.class) != null; i++) {
            tap(first(root, ShotPanel.class).getBackButton());     // closes a panel, then leaves
        }
        int n = count(0x01);
        tap("DSLR");
        assertTrue(AppHost.waitFor(() -> count(0x01) > n && text(root, "Advanced") != null, 10000));
        AppHost.run(300);
    }

    // ---- what the camera received -------------------------------------------------------------

    /** A decoded ShotInfo (notes dslr-core §1.5e). */
    static final class Shot {
        int mode, loopType, itemCount;
        String path;
        final List<int[]> items = new ArrayList<>();

        /**
         * Item fields in order: done, captured, shots, count, interval, bulb, h, m, s, custom,
         * aperture, shutter, iso, ev, wb, ct, bracket type, step, count.
         */
        static Shot decode(byte[] b) {
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            Shot s = new Shot();
            s.mode = bb.get();
            bb.getLong();
            bb.getLong();
            bb.get();
            s.loopType = bb.get();
            bb.getShort();
            int pathLen = bb.getShort();
            s.itemCount = bb.getShort();
            bb.position(bb.position() + 128);
            for (int i = 0; i < s.itemCount; i++) {
                s.items.add(new int[]{bb.get(), bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF,
                        bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF, bb.getInt(), bb.get(), bb.get(), bb.get(),
                        bb.get(), bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(),
                        bb.get(), bb.get(), bb.get()});
            }
            byte[] p = new byte[pathLen];
            bb.get(p);
            s.path = new String(p, StandardCharsets.UTF_8);
            assertEquals("NUL after the path", 0, bb.get());
            assertEquals("nothing after the path", 0, bb.remaining());
            return s;
        }
    }

    /** Taps Start and waits for the camera to get the capture; its ShotInfo. */
    Shot capture() {
        int n = count(0x10);
        start();
        assertTrue("no capture", AppHost.waitFor(() -> count(0x10) > n, 5000));
        return Shot.decode(box.camera.payload(0x10));
    }

    /** How many requests with this command byte the camera has had. */
    static int count(int command) {
        return count(box, command);
    }

    static int count(Box b, int command) {
        int n = 0;
        for (int c : b.camera.commands()) if (c == command) n++;
        return n;
    }

    // ---- the user's hands -------------------------------------------------------------------

    /** The top-most shown view under v whose text is s, or null. */
    static View text(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View r = text(g.getChildAt(i), s);
                if (r != null) return r;
            }
        }
        return v instanceof TextView && s.contentEquals(((TextView) v).getText()) ? v : null;
    }

    /** The top-most shown button under v that shows this icon, or null. */
    static View icon(View v, int drawable) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View r = icon(g.getChildAt(i), drawable);
                if (r != null) return r;
            }
        }
        boolean shows = v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable;
        return shows ? (View) v.getParent() : null;
    }

    /** The shown views of a type under v, in layout order. */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static <T extends View> T first(View v, Class<T> type) {
        List<T> l = all(v, type, new ArrayList<T>());
        return l.isEmpty() ? null : l.get(0);
    }

    /** Taps the top-most text s once it shows. */
    void tap(String s) {
        AppHost.waitFor(() -> text(root, s) != null, 5000);
        tap(text(root, s));
    }

    /** Taps the top-most button with this icon once it shows. */
    void tapIcon(int drawable) {
        AppHost.waitFor(() -> icon(root, drawable) != null, 5000);
        tap(icon(root, drawable));
    }

    /** A finger down and up on the middle of v, scrolling its list first when v lies outside it. */
    void tap(View v) {
        assertNotNull("nothing to tap", v);
        TableView table = null;
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof TableView) table = (TableView) p.getParent();
        }
        if (table != null) {
            int[] t = center(table), c = center(v);
            int dy = t[1] - c[1];
            if (Math.abs(dy) > table.getHeight() / 2 - v.getHeight() / 2) drag(t[0], t[1], dy);
        }
        int[] c = center(v);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        AppHost.run(300);
    }

    /** A slow drag (no fling) from x,y by dy. */
    void drag(int x, int y, int dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + (dy > 0 ? 30 : -30));
        touch(MotionEvent.ACTION_MOVE, x, y + dy);
        AppHost.run(50);
        touch(MotionEvent.ACTION_MOVE, x, y + dy);
        touch(MotionEvent.ACTION_UP, x, y + dy);
        AppHost.run(400);
    }

    private long downTime;

    void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = t;
        touch(action, x, y, downTime, t);
    }

    private void touch(int action, int x, int y, long down, long at) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private static int[] center(View v) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        return new int[]{l[0] + v.getWidth() / 2, l[1] + v.getHeight() / 2};
    }

    /** Types into the i-th shown input under v. */
    static void type(View v, int i, String s) {
        all(v, EditText.class, new ArrayList<EditText>()).get(i).setText(s);
    }

    /** Scrolls the settings wheel of a section (0 left, 1 right) to a row: a slow drag, held still before lifting. */
    void wheel(int section, int row) {
        WheelPicker w = first(root, PickerView.class).getWheelPickerInSection(section);
        int[] c = center(w);
        int dy = (w.getCurrentItemPosition() - row) * UiUtils.getPixel(36), y = c[1] + (dy > 0 ? 40 : -40);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, c[0], c[1], t, t);
        touch(MotionEvent.ACTION_MOVE, c[0], y, t, t + 50);
        touch(MotionEvent.ACTION_MOVE, c[0], y + dy, t, t + 400);
        for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, c[0], y + dy, t, t + 400 + 100 * i);
        touch(MotionEvent.ACTION_UP, c[0], y + dy, t, t + 800);
        AppHost.run(400);
    }

    /** The rows a settings wheel shows. */
    List<?> wheelData(int section) {
        try {
            Field f = WheelPicker.class.getDeclaredField("data");
            f.setAccessible(true);
            return (List<?>) f.get(first(root, PickerView.class).getWheelPickerInSection(section));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The round start button of the shot panel. */
    void start() {
        tap(first(root, ShotPanel.class).getStartButton());
    }

    /** The windows of the dialogs shown now. */
    List<View> dialogs() {
        List<View> t = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (d != null && d.isShowing()) t.add(d.getWindow().getDecorView());
        }
        return t;
    }

    /** Texts of the dialogs shown now. */
    List<String> dialogTexts() {
        List<String> t = new ArrayList<>();
        for (View d : dialogs()) t.addAll(AppHost.texts(d));
        return t;
    }

    /** Waits for a dialog with this text. */
    void assertDialog(String text) {
        assertTrue(text, AppHost.waitFor(() -> dialogTexts().contains(text), 3000));
    }

    /** The phone's back key on the dialog shown last. */
    void dialogBack() {
        View d = dialogs().get(dialogs().size() - 1);
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.run(300);
        assertTrue(dialogs().isEmpty());
    }

    /** Taps the button with this text in the dialog shown last. */
    void dialogTap(String button) {
        View d = dialogs().get(dialogs().size() - 1), v = text(d, button);
        View saved = root;
        root = d;
        tap(v);
        root = saved;
    }
}
