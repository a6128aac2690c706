/*
 * Shows the files of one camera folder, reached through a "ptp" Uri, as a grid, and lets the user
 * select, copy, delete, share and range-filter them. load() sends a listing command to DSLRClient.
 * onLoadFiles fills allItems, the full list, and items, the list the adapter shows, newest first.
 * processCache then asks for file info and thumbnails for the rows on screen, and
 * fileInfoRetrieved and thumbnailCached patch the matching cells as the answers arrive. The sort
 * button can fetch every file's info first. FilterView then narrows items to a date range of one
 * extension. onCreateView must run before load(), setEditing or setGridMode, since they use the
 * views and adapter it creates.
 */
package com.mellaro.shared.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.IndexPath;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.ProgressDialog;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.OnTransferListener;
import com.mellaro.shared.dslr.core.PTPObjectInfo;
import com.mellaro.shared.dslr.picker.SinglePickerView;
import com.mellaro.shared.dslr.picker.WheelPicker;
import com.mellaro.shared.explorer.MenuListItemView;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.explorer.SwipeGridView;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.file.OnFileChangedListener;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.photo.PhotoFragment;
import com.mellaro.shared.photo.PhotoItem;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.DensityImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraAlbumFragment extends BaseFragment implements OnFileChangedListener {

    /**
     * Folder Uri set through setUri before the fragment loads. load() only proceeds when its
     * scheme is "ptp", and the last path segment is parsed as the numeric parent object id.
     */
    private Uri url;

    private SwipeRefreshLayout refreshCtrl;
    private BarButton navBack;
    private TextView navTitle;
    private BarButton navEdit;
    private LinearLayout toolbar;

    private SwipeGridView gridView;
    private PhotoAdapter adapter;
    /**
     * Selected cells as IndexPaths (section 0, row = adapter position). Rows index into items, so
     * they mean something only against the current contents of items. setEditing clears this list
     * on every call.
     */
    private List<IndexPath> selectedItems = new ArrayList<>();
    private boolean editing;
    /**
     * True from the moment load() queues its command until onLoadFiles runs. It stops a second
     * load, and a pull-to-refresh during a load only hides the spinner.
     */
    private boolean loading = false;
    private final static int MSG_REFRESH_EDIT = 256;

    /**
     * Full-screen overlay with a progress bar, shown while onSortFiles fetches every file's info.
     * It swallows all touches while visible.
     */
    private RelativeLayout content_loading;
    private TextView text_loading;
    private ProgressBar progressBar;
    private FilterView filterView = null;
    private int sortType = 0;

    /**
     * Rows the grid displays. It is either a copy of allItems or the range picked in FilterView,
     * and every adapter position and selected row indexes into it.
     */
    private List<FileItem> items = new ArrayList<>();
    /**
     * Every non-directory object last listed from the camera folder. FilterView and the delete
     * handling read it, and it is the source items is rebuilt from.
     */
    private List<FileItem> allItems = new ArrayList<>();

    public static class SortDialog extends ProgressDialog {
    }

    /**
     * Handler() with no Looper binds to the thread that builds the fragment. cacheRunnable is
     * posted here, and MSG_REFRESH_EDIT re-applies the current editing state.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_EDIT: {
                    setEditing(editing);
                }
                break;
            }
        }
    };

    /**
     * Set by the grid's scroll listener. While it is true, taps and long presses on cells are
     * ignored.
     */
    private boolean scrolling = false;
    /**
     * Kept as one shared instance so removeCallbacks can cancel a pending run before a new one is
     * posted. At most one processCache is then queued through the handler.
     */
    private Runnable cacheRunnable = new Runnable() {
        @Override
        public void run() {
            processCache();
        }
    };

    public void setUri(Uri url) {
        this.url = url;
    }

    /**
     * Completion of load()'s listing command. A null result leaves allItems empty. Named items
     * sort newest createdDate first, with undated ones last. If either name is empty, the items
     * sort by PTP object id read as unsigned 32 bits, larger first. For example, an Id of -1 masks
     * to 4294967295 and comes before an Id of 5. Any exception from the sort is printed, and the
     * list is still copied to items and shown.
     */
    private OnCommandExecutedListener onLoadFiles = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            refreshCtrl.setRefreshing(false);
            loading = false;

            List<FileItem> objects = (List<FileItem>) commandItem.result;
            allItems.clear();
            if (objects != null) {
                allItems.addAll(objects);
            }

            try {
                Collections.sort(allItems, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem o1, FileItem o2) {
                        if (!TextUtils.isEmpty(o1.name) && !TextUtils.isEmpty(o2.name)) {
                            if (o1 == null && o2 == null) {
                                return 0;
                            }

                            if (o1.createdDate == null && o2.createdDate == null) {
                                return 0;
                            }

                            if (o1.createdDate == null) {
                                return 1;
                            } else if (o2.createdDate == null) {
                                return -1;
                            } else {
                                return o2.createdDate.compareTo(o1.createdDate);
                            }
                        } else {
                            PTPObjectInfo info1 = (PTPObjectInfo) o1.info;
                            PTPObjectInfo info2 = (PTPObjectInfo) o2.info;
                            if ((0x00000000FFFFFFFFL & info1.Id) > (0x00000000FFFFFFFFL & info2.Id)) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            items.clear();
            items.addAll(allItems);
            adapter.notifyDataSetChanged();

            // processCache reads the grid's current child views. It runs 500 ms later, by which
            // point the grid has normally rebound its cells to the new list.
            fragmentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processCache();
                }
            }, 500);
        }
    };

    /**
     * Completion of the full-info load started by onSortFiles. Directories are dropped, and
     * allItems is replaced and sorted newest first, with undated items last. The loading overlay
     * is then hidden and showSortDialog decides between showing all items and opening the filter.
     * On a null result only the overlay is hidden, and allItems stays unchanged.
     */
    private OnCommandExecutedListener onLoadAllFileInfos = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            List<FileItem> objects = (List<FileItem>) commandItem.result;
            if (objects == null) {
                content_loading.setVisibility(View.INVISIBLE);
                return;
            }

            List<FileItem> images = new ArrayList<>();
            for (FileItem item : objects) {
                if (item.isDirectory) {
                    continue;
                }

                images.add(item);
            }
            allItems.clear();
            allItems.addAll(images);
            Collections.sort(allItems, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem o1, FileItem o2) {
                    if (o1 == null && o2 == null) {
                        return 0;
                    }

                    if (o1.createdDate == null && o2.createdDate == null) {
                        return 0;
                    }

                    if (o1.createdDate == null) {
                        return 1;
                    } else if (o2.createdDate == null) {
                        return -1;
                    } else {
                        return o2.createdDate.compareTo(o1.createdDate);
                    }
                }
            });

            content_loading.setVisibility(View.INVISIBLE);
            showSortDialog();
        }
    };

    /**
     * Completion of one file-info request from processCache. The returned FileItem replaces the
     * entry in items with the same PTP object id, at the same index. Only items gets the new
     * object, and allItems keeps the earlier one. If a visible cell shows that row and the camera
     * reports a thumbnail size above zero, the cell is redrawn, and a thumbnail download is queued
     * unless one is already cached on disk.
     */
    private OnCommandExecutedListener fileInfoRetrieved = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            FileItem item = (FileItem) commandItem.result;
            if (item == null) {
                return;
            }

            PTPObjectInfo info0 = (PTPObjectInfo) item.info;
            for (int i = 0; i < items.size(); i++) {
                FileItem fi = items.get(i);
                PTPObjectInfo info1 = (PTPObjectInfo) fi.info;
                if (info0.Id != info1.Id) {
                    continue;
                }

                // Remove-then-insert at i keeps the list length and the positions of all other
                // rows unchanged, so selected rows and cell indexPaths stay valid.
                items.remove(i);
                items.add(i, item);

                int count = gridView.getChildCount();
                for (int j = 0; j < count; j++) {
                    View view = gridView.getChildAt(j);
                    if (!(view instanceof MenuListItemView)) {
                        continue;
                    }

                    MenuListItemView rowView = (MenuListItemView) view;
                    ViewHolder holder = (ViewHolder) rowView.info;
                    if (holder.indexPath.row != i) {
                        continue;
                    }

                    if (info0.thumbCompressedSize > 0) {
                        String savePath = Setting.instance().getMediaThumbnailPath(item.url);
                        File file = new File(savePath);
                        updateViewHolder(holder, item);
                        rowView.setNeedLayout();
                        if (!file.exists()) {
                            CommandItem cmdItem = new CommandItem((byte) -45, this, thumbnailCached);
                            cmdItem.parameters.add(item.url);
                            DSLRClient.instance().addCommand(cmdItem, false);
                        }
                    }

                    // Only one cell can show row i, so the search ends after it. The break below
                    // covers the case where no visible cell shows that row.
                    return;
                }

                break;
            }
        }
    };

    /**
     * Completion of a thumbnail download. The Uri is parameter 0, as added when the command was
     * queued. Nothing happens unless the file now exists at the thumbnail path for that Uri. The
     * first visible cell whose item has the same Uri string is then redrawn from disk.
     */
    private OnCommandExecutedListener thumbnailCached = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            Uri url = (Uri) commandItem.parameters.get(0);
            String savePath = Setting.instance().getMediaThumbnailPath(url);
            File file = new File(savePath);
            if (!file.exists()) {
                return;
            }

            int count = gridView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = gridView.getChildAt(i);
                if (!(view instanceof MenuListItemView)) {
                    continue;
                }

                MenuListItemView rowView = (MenuListItemView) view;
                ViewHolder holder = (ViewHolder) rowView.info;
                // A cell can still carry a row from before items shrank (after a delete or a
                // filter) until the grid rebinds it, so out-of-range rows are skipped rather than
                // indexed.
                if (holder.indexPath.row >= items.size()) {
                    continue;
                }
                FileItem item = items.get(holder.indexPath.row);
                if (item.url == null || !TextUtils.equals(item.url.toString(), url.toString())) {
                    continue;
                }

                Log.d(TAG, "thumbnailCached:" + holder.indexPath.row);
                updateViewHolder(holder, item);
                break;
            }
        }
    };

    /**
     * Progress callback for the full-info load. It updates the overlay text, which is formatted
     * with the app name, and sets the bar to the percentage passed in.
     */
    private OnTransferListener onLoadingFiles = new OnTransferListener() {
        @Override
        public void OnCommandTransfer(CommandItem commandItem, int fpercent) {
            String text = String.format(UiUtils.getString(R.string.aurga_is_loading_camera_file), Setting.appName());
            text_loading.setText(text);
            progressBar.setProgress(fpercent);
        }
    };

    /**
     * Full-screen overlay for picking a date range. A wheel picker chooses an extension, and two
     * seek bars choose the oldest and newest file to keep, each with a preview cell. This view is
     * also the listener for the thumbnail downloads its previews queue. Back hides it without
     * touching items, and OK calls confirmFilter.
     */
    public class FilterView extends FrameLayout implements OnCommandExecutedListener, WheelPicker.OnItemSelectedListener {
        SinglePickerView pickerView;

        private TextView text_from;
        private TextView text_to;
        private View ivFrom;
        private View ivTo;
        private SeekBar sbFrom;
        private SeekBar sbTo;
        private BarButton button_back;
        private BarButton button_ok;

        /**
         * allItems limited to the picked extension and sorted oldest first. sbFrom's progress is
         * an index into it. sbTo's progress is an offset from itemFrom's index.
         */
        private List<FileItem> _filteredItems = new ArrayList<>();
        /**
         * Ends of the chosen range, both entries of _filteredItems. Both are null when the filter
         * matches nothing, and confirmFilter then does nothing.
         */
        FileItem itemFrom;
        FileItem itemTo;

        public FilterView(@NonNull Context context) {
            super(context);
            setBackgroundResource(R.color.loading);

            pickerView = new SinglePickerView(context);
            text_from = new TextView(context);
            text_to = new TextView(context);
            ivFrom = LayoutInflater.from(context).inflate(R.layout.cell_filter_photo, null);
            ivTo = LayoutInflater.from(context).inflate(R.layout.cell_filter_photo, null);
            sbFrom = new SeekBar(context);
            sbTo = new SeekBar(context);
            button_back = new BarButton(context);
            button_ok = new BarButton(context);

            text_from.setText(R.string.image_from);
            text_to.setText(R.string.image_to);

            text_from.setTextColor(Color.WHITE);
            text_to.setTextColor(Color.WHITE);

            text_from.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text_from.setTypeface(Typeface.DEFAULT_BOLD);
            text_to.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text_to.setTypeface(Typeface.DEFAULT_BOLD);

            button_back.setImage(R.drawable.nav_back);
            button_back.setText(R.string.back);
            button_ok.setImage(R.drawable.button_next);

            pickerView.setOnItemSelectedListener(this);
            addView(pickerView);
            addView(text_from);
            addView(text_to);
            addView(ivFrom);
            addView(ivTo);
            addView(sbFrom);
            addView(sbTo);
            addView(button_back);
            addView(button_ok);

            button_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisibility(View.INVISIBLE);
                    CommandItem.removeTarget(FilterView.this);
                }
            });

            button_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmFilter();
                }
            });

            sbFrom.setOnSeekBarChangeListener(onSeekBarChangeListener);
            sbTo.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }

        /**
         * Switches an option cell's icon between on and off. A strID of 0 leaves the title text as
         * it is.
         */
        private void setOptionState(View view, boolean selected, int strID) {
            ImageView ivIcon = (ImageView) view.findViewById(R.id.opt_icon);
            TextView lblTitle = (TextView) view.findViewById(R.id.opt_title);

            if (selected) {
                ivIcon.setImageResource(R.drawable.dialog_option_on);
            } else {
                ivIcon.setImageResource(R.drawable.dialog_option_off);
            }

            if (strID != 0) {
                lblTitle.setText(strID);
            }
        }

        /**
         * Fills a preview cell from a file's PTP info. A null item blanks every field. When the
         * thumbnail is not cached on disk, a download is queued with this view as listener.
         * onCommandExecuted then redraws whichever preview still shows that Uri.
         */
        private void setThumbnail(View view, FileItem item) {
            DensityImageView ivIcon = (DensityImageView) view.findViewById(R.id.cell_iv_icon);
            TextView lblDimension = (TextView) view.findViewById(R.id.cell_label_dimension);
            TextView lblFileSize = (TextView) view.findViewById(R.id.cell_label_file_size);
            TextView lblCreationDate = (TextView) view.findViewById(R.id.cell_label_creation_date);
            TextView lblType = (TextView) view.findViewById(R.id.cell_label_type);
            if (item == null) {
                ivIcon.setImageDrawable(null);
                lblDimension.setText(null);
                lblFileSize.setText(null);
                lblCreationDate.setText(null);
                lblType.setText(null);
                return;
            }

            String extension = Utils.getPathExtension(item.name);
            PTPObjectInfo info = (PTPObjectInfo) item.info;
            lblDimension.setText(String.format("%s x %s", info.imagePixWidth, info.imagePixHeight));
            lblFileSize.setText(Utils.getFileSizeText(info.objectCompressedSize));
            lblCreationDate.setText(item.createdDate == null ? null : dateFormat.format(item.createdDate));
            lblType.setText(extension.toUpperCase());

            String savePath = Setting.instance().getMediaThumbnailPath(item.url);
            File file = new File(savePath);
            if (file.exists()) {
                ivIcon.setImage(file);
            } else {
                CommandItem cmdItem = new CommandItem((byte) -45, this, this);
                cmdItem.parameters.add(item.url);
                DSLRClient.instance().addCommand(cmdItem);
            }
        }

        /**
         * Takes the full offered size. padding1 shrinks from 16 to 10 units when either side is
         * under 360. In landscape the row is at most 700 units wide, and each seek bar gets half
         * of what is left after four 32-unit gaps and the 120-unit picker. For a 1000-unit width
         * that is (700 - 128 - 120) / 2 = 226, and the preview is then capped at 204 x 136.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            int p1 = UiUtils.getPixel(360);
            int padding1 = UiUtils.getPixel(16);
            int padding2 = UiUtils.getPixel(32);
            int padding3 = UiUtils.getPixel(24);
            if (width < p1 || height < p1) {
                padding1 = UiUtils.getPixel(10);
            }

            text_from.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_to.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            button_ok.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(36), MeasureSpec.EXACTLY));
            button_back.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(36), MeasureSpec.EXACTLY));
            if (width > height) {
                int w = UiUtils.getPixel(700);
                if (width < w) {
                    w = width;
                }
                pickerView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(120), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY));
                int w1 = ((w - padding2 * 4) - pickerView.getMeasuredWidth()) / 2;
                sbFrom.measure(MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                sbTo.measure(MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

                if (w1 > UiUtils.getPixel(204)) {
                    w1 = UiUtils.getPixel(204);
                }

                ivFrom.measure(MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w1 * 2 / 3, MeasureSpec.EXACTLY));
                ivTo.measure(MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w1 * 2 / 3, MeasureSpec.EXACTLY));
            } else {
                pickerView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(240), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(120), MeasureSpec.EXACTLY));
                int top = UiUtils.getPixel(40) + pickerView.getMeasuredHeight() + padding1;
                int w = width * 4 / 5;
                if (w > p1) {
                    w = p1;
                }
                sbFrom.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                sbTo.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

                // getHeight() returns the size from the previous layout pass, so on the first pass
                // the label and bar terms are zero. For a height of 800 that gives top = 176 and
                // w1 = (800 - 176 - 48 - 32 - 32 - 10) / 2 = 251, capped to 136, so the preview is
                // 204 x 136.
                int w1 = height - top - padding3 * 2 - text_from.getHeight() * 2 - padding1 * 2 - sbFrom.getHeight() * 2 - padding1 * 2 - UiUtils.getPixel(10);
                w1 = w1 / 2;
                if (w1 > UiUtils.getPixel(136)) {
                    w1 = UiUtils.getPixel(136);
                }

                ivFrom.measure(MeasureSpec.makeMeasureSpec(w1 * 3 / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY));
                ivTo.measure(MeasureSpec.makeMeasureSpec(w1 * 3 / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(w1, MeasureSpec.EXACTLY));
            }
        }

        /**
         * In landscape it lays out one row centered within at most 700 units: picker, From bar
         * with its preview centered below it, To bar with its preview. In portrait everything is
         * stacked and centered from 40 units down. In both orientations Back and OK are centered
         * in a 44-unit strip at the top, with OK 8 units from the right edge.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;

            int p1 = UiUtils.getPixel(360);
            int padding1 = UiUtils.getPixel(16);
            int padding2 = UiUtils.getPixel(32);
            int padding3 = UiUtils.getPixel(24);
            if (width < p1 || height < p1) {
                padding1 = UiUtils.getPixel(10);
            }
            if (width > height) {
                int w = UiUtils.getPixel(700);
                if (width < w) {
                    w = width;
                }
                int l;
                int t;
                int w1;
                int h1;
                l = padding2 + (width - w) / 2;
                t = height / 2;
                w1 = pickerView.getMeasuredWidth();
                h1 = pickerView.getMeasuredHeight();
                t -= h1 / 2;
                UiUtils.layoutView(pickerView, l, t, w1, h1);

                l += pickerView.getMeasuredWidth() + padding2;
                w1 = sbFrom.getMeasuredWidth();
                h1 = sbFrom.getMeasuredHeight();
                // Each bar and its preview are centered vertically as one block of bar height +
                // padding1 + preview height.
                t = (height - (h1 + padding1 + ivFrom.getMeasuredHeight())) / 2;
                UiUtils.layoutView(sbFrom, l, t, w1, h1);

                int left1 = l + sbFrom.getMeasuredWidth() / 2;
                int left2 = left1 - ivFrom.getMeasuredWidth() / 2;
                w1 = ivFrom.getMeasuredWidth();
                h1 = ivFrom.getMeasuredHeight();
                UiUtils.layoutView(ivFrom, left2, t + sbFrom.getMeasuredHeight() + padding1, w1, h1);

                // This simplifies to sbFrom's left + sbFrom's width + padding2, so the To bar
                // starts one gap to the right of the From bar.
                l = left2 + (left1 - left2) + sbFrom.getMeasuredWidth() / 2 + padding2;
                w1 = sbTo.getMeasuredWidth();
                h1 = sbTo.getMeasuredHeight();
                t = (height - (h1 + padding1 + ivTo.getMeasuredHeight())) / 2;
                UiUtils.layoutView(sbTo, l, t, w1, h1);

                left1 = l + sbTo.getMeasuredWidth() / 2;
                left2 = left1 - ivTo.getMeasuredWidth() / 2;
                w1 = ivTo.getMeasuredWidth();
                h1 = ivTo.getMeasuredHeight();
                UiUtils.layoutView(ivTo, left2, t + sbTo.getMeasuredHeight() + padding1, w1, h1);

                // From here l holds a y and t an x. The labels sit padding2 above whichever of the
                // picker and the From bar starts lower, and each label starts padding2 right of
                // its bar's left edge.
                l = pickerView.getTop();
                if (l < sbFrom.getTop()) {
                    l = sbFrom.getTop();
                }

                t = pickerView.getLeft();
                w1 = text_from.getMeasuredWidth();
                h1 = text_from.getMeasuredHeight();
                UiUtils.layoutView(text_from, t + padding2 * 2 + pickerView.getMeasuredWidth(), l - padding2, w1, h1);

                w1 = text_to.getMeasuredWidth();
                h1 = text_to.getMeasuredHeight();
                UiUtils.layoutView(text_to, t + padding2 * 2 + pickerView.getMeasuredWidth() + padding2 + sbFrom.getMeasuredWidth(), l - padding2, w1, h1);
            } else {
                top = UiUtils.getPixel(40);
                int w = pickerView.getMeasuredWidth();
                int h = pickerView.getMeasuredHeight();
                UiUtils.layoutView(pickerView, width / 2 - w / 2, top, w, h);

                top = top + h + padding3;
                int w1 = text_from.getMeasuredWidth();
                int h1 = text_from.getMeasuredHeight();
                UiUtils.layoutView(text_from, (width - w1) / 2, top, w1, h1);

                top = top + h1 + padding1;
                w1 = sbFrom.getMeasuredWidth();
                h1 = sbFrom.getMeasuredHeight();
                UiUtils.layoutView(sbFrom, (width - w1) / 2, top, w1, h1);

                top = top + h1 + padding1;
                w1 = ivFrom.getMeasuredWidth();
                h1 = ivFrom.getMeasuredHeight();
                UiUtils.layoutView(ivFrom, (width - w1) / 2, top, w1, h1);

                top = top + h1 + padding3;
                w1 = text_to.getMeasuredWidth();
                h1 = text_to.getMeasuredHeight();
                UiUtils.layoutView(text_to, (width - w1) / 2, top, w1, h1);

                top = top + h1 + padding1;
                w1 = sbTo.getMeasuredWidth();
                h1 = sbTo.getMeasuredHeight();
                UiUtils.layoutView(sbTo, (width - w1) / 2, top, w1, h1);

                top = top + h1 + padding1;
                w1 = ivTo.getMeasuredWidth();
                h1 = ivTo.getMeasuredHeight();
                UiUtils.layoutView(ivTo, (width - w1) / 2, top, w1, h1);
            }

            int w = button_back.getMeasuredWidth();
            int h = button_back.getMeasuredHeight();

            UiUtils.layoutView(button_back, 0, (UiUtils.getPixel(44) - h) / 2, w, h);

            w = button_ok.getMeasuredWidth();
            h = button_ok.getMeasuredHeight();
            UiUtils.layoutView(button_ok, width - w - UiUtils.getPixel(8), (UiUtils.getPixel(44) - h) / 2, w, h);
        }

        /**
         * Consuming every touch keeps taps and scrolls from reaching the grid underneath while the
         * overlay is up.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

        /**
         * An empty filter keeps every item. Otherwise the extension must match, ignoring case.
         * Both bars are reset to span the whole list: for 5 matches, sbFrom runs 0..4 at 0 and
         * sbTo runs 0..4 at 4, so the range starts as oldest to newest. When nothing matches, both
         * ends become null and the previews are blanked.
         */
        private void loadFilters(String filter) {
            _filteredItems.clear();
            for (FileItem item : allItems) {
                String extension = Utils.getPathExtension(item.name);
                if (TextUtils.isEmpty(filter)) {
                    _filteredItems.add(item);
                } else if (TextUtils.equals(filter.toLowerCase(), extension.toLowerCase())) {
                    _filteredItems.add(item);
                }
            }

            sbFrom.setEnabled(true);
            sbTo.setEnabled(true);

            itemFrom = null;
            itemTo = null;
            if (_filteredItems.size() == 0) {
                sbFrom.setEnabled(true);
                sbTo.setEnabled(true);

                setThumbnail(ivFrom, itemFrom);
                setThumbnail(ivTo, itemTo);
            } else {
                Collections.sort(_filteredItems, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem o1, FileItem o2) {
                        // Oldest first, so slider index 0 is the earliest item. Items without a
                        // createdDate go last.
                        if (o1.createdDate == null || o2.createdDate == null) {
                            return o1.createdDate == null ? (o2.createdDate == null ? 0 : 1) : -1;
                        }
                        return o1.createdDate.compareTo(o2.createdDate);
                    }
                });
                itemFrom = _filteredItems.get(0);
                itemTo = _filteredItems.get(_filteredItems.size() - 1);

                sbFrom.setProgress(0);
                sbFrom.setMax(_filteredItems.size() - 1);
                // sbTo's max is raised before its progress is set, since SeekBar clamps progress
                // to the current max, which a previous drag may have lowered.
                sbTo.setMax(_filteredItems.size() - 1);
                sbTo.setProgress(_filteredItems.size() - 1);

                setThumbnail(ivFrom, itemFrom);
                setThumbnail(ivTo, itemTo);
            }
        }

        /**
         * Builds the picker list: the localized "All" label first, then each distinct extension in
         * uppercase, in allItems order, skipping empty ones. It then selects index 0 and loads the
         * unfiltered range.
         */
        public void show() {
            List<String> extensions = new ArrayList<>();
            extensions.add(UiUtils.getString(R.string.all));
            for (FileItem item : allItems) {
                String extension = Utils.getPathExtension(item.name);
                if (TextUtils.isEmpty(extension)) {
                    continue;
                }

                extension = extension.toUpperCase();
                if (!extensions.contains(extension)) {
                    extensions.add(extension);
                }
            }

            pickerView.setData(0, extensions, 0);
            loadFilters("");
        }

        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            Uri url = (Uri) commandItem.parameters.get(0);
            String savePath = Setting.instance().getMediaThumbnailPath(url);
            File file = new File(savePath);
            if (!file.exists()) {
                return;
            }

            // Either end, or both, can match the downloaded Uri, so both are checked.
            if (TextUtils.equals(url.toString(), itemFrom.url.toString())) {
                setThumbnail(ivFrom, itemFrom);
            }

            if (TextUtils.equals(url.toString(), itemTo.url.toString())) {
                setThumbnail(ivTo, itemTo);
            }
        }

        /**
         * _filteredItems is oldest first, so walking from end down to start makes items newest
         * first, the same order as the listing. For start 2 and end 5, items becomes entries 5, 4,
         * 3, 2. The overlay is then hidden, and a single processCache is scheduled 500 ms later
         * for the new rows.
         */
        public void confirmFilter() {
            if (itemFrom == null || itemTo == null) {
                return;
            }

            int start = _filteredItems.indexOf(itemFrom);
            int end = _filteredItems.indexOf(itemTo);

            items.clear();
            for (int i = end; i >= start; i--) {
                items.add(_filteredItems.get(i));
            }
            adapter.notifyDataSetChanged();

            CommandItem.removeTarget(this);
            setVisibility(View.INVISIBLE);
            handler.removeCallbacks(cacheRunnable);
            handler.postDelayed(cacheRunnable, 500);
        }

        /**
         * Position 0 is the "All" label, so it maps to an empty filter. Other entries pass their
         * uppercase extension, which loadFilters compares ignoring case.
         */
        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            if (position == 0) {
                loadFilters("");
            } else {
                loadFilters(data.toString());
            }
        }

        /**
         * Keeps From at or before To. When a From drag ends, sbTo's max becomes the number of
         * items after From. For 10 items with From at index 3, sbTo runs 0..6, and progress 6
         * picks index 9. When a To drag ends, sbFrom's max becomes To's index.
         */
        private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by setMax or setProgress in code arrive with fromUser false. They
                // are ignored so that clamping never moves itemFrom or itemTo.
                if (!fromUser) {
                    return;
                }

                if (seekBar == sbFrom) {
                    FileItem item = _filteredItems.get(progress);
                    itemFrom = item;
                    setThumbnail(ivFrom, item);
                }

                if (seekBar == sbTo) {
                    int start = _filteredItems.indexOf(itemFrom);
                    FileItem item = _filteredItems.get(progress + start);
                    itemTo = item;
                    setThumbnail(ivTo, item);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == sbFrom) {
                    FileItem item = _filteredItems.get(seekBar.getProgress());
                    itemFrom = item;
                    setThumbnail(ivFrom, itemFrom);

                    int start = _filteredItems.indexOf(itemFrom);
                    sbTo.setMax(_filteredItems.size() - start - 1);
                }

                if (seekBar == sbTo) {
                    int start = _filteredItems.indexOf(itemFrom);
                    FileItem item = _filteredItems.get(seekBar.getProgress() + start);
                    itemTo = item;
                    setThumbnail(ivTo, itemTo);

                    int count = _filteredItems.indexOf(itemTo);
                    sbFrom.setMax(count);
                }
            }
        };
    }

    /**
     * Does nothing while a load is running or disablePopupAnimation is set. The spinner is turned
     * on before the scheme check. The last path segment is parsed as a long and cast to int,
     * keeping the low 32 bits, so "4294967295" becomes -1. The folder id and two further values
     * are sent to DSLRClient, and onLoadFiles receives the result.
     */
    @Override
    public void load() {
        if (loading) {
            return;
        }

        if (disablePopupAnimation) {
            return;
        }

        if (!refreshCtrl.isRefreshing()) {
            refreshCtrl.setRefreshing(true);
        }

        if (url == null || !TextUtils.equals("ptp", url.getScheme())) {
            return;
        }

        loading = true;
        refreshCtrl.setRefreshing(true);
        CommandItem cmdItem = new CommandItem((byte) -44, this, onLoadFiles);
        int parentID = 0;
        if (url != null) {
            parentID = (int) (Long.parseLong(url.getLastPathSegment()));
        }
        cmdItem.parameters.add(parentID);
        cmdItem.parameters.add(0xffffffff);
        cmdItem.parameters.add(0);

        DSLRClient.instance().addCommand(cmdItem);
    }

    @Override
    public void hashTag() {
        hashTag("CameraAlbumFragment");
    }

    /**
     * Registers for file changes so deletions reach onFileChanged. onExit removes the same
     * listener, so each enter should be paired with an exit.
     */
    @Override
    protected void onEntered() {
        FileHandle.sharedInstance().addOnFileChangedListener(this);
        setGridMode();
        load();
    }

    @Override
    protected void onExit() {
        FileHandle.sharedInstance().removeOnFileChangedListener(this);
        super.onExit();
    }

    /**
     * Returns the existing view when there is one, so the views, adapter and lists survive the
     * view being requested again. The layout root must be a RelativeLayout, because the filter
     * overlay is added to it on top of everything. setEditing(false) runs only after the toolbar,
     * nav buttons and adapter exist, since it uses them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (fragmentView != null) {
            return fragmentView;
        }

        fragmentView = inflater.inflate(R.layout.view_camera_album, null);
        content_loading = (RelativeLayout) fragmentView.findViewById(R.id.content_loading);
        content_loading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        content_loading.setVisibility(View.INVISIBLE);
        filterView = new FilterView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ((RelativeLayout) fragmentView).addView(filterView, lp);
        filterView.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) content_loading.findViewById(R.id.progress_bar);
        progressBar.setProgress(0);
        text_loading = (TextView) content_loading.findViewById(R.id.text_loading);

        navBack = (BarButton) fragmentView.findViewById(R.id.nav_back);
        navBack.setMaxWidth(UiUtils.getPixel(120));
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the back button doubles as the select-all or select-none toggle,
                // and updateButtonState sets its label.
                if (editing) {
                    selectAll();
                } else {
                    goback();
                }
            }
        });

        navEdit = (BarButton) fragmentView.findViewById(R.id.nav_edit);
        navEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(!editing);
            }
        });

        refreshCtrl = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refresh_ctrl);
        refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loading) {
                    refreshCtrl.setRefreshing(false);
                } else {
                    load();
                }
            }
        });

        navTitle = (TextView) fragmentView.findViewById(R.id.nav_title);

        toolbar = (LinearLayout) fragmentView.findViewById(R.id.tool_bar);

        gridView = (SwipeGridView) fragmentView.findViewById(R.id.grid_view);

        navBack.setText(getPreviousFragmentTitle());
        navTitle.setText(title);

        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onItemPressed(position);
                return true;
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once scrolling stops, a pending delayed run is replaced by an immediate one, so
                // info and thumbnails are requested for the rows now on screen.
                if (scrollState == SCROLL_STATE_IDLE) {
                    handler.removeCallbacks(cacheRunnable);
                    handler.post(cacheRunnable);
                    scrolling = false;
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        setEditing(false);
        setGridMode();
        return fragmentView;
    }

    /**
     * A column count of -1 is GridView's AUTO_FIT, so the number of columns follows
     * referredRowWidth. The adapter is told to rebind so cells pick up the row height.
     */
    public void setGridMode() {
        gridView.rowHeight = UiUtils.getPixel(136);
        gridView.referredRowWidth = UiUtils.getPixel(140);
        gridView.setNumColumns(-1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows always use section 0. Selection lookups compare IndexPaths with equals, so every
     * IndexPath must come from here.
     */
    public IndexPath indexPathFromRow(int position) {
        IndexPath indexPath = new IndexPath(0, position);
        return indexPath;
    }

    /**
     * Clears the selection when every row is already selected, and otherwise selects all rows.
     * With 3 of 5 selected, all 5 become selected.
     */
    private void selectAll() {
        if (adapter.getCount() == selectedItems.size()) {
            // select none
            selectedItems.clear();
        } else {
            // select all
            int count = adapter.getCount();
            selectedItems.clear();
            for (int i = 0; i < count; i++) {
                selectedItems.add(indexPathFromRow(i));
            }
        }

        updateButtonState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only deletions are handled. Edit mode is left first, which also clears the selection. The
     * parameter is a list whose Integer entries are PTP object ids, and other entries are skipped.
     * For each id, the first match in allItems and the first in items are collected, and both
     * lists then drop them.
     */
    @Override
    public void onFileChanged(int type, Uri url, FileItem item, Object parameter) {
        if (type == FileHandle.FILE_CHANGED_DELETE) {
            if (editing) {
                setEditing(false);
            }

            // the parameter holds the object ids of the deleted files
            List<Object> items = (List<Object>) parameter;
            List<FileItem> objects = new ArrayList<>();
            for (Object obj : items) {
                if (!(obj instanceof Integer)) {
                    continue;
                }

                int objectID = ((Integer) obj).intValue();
                for (FileItem fi : allItems) {
                    PTPObjectInfo info = (PTPObjectInfo) fi.info;
                    if (info.Id == objectID) {
                        objects.add(fi);
                        break;
                    }
                }
                for (FileItem fi : this.items) {
                    PTPObjectInfo info = (PTPObjectInfo) fi.info;
                    if (info.Id == objectID) {
                        objects.add(fi);
                        break;
                    }
                }
            }

            allItems.removeAll(objects);
            this.items.removeAll(objects);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks only at cells currently on screen. A row with an empty name gets a file-info request
     * carrying its object id. A named row with a thumbnail size above zero and no cached file gets
     * a thumbnail request carrying its Uri. Rows whose camera thumbnail size is 0 get nothing. The
     * two kinds are handed to DSLRClient as separate batches.
     */
    private void processCache() {
        int count = gridView.getChildCount();
        String scheme = null;
        if (url != null) {
            scheme = url.getScheme();
        }
        DSLRClient client = DSLRClient.instance();
        List<CommandItem> items0 = new ArrayList<>();
        List<CommandItem> items1 = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View view = gridView.getChildAt(i);
            if (!(view instanceof MenuListItemView)) {
                continue;
            }

            MenuListItemView rowView = (MenuListItemView) view;
            ViewHolder holder = (ViewHolder) rowView.info;
            if (holder.indexPath.row >= items.size()) {
                continue;
            }

            FileItem fileItem = this.items.get(holder.indexPath.row);
            PTPObjectInfo info = (PTPObjectInfo) fileItem.info;

            if (TextUtils.isEmpty(fileItem.name)) {
                // info not loaded
                CommandItem cmdItem = new CommandItem((byte) 115, this, fileInfoRetrieved);
                cmdItem.parameters.add(info.Id);
                items0.add(cmdItem);
                Log.d(TAG, "[processCache]CMD_GetFileInfo:" + holder.indexPath.row);
            } else if (info.thumbCompressedSize > 0) {
                // thumbnail not loaded
                String savePath = Setting.instance().getMediaThumbnailPath(fileItem.url);
                File file = new File(savePath);
                if (!file.exists()) {
                    CommandItem cmdItem = new CommandItem((byte) -45, this, thumbnailCached);
                    cmdItem.parameters.add(fileItem.url);
                    items1.add(cmdItem);
                    Log.d(TAG, "[processCache]CMD_Ex_CacheThumbail:" + holder.indexPath.row);
                }
            }
        }

        client.addCommands(items0, true, 115);
        client.addCommands(items1, true, -45);
    }

    /**
     * Only acts in edit mode. Every toolbar button is enabled exactly when something is selected.
     * The back label reads "unselect all" when every row is selected. Otherwise it reads "select
     * all" with a count, for example "select all(3/10)", or plain "select all" when nothing is
     * selected.
     */
    private void updateButtonState() {
        if (!editing) {
            return;
        }

        boolean e0 = false;
        boolean e1 = false;
        boolean e2 = false;
        boolean e3 = false;
        if (selectedItems.size() > 0) {
            e0 = true;
            e1 = true;
            e2 = true;
            e3 = true;
        }

        if (selectedItems.size() > 0) {
            if (selectedItems.size() == items.size()) {
                navBack.setText(R.string.unselect_all);
            } else {
                String fmt = "%s(%d/%d)";
                String str = getResources().getString(R.string.select_all);
                String title = String.format(fmt, str, selectedItems.size(), items.size());
                navBack.setText(title);
            }
        } else {
            navBack.setText(R.string.select_all);
        }

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The cast holds because setEditing fills the toolbar only with BarButtons.
            BarButton btn = (BarButton) toolbar.getChildAt(i);
            if (btn.id == 100) {
                btn.setEnabled(e0);
            }

            if (btn.id == 101) {
                btn.setEnabled(e1);
            }

            if (btn.id == 103) {
                btn.setEnabled(e2);
            }

            if (btn.id == 102) {
                btn.setEnabled(e3);
            }
        }
    }

    /**
     * Clears the selection and rebuilds the toolbar on every call. Edit mode gets equal-weight
     * copy, trash and share buttons, and normal mode gets a single sort button. The adapter is
     * then rebound so every cell shows or hides its check mark.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        selectedItems.clear();
        toolbar.removeAllViews();
        if (this.editing) {
            navBack.getImageView().setVisibility(View.GONE);
            navBack.setText(R.string.select_all);
            navEdit.setText(R.string.done);

            BarButton copy = new BarButton(getContext());
            copy.id = 100;
            copy.setTintColor(R.color.theme);
            copy.setImage(R.drawable.action_copy);
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copy();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            toolbar.addView(copy, lp);

            BarButton trash = new BarButton(getContext());
            trash.id = 103;
            trash.setTintColor(R.color.theme);
            trash.setImage(R.drawable.action_trash);
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trash();
                }
            });
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            toolbar.addView(trash, lp);

            BarButton share = new BarButton(getContext());
            share.id = 102;
            share.setTintColor(R.color.theme);
            share.setImage(R.drawable.action_share);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            toolbar.addView(share, lp);

            updateButtonState();
        } else {
            navBack.getImageView().setVisibility(View.VISIBLE);
            navBack.setText(getPreviousFragmentTitle());
            navEdit.setText(R.string.edit);

            BarButton sort = new BarButton(getContext());
            sort.id = 104;
            sort.setTintColor(R.color.theme);
            sort.setImage(R.drawable.action_sort);
            sort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSortFiles();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            toolbar.addView(sort, lp);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Removing the deleted files from the grid is done in onFileChanged, which receives their
     * object ids.
     */
    private void trash() {
        List<Uri> urls = getSelectedUrls();
        FileHandle.sharedInstance().deleteFiles(urls, this);
    }

    /**
     * URLs come out in the order rows were selected, not in grid order.
     */
    public List<Uri> getSelectedUrls() {
        List<Uri> selectedUrls = new ArrayList<>();
        for (IndexPath indexPath : selectedItems) {
            FileItem item = items.get(indexPath.row);
            selectedUrls.add(item.url);
        }

        return selectedUrls;
    }

    /**
     * Queues a copy task for the selected URLs and then opens the storage picker in Save mode. The
     * copy button is disabled while nothing is selected.
     */
    private void copy() {
        FileTask task = new FileTask();
        task.action = FileTask.ActionType.Copy;
        List<Uri> urls = getSelectedUrls();
        for (Uri uri : urls) {
            task.items.add(uri);
        }
        FileHandle.sharedInstance().addFileTask(task);

        StorageFragment fragment = new StorageFragment();
        fragment.pickerType = StorageFragment.StoragePickerType.Save;
        showNextFragment(fragment);
    }

    private void share() {
        List<Uri> urls = getSelectedUrls();
        if (urls.size() == 0) {
            return;
        }

        FileHandle.sharedInstance().shareFiles(urls, this);
    }

    private void sortItems() {
        List<FileItem> fileInfos = new ArrayList<>();
        for (FileItem item : allItems) {
            PTPObjectInfo info = (PTPObjectInfo) item.info;
            for (int i = 0; i < items.size(); i++) {
                FileItem _item = items.get(i);
                PTPObjectInfo info1 = (PTPObjectInfo) _item.info;
                if (info.Id == info1.Id) {
                    if (TextUtils.isEmpty(_item.name)) {
                        items.remove(i);
                        fileInfos.add(item);
                    }
                    break;
                }
            }
        }
    }

    /**
     * With fewer than 10 files the filter is skipped: the whole list is shown and a cache pass is
     * scheduled. Otherwise the filter overlay opens on the full list.
     */
    private void showSortDialog() {
        if (allItems.size() < 10) {
            items.clear();
            items.addAll(allItems);
            adapter.notifyDataSetChanged();

            handler.removeCallbacks(cacheRunnable);
            handler.postDelayed(cacheRunnable, 500);
            return;
        }

        filterView.setVisibility(View.VISIBLE);
        filterView.show();
    }

    /**
     * The filter needs names and dates, so when any entry in allItems still has no name, every
     * file's info is fetched first behind the progress overlay. onLoadAllFileInfos then continues
     * to showSortDialog.
     */
    private void onSortFiles() {
        boolean needLoadItems = false;
        for (FileItem item : allItems) {
            if (TextUtils.isEmpty(item.name)) {
                needLoadItems = true;
                break;
            }
        }

        if (needLoadItems) {
            progressBar.setProgress(0);
            content_loading.setVisibility(View.VISIBLE);
            CommandItem cmdItem = new CommandItem((byte) 113, this, onLoadAllFileInfos);
            cmdItem.parameters.add(-1);
            cmdItem.parameters.add(0);
            cmdItem.parameters.add(0);
            cmdItem.transferListener = onLoadingFiles;
            DSLRClient.instance().addCommand(cmdItem);
        } else {
            showSortDialog();
        }
    }

    /**
     * Returns null when the row is not on screen. Callers then update only the selection list, and
     * the next bind draws the cell.
     */
    private ViewHolder viewHolderForIndexPath(IndexPath indexPath) {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            ViewHolder holder = null;
            if (view instanceof PhotoItemView) {
                holder = (ViewHolder) ((PhotoItemView) view).info;
            }

            if (holder != null && indexPath.equals(holder.indexPath)) {
                return holder;
            }
        }

        return null;
    }

    /**
     * Set after a long press changes the selection. Taps within 500 ms of it are ignored. Entering
     * edit mode by long press resets it to 0 so the next tap counts.
     */
    private long lastPressTimestamp = 0;

    /**
     * In edit mode it toggles the row's selection and repaints just that cell, if visible, instead
     * of rebinding the grid. The check icon's ancestor MenuListItemView gets the background tint.
     * Outside edit mode it opens a photo viewer over every row in items, using URLs built from the
     * host, folder id and object id, and starting at the tapped row. If no host is known, a
     * command is sent to DSLRClient and nothing opens.
     */
    private void onItemSelected(int position) {
        if (scrolling) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastPressTimestamp < 500) {
            return;
        }

        IndexPath indexPath = indexPathFromRow(position);
        if (editing) {
            // select or unselect
            boolean isSelected = itemIsSelected(indexPath);
            if (isSelected) {
                for (int i = 0; i < selectedItems.size(); i++) {
                    IndexPath ip = selectedItems.get(i);
                    if (ip.equals(indexPath)) {
                        selectedItems.remove(i);
                        break;
                    }
                }
            } else {
                selectedItems.add(indexPath);
            }

            isSelected = !isSelected;
            ViewHolder holder = viewHolderForIndexPath(indexPath);
            if (holder != null) {
                View view = (View) holder.ivCheck.getParent();
                while (view != null) {
                    if (view instanceof MenuListItemView) {
                        break;
                    }

                    view = (View) view.getParent();
                }

                if (isSelected) {
                    holder.ivCheck.setImageResource(R.drawable.file_check_on);
                    if (view != null) {
                        view.setBackgroundColor(Color.argb(30, 0, 0, 0));
                    }
                } else {
                    holder.ivCheck.setImageResource(R.drawable.file_check_off);
                    if (view != null) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            updateButtonState();
        } else {
            // display image in next view
            FileItem item = items.get(position);
            // This local list of PhotoItems hides the field, so the field is reached as this.items
            // below.
            List<PhotoItem> items = new ArrayList<>();
            int currentIndex = 0;
            String host = DSLRClient.host();
            if (TextUtils.isEmpty(host)) {
                DSLRClient.instance().addCommand(new CommandItem((byte) 1, null, null));
                return;
            }
            int parentID = (int) (Long.parseLong(url.getLastPathSegment()) & 0x00000000FFFFFFFF);
            for (int i = 0; i < this.items.size(); i++) {
                PTPObjectInfo objectInfo = (PTPObjectInfo) this.items.get(i).info;
                Uri _url = DSLRClient.getPTPUrl(host, parentID, objectInfo.Id);
                if (i == position) {
                    currentIndex = i;
                }

                PhotoItem photoItem = new PhotoItem(_url);
                items.add(photoItem);
            }

            PhotoFragment fragment = new PhotoFragment();
            fragment.currentIndex = currentIndex;
            fragment.setItems(items);

            showNextFragment(fragment);
        }
    }

    /**
     * Outside edit mode a long press only enters edit mode. In edit mode it walks back from the
     * pressed row over the run of rows sharing its selection state and flips them all. With rows
     * 0-1 selected and 2-4 not, a long press on row 4 selects 4, 3 and 2 and stops at row 1.
     * Always returns true so no click follows.
     */
    private boolean onItemPressed(int position) {
        if (scrolling) {
            return true;
        }

        if (!editing) {
            lastPressTimestamp = 0;
            setEditing(true);
            return true;
        }

        IndexPath indexPath = indexPathFromRow(position);
        boolean isSelected = itemIsSelected(indexPath);

        // extend the selection backwards over the items sharing the pressed item's state
        List<IndexPath> list = new ArrayList<>();
        for (int i = position; i >= 0; i--) {
            boolean _isSelected = itemIsSelected(indexPathFromRow(i));
            if (_isSelected != isSelected) {
                break;
            }

            IndexPath ip = indexPathFromRow(i);
            list.add(ip);
            ViewHolder holder = viewHolderForIndexPath(ip);
            if (holder != null) {
                View view = (View) holder.ivCheck.getParent();
                while (view != null) {
                    if (view instanceof MenuListItemView) {
                        break;
                    }

                    view = (View) view.getParent();
                }

                if (!isSelected) {
                    holder.ivCheck.setImageResource(R.drawable.file_check_on);
                    if (view != null) {
                        view.setBackgroundColor(Color.argb(30, 0, 0, 0));
                    }
                } else {
                    holder.ivCheck.setImageResource(R.drawable.file_check_off);
                    if (view != null) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }

        if (isSelected) {
            // unselect
            for (IndexPath ip1 : list) {
                for (IndexPath ip2 : selectedItems) {
                    if (ip2.equals(ip1)) {
                        // Removing and breaking straight away avoids modifying selectedItems while
                        // its iterator is still in use.
                        selectedItems.remove(ip2);
                        break;
                    }
                }
            }
        } else {
            // select
            selectedItems.addAll(list);
        }

        updateButtonState();
        lastPressTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Makes the menu's row the only selection and closes the menu.
     */
    private void onFileMenuClicked(MenuListItemView rowView, int which) {
        ViewHolder holder = (ViewHolder) rowView.info;
        selectedItems.clear();
        selectedItems.add(holder.indexPath);
        rowView.dismissMenu();
    }

    /**
     * Linear scan using IndexPath.equals, so a cost of one comparison per selected row on every
     * call.
     */
    private boolean itemIsSelected(IndexPath ip1) {
        for (IndexPath ip2 : selectedItems) {
            if (ip1.equals(ip2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Month, day and time with no year. SimpleDateFormat is not thread-safe, and here it is used
     * from cell binding and preview updates.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * Subviews of one grid cell, found once and stored in the cell's info field. indexPath is
     * rewritten on each bind, which is how the callbacks map a visible cell back to its row in
     * items.
     */
    class ViewHolder {
        IndexPath indexPath;
        TextView lblDimension;
        TextView lblFileSize;
        TextView lblCreationDate;
        TextView lblType;
        DensityImageView ivIcon;
        ImageView ivCheck;
    }

    /**
     * Labels come from the item's PTP info, and the type is the uppercase extension of its name,
     * so the item must already have a name. A cached thumbnail is shown center-cropped. Without
     * one, the generic photo icon is shown centered.
     */
    private void updateViewHolder(ViewHolder holder, FileItem item) {
        String extension = Utils.getPathExtension(item.name);
        PTPObjectInfo info = (PTPObjectInfo) item.info;
        holder.lblDimension.setText(String.format("%s x %s", info.imagePixWidth, info.imagePixHeight));
        holder.lblFileSize.setText(Utils.getFileSizeText(info.objectCompressedSize));
        holder.lblCreationDate.setText(item.createdDate == null ? null : dateFormat.format(item.createdDate));
        holder.lblType.setText(extension.toUpperCase());

        String savePath = Setting.instance().getMediaThumbnailPath(item.url);
        File file = new File(savePath);
        if (!file.exists()) {
            file = null;
        }

        if (file == null) {
            holder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
            holder.ivIcon.setImage(R.drawable.file_grid_photo);
        } else {
            holder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            holder.ivIcon.setImage(file);
        }
    }

    /**
     * Binds items to the grid. The count is items.size(), so every notifyDataSetChanged must
     * follow a change to items.
     */
    private final class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * A cell is reused only when it is a PhotoItemView, and the holder is built just once per
         * new cell. Layout params are reset only when the grid's column width or rowHeight differ.
         * Labels are blanked first so a recycled cell shows nothing from its previous row. Unnamed
         * items show the placeholder, and processCache requests their info separately.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            getItemViewType(position);
            if (!(convertView instanceof PhotoItemView)) {
                PhotoItemView itemView = new PhotoItemView(getContext());
                convertView = itemView;

                ViewHolder holder = new ViewHolder();
                holder.ivIcon = (DensityImageView) itemView.findViewById(R.id.cell_iv_icon);
                holder.lblDimension = (TextView) itemView.findViewById(R.id.cell_label_dimension);
                holder.lblFileSize = (TextView) itemView.findViewById(R.id.cell_label_file_size);
                holder.lblCreationDate = (TextView) itemView.findViewById(R.id.cell_label_creation_date);
                holder.lblType = (TextView) itemView.findViewById(R.id.cell_label_type);
                holder.ivCheck = (ImageView) itemView.findViewById(R.id.cell_iv_check);
                itemView.info = holder;
            }

            PhotoItemView rowView = (PhotoItemView) convertView;
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
            if (lp == null) {
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (lp.height != gridView.rowHeight || lp.width != gridView.getColumnWidth()) {
                lp.width = gridView.getColumnWidth();
                lp.height = gridView.rowHeight;
                rowView.setLayoutParams(lp);
            }

            ViewHolder holder = (ViewHolder) rowView.info;
            holder.indexPath = indexPathFromRow(position);
            holder.lblDimension.setText("");
            holder.lblFileSize.setText("");
            holder.lblCreationDate.setText("");
            holder.lblType.setText("");
            if (editing) {
                holder.ivCheck.setVisibility(View.VISIBLE);
                if (itemIsSelected(holder.indexPath)) {
                    holder.ivCheck.setImageResource(R.drawable.file_check_on);
                    rowView.setBackgroundColor(Color.argb(30, 0, 0, 0));
                } else {
                    holder.ivCheck.setImageResource(R.drawable.file_check_off);
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder.ivCheck.setVisibility(View.INVISIBLE);
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }

            FileItem item = items.get(position);
            if (TextUtils.isEmpty(item.name)) {
                holder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
                holder.ivIcon.setImage(R.drawable.file_grid_photo);
            } else {
                updateViewHolder(holder, item);
            }

            return convertView;
        }
    }
}
