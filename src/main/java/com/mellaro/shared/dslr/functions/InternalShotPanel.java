/*
 * Builds a centred panel that shows a four-row table and can slide that table back in over a
 * second view, animating both sideways. The outer panel gives a ContentView a fixed width and a
 * reduced height and centres it; ContentView stacks every child at its full size, so the table and
 * any view held in _subview overlap. pushBack re-attaches the table off to the left, slides it in
 * while _subview slides out to the right, then removes _subview. The nested ShotView1 to ShotView4
 * each draw a back button and title over an entry area (a shot count field, a storage list filled
 * by a background load, minute and second fields, or hour, minute and second fields), and each of
 * their back buttons ends in pushBack.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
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
 * Acts as its own table adapter, so the section count, row count, row heights and row views for
 * _listView all come from the methods below.
 */
public class InternalShotPanel extends FunctionBasePanel implements TableViewAdapter {
    /**
     * Fixed-width box centred in the panel; it is the parent of the table and of any _subview.
     */
    private ContentView _contentView;
    /**
     * The table of InfoCell rows; pushBack uses getParent to tell whether it is currently attached
     * to _contentView.
     */
    private TableView _listView;
    /**
     * View stacked over the table inside _contentView; pushBack slides it out and sets the field
     * back to null, and its animation listener skips it while it is null.
     */
    private View _subview;

    public InternalShotPanel(@NonNull Context context) {
        super(context);

        // The table is added to _contentView right here, so pushBack returns at once until
        // something detaches the table again.
        _contentView = new ContentView(context);
        _listView = new TableView(context);
        _listView.setAdapter(this);

        addView(_contentView);
        _contentView.addView(_listView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, then the panel takes exactly the size it was offered,
        // whatever the spec mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Vertical margin above and below the content box; it shrinks to getPixel(10) on a small
        // screen held in landscape, where height is scarce.
        int dh = UiUtils.getPixel(40);
        if (UiUtils.isSmallScreen() && width > height) {
            dh = UiUtils.getPixel(10);
        }

        // The box is a fixed getPixel(320) wide and as tall as the panel minus both margins; for
        // example, with getPixel(40) at 80 and a panel height of 800, the box gets 800 - 160 =
        // 640.
        _contentView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - dh * 2, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Centres the box in both directions from the sizes set in onMeasure, so this relies on
        // measure having run first; integer division drops an odd leftover pixel to the right or
        // bottom.
        UiUtils.layoutView(_contentView, (right - left - _contentView.getMeasuredWidth()) / 2, (bottom - top - _contentView.getMeasuredHeight()) / 2, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
    }

    /**
     * Taps on rows of the main table have no effect.
     */
    @Override
    public void onTableViewSelected(TableView tableView, int section, int row) {
    }

    /**
     * Every row is a fixed getPixel(44) tall; InfoCell fills that height exactly.
     */
    @Override
    public int heightOfRowInSection(TableView tableView, int section, int row) {
        return UiUtils.getPixel(44);
    }

    /**
     * A zero section height together with the null section view below means the table draws no
     * header.
     */
    @Override
    public int heightOfSection(TableView tableView, int section) {
        return 0;
    }

    /**
     * The main table always has exactly four rows in its single section.
     */
    @Override
    public int numberRowsInSection(TableView tableView, int section) {
        return 4;
    }

    @Override
    public View getSectionView(TableView tableView, int section) {
        return null;
    }

    @Override
    public int numberOfSections(TableView tableView) {
        return 1;
    }

    /**
     * Builds a new InfoCell on every call and sets no text on it, so each row shows empty title
     * and value labels as built here.
     */
    @Override
    public View getRowView(TableView tableView, int section, int row) {
        return new InfoCell(getContext());
    }

    /**
     * Container that gives every child its own full size at the origin, so children overlap and
     * the one added last draws on top; this stacking is what lets pushBack slide the table and
     * _subview past each other.
     */
    private class ContentView extends FrameLayout {
        public ContentView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Each child is forced to exactly the box's size, whatever its own preference.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;
            int height = bottom - top;

            for (int i = 0; i < getChildCount(); i++) {
                // Every child is placed at the origin with the full size, matching the exact specs
                // given in onMeasure.
                UiUtils.layoutView(getChildAt(i), 0, 0, width, height);
            }
        }
    }

    /**
     * One table row: a bold, right-aligned title in the left half and a value in the right half,
     * with a gap straddling the centre line.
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

            // The title hugs the right edge of its half so that it reads up against the gap, while
            // the value keeps default left alignment.
            text_title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text_value.setGravity(Gravity.CENTER_VERTICAL);

            addView(text_title);
            addView(text_value);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Each label gets half the width less getPixel(10), leaving getPixel(20) between them;
            // for example, a 320-wide row with getPixel(10) at 10 gives two labels 150 wide.
            text_title.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            text_value.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            {
                int w = text_title.getMeasuredWidth();
                int h = text_title.getMeasuredHeight();
                UiUtils.layoutView(text_title, 0, 0, w, h);
            }
            {
                int w = text_value.getMeasuredWidth();
                int h = text_value.getMeasuredHeight();
                // The value starts getPixel(10) right of the midpoint; in the 320 example the
                // title spans 0 to 150, the value 170 to 320, and the 20-pixel gap is centred on
                // 160.
                UiUtils.layoutView(text_value, (right - left) / 2 + UiUtils.getPixel(10), 0, w, h);
            }
        }
    }

    /**
     * Does nothing while _listView still has a parent, because addView rejects a child that
     * already has one.
     */
    public void pushBack() {
        if (_listView.getParent() != null) {
            return;
        }
        // Re-attaching appends the table as the last child of the box, so it draws on top of
        // _subview during the slide.
        _contentView.addView(_listView);

        // The table took no part in the box's last layout pass, so it is measured and laid out by
        // hand at the box's latest measured size before it can be positioned.
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _listView.layout(0, 0, width, height);
        // Start fully past the left edge so the first frame does not show the table in its resting
        // place.
        _listView.setX(-width);

        // animX brings the table from -width to 0 while animY moves _subview from 0 to width, so
        // the two stay edge to edge; for a 320-wide box at the halfway point the table sits at
        // -160 and the subview at 160.
        ValueAnimator animX = ValueAnimator.ofFloat(-width, 0).setDuration(200);
        ValueAnimator animY = ValueAnimator.ofFloat(0, width).setDuration(200);
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Tolerates a null _subview so the table can slide in on its own.
                if (_subview == null) {
                    return;
                }
                float value = (float) animation.getAnimatedValue();
                _subview.setX(value);
            }
        });

        // The set's duration and interpolator are applied to both child animators, so they run in
        // step with the same decelerating easing.
        AnimatorSet set = new AnimatorSet().setDuration(200);
        set.playTogether(animX, animY);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // When the slide ends, _subview is dropped from the box and the field cleared, then
            // layout is requested so the box settles with only the table; a cancelled set also
            // reaches onAnimationEnd, so this cleanup runs then too.
            @Override
            public void onAnimationEnd(Animator animation) {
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
        set.start();
    }

    /**
     * Screen for a shot count: a back button and a title in a getPixel(44) header band, with a
     * centred number field below.
     */
    private class ShotView1 extends FrameLayout {
        private EditText editShot;
        private TextView textTitle;
        private BarButton btnBack;

        public ShotView1(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());
            editShot = new EditText(getContext());

            addView(btnBack);
            addView(textTitle);
            addView(editShot);

            btnBack.setImage(R.drawable.nav_back);

            // TYPE_CLASS_NUMBER asks the keyboard for digits, but the text can still be empty, so
            // parsing must cope with that.
            editShot.setInputType(InputType.TYPE_CLASS_NUMBER);
            editShot.setBackgroundResource(R.drawable.common_text_field);
            editShot.setTextColor(Color.WHITE);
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
                    // Parses the current text after each change into a local int; empty text or
                    // digits beyond int range throw NumberFormatException, which is caught so
                    // typing never fails.
                    String text = s.toString();
                    try {
                        int n = Integer.parseInt(text);
                    } catch (Exception ignored) {
                    }
                }
            });

            textTitle.setText(R.string.number_of_shots);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            // The back button returns to the table through pushBack.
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

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            // Measured UNSPECIFIED so the back button takes its own natural size.
            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            // The title leaves getPixel(46) clear on each side and is centred in the getPixel(44)
            // band.
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));

            // The field is inset getPixel(56) per side and getPixel(42) tall; for a 320-wide view
            // with getPixel as identity it is 320 - 112 = 208 wide.
            editShot.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(56) * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;

            {
                int w = btnBack.getMeasuredWidth();
                int h = btnBack.getMeasuredHeight();
                // Header items are centred on y = getPixel(22), the middle of the getPixel(44)
                // band, and the back button sits getPixel(16) from the left.
                UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - h / 2, w, h);
            }
            {
                int w = textTitle.getMeasuredWidth();
                int h = textTitle.getMeasuredHeight();
                UiUtils.layoutView(textTitle, (width - w) / 2, UiUtils.getPixel(22) - h / 2, w, h);
            }

            {
                int w = editShot.getMeasuredWidth();
                int h = editShot.getMeasuredHeight();
                // The field is centred on y = getPixel(44 + 34), below the header band; with
                // identity scaling a 42-tall field spans 57 to 99.
                UiUtils.layoutView(editShot, (width - w) / 2, UiUtils.getPixel(44 + 34) - h / 2, w, h);
            }
        }
    }

    /**
     * Screen for choosing a save location: a header over a table whose first row is the camera and
     * whose further rows are storages loaded in the background. It is its own table adapter, and
     * any row tap goes back through pushBack.
     */
    private class ShotView2 extends FrameLayout implements TableViewAdapter {
        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;

        /**
         * _storages backs the table and is replaced only in onPostExecute; _loadingStorage keeps a
         * second load from starting while one is in flight.
         */
        private List<StorageInfo> _storages = new ArrayList<>();
        private boolean _loadingStorage;

        public ShotView2(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());
            tableView = new TableView(getContext());
            tableView.setAdapter(this);

            addView(btnBack);
            addView(textTitle);
            addView(tableView);

            btnBack.setImage(R.drawable.nav_back);

            textTitle.setText(R.string.save_to);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushBack();
                }
            });

            // Loading starts as soon as the view is built; until it finishes, the table shows only
            // the camera row.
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

            // The table is inset getPixel(16) per side and leaves a getPixel(57) band at the top
            // for the header.
            tableView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(32), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;
            int height = bottom - top;

            {
                int w = btnBack.getMeasuredWidth();
                int h = btnBack.getMeasuredHeight();
                UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - h / 2, w, h);
            }
            {
                int w = textTitle.getMeasuredWidth();
                int h = textTitle.getMeasuredHeight();
                UiUtils.layoutView(textTitle, (width - w) / 2, UiUtils.getPixel(22) - h / 2, w, h);
            }

            {
                int w = tableView.getMeasuredWidth();
                int h = tableView.getMeasuredHeight();
                // Bottom-aligning the table puts its top at exactly getPixel(57), the band left
                // out of its height.
                UiUtils.layoutView(tableView, (width - w) / 2, bottom - top - h, w, h);
            }
        }

        /**
         * Repeated calls while a task runs start nothing; the flag is cleared only in
         * onPostExecute.
         */
        public void load() {
            if (_loadingStorage) {
                return;
            }
            _loadingStorage = true;
            new LoadTask().execute();
        }

        /**
         * Collects results in its own _loaded list so the adapter's _storages changes only once,
         * at the end.
         */
        private class LoadTask extends AsyncTask<Void, Void, Void> {
            private List<StorageInfo> _loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Lists the files at the device URI from Setting into list, then hands them with 0
                // to Setting.cacheStorageInfo; the loop below reads Setting.instance().storages
                // after that call.
                HttpFs fs = new HttpFs();
                ArrayList<FileItem> list = new ArrayList<>();
                fs.listFiles(Setting.instance().getDeviceUri(), list);

                Setting.cacheStorageInfo(list, 0);

                for (StorageInfo info : Setting.instance().storages) {
                    // Keeps only storages that are available and whose type comes no later than
                    // StorageInternal in StorageType's declaration order; reordering that enum
                    // changes which storages appear.
                    if (info.type.ordinal() > StorageInfo.StorageType.StorageInternal.ordinal() || !info.available) {
                        continue;
                    }
                    _loaded.add(info);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Clears the guard so load can run again, swaps in the new list and redraws the
                // table.
                _loadingStorage = false;
                _storages.clear();
                _storages.addAll(_loaded);
                tableView.reloadData();
            }
        }

        @Override
        public int heightOfRowInSection(TableView tableView, int section, int row) {
            return UiUtils.getPixel(44);
        }

        @Override
        public int heightOfSection(TableView tableView, int section) {
            return 0;
        }

        /**
         * One extra row for the fixed camera entry at row 0.
         */
        @Override
        public int numberRowsInSection(TableView tableView, int section) {
            return _storages.size() + 1;
        }

        @Override
        public View getSectionView(TableView tableView, int section) {
            return null;
        }

        @Override
        public int numberOfSections(TableView tableView) {
            return 1;
        }

        /**
         * Builds a new StorageView per call; row 0 is the camera entry and row r shows
         * _storages.get(r - 1), so with two storages rows 1 and 2 show the first and second.
         */
        @Override
        public View getRowView(TableView tableView, int section, int row) {
            StorageView view = new StorageView(getContext());
            if (row == 0) {
                view._textView.setText(R.string.camera);
            } else {
                StorageInfo info = _storages.get(row - 1);
                view._textView.setText(info.title);
                view.setChecked(TextUtils.equals(info.url.toString(), ""));
            }
            return view;
        }

        /**
         * Any row, the camera row included, just goes back through pushBack.
         */
        @Override
        public void onTableViewSelected(TableView tableView, int section, int row) {
            pushBack();
        }

        /**
         * Row view with a label and a check-mark column getPixel(44) wide at the right; the mark
         * starts GONE and setChecked shows or hides it.
         */
        private class StorageView extends FrameLayout {
            private ImageView _accessaryView;
            private TextView _textView;

            public StorageView(@NonNull Context context) {
                super(context);
                _textView = new TextView(getContext());
                _accessaryView = new ImageView(context);

                addView(_textView);
                addView(_accessaryView);

                _textView.setTextColor(Color.WHITE);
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

                // The check mark takes its natural size; the label gets the full height and
                // everything but the rightmost getPixel(44) column.
                _accessaryView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                _textView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(44), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                int height = bottom - top;

                {
                    int w = _textView.getMeasuredWidth();
                    int h = _textView.getMeasuredHeight();
                    // The label is centred vertically from its measured height, which equals the
                    // row height here.
                    UiUtils.layoutView(_textView, 0, (height - h) / 2, w, h);
                }
                {
                    int w = _accessaryView.getMeasuredWidth();
                    int h = _accessaryView.getMeasuredHeight();
                    // Centres the check mark within the rightmost getPixel(44) column; for a
                    // 300-wide row, getPixel as identity and a 20-wide mark, it lands at 300 - 44
                    // + 12 = 268.
                    UiUtils.layoutView(_accessaryView, right - left - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - w) / 2, (height - h) / 2, w, h);
                }
            }

            /**
             * Uses GONE rather than INVISIBLE; either way onLayout still positions the mark, since
             * it does not check visibility.
             */
            public void setChecked(boolean checked) {
                if (checked) {
                    _accessaryView.setVisibility(View.VISIBLE);
                } else {
                    _accessaryView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Interval screen with minute and second fields, each followed by its unit label, on one row
     * below the header.
     */
    private class ShotView3 extends FrameLayout {
        private BarButton btnBack;
        private TextView textTitle;
        private EditText edit_minute;
        private EditText edit_second;
        private TextView text_minute;
        private TextView text_second;

        public ShotView3(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());
            edit_minute = new EditText(getContext());
            edit_second = new EditText(getContext());
            text_minute = new TextView(getContext());
            text_second = new TextView(getContext());

            addView(btnBack);
            addView(textTitle);
            addView(edit_minute);
            addView(edit_second);
            addView(text_minute);
            addView(text_second);

            btnBack.setImage(R.drawable.nav_back);

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A parse failure, such as an empty field, skips the rest of the try and is
                    // caught, so pushBack runs in every case.
                    try {
                        int m = Integer.parseInt(edit_minute.getText().toString());
                        int s = Integer.parseInt(edit_second.getText().toString());
                    } catch (Exception ignored) {
                    }
                    pushBack();
                }
            });

            textTitle.setText(R.string.interval);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            // Both fields start as "00", so each holds a parseable number from the outset.
            edit_minute.setText(String.format("%02d", 0));
            edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_minute.setBackgroundResource(R.drawable.common_text_field);
            edit_minute.setTextColor(Color.WHITE);
            edit_minute.setGravity(Gravity.CENTER);

            edit_second.setText(String.format("%02d", 0));
            edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_second.setBackgroundResource(R.drawable.common_text_field);
            edit_second.setTextColor(Color.WHITE);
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

            // The unit labels are measured first because the field width below depends on their
            // natural widths.
            text_minute.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_second.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

            // The two fields share what is left after getPixel(16) margins, both unit labels and
            // getPixel(16) for the 4 + 8 + 4 gaps used in onLayout; for example width 320,
            // identity scaling and 10-wide labels give (320 - 32 - 20 - 16) / 2 = 126.
            int dw = (width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(16)) / 2;

            edit_minute.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_second.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;

            {
                int w = btnBack.getMeasuredWidth();
                int h = btnBack.getMeasuredHeight();
                UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - h / 2, w, h);
            }
            {
                int w = textTitle.getMeasuredWidth();
                int h = textTitle.getMeasuredHeight();
                UiUtils.layoutView(textTitle, (width - w) / 2, UiUtils.getPixel(22) - h / 2, w, h);
            }

            {
                // left1 walks rightward, adding each item's width plus its gap; in the 126 example
                // items start at 16, 146, 164 and 294, so the row ends at 304, leaving the 16
                // right margin.
                int left1 = UiUtils.getPixel(16);

                {
                    int w = edit_minute.getMeasuredWidth();
                    int h = edit_minute.getMeasuredHeight();
                    // Every item on this row is centred on y = getPixel(44 + 34), the same line
                    // ShotView1 uses for its field.
                    UiUtils.layoutView(edit_minute, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(4);
                }
                {
                    int w = text_minute.getMeasuredWidth();
                    int h = text_minute.getMeasuredHeight();
                    UiUtils.layoutView(text_minute, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(8);
                }
                {
                    int w = edit_second.getMeasuredWidth();
                    int h = edit_second.getMeasuredHeight();
                    UiUtils.layoutView(edit_second, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(4);
                }
                {
                    int w = text_second.getMeasuredWidth();
                    int h = text_second.getMeasuredHeight();
                    UiUtils.layoutView(text_second, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                }
            }
        }
    }

    /**
     * Time-of-day screen with hour, minute and second fields separated by colons; its back button
     * turns the entry into the next moment that clock time occurs, then goes back.
     */
    private class ShotView4 extends FrameLayout {
        private BarButton btnBack;
        private TextView textTitle;
        private EditText edit_hour;
        private EditText edit_minute;
        private EditText edit_second;
        private TextView text_minute;
        private TextView text_second;

        public ShotView4(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());
            edit_hour = new EditText(getContext());
            edit_minute = new EditText(getContext());
            edit_second = new EditText(getContext());
            text_minute = new TextView(getContext());
            text_second = new TextView(getContext());

            addView(btnBack);
            addView(textTitle);
            addView(edit_hour);
            addView(edit_minute);
            addView(edit_second);
            addView(text_minute);
            addView(text_second);

            btnBack.setImage(R.drawable.nav_back);

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sh = edit_hour.getText().toString();
                    String sm = edit_minute.getText().toString();
                    String ss = edit_second.getText().toString();

                    // Each field is parsed on its own and stays 0 if its text does not parse, so
                    // one bad field does not discard the others.
                    int h = 0;
                    int m = 0;
                    int s = 0;

                    try {
                        h = Integer.parseInt(sh);
                    } catch (Exception ignore) {
                    }

                    try {
                        m = Integer.parseInt(sm);
                    } catch (Exception ignore) {
                    }

                    try {
                        s = Integer.parseInt(ss);
                    } catch (Exception ignore) {
                    }

                    // An all-zero entry skips the date step entirely and only goes back.
                    if (h != 0 || m != 0 || s != 0) {
                        Date date = new Date();
                        Calendar calendar = new GregorianCalendar();
                        calendar.get(Calendar.YEAR);
                        calendar.get(Calendar.MONTH);
                        calendar.get(Calendar.DATE);
                        // seconds since midnight, now and for the entered time
                        long ts = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                        // Both sides count seconds since local midnight; for example, now 14:30:00
                        // gives ts 52200, and an entry of 15:00:00 gives ss1 54000.
                        long ss1 = h * 3600 + m * 60 + s;

                        // A time later today is reached by adding the difference to now: 54000 -
                        // 52200 = 1800 s, or 30 minutes ahead.
                        if (ss1 > ts) {
                            date.setTime(date.getTime() + (ss1 - ts) * 1000);
                        } else {
                            // An equal or earlier time means tomorrow: 09:00:00 entered at 14:30
                            // gives 32400, not above 52200, so the day advances and the clock
                            // fields are set, keeping the current milliseconds. GregorianCalendar
                            // is lenient by default, so an hour above 23 or a minute or second
                            // above 59 rolls into the next field.
                            calendar.add(Calendar.DATE, 1);
                            calendar.set(Calendar.HOUR_OF_DAY, h);
                            calendar.set(Calendar.MINUTE, m);
                            calendar.set(Calendar.SECOND, s);

                            date = calendar.getTime();
                        }
                    }
                    pushBack();
                }
            });

            textTitle.setText(R.string.interval);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            edit_hour.setText(String.format("%02d", 0));
            edit_hour.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_hour.setBackgroundResource(R.drawable.common_text_field);
            edit_hour.setTextColor(Color.WHITE);
            edit_hour.setGravity(Gravity.CENTER);

            edit_minute.setText(String.format("%02d", 0));
            edit_minute.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_minute.setBackgroundResource(R.drawable.common_text_field);
            edit_minute.setTextColor(Color.WHITE);
            edit_minute.setGravity(Gravity.CENTER);

            edit_second.setText(String.format("%02d", 0));
            edit_second.setInputType(InputType.TYPE_CLASS_NUMBER);
            edit_second.setBackgroundResource(R.drawable.common_text_field);
            edit_second.setTextColor(Color.WHITE);
            edit_second.setGravity(Gravity.CENTER);

            // text_minute holds the first colon, between hour and minute, and text_second holds
            // the one before seconds, matching the order onLayout places them.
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

            // The colons are measured first because the field width below depends on their natural
            // widths.
            text_minute.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            text_second.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

            // The three fields split what remains after the side margins, both colon labels and a
            // further getPixel(24) for the 4 + 8 + 4 + 8 gaps.
            int dw = (width - UiUtils.getPixel(16) * 2 - text_minute.getMeasuredWidth() - text_second.getMeasuredWidth() - UiUtils.getPixel(24)) / 3;

            // With width 320, identity scaling and 6-wide colons, each field is (320 - 32 - 12 -
            // 24) / 3 = 84 wide.
            edit_hour.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_minute.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
            edit_second.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(42), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;

            {
                int w = btnBack.getMeasuredWidth();
                int h = btnBack.getMeasuredHeight();
                UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - h / 2, w, h);
            }
            {
                int w = textTitle.getMeasuredWidth();
                int h = textTitle.getMeasuredHeight();
                UiUtils.layoutView(textTitle, (width - w) / 2, UiUtils.getPixel(22) - h / 2, w, h);
            }

            {
                // left1 steps through hour, colon, minute, colon, second; in the 84 example they
                // start at 16, 104, 118, 206 and 220, so the row ends at 304 and leaves the 16
                // right margin.
                int left1 = UiUtils.getPixel(16);

                {
                    int w = edit_hour.getMeasuredWidth();
                    int h = edit_hour.getMeasuredHeight();
                    UiUtils.layoutView(edit_hour, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(4);
                }
                {
                    int w = text_minute.getMeasuredWidth();
                    int h = text_minute.getMeasuredHeight();
                    UiUtils.layoutView(text_minute, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(8);
                }
                {
                    int w = edit_minute.getMeasuredWidth();
                    int h = edit_minute.getMeasuredHeight();
                    UiUtils.layoutView(edit_minute, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(4);
                }
                {
                    int w = text_second.getMeasuredWidth();
                    int h = text_second.getMeasuredHeight();
                    UiUtils.layoutView(text_second, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                    left1 += w + UiUtils.getPixel(8);
                }
                {
                    int w = edit_second.getMeasuredWidth();
                    int h = edit_second.getMeasuredHeight();
                    UiUtils.layoutView(edit_second, left1, UiUtils.getPixel(44 + 34) - h / 2, w, h);
                }
            }
        }
    }
}
