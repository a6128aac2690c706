/*
 * Lays out a bar as a RelativeLayout with four parts: a zero-height status strip at the top, a
 * border line one scaled pixel tall at the bottom, a horizontal row of items centred in the
 * middle, and optional views pinned to the left and right edges. init creates the strip, border
 * and row, and the setters attach their layout rules to those views, so init must run before any
 * setter. The items list holds the views added to the row through addItem.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatActionBar extends RelativeLayout {

    private View statusBar;
    private View leftView;
    private View rightView;
    private LinearLayout contentView;
    private View border;

    /**
     * The scaledDensity from the display metrics, used to turn the 16-unit margins and the 1-unit
     * border into pixels; at 2.0, a margin is 32 px.
     */
    private float screenDensity = 1.0f;

    /**
     * Returns the list itself, and editing it does not add or remove views in the row.
     */
    public List<View> getItems() {
        return items;
    }

    private List<View> items = new ArrayList<>();

    public FloatActionBar(Context context) {
        super(context);
        init();
    }

    public FloatActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Replacing the left view first detaches the previous one from whatever parent holds it. The
     * new view is then added aligned left and vertically centred, with a 16-unit left margin. The
     * width and height are raw layout values, such as pixels or MATCH_PARENT.
     */
    public void setLeftView(View leftView,int wight,int height) {
        if (this.leftView != null) {
            ViewGroup parent = (ViewGroup) this.leftView.getParent();
            if (parent != null) {
                parent.removeView(this.leftView);
            }
        }

        this.leftView = leftView;
        LayoutParams params = new LayoutParams(wight, height);
        params.addRule(ALIGN_PARENT_LEFT, TRUE);
        params.addRule(CENTER_VERTICAL, TRUE);
        params.addRule(BELOW, this.statusBar.getId());
        params.addRule(ABOVE, this.border.getId());
        params.leftMargin = (int) (16 * this.screenDensity);
        addView(this.leftView, params);
    }

    /**
     * Mirrors setLeftView: the view is pinned to the right edge with a 16-unit right margin.
     */
    public void setRightView(View rightView, int wight, int height) {
        if (this.rightView != null) {
            ViewGroup parent = (ViewGroup) this.rightView.getParent();
            if (parent != null) {
                parent.removeView(this.rightView);
            }
        }

        this.rightView = rightView;
        LayoutParams params = new LayoutParams(wight, height);
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        params.addRule(CENTER_VERTICAL, TRUE);
        params.addRule(BELOW, this.statusBar.getId());
        params.addRule(ABOVE, this.border.getId());
        params.rightMargin = (int) (16 * this.screenDensity);
        addView(this.rightView, params);
    }

    /**
     * Items are appended in call order with 16-unit margins on both sides, so adjacent items end
     * up 32 units apart.
     */
    public void addItem(View item,int wight,int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wight, height);
        params.leftMargin = (int) (16 * this.screenDensity);
        params.rightMargin = (int) (16 * this.screenDensity);
        this.items.add(item);
        this.contentView.addView(item, params);
    }

    private void init() {
        this.screenDensity = getResources().getDisplayMetrics().scaledDensity;
        this.statusBar = new View(this.getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        params.addRule(ALIGN_PARENT_TOP);
        addView(this.statusBar, params);

        this.border = new View(this.getContext());
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (1 * this.screenDensity));
        params1.addRule(ALIGN_PARENT_BOTTOM);
        this.addView(this.border,params1);

        this.contentView = new LinearLayout(this.getContext());
        this.contentView.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(CENTER_IN_PARENT, TRUE);
        params2.addRule(BELOW, this.statusBar.getId());
        params2.addRule(ABOVE, this.border.getId());
        this.addView(this.contentView,params2);
    }
}
