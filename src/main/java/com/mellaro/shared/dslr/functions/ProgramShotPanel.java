/*
 * Shows the intervalometer programs of the shared DSLRClient singleton in a list, with two
 * settings rows above them, and slides a detail page in over that list when a row is tapped or a
 * program is added. The list and the detail page both live in one fixed-width container. A 200 ms
 * paired animation moves them sideways, and its end callback detaches whichever view left the
 * screen. pushBack reverses the slide, and the detail pages call it once they have written their
 * choice (loop type, save destination) back to the shared intervalometer. The save-destination
 * page fills its rows from a background task that lists files on the device and reads the storages
 * cached by Setting.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLRIntervalometer;
import com.mellaro.shared.dslr.core.DSLRIntervalometerItem;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.MagicTextView;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel is the adapter for its own list: row 0 shows the loop type, row 1 the save
 * destination, and each row from 2 on shows one program. Tapping a row pushes the matching detail
 * page, the add button pushes an empty IntervalometerView, and the delete button removes the
 * program that is open.
 */
public class ProgramShotPanel extends FunctionBasePanel implements TableViewAdapter {

    /**
     * True only when at least one intervalometer program exists, computed when the panel opens and
     * after each slide back. It is cleared while a new program is being added.
     */
    public boolean canShoot = DSLRClient.instance().intervalometer.items.size() > 0;

    /**
     * The detail page that is showing or sliding in, or null while only the list shows. addProgram
     * and onTableViewSelected set it, and it is cleared only when a pushBack animation ends.
     */
    FrameLayout _subview;
    /**
     * A fixed-width column that holds the list, the detail page, or both while a slide runs;
     * onMeasure and onLayout size whichever children it has.
     */
    FrameLayout _contentView;
    /**
     * Detached when a slide-in ends and re-attached by pushBack, so whether it has a parent tells
     * pushBack if the list is already on screen.
     */
    TableView _listView;
    /**
     * Add and delete are laid out at the same top-right spot, so their visibility settings decide
     * which of them the user sees.
     */
    BarButton _btnAdd;
    BarButton _btnDelete;

    public ProgramShotPanel(@NonNull Context context) {
        super(context);

        // The list is added before any detail page, so while a page slides in the list is child 0
        // and the page is child 1 for onMeasure and onLayout.
        _contentView = new FrameLayout(context);
        addView(_contentView);

        _listView = new TableView(context);
        _listView.setAdapter(this);
        _contentView.addView(_listView);

        _btnAdd = new BarButton(context);
        _btnAdd.setImage(R.drawable.icon_add);
        _btnAdd.setPadding(UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4));
        _btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addProgram();
            }
        });
        addView(_btnAdd);

        _btnDelete = new BarButton(context);
        _btnDelete.setImage(R.drawable.icon_remove);
        _btnDelete.setPadding(UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4));
        _btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeProgram();
            }
        });
        addView(_btnDelete);
        // Delete only applies to an open program, so it stays hidden until onTableViewSelected
        // opens one.
        _btnDelete.setVisibility(INVISIBLE);
    }

    /**
     * Only an open IntervalometerView can be deleted. Its item reference is removed from the
     * shared program list before sliding back. For the loop and save-to pages the tap does
     * nothing.
     */
    private void removeProgram() {
        if (_subview instanceof IntervalometerView) {
            IntervalometerView view = (IntervalometerView) _subview;
            DSLRClient.instance().intervalometer.items.remove(view.item);
            pushBack();
        }
    }

    /**
     * Pushes a blank IntervalometerView over the list. canShoot stays false from here until the
     * end of the next pushBack animation recomputes it from the program count.
     */
    private void addProgram() {
        // Drops any detail page still attached, so the container never holds two detail pages at
        // once.
        if (_subview != null) {
            _contentView.removeView(_subview);
            _subview = null;
        }
        _subview = new IntervalometerView(getContext());
        canShoot = false;
        _btnAdd.setVisibility(GONE);
        _contentView.addView(_subview);

        // Uses the container size from its last measure pass. Measuring and laying out the new
        // page by hand gives it its full size before the animation starts, rather than waiting for
        // the next layout pass.
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _subview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _subview.layout(0, 0, width, height);
        // The page starts just past the right edge; in a 320 px wide container it sits at x = 320.
        _subview.setX(width);

        // Both animators get the same 200 ms and the set's decelerate curve, so the list (0 to
        // -width) and the page (width to 0) move in step and their shared edge stays together.
        ValueAnimator listAnimator = ValueAnimator.ofFloat(0, -width).setDuration(200);
        ValueAnimator subviewAnimator = ValueAnimator.ofFloat(width, 0).setDuration(200);

        listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                _listView.setX(x);
            }
        });

        subviewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                if (_subview != null) {
                    _subview.setX(x);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(listAnimator, subviewAnimator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaching the list leaves the page as the only child, so onLayout places it at
                // 0, and the next pushBack finds the list without a parent and can run.
                _contentView.removeView(_listView);
                _contentView.requestLayout();
                if (_subview instanceof IntervalometerView) {
                    IntervalometerView view = (IntervalometerView) _subview;
                    // Camera settings are loaded into a new program page only after it has
                    // finished sliding in.
                    view.loadCameraSettings();
                }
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
     * The content is a column getPixel(320) wide that leaves cellHeight free above and below.
     * Phones in landscape shrink that margin from getPixel(40) to getPixel(10). For example, if
     * getPixel(40) is 80 on a 700 px tall panel, the content is 700 - 160 = 540 px tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The bar buttons are measured UNSPECIFIED, so each one takes its own natural size.
        _btnAdd.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        _btnDelete.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        int cellHeight = UiUtils.getPixel(40);
        if (!UiUtils.isTablet() && width > height) {
            cellHeight = UiUtils.getPixel(10);
        }

        _contentView.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - cellHeight * 2, MeasureSpec.EXACTLY));

        // Each child the container has is given the same exact size as the container, so a page
        // and the list match while both are attached during a slide.
        if (_contentView.getChildCount() > 0) {
            _contentView.getChildAt(0).measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - cellHeight * 2, MeasureSpec.EXACTLY));
        }

        if (_contentView.getChildCount() > 1) {
            _contentView.getChildAt(1).measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - cellHeight * 2, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Both bar buttons are placed getPixel(70) from the right edge and getPixel(10) from the top.
     * The content column is centered both ways inside the panel.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;

        int subWidth = _btnAdd.getMeasuredWidth();
        int subHeight = _btnAdd.getMeasuredHeight();
        UiUtils.layoutView(_btnAdd, width - UiUtils.getPixel(70), UiUtils.getPixel(10), subWidth, subHeight);

        subWidth = _btnDelete.getMeasuredWidth();
        subHeight = _btnDelete.getMeasuredHeight();
        UiUtils.layoutView(_btnDelete, width - UiUtils.getPixel(70), UiUtils.getPixel(10), subWidth, subHeight);

        subWidth = _contentView.getMeasuredWidth();
        subHeight = _contentView.getMeasuredHeight();
        UiUtils.layoutView(_contentView, (width - subWidth) / 2,
                (bottom - top - subHeight) / 2,
                subWidth, subHeight);

        // With two children, child 0 is laid out one width to the left and child 1 fills the
        // container; with one child, that child fills it. A running slide then sets each view's
        // on-screen x through setX, which sets the absolute position whatever slot layout gave it.
        View enterView = null;
        View exitView = null;

        if (_contentView.getChildCount() > 0) {
            enterView = _contentView.getChildAt(0);
        }
        if (_contentView.getChildCount() > 1) {
            exitView = _contentView.getChildAt(1);
        }
        if (exitView != null) {
            UiUtils.layoutView(enterView, -subWidth, 0, subWidth, subHeight);
            UiUtils.layoutView(exitView, 0, 0, subWidth, subHeight);
        } else {
            UiUtils.layoutView(enterView, 0, 0, subWidth, subHeight);
        }
    }

    @Override
    public int numberOfSections(TableView view) {
        return 1;
    }

    /**
     * Two fixed settings rows come before the programs, so 3 programs give 5 rows.
     */
    @Override
    public int numberRowsInSection(TableView view, int section) {
        DSLRClient client = DSLRClient.instance();
        return client.intervalometer.items.size() + 2;
    }

    @Override
    public int heightOfSection(TableView view, int section) {
        return 0;
    }

    @Override
    public int heightOfRowInSection(TableView view, int section, int row) {
        return UiUtils.getPixel(44);
    }

    @Override
    public View getSectionView(TableView view, int section) {
        return null;
    }

    /**
     * A new cell is built on each call from the shared intervalometer state, so the rows show
     * whatever the detail pages last wrote.
     */
    @Override
    public View getRowView(TableView view, int section, int row) {
        DSLRClient client = DSLRClient.instance();
        DSLRIntervalometer intervalometer = client.intervalometer;

        if (row == 0) {
            InfoCell cell = new InfoCell(getContext());
            cell.text_title.setText(R.string.loop);
            // loopType 0 shows sequential and any other value shows daily, matching the row index
            // that LoopTypeView stores.
            if (intervalometer.loopType == 0) {
                cell.text_value.setText(R.string.sequential);
            } else {
                cell.text_value.setText(R.string.daily);
            }
            return cell;
        }
        if (row == 1) {
            InfoCell cell = new InfoCell(getContext());
            cell.text_title.setText(R.string.save_to);
            // A null storage is shown as the camera, the same meaning as row 0 of SaveToView.
            if (intervalometer.storage != null) {
                cell.text_value.setText(intervalometer.storage.title);
            } else {
                cell.text_value.setText(R.string.camera);
            }
            return cell;
        }
        if (row > 1) {
            int index = row - 2;
            // A row asked for beyond the current program count gets no cell.
            if (index >= intervalometer.items.size()) {
                return null;
            }

            DSLRIntervalometerItem item = intervalometer.items.get(index);
            // Row 2 maps to items[0] and char 9312, and row 4 maps to items[2] and char 9314, so
            // the number follows the program's position in the list.
            MagicTextView cell = new MagicTextView(getContext());
            cell.setTextColor(Color.WHITE);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Prefix each program with a circled number, starting at U+2460
            cell.setText(String.format("%c %s", (char) (9312 + row - 2), item.toString()));
            return cell;
        }
        return null;
    }

    /**
     * Builds the detail page for the tapped row and slides it in the same way as addProgram.
     * Unlike addProgram, it loads no camera settings at the end and leaves canShoot unchanged. If
     * no page is chosen and _subview is still null, the tap is ignored.
     */
    @Override
    public void onTableViewSelected(TableView view, int section, int row) {
        if (row == 0) {
            _subview = new LoopTypeView(getContext());
        }
        if (row == 1) {
            _subview = new SaveToView(getContext());
        }
        if (row > 1) {
            int index = row - 2;
            DSLRClient client = DSLRClient.instance();
            if (index < client.intervalometer.items.size()) {
                DSLRIntervalometerItem item = client.intervalometer.items.get(index);
                IntervalometerView view1 = new IntervalometerView(getContext());
                // The page edits the shared item object itself, so changes made there show in the
                // list without copying anything back.
                view1.item = item;
                _subview = view1;
            }
        }

        if (_subview == null) {
            return;
        }

        // An existing program swaps add for delete; the loop and save-to pages hide both buttons
        // until pushBack restores add.
        if (_subview instanceof IntervalometerView) {
            _btnAdd.setVisibility(GONE);
            _btnDelete.setVisibility(VISIBLE);
        } else {
            _btnDelete.setVisibility(INVISIBLE);
            _btnAdd.setVisibility(INVISIBLE);
        }

        // The same hand measure, off-right start and 200 ms paired slide as in addProgram.
        _contentView.addView(_subview);
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _subview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _subview.layout(0, 0, width, height);
        _subview.setX(width);

        ValueAnimator listAnimator = ValueAnimator.ofFloat(0, -width).setDuration(200);
        ValueAnimator subviewAnimator = ValueAnimator.ofFloat(width, 0).setDuration(200);

        listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                _listView.setX(x);
            }
        });

        subviewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                if (_subview != null) {
                    _subview.setX(x);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(listAnimator, subviewAnimator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the list here is what lets a later pushBack run; while the list is
                // attached, pushBack returns at once.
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
     * Slides the list back in from the left and the detail view out to the right. Does nothing
     * while the list is still attached, because adding a view that already has a parent throws.
     */
    public void pushBack() {
        if (_listView.getParent() != null) {
            return;
        }
        // The list is added after the detail page, so during this slide it is child 1 and the page
        // is child 0. setX still gives each view the intended position.
        _contentView.addView(_listView);
        int width = _contentView.getMeasuredWidth();
        int height = _contentView.getMeasuredHeight();
        _listView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        _listView.layout(0, 0, width, height);
        // The list starts one width past the left edge. Over 200 ms it moves from -width to 0
        // while the page moves from 0 to width, again in step.
        _listView.setX(-width);

        ValueAnimator listAnimator = ValueAnimator.ofFloat(-width, 0).setDuration(200);
        ValueAnimator subviewAnimator = ValueAnimator.ofFloat(0, width).setDuration(200);

        listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float x = (float) animation.getAnimatedValue();
                _listView.setX(x);
            }
        });

        subviewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (_subview == null) {
                    return;
                }

                float x = (float) animation.getAnimatedValue();
                _subview.setX(x);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet().setDuration(200);
        animatorSet.playTogether(listAnimator, subviewAnimator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The page is dropped and canShoot recomputed only once the slide ends, so for
                // those 200 ms both views are attached and canShoot keeps its old value. Then the
                // buttons return to the list state: add shown, delete hidden.
                _contentView.removeView(_subview);
                _subview  = null;
                _contentView.requestLayout();

                DSLRClient client = DSLRClient.instance();
                ProgramShotPanel.this.canShoot = client.intervalometer.items.size() > 0;
                _btnAdd.setVisibility(VISIBLE);
                _btnDelete.setVisibility(INVISIBLE);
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
     * Loop-type page with a back button, a centered title and a two-row list. The tapped row index
     * is stored as loopType on the shared intervalometer.
     */
    private class LoopTypeView extends FrameLayout implements TableViewAdapter {

        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;

        public LoopTypeView(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            addView(btnBack);
            textTitle = new TextView(getContext());
            addView(textTitle);
            tableView = new TableView(context);
            tableView.setAdapter(this);
            addView(tableView);

            btnBack.setImage(R.drawable.nav_back);

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushBack();
                }
            });

            textTitle.setText(R.string.loop);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            tableView.reloadData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);
            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            tableView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int subWidth = btnBack.getMeasuredWidth();
            int subHeight = btnBack.getMeasuredHeight();
            // The back button and title are centered on a line getPixel(22) from the top, the
            // middle of a getPixel(44) header. The table is pinned to the bottom edge.
            UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - subHeight / 2, subWidth, subHeight);
            subWidth = textTitle.getMeasuredWidth();
            subHeight = textTitle.getMeasuredHeight();
            UiUtils.layoutView(textTitle, (right - left - subWidth) / 2, UiUtils.getPixel(22) - subHeight / 2, subWidth, subHeight);
            subWidth = tableView.getMeasuredWidth();
            subHeight = tableView.getMeasuredHeight();
            UiUtils.layoutView(tableView, 0, bottom - top - subHeight, subWidth, subHeight);
        }

        @Override
        public int numberOfSections(TableView view) {
            return 1;
        }

        @Override
        public int numberRowsInSection(TableView view, int section) {
            return 2;
        }

        @Override
        public int heightOfSection(TableView view, int section) {
            return 0;
        }

        @Override
        public int heightOfRowInSection(TableView view, int section, int row) {
            return UiUtils.getPixel(44);
        }

        @Override
        public View getSectionView(TableView view, int section) {
            return null;
        }

        @Override
        public View getRowView(TableView view, int section, int row) {
            CheckedView cell = new CheckedView(getContext());
            if (row == 0) {
                cell._textView.setText(R.string.sequential);
            } else {
                cell._textView.setText(R.string.daily);
            }
            // The row whose index equals the stored loopType gets the check mark, so any loopType
            // other than 0 or 1 leaves both rows unchecked.
            cell.setChecked(DSLRClient.instance().intervalometer.loopType == row);
            return cell;
        }

        @Override
        public void onTableViewSelected(TableView view, int section, int row) {
            // Stores the row index as a byte (0 for sequential, 1 for daily) and goes straight
            // back to the list.
            DSLRClient.instance().intervalometer.loopType = (byte) row;
            ProgramShotPanel.this.pushBack();
        }
    }

    /**
     * Save-destination page listing the camera first, then the storages found by a background
     * load. Row 0 stands for a null storage, and each later row maps to _storages[row - 1].
     */
    private class SaveToView extends FrameLayout implements TableViewAdapter {

        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;

        /**
         * Set while a LoadTask runs, so load() never starts a second one on top of it;
         * onPostExecute clears it.
         */
        private boolean _loadingStorage;
        /**
         * Empty until the first load finishes, so at first the table shows only the camera row.
         * The load replaces it with a new list rather than changing it in place.
         */
        private List<StorageInfo> _storages = new ArrayList<>();

        public SaveToView(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());
            tableView = new TableView(context);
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
                public void onClick(View v) {
                    pushBack();
                }
            });

            load();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);
            btnBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            textTitle.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(46) * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY));
            // The table is getPixel(32) narrower than the page and centered, where LoopTypeView's
            // table spans the full width.
            tableView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(57), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int width = right - left;
            int subWidth = btnBack.getMeasuredWidth();
            int subHeight = btnBack.getMeasuredHeight();
            UiUtils.layoutView(btnBack, UiUtils.getPixel(16), UiUtils.getPixel(22) - subHeight / 2, subWidth, subHeight);
            subWidth = textTitle.getMeasuredWidth();
            subHeight = textTitle.getMeasuredHeight();
            UiUtils.layoutView(textTitle, (width - subWidth) / 2, UiUtils.getPixel(22) - subHeight / 2, subWidth, subHeight);
            subWidth = tableView.getMeasuredWidth();
            subHeight = tableView.getMeasuredHeight();
            UiUtils.layoutView(tableView, (width - subWidth) / 2, bottom - top - subHeight, subWidth, subHeight);
        }

        /**
         * Starts the background storage load unless one is already running; the constructor calls
         * it once.
         */
        public void load() {
            if (_loadingStorage) {
                return;
            }

            _loadingStorage = true;
            new LoadTask().execute();
        }

        @Override
        public int numberOfSections(TableView view) {
            return 1;
        }

        @Override
        public int numberRowsInSection(TableView view, int section) {
            return _storages.size() + 1;
        }

        @Override
        public int heightOfSection(TableView view, int section) {
            return 0;
        }

        @Override
        public int heightOfRowInSection(TableView view, int section, int row) {
            return UiUtils.getPixel(44);
        }

        @Override
        public View getSectionView(TableView view, int section) {
            return null;
        }

        /**
         * Rows are built from _storages at the time the table asks, so before the load finishes
         * only the camera row exists.
         */
        @Override
        public View getRowView(TableView view, int section, int row) {
            CheckedView cell = new CheckedView(getContext());
            if (row == 0) {
                cell._textView.setText(R.string.camera);
                cell.setChecked(DSLRClient.instance().intervalometer.storage == null);
            } else {
                StorageInfo info = _storages.get(row - 1);
                cell._textView.setText(info.title);
                // Storage rows are matched on their url text rather than object identity, so the
                // saved destination is still checked when its StorageInfo is a different object
                // from the one in the fresh list.
                cell.setChecked(TextUtils.equals(info.url.toString(),
                        DSLRClient.instance().intervalometer.storage != null
                                ? DSLRClient.instance().intervalometer.storage.url.toString() : ""));
            }
            return cell;
        }

        @Override
        public void onTableViewSelected(TableView view, int section, int row) {
            // Row 0 clears the storage so output goes to the camera; any other row stores that
            // StorageInfo object itself. Either way the page then closes.
            if (row == 0) {
                DSLRClient.instance().intervalometer.storage = null;
            } else {
                StorageInfo info = _storages.get(row - 1);
                DSLRClient.instance().intervalometer.storage = info;
            }
            ProgramShotPanel.this.pushBack();
        }

        /**
         * Lists the files at the device URI off the main thread and passes them to Setting to
         * refresh its storage cache. It then keeps the storages marked available whose type is
         * StorageInternal or declared before it. Results build up in a private list and are
         * published on the main thread only in onPostExecute.
         */
        private class LoadTask extends AsyncTask<Void, Void, Void> {
            private List<StorageInfo> _loaded = new ArrayList<>();
            @Override
            protected Void doInBackground(Void... params) {
                HttpFs fs = new HttpFs();
                ArrayList<FileItem> items = new ArrayList<>();
                fs.listFiles(Setting.instance().getDeviceUri(), items);
                Setting.cacheStorageInfo(items, 0);

                for (StorageInfo info : Setting.instance().storages) {
                    // The test depends on the enum's declared order: StorageInternal and every
                    // type declared before it pass, any type after it is left out.
                    if (info.type.ordinal() <= StorageInfo.StorageType.StorageInternal.ordinal()
                            && info.available) {
                        _loaded.add(info);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                _loadingStorage = false;
                // The whole list is swapped in before reloadData, so the row count and the rows
                // read the same list.
                _storages = _loaded;
                tableView.reloadData();
            }
        }
    }

    /**
     * Two-column info row: a bold, right-aligned title in the left half and the value in the right
     * half, with a getPixel(20) gap centered between them.
     */
    private class InfoCell extends FrameLayout {
        public TextView text_title;
        public TextView text_value;

        public InfoCell(@NonNull Context context) {
            super(context);

            text_title = new TextView(getContext());
            text_value = new TextView(getContext());

            text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text_title.setTextColor(UiUtils.getColor(R.color.textWhite));
            text_value.setTextColor(UiUtils.getColor(R.color.textWhite));

            text_title.setTypeface(Typeface.DEFAULT_BOLD);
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

            // Each column is half the width minus getPixel(10). For a 320 px row with getPixel(10)
            // = 10, the title spans 0 to 150 and the value starts at 170.
            text_title.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            text_value.measure(MeasureSpec.makeMeasureSpec(width / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int subWidth = text_title.getMeasuredWidth();
            int subHeight = text_title.getMeasuredHeight();
            UiUtils.layoutView(text_title, 0, 0, subWidth, subHeight);

            subWidth = text_value.getMeasuredWidth();
            subHeight = text_value.getMeasuredHeight();
            UiUtils.layoutView(text_value, (right - left) / 2 + UiUtils.getPixel(10),
                    0, subWidth, subHeight);
        }
    }

    /**
     * List row with left-side text and a check mark that shows only after setChecked(true).
     */
    private class CheckedView extends FrameLayout {
        private TextView _textView;
        private ImageView _accessaryView;

        public CheckedView(@NonNull Context context) {
            super(context);

            _textView = new TextView(getContext());
            _accessaryView = new ImageView(context);

            addView(_textView);
            addView(_accessaryView);

            _textView.setTextColor(Color.WHITE);
            _textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            _textView.setGravity(Gravity.CENTER_VERTICAL);
            _accessaryView.setImageResource(R.drawable.check_mark);

            // The mark starts GONE, so a row is unchecked until setChecked says otherwise.
            _accessaryView.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            _accessaryView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            // The text is getPixel(88) narrower than the row and starts at getPixel(44), leaving a
            // getPixel(44) slot on each side. The mark is centered in the right slot.
            _textView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(88), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int height = bottom - top;

            int subWidth = _textView.getMeasuredWidth();
            int subHeight = _textView.getMeasuredHeight();
            UiUtils.layoutView(_textView, UiUtils.getPixel(44),
                    (height - subHeight) / 2,
                    subWidth, subHeight);

            subWidth = _accessaryView.getMeasuredWidth();
            subHeight = _accessaryView.getMeasuredHeight();

            // With a 320 px row, getPixel(44) = 44 and a 24 px mark, the mark's left is 320 - 44 +
            // (44 - 24) / 2 = 286.
            UiUtils.layoutView(_accessaryView,
                    (right - left) - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - subWidth) / 2,
                    (height - subHeight) / 2,
                    subWidth, subHeight);
        }

        /**
         * Only the mark's visibility changes; the text and its position stay the same whether or
         * not the row is checked.
         */
        public void setChecked(boolean checked) {
            if (checked) {
                _accessaryView.setVisibility(VISIBLE);
            } else {
                _accessaryView.setVisibility(GONE);
            }
        }
    }
}
