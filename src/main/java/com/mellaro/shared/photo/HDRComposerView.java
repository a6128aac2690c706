/*
 * Shows a set of bracketed photos as a strip of checkable thumbnails over a zoomable preview and
 * merges the checked ones into one HDR JPEG. load must run after fragment and button_merge are
 * set: it builds one thumbnail per URI plus a trailing slot for the result, then LoadTask decodes
 * thumbnails and previews off the main thread, sorts by creation date and fills the strip.
 * mergePhotos checks sizes and memory and starts MergeTask, whose progress callback polls the
 * shared canceled flag. MediaCenter callbacks refresh thumbnails as downloads finish.
 */
package com.mellaro.shared.photo;

import android.app.ActivityManager;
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

public class HDRComposerView extends FrameLayout implements MediaCenter.OnMediaCenterListener{
    private ImageViewTouch imageView;
    private TextView text_status;
    private HorizontalScrollView scrollView;
    private LinearLayout ll_thumbs;
    public BarButton button_merge;
    /**
     * True from the start of a merge until MergeTask.onPostExecute; the fragment reads it to block
     * back navigation, and onImageChecked and mergePhotos use it to freeze the selection and
     * prevent a second merge.
     */
    public boolean composing;
    /**
     * Set by tapping the status bar or confirming the fragment's dialog, reset at each merge
     * start, and returned negated to ImageMerger so the merge stops.
     */
    public boolean canceled;
    public boolean autoRun=false;
    public BaseFragment fragment;
    private ActivityManager activityManager;
    /**
     * Metadata in creation-date order once LoadTask finishes; index i matches thumbnail i, and the
     * last thumbnail has no item.
     */
    private List<MediaMetadata> items=new ArrayList<>();
    /**
     * URIs to merge, starting as every loaded URI; it keeps the load order while items is sorted,
     * so membership rather than position matters.
     */
    private List<Uri> selectedUrls=new ArrayList<>();
    private Size thumbSize=new Size();
    /**
     * Longest side passed to the merger, chosen from free memory in mergePhotos; -1 until then.
     */
    private int maxSize=-1;
    /**
     * Output file once a merge succeeds; it also identifies the result thumbnail when MediaCenter
     * reports it processed.
     */
    private Uri finalUrl;

    public HDRComposerView(@NonNull Context context) {
        super(context);
        init();
    }

    public HDRComposerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();

    }

    public HDRComposerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HDRComposerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Children are added in drawing order: preview at the back, thumbnail strip over it, status
     * bar on top; their positions come from onMeasure and onLayout.
     */
    private void init(){

        text_status=new TextView(getContext());
        imageView=new ImageViewTouch(getContext(), null);
        scrollView=new HorizontalScrollView(getContext());
        ll_thumbs=new LinearLayout(getContext());
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);

        ll_thumbs.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(ll_thumbs,params);


        text_status.setBackgroundColor(Color.argb(127,0,0,0));
        text_status.setGravity(Gravity.CENTER);
        text_status.setTextColor(Color.WHITE);
        // Tapping the status bar while a merge runs requests cancellation.
        text_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                canceled=true;
            }
        });
        text_status.setVisibility(GONE);
        text_status.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        addView(imageView);
        addView(scrollView);
        addView(text_status);

    }
    /**
     * Reads only the bounds of the cached thumbnail file and scales them so the longer side equals
     * UiUtils.getPixel(180); if that returns 540, a 640x427 thumbnail gives scale 0.84375 and
     * 540x360. Each existing thumbnail is re-added with that size and the URI is shown in the
     * preview. Returns false, leaving thumbSize at zero, when the file is missing or unreadable,
     * so callers try again with the next image.
     */
    private boolean setThumbSize(Uri url){
        try {
            String thumbPath=Setting.instance().getMediaThumbnailPath(url);
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(thumbPath,options);
            int width=options.outWidth;
            int height=options.outHeight;
            if(width>0 && height>0){
                double scale= UiUtils.getPixel(180) /(double)Math.max(width,height);
                width=(int)(scale*width);
                height=(int)(scale*height);
                thumbSize.width=width;
                thumbSize.height=height;
                for(int i=0;i<ll_thumbs.getChildCount();i++){
                    View childView = ll_thumbs.getChildAt(i);
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(width,height);
                    layoutParams.weight=width;
                    layoutParams.height=height;
                    // Removing and re-adding at the same index keeps the order while applying the
                    // new size.
                    ll_thumbs.removeView(childView);
                    ll_thumbs.addView(childView,i,layoutParams);
                }

                PhotoItem photoItem = new PhotoItem(url);
                imageView.ShowPhotoItem(photoItem);

                requestLayout();
                return true;
            }
        }catch (Exception ex){}
        return false;
    }
    /**
     * Called by MediaCenter when a URI is processed. A loaded source updates its own thumbnail,
     * date and dimensions and the method stops there; otherwise a match with finalUrl refreshes
     * the last thumbnail and the preview, and any other URI is ignored.
     */
    @Override
    public void onMediaProcessed(Uri url) {
        for(int i=0;i<items.size();i++){
            if(url.equals(items.get(i).url)){
                // The first image that yields a usable thumbnail fixes the strip height.
                if(thumbSize.width==0 || thumbSize.height==0){
                    setThumbSize(url);
                }
                CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
                String thumbPath=Setting.instance().getMediaThumbnailPath(url);
                File file=new File(thumbPath);
                if(file.exists()) {
                    imageView.imageView.setImageURI(Uri.fromFile(file));
                }else{
                    imageView.imageView.setImageURI(url);
                }

                MediaMetadata metadata=MediaCenter.instance().metadataForURL(url);
                if(metadata.createdDate!=null){
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String text = sdf.format(metadata.createdDate);
                    imageView.text_time.setText(text);
                }else {
                    imageView.text_time.setText(metadata.dateTimeOriginal);
                }
                imageView.text_dimension.setText(String.format("%dx%d",metadata.width,metadata.height));
                imageView.text_dimension.setVisibility(VISIBLE);
                imageView.text_time.setVisibility(VISIBLE);
                return;
            }
        }
        if(url.equals(finalUrl)){
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(ll_thumbs.getChildCount()-1);
            String thumbPath=Setting.instance().getMediaThumbnailPath(url);
            File file=new File(thumbPath);
            if(file.exists()) {
                imageView.imageView.setImageURI(Uri.fromFile(file));
            }else{
                imageView.imageView.setImageURI(url);
            }
            PhotoItem photoItem = new PhotoItem(finalUrl);
            HDRComposerView.this.imageView.ShowPhotoItem(photoItem);
        }
    }

    @Override
    public void onMediaScanningFinished() {

    }

    /**
     * The status bar is UiUtils.getPixel(80) tall, the preview fills the view and the strip's
     * height is thumbSize.height, so the strip measures zero height until a thumbnail size is
     * known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width=MeasureSpec.getSize(widthMeasureSpec);
        int height=MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width,height);

        text_status.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(80), MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        scrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumbSize.height, MeasureSpec.EXACTLY));

    }

    /**
     * Pins the strip to the bottom edge and the status bar to the top, both overlaying the
     * full-size preview.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width=right-left;
        int height=bottom-top;

        UiUtils.layoutView(imageView, 0, 0,width,height);

        int scrollH= scrollView.getMeasuredHeight();
        UiUtils.layoutView(scrollView, 0, height-scrollH,width,scrollH);

        int statusH= text_status.getMeasuredHeight();
        UiUtils.layoutView(text_status, 0, 0, width, statusH);

    }

    /**
     * Finds the tapped thumbnail's index: a source shows its cached full-size decode if one
     * exists, otherwise its original URI, and the trailing slot shows the result only once
     * finalUrl is set.
     */
    private void onShowImage(View view) {
        for(int i = 0; i< ll_thumbs.getChildCount(); i++){
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
            if(imageView==view){
                if(i<items.size()) {
                    MediaMetadata item = items.get(i);
                    PhotoItem photoItem;
                    Uri url=item.url;
                    String imagePath= Setting.instance().getImageCachePath(url);
                    File cacheFile=new File(imagePath);
                    if(cacheFile.exists()) {
                        photoItem = new PhotoItem(Uri.fromFile(cacheFile));
                    }else{
                        photoItem = new PhotoItem(url);
                    }
                    HDRComposerView.this.imageView.ShowPhotoItem(photoItem);
                }else if(finalUrl!=null){
                    PhotoItem photoItem = new PhotoItem(finalUrl);
                    HDRComposerView.this.imageView.ShowPhotoItem(photoItem);
                }
                break;
            }
        }
    }

    /**
     * Toggles the tapped source in selectedUrls and mirrors the change on its check mark; taps are
     * ignored during a merge and on the result slot. The counter, for example 3/5 when two of five
     * are unchecked, is updated only until a merge result exists, after which the button reads
     * Open.
     */
    private void onImageChecked(View view){
        if(composing)return;
        for(int i = 0; i< ll_thumbs.getChildCount(); i++){
            CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
            if(imageView==view){
                if(i<items.size()) {
                    MediaMetadata item = items.get(i);
                    Uri url = item.url;
                    if (selectedUrls.contains(url)) {
                        selectedUrls.remove(url);
                        imageView.setChecked(false);
                    } else {
                        selectedUrls.add(url);
                        imageView.setChecked(true);
                    }
                    if (finalUrl == null) {
                        button_merge.setText(String.format("%s(%d/%d)", UiUtils.getString(R.string.merge), selectedUrls.size(), items.size()));
                    }
                }
                break;
            }
        }
    }
    /**
     * Needs fragment and button_merge already set, since it reads the fragment's context and
     * configures the button. The button starts disabled and shows n/n, every source starts
     * selected, and urls.size()+1 thumbnails are created at zero size until setThumbSize resizes
     * them. Preprocessing then runs on the thread pool.
     */
    public void load(List<Uri> urls) {
        activityManager= (ActivityManager) fragment.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        thumbSize.width=0;
        thumbSize.height=0;
        button_merge.setEnabled(false);
        button_merge.setText(String.format("%s(%d/%d)", UiUtils.getString(R.string.merge),urls.size(),urls.size()));
        button_merge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mergePhotos();
            }
        });
        selectedUrls.addAll(urls);

        for(int i=0;i<urls.size()+1;i++){
            // the extra last thumbnail shows the merged result
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(thumbSize.width,thumbSize.height);
            CheckedImageView imageView = new CheckedImageView(getContext());
            imageView.text_dimension.setVisibility(GONE);
            imageView.text_time.setVisibility(GONE);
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
            // All thumbnails start checked to match selectedUrls; the result slot hides its icon
            // view, and onImageChecked ignores that slot anyway.
            imageView.setChecked(true);
            if(i==urls.size()){
                imageView.iconView.setVisibility(GONE);
            }
            ll_thumbs.addView(imageView,layoutParams);
        }
        text_status.setVisibility(VISIBLE);
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,urls);
    }
    /**
     * Runs over the URIs in the background. For each one it takes the MediaCenter metadata, writes
     * a thumbnail at 640 if none is cached and, for raw files, a preview at 2048 if none is
     * cached, then publishes done and total counts.
     */
    private class LoadTask extends AsyncTask<List<Uri>,Integer,Boolean>{
        private List<MediaMetadata> loaded;
        @Override
        protected Boolean doInBackground(List<Uri>... params){
            List<MediaMetadata> list=new ArrayList<>();
            List<Uri> urls=params[0];
            for(int i=0;i<urls.size();i++){

                MediaMetadata item = MediaCenter.instance().metadataForURL(urls.get(i));
                ImageDecoder decoder = new ImageDecoder(item.url,item);
                String thumbPath= Setting.instance().getMediaThumbnailPath(item.url);
                String imagePath= Setting.instance().getImageCachePath(item.url);
                File thumbFile=new File(thumbPath);
                File cacheFile=new File(imagePath);
                if (!thumbFile.exists()) {
                    decoder.saveThumbnailToPath(Uri.fromFile(thumbFile),640);
                }
                if (decoder.isRaw() && !cacheFile.exists()) {
                    decoder.saveMaxSizeImageToPath(Uri.fromFile(cacheFile), 2048);
                }
                decoder.close();

                list.add(item);

                publishProgress(i+1,urls.size());
            }
            // Orders by creation date ascending, with undated items first; for example dates [t2,
            // null, t1] become [null, t1, t2].
            Collections.sort(list, new Comparator<MediaMetadata>() {
                @Override
                public int compare(MediaMetadata a, MediaMetadata b) {
                    if(a.createdDate!=null && b.createdDate!=null) {
                        if (a.createdDate.getTime() > b.createdDate.getTime())
                            return 1;
                        else if (a.createdDate.getTime() < b.createdDate.getTime())
                            return -1;
                        return 0;
                    }else if(a.createdDate==null){
                        return b.createdDate==null ? 0 : -1;
                    }else if(b.createdDate==null){
                        return 1;
                    }
                    return 0;
                }
            });
            // The sorted list reaches onPostExecute through this field because the Boolean result
            // is always null.
            loaded=list;
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            text_status.setText(String.format(UiUtils.getString(R.string.preprocess_photos_n), progress[0], progress[1]));

        }
        /**
         * Replaces items with the sorted list, so thumbnail i shows items.get(i) whatever the
         * original URI order was. With autoRun the merge starts at once, and the button is
         * re-enabled only if no merge started, for example when sizes differ or fewer than two
         * images are selected.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            items.clear();
            items.addAll(loaded);
            if(items.size()>0){
                for(int i=0;i<items.size();i++) {
                    MediaMetadata item = items.get(i);
                    if(thumbSize.width==0 || thumbSize.height==0){
                        setThumbSize(item.url);
                    }
                    CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(i);
                    String thumbPath=Setting.instance().getMediaThumbnailPath(item.url);
                    File file=new File(thumbPath);
                    if(file.exists()) {
                        imageView.imageView.setImageURI(Uri.fromFile(file));
                    }else{
                        imageView.imageView.setImageURI(item.url);
                    }
                    if(item.createdDate!=null){
                        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String text = sdf.format(item.createdDate);
                        imageView.text_time.setText(text);
                    }else {
                        imageView.text_time.setText(item.dateTimeOriginal);
                    }
                    imageView.text_dimension.setText(String.format("%dx%d",item.width,item.height));
                    imageView.text_dimension.setVisibility(VISIBLE);
                    imageView.text_time.setVisibility(VISIBLE);
                }
            }
            text_status.setVisibility(GONE);

            if(autoRun){
                mergePhotos();
                if(!composing) button_merge.setEnabled(true);
            }else {
                button_merge.setEnabled(true);
            }

        }
    }
    /**
     * Copies selectedUrls and merges them at the current maxSize into a .jpg under the document
     * path's Aurga/HDR folder, named by Utils.getIncrementPhotoInPath, then writes a 360 thumbnail
     * for the output. Any exception leaves the path null, which onPostExecute treats as failure.
     */
    private class MergeTask extends AsyncTask<Void,Integer,String> implements ImageMerger.OnImageMergerListener{
        private int currentProgress=0;
        private int step=100;

        @Override
        protected String doInBackground(Void... params){
            ImageMerger merger=new ImageMerger();
            merger.setOnImageMergerListener(this);
            String path=null;
            try {
                String toPath = Setting.getDocumentPath() + "/Aurga/HDR";
                List<Uri> urls = new ArrayList<>();
                urls.addAll(selectedUrls);
                File toDir = new File(toPath);
                if (!toDir.exists()) {
                    toDir.mkdirs();
                }
                toPath = toPath + "/" + Utils.getIncrementPhotoInPath(Uri.fromFile(toDir), "IMG") + ".jpg";
                if (merger.mergeHDRImages(urls, toPath, maxSize)) {
                    path = toPath;
                    Uri newUrl = Uri.fromFile(new File(toPath));
                    MediaMetadata item = MediaCenter.instance().metadataForURL(newUrl);
                    ImageDecoder decoder = new ImageDecoder(newUrl, item);
                    try {
                        String thumbPath = Setting.instance().getMediaThumbnailPath(newUrl);
                        File thumbFile = new File(thumbPath);
                        if (!thumbFile.getParentFile().exists()) {
                            thumbFile.getParentFile().mkdirs();
                        }
                        decoder.saveThumbnailToPath(Uri.fromFile(thumbFile), 360);
                    } finally {
                        decoder.close();
                    }
                }
            }catch (Exception ex){}
            merger.close();
            return path;
        }
        /**
         * Values arrive in tenths of a percent, so 537 is shown as 53.7%.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            float progressPercent= progress[0];
            text_status.setText(String.format("%.1f%%",progressPercent/10.0f));
        }
        /**
         * Clears composing and re-enables the button whether or not the merge succeeded. On
         * success the preview and last thumbnail show the result, and the button changes to Open,
         * which browses the output's folder.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //final result image
            composing=false;
            button_merge.setEnabled(true);
            text_status.setVisibility(GONE);
            if(result!=null){
                finalUrl=Uri.fromFile(new File(result));
                PhotoItem photoItem = new PhotoItem(finalUrl);
                imageView.ShowPhotoItem(photoItem);

                button_merge.setText(R.string.open);
                button_merge.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileExplorerFragment fragment = new FileExplorerFragment();
                        fragment.setUri(Utils.urlByDeleteLastPathComponent(finalUrl));
                        HDRComposerView.this.fragment.showNextFragment(fragment);
                    }
                });

                CheckedImageView imageView = (CheckedImageView) ll_thumbs.getChildAt(ll_thumbs.getChildCount()-1);
                String thumbPath=Setting.instance().getMediaThumbnailPath(finalUrl);
                File file=new File(thumbPath);
                if(file.exists()) {
                    imageView.imageView.setImageURI(Uri.fromFile(file));
                }
            }
        }

        /**
         * Stage 1 scales progress by 0.1, so 500 gives 50. Other stages compute
         * (progress/1000*step+currentProgress)*10; step and the field currentProgress stay 100 and
         * 0 in this code, so 250 gives 250.
         */
        @Override
        public boolean updateImageMergerProgress(int stage, int progress) {
            // progress is published in tenths of a percent; returning false aborts the merge
            int currentProgress=0;
            if(stage==1){
                currentProgress=(int)(progress*0.1);
            }else{
                currentProgress=(int)((progress/1000.0f*step+this.currentProgress)*10.0f);
            }
            publishProgress(currentProgress);
            return !canceled;
        }
    }
    /**
     * Sets maxSize from available memory: below 512 MiB gives 2048, below 1 GiB gives 3084,
     * otherwise 4096. Every selected image must match the first one's width and height, or an
     * error dialog appears and nothing starts. Fewer than two selected images also return without
     * a message. Only after these checks are composing and canceled set and the task started.
     */
    private void mergePhotos() {
        if(composing)return;

        text_status.setText("");

        maxSize=-1;
        ActivityManager.MemoryInfo memoryInfo=new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if(memoryInfo.availMem<1024*1024*512){
            maxSize=2048;
        }else if(memoryInfo.availMem<1024*1024*1024){
            maxSize=3084;
        }else {
            maxSize=4096;
        }

        int w=0;
        int h=0;
        for(Uri url:selectedUrls){
            MediaMetadata item = MediaCenter.instance().metadataForURL(url);
            if(w==0){
                w=item.width;
                h=item.height;
            }
            if(item.width!=w || item.height!=h){
                MessageDialog.dialogErrorMessage(R.string.some_sizes_of_images_are_not_identical,R.string.error).show(fragment.getFragmentManager(), "MessageDialog");
                return;
            }
        }
        if(selectedUrls.size()<=1)
            return;
        composing=true;
        canceled=false;

        text_status.setVisibility(VISIBLE);
        button_merge.setEnabled(false);
        new MergeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
