/*
 * Root layout and one-time setup for the app's screens: a LinearLayout holding one full-size
 * FrameLayout whose id, tag_view_content, is the container every fragment replace targets.
 * initApplication runs application-wide setup, and its order matters: Setting gets the Application
 * before initResources reads it, then the bundled cameras database is copied, native code and
 * Fresco are initialised, and sound effects are loaded. initActivity then gives a KActivity a new
 * HomeWindow as its content, adds MainFragment as the root without a back-stack entry, and places
 * MenuFragment in a sliding menu that scales in as it opens.
 */
package com.mellaro.shared.home;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mellaro.shared.KActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.common.SoundEffect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.NativeUtils;
import com.mellaro.shared.image.GenericNetworkFetcher;
import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HomeWindow extends LinearLayout {

    private FrameLayout _contentLayout;

    public HomeWindow(Context context) {
        super(context);
        init();
    }

    private void init() {
        _contentLayout = new FrameLayout(getContext());
        // BaseFragment.showNextFragment and initActivity both replace into this id, so it must
        // match.
        _contentLayout.setId(R.id.tag_view_content);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.addView(_contentLayout, params);
    }

    public static void initApplication (Application application) {
        // Must come first, because initResources reads Setting.getApplication().
        Setting.setApplication(application);
        Setting setting = Setting.instance();
        FileHandle.sharedInstance();
        initResources();
        NativeUtils.init();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(application)
                .setNetworkFetcher(new GenericNetworkFetcher()).setDownsampleEnabled(true)
                .build();
        Fresco.initialize(application, config);
        // Empties the image caches right after Fresco is set up, so each launch starts with none.
        Fresco.getImagePipeline().clearCaches();

        SoundEffect.init();
    }

    /**
     * Copies the raw cameras resource to cameras.db in the data dir, but only when that dir
     * exists; otherwise nothing is written and the stream is only closed. An existing file is kept
     * when its length equals open.available() and is deleted and rewritten otherwise. An
     * IOException is printed and swallowed, so startup goes on without the copy.
     */
    private static void initResources() {
        Resources res = Setting.getApplication().getResources();
        InputStream open = res.openRawResource(R.raw.cameras);
        Setting setting = Setting.instance();
        File dataDir = new File(Setting.getDataDir());
        if (dataDir.exists()) {
            FileOutputStream out = null;
            try {
                boolean databaseExists = false;
                String camerasDBFile = Setting.getDataDir() + "/cameras.db";
                File dbFile = new File(camerasDBFile);
                if (dbFile.exists()) {
                    if (dbFile.length() != open.available()) {
                        dbFile.delete();
                        databaseExists = false;
                    } else {
                        databaseExists = true;
                    }
                }
                if (!databaseExists) {
                    int bufSize = 1024 * 32;
                    byte[] buf = new byte[bufSize];
                    int start = 0;
                    int totalSize = open.available();
                    out = new FileOutputStream(camerasDBFile);
                    // For a 100000-byte resource and a 32768-byte buffer, the reads are 32768,
                    // 32768, 32768 and then, clamped by len, 1696, ending with start at 100000. A
                    // negative read ends the copy early.
                    while (start < totalSize) {
                        int len = bufSize;
                        if (totalSize - start < bufSize) {
                            len = totalSize - start;
                        }
                        int read = open.read(buf, 0, len);
                        if (read < 0) {
                            break;
                        }
                        out.write(buf, 0, read);
                        start += read;
                    }
                    out.close();
                }
                open.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            open.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void initActivity(final KActivity activity, int applicationId, int absApplicationTheme) {
        Setting.setActivity(activity);
        // Setting is given the activity and id before DSLRClient.instance() runs.
        Setting.applicationId = applicationId;
        DSLRClient client = DSLRClient.instance();

        HomeWindow homeWindow = new HomeWindow(activity);
        activity.setContentView(homeWindow);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // No addToBackStack, so MainFragment is the root: goback from it finishes the activity,
        // and later screens label their back button with the home string.
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        MainFragment mainFragment = new MainFragment();
        t.replace(R.id.tag_view_content, mainFragment);
        t.commit();

        // menu
        activity.setBehindContentView(R.layout.view_menu_frame);
        SlidingMenu slidingMenu = activity.getSlidingMenu();
        SlidingMenu.CanvasTransformer transformer = new SlidingMenu.CanvasTransformer(){
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // Maps percentOpen 0, 0.5 and 1 to 0.75, 0.875 and 1.0, scaling about the canvas
                // centre so the menu grows to full size as it opens.
                float scale = (float) ((percentOpen * 0.25) + 0.75);
                canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
            }
        };
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        MenuFragment menuFragment = new MenuFragment();
        trans.replace(R.id.frame_menu, menuFragment).commit();
        // A scroll scale of 0 keeps the menu still while the content slides over it.
        slidingMenu.setBehindScrollScale(0);
        slidingMenu.setBehindCanvasTransformer(transformer);
        slidingMenu.setBehindWidth(UiUtils.getPixel(280));

        // Low-profile mode dims the system bars, alongside the fullscreen flag set above.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
