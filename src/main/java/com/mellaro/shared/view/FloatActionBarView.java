/*
 * A screen container that keeps a navigation bar and a floating action bar at its top, both 45
 * scaled pixels tall, with one content view filling the space below. The overridden addView sends
 * every child that is neither the navigation bar nor a FloatActionBar to index 0, with a top
 * margin equal to the bar height. It then brings both bars to the front, so content set through
 * setContentView or added directly always sits beneath them. Back and more taps from the
 * navigation bar are forwarded to listeners registered here, and setTitle passes through to the
 * navigation bar.
 */
package com.mellaro.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class FloatActionBarView extends RelativeLayout implements NavigationBar.OnBackListener, NavigationBar.OnMoreListener
{

    private float screenDensity = 1.0f;

    protected FloatActionBar actionBar;
    protected NavigationBar navigationBar;
    protected View contentView;

    private OnBackListener onBackListener;

    public void setOnBackListener(OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public void setOnMoreListener(OnMoreListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }

    private OnMoreListener onMoreListener;

    /**
     * Height shared by both bars and by the content's top margin; at scaledDensity 3.0 it is 135
     * px.
     */
    private int actionBarHeight;

    private TranslateAnimation animShow;
    private TranslateAnimation animHide;

    public FloatActionBarView(Context context)
    {
        super(context);

        init();
    }

    public FloatActionBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public FloatActionBarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    public FloatActionBar getActionBar()
    {
        return actionBar;
    }


    private void init()
    {

        screenDensity = getResources().getDisplayMetrics().scaledDensity;

        actionBarHeight = (int) (45 * screenDensity);


        // animShow slides the bar down from one bar height above its resting position over 300 ms;
        // animHide does the reverse.
        animShow = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animShow.setDuration(300);
        animHide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f , Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        animHide.setDuration(300);

        // The field is assigned before addView so the override recognises the bar and adds it with
        // its own params rather than as content.
        navigationBar = new NavigationBar(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,actionBarHeight);

        this.addView(navigationBar,params);
        navigationBar.setOnBackListener(this);
        navigationBar.setOnMoreListener(this);


        actionBar = new FloatActionBar(getContext());
        // The action bar starts hidden and lies over the navigation bar at the same height;
        // setActionBarHidden shows or hides it.
        actionBar.setVisibility(GONE);

        params = new LayoutParams(LayoutParams.MATCH_PARENT,actionBarHeight);

        this.addView(actionBar,params);


    }

    /**
     * Each call starts the matching slide and sets the final visibility in the same step.
     */
    public void setActionBarHidden(boolean hidden)
    {
        if (hidden)
        {
            actionBar.startAnimation(animHide);

            actionBar.setVisibility(GONE);
        }else
        {
            actionBar.startAnimation(animShow);

            actionBar.setVisibility(VISIBLE);
        }

    }

    /**
     * The old content is detached first. The layout is inflated against this view without being
     * attached, and addView then replaces its layout params with the full-size, top-margined ones.
     */
    public void setContentView(int layoutId)
    {

        if (contentView != null)
        {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
            {
                parent.removeView(contentView);
            }
        }

        contentView = LayoutInflater.from(getContext()).inflate(layoutId,this,false);

        this.addView(contentView);

    }

    public void setContentView(View view)
    {
        if (contentView!=null)
        {
            ViewGroup parent = (ViewGroup)contentView.getParent();
            if (parent != null)
            {
                parent.removeView(contentView);
            }
        }

        contentView = view;

        this.addView(contentView);

    }

    // content views are placed below the bars, which are kept on top
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // For content, the params and index passed in are ignored in favour of MATCH_PARENT with
        // the bar-height top margin at index 0.
        if (child != navigationBar && !(child instanceof FloatActionBar))
        {
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            p.topMargin = actionBarHeight;
            super.addView(child, 0, p);
            bringChildToFront(navigationBar);
            bringChildToFront(actionBar);
        }else
        {
            super.addView(child,index,params);
        }

    }

    /**
     * Forwards the navigation bar's back tap and does nothing when no listener is set.
     */
    @Override
    public void onBack() {
        if (onBackListener!=null)
        {
            onBackListener.onBack();
        }
    }

    @Override
    public void onMore() {
        if (onMoreListener!=null)
        {
            onMoreListener.onMore();
        }
    }

    public void setTitle(int resource)
    {
        navigationBar.setTitle(resource);
    }

    public void setTitle(String title)
    {
        navigationBar.setTitle(title);
    }


    public interface OnMoreListener {
        void onMore();
    }

    public interface OnBackListener {
        void onBack();
    }
}
