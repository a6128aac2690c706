/*
 * Builds a vertical, horizontally centred tile with an inflated icon view of fixed square size on
 * top and a small single-line title label below it. The public imageView, text_value and
 * text_title fields expose these parts to callers that set them later. When the tile is created
 * from XML, the title text and icon image may instead come from the standard android:text and
 * android:src attributes.
 */
package com.mellaro.shared.transfer;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;

public class MachineIcon  extends LinearLayout {
    /**
     * Namespace used to read android: attributes from the raw AttributeSet.
     */
    private static final String androidns="http://schemas.android.com/apk/res/android";

    // UI references;
    public ImageView imageView;
    public TextView text_value;
    public TextView text_title;

    public MachineIcon(Context context) {
        super(context);
        init(null);
    }

    public MachineIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MachineIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MachineIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        View view = inflate(getContext(),R.layout.view_machine_item,null);
        // The square is 60 on small screens and 80 otherwise, converted by UiUtils.getPixel; the
        // view was inflated without a root, so these params decide its size.
        LinearLayout.LayoutParams params = UiUtils.isSmallScreen() ? new LinearLayout.LayoutParams(UiUtils.getPixel(60),UiUtils.getPixel(60)) : new LinearLayout.LayoutParams(UiUtils.getPixel(80),UiUtils.getPixel(80));


        addView(view,params);
        imageView = view.findViewById(R.id.iv_icon);
        text_value = view.findViewById(R.id.tv_title);

        text_title = new TextView(getContext());
        text_title.setGravity(Gravity.CENTER);
        text_title.setSingleLine(true);
        text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
        text_title.setTextColor(UiUtils.getColor(R.color.theme));

        // Small screens also shrink the value text to 10sp, matching the title.
        if( UiUtils.isSmallScreen()) {
            text_value.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
        }

        LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lparams.topMargin = UiUtils.getPixel(8);
        addView(text_title,lparams);

        if(attrs != null){
            // Only resource references are read; a literal string or a missing attribute yields
            // the default 0 and leaves the title empty.
            int resId = attrs.getAttributeResourceValue(androidns,"text",0);
            if(resId!=0) {
                text_title.setText(resId);
            }

            resId = attrs.getAttributeResourceValue(androidns,"src",0);
            if(resId!=0){
                imageView.setImageResource(resId);
            }
        }

    }
}
