/*
 * A horizontal row that shows a Wi-Fi label followed by a status icon. Every constructor calls
 * initialize, which creates the text view and then the image view, so setText can be called as
 * soon as the view is constructed. setText switches the label, text color and icon together
 * between a connected look and a not-connected look.
 */
package com.mellaro.shared.home;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class WiFiStatusView extends LinearLayout {
    private TextView textView;
    private ImageView imageView;

    public WiFiStatusView(@NonNull final Context context) {
        super(context);
        initialize();
    }

    public WiFiStatusView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public WiFiStatusView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WiFiStatusView(@NonNull final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Passing null selects the not-connected state: the no_wifi_connected string in the disabled
     * color, with the wifi_off icon. Any other string is shown as given, in white, with the
     * wifi_on icon.
     */
    public void setText(final String text) {
        if (text == null) {
            this.textView.setText(R.string.no_wifi_connected);
            this.textView.setTextColor(UiUtils.getColor(R.color.buttonDisabled));
            this.imageView.setImageResource(R.drawable.wifi_off);
        } else {
            this.textView.setText(text);
            this.textView.setTextColor(UiUtils.getColor(R.color.white));
            this.imageView.setImageResource(R.drawable.wifi_on);
        }
    }

    private void initialize() {
        this.setOrientation(HORIZONTAL);
        textView = new TextView(this.getContext());
        imageView = new ImageView(this.getContext());
        this.setGravity(Gravity.CENTER_VERTICAL);

        this.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margins are in pixels, derived from scaledDensity, which also follows the user's
        // font-size setting. At 2.0 the icon gets 16 px on the left and 20 px above and below. The
        // cast drops fractions, so at 1.5 the margins are 12 px and 15 px.
        lp.leftMargin = (int) (getResources().getDisplayMetrics().scaledDensity * 8);
        lp.topMargin = (int) (getResources().getDisplayMetrics().scaledDensity * 10);
        lp.bottomMargin = (int) (getResources().getDisplayMetrics().scaledDensity * 10);
        this.addView(imageView, lp);
    }
}
