/*
 * Runs the camera-control screen. init stacks a set of child panels, onMeasure and onLayout
 * arrange them as horizontal bands in portrait or vertical columns in landscape, and user actions
 * become commands queued on the shared DSLRClient singleton. Child panels report back through
 * onViewDismissed, which chains them: the info and dial panels bring the menu back, the menu opens
 * the dial or a scene panel, and a chosen scene becomes smartMode and intervalometer settings on
 * the client. startCapture reads that client state together with whichever function panel sits in
 * functionPanel, fixes the intervalometer mode and smartMode, then queues the capture command. Its
 * image comes back through photoCaptured and its transfer progress through OnCommandTransfer.
 * enterBackground and enterForeground undo each other, detaching and reattaching the same event
 * handlers, fragment references and QSCtl listener.
 */
package com.mellaro.shared.dslr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.PointF;
import com.mellaro.shared.common.RectF;
import com.mellaro.shared.common.SoundEffect;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.device.CameraAlbumFragment;
import com.mellaro.shared.dialog.ListOption;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.Constants;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLREventHandler;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.OnStackPhotoListener;
import com.mellaro.shared.dslr.core.OnTransferListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.StackPhotoInfo;
import com.mellaro.shared.dslr.functions.AutoFilterPanel;
import com.mellaro.shared.dslr.functions.BracketShotPanel;
import com.mellaro.shared.dslr.functions.CameraBridgePanel;
import com.mellaro.shared.dslr.functions.DiagnosticPanel;
import com.mellaro.shared.dslr.functions.FocusStackPanel;
import com.mellaro.shared.dslr.functions.FunctionBasePanel;
import com.mellaro.shared.dslr.functions.ProgramShotPanel;
import com.mellaro.shared.dslr.functions.SettingPanel;
import com.mellaro.shared.explorer.FileExplorerFragment;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.TranslateAnim;
import com.mellaro.shared.view.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The view implements the client listener interfaces itself, so it can pass this as both target
 * and callback when queueing commands, and it receives dismiss and function-bar events from its
 * own children.
 */
@SuppressLint("NewApi")
public class DSLRView extends FrameLayout implements OnCommandExecutedListener,OnTransferListener,DSLREventHandler, OnViewDismissListener, FunctionBar.OnFunctionExecuteListener,OnStackPhotoListener {
    
    private static final String TAG = "DSLRView";
    
    /**
     * contentView holds the live view, bars and panels; photoView and dcv are added to this view
     * after contentView, so they draw on top of it and use it as their blurred background.
     */
    FrameLayout      contentView;
    DialPanel        dialPanel;
    LiveView         liveView;
    MenuPanel        menuPanel;
    FunctionBar      functionBar;
    ShotPanel        shotPanel;
    InfoPanel        infoPanel;
    private PhotoView        photoView;
    DSLRConnectView  dcv;
    
    ViewPager   viewPager;
    BarButton   btnStart, btnBack;
    ShotPanel.PhotoButton btnPhoto;
    ProgressBar progressBar;
    private FunctionBasePanel functionPanel;
    
    int state;
    
    private Activity     activity;
    /**
     * A new helper is created each time a type 5 scene is chosen in onViewDismissed.
     */
    private DSLRHelper helper;
    /** Set when a preset scene has put its program in the intervalometer for the next capture. */
    private boolean sceneIntervalometer;
    
    /**
     * All three constructors call init, so the view gets the same children however it is inflated.
     */
    public DSLRView(Context context) {
        super(context);
        init();
    }
    
    public DSLRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DSLRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Undoes enterForeground: the screen may turn off again, live view closes, and this view and
     * its children are dropped as command targets and client event handlers, so results and events
     * arriving while backgrounded do not reach them.
     */
    public void enterBackground() {
        Setting.turnScreenOn(false);
        liveView.close();
        
        //remove target
        CommandItem.removeTarget(this);
        CommandItem.removeTarget(functionBar);
        CommandItem.removeTarget(menuPanel);
        CommandItem.removeTarget(dialPanel);
        CommandItem.removeTarget(liveView);
        CommandItem.removeTarget(infoPanel);
        CommandItem.removeTarget(photoView);
        
        // These three children hold the host fragment for showing dialogs and pages; they get it
        // back from the public fragment field in enterForeground.
        menuPanel.fragment = null;
        dcv.baseFragment = null;
        photoView.fragment = null;
        
        QSCtl.instance().removeListener(dcv);
        
        //remove handler
        DSLRClient.instance().removeEventHandler(menuPanel);
        DSLRClient.instance().removeEventHandler(dialPanel);
        DSLRClient.instance().removeEventHandler(liveView);
        DSLRClient.instance().removeEventHandler(photoView);
    }
    
    /**
     * Registers the four child event handlers again and hands each child the current value of the
     * public fragment field, so the owner must assign fragment before calling this or the children
     * get null.
     */
    public void enterForeground() {
        //set handler
        DSLRClient.instance().addEventHandler(dialPanel);
        DSLRClient.instance().addEventHandler(menuPanel);
        DSLRClient.instance().addEventHandler(liveView);
        DSLRClient.instance().addEventHandler(photoView);
        
        menuPanel.fragment = fragment;
        dcv.baseFragment = fragment;
        
        photoView.fragment = fragment;
        liveView.show();
        
        QSCtl.instance().addListener(dcv);
        
        Setting.turnScreenOn(true);
    }
    
    /**
     * Quietly does nothing while no camera is connected; otherwise refreshes the menu and
     * function-bar options and the info panel from the current camera info.
     */
    private void loadInfo() {
        if (DSLRClient.instance().cameraInfo == null)
            return;
        
        //update menu index
        menuPanel.loadOptions();
        functionBar.loadOptions();
        //update info panel
        infoPanel.loadInfo();
    }
    
    /**
     * A null cameraInfo means no camera: the connect view is shown over the screen; once info
     * arrives it is dismissed and the panels reload.
     */
    @Override
    public void onCameraInfoChanged() {
        if (DSLRClient.instance().cameraInfo == null) {
            dcv.show();
        } else {
            dcv.dismiss();
            loadInfo();
        }
    }
    
    @Override
    public void onCameraLiveViewStatusChanged() {
    
    }
    
    /**
     * One callback serves every child registered in init plus the scene panel, and each branch
     * matches the view by identity. While a menu slide is running, animating is true and every
     * dismissal in that 300 ms window is dropped.
     */
    @Override
    public void onViewDismissed(View view, Object data) {
        if (animating) return;
        
        if (view == photoView) {
            photoView.setVisibility(GONE);
        }
        
        // Closing the info or dial panel brings the menu back, so one of the two is always on
        // screen after that dismissal.
        if (view == infoPanel) {
            popupMenuPanel();
            infoPanel.setVisibility(GONE);
        }
        
        if (view == dialPanel) {
            popupMenuPanel();
            dialPanel.setVisibility(GONE);
        }
        
        if (view == menuPanel) {
            menuPanel = (MenuPanel) view;
            
            // In scene mode, closing the menu opens the scene panel for menuPanel.scene_type and
            // does not open the dial.
            if (DSLRClient.instance().sceneMode) {
                onFunctionShowSceneType(menuPanel.scene_type);
            } else if (menuPanel.selectedPropertyCode != 0) {
                // The menu slides away before the camera check, so on a lost connection the menu
                // is hidden and the dial never shows.
                dismissMenuPanel();
                CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
                if (cameraInfo == null) return;
                
                dialPanel.setVisibility(VISIBLE);
                // For the listed vendor and property-code pairs the dial opens in its AF settings
                // mode; any other code loads the dial for that one property.
                if ((cameraInfo.isNikonCamera() && (menuPanel.selectedPropertyCode == -11935 || menuPanel.selectedPropertyCode == 20490)) ||
                        (cameraInfo.isSonyCamera() && menuPanel.selectedPropertyCode == 20490) ||
                        (cameraInfo.isCanonCamera() && menuPanel.selectedPropertyCode == -12024)) {
                    dialPanel.specialMode = DialPanel.SpecialMode.AFSettings;
                    dialPanel.loadSpecialMode(DialPanel.SpecialMode.AFSettings);
                } else {
                    dialPanel.specialMode = DialPanel.SpecialMode.None;
                    dialPanel.setPropertyCode(menuPanel.selectedPropertyCode);
                }
            }
        }
        
        // A dismissal from the live view toggles the menu: hide it when visible, otherwise slide
        // it in.
        if (view == liveView) {
            if (menuPanel.getVisibility() == VISIBLE) {
                dismissMenuPanel();
            } else {
                popupMenuPanel();
            }
        }
        
        // The scene panel returns its choice as an Integer in data. The panel is removed and
        // smartMode is reset to 0 first, so a value that matches no branch below leaves smartMode
        // at 0.
        if (view == functionPanel && view instanceof DSLRSceneView) {
            removeView(functionPanel);
            functionPanel = null;
            
            DSLRClient client = DSLRClient.instance();
            client.smartMode = 0;
            if (data instanceof Integer) {
                int value = (Integer) data;
                // The value splits into a type from the ten-thousands and above, and a subMode
                // from the last two digits; the hundreds and thousands digits are dropped. For
                // example 50003 gives type 5 and subMode 3, while 1204 gives type 0 and subMode 4.
                int type      = value / 10000;
                int subMode   = value % 100;
                // Type 0 maps subMode to smartMode as 0 to 1, 1 to 102, 2, 3 and 4 to themselves,
                // 5 to 200 and 6 to 5. Only 0 and 1 also queue command 32. The shot panel switches
                // to Scene for every type 0 value, matched or not.
                if (type == 0) {
                    // The smart scene mode
                    if (subMode == 0) {
                        // Only subMode 0 sets autoRecognize, and nothing in this view sets it back
                        // to false.
                        client.autoRecognize = true;
                        client.smartMode = 1;
                        CommandItem item = new CommandItem((byte) 32, null, null);
                        item.requiredState = 1;
                        client.addCommand(item);
                        shotPanel.setShotType(ShotPanel.ShotType.Scene);
                    }
                    
                    if (subMode == 1) {
                        CommandItem item = new CommandItem((byte) 32, null, null);
                        item.requiredState = 1;
                        client.addCommand(item);
                        client.smartMode = 102;
                    }
                    
                    if (subMode == 2) {
                        client.smartMode = 2;
                    }
                    
                    if (subMode == 3) {
                        client.smartMode = 3;
                    }
                    
                    if (subMode == 4) {
                        client.smartMode = 4;
                    }
                    
                    if (subMode == 5) {
                        client.smartMode = 200;
                    }
    
                    if (subMode == 6) {
                        client.smartMode = 5;
                    }
    
                    shotPanel.setShotType(ShotPanel.ShotType.Scene);
                }
                
                // Type 5 builds one command -126 whose parameters are filled only when the vendor
                // and support checks pass. Each filled set is a short property code, a short 4 and
                // an int. With no parameters the command is not queued.
                if (type == 5) {
                    // Set the camera properties the camera supports before applying the scene
                    client.smartMode = 0;
                    CommandItem item = new CommandItem((byte) -126,null,null);
                    if (client.cameraInfo.isCanonCamera()) {
                        item.parameters.add((short) -12027);
                        item.parameters.add((short) 4);
                        item.parameters.add(3);
                    } else if (client.cameraInfo.isNikonCamera()) {
                        if (client.cameraInfo.supportOperation((short) -28478)) {
                            // This separate -124 command is added to the client before item, and
                            // only when the camera reports support for the operation.
                            CommandItem item2 = new CommandItem((byte) -124,null,null);
                            item2.parameters.add((short) -28478);
                            item2.parameters.add((byte)0x00);
                            item2.parameters.add(1);
                            client.addCommand(item2);
                        }
                        if (client.cameraInfo.supportProperty((short) 20494)) {
                            item.parameters.add((short) 20494);
                            item.parameters.add((short) 4);
                            item.parameters.add(1);
                        }
                    }
                    
                    if (item.parameters.size() > 0) client.addCommand(item);
                    
                    // sceneIntervalometer is set after the helper has applied the scene, so the
                    // next startCapture keeps the intervalometer mode instead of resetting it to
                    // 0.
                    helper = new DSLRHelper();
                    helper.applySmartSceneMode(5, subMode);
                    sceneIntervalometer = true;
                    
                    shotPanel.setShotType(ShotPanel.ShotType.Scene);
                }
            }
        }
    }
    
    
    /**
     * Order of addView sets drawing order inside contentView: live view lowest, then menu,
     * function bar, shot panel, dial, info panel and progress bar on top. The menu and dial start
     * GONE and are only shown by the dismiss and animation paths.
     */
    private void init() {
        contentView = new FrameLayout(getContext());
        addView(contentView);
        contentView.setBackgroundResource(R.color.theme);
        
        liveView = new LiveView(getContext());
        contentView.addView(liveView);
        menuPanel = new MenuPanel(getContext());
        contentView.addView(menuPanel);
        menuPanel.setVisibility(GONE);
        functionBar = new FunctionBar(getContext());
        contentView.addView(functionBar);
        shotPanel = new ShotPanel(getContext());
        contentView.addView(shotPanel);
        
        dialPanel = new DialPanel(getContext());
        contentView.addView(dialPanel);
        dialPanel.setVisibility(GONE);
        
        infoPanel = new InfoPanel(getContext());
        contentView.addView(infoPanel);
        
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // The maximum of 10000 matches OnCommandTransfer, which treats 10000 as done; a reported
        // 2500 fills a quarter of the bar.
        progressBar.setMax(10000);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.dslr_transfer_progress));
        progressBar.setVisibility(INVISIBLE);
        contentView.addView(progressBar);
        
        photoView = new PhotoView(getContext());
        addView(photoView);
        photoView.setVisibility(GONE);
        photoView.setBlurredView(contentView);
        
        dcv = new DSLRConnectView(getContext());
        addView(dcv);
        dcv.setBlurredView(contentView);
        
        // The connect view starts hidden only when a camera is already known; otherwise it covers
        // the screen until onCameraInfoChanged dismisses it.
        if (DSLRClient.instance().cameraInfo != null) {
            dcv.setVisibility(GONE);
        } else {
            dcv.show();
        }
        
        // The pager and the three buttons belong to shotPanel, so this has to run after shotPanel
        // is created.
        viewPager = shotPanel.getViewPager();
        viewPager.setPagerWidth(UiUtils.getPixel(120));
        
        btnBack = shotPanel.getBackButton();
        btnStart = shotPanel.getStartButton();
        btnPhoto = shotPanel.getPhotoButton();
        
        btnStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture();
            }
        });
        
        btnPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                browsePhotos();
            }
        });
        
        btnStart.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on start sends command 48 with the focus sound instead of a capture.
                DSLRClient.instance().addCommand(new CommandItem((byte) 48,null,null));
                SoundEffect.play(SoundEffect.SOUND_CAMERA_FOCUS);
                return true;
            }
        });
        
        // Back first closes an open function panel and returns the shot panel to Normal. Only with
        // no panel open does it go back through the fragment, and with fragment null it does
        // nothing.
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (functionPanel != null) {
                    shotPanel.setShotType(ShotPanel.ShotType.Normal);
                    removeView(functionPanel);
                    functionPanel = null;
                } else if (fragment != null) fragment.goback();
            }
        });
        
        // updateStatus may queue the live view status request at once, with this view as target,
        // before the dismiss listeners are attached.
        updateStatus();
        infoPanel.setOnViewDismissListener(this);
        menuPanel.setOnViewDismissListener(this);
        dialPanel.setOnViewDismissListener(this);
        liveView.setOnViewDismissListener(this);
        photoView.setOnViewDismissListener(this);
        
        functionBar.setOnFunctionExecuteListener(this);
    }
    
    /**
     * Callback for command 112, whose result is read as a list of StorageInfo. With none it
     * browses the local document folder; with one it opens the album for StoragePTP; with several
     * it asks the user to pick a card.
     */
    private OnCommandExecutedListener storageInfoUpdated = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            List result = (List) commandItem.result;
            if (result.size() == 0) {
                FileExplorerFragment fragment = new FileExplorerFragment();
                Uri uri = Utils.urlWithFullPath(Uri.fromFile(new File(Setting.getDocumentPath())), "Camera/Aurga/");
                fragment.title = uri.getLastPathSegment();
                fragment.setUri(uri);
                DSLRView.this.fragment.showNextFragment(fragment);
            } else {
                // Results are wrapped as FileItem and cached in Setting; both branches below then
                // read storage entries from Setting, not from result.
                List<FileItem> tmp = new ArrayList<>();
                for (StorageInfo info : ((List<StorageInfo>) result)) {
                    FileItem item = new FileItem();
                    item.info = info;
                    tmp.add(item);
                }
                Setting.cacheStorageInfo(tmp, 1);

                if (result.size() == 1)
                {
                    StorageInfo info = Setting.storageInfoForType(StorageInfo.StorageType.StoragePTP);
                    CameraAlbumFragment fragment = new CameraAlbumFragment();
                    fragment.title = info.title;
                    fragment.setUri(info.url);
                    DSLRView.this.fragment.showNextFragment(fragment);
                } else {
                    OptionDialog dialog = new OptionDialog();
                    dialog.title = UiUtils.getString(R.string.select_a_card);
                    List<ListOption> options = new ArrayList<>();
                    for (StorageInfo info : Setting.instance().storages) {
                        if (info.available == false) continue;
                        // The accepted type range is half-open, from StoragePTP up to but not
                        // including StoragePTP_MAX, and unavailable storages are skipped as well.
                        if (info.type.ordinal() < StorageInfo.StorageType.StoragePTP.ordinal() || info.type.ordinal() >= StorageInfo.StorageType.StoragePTP_MAX.ordinal()) {
                            continue;
                        }
                        // Each option id is the storage type ordinal, which onConfirm maps back to
                        // a type.
                        options.add(new ListOption(info.type.ordinal(), info.title, false, null));
                    }

                    dialog.setItems(options);
                    dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onConfirm(MessageDialog dialog, Object data) {
                            // Only the first selected option is used. Its id is matched against
                            // each type ordinal, and StoragePTP is kept when none matches.
                            if (data instanceof ArrayList<?>) {
                                ArrayList<ListOption> items = (ArrayList<ListOption>) data;
                                ListOption selected = items.get(0);
                                StorageInfo.StorageType storageType = StorageInfo.StorageType.StoragePTP;
                                for (StorageInfo.StorageType type : StorageInfo.StorageType.values()) {
                                    if (type.ordinal() == selected.id) {
                                        storageType = type;
                                        break;
                                    }
                                }
                                StorageInfo info = Setting.storageInfoForType(storageType);

                                CameraAlbumFragment fragment = new CameraAlbumFragment();
                                fragment.title = info.title;
                                fragment.setUri(info.url);
                                DSLRView.this.fragment.showNextFragment(fragment);
                            }
                        }

                        @Override
                        public void onCancel(MessageDialog dialog) {

                        }
                    });
                    dialog.show(DSLRView.this.fragment.getFragmentManager(), "StorageDialog");
                }

            }
        }
    };
    
    /**
     * One vendor branch browses the local folder directly and returns with no message if that
     * folder does not exist. Other cameras queue command 112, after command 33 for one vendor, and
     * continue in storageInfoUpdated.
     */
    private void browsePhotos() {
        DSLRClient client = DSLRClient.instance();
        if (client.cameraInfo == null) return;
        
        if (client.cameraInfo.isSonyCamera()) {
            Uri uri = Utils.urlWithFullPath(Uri.fromFile(new File(Setting.getDocumentPath())), "Camera/Aurga/");
            File file = new File(uri.getPath());
            if (!file.exists()) return;
            
            FileExplorerFragment fragment = new FileExplorerFragment();
            fragment.title = uri.getLastPathSegment();
            fragment.setUri(uri);
            this.fragment.showNextFragment(fragment);
        } else {
            if (client.cameraInfo.isNikonCamera()) {
                client.addCommand(new CommandItem((byte) 33,null,null));
            }
            client.addCommand(new CommandItem((byte) 112,this, storageInfoUpdated));
        }
    }
    
    /**
     * Capture callback: only a Bitmap result updates the shot panel thumbnail; any other result is
     * ignored.
     */
    private OnCommandExecutedListener photoCaptured = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem commandItem) {
            if (commandItem.result instanceof Bitmap) {
                shotPanel.setImage((Bitmap) commandItem.result);
            }
        }
    };
    
    /**
     * Runs on a start-button tap. After the recording and bridge exits, each panel branch that
     * accepts the shot removes the panel and sets functionPanel to null, so the later instanceof
     * checks fail and at most one panel branch runs. A panel that is not ready shows a setup error
     * and nothing is queued.
     */
    private void startCapture() {
        DSLRClient client = DSLRClient.instance();
        CameraInfo cameraInfo = client.cameraInfo;
        if (cameraInfo == null) return;
        
        // While the camera is recording, the start button sends command 37 instead of a
        // capture. While any function panel is open it does nothing at all.
        if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_RECORDING)) {
            if (functionPanel != null)return;
            
            client.addCommand(new CommandItem((byte) 37, this,this));
            SoundEffect.play(SoundEffect.SOUND_CAMERA_SHOOT);
            return;
        }
        
        // Check if in CameraBridge mode
        if (functionPanel instanceof CameraBridgePanel) {
            ((CameraBridgePanel) functionPanel).shoot();
            return;
        }
        
        // The intervalometer mode is reset after the CameraBridge return. A bridge shot leaves the
        // mode as it was, and every later path starts from single-shot mode 0, unless a preset
        // scene has set up the intervalometer.
        if (!sceneIntervalometer) client.intervalometer.mode = 0;
        sceneIntervalometer = false;
        if (functionPanel instanceof AutoFilterPanel) {
            ((AutoFilterPanel) functionPanel).shoot(this,photoCaptured);
            return;
        }
        
        // Check if in program shot mode
        if (functionPanel instanceof ProgramShotPanel) {
            // A program shot needs the panel's canShoot flag and at least one intervalometer item
            // already in the client; it then runs in intervalometer mode 1.
            if (!((ProgramShotPanel) functionPanel).canShoot || client.intervalometer.items.size() == 0) {
                MessageDialog.dialogErrorMessage(R.string.setup_is_not_finished,R.string.error).show(fragment.getFragmentManager(),"MessageDialog");
                return;
            }
            
            client.intervalometer.mode = 1;
            removeView(functionPanel);
            functionPanel = null;
        }
        
        // Check if in bracket mode
        if (functionPanel instanceof BracketShotPanel) {
            BracketShotPanel panel = (BracketShotPanel) functionPanel;
            if (!panel.canShoot) {
                MessageDialog.dialogErrorMessage(R.string.setup_is_not_finished,R.string.error).show(fragment.getFragmentManager(),"MessageDialog");
                return;
            }
            // Bracketing runs in mode 1 with smartMode 101 and replaces all intervalometer items
            // with the panel's single item.
            client.intervalometer.mode = 1;
            client.smartMode = 101;
            client.intervalometer.items.clear();
            client.intervalometer.items.add(panel.item);
            removeView(functionPanel);
            functionPanel = null;
        }
        
        //check if in focus stack mode
        if (functionPanel instanceof FocusStackPanel) {
            FocusStackPanel panel = (FocusStackPanel) functionPanel;
            if (!panel.canShoot) {
                MessageDialog.dialogErrorMessage(R.string.setup_is_not_finished,R.string.error).show(fragment.getFragmentManager(),"MessageDialog");
                return;
            }
            // Focus stacking uses mode 2 with smartMode 100, again with the panel's single item as
            // the only entry.
            client.intervalometer.mode = 2;
            client.smartMode = 100;
            client.intervalometer.items.clear();
            client.intervalometer.items.add(panel.item);
            removeView(functionPanel);
            functionPanel = null;
        }
        
        //check if in scene mode
        if (functionPanel instanceof DSLRSceneView) {
            removeView(functionPanel);
            functionPanel = null;
        }
        
        // Single-shot mode 0 drops any items left over from an earlier program or bracket.
        if (client.intervalometer.mode == 0) client.intervalometer.items.clear();
        // The capture is queued only when the camera reports one of the listed operations or
        // properties. Otherwise the method ends with no message, no sound, and smartMode left as
        // it was.
        if (cameraInfo.supportOperation((short) 4110) || cameraInfo.supportOperation((short) 4124) ||
                (cameraInfo.isSonyCamera() && cameraInfo.supportVendorProperty((short) -11577)) ||
                (cameraInfo.isCanonCamera() &&
                        (cameraInfo.supportOperation((short) -28401) ||
                                cameraInfo.supportOperation((short) -28376) ||
                                cameraInfo.supportOperation((short) -28646)))) {
            
            CommandItem item = new CommandItem((byte) 16,this,photoCaptured);
            
            item.transferListener = this;
            // The first parameter is 1 in recording mode and 0 otherwise, and the shutter sound
            // plays only for 0. The second is smartMode when positive, else 0. A bracket shot
            // outside recording mode sends 0 and 101.
            if (client.recordingMode) {
                item.parameters.add(1);
            } else {
                item.parameters.add(0);
                // The photo view opens in mode 0 when capturing to local, and always in mode 4.
                if (client.intervalometer.mode == 0 || client.intervalometer.mode == 4) {
                    if (client.captureToLocal || client.intervalometer.mode == 4) {
                        photoView.show(fragment);
                    }
                }
                SoundEffect.play(SoundEffect.SOUND_CAMERA_SHOOT);
            }
            
            if (DSLRClient.instance().smartMode > 0) {
                item.parameters.add(client.smartMode);
            } else {
                item.parameters.add(0);
            }
            
            // smartMode is cleared once it has been copied into the command, so it applies to this
            // one capture only.
            client.smartMode = 0;
            
            shotPanel.setShotType(ShotPanel.ShotType.Normal);
            
            client.addCommand(item);
        }
    }
    
    /**
     * Sends the live view status request only when the camera supports operation 4110, supports
     * live view and the vendor check passes. The reply comes back to this view as both target and
     * listener.
     */
    private void updateStatus() {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        boolean shouldStartLiveView = cameraInfo != null && cameraInfo.supportOperation((short) 4110);
        
        if (shouldStartLiveView && cameraInfo.supportLiveView && cameraInfo.isNikonCamera()) {
            // Request the Nikon live view status property
            DSLRClient.instance().addCommand(new CommandItem((byte) -123,this,this, (short) -11870));
        }
    }
    
    /**
     * Moves the pager one page and stops at the ends; with 3 pages and index 2 selected, nothing
     * happens.
     */
    public void showNext() {
        int idx = viewPager.getSelectedIndex();
        if (idx < viewPager.getPagerCount() - 1) {
            viewPager.moveTo(idx + 1);
        }
    }
    
    public void showPrevious() {
        int idx = viewPager.getSelectedIndex();
        if (idx > 0) {
            viewPager.moveTo(idx - 1);
        }
    }
    
    /**
     * Takes the full spec sizes in any mode. In portrait the function bar is a top band and the
     * shot panel a bottom band, and the live view, info and function panels fill the middle. In
     * landscape the same bars are left and right columns. For h 1000, a function bar of 100 and a
     * shot bar of 150, the middle area is 750 tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        
        int functionBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_FUNCTION);
        int menuBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_MENU_BAR);
        int shotBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_SHOOT_BAR);
        
        setMeasuredDimension(w,h);
        
        contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        dcv.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        
        if (w < h) {
            if (functionPanel != null) functionPanel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - functionBarSize - shotBarSize, MeasureSpec.EXACTLY));
            functionBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(functionBarSize, MeasureSpec.EXACTLY));
            shotPanel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(shotBarSize, MeasureSpec.EXACTLY));
            // The menu is getPixel(60) shorter than the middle area, and onLayout places it
            // getPixel(30) in, which leaves equal gaps at both ends.
            menuPanel.measure(MeasureSpec.makeMeasureSpec(menuBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - functionBarSize - shotBarSize - UiUtils.getPixel(60), MeasureSpec.EXACTLY));
            infoPanel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - functionBarSize - shotBarSize, MeasureSpec.EXACTLY));
            liveView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - functionBarSize - shotBarSize, MeasureSpec.EXACTLY));
            progressBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(2), MeasureSpec.EXACTLY));
        } else {
            if (functionPanel != null) functionPanel.measure(MeasureSpec.makeMeasureSpec(w - functionBarSize - shotBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            functionBar.measure(MeasureSpec.makeMeasureSpec(functionBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            shotPanel.measure(MeasureSpec.makeMeasureSpec(shotBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            menuPanel.measure(MeasureSpec.makeMeasureSpec(w - functionBarSize - shotBarSize - UiUtils.getPixel(60), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuBarSize, MeasureSpec.EXACTLY));
            infoPanel.measure(MeasureSpec.makeMeasureSpec(w - functionBarSize - shotBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            liveView.measure(MeasureSpec.makeMeasureSpec(w - functionBarSize - shotBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            progressBar.measure(MeasureSpec.makeMeasureSpec(w - functionBarSize - shotBarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UiUtils.getPixel(2), MeasureSpec.EXACTLY));
        }
        
        // The dial and photo views are measured at the full size, since they cover the whole
        // screen.
        dialPanel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        photoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * True while the menu slide runs. onLayout and onViewDismissed return at once, so a layout
     * pass does not snap the menu back mid-slide.
     */
    boolean animating = false;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (animating) return;
        
        int w = r - l;
        int h = b - t;
        
        // layoutView takes position then size, as the shot panel at h - shotBarSize with height
        // shotBarSize shows.
        UiUtils.layoutView(contentView, 0, 0, w, h);
        UiUtils.layoutView(dcv, 0, 0, w, h);
        
        int functionBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_FUNCTION);
        int menuBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_MENU_BAR);
        int shotBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_SHOOT_BAR);
        
        if (w < h) {
            if (functionPanel != null) UiUtils.layoutView(functionPanel,0, functionBarSize, w, h - functionBarSize - shotBarSize);
            
            UiUtils.layoutView(functionBar,0, 0, w, functionBarSize);
            UiUtils.layoutView(shotPanel,0, h - shotBarSize, w, shotBarSize);
            UiUtils.layoutView(menuPanel,0, functionBarSize + UiUtils.getPixel(30), menuBarSize, h - functionBarSize - shotBarSize - UiUtils.getPixel(60));
            UiUtils.layoutView(infoPanel,0, functionBarSize, w, h - functionBarSize - shotBarSize);
            UiUtils.layoutView(liveView,0, functionBarSize, w, h - functionBarSize - shotBarSize);
            
            // The progress bar lies along the top edge of the middle area in portrait and along
            // the bottom edge in landscape.
            int pw = progressBar.getMeasuredWidth();
            int ph = progressBar.getMeasuredHeight();
            UiUtils.layoutView(progressBar, 0, functionBarSize, pw, ph);
        } else {
            if (functionPanel != null) UiUtils.layoutView(functionPanel,functionBarSize, 0, w - functionBarSize - shotBarSize, h);
            
            UiUtils.layoutView(functionBar,0, 0, functionBarSize, h);
            UiUtils.layoutView(shotPanel,w - shotBarSize, 0, shotBarSize, h);
            UiUtils.layoutView(menuPanel,functionBarSize + UiUtils.getPixel(30), 0, w - functionBarSize - shotBarSize - UiUtils.getPixel(60), menuBarSize);
            UiUtils.layoutView(infoPanel,functionBarSize, 0, w - functionBarSize - shotBarSize, h);
            UiUtils.layoutView(liveView,functionBarSize, 0, w - functionBarSize - shotBarSize, h);
            
            int pw = progressBar.getMeasuredWidth();
            int ph = progressBar.getMeasuredHeight();
            UiUtils.layoutView(progressBar, functionBarSize, h - ph, pw, ph);
        }
        
        UiUtils.layoutView(dialPanel,0, 0, w, h);
        UiUtils.layoutView(photoView,0, 0, w, h);
    }
    
    /**
     * Touch state carried between events of one gesture; ACTION_DOWN resets both.
     */
    PointF startPoint = new PointF();
    boolean is_panning = false;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        int act = event.getAction();
        
        if (act == MotionEvent.ACTION_DOWN) {
            startPoint.set(event.getX(),event.getY());
            is_panning = false;
        }
        
        if ((act == MotionEvent.ACTION_MOVE || act == MotionEvent.ACTION_UP)) {
            // Once movement passes the threshold, is_panning stays true until the next
            // ACTION_DOWN, so coming back near the start point is still not a tap.
            if (is_panning == false)
                is_panning = Math.abs(event.getX() - startPoint.x) > UiUtils.getPixel(20) || Math.abs(event.getY() - startPoint.y) > UiUtils.getPixel(20);
            
            if (act == MotionEvent.ACTION_UP && is_panning == false) {
                RectF rect = new RectF();
                float x = event.getX();
                float y = event.getY();
                
                rect.set(functionBar.getLeft(), functionBar.getTop(), functionBar.getMeasuredWidth(),functionBar.getMeasuredHeight());
                
                if (rect.contains(x,y)) return false;
                
                rect.set(menuPanel.getLeft(), menuPanel.getTop(), menuPanel.getMeasuredWidth(),menuPanel.getMeasuredHeight());
                if (rect.contains(x,y)) return false;
                
                rect.set(shotPanel.getLeft(), shotPanel.getTop(), shotPanel.getMeasuredWidth(),shotPanel.getMeasuredHeight());
                if (rect.contains(x,y)) return false;
    
                dismissMenuPanel();
    
                infoPanel.loadInfo();
                infoPanel.setVisibility(VISIBLE);
            }
            return true;
        }
        return true;
    }
    
    /**
     * Slides the menu off-screen, upward by its height in landscape and left by its width in
     * portrait. The view Animation only moves drawing, so the end frame stored in the anim's x, y,
     * w and h is applied with layoutView when the animation ends, and then the menu is set GONE.
     */
    private void dismissMenuPanel() {
        if (animating) return;
        animating = true;
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        
        int functionBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_FUNCTION);
        int menuBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_MENU_BAR);
        int shotBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_SHOOT_BAR);
        
        TranslateAnim anim;
        if (w > h) {
            anim = new TranslateAnim(0,0,0,-menuPanel.getMeasuredHeight());
            anim.w = getMeasuredWidth() - functionBarSize - shotBarSize - UiUtils.getPixel(60);
            anim.h = menuPanel.getMeasuredHeight();
            anim.x = functionBarSize + UiUtils.getPixel(30);
            anim.y = -menuPanel.getMeasuredHeight();
        } else {
            anim = new TranslateAnim(0,-menuPanel.getMeasuredWidth(),0,0);
            anim.w = menuPanel.getMeasuredWidth();
            anim.h = getMeasuredHeight() - functionBarSize - shotBarSize - UiUtils.getPixel(60);
            anim.x = -menuPanel.getMeasuredWidth();
            anim.y = functionBarSize + UiUtils.getPixel(30);
        }
        
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                menuPanel.clearAnimation();
                TranslateAnim anim = (TranslateAnim) animation;
                UiUtils.layoutView(menuPanel, anim.x, anim.y, anim.w, anim.h);
                menuPanel.setVisibility(GONE);
                animating = false;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            
            }
        });
        // Clearing first cancels any slide still attached to the menu before the new one starts.
        menuPanel.clearAnimation();
        menuPanel.startAnimation(anim);
    }
    
    /**
     * Places the menu just off-screen and makes it visible, then animates its offset back to 0 so
     * it slides in. At the end it sets the final frame and requests a layout, which onLayout now
     * runs because animating has been cleared.
     */
    private void popupMenuPanel() {
        if (animating) return;
        animating = true;
        
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        
        int functionBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_FUNCTION);
        int menuBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_MENU_BAR);
        int shotBarSize = UiUtils.getPixel(DSLRConstants.HEIGHT_SHOOT_BAR);
        TranslateAnim anim;
        if (w > h) {
            UiUtils.layoutView(menuPanel, menuPanel.getLeft(), 0 - menuPanel.getMeasuredHeight(), menuPanel.getMeasuredWidth(), menuPanel.getMeasuredHeight());
            menuPanel.setVisibility(VISIBLE);
            anim = new TranslateAnim(0,0,-menuPanel.getMeasuredHeight(),0);
            anim.w = getMeasuredWidth() - functionBarSize - shotBarSize - UiUtils.getPixel(60);
            anim.h = menuPanel.getMeasuredHeight();
            anim.x = functionBarSize + UiUtils.getPixel(30);
            anim.y = 0;
        } else {
            UiUtils.layoutView(menuPanel, 0 - menuPanel.getMeasuredWidth(), menuPanel.getTop(), menuPanel.getMeasuredWidth(), menuPanel.getMeasuredHeight());
            menuPanel.setVisibility(VISIBLE);
            anim = new TranslateAnim(-menuPanel.getMeasuredWidth(),0,0,0);
            anim.w = menuPanel.getMeasuredWidth();
            anim.h = getMeasuredHeight() - functionBarSize - shotBarSize - UiUtils.getPixel(60);
            anim.x = 0;
            anim.y = functionBarSize + UiUtils.getPixel(30);
        }
        
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                menuPanel.clearAnimation();
                TranslateAnim anim = (TranslateAnim) animation;
                UiUtils.layoutView(menuPanel, anim.x, anim.y, anim.w, anim.h);
                DSLRView.this.requestLayout();
                animating = false;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            
            }
        });
        menuPanel.clearAnimation();
        menuPanel.startAnimation(anim);
    }
    
    /**
     * Host fragment, used for navigation and dialogs, and handed to children in enterForeground;
     * it must be set before capture, browse or error dialogs are used.
     */
    public BaseFragment fragment;
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Copies the reply to the live view status request into cameraInfo: inLiveView becomes true
     * for a nonzero value. Null info or a missing camera is ignored.
     */
    private void updatePropertyInfo(PropertyInfo info) {
        if (info == null) return;
        
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return;
        
        if (info.code == -11870) {
            cameraInfo.inLiveView = info.currentValue.value != 0;
        }
    }
    
    @Override
    public void onCameraDevicePropertyChanged(PropertyInfo info) {
    
    }
    
    @Override
    public void onCommandExecuted(CommandItem commandItem) {
        byte command = commandItem.command;
    }
    
    @Override
    public void onCameraModeChanged(PropertyInfo info) {
    
    }
    
    @Override
    public void onCameraCaptureError(int error_code) {
    
    }
    
    @Override
    public void onCameraCapturing(int progress) {
    
    }
    
    @Override
    public void onCameraCaptureDone(List<Uri> names, int durtion) {
    
    }
    
    /**
     * Needs fragment to be set, since the dialog is shown through its fragment manager.
     */
    private void showUnsupportedFeatureDialog() {
        MessageDialog.dialogErrorMessage(R.string.current_camera_does_not_support_this_feature,R.string.error).show(fragment.getFragmentManager(),"error.dlg");
    }
    
    /**
     * Each id opens its panel unless one of that type is already open, replacing any other panel.
     * The bracket and focus-stack branches clear functionPanel before their support checks, so a
     * refused feature leaves no panel open and the shot type unchanged. One vendor is always
     * refused for both.
     */
    @Override
    public void onFunctionShowAdvanceFeature(int id) {
        DSLRClient client = DSLRClient.instance();
        if (id == FunctionBar.MENU_SUB_ADV_SHOT) {
            if (functionPanel instanceof ProgramShotPanel) return;
            if (functionPanel != null) removeView(functionPanel);
            functionPanel = new ProgramShotPanel(getContext());
            functionPanel.setBlurredView(contentView);
            shotPanel.setShotType(ShotPanel.ShotType.Intervalometer);
            addView(functionPanel);
        }
        
        if (id == FunctionBar.MENU_SUB_ADV_HDR) {
            if (functionPanel instanceof BracketShotPanel) return;
            if (functionPanel != null) removeView(functionPanel);
            functionPanel = null;
        
            if (client.cameraInfo.isCanonCamera() && !client.cameraInfo.supportProperty((short) -11815)) {
                showUnsupportedFeatureDialog();
                return;
            }
        
            if (client.cameraInfo.isNikonCamera() && !client.cameraInfo.supportProperty((short) -12096)) {
                showUnsupportedFeatureDialog();
                return;
            }
            
            if (client.cameraInfo.isSonyCamera()) {
                showUnsupportedFeatureDialog();
                return;
            }
            
            BracketShotPanel panel = new BracketShotPanel(getContext());
            functionPanel = panel;
            functionPanel.setBlurredView(contentView);
            shotPanel.setShotType(ShotPanel.ShotType.HDR);
            addView(functionPanel);
            
            panel.load();
        }
        
        if (id == FunctionBar.MENU_SUB_ADV_FOCUS_STACK) {
            if (functionPanel instanceof FocusStackPanel) return;
            if (functionPanel != null) removeView(functionPanel);
            functionPanel = null;
        
            if (client.cameraInfo.isCanonCamera() && !client.cameraInfo.supportProperty((short) -11855)) {
                showUnsupportedFeatureDialog();
                return;
            }
            
            if (client.cameraInfo.isNikonCamera() && !client.cameraInfo.supportOperation((short) -28159)) {
                showUnsupportedFeatureDialog();
                return;
            }
            
            if (client.cameraInfo.isSonyCamera()) {
                showUnsupportedFeatureDialog();
                return;
            }
            
            FocusStackPanel panel =  new FocusStackPanel(getContext());
            panel.load();
            functionPanel = panel;
            functionPanel.setBlurredView(contentView);
            shotPanel.setShotType(ShotPanel.ShotType.FocusStack);
            addView(functionPanel);
        }
        
        if (id == FunctionBar.MENU_SUB_ADV_AUTO_FILTER) {
            if (functionPanel instanceof AutoFilterPanel) return;
            if (functionPanel != null) removeView(functionPanel);
            
            AutoFilterPanel panel = new AutoFilterPanel(getContext());
            functionPanel = panel;
            functionPanel.setBlurredView(contentView);
            shotPanel.setShotType(ShotPanel.ShotType.AutoFilter);
            panel.load();
            addView(functionPanel);
        }
        
        if (id == FunctionBar.MENU_SUB_ADV_MULTI_CAM) {
            if (functionPanel instanceof CameraBridgePanel) return;
            if (functionPanel != null) removeView(functionPanel);
            CameraBridgePanel panel = new CameraBridgePanel(getContext());
            functionPanel = panel;
            functionPanel.setBlurredView(contentView);
            shotPanel.setShotType(ShotPanel.ShotType.CameraBridge);
            addView(functionPanel);

            panel.load();
        }
    }
    
    /**
     * The setting and diagnostic panels replace any open panel, but the shot panel keeps its
     * current type.
     */
    @Override
    public void onFunctionSetting() {
        if (functionPanel instanceof SettingPanel) return;
        if (functionPanel != null) removeView(functionPanel);
        
        functionPanel = new SettingPanel(getContext());
        functionPanel.setBlurredView(contentView);
        addView(functionPanel);
    }
    
    @Override
    public void onFunctionDiagnostic() {
        if (functionPanel instanceof DiagnosticPanel) return;
        if (functionPanel != null) removeView(functionPanel);
        
        functionPanel = new DiagnosticPanel(getContext());
        functionPanel.setBlurredView(contentView);
        addView(functionPanel);
    }
    
    /**
     * Removal goes through the panel's parent, which makes this a no-op for a panel already
     * detached; the shot type returns to Normal only when a panel was open.
     */
    @Override
    public void onFunctionMenuCollapsed() {
        if (functionPanel != null) {
            ViewGroup parent = (ViewGroup) functionPanel.getParent();
            if (parent != null) parent.removeView(functionPanel);
    
            functionPanel = null;
            shotPanel.setShotType(ShotPanel.ShotType.Normal);
        }
    }
    
    @Override
    public void onFunctionComposeMethodChanged() {
        if (liveView != null) liveView.updateComposeRules();
    }
    
    /**
     * The menu options are reloaded on every toggle, before the branch below runs.
     */
    @Override
    public void onFunctionSceneMode() {
        menuPanel.loadOptions();
    
        // With scene mode on, the menu is brought up and the info panel hidden. With it off, the
        // shot panel and the next capture go back to normal.
        if (DSLRClient.instance().sceneMode) {
            if (menuPanel.getVisibility() != VISIBLE) {
                popupMenuPanel();
                infoPanel.setVisibility(GONE);
            }
        } else {
            DSLRClient.instance().smartMode = 0;
            shotPanel.setShotType(ShotPanel.ShotType.Normal);
            sceneIntervalometer = false;
        }
    }
    
    /**
     * This view registers as the scene panel's dismiss listener, which is how the chosen scene
     * reaches onViewDismissed. The shot type changes only once a scene is picked there.
     */
    private void onFunctionShowSceneType(int index) {
        if (functionPanel instanceof DSLRSceneView) return;
        if (functionPanel != null) removeView(functionPanel);
        
        DSLRSceneView panel = new DSLRSceneView(getContext());
        panel.setOnViewDismissListener(this);
        panel.sceneType = index;
        functionPanel = panel;
        functionPanel.setBlurredView(contentView);
        panel.load();
        addView(functionPanel);
    }
    
    @Override
    public void onFunctionShotTypeChanged() {
        if (shotPanel != null) shotPanel.setShotType(ShotPanel.ShotType.Normal);
    }
    
    /**
     * Progress runs up to 10000. Exactly 10000 hides the bar, and any other value shows it, so
     * 5000 shows a half-filled bar.
     */
    @Override
    public void OnCommandTransfer(final CommandItem item, final int progress) {
        progressBar.setProgress(progress);
        if (progress == 10000) {
            progressBar.setVisibility(INVISIBLE);
        } else if (progressBar.getVisibility() != VISIBLE) {
            progressBar.setVisibility(VISIBLE);
        }
    }
    
    /**
     * The photo view opens when any stack entry is active or type equals 1073741824, and closes
     * once stacked is positive; within one call it can open and close again. updateStackPhotos
     * runs last in every case, even with the view hidden.
     */
    @Override
    public void onStackPhotoStatusChanged(StackPhotoInfo info) {
        if ((info.actived > 0 || info.type == 1073741824) && photoView.getVisibility() != VISIBLE) {
            photoView.show(fragment);
        }
    
        if (info.stacked > 0 && photoView.getVisibility() == VISIBLE) {
            photoView.setVisibility(GONE);
        }
    
        photoView.updateStackPhotos(info);
    }
}
