/*
 * Shows a strip of camera-setting buttons over a diagonal gradient. The strip lies in a row when
 * the panel is wider than tall and in a column otherwise. switchMode fills it with either two
 * scene buttons or thirteen setting buttons, depending on DSLRClient's scene mode. loadOptions
 * tags each setting button with a property code the connected camera supports and queues one
 * query; onCommandExecuted then fills the button labels and enabled states, and property-change
 * events keep them current. A tap stores the chosen property code or scene type and reports a
 * dismissal. A drag moves from a MenuButton to the panel through canHandleEvents, the panel shifts
 * buttons live, and moveTo then snaps them to a whole slot.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.ListOption;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLREventHandler;
import com.mellaro.shared.dslr.core.DevicePropertyUtils;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.TranslateAnim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A FrameLayout that does its own measuring and layout. Every child is expected to be a MenuButton
 * placed in a fixed slot pagerWidth long, starting 20 pixels (via UiUtils.getPixel) from the
 * leading edge and shifted back by offsetIndex slots. It also acts as the listener for its own
 * query command, for DSLR events and for its own slide animations.
 */
public class MenuPanel extends FrameLayout implements Animation.AnimationListener, OnCommandExecutedListener, DSLREventHandler {
    private static final String TAG = "MenuPanel";

    /**
     * Action ids stored in MenuButton.action; getButton and the click handler find buttons by
     * these values, not by child position.
     */
    private static final int MENU_CAMERA = 100;
    private static final int MENU_FOCUS_MODE = 101;
    private static final int MENU_EXPOSURE_MODE = 102;
    private static final int MENU_APERTURE = 103;
    private static final int MENU_SHUTTER = 104;
    private static final int MENU_EV = 105;
    private static final int MENU_ISO = 106;
    private static final int MENU_WB = 107;
    private static final int MENU_METERING = 108;
    private static final int MENU_FLASH_MODE = 109;
    private static final int MENU_FLASH_EV = 110;
    private static final int MENU_DRIVE_MODE = 111;
    private static final int MENU_PICTURE_STYLE = 112;
    /**
     * Property list from the last -123 query, kept in result order. onCameraDevicePropertyChanged
     * swaps single entries in place, so buttons can be matched to values by code.
     */
    private List<PropertyInfo> options = new ArrayList<>();

    /**
     * Scene-mode action ids; the click handler subtracts 200 from them to get scene_type, so these
     * give 0 and 5.
     */
    public static final int MENU_SCENE_SMART1 = 200;
    public static final int MENU_SCENE_TIMELAPSE = 205;
    /**
     * Written only on a scene-button tap, just before onViewDismissed is called, so the dismiss
     * listener can read it.
     */
    public int scene_type;

    /**
     * Must be set before the camera button is tapped with two or more saved devices, because its
     * FragmentManager hosts the device picker.
     */
    public BaseFragment fragment;
    /**
     * Property code of the last tapped setting button. It is set to 0 in scene mode, and it is
     * left unchanged by the camera button, which never dismisses.
     */
    short selectedPropertyCode;

    /**
     * Without a listener the menu click handler does nothing at all, including the camera scan and
     * picker.
     */
    private OnViewDismissListener onViewDismissListener;

    public void setOnViewDismissListener(OnViewDismissListener onViewDismissListener) {
        this.onViewDismissListener = onViewDismissListener;
    }

    /**
     * Shared click handler for every button. In scene mode it derives scene_type; otherwise the
     * camera button is handled separately and any other button records its propertyCode. Both
     * paths except the camera one end by reporting the dismissal.
     */
    private View.OnClickListener onMenuClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MenuButton menuButton = (MenuButton) v;
            if (onViewDismissListener != null) {
                if (DSLRClient.instance().sceneMode) {
                    // Example: the second scene button has action 205, so scene_type becomes 5;
                    // the first has 200, giving 0.
                    scene_type = menuButton.action - 200;
                    selectedPropertyCode = 0;
                }
                else {
                    if (menuButton.action == MENU_CAMERA) {
                        // With zero or one saved device a picker would offer no real choice, so a
                        // scan is started instead.
                        if (Setting.instance().devices.size() < 2) {
                            QSCtl.instance().scan();
                        }
                        else {
                            OptionDialog optionDialog = new OptionDialog();
                            optionDialog.multipleOptions = false;
                            optionDialog.confirmButtonText = UiUtils.getString(R.string.select);
                            List<ListOption> listOptions = new ArrayList<>();
                            // The list is copied so the index given to each ListOption matches the
                            // index onCameraSelected looks up in its own copy, provided the device
                            // list has not changed in between.
                            List<DeviceInfo> devices = new ArrayList<>();
                            devices.addAll(Setting.instance().devices);
                            for (int i = 0; i < devices.size(); i++) {
                                DeviceInfo d = devices.get(i);
                                // The entry equal (by reference) to Setting's currentDevice is
                                // shown pre-selected.
                                ListOption option = new ListOption(i, d.title, Setting.instance().currentDevice == d, onCameraSelected);
                                listOptions.add(option);
                            }
                            optionDialog.setItems(listOptions);
                            optionDialog.show(fragment.getFragmentManager(), "select.camera");
                        }
                        // The camera button never dismisses the panel; it returns before
                        // selectedPropertyCode or the listener are touched.
                        return;
                    }
                    selectedPropertyCode = menuButton.propertyCode;
                }
                // The panel passes itself and a null payload; the chosen value is read from
                // scene_type or selectedPropertyCode.
                onViewDismissListener.onViewDismissed(MenuPanel.this, null);
            }
        }
    };

    /**
     * Picker callback. `which` is the ListOption index built in the click handler. It is ignored
     * when it is out of range or names the device already in use.
     */
    private ListOption.OnOptionListener onCameraSelected = new ListOption.OnOptionListener() {
        @Override
        public void optionSelected(int which) {
            List<DeviceInfo> devices = new ArrayList<>();
            devices.addAll(Setting.instance().devices);
            if (which < devices.size()) {
                DeviceInfo device = devices.get(which);
                // Reference comparison: re-picking the current device does not reset the client or
                // queue anything.
                if (device != Setting.instance().currentDevice) {
                    QSCtl.instance().setDefaultDeviceInfo(device);

                    DSLRClient client = DSLRClient.instance();
                    // The client is reset before the new command is queued, so the command with
                    // code 1 runs against the newly chosen default device.
                    client.reset();
                    client.addCommand(new CommandItem((byte) 1, null, null));
                }
            }
        }
    };

    /**
     * All four constructors funnel into init, so the background, pagerWidth and the first set of
     * buttons exist whatever way the view is inflated or created.
     */
    public MenuPanel(@NonNull Context context) {
        super(context);
        init(null);
    }

    public MenuPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MenuPanel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MenuPanel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Reads the camera's current settings. It ensures the right button set exists, assigns each
     * setting button the vendor property code the camera reports as supported, and queues a single
     * -123 command listing those codes. The reply arrives in onCommandExecuted.
     */
    public void loadOptions() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;
        // Without camera info there are no supported properties to ask for, and the buttons keep
        // their current text and state.
        if (cameraInfo == null) {
            return;
        }
        // switchMode runs first, so that in normal mode all thirteen setting buttons exist and
        // getButton below never returns null for them.
        switchMode();
        // Scene buttons carry no property codes, so no query is sent in scene mode.
        if (client.sceneMode) {
            return;
        }
        // The panel is passed in both callback slots, and onCommandExecuted picks out this reply
        // by its command code, -123.
        CommandItem getOption = new CommandItem((byte) -123, this, this);
        getOption.requiredState = 3;
        // Device property codes differ per camera vendor
        if (cameraInfo.isNikonCamera()) {
            // Focus mode and shutter each have a preferred code and a fallback in this branch;
            // only one of the pair is requested and assigned.
            if (cameraInfo.supportProperty((short) -11935)) {
                getOption.parameters.add((short) -11935);
                getButton(MENU_FOCUS_MODE).propertyCode = -11935;
            }
            else if (cameraInfo.supportProperty((short) 20490)) {
                getOption.parameters.add((short) 20490);
                getButton(MENU_FOCUS_MODE).propertyCode = 20490;
            }
            if (cameraInfo.supportProperty((short) 20494)) {
                getOption.parameters.add((short) 20494);
                getButton(MENU_EXPOSURE_MODE).propertyCode = 20494;
            }
            if (cameraInfo.supportProperty((short) 20487)) {
                getOption.parameters.add((short) 20487);
                getButton(MENU_APERTURE).propertyCode = 20487;
            }
            if (cameraInfo.supportProperty((short) -12032)) {
                getOption.parameters.add((short) -12032);
                getButton(MENU_SHUTTER).propertyCode = -12032;
            }
            else if (cameraInfo.supportProperty((short) 20493)) {
                getOption.parameters.add((short) 20493);
                getButton(MENU_SHUTTER).propertyCode = 20493;
            }
            if (cameraInfo.supportProperty((short) 20496)) {
                getOption.parameters.add((short) 20496);
                getButton(MENU_EV).propertyCode = 20496;
            }
            if (cameraInfo.supportProperty((short) 20495)) {
                getOption.parameters.add((short) 20495);
                getButton(MENU_ISO).propertyCode = 20495;
            }
            if (cameraInfo.supportProperty((short) 20485)) {
                getOption.parameters.add((short) 20485);
                getButton(MENU_WB).propertyCode = 20485;
            }
            if (cameraInfo.supportProperty((short) 20491)) {
                getOption.parameters.add((short) 20491);
                getButton(MENU_METERING).propertyCode = 20491;
            }
            if (cameraInfo.supportProperty((short) 20492)) {
                getOption.parameters.add((short) 20492);
                getButton(MENU_FLASH_MODE).propertyCode = 20492;
            }
            if (cameraInfo.supportProperty((short) -11994)) {
                getOption.parameters.add((short) -11994);
                getButton(MENU_FLASH_EV).propertyCode = -11994;
            }
            if (cameraInfo.supportProperty((short) 20499)) {
                getOption.parameters.add((short) 20499);
                getButton(MENU_DRIVE_MODE).propertyCode = 20499;
            }
            if (cameraInfo.supportProperty((short) -11776)) {
                getOption.parameters.add((short) -11776);
                getButton(MENU_PICTURE_STYLE).propertyCode = -11776;
            }
        }
        if (cameraInfo.isCanonCamera()) {
            if (cameraInfo.supportProperty((short) -12024)) {
                getOption.parameters.add((short) -12024);
                getButton(MENU_FOCUS_MODE).propertyCode = -12024;
            }
            if (cameraInfo.supportProperty((short) -12027)) {
                getOption.parameters.add((short) -12027);
                getButton(MENU_EXPOSURE_MODE).propertyCode = -12027;
            }
            if (cameraInfo.supportProperty((short) -12031)) {
                getOption.parameters.add((short) -12031);
                getButton(MENU_APERTURE).propertyCode = -12031;
            }
            if (cameraInfo.supportProperty((short) -12030)) {
                getOption.parameters.add((short) -12030);
                getButton(MENU_SHUTTER).propertyCode = -12030;
            }
            if (cameraInfo.supportProperty((short) -12028)) {
                getOption.parameters.add((short) -12028);
                getButton(MENU_EV).propertyCode = -12028;
            }
            if (cameraInfo.supportProperty((short) -12029)) {
                getOption.parameters.add((short) -12029);
                getButton(MENU_ISO).propertyCode = -12029;
            }
            if (cameraInfo.supportProperty((short) -12023)) {
                getOption.parameters.add((short) -12023);
                getButton(MENU_WB).propertyCode = -12023;
            }
            if (cameraInfo.supportProperty((short) -12025)) {
                getOption.parameters.add((short) -12025);
                getButton(MENU_METERING).propertyCode = -12025;
            }
            if (cameraInfo.supportProperty((short) 20492)) {
                getOption.parameters.add((short) 20492);
                getButton(MENU_FLASH_MODE).propertyCode = 20492;
            }
            if (cameraInfo.supportProperty((short) -11994)) {
                getOption.parameters.add((short) -11994);
                getButton(MENU_FLASH_EV).propertyCode = -11994;
            }
            if (cameraInfo.supportProperty((short) -12026)) {
                getOption.parameters.add((short) -12026);
                getButton(MENU_DRIVE_MODE).propertyCode = -12026;
            }
            if (cameraInfo.supportProperty((short) -12016)) {
                getOption.parameters.add((short) -12016);
                getButton(MENU_PICTURE_STYLE).propertyCode = -12016;
            }
        }
        if (cameraInfo.isSonyCamera()) {
            if (cameraInfo.supportProperty((short) 20490)) {
                getOption.parameters.add((short) 20490);
                getButton(MENU_FOCUS_MODE).propertyCode = 20490;
            }
            if (cameraInfo.supportProperty((short) 20494)) {
                getOption.parameters.add((short) 20494);
                getButton(MENU_EXPOSURE_MODE).propertyCode = 20494;
            }
            if (cameraInfo.supportProperty((short) 20487)) {
                getOption.parameters.add((short) 20487);
                getButton(MENU_APERTURE).propertyCode = 20487;
            }
            if (cameraInfo.supportProperty((short) -11763)) {
                getOption.parameters.add((short) -11763);
                getButton(MENU_SHUTTER).propertyCode = -11763;
            }
            if (cameraInfo.supportProperty((short) 20496)) {
                getOption.parameters.add((short) 20496);
                getButton(MENU_EV).propertyCode = 20496;
            }
            if (cameraInfo.supportProperty((short) -11746)) {
                getOption.parameters.add((short) -11746);
                getButton(MENU_ISO).propertyCode = -11746;
            }
            if (cameraInfo.supportProperty((short) 20485)) {
                getOption.parameters.add((short) 20485);
                getButton(MENU_WB).propertyCode = 20485;
            }
            if (cameraInfo.supportProperty((short) 20491)) {
                getOption.parameters.add((short) 20491);
                getButton(MENU_METERING).propertyCode = 20491;
            }
            if (cameraInfo.supportProperty((short) 20492)) {
                getOption.parameters.add((short) 20492);
                getButton(MENU_FLASH_MODE).propertyCode = 20492;
            }
            if (cameraInfo.supportProperty((short) -11776)) {
                getOption.parameters.add((short) -11776);
                getButton(MENU_FLASH_EV).propertyCode = -11776;
            }
            if (cameraInfo.supportProperty((short) 20499)) {
                getOption.parameters.add((short) 20499);
                getButton(MENU_DRIVE_MODE).propertyCode = 20499;
            }
            if (cameraInfo.supportProperty((short) -11749)) {
                getOption.parameters.add((short) -11749);
                getButton(MENU_PICTURE_STYLE).propertyCode = -11749;
            }
        }
        // A camera that supports none of the listed codes gets no query, so the buttons keep their
        // previous labels and enabled states.
        if (getOption.parameters.size() > 0) {
            client.addCommand(getOption);
        }
    }

    /**
     * Linear search over the children by action id. It returns the first match, or null when no
     * child has that action (for example, while the scene buttons are shown).
     */
    private MenuButton getButton(int action) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuButton) {
                MenuButton menuButton = (MenuButton)child;
                if (menuButton.action == action) {
                    return menuButton;
                }
            }
        }
        return null;
    }

    /**
     * Handles the reply to the -123 query. It replaces options with the returned properties, greys
     * out every button except the camera one, then re-enables and relabels each button whose
     * propertyCode appears in the reply. Buttons whose property was not returned stay disabled.
     */
    @Override
    public void onCommandExecuted(CommandItem commandItem) {
        if (commandItem.command == -123) {
            options.clear();
            if (commandItem.result != null) {
                // The result is cast without a check; a null result leaves options empty, so every
                // setting button ends up disabled.
                options.addAll((Collection<PropertyInfo>)commandItem.result);
            }
            // All buttons are disabled first, so a button for a property missing from the reply
            // cannot keep an old enabled state or label.
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof MenuButton) {
                    MenuButton menuButton = (MenuButton)view;
                    if (menuButton.action == MENU_CAMERA) {
                        menuButton.setEnabled(true);
                    }
                    else {
                        menuButton.setEnabled(false);
                    }
                }
            }
            DSLRClient client = DSLRClient.instance();
            // If the camera went away in the meantime, the panel stays with only the camera button
            // enabled.
            if (client.cameraInfo == null) {
                return;
            }
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof MenuButton) {
                    MenuButton menuButton = (MenuButton)view;
                    PropertyInfo option = null;
                    // The first option with a matching code wins. Buttons never tagged keep
                    // propertyCode 0 and match only a property whose code is 0.
                    for (PropertyInfo propertyInfo : options) {
                        if (propertyInfo.code == menuButton.propertyCode) {
                            option = propertyInfo;
                            break;
                        }
                    }
                    if (option != null) {
                        // isSet == 1 enables the button; any other value leaves it greyed but
                        // still shows the current value text.
                        menuButton.setEnabled(option.isSet == 1);
                        menuButton.setText(DevicePropertyUtils.propertyValueText(option.code, option.currentValue.value, true));
                    }
                    // The focus button always ends up enabled and labelled AF or MF from
                    // client.afMode, overriding whatever the property lookup just set.
                    if (menuButton.action == MENU_FOCUS_MODE) {
                        if (client.afMode) {
                            menuButton.setText(R.string.af);
                        }
                        else {
                            menuButton.setText(R.string.mf);
                        }
                        menuButton.setEnabled(true);
                    }
                }
            }
            // A re-layout is requested, since the labels and enabled states of the buttons may
            // have changed.
            requestLayout();
        }
    }

    /**
     * Refreshes only the camera button's label to the current device title, stopping at the first
     * camera button found.
     */
    @Override
    public void onCameraInfoChanged() {
        DSLRClient client = DSLRClient.instance();
        if (client.cameraInfo == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuButton) {
                MenuButton menuButton = (MenuButton)child;
                if (menuButton.action == MENU_CAMERA) {
                    menuButton.setText(Setting.instance().currentDevice.title);
                    break;
                }
            }
        }
    }

    /**
     * Updates the option and button for one changed property. Events for codes that no button
     * carries, or that were missing from the last query reply, are ignored.
     */
    @Override
    public void onCameraDevicePropertyChanged(PropertyInfo deviceProperty) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuButton) {
                MenuButton menuButton = (MenuButton)child;
                if (deviceProperty.code == menuButton.propertyCode) {
                    for (PropertyInfo option : options) {
                        if (option.code == menuButton.propertyCode) {
                            // The entry is replaced at its old index so options keeps query order.
                            // The method returns right after changing the list, which keeps the
                            // enhanced for loop from stepping on and throwing
                            // ConcurrentModificationException.
                            int index = options.indexOf(option);
                            options.remove(option);
                            options.add(index, deviceProperty);
                            menuButton.setEnabled(deviceProperty.isSet == 1);
                            menuButton.setText(DevicePropertyUtils.propertyValueText(deviceProperty.code, deviceProperty.currentValue.value, true));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Capture progress, capture errors and live-view changes do not affect the menu, so these
     * callbacks are left empty.
     */
    @Override
    public void onCameraCaptureDone(List<Uri> pictures, int remain) {

    }

    @Override
    public void onCameraCapturing(int remain) {

    }

    @Override
    public void onCameraCaptureError(int returnCode) {

    }

    @Override
    public void onCameraLiveViewStatusChanged() {

    }

    /**
     * A mode change re-runs loadOptions, which may swap between the scene and setting button sets
     * and re-queries the values.
     */
    @Override
    public void onCameraModeChanged(PropertyInfo deviceProperty) {
        loadOptions();
    }

    /**
     * Installs a PaintDrawable whose ShaderFactory builds a fresh gradient for each size, so the
     * gradient always spans the panel's current bounds.
     */
    private void setupBackground() {
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient runs from the top-left to the bottom-right corner through five
                // stops at 0, 7, 41, 92 and 100 percent. The first colour is repeated at the end,
                // so the REPEAT tiling has no hard seam.
                return new LinearGradient(0, 0, width, height,
                        new int[] { UiUtils.getColor(R.color.menuGradientColor1), UiUtils.getColor(R.color.menuGradientColor2), UiUtils.getColor(R.color.menuGradientColor3), UiUtils.getColor(R.color.menuGradientColor4), UiUtils.getColor(R.color.menuGradientColor1) },
                        new float[] {
                                0f, 0.07f, 0.41f, 0.92f, 1f
                        }, Shader.TileMode.REPEAT);
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(shaderFactory);
        setBackground(p);
    }

    /**
     * Rebuilds the children only when the wrong set is shown; the current set is recognised by
     * child count alone. In scene mode two children means the scene buttons are already there. In
     * normal mode any count other than 0 or 2 is taken as the full thirteen setting buttons.
     */
    private void switchMode() {
        int count = getChildCount();
        if (DSLRClient.instance().sceneMode) {
            // Example: scene mode with 13 children (the setting set) falls through and is rebuilt
            // as 2 scene buttons.
            if (count == 2) {
                return;
            }
        }
        else {
            // Normal mode rebuilds only from 0 children (first init) or 2 children (the scene
            // set).
            if (count != 2 && count != 0) {
                return;
            }
        }
        // The first button is created before removeAllViews, but it is added only after the clear,
        // so it is not lost.
        MenuButton menuButton = new MenuButton(getContext());
        removeAllViews();
        if (DSLRClient.instance().sceneMode) {
            menuButton.setImage(R.drawable.scene_timelapse);
            menuButton.setText(R.string.stacking);
            menuButton.setOnClickListener(onMenuClickedListener);
            // Gives action 200; the click handler turns this into scene_type 0.
            menuButton.action = MENU_SCENE_SMART1 + 0;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.scene_light_trails);
            menuButton.setText(R.string.preset);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_SCENE_TIMELAPSE;
            addView(menuButton);
        }
        else {
            // The camera button's label is the current device title, so Setting's currentDevice
            // must be set whenever normal mode is built.
            menuButton.setImage(R.drawable.dslr_menu_camera);
            menuButton.setText(Setting.instance().currentDevice.title);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_CAMERA;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_focus_mode);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_FOCUS_MODE;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_mode);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_EXPOSURE_MODE;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_aperture);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_APERTURE;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_shutter);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_SHUTTER;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_ev);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_EV;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_iso);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_ISO;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_wb);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_WB;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_metering);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_METERING;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_flash_mode);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_FLASH_MODE;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_flash_ev);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_FLASH_EV;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_drive_mode);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_DRIVE_MODE;
            addView(menuButton);

            menuButton = new MenuButton(getContext());
            menuButton.setImage(R.drawable.dslr_menu_picture_style);
            menuButton.setOnClickListener(onMenuClickedListener);
            menuButton.action = MENU_PICTURE_STYLE;
            addView(menuButton);
        }
        // Children were replaced, so a new layout pass is requested to measure and place them.
        requestLayout();
    }

    /**
     * pagerWidth must be set before the first measure, because layout, moveTo and the drag
     * arithmetic in onTouchEvent all use it, and onTouchEvent divides by it.
     */
    private void init(AttributeSet attrs) {
        setupBackground();
        pagerWidth = UiUtils.getPixel(80);
        switchMode();
    }

    /**
     * Skips re-measuring children while a slide is running, so their sizes stay stable
     * mid-animation. Otherwise it picks the orientation from the aspect ratio and gives every
     * button a slot exactly pagerWidth deep and as long as the panel's cross-axis.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // During an animation the panel still takes its full size, but the children keep their
        // previous measurements.
        if (animating) {
            setMeasuredDimension(widthSize, heightSize);
            return;
        }
        // vertical is only updated here; onLayout, moveTo and the touch code all read the value
        // stored by the last measure pass.
        vertical = widthSize < heightSize;
        if (!vertical) {
            for (int i = 0; i < getChildCount(); i++) {
                // The cast assumes every child is a MenuButton, which holds as long as children
                // are only added by switchMode.
                MenuButton menuButton = (MenuButton)getChildAt(i);
                menuButton.orientation = 0;
                int childWidthSpec = MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                menuButton.measure(childWidthSpec, childHeightSpec);
            }
        }
        else {
            for (int i = 0; i < getChildCount(); i++) {
                MenuButton menuButton = (MenuButton)getChildAt(i);
                menuButton.orientation = 1;
                int childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(pagerWidth, MeasureSpec.EXACTLY);
                menuButton.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Places each child in its slot, shifted by offsetIndex slots; the centring term is zero
     * because children are measured exactly pagerWidth deep. While an animation runs, layout is
     * postponed by setting needUpdate.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (animating) {
            // onAnimationEnd sees needUpdate and calls requestLayout, so the skipped pass is not
            // lost.
            needUpdate = true;
            return;
        }
        int height = bottom - top;
        if (!vertical) {
            int viewTop;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                viewTop = (height - childHeight) / 2;
                // Example, taking getPixel(20)=20 and pagerWidth=80: child 5 with offsetIndex 2 is
                // placed at left 20 + 3*80 + 0 = 260.
                int viewLeft = UiUtils.getPixel(20) + (i - offsetIndex) * pagerWidth + (pagerWidth - childWidth) / 2;
                UiUtils.layoutView(child, viewLeft, viewTop, childWidth, childHeight);
            }
        }
        else {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int viewTop = UiUtils.getPixel(20) + (i - offsetIndex) * pagerWidth + (pagerWidth - childHeight) / 2;
                UiUtils.layoutView(child, 0, viewTop, childWidth, childHeight);
            }
        }
    }

    /**
     * Slides every child so that child `index` occupies the first slot. Each child gets a 200 ms
     * TranslateAnim whose end values are the final bounds, and onAnimationEnd applies them. Layout
     * is blocked until then.
     */
    public void moveTo(int index) {
        int[] loc = new int[2], locChild = new int[2];
        getLocationInWindow(loc);
        // Set before starting the animations, so any measure or layout triggered meanwhile is
        // skipped or deferred.
        animating = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getLocationInWindow(locChild);
            int width, height;
            int viewLeft, viewTop;
            TranslateAnim translateAnim;
            if (vertical) {
                height = pagerWidth;
                width = getMeasuredWidth();
                viewTop = UiUtils.getPixel(20) + (i - index) * pagerWidth + (pagerWidth - height) / 2;
                viewLeft = 0;
                // The offset is the target top minus the child's current top relative to the
                // panel; both are measured in window coordinates, so any drag offset already
                // applied is included.
                translateAnim = new TranslateAnim(0, 0, 0, viewTop - (locChild[1] - loc[1]));
            }
            else {
                width = pagerWidth;
                height = getMeasuredHeight();
                viewTop = (getMeasuredHeight() - height) / 2;
                viewLeft = UiUtils.getPixel(20) + (i - index) * pagerWidth + (pagerWidth - width) / 2;
                translateAnim = new TranslateAnim(0, viewLeft - (locChild[0] - loc[0]), 0, 0);
            }
            translateAnim.view = child;
            translateAnim.x = viewLeft;
            translateAnim.y = viewTop;
            translateAnim.w = width;
            translateAnim.h = height;
            translateAnim.setAnimationListener(this);
            translateAnim.setDuration(200);
            child.clearAnimation();
            child.startAnimation(translateAnim);
        }
        // offsetIndex switches to the target immediately, so the deferred layout after the
        // animation uses the new slots.
        offsetIndex = index;
    }

    /**
     * Slot depth for one button along the strip, set in init. This field initialiser runs before
     * the constructor body, so it does not overwrite the value set in init.
     */
    private int pagerWidth = 0;
    /**
     * True from a touch-down until the gesture is released or cancelled; onTouchEvent only drags
     * or snaps while it is set.
     */
    private boolean moving = false;
    /**
     * Touch-down point in panel coordinates; drag distance on move and release is measured from
     * here.
     */
    private Point startPoint = new Point();
    private Point pagerLocation = new Point();
    private Point lastPoint = new Point();

    /**
     * Never claims a gesture at touch-down on its own. It returns canHandleEvents, which a
     * MenuButton sets once a finger drags far enough. Every DOWN still resets the drag state, so a
     * later hand-off has a valid start point.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        boolean intercept = canHandleEvents;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            moving = true;
            startPoint.set((int)ev.getX(), (int)ev.getY());
            int pagerLeft = getWidth() / 2 - pagerWidth / 2 + (0 - offsetIndex) * pagerWidth;
            pagerLocation.set(pagerLeft, 0);
            lastPoint.set(startPoint.x, startPoint.y);
        }
        return intercept;
    }

    /**
     * Set by a child MenuButton after a drag of more than 20 pixels and cleared by the panel on UP
     * or CANCEL; it makes onInterceptTouchEvent steal the rest of the gesture.
     */
    private boolean canHandleEvents = false;
    private long lastTimestamp;

    /**
     * Drives the drag. MOVE relays the children out live, offset by the finger's travel. UP picks
     * a new offsetIndex from the travel and animates there. CANCEL animates back to the current
     * offsetIndex. Touches arriving during an animation are refused.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Cleared before the animating check, so interception always stops at the end of a
            // gesture, even one that ends mid-animation.
            canHandleEvents = false;
        }
        if (animating) {
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            moving = false;
            lastTimestamp = 0;
            moveTo(offsetIndex);
        }
        if (action == MotionEvent.ACTION_UP && moving) {
            int index;
            int x = (int)event.getX();
            int y = (int)event.getY();
            int deltaMove = vertical ? (y - startPoint.y) : x - startPoint.x;
            // Largest allowed offsetIndex: the child count minus how many whole slots fit after
            // the 20-pixel lead. Example: a long side of 800, getPixel(20)=20 and pagerWidth=80
            // fit (780)/80 = 9 slots, so 13 buttons give a pagerCount of 4. The outer max keeps it
            // at 0 when all buttons fit.
            int pagerCount = Math.max(0, getChildCount() - (Math.max(getMeasuredHeight(), getMeasuredWidth()) - UiUtils.getPixel(20)) / pagerWidth);

            // Integer division truncates toward zero, so only whole slots count. Example: a drag
            // of -170 from offsetIndex 0 gives 0 - (-2) = 2, and a drag of -70 gives 0 (no move).
            index = offsetIndex - deltaMove / pagerWidth;
            if (index < 0) {
                index = 0;
            }
            if (index > pagerCount) {
                index = pagerCount;
            }
            moving = false;
            moveTo(index);
        }
        // Live drag: children are placed directly with no animation. The formula is the onLayout
        // one plus deltaMove, so the strip follows the finger.
        if (action == MotionEvent.ACTION_MOVE && moving) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            int deltaMove = vertical ? y - startPoint.y : x - startPoint.x;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int viewTop, viewLeft;
                if (vertical) {
                    viewTop = UiUtils.getPixel(20) + (i - offsetIndex) * pagerWidth + (pagerWidth - childHeight) / 2 + deltaMove;
                    viewLeft = 0;
                }
                else {
                    viewTop = (getMeasuredHeight() - childHeight) / 2;
                    viewLeft = UiUtils.getPixel(20) + (i - offsetIndex) * pagerWidth + (pagerWidth - childWidth) / 2 + deltaMove;
                }
                UiUtils.layoutView(child, viewLeft, viewTop, childWidth, childHeight);
            }
            lastPoint.set(x, y);
            lastTimestamp = System.currentTimeMillis();
        }
        // Returning true keeps the rest of the gesture coming to the panel once it has any event.
        return true;
    }

    /**
     * Shared slide state: animating blocks measure and layout, needUpdate records a layout skipped
     * during a slide, offsetIndex is the index of the button in the first slot, and vertical is
     * the orientation chosen by the last measure.
     */
    private boolean animating = false;
    private boolean needUpdate = false;
    private int offsetIndex = 0;
    private boolean vertical = false;

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs once per child animation. It commits that child's final bounds, clears animating and
     * replays any layout that was deferred during the slide.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation instanceof TranslateAnim) {
            TranslateAnim translateAnim = (TranslateAnim)animation;
            translateAnim.view.clearAnimation();
            // The animation is cleared first, so the new bounds are not drawn with the translation
            // applied on top of them.
            UiUtils.layoutView(translateAnim.view, translateAnim.x, translateAnim.y, translateAnim.w, translateAnim.h);
        }
        animating = false;
        // The flag is reset before requestLayout, so the new pass is not deferred again.
        if (needUpdate) {
            needUpdate = false;
            requestLayout();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * One strip entry: an icon, a two-line label and a 2-pixel separator on its trailing edge. It
     * handles its own touches to tell a tap from a drag, and hands drags to the parent MenuPanel.
     */
    public class MenuButton extends FrameLayout {
        private ImageView imageView;
        private TextView textView;
        private OnClickListener clickListener;
        private Point startPoint = new Point();
        /**
         * Cleared when the finger moves beyond 20 pixels, so the release is not treated as a
         * click.
         */
        private boolean handleTouch = true;

        /**
         * Set by MenuPanel.onMeasure before each measure: 0 means a horizontal strip (separator on
         * the right), 1 a vertical strip (separator at the bottom).
         */
        private int orientation;
        private View border;

        /**
         * Camera property this button shows; it stays 0 until loadOptions assigns a supported
         * code.
         */
        public short propertyCode;
        /**
         * One of the MenuPanel MENU_ ids, used to find and dispatch this button.
         */
        public int action;

        public MenuButton(@NonNull Context context) {
            super(context);
            init();
        }

        public MenuButton(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public MenuButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Children are added in a fixed order: icon, label, separator. Only the icon gets layout
         * params here, because onMeasure and onLayout size and place all three by hand.
         */
        private void init() {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            textView.setTextColor(UiUtils.getColor(R.color.white));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            // A fixed two-line label with a single space as placeholder keeps the button's text
            // area the same height whether or not a value has arrived.
            textView.setLines(2);
            textView.setText(" ");
            addView(textView);

            border = new View(getContext());
            border.setBackgroundResource(R.color.separator);
            addView(border);

            // Applies the enabled colours, which replace the white text colour set just above with
            // textWhite.
            setEnabled(true);
        }

        public void setImage(int res) {
            imageView.setImageResource(res);
        }

        public void setText(int res) {
            textView.setText(res);
        }

        /**
         * Null or empty text is shown as a single space, matching the placeholder set in init.
         */
        public void setText(String text) {
            if (TextUtils.isEmpty(text)) {
                textView.setText(" ");
            }
            else {
                textView.setText(text);
            }
        }

        /**
         * The icon is measured at its natural size. The label gets the full width minus 8 pixels.
         * The separator is 2 pixels thick and 28 pixels shorter than the side it runs along.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            imageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            textView.measure(MeasureSpec.makeMeasureSpec(widthSize - UiUtils.getPixel(8), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
            if (orientation == 0) {
                // Example: a button 300 tall gets a separator 2 wide and 272 tall; onLayout places
                // it from 14 to 286, centred on the right edge.
                border.measure(MeasureSpec.makeMeasureSpec(UiUtils.getPixel(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize - UiUtils.getPixel(28), MeasureSpec.EXACTLY));
            }
            else {
                border.measure(MeasureSpec.makeMeasureSpec(widthSize - UiUtils.getPixel(28), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(2), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(widthSize, heightSize);
        }

        /**
         * The icon is centred on the button's midpoint and the label starts 4 pixels below the
         * icon's bottom. The label is inset 4 pixels on the left, matching the 8 pixels taken off
         * its width, so it sits centred.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;

            int centerY = height / 2;
            int iconWidth = imageView.getMeasuredWidth();
            int iconHeight = imageView.getMeasuredHeight();
            int iconTop = centerY - iconHeight / 2;
            UiUtils.layoutView(imageView, (width - iconWidth) / 2, iconTop, iconWidth, iconHeight);

            int textTop = centerY + iconHeight / 2 + UiUtils.getPixel(4);
            int textWidth = textView.getMeasuredWidth();
            int textHeight = textView.getMeasuredHeight();
            UiUtils.layoutView(textView, UiUtils.getPixel(4), textTop, textWidth, textHeight);

            int borderWidth = border.getMeasuredWidth();
            int borderHeight = border.getMeasuredHeight();
            if (orientation == 0) {
                // The separator sits flush with the trailing edge and is inset 14 pixels, half of
                // the 28 taken off its length.
                UiUtils.layoutView(border, width - borderWidth, UiUtils.getPixel(14), borderWidth, borderHeight);
            }
            else {
                UiUtils.layoutView(border, UiUtils.getPixel(14), height - borderHeight, borderWidth, borderHeight);
            }

            String text = textView.getText().toString();
            textView.setText(text);
        }

        /**
         * Besides the view state, the enabled flag sets the look: enabled clears any tint and uses
         * textWhite, disabled tints the icon with wheelGray (SRC_ATOP keeps its shape) and greys
         * the label.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                imageView.setColorFilter(null);
                textView.setTextColor(UiUtils.getColor(R.color.textWhite));
            }
            else {
                PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(UiUtils.getColor(R.color.wheelGray), PorterDuff.Mode.SRC_ATOP);
                imageView.setColorFilter(porterDuffColorFilter);
                textView.setTextColor(UiUtils.getColor(R.color.wheelGray));
            }
        }

        /**
         * Custom tap detection in place of View's click handling. DOWN dims an enabled button and
         * records the start point. UP fires the stored listener unless the finger has strayed.
         * Stray movement hands the gesture to the parent panel.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = MotionEventCompat.getActionMasked(e);
            if (action == MotionEvent.ACTION_DOWN) {
                if (isEnabled()) {
                    // The button is dimmed to about half opacity as pressed feedback; the UP or
                    // CANCEL branch restores full opacity only for enabled buttons.
                    setAlpha(0.49019608f);
                }
                startPoint.set((int)e.getX(), (int)e.getY());
                handleTouch = true;
            }
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isEnabled()) {
                setAlpha(1);
            }
            // The click fires on release only if the finger never moved more than 20 pixels in
            // either axis since DOWN.
            if (action == MotionEvent.ACTION_UP && handleTouch && clickListener != null) {
                clickListener.onClick(this);
            }
            if (action == MotionEvent.ACTION_MOVE) {
                int deltaMove = (int)Math.max(Math.abs(e.getX() - startPoint.x), Math.abs(e.getY() - startPoint.y));
                // Distance is the larger of the x and y offsets. Example: offsets of 25 and 3 give
                // 25, which exceeds 20, so the tap is cancelled and the parent's canHandleEvents
                // lets the panel intercept the following events.
                if (deltaMove > UiUtils.getPixel(20)) {
                    handleTouch = false;
                    ((MenuPanel)getParent()).canHandleEvents = true;
                }
            }
            // Always consumed, so the button keeps receiving the gesture until the panel starts
            // intercepting.
            return true;
        }

        /**
         * Stores the listener instead of passing it to View, so clicks come only from the custom
         * onTouchEvent path.
         */
        @Override
        public void setOnClickListener(@Nullable OnClickListener l) {
            clickListener = l;
        }
    }

}
