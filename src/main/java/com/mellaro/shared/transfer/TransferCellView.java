/*
 * Draws one row of the transfer list: a direction icon with a status icon over it, the task name
 * above a horizontal progress bar, sizes below it, a files counter on the right and a thin strip
 * along the bottom. Children are created once in init and placed by hand. onMeasure sizes the
 * labels from the progress bar's width, and onLayout positions each child from fixed offsets.
 * setFileTask can be called again on a recycled row and refreshes text, progress and icons from
 * the task.
 */
package com.mellaro.shared.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.explorer.MenuListItemView;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.settings.Setting;

public class TransferCellView extends MenuListItemView {
    ImageView ivIcon;
    ImageView ivStatus;
    TextView lblNumber, lblName, lblStatus;
    ProgressBar pb;
    View border;

    /**
     * Adapter position this row shows; the list fragment compares it with a task's list position
     * to update only the matching visible row.
     */
    public int index = 0;

    public TransferCellView(@NonNull Context context) {
        super(context);
    }

    public TransferCellView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferCellView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TransferCellView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pb.setIndeterminate(false);
        // Progress is kept per mille, so a task progress of 0.42 shows as 420 of 1000.
        pb.setMax(1000);
        ivIcon = new ImageView(getContext());
        ivStatus = new ImageView(getContext());
        lblName = new TextView(getContext());
        lblStatus = new TextView(getContext());
        lblNumber = new TextView(getContext());
        border = new View(getContext());

        ivIcon.setImageResource(R.drawable.transfer_wifi_download);
        ivStatus.setImageResource(R.drawable.transfer_status_wait);

        // Later children draw over earlier ones where they overlap, such as the status icon over
        // the main icon.
        addView(pb);
        addView(ivIcon);
        addView(ivStatus);
        addView(lblName);
        addView(lblStatus);
        addView(lblNumber);
        addView(border);

        lblName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        lblStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        lblNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        lblNumber.setGravity(Gravity.RIGHT);
        lblNumber.setSingleLine();
        lblName.setSingleLine();
        lblStatus.setSingleLine();
        lblName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        lblStatus.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        border.setBackgroundResource(R.color.backgroundGray);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View parent = (View) getParent();
        // An unspecified width can arrive as size 0; in that case the parent's measured width is
        // used, so the bar and border still get a real width.
        if (width == 0 && parent != null) {
            width = parent.getMeasuredWidth();
        }
        // The bar takes the row width minus 172 converted units, leaving room for the icons on the
        // left and the counter on the right; if getPixel(172) is 344 and the width is 1080, the
        // bar is 736 wide.
        pb.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(172), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        ivIcon.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        ivStatus.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        border.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(4), MeasureSpec.EXACTLY));
        // Name and status labels are held to exactly the bar's width, so their marquee text stays
        // clear of the counter.
        lblName.measure(MeasureSpec.makeMeasureSpec(pb.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        lblStatus.measure(MeasureSpec.makeMeasureSpec(pb.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        lblNumber.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(56), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int w = r - l;
        int h = b - t;

        int x, y;
        int cw, ch;

        cw = ivIcon.getMeasuredWidth();
        ch = ivIcon.getMeasuredHeight();
        x = UiUtils.getPixel(20);
        y = (h - ch) / 2;
        UiUtils.layoutView(ivIcon, x, y, cw, ch);

        // status icon shares the vertical position of the main icon
        cw = ivStatus.getMeasuredWidth();
        ch = ivStatus.getMeasuredHeight();
        // Placed 10 units right of the main icon and at the same top, so a status icon of a
        // different height is not centred on its own.
        x = UiUtils.getPixel(30);
        UiUtils.layoutView(ivStatus, x, y, cw, ch);

        cw = border.getMeasuredWidth();
        ch = border.getMeasuredHeight();
        x = 0;
        // The border sits on the bottom edge, with its full 4-unit height inside the row.
        y = h - ch;
        UiUtils.layoutView(border, x, y, cw, ch);

        cw = pb.getMeasuredWidth();
        ch = pb.getMeasuredHeight();
        x = UiUtils.getPixel(90);
        // The bar is centred and then lifted 2 units; y is then reused to stack the name above it.
        y = (h - ch) / 2 - UiUtils.getPixel(2);
        UiUtils.layoutView(pb, x, y, cw, ch);

        cw = lblName.getMeasuredWidth();
        ch = lblName.getMeasuredHeight();
        x = UiUtils.getPixel(90);
        // The name label ends 12 units above the bar's top: for a bar at 100, getPixel(12) of 24
        // and a 30-high label, it starts at 46.
        y = y - UiUtils.getPixel(12) - ch;
        UiUtils.layoutView(lblName, x, y, cw, ch);

        cw = lblNumber.getMeasuredWidth();
        ch = lblNumber.getMeasuredHeight();
        // The counter starts 80 units from the right edge and is 56 wide, which leaves 24 units of
        // margin.
        x = w - UiUtils.getPixel(80);
        y = (h - ch) / 2;
        UiUtils.layoutView(lblNumber, x, y, cw, ch);

        cw = lblStatus.getMeasuredWidth();
        ch = lblStatus.getMeasuredHeight();
        x = UiUtils.getPixel(90);
        // The status label goes under the bar, using the bar's top that was just set; this 12 is
        // not passed through getPixel.
        y = pb.getTop() + 12 + pb.getMeasuredHeight();
        UiUtils.layoutView(lblStatus, x, y, cw, ch);
    }

    public void setFileTask(FileTask task) {
        String title = "";
        int resId = -1;
        // With no items, the title stays empty and the icon is not changed, so a recycled row
        // keeps its previous icon.
        if (task.items.size() > 0) {
            Uri first = task.items.get(0);
            String srcScheme = first.getScheme();
            String destScheme = task.destination.getScheme();

            // The icon is chosen from the schemes of the first item and of the destination; for
            // example, ptp to file shows the PTP download icon and file to hfs shows the Wi-Fi
            // upload icon.
            if (TextUtils.equals(srcScheme, "ptp")
                    && TextUtils.equals(destScheme, "file")) {
                resId = R.drawable.transfer_ptp_download;
            } else if (TextUtils.equals(srcScheme, "file")
                    && TextUtils.equals(destScheme, "ptp")) {
                resId = R.drawable.transfer_ptp_upload;
            } else if (TextUtils.equals(srcScheme, "ptp")
                    && TextUtils.equals(destScheme, "hfs")) {
                resId = R.drawable.transfer_usb_import;
            } else if (TextUtils.equals(srcScheme, "hfs")
                    && TextUtils.equals(destScheme, "ptp")) {
                resId = R.drawable.transfer_usb_export;
            } else if (TextUtils.equals(srcScheme, "hfs")
                    && TextUtils.equals(destScheme, "hfs")) {
                resId = R.drawable.transfer_usb_clone;
            } else if (TextUtils.equals(srcScheme, "hfs")
                    && TextUtils.equals(destScheme, "file")) {
                resId = R.drawable.transfer_wifi_download;
            } else if (TextUtils.equals(srcScheme, "file")
                    && TextUtils.equals(destScheme, "hfs")) {
                resId = R.drawable.transfer_wifi_upload;
            } else if (TextUtils.equals(srcScheme, "otg")
                    && TextUtils.equals(destScheme, "file")) {
                resId = R.drawable.transfer_lightning_download;
            } else if (TextUtils.equals(srcScheme, "file")
                    && TextUtils.equals(destScheme, "otg")) {
                resId = R.drawable.transfer_lightning_upload;
            }

            // Any scheme pair not listed above falls back to the generic PTP icon.
            if (resId < 0) {
                resId = R.drawable.transfer_ptp;
            }

            title = task.currentPath;
            if (TextUtils.isEmpty(title)) {
                if (TextUtils.equals(srcScheme, "ptp")) {
                    // For ptp items, the name comes from the file item cached for that URI; if
                    // none is cached, the title stays empty.
                    FileItem item = Setting.fileItemForCachedUrl(first);
                    if (item != null) {
                        title = Utils.getLastPathComponent(item.name);
                    }
                } else {
                    title = Utils.getLastPathComponent(first.getPath());
                }
            }
        }

        lblName.setText(title);
        // An idle task shows a cleared row: no sizes, a -/- counter in the idle colour and the
        // wait icon.
        if (task.state == FileTask.FileTaskState.Idle) {
            lblStatus.setText("");
            lblNumber.setText("-/-");
            lblNumber.setTextColor(UiUtils.getColor(R.color.progressIdle));
            pb.setProgress(0);
            ivStatus.setImageResource(R.drawable.transfer_status_wait);
        } else {
            lblNumber.setText(task.totalTransferedFiles + "/" + task.totalFiles);
            lblStatus.setText(Utils.getFileSizeText(task.transferredSize) + "/" + Utils.getFileSizeText(task.totalSize));
            // The cast truncates, so a progress of 0.2567 becomes 256.
            pb.setProgress((int) (task.progress * 1000.0));
            if (task.state == FileTask.FileTaskState.Done) {
                // Done forces a full bar, whatever progress the task reports.
                pb.setProgress(1000);
                ivStatus.setImageResource(R.drawable.transfer_status_done);
            }
            if (task.state == FileTask.FileTaskState.Start) {
                // A started task shows no status icon; other states, such as Paused, keep whatever
                // icon the row last had.
                ivStatus.setImageDrawable(null);
            }

            if (task.state == FileTask.FileTaskState.Canecled || task.state == FileTask.FileTaskState.Error) {
                ivStatus.setImageResource(R.drawable.transfer_status_error);
            }
        }

        // Only a positive id is applied, which leaves the icon unchanged for a task with no items.
        if (resId > 0) {
            ivIcon.setImageResource(resId);
        }
    }
}
