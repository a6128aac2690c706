package com.mellaro.mobiledslr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import box.Box;

/**
 * The host's part for the start and the tests, as a phone would play it: the box stand-in on this
 * machine, the setting that points discovery at it, Wi-Fi connected, the manifest's permissions
 * granted (a user who taps Allow), media facts for Robolectric's MediaPlayer, and a main looper
 * that runs in step with real time while the app's own threads work.
 */
public final class AppHost {
    /** Where the box stand-in listens: the build's box.host, 127.0.0.1 unless told otherwise. */
    public static final String BOX_ADDRESS = System.getProperty("box.host", "127.0.0.1");

    private AppHost() {
    }

    /** Starts the box over folder (its subfolders are the storage roots) and points discovery at it. */
    public static Box startBox(File folder) throws IOException {
        System.setProperty("box.address", BOX_ADDRESS);
        return Box.start(folder, BOX_ADDRESS);
    }

    /** Wi-Fi on, permissions granted, media facts given; then MainActivity as the launcher starts it. */
    public static MainActivity launch() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo wifiInfo = shadowOf(info);
        wifiInfo.setSSID("DSLRBox-01");
        wifiInfo.setBSSID("02:00:00:00:00:01");
        wifiInfo.setInetAddress(java.net.InetAddress.getByAddress(new byte[] {127, 0, 0, 2})); // the phone on the box's network
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** What a phone's player would learn from a source: here every source is a one-minute clip. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(60000, 0);
    }

    /** Runs what is due on the main looper, the clock moving with real time. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper in step with real time until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** Lets the main looper run in step with real time for ms. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file. It is drawn twice, half a second apart, as a
     * screen keeps drawing: images fade in from their first draw on.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        run(500);
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
