package com.mellaro.mobiledslr;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.mellaro.shared.settings.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import box.Box;

/**
 * The start (not a test; the README's test command leaves it out): the box stand-in over a demo
 * folder, then MainApp and MainActivity as a user opens the app, until the scan has found the box.
 * Prints the texts on screen and saves target/start/screen.png. The screen is a phone's
 * (Robolectric's default 320x470 puts the home screen's logo over its tiles).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = new File("target/start/box");
        demo(folder);
        Box box = AppHost.startBox(folder);
        try {
            MainActivity activity = AppHost.launch();
            boolean found = AppHost.waitFor(() -> Setting.instance().currentDevice.isValid(), 20000);
            AppHost.run(1000);
            System.out.println("Box found: " + found + " (" + Setting.instance().currentDevice.ip + ")");
            System.out.println("On screen:");
            for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            File screen = new File("target/start/screen.png");
            AppHost.screenshot(activity, screen);
            System.out.println("Screenshot: " + screen.getAbsolutePath());
            assertTrue("the box was not found", found);
        } finally {
            box.stop();
        }
    }

    /** A demo folder: a USB drive and an SD card with a few files, two of them small photos. */
    private static void demo(File folder) throws IOException {
        File usb = new File(folder, "USB");
        File photos = new File(usb, "Photos");
        photos.mkdirs();
        new File(folder, "SD").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(usb, "readme.txt"))) {
            out.write("Files on the box's USB drive.\n".getBytes("UTF-8"));
        }
        int[][] colours = {{0xFF1E88E5, 0xFFFFB300}, {0xFF43A047, 0xFFE53935}};
        for (int i = 0; i < colours.length; i++) {
            Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawColor(colours[i][0]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(colours[i][1]);
            canvas.drawCircle(80, 60, 40, paint);
            try (FileOutputStream out = new FileOutputStream(new File(photos, "IMG_000" + (i + 1) + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
        }
    }
}
