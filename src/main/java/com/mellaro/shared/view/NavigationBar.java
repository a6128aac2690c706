/*
 * A RelativeLayout title bar built entirely in code, with a back button at the left, a more button
 * at the right, a bold title across the width and a thin line along the bottom. init creates and
 * places the children in every constructor. It also wires the two buttons to the optional
 * OnBackListener and OnMoreListener. Those listeners are read at click time, so they can be set or
 * replaced at any point after construction. setTitle changes only the title text.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigationBar extends RelativeLayout {

    /**
     * Multiplier that converts the bar's unit sizes to pixels; init fills it from the display's
     * scaledDensity before any size is computed.
     */
    private float screenDensity = 1.0f;
    private ImageButton ibBack;
    private ImageButton ibMore;
    private TextView labelTitle;
    private View border;

    private NavigationBar.OnBackListener onBackListener;
    private NavigationBar.OnMoreListener onMoreListener;

    public void setOnBackListener(NavigationBar.OnBackListener l) {
        onBackListener = l;
    }

    public void setOnMoreListener(NavigationBar.OnMoreListener l) {
        onMoreListener = l;
    }

    public NavigationBar(Context context) {
        super(context);
        init();
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        screenDensity = getResources().getDisplayMetrics().scaledDensity;

        ibBack = new ImageButton(getContext());
        ibMore = new ImageButton(getContext());
        labelTitle = new TextView(getContext());

        border = new View(getContext());

        ibBack.setBackgroundColor(Color.TRANSPARENT);
        ibMore.setBackgroundColor(Color.TRANSPARENT);

        ibBack.setScaleType(ImageView.ScaleType.CENTER);
        ibMore.setScaleType(ImageView.ScaleType.CENTER);
        labelTitle.setGravity(Gravity.CENTER_VERTICAL);
        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelTitle.setTypeface(null, Typeface.BOLD);

        LayoutParams params;

        // The border is one unit high, e.g. 3 px at scaledDensity 3; the -1 passed to addRule is
        // RelativeLayout.TRUE.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (screenDensity * 1));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        addView(border, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        // Margins are scaled the same way: 8 units become 24 px at scaledDensity 3.
        params.leftMargin = (int) (screenDensity * 8);
        addView(ibBack, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        params.rightMargin = (int) (screenDensity * 8);
        addView(ibMore, params);

        // With no alignment rule the title spans the whole bar; CENTER_VERTICAL centres its text
        // vertically and leaves it at the start side, inset by the 4-unit margins.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) (screenDensity * 4);
        params.rightMargin = (int) (screenDensity * 4);
        addView(labelTitle, params);

        ibBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing instead of failing.
                if (onBackListener != null)
                    onBackListener.onBack();
            }
        });

        ibMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMoreListener != null)
                    onMoreListener.onMore();
            }
        });
    }

    public void setTitle(int resId) {
        labelTitle.setText(resId);
    }

    public void setTitle(CharSequence text) {
        labelTitle.setText(text);
    }

    /**
     * Implemented by the owner to handle a tap on the back button.
     */
    public interface OnBackListener {
        public void onBack();
    }

    public interface OnMoreListener {
        public void onMore();
    }

}
