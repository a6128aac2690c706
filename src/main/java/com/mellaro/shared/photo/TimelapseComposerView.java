/*
 * A FrameLayout that picks photos and exports them as an MP4 time-lapse, with a full-size zoomable
 * preview, a bottom strip of checkable thumbnails, a seek bar and a status overlay on top. Calling
 * load() wires button_merge, so button_merge must be set first, and fragment must be set before
 * any dialog opens. load() builds one thumbnail per url plus one extra slot for the exported
 * video, then LoadTask reads metadata off the main thread, sorts it by creation date and queues
 * each url for download. onMediaProcessed fills each thumbnail and fixes the strip height on the
 * first usable thumbnail file. The merge button checks that all selected images share one size,
 * asks for 1080P or 720P, and runs ExportTask, which shows progress in the overlay until it
 * finishes or the overlay is tapped to cancel.
 */
package com.mellaro.shared.photo;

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
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.Size;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.ListOption;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.OptionDialog;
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

public class TimelapseComposerView extends FrameLayout implements MediaCenter.OnMediaCenterListener{
    /**
     * Strip children: after LoadTask finishes, child i shows items.get(i), and the last child is
     * the slot for the exported video.
     */
    private LinearLayout ll_thumbs;
    private SeekBar seekBar;
    private ImageViewTouch imageView;
    private HorizontalScrollView scrollView;
    private TextView text_status;
    public BarButton button_merge;
    public BaseFragment fragment;

    /**
     * Metadata in creation-date order; the index of an entry is also the index of its thumbnail,
     * which onMediaProcessed, onShowImage and onImageChecked rely on.
     */
    private List<MediaMetadata> items = new ArrayList<>();
    /**
     * Urls ticked for export; load() adds every url because every thumbnail starts checked.
     */
    private List<Uri> selectedUrls = new ArrayList<>();
    /**
     * Stays 0x0 until setThumbSize reads a thumbnail file; until then the strip is measured at
     * zero height.
     */
    private Size thumbSize = new Size();
    /**
     * Set by tapping the status overlay and read by updateImageMergerProgress, so a cancel only
     * takes effect at the merger's next progress report.
     */
    public boolean canceled;
    /**
     * True from choosing a video size until ExportTask finishes; it blocks further merges and
     * selection changes.
     */
    public boolean composing;
    /**
     * File uri of the last exported video, shown in the extra last thumbnail.
     */
    private Uri finalUrl;
    public TimelapseComposerView(@NonNull Context context) {
        super(context);
        init();
    }

    public TimelapseComposerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimelapseComposerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TimelapseComposerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        text_status = new TextView(getContext());
        imageView = new ImageViewTouch(getContext(),null);
        scrollView = new HorizontalScrollView(getContext());
        ll_thumbs = new LinearLayout(getContext());

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        ll_thumbs.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(ll_thumbs,params);

        text_status.setBackgroundColor(Color.argb(127,0,0,0));
        text_status.setGravity(Gravity.CENTER);
        text_status.setTextColor(Color.WHITE);
        text_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                canceled = true;
            }
        });
        // Hidden until an export starts.
        text_status.setVisibility(GONE);
        text_status.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

        seekBar = new SeekBar(getContext());

        // Add order sets drawing order: the preview is at the back, and the status overlay is
        // added last so it draws over everything.
        addView(imageView);
        addView(scrollView);
        addView(seekBar);
        addView(text_status);
    }

    /**
     * Reads only the bounds of the cached thumbnail, then scales them so the longer side becomes
     * UiUtils.getPixel(180). For example, a 1920x1080 thumbnail with getPixel(180)=540 gives ratio
     * 0.28125 and a 540x303 size. It returns false when the bounds are not positive or anything
     * throws, so callers keep retrying on later items.
     */
    private boolean setThumbSize(Uri url){
        try{
            String imageFilePath = Setting.instance().getMediaThumbnailPath(url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath,options);
            thumbSize.width = options.outWidth;
            thumbSize.height= options.outHeight;
            int w = thumbSize.width, h = thumbSize.height;
            if(w>0 && h>0){
                double ratio = UiUtils.getPixel(180) / (double)Math.max(w,h);
                w = (int) (w * ratio);
                h = (int) (h * ratio);

                thumbSize.width = w;
                thumbSize.height = h;
                // Each child is removed and re-added at the same index so it picks up the new
                // fixed size while the strip keeps its order.
                for(int i=0;i<ll_thumbs.getChildCount();i++){
                    View child = ll_thumbs.getChildAt(i);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize.width,thumbSize.height);
                    params.weight = thumbSize.width;
                    params.height = thumbSize.height;

                    ll_thumbs.removeView(child);
                    ll_thumbs.addView(child,i,params);
                }

                final PhotoItem item = new PhotoItem(url);
                // The image that first sets the size also becomes the initial preview.
                imageView.ShowPhotoItem(item);

                requestLayout();

                return true;
            }
        }catch (Exception e){
        }
        return false;
    }

    @Override
    public void onMediaProcessed(Uri url) {
        for(int i =0;i<items.size();i++){
            MediaMetadata item = items.get(i);
            if(url.equals(item.url)){
                // The first processed item whose size can be read sets the strip height for all
                // thumbnails.
                if(thumbSize.width==0 || thumbSize.height==0){
                    setThumbSize(url);
                }
                CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
                String imageFilePath = Setting.instance().getMediaThumbnailPath(url);
                File file = new File(imageFilePath);
                if(file.exists()){
                    imageView.imageView.setImageURI(Uri.fromFile(file));
                }else {
                    imageView.imageView.setImageURI(url);
                }
                MediaMetadata media = MediaCenter.instance().metadataForURL(url);
                if(media.createdDate!=null){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    imageView.text_time.setText(simpleDateFormat.format(media.createdDate));
                }else {
                    imageView.text_time.setText(media.dateTimeOriginal);
                }
                imageView.text_dimension.setText(String.format("%dx%d",media.width,media.height));
                imageView.text_dimension.setVisibility(View.VISIBLE);
                imageView.text_time.setVisibility(View.VISIBLE);
                return;
            }
        }
        // The exported video fills the extra last slot and replaces the preview.
        if(url.equals(finalUrl)){
                CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(ll_thumbs.getChildCount()-1);
                String imageFilePath = Setting.instance().getMediaThumbnailPath(url);
                File file = new File(imageFilePath);
                if(file.exists()){
                    imageView.imageView.setImageURI(Uri.fromFile(file));
                }else {
                    imageView.imageView.setImageURI(url);
                }
                final PhotoItem item = new PhotoItem(finalUrl);
                this.imageView.ShowPhotoItem(item);
        }
    }

    @Override
    public void onMediaScanningFinished() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered, whatever the spec mode. The overlay gets a fixed
        // UiUtils.getPixel(80) height, the strip gets thumbSize.height, and the seek bar gets a
        // fixed width and its natural height.
        final int w = View.MeasureSpec.getSize(widthMeasureSpec);
        final int h = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w,h);

        text_status.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(80), View.MeasureSpec.EXACTLY));
        imageView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(thumbSize.height, View.MeasureSpec.EXACTLY));
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The preview fills the view, the strip sits on its bottom edge, and the overlay covers
        // the top. The seek bar is centred: w=1080 with a 720-wide bar puts its left edge at 180.
        final int w = right - left, h = bottom - top;
        UiUtils.layoutView(imageView,0,0,w,h);
        int imageViewH = scrollView.getMeasuredHeight();
        UiUtils.layoutView(scrollView,0,h - imageViewH,w,imageViewH);
        int statusH = text_status.getMeasuredHeight();
        UiUtils.layoutView(text_status,0,0,w,statusH);
        int seekbarH = seekBar.getMeasuredHeight();
        int seekbarW = seekBar.getMeasuredWidth();
        UiUtils.layoutView(seekBar,(w-seekbarW)/2,UiUtils.getPixel(8),seekbarW,seekbarH);
    }

    /**
     * Finds the index of the tapped child. An index inside items previews that photo; any other
     * index is the video slot and previews finalUrl once an export exists. Before LoadTask
     * finishes, items is empty, so every tap takes the video branch.
     */
    private void onShowImage(View v){
        for(int i=0;i<ll_thumbs.getChildCount();i++){
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
            if(imageView!=v) continue;
            if(i<items.size()) {
                final Uri url = items.get(i).url;
                final PhotoItem item = new PhotoItem(url);
                this.imageView.ShowPhotoItem(item);
            }else if(finalUrl!=null){
                final PhotoItem item = new PhotoItem(finalUrl);
                this.imageView.ShowPhotoItem(item);
            }
            break;
        }
    }

    /**
     * Toggles the tapped photo in selectedUrls and mirrors the state on its check mark. Taps
     * during an export are ignored, and the video slot never toggles because its index is never
     * inside items.
     */
    private void onImageChecked(View v){
        if(composing) return;
        for(int i=0;i<ll_thumbs.getChildCount();i++){
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
            if(imageView!=v) continue;
            if(i<items.size()) {
                final Uri url = items.get(i).url;
                if(selectedUrls.contains(url)){
                    selectedUrls.remove(url);
                    imageView.setChecked(false);
                }else {
                    selectedUrls.add(url);
                    imageView.setChecked(true);
                }
            }
            break;
        }
    }

    /**
     * The option values 2 (1080P) and 1 (720P) are passed as videoSize to ExportTask.
     */
    private void chooseVideoFormat(){
        OptionDialog optionDialog = new OptionDialog();
        ListOption.OnOptionListener listener = new ListOption.OnOptionListener() {
            @Override
            public void optionSelected(int value) {
                // composing is set before the task starts so that merge clicks and check toggles
                // are refused at once; canceled is cleared so an earlier cancel does not stop this
                // export.
                composing = true;
                canceled = false;
                text_status.setVisibility(View.VISIBLE);
                button_merge.setEnabled(false);
                new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,value);
            }
        };
        List<ListOption> options = new ArrayList<>();
        options.add(new ListOption(2,"1080P",true,listener));
        options.add(new ListOption(1,"720P",false,listener));
        
        optionDialog.title = UiUtils.getString(R.string.video_size);
        optionDialog.setItems(options);
        optionDialog.show(fragment.getFragmentManager(),"VideoSizeDialog");
    }

    public void load(List<Uri> urls){
        // Resetting to zero makes the first item processed after this load compute the thumbnail
        // size again.
        thumbSize.width = 0;
        thumbSize.height = 0;
        button_merge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(composing) return;

                // The first selected image sets the reference size, and any later image with a
                // different width or height aborts with an error dialog. Export needs at least two
                // selected images; with fewer, nothing happens.
                int w=0,h=0;
                //compare sizes of all images
                for(Uri uri:selectedUrls){
                    MediaMetadata item = MediaCenter.instance().metadataForURL(uri);
                    if(w==0){
                        w = item.width;
                        h = item.height;
                    }
                    if(item.width!=w || item.height!=h){
                        MessageDialog.dialogErrorMessage(R.string.some_sizes_of_images_are_not_identical, R.string.error).show(fragment.getFragmentManager(), "MessageDialog");
                        return;
                    }
                }
                if(selectedUrls.size()>1) {
                    chooseVideoFormat();
                }
            }
        });
        selectedUrls.addAll(urls);
        // the extra last thumbnail shows the exported video
        for(int i=0;i<urls.size()+1;i++){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize.width,thumbSize.height);
            CheckedImageView imageView = new CheckedImageView(getContext());
            imageView.text_dimension.setVisibility(GONE);
            imageView.text_time.setVisibility(GONE);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShowImage(view);
                }
            });
            imageView.setOnCheckedListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onImageChecked(view);
                }
            });
            imageView.setChecked(true);
            // The video slot has its check icon hidden.
            if(i == urls.size()) imageView.iconView.setVisibility(GONE);
            ll_thumbs.addView(imageView,params);
        }
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,urls);
    }

    /**
     * Runs on the thread pool. doInBackground only reads and sorts metadata, and onPostExecute
     * publishes the result on the main thread.
     */
    private class LoadTask extends AsyncTask<List<Uri>, Void, Boolean> {
        private List<MediaMetadata> sortedItems;
        @Override
        protected Boolean doInBackground(List<Uri>... params) {
            List<MediaMetadata> items = new ArrayList<>();
            List<Uri> urls = params[0];
            for (int i=0;i<urls.size();i++) {
                MediaMetadata media = MediaCenter.instance().metadataForURL(urls.get(i));
                items.add(media);
                // Media without updated metadata or with a zero dimension gets an ImageDecoder
                // opened and closed on it before the sort.
                if(!media.updated || media.width==0 || media.height==0){
                    ImageDecoder imageDecoder = new ImageDecoder(media.url,media);
                    imageDecoder.close();
                }
            }
            // order by create time
            Collections.sort(items, new Comparator<MediaMetadata>() {
                @Override
                public int compare(MediaMetadata metadata, MediaMetadata t1) {
                    if(metadata.createdDate!=null && t1.createdDate!=null) {
                        if (metadata.createdDate.getTime() > t1.createdDate.getTime()) {
                            return 1;
                        } else if (metadata.createdDate.getTime() < t1.createdDate.getTime()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }else if(metadata.createdDate == null){
                        return t1.createdDate == null ? 0 : -1;
                    }else if(t1.createdDate == null){
                        return 1;
                    }else {
                        return 0;
                    }
                }
            });
            sortedItems = items;

            for(final MediaMetadata metadata : items){
                MediaCenter.instance().addMediaURLToDownloadQueue(metadata.url);
            }
            // The Boolean result is not used; onPostExecute reads sortedItems instead.
            return null;
        }
        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            // items is replaced as a whole, so the indices line up with the strip only from this
            // point on.
            TimelapseComposerView.this.items.clear();
            TimelapseComposerView.this.items.addAll(sortedItems);
            if(items.size()>0) {
                for(int i=0;i<items.size();i++){
                    final MediaMetadata item = items.get(i);
                    // setThumbSize is retried on each item until one succeeds.
                    if(thumbSize.width==0 || thumbSize.height==0){
                        setThumbSize(item.url);
                    }
                    String imageFilePath = Setting.instance().getMediaThumbnailPath(item.url);
                    File file = new File(imageFilePath);
                    // Thumbnails already cached are filled now; the rest wait for onMediaProcessed
                    // calls after their downloads.
                    if(file.exists()){
                        onMediaProcessed(item.url);
                    }
                }
            }
        }
    };

    /**
     * Exports the selected photos to a numbered "Timelapse" MP4 and reports progress in tenths of
     * a percent to the status overlay.
     */
    private class ExportTask extends AsyncTask<Integer,Integer,String> implements ImageMerger.OnImageMergerListener{
        private int currentProgress;
        /**
         * Progress span of this single export stage, in percent; with currentProgress at 0, merger
         * progress maps straight onto 0 to 100.
         */
        private int step = 100;
        private boolean failed;

        public ExportTask(){
            currentProgress = 0;
        }

        @Override
        protected String doInBackground(Integer... params) {
            String ret = null;
            int videoSize = params[0];
            ImageMerger merger = new ImageMerger();
            merger.setOnImageMergerListener(this);
            try {
                String directory_path = Setting.getDocumentPath() + "/Aurga" + "/Videos";
                List<Uri> uris = new ArrayList<>();
                // Urls are collected in items order, so the video follows creation-date order, not
                // the order in which photos were ticked.
                for(final MediaMetadata metadata : TimelapseComposerView.this.items){
                    if(selectedUrls.contains(metadata.url)) uris.add(metadata.url);
                }
                File file = new File(directory_path);
                if(!file.exists()) file.mkdirs();
                String file_name = directory_path + "/" + Utils.getIncrementPhotoInPath(Uri.fromFile(file),"Timelapse") +".mp4";
                // The file name is returned only when exportVideo reports success; an exception
                // sets failed and leaves ret null.
                if(merger.exportVideo(uris,file_name,videoSize,15)){
                    ret = file_name;
                }
            }catch (Exception e){
                failed = true;
            }
            // The merger is closed on every path, because exceptions are caught above.
            merger.close();
            return ret;
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            // Unblocks the UI whatever the outcome. A failure shows an error dialog, and a success
            // queues the video so onMediaProcessed can fill the last slot.
            composing = false;
            button_merge.setEnabled(true);
            text_status.setVisibility(GONE);
            if(failed){
                MessageDialog.dialogErrorMessage(R.string.error, R.string.error).show(fragment.getFragmentManager(), "MessageDialog");
            }
            if(output!=null){
                finalUrl = Uri.fromFile(new File(output));
                MediaCenter.instance().addMediaURLToDownloadQueue(finalUrl);
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int newProgress = values[0];
            // Values are tenths of a percent: 537 is shown as "53.7%".
            text_status.setText(String.format("%.1f%%",newProgress / 10.f));
        }

        @Override
        public boolean updateImageMergerProgress(int max, int progress) {
            // The merger's progress is treated as per-mille and max is ignored. For example,
            // progress 537 gives k=0.537, (0 + 100 × 0.537) × 10 = 537, shown as 53.7%. Returning
            // false after a cancel tap is how the merger is told to stop.
            float k = progress / (float) 1000;
            float step = this.step;
            int p = (int) ((currentProgress + step * k) * 10);
            publishProgress(p);
            return !canceled;
        }
    };
}
