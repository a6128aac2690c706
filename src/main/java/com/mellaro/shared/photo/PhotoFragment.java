/*
 * A full-screen viewer for one photo at a time from a list of PhotoItems, with a custom slide
 * transition between photos. ImageViewTouch reports the slide. onSlideStart picks the neighbouring
 * item, moves currentIndex and lays a scaled thumbnail "mask" over the screen, and onSliding drags
 * it. onSlideEnded animates the mask to the centre at full scale, then shows the photo at the new
 * index, and onImageRenderred removes the mask. The animating flag and locks on photoView keep
 * these callbacks in order. setItems, currentIndex and isCameraRoll must be set before
 * onCreateView. The toolbar buttons act on the current item through FileHandle.
 */
package com.mellaro.shared.photo;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.Rect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;

import java.io.File;
import java.util.List;

public class PhotoFragment extends BaseFragment implements ImageViewTouch.OnSlideListener, ImageViewTouch.OnImageLoadListener {
    private List<PhotoItem> items;
    private TextView navTitle;
    private BarButton navBack;
    private BarButton navOrigin;
    private View navBar;
    private View toolBar;
    private ImageViewTouch photoView;
    private ProgressBar progressBar;
    private BarButton btnCopy;
    private BarButton btnMove;
    private BarButton btnTrash;
    private BarButton btnMore;
    /**
     * Non-null only from slide start until the new photo renders.
     */
    private ImageView maskView = null;
    /**
     * deltaX at slide start. It is subtracted in onSliding so the mask starts where onSlideStart
     * placed it.
     */
    float startDeltaX = 0.0f;
    /**
     * Starting scale of the mask; maskScaleMax is the scale that fits it to the container.
     */
    float maskScaleMin = 1.0f;
    float maskScaleMax = 1.0f;
    /**
     * Unscaled bitmap size and the mask's starting position inside the container.
     */
    private Rect maskFrame = new Rect();
    /**
     * True from slide end until the new photo renders. While set, new slides and drag updates are
     * ignored.
     */
    private boolean animating = false;
    /**
     * Changed in onSlideStart, before the new photo is shown.
     */
    public int currentIndex;
    /**
     * When true, only the copy button stays visible.
     */
    public boolean isCameraRoll;

    public PhotoFragment() {
        super();
        // Clears the base fragment's swipe-back flag; here horizontal slides change photos.
        this.mCanSwipeToBack = false;
    }

    @Override
    public void hashTag() {
        hashTag("PhotoFragment");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (photoView != null) {
            // Drops photoView's reference to its current bitmap before the GC request.
            photoView.setImageBitmap(null);
        }
        System.gc();
    }


    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.view_photo, null);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress_bar);
        photoView = (ImageViewTouch) fragmentView.findViewById(R.id.photo_view);
        photoView.setOnSlideListener(this);
        photoView.setOnImageLoadListener(this);
        photoView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // navBar and toolBar are assigned later in this method. The listener reads them
                // only when tapped, after onCreateView has returned.
                if (navBar.getVisibility() == View.VISIBLE) {
                    navBar.setVisibility(View.GONE);
                    toolBar.setVisibility(View.GONE);
                } else {
                    navBar.setVisibility(View.VISIBLE);
                    toolBar.setVisibility(View.VISIBLE);
                }
            }
        });
        navBack = (BarButton)fragmentView.findViewById(R.id.nav_back);
        navOrigin = (BarButton) fragmentView.findViewById(R.id.nav_origin);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goback();
            }
        });
        // The back button takes the previous fragment's title when it is non-empty.
        String parent_title = getPreviousFragmentTitle();
        if (!TextUtils.isEmpty(parent_title))
            navBack.setText(parent_title);
        navTitle = (TextView) fragmentView.findViewById(R.id.nav_title);
        navBar = fragmentView.findViewById(R.id.nav_bar);
        toolBar = fragmentView.findViewById(R.id.tool_bar1);
        btnCopy = (BarButton) fragmentView.findViewById(R.id.button_copy);
        btnMove = (BarButton) fragmentView.findViewById(R.id.button_move);
        btnTrash = (BarButton) fragmentView.findViewById(R.id.button_trash);
        btnMore = (BarButton) fragmentView.findViewById(R.id.button_more);
        btnCopy.setTintColor(R.color.theme);
        btnMove.setTintColor(R.color.theme);
        btnTrash.setTintColor(R.color.theme);
        btnMore.setTintColor(R.color.theme);
        if (isCameraRoll) {
            btnMove.setVisibility(View.INVISIBLE);
            btnTrash.setVisibility(View.INVISIBLE);
            btnMore.setVisibility(View.INVISIBLE);
        }
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button acts only while currentIndex is below items.size().
                if (currentIndex < items.size()) {
                    PhotoItem photoItem = items.get(currentIndex);
                    copy(photoItem);
                }
            }
        });
        btnMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex < items.size()) {
                    PhotoItem photoItem = items.get(currentIndex);
                    move(photoItem);
                }
            }
        });
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex < items.size()) {
                    PhotoItem photoItem = items.get(currentIndex);
                    more(photoItem);
                }
            }
        });
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex < items.size()) {
                    PhotoItem photoItem = items.get(currentIndex);
                    trash(photoItem);
                }
            }
        });
        photoView.setBackgroundResource(R.color.black);
        // Shows the photo at the initial index. If setItems was never called, nothing is shown.
        ShowPhotoAtIndex(currentIndex);
        return fragmentView;
    }

    /**
     * current must be a valid index, or items.get throws. The title is the last path segment. For
     * the "ptp" scheme it is the cached FileItem name, or empty if there is none, followed by the
     * position, e.g. index 2 of 10 gives "name(3/10)". Thumbnails are then prefetched for indices
     * from current-5 up to but not including current+5, clipped to the list. For example, current
     * 2 in a list of 20 covers 0..6, and current 12 covers 7..16.
     */
    private void ShowPhotoAtIndex(int current) {
        if (items == null)
            return;
        navOrigin.setVisibility(View.INVISIBLE);
        PhotoItem photoItem = items.get(current);
        if (photoItem.url != null) {
            String pageTitle = photoItem.url.getLastPathSegment();
            if (TextUtils.equals(photoItem.url.getScheme(), "ptp")) {
                FileItem fileItem = Setting.fileItemForCachedUrl(photoItem.url);
                if (fileItem != null) {
                    pageTitle = fileItem.name;
                } else {
                    pageTitle = "";
                }
            }
            navTitle.setText(pageTitle + "(" + (current + 1) + "/" + items.size() + ")");
            photoView.ShowPhotoItem(photoItem);
            int from = current - 5;
            if (from < 0)
                from = 0;
            int end = current + 5;
            for (int i = from; i < end && i < items.size(); i++) {
                PhotoItem item = items.get(i);
                if (item.url != null) {
                    String localPath = Setting.instance().getMediaThumbnailPath(item.url);
                    File file = new File(localPath);
                    // Only items without a local thumbnail file are queued for download.
                    if (!file.exists())
                        MediaCenter.instance().addMediaURLToDownloadQueue(item.url);
                }
            }
        }
    }

    /**
     * Shares the item's file through FileHandle with this fragment as context.
     */
    private void more(PhotoItem photoItem) {
        if (photoItem.url == null)
            return;
        FileHandle.sharedInstance().shareFile(photoItem.url, this);
    }

    private void trash(PhotoItem photoItem) {
        if (photoItem.url == null)
            return;
        FileHandle.sharedInstance().deleteFile(photoItem.url, this);
    }

    /**
     * Queues a Copy FileTask holding only this url with FileHandle, then pushes a StorageFragment
     * in Save picker mode. The task is queued before the picker is shown.
     */
    private void copy(PhotoItem photoItem) {
        if (photoItem.url == null)
            return;
        FileTask fileTask = new FileTask();
        fileTask.action = FileTask.ActionType.Copy;
        fileTask.items.add(photoItem.url);
        FileHandle.sharedInstance().addFileTask(fileTask);
        StorageFragment storageFragment = new StorageFragment();
        storageFragment.pickerType = StorageFragment.StoragePickerType.Save;
        showNextFragment(storageFragment);
    }

    /**
     * Same as copy, but the queued task's action is Move.
     */
    private void move(PhotoItem photoItem) {
        if (photoItem.url == null)
            return;
        FileTask fileTask = new FileTask();
        fileTask.action = FileTask.ActionType.Move;
        fileTask.items.add(photoItem.url);
        FileHandle.sharedInstance().addFileTask(fileTask);
        StorageFragment storageFragment = new StorageFragment();
        storageFragment.pickerType = StorageFragment.StoragePickerType.Save;
        showNextFragment(storageFragment);
    }

    public void setItems(List<PhotoItem> items) {
        // The list is kept by reference and is read by every index lookup in this fragment.
        this.items = items;
    }

    @Override
    public void onSliding(float deltaX) {
        if (maskView == null || animating)
            return;
        // Views scale about their centre, so w*(s-1)/2 moves the scaled image's left edge to
        // maskFrame.x. For example, width 400 at scale 0.5 gives -100, so with x 0 the scaled edge
        // sits at 0. The finger's movement since slide start is then added.
        maskView.setTranslationX(maskFrame.x + maskFrame.width * (maskScaleMin - 1.0F) / 2.0F + deltaX - startDeltaX);
    }

    /**
     * 滑动结束，动画调整 Mask，结束后更新显示
     */
    @Override
    public void onSlideEnded() {
        if (maskView == null)
            return;
        float from_x = maskView.getX();
        float from_y = maskView.getY();
        float to_x;
        float to_y;
        float container_width = fragmentView.getWidth();
        float container_height = fragmentView.getHeight();
        animating = true;
        // Centring the unscaled frame also centres the scaled view, because scaling is about its
        // centre. For example, a 1080x1920 container with a 240x240 bitmap gives to_x 420 and to_y
        // 840.
        to_x = (container_width - maskFrame.width) / 2;
        to_y = (container_height - maskFrame.height) / 2;
        final ValueAnimator tx = ValueAnimator.ofFloat(from_x, to_x).setDuration(300);
        final ValueAnimator ty = ValueAnimator.ofFloat(from_y, to_y).setDuration(300);
        final ValueAnimator sw = ValueAnimator.ofFloat(maskScaleMin, maskScaleMax).setDuration(300);
        // sw and this animator run the same range, so X and Y scale stay equal. Only this one has
        // an update listener, and it reads the other three's current values so all four properties
        // change in the same frame.
        ValueAnimator animator = ValueAnimator.ofFloat(maskScaleMin, maskScaleMax).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // This lock is shared with onSlideStart and onImageRenderred. The mask may already
                // have been removed, hence the null check.
                synchronized (photoView) {
                    if (maskView == null)
                        return;
                    float _x = (float) tx.getAnimatedValue();
                    float _y = (float) ty.getAnimatedValue();
                    float scale_x = (float) sw.getAnimatedValue();
                    float scale_y = (float) animation.getAnimatedValue();
                    maskView.setScaleX(scale_x);
                    maskView.setScaleY(scale_y);
                    maskView.setTranslationX(_x);
                    maskView.setTranslationY(_y);
                }
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(tx, ty, sw, animator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On end or cancel, shows the photo at the index onSlideStart already moved to.
                // animating stays true until onImageRenderred.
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

    private void endAnimationAndLoadPage() {
        ShowPhotoAtIndex(currentIndex);
    }

    /**
     * 滑动开始，进行 Mask
     *
     * @param deltaX
     */
    @Override
    public void onSlideStart(float deltaX) {
        if (animating) {
            return;
        }
        startDeltaX = deltaX;
        int x = fragmentView.getWidth();
        int y = fragmentView.getHeight();
        Bitmap bitmap = null;
        PhotoItem item = null;
        // Negative deltaX goes to the next item, with the mask starting at the right edge (x =
        // container width). Positive deltaX goes to the previous item, starting at 0. If there is
        // no neighbour, item stays null and no mask is made.
        if (deltaX < 0) {
            int index = currentIndex + 1;
            if (index < items.size()) {
                item = items.get(index);
                maskFrame.x = x;
                currentIndex = index;
            }
        }
        if (deltaX > 0) {
            int index = currentIndex - 1;
            if (index >= 0 && index < items.size()) {
                item = items.get(index);
                maskFrame.x = 0;
                currentIndex = index;
            }
        }
        if (item != null) {
            if (item.url != null) {
                // Uses the cached thumbnail if its file exists, otherwise the placeholder
                // resource.
                String uri = Setting.instance().getMediaThumbnailPath(item.url);
                File file = new File(uri);
                if (file.exists())
                    bitmap = BitmapFactory.decodeFile(uri);
            }
            // This size and y are overwritten from the bitmap when one is decoded.
            maskFrame.width = maskFrame.height = UiUtils.getPixel(240);
            maskFrame.y = (y - maskFrame.height) / 2;
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.file_grid_photo);
            if (bitmap != null) {
                synchronized (photoView) {
                    // Scrolling stays off while the mask is shown and is turned back on in
                    // onImageRenderred.
                    photoView.setScrollEnabled(false);
                    maskView = new ImageView(getContext());
                    maskView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    maskView.setImageBitmap(bitmap);
                    maskView.setBackgroundColor(0xFF00FF00);
                    maskFrame.width = bitmap.getWidth();
                    maskFrame.height = bitmap.getHeight();
                    RelativeLayout container = (RelativeLayout) fragmentView;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.setMargins(0, 0, 0, 0);
                    container.addView(maskView);
                    int imageSize = Math.min(maskFrame.width, maskFrame.height);
                    // Compares the bitmap's aspect ratio with the container's. A wider bitmap is
                    // scaled to the container width, otherwise to its height, so the target scale
                    // fits it inside the screen. For example, 320x240 in 1080x1920 (ratio 0.5625 <
                    // 1.333) gives 1080/320 = 3.375.
                    maskScaleMax = ((float) maskFrame.width) / ((float) maskFrame.height);
                    maskScaleMin = ((float) x) / ((float) y);
                    if (maskScaleMax > maskScaleMin)
                        maskScaleMax = ((float) x) / ((float) maskFrame.width);
                    else
                        maskScaleMax = ((float) y) / ((float) maskFrame.height);
                    // The starting scale shrinks the bitmap's shorter side to
                    // UiUtils.getPixel(120) pixels.
                    maskScaleMin = ((float) UiUtils.getPixel(120)) / ((float) imageSize);
                    // Centres the mask vertically at its starting scale.
                    maskFrame.y = (int) (((float) y - (float) maskFrame.height * maskScaleMin) / 2.0F);
                    maskView.setLeft(0);
                    maskView.setTop(0);
                    maskView.setScaleX(maskScaleMin);
                    maskView.setScaleY(maskScaleMin);
                    // Uses the same centre-scaling correction as onSliding, on both axes.
                    maskView.setTranslationX((float) maskFrame.x + (float) maskFrame.width * (maskScaleMin - 1.0F) / 2.0F);
                    maskView.setTranslationY((float) maskFrame.y + (float) maskFrame.height * (maskScaleMin - 1.0F) / 2.0F);
                }
            }
        }
    }

    @Override
    public void onImageLoaded() {
        // Hides the progress bar once the image has loaded.
        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onImageRenderred() {
        synchronized (photoView) {
            // Ends the transition only after a slide has ended. A render during a drag leaves the
            // mask in place. Clearing animating lets the next slide start.
            if (maskView != null && animating) {
                ViewGroup container = (ViewGroup) maskView.getParent();
                maskView.setImageBitmap(null);
                container.removeView(maskView);
                maskView = null;
                photoView.setScrollEnabled(true);
                animating = false;
            }
        }
    }

    @Override
    public void onImageLoading(int progress) {
        // Shows the progress bar on the first progress report, then updates its value.
        if (progressBar.getVisibility() == View.INVISIBLE)
            progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    @Override
    protected void onEntered() {

    }

    @Override
    public void load() {

    }
}
