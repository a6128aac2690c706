/*
 * Touch input goes from onTouchEvent to a ScaleGestureDetector and a GestureDetector. Their
 * callbacks either change suppMatrix (zoom and pan) or hand a horizontal drag to the slide
 * listener, and every matrix change ends in keepInBounds, which combines baseMatrix and suppMatrix
 * into the image matrix. Loading starts in ShowPhotoItem and runs either a LoadTask directly or a
 * camera caching command whose completion starts one. It ends in onPostExecute on the main thread,
 * which sets the bitmap and so resets the zoom through setImageDrawable. The volatile loadingItem
 * is shared across threads, and each stage drops its result when its own item no longer matches
 * it.
 */
package com.mellaro.shared.photo.zoomable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.OnTransferListener;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.IFileStream;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.photo.PhotoItem;
import com.mellaro.shared.settings.Setting;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Shows one picture fitted to the view, with pinch and double-tap zoom and pan. A horizontal
 * drag where the picture cannot pan further that way (always when it is not zoomed) is reported
 * to the OnSlideListener instead, with deltaX measured from where the finger went down.
 * ShowPhotoItem loads file://, hfs:// (through the app's file streams) and ptp:// (through the
 * camera's image cache) pictures in the background, reporting progress 0..100.
 * For a video it loads the video's thumbnail.
 */
public class ImageViewTouch extends ImageView {

    /**
     * A drag becomes a slide at most once per gesture: onSlideStart, then onSliding for each later
     * move, then onSlideEnded when the finger lifts or the gesture is cancelled.
     */
    public interface OnSlideListener {
        /**
         * deltaX < 0 when the finger moves left (towards the next picture).
         */
        void onSlideStart(float deltaX);

        /**
         * deltaX is the total offset from the down point, not the change since the last call.
         */
        void onSliding(float deltaX);

        void onSlideEnded();
    }

    public interface OnImageLoadListener {
        /**
         * progress runs 0..100: ShowPhotoItem first reports 0, camera caching may report its own
         * 0..100, then LoadTask reports the share of bytes read.
         */
        void onImageLoading(int progress);

        /**
         * Called on the main thread just before the new bitmap is set, and only for the item of
         * the latest ShowPhotoItem.
         */
        void onImageLoaded();

        /**
         * After any new picture is shown, including one set with setImageBitmap, and after a
         * ShowPhotoItem whose picture could not be read.
         */
        void onImageRenderred();
    }

    public interface OnImageViewTouchSingleTapListener {
        /**
         * Called only for a tap that GestureDetector has confirmed is not the first half of a
         * double tap.
         */
        void onSingleTapConfirmed();
    }

    /**
     * Upper bound of the user zoom held in suppMatrix; the lower bound is 1, the fitted picture.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final byte CMD_CACHE_IMAGE = -46;

    /**
     * Fits the picture in the view; suppMatrix holds the user's zoom and pan on top of it.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Only uniform scales and translations are applied to it, so its MSCALE_X entry is the zoom
     * factor that getScale reads.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch objects reused on every layout and gesture; getDisplayRect returns displayRect
     * itself, so a caller must finish with it before the next call.
     */
    private final Matrix displayMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean scrollEnabled = true;
    /**
     * Set from the start of a slide until the finger lifts or the gesture is cancelled; while set,
     * pinch and double tap do nothing and drags go only to the slide listener.
     */
    private boolean sliding = false;

    private OnSlideListener slideListener;
    private OnImageLoadListener loadListener;
    private OnImageViewTouchSingleTapListener singleTapListener;

    /**
     * The picture asked for last; results for any earlier one are dropped.
     */
    private volatile PhotoItem loadingItem;

    /**
     * Posted rather than called directly, so onImageRenderred runs on a later main-loop turn and
     * only once, however many times notifyRenderred runs before then.
     */
    private final Runnable renderredRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadListener != null) {
                loadListener.onImageRenderred();
            }
        }
    };

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With MATRIX, ImageView draws using the matrix passed to setImageMatrix, which
        // keepInBounds sets.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        slideListener = listener;
    }

    public void setOnImageLoadListener(OnImageLoadListener listener) {
        loadListener = listener;
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
        singleTapListener = listener;
    }

    /**
     * Turns panning by drag on or off; slides and zoom are not affected.
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may get here before the fields are set.
        if (baseMatrix == null) {
            return;
        }
        // A new picture starts unzoomed: the user's zoom and pan are discarded before the fit is
        // recomputed.
        suppMatrix.reset();
        updateBaseMatrix();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            notifyRenderred();
        }
    }

    private void notifyRenderred() {
        // Removing first coalesces the calls: two pictures set in one turn give a single callback.
        mainHandler.removeCallbacks(renderredRunnable);
        mainHandler.post(renderredRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is redone on each size change; suppMatrix is
        // kept, and keepInBounds moves it back into the new bounds.
        updateBaseMatrix();
    }

    private int viewWidth() {
        // Content area inside the padding; all fitting and bounds arithmetic uses it.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Example: a 4000 x 3000 picture in a 1000 x 800 area gets scale min(0.25, 0.267) = 0.25,
     * appears 1000 x 750, and is moved down 25 to centre it.
     */
    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = viewWidth();
        int viewHeight = viewHeight();
        // With no picture, or before layout, baseMatrix stays the identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            float scale = Math.min(viewWidth / width, viewHeight / height);
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
        }
        // Runs even when nothing could be fitted, so the image matrix is refreshed in every case.
        keepInBounds();
    }

    private float getScale() {
        suppMatrix.getValues(matrixValues);
        // Reads suppMatrix only, so 1 means not zoomed, whatever the fit scale is.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * The picture's rectangle on screen, or null without a picture.
     */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        // The screen position is the fit followed by the user's zoom and pan.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        displayMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Centres a picture smaller than the view and keeps a larger one covering it, then shows the
     * result.
     */
    private void keepInBounds() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = 0;
            float dy = 0;
            int viewWidth = viewWidth();
            int viewHeight = viewHeight();
            // Example: in a view 1000 wide, a picture 600 wide at left 100 gets dx = 200 - 100 =
            // 100; a picture 2000 wide at left 50 gets dx = -50, closing the gap.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        scale = Math.max(1f, Math.min(scale, MAX_SCALE));
        // Example: at 2x, a pinch asking for 6 is clamped to 4, so factor 2 is applied around the
        // focus point; keepInBounds then removes any gap the scaling opened.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
    }

    /**
     * True when a drag by deltaX should page instead of pan: the picture is not zoomed, or its
     * edge on the side the finger moves away from is already in view.
     */
    private boolean canSlide(float deltaX) {
        RectF rect = getDisplayRect();
        // The 1.01 and 0.5 margins absorb floating-point error, so a picture zoomed back to about
        // 1x, or panned flush to an edge, still counts.
        if (rect == null || getScale() <= 1.01f) {
            return true;
        }
        // deltaX > 0 means the finger moves right, which needs the picture's left edge in view.
        return (deltaX > 0 && rect.left >= -0.5f) || (deltaX < 0 && rect.right <= viewWidth() + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; the gesture detector is skipped during a pinch, so
        // two fingers do not also pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // A slide ends only here, so the listener gets onSlideEnded even when the last move
        // produced no scroll callback.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && sliding) {
            sliding = false;
            if (slideListener != null) {
                slideListener.onSlideEnded();
            }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag with two or more fingers is left to the scale detector.
            if (e1 == null || e2.getPointerCount() > 1) {
                return false;
            }
            // deltaX and deltaY are totals from the down point; distanceX and distanceY are the
            // step since the last scroll and drive the panning below.
            float deltaX = e2.getX() - e1.getX();
            float deltaY = e2.getY() - e1.getY();
            if (sliding) {
                if (slideListener != null) {
                    slideListener.onSliding(deltaX);
                }
                return true;
            }
            // A slide starts only for a mostly horizontal drag that canSlide accepts; any other
            // drag pans when scrolling is enabled.
            if (slideListener != null && Math.abs(deltaX) > Math.abs(deltaY) && canSlide(deltaX)) {
                sliding = true;
                slideListener.onSlideStart(deltaX);
                return true;
            }
            if (scrollEnabled) {
                // Scroll distances are the old position minus the new one, hence the negation,
                // which moves the picture with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (sliding) {
                return false;
            }
            // A zoom above the 1.01 margin returns to 1x; otherwise the picture zooms to 2x around
            // the tap.
            zoomTo(getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (singleTapListener != null) {
                singleTapListener.onSingleTapConfirmed();
            }
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!sliding) {
                // The detector's factor is relative to the previous scale event, so multiplying by
                // the current zoom gives the new absolute target.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }
    };

    /**
     * Loads item.url in the background and shows it. The picture on screen stays until the new
     * one is ready; a later call supersedes an earlier one.
     */
    public void ShowPhotoItem(final PhotoItem item) {
        // Set first, so any LoadTask or camera callback for an earlier item sees a different item
        // and drops its result.
        loadingItem = item;
        if (loadListener != null) {
            loadListener.onImageLoading(0);
        }
        Uri url = item.url;
        // detectFileType is asked only for a non-null url; a null url ends in a LoadTask that
        // returns null.
        Setting.FileType type = url != null ? Setting.detectFileType(url) : null;
        if (type == Setting.FileType.Video || type == Setting.FileType.Video_Ex) {
            // A video shows a frame of it: the thumbnail that MediaCenter made for it.
            url = Uri.fromFile(new File(Setting.instance().getMediaThumbnailPath(url)));
        }
        if (url != null && TextUtils.equals(url.getScheme(), "ptp")) {
            // The camera copies the picture into the image cache first.
            File cacheFile = new File(Setting.instance().getImageCachePath(url));
            // A picture already in the cache is read from disk without asking the camera.
            if (cacheFile.exists()) {
                new LoadTask(item, Uri.fromFile(cacheFile)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // imageCaching and imageCached match parameters.get(0) against loadingItem, so a
                // command for a superseded picture reports nothing.
                CommandItem command = new CommandItem(CMD_CACHE_IMAGE, this, imageCached, url);
                command.transferListener = imageCaching;
                DSLRClient.instance().addCommand(command);
            }
        } else {
            // Runs on the shared pool rather than the serial executor, so a slow load does not
            // hold up later ones.
            new LoadTask(item, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean isLoading(Uri url) {
        // URIs are compared by their string form, so equal URIs held in different objects match.
        return loadingItem != null && loadingItem.url != null && url != null
                && TextUtils.equals(loadingItem.url.toString(), url.toString());
    }

    private final OnTransferListener imageCaching = new OnTransferListener() {
        @Override
        public void OnCommandTransfer(CommandItem commandItem, int progress) {
            // The camera reports 0..10000.
            if (loadListener != null && isLoading((Uri) commandItem.parameters.get(0))) {
                // Dividing by 100 maps the camera's value onto the listener's 0..100; 2550 shows
                // as 25.
                loadListener.onImageLoading(progress / 100);
            }
        }
    };

    private final OnCommandExecutedListener imageCached = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            Uri url = (Uri) commandItem.parameters.get(0);
            // A camera copy that finishes after another picture was asked for is not read.
            if (isLoading(url)) {
                File cacheFile = new File(Setting.instance().getImageCachePath(url));
                // loadingItem here is the item isLoading has just matched.
                new LoadTask(loadingItem, Uri.fromFile(cacheFile)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    private class LoadTask extends AsyncTask<Void, Integer, Bitmap> {
        private final PhotoItem item;
        private final Uri source;

        LoadTask(PhotoItem item, Uri source) {
            this.item = item;
            this.source = source;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            IFileStream stream = source != null ? FileHandle.fileStreamForURL(source) : null;
            if (stream == null || !stream.open(source, false, 0, 0)) {
                return null;
            }
            try {
                long size = stream.getFileSize();
                // The buffer is sized to the file when the size is known and fits in an int,
                // otherwise to 64 KiB; it grows as needed either way.
                ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 && size < Integer.MAX_VALUE ? (int) size : 64 * 1024);
                byte[] buffer = new byte[stream.recommendedBufferSize()];
                long read = 0;
                int lastProgress = 0;
                int len;
                while ((len = stream.read(buffer, 0, buffer.length)) > 0) {
                    // Checked on every chunk, so a superseded load stops reading early; its null
                    // result is then dropped in onPostExecute.
                    if (item != loadingItem) {
                        return null;
                    }
                    out.write(buffer, 0, len);
                    read += len;
                    // Progress is posted only when the percentage changes: with size 1000, reading
                    // 4 bytes gives 0 and posts nothing, and reaching 250 posts 25.
                    if (size > 0 && read * 100 / size != lastProgress) {
                        lastProgress = (int) (read * 100 / size);
                        publishProgress(lastProgress);
                    }
                }
                return decode(out.toByteArray());
            } finally {
                // The stream is closed on every exit, including the early return for a superseded
                // item.
                stream.close();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress posted before the item was superseded is dropped when it arrives.
            if (item == loadingItem && loadListener != null) {
                loadListener.onImageLoading(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Results for an earlier item also arrive here; they are dropped, which leaves the
            // newer load in charge.
            if (item != loadingItem) {
                return;
            }
            // Cleared so that no later progress or command callback matches the finished item.
            loadingItem = null;
            if (loadListener != null) {
                loadListener.onImageLoaded();
            }
            // Goes through setImageDrawable, which resets the zoom and posts the rendered callback
            // when the bitmap has a size.
            setImageBitmap(bitmap);
            if (bitmap == null) {
                // Nothing new to draw, but the load is over.
                notifyRenderred();
            }
        }
    }

    /**
     * Decodes with the smallest power-of-two reduction that keeps the picture within the
     * largest bitmap this screen can draw (at most 2048 x 2048 pixels).
     */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Bytes that do not decode as a picture give no size, and the method returns null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        long maxPixels = Math.min(2048L * 2048L, Setting.MAX_SCREEN_WIDTH);
        int sampleSize = 1;
        // Each dimension is divided before multiplying, and the long cast keeps the product from
        // overflowing. Example with a limit of 4,194,304: 6000 x 4000 is 24,000,000; sample 2
        // gives 6,000,000, still over; sample 4 gives 1500 x 1000 and stops.
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        // A fresh Options turns bounds-only mode off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
