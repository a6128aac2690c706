/*
 * Shows a full-size zoomable preview, a bottom strip of checkable thumbnails and a
 * half-transparent status bar on top, and merges the selected photos into one image. load() builds
 * one thumbnail slot per Uri plus one extra last slot for the result, selects them all and starts
 * LoadTask. LoadTask decodes metadata and thumbnails off the UI thread, sorts them by date and
 * then fills the slots and enables the merge button. mergePhotos() checks sizes and memory, then
 * MergeTask runs the ImageMerger call chosen by stackType and writes a JPEG. On success the result
 * is shown and the button becomes an open button; fragment and button_merge must be set before
 * load().
 */
package com.mellaro.shared.photo;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.Size;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.explorer.FileExplorerFragment;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.image.ImageMerger;
import com.mellaro.shared.image.tiff.ImageDecoder;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// FocusStackComposerView receives a List<Uri> of images, and displays them in a horizontal scroll view,
// user may select images, then use button_merge button to generate a stacked image

public class FocusStackComposerView extends FrameLayout implements MediaCenter.OnMediaCenterListener {
    private TextView text_status;
    private ImageViewTouch imageView;
    private HorizontalScrollView scrollView;
    private LinearLayout ll_thumbs;
    /**
     * True from the moment a merge starts until MergeTask.onPostExecute; while set, onImageChecked
     * and mergePhotos return at once, so the selection and a second merge are locked out.
     */
    public boolean composing;
    /**
     * Cleared by mergePhotos before each merge; updateImageMergerProgress returns its negation to
     * the merger on every progress callback from the worker thread.
     */
    public boolean canceled;
    public boolean autoRun = false;
    private ActivityManager activityManager;

    /**
     * Host fragment; load() takes the context from it, mergePhotos uses its fragment manager for
     * the size error dialog, and the open button pushes the file explorer through it, so it must
     * be set before load().
     */
    public BaseFragment fragment;

    /**
     * Assigned from outside before load(); load() sets its text and click handler, and a
     * successful merge replaces its text and handler.
     */
    public BarButton button_merge;

    /**
     * Metadata sorted by LoadTask; entry n always belongs to thumbnail child n, which is how every
     * click and callback maps a view back to its Uri. Empty until LoadTask finishes.
     */
    private List<MediaMetadata> items = new ArrayList<>();
    /**
     * Selection kept by Uri in the caller's order, not in the sorted display order; load() starts
     * with every Uri selected and onImageChecked toggles single entries.
     */
    private List<Uri> selectedUrls = new ArrayList<>();
    /**
     * Null until a merge succeeds, then the file Uri of the merged JPEG that the last thumbnail
     * slot and the open button refer to.
     */
    private Uri finalUrl;
    /**
     * Stays 0x0 until the first thumbnail is decoded; onMeasure gives the strip this height, so
     * the strip takes no space until then.
     */
    private Size thumbSize = new Size();
    public StackType stackType;
    /**
     * Longest output side passed to the merger; mergePhotos resets it to 2048 before each merge
     * and lowers it to 1024 on low memory.
     */
    private int maxSize = 2048;

    /**
     * Each value selects exactly one ImageMerger call in MergeTask.doInBackground; only Dehze is
     * allowed to run on a single image.
     */
    public enum StackType {
        FocusStack,
        HDR,
        DenoiseMean,
        DenoiseMax,
        DenoiseMedium,
        Dehze
    }

    /**
     * All four constructors end in init(), so the child views exist however the view is created or
     * inflated.
     */
    public FocusStackComposerView(@NonNull Context context) {
        super(context);

        init();
    }

    public FocusStackComposerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FocusStackComposerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FocusStackComposerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        text_status = new TextView(getContext());
        imageView = new ImageViewTouch(getContext(), null);
        scrollView = new HorizontalScrollView(getContext());
        ll_thumbs = new LinearLayout(getContext());

        // The strip wraps its content width so the scroll view can scroll it sideways, and fills
        // the scroll view's height.
        FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll_thumbs.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(ll_thumbs, linearParams);

        // Alpha 127 of 255 gives a roughly half-transparent black band behind the white status
        // text.
        text_status.setBackgroundColor(Color.argb(127, 0, 0, 0));
        text_status.setGravity(Gravity.CENTER);
        text_status.setTextColor(Color.WHITE);
        text_status.setVisibility(View.GONE);
        text_status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Adding order sets drawing order: preview at the bottom, thumbnail strip above it, status
        // text on top of both.
        addView(imageView);

        addView(scrollView);

        addView(text_status);
    }

    // set thumb size according to thumb image real size
    private boolean setThumbSize(Uri thumbUrl) {
        // Returns true only when the thumbnail file gave positive bounds; any exception is
        // swallowed and yields false.
        boolean result = false;
        try {
            String thumbPath = Setting.instance().getMediaThumbnailPath(thumbUrl);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only decode reads the header and fills outWidth and outHeight without
            // allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbPath, opt);

            thumbSize.width = opt.outWidth;
            thumbSize.height = opt.outHeight;

            if (thumbSize.width > 0 && thumbSize.height > 0) {
                // Scales the longer side to UiUtils.getPixel(180) pixels and keeps the aspect
                // ratio; for example a 640x480 thumbnail with getPixel(180) = 540 gives scale
                // 0.84375 and a slot of 540x405.
                double scale = UiUtils.getPixel(180) / (double) Math.max(thumbSize.width, thumbSize.height);
                thumbSize.width = (int) ((double) thumbSize.width * scale);
                thumbSize.height = (int) ((double) thumbSize.height * scale);

                for (int n = 0; n < ll_thumbs.getChildCount(); n++) {
                    View imageView = ll_thumbs.getChildAt(n);
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(thumbSize.width, thumbSize.height);
                    // The weight is set to the slot width, so each slot's weight equals its width.
                    linearParams.weight = thumbSize.width;
                    linearParams.height = thumbSize.height;

                    // Each slot is removed and added again at the same index so that the new
                    // layout params take effect without changing the order.
                    ll_thumbs.removeView(imageView);
                    ll_thumbs.addView(imageView, n, linearParams);
                }

                PhotoItem item = new PhotoItem(thumbUrl);
                // Here imageView is the preview field again, not the loop's local view, so the
                // thumbnail that first sets the size is also shown as the main image.
                imageView.ShowPhotoItem(item);

                result = true;
                requestLayout();
            }
        } catch (Exception e) {
        }

        return result;
    }

    // when a meta data and thumb generation is finished
    @Override
    public void onMediaProcessed(Uri url) {
        // Finds the item for the processed Uri; its index is also the index of its thumbnail slot.
        for (int n = 0; n < items.size(); n++) {
            if (url.equals(items.get(n).url)) {
                // Only the first thumbnail to arrive sets the strip size; later ones reuse it.
                if (thumbSize.width == 0 || thumbSize.height == 0) {
                    setThumbSize(url);
                }

                CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(n);
                String path = Setting.instance().getMediaThumbnailPath(url);

                File file = new File(path);
                // Prefers the cached thumbnail file and falls back to the media Uri itself when
                // none exists yet.
                if (file.exists()) {
                    imageView.imageView.setImageURI(Uri.fromFile(file));
                }
                else {
                    imageView.imageView.setImageURI(url);
                }

                MediaMetadata metadata = MediaCenter.instance().metadataForURL(url);
                // Prefers the parsed creation date, shown in local time as year-month-day
                // hours:minutes:seconds; otherwise the raw dateTimeOriginal text is shown as it
                // is.
                if (metadata.createdDate != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    imageView.text_time.setText(formatter.format(metadata.createdDate));
                }
                else {
                    imageView.text_time.setText(metadata.dateTimeOriginal);
                }
                imageView.text_dimension.setText(String.format("%dx%d", metadata.width, metadata.height));

                imageView.text_dimension.setVisibility(VISIBLE);
                imageView.text_time.setVisibility(VISIBLE);

                return;
            }
        }

        // A Uri not among the inputs is handled only if it is the merged result, which lives in
        // the last, extra slot and is also put in the preview.
        if (url.equals(finalUrl)) {
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(ll_thumbs.getChildCount() - 1);
            String path = Setting.instance().getMediaThumbnailPath(url);

            File file = new File(path);
            if (file.exists()) {
                imageView.imageView.setImageURI(Uri.fromFile(file));
            }
            else {
                imageView.imageView.setImageURI(url);
            }

            PhotoItem item = new PhotoItem(finalUrl);
            this.imageView.ShowPhotoItem(item);
        }
    }

    @Override
    public void onMediaScanningFinished() {
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes whatever size its parent offers, whatever the spec mode, and gives each
        // child an exact size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // The status bar is a fixed getPixel(80) pixels tall; the strip takes the current
        // thumbnail height, which is 0 before any thumbnail is decoded.
        text_status.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(80), MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        scrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumbSize.height, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = r - l;
        int h = b - t;

        // Preview fills the view, the strip is pinned to the bottom edge, and the status bar sits
        // at the top over both.
        UiUtils.layoutView(imageView, 0, 0, w, h);

        int hChild = scrollView.getMeasuredHeight();
        UiUtils.layoutView(scrollView, 0, h - hChild, w, hChild);

        hChild = text_status.getMeasuredHeight();
        UiUtils.layoutView(text_status, 0, 0, w, hChild);
    }

    // thumb's event onClick, the selected thumb's original image will be show on the imageView
    private void onShowImage(View sender) {
        // Finds the index of the clicked slot so it can be mapped to items or to the result slot.
        for (int n = 0; n < ll_thumbs.getChildCount(); n++) {
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(n);
            if (imageView == sender) {
                if (n < items.size()) {
                    Uri imageUrl = items.get(n).url;

                    // Uses the full-size render that LoadTask caches for raw files when it exists,
                    // otherwise the original Uri.
                    String cachedPath = Setting.instance().getImageCachePath(imageUrl);
                    File file = new File(cachedPath);
                    PhotoItem item;
                    if (file.exists()) {
                        item = new PhotoItem(Uri.fromFile(file));
                    }
                    else {
                        item = new PhotoItem(imageUrl);
                    }
                    this.imageView.ShowPhotoItem(item);
                }
                else if (finalUrl != null) {
                    PhotoItem item = new PhotoItem(finalUrl);
                    this.imageView.ShowPhotoItem(item);
                }

                break;
            }
        }
    }

    // thumb's event onCheckedListener, set or unset selection for this thumb
    private void onImageChecked(View sender) {
        // The selection is frozen while a merge runs, so MergeTask's copy of the selected Uris
        // matches what the user sees.
        if (composing) {
            return;
        }

        for (int n = 0; n < ll_thumbs.getChildCount(); n++) {
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(n);
            if (imageView == sender) {
                // The result slot has no entry in items, so it can never be toggled.
                if (n < items.size()) {
                    Uri imageUrl = items.get(n).url;
                    if (selectedUrls.contains(imageUrl)) {
                        selectedUrls.remove(imageUrl);
                        imageView.setChecked(false);
                    } else {
                        selectedUrls.add(imageUrl);
                        imageView.setChecked(true);
                    }
                    // The counter reads selected/total, for example merge(3/5); once a result
                    // exists the button reads open and is left alone.
                    if (finalUrl == null) {
                        button_merge.setText(String.format("%s(%d/%d)", UiUtils.getString(R.string.merge), selectedUrls.size(), items.size()));
                    }
                }

                break;
            }
        }
    }

    public void load(List<Uri> urls) {
        // Requires fragment to be set; the activity manager is kept for the memory check in
        // mergePhotos.
        activityManager = (ActivityManager) fragment.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Reset to zero so that the first thumbnail decoded for this load sets the strip size
        // again.
        thumbSize.width = 0;
        thumbSize.height = 0;

        // Shows "merge(n/n)" for the initial all-selected state.
        button_merge.setText(String.format("%s(%d/%d)", UiUtils.getString(R.string.merge), urls.size(), urls.size()));
        // Stays disabled until LoadTask.onPostExecute, so no merge can start before items and
        // thumbnails are ready.
        button_merge.setEnabled(false);
        button_merge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mergePhotos();
            }
        });

        selectedUrls.addAll(urls);

        // Creates urls.size() + 1 slots; the last one hosts the merged result. Slots start at the
        // current thumbSize, usually 0x0, and setThumbSize resizes them later.
        for (int n = 0; n < urls.size() + 1; n++) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(thumbSize.width, thumbSize.height);
            CheckedImageView imageView = new CheckedImageView(getContext());
            imageView.text_dimension.setVisibility(View.GONE);
            imageView.text_time.setVisibility(View.GONE);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowImage(v);
                }
            });
            imageView.setOnCheckedListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageChecked(v);
                }
            });
            imageView.setChecked(true);
            // The extra result slot starts checked but has its iconView hidden.
            if (n == urls.size()) {
                imageView.iconView.setVisibility(View.GONE);
            }
            ll_thumbs.addView(imageView, linearParams);
        }

        text_status.setVisibility(View.VISIBLE);

        LoadTask task = new LoadTask();
        // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    private void mergePhotos() {
        if (this.composing) {
            return;
        }

        text_status.setText("");

        // Every selected image must match the first one's width and height; for example 4000x3000
        // next to 3000x4000 fails and shows the error dialog. With an empty selection the loop
        // does nothing.
        int width = 0;
        int height = 0;
        for (Uri url : selectedUrls) {
            MediaMetadata metadata = MediaCenter.instance().metadataForURL(url);
            if (width == 0) {
                width = metadata.width;
                height = metadata.height;
            }

            if (metadata.width != width || metadata.height != height) {
                MessageDialog dialog = MessageDialog.dialogErrorMessage(R.string.some_sizes_of_images_are_not_identical, R.string.error);
                dialog.show(fragment.getFragmentManager(), "MessageDialog");
                return;
            }
        }
        maxSize = 2048;
        MemoryInfo memoryInfo = new MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // 768 << 20 is 805,306,368 bytes (768 MiB); below that much free memory the output is
        // capped at 1024 instead of 2048.
        if (memoryInfo.availMem < (768 << 20))
            maxSize = 1024;
        // At least two images are needed, or one for Dehze; otherwise the method returns without
        // changing any state.
        if (selectedUrls.size() > 1 || (selectedUrls.size() > 0 && stackType == StackType.Dehze)) {
            // The flags are set before the task starts, so a second click is rejected by the
            // composing check above.
            this.composing = true;
            this.canceled = false;
            text_status.setVisibility(View.VISIBLE);
            button_merge.setEnabled(false);

            MergeTask task = new MergeTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // load all metadata, generate thumbnail
    private class LoadTask extends AsyncTask<List<Uri>, Integer, Boolean> {
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
         * result visible to the UI thread callback.
         */
        private List<MediaMetadata> loadedItems = new ArrayList<>();

        @Override
        protected Boolean doInBackground(List<Uri>... urlsList) {
            List<MediaMetadata> items = new ArrayList<>();

            List<Uri> urls = urlsList[0];
            for (int n = 0; n < urls.size(); n++) {
                MediaMetadata metadata = MediaCenter.instance().metadataForURL(urls.get(n));

                ImageDecoder decoder = new ImageDecoder(metadata.url, metadata);
                String thumbPath = Setting.instance().getMediaThumbnailPath(metadata.url);
                String imagePath = Setting.instance().getImageCachePath(metadata.url);

                File thumbFile = new File(thumbPath);
                File imageFile = new File(imagePath);

                // Thumbnails are cached on disk at size 640 and made only when missing, so
                // reloading the same photos skips this work.
                if (!thumbFile.exists()) {
                    decoder.saveThumbnailToPath(Uri.fromFile(thumbFile), 640);
                }

                // Raw files also get a render of up to 2048 in the image cache, which onShowImage
                // shows instead of the raw original.
                if (decoder.isRaw() && !imageFile.exists()) {
                    decoder.saveMaxSizeImageToPath(Uri.fromFile(imageFile), 2048);
                }

                decoder.close();

                items.add(metadata);
                // Reports 1-based progress, for example 3 of 5 after the third image.
                publishProgress(n + 1, urls.size());
            }

            // Dated items go in time order; undated items come before dated ones, and two undated
            // items are ordered by file name.
            Collections.sort(items, new Comparator<MediaMetadata>() {
                @Override
                public int compare(MediaMetadata a, MediaMetadata b) {
                    if (a.createdDate != null && b.createdDate != null) {
                        if (a.createdDate.getTime() > b.createdDate.getTime()) {
                            return 1;
                        } else if (a.createdDate.getTime() < b.createdDate.getTime()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                    else if (a.createdDate == b.createdDate) {
                        return Utils.getLastPathComponent(a.path).compareTo(Utils.getLastPathComponent(b.path));
                    }
                    else if (a.createdDate == null) {
                        return -1;
                    }
                    else if (b.createdDate == null) {
                        return 1;
                    }

                    return 0;
                }
            });

            // The sorted list replaces the view's items in one step on the UI thread, after all
            // decoding is done.
            loadedItems = items;

            // The Boolean result is not read by onPostExecute; the data travels through
            // loadedItems.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate(params);

            int n = params[0].intValue();
            int count = params[1].intValue();

            text_status.setText(String.format(UiUtils.getString(R.string.preprocess_photos_n), n, count));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Replaces items in one step on the UI thread, so click handlers never see a
            // half-filled list.
            FocusStackComposerView.this.items.clear();
            FocusStackComposerView.this.items.addAll(loadedItems);

            if (items.size() > 0) {
                for (int n = 0; n < items.size(); n++) {
                    MediaMetadata metadata = items.get(n);
                    if (thumbSize.width == 0 || thumbSize.height == 0) {
                        setThumbSize(metadata.url);
                    }

                    // Slot n now gets sorted item n; the extra last slot is left untouched.
                    CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(n);
                    String path = Setting.instance().getMediaThumbnailPath(metadata.url);

                    File file = new File(path);
                    if (file.exists()) {
                        imageView.imageView.setImageURI(Uri.fromFile(file));
                    }
                    else {
                        imageView.imageView.setImageURI(metadata.url);
                    }

                    if (metadata.createdDate != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        imageView.text_time.setText(formatter.format(metadata.createdDate));
                    }
                    else {
                        imageView.text_time.setText(metadata.dateTimeOriginal);
                    }
                    imageView.text_dimension.setText(String.format("%dx%d", metadata.width, metadata.height));

                    imageView.text_dimension.setVisibility(VISIBLE);
                    imageView.text_time.setVisibility(VISIBLE);
                }
            }
            text_status.setVisibility(View.GONE);

            // With autoRun the merge starts as soon as loading ends and the button stays disabled.
            // It is re-enabled when the merge task finishes, or at once if no merge started.
            if (autoRun) {
                mergePhotos();
                if (!composing) {
                    button_merge.setEnabled(true);
                }
            }
            else {
                button_merge.setEnabled(true);
            }
        }
    }

    private class MergeTask extends AsyncTask<Void, Integer, String> implements ImageMerger.OnImageMergerListener {
        private int currentProgress = 0;
        private int step = 100;

        // progress step codes: 1 preparing, 5 aligning, 7 and 9 stacking, 10 merging, 11 saving
        public boolean updateImageMergerProgress(int progress, int max) {
            float percent;
            float percent2;

            switch (progress) {
                case 1:
                    percent = 0.1f;
                    percent2 = 0.0f;
                    break;
                case 5:
                    percent = 0.4f;
                    percent2 = 0.1f;
                    break;
                case 7:
                    percent = 0.2f;
                    percent2 = 0.5f;
                    break;
                case 10:
                    percent = 0.09f;
                    percent2 = 0.9f;
                    break;
                case 11:
                    percent = 0.1f;
                    percent2 = 0.99f;
                    break;
                case 9:
                    percent = 0.2f;
                    percent2 = 0.7f;
                    break;

                default:
                    percent = 0.1f;
                    percent2 = 0.0f;
                    break;
            }

            // Fractions are multiplied by 1000 to pass as Integers; max is passed unchanged and
            // read by onProgressUpdate as thousandths of the current stage.
            publishProgress(progress, (int) (percent2 * 1000.0f), (int) (percent * 1000.0f), max);

            // Returns false once canceled has been set.
            return !canceled;
        }

        @Override
        protected String doInBackground(Void... urlsList) {
            ImageMerger merger = new ImageMerger();
            merger.setOnImageMergerListener(this);

            String path = null;

            try {
                // Results go into a fixed folder under the document path, created if missing.
                String dir = Setting.getDocumentPath() + "/Aurga/Focus Stack";

                List<Uri> urls = new ArrayList<>();
                // Works on a copy of the selection; the original is not edited while composing is
                // set.
                urls.addAll(selectedUrls);

                File directory = new File(dir);
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // The file name comes from Utils.getIncrementPhotoInPath for this folder with
                // prefix IMG.
                path = dir + "/" + Utils.getIncrementPhotoInPath(Uri.fromFile(directory), "IMG") + ".jpg";

                boolean result = false;
                // Only the branch matching stackType runs; with a null stackType no branch runs,
                // result stays false and the path becomes null.
                if (stackType == StackType.FocusStack) {
                    result = merger.mergeFsImages(urls, path, maxSize);
                }

                if (stackType == StackType.HDR) {
                    result = merger.mergeHDRImages(urls, path, maxSize);
                }

                if (stackType == StackType.DenoiseMean) {
                    result = merger.denoiseImagesMean(urls, path, maxSize);
                }

                if (stackType == StackType.DenoiseMax) {
                    result = merger.denoiseImagesMax(urls, path, maxSize);
                }

                if (stackType == StackType.DenoiseMedium) {
                    result = merger.denoiseImagesMedium(urls, path, maxSize);
                }

                if (stackType == StackType.Dehze) {
                    result = merger.dehazeImage(urls, path, maxSize);
                }

                if (result) {
                    // a failed thumbnail still keeps the merged image
                    try {
                        Uri imageUrl = Uri.fromFile(new File(path));
                        MediaMetadata metadata = MediaCenter.instance().metadataForURL(imageUrl);

                        ImageDecoder decoder = new ImageDecoder(imageUrl, metadata);
                        try {
                            String thumbPath = Setting.instance().getMediaThumbnailPath(imageUrl);

                            File thumbFile = new File(thumbPath);
                            // The thumbnail cache folder may not exist yet for this new file, so
                            // it is created first.
                            if (!thumbFile.getParentFile().exists()) {
                                thumbFile.getParentFile().mkdirs();
                            }
                            decoder.saveThumbnailToPath(Uri.fromFile(thumbFile), 360);
                        } finally {
                            decoder.close();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // A null path tells onPostExecute that the merge failed, whether it returned
                    // false or threw.
                    path = null;
                }
            } catch (Exception e) {
                path = null;
            }

            // The merger is closed after success or failure.
            merger.close();

            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);

            // Clears the lock and re-enables the button whatever the outcome, so a failed merge
            // can be retried with the same selection.
            composing = false;

            button_merge.setEnabled(true);
            text_status.setVisibility(View.GONE);

            if (path != null) {
                // On success the result becomes finalUrl and is shown at once in the preview.
                finalUrl = Uri.fromFile(new File(path));

                PhotoItem item = new PhotoItem(finalUrl);
                imageView.ShowPhotoItem(item);

                // The button is reused: it now opens the file explorer at the folder that holds
                // the result instead of merging again.
                button_merge.setText(R.string.open);
                button_merge.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileExplorerFragment fragment = new FileExplorerFragment();
                        fragment.setUri(Utils.urlByDeleteLastPathComponent(finalUrl));

                        FocusStackComposerView.this.fragment.showNextFragment(fragment);
                    }
                });

                // Puts the result's thumbnail into the extra last slot if that file was written.
                CheckedImageView thumbView = (CheckedImageView) ll_thumbs.getChildAt(ll_thumbs.getChildCount() - 1);
                String cachedPath = Setting.instance().getMediaThumbnailPath(finalUrl);

                File file = new File(cachedPath);
                if (file.exists()) {
                    thumbView.imageView.setImageURI(Uri.fromFile(file));
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            super.onProgressUpdate(params);

            int n = params[0].intValue();
            float beginPercent = (float) params[1].intValue() / 1000.0f;
            float endPercent = (float) params[2].intValue() / 1000.0f;
            float percent = (float) params[3].intValue() / 1000.0f;
            // Overall fraction = stage start + stage span × progress within the stage; for example
            // stage 5 with within-stage value 500 gives 0.1 + 0.4 × 0.5 = 0.3, shown as 30.
            float current = beginPercent + endPercent * percent;
            current *= 100.0f;

            String format = "";
            switch (n) {
                case 1:
                    format = UiUtils.getString(R.string.preparing_images_percentage);
                    break;
                case 5:
                    format = UiUtils.getString(R.string.aligning_images_percentage);
                    break;
                case 7:
                case 9:
                    format = UiUtils.getString(R.string.stacking_images_percentage);
                    break;
                case 10:
                    format = UiUtils.getString(R.string.merging_images_percentage);
                    break;
                case 11:
                    // Stage 11 reads finalizing for the first half of its progress and finished
                    // from the middle on.
                    if (percent < 0.5) {
                        format = UiUtils.getString(R.string.finalizing_image);
                    } else {
                        format = UiUtils.getString(R.string.finished);
                    }
                    break;
            }

            // Locale.US fixes the decimal separator; an unknown stage code leaves the format
            // empty, which clears the status text.
            text_status.setText(String.format(Locale.US, format, current));
        }
    }
}
