/*
 * Shows a rotary dial panel that reads and changes one camera property through DSLRClient.
 * setPropertyCode or loadSpecialMode picks a property and queues a query; onPropertyInfoLoaded
 * stores the answer in propertyInfo, fills BottomPanel's labels and, for some codes, queues a
 * second query whose answer fills subPropertyInfo and the StepView options. Dragging on SpinView
 * turns the wheel image and, each time the angle enters a new option slot, queues a set command,
 * or a relative focus move in manual focus. startSpin must run on each touch-down to size the dial
 * for that gesture. StepView swipes choose a sub-property value or a focus step size, button_mode
 * goes through changeMode to toggle AF/MF or phone control, and camera property events keep
 * propertyInfo and subPropertyInfo current.
 */
package com.mellaro.shared.dslr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.Point;
import com.mellaro.shared.common.PointF;
import com.mellaro.shared.common.Size;
import com.mellaro.shared.common.SoundEffect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.Constants;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLREventHandler;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.PropertyValue;
import com.mellaro.shared.dslr.core.RC;
import com.mellaro.shared.view.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the DSLREventHandler callbacks only onCameraDevicePropertyChanged does any work, and its own
 * onCommandExecuted is empty, so query answers arrive through the listener fields
 * onPropertyInfoLoaded, onSubPropertyInfoLoaded and onControlModeChanged.
 */
public class DialPanel extends FrameLayout implements OnCommandExecutedListener, DSLREventHandler {
    /**
     * AFSettings makes setPropertyCode, onPropertyInfoLoaded, updateUI, startSpin, the spin
     * handler and changeMode treat the dial as a focus control, with AF or MF held in
     * DSLRClient.afMode; None drives an ordinary property.
     */
    public enum SpecialMode {
        None,
        AFSettings,
    }

    private static final String TAG = "DialPanel";

    /**
     * Right-hand column in landscape or bottom strip in portrait, holding the wheel images, the
     * labels and the mode button; the outer class writes its text and visibility directly.
     */
    private BottomPanel bottom_panel;
    /**
     * Swipe selector for sub-property values such as burst number, colour temperature or scenes,
     * or for focus step sizes; setPropertyCode hides it and the loaded answers decide whether it
     * shows again.
     */
    private StepView step_view;
    private SpinView spin_view;

    public static final int LANDSCAPE = 0;
    public static final int PORTRAIT = 1;
    /**
     * Called by SpinView when a touch is released without panning.
     */
    private OnViewDismissListener onViewDismissListener;
    /**
     * Stored by setOrientation only; the measure and layout code decide orientation by comparing
     * width and height instead.
     */
    private int orientation;

    /**
     * Lens step count sent per slot change in manual focus; initFocusSteps sets a default and
     * every StepView selection overwrites it with the chosen value, whatever the mode.
     */
    private int step;
    /**
     * Queues a property-info query (command -123) for code 0x5018 when the camera reports
     * supporting it, with the answer going to onSubPropertyInfoLoaded. Its callers reach it only
     * when the drive mode reads one of the continuous values.
     */
    private void loadBurstNumber() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;
        if (cameraInfo == null) return;

        if (cameraInfo.supportProperty((short) 0x5018)) {
            CommandItem commandItem = new CommandItem((byte) -123, this, onSubPropertyInfoLoaded);
            commandItem.parameters.add((short) 0x5018);
            client.addCommand(commandItem);
        }
    }

    /**
     * Handles the answer to every sub-property query from loadBurstNumber, loadColorTemperature
     * and loadScenes. Exactly one PropertyInfo with a nonzero flag becomes subPropertyInfo and the
     * StepView options; any other count, or flag 0, leaves subPropertyInfo null so later StepView
     * selections send no command.
     */
    private OnCommandExecutedListener onSubPropertyInfoLoaded = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            List<PropertyInfo> propertyInfos = (List<PropertyInfo>) commandItem.result;
            if (propertyInfos.size() == 1) {
                subPropertyInfo = propertyInfos.get(0);
                if (subPropertyInfo.flag == 0)  {
                    subPropertyInfo = null;
                    return;
                }
                // Burst Number is only offered in continuous drive mode
                if (subPropertyInfo.code == 0x5018 && propertyInfo.currentValue.value != 0x02 && propertyInfo.currentValue.value != 0x8010) {
                    step_view.setVisibility(GONE);
                    return;
                }
                // One NameValue per allowed value, labelled by DevicePropertyUtils; selectedIndex
                // stays 0 when the current value is not among them.
                List<NameValue> options = new ArrayList<NameValue>();
                int selectedIndex = 0;

                // Range values hold start, end and step in that order. Example: start 0, end 10,
                // step 2 and current 6 give options 0, 2, 4, 6, 8, 10 and selectedIndex (6 - 0) /
                // 2 = 3.
                if (subPropertyInfo.flag == 1) { // range
                    PropertyValue start = subPropertyInfo.values[0];
                    PropertyValue end = subPropertyInfo.values[1];
                    PropertyValue stepValue = subPropertyInfo.values[2];
                    for (long v = start.value; v <= end.value; v += stepValue.value) {
                        if (v == subPropertyInfo.currentValue.value) {
                            selectedIndex = (int) ((v - start.value) / stepValue.value);
                        }
                        options.add(new NameValue(v, DevicePropertyUtils.propertyValueText(subPropertyInfo.code, v, false)));
                    }
                } else if (subPropertyInfo.flag == 2) { // enum
                    for (int i = 0; i < subPropertyInfo.values.length; i++) {
                        PropertyValue pv = subPropertyInfo.values[i];
                        if (pv.value == subPropertyInfo.currentValue.value) {
                            selectedIndex = i;
                        }
                        options.add(new NameValue(pv.value, DevicePropertyUtils.propertyValueText(subPropertyInfo.code, pv.value, false)));
                    }
                }
                step_view.options = options;
                // setOption also fires StepView's listener, and since subPropertyInfo is already
                // assigned this queues a set command carrying the selected value.
                step_view.setOption(selectedIndex);
                step_view.setVisibility(VISIBLE);
            } else {
                subPropertyInfo = null;
            }
        }
    };

    /**
     * Picks the colour-temperature code by vendor: 0xd01e on a Nikon body that reports it as a
     * standard property, -12022 on a Canon body that reports it as a vendor property. Both answers
     * are handled by onSubPropertyInfoLoaded.
     */
    private void loadColorTemperature() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;
        if (cameraInfo == null) return;

        if (cameraInfo.isNikonCamera() && cameraInfo.supportProperty((short) 0xd01e)) {
            CommandItem commandItem = new CommandItem((byte) -123, this, onSubPropertyInfoLoaded);
            commandItem.parameters.add((short) 0xd01e);
            client.addCommand(commandItem);
        }

        if (cameraInfo.isCanonCamera() && cameraInfo.supportVendorProperty((short) -12022)) {
            CommandItem commandItem = new CommandItem((byte) -123, this, onSubPropertyInfoLoaded);
            commandItem.parameters.add((short) -12022);
            client.addCommand(commandItem);
        }
    }

    /**
     * Queries code -12039 without a support check; only a non-null cameraInfo is required.
     */
    private void loadScenes() {
        DSLRClient client = DSLRClient.instance();
        if (client.cameraInfo == null) return;

        CommandItem commandItem = new CommandItem((byte) -123, this, onSubPropertyInfoLoaded);
        commandItem.parameters.add((short) -12039);
        client.addCommand(commandItem);
    }

    /**
     * PropertyInfo of the property the dial controls; null until a query answers with a nonzero
     * flag, and cleared by setPropertyCode. onCameraDevicePropertyChanged, startSpin and
     * changeMode return early while it is null.
     */
    private PropertyInfo propertyInfo;
    /**
     * Property that StepView selections write to; replaced in onCameraDevicePropertyChanged
     * whenever an event carries its code.
     */
    private PropertyInfo subPropertyInfo;
    public SpecialMode specialMode = SpecialMode.None;

    /**
     * Stores the mode before anything else, even with no camera connected. For AFSettings it picks
     * a focus property code by vendor and live-view state and hands it to setPropertyCode; a body
     * matching none of the vendor checks leaves the panel unchanged, and mode None only stores the
     * mode.
     */
    public void loadSpecialMode(SpecialMode mode) {
        this.specialMode = mode;
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return;

        if (mode == SpecialMode.AFSettings) {
            if (cameraInfo.isNikonCamera()) {
                // In live view, the first supported code in this order is used.
                // Otherwise only 0xd161 is tried.
                if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
                    if (cameraInfo.supportProperty((short) -11935)) { // 0xd161
                        setPropertyCode((short) -11935);
                    } else if (cameraInfo.supportProperty((short) -12191)) { // 0xd061
                        setPropertyCode((short) -12191);
                    } else if (cameraInfo.supportProperty((short) -11871)) { // 0xd1a1
                        setPropertyCode((short) -11871);
                    } else if (cameraInfo.supportProperty((short) -11872)) { // 0xd1a0
                        setPropertyCode((short) -11872);
                    }
                } else {
                    if (cameraInfo.supportProperty((short) -11935)) { // 0xd161
                        setPropertyCode((short) -11935);
                    }
                }
            }
            // Canon in live view prefers 0xd1ba and falls back to 0xd108; outside live view only
            // 0xd108 is tried.
            if (cameraInfo.isCanonCamera()) {
                if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
                    if (cameraInfo.supportProperty((short) -11846)) { // 0xd1ba
                        setPropertyCode((short) -11846);
                    } else if (cameraInfo.supportProperty((short) -12024)) { // 0xd108
                        setPropertyCode((short) -12024);
                    }
                } else {
                    if (cameraInfo.supportProperty((short) -12024)) { // 0xd108
                        setPropertyCode((short) -12024);
                    }
                }
            }
            // Sony uses the focus mode property regardless of live-view state.
            if (cameraInfo.isSonyCamera()) {
                if (cameraInfo.supportProperty((short) 0x500a)) { // focus mode
                    setPropertyCode((short) 0x500a);
                }
            }
        }
    }

    /**
     * Clears both loaded properties and blanks the labels, then queues a query (command -123,
     * requiredState 1) for the code, whose answer reaches onPropertyInfoLoaded. An unsupported
     * code leaves the panel blank apart from the AFSettings controls set up here.
     */
    public void setPropertyCode(short propertyCode) {
        propertyInfo = null;
        subPropertyInfo = null;
        bottom_panel.text_mode.setVisibility(GONE);
        bottom_panel.button_mode.setVisibility(GONE);
        bottom_panel.text_title.setText(null);
        bottom_panel.text_subtitle.setText(null);
        step_view.setVisibility(GONE);

        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return;

        // The focus-mode row is shown at once, before the query answers, so the button text
        // reflects afMode immediately.
        if (specialMode == SpecialMode.AFSettings) {
            bottom_panel.text_mode.setVisibility(VISIBLE);
            bottom_panel.button_mode.setVisibility(VISIBLE);
            bottom_panel.text_mode.setText(UiUtils.getString(R.string.focus_mode));

            step_view.setVisibility(GONE);
            bottom_panel.text_subtitle.setText(null);

            bottom_panel.button_mode.setEnabled(true);
            // In AF the title is hidden; in MF the focus step sizes are loaded into StepView,
            // which is then shown.
            if (DSLRClient.instance().afMode) {
                bottom_panel.button_mode.setText(UiUtils.getString(R.string.af));
                bottom_panel.text_title.setVisibility(GONE);
            } else {
                bottom_panel.text_title.setVisibility(GONE);
                bottom_panel.text_subtitle.setText("");
                initFocusSteps();
                step_view.setVisibility(VISIBLE);
                updateUI();
            }
        }

        if (cameraInfo.supportProperty(propertyCode)) {
            CommandItem commandItem = new CommandItem((byte) -123, this, onPropertyInfoLoaded);
            commandItem.requiredState = 1;
            commandItem.parameters.add(propertyCode);
            DSLRClient.instance().addCommand(commandItem);
        }
    }

    /**
     * Runs when the property query answers. Exactly one PropertyInfo with a nonzero flag becomes
     * propertyInfo; code- and vendor-specific branches then show the control-mode or focus-mode
     * button, start sub-property queries or hide StepView, and updateUI refreshes the title and
     * value text.
     */
    private OnCommandExecutedListener onPropertyInfoLoaded = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            List<PropertyInfo> propertyInfos = (List<PropertyInfo>) commandItem.result;
            if (propertyInfos.size() == 1) {
                propertyInfo = propertyInfos.get(0);

                if (propertyInfo.flag == 0) {
                    propertyInfo = null;
                    return;
                }
                bottom_panel.text_subtitle.setVisibility(VISIBLE);

                CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
                if (cameraInfo == null) return;

                if (propertyInfo.code == 0x500e && cameraInfo.isNikonCamera()) { // MODE
                    if (cameraInfo.supportOperation((short) 0x90c2)) { // change control mode
                        bottom_panel.text_mode.setVisibility(VISIBLE);
                        bottom_panel.button_mode.setVisibility(VISIBLE);
                        bottom_panel.text_mode.setText(R.string.control_by_phone);

                        // isSet 1 labels the button Off in green, and a press then calls
                        // setNikonPCMode(false); isSet 0 labels it On and a press requests true.
                        if (propertyInfo.isSet == 1) {
                            bottom_panel.button_mode.setText(R.string.off);
                            bottom_panel.button_mode.setTextColor(Color.GREEN);
                        } else {
                            bottom_panel.button_mode.setText(R.string.on);
                            bottom_panel.button_mode.setTextColor(Color.WHITE);
                        }
                    }

                    if (propertyInfo.currentValue.value == 0x8018) { // scenes
                        loadScenes();
                    }
                }
                // On a Nikon body with 0xd01e, only the colour-temperature setting loads StepView
                // values; any other white balance setting hides StepView.
                if (propertyInfo.code == 0x5005) { // white balance
                    if (cameraInfo.isNikonCamera() && cameraInfo.supportProperty((short) 0xd01e)) {
                        if (propertyInfo.currentValue.value == 0x8012) { // colour temperature
                            loadColorTemperature();
                        } else {
                            step_view.setVisibility(GONE);
                        }
                    }
                } else if (propertyInfo.code == -12023) {
                    if (cameraInfo.supportVendorProperty((short) -12023)) {
                        if (propertyInfo.currentValue.value == 0x09) {
                            loadColorTemperature();
                        } else {
                            step_view.setVisibility(GONE);
                        }
                    }
                }
                if (cameraInfo.isNikonCamera() && propertyInfo.code == 0x5013) { // drive mode
                    if (propertyInfo.currentValue.value == 0x02 || propertyInfo.currentValue.value == 0x8010) { // Continous
                        loadBurstNumber();
                    } else {
                        step_view.setVisibility(GONE);
                    }
                }
                // Focus-mode properties: the button is enabled only when isSet is 1, and manual
                // focus shows the focus step sizes in StepView. The Nikon list also accepts
                // 0x500a.
                if (specialMode == SpecialMode.AFSettings) {
                    if (cameraInfo.isNikonCamera() &&
                            (propertyInfo.code == -11935 ||
                                    propertyInfo.code == -12191 ||
                                    propertyInfo.code == -11871 ||
                                    propertyInfo.code == -11872 ||
                                    propertyInfo.code == 0x500a
                            )) {
                        bottom_panel.text_mode.setVisibility(VISIBLE);
                        bottom_panel.button_mode.setVisibility(VISIBLE);
                        bottom_panel.button_mode.setEnabled(propertyInfo.isSet == 1);
                        bottom_panel.text_mode.setText(R.string.focus_mode);

                        step_view.setVisibility(GONE);

                        if (DSLRClient.instance().afMode) {
                            bottom_panel.button_mode.setText(R.string.af);
                        } else {
                            bottom_panel.button_mode.setText(R.string.mf);
                            initFocusSteps();
                            step_view.setVisibility(VISIBLE);
                        }
                    }
                    if (cameraInfo.isSonyCamera() &&
                            (propertyInfo.code == 0x500a
                            )) {
                        bottom_panel.text_mode.setVisibility(VISIBLE);
                        bottom_panel.button_mode.setVisibility(VISIBLE);
                        bottom_panel.button_mode.setEnabled(propertyInfo.isSet == 1);
                        bottom_panel.text_mode.setText(R.string.focus_mode);

                        step_view.setVisibility(GONE);

                        if (DSLRClient.instance().afMode) {
                            bottom_panel.button_mode.setText(R.string.af);
                        } else {
                            bottom_panel.button_mode.setText(R.string.mf);
                            initFocusSteps();
                            step_view.setVisibility(VISIBLE);
                        }
                    }
                }
                updateUI();

            } else {
                propertyInfo = null;
            }
        }
    };

    /**
     * Every constructor ends in init(), which builds the three child views and their listeners.
     */
    public DialPanel(Context context) {
        super(context);
        init();
    }

    public DialPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public DialPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Title gets the property name and subtitle its current value: dataType -1 shows the value's
     * own text, other types are formatted by DevicePropertyUtils from the numeric value. In
     * AFSettings the title reads AF, and in MF nothing is changed because setPropertyCode and
     * changeMode manage those labels.
     */
    private void updateUI() {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return;

        if (specialMode == SpecialMode.AFSettings) {
            if (!DSLRClient.instance().afMode) return; // no need update UI
            bottom_panel.text_title.setText(R.string.af);
        } else {
            bottom_panel.text_title.setText(DevicePropertyUtils.propertyName(propertyInfo.code, false));
        }
        if (propertyInfo.dataType == -1) {
            bottom_panel.text_subtitle.setText(propertyInfo.currentValue.text);
        } else {
            bottom_panel.text_subtitle.setText(DevicePropertyUtils.propertyValueText(propertyInfo.code, propertyInfo.currentValue.value, false));
        }
    }

    /**
     * Nikon gets 23 step sizes (1 to 10, 20 to 100 by tens, 200 to 500 by hundreds) and Canon
     * three labelled speeds with values 1 to 3. Other vendors keep whatever options StepView
     * already had.
     */
    private void initFocusSteps() {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return;

        if (cameraInfo.isNikonCamera()) {
            // Default only until setOption below fires the listener and replaces it.
            step = 100;
            List<NameValue> options = new ArrayList<NameValue>();
            for (int i = 1; i <= 10; i++) {
                options.add(new NameValue(i, i + ""));
            }
            for (int i = 20; i <= 100; i += 10) {
                options.add(new NameValue(i, i + ""));
            }
            for (int i = 200; i <= 500; i += 100) {
                options.add(new NameValue(i, i + ""));
            }
            step_view.options = options;
            // Indices 0 to 9 hold 1 to 10, 10 to 18 hold 20 to 100 and 19 to 22 hold 200 to 500,
            // so index 20 is 300 and the listener sets step to 300.
            step_view.setOption(20);
        }
        if (cameraInfo.isCanonCamera()) {
            List<NameValue> options = new ArrayList<NameValue>();
            options.add(new NameValue(1, UiUtils.getString(R.string.slow)));
            options.add(new NameValue(2, UiUtils.getString(R.string.quick)));
            options.add(new NameValue(3, UiUtils.getString(R.string.fastest)));
            step_view.options = options;
            // Index 1 selects the middle speed, whose value 2 becomes step.
            step_view.setOption(1);
        }
    }

    /**
     * Acts only once a property is loaded. When the event carries the dial's code, it replaces
     * propertyInfo, refreshes the labels and decides again which sub-property StepView should
     * show, in the same way as onPropertyInfoLoaded.
     */
    @Override
    public void onCameraDevicePropertyChanged(PropertyInfo info) {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null || propertyInfo == null) return;

        if (info.code == propertyInfo.code) {
            propertyInfo = info;
            if (propertyInfo.code == 0x500e && cameraInfo.vendorExtensionID == 10) { // MODE
                if (propertyInfo.currentValue.value == 0x8018) { // scenes
                    loadScenes();
                } else {
                    step_view.setVisibility(GONE);
                }
            }
            updateUI();
            if (propertyInfo.code == 0x5005) { // white balance
                if (cameraInfo.vendorExtensionID == 10 && cameraInfo.supportProperty((short) 0xd01e)) {
                    if (propertyInfo.currentValue.value == 0x8012) { // colour temperature
                        loadColorTemperature();
                    } else {
                        step_view.setVisibility(GONE);
                    }
                }
            } else if (propertyInfo.code == -12023 && cameraInfo.supportVendorProperty((short) -12023)) {
                if (propertyInfo.currentValue.value == 0x09) { // colour temperature
                    loadColorTemperature();
                } else {
                    step_view.setVisibility(GONE);
                }
            }
            if (cameraInfo.vendorExtensionID == 10 && propertyInfo.code == 0x5013) { // drive mode
                if (propertyInfo.currentValue.value == 0x02 || propertyInfo.currentValue.value == 0x8010) { // Continous
                    loadBurstNumber();
                } else {
                    step_view.setVisibility(GONE);
                }
            }
        }
        // Keeps subPropertyInfo matched to the camera's latest report; the StepView options are
        // not rebuilt here.
        if (subPropertyInfo != null) {
            if (info.code == subPropertyInfo.code) {
                subPropertyInfo = info;
            }
        }
    }

    /**
     * No work on these events; the panel reacts only to property changes and to its own query
     * answers.
     */
    @Override
    public void onCameraModeChanged(PropertyInfo info) {

    }

    @Override
    public void onCameraCapturing(int progressInSecond) {

    }

    @Override
    public void onCameraCaptureDone(List<Uri> uriList, int handle) {
    }

    @Override
    public void onCameraCaptureError(int errorCode) {

    }

    @Override
    public void onCameraLiveViewStatusChanged() {

    }

    @Override
    public void onCameraInfoChanged() {

    }

    @Override
    public void onCommandExecuted(CommandItem commandItem) {

    }

    private void setupTextView(MagicTextView textView) {
        float density = getContext().getResources().getDisplayMetrics().scaledDensity;
        textView.setTextColor(0xFF27B3FF);
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        textView.addInnerShadow(1 * density, 0f, 2f * density, 0x1F27B3FF);
        textView.addOuterShadow(1f * density, 0f, 1f * density, 0x8027B3FF);

        textView.setGravity(Gravity.CENTER);
    }


    /**
     * Children are added in drawing order, SpinView first and StepView last, so StepView draws on
     * top where they overlap. setWillNotDraw(false) lets the framework call onDraw for this
     * ViewGroup.
     */
    private void init() {
        setWillNotDraw(false);
        bottom_panel = new BottomPanel(getContext());
        bottom_panel.setBackgroundResource(R.color.dslrDialPanelBackground);
        step_view = new StepView(getContext());
        // Each selection becomes the focus step size and, when a sub-property is loaded, a set
        // command (-126) with its code, dataType and the chosen value.
        step_view.setOnValueChangeListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(View view, long oldValue, long newValue) {
                step = (int) newValue;
                if (subPropertyInfo != null) {
                    CommandItem commandItem = new CommandItem((byte) -126, null, null);
                    commandItem.parameters.add(subPropertyInfo.code);
                    commandItem.parameters.add(subPropertyInfo.dataType);
                    commandItem.parameters.add(newValue);
                    DSLRClient.instance().addCommand(commandItem);
                }

            }
        });
        spin_view = new SpinView(getContext());
        addView(spin_view);
        addView(bottom_panel);
        addView(step_view);

        bottom_panel.button_mode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode();

            }
        });
    }

    /**
     * Takes the full offered size and splits it. In landscape BottomPanel gets a right column
     * UiUtils.getPixel(120) wide and SpinView the width left after that column and a getPixel(68)
     * strip; portrait takes the same sizes from the height. If getPixel returned its argument,
     * 800x480 landscape would give BottomPanel 120x480 and SpinView 612x480. StepView measures
     * itself unconstrained.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        Size size = new Size(width, height);

        int dialWidth = 120;
        int stepHeight = 68;

        // This matches onLayout's w > h, so a square panel is measured and laid out as
        // portrait.
        boolean isLandscape = width > height ? true : false;
        step_view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
        if (isLandscape) {
            bottom_panel.measure(View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(dialWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY));
            spin_view.measure(View.MeasureSpec.makeMeasureSpec(size.width - UiUtils.getPixel(stepHeight) - UiUtils.getPixel(dialWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY));
        } else {
            bottom_panel.measure(View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(dialWidth), View.MeasureSpec.EXACTLY));
            spin_view.measure(View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.height - UiUtils.getPixel(dialWidth) - UiUtils.getPixel(stepHeight), View.MeasureSpec.EXACTLY));
        }

    }

    /**
     * Places the children at their measured sizes. Landscape puts BottomPanel flush right,
     * SpinView after the left strip, and StepView at the bottom touching BottomPanel's left edge.
     * Portrait puts BottomPanel at the bottom, SpinView below the top strip, and StepView at the
     * right just above BottomPanel. In the 800x480 example SpinView spans x 68 to 680 and
     * StepView's right edge sits at 680.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int dialWidth = 120;
        int stepHeight = 68;
        int w = r - l;
        int h = b - t;


        boolean isLandscape = w > h ? true : false;

        if (isLandscape) {
            UiUtils.layoutView(bottom_panel, w - bottom_panel.getMeasuredWidth(), 0, bottom_panel.getMeasuredWidth(), bottom_panel.getMeasuredHeight());
            UiUtils.layoutView(spin_view, UiUtils.getPixel(stepHeight), 0, spin_view.getMeasuredWidth(), spin_view.getMeasuredHeight());
            UiUtils.layoutView(step_view, w - step_view.getMeasuredWidth() - UiUtils.getPixel(dialWidth), h - step_view.getMeasuredHeight(), step_view.getMeasuredWidth(), step_view.getMeasuredHeight());
        } else {
            UiUtils.layoutView(bottom_panel, 0, h - bottom_panel.getMeasuredHeight(), bottom_panel.getMeasuredWidth(), bottom_panel.getMeasuredHeight());
            UiUtils.layoutView(spin_view, 0, UiUtils.getPixel(stepHeight), spin_view.getMeasuredWidth(), spin_view.getMeasuredHeight());
            UiUtils.layoutView(step_view, w - step_view.getMeasuredWidth(), h - step_view.getMeasuredHeight() - UiUtils.getPixel(dialWidth), step_view.getMeasuredWidth(), step_view.getMeasuredHeight());
        }

    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Returning true consumes every touch that reaches the panel itself, so touches on its empty
     * areas do not pass to views beneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setOnViewDismissListener(OnViewDismissListener listener) {
        this.onViewDismissListener = listener;
    }

    /**
     * Touch surface for the dial. It turns finger motion around its own center into a summed
     * rotation, mirrors that on BottomPanel's wheel image and, each time the rotation enters a new
     * slot, sends a command. While spinning, onDraw draws a line from the touch-down point to the
     * finger.
     */
    private class SpinView extends FrameLayout {
        /**
         * sx and sy hold the previous event's point and are the reference that getRotation
         * measures from; startPoint keeps the touch-down point for the pan threshold.
         */
        private float sx, sy;
        private boolean animating = false;
        private boolean spining = false;

        private PointF startPoint = new PointF();

        /**
         * Degrees per option slot, starting angle of the current option, starting slot and slot
         * count, all written by startSpin on each touch-down.
         */
        private double anglePerOption = 0;
        private double currentAngle = 0;
        private int currentIndex = 0;
        private int maxOptions = 0;

        /**
         * Latches true once the finger has moved more than getPixel(20) from touch-down on either
         * axis; reset at each touch-down.
         */
        private boolean is_panning = false;
        Point point = new Point();
        Point center = new Point();
        Paint paint = new Paint();

        public SpinView(@NonNull Context context) {
            super(context);
            init();
        }

        public SpinView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public SpinView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            setWillNotDraw(false);

            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(UiUtils.getPixel(2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (spining) {
                canvas.save();
                canvas.drawLine(center.x, center.y, point.x, point.y, paint);
                canvas.restore();
            }
        }

        // Signed angle in degrees between the previous touch point and (x, y) around the view center
        private double getRotation(double x, double y) {
            double centerX = getWidth() / 2;
            double centerY = getHeight() / 2;

            double a = sx - centerX;
            double b = sy - centerY;
            double c = Math.sqrt(a * a + b * b);

            double d = x - centerX;
            double e = y - centerY;
            double f = Math.sqrt(d * d + e * e);

            // A point on the center has no direction, and this return also avoids dividing by zero
            // below.
            if (c == 0 || f == 0) return 0;
            double ag1 = Math.atan2(b, a);
            double ag2 = Math.atan2(e, d);

            double ag1_degree = Math.toDegrees(ag1);
            double ag2_degree = Math.toDegrees(ag2);

            // The dot product gives the unsigned angle between the two points; a jump above 45
            // degrees between events returns 0 and is not counted.
            double cosA = (a * d + b * e) / (c * f);
            if (Math.abs(cosA) > 1) {
                return 0;
            }
            double degreesA = (float) Math.toDegrees((float) Math.acos(cosA));
            if (degreesA > 45) {
                return 0;
            }

            // cos(ag2 - ag1 + 90 degrees) equals -sin(ag2 - ag1), so rb is negative when the new
            // point has the larger atan2 angle, which is clockwise on screen because y grows
            // downward, and that case returns a positive angle. Example, center at (0,0): previous
            // (10,0) and new (10,5) give about 26.6 degrees with rb < 0, so +26.6.
            double rb = f * Math.cos(Math.toRadians(ag2_degree + (90 - ag1_degree)));
            return rb < 0 ? degreesA : -degreesA;
        }

        /**
         * Degrees turned since touch-down, summed from getRotation and clamped so the dial cannot
         * run past the first or last slot.
         */
        private double rotation;
        /**
         * Decided at each touch-down; while false, moves change no value, though a tap still
         * dismisses the panel.
         */
        private boolean canSpin = false;

        /**
         * Touch-down prepares the dial through startSpin and resets gesture state; move, up and
         * cancel share one path that adds rotation and, once panning, turns it into slot changes.
         * Always returns true so the rest of the gesture keeps arriving.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
            int index = MotionEventCompat.getActionIndex(event);

            float now_tx = MotionEventCompat.getX(event, index);
            float now_ty = MotionEventCompat.getY(event, index);

            DSLRClient client = DSLRClient.instance();
            CameraInfo cameraInfo = client.cameraInfo;
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:

                    // Each event adds only the step since the previous point; turnRight keeps this
                    // step's direction for the plus or minus sign.
                    double offsetAngle = getRotation(now_tx, now_ty);
                    boolean turnRight = offsetAngle > 0;
                    rotation += offsetAngle;

                    // Uses the previous point, not the current one, so panning is detected one
                    // event after the finger crosses the threshold.
                    if (!is_panning) {
                        is_panning = Math.abs(sx - startPoint.x) > UiUtils.getPixel(20) || Math.abs(sy - startPoint.y) > UiUtils.getPixel(20);
                    }

                    if (is_panning && !spining) {
                        spining = true;
                    }

                    // Cancel discards the turned angle before the rest of this path runs.
                    if (action == MotionEvent.ACTION_CANCEL) {
                        rotation = 0;
                        spining = false;
                    }

                    sx = now_tx;
                    sy = now_ty;
                    point.set((int) sx, (int) sy);

                    // A release without panning counts as a tap: the wheel image is reset and the
                    // dismiss listener fires.
                    if (action == MotionEvent.ACTION_UP) {
                        spining = false;
                        if (!is_panning) {
                            animating = false;
                            bottom_panel.iv_wheel.setRotation(0);
                            invalidate();

                            // a tap without panning dismisses the panel
                            if (onViewDismissListener != null) {
                                onViewDismissListener.onViewDismissed(DialPanel.this, null);
                            }
                            return true;
                        }
                    }

                    invalidate();

                    if (canSpin && cameraInfo != null) {
                        if (is_panning) {
                            // Pivot x and y both use half the wheel image's measured width.
                            int ox = bottom_panel.iv_wheel.getMeasuredWidth() / 2;
                            int oy = ox;
                            bottom_panel.iv_wheel.setPivotX(ox);
                            bottom_panel.iv_wheel.setPivotY(oy);
                            bottom_panel.iv_wheel.setRotation((float) rotation);


                            // Maps the total angle to a slot. Example: anglePerOption 60 and
                            // currentIndex 3 (currentAngle 180); rotation +75 gives 255 / 60 =
                            // 4.25, slot 4, and rotation -200 gives -20 / 60, which truncates
                            // toward zero to slot 0. The result is then clamped to 0 through
                            // maxOptions - 1.
                            double realTimeIndexD = (currentAngle + rotation) / anglePerOption;
                            int realTimeIndex = (int) Math.floor(Math.abs(realTimeIndexD));
                            if (realTimeIndexD < 0) realTimeIndex = -realTimeIndex;

                            if (realTimeIndex < 0) realTimeIndex = 0;
                            if (realTimeIndex >= maxOptions)
                                realTimeIndex = maxOptions - 1;

                            // Clamped after the slot is computed, so the limits take effect on the
                            // stored rotation from the next event on.
                            if (rotation < -currentAngle) {
                                rotation = -currentAngle;
                            }
                            if (rotation > (maxOptions * anglePerOption - currentAngle)) {
                                rotation = (maxOptions * anglePerOption - currentAngle);
                            }

                            // A command goes out only when the slot differs from the last one
                            // acted on, so each slot crossing sends one command.
                            if (DialPanel.this.realTimeIndex != realTimeIndex) {
                                long realTimeIndexValue = 0;
                                if (turnRight) {
                                    bottom_panel.iv_sign.setImageResource(R.drawable.dial_sign_plus);
                                } else {
                                    bottom_panel.iv_sign.setImageResource(R.drawable.dial_sign_minus);
                                }

                                // Manual focus: each slot change plays a sound and sends command
                                // 49 with step lens steps, negated when the slot went down. With
                                // 180-degree slots that is one focus move per half turn.
                                if (specialMode == SpecialMode.AFSettings && !client.afMode) { // AF_MF mode
                                    int lensSteps = step;
                                    if (realTimeIndex < DialPanel.this.realTimeIndex) {
                                        lensSteps = -lensSteps;
                                    }
                                    SoundEffect.play(SoundEffect.SOUND_CAMERA_FOCUS);
                                    CommandItem item = new CommandItem((byte) 49, null, null);
                                    item.parameters.add(lensSteps);
                                    client.addCommand(item);
                                } else if (cameraInfo.isSonyCamera() && (propertyInfo.flag == 1)) {
                                    SoundEffect.play(SoundEffect.SOUND_CAMERA_TICK);
                                    client.smartMode = 0;
                                    long newValue = realTimeIndex < DialPanel.this.realTimeIndex ? -1 : 1;
                                    CommandItem commandItem = new CommandItem((byte) -126, null, null);
                                    commandItem.parameters.add(propertyInfo.code);
                                    commandItem.parameters.add(propertyInfo.dataType);
                                    commandItem.parameters.add(newValue);
                                    client.addCommand(commandItem, true);
                                } else {
                                    if (propertyInfo == null) return true;
                                    SoundEffect.play(SoundEffect.SOUND_CAMERA_TICK);
                                    client.smartMode = 0;
                                    PropertyValue pv = null;
                                    // Enum slots index values directly; a range gives value = step
                                    // * slot + start, e.g. start 0, step 2, slot 4 gives 8, with
                                    // values[0] supplying the text for dataType -1.
                                    if (propertyInfo.flag == 2) {
                                        pv = propertyInfo.values[realTimeIndex];
                                        realTimeIndexValue = pv.value;
                                    }
                                    if (propertyInfo.flag == 1) {
                                        realTimeIndexValue = propertyInfo.values[2].value * realTimeIndex + propertyInfo.values[0].value;
                                        pv = propertyInfo.values[0];
                                    }

                                    // The subtitle changes at once, before the camera confirms the
                                    // value.
                                    if (propertyInfo.dataType == -1) {
                                        bottom_panel.text_subtitle.setText(pv != null ? pv.text : null);
                                    } else {
                                        bottom_panel.text_subtitle.setText(DevicePropertyUtils.propertyValueText(propertyInfo.code, realTimeIndexValue, false));
                                    }
                                    CommandItem commandItem = new CommandItem((byte) -126, null, null);
                                    commandItem.requiredState = 3;
                                    commandItem.parameters.add(propertyInfo.code);
                                    commandItem.parameters.add(propertyInfo.dataType);
                                    // dataType -1 sends the option's text; other types send the
                                    // numeric value.
                                    if (propertyInfo.dataType == -1) {
                                        PropertyValue pv1 = propertyInfo.values[realTimeIndex];
                                        commandItem.parameters.add(pv1.text);
                                    } else {
                                        commandItem.parameters.add(realTimeIndexValue);
                                    }
                                    DSLRClient.instance().addCommand(commandItem);
                                }

                                DialPanel.this.realTimeIndex = realTimeIndex;
                            }
                        }

                        // Up and cancel snap the wheel image back to 0 degrees; the subtitle keeps
                        // the value last sent.
                        if (action != MotionEvent.ACTION_MOVE) {
                            animating = false;
                            bottom_panel.iv_wheel.setRotation(0);
                            requestLayout();
                        }
                    }
                    break;
                // startSpin must run before realTimeIndex is copied from currentIndex, since it
                // computes currentIndex for this gesture.
                case MotionEvent.ACTION_DOWN:

                    startSpin();

                    sx = now_tx;
                    sy = now_ty;
                    animating = false;
                    rotation = 0;
                    startPoint.set(sx, sy);
                    is_panning = false;
                    realTimeIndex = currentIndex;
                    canSpin = false;

                    // Starts from the property's isSet; a missing camera always blocks spinning.
                    if (propertyInfo != null) {
                        canSpin = propertyInfo.isSet == 1; // 0 : Disable, 1 : Enable
                    }
                    if (cameraInfo == null) {
                        canSpin = false;
                    } else if (specialMode == SpecialMode.AFSettings) {
                        if (cameraInfo.isCanonCamera()) {
                            canSpin = true;
                        }
                        // This check comes after the Canon override, so manual focus outside live
                        // view stays locked even on Canon.
                        if (!DSLRClient.instance().afMode && !Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
                            canSpin = false;
                        }
                    }
                    // The line drawn in onDraw starts here only when the dial can turn; otherwise
                    // it keeps its previous start.
                    if (canSpin) {
                        spin_view.center.set((int) now_tx, (int) now_ty);
                    }
                    break;
            }

            return true;
        }

        private class Circle extends ShapeDrawable {

        }
    }

    /**
     * Slot last acted on in the current gesture; set from currentIndex at each touch-down and
     * compared with new slots to find the direction of change.
     */
    private int realTimeIndex;

    /**
     * Sets SpinView's slot size, slot count and starting angle for the gesture about to begin.
     * With no camera, or no property values outside manual focus, it returns and the previous
     * setup stays.
     */
    private void startSpin() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;
        if (cameraInfo == null) return;

        // An effectively endless dial of 10,000,000 slots of 180 degrees starting at 3.0000006E8
        // degrees, which is slot 300000060 / 180 = 1,666,667, leaving room to turn either way;
        // only the direction of each slot change is used.
        if (specialMode == SpecialMode.AFSettings && !client.afMode) { // AF-MF
            bottom_panel.text_subtitle.setText(null);

            spin_view.anglePerOption = 180; // just 2 part
            spin_view.maxOptions = 10000000;
            spin_view.currentAngle = 3.0000006E08;
            spin_view.currentIndex = (int) (spin_view.currentAngle / spin_view.anglePerOption);

            return;
        }

        if (propertyInfo == null || propertyInfo.values == null) return;

        if (cameraInfo.isSonyCamera() && (propertyInfo.flag == 1)) {
            spin_view.anglePerOption = 180; // just 2 part
            spin_view.maxOptions = 10000000;
            spin_view.currentAngle = 3.0000006E08;
            spin_view.currentIndex = (int)(spin_view.currentAngle / spin_view.anglePerOption);
            return;
        }

        // Otherwise the slot count is the number of values, or (end - start) / step + 1 for a
        // range: start 0, end 10, step 2 gives 6 slots.
        spin_view.anglePerOption = 180; // just 2 part
        spin_view.maxOptions = propertyInfo.values.length;
        if (propertyInfo.flag == 1 && propertyInfo.values.length == 3) {
            long start = propertyInfo.values[0].value;
            long end = propertyInfo.values[1].value;
            long step = propertyInfo.values[2].value;
            spin_view.maxOptions = (int)((end - start) / step) + 1;
        }
        // More options give smaller slots: 12 or more get 60 degrees, 8 to 11 get 90, 6 or 7 get
        // 120 and fewer get 180. With 6 slots, 6 / 6 and 6 / 4 are 1 but 6 / 3 is 2, so 120.
        if (spin_view.maxOptions / 6 >= 2) {
            spin_view.anglePerOption = 60;
        } else if (spin_view.maxOptions / 4 >= 2) {
            spin_view.anglePerOption = 90;
        } else if (spin_view.maxOptions / 3 >= 2) {
            spin_view.anglePerOption = 120;
        } else {
            spin_view.anglePerOption = 180;
        }
        // Starting slot is the current value's position in an enum, or the array length if it is
        // absent, or (current - start) / step for a range; currentAngle places the dial at that
        // slot's start.
        int index = 0;
        if (propertyInfo.flag == 2 && propertyInfo.values.length > 0) {
            for (PropertyValue pv : propertyInfo.values) {
                if (pv.value == propertyInfo.currentValue.value) {
                    break;
                } else {
                    index++;
                }
            }
        } else if (propertyInfo.flag == 1 && propertyInfo.values.length == 3) {
            PropertyValue start = propertyInfo.values[0];
            PropertyValue step = propertyInfo.values[2];
            index = (int) ((propertyInfo.currentValue.value - start.value)/ step.value);
        }
        spin_view.currentIndex = index;
        spin_view.currentAngle = index * spin_view.anglePerOption;
    }

    /**
     * Handles the mode button. In AFSettings it flips DSLRClient.afMode for Nikon (only with one
     * of the four live-view focus codes), Canon or Sony; switching to AF re-queries the focus
     * property to refresh the labels, switching to MF shows focus step sizes, and each flip posts
     * MSG_MODE_CHANGED. On Nikon with property 0x500e it toggles phone control through
     * setNikonPCMode.
     */
    private void changeMode() {
        final DSLRClient client = DSLRClient.instance();
        final CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null || propertyInfo == null) return;

        if (specialMode == SpecialMode.AFSettings && cameraInfo.isNikonCamera() &&
                (propertyInfo != null && (propertyInfo.code == -11935 ||
                        propertyInfo.code == -12191 ||
                        propertyInfo.code == -11871 ||
                        propertyInfo.code == -11872))) { // "AF" <-> "MF"

            client.afMode = !client.afMode;

            bottom_panel.text_mode.setVisibility(VISIBLE);
            step_view.setVisibility(GONE);

            if (client.afMode) { // To AF mode
                bottom_panel.button_mode.setText(R.string.af);
                bottom_panel.text_title.setVisibility(VISIBLE);
                CommandItem item = new CommandItem((byte) -123, this, onPropertyInfoLoaded);
                item.requiredState = 1;
                item.parameters.add(propertyInfo.code);
                if (item.parameters.size() > 0) {
                    client.addCommand(item);
                } else {
                    bottom_panel.text_title.setVisibility(GONE);
                    bottom_panel.text_subtitle.setText(null);
                }
            } else { // To MF mode
                bottom_panel.text_title.setVisibility(VISIBLE);
                bottom_panel.text_subtitle.setText(null);
                bottom_panel.button_mode.setText(R.string.mf);
                bottom_panel.text_mode.setText(R.string.mf);

                initFocusSteps();
                step_view.setVisibility(VISIBLE);
            }
            DSLRClient.instance().handler.sendEmptyMessage(DSLRClient.MSG_MODE_CHANGED);
        }
        if (specialMode == SpecialMode.AFSettings && cameraInfo.isCanonCamera()) {
            client.afMode= !client.afMode;

            bottom_panel.text_mode.setVisibility(VISIBLE);
            step_view.setVisibility(GONE);

            if (client.afMode) { // To AF mode
                bottom_panel.button_mode.setText(R.string.af);
                bottom_panel.text_title.setVisibility(VISIBLE);
                CommandItem item = new CommandItem((byte) -123, this, onPropertyInfoLoaded);
                item.requiredState = 1;
                item.parameters.add(propertyInfo.code);
                if (item.parameters.size() > 0) {
                    client.addCommand(item);
                } else {
                    bottom_panel.text_title.setVisibility(GONE);
                    bottom_panel.text_subtitle.setText(null);
                }
            } else { // To MF mode
                bottom_panel.text_title.setVisibility(VISIBLE);
                bottom_panel.text_subtitle.setText(null);
                bottom_panel.button_mode.setText(R.string.mf);
                bottom_panel.text_mode.setText(R.string.mf);

                initFocusSteps();
                step_view.setVisibility(VISIBLE);
            }
            DSLRClient.instance().handler.sendEmptyMessage(DSLRClient.MSG_MODE_CHANGED);
        }
        if (specialMode == SpecialMode.AFSettings && cameraInfo.isSonyCamera()) {
            client.afMode= !client.afMode;

            bottom_panel.text_mode.setVisibility(VISIBLE);
            step_view.setVisibility(GONE);

            if (client.afMode) { // To AF mode
                bottom_panel.button_mode.setText(R.string.af);
                bottom_panel.text_title.setVisibility(VISIBLE);
                // Sony queries 0x500a only if supported; otherwise the title is hidden and the
                // subtitle cleared.
                CommandItem item = new CommandItem((byte) -123, this, onPropertyInfoLoaded);
                item.requiredState = 1;
                if (cameraInfo.supportProperty((short) 0x500a)) {
                    item.parameters.add((short) 0x500a);
                }
                if (item.parameters.size() > 0) {
                    client.addCommand(item);
                } else {
                    bottom_panel.text_title.setVisibility(GONE);
                    bottom_panel.text_subtitle.setText(null);
                }
            } else { // To MF mode
                bottom_panel.text_title.setVisibility(VISIBLE);
                bottom_panel.text_subtitle.setText(null);
                bottom_panel.button_mode.setText(R.string.mf);
                bottom_panel.text_mode.setText(R.string.mf);

                initFocusSteps();
                step_view.setVisibility(VISIBLE);
            }
            DSLRClient.instance().handler.sendEmptyMessage(DSLRClient.MSG_MODE_CHANGED);
        }
        // isSet 0 asks for phone control and isSet 1 hands it back; onControlModeChanged refreshes
        // the panel once the camera accepts.
        if (cameraInfo.isNikonCamera() && propertyInfo.code == 0x500e) { // Nikon Mode
                setNikonPCMode(propertyInfo.isSet == 0);
        }
    }

    /**
     * Queues operation 0x90c2 (command -124) with parameters byte 0 and then 1 or 0 for pcMode. In
     * live view it is bracketed by command 33 before and command 32 after, queued in that order
     * around the switch.
     */
    private void setNikonPCMode(boolean pcMode) {
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;
        if (cameraInfo == null) return;
        if (!cameraInfo.isNikonCamera()) return;

        if (!cameraInfo.supportOperation((short) 0x90c2)) return;

        // The camera state's live-view bit decides whether the extra commands are queued.
        boolean inLiveView = Utils.hasAttribute(client.cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW);

        if (inLiveView) {
            CommandItem item = new CommandItem((byte) 33, null, null);
            client.addCommand(item);
        }

        CommandItem item = new CommandItem((byte) -124, this, onControlModeChanged);
        item.requiredState = 1;
        item.parameters.add((short) 0x90c2);
        item.parameters.add((byte) 0);
        if (pcMode) {
            item.parameters.add(1);
        } else {
            item.parameters.add(0);
        }
        client.addCommand(item);

        if (inLiveView) {
            item = new CommandItem((byte) 32, null, null);
            client.addCommand(item);
        }
    }

    /**
     * Only a successful result reloads the current property through setPropertyCode, which
     * re-reads isSet and relabels the button, and then posts MSG_MODE_CHANGED.
     */
    private OnCommandExecutedListener onControlModeChanged = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            if (commandItem == null) return;
            // Any result other than OK leaves the panel as it was.
            if (commandItem.resultCode == RC.PTP_RC_OK) {
                setPropertyCode(propertyInfo.code);
                DSLRClient.instance().handler.sendEmptyMessage(DSLRClient.MSG_MODE_CHANGED);
            }
        }
    };

    /**
     * Horizontal swipe selector. The thumb follows the finger up to getPixel(52) either side, and
     * a release more than getPixel(30) from touch-down moves one option left or right, stopping at
     * the ends. The chosen option's text shows above the track and its value goes to the listener.
     */
    private class StepView extends FrameLayout {
        private ImageView ivProgress;
        private ImageView ivThumb;

        private TextView text_title;

        private OnValueChangeListener onValueChangeListener;

        /**
         * Assigned directly by the outer class before it calls setOption, which needs it non-null.
         */
        public List<NameValue> options;
        private int index;

        public StepView(@NonNull Context context) {
            super(context);
            init();
        }

        public StepView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public StepView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            ivProgress = new ImageView(getContext());
            ivThumb = new ImageView(getContext());
            ivProgress.setImageResource(R.drawable.step_bg);
            ivThumb.setImageResource(R.drawable.step_thumb);
            text_title = new TextView(getContext());
            text_title.setText(" ");
            text_title.setTextColor(0xFFFFFFFF);
            text_title.setGravity(Gravity.CENTER);
            addView(ivProgress);
            addView(ivThumb);
            addView(text_title);
        }

        /**
         * Sizes itself from the images: width is the track width plus getPixel(60), height is
         * thumb height plus getPixel(44) plus the label, and the label is as wide as the track
         * plus getPixel(44).
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);

            ivProgress.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
            ivThumb.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));

            int imageWidth = ivProgress.getMeasuredWidth();

            text_title.measure(View.MeasureSpec.makeMeasureSpec(imageWidth + UiUtils.getPixel(44), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));

            setMeasuredDimension(imageWidth + UiUtils.getPixel(60), ivThumb.getMeasuredHeight() + UiUtils.getPixel(44) + text_title.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left;
            int h = bottom - top;

            // Skipped when nothing changed or while a drag moves the thumb, so a relayout cannot
            // snap the thumb back mid-gesture.
            if (!changed) return;
            if (animating) return;

            UiUtils.layoutView(ivProgress, (w - ivProgress.getMeasuredWidth()) / 2, h - ivProgress.getMeasuredHeight() - UiUtils.getPixel(20), ivProgress.getMeasuredWidth(), ivProgress.getMeasuredHeight());
            UiUtils.layoutView(ivThumb, (w - ivThumb.getMeasuredWidth()) / 2, h - ivThumb.getMeasuredHeight() - UiUtils.getPixel(20), ivThumb.getMeasuredWidth(), ivThumb.getMeasuredHeight());
            UiUtils.layoutView(text_title, (w - text_title.getMeasuredWidth()) / 2, UiUtils.getPixel(20), text_title.getMeasuredWidth(), text_title.getMeasuredHeight());
        }

        PointF startPoint = new PointF();
        /**
         * True from touch-down until up or cancel; onLayout checks it.
         */
        boolean animating = false;
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                startPoint.set(event.getX(), event.getY());
                animating = true;
            }

            int w = getWidth();
            int h = getHeight();
            int tw = ivThumb.getMeasuredWidth();
            int th = ivThumb.getMeasuredHeight();

            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                // Offset from touch-down, clamped to plus or minus getPixel(52): with getPixel
                // returning its argument, a drag of 80 is shown as 52.
                int d = (int) (event.getX() - startPoint.x);
                if (Math.abs(d) > UiUtils.getPixel(52)) {
                    if (d > 0) {
                        d = UiUtils.getPixel(52);
                    } else {
                        d = -UiUtils.getPixel(52);
                    }
                }
                UiUtils.layoutView(ivThumb, (w - tw) / 2 + d, h - th - UiUtils.getPixel(20), tw, th);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                animating = false;
                UiUtils.layoutView(ivThumb, (w - tw) / 2, h - th - UiUtils.getPixel(20), tw, th);

                if (action == MotionEvent.ACTION_UP) {
                    // The whole swipe must exceed getPixel(30); leftward lowers the index,
                    // rightward raises it, with no wrap at either end.
                    if (Math.abs(event.getX() - startPoint.x) > UiUtils.getPixel(30)) {
                        if (options != null) {
                            if (event.getX() < startPoint.x) {
                                if (index > 0) {
                                    setOption(index - 1);
                                }
                            } else {
                                if (index < options.size() - 1) {
                                    setOption(index + 1);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Out-of-range indexes are ignored. The listener always receives 0 as the old value, so it
         * cannot learn the previous selection from it.
         */
        public void setOption(int index) {
            if (index >= options.size() || index <= -1) return;

            NameValue option = options.get(index);
            this.index = index;
            text_title.setText(option.text);

            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChanged(StepView.this, 0, option.value);
            }
        }

        public void setOnValueChangeListener(OnValueChangeListener listener) {
            this.onValueChangeListener = listener;
        }
    }

    /**
     * Holds the dial images and the labels; the outer class sets their text and visibility, and
     * this class only sizes and places them.
     */
    private class BottomPanel extends FrameLayout {
        private MagicTextView text_title, text_subtitle, text_mode;
        private Button button_mode;
        private ImageView iv_wheel, iv_gear, iv_sign;
        private View separater;
        private Size oldSize;

        public BottomPanel(@NonNull Context context) {
            super(context);
            init();
        }

        public BottomPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public BottomPanel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            oldSize = new Size();
            separater = new View(getContext());

            text_title = new MagicTextView(getContext());
            text_subtitle = new MagicTextView(getContext());
            text_mode = new MagicTextView(getContext());
            button_mode = new Button(getContext());
            iv_wheel = new ImageView(getContext());
            iv_wheel.setImageResource(R.drawable.dial_wheel);
            iv_gear = new ImageView(getContext());
            iv_gear.setImageResource(R.drawable.dial_gear);
            iv_sign = new ImageView(getContext());
            iv_sign.setImageResource(R.drawable.dial_sign_plus);

            addView(text_subtitle);

            addView(iv_wheel);
            addView(iv_gear);
            addView(iv_sign);

            addView(text_title);
            addView(text_mode);
            addView(button_mode);

            addView(separater);

            separater.setBackgroundResource(R.color.white);

            text_mode.setTextColor(UiUtils.getColor(R.color.white));
            text_title.setTextColor(UiUtils.getColor(R.color.white));
            text_subtitle.setTextColor(UiUtils.getColor(R.color.white));
            button_mode.setTextColor(UiUtils.getColor(R.color.white));

            text_mode.setTypeface(Typeface.DEFAULT_BOLD);
            text_title.setTypeface(Typeface.DEFAULT_BOLD);
            text_subtitle.setTypeface(Typeface.DEFAULT_BOLD);
            text_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text_mode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button_mode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button_mode.setMinHeight(UiUtils.getPixel(20));
            button_mode.setMinHeight(UiUtils.getPixel(20));

            button_mode.setBackgroundResource(R.drawable.round_button);

            button_mode.setPadding(UiUtils.getPixel(10), UiUtils.getPixel(4), UiUtils.getPixel(10), UiUtils.getPixel(4));

            // Placeholder text shown until setPropertyCode clears the title and subtitle and a
            // property loads.
            text_title.setText("Mode");
            text_subtitle.setText("Aperture");
            text_mode.setText("Manual Focus");
            button_mode.setText("On");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            Size size = new Size(width, height);
            boolean isLandscape = width > height ? true : false;

            // Gravity is reset only when the size changes: left-aligned in landscape, centered in
            // portrait.
            if (oldSize.width != width || oldSize.height != height) {
                oldSize.set(width, height);
                if (isLandscape) {
                    text_title.setGravity(Gravity.LEFT);
                    text_subtitle.setGravity(Gravity.LEFT);
                    text_mode.setGravity(Gravity.LEFT);
                } else {
                    text_title.setGravity(Gravity.CENTER);
                    text_subtitle.setGravity(Gravity.CENTER);
                    text_mode.setGravity(Gravity.CENTER);
                }
            }

            // The button gets a fixed height of getPixel(36) and its natural width.
            button_mode.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(36), View.MeasureSpec.EXACTLY));

            // Landscape labels are a fixed getPixel(120) wide; portrait labels span the width
            // minus getPixel(20).
            if (isLandscape) {
                separater.measure(View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(51), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(2), View.MeasureSpec.EXACTLY));
                text_subtitle.measure(View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(120), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
                text_title.measure(View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(120), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
                text_mode.measure(View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(120), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
            } else {
                separater.measure(View.MeasureSpec.makeMeasureSpec(size.width - UiUtils.getPixel(20), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(UiUtils.getPixel(2), View.MeasureSpec.EXACTLY));
                text_subtitle.measure(View.MeasureSpec.makeMeasureSpec(size.width - UiUtils.getPixel(20), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
                text_title.measure(View.MeasureSpec.makeMeasureSpec(size.width - UiUtils.getPixel(20), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
                text_mode.measure(View.MeasureSpec.makeMeasureSpec(size.width - UiUtils.getPixel(20), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
            }

            iv_wheel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
            iv_gear.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
            iv_sign.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            Size size = new Size(w, h);
            Size childSize = new Size();

            boolean isLandscape = w > h;
            // Landscape: wheel and sign are centered and the gear is offset right of center; the
            // separator starts getPixel(43) right of center with the subtitle above and the title
            // below, and the mode button sits getPixel(20) from the left edge with its label
            // above.
            if (isLandscape) {
                int cx = size.width / 2;
                int cy = size.height / 2;
                childSize.set(iv_wheel.getMeasuredWidth(), iv_wheel.getMeasuredHeight());
                UiUtils.layoutView(iv_wheel, cx - childSize.width / 2, cy - childSize.height / 2, childSize.width, childSize.height);
                childSize.set(iv_gear.getMeasuredWidth(), iv_gear.getMeasuredHeight());
                UiUtils.layoutView(iv_gear, cx+ UiUtils.getPixel(31), cy - UiUtils.getPixel(22), childSize.width, childSize.height);
                childSize.set(iv_sign.getMeasuredWidth(), iv_sign.getMeasuredHeight());
                UiUtils.layoutView(iv_sign, cx - childSize.width / 2, cy - childSize.height / 2, childSize.width, childSize.height);
                childSize.set(separater.getMeasuredWidth(), separater.getMeasuredHeight());
                UiUtils.layoutView(separater, cx + UiUtils.getPixel(43), cy - childSize.height / 2, childSize.width, childSize.height);
                childSize.set(text_subtitle.getMeasuredWidth(), text_subtitle.getMeasuredHeight());
                UiUtils.layoutView(text_subtitle, separater.getLeft() + UiUtils.getPixel(4), separater.getTop() - childSize.height - UiUtils.getPixel(2), childSize.width, childSize.height);
                childSize.set(text_title.getMeasuredWidth(), text_title.getMeasuredHeight());
                UiUtils.layoutView(text_title, separater.getLeft() + UiUtils.getPixel(4), separater.getTop() + separater.getMeasuredHeight() + UiUtils.getPixel(2), childSize.width, childSize.height);

                childSize.set(button_mode.getMeasuredWidth(), button_mode.getMeasuredHeight());
                UiUtils.layoutView(button_mode, UiUtils.getPixel(20), cy - childSize.height / 2, childSize.width, childSize.height);
                childSize.set(text_mode.getMeasuredWidth(), text_mode.getMeasuredHeight());
                UiUtils.layoutView(text_mode, UiUtils.getPixel(20), button_mode.getTop() - childSize.height - UiUtils.getPixel(8), childSize.width, childSize.height);
            } else {
                int cx = size.width / 2;
                int cy = size.height / 2;
                childSize.set(iv_wheel.getMeasuredWidth(), iv_wheel.getMeasuredHeight());
                UiUtils.layoutView(iv_wheel, cx - childSize.width / 2, cy - childSize.height / 2, childSize.width, childSize.height);
                childSize.set(iv_gear.getMeasuredWidth(), iv_gear.getMeasuredHeight());
                UiUtils.layoutView(iv_gear, cx + UiUtils.getPixel(31), cy - UiUtils.getPixel(22), childSize.width, childSize.height);
                childSize.set(iv_sign.getMeasuredWidth(), iv_sign.getMeasuredHeight());
                UiUtils.layoutView(iv_sign, cx - childSize.width / 2, cy - childSize.height / 2, childSize.width, childSize.height);

                // Portrait stacks downward from just below the wheel: subtitle, separator and
                // title, getPixel(2) apart, while the mode label sits at the top with the button
                // under it.
                int y = cy + iv_wheel.getMeasuredHeight() / 2 + UiUtils.getPixel(10);
                childSize.set(text_subtitle.getMeasuredWidth(), text_subtitle.getMeasuredHeight());
                UiUtils.layoutView(text_subtitle, cx - childSize.width / 2, y, childSize.width, childSize.height);
                y += childSize.height + UiUtils.getPixel(2);
                childSize.set(separater.getMeasuredWidth(), separater.getMeasuredHeight());
                UiUtils.layoutView(separater, cx - childSize.width / 2, y, childSize.width, childSize.height);
                y += childSize.height + UiUtils.getPixel(2);
                childSize.set(text_title.getMeasuredWidth(), text_title.getMeasuredHeight());
                UiUtils.layoutView(text_title, cx - childSize.width / 2, y, childSize.width, childSize.height);

                childSize.set(text_mode.getMeasuredWidth(), text_mode.getMeasuredHeight());
                UiUtils.layoutView(text_mode, cx - childSize.width / 2, UiUtils.getPixel(10), childSize.width, childSize.height);
                y = UiUtils.getPixel(10) + childSize.height + UiUtils.getPixel(10);
                childSize.set(button_mode.getMeasuredWidth(), button_mode.getMeasuredHeight());
                UiUtils.layoutView(button_mode, cx - childSize.width / 2, y, childSize.width, childSize.height);

            }

        }
    }
}
