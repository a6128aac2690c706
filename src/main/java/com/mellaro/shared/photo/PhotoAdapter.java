/*
 * Pager adapter that shows each PhotoItem's Uri in a zoomable Fresco drawee view. The frame is
 * both the page view and its key object, so isViewFromObject compares identity. Because
 * getItemPosition returns POSITION_NONE, every page is rebuilt on notifyDataSetChanged.
 * destroyItem only detaches the image controller, and later calls find the frame again by its
 * position tag.
 */
package com.mellaro.shared.photo;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.mellaro.shared.photo.zoomable.DoubleTapGestureListener;
import com.mellaro.shared.photo.zoomable.ZoomableDraweeView;

import java.util.List;

public class PhotoAdapter extends PagerAdapter {

    private List<PhotoItem> items;
    private Context mContext;

    @Override
    public int getCount() {
        // items must be non-null; the list is kept by reference, so changes to it show up in the
        // count.
        return items.size();
    }

    public PhotoAdapter(List<PhotoItem> items, Context context) {
        this.items = items;
        mContext = context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Reuses the container child tagged with this position if one exists, otherwise builds a frame
     * holding one full-size ZoomableDraweeView.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout layout = (FrameLayout) container.findViewWithTag(position);
        Log.d("PhotoAdapter", "Position: " + position);
        if (layout == null) {
            layout = new FrameLayout(mContext);
            layout.setTag(position);
            ZoomableDraweeView photoView = new ZoomableDraweeView(mContext);
            layout.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(layout, layoutParams);
        }
        // Touch settings and a new controller are applied to new and reused frames alike, so a
        // reused frame always shows the current item.
        ZoomableDraweeView photoView = (ZoomableDraweeView) layout.getChildAt(0);
        photoView.setAllowTouchInterceptionWhileZoomed(true);
        photoView.setIsLongpressEnabled(false);
        photoView.setTapListener(new DoubleTapGestureListener(photoView));
        // position must be a valid index into items, or get throws.
        PhotoItem item = items.get(position);
        Uri uri = item.url;
        photoView.setController(Fresco.newDraweeControllerBuilder().setUri(uri).build());
        layout.requestLayout();
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the controller is released. The frame stays in the container so a later
        // instantiateItem for this position finds it again by tag.
        FrameLayout view = (FrameLayout) object;
        ZoomableDraweeView photoView = (ZoomableDraweeView) view.getChildAt(0);
        photoView.setController(null);
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
