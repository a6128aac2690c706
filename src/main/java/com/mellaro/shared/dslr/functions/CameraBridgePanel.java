/*
 * Provides a camera-bridge panel that triggers shots on networked cameras and lets the user set
 * the trigger mode, the delay between cameras and, in continuous mode, which cameras to use. The
 * root table lists the mode, the interval and the selected cameras. Tapping a row, or the add
 * button, slides a sub-page in over it, and each sub-page's back action calls pushBack to slide
 * the table back. The panel's mode, interval and camera lists are shared by every page and by the
 * background shoot task. ShootTask connects to each target device, sends one request header plus a
 * shot payload, waits, and then closes every socket it opened.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.ByteUtils;
import com.mellaro.shared.common.SoundEffect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.ShotInfo;
import com.mellaro.shared.dslr.core.ShotItem;
import com.mellaro.shared.dslr.core.commands.RequestBase;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.socket.NativeSocket;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.MagicTextView;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter for its own root table. Its row count and row views depend on mode and
 * _selectedCameras, so those fields drive what the table shows.
 */
public class CameraBridgePanel extends FunctionBasePanel implements TableViewAdapter {
    /**
     * Trigger mode, where 0 shows as sync and 1 as continuous, matching the row order in
     * BridgeModeView. Only 1 restricts shooting to _selectedCameras and adds the per-camera delay,
     * while any value above 0 shows the interval and camera rows.
     */
    public int mode;
    /**
     * Delay between cameras in continuous mode, labelled in ms in the root table. It defaults to
     * 500 and is overwritten by BridgeIntervalView whenever the field parses as an int.
     */
    public int interval;

    FrameLayout _contentView;
    TableView _listView;
    BarButton _btnAdd;
    BarButton _btnDelete;
    /**
     * Cameras chosen through CameraTableView, in the order they were picked. Continuous mode
     * shoots only these, and the root table shows them from row 2 on.
     */
    List<DeviceInfo> _selectedCameras;
    /**
     * Devices still offered by the camera picker. Picking a device moves it from here into
     * _selectedCameras, so it is not offered again.
     */
    List<DeviceInfo> _cameraList;
    /**
     * Sub-page currently slid over the root table, or null. Each push removes any leftover page
     * first, so the content frame holds at most the list and one sub-page.
     */
    FrameLayout _subview;
    View _subview1;
    /**
     * Guards against overlapping shoot tasks. It is set before the task starts and cleared in the
     * task's onPostExecute.
     */
    boolean _shooting;

    public CameraBridgePanel(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Builds the view tree: the content frame holds the root table, and the two bar buttons sit
     * directly on the panel. Both buttons start hidden, and only pushBack makes the add button
     * visible again.
     */
    private void init() {
        this._selectedCameras = new ArrayList<>();
        this._cameraList = new ArrayList<>();
        this._shooting = false;
        this.interval = 500;

        this._contentView = new FrameLayout(getContext());
        addView(this._contentView);

        this._listView = new TableView(getContext());
        this._listView.setAdapter(this);
        this._contentView.addView(this._listView);

        this._btnAdd = new BarButton(getContext());
        this._btnAdd.setImage(R.drawable.icon_add);
        this._btnAdd.setPadding(UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4));
        this._btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addCamera();
            }
        });
        addView(this._btnAdd);

        this._btnDelete = new BarButton(getContext());
        this._btnDelete.setImage(R.drawable.icon_remove);
        this._btnDelete.setPadding(UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4));
        this._btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        addView(this._btnDelete);

        // Both buttons start hidden because the initial mode is 0, and the add button is only
        // offered in continuous mode.
        this._btnDelete.setVisibility(View.GONE);
        this._btnAdd.setVisibility(View.GONE);
    }

    /**
     * Starts one shot round off the calling thread. The call is ignored in continuous mode with no
     * cameras picked, and while a previous round is still running.
     */
    public void shoot() {
        if (mode == 1) {
            if (_selectedCameras.size() == 0) {
                return;
            }
        }
        // A second tap during a round returns here without a sound or a new task, so sockets from
        // two rounds never overlap.
        if (_shooting) {
            return;
        }

        SoundEffect.play(SoundEffect.SOUND_CAMERA_SHOOT);

        // The flag is set before the task is queued, so a tap arriving before the task runs is
        // already rejected.
        _shooting = true;

        new ShootTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes the picker's source from the saved device settings. onAttachedToWindow clears this
     * list, so a load made before the panel is attached is discarded.
     */
    public void load() {
        _cameraList.clear();
        _cameraList.addAll(Setting.instance().devices);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attaching resets both camera lists, so a freshly attached panel starts with no picked
        // cameras and nothing to pick until load runs.
        CommandItem.removeTarget(this);

        this._selectedCameras.clear();
        this._cameraList.clear();
    }

    /**
     * Pushes the camera picker using the same slide as onTableViewSelected. The list and the
     * picker move left together, and the list leaves the frame once the slide ends.
     */
    private void addCamera() {
        if (_subview != null) {
            _contentView.removeView(_subview);
            _subview = null;
        }

        // Hides the add button while the picker is shown. pushBack decides on the way back whether
        // to show it again.
        _subview = new CameraTableView(getContext());
        _btnAdd.setVisibility(GONE);

        _contentView.addView(_subview);
        // The new page is measured and laid out at once to the frame's current size, because no
        // layout pass has run for it yet and it must have a size before it slides.
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _subview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _subview.layout(0, 0, width, height);
        // Starts the page one full width to the right, just outside the frame, so animator2 slides
        // it from width to 0.
        _subview.setX(width);

        // Moves the list from 0 to -width while the page moves from width to 0, so the two stay
        // edge to edge. With a 320 px frame, at the midpoint the list is at -160 and the page at
        // 160.
        ValueAnimator animator1 = ValueAnimator.ofFloat(0, -width).setDuration(200);
        ValueAnimator animator2 = ValueAnimator.ofFloat(width, 0).setDuration(200);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The null check covers the case where _subview is cleared while this update is
                // still firing.
                if (_subview != null) {
                    _subview.setX(value);
                }
            }
        });

        // The set's 200 ms duration and decelerate curve apply to both child animators, so they
        // start and end together.
        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);

        animatorSet.playTogether(animator1, animator2);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Removing the list only at the end keeps it attached during the slide. pushBack's
                // early return relies on this, so a back tap during a forward slide is ignored.
                _contentView.removeView(_listView);
                _contentView.requestLayout();

                // The picker is filled only after the slide, so its rows are built once it has
                // reached its final position.
                if (_subview instanceof CameraTableView) {
                    ((CameraTableView) _subview).load();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.start();
    }

    /**
     * Sizes the panel to its full spec and the content frame to a fixed 320-wide column. The
     * column's height is the panel height minus a margin above and below, with the margin reduced
     * on landscape phones.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
        int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);

        _btnAdd.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED));
        _btnDelete.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED));

        // The margin is getPixel(40) on tablets and portrait phones, and getPixel(10) on phones
        // wider than tall. For a 600-tall panel with a 20 margin, the column is 560 tall.
        int offset = UiUtils.getPixel(40);
        if (!UiUtils.isTablet()) {
            if (defaultWidth > defaultHeight) {
                offset = UiUtils.getPixel(10);
            }
        }

        // Both children are measured to the same exact column size, so the list and a sub-page are
        // interchangeable during a slide.
        _contentView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight - 2 * offset, MeasureSpec.EXACTLY));

        // Only the first two children are measured, which covers the most the frame holds: the
        // list plus one sub-page.
        if (_contentView.getChildCount() > 0) {
            _contentView.getChildAt(0).measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight - 2 * offset, MeasureSpec.EXACTLY));
        }
        if (_contentView.getChildCount() > 1) {
            _contentView.getChildAt(1).measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight - 2 * offset, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(defaultWidth, defaultHeight);
    }

    /**
     * Places both bar buttons at the same top-right spot, centres the content column, and places
     * the frame's children inside it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        int btnWidth = _btnAdd.getMeasuredWidth();
        int btnHeight = _btnAdd.getMeasuredHeight();
        // The add and delete buttons share one position, so the code keeps at most one of them
        // visible.
        UiUtils.layoutView(_btnAdd, width - UiUtils.getPixel(70), UiUtils.getPixel(10), btnWidth, btnHeight);

        btnWidth = _btnDelete.getMeasuredWidth();
        btnHeight = _btnDelete.getMeasuredHeight();
        UiUtils.layoutView(_btnDelete, width - UiUtils.getPixel(70), UiUtils.getPixel(10), btnWidth, btnHeight);

        int contentWidth = _contentView.getMeasuredWidth();
        int contentHeight = _contentView.getMeasuredHeight();
        // Centres the column. For example, a 1000-wide panel with a 320-wide column puts it at x =
        // 340.
        UiUtils.layoutView(_contentView, (width - contentWidth) / 2, (height - contentHeight) / 2, contentWidth, contentHeight);

        View child1 = null;
        View child2 = null;

        if (_contentView.getChildCount() > 0) {
            child1 = _contentView.getChildAt(0);
        }
        if (_contentView.getChildCount() > 1) {
            child2 = _contentView.getChildAt(1);
        }

        // With two children, the first is parked one width to the left and the second fills the
        // column. In addCamera and onTableViewSelected the list is the first child, while pushBack
        // re-adds the list after the sub-page, so there the list is second.
        if (child2 != null) {
            UiUtils.layoutView(child1, -contentWidth, 0, contentWidth, contentHeight);
            UiUtils.layoutView(child2, 0, 0, contentWidth, contentHeight);
        } else {
            UiUtils.layoutView(child1, 0, 0, contentWidth, contentHeight);
        }

    }

    /**
     * Row view with a label and a check mark that is hidden until setChecked(true). It is used by
     * both the mode list and the camera picker.
     */
    private class CheckedView extends FrameLayout {
        private TextView _textView;
        private ImageView _accessaryView;

        public CheckedView(@NonNull Context context) {
            super(context);

            this._textView = new TextView(getContext());
            this._accessaryView = new ImageView(context);

            addView(this._textView);
            addView(this._accessaryView);

            this._textView.setTextColor(Color.WHITE);
            this._textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            this._textView.setGravity(Gravity.CENTER_VERTICAL);
            this._accessaryView.setImageResource(R.drawable.check_mark);
            this._accessaryView.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
            int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(defaultWidth, defaultHeight);

            _accessaryView.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED));
            // The label is the row width minus getPixel(88), which leaves a 44-unit column on each
            // side: one for the label's left inset and one for the check mark.
            _textView.measure(MeasureSpec.makeMeasureSpec(defaultWidth - UiUtils.getPixel(88), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int height = bottom - top;

            int contentWidth = _textView.getMeasuredWidth();
            int contentHeight = _textView.getMeasuredHeight();
            UiUtils.layoutView(_textView, UiUtils.getPixel(44), (bottom - top - contentHeight) / 2, contentWidth, contentHeight);

            contentWidth = _accessaryView.getMeasuredWidth();
            contentHeight = _accessaryView.getMeasuredHeight();
            // Centres the mark inside the rightmost 44-unit column. With getPixel(44) as 44, a
            // 300-wide row and a 20-wide icon, x = 300 - 44 + 12 = 268.
            UiUtils.layoutView(_accessaryView, (right - left) - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - contentWidth) / 2, (height - contentHeight) / 2, contentWidth, contentHeight);
        }

        /**
         * Uses GONE rather than INVISIBLE for unchecked rows. The mark is always laid out in its
         * own column, so this does not move the label.
         */
        public void setChecked(boolean checked) {
            if (checked) {
                _accessaryView.setVisibility(VISIBLE);
            } else {
                _accessaryView.setVisibility(GONE);
            }
        }
    }

    /**
     * Runs one shot round in the background. It reads mode, _selectedCameras and interval from the
     * panel when it runs, not when shoot was called.
     */
    private class ShootTask extends com.mellaro.shared.image.util.AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            List<NativeSocket> sockets = new ArrayList<>();

            try {
                List<DeviceInfo> devices = new ArrayList<>();

                // Mode 1 targets only the picked cameras. Every other mode targets every device in
                // the saved settings.
                if (mode == 1) {
                    devices.addAll(_selectedCameras);
                } else {
                    devices.addAll(Setting.instance().devices);
                }

                // Opens every connection before sending anything, so in sync mode the writes
                // follow each other with no connect delay between them. Each socket is kept in
                // sockets so it can be closed later.
                for (DeviceInfo device : devices) {
                    NativeSocket socket = new NativeSocket();
                    // Resolves device.ip with InetAddress and passes the raw address bytes through
                    // ByteUtils.bytesToInt, producing the int form that NativeSocket.connect
                    // takes, with a fixed port and timeout.
                    socket.connect(ByteUtils.bytesToInt(Inet4Address.getByName(device.ip).getAddress(), 0), 13787, 5000);
                    sockets.add(socket);
                }

                // The header carries the command code and the payload length. Its length must be
                // set from the serialised payload before the header is serialised.
                RequestBase base = new RequestBase();
                base.command = 16;

                ShotInfo info = new ShotInfo();
                info.mode = 0;
                info.loop_type = 0;
                info.items = new ShotItem[1];

                // The payload is serialised once and the same bytes are sent to every camera.
                byte[] data = info.toBytes();
                base.length = data.length;

                // Each camera receives the header and then the payload on its own socket.
                for (NativeSocket socket : sockets) {
                    socket.write(base.toBytes(), 2000);
                    socket.write(data, 2000);

                    // In continuous mode the loop waits interval after each camera, including the
                    // last. With 3 cameras and 500, the writes start at about 0, 500 and 1000, and
                    // the loop ends at about 1500.
                    if (mode == 1) {
                        Utils.sleep(interval);
                    }
                }

                // Keeps every connection open for a further second after the last write before
                // closing.
                Utils.sleep(1000);
            } catch (Exception ignore) {

            }

            // Sits outside the try, so any exception from resolving, connecting, writing or
            // sleeping ends the round early, but every socket opened up to that point is still
            // closed.
            for (NativeSocket nativeSocket : sockets) {
                nativeSocket.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Clears the guard in shoot so the next round can start. This runs even if the round
            // failed, because failures are caught inside doInBackground.
            _shooting = false;
        }
    }

    /**
     * Camera picker sub-page, with a back button, a title and a table of devices copied from
     * _cameraList. Tapping a row moves that device into the picked list and returns to the root
     * table.
     */
    private class CameraTableView extends FrameLayout implements TableViewAdapter {
        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;
        private List<DeviceInfo> _items;

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            CommandItem.removeTarget(this);
        }

        public CameraTableView(@NonNull Context context) {
            super(context);

            this._items = new ArrayList<>();

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());

            addView(btnBack);
            addView(textTitle);

            tableView = new TableView(context);
            tableView.setAdapter(this);
            addView(tableView);

            btnBack.setImage(R.drawable.nav_back);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushBack();
                }
            });

            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);
            textTitle.setText(R.string.cameras);

            tableView.reloadData();
        }

        /**
         * Appends to _items without clearing it. addCamera creates a new picker each time and
         * calls this once, after the slide ends.
         */
        private void load() {
            _items.addAll(_cameraList);

            tableView.reloadData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
            int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(defaultWidth, defaultHeight);

            btnBack.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(defaultWidth - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            // The table is getPixel(57) shorter than the page, leaving room for the 44-tall header
            // bar, and onLayout aligns it to the bottom.
            tableView.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;
            int height = bottom - top;

            int contentWidth = btnBack.getMeasuredWidth();
            int contentHeight = btnBack.getMeasuredHeight();
            // Centres the back button vertically on y = getPixel(22), the middle of the 44-tall
            // header bar.
            UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - contentHeight / 2, contentWidth, contentHeight);

            contentWidth = textTitle.getMeasuredWidth();
            contentHeight = textTitle.getMeasuredHeight();
            UiUtils.layoutView(textTitle, (width - contentWidth) / 2, UiUtils.getPixel(22) - contentHeight / 2, contentWidth, contentHeight);

            contentWidth = tableView.getMeasuredWidth();
            contentHeight = tableView.getMeasuredHeight();
            UiUtils.layoutView(tableView, 0, height - contentHeight, contentWidth, contentHeight);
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
        public int numberOfSections(TableView tableView) {
            return 1;
        }

        @Override
        public int numberRowsInSection(TableView tableView, int section) {
            return _items.size();
        }

        @Override
        public int heightOfRowInSection(TableView tableView, int section, int row) {
            return UiUtils.getPixel(44);
        }

        /**
         * Builds a new row view on each call, labelled with the device title, and never sets the
         * check mark.
         */
        @Override
        public View getRowView(TableView tableView, int section, int row) {
            CheckedView view = new CheckedView(getContext());
            DeviceInfo device = _items.get(row);
            view._textView.setText(device.title);
            return view;
        }

        @Override
        public void onTableViewSelected(TableView tableView, int section, int row) {
            // Indexes _cameraList rather than _items. The two line up because _items is a copy of
            // _cameraList taken at load and only this method changes _cameraList while the picker
            // is shown.
            DeviceInfo device = _cameraList.get(row);

            _cameraList.remove(device);
            _selectedCameras.add(device);

            pushBack();
        }
    }

    /**
     * Two-column row: a bold, right-aligned title in the left half and a left-aligned value in the
     * right half. It is used for the mode and interval rows.
     */
    private class InfoCell extends FrameLayout {
        public TextView text_title;
        public TextView text_value;

        public InfoCell(@NonNull Context context) {
            super(context);

            this.text_title = new TextView(getContext());
            this.text_value = new TextView(getContext());

            this.text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            this.text_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            this.text_title.setTextColor(UiUtils.getColor(R.color.textWhite));
            this.text_value.setTextColor(UiUtils.getColor(R.color.textWhite));

            this.text_title.setTypeface(Typeface.DEFAULT_BOLD);

            this.text_title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            this.text_value.setGravity(Gravity.CENTER_VERTICAL);

            addView(this.text_title);
            addView(this.text_value);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
            int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(defaultWidth, defaultHeight);

            // Each column is half the width minus getPixel(10). With a 320-wide cell and
            // getPixel(10) as 10, both columns are 150 wide.
            this.text_title.measure(MeasureSpec.makeMeasureSpec(defaultWidth / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY));
            this.text_value.measure(MeasureSpec.makeMeasureSpec(defaultWidth / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int contentWidth = this.text_title.getMeasuredWidth();
            int contentHeight = this.text_title.getMeasuredHeight();

            UiUtils.layoutView(this.text_title, 0, 0, contentWidth, contentHeight);

            contentWidth = this.text_value.getMeasuredWidth();
            contentHeight = this.text_value.getMeasuredHeight();

            // The value starts getPixel(10) past the centre, giving a gap of twice that between
            // the columns. Continuing the 320 example, the title covers 0 to 150 and the value 170
            // to 320.
            UiUtils.layoutView(this.text_value, (right - left) / 2 + UiUtils.getPixel(10), 0, contentWidth, contentHeight);
        }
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
    public int numberOfSections(TableView tableView) {
        return 1;
    }

    /**
     * Sync mode shows only the mode row. Any mode above 0 adds the interval row plus one row per
     * picked camera, so mode 1 with 3 cameras gives 5 rows.
     */
    @Override
    public int numberRowsInSection(TableView tableView, int section) {
        if (mode > 0) {
            return _selectedCameras.size() + 2;
        }

        return 1;
    }

    @Override
    public int heightOfRowInSection(TableView tableView, int section, int row) {
        return UiUtils.getPixel(44);
    }

    /**
     * Rows 0 and 1 are InfoCells for mode and interval. Every later row is a camera title, found
     * by subtracting those two rows.
     */
    @Override
    public View getRowView(TableView tableView, int section, int row) {
        if (row < 2) {
            InfoCell cell = new InfoCell(getContext());

            if (row == 0) {
                cell.text_title.setText(R.string.mode);
                if (mode == 0) {
                    cell.text_value.setText(R.string.sync);
                } else {
                    cell.text_value.setText(R.string.continuous);
                }
            } else {
                cell.text_title.setText(R.string.interval);
                // Formats the stored interval with an ms suffix, so the row shows 500 ms by
                // default.
                cell.text_value.setText(String.format("%d ms", this.interval));
            }

            return cell;
        }

        MagicTextView view = new MagicTextView(getContext());

        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Row 2 maps to _selectedCameras index 0. The row count above keeps row - 2 within the
        // list.
        view.setText(_selectedCameras.get(row - 2).title);

        return view;
    }

    /**
     * Pushes the sub-page for a tapped row: row 0 opens the mode page and row 1 the interval page.
     * Camera rows open nothing, although any leftover sub-page has already been removed.
     */
    @Override
    public void onTableViewSelected(TableView tableView, int section, int row) {
        if (_subview != null) {
            _contentView.removeView(_subview);
            _subview = null;
        }

        if (row == 0) {
            _subview = new BridgeModeView(getContext());
        }

        if (row == 1) {
            _subview = new BridgeIntervalView(getContext());
        }

        // Rows from 2 up leave _subview null, so the method returns before hiding the add button
        // or starting a slide.
        if (_subview == null) {
            return;
        }

        // The rest mirrors addCamera: hide the add button, size the page to the frame, start it
        // off to the right, and slide both views left over 200 ms.
        _btnAdd.setVisibility(GONE);

        _contentView.addView(_subview);
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _subview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _subview.layout(0, 0, width, height);
        _subview.setX(width);

        ValueAnimator animator1 = ValueAnimator.ofFloat(0, -width).setDuration(200);
        ValueAnimator animator2 = ValueAnimator.ofFloat(width, 0).setDuration(200);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (_subview != null) {
                    _subview.setX(value);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);

        animatorSet.playTogether(animator1, animator2);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                _contentView.removeView(_listView);
                _contentView.requestLayout();

                if (_subview instanceof CameraTableView) {
                    ((CameraTableView) _subview).load();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.start();

    }

    /**
     * Slides the root table back in from the left while the current sub-page slides out to the
     * right. It is called by the back button or the row action of each sub-page.
     */
    public void pushBack() {
        // A list that still has a parent means the root is already showing or a forward slide has
        // not finished, so the call does nothing. This also blocks a double back tap.
        if (_listView.getParent() != null) {
            return;
        }
        // addView appends, so the list becomes the frame's second child, and onLayout then places
        // it in the column with the sub-page parked to the left.
        _contentView.addView(_listView);
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();

        if (mode == 0) {
            _btnAdd.setVisibility(GONE);
        } else {
            _btnAdd.setVisibility(VISIBLE);
        }

        // Lays out the list to the frame size immediately and starts it at -width, so animator1
        // moves it from -width to 0.
        _listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _listView.layout(0, 0, width, height);
        _listView.setX(-width);

        // These are the reverse of the forward slide: the list goes from -width to 0 while the
        // sub-page goes from 0 to width.
        ValueAnimator animator1 = ValueAnimator.ofFloat(-width, 0).setDuration(200);
        ValueAnimator animator2 = ValueAnimator.ofFloat(0, width).setDuration(200);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (_subview == null) {
                    return;
                }
                float value = (float) animation.getAnimatedValue();
                _subview.setX(value);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);

        animatorSet.playTogether(animator1, animator2);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Drops the sub-page only after it has slid fully out, leaving the list as the frame's
            // only child.
            @Override
            public void onAnimationEnd(Animator animator) {
                _contentView.removeView(_subview);
                _subview = null;
                _contentView.requestLayout();

                // The add button is only offered in continuous mode
                _btnAdd.setVisibility(mode == 0 ? GONE : VISIBLE);
                // INVISIBLE keeps the delete button out of sight while it keeps its place at the
                // add button's spot.
                _btnDelete.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animatorSet.start();
    }

    /**
     * Mode picker with two rows whose index equals the mode value, row 0 for sync and row 1 for
     * continuous. Tapping a row stores it and goes back.
     */
    private class BridgeModeView extends FrameLayout implements TableViewAdapter {
        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;

        public BridgeModeView(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());

            addView(btnBack);
            addView(textTitle);

            tableView = new TableView(context);
            tableView.setAdapter(this);
            addView(tableView);

            btnBack.setImage(R.drawable.nav_back);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushBack();
                }
            });

            textTitle.setText(R.string.mode);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            tableView.reloadData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
            int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(defaultWidth, defaultHeight);

            btnBack.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(defaultWidth - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            tableView.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(defaultHeight - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;
            int height = bottom - top;

            int contentWidth = btnBack.getMeasuredWidth();
            int contentHeight = btnBack.getMeasuredHeight();
            UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - contentHeight / 2, contentWidth, contentHeight);

            contentWidth = textTitle.getMeasuredWidth();
            contentHeight = textTitle.getMeasuredHeight();
            UiUtils.layoutView(textTitle, (width - contentWidth) / 2, UiUtils.getPixel(22) - contentHeight / 2, contentWidth, contentHeight);

            contentWidth = tableView.getMeasuredWidth();
            contentHeight = tableView.getMeasuredHeight();
            UiUtils.layoutView(tableView, 0, height - contentHeight, contentWidth, contentHeight);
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
        public int numberOfSections(TableView tableView) {
            return 1;
        }

        @Override
        public int numberRowsInSection(TableView tableView, int section) {
            // The row count is fixed at 2 because mode only ever takes the values 0 and 1.
            return 2;
        }

        @Override
        public int heightOfRowInSection(TableView tableView, int section, int row) {
            return UiUtils.getPixel(44);
        }

        @Override
        public View getRowView(TableView tableView, int section, int row) {
            CheckedView view = new CheckedView(getContext());

            if (row == 0) {
                view._textView.setText(R.string.sync);
            } else {
                view._textView.setText(R.string.continuous);
            }

            // Checks the row whose index equals the current mode, so exactly one of the two rows
            // shows the mark when mode is 0 or 1.
            view.setChecked(mode == row);

            return view;
        }

        @Override
        public void onTableViewSelected(TableView tableView, int section, int row) {
            // Stores the tapped row as the new mode. The pushBack that follows shows the add
            // button only when the new mode is continuous.
            mode = (byte) row;

            pushBack();
        }
    }

    /**
     * Interval editor page with a back button, a title and a numeric field. Every edit writes the
     * parsed value straight into interval, and there is no separate save step.
     */
    private class BridgeIntervalView extends FrameLayout {
        private BarButton btnBack;
        private TextView textTitle;
        private EditText editShot;

        public BridgeIntervalView(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());
            editShot = new EditText(getContext());

            addView(btnBack);
            addView(textTitle);
            addView(editShot);

            btnBack.setImage(R.drawable.nav_back);

            // The field starts at the current interval, so going back without editing leaves the
            // value unchanged.
            editShot.setText(String.format("%d", interval));
            editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
            editShot.setBackgroundResource(R.drawable.common_text_field);
            editShot.setTextColor(Color.WHITE);
            editShot.setGravity(Gravity.CENTER);
            editShot.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // Parses the whole text after each change, so typing 750 sets interval to 7, then
                // 75, then 750.
                @Override
                public void afterTextChanged(Editable editable) {
                    String data = editable.toString();
                    // Empty text, or a number too large for an int, makes parseInt throw, and
                    // interval keeps its last parsed value. Clearing the field therefore leaves
                    // the previous number in place.
                    try {
                        int value = Integer.parseInt(data);
                        interval = value;
                    } catch (Exception ignore) {

                    }
                }
            });

            textTitle.setText(R.string.interval);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushBack();
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
            int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(defaultWidth, defaultHeight);

            btnBack.measure(MeasureSpec.makeMeasureSpec(defaultWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(defaultWidth - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            // The field is the page width minus getPixel(56) on each side and getPixel(42) tall.
            editShot.measure(MeasureSpec.makeMeasureSpec(defaultWidth - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;

            int contentWidth = btnBack.getMeasuredWidth();
            int contentHeight = btnBack.getMeasuredHeight();
            UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - contentHeight / 2, contentWidth, contentHeight);

            contentWidth = textTitle.getMeasuredWidth();
            contentHeight = textTitle.getMeasuredHeight();
            UiUtils.layoutView(textTitle, (width - contentWidth) / 2, UiUtils.getPixel(22) - contentHeight / 2, contentWidth, contentHeight);

            contentWidth = editShot.getMeasuredWidth();
            contentHeight = editShot.getMeasuredHeight();
            // Centres the field horizontally and on y = getPixel(78), just under the 44-tall
            // header bar.
            UiUtils.layoutView(editShot, (width - contentWidth) / 2, UiUtils.getPixel(78) - contentHeight / 2, contentWidth, contentHeight);
        }
    }

}
