/*
 * Diagnostic panel holding a single button centered in the panel; tapping it sets the lvDebug flag
 * on the shared DSLRClient instance.
 */
package com.mellaro.shared.dslr.functions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.CommonButton;
import com.mellaro.shared.dslr.core.DSLRClient;

public class DiagnosticPanel extends FunctionBasePanel {

    private CommonButton btnLv;

    public DiagnosticPanel(@NonNull Context context) {
        super(context);
        btnLv = new CommonButton(context);
        btnLv.setText("Send Live View");
        btnLv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DSLRClient.instance().lvDebug = true;
            }
        });
        this.addView(btnLv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The panel takes whatever size its parent offers, while the button is always measured
        // exactly at 160 by 44 as converted by UiUtils.getPixel.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        btnLv.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(160), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int btnW = btnLv.getMeasuredWidth();
        int btnH = btnLv.getMeasuredHeight();
        // Coordinates are relative to the panel, so a 1080-pixel-wide panel with a 400-pixel
        // button puts its left edge at (1080 - 400) / 2 = 340.
        UiUtils.layoutView(btnLv, (r-l-btnW)/2, (b-t-btnH)/2, btnW, btnH);
    }
}
