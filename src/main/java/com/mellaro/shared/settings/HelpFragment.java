/*
 * Builds a help menu screen whose rows each open either a video channel in an external app or a
 * bundled HTML help page in a nested detail screen. onCreateView inflates the menu once, wires
 * each row to showHelp with a two-digit page code, and hides the device-specific rows when
 * Setting.instance().currentDevice.isValid() returns false. showHelp creates a HelpDetailFragment,
 * stores the code in its resource field and passes it to showNextFragment. The detail screen then
 * loads help/en/<code>.html from the app assets into a WebView and takes its title from the page.
 * A caller can set preloadHelpIndex before the view is created to have one page opened
 * automatically shortly after the menu appears.
 */
package com.mellaro.shared.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.home.BaseFragment;

public class HelpFragment extends BaseFragment {
    private static final String TAG = "LicenseFragment";

    @Override
    public void hashTag() {
        super.hashTag(TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in fragmentView and reused, so the listeners, visibility
        // checks and preload post below run only on the first call. Later calls return the same
        // view unchanged, even if the device state or preloadHelpIndex has changed since.
        if (fragmentView != null) return fragmentView;
        // Inflating with a null parent leaves the view unattached, so layout attributes on the
        // layout's root element are not resolved against any container.
        fragmentView = inflater.inflate(R.layout.view_help, null);

        initTitle(UiUtils.getString(R.string.help));

        // The video row leaves the app instead of opening a detail page.
        fragmentView.findViewById(R.id.sec_help_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYoutube();
            }
        });

        // Page codes are two-digit strings that become asset file names, so "01" loads
        // help/en/01.html. The first two rows and the row with code "15" stay visible whether or
        // not a device is valid.
        fragmentView.findViewById(R.id.sec_help_setup_aurga).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("01");
            }
        });

        fragmentView.findViewById(R.id.sec_help_connect_app_to_aurga).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("02");
            }
        });

        View cameraViewIntroduction = fragmentView.findViewById(R.id.sec_help_camera_view_introduction);
        cameraViewIntroduction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("03");
            }
        });
        // Rows tied to a device are hidden with GONE whenever currentDevice.isValid() returns
        // false, which also removes their space from the layout. Codes "03" to "14" and "16"
        // follow this pattern.
        if (!Setting.instance().currentDevice.isValid()) {
            cameraViewIntroduction.setVisibility(View.GONE);
        }

        View liveview = fragmentView.findViewById(R.id.sec_help_liveview);
        liveview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("04");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            liveview.setVisibility(View.GONE);
        }

        View manualFocus = fragmentView.findViewById(R.id.sec_help_manual_focus);
        manualFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("05");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            manualFocus.setVisibility(View.GONE);
        }

        View changeCameraSettings = fragmentView.findViewById(R.id.sec_help_change_camera_settings);
        changeCameraSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("06");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            changeCameraSettings.setVisibility(View.GONE);
        }

        View composeRulesAssist = fragmentView.findViewById(R.id.sec_help_compose_rules_assist);
        composeRulesAssist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("07");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            composeRulesAssist.setVisibility(View.GONE);
        }
        View timelapse = fragmentView.findViewById(R.id.sec_help_timelapse);
        timelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("08");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            timelapse.setVisibility(View.GONE);
        }

        View hdr = fragmentView.findViewById(R.id.sec_help_hdr);
        hdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("09");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            hdr.setVisibility(View.GONE);
        }

        View focusStacking = fragmentView.findViewById(R.id.sec_help_focus_stacking);
        focusStacking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("10");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            focusStacking.setVisibility(View.GONE);
        }

        View autoFilter = fragmentView.findViewById(R.id.sec_help_auto_filter);
        autoFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("11");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            autoFilter.setVisibility(View.GONE);
        }

        View cameraBridging = fragmentView.findViewById(R.id.sec_help_camera_bridging);
        cameraBridging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("12");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            cameraBridging.setVisibility(View.GONE);
        }

        View smartSceneMode = fragmentView.findViewById(R.id.sec_help_smart_scene_mode);
        smartSceneMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("13");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            smartSceneMode.setVisibility(View.GONE);
        }
        View changeSsidAndSecure = fragmentView.findViewById(R.id.sec_help_change_ssid_and_secure);
        changeSsidAndSecure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("14");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            changeSsidAndSecure.setVisibility(View.GONE);
        }

        // Unlike its neighbours, this row has no validity check, so it is shown even with no valid
        // device.
        fragmentView.findViewById(R.id.sec_help_bridge_aurga_to_wlan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("15");
            }
        });

        View accessDataOnAurga = fragmentView.findViewById(R.id.sec_help_access_data_on_aurga);
        accessDataOnAurga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp("16");
            }
        });
        if (!Setting.instance().currentDevice.isValid()) {
            accessDataOnAurga.setVisibility(View.GONE);
        }

        // The 500 ms delay lets the menu appear before the detail page is pushed on top of it.
        // Nothing is posted when no page was requested.
        if (preloadHelpIndex != null)
            fragmentView.postDelayed(loadHelpIndex, 500);

        return fragmentView;
    }

    /**
     * Page code to open automatically once the view is created, for example "04". It only takes
     * effect if it is set before onCreateView first runs, and it is reset to null after use.
     */
    public String preloadHelpIndex = null;
    private Runnable loadHelpIndex = new Runnable() {
        @Override
        public void run() {
            showHelp(preloadHelpIndex);
            // Clearing the code consumes the request, so the automatic open happens only once.
            preloadHelpIndex = null;
        }
    };

    /**
     * Both base-class hooks are left empty, since all setup for the menu happens in onCreateView.
     */
    @Override
    protected void onEntered() {
    }

    @Override
    public void load() {
    }

    //Youtube
    private void showYoutube() {
        // ACTION_VIEW with an https URI lets the system pick an installed app or browser to show
        // the channel. If no app can handle it, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("https://www.youtube.com/channel/UCexampleChannel0000000000");
        intent.setData(content_url);
        getActivity().startActivity(intent);
    }

    /**
     * Each call builds a new detail fragment, so tapping a row twice produces two separate
     * fragments. The code is set on the field before the fragment's view exists, and its
     * onCreateView reads it later.
     */
    private void showHelp(String resource) {
        HelpDetailFragment f = new HelpDetailFragment();
        f.resource = resource;
        showNextFragment(f);
    }

    /**
     * Shows one bundled HTML help page chosen by resource, with the screen title taken from the
     * page once it loads.
     */
    public static class HelpDetailFragment extends BaseFragment {
        private static final String TAG = "HelpDetailFragment";

        public String resource;

        @Override
        public void hashTag() {
            super.hashTag(TAG);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // As in the menu, the view is built once, and resource is read only here, so changing
            // it after the first call does not change the page shown.
            if (fragmentView != null) return fragmentView;
            fragmentView = inflater.inflate(R.layout.view_web, null);

            // The title starts empty and is filled in by ChromeClient when the page reports its
            // own title.
            initTitle("");

            WebView webView = (WebView) fragmentView.findViewById(R.id.webview);

            // JavaScript is enabled so any scripts in the help pages can run, and zoom lets users
            // enlarge the text.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.setWebChromeClient(new ChromeClient());
            if (!TextUtils.isEmpty(resource))
                webView.loadUrl("file:///android_asset/help/en/" + resource + ".html");
            return fragmentView;
        }

        @Override
        protected void onEntered() {
        }

        @Override
        public void load() {
        }

        /**
         * Copies each title the WebView reports into the nav_title view, so the header matches the
         * loaded page. The lookup goes through the outer fragment's cached fragmentView.
         */
        private class ChromeClient extends WebChromeClient {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                ((TextView) fragmentView.findViewById(R.id.nav_title)).setText(title);
            }
        }
    }
}
