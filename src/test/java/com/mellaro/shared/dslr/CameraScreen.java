package com.mellaro.shared.dslr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellaro.mobiledslr.AppHost;
import com.mellaro.mobiledslr.MainActivity;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.settings.Setting;

import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

import box.Box;

/** The camera screen as a user reaches it (home, then the DSLR tile) and the gestures the tests make on it. */
final class CameraScreen {
    Box box;
    final MainActivity activity;
    DSLRView view;

    private CameraScreen(Box box, MainActivity activity) {
        this.box = box;
        this.activity = activity;
    }

    /** A box over target/<name>/box (one SD storage), the app started, the box found; nothing tapped yet. */
    static CameraScreen home(String name) throws Exception {
        ShadowChoreographer.setPaused(true);   // animations (the self-timer) run on the looper's clock, not all at once
        System.setProperty("box.address", AppHost.BOX_ADDRESS);
        Box box = startBox(name, AppHost.BOX_ADDRESS);
        MainActivity activity = AppHost.launch();
        assertTrue("box found", AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000));
        return new CameraScreen(box, activity);
    }

    /** The app started with no box up yet (discovery points at where it will be). */
    static CameraScreen homeWithoutBox() throws Exception {
        ShadowChoreographer.setPaused(true);
        System.setProperty("box.address", AppHost.BOX_ADDRESS);
        return new CameraScreen(null, AppHost.launch());
    }

    /** A box over a fresh target/<name>/box (one SD storage) at address. */
    static Box startBox(String name, String address) throws Exception {
        File folder = new File("target/" + name + "/box");
        delete(folder.getParentFile());
        new File(folder, "SD").mkdirs();
        return Box.start(folder, address);
    }

    /** home(name), then the DSLR tile, until the camera has answered and the menu has its values. */
    static CameraScreen open(String name) throws Exception {
        CameraScreen s = home(name);
        s.tapDslrTile();
        assertTrue("camera connected", AppHost.waitFor(() -> DSLRClient.instance().cameraInfo != null
                && s.box.camera.commands().contains(0x85), 10000));
        AppHost.run(300);
        return s;
    }

    static void delete(File f) {
        File[] l = f.listFiles();
        if (l != null) for (File c : l) delete(c);
        f.delete();
    }

    void tapDslrTile() {
        tap("DSLR");
        AppHost.waitFor(() -> find(root(), DSLRView.class) != null, 10000);
        view = find(root(), DSLRView.class);
        assertNotNull("camera screen", view);
    }

    void close() {
        if (box != null) box.stop();
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    /** The first shown view of this class under v, depth first. */
    static <T extends View> T find(View v, Class<T> c) {
        if (!v.isShown()) return null;
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The shown TextView under the window whose text is exactly s. */
    TextView text(String s) {
        return text(root(), s);
    }

    static TextView text(View v, String s) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits (up to 3 s, while menus slide) for the shown text under the window, then taps it. */
    void tap(String label) {
        tap(root(), label);
    }

    /** Waits (up to 3 s) for the shown text under scope, then taps it. */
    void tap(View scope, String label) {
        AppHost.waitFor(() -> text(scope, label) != null, 3000);
        tap(text(scope, label));
    }

    /** A finger down and up at the middle of v, through the window. */
    void tap(View v) {
        assertNotNull("view to tap", v);
        press(v, 0.5f, 0.5f, 50);
    }

    /** A finger held at (fx, fy) of v's size for ms, through the window; the looper runs meanwhile. */
    void press(View v, float fx, float fy, long ms) {
        float[] p = at(v, fx, fy);
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        AppHost.run(ms);
        root().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        AppHost.run(100);
    }

    /** A slow finger drag on v's middle by dy pixels, held still before it lifts (no fling). */
    void drag(View v, float dy) {
        float[] p = at(v, 0.5f, 0.5f);
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 1; i <= 10; i++) {
            AppHost.run(30);
            root().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p[0], p[1] + dy * i / 10, 0));
        }
        AppHost.run(300);
        root().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, p[0], p[1] + dy, 0));
        root().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1] + dy, 0));
        AppHost.run(500);
    }

    /** A finger going round v's middle at radius r for the given degrees (clockwise when positive), then lifting. */
    void spin(View v, float r, float degrees) {
        float[] c = at(v, 0.5f, 0.5f);
        long t = SystemClock.uptimeMillis();
        int steps = (int) Math.ceil(Math.abs(degrees) / 10);
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(-90 + degrees * i / steps);
            float x = c[0] + (float) (r * Math.cos(a)), y = c[1] + (float) (r * Math.sin(a));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            root().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0));
            AppHost.run(15);
            if (i == steps) {
                root().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        AppHost.run(100);
    }

    /** Two fingers on v's middle moving from span `from` to span `to` pixels apart (horizontally). */
    void pinch(View v, float from, float to) {
        float[] c = at(v, 0.5f, 0.5f);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        dispatch(t, MotionEvent.ACTION_DOWN, pp, c, from, 1);
        dispatch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, c, from, 2);
        for (int i = 1; i <= 10; i++) {
            dispatch(t, MotionEvent.ACTION_MOVE, pp, c, from + (to - from) * i / 10, 2);
            AppHost.run(20);
        }
        dispatch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pp, c, to, 2);
        dispatch(t, MotionEvent.ACTION_UP, pp, c, to, 1);
        AppHost.run(100);
    }

    private void dispatch(long down, int action, MotionEvent.PointerProperties[] pp, float[] c, float span, int n) {
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = c[0] - span / 2;
        pc[1].x = c[0] + span / 2;
        pc[0].y = pc[1].y = c[1];
        pc[0].pressure = pc[1].pressure = pc[0].size = pc[1].size = 1;
        root().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] at(View v, float fx, float fy) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        return new float[] {l[0] + v.getWidth() * fx, l[1] + v.getHeight() * fy};
    }
}
