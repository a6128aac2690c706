/*
 * Full-screen overlay that follows a camera capture and then shows the captured photo.
 * Capture-progress callbacks and updateStackPhotos switch between a loading spinner, a progress
 * bar on a 0–1000 scale and a status line, and hide the view when a sequence ends. When a capture
 * completes, onCameraCaptureDone reads EXIF details of the last file into metadata. It then
 * decodes a preview on a background thread through LoadTask and shows it in the zoomable image
 * view. The class is also the adapter of its info table, and the back button reports dismissal to
 * an optional listener.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dslr.core.DSLREventHandler;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.StackPhotoInfo;
import com.mellaro.shared.file.UrlInputStream;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.image.tiff.ImageDecoder;
import com.mellaro.shared.image.tiff.Rational;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.photo.zoomable.ImageViewTouch;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.List;

public class PhotoView extends DSLRBlurView implements DSLREventHandler, TableViewAdapter {
    /**
     * Kept by show() so that updateStackPhotos can reopen the overlay with the same fragment when
     * progress arrives while it is hidden.
     */
    public BaseFragment fragment;
    /**
     * Details of the most recently captured photo, filled from MediaCenter and then overwritten
     * with EXIF values in onCameraCaptureDone.
     */
    private MediaMetadata metadata = null;
    private ImageViewTouch imageView;
    private BarButton button_back;
    private BarButton button_info;
    private ProgressBar progressBar;
    private ProgressBar loadingSpinner;
    private TextView txtStatus;
    private InfoTableView infoTable;
    private OnViewDismissListener onViewDismissListener;

    public void setOnViewDismissListener(OnViewDismissListener onViewDismissListener) {
        this.onViewDismissListener = onViewDismissListener;
    }

    public PhotoView(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        imageView = new ImageViewTouch(getContext(), null);
        button_back = new BarButton(getContext());
        button_info = new BarButton(getContext());
        infoTable = new InfoTableView(getContext());
        infoTable.setAdapter(this);

        // The horizontal bar shows step progress and the spinner shows waiting before any progress
        // is known; they share the centre of the view and are toggled so only one is meant to be
        // visible.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        loadingSpinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        progressBar.setVisibility(GONE);
        button_back.setImage(R.drawable.nav_back);
        button_info.setImage(R.drawable.photo_info);
        button_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onViewDismissListener != null) {
                    // The second argument is always null here; with no listener set, tapping back
                    // does nothing.
                    onViewDismissListener.onViewDismissed(PhotoView.this, null);
                }
            }
        });
        button_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Progress uses a 0–1000 scale so fractional shot counts keep some resolution, e.g. 3 of
        // 12 shots maps to 250.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        txtStatus = new TextView(getContext());
        // A single space rather than an empty string keeps the label from collapsing before real
        // status text arrives.
        txtStatus.setText(" ");
        txtStatus.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        txtStatus.setGravity(Gravity.CENTER);
        txtStatus.setVisibility(GONE);
        txtStatus.setTextColor(Color.WHITE);

        addView(imageView);
        addView(infoTable);
        addView(button_back);
        addView(button_info);
        addView(loadingSpinner);
        addView(progressBar);
        addView(txtStatus);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The status line is forced to 42 units tall and 20 units narrower than the view, and the
        // progress bar to 80 units narrower; the buttons and spinner take their natural size.
        txtStatus.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(20), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        button_back.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        button_info.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        loadingSpinner.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        progressBar.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = r - l;
        int h = b - t;
        int x;
        int y;
        UiUtils.layoutView(imageView, 0, 0, w, h);

        int pw = button_back.getMeasuredWidth();
        int ph = button_back.getMeasuredHeight();
        UiUtils.layoutView(button_back, UiUtils.getPixel(16), UiUtils.getPixel(16), pw, ph);
        pw = button_info.getMeasuredWidth();
        ph = button_info.getMeasuredHeight();
        // The info button mirrors the back button, inset 16 units from the right edge instead of
        // the left.
        UiUtils.layoutView(button_info, w - UiUtils.getPixel(16) - pw, UiUtils.getPixel(16), pw, ph);

        y = UiUtils.getPixel(44);
        int tableHeight = h - UiUtils.getPixel(68);
        // The table is 64 units narrower than the view but never wider than 346 units, and is
        // centred horizontally.
        pw = w - UiUtils.getPixel(64);
        if (pw > UiUtils.getPixel(346)) pw = UiUtils.getPixel(346);
        x = (w - pw) / 2;
        // On short screens the info table uses almost the whole height
        if (tableHeight < UiUtils.getPixel(400)) {
            // Example in the same units: a height of 440 gives 440 - 68 = 372, which is below 400,
            // so the table becomes 392 tall starting at 24 instead of 372 tall starting at 44.
            tableHeight = h - UiUtils.getPixel(48);
            y = UiUtils.getPixel(24);
        }
        UiUtils.layoutView(infoTable, x, y, pw, tableHeight);

        pw = progressBar.getMeasuredWidth();
        ph = progressBar.getMeasuredHeight();
        x = (w - pw) / 2;
        y = (h - ph) / 2;
        UiUtils.layoutView(progressBar, x, y, pw, ph);

        // The status text starts 20 units below the top of the centred progress bar, so the bar
        // and the text stack in the middle of the screen.
        y += UiUtils.getPixel(20);
        pw = txtStatus.getMeasuredWidth();
        ph = txtStatus.getMeasuredHeight();
        x = (w - pw) / 2;
        UiUtils.layoutView(txtStatus, x, y, pw, ph);

        pw = loadingSpinner.getMeasuredWidth();
        ph = loadingSpinner.getMeasuredHeight();
        x = (w - pw) / 2;
        y = (h - ph) / 2;
        UiUtils.layoutView(loadingSpinner, x, y, pw, ph);
    }

    /**
     * Resets the overlay to its waiting state: no image, spinner showing, progress bar and status
     * text hidden, and the text cleared back to a single space.
     */
    public void show(BaseFragment fragment) {
        this.fragment = fragment;
        imageView.setBackgroundResource(R.color.transparent);
        imageView.setImageBitmap(null);
        setVisibility(VISIBLE);
        loadingSpinner.setVisibility(VISIBLE);
        txtStatus.setVisibility(GONE);
        txtStatus.setText(" ");
        progressBar.setVisibility(GONE);
    }

    /**
     * Mode, property, info and live-view events change nothing on this overlay; progress and
     * completion are handled below.
     */
    @Override
    public void onCameraModeChanged(PropertyInfo propInfo) {

    }

    @Override
    public void onCameraDevicePropertyChanged(PropertyInfo propInfo) {

    }

    @Override
    public void onCameraInfoChanged() {

    }

    @Override
    public void onCameraLiveViewStatusChanged() {

    }

    @Override
    public void onCameraCapturing(int numberOfPhotos) {
        // The first progress report replaces the spinner with the bar; later reports only move the
        // bar, with numberOfPhotos used directly on the 0–1000 scale.
        if (progressBar.getVisibility() != VISIBLE) {
            progressBar.setVisibility(VISIBLE);
            loadingSpinner.setVisibility(GONE);
        }
        progressBar.setProgress(numberOfPhotos);
    }

    /**
     * Parses an EXIF rational such as "1/250" into fraction 1 and denominator 250. A null value
     * throws inside split and is caught, and any string without exactly one slash falls through to
     * a default Rational.
     */
    private Rational getRational(String value) {
        try {
            String[] vals = value.split("/");
            if (vals.length == 2) {
                Rational result = new Rational();
                result.fraction = Utils.convertObjectToLong(vals[0]);
                result.denominator = Utils.convertObjectToLong(vals[1]);
                return result;
            }
        } catch (Exception ex) {
        }

        return new Rational();
    }

    @Override
    public void onCameraCaptureDone(List<Uri> urls, int totalPhotos) {
        // Only a finished sequence, reported with totalPhotos of 0, is displayed, and it shows the
        // last URI in the list; a null or empty list is ignored.
        if (urls == null || urls.size() == 0) return;
        if (totalPhotos == 0) {
            Uri url = urls.get(urls.size() - 1);
            if (url != null) {
                try {
                    // The stream is opened only to read the file length and is closed in the
                    // finally block even when EXIF parsing throws.
                    UrlInputStream is = new UrlInputStream(url);
                    try {
                    ExifInterface exif = new ExifInterface(url.getPath());
                    metadata = MediaCenter.instance().metadataForURL(url);
                    metadata.fileSize = is.length();
                    // Missing width or length tags give 0 instead of failing.
                    metadata.width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    metadata.height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

                    metadata.cameraMaker = exif.getAttribute(ExifInterface.TAG_MAKE);
                    metadata.cameraModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                    String line = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                    metadata.focalLength = getRational(line);
                    line = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                    metadata.fNumber = getRational(line);
                    line = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                    metadata.exposureTime = getRational(line);
                    metadata.dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    metadata.dateTimeDigitized = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                    metadata.updated = true;
                    } finally {
                        is.close();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                // Hides the progress bar and sets a black background while the preview decodes;
                // the bitmap arrives later in LoadTask.onPostExecute.
                progressBar.setVisibility(GONE);
                imageView.setBackgroundResource(R.color.black);
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    @Override
    public void onCameraCaptureError(int errorCode) {

    }

    private void composeHDR() {

    }

    /**
     * Drives the overlay from stacked-capture progress. If it is hidden and a sequence is active,
     * or the type is 1 << 30 with a count other than 0xFFFF, it first calls show(), and the block
     * below then updates the freshly reset view in the same call.
     */
    public void updateStackPhotos(StackPhotoInfo photoInfo) {
        if (getVisibility() != VISIBLE && (photoInfo.actived > 0 || (photoInfo.type == 1 << 30 && photoInfo.count != 0xFFFF))) {
            show(fragment);
            if (txtStatus.getVisibility() != VISIBLE) {
                txtStatus.setVisibility(VISIBLE);
            }
        }
        if (getVisibility() == VISIBLE) {
            if (txtStatus.getVisibility() != VISIBLE) {
                txtStatus.setVisibility(VISIBLE);
            }
            // This type only switches between the scanning text and hiding the view, and returns
            // before the progress bar and spinner are touched.
            if (photoInfo.type == 1 << 30) {
                if (photoInfo.count == 1) {
                    txtStatus.setText(R.string.scanning_scene);
                } else if (photoInfo.count == 0xFFFF) {
                    setVisibility(GONE);
                }
                return;
            }
            if (progressBar.getVisibility() != VISIBLE) {
                progressBar.setVisibility(VISIBLE);
            }
            if (loadingSpinner.getVisibility() == VISIBLE) {
                loadingSpinner.setVisibility(GONE);
            }

            if (photoInfo.type == 1 || photoInfo.type == 102) {
                if (photoInfo.state == 1) {
                    // Casting status to short keeps only its low 16 bits, so any value whose low
                    // half is 0x2001 counts as completed.
                    if (photoInfo.status == 0)
                        txtStatus.setText(R.string.scanning_scene);
                    else if ((short) photoInfo.status == 0x2001)
                        txtStatus.setText(R.string.scanning_scene_completed);
                    else
                        txtStatus.setText(R.string.failed_to_scan_scene);
                }
                if (photoInfo.state == 2) {
                    if (photoInfo.status == 0 || (short) photoInfo.status == 0x2001)
                        txtStatus.setText(R.string.calculating_photos);
                    else
                        txtStatus.setText(R.string.failed_to_calculate_photos);
                }
                if (photoInfo.state == 3) {
                    // The totalShots check prevents a division by zero, e.g. 5 of 20 shots sets
                    // progress to 250 and the text to "Shooting 5/20...".
                    if (photoInfo.totalShots > 0) {
                        progressBar.setProgress((int) (1000 * ((float) photoInfo.shots / (float) photoInfo.totalShots)));
                        txtStatus.setText(String.format("Shooting %d/%d...", photoInfo.shots, photoInfo.totalShots));
                    }
                }
                // Hiding here does not return, so the stacked check below still runs on the same
                // update.
                if (photoInfo.count == 0xFFFF) {
                    setVisibility(GONE);
                }
            } else if (photoInfo.totalShots > 0) {
                progressBar.setProgress((int) (1000 * ((float) photoInfo.shots / (float) photoInfo.totalShots)));
                txtStatus.setText(String.format("Shooting %d/%d...", photoInfo.shots, photoInfo.totalShots));
            }

            // Any positive stacked count ends the sequence and hides the overlay whatever the
            // type.
            if (photoInfo.stacked > 0) {
                setVisibility(GONE);
            }
        }
    }

    /**
     * As adapter, the view reports zero sections and rows, with null views and zero heights, so it
     * supplies no content to the info table.
     */
    @Override
    public int numberOfSections(TableView tableView) {
        return 0;
    }

    @Override
    public void onTableViewSelected(TableView tableView, int section, int row) {

    }

    @Override
    public View getSectionView(TableView tableView, int section) {
        return null;
    }

    @Override
    public int heightOfSection(TableView tableView, int section) {
        return 0;
    }

    @Override
    public int numberRowsInSection(TableView tableView, int section) {
        return 0;
    }

    @Override
    public View getRowView(TableView tableView, int section, int row) {
        return null;
    }

    @Override
    public int heightOfRowInSection(TableView tableView, int section, int row) {
        return 0;
    }

    /**
     * Decodes the preview off the UI thread using the cache path that Setting gives for the URI,
     * then sets the bitmap on the UI thread; a null result leaves the image view empty.
     */
    private class LoadTask extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Uri... uris) {
            Uri url = uris[0];
            ImageDecoder decoder = new ImageDecoder(url, null);
            Bitmap result = decoder.getPreviewImage(Setting.instance().getImageCachePath(url));
            // The decoder is closed before returning, so only the decoded bitmap outlives the
            // background step.
            decoder.close();
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap img) {
            super.onPostExecute(img);
            imageView.setImageBitmap(img);
        }
    }
}
