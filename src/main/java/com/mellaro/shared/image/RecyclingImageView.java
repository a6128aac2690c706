/*
 * An ImageView that tells each RecyclingBitmapDrawable when it starts or stops being shown,
 * whether it is set directly or nested inside LayerDrawables, and that decodes image files on a
 * background task. Every drawable change goes through setImageDrawable, which marks the new
 * drawable as displayed and then marks the previous one as not displayed. Detaching from the
 * window clears the drawable, so the last one is marked as not displayed. loadAsync queues
 * requests under a lock on imageInfos, and only one LoadTask runs at a time. That task keeps
 * decoding the newest queued path until the queue is empty or cancel() is called, then applies the
 * drawable and scale type on the UI thread.
 */
package com.mellaro.shared.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) { super(context); }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        super.onDetachedFromWindow();
    }

    /**
     * The previous drawable must be read before the super call, because afterwards getDrawable
     * returns the new one.
     */
    @Override public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        notifyDrawable(drawable, true);

        // Notify old Drawable so it is no longer being displayed
        notifyDrawable(previousDrawable, false);
    }

    /**
     * Notifies the drawable that its displayed state has changed.
     */
    private static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
        // Null and any other drawable type fail both checks and are ignored.
        if (drawable instanceof RecyclingBitmapDrawable) {
            // The drawable is a RecyclingBitmapDrawable, so notify it
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // The drawable is a LayerDrawable, so recurse on each layer
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            // Recursion reaches RecyclingBitmapDrawables inside nested LayerDrawables at any
            // depth.
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }

    private class ImageInfo {
        public String            path;
        public Drawable          drawable;
        public ImageView.ScaleType scaleType;
    }

    private boolean cancelled = false;
    private boolean loading = false;
    private List<ImageInfo> imageInfos = new ArrayList<>();

    /**
     * LoadTask checks this flag before taking each request. Once the flag is set, the running task
     * stops and returns its info without a drawable.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * A null or empty path is ignored. If a task is already running, it picks up the new request
     * itself; otherwise a new task starts.
     */
    public void loadAsync(String path, ImageView.ScaleType scaleType) {
        if (TextUtils.isEmpty(path)) return;

        synchronized (imageInfos) {
            ImageInfo info = new ImageInfo();
            info.path = path;
            info.scaleType = scaleType;
            imageInfos.add(info);

            if (loading) return;
            loading = true;
        }

        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, ImageInfo> {
        @Override
        protected ImageInfo doInBackground(Void... pars) {
            Bitmap bitmap = null;
            ImageInfo info = null;
            // Only the most recently requested image is decoded
            while (true) {
                synchronized (imageInfos) {
                    if (cancelled || imageInfos.isEmpty()) {
                        loading = false;
                        break;
                    }
                    // Only the newest request survives, because the queue is cleared. For example,
                    // if A, B and C are queued while a decode runs, only C is decoded next.
                    info = imageInfos.get(imageInfos.size() - 1);
                    imageInfos.clear();
                }
                // A bitmap from the previous pass has been superseded by a newer request, so it is
                // recycled before the next decode.
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                try {
                    // A missing file, or an exception during decoding, leaves bitmap null, so the
                    // view ends up with a null drawable.
                    if (new File(info.path).exists()) {
                        bitmap = BitmapFactory.decodeFile(info.path);
                    }
                } catch (Exception e) {
                }
            }

            RecyclingBitmapDrawable drawable = bitmap != null ? new RecyclingBitmapDrawable(getResources(), bitmap) : null;
            if (!cancelled) {
                info.drawable = drawable;
            }
            return info;
        }

        @Override
        protected void onPostExecute(ImageInfo info) {
            super.onPostExecute(info);
            // info is null only when the task is cancelled before it takes any request.
            if (info != null) {
                setImageDrawable(info.drawable);
                setScaleType(info.scaleType);
            }
        }
    }
}
