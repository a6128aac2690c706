/*
 * Builds a fixed-width panel, centred on screen, that lists five settings rows and lets the user
 * open an editor for each row in place. Selecting a row creates one of five editor views: a shot
 * count, a storage destination list, two minute-and-second interval editors, and an
 * hour:minute:second time editor. The editor slides in from the right while the list slides out to
 * the left. Back buttons, and picking a storage row, call pushBack, which reverses the slide and
 * discards the editor. The two slides share _subview and depend on the list being detached only
 * after the forward slide ends, because pushBack uses that detachment to decide whether a return
 * is allowed.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the adapter for its own top-level TableView: one section, five rows of fixed height, and
 * a selection handler that maps each row to an editor view.
 */
public class BulbShotPanel extends FunctionBasePanel implements TableViewAdapter {
    /**
     * Holds _listView and, while an editor is shown or sliding, _subview; every child is sized to
     * the whole panel.
     */
    private ContentView _contentView;
    /**
     * The top-level list. It is detached from _contentView when the forward slide ends and
     * re-added by pushBack, so whether it has a parent tells pushBack if an editor is fully shown.
     */
    private TableView _listView;

    /**
     * Stacks all children in the same full-size rectangle, so during a slide the list and the
     * editor differ only by their X translation.
     */
    private class ContentView extends FrameLayout {
        public ContentView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Takes the sizes given in the specs as its own, whatever their mode, so the outer
            // panel's EXACTLY sizes pass straight through.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Each child is forced to exactly the container's size, which gives every editor view
            // the full panel area to lay out its header and fields.
            for (int i = 0; i < getChildCount(); ++i) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            int width = r - l;
            int height = b - t;
            // Places each child at the container's origin with the full width and height; slides
            // move children only through setX, not through this layout.
            for (int i = 0; i < getChildCount(); ++i) {
                View view = getChildAt(i);
                UiUtils.layoutView(view, 0, 0, width, height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Vertical margin above and below the centred panel; the width is not affected by it.
        int margin = UiUtils.getPixel(40);
        // On a small screen in landscape (width greater than height) the margin drops to
        // getPixel(10), leaving more height for the list when vertical space is short.
        if (UiUtils.isSmallScreen()) {
            if (width > height) {
                margin = UiUtils.getPixel(10);
            }
        }

        // The panel width is fixed at getPixel(320) whatever the screen width, while its height
        // fills the view minus both margins. For example, with a 40 px margin and an 800 px tall
        // view, the panel is 720 px tall.
        int panelWidth = UiUtils.getPixel(320);
        int panelHeight = height - margin * 2;
        _contentView.measure(
                MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;

        // Centres the panel on both axes from its measured size. For example, in a 1080 px wide
        // view a 320 px panel starts at x = (1080 - 320) / 2 = 380.
        UiUtils.layoutView(_contentView, (width - _contentView.getMeasuredWidth()) / 2, (height - _contentView.getMeasuredHeight()) / 2, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
    }

    /**
     * The list is the only child of _contentView at first; editors are added on top of it only
     * when a row is selected.
     */
    public BulbShotPanel(@NonNull Context context) {
        super(context);

        _contentView = new ContentView(context);
        _listView = new TableView(context);
        _listView.setAdapter(this);

        this.addView(_contentView);
        _contentView.addView(_listView);
    }

    /**
     * Editor for the number of shots: a back button and a centred title in a header row, with one
     * numeric text field below them.
     */
    private class ShotView1 extends FrameLayout {
        private BarButton btnBack = new BarButton(getContext());
        private TextView textTitle = new TextView(getContext());
        private EditText editShot = new EditText(getContext());

        public ShotView1(@NonNull Context context) {
            super(context);

            this.addView(btnBack);
            this.addView(textTitle);
            this.addView(editShot);

            btnBack.setImage(R.drawable.nav_back);

            // Number input class, so the soft keyboard offers digits; the text is still parsed
            // defensively in the watcher below.
            editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
            editShot.setBackgroundResource(R.drawable.common_text_field);
            editShot.setTextColor(0xffffffff);
            editShot.setGravity(Gravity.CENTER);
            editShot.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit. Empty text, or digits beyond the int range, make
                    // parseInt throw, and the catch returns without touching the field.
                    String text = s.toString();
                    try {
                        int count = Integer.parseInt(text);

                    }
                    catch (Exception ex) {

                    }
                }
            });

            textTitle.setText(R.string.number_of_shots);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            // Returns to the list through the panel's pushBack, which acts only once the forward
            // slide has finished and the list is detached.
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushBack();
                }
            });

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // The back button is measured UNSPECIFIED to get its natural size. The title leaves
            // getPixel(46) at each side so it cannot run under the button, and the text field is
            // narrower still, with getPixel(56) at each side.
            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            editShot.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            int width = r - l;
            final int x_padding = UiUtils.getPixel(16);
            // The header row is centred on y = getPixel(22), so the title, which is getPixel(44)
            // tall, starts at the top edge and shares its centre line with the back button.
            UiUtils.layoutView(btnBack, x_padding, UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2, btnBack.getMeasuredWidth(), btnBack.getMeasuredHeight());
            UiUtils.layoutView(textTitle, (width - textTitle.getMeasuredWidth()) / 2, UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());

            // The field is centred on y = getPixel(78). Taking getPixel(n) as n px, a 42 px field
            // spans 57 to 99, just below the 44 px header.
            UiUtils.layoutView(editShot, (width - editShot.getMeasuredWidth()) / 2, UiUtils.getPixel(78) - editShot.getMeasuredHeight() / 2, editShot.getMeasuredWidth(), editShot.getMeasuredHeight());
        }
    }

    /**
     * Editor for the save destination: the header row plus a table whose row 0 is a fixed camera
     * entry and whose other rows come from storages loaded when the view is built.
     */
    private class ShotView2 extends FrameLayout implements TableViewAdapter {
        /**
         * Read by the row callbacks, which index it with row - 1. It is changed only in
         * onPostExecute, and the table is reloaded right after that change.
         */
        private List<StorageInfo> _storages = new ArrayList<>();
        /**
         * True from the start of load until onPostExecute, so repeated load calls start no second
         * task while one is pending.
         */
        private boolean _loadingStorage;

        /**
         * One storage row: the title on the left and a check mark in a getPixel(44) slot at the
         * right edge. The check mark starts hidden.
         */
        private class StorageView extends FrameLayout {
            private TextView _textView = new TextView(getContext());
            private ImageView _accessaryView;

            public StorageView(@NonNull Context context) {
                super(context);

                _accessaryView = new ImageView(context);
                this.addView(_textView);
                this.addView(_accessaryView);

                _textView.setTextColor(0xffffffff);
                _textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                _textView.setGravity(Gravity.CENTER_VERTICAL);

                _accessaryView.setImageResource(R.drawable.check_mark);
                _accessaryView.setVisibility(View.GONE);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(width, height);

                // The icon keeps its natural size, and the text takes the row's full height and
                // all of its width except the getPixel(44) slot.
                _accessaryView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                _textView.measure(
                        MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(44), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                int height = b - t;

                UiUtils.layoutView(_textView, 0, (height - _textView.getMeasuredHeight()) / 2, _textView.getMeasuredWidth(), _textView.getMeasuredHeight());
                // Centres the icon inside the last getPixel(44) of the row. For example, in a 288
                // px row with a 44 px slot and a 20 px icon, x = 288 - 44 + (44 - 20) / 2 = 256.
                UiUtils.layoutView(_accessaryView, r - l - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - _accessaryView.getMeasuredWidth()) / 2, (height - _accessaryView.getMeasuredHeight()) / 2, _accessaryView.getMeasuredWidth(), _accessaryView.getMeasuredHeight());
            }

            /**
             * Shows or hides the check mark; the row's layout positions stay the same either way
             * because they are computed by hand in onLayout.
             */
            public void setChecked(boolean checked) {
                if (checked) {
                    _accessaryView.setVisibility(View.VISIBLE);
                }
                else {
                    _accessaryView.setVisibility(View.GONE);
                }
            }
        }

        private BarButton btnBack = new BarButton(getContext());
        private TextView textTitle = new TextView(getContext());
        private TableView tableView = new TableView(getContext());

        public ShotView2(@NonNull Context context) {
            super(context);

            // The adapter is set before load runs, so until the task finishes the table shows only
            // the camera row, because numberRowsInSection counts an empty _storages as one row.
            tableView.setAdapter(this);

            this.addView(btnBack);
            this.addView(textTitle);
            this.addView(tableView);

            btnBack.setImage(R.drawable.nav_back);

            textTitle.setText(R.string.save_to);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushBack();
                }
            });

            // Loading starts as soon as the editor is built, so each time row 1 is opened it
            // fetches the storage list again.
            load();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            // The table is inset getPixel(16) on each side and leaves getPixel(57) above it for
            // the header row.
            tableView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(32), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            int width = r - l;
            final int x_padding = UiUtils.getPixel(16);
            UiUtils.layoutView(btnBack, x_padding, UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2, btnBack.getMeasuredWidth(), btnBack.getMeasuredHeight());
            UiUtils.layoutView(textTitle, (width - textTitle.getMeasuredWidth()) / 2, UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());

            // Anchors the table to the bottom edge; with the height above, its top falls at
            // getPixel(57), the same line where the other editors' fields begin.
            UiUtils.layoutView(tableView, (width - tableView.getMeasuredWidth()) / 2, b - t - tableView.getMeasuredHeight(), tableView.getMeasuredWidth(), tableView.getMeasuredHeight());
        }

        /**
         * Starts at most one LoadTask at a time; the flag is cleared in onPostExecute, so a failed
         * or never-finished task leaves later calls doing nothing.
         */
        public void load() {
            if (_loadingStorage) {
                return;
            }

            _loadingStorage = true;
            LoadTask task = new LoadTask();
            task.execute();
        }

        /**
         * Each load uses a new task with its own _loaded list, so results from one run cannot mix
         * with those of another.
         */
        private class LoadTask extends AsyncTask<Void, Void, Void> {
            private final List<StorageInfo> _loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Lists the files at the device URI from Setting, then hands that listing to
                // Setting.cacheStorageInfo before the loop reads Setting.instance().storages.
                HttpFs fs = new HttpFs();
                final ArrayList<FileItem> tasks = new ArrayList<>();
                fs.listFiles(Setting.instance().getDeviceUri(), tasks);
                Setting.cacheStorageInfo(tasks, 0);

                // Each load collects its results here and onPostExecute swaps them into the list,
                // so results replace the previous ones rather than append to them.
                for (StorageInfo info : Setting.instance().storages) {
                    // Keeps a storage only if its type comes no later than StorageInternal in
                    // StorageType's declaration order and it is marked available, so reordering
                    // that enum changes which storages are listed.
                    if (info.type.ordinal() <= StorageInfo.StorageType.StorageInternal.ordinal()) {
                        if (info.available) {
                            _loaded.add(info);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The flag is cleared first so load can run again; reloadData then rebuilds the
                // rows against the new list size.
                _loadingStorage = false;
                _storages.clear();
                _storages.addAll(_loaded);
                tableView.reloadData();
            }
        }

        @Override
        public int numberOfSections(TableView tableView) {
            return 1;
        }

        @Override
        public int numberRowsInSection(TableView tableView, int section) {
            // One more than the number of storages, for the camera row at index 0; an empty list
            // still gives one row.
            return _storages.size() + 1;
        }

        @Override
        public int heightOfSection(TableView tableView, int section) {
            return 0;
        }

        @Override
        public int heightOfRowInSection(TableView tableView, int section, int row) {
            return UiUtils.getPixel(44);
        }

        @Override
        public View getSectionView(TableView tableView, int section) {
            return null;
        }

        @Override
        public View getRowView(TableView tableView, int section, int row) {
            // A new row view is built on each call. Row 0 gets the camera label, and row n shows
            // storage n - 1.
            StorageView v = new StorageView(getContext());
            if (row == 0) {
                v._textView.setText(R.string.camera);
            }
            else {
                StorageInfo s = _storages.get(row - 1);
                v._textView.setText(s.title);
                v.setChecked(TextUtils.equals(s.url.toString(), ""));
            }
            return v;
        }

        @Override
        public void onTableViewSelected(TableView tableView, int section, int row) {
            // Row 0, the camera row, has no entry in _storages, so only the other rows look one up
            // with row - 1. Any selection then returns to the list.
            if (row != 0) {
                StorageInfo s = _storages.get(row - 1);
            }
            pushBack();
        }
    }

    /**
     * Interval editor with minute and second fields, each followed by a unit label. It is opened
     * from row 3.
     */
    private class ShotView3 extends FrameLayout {
        private BarButton btnBack = new BarButton(getContext());
        private TextView textTitle = new TextView(getContext());
        private EditText edit_minute = new EditText(getContext());
        private EditText edit_second = new EditText(getContext());
        private TextView text_minute = new TextView(getContext());
        private TextView text_second = new TextView(getContext());

        public ShotView3(@NonNull Context context) {
            super(context);

            this.addView(btnBack);
            this.addView(textTitle);

            this.addView(edit_minute);
            this.addView(edit_second);
            this.addView(text_minute);
            this.addView(text_second);

            btnBack.setImage(R.drawable.nav_back);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both values are parsed in one try, so a bad minute field skips parsing the
                    // seconds. pushBack runs after the catch whatever the input was.
                    try {
                        int minute = Integer.parseInt(edit_minute.getText().toString());
                        int second = Integer.parseInt(edit_second.getText().toString());

                    }
                    catch (Exception ex) {

                    }
                    pushBack();
                }
            });

            textTitle.setText(R.string.interval);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            // %02d gives each field the two-digit starting text for zero.
            edit_minute.setText(String.format("%02d", 0));
            edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_minute.setBackgroundResource(R.drawable.common_text_field);
            edit_minute.setTextColor(0xffffffff);
            edit_minute.setGravity(Gravity.CENTER);

            edit_second.setText(String.format("%02d", 0));
            edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_second.setBackgroundResource(R.drawable.common_text_field);
            edit_second.setTextColor(0xffffffff);
            edit_second.setGravity(Gravity.CENTER);

            text_minute.setText("m");
            text_minute.setTextColor(UiUtils.getColor(R.color.white));
            text_minute.setGravity(Gravity.CENTER);

            text_second.setText("s");
            text_second.setTextColor(UiUtils.getColor(R.color.white));
            text_second.setGravity(Gravity.CENTER);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));

            // Labels are measured first at their natural size, because the field widths below are
            // what remains after the labels.
            text_minute.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_second.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

            // Subtracts the side padding, both labels and getPixel(16) for the 4 + 8 + 4 gaps used
            // in onLayout, then splits the rest in half. Taking getPixel(n) as n px, a 288 px view
            // with labels of 10 and 8 px gives 222, or 111 per field, and the last label ends at
            // 272, leaving 16 px at the right.
            int left_width = width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(16);

            edit_minute.measure(MeasureSpec.makeMeasureSpec(left_width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_second.measure(MeasureSpec.makeMeasureSpec(left_width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            int width = r - l;
            final int x_padding = UiUtils.getPixel(16);
            UiUtils.layoutView(btnBack, x_padding, UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2, btnBack.getMeasuredWidth(), btnBack.getMeasuredHeight());
            UiUtils.layoutView(textTitle, (width - textTitle.getMeasuredWidth()) / 2, UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());

            // Fields and labels share the centre line y = getPixel(78). left_x moves by each
            // view's width plus getPixel(4) after a field or getPixel(8) after a label, matching
            // the gaps counted in onMeasure.
            int center_y = UiUtils.getPixel(78);
            int left_x = x_padding;
            UiUtils.layoutView(edit_minute, left_x, center_y - edit_minute.getMeasuredHeight() / 2, edit_minute.getMeasuredWidth(), edit_minute.getMeasuredHeight());
            left_x += (edit_minute.getMeasuredWidth() + UiUtils.getPixel(4));
            UiUtils.layoutView(text_minute, left_x, center_y - text_minute.getMeasuredHeight() / 2, text_minute.getMeasuredWidth(), text_minute.getMeasuredHeight());
            left_x += (text_minute.getMeasuredWidth() + UiUtils.getPixel(8));
            UiUtils.layoutView(edit_second, left_x, center_y - edit_second.getMeasuredHeight() / 2, edit_second.getMeasuredWidth(), edit_second.getMeasuredHeight());
            left_x += (edit_second.getMeasuredWidth() + UiUtils.getPixel(4));
            UiUtils.layoutView(text_second, left_x, center_y - text_second.getMeasuredHeight() / 2, text_second.getMeasuredWidth(), text_second.getMeasuredHeight());
        }
    }

    /**
     * Time-of-day editor with hour, minute and second fields separated by colon labels. It is
     * opened from row 4.
     */
    private class ShotView4 extends FrameLayout {
        private BarButton btnBack = new BarButton(getContext());
        private TextView textTitle = new TextView(getContext());
        private EditText edit_hour = new EditText(getContext());
        private EditText edit_minute = new EditText(getContext());
        private EditText edit_second = new EditText(getContext());
        private TextView text_minute = new TextView(getContext());
        private TextView text_second = new TextView(getContext());

        public ShotView4(@NonNull Context context) {
            super(context);

            this.addView(btnBack);
            this.addView(textTitle);

            this.addView(edit_hour);
            this.addView(edit_minute);
            this.addView(edit_second);
            this.addView(text_minute);
            this.addView(text_second);

            btnBack.setImage(R.drawable.nav_back);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str_hour = edit_hour.getText().toString();
                    String str_minute = edit_minute.getText().toString();
                    String str_second = edit_second.getText().toString();

                    // Each field is parsed in its own try, so empty or non-numeric text counts as
                    // 0 without affecting the other two fields.
                    int hour = 0;
                    try {
                        hour = Integer.parseInt(str_hour);
                    }
                    catch (Exception ex) {

                    }

                    int minute = 0;
                    try {
                        minute = Integer.parseInt(str_minute);
                    }
                    catch (Exception ex) {

                    }

                    int second = 0;
                    try {
                        second = Integer.parseInt(str_second);
                    }
                    catch (Exception ex) {

                    }

                    // When all three values are zero, the editor returns at once and skips the
                    // date arithmetic.
                    if (hour == 0 && minute == 0 && second == 0) {
                        pushBack();
                        return;
                    }

                    Date date = new Date();
                    Calendar calendar = new GregorianCalendar();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DATE);

                    // Both sides are counted in seconds since midnight. For example, at 14:30:00
                    // now_sec is 52200, and a target of 15:00:00 gives destSec 54000, so the first
                    // branch moves date 1800 s (1,800,000 ms) ahead.
                    long now_sec = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                    long destSec = hour * 60 * 60 + minute * 60 + second;
                    // A target equal to the current second is not greater, so it takes the
                    // tomorrow branch rather than a zero offset.
                    if (destSec > now_sec) {
                        date.setTime(date.getTime() + (destSec - now_sec) * 1000);
                    }
                    else {
                        // target time already passed today, roll over to tomorrow
                        calendar.add(Calendar.DATE, 1);
                        // The target fields are set after adding a day, so a target of 09:00:00
                        // entered at 14:30 gives 09:00:00 on the next calendar day.
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, second);

                        Date dt = calendar.getTime();

                    }


                    pushBack();
                }
            });

            // The fields start at "00" through %02d, like those of the other interval editors.
            textTitle.setText(R.string.interval);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            edit_hour.setText(String.format("%02d", 0));
            edit_hour.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_hour.setBackgroundResource(R.drawable.common_text_field);
            edit_hour.setTextColor(0xffffffff);
            edit_hour.setGravity(Gravity.CENTER);

            edit_minute.setText(String.format("%02d", 0));
            edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_minute.setBackgroundResource(R.drawable.common_text_field);
            edit_minute.setTextColor(0xffffffff);
            edit_minute.setGravity(Gravity.CENTER);

            edit_second.setText(String.format("%02d", 0));
            edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_second.setBackgroundResource(R.drawable.common_text_field);
            edit_second.setTextColor(0xffffffff);
            edit_second.setGravity(Gravity.CENTER);

            // The two labels are colons here, not unit letters, so they act as separators between
            // hour, minute and second.
            text_minute.setText(":");
            text_minute.setTextColor(UiUtils.getColor(R.color.white));
            text_minute.setGravity(Gravity.CENTER);

            text_second.setText(":");
            text_second.setTextColor(UiUtils.getColor(R.color.white));
            text_second.setGravity(Gravity.CENTER);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));

            text_minute.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_second.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

            // Same width budget as the two-field views, less getPixel(24) for the 4 + 8 + 4 + 8
            // gaps, split three ways. For example, 252 px leaves 84 px per field.
            int left_width = width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(24);

            // Each field gets a third of the remaining width, rounded down, so up to two pixels
            // are left over at the right.
            edit_hour.measure(MeasureSpec.makeMeasureSpec(left_width / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_minute.measure(MeasureSpec.makeMeasureSpec(left_width / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_second.measure(MeasureSpec.makeMeasureSpec(left_width / 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            int width = r - l;
            final int x_padding = UiUtils.getPixel(16);
            UiUtils.layoutView(btnBack, x_padding, UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2, btnBack.getMeasuredWidth(), btnBack.getMeasuredHeight());
            UiUtils.layoutView(textTitle, (width - textTitle.getMeasuredWidth()) / 2, UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());

            // Lays out, from the left, hour, colon, minute, colon, second. It uses the same gaps
            // as the two-field editors: getPixel(4) after a field and getPixel(8) after a
            // separator.
            int center_y = UiUtils.getPixel(78);
            int left_x = x_padding;
            UiUtils.layoutView(edit_hour, left_x, center_y - edit_hour.getMeasuredHeight() / 2, edit_hour.getMeasuredWidth(), edit_hour.getMeasuredHeight());
            left_x += (edit_hour.getMeasuredWidth() + UiUtils.getPixel(4));
            UiUtils.layoutView(text_minute, left_x, center_y - text_minute.getMeasuredHeight() / 2, text_minute.getMeasuredWidth(), text_minute.getMeasuredHeight());
            left_x += (text_minute.getMeasuredWidth() + UiUtils.getPixel(8));
            UiUtils.layoutView(edit_minute, left_x, center_y - edit_minute.getMeasuredHeight() / 2, edit_minute.getMeasuredWidth(), edit_minute.getMeasuredHeight());
            left_x += (edit_minute.getMeasuredWidth() + UiUtils.getPixel(4));
            UiUtils.layoutView(text_second, left_x, center_y - text_second.getMeasuredHeight() / 2, text_second.getMeasuredWidth(), text_second.getMeasuredHeight());
            left_x += (text_second.getMeasuredWidth() + UiUtils.getPixel(8));
            UiUtils.layoutView(edit_second, left_x, center_y - edit_second.getMeasuredHeight() / 2, edit_second.getMeasuredWidth(), edit_second.getMeasuredHeight());
        }
    }

    /**
     * Minute and second interval editor with the same layout and parsing as ShotView3. It is
     * opened from row 2.
     */
    private class ShotView5 extends FrameLayout {
        private BarButton btnBack = new BarButton(getContext());
        private TextView textTitle = new TextView(getContext());
        private EditText edit_minute = new EditText(getContext());
        private EditText edit_second = new EditText(getContext());
        private TextView text_minute = new TextView(getContext());
        private TextView text_second = new TextView(getContext());

        public ShotView5(@NonNull Context context) {
            super(context);

            this.addView(btnBack);
            this.addView(textTitle);

            this.addView(edit_minute);
            this.addView(edit_second);
            this.addView(text_minute);
            this.addView(text_second);

            btnBack.setImage(R.drawable.nav_back);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One try covers both fields, so the seconds are not parsed when the minutes
                    // fail. The return to the list happens in every case.
                    try {
                        int minute = Integer.parseInt(edit_minute.getText().toString());
                        int second = Integer.parseInt(edit_second.getText().toString());

                    }
                    catch (Exception ex) {

                    }
                    pushBack();
                }
            });

            textTitle.setText(R.string.interval);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            edit_minute.setText(String.format("%02d", 0));
            edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_minute.setBackgroundResource(R.drawable.common_text_field);
            edit_minute.setTextColor(0xffffffff);
            edit_minute.setGravity(Gravity.CENTER);

            edit_second.setText(String.format("%02d", 0));
            edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_second.setBackgroundResource(R.drawable.common_text_field);
            edit_second.setTextColor(0xffffffff);
            edit_second.setGravity(Gravity.CENTER);

            text_minute.setText("m");
            text_minute.setTextColor(UiUtils.getColor(R.color.white));
            text_minute.setGravity(Gravity.CENTER);

            text_second.setText("s");
            text_second.setTextColor(UiUtils.getColor(R.color.white));
            text_second.setGravity(Gravity.CENTER);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));

            text_minute.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_second.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

            int left_width = width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(16);

            edit_minute.measure(MeasureSpec.makeMeasureSpec(left_width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_second.measure(MeasureSpec.makeMeasureSpec(left_width / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            int width = r - l;
            final int x_padding = UiUtils.getPixel(16);
            UiUtils.layoutView(btnBack, x_padding, UiUtils.getPixel(22) - btnBack.getMeasuredHeight() / 2, btnBack.getMeasuredWidth(), btnBack.getMeasuredHeight());
            UiUtils.layoutView(textTitle, (width - textTitle.getMeasuredWidth()) / 2, UiUtils.getPixel(22) - textTitle.getMeasuredHeight() / 2, textTitle.getMeasuredWidth(), textTitle.getMeasuredHeight());

            int center_y = UiUtils.getPixel(78);
            int left_x = x_padding;
            UiUtils.layoutView(edit_minute, left_x, center_y - edit_minute.getMeasuredHeight() / 2, edit_minute.getMeasuredWidth(), edit_minute.getMeasuredHeight());
            left_x += (edit_minute.getMeasuredWidth() + UiUtils.getPixel(4));
            UiUtils.layoutView(text_minute, left_x, center_y - text_minute.getMeasuredHeight() / 2, text_minute.getMeasuredWidth(), text_minute.getMeasuredHeight());
            left_x += (text_minute.getMeasuredWidth() + UiUtils.getPixel(8));
            UiUtils.layoutView(edit_second, left_x, center_y - edit_second.getMeasuredHeight() / 2, edit_second.getMeasuredWidth(), edit_second.getMeasuredHeight());
            left_x += (edit_second.getMeasuredWidth() + UiUtils.getPixel(4));
            UiUtils.layoutView(text_second, left_x, center_y - text_second.getMeasuredHeight() / 2, text_second.getMeasuredWidth(), text_second.getMeasuredHeight());
        }
    }

    /**
     * The editor currently shown or sliding. It is set on row selection and cleared only when
     * pushBack's slide ends, so it stays non-null while an editor is on screen.
     */
    private View _subview;

    @Override
    public int numberOfSections(TableView tableView) {
        return 1;
    }

    @Override
    public int numberRowsInSection(TableView tableView, int section) {
        // Rows 0 to 4 open ShotView1, ShotView2, ShotView5, ShotView3 and ShotView4 in that order
        // (see onTableViewSelected).
        return 5;
    }

    @Override
    public int heightOfSection(TableView tableView, int section) {
        return 0;
    }

    @Override
    public int heightOfRowInSection(TableView tableView, int section, int row) {
        return UiUtils.getPixel(44);
    }

    @Override
    public View getSectionView(TableView tableView, int section) {
        return null;
    }

    /**
     * Row cell with a bold, right-aligned title in the left half and a value in the right half,
     * split around the centre line.
     */
    private class InfoCell extends FrameLayout {
        public TextView text_title = new TextView(getContext());
        public TextView text_value = new TextView(getContext());

        public InfoCell(@NonNull Context context) {
            super(context);
            text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            text_title.setTextColor(UiUtils.getColor(R.color.textWhite));
            text_value.setTextColor(UiUtils.getColor(R.color.textWhite));

            text_title.setTypeface(Typeface.DEFAULT_BOLD);

            text_title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text_value.setGravity(Gravity.CENTER_VERTICAL);

            this.addView(text_title);
            this.addView(text_value);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Each half is width / 2 - getPixel(10) wide. Taking getPixel(n) as n px, a 288 px row
            // gives 134 px each, with the title at 0 and the value starting at 154, a 20 px gap
            // around the centre.
            text_title.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            text_value.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            UiUtils.layoutView(text_title, 0, 0, text_title.getMeasuredWidth(), text_title.getMeasuredHeight());
            UiUtils.layoutView(text_value, (r - l) / 2 + UiUtils.getPixel(10), 0, text_value.getMeasuredWidth(), text_value.getMeasuredHeight());
        }
    }

    @Override
    public View getRowView(TableView tableView, int section, int row) {
        // A fresh cell is made for every row; this method leaves both text views empty.
        InfoCell cell = new InfoCell(getContext());

        return cell;
    }

    @Override
    public void onTableViewSelected(TableView tableView, int section, int row) {
        // Only rows 0 to 4 assign an editor. Any other row leaves _subview as it was, which is
        // null once a previous return slide has ended, and the null check below then stops.
        if (row == 0) {
            _subview = new ShotView1(getContext());
        }

        if (row == 1) {
            _subview = new ShotView2(getContext());
        }

        if (row == 2) {
            _subview = new ShotView5(getContext());
        }

        if (row == 3) {
            _subview = new ShotView3(getContext());
        }

        if (row == 4) {
            _subview = new ShotView4(getContext());
        }

        if (_subview == null) {
            return;
        }

        // Added after the list, so the editor draws above it while both slide.
        _contentView.addView(_subview);

        // The editor is measured and laid out by hand from _contentView's current size, so it has
        // its final bounds before the animation moves it.
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _subview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _subview.layout(0, 0, width, height);

        // slide the list out to the left while the sub view slides in from the right
        _subview.setX(width);
        // The list moves from 0 to -width and the editor from width to 0. Each update listener
        // copies the animated value into setX.
        final ValueAnimator exit_x_animator = ValueAnimator.ofFloat(0, -width);
        exit_x_animator.setDuration(200);

        final ValueAnimator enter_x_animator = ValueAnimator.ofFloat(width, 0);
        enter_x_animator.setDuration(200);

        exit_x_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                _listView.setX(value);
            }
        });

        enter_x_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                _subview.setX(value);
            }
        });

        // The set's 200 ms duration and decelerate interpolator apply to both slides, which run
        // together so the two views stay edge to edge.
        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(exit_x_animator, enter_x_animator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaching the list here is what lets pushBack proceed, so a back press during
                // the slide does nothing. requestLayout then lays out _contentView with the editor
                // alone.
                _contentView.removeView(_listView);
                _contentView.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Returns from a sub view to the list. Does nothing while _listView is still attached, which
     * holds until the forward slide in onTableViewSelected has ended.
     */
    public void pushBack() {
        // The list still has a parent while the forward slide runs, and also after a return has
        // started, because it is re-added just below; both cases make this call do nothing.
        if (_listView.getParent() != null) {
            return;
        }
        // Added last, the list draws above the editor while it slides back in.
        _contentView.addView(_listView);

        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // It is measured and laid out by hand to the panel size and placed one full width to the
        // left before the slide starts.
        _listView.layout(0, 0, width, height);

        // slide the list back in from the left while the sub view leaves to the right
        _listView.setX(-width);
        final ValueAnimator enter_x_animator = ValueAnimator.ofFloat(-width, 0);
        enter_x_animator.setDuration(200);

        final ValueAnimator exit_x_animator = ValueAnimator.ofFloat(0, width);
        exit_x_animator.setDuration(200);

        enter_x_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                _listView.setX(value);
            }
        });

        exit_x_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The editor is moved only while _subview is still set.
                if (_subview == null) {
                    return;
                }
                float value = (Float)animation.getAnimatedValue();
                _subview.setX(value);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(enter_x_animator, exit_x_animator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes and forgets the editor once the list is back, so the next row selection
                // starts with _subview null.
                _contentView.removeView(_subview);
                _subview = null;
                _contentView.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }
}
