/*
 * Shows a connect panel, centred at a fixed size, above a full-size blurred backdrop. Tapping the
 * banner starts a device scan when the stored device is not valid; otherwise it queues command 1
 * on DSLRClient. The help button opens a HelpFragment at index "02" through baseFragment, which
 * the owner must set. show, endDetectingDevice and deviceStateChanged all pick the banner text
 * from the same device-validity check.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eightbitlab.blurview.BlurView;
import com.eightbitlab.blurview.SupportRenderScriptBlur;
import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.HelpFragment;
import com.mellaro.shared.settings.Setting;

public class DSLRConnectView extends FrameLayout implements IDeviceDetectedListener {
    /**
     * Added before connectView, so it draws beneath the panel.
     */
    private BlurView blurringView;
    private View connectView;
    /**
     * Found inside the inflated layout; it is reused for every text change and for the scan or
     * connect tap.
     */
    private TextView connectionBanner;

    public DSLRConnectView(@NonNull Context context) {
        super(context);

        init();
    }

    public void setBlurredView(View blurredView) {
        // The argument is cast to ViewGroup, so a plain View throws ClassCastException.
        blurringView.setupWith((ViewGroup)blurredView)
                .setBlurAlgorithm(new SupportRenderScriptBlur(getContext()))
                .setBlurRadius(25f)
                .setHasFixedTransformationMatrix(true);
    }

    private void init() {
        blurringView = new BlurView(getContext());
        blurringView.setBlurRadius(25f);
        blurringView.setOverlayColor(Color.argb(170, 0, 0, 0));
        addView(blurringView);

        // Inflated with a null parent, so the root's XML layout params are dropped; onMeasure
        // gives it an exact size instead.
        connectView = LayoutInflater.from(getContext()).inflate(R.layout.view_dslr_connect, null);
        addView(connectView);

        connectionBanner = (TextView) connectView.findViewById(R.id.dslr_connect_banner);
        connectionBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided at tap time: with no valid device a scan runs, and with one the connect
                // command is queued instead.
                if (!Setting.instance().currentDevice.isValid()) {
                    QSCtl.instance().scan();
                } else {
                    // Queues the same code-1 command that DSLRFragment sends on entry, with null
                    // for the other two arguments.
                    DSLRClient.instance().addCommand(new CommandItem((byte) 1, null, null));
                }
            }
        });
        connectView.findViewById(R.id.button_help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until an owner assigns baseFragment, help taps do nothing.
                if (baseFragment == null)
                    return;
                HelpFragment fragment = new HelpFragment();
                fragment.preloadHelpIndex = "02";
                baseFragment.showNextFragment(fragment);
            }
        });
    }

    /**
     * Refreshes the banner before showing, so it matches the device state at that moment.
     */
    public void show() {
        if (Setting.instance().currentDevice.isValid()) {
            connectionBanner.setText(R.string.connect_camera_and_search_again);
        } else {
            connectionBanner.setText(R.string.search_aurga_again);
        }
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        // GONE also takes the view out of layout, not just out of drawing.
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        blurringView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The panel gets a fixed size from getPixel(300) by getPixel(160), whatever this view's
        // own size.
        connectView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(300), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UiUtils.getPixel(160), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        UiUtils.layoutView(blurringView, 0, 0, width, height);

        int viewWidth = connectView.getMeasuredWidth();
        int viewHeight = connectView.getMeasuredHeight();
        // Centres the panel: a 1080-wide view and a 600-wide panel give x = (1080 - 600) / 2 =
        // 240; a panel wider than the view gets a negative offset.
        UiUtils.layoutView(connectView, (width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth, viewHeight);
    }

    /**
     * Nothing changes when detection starts; the banner is updated only when detection ends or the
     * device state changes.
     */
    @Override
    public void startDetectingDevice() {
    }

    @Override
    public void endDetectingDevice() {
        if (Setting.instance().currentDevice.isValid()) {
            connectionBanner.setText(R.string.connect_camera_and_search_again);
        } else {
            connectionBanner.setText(R.string.search_aurga_again);
        }
    }

    @Override
    public void deviceStateChanged() {
        if (Setting.instance().currentDevice.isValid()) {
            connectionBanner.setText(R.string.connect_camera_and_search_again);
        } else {
            connectionBanner.setText(R.string.search_aurga_again);
        }
    }

    /**
     * Public and set from outside; it stays null until assigned, and the help button checks for
     * that.
     */
    public BaseFragment baseFragment;

}
