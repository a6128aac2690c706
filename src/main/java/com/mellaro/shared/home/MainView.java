/*
 * A home-screen FrameLayout that builds its child views in code, places each one by hand, and
 * turns taps into screen changes. The BaseFragment passed to setFragment does the navigation and
 * shows dialogs, so it must be set before any tap or any firmware warning. onMeasure sizes every
 * child to its natural size, and onLayout picks one of two arrangements from the orientation, the
 * tablet check and Setting.applicationId. The owner calls startDetectingDevice, endDetectingDevice
 * and deviceStateChanged, which turn the status indicators on or off and refresh the SSID text and
 * the music indicator.
 */
package com.mellaro.shared.home;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dslr.DSLRFragment;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.player.AudioPlayer;
import com.mellaro.shared.player.MusicFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.settings.SettingFragment;
import com.mellaro.shared.transfer.TransferFragment;
import com.mellaro.shared.view.MenuButton;

/**
 * Holds no adapter or XML layout: init creates the children, and onLayout must place every visible
 * one, because FrameLayout's own layout is never used.
 */
public class MainView extends FrameLayout {
    /**
     * Shows the current network name at the top-right corner, and a tap on it opens the system
     * Wi-Fi settings.
     */
    private WiFiStatusView _wifiStatus;

    private ImageView _logo_bg_view;
    private ImageView _logoView;
    private ImageView _logo_word_view;


    private MenuButton _btnCamera;
    private MenuButton _btnStorage;
    private MenuButton _btnDevice;
    private MenuButton _btnSettings;
    private MenuButton _btnDownload;



    /**
     * The indicators are MenuButtons used as status icons: init disables them, and only the device
     * and player checks below turn them on. Within this class the internet and download indicators
     * are only ever set disabled.
     */
    private MenuButton _indicatorInternet;
    private MenuButton _indicatorSync;
    private MenuButton _indicatorMusic;
    private MenuButton _indicatorDownload;
    private MenuButton _indicatorStatus;

    /**
     * Host used for navigation, for the activity that opens Wi-Fi settings, and for the fragment
     * manager of the firmware dialog. It stays null until setFragment is called.
     */
    private BaseFragment _fragment;

    private boolean _needUpgrade = true;

    /**
     * All four constructors call init, so the children exist whether the view is created in code
     * or inflated with any style arguments.
     */
    public MainView(Context context) {
        super(context);
        init();

    }



    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Calls the four-argument FrameLayout constructor, which exists only from API 21, hence the
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MainView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setFragment(BaseFragment fragment) {
        _fragment = fragment;
    }


    /**
     * Clears the animation on every child of the parent, including this view. The parent must be a
     * SwipeRefreshLayout, or the cast throws ClassCastException. Each tap handler calls it before
     * changing screens, so no sibling animation keeps running behind the next screen.
     */
    private void clearAnimations() {
        SwipeRefreshLayout parent = (SwipeRefreshLayout)getParent();
        int childCount = parent.getChildCount();
        for (int i=0;i<childCount;i++) {
            parent.getChildAt(i).clearAnimation();
        }
    }

    /**
     * The addView order sets the drawing order: the logo background goes first, so the logo and
     * its text draw on top of it.
     */
    private void init() {
        setBackgroundResource(R.drawable.bg_main);
        _wifiStatus = new WiFiStatusView(getContext());
        _btnCamera = new MenuButton(getContext());
        _btnDevice = new MenuButton(getContext());
        _btnDownload = new MenuButton(getContext());
        _btnSettings = new MenuButton(getContext());
        _btnStorage = new MenuButton(getContext());
        _indicatorDownload = new MenuButton(getContext());
        _indicatorInternet = new MenuButton(getContext());
        _indicatorStatus = new MenuButton(getContext());
        _indicatorSync = new MenuButton(getContext());
        _indicatorMusic = new MenuButton(getContext());
        _logoView = new ImageView(getContext());
        _logo_bg_view = new ImageView(getContext());
        _logo_word_view = new ImageView(getContext());

        addView(_logo_bg_view);
        addView(_logoView);
        addView(_logo_word_view);
        addView(_wifiStatus);
        addView(_btnCamera);
        addView(_btnDevice);
        addView(_btnSettings);
        addView(_btnStorage);
        addView(_btnDownload);
        addView(_indicatorDownload);
        addView(_indicatorInternet);

        addView(_indicatorSync);
        addView(_indicatorMusic);
        addView(_indicatorStatus);

        _wifiStatus.setOrientation(LinearLayout.HORIZONTAL);
        _logo_bg_view.setImageResource(R.drawable.logo_bg);
        _logoView.setImageResource(R.drawable.logo);
        // Application id 0 gets one wordmark image and any other id gets the other. The same check
        // decides below which buttons are shown and how they are placed.
        if (Setting.applicationId == 0) {
            _logo_word_view.setImageResource(R.drawable.logo_text_aurga);

        } else {
            _logo_word_view.setImageResource(R.drawable.logo_text_qshare);
        }

        _btnCamera.setImage(R.drawable.home_camera);
        _btnCamera.setText(R.string.dslr);
        _btnStorage.setImage(R.drawable.home_storage);
        _btnStorage.setText(R.string.storages);
        _btnDevice.setImage(R.drawable.home_device);
        _btnDevice.setText(R.string.device);
        _btnSettings.setImage(R.drawable.home_settings);
        _btnSettings.setText(R.string.settings);
        _btnDownload.setImage(R.drawable.indicator_cloud_download);
        _btnDownload.setText(R.string.download);
        _indicatorInternet.setImage(R.drawable.indicator_internet);
        _indicatorStatus.setImage(R.drawable.indicator_device);
        _indicatorDownload.setImage(R.drawable.indicator_cloud_download);
        _indicatorSync.setImage(R.drawable.indicator_sync);
        _indicatorMusic.setImage(R.drawable.indicator_music);

        _indicatorInternet.setEnabled(false);
        _indicatorStatus.setEnabled(false);
        _indicatorDownload.setEnabled(false);
        _indicatorSync.setEnabled(false);
        _indicatorMusic.setEnabled(false);

        // A non-zero id hides the camera button, and id 0 hides the download button and its
        // indicator. onLayout places only the views that stay visible for each id.
        if (Setting.applicationId != 0) {
            _btnCamera.setVisibility(GONE);
        } else {
            _btnDownload.setVisibility(GONE);
            _indicatorDownload.setVisibility(GONE);
        }

        // Each tap handler calls _fragment directly, so a tap before setFragment throws
        // NullPointerException.
        _btnCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnimations();
                _fragment.showNextFragment(new DSLRFragment());
            }
        });

        _btnStorage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnimations();
                _fragment.showNextFragment(new StorageFragment());
            }
        });


        _btnDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnimations();
                _fragment.showNextFragment(new TransferFragment());
            }
        });

        _btnSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnimations();
                _fragment.showNextFragment(new SettingFragment());
            }
        });

        _wifiStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnimations();
                // Opens the system Wi-Fi settings screen from the host fragment's activity instead
                // of pushing a fragment.
                _fragment.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        _indicatorMusic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnimations();
                _fragment.showNextFragment(new MusicFragment());
            }
        });
    }


    /**
     * Each child is measured with UNSPECIFIED specs, so it reports its full natural size, which
     * onLayout then reads. The view always takes the full size it is offered, whatever the spec
     * mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        _wifiStatus.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _btnCamera.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _btnStorage.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _btnDevice.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _btnSettings.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _btnDownload.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _indicatorInternet.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _indicatorStatus.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _indicatorDownload.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _indicatorSync.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _indicatorMusic.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _logoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _logo_bg_view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));
        _logo_word_view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));


        setMeasuredDimension(w, h);
    }


    @Override
    protected void onLayout(boolean changed, int left, int topEdge, int right, int bottom) {
        // w and h are in pixels, so the threshold of 420 below is in raw pixels, not density
        // units.
        int w = right - left;
        int h = bottom - topEdge;

        boolean landscape = w > h;
        // True when the shorter side is under 420 px. Such screens get tighter gaps, the landscape
        // button row moved toward the bottom, and the portrait logo and second row shifted.
        boolean shortTablet = (Math.min(w, h) < 420);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses scaledDensity, which includes the user's font scale, so the offsets below grow with
        // larger system text.
        float density = metrics.scaledDensity;

        int bw = _wifiStatus.getMeasuredWidth();
        int bh = _wifiStatus.getMeasuredHeight();
        // Top-right corner: the right edge sits 20 units in from the view's right edge and the top
        // sits 10 units down.
        UiUtils.layoutView(_wifiStatus, w - bw - (int)(20 * density), (int)(10 * density), bw, bh);

        int l = w / 2;
        int t = h / 2;
        // Only a landscape phone gets one row of four buttons. Portrait screens and all tablets
        // get the 2x2 grid in the else branch.
        if (landscape && !UiUtils.isTablet()) {

            bw = _btnStorage.getMeasuredWidth();
            bh = _btnStorage.getMeasuredHeight();
            // The four button centres sit at l ∓ gap/2 and l ∓ 3·gap/2. With density 2 and w =
            // 1280, gap is 216 and l is 640, so the centres are at x = 316, 532, 748 and 964.
            int gap = (int) (108 * density);
            int top1 = (int) (60 * density);

            if (shortTablet) {
                gap = (int) (96 * density);
                // With this t, t + top1 equals h − 20·density − bh, so the bottom of the row sits
                // 20 density units above the view's bottom edge.
                t = h - (int) (20 * density) - bh - top1;
            }

            if (Setting.applicationId == 0) {
                UiUtils.layoutView(_btnCamera, l - gap / 2 - bw / 2, t + top1, bw, bh);
                UiUtils.layoutView(_btnStorage, l - gap * 3 / 2 - bw / 2, t + top1, bw, bh);
                UiUtils.layoutView(_btnDevice, l + gap / 2 - bw / 2, t + top1, bw, bh);
                UiUtils.layoutView(_btnSettings, l + gap * 3 / 2 - bw / 2, t + top1, bw, bh);
            } else {
                UiUtils.layoutView(_btnDevice, l - gap / 2 - bw / 2, t + top1, bw, bh);
                UiUtils.layoutView(_btnStorage, l - gap * 3 / 2 - bw / 2, t + top1, bw, bh);
                UiUtils.layoutView(_btnDownload, l + gap / 2 - bw / 2, t + top1, bw, bh);
                UiUtils.layoutView(_btnSettings, l + gap * 3 / 2 - bw / 2, t + top1, bw, bh);

            }

            int top2 = UiUtils.getPixel(60);
            // logoTop is the logo's vertical centre: getPixel(60) plus half the logo's height. The
            // background image is centred on the same point, so the two overlap exactly.
            int logoTop = top2 + _logoView.getMeasuredHeight() / 2;

            bw = _logo_bg_view.getMeasuredWidth();
            bh = _logo_bg_view.getMeasuredHeight();
            UiUtils.layoutView(_logo_bg_view, l - bw / 2, logoTop - bh / 2, bw, bh);

            bw = _logoView.getMeasuredWidth();
            bh = _logoView.getMeasuredHeight();
            UiUtils.layoutView(_logoView, l - bw / 2, logoTop - bh / 2, bw, bh);


            // The wordmark goes 8 units below the logo's bottom edge, found from the logo's centre
            // plus half its height.
            logoTop = logoTop + bh / 2 + UiUtils.getPixel(8);
            bw = _logo_word_view.getMeasuredWidth();
            bh = _logo_word_view.getMeasuredHeight();
            UiUtils.layoutView(_logo_word_view, l - bw / 2, logoTop, bw, bh);


            bw = _indicatorSync.getMeasuredWidth();
            bh = _indicatorSync.getMeasuredHeight();

            // Although it is named as a bottom margin, this value is used as a y centre measured
            // from the top, so the landscape indicators sit near the top-left corner at fixed x
            // offsets.
            int bottomMargin = UiUtils.getPixel(36);

            if (Setting.applicationId == 0) {
                UiUtils.layoutView(_indicatorStatus, UiUtils.getPixel(30), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorSync, UiUtils.getPixel(80), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorMusic, UiUtils.getPixel(130), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorInternet, UiUtils.getPixel(180), bottomMargin - bh/2, bw, bh);
            } else {

                UiUtils.layoutView(_indicatorStatus, UiUtils.getPixel(30), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorSync, UiUtils.getPixel(80), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorDownload, UiUtils.getPixel(130), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorMusic, UiUtils.getPixel(180), bottomMargin - bh/2, bw, bh);
                UiUtils.layoutView(_indicatorInternet, UiUtils.getPixel(250), bottomMargin - bh/2, bw, bh);

            }

        } else {

            // Buttons in both grid columns are centred 64 units left and right of the middle.
            // Every button uses the storage button's measured size, since they are all assumed to
            // be the same size.
            if (Setting.applicationId == 0) {
                bw = _btnStorage.getMeasuredWidth();
                bh = _btnStorage.getMeasuredHeight();
                UiUtils.layoutView(_btnCamera, l - (int) (64 * density) - bw / 2, t - bh / 2, bw, bh);
                UiUtils.layoutView(_btnStorage, l + (int) (64 * density) - bw / 2, t - bh / 2, bw, bh);
            } else {
                bw = _btnStorage.getMeasuredWidth();
                bh = _btnStorage.getMeasuredHeight();
                UiUtils.layoutView(_btnStorage, l - (int) (64 * density) - bw / 2, t - bh / 2, bw, bh);
                UiUtils.layoutView(_btnDevice, l + (int) (64 * density) - bw / 2, t - bh / 2, bw, bh);
            }

            // The second grid row is centred 135 units below the first row's centre, or 108 on
            // short screens.
            int top = shortTablet ? (int) (t + density * 108.0) : (int) (t + 135 * density);

            if (Setting.applicationId == 0) {
                UiUtils.layoutView(_btnDevice, l - (int) (64 * density) - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_btnSettings, l + (int) (64 * density) - bw / 2, top - bh / 2, bw, bh);
            } else {
                UiUtils.layoutView(_btnDownload, l - (int) (64 * density) - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_btnSettings, l + (int) (64 * density) - bw / 2, top - bh / 2, bw, bh);
            }

            bw = _logo_bg_view.getMeasuredWidth();
            bh = _logo_bg_view.getMeasuredHeight();
            // The logo is centred at a quarter of the height, 30 units lower on short screens. The
            // wordmark goes 8 units below the logo, as in the landscape branch.
            top = h / 4;

            if (shortTablet) {
                top += 30 * density;
            }

            UiUtils.layoutView(_logo_bg_view, l - bw / 2, top - bh / 2, bw, bh);

            bw = _logoView.getMeasuredWidth();
            bh = _logoView.getMeasuredHeight();
            UiUtils.layoutView(_logoView, l - bw / 2, top - bh / 2, bw, bh);


            top = top + bh / 2 + UiUtils.getPixel(8);
            bw = _logo_word_view.getMeasuredWidth();
            bh = _logo_word_view.getMeasuredHeight();
            UiUtils.layoutView(_logo_word_view, l - bw / 2, top, bw, bh);

            top = (int) (h - 36 * density);
            bw = _indicatorSync.getMeasuredWidth();
            bh = _indicatorSync.getMeasuredHeight();
            // Indicators are centred 36 units above the bottom, one gap apart. With four of them
            // the centres sit at l ∓ gap/2 and l ∓ 3·gap/2, and with five at l − 2·gap through l +
            // 2·gap. For example, with density 2 the gap is 116, so four indicators sit at l −
            // 174, l − 58, l + 58 and l + 174.
            int gap = (int) (58 * density);

            if (Setting.applicationId == 0) {

                UiUtils.layoutView(_indicatorStatus, l - gap * 3 / 2 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorSync, l - gap * 1 / 2 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorMusic, l + gap * 1 / 2 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorInternet, l + gap * 3 / 2 - bw / 2, top - bh / 2, bw, bh);
            } else {

                UiUtils.layoutView(_indicatorStatus, l - gap * 2 / 1 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorSync, l - gap * 1 / 1 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorDownload, l - gap * 0 / 1 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorMusic, l + gap * 1 / 1 - bw / 2, top - bh / 2, bw, bh);
                UiUtils.layoutView(_indicatorInternet, l + gap * 2 / 1 - bw / 2, top - bh / 2, bw, bh);

            }
        }
    }



    /**
     * Text rules: no connection info or an empty BSSID gives null text; an empty SSID gives an
     * empty string; otherwise surrounding quotes, when present, are removed. Any exception skips the
     * text update and requestLayout(), but the music indicator below is still refreshed.
     */
    private void updateWLANSSID() {
        try {
            // Reads the Wi-Fi service from the application context rather than from the view's
            // context.
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // An empty BSSID is treated the same as having no connection info.
            if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getBSSID())) {
                _wifiStatus.setText(null);
            } else {
                String ssid = wifiInfo.getSSID();
                if (TextUtils.isEmpty(ssid)) {
                    _wifiStatus.setText("");
                } else if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    // strip the surrounding quotes
                    _wifiStatus.setText(ssid.substring(1, ssid.length() - 1));
                } else {
                    _wifiStatus.setText(ssid);
                }
            }
            // Asks for a new layout because the SSID text can change the status view's measured
            // width, which sets its distance from the right edge.
            requestLayout();
        } catch (Exception ex) {
        }
        // The music indicator is enabled only while the shared AudioPlayer reports Playing.
        _indicatorMusic.setEnabled(AudioPlayer.sharedInstance().getState() == AudioPlayer.AudioPlayerState.Playing);
    }

    /**
     * Returns the scan() result unchanged, and refreshes the SSID and music indicator whatever
     * that result is.
     */
    public boolean startDetectingDevice() {
        boolean ret = QSCtl.instance().scan();
        updateWLANSSID();
        return ret;
    }

    public void endDetectingDevice() {
        // When there is no valid current device, the device indicators are turned off and a new
        // scan is started right away.
        if (!Setting.instance().currentDevice.isValid()) {
            _indicatorStatus.setEnabled(false);
            _indicatorDownload.setEnabled(false);
            _indicatorInternet.setEnabled(false);
            QSCtl.instance().scan();
        } else {
            _indicatorStatus.setEnabled(true);
            DeviceInfo current = Setting.instance().currentDevice;
            // The current kernel version is compared with this fixed minimum. Any lower version
            // opens a warning dialog built from the format string, and the dialog is shown on the
            // host fragment's manager under a fixed tag.
            Version minKernelVersion = Version.version("4.4.14.10100");

            if (current.kernelVersion.compare(minKernelVersion) < 0) {
                MessageDialog dialog = MessageDialog.dialogWarnMessage(String.format(UiUtils.getString(R.string.firmware_version_is_too_old), current.kernelVersion.toString()), UiUtils.getString(R.string.warning));
                dialog.show(_fragment.getFragmentManager(), "firmware.version.dialog");
            }
        }
        updateWLANSSID();
    }


    /**
     * Like endDetectingDevice, but it does not start a new scan or check the firmware version. It
     * only updates the indicators and the SSID.
     */
    public void deviceStateChanged() {

        if (!Setting.instance().currentDevice.isValid()) {
            _indicatorStatus.setEnabled(false);
            _indicatorDownload.setEnabled(false);
            _indicatorInternet.setEnabled(false);

        } else {
            _indicatorStatus.setEnabled(true);

        }

        updateWLANSSID();
    }


}
