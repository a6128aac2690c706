/*
 * Lets the user stack neutral-density filter steps, previews the exposure that results, and shoots
 * with it. A list, for which this panel is the adapter, shows the shutter speed and bulb rows and
 * then one row per filter held in _items. Tapping a row or the add button slides in a
 * FilterStepView or BulbView. These write back into _items or _bulbOn and call pushBack, which
 * slides the list back. load() queues camera commands and, after a delay, fetches the
 * shutter-speed property into _property. shoot() lengthens that time by 2 to the power of each
 * filter's stop count, then queues either a bulb exposure through the intervalometer or a
 * set-shoot-restore sequence of property commands.
 */
package com.mellaro.shared.dslr.functions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.SoundEffect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.DSLRHelper;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLRIntervalometerItem;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.PropertyValue;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.MagicTextView;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TableViewAdapter for the main list. The nested view classes are inner classes, so
 * they read and write the panel's _items and _bulbOn and call its pushBack directly.
 */
public class AutoFilterPanel extends FunctionBasePanel implements TableViewAdapter {

    /**
     * Main list holding the shutter speed, bulb and filter rows. It is attached to _contentView
     * only while no detail view is in front, and pushBack checks its parent to tell which state
     * the panel is in.
     */
    TableView _listView;
    /**
     * Fixed-width frame, centred in the panel, that hosts the list and the detail view. During a
     * slide transition it holds both of them; otherwise it holds one.
     */
    FrameLayout _contentView;
    /**
     * Shutter-speed property fetched by delayLoadProperty. It stays null until the camera answers;
     * the rows then show "-" and shoot() does nothing.
     */
    private PropertyInfo _property;
    /**
     * Detail view that is currently shown or sliding in, either a FilterStepView or a BulbView.
     * pushBack clears it when its slide-out finishes.
     */
    FrameLayout _subview;
    /**
     * The add and delete buttons are laid out at the same spot, and the visibility changes made in
     * the transitions decide which of them shows.
     */
    BarButton _btnAdd;
    BarButton _btnDelete;

    /**
     * Builds the view tree: the content frame with the list inside it, then the two bar buttons
     * added directly to the panel so they stay put while the content slides.
     */
    public AutoFilterPanel(@NonNull Context context) {
        super(context);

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
            public void onClick(View view) {
                addProgram();
            }
        });
        addView(_btnAdd);

        _btnDelete = new BarButton(context);
        _btnDelete.setImage(R.drawable.icon_remove);
        _btnDelete.setPadding(UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4), UiUtils.getPixel(4));
        _btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeProgram();
            }
        });
        addView(_btnDelete);
        // The list is showing at start, so only add is visible. Delete appears once a filter row
        // is opened for editing.
        _btnDelete.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs from the delete button and acts only when the front view is a filter editor. A new,
     * unsaved step (_row of -1) just slides back without touching _items.
     */
    private void removeProgram(){
        if (_subview instanceof FilterStepView) {
            FilterStepView stepView = (FilterStepView) _subview;
            if (stepView._row > -1) {
                // _row is an int, so this calls remove(int index) and drops the filter at that
                // position rather than an element equal to the value.
                _items.remove(stepView._row);
            }

            pushBack();
        }
    }

    /**
     * Opens an empty filter editor for appending a new step. It slides in from the right while the
     * list slides out to the left.
     */
    private void addProgram() {
        // Drops any leftover detail view so that _contentView holds at most the list and this new
        // editor.
        if (_subview != null) {
            _contentView.removeView(_subview);
            _subview = null;
        }

        FilterStepView stepView = new FilterStepView(getContext());
        // A _row of -1 tells FilterStepView.onTableViewSelected to append. A _step of -1 matches
        // no row of its 0 to 9 list, so no row is checked.
        stepView._row = -1;
        stepView._step = -1;
        _subview = stepView;

        _btnAdd.setVisibility(View.GONE);

        _contentView.addView(stepView);
        // The editor is sized from the content frame's last measured size, so this relies on the
        // panel having been laid out already. It is measured and laid out by hand because the
        // animation starts before the next layout pass.
        int contentWidth = _contentView.getMeasuredWidth();
        int contentHeight = _contentView.getMeasuredHeight();
        stepView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );
        stepView.layout(0,0, contentWidth, contentHeight);
        // Placed one frame width to the right, just off the visible area, as the start of the
        // slide. For example, with a width of 640 the list moves from 0 to -640 and the editor
        // from 640 to 0 over 200 ms.
        stepView.setX(contentWidth);

        // Each animator gets 200 ms, and the set applies 200 ms again with a decelerate curve.
        // They play together, so the list and the editor move side by side.
        ValueAnimator animator1 = ValueAnimator.ofFloat(0, -contentWidth).setDuration(200L);
        ValueAnimator animator2 = ValueAnimator.ofFloat(contentWidth, 0).setDuration(200L);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                // Reads the field rather than the local, so nothing moves if _subview has been
                // cleared during the slide.
                if (_subview != null) {
                    _subview.setX(value);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200L);
        animatorSet.playTogether(animator1, animator2);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the slide is done, the list is detached. pushBack later re-attaches it and
                // treats this detached state as its signal to run.
                _contentView.removeView(_listView);
                // Triggers a relayout so onLayout sees the single remaining child and places it at
                // 0.
                _contentView.requestLayout();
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
     * Takes the full size it is offered and lets both buttons size themselves. It then gives the
     * content frame and its first two children the same exact width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        _btnAdd.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED)
        );

        _btnDelete.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED)
        );

        // Sets the margin above and below the content frame: getPixel(40) normally, getPixel(10)
        // on a non-tablet in landscape. For example, an h of 720 with a 40-pixel margin leaves a
        // content height of 720 - 80 = 640.
        int margin = UiUtils.getPixel(40);
        if (!UiUtils.isTablet() && w > h) {
            margin = UiUtils.getPixel(10);
        }

        _contentView.measure(
                MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h - margin * 2, MeasureSpec.EXACTLY)
        );
        // The children are measured here with the same specs as the frame, so the list and the
        // detail view get identical sizes during a transition.
        if (_contentView.getChildCount() > 0) {
            _contentView.getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - margin * 2, MeasureSpec.EXACTLY)
            );
        }
        if (_contentView.getChildCount() > 1) {
            _contentView.getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(320), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - margin * 2, MeasureSpec.EXACTLY)
            );
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {
        super.onLayout(b, l, t, r, b1);

        int w = r - l;
        int h = b1 - t;

        // Both buttons are pinned getPixel(70) in from the right edge and getPixel(10) from the
        // top. The transitions keep at most one of them visible.
        int vw = _btnAdd.getMeasuredWidth();
        int vh = _btnAdd.getMeasuredHeight();
        UiUtils.layoutView(
                _btnAdd,
                w - UiUtils.getPixel(70),
                UiUtils.getPixel(10),
                vw,
                vh
        );

        vw = _btnDelete.getMeasuredWidth();
        vh = _btnDelete.getMeasuredHeight();
        UiUtils.layoutView(
                _btnDelete,
                w - UiUtils.getPixel(70),
                UiUtils.getPixel(10),
                vw,
                vh
        );

        vw = _contentView.getMeasuredWidth();
        vh = _contentView.getMeasuredHeight();
        // Centres the frame. For example, a w of 1000 and a vw of 640 give a left edge of 180.
        UiUtils.layoutView(
                _contentView,
                (w - vw) / 2,
                (h - vh) / 2,
                vw,
                vh
        );

        View subView = null;
        if (_contentView.getChildCount() > 0) {
            subView = _contentView.getChildAt(0);
        }

        View subView2 = null;
        if (_contentView.getChildCount() > 1) {
            subView2 = _contentView.getChildAt(1);
        }

        // With two children, the one at index 0 is placed a full width to the left and the one at
        // index 1 fills the frame. With a single child, that child fills the frame.
        if (subView2 != null) {
            UiUtils.layoutView(
                    subView,
                    -vw, 0, vw, vh
            );
            UiUtils.layoutView(
                    subView2,
                    0, 0, vw, vh
            );
        } else {
            UiUtils.layoutView(
                    subView,
                    0, 0, vw, vh
            );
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
     * Two fixed rows (shutter speed at 0, bulb at 1) come first, then one row per stacked filter,
     * so row n above 1 shows _items.get(n - 2).
     */
    @Override
    public int numberRowsInSection(TableView tableView, int section) {
        return _items.size() + 2;
    }

    @Override
    public int heightOfRowInSection(TableView tableView, int i, int i1) {
        return UiUtils.getPixel(44);
    }

    /**
     * Maps an exposure time in seconds to an entry of _property.values by picking the nearer end
     * of an adjacent pair that brackets it. Returns 0 without valid camera info and 4294967295L
     * when no pair brackets the time. Needs _property to be loaded.
     */
    private long convertTimeToShutterspeed(double time) {

        DSLRClient dslrClient = DSLRClient.instance();
        if (dslrClient.cameraInfo == null || !dslrClient.cameraInfo.isValid()) {
            return 0;
        }

        if (dslrClient.cameraInfo.isCanonCamera()) {
            // For Canon, the time is first converted to a raw value, and the search then compares
            // raw values.
            long value = DSLRHelper.convertTimeToShutterspeed(1, time);
            // Checks each adjacent pair in either order, since the test accepts ascending and
            // descending lists, and returns the closer end of the first pair that brackets the
            // value. A tie returns the second entry. For example, entries 100 and 104 with a value
            // of 102 give 104.
            for (int i = 1; i < _property.values.length; i++) {
                PropertyValue propertyValue = _property.values[i - 1];
                PropertyValue nextValue = _property.values[i];

                if ((value >= propertyValue.value && value <= nextValue.value) ||
                        (value >= nextValue.value && value <= propertyValue.value)) {
                    if (Math.abs(value - propertyValue.value) < Math.abs(value - nextValue.value)) {
                        return propertyValue.value;
                    } else {
                        return nextValue.value;
                    }
                }
            }
        }

        // For Nikon, the comparison is done in seconds, converting each listed value with
        // convertShutterspeedToTime.
        if (dslrClient.cameraInfo.isNikonCamera()) {
            for (int i = 1; i < _property.values.length; i++) {
                PropertyValue propertyValue = _property.values[i - 1];
                PropertyValue nextValue = _property.values[i];

                // Pairs containing a value at or above 4294967280L are skipped, so this loop never
                // converts or returns those entries.
                if (propertyValue.value >= 4294967280L || nextValue.value >= 4294967280L) {
                    continue;
                }

                double time0 = convertShutterspeedToTime(propertyValue.value);
                double time1 = convertShutterspeedToTime(nextValue.value);
                if ((time >= time0 && time <= time1) ||
                    (time >= time1 && time <= time0)) {
                    // Uses the same nearest rule as the Canon branch. For example, times 0.5 and
                    // 1.0 with a requested 0.8 give the 1.0 entry, because 0.2 is less than 0.3.
                    if (Math.abs(time - time0) < Math.abs(time - time1)) {
                        return propertyValue.value;
                    } else {
                        return nextValue.value;
                    }
                }
            }
        }

        dslrClient.cameraInfo.isSonyCamera();

        // Reached when no camera branch found a bracketing pair.
        return 4294967295L;
    }

    /**
     * Converts a raw shutter-speed value to seconds through DSLRHelper. The helper's first
     * argument is chosen by camera brand and, for Nikon, by which property code the camera
     * supports. Returns 0 without valid camera info or when no branch matches.
     */
    private double convertShutterspeedToTime(long shutterspeed) {
        DSLRClient dslrClient = DSLRClient.instance();
        if (dslrClient.cameraInfo == null || !dslrClient.cameraInfo.isValid()) {
            return 0;
        }

        if (dslrClient.cameraInfo.isCanonCamera()) {
            return DSLRHelper.convertShutterspeedToTime(1, (int) shutterspeed);
        }

        if (dslrClient.cameraInfo.isNikonCamera()) {
            // The codes are checked in the same order in which delayLoadProperty picks the Nikon
            // code, so the conversion follows the property that was loaded.
            if (dslrClient.cameraInfo.supportProperty((short) -12032)) {
                return DSLRHelper.convertShutterspeedToTime(2, (int) shutterspeed);
            }

            if (dslrClient.cameraInfo.supportProperty((short) 20493)) {
                return DSLRHelper.convertShutterspeedToTime(22, (int) shutterspeed);
            }
        }

        if (dslrClient.cameraInfo.isSonyCamera()) {
            return DSLRHelper.convertShutterspeedToTime(3, (int) shutterspeed);
        }

        return 0;
    }


    /**
     * Bulb setting chosen in BulbView. Both the preview row and shoot() read it to decide when to
     * use a bulb exposure.
     */
    private boolean _bulbOn = false;

    /**
     * Builds the list rows. Row 0 previews the shutter speed before and after the filters, row 1
     * shows the bulb setting, and every later row describes one filter.
     */
    @Override
    public View getRowView(TableView tableView, int i, int i1) {
        if (i1 == 0) {
            InfoCell infoCell = new InfoCell(getContext());
            infoCell.text_title.setText(R.string.shutter_speed);
            if (_property != null) {
                String text = DevicePropertyUtils.propertyValueText(
                        _property.code, _property.currentValue.value, false);
                // Without filters only the current value is shown. With filters the text becomes
                // "current -> resulting".
                if (_items.size() == 0) {
                    infoCell.text_value.setText(text);
                } else {
                    // The resulting time and the bulb choice follow the same rules as shoot(), so
                    // the preview matches the exposure actually queued. Change both places
                    // together.
                    double time = convertShutterspeedToTime(_property.currentValue.value);
                    for (Integer index : _items) {
                        // Each filter at step index k multiplies the time by 2 to the power k + 1.
                        // For example, 1/60 s with steps 2 and 0 gives 1/60 × 8 × 2 ≈ 0.27 s.
                        time *= (int) Math.pow(2, index + 1);
                    }

                    // With bulb on and a time over one second, the exact time is shown with one
                    // decimal, for example 2.5s(Bulb).
                    if (time > 1 && _bulbOn) {
                        String bulbText = String.format("%.1fs(Bulb)", time);
                        infoCell.text_value.setText(String.format("%s -> %s", text, bulbText));
                    } else {
                        String propertyText;
                        // Above 31 seconds, bulb is used even with bulb off, and the time is shown
                        // as whole seconds: 34.1 becomes 34s(Bulb).
                        if (time > 31) {
                            propertyText = String.format("%ds(Bulb)", (int) time);
                        } else {
                            // Otherwise the time is capped at 30 and snapped to the nearest listed
                            // value, so 30.6 is treated as 30.
                            long value = convertTimeToShutterspeed(time > 30 ? 30: time);
                            propertyText = DevicePropertyUtils.propertyValueText(
                                    _property.code, value, false);
                        }
                        infoCell.text_value.setText(String.format("%s -> %s", text, propertyText));
                    }
                }
            } else {
                infoCell.text_value.setText("-");
            }
            return infoCell;

        } else if (i1 == 1) {
            InfoCell infoCell = new InfoCell(getContext());
            infoCell.text_title.setText(R.string.bulb);
            if (_bulbOn) {
                infoCell.text_value.setText(R.string.on);
            } else {
                infoCell.text_value.setText(R.string.off);
            }
            return infoCell;

        } else {
            // Filter rows use a plain centred text view instead of an InfoCell.
            MagicTextView textView = new MagicTextView(getContext());
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            // Step index k is shown as k + 1 stops, a density of (k + 1) × 0.3 and an ND factor of
            // 2^(k + 1). For example, step 2 gives "f-stops 3/ 0.9/ ND 8".
            int index = i1 - 2;
            int fstop = _items.get(index) + 1;
            int nd = (int) Math.pow(2, fstop);
            String desc = String.format("f-stops %d/ %.1f/ ND %d", fstop, fstop * 0.3, nd);
            // prefix with the circled number (U+2460 onwards)
            desc = String.format("%c %s", 9311 + 1 + index, desc);
            textView.setText(desc);
            return textView;
        }
    }

    /**
     * Opens the detail view for a tapped row. Row 1 opens the bulb chooser, and rows from 2 open
     * an editor pre-set with that filter's position and current step. Row 0 creates no view.
     */
    @Override
    public void onTableViewSelected(TableView tableView, int i, int i1) {
        if (i1 == 1) {
            _subview = new BulbView(getContext());
        }
        if (i1 > 1) {
            FilterStepView stepView = new FilterStepView(getContext());
            stepView._row = i1 - 2;
            stepView._step = _items.get(i1 - 2);
            _subview = stepView;
        }

        // Returns when no detail view exists for the tapped row.
        if (_subview == null) {
            return;
        }

        // A filter editor shows the delete button in place of add, while the bulb chooser hides
        // both buttons.
        if (_subview instanceof FilterStepView) {
            _btnAdd.setVisibility(View.GONE);
            _btnDelete.setVisibility(View.VISIBLE);
        } else {
            _btnDelete.setVisibility(View.INVISIBLE);
            _btnAdd.setVisibility(View.INVISIBLE);
        }

        // From here the slide is the same as in addProgram: the detail view comes in from the
        // right, and the list goes out to the left and is detached at the end.
        _contentView.addView(_subview);
        int contentWidth = _contentView.getMeasuredWidth();
        int contentHeight = _contentView.getMeasuredHeight();
        _subview.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );
        _subview.layout(0,0, contentWidth, contentHeight);
        _subview.setX(contentWidth);

        ValueAnimator animator1 = ValueAnimator.ofFloat(0, -contentWidth).setDuration(200L);
        ValueAnimator animator2 = ValueAnimator.ofFloat(contentWidth, 0).setDuration(200L);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                if (_subview != null) {
                    _subview.setX(value);
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200L);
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
     * Receives the property query result, keeps its first entry as the shutter-speed property and
     * refreshes the list so row 0 shows the value. A null result leaves _property unchanged.
     */
    private OnCommandExecutedListener onPropertiesLoaded = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            if (commandItem.result != null) {
                List<PropertyInfo> properties = (List<PropertyInfo>) commandItem.result;
                // delayLoadProperty adds a single code inside each brand branch, so the first
                // entry answers that requested code.
                _property = properties.get(0);
                _listView.reloadData();
            }
        }
    };

    /**
     * Builds and queues the property query for the camera's shutter-speed code. load() posts it
     * with a one-second delay after queuing its own command.
     */
    private Runnable delayLoadProperty = new Runnable() {
        @Override
        public void run() {
            DSLRClient dslrClient = DSLRClient.instance();
            if (dslrClient.cameraInfo == null) {
                return;
            }

            // Query command (byte) -123 uses this panel as target and onPropertiesLoaded as its
            // callback. The property code goes into its parameters.
            CommandItem commandItem = new CommandItem(
                    (byte) -123,
                    AutoFilterPanel.this,
                    onPropertiesLoaded);

            // The code that is added depends on the brand and on what the camera reports as
            // supported. Nikon prefers -12032 and falls back to 20493.
            if (dslrClient.cameraInfo.isCanonCamera()) {
                if (dslrClient.cameraInfo.supportProperty((short) -12030)) {
                    commandItem.parameters.add((short) -12030);
                }
            }

            if (dslrClient.cameraInfo.isNikonCamera()) {
                if (dslrClient.cameraInfo.supportProperty((short) -12032)) {
                    commandItem.parameters.add((short) -12032);
                } else if (dslrClient.cameraInfo.supportProperty((short) 20493)) {
                    commandItem.parameters.add((short) 20493);
                }
            }

            if (dslrClient.cameraInfo.isSonyCamera()) {
                if (dslrClient.cameraInfo.supportProperty((short) 20493)) {
                    commandItem.parameters.add((short) 20493);
                }
            }

            // Nothing is queued when no code applies, which leaves _property as it was.
            if (commandItem.parameters.size() > 0) {
                dslrClient.addCommand(commandItem);
            }
        }
    };


    /**
     * Stacked filters in the order they were added, each a step index 0 to 9 from FilterStepView.
     * Duplicates are allowed, and each entry multiplies the exposure time.
     */
    private List<Integer> _items = new ArrayList<Integer>();

    /**
     * Refreshes the list, queues command (byte) 33 without a target or callback, and schedules the
     * property query one second later on this view.
     */
    public void load() {
        _listView.reloadData();


        DSLRClient dslrClient = DSLRClient.instance();
        dslrClient.addCommand(new CommandItem((byte) 33, null, null));
        postDelayed(delayLoadProperty, 1000L);

    }

    /**
     * Takes the current shutter-speed time, lengthens it by every stacked filter and queues the
     * exposure. Does nothing with no filters or before the property has loaded. The target and
     * listener go only to the shooting command (byte) 16.
     */
    public void shoot(Object target, OnCommandExecutedListener onCommandExecutedListener) {

        if (_items.size() == 0) {
            return;
        }

        if (_property == null) {
            return;
        }

        // Uses the same time calculation as row 0 of the list. For example, 1/30 s with one step-9
        // filter gives 1/30 × 1024 ≈ 34.1 s.
        double time = convertShutterspeedToTime(_property.currentValue.value);

        for (Integer index : _items) {
            time *= (int) Math.pow(2, index + 1);
        }

        int bulbInterval = 0;
        long exptime = 0;

        // The choice matches the preview: bulb when bulb is on and the time exceeds 1 s, bulb
        // whenever the time exceeds 31 s, otherwise a normal exposure. The bulb duration is in
        // milliseconds, so 34.13 s becomes 34133.
        if (time > 1 && _bulbOn) {
            bulbInterval = (int) (time * 1000);
        } else if (time > 31){
            bulbInterval = (int) (time * 1000);
        } else {
            // Times between 30 and 31 s are capped at 30 before being snapped to a listed value.
            exptime = convertTimeToShutterspeed(time > 30 ? 30 : time);
        }

        DSLRClient dslrClient = DSLRClient.instance();
        // The shared intervalometer is cleared and set to mode 0 before every shot, so any earlier
        // intervalometer items are lost.
        dslrClient.intervalometer.items.clear();

        dslrClient.intervalometer.mode = 0;

        // On the bulb path, a single intervalometer item carries the duration, and command (byte)
        // 16 is queued with the caller's target and listener.
        if (bulbInterval > 0) {
            DSLRIntervalometerItem item = new DSLRIntervalometerItem();
            item.bulbInterval = bulbInterval;
            dslrClient.intervalometer.items.add(item);

            CommandItem commandItem = new CommandItem(
                    (byte) 16, target, onCommandExecutedListener);
            dslrClient.addCommand(commandItem);

            SoundEffect.play(SoundEffect.SOUND_CAMERA_SHOOT);

        } else {
            // The normal path queues three commands in this order: set the property to exptime,
            // shoot with command 16, then set it back. Each set command carries the property code,
            // data type and value as parameters.
            CommandItem commandItem1 = new CommandItem((byte) -126, null, null);
            commandItem1.parameters.add(_property.code);
            commandItem1.parameters.add(_property.dataType);
            commandItem1.parameters.add(exptime);
            dslrClient.addCommand(commandItem1);

            CommandItem commandItem2 = new CommandItem(
                    (byte) 16, target, onCommandExecutedListener);
            dslrClient.addCommand(commandItem2);

            // Restores the value from _property.currentValue, which is the one in place before
            // this shot.
            CommandItem commandItem3 = new CommandItem((byte) -126, null, null);
            commandItem3.parameters.add(_property.code);
            commandItem3.parameters.add(_property.dataType);
            commandItem3.parameters.add(_property.currentValue.value);
            // Added without replacing: the first set has the same command and listener.
            dslrClient.addCommand(commandItem3, false);

            SoundEffect.play(SoundEffect.SOUND_CAMERA_SHOOT);

        }

    }

    /**
     * Slides the list back in from the left while the detail view slides out to the right, then
     * removes the detail view and restores the add button. It is called by the back buttons, by
     * row picks in both detail views and after delete.
     */
    public void pushBack() {
        // Returns while the list is attached, which includes during the slide started by
        // addProgram or a row tap. So it only proceeds once the list has been detached, and a
        // second call made while the list is sliding back does nothing.
        if (_listView.getParent() != null) {
            return;
        }

        _contentView.addView(_listView);
        int contentWidth = _contentView.getMeasuredWidth();
        int contentHeight = _contentView.getMeasuredHeight();
        _listView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );
        _listView.layout(0,0, contentWidth, contentHeight);
        // Starts the list one width to the left. As in addProgram, it is measured and laid out by
        // hand from the frame's last measured size.
        _listView.setX(-contentWidth);

        ValueAnimator animator1 = ValueAnimator.ofFloat(-contentWidth, 0).setDuration(200L);
        ValueAnimator animator2 = ValueAnimator.ofFloat(0, contentWidth).setDuration(200L);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                _listView.setX(value);
            }
        });

        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (_subview == null) {
                    return;
                }
                float value = (float) animator.getAnimatedValue();
                _subview.setX(value);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200L);
        animatorSet.playTogether(animator1, animator2);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only now is the detail view removed and _subview cleared. Until this point it
                // stays in _contentView next to the list.
                _contentView.removeView(_subview);
                _subview = null;
                _contentView.requestLayout();

                _btnAdd.setVisibility(View.VISIBLE);
                _btnDelete.setVisibility(View.INVISIBLE);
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
     * Editor for one filter, with a back button, a title and a list of ten steps. Picking a step
     * writes it into the panel's _items and returns to the list.
     */
    private class FilterStepView extends FrameLayout implements TableViewAdapter {

        /**
         * _row is the position in _items being edited, or -1 for a new filter. _step is the
         * selected step index, or -1 when none is selected.
         */
        public int _row;
        public int _step;

        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;

        public FilterStepView(@NonNull Context context) {
            super(context);

            btnBack = new BarButton(getContext());
            textTitle = new TextView(getContext());

            tableView = new TableView(context);
            tableView.setAdapter(this);

            addView(btnBack);
            addView(textTitle);
            addView(tableView);

            btnBack.setImage(R.drawable.nav_back);
            textTitle.setText(R.string.filter);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);
            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushBack();
                }
            });

            load();
        }

        private void load() {
            tableView.reloadData();
        }

        /**
         * Sizes a getPixel(44)-high top bar holding the back button and title, and a step list
         * below it that is getPixel(32) narrower than the view.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(w, h);

            btnBack.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED)
            );

            // The title width leaves a getPixel(46) slot on each side. For example, a w of 640
            // with a 46-pixel slot gives 548.
            textTitle.measure(
                    MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(44 + 2) * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
            );

            // The list is getPixel(57) shorter than the view and is laid out against the bottom
            // edge, which leaves the bar above it.
            tableView.measure(
                    MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(32), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - UiUtils.getPixel(57), MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            super.onLayout(b, l, t, r, b1);

            int w = r - l;
            int h = b1 - t;

            int vw = btnBack.getMeasuredWidth();
            int vh = btnBack.getMeasuredHeight();
            // The back button and title are centred vertically on the line getPixel(22) from the
            // top, which is the middle of the bar.
            UiUtils.layoutView(
                    btnBack,
                    UiUtils.getPixel(16), UiUtils.getPixel(22) - vh / 2, vw, vh
            );

            vw = textTitle.getMeasuredWidth();
            vh = textTitle.getMeasuredHeight();
            UiUtils.layoutView(
                    textTitle,
                    (w - vw) / 2,
                    UiUtils.getPixel(22) - vh / 2,
                    vw,
                    vh
            );

            vw = tableView.getMeasuredWidth();
            vh = tableView.getMeasuredHeight();
            UiUtils.layoutView(
                    tableView,
                    (w - vw) / 2,
                    h - vh,
                    vw,
                    vh
            );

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
            // Ten steps, from one to ten stops.
            return 10;
        }

        @Override
        public int heightOfRowInSection(TableView tableView, int i, int i1) {
            return UiUtils.getPixel(44);
        }

        @Override
        public View getRowView(TableView tableView, int section, int row) {

            CheckedView checkedView = new CheckedView(getContext());

            // Row r means r + 1 stops and ND 2^(r + 1), so row 0 is ND 2 and row 9 is ND 1024. The
            // row index itself is what gets stored in _items.
            int fstop = row + 1;
            int nd = (int) Math.pow(2, fstop);
            checkedView._textView.setText(
                String.format("f-stops %d/ %.1f/ ND %d", fstop, fstop * 0.3, nd)
            );
            // Only the row equal to _step is checked, so a new filter with a _step of -1 has no
            // checked row.
            checkedView.setChecked(_step == row);

            return checkedView;
        }

        @Override
        public void onTableViewSelected(TableView tableView, int i, int i1) {
            // A new filter (_row below 0) is appended, while an existing one is replaced in place
            // at its position.
            _step = i1;
            if (_row < 0) {
                _items.add(_step);
            } else {
                _items.set(_row, _step);
            }

            pushBack();
        }
    }


    /**
     * Off/on chooser for _bulbOn, laid out like FilterStepView but with a full-width list.
     */
    private class BulbView extends FrameLayout implements TableViewAdapter {

        private BarButton btnBack;
        private TextView textTitle;
        private TableView tableView;

        public BulbView(@NonNull Context context) {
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

            textTitle.setText(R.string.bulb);
            textTitle.setTextColor(UiUtils.getColor(R.color.white));
            textTitle.setGravity(Gravity.CENTER);

            tableView.reloadData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(w, h);

            btnBack.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED)
            );

            textTitle.measure(
                    MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(44 + 2) * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(44), MeasureSpec.EXACTLY)
            );

            tableView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h - UiUtils.getPixel(57), MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            super.onLayout(b, l, t, r, b1);

            int vw = btnBack.getMeasuredWidth();
            int vh = btnBack.getMeasuredHeight();
            UiUtils.layoutView(
                    btnBack,
                    UiUtils.getPixel(16), UiUtils.getPixel(22) - vh / 2, vw, vh
            );

            vw = textTitle.getMeasuredWidth();
            vh = textTitle.getMeasuredHeight();
            UiUtils.layoutView(
                    textTitle,
                    (r - l - vw) / 2,
                    UiUtils.getPixel(22) - vh / 2,
                    vw,
                    vh
            );

            vw = tableView.getMeasuredWidth();
            vh = tableView.getMeasuredHeight();
            // The list is placed against the bottom edge, getPixel(57) below the top, with no side
            // inset.
            UiUtils.layoutView(
                    tableView,
                    0,
                    b1 - t - vh,
                    vw,
                    vh
            );
        }

        @Override
        public View getSectionView(TableView tableView, int i) {
            return null;
        }

        @Override
        public int heightOfSection(TableView tableView, int i) {
            return 0;
        }

        @Override
        public int numberOfSections(TableView tableView) {
            return 1;
        }

        @Override
        public int numberRowsInSection(TableView tableView, int i) {
            return 2;
        }

        @Override
        public int heightOfRowInSection(TableView tableView, int i, int i1) {
            return UiUtils.getPixel(44);
        }

        @Override
        public View getRowView(TableView tableView, int i, int i1) {

            CheckedView checkedView = new CheckedView(getContext());
            if (i1 == 0) {
                checkedView._textView.setText(R.string.off);
            } else {
                checkedView._textView.setText(R.string.on);
            }
            // Row 1 (On) is checked when _bulbOn is true, and row 0 (Off) when it is false, so
            // exactly one row shows the mark.
            checkedView.setChecked((i1 == 1) == _bulbOn);

            return checkedView;
        }

        @Override
        public void onTableViewSelected(TableView tableView, int i, int i1) {
            // Any pick updates the flag and returns to the list immediately.
            _bulbOn = i1 == 1;

            pushBack();
        }
    }


    /**
     * Two-column row: a bold title right-aligned in the left half and the value left-aligned in
     * the right half, with a getPixel(10) gap on each side of the centre.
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
            this.text_title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            this.text_value.setGravity(Gravity.CENTER_VERTICAL);

            addView(text_title);
            addView(text_value);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(w, h);

            // Each label is half the width minus getPixel(10). For example, a w of 640 with a
            // 10-pixel gap gives 310 each, with the value starting at 330.
            this.text_title.measure(
                    MeasureSpec.makeMeasureSpec(w / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );

            this.text_value.measure(
                    MeasureSpec.makeMeasureSpec(w / 2 - UiUtils.getPixel(10), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            super.onLayout(b, l, t, r, b1);

            int vw = this.text_title.getMeasuredWidth();
            int vh = this.text_title.getMeasuredHeight();
            UiUtils.layoutView(
                    this.text_title,
                    0,
                    0,
                    vw,
                    vh
            );

            vw = this.text_value.getMeasuredWidth();
            vh = this.text_value.getMeasuredHeight();
            UiUtils.layoutView(
                    this.text_value,
                    (r - l) / 2 + UiUtils.getPixel(10),
                    0,
                    vw,
                    vh
            );
        }
    }

    /**
     * List row with text and a check mark that is visible only when the row is checked.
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
            _accessaryView.setVisibility(View.GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(w, h);

            _accessaryView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED)
            );

            // The text loses a getPixel(44) column on each side and starts getPixel(44) from the
            // left edge.
            _textView.measure(
                    MeasureSpec.makeMeasureSpec(w - UiUtils.getPixel(88), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b1) {
            super.onLayout(b, l, t, r, b1);

            int h = b1 - t;

            int vw = _textView.getMeasuredWidth();
            int vh = _textView.getMeasuredHeight();
            UiUtils.layoutView(
                    _textView,
                    UiUtils.getPixel(44),
                    (h - vh) / 2,
                    vw,
                    vh
            );

            vw = _accessaryView.getMeasuredWidth();
            vh = _accessaryView.getMeasuredHeight();
            // The mark is centred inside the rightmost getPixel(44) column. For example, a width
            // of 640, a 44-pixel column and a 24-pixel mark put it at x = 606.
            UiUtils.layoutView(
                    _accessaryView,
                    (r - l) - UiUtils.getPixel(44) + (UiUtils.getPixel(44) - vw) / 2,
                    (h - vh) / 2,
                    vw,
                    vh
            );
        }

        public void setChecked(boolean checked) {
            if (checked) {
                _accessaryView.setVisibility(View.VISIBLE);
            } else {
                _accessaryView.setVisibility(View.GONE);
            }
        }
    }
}
