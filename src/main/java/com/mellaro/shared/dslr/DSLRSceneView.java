/*
 * Shows one category of camera scenes as a vertical list of picture cards under a title bar with a
 * back button, and reports the user's choice to a listener. The caller sets sceneType, registers
 * an OnViewDismissListener and calls load(). load() sets the title, queues a camera property query
 * on the shared DSLRClient and reloads the table. The table pulls its row count and SceneTVC cells
 * from this view's TableViewAdapter methods. Tapping a row highlights it and reports a code that
 * packs the scene type and row, while the back button reports null.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.functions.FunctionBasePanel;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.tableview.TableView;
import com.mellaro.shared.view.tableview.TableViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter for its own TableView, so every row count, height and cell comes from the
 * sceneType field at the moment the table asks.
 */
public class DSLRSceneView extends FunctionBasePanel implements TableViewAdapter {
    /**
     * Scene category from 0 to 5; it picks the row count, each row's artwork and the title. Set it
     * before load(), which reads it for the title and then reloads the rows.
     */
    public int sceneType;

    /**
     * One callback reports both outcomes: a packed scene code when a row is tapped, or null when
     * the back button is pressed.
     */
    private OnViewDismissListener onViewDismissListener;

    private BarButton _btnBack;
    private TextView _lblTitle;
    private TableView _listView;

    /**
     * Holds the list, and onMeasure/onLayout size and place up to two of its children.
     */
    FrameLayout _contentView;
    FrameLayout _subview;

    /**
     * Replaced by the onPropertiesLoaded callback each time the property query queued by load()
     * completes.
     */
    private List<PropertyInfo> properties = new ArrayList<>();

    public DSLRSceneView(@NonNull Context context) {
        super(context);

        _btnBack = new BarButton(context);
        _lblTitle = new TextView(context);
        _listView = new TableView(context);

        _btnBack.setImage(R.drawable.nav_back);
        _listView.setAdapter(this);

        _lblTitle.setTextColor(UiUtils.getColor(R.color.white));
        _lblTitle.setGravity(Gravity.CENTER);
        addView(_lblTitle);
        addView(_btnBack);

        // The list sits inside this container rather than directly in the panel, so it can be
        // sized and offset below the title bar as one block.
        _contentView = new FrameLayout(context);
        this.addView(_contentView);

        _listView = new TableView(context);
        _listView.setAdapter(this);
        _contentView.addView(_listView);

        _btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                goback();
            }
        });
    }

    /**
     * One list cell: an image with a one-line label beneath it and a border frame drawn over both.
     * All three have fixed sizes that do not depend on the cell size.
     */
    public class SceneTVC extends FrameLayout {
        private SimpleDraweeView _imageView;
        private TextView _textView;
        private View _border;
        private ImageView _accessoryView;

        /**
         * Row index assigned in getRowView; OnSceneSelected compares it with the tapped index to
         * decide which cell gets the border.
         */
        public int sceneIndex;

        public SceneTVC(@NonNull Context context) {
            super(context);

            _imageView = new SimpleDraweeView(context);
            addView(_imageView);

            _textView = new TextView(context);
            addView(_textView);

            // Added after the image and label, so the FrameLayout draws it on top of them and the
            // selection frame overlays the picture.
            _border = new View(context);
            addView(_border);

            _accessoryView = new ImageView(context);
            addView(_accessoryView);

            _textView.setGravity(Gravity.CENTER);
            _textView.setTextColor(Color.WHITE);
        }

        /**
         * Selection shows only through the border's background drawable; clearing it removes the
         * frame entirely.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                _border.setBackgroundResource(R.drawable.scene_selected_border);
            } else {
                _border.setBackground(null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Takes the full size offered by the parent specs whatever their mode, so the table's
            // row height decides the cell height.
            setMeasuredDimension(width, height);

            _imageView.measure(
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(208), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(139), MeasureSpec.EXACTLY));

            _textView.measure(
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(208), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(16), MeasureSpec.EXACTLY));

            _border.measure(
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(208), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(UiUtils.getPixel(155), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = right - left;
            int height = bottom - top;

            int imgWidth = _imageView.getMeasuredWidth();
            int imgHeight = _imageView.getMeasuredHeight();
            UiUtils.layoutView(_imageView, (width - imgWidth) / 2, 0, imgWidth, imgHeight);

            int lblWidth = _textView.getMeasuredWidth();
            int lblHeight = _textView.getMeasuredHeight();
            // The label's top is the image height, placing it directly under the picture.
            UiUtils.layoutView(_textView, (width - lblWidth) / 2, imgHeight, lblWidth, lblHeight);

            int borderWidth = _border.getMeasuredWidth();
            int borderHeight = _border.getMeasuredHeight();
            // The border is centred in the cell. With a 163-unit row and a 155-unit border, its
            // top is (163 - 155) / 2 = 4, while the image and label span 0 to 155.
            UiUtils.layoutView(_border, (width - borderWidth) / 2, (height - borderHeight) / 2, borderWidth, borderHeight);
        }

        /**
         * Loads drawable p through a Fresco controller with animations auto-playing. The label is
         * set only when q is non-zero, so a zero string id leaves it empty. The boolean parameter
         * is not read.
         */
        public void setImage(int p, int q, boolean isTimelapse) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(p).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setAutoPlayAnimations(true).build();

            _imageView.setController(controller);

            if (q != 0) {
                _textView.setText(q);
            }
        }
    }

    @Override
    public int numberRowsInSection(TableView tableView, int section) {
        // Only type 0 (seven rows) and type 5 (five rows) produce rows. Every other value,
        // including 1 to 4, yields an empty list.
        switch (sceneType) {
            case 5:
                return 5;
            case 0:
                return 7;
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                return 0;
        }
    }

    @Override
    public int numberOfSections(TableView tableView) {
        return 1;
    }

    @Override
    public int heightOfRowInSection(TableView tableView, int section, int row) {
        // A fixed 163 leaves room for the 155-high border frame drawn in each cell.
        return UiUtils.getPixel(163);
    }

    @Override
    public int heightOfSection(TableView tableView, int i) {
        return 0;
    }

    @Override
    public View getSectionView(TableView tableView, int i) {
        return null;
    }

    @Override
    public View getRowView(TableView tableView, int section, int index) {
        // A new cell is built on every call; no earlier view is reused.
        SceneTVC item = new SceneTVC(getContext());

        // Both default to 0. Only type 0 assigns a label string, so rows of the other types show a
        // picture without text.
        int res = 0;
        int r = 0;
        switch (sceneType) {
            case 0:
                switch (index) {
                    case 0:
                        res = R.drawable.smart_scene1;
                        r = R.string.smart_focus_stacking;
                        break;

                    case 1:
                        res = R.drawable.smart_scene4;
                        r = R.string.full_focus_stacking;
                        break;

                    case 2:
                        res = R.drawable.smart_scene2;
                        r = R.string.hdr;
                        break;

                    case 3:
                        res = R.drawable.smart_scene5;
                        r = R.string.long_exposure_sunset_sunrise;
                        break;

                    case 4:
                        res = R.drawable.smart_scene3;
                        r = R.string.long_exposure_daytime;
                        break;

                    case 5:
                        res = R.drawable.smart_scene6;
                        r = R.string.dehaze;
                        break;

                    case 6:
                        res = R.drawable.smart_scene7;
                        r = R.string.lights_trails;
                        break;
                }
                break;

            case 1:
                switch (index) {
                    case 0:
                        res = R.drawable.scene_landscape_01;
                        break;

                    case 1:
                        res = R.drawable.scene_landscape_02;
                        break;

                    case 2:
                        res = R.drawable.scene_landscape_03;
                        break;

                    case 3:
                        res = R.drawable.scene_landscape_04;
                        break;
                }
                break;

            case 2:
                switch (index) {
                    case 0:
                        res = R.drawable.scene_trail_01;
                        break;

                    case 1:
                        res = R.drawable.scene_trail_03;
                        break;

                    case 2:
                        res = R.drawable.scene_trail_04;
                        break;

                    case 3:
                        res = R.drawable.scene_trail_02;
                        break;
                }
                break;

            case 3:
                switch (index) {
                    case 0:
                        res = R.drawable.scene_moving_01;
                        break;

                    case 1:
                        res = R.drawable.scene_moving_02;
                        break;

                    case 2:
                        res = R.drawable.scene_moving_03;
                        break;
                }
                break;

            case 4:
                switch (index) {
                    case 0:
                        res = R.drawable.scene_dop_1;
                        break;

                    case 1:
                        res = R.drawable.scene_dop_2;
                        break;

                    case 2:
                        res = R.drawable.scene_dop_3;
                        break;
                }
                break;

            case 5:
                switch (index) {
                    case 0:
                        res = R.drawable.scene_timelapse_01;
                        break;
                    case 1:
                        res = R.drawable.scene_timelapse_02;
                        break;
                    case 2:
                        res = R.drawable.scene_timelapse_03;
                        break;
                    case 3:
                        res = R.drawable.scene_timelapse_05;
                        break;
                    case 4:
                        res = R.drawable.scene_timelapse_06;
                        break;
                }
                break;
        }

        // Stored before setImage so OnSceneSelected can later match this cell to the tapped index.
        item.sceneIndex = index;
        item.setImage(res, r, sceneType == 5);
        return item;
    }

    @Override
    public void onTableViewSelected(TableView tableView, int section, int index) {
        OnSceneSelected(index);
    }

    private void OnSceneSelected(int index){
        int cc = _listView.getChildCount();
        // The client's smartMode is reset to 0 on every selection, before the listener hears of
        // it.
        DSLRClient.instance().smartMode = 0;
        // Walks the cells currently attached to the list and frames only the one whose sceneIndex
        // equals the tapped index, clearing all others; children that are not SceneTVC are
        // skipped.
        for (int i=0; i<cc; i++) {
            View view = _listView.getChildAt(i);
            if (view instanceof SceneTVC) {
                SceneTVC item = (SceneTVC)view;
                item.setSelected(item.sceneIndex == index);
            }
        }

        if (onViewDismissListener != null) {
            // Packs category and row into one int: type 5, row 3 gives 5 × 10000 + 3 = 50003, and
            // type 0, row 6 gives 6.
            onViewDismissListener.onViewDismissed(this, sceneType*10000+index);
        }
    }

    public void setOnViewDismissListener(OnViewDismissListener listener) {
        onViewDismissListener = listener;
    }

    private void goback()
    {
        if (onViewDismissListener != null) {
            // Null distinguishes a back press from a selection, whose code is always an Integer.
            onViewDismissListener.onViewDismissed(this, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // load() registers this view as the target of its CommandItem, so that registration is
        // removed before the view leaves the window.
        CommandItem.removeTarget(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // UNSPECIFIED lets the button and title take their natural sizes; onLayout only centres
        // them.
        _btnBack.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        _lblTitle.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // The content block is 80 narrower and 86 + 13 = 99 shorter than the panel. For an 800 ×
        // 600 panel, in getPixel units, it becomes 720 × 501.
        _contentView.measure(
                MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(86 + 13), MeasureSpec.EXACTLY));

        if (_contentView.getChildCount() > 0) {
            _contentView.getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(86 + 13), MeasureSpec.EXACTLY));
        }

        // A second child, if present, is measured to the same size as the first.
        if (_contentView.getChildCount() > 1) {
            _contentView.getChildAt(1).measure(
                    MeasureSpec.makeMeasureSpec(width - UiUtils.getPixel(80), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - UiUtils.getPixel(86 + 13), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;

        int vw = _btnBack.getMeasuredWidth();
        int vh = _btnBack.getMeasuredHeight();
        // Back button 16 from the left edge, vertically centred on the line y = 44 that serves as
        // the title bar's midline.
        UiUtils.layoutView(_btnBack, UiUtils.getPixel(16), UiUtils.getPixel(44) - vh / 2, vw, vh);

        vw = _lblTitle.getMeasuredWidth();
        vh = _lblTitle.getMeasuredHeight();
        UiUtils.layoutView(_lblTitle, (width - vw) / 2, UiUtils.getPixel(44) - vh / 2, vw, vh);

        vw = _contentView.getMeasuredWidth();
        vh = _contentView.getMeasuredHeight();

        // The content starts 44 + 35 = 79 below the top, under the title bar, and is centred
        // horizontally.
        int theTop = UiUtils.getPixel(44) + UiUtils.getPixel(35);
        UiUtils.layoutView(_contentView, (width - vw) / 2, theTop, vw, vh);

        View subView1 = _contentView.getChildCount() > 0 ? _contentView.getChildAt(0) : null;
        View subView2 = _contentView.getChildCount() > 1 ? _contentView.getChildAt(1) : null;

        // With two children, the first is shifted one full width to the left, out of the visible
        // area, and the second fills the block. With one child, that child fills it.
        if (subView2 != null) {
            UiUtils.layoutView(subView1, -vw, 0, vw, vh);
            UiUtils.layoutView(subView2, 0, 0, vw, vh);
        } else {
            UiUtils.layoutView(subView1, 0, 0, vw, vh);
        }
    }

    /**
     * Sets up the panel for the current sceneType. It must be called after sceneType is set and
     * while the client has camera info.
     */
    public void load() {
        DSLRClient client = DSLRClient.instance();
        // Without camera info it stops here, so no query is queued, the title stays unset and the
        // list is not reloaded.
        if (client.cameraInfo == null) {
            return;
        }

        // The query's result arrives through onPropertiesLoaded. Properties are added below only
        // when the camera reports support for them, and the Canon and Nikon checks are
        // independent.
        CommandItem item = new CommandItem((byte) -123, this, onPropertiesLoaded);

        // PTP property codes to query
        if (client.cameraInfo.isCanonCamera()) {
            if (client.cameraInfo.supportProperty((short) -12031)) {
                item.parameters.add((short) -12031);
            }

            if (client.cameraInfo.supportProperty((short) -12030)) {
                item.parameters.add((short) -12030);
            }

            if (client.cameraInfo.supportProperty((short) -12028)) {
                item.parameters.add((short) -12028);
            }

            if (client.cameraInfo.supportProperty((short) -12029)) {
                item.parameters.add((short) -12029);
            }

            if (client.cameraInfo.supportProperty((short) -12023)) {
                item.parameters.add((short) -12023);
            }

            if (client.cameraInfo.supportProperty((short) -12022)) {
                item.parameters.add((short) -12022);
            }
        }

        if (client.cameraInfo.isNikonCamera()) {
            if (client.cameraInfo.supportProperty((short) 20487)) {
                item.parameters.add((short) 20487);
            }

            // For this pair only one is requested: the first when supported, otherwise the second.
            if (client.cameraInfo.supportProperty((short) -12032)) {
                item.parameters.add((short) -12032);
            } else if (client.cameraInfo.supportProperty((short) 20493)) {
                item.parameters.add((short) 20493);
            }

            if (client.cameraInfo.supportProperty((short) 20496)) {
                item.parameters.add((short) 20496);
            }

            if (client.cameraInfo.supportProperty((short) 20495)) {
                item.parameters.add((short) 20495);
            }

            if (client.cameraInfo.supportProperty((short) 20485)) {
                item.parameters.add((short) 20485);
            }

            if (client.cameraInfo.supportProperty((short) -12258)) {
                item.parameters.add((short) -12258);
            }
        }

        // An empty query is never queued, for example on a camera that is neither brand or
        // supports none of the listed properties.
        if (item.parameters.size() > 0) {
            client.addCommand(item);
        }

        switch (sceneType) {
            case 0:
                _lblTitle.setText(R.string.stacking);
                break;
            case 1:
                _lblTitle.setText(R.string.landscape);
                break;
            case 2:
                _lblTitle.setText(R.string.lights_trails);
                break;
            case 3:
                _lblTitle.setText(R.string.moving_object);
                break;
            case 4:
                _lblTitle.setText(R.string.depth_of_field);
                break;
            case 5:
                _lblTitle.setText(R.string.timelapse);
                break;
        }

        // The layout is requested before the reload so the title's new text gets measured, while
        // the reload asks the adapter methods again for rows for the new sceneType.
        requestLayout();
        _listView.reloadData();
    }

    /**
     * Replaces the whole properties list with the command's result rather than merging, so a
     * repeated load() leaves only the latest values. The result is cast to List<PropertyInfo>
     * without a check.
     */
    private OnCommandExecutedListener onPropertiesLoaded = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem item) {
            properties.clear();
            properties.addAll((List<PropertyInfo>)item.result);
        }
    };
}
