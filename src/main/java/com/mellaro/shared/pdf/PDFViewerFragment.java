/*
 * Shows a PDF one page at a time as a bitmap in a zoomable ImageViewTouch, with a seek bar for
 * jumping to a page and horizontal slides for turning pages. onCreateView builds the views and
 * queues a task on mainExecutor that opens a PDFDocument from url and, if it has pages, queues a
 * render of page 0. RenderRunnable draws the page plus the neighbouring thumbnails and posts the
 * bitmap to uiHandler, which swaps it into the view and updates the title and seek bar. Seek bar
 * drags feed ThumbRunnable for a preview, and a slide shows the neighbour thumbnail as an animated
 * mask until the target page has rendered. Renders, thumbnail builds and the final close all run
 * one at a time on the single-threaded mainExecutor; mLock guards the two neighbour thumbnails.
 */
package com.mellaro.shared.pdf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.Rect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PDFViewerFragment extends BaseFragment implements ImageViewTouch.OnSlideListener,ImageViewTouch.OnImageLoadListener {
    /**
     * Message codes for uiHandler: a full page bitmap, or a seek preview thumbnail whose page
     * index travels in arg1.
     */
    private static final int MSG_SET_BMP = 100;
    private static final int MSG_SET_THUMBNAIL = 101;

    public Uri url;
    private ProgressBar progressBar;
    private ImageViewTouch photoView;
    private TextView navTitle;
    private BarButton navBack;
    private View navBar;
    private View toolBar;
    private SeekBar seekBar;
    private Bitmap mBitmap;
    private BarButton btnCopy;
    private BarButton btnTrash;
    private BarButton btnMove;
    private BarButton btnMore;
    /**
     * Index of the page last rendered, written on the mainExecutor thread by RenderRunnable and
     * read on the UI thread for the title and slide targets.
     */
    private int mCurrentPage;
    /**
     * Page chosen by onSlideStart and rendered once the slide animation ends.
     */
    private int mNextPage;
    /**
     * Thumbnails of the pages just before and after mCurrentPage; null at the first or last page,
     * and swapped or recycled only while holding mLock.
     */
    private Bitmap mPrevThumb;
    private Bitmap mNextThumb;
    private Object mLock = new Object();
    /**
     * Single worker thread, so document loading, page renders, thumbnail builds and the close run
     * strictly in submit order and never overlap.
     */
    private ExecutorService mainExecutor =  Executors.newSingleThreadExecutor();
    /**
     * Used only to pass the first render request on to mainExecutor from inside the load task.
     */
    private ExecutorService loadExecutor =  Executors.newSingleThreadExecutor();
    private View pdf_preview;
    private TextView text_page;
    private ImageView iv_thumb;
    /**
     * True while the user drags the seek bar; set and cleared with the preview panel.
     */
    private boolean seeking = false;

    public PDFViewerFragment(){
        // Turned off so the base fragment's swipe-back handling is not used here, where horizontal
        // slides turn pages.
        mCanSwipeToBack = false;
    }

    @Override
    public void load() {
        // Apart from this early return the method does nothing; the document is opened from
        // onCreateView instead.
        if(loading) return;
    }

    @Override
    public void hashTag(){
        hashTag("PDFViewerFragment");
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.view_pdf, null);
        progressBar = fragmentView.findViewById(R.id.progress_bar);
        photoView = fragmentView.findViewById(R.id.photo_view);
        photoView.setOnSlideListener(this);
        photoView.setOnImageLoadListener(this);
        seekBar = (SeekBar) fragmentView.findViewById(R.id.seek_bar);
        pdf_preview = fragmentView.findViewById(R.id.pdf_preview);
        text_page = (TextView)fragmentView.findViewById(R.id.text_page);
        iv_thumb = fragmentView.findViewById(R.id.iv_thumb);
        // The preview panel only appears while the seek bar is being dragged.
        pdf_preview.setVisibility(View.GONE);
        photoView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // Nav bar, tool bar and seek bar are shown and hidden together, keyed off the nav
                // bar's state; navBar is assigned further down, before any tap can arrive.
                if(navBar.getVisibility() == View.VISIBLE){
                    navBar.setVisibility(View.GONE);
                    toolBar.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                }else {
                    navBar.setVisibility(View.VISIBLE);
                    toolBar.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                }
            }
        });
        navBack = (BarButton)fragmentView.findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        // The back button shows the previous fragment's title when there is one.
        String lastTitle = getPreviousFragmentTitle();
        if(!TextUtils.isEmpty(lastTitle)){
            navBack.setText(lastTitle);
        }
        navTitle = (TextView) fragmentView.findViewById(R.id.nav_title);
        navBar = fragmentView.findViewById(R.id.nav_bar);
        toolBar = fragmentView.findViewById(R.id.tool_bar1);
        btnCopy = (BarButton)fragmentView.findViewById(R.id.button_copy);
        btnMove = (BarButton)fragmentView.findViewById(R.id.button_move);
        btnTrash = (BarButton)fragmentView.findViewById(R.id.button_trash);
        btnMore = (BarButton)fragmentView.findViewById(R.id.button_more);
        btnCopy.setTintColor(R.color.theme);
        btnMove.setTintColor(R.color.theme);
        btnTrash.setTintColor(R.color.theme);
        btnMore.setTintColor(R.color.theme);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy();
            }
        });
        btnMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move();
            }
        });
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                more();
            }
        });
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trash();
            }
        });

        photoView.setBackgroundResource(R.color.white);
        Log.d(PDFViewerFragment.class.getName(),"MainThread: " + Thread.currentThread().getId());
        progressBar.setVisibility(View.VISIBLE);
        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                Log.d(PDFViewerFragment.class.getName(),"LoadTask: " + Thread.currentThread().getId());
                // Opening the document runs off the UI thread; a document with no pages is closed
                // and mDocument stays null, which leaves the seek bar and slides inert and the
                // progress bar showing.
                PDFDocument document = new PDFDocument(url);
                if(document.getPageCount() > 0){
                    mDocument = document;
                    // The render is submitted through loadExecutor, so it lands on mainExecutor
                    // after this load task has finished.
                    loadExecutor   .submit(new Runnable() {
                        @Override
                        public void run() {
                            mRenderRunnable.pageIndex = 0;
                            mainExecutor.submit(mRenderRunnable);
                        }
                    });
                }else{
                    document.close();
                }
            }
        };
        mainExecutor.submit(loadTask);
        // The seek bar stays hidden until the first page arrives in uiHandler; a range of 10000
        // keeps its resolution independent of the page count.
        seekBar.setVisibility(View.GONE);
        seekBar.setMax(10000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar p, int progress, boolean fromUser) {
                if(mDocument == null || !fromUser) return;
                // Maps the 0..10000 range onto page indexes: with 5 pages, progress 3999 gives
                // 1.9995, so page 1, and progress 10000 gives 5, clamped below to the last page,
                // 4.
                int page = (int)((double)progress * mDocument.getPageCount() / 10000.0);
                if(page >= mDocument.getPageCount()) page = mDocument.getPageCount()-1;
                // Only previews are made while dragging; ThumbRunnable drops all but the newest
                // queued page, so fast drags don't pile up renders.
                mThumbRunnable.addPage(page);
                mainExecutor.submit(mThumbRunnable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar p) {
                if(mDocument == null) return;
                // Reset so the first preview of a drag is rendered even if it shows the page
                // previewed last time.
                mCurrentThumbPage = -1;
                seeking = true;
                pdf_preview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar p) {
                if(mDocument == null) return;
                seeking = false;
                pdf_preview.setVisibility(View.GONE);
                int progress = p.getProgress();
                int page = (int)((double)progress * mDocument.getPageCount() / 10000.0);
                if(page >= mDocument.getPageCount()) page = mDocument.getPageCount()-1;
                // The same RenderRunnable instance is reused, so the page it draws is whatever
                // pageIndex holds when its run starts.
                mRenderRunnable.pageIndex = page;
                mainExecutor.submit(mRenderRunnable);
            }
        });
        return fragmentView;
    }

    private void more(){
        // Share and delete go through the shared FileHandle with this fragment passed along;
        // delete is skipped when url is null.
        FileHandle.sharedInstance().shareFile(url,this);
    }

    private void trash(){
        if(url != null){
            FileHandle.sharedInstance().deleteFile(url,this);
        }
    }

    private void copy(){
        // Copy and move queue a FileTask holding this url, then open a StorageFragment in Save
        // picker mode.
        FileTask task = new FileTask();
        task.action = FileTask.ActionType.Copy;
        task.items.add(url);
        FileHandle.sharedInstance().addFileTask(task);
        StorageFragment fragment = new StorageFragment();
        fragment.pickerType = StorageFragment.StoragePickerType.Save;
        showNextFragment(fragment);
    }

    private void move(){
        FileTask task = new FileTask();
        task.action = FileTask.ActionType.Move;
        task.items.add(url);
        FileHandle.sharedInstance().addFileTask(task);
        StorageFragment fragment = new StorageFragment();
        fragment.pickerType = StorageFragment.StoragePickerType.Save;
        showNextFragment(fragment);
    }

    @Override
    protected void onEntered() {
    }

    @Override
    public void onImageLoading(int progress) {
    }

    @Override
    public void onImageLoaded() {
    }

    /**
     * Slide state: startDeltaX is the finger offset when the slide began, the two scales bound the
     * mask's size during and after the slide, and animating blocks new slides until the target
     * page is rendered.
     */
    float startDeltaX = 0;
    float maskScaleMin = 1.0f;
    float maskScaleMax = 1.0f;
    private Rect maskFrame = new Rect();
    private ImageView maskView = null;
    private boolean animating = false;
    @Override
    public void onSliding(float deltaX) {
        if(maskView == null ||animating ) return;
        // Moves the mask by the finger travel since the slide started; the scale term keeps the
        // scaled image's left edge at maskFrame.x plus that travel, as set up in onSlideStart.
        maskView.setTranslationX(maskFrame.x+(float)(maskFrame.width*(maskScaleMin - 1.0)/2.0)+deltaX-startDeltaX);
    }
    @Override
    public void onSlideEnded(){
        if(maskView == null) return;
        // getX and getY include the current translation, and the mask's left and top were set to
        // 0, so these equal the translation the animators continue from.
        float startLeft = maskView.getX();
        float startTop = maskView.getY();
        float endLeft;
        float endTop;

        float width = fragmentView.getWidth();
        float height = fragmentView.getHeight();
        animating = true;
        // Views scale about their centre by default, so a translation of (container - unscaled
        // size) / 2 centres the mask at any scale.
        endLeft = (width - maskFrame.width)/2;
        endTop = (height - maskFrame.height)/2;
        ValueAnimator xAnimator = ValueAnimator.ofFloat(startLeft,endLeft).setDuration(200);
        ValueAnimator yAnimator = ValueAnimator.ofFloat(startTop,endTop).setDuration(200);
        ValueAnimator scaleXAnimator = ValueAnimator.ofFloat(maskScaleMin,maskScaleMax).setDuration(200);
        ValueAnimator scaleYAnimator = ValueAnimator.ofFloat(maskScaleMin,maskScaleMax).setDuration(200);

        // All four animators share duration, interpolator and start, so this one listener reads
        // every animated value and applies them in one step; it locks photoView, as
        // onImageRenderred does, and returns once the mask is gone.
        scaleYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                synchronized (photoView) {
                    if (maskView == null) return;
                    float x = (float) xAnimator.getAnimatedValue();
                    float y = (float) yAnimator.getAnimatedValue();
                    float scaleX = (float) scaleXAnimator.getAnimatedValue();
                    float scaleY = (float) animation.getAnimatedValue();
                    maskView.setScaleX(scaleX);
                    maskView.setScaleY(scaleY);
                    maskView.setTranslationX(x);
                    maskView.setTranslationY(y);
                }
            }
        });

        AnimatorSet maskAnimator = new AnimatorSet().setDuration(200);
        maskAnimator.playTogether(xAnimator,yAnimator,scaleXAnimator,scaleYAnimator);
        maskAnimator.setInterpolator(new DecelerateInterpolator());
        maskAnimator.start();
        // Both end and cancel move on to rendering the target page.
        maskAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                endAnimationAndLoadPage();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                endAnimationAndLoadPage();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void endAnimationAndLoadPage(){
        // The slide listener stays detached while the page renders; onImageRenderred reattaches it
        // and removes the mask.
        photoView.setOnSlideListener(null);
        mRenderRunnable.pageIndex = mNextPage;
        mainExecutor.submit(mRenderRunnable);
    }

    @Override
    public void onSlideStart(float deltaX) {
        // No slide effect is started while a previous one is still finishing or before a document
        // is loaded.
        if(animating || mDocument == null) return;
        synchronized (mLock){
            startDeltaX = deltaX;
            Bitmap thumb = null;
            int containerWidth = fragmentView.getWidth();
            int containerHeight = fragmentView.getHeight();


            // A negative delta goes to the next page with the mask starting at the right edge; a
            // positive delta goes to the previous page starting at the left. At either end of the
            // document, or while RenderRunnable has cleared the thumbnails, thumb stays null and
            // no mask is created.
            if(deltaX < 0 ){
                int page = mCurrentPage + 1;
                if(page < mDocument.getPageCount()){
                    maskFrame.x = containerWidth;
                    mNextPage = page;
                    thumb = mNextThumb;
                }
            }
            if(deltaX > 0){
                int page = mCurrentPage - 1;
                if(page >= 0 && page < mDocument.getPageCount()){
                    maskFrame.x = 0;
                    mNextPage = page;
                    thumb = mPrevThumb;
                }
            }
            if(thumb != null){
                // Scrolling in the page view is paused so only the mask follows the finger.
                photoView.setScrollEnabled(false);
                maskFrame.width = maskFrame.height = UiUtils.getPixel(240);
                maskFrame.y = (containerHeight - maskFrame.height) / 2;
                maskView = new ImageView(getContext());
                maskView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                maskView.setImageBitmap(Bitmap.createBitmap(thumb));
                maskView.setBackgroundColor(Color.GREEN);
                maskFrame.width = thumb.getWidth();
                maskFrame.height = thumb.getHeight();
                RelativeLayout container = ((RelativeLayout)fragmentView);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.setMargins(0,0,0,0);
                container.addView(maskView,1);
                int maskSize = Math.min(maskFrame.width,maskFrame.height);
                // Aspect ratios are compared to choose the fit: with a 1080x1920 container
                // (0.5625) and a 720x960 thumbnail (0.75) the thumbnail is relatively wider, so it
                // ends at 1080 / 720 = 1.5, scaled to fill the width.
                maskScaleMax = (float)maskFrame.width / (float)maskFrame.height;
                maskScaleMin = (float)containerWidth / (float)containerHeight;
                // scale that fits the thumbnail to the container at the end of the slide
                if(maskScaleMax > maskScaleMin){
                    maskScaleMax = (float)containerWidth / (float)maskFrame.width;
                }else{
                    maskScaleMax = (float)containerHeight / (float)maskFrame.height;
                }
                // The starting scale brings the thumbnail's shorter side to UiUtils.getPixel(120)
                // pixels.
                maskScaleMin = (float)UiUtils.getPixel(120) / (float)maskSize;
                maskFrame.y = (int)((containerHeight - (float)maskFrame.height * maskScaleMin) / 2.0f);
                maskView.setLeft(0);
                maskView.setTop(0);
                maskView.setScaleX(maskScaleMin);
                maskView.setScaleY(maskScaleMin);
                // Offsets that cancel the centre-pivot scaling: with width 720 and scale 0.5, dx
                // is -180, and the scaled image's left edge lands exactly on maskFrame.x.
                float dx =(float)(maskFrame.width*(maskScaleMin - 1.0)/2.0);
                float dy = (float)(maskFrame.height*(maskScaleMin - 1.0)/2.0);
                maskView.setTranslationX(maskFrame.x + dx);
                maskView.setTranslationY(maskFrame.y + dy);
            }
        }
    }

    @Override
    public void onImageRenderred() {
        Log.d(LOG_TAG,"onImageLoaded");
        // Same lock as the animation update, so the mask is not removed halfway through an
        // animation frame.
        synchronized (photoView){
            if(maskView != null) {
                ViewGroup container = (ViewGroup) maskView.getParent();
                maskView.setImageBitmap(null);
                container.removeView(maskView);
                maskView = null;
                photoView.setScrollEnabled(true);
                animating = false;
            }
        }
        // Reattached in every case, restoring the listener that endAnimationAndLoadPage removed.
        photoView.setOnSlideListener(PDFViewerFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        photoView.setImageBitmap(null);
        if(mBitmap != null){
            mBitmap.recycle();
            mBitmap =  null;
        }
        // Under mLock because a render still running on mainExecutor may be replacing these
        // thumbnails.
        synchronized (mLock){
            if(mPrevThumb != null && !mPrevThumb.isRecycled()){
                mPrevThumb.recycle();
            }
            mPrevThumb = null;

            if(mNextThumb != null && !mNextThumb.isRecycled()){
                mNextThumb.recycle();
            }
            mNextThumb = null;
        }
        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                if(mDocument != null) mDocument.close();
            }
        };
        // The close is queued behind any pending render or thumbnail task, so it runs after they
        // have finished with the document.
        mainExecutor.submit(closeTask);
        try {
            // shutdown still runs tasks already queued; each wait blocks this thread for at most 3
            // seconds.
            mainExecutor .shutdown();
            mainExecutor .awaitTermination(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.d(PDFViewerFragment.class.getName(),"failed to shutdown mainExecutor");
        }
        try {
            loadExecutor .shutdown();
            loadExecutor .awaitTermination(3, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    /**
     * Renders one page on mainExecutor, rebuilds the neighbour thumbnails and hands the page
     * bitmap to uiHandler, which takes ownership of it.
     */
    private class RenderRunnable implements Runnable{
        public int pageIndex;

        @Override
        public void run() {
            Log.d(LOG_TAG,"render start");
            // Copied once because the UI thread may write the field again while this run is
            // working.
            final int pageIndex = this.pageIndex;
            PDFDocument.PDFPage page = mDocument.getPage(pageIndex);
            int w = page.getWidth();
            int h = page.getHeight();
            // A page of 612x792 gives firstScale = sqrt(6553600 / 484704) ≈ 3.677, so a 2250x2912
            // bitmap of about 6.55 million pixels with the page's aspect ratio.
            int maxPixels = 2560 * 2560;

            // scale the page to about maxPixels pixels, capped by Setting.MAX_SCREEN_WIDTH
            double firstScale = Math.sqrt((double)maxPixels / w /h);
            int fw = (int) (firstScale * w);
            int fh = (int) (firstScale * h);

            // The check is against the pixel count fw * fh, and the second scale brings that count
            // to about Setting.MAX_SCREEN_WIDTH at the same aspect ratio.
            if (fw * fh > Setting.MAX_SCREEN_WIDTH) {
                double secondScale = Math.sqrt((double) Setting.MAX_SCREEN_WIDTH / w / h);
                fw = (int) (secondScale * w);
                fh = (int) (secondScale * h);
            }
            Bitmap bmp = Bitmap.createBitmap(fw,fh,Bitmap.Config.ARGB_8888);
            page.render(bmp, 0, 0, fw, fh, false);
            Bitmap prevThumb = null;
            Bitmap nextThumb = null;
            // Old thumbnails are recycled and nulled before new ones are built, so onSlideStart
            // sees no thumbnail rather than a stale one during the rebuild.
            synchronized (mLock) {
                if(mPrevThumb != null && !mPrevThumb.isRecycled()){
                    mPrevThumb.recycle();
                    mPrevThumb = null;
                }
                if(mNextThumb != null && !mNextThumb.isRecycled()){
                    mNextThumb.recycle();
                    mNextThumb = null;
                }
            }
            // No previous thumbnail on the first page and no next one on the last; those fields
            // stay null.
            if(pageIndex > 0){
                page = mDocument.getPage(pageIndex - 1);
                prevThumb = page.createThumbnail(720);
            }
            if(pageIndex + 1 < mDocument.getPageCount()){
                page = mDocument.getPage(pageIndex + 1);
                nextThumb = page.createThumbnail(720);
            }

            // The new thumbnails are published together under mLock.
            synchronized (mLock) {
                mPrevThumb = prevThumb;
                mNextThumb = nextThumb;
            }
            // Set before the message is sent, because uiHandler reads mCurrentPage rather than
            // arg1 for the title and seek position.
            mCurrentPage = pageIndex;
            Log.d(LOG_TAG,"image loaded");
            Message msg = new Message();
            msg.what = MSG_SET_BMP;
            msg.arg1 = pageIndex;
            msg.obj = bmp;
            uiHandler.sendMessage(msg);
        }
    }
    /**
     * Created during construction without a Looper argument, so it runs on the looper of the
     * thread that constructs the fragment; every view update from the worker tasks goes through
     * it.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_SET_BMP:
                    if(progressBar.getVisibility() == View.VISIBLE){
                        progressBar.setVisibility(View.GONE);
                    }
                    Log.d(LOG_TAG,"set image");
                    // The view is cleared before the old bitmap is recycled so it never holds a
                    // recycled bitmap.
                    photoView.setImageBitmap(null);
                    if(mBitmap != null){
                        mBitmap.recycle();
                    }
                    mBitmap = null;
                    navTitle.setText(String.format("%d/%d",mCurrentPage+1 ,mDocument.getPageCount()));
                    // Seek position follows the 1-based page: page index 1 of 5 gives 2 / 5 *
                    // 10000 = 4000.
                    float progress = (float)(mCurrentPage + 1);
                    float max = (float)mDocument.getPageCount();
                    if(max > 0){
                        seekBar.setProgress((int)(progress / max * 10000));
                    }
                    mBitmap = (Bitmap) msg.obj;
                    photoView.setImageBitmap(mBitmap);
                    Log.d(LOG_TAG,"image set");
                    // The seek bar only reappears if the bars are not hidden by a tap.
                    if(toolBar.getVisibility() == View.VISIBLE && seekBar.getVisibility() != View.VISIBLE){
                        seekBar.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_SET_THUMBNAIL:
                    text_page.setText(String.format("%d/%d",(msg.arg1+1),mDocument.getPageCount()));
                    // Recorded so ThumbRunnable skips rendering this page again while the finger
                    // stays on it.
                    mCurrentThumbPage = msg.arg1;
                    iv_thumb.setImageBitmap((Bitmap) msg.obj);
                    break;
            }
        }
    };

    /**
     * Set by the load task once a document with pages is open; most handlers return early while it
     * is null.
     */
    PDFDocument mDocument = null;
    /**
     * A single shared instance; each submit renders the pageIndex current when it runs.
     */
    private RenderRunnable mRenderRunnable = new RenderRunnable();
    /**
     * Builds seek bar previews on mainExecutor from a queue of requested pages that the UI thread
     * fills through addPage.
     */
    private  class ThumbRunnable implements Runnable{
        private List<Integer> pages = new ArrayList<>();
        public void addPage(int pageIndex){
            // Locked on this instance because addPage runs on the UI thread while run drains the
            // list on mainExecutor.
            synchronized (this){
                pages.add(pageIndex);
            }
        }

        @Override
        public void run() {
            // only the most recently requested page is rendered
            while(true) {
                Integer page = null;
                // Takes the last entry and clears the rest: requests 3, 4, 5 queued before a run
                // render only page 5. The loop runs again to catch pages added during a render,
                // and extra runs submitted meanwhile find an empty list and return.
                synchronized (this) {
                    if (pages.size() > 0) {
                        int lastIndex = pages.size() - 1;
                        page = pages.get(lastIndex);
                        pages.clear();
                    }
                }
                if (page == null) return;
                // Skips out-of-range pages and the page already shown in the preview.
                if(page < mDocument.getPageCount() && page != mCurrentThumbPage) {
                    PDFDocument.PDFPage docPage = mDocument.getPage(page);
                    Bitmap thumb = docPage.createThumbnail(720);
                    if (thumb != null) {
                        Message msg = new Message();
                        msg.what = MSG_SET_THUMBNAIL;
                        msg.obj = thumb;
                        msg.arg1 = page;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
    private ThumbRunnable mThumbRunnable = new ThumbRunnable();

    /**
     * Page shown in the seek preview, or -1 when none is shown for the current drag.
     */
    private int mCurrentThumbPage = -1;

}
