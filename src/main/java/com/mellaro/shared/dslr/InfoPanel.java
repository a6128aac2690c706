/*
 * Shows a centered, framed table of the connected camera's model and property values, and reports
 * a tap outside that table to a dismiss listener. loadInfo reads DSLRClient.instance().cameraInfo,
 * collects the property codes the camera supports for each vendor it matches, and queues one
 * command with code -123. onCommandExecuted takes a non-null result for that code, copies the
 * PropertyInfo list into items and reloads the table. The panel is its own TableViewAdapter:
 * getRowView draws row 0 from cameraInfo and each later row from items, while onMeasure and
 * onLayout size and center the InfoTableView built in init.
 */
package com.mellaro.shared.dslr;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.PointF;
import com.mellaro.shared.common.Rect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every constructor runs init, so listView exists before any adapter, measure or result call
 * reaches it.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class InfoPanel extends LinearLayout implements TableViewAdapter, OnCommandExecutedListener {
    private static final String TAG = "InfoPanel";

    // Optional; onTouchEvent checks it for null before calling it.
    private OnViewDismissListener onViewDismissListener;
    private InfoTableView listView;
    // Backs rows 1 to items.size() of the table, and each non-null -123 result replaces its whole
    // contents.
    private List<PropertyInfo> items = new ArrayList<>();

    // Position of the last ACTION_DOWN, compared with the ACTION_UP position to tell a tap from a
    // drag.
    private PointF startPoint = new PointF();

    public void setOnViewDismissListener(OnViewDismissListener onViewDismissListener) {
        this.onViewDismissListener = onViewDismissListener;
    }

    // Nothing is queued when cameraInfo is null or when no listed code is supported, so items and
    // the table keep whatever they showed before.
    public void loadInfo() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo info = client.cameraInfo;
        if (info == null) {
            return;
        }
        // request info for every supported property of the connected camera
        CommandItem command = new CommandItem((byte) -123, this, this);

        // The vendor checks are separate ifs, so a camera matching more than one vendor adds the
        // codes of each. Codes listed for two vendors, such as 20494, can then appear twice.
        if (info.isCanonCamera()) {
            if (info.supportProperty((short) -12015)) {
                command.parameters.add((short) -12015);
            }
            if (info.supportProperty((short) -12027)) {
                command.parameters.add((short) -12027);
            }
            if (info.supportProperty((short) -12031)) {
                command.parameters.add((short) -12031);
            }
            if (info.supportProperty((short) -12030)) {
                command.parameters.add((short) -12030);
            }
            if (info.supportProperty((short) -12029)) {
                command.parameters.add((short) -12029);
            }
            if (info.supportProperty((short) -12028)) {
                command.parameters.add((short) -12028);
            }
            if (info.supportProperty((short) -12023)) {
                command.parameters.add((short) -12023);
            }
            if (info.supportProperty((short) -12025)) {
                command.parameters.add((short) -12025);
            }
            if (info.supportProperty((short) -12026)) {
                command.parameters.add((short) -12026);
            }
            if (info.supportProperty((short) -12016)) {
                command.parameters.add((short) -12016);
            }
            // Only the first supported code of this four-way chain is sent: if -12000 and -11998
            // are both supported, just -12000 is added.
            if (info.supportProperty((short) -12000)) {
                command.parameters.add((short) -12000);
            }
            else if (info.supportProperty((short) -11998)) {
                command.parameters.add((short) -11998);
            }
            else if (info.supportProperty((short) -11999)) {
                command.parameters.add((short) -11999);
            }
            else if (info.supportProperty((short) -11997)) {
                command.parameters.add((short) -11997);
            }

            if (info.supportProperty((short) -11845)) {
                command.parameters.add((short) -11845);
            }

        }
        if (info.isSonyCamera()) {
            if (info.supportProperty((short) -11752)) {
                command.parameters.add((short) -11752);
            }
            if (info.supportProperty((short) 20490)) {
                command.parameters.add((short) 20490);
            }
            if (info.supportProperty((short) 20494)) {
                command.parameters.add((short) 20494);
            }
            if (info.supportProperty((short) 20487)) {
                command.parameters.add((short) 20487);
            }
            if (info.supportProperty((short) -11763)) {
                command.parameters.add((short) -11763);
            }
            if (info.supportProperty((short) -11746)) {
                command.parameters.add((short) -11746);
            }
            if (info.supportProperty((short) 20496)) {
                command.parameters.add((short) 20496);
            }
            if (info.supportProperty((short) 20485)) {
                command.parameters.add((short) 20485);
            }
            if (info.supportProperty((short) 20491)) {
                command.parameters.add((short) 20491);
            }
            if (info.supportProperty((short) 20492)) {
                command.parameters.add((short) 20492);
            }
            if (info.supportProperty((short) -11776)) {
                command.parameters.add((short) -11776);
            }
            if (info.supportProperty((short) 20499)) {
                command.parameters.add((short) 20499);
            }
            if (info.supportProperty((short) -11749)) {
                command.parameters.add((short) -11749);
            }
            if (info.supportProperty((short) 20484)) {
                command.parameters.add((short) 20484);
            }
            if (info.supportProperty((short) -11773)) {
                command.parameters.add((short) -11773);
            }

        }
        if (info.isNikonCamera()) {
            if (info.supportProperty((short) 20481)) {
                command.parameters.add((short) 20481);
            }
            if (info.supportProperty((short) -11935)) {
                command.parameters.add((short) -11935);
            }
            if (info.supportProperty((short) 20494)) {
                command.parameters.add((short) 20494);
            }
            if (info.supportProperty((short) 20487)) {
                command.parameters.add((short) 20487);
            }
            // -12032 takes precedence, and 20493 is sent only when -12032 is unsupported.
            if (info.supportProperty((short) -12032)) {
                command.parameters.add((short) -12032);
            }
            else if (info.supportProperty((short) 20493)) {
                command.parameters.add((short) 20493);
            }

            if (info.supportProperty((short) 20495)) {
                command.parameters.add((short) 20495);
            }
            if (info.supportProperty((short) 20496)) {
                command.parameters.add((short) 20496);
            }
            if (info.supportProperty((short) 20485)) {
                command.parameters.add((short) 20485);
            }
            if (info.supportProperty((short) 20491)) {
                command.parameters.add((short) 20491);
            }
            if (info.supportProperty((short) 20492)) {
                command.parameters.add((short) 20492);
            }
            if (info.supportProperty((short) -11994)) {
                command.parameters.add((short) -11994);
            }
            if (info.supportProperty((short) 20499)) {
                command.parameters.add((short) 20499);
            }
            if (info.supportProperty((short) -11776)) {
                command.parameters.add((short) -11776);
            }
            if (info.supportProperty((short) 20484)) {
                command.parameters.add((short) 20484);
            }
            if (info.supportProperty((short) 20483)) {
                command.parameters.add((short) 20483);
            }
            if (info.supportProperty((short) 20514)) {
                command.parameters.add((short) 20514);
            }
            if (info.supportProperty((short) 20515)) {
                command.parameters.add((short) 20515);
            }
            if (info.supportProperty((short) 20516)) {
                command.parameters.add((short) 20516);
            }
            if (info.supportProperty((short) 20517)) {
                command.parameters.add((short) 20517);
            }
        }
        // An empty request is never queued, so a camera with none of these codes leaves the table
        // unchanged.
        if (command.parameters.size() > 0) {
            client.addCommand(command);
        }
    }

    // Other command codes and a null result are ignored. The result must be a List, and getRowView
    // later reads its elements as PropertyInfo.
    @Override public void onCommandExecuted(CommandItem command) {
        if (command.command == -123) {
            if (command.result != null) {
                // Clearing first means a new result replaces the old rows instead of appending to
                // them.
                items.clear();
                items.addAll((List<PropertyInfo>) command.result);
                listView.reloadData();
            }
        }
    }

    public InfoPanel(Context context) {
        super(context);
        init();
    }

    public InfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InfoPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    // Registers this panel as the adapter, so the table pulls its row counts and views through the
    // TableViewAdapter methods below.
    private void init() {
        listView = new InfoTableView(getContext());
        listView.setAdapter(this);
        addView(listView);
    }

    // Only changes visibility; loadInfo must be called separately to refresh the content.
    public void show() {
        setVisibility(VISIBLE);
    }

    // The panel fills the full size it is offered in both directions and gives the list an exact
    // size. Width is the offered width minus getPixel(64), capped at getPixel(346). Height is the
    // offered height minus getPixel(68), unless that falls below getPixel(400), in which case only
    // getPixel(48) is taken off. With getPixel as identity, 500 by 440 gives 346 by 392, since
    // 440-68=372 is under 400.
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        int listWidth = widthSize - UiUtils.getPixel(64);
        int listHeight = heightSize - UiUtils.getPixel(68);
        if (listWidth > UiUtils.getPixel(346)) {
            listWidth = UiUtils.getPixel(346);
        }
        if (listHeight < UiUtils.getPixel(400)) {
            listHeight = heightSize - UiUtils.getPixel(48);
        }
        listView.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY));
    }

    // Centers the list: with a 500-wide panel and a 346-wide list, the left edge is at (500-346)/2
    // = 77.
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = listView.getMeasuredWidth();
        int height = listView.getMeasuredHeight();
        UiUtils.layoutView(listView, (r - l - width)/2, (b - t - height)/2, width, height);
    }


    @Override public int numberOfSections(TableView view) {
        return 1;
    }

    // One extra row holds the camera model at row 0, so an empty items list still shows one row.
    @Override public int numberRowsInSection(TableView view, int section) {
        return items.size() + 1;
    }

    // A zero section height and a null section view leave the single section without a header.
    @Override public int heightOfSection(TableView view, int section) {
        return 0;
    }

    @Override public int heightOfRowInSection(TableView view, int section, int row) {
        return UiUtils.getPixel(30);
    }

    @Override public View getSectionView(TableView view, int section) {
        return null;
    }

    // A new InfoTVC is created on every call, with no view reuse. Row 0 shows the model, or an
    // empty subtitle when no camera info exists; row n maps to items.get(n-1); any higher row is
    // blanked.
    @Override public View getRowView(TableView view, int section, int row) {
        InfoTVC tvc = new InfoTVC(getContext());
        if (row == 0) {
            tvc.setTitle(R.string.model);
            CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
            if (cameraInfo == null) {
                tvc.setSubtitle("");
            } else {
                tvc.setSubtitle(cameraInfo.model);
            }
        }
        else if (row <= items.size()) {
            PropertyInfo info = items.get(row-1);
            String title = DevicePropertyUtils.propertyName(info.code, false);
            tvc.setTitle(title);
            // A dataType of -1 shows the value's stored text; any other type has its numeric value
            // formatted by DevicePropertyUtils for this property code.
            if (info.dataType == -1) {
                tvc.setSubtitle(info.currentValue.text);
            } else {
                tvc.setSubtitle(DevicePropertyUtils.propertyValueText(
                        info.code, info.currentValue.value, false));
            }
        } else {
            tvc.setTitle("");
            tvc.setSubtitle("");
        }
        return tvc;
    }

    // Row taps are ignored.
    @Override public void onTableViewSelected(TableView view, int section, int row) { }

    // Returning true for every event, ACTION_DOWN included, keeps the whole gesture on this panel,
    // so the matching ACTION_UP arrives here. A release within getPixel(20) of the press on both
    // axes counts as a tap.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            startPoint.set(event.getX(), event.getY());
        }

        // a tap outside the list dismisses the panel
        if (action == MotionEvent.ACTION_UP) {
            if (Math.abs(event.getX() - startPoint.x) < UiUtils.getPixel(20) &&
                    Math.abs(event.getY() - startPoint.y) < UiUtils.getPixel(20)) {
                // The area is built from the list's current left and top and its measured size, in
                // the same panel coordinates as event.getX and getY.
                Rect area = new Rect(listView.getLeft(), listView.getTop(), listView.getMeasuredWidth(), listView.getMeasuredHeight());
                if (!area.contains((int)event.getX(), (int)event.getY())) {
                    if (onViewDismissListener != null) {
                        // Only the listener is notified, with null data; the panel does not change
                        // its own visibility here.
                        onViewDismissListener.onViewDismissed(this, null);
                    }
                }
            }
        }
        return true;
    }

    // One table row: title text on the left and value text on the right, both white, 12sp and
    // single-line.
    private class InfoTVC extends FrameLayout {
        private TextView text_title;
        private TextView text_value;

        public InfoTVC(@NonNull Context context) {
            super(context);
            text_title = new TextView(getContext());
            text_value = new TextView(getContext());
            text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text_title.setTextColor(UiUtils.getColor(R.color.textWhite));
            text_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text_value.setTextColor(UiUtils.getColor(R.color.textWhite));
            text_title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text_value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text_title.setSingleLine();
            text_value.setSingleLine();

            addView(text_title);
            addView(text_value);
        }

        /**
         * Both texts get 80% of the row width and the full height, so they overlap in the middle,
         * and the left and right gravity keep short texts apart. For a 300-wide row each text is
         * 240 wide, with the title starting at 0 and the value at 60.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(widthSize, heightSize);
            int textWidth = (int)(widthSize * 0.8);
            text_title.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
            text_value.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = text_title.getMeasuredWidth();
            int height = text_title.getMeasuredHeight();
            UiUtils.layoutView(text_title, 0, 0, width, height);

            width = text_value.getMeasuredWidth();
            height = text_value.getMeasuredHeight();
            // Right-aligns the value view against the row's right edge.
            UiUtils.layoutView(text_value, r - l - width, 0, width, height);
        }

        /**
         * The int overloads pass a string resource id to TextView.setText, not a number to
         * display.
         */
        public void setTitle(int title) {
            text_title.setText(title);
        }

        public void setTitle(String title) {
            text_title.setText(title);
        }

        public void setSubtitle(int subtitle) {
            text_value.setText(subtitle);
        }

        public void setSubtitle(String subtitle) {
            text_value.setText(subtitle);
        }
    }
}
