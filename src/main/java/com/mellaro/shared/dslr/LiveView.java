/*
 * Shows a camera's live-view stream and turns touches on it into camera commands. A helper thread
 * posts message 100 every 20 ms. The handler, on the view's own thread, then pulls the next
 * LiveViewImage from the shared DSLRClient, shows its bitmap in an ImageView and maps the camera's
 * focus frame into ClipView. AssistView draws the selected composition guide over the same
 * letterboxed area. Pinches become zoom commands, long presses become focus-point commands, and
 * corner drags resize DSLRClient.smart_focus_area. Commands are queued on DSLRClient and their
 * results come back through onCommandExecuted or the listener fields near the end; show() must run
 * before any frame appears, and close() stops the loop.
 */
package com.mellaro.shared.dslr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.ByteUtils;
import com.mellaro.shared.common.Point;
import com.mellaro.shared.common.PointF;
import com.mellaro.shared.common.Rect;
import com.mellaro.shared.common.RectF;
import com.mellaro.shared.common.Size;
import com.mellaro.shared.common.SoundEffect;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.Constants;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLREventHandler;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.PropertyValue;
import com.mellaro.shared.dslr.core.liveview.LiveViewImage;
import com.mellaro.shared.settings.Setting;

import java.util.List;

/**
 * The view acts as its own command listener: every CommandItem built with this as its listener
 * reports to onCommandExecuted, which acts on the -123 and -2 results.
 */
public class LiveView extends FrameLayout implements DSLREventHandler, OnCommandExecutedListener {

    private final static String TAG = "LiveView";

    /**
     * Notified only for a single tap that does not end a crop-handle drag; the second argument
     * passed is always null.
     */
    private OnViewDismissListener onViewDismissListener;
    private ImageView imageView;
    private AssistView assistView;
    private ClipView clipView;

    /**
     * Frame size in the camera's own coordinate space, taken from each LiveViewImage or from the
     * Canon focus-info property, and used to scale focus frames and tap positions. Zero means
     * unknown: it is reset to zero whenever live view starts, and updateLiveViewImage then skips
     * the focus overlay.
     */
    private Size imageSize = new Size();
    /**
     * Focus rectangle in imageSize coordinates; onChangeFocusArea subtracts half of its width and
     * height for Canon cameras.
     */
    private Rect focusFrame = new Rect();
    private Rect oldFocusRect = new Rect();

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Canon zoom level, always kept between 1 and 3 by onZoom. It is seeded from
     * DSLRClient.lvZoomRatio when live view changes and copied back there by canonEOSZoomed.
     */
    private int zoomRatio;
    /**
     * Last description read for property -11869. onZoom needs it to be non-null, clears it after
     * sending a zoom, and waits for liveViewZoomRatioRead to fill it again.
     */
    private PropertyInfo propertyInfo;

    // liveview画像サイズ
    private Size liveImageSize = new Size();

    public LiveView(@NonNull Context context) {
        super(context);
        init();
    }

    public void setOnViewDismissListener(OnViewDismissListener listener) {
        this.onViewDismissListener = listener;
    }

    /**
     * Children are added bottom to top: the image first, the focus/crop box over it, and the
     * composition guides on top.
     */
    private void init() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        assistView = new AssistView(getContext());
        clipView = new ClipView(getContext());
        mGestureDetector = new GestureDetector(getContext(), gestureListener);
        mScaleDetector = new ScaleGestureDetector(getContext(), onScaleGestureListener);

        addView(imageView);
        addView(clipView);
        addView(assistView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode. Each child is measured to exactly this size,
        // so the image and both overlays share one coordinate space and the letterbox math in each
        // overlay lines up with the ImageView's FIT_CENTER placement.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        imageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        assistView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        clipView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        // Every child fills the whole view from its origin, which the overlays' centring math
        // assumes.
        UiUtils.layoutView(imageView, 0, 0, w, h);
        UiUtils.layoutView(assistView, 0, 0, w, h);
        UiUtils.layoutView(clipView, 0, 0, w, h);
    }


    /**
     * Ignored by this view.
     */
    @Override
    public void onCameraCapturing(int timeLeft) {

    }

    @Override
    public void onCameraLiveViewStatusChanged() {
        // Called from show() and through the DSLREventHandler interface. Outside live view it
        // clears the picture; inside it queues vendor-specific property reads and resets state for
        // a fresh stream.
        DSLRClient dslrClient = DSLRClient.instance();
        // Outside live view the view shows no image and a transparent background.
        if (dslrClient.cameraInfo == null || !Utils.hasAttribute(dslrClient.cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
            imageView.setImageDrawable(null);
            setBackgroundResource(R.color.transparent);
        } else {
            // Nikon cameras read property -11869, and onCommandExecuted keeps its result for pinch
            // zoom. Canon cameras read vendor property -11821, which getCanonEOSFocusInfo decodes
            // into imageSize. Each read is queued only if the camera reports the property as
            // supported.
            if (dslrClient.cameraInfo.isNikonCamera()) {
                boolean supported = dslrClient.cameraInfo.supportProperty((short) -11869);
                if (supported) {
                    CommandItem item = new CommandItem((byte) -123, this, this);
                    item.parameters.add((short) -11869);
                    dslrClient.addCommand(item);
                }
            }

            if (dslrClient.cameraInfo.isCanonCamera()) {
                boolean supported = dslrClient.cameraInfo.supportVendorProperty((short) -11821);
                if (supported) {
                    CommandItem item = new CommandItem((byte) -123, this, this);
                    item.parameters.add((short) -11821);
                    dslrClient.addCommand(item);
                }
            }

            // The size becomes unknown until the next frame or the Canon focus info supplies it,
            // so a focus box scaled for an earlier stream is not drawn.
            imageSize.set(0, 0);
            setBackgroundResource(R.color.liveViewBackground);

            // The hint flag is set and persisted the first time live view is seen, and later
            // passes skip the save.
            if (!Setting.instance().showHint3) {
                Setting.instance().showHint3 = true;
                Setting.save();
            }
        }
        // Canon zoom steps in onZoom count from the level DSLRClient last recorded, not from a
        // stale local value.
        zoomRatio = dslrClient.lvZoomRatio;

        // Command -2 reports back to onCommandExecuted. Its branch checks the live-view state
        // again when the command completes, repeats the property reads, and adds command -21.
        dslrClient.addCommand(new CommandItem((byte) -2, this, this));
        if (dslrClient.cameraInfo == null || !Utils.hasAttribute(dslrClient.cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Clearing running makes runThread leave its loop after its current 20 ms sleep; stopTest also
     * ends any TestTask loop and resets smartMode.
     */
    public void close() {
        running = false;
        stopTest();
    }

    private long lastTimestamp = 0;


    /**
     * Runs on the handler's thread once per tick. It takes at most one queued image each time, and
     * returns early when nothing is queued or no camera is connected.
     */
    private void updateLiveViewImage() {
        LiveViewImage lvImage = DSLRClient.instance().dequeueLiveViewImage();
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (lvImage == null || cameraInfo == null) {
            return;
        }

        // The reset comes before the bitmap check, so an image without a bitmap leaves no focus
        // frame from an earlier image behind.
        focusFrame.reset();
        Bitmap bmp = lvImage.getImage();
        if (bmp == null) return;

        if (cameraInfo.isCanonCamera()) {
            int lvZoomRatio = DSLRClient.instance().lvZoomRatio;
        }

        // imageSize holds the camera-coordinate size reported with the image, while liveImageSize
        // below holds the bitmap's pixel size; the focus frame is converted from the first to the
        // second.
        imageSize.set(lvImage.imageWidth, lvImage.imageHeight);
        focusFrame.set(lvImage.focusX, lvImage.focusY, lvImage.focusWidth, lvImage.focusHeight);
        imageView.setImageBitmap(bmp);
        if (cameraInfo.isCanonCamera()) {
            int zoom = lvImage.zoom;
        }

        // Both overlays compare the new size with their stored one and redraw only when it
        // changed.
        liveImageSize.set(bmp.getWidth(), bmp.getHeight());
        assistView.setLiveImageSize(liveImageSize);
        clipView.setLiveImageSize(liveImageSize);

        // draw focus area
        if (imageSize.width == 0 || imageSize.height == 0) return;
        // Example: with an imageSize of 6000x4000, a bitmap of 960x640 and focusFrame.x = 3000, rx
        // = 3000 / 6000 * 960 = 480 bitmap pixels. ClipView later scales these bitmap coordinates
        // again to screen pixels.
        float rx = (float) focusFrame.x / imageSize.width * liveImageSize.width;
        float ry = (float) focusFrame.y / imageSize.height * liveImageSize.height;
        float rw = (float) focusFrame.width / imageSize.width * liveImageSize.width;
        float rh = (float) focusFrame.height / imageSize.height * liveImageSize.height;

        // setFocus invalidates ClipView only if the rectangle differs from the one it already
        // holds.
        clipView.setFocus(new RectF(rx, ry, rw, rh));

    }

    /**
     * _testing stays true from startTest until TestTask's loop has finished, so only one task runs
     * at a time. _testRunning is the loop's run flag, which stopTest clears.
     */
    private boolean _testing = false;
    private boolean _testRunning = false;
    private boolean _tuning = false;
    private boolean _tune_iso = false;

    /**
     * Background scene test. The constructor queues one property read whose result feeds
     * DSLRHelper. doInBackground then repeatedly passes the newest _testImage to the helper until
     * it is stopped.
     */
    private class TestTask extends AsyncTask<Void, Void, Void> {

        private DSLRHelper helper = null;
        /**
         * Receives the property list from the read queued in the constructor. The null check
         * covers the helper being closed and nulled by doInBackground after the loop ends.
         */
        private OnCommandExecutedListener updateSettings = new OnCommandExecutedListener() {
            @Override
            public void onCommandExecuted(CommandItem item) {
                synchronized (this) {
                    if (helper != null)
                    {
                        helper.setProperties((List<PropertyInfo>) item.result);
                    }
                }
            }
        };

        /**
         * Runs on the thread that calls startTest. It builds one -123 command with requiredState 3
         * that lists only the properties this camera reports as supported for its vendor.
         */
        public TestTask() {
            helper = new DSLRHelper();
            DSLRClient dslrClient = DSLRClient.instance();
            CameraInfo cameraInfo = dslrClient.cameraInfo;
            CommandItem item = new CommandItem((byte) -123, this, updateSettings);
            item.requiredState = 3;
            if (cameraInfo.isCanonCamera()) {
                final short[] props = {(short) -12031, (short) -12030, (short) -12029};

                for (short prop : props) {
                    if (cameraInfo.supportProperty(prop)) {
                        item.parameters.add(prop);
                    }
                }
            }

            if (cameraInfo.isSonyCamera()) {
                final short[] props = {(short) 20487, (short) -11763, (short) -11746};

                for (short prop : props) {
                    if (cameraInfo.supportProperty(prop)) {
                        item.parameters.add(prop);
                    }
                }
            }

            if (cameraInfo.isNikonCamera()) {
                if (cameraInfo.supportProperty((short) 20487)) {
                    item.parameters.add((short) 20487);
                }
                // For Nikon, -12032 is used when supported, and 20493 is used only as the
                // alternative when it is not.
                if (cameraInfo.supportProperty((short) -12032)) {
                    item.parameters.add((short) -12032);
                } else if (cameraInfo.supportProperty((short) 20493)) {
                    item.parameters.add((short) 20493);
                }
                if (cameraInfo.supportProperty((short) 20495)) {
                    item.parameters.add((short) 20495);
                }
            }
            // One command carries all the selected properties, and its result arrives through
            // updateSettings.
            dslrClient.addCommand(item);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DSLRClient dslrClient = DSLRClient.instance();
            CameraInfo cameraInfo = dslrClient.cameraInfo;
            long timestamp = System.currentTimeMillis();

            // Ends when stopTest clears _testRunning, or on the first pass after
            // DSLRClient.smartMode becomes 0.
            while (_testRunning) {
                if (dslrClient.smartMode == 0) break;
                synchronized (helper) {
                    // Until updateSettings has delivered the properties, the loop starts over
                    // without testing any image.
                    if (helper.propertyInfos == null) continue;
                }

                // avail test image
                Bitmap image;
                // The image is read under syncObj and then tested outside the lock, so whoever
                // writes _testImage is held up only for the swap.
                synchronized (syncObj) {
                    image = _testImage;
                }
                // With no image waiting, the loop polls every 100 ms.
                if (image == null) {
                    Utils.sleep(100);
                    continue;
                }

                helper.testImage(image);

                // lastTimestamp records the time of the last pass in which tuneScene returned
                // true.
                if (helper.tuneScene()) {
                    lastTimestamp = System.currentTimeMillis();
                }

                // Clearing the slot makes each image be tested only once; the next pass waits for
                // a new one.
                synchronized (syncObj) {
                    _testImage = null;
                }
            }

            // The helper is closed and nulled under the same kind of guard updateSettings uses, so
            // no late property result reaches a closed helper.
            synchronized (this) {
                helper.close();
                helper = null;
            }

            // Clearing this lets startTest launch a new task.
            _testing = false;

            return null;
        }
    }

    /**
     * Either change ends TestTask's loop. smartMode 0 also stops ClipView drawing the crop box and
     * makes canDrag refuse drags.
     */
    private void stopTest() {
        _testRunning = false;
        DSLRClient.instance().smartMode = 0;
    }

    /**
     * Needs a connected camera, and does nothing while an earlier task is still running. The
     * thread-pool executor lets the task run alongside other AsyncTasks.
     */
    private void startTest() {
        if (DSLRClient.instance().cameraInfo == null) return;
        if (_testing) return;
        _testing = true;
        _testRunning = true;
        new TestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The running flag guards against a second refresh thread. onCameraLiveViewStatusChanged runs
     * before the thread starts, so background and property reads match the current state.
     */
    public void show() {
        if (running) return;
        running = true;
        onCameraLiveViewStatusChanged();
        new Thread(runThread).start();
    }

    private boolean running = false;

    /**
     * Sends message 100 every 20 ms, so at most about 50 refreshes a second, until close() clears
     * running.
     */
    Runnable runThread = new Runnable() {

        @Override
        public void run() {
            while (running) {
                uiHandler.sendEmptyMessage(100);
                Utils.sleep(20);
            }
            Log.d(TAG, "");
        }
    };
    /**
     * A Handler created without a Looper binds to the thread that constructs the view, so
     * handleMessage and everything it calls run on that thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // The focus/crop box is redrawn on every tick even when DSLRClient is not in live
                // view; new images are pulled only in live view.
                clipView.postInvalidate();
                if (!DSLRClient.instance().inLiveView) return;
                updateLiveViewImage();
            }
        }
    };

    boolean is_panning = false;

    @Override
    public void onCommandExecuted(CommandItem item) {
        // Ends early when no camera is connected, so no command result is handled then.
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return;

        DSLRClient dslrClient = DSLRClient.instance();

        // A -123 result that holds exactly one PropertyInfo is sent on by code: -11869 is kept for
        // onZoom, and -11821 is decoded by getCanonEOSFocusInfo. Lists of other sizes are ignored
        // here.
        if (item.command == -123 && item.result instanceof List<?>) {
            List<PropertyInfo> list = (List<PropertyInfo>) item.result;
            if (list.size() == 1) {
                PropertyInfo propInfo = list.get(0);
                if (propInfo.code == -11869) {
                    propertyInfo = propInfo;
                }
                if (propInfo.code == -11821) {
                    getCanonEOSFocusInfo(item);
                }
            }
        }

        // Result of the -2 command queued by onCameraLiveViewStatusChanged. It uses the camera
        // state at completion time to choose between entering live view and clearing the picture.
        if (item.command == -2) {
            if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
                // Checks vendorExtensionID 0x0A here where onCameraLiveViewStatusChanged checks
                // isNikonCamera, and 0x0B below where it checks isCanonCamera; the properties
                // requested are the same.
                if (cameraInfo.vendorExtensionID == 0x0A) {
                    boolean supported = cameraInfo.supportProperty((short) -11869);
                    if (supported) {
                        CommandItem item1 = new CommandItem((byte) -123, this, this);
                        item1.parameters.add((short) -11869);
                        dslrClient.addCommand(item1);
                    }
                }

                if (dslrClient.cameraInfo.vendorExtensionID == 0x0B) {
                    boolean supported = dslrClient.cameraInfo.supportVendorProperty((short) -11821);
                    if (supported) {
                        CommandItem item1 = new CommandItem((byte) -123, this, this);
                        item1.parameters.add((short) -11821);
                        dslrClient.addCommand(item1);
                    }
                }
                imageSize.set(0, 0);
                setBackgroundResource(R.color.liveViewBackground);
                // Command -21 is queued only on this path, with no listener, so its result is not
                // read by this view.
                dslrClient.addCommand(new CommandItem((byte) -21, null, null));
                if (!Setting.instance().showHint3) {
                    Setting.instance().showHint3 = true;
                    Setting.save();
                }
            } else {
                imageView.setImageDrawable(null);
                setBackgroundResource(R.color.transparent);
            }
        }
    }

    /**
     * Decodes the Canon focus-info property. The header sets imageSize; after it come four arrays
     * of fSize 16-bit entries and then a bit array read per frame. Data whose list is not exactly
     * one entry, or whose bytes are null, is ignored.
     */
    private void getCanonEOSFocusInfo(CommandItem item) {
        List<PropertyInfo> list = (List<PropertyInfo>) item.result;
        if (list.size() != 1) return;
        PropertyInfo propertyDesc = list.get(0);
        byte[] data = propertyDesc.currentValue.data;
        if (data == null) return;
        int pos = 0;

        // Header fields, in order: a 32-bit value at 0, 16-bit values at 4 and 6, then fSize at 8
        // and fNum at 10, both masked to unsigned.
        int frameW = ByteUtils.bytesToInt32(data, pos);
        pos += 4;
        int frameH = ByteUtils.bytesToInt16(data, pos);
        pos += 2;
        int frameNum2 = ByteUtils.bytesToInt16(data, pos);
        pos += 2;
        int fSize = 0, fNum = 0;
        fSize = ByteUtils.bytesToInt16(data, pos) & 0xffff;
        pos += 2;
        fNum = ByteUtils.bytesToInt16(data, pos) & 0xffff;
        pos += 2;

        // These fields are read at fixed offsets 0x0c to 0x12, while pos keeps counting, so it
        // reaches 20 (0x14), where the arrays begin.
        int resolutionX = ByteUtils.bytesToInt16(data, 0xc);
        pos += 2;
        int resolutionY = ByteUtils.bytesToInt16(data, 0xe);
        pos += 2;
        int width = ByteUtils.bytesToInt16(data, 0x10) & 0xffff;
        pos += 2;
        int height = ByteUtils.bytesToInt16(data, 0x12) & 0xffff;
        pos += 2;
        // The bit array follows the four arrays of fSize 16-bit values, which take 8 * fSize
        // bytes. Example: fSize = 3 gives heights at 20-25, widths at 26-31, x at 32-37, y at
        // 38-43 and sOffset = 44.
        int sOffset = pos + (4 * 2 * fSize);
        // imageSize is set before the frame-count check, so a header with no frames still updates
        // the coordinate space used by taps and the focus overlay.
        imageSize.set(width, height);
        if (fNum == 0) return;

        for (int i = 0; i < fNum; i++) {
            // Entry i of each array sits at i * 2 from that array's start; the arrays are stored
            // in the order height, width, x, y.
            int x = ByteUtils.bytesToInt16(data, i * 2 + pos + 4 * fSize); //フォーカス枠の左上x座標
            int y = ByteUtils.bytesToInt16(data, i * 2 + pos + 6 * fSize); //フォーカス枠の左上y座標
            int w = ByteUtils.bytesToInt16(data, i * 2 + pos + 2 * fSize); //フォーカス枠の幅
            int h = ByteUtils.bytesToInt16(data, i * 2 + pos + 0 * fSize); //フォーカス枠の高さ
            // A bit selected from i is tested in a 32-bit word read from the array at sOffset, and
            // a non-zero result marks the frame as focused.
            int dotid = 1 << (i % 7);
            int dotidx = i / 8;
            int r1 = sOffset + dotidx;//枠点灯情報配列のアドレス
            int dot = ByteUtils.bytesToInt32(data, r1) & dotid;
            boolean focused = dot != 0;
        }
    }

    /**
     * Handles single-finger gestures. A press on a crop handle starts a drag, a tap elsewhere
     * dismisses the view, and a long press moves the focus point.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        private boolean dragging = false;

        @Override
        public boolean onDown(MotionEvent e) {
            // A press that lands on a crop handle turns DSLRClient.autoRecognize off.
            dragging = false;
            dragging = clipView.canDrag(e);
            if (dragging) {
                DSLRClient.instance().autoRecognize = false;
            }
            return dragging;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap that ends a drag only releases the handle; any other tap asks the listener to
            // dismiss the view.
            if (dragging) {
                clipView.endDragging();
                dragging = false;
            } else {
                if (onViewDismissListener != null) {
                    onViewDismissListener.onViewDismissed(LiveView.this, null);
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The offset passed is the total movement since the press (e2 minus e1), not the
            // per-event distance, because dragClip applies it to the rectangle saved at press
            // time.
            if (dragging) {
                Log.d(TAG, "x1:" + e1.getX() + " x2:" + e2.getX() + " y1:" + e1.getY() + " y2:" + e2.getY());
                clipView.dragClip(e2.getX() - e1.getX(), e2.getY() - e1.getY());
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are ignored while a handle is held, so resizing the crop box does not
            // also move the focus point.
            if (dragging) return;
            Point pt = new Point((int) e.getX(), (int) e.getY());
            onChangeFocusArea(pt);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };
    /**
     * Only the start and end spans matter; the zoom is decided once, when the pinch ends.
     */
    private ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        private float start_pan = 0.0f;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The span at the start of the pinch is the baseline for the ratio computed in
            // onScaleEnd.
            start_pan = detector.getCurrentSpan();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Example: fingers spreading from 200 px to 300 px give 1.5, which zooms in; 300 to
            // 200 gives about 0.67, which zooms out. onZoom ignores ratios between 0.9 and 1.1.
            float zoomRatio = detector.getCurrentSpan() / start_pan;
            onZoom(zoomRatio);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        if (cameraInfo == null) return false;
        // Both detectors get every event, but only in live view. Otherwise the
        // event is not consumed.
        if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);

            // Consuming the down event is what makes Android deliver the rest of the gesture to
            // this view, so both detectors see complete gestures.
            return true;
        } else
            return false;
    }

    /**
     * Turns a pinch ratio into one zoom step, using a property write for Nikon and a Canon
     * operation. Nothing is sent outside live view or for ratios within 0.9 to 1.1.
     */
    private void onZoom(float zoomRatio) {
        DSLRClient dslrClient = DSLRClient.instance();
        CameraInfo cameraInfo = dslrClient.cameraInfo;
        if (cameraInfo == null) return;
        if (!Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) return;

        if (cameraInfo.isNikonCamera()) {
            // No zoom is sent until -11869 has been read again, or when its isSet field is 0.
            if (propertyInfo == null || propertyInfo.isSet == 0x00) {
                return;
            }
            CommandItem item = new CommandItem((byte) -126, null, null);
            item.requiredState = 3;
            // The command must end with exactly three parameters, code, data type and new value;
            // the check further down drops it when no value was added.
            item.parameters.add(propertyInfo.code);
            item.parameters.add(propertyInfo.dataType);
            // Any flag other than 0x01 is read as a list of allowed values, stepped by index; flag
            // 0x01 is read as a range of min, max and step in values[0] to values[2].
            if (propertyInfo.flag != 0x01) {
                int idx = 0;
                // When the current value is not in the list, idx stays 0 and the step is taken
                // from the first entry.
                for (int i = 0; i < propertyInfo.values.length; ++i) {
                    if (propertyInfo.values[i].value == propertyInfo.currentValue.value) {
                        idx = i;
                        break;
                    }
                }
                PropertyValue nextValue = null;
                // Pinching in picks the previous value and pinching out the next one; at either
                // end of the list no value is added, so no command is sent. Example: with five
                // values and the current one at index 4, zooming out adds values[3] and zooming in
                // adds nothing.
                if (zoomRatio < 0.9 && idx > 0) {
                    nextValue = propertyInfo.values[idx - 1];
                }
                if (zoomRatio > 1.1 && idx < propertyInfo.values.length - 1) {
                    nextValue = propertyInfo.values[idx + 1];
                }
                // A data type of -1 adds no value here, so the command is dropped by the size
                // check.
                if (nextValue != null && propertyInfo.dataType != -1) {
                    item.parameters.add(nextValue.value);
                }
            } else {
                PropertyValue min = propertyInfo.values[0];
                PropertyValue max = propertyInfo.values[1];
                PropertyValue step = propertyInfo.values[2];
                // Example: min 0, max 100, step 10 and current 30 give idx 3. Zooming in sends 40,
                // which is within max, and zooming out sends 20. At current 100, zooming in would
                // give 110, which is not sent.
                long idx = (propertyInfo.currentValue.value - min.value) / step.value;
                if (zoomRatio < 0.9 && idx > 0) {
                    long v = min.value + (idx - 1) * step.value;
                    if (v >= min.value) {
                        item.parameters.add(v);
                    }
                }
                if (zoomRatio > 1.1) {
                    long v = min.value + (idx + 1) * step.value;
                    if (v <= max.value) {
                        item.parameters.add(v);
                    }
                }
            }

            // Three parameters means a new value was added; otherwise nothing is queued and
            // propertyInfo is kept.
            if (item.parameters.size() != 0x03) return;

            dslrClient.addCommand(item);
            // Cleared so that no further zoom is sent until the property has been read again
            // through liveViewZoomRatioRead.
            propertyInfo = null;
            // Queues a fresh read of -11869 whose result liveViewZoomRatioRead stores, which
            // allows the next pinch.
            if (cameraInfo.isNikonCamera()) {
                boolean supported = cameraInfo.supportProperty((short) -11869);
                if (supported) {
                    CommandItem item1 = new CommandItem((byte) -123, this, liveViewZoomRatioRead);
                    item1.parameters.add((short) -11869);
                    dslrClient.addCommand(item1);
                }
            }
        } else if (cameraInfo.isCanonCamera()) {
            // Only cameras that report operation -28328 as supported get a zoom; others ignore the
            // pinch.
            boolean support = cameraInfo.supportOperation((short) -28328);
            if (support) {
                int ratio = this.zoomRatio;

                // Example: level 2 with a ratio of 1.5 becomes 3. Level 3 with another pinch out
                // gives 4, which is clamped back to 3, so the same magnification is sent again.
                if (zoomRatio < 0.9) ratio--;
                if (zoomRatio > 1.1) ratio++;

                if (ratio < 1) ratio = 1;
                if (ratio > 3) ratio = 3;

                // The level is stored before the command completes; canonEOSZoomed later copies it
                // into DSLRClient.lvZoomRatio.
                this.zoomRatio = ratio;
                // Levels 1, 2 and 3 are sent as 1, 5 and 10.
                switch (ratio) {
                    case 1:
                        ratio = 1;
                        break;
                    case 2:
                        ratio = 5;
                        break;
                    case 3:
                        ratio = 10;
                        break;
                }
                // Parameters: the operation code, a zero byte and the magnification.
                // canonEOSZoomed receives the result.
                CommandItem item = new CommandItem((byte) -124, this, canonEOSZoomed);
                item.requiredState = 1;
                item.parameters.add((short) -28328);
                item.parameters.add((byte) 0x00);
                item.parameters.add(ratio);
                dslrClient.addCommand(item);
            }
        }
    }

    /**
     * Maps a long press from view pixels to camera coordinates and queues a focus-point command.
     * Nothing happens outside live view, before a frame has been shown, or when the press falls
     * outside the picture.
     */
    private void onChangeFocusArea(Point location) {
        DSLRClient dslrClient = DSLRClient.instance();
        CameraInfo cameraInfo = dslrClient.cameraInfo;
        if (cameraInfo == null || !Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) return;

        float vgWidth = imageView.getMeasuredWidth();
        float vgHeight = imageView.getMeasuredHeight();

        if (vgWidth == 0 || liveImageSize.width == 0) {
            return;
        }

        // Same letterbox as FIT_CENTER. Example: a 960x640 bitmap in a 1080x1920 view gives pan =
        // max(0.889, 0.333) = 0.889, a shown picture of 1080x720, and bars of 600 px above and
        // below.
        float pan = Math.max((float) liveImageSize.width / vgWidth, (float) liveImageSize.height / vgHeight);
        float rectWidth = (float) liveImageSize.width / pan;
        float rectHeight = (float) liveImageSize.height / pan;
        float x = location.x - (vgWidth - rectWidth) / 2.0f;
        float y = (float) location.y - (vgHeight - rectHeight) / 2.0f;

        // Presses in the letterbox bars are ignored.
        if (x < 0 || y < 0 || x > rectWidth || y > rectHeight) {
            return;
        }


        float lvW = (float) imageSize.width;
        float lvH = (float) imageSize.height;

        // Continuing the example with imageSize 6000x4000: a press at (540, 960) gives x = 540 and
        // y = 360, so afX = 540 / 1080 * 6000 = 3000 and afY = 360 / 720 * 4000 = 2000. If
        // imageSize is still 0, both come out as 0.
        float afX = x / rectWidth * lvW;
        float afY = y / rectHeight * lvH;
        // For Canon cameras the point is moved back by half the current focus frame, so the
        // frame's top-left is sent rather than its centre; negative results are then clamped to 0.
        if (dslrClient.cameraInfo.isCanonCamera()) {
            afX = afX - (float) (focusFrame.width / 2);
            afY = afY - (float) (focusFrame.height / 2);
        }
        if (afX < 0) afX = 0;
        if (afY < 0) afY = 0;


        // Command 50 carries the point truncated to integers and a third parameter of 1. Cameras
        // other than Canon also get command 48 queued right after it.
        CommandItem item = new CommandItem((byte) 50, null, null);
        item.parameters.add((int) afX);
        item.parameters.add((int) afY);
        item.parameters.add(1);
        dslrClient.addCommand(item);

        if (!dslrClient.cameraInfo.isCanonCamera()) {
            dslrClient.addCommand(new CommandItem((byte) 48, null, null));
        }

        // The sound plays as soon as the commands are queued, not when they complete.
        SoundEffect.play(SoundEffect.SOUND_CAMERA_FOCUS);
    }

    /**
     * Guards _testImage, which TestTask reads and clears on its background thread.
     */
    private Object syncObj = new Object();
    private Bitmap _testImage = null;

    /**
     * Call after changing DSLRClient.composeMethod; AssistView does not redraw on its own for each
     * frame.
     */
    public void updateComposeRules() {
        assistView.invalidate();
    }

    /**
     * Draws the composition guide chosen by DSLRClient.composeMethod in green, over the
     * letterboxed area the bitmap fills, and outlines that area too.
     */
    public class AssistView extends View {

        /**
         * Bitmap pixel size; while it is zero nothing is drawn, because the letterbox cannot be
         * computed.
         */
        private Size size;

        public AssistView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            size = new Size();
        }

        /**
         * Redraws when the bitmap size changes.
         */
        public void setLiveImageSize(Size size) {
            // Relies on Size.equals comparing dimensions, so the guide is redrawn only when the
            // bitmap size actually changes.
            if (!this.size.equals(size)) {
                this.size.set(size);
                postInvalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // compose image
            DSLRClient dslrClient = DSLRClient.instance();

            // composeMethod 0 means no guide. Values not listed below draw nothing either.
            if (dslrClient.composeMethod == 0 || size.width == 0 || size.height == 0) return;
            int vgWidth = canvas.getWidth();
            int vgHeight = canvas.getHeight();

            // Example: a 960x640 bitmap on a 1080x1920 canvas gives pan 0.889 and a 1080x720 guide
            // area centred vertically, the same area that FIT_CENTER fills.
            float pan = Math.max((float) size.width / vgWidth, (float) size.height / vgHeight);

            float rectWidth = (float) size.width / pan;
            float rectHeight = (float) size.height / pan;
            // lines
            if (dslrClient.composeMethod == 10) {
                drawLine1(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 11) {
                drawLine2(canvas, rectWidth, rectHeight);
            }
            // grids
            if (dslrClient.composeMethod == 20) {
                drawGrid1(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 21) {
                drawGrid2(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 22) {
                drawGrid3(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 23) {
                drawGrid4(canvas, rectWidth, rectHeight);
            }
            // 黄金値構図
            if (dslrClient.composeMethod == 30) {
                drawGoldenSection1(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 31) {
                drawGoldenSection2(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 32) {
                drawGoldenSection3(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 33) {
                drawGoldenSection4(canvas, rectWidth, rectHeight);
            }
            // Triangle
            if (dslrClient.composeMethod == 40) {
                drawTriangle1(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 41) {
                drawTriangle2(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 42) {
                drawTriangle3(canvas, rectWidth, rectHeight);
            }
            if (dslrClient.composeMethod == 43) {
                drawTriangle4(canvas, rectWidth, rectHeight);
            }

        }

        /**
         * Draws a golden spiral of seven quarter arcs, each with radius smaller by a factor of the
         * golden ratio, starting with its centre at the left frame's golden division and sweeping
         * with negative angles.
         */
        private void drawGoldenSection1(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float g = 1.618034f;
            float g2 = 2.618034f;
            // spiral of quarter arcs, each radius shrinking by the golden ratio
            float resizeW = rectWidth / g2 * g;
            // Because g2 is the golden ratio squared, rectWidth / g2 * g equals rectWidth divided
            // by the ratio; for a 1080 px frame that gives 667.5 px.
            float widthPlus = resizeW;
            float heightPlus = (rectHeight - resizeW) / 2.0f;
            float step;
            Path path = new Path();

            float aw = fx + widthPlus;
            float ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, -90);

            // Each step is the previous radius divided by g2, and the new radius is g times that
            // step, so 667.5 gives a step of about 255 and a radius of about 412.5. The centre
            // then moves by the step along the next side.
            step = resizeW / g2;
            resizeW = g * step;
            heightPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 90, -90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, -90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 270, -90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, -90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 90, -90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, -90);

            canvas.drawPath(path, paint);

            canvas.drawRect(fx, fy, fx + rectWidth, fy + rectHeight, paint);
        }

        /**
         * Same spiral turned over vertically: it starts with its centre lower by one radius and
         * sweeps with positive angles, so it curls the other way.
         */
        private void drawGoldenSection2(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float g = 1.618034f;
            float g2 = 2.618034f;
            float resizeW = rectWidth / g2 * g;
            float widthPlus = resizeW;
            float heightPlus = (rectHeight - resizeW) / 2.0f + resizeW;
            float step;
            Path path = new Path();

            float aw = fx + widthPlus;
            float ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, 90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 270, 90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, 90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 90, 90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, 90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 270, 90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, 90);

            canvas.drawPath(path, paint);

            canvas.drawRect(fx, fy, fx + rectWidth, fy + rectHeight, paint);
        }

        /**
         * Mirror of the first spiral: it starts with its centre at rectWidth minus the radius, on
         * the right-hand division, and moves the centre the opposite way along x.
         */
        private void drawGoldenSection3(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float g = 1.618034f;
            float g2 = 2.618034f;
            float resizeW = rectWidth / g2 * g;
            float widthPlus = rectWidth - resizeW;
            float heightPlus = (rectHeight - resizeW) / 2.0f;
            float step;
            Path path = new Path();

            float aw = fx + widthPlus;
            float ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, 90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 90, 90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, 90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 270, 90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, 90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 90, 90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, 90);

            canvas.drawPath(path, paint);

            canvas.drawRect(fx, fy, fx + rectWidth, fy + rectHeight, paint);
        }

        /**
         * Right-hand spiral that starts lower by one radius and sweeps with negative angles,
         * giving the fourth orientation.
         */
        private void drawGoldenSection4(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float g = 1.618034f;
            float g2 = 2.618034f;
            float resizeW = rectWidth / g2 * g;
            float widthPlus = rectWidth - resizeW;
            float heightPlus = (rectHeight - resizeW) / 2.0f + resizeW;
            float step;
            Path path = new Path();

            float aw = fx + widthPlus;
            float ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, -90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 270, -90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, -90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 90, -90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus += step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 0, -90);

            step = resizeW / g2;
            resizeW = g * step;
            heightPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 270, -90);

            step = resizeW / g2;
            resizeW = g * step;
            widthPlus -= step;
            aw = fx + widthPlus;
            ah = fy + heightPlus;
            path.addArc(new android.graphics.RectF(aw - resizeW, ah - resizeW, aw + resizeW, ah + resizeW), 180, -90);

            canvas.drawPath(path, paint);

            canvas.drawRect(fx, fy, fx + rectWidth, fy + rectHeight, paint);
        }

        /**
         * Diagonal from top-left to bottom-right plus the perpendicular from the bottom-left
         * corner onto it. With theta = atan(w / h) and d the diagonal length, the foot of the
         * perpendicular is at (w*h*h / d^2, h^3 / d^2).
         */
        private void drawTriangle1(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);


            // Example: w = 4, h = 3, d = 5 give sec = 2.4, ex = 1.44 and ey = 3 - 1.92 = 1.08,
            // which lies on the diagonal, since 1.08 / 1.44 = 3 / 4.
            double theta = (float) Math.atan(rectWidth / rectHeight);
            float sec = (float) (Math.sin(theta) * rectHeight);
            float ex = (float) (Math.cos(theta) * sec);
            float ey = rectHeight - (float) (Math.sin(theta) * sec);
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;


            canvas.drawLine(fx + 0.0f, fy + 0.0f, right, bottom, paint);
            canvas.drawLine(fx + 0.0f, bottom, fx + ex, fy + ey, paint);
            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * Same diagonal, with the perpendicular dropped from the top-right corner; its foot is at
         * w - ex across and ey = w*w*h / d^2 down.
         */
        private void drawTriangle2(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);


            double theta = (float) Math.atan(rectWidth / rectHeight);
            float sec = (float) (Math.sin(theta) * rectHeight);
            float ex = (float) (Math.cos(theta) * sec);
            float ey = (float) (Math.sin(theta) * sec);
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;


            canvas.drawLine(fx + 0.0f, fy + 0.0f, right, bottom, paint);
            canvas.drawLine(right, fy + 0.0f, right - ex, fy + ey, paint);
            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * Anti-diagonal from top-right to bottom-left, with the perpendicular from the top-left
         * corner ending at (ex, ey).
         */
        private void drawTriangle3(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);


            double theta = (float) Math.atan(rectWidth / rectHeight);
            float sec = (float) (Math.sin(theta) * rectHeight);
            float ex = (float) (Math.cos(theta) * sec);
            float ey = (float) (Math.sin(theta) * sec);
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;


            canvas.drawLine(right, fy + 0.0f, fx + 0.0f, bottom, paint);
            canvas.drawLine(fx + 0.0f, fy + 0.0f, fx + ex, fy + ey, paint);

            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * Anti-diagonal with the perpendicular from the bottom-right corner; its foot mirrors the
         * one in drawTriangle3 through the centre of the frame.
         */
        private void drawTriangle4(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);


            double theta = (float) Math.atan(rectWidth / rectHeight);
            float sec = (float) (Math.sin(theta) * rectHeight);
            float ex = (float) (Math.cos(theta) * sec);
            float ey = (float) (Math.sin(theta) * sec);
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;


            canvas.drawLine(right, fy + 0.0f, fx + 0.0f, bottom, paint);
            canvas.drawLine(fx + (rectWidth - ex), fy + (rectHeight - ey), right, bottom, paint);

            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * Two centre lines, one vertical and one horizontal, that split the frame into quarters.
         */
        private void drawGrid1(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float right = rectWidth + fx;
            float bottom = fy + rectHeight;
            // center
            float cx = fx + rectWidth / 2.0f;
            canvas.drawLine(cx, fy + 0.0f, cx, bottom, paint);

            float cy = fy + rectHeight / 2.0f;
            canvas.drawLine(fx + 0.0f, cy, right, cy, paint);

            canvas.drawRect(fx, fy, right, bottom, paint);
        }


        /**
         * Two horizontal and two vertical lines at fractions 0.38016918 and 0.61513156 of the
         * frame.
         */
        private void drawGrid2(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;

            float ly = rectHeight * 0.38016918f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);

            ly = rectHeight * 0.61513156f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);


            float lx = rectWidth * 0.38016918f + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            lx = rectWidth * 0.61513156f + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * Rule-of-thirds grid: lines at one third and two thirds in each direction.
         */
        private void drawGrid3(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;

            float ly = rectHeight * 0.33333334f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);

            ly = rectHeight * 0.6666667f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);


            float lx = rectWidth * 0.33333334f + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            lx = rectWidth * 0.6666667f + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * Four-by-four grid: lines at a quarter, a half and three quarters of each side.
         */
        private void drawGrid4(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);

            float cx2 = rectWidth * 0.5f;
            float cx3 = rectWidth * 0.75f;
            float right = rectWidth + fx;
            float bottom = rectHeight + fy;

            float ly = rectHeight * 0.25f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);

            ly = rectHeight * 0.5f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);

            ly = rectHeight * 0.75f + fy;
            canvas.drawLine(fx + 0.0f, ly, right, ly, paint);


            float lx = rectWidth * 0.25f + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            lx = cx2 + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            lx = cx3 + fx;
            canvas.drawLine(lx, fy + 0.0f, lx, bottom, paint);

            canvas.drawRect(fx, fy, right, bottom, paint);
        }

        /**
         * A single horizontal line through the vertical centre.
         */
        private void drawLine1(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);

            float cy = fy + rectHeight / 2.0f;
            float right = rectWidth + fx;
            canvas.drawLine(fx + 0.0f, cy, right, cy, paint);

            canvas.drawRect(fx, fy, right, fy + rectHeight, paint);
        }

        /**
         * A single vertical line through the horizontal centre.
         */
        private void drawLine2(Canvas canvas, float rectWidth, float rectHeight) {
            float fx = (canvas.getWidth() - rectWidth) / 2.0f;
            float fy = (canvas.getHeight() - rectHeight) / 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1.0f);

            float cx = fx + rectWidth / 2.0f;
            float bottom = rectHeight + fy;
            canvas.drawLine(cx, fy + 0.0f, cx, bottom, paint);

            canvas.drawRect(fx, fy, fx + rectWidth, bottom, paint);
        }
    }

    /**
     * In smart mode (smartMode 1 with sceneMode on) it draws the white crop box from
     * DSLRClient.smart_focus_area with corner handles and lets those handles be dragged. Otherwise
     * it draws the camera's focus frame in green.
     */
    public class ClipView extends View {

        public boolean cropMode = false;
        private RectF focusRect = new RectF();
        Paint paint = new Paint();

        public ClipView(@NonNull Context context) {
            super(context);
            // The stroke width comes from scaledDensity, so the box keeps the same look across
            // screen densities and font-scale settings.
            paint.setStrokeWidth(getResources().getDisplayMetrics().scaledDensity);
            paint.setStyle(Paint.Style.STROKE);
        }

        private Size size = new Size();

        public void setLiveImageSize(Size size) {
            if (!this.size.equals(size)) {
                this.size.set(size);
                postInvalidate();
            }
        }

        /**
         * Draws nothing until a camera is connected, a bitmap size is known and the camera reports
         * live view.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
            if (cameraInfo == null) return;

            int vgWidth = canvas.getWidth();
            int vgHeight = canvas.getHeight();
            if (size.width == 0 || size.height == 0) return;
            if (!Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW)) {
                return;
            }

            float pan = Math.max((float) size.width / vgWidth, (float) size.height / vgHeight);
            if (pan == 0) return;

            // Unlike AssistView, the picture size is truncated to whole pixels here and in canDrag
            // and dragClip, so the three agree on the crop box's screen position.
            float rectWidth = (int) ((float) size.width / pan);
            float rectHeight = (int) ((float) size.height / pan);
            float fx = (vgWidth - rectWidth) / 2.0f;
            float fy = (vgHeight - rectHeight) / 2.0f;
            RectF mapbox = new RectF(fx, fy, rectWidth, rectHeight);

            RectF mapLoc = new RectF();
            // smart_focus_area is in bitmap pixels; sceneMode and smartMode 1 must both be set for
            // it to be shown.
            if (DSLRClient.instance().sceneMode && DSLRClient.instance().smartMode == 1) {
                RectF crop = new RectF();
                crop.set(DSLRClient.instance().smart_focus_area);

                // An x or y of zero counts as unset, and a centred 100x100 box is shown instead.
                // Example: a 960x640 bitmap gives a box at (430, 270). This default is not written
                // back.
                if (crop.x == 0.0f || crop.y == 0.0f) {
                    crop.width = 100.0f;
                    crop.height = 100.0f;
                    crop.x = (size.width - crop.width) / 2;
                    crop.y = (size.height - crop.height) / 2;
                }
                // Sides below 100 bitmap pixels are raised to 100, and that raised size is also
                // written back to the shared area.
                if (crop.width < 100.0f) {
                    crop.width = 100.0f;
                    DSLRClient.instance().smart_focus_area.width = crop.width;
                }
                if (crop.height < 100.0f) {
                    crop.height = 100.0f;
                    DSLRClient.instance().smart_focus_area.height = crop.height;
                }
                // Bitmap-to-screen scaling: with a 960 px wide bitmap shown 1080 px wide, a crop x
                // of 430 maps to 483 px from the left edge of the picture.
                int px = (int) ((crop.x / size.width) * rectWidth);
                int py = (int) ((crop.y / size.height) * rectHeight);
                mapLoc.width = (int) ((crop.width / size.width) * rectWidth);
                mapLoc.height = (int) ((crop.height / size.height) * rectHeight);

                mapLoc.x = mapbox.x + px;
                mapLoc.y = mapbox.y + py;
                paint.setColor(Color.WHITE);
                canvas.drawRect(mapLoc.x, mapLoc.y, mapLoc.right(), mapLoc.bottom(), paint);
                // The marker bitmap is drawn centred on the top-left and bottom-right corners, the
                // two handles that canDrag accepts; it is decoded and recycled on every draw.
                Bitmap edgeMarker = BitmapFactory.decodeResource(getResources(), R.drawable.picker_thumb1);
                canvas.drawBitmap(edgeMarker, mapLoc.x - edgeMarker.getWidth() / 2, mapLoc.y - edgeMarker.getHeight() / 2, paint);
                canvas.drawBitmap(edgeMarker, mapLoc.right() - edgeMarker.getWidth() / 2, mapLoc.bottom() - edgeMarker.getHeight() / 2, paint);
                edgeMarker.recycle();
                edgeMarker = null;
            } else {

                // focusRect is in bitmap pixels (see updateLiveViewImage) and is scaled by the
                // picture size over the bitmap size, then moved by the letterbox offset.
                mapLoc.x = focusRect.x / size.width * mapbox.width;
                mapLoc.y = focusRect.y / size.height * mapbox.height;
                mapLoc.width = focusRect.width / size.width * mapbox.width;
                mapLoc.height = focusRect.height / size.height * mapbox.height;

                mapLoc.x += mapbox.x;
                mapLoc.y += mapbox.y;
                paint.setColor(Color.GREEN);
                canvas.drawRect(mapLoc.x, mapLoc.y, mapLoc.right(), mapLoc.bottom(), paint);

                // Canon frames also get two vertical lines at one quarter and three quarters of
                // their width.
                if (cameraInfo.isCanonCamera()) {
                    float[] xy = new float[]{mapLoc.x + mapLoc.width / 4.0f, mapLoc.y, mapLoc.x + mapLoc.width / 4.0f, mapLoc.y + mapLoc.height};
                    canvas.drawLines(xy, paint);

                    xy = new float[]{mapLoc.x + mapLoc.width * 3.0f / 4.0f, mapLoc.y, mapLoc.x + mapLoc.width * 3.0f / 4.0f, mapLoc.y + mapLoc.height};
                    canvas.drawLines(xy, paint);
                }
            }
        }

        /**
         * Redraws only when the focus rectangle changes; invalidate() is fine here because the
         * handler calls this on the view's thread.
         */
        public void setFocus(RectF focus) {
            if (!focus.equals(focusRect)) {
                focusRect.set(focus);
                this.invalidate();
            }
        }

        // 0: not dragging
        // 1: dragging the top-left corner
        // 2: dragging the bottom-right corner
        private int state = 0;
        /**
         * orect is the crop box in screen pixels when the drag started, and startPoint is the
         * press position. dragClip measures every move from this saved state.
         */
        private RectF orect = new RectF();
        private PointF startPoint = new PointF();

        /**
         * Decides on a press whether a crop handle was hit, rebuilding the same screen box onDraw
         * draws. It returns false outside smart mode or while any size is still zero.
         */
        public boolean canDrag(MotionEvent e) {
            state = 0;
            int vgWidth = getMeasuredWidth();
            int vgHeight = getMeasuredHeight();

            if (size.width == 0 || size.height == 0 || vgWidth == 0 || vgHeight == 0) return false;
            if (DSLRClient.instance().smartMode != 1) return false;

            float pan = Math.max((float) size.width / vgWidth, (float) size.height / vgHeight);

            float rectWidth = (int) ((float) size.width / pan);
            float rectHeight = (int) ((float) size.height / pan);
            float fx = (vgWidth - rectWidth) / 2.0f;
            float fy = (vgHeight - rectHeight) / 2.0f;
            RectF mapbox = new RectF(fx, fy, rectWidth, rectHeight);

            PointF pt = new PointF(e.getX(), e.getY());

            RectF crop = new RectF();
            RectF mapLoc = new RectF();

            // Applies the same defaults and minimum size as onDraw, so the handles are tested
            // where they are drawn.
            crop.set(DSLRClient.instance().smart_focus_area);

            if (crop.x == 0.0f || crop.y == 0.0f) {
                crop.width = 100.0f;
                crop.height = 100.0f;
                crop.x = (size.width - crop.width) / 2;
                crop.y = (size.height - crop.height) / 2;

            }
            if (crop.width < 100.0f) {
                crop.width = 100.0f;
                DSLRClient.instance().smart_focus_area.width = crop.width;
            }
            if (crop.height < 100.0f) {
                crop.height = 100.0f;
                DSLRClient.instance().smart_focus_area.height = crop.height;
            }
            int px = (int) ((crop.x / size.width) * rectWidth);
            int py = (int) ((crop.y / size.height) * rectHeight);
            mapLoc.width = (int) ((crop.width / size.width) * rectWidth);
            mapLoc.height = (int) ((crop.height / size.height) * rectHeight);

            mapLoc.x = mapbox.x + px;
            mapLoc.y = mapbox.y + py;

            // Each handle is a square of side getPixel(40) centred on a corner: rb is around the
            // top-left corner and rt around the bottom-right one.
            RectF rb = new RectF(mapLoc.x - UiUtils.getPixel(20), mapLoc.y - UiUtils.getPixel(20), UiUtils.getPixel(40), UiUtils.getPixel(40));
            RectF rt = new RectF(mapLoc.right() - UiUtils.getPixel(20), mapLoc.bottom() - UiUtils.getPixel(20), UiUtils.getPixel(40), UiUtils.getPixel(40));

            float x = e.getX();
            float y = e.getY();
            if (rb.contains(x, y)) {
                state = 1;
                startPoint.set(x, y);
                orect.set(mapLoc);
            }
            // If a press hits both squares, as on a very small box, the bottom-right handle wins
            // because it is tested last.
            if (rt.contains(x, y)) {
                state = 2;
                startPoint.set(x, y);
                orect.set(mapLoc);
            }

            return state > 0;
        }

        /**
         * Resizes the crop box from one corner by the total drag offset, keeping the box inside
         * the picture and at least 100 bitmap pixels on a side, and writes the result back to
         * smart_focus_area in bitmap pixels.
         */
        public void dragClip(float dx, float dy) {
            if (state == 0) return;

            int vgWidth = getMeasuredWidth();
            int vgHeight = getMeasuredHeight();
            if (size.width == 0 || size.height == 0 || vgWidth == 0 || vgHeight == 0) return;
            if (DSLRClient.instance().smartMode != 1) return;

            float pan = Math.max((float) size.width / vgWidth, (float) size.height / vgHeight);

            float rectWidth = (int) ((float) size.width / pan);
            float rectHeight = (int) ((float) size.height / pan);
            float fx = (vgWidth - rectWidth) / 2.0f;
            float fy = (vgHeight - rectHeight) / 2.0f;
            RectF mapbox = new RectF(fx, fy, rectWidth, rectHeight);
            // The 100-bitmap-pixel minimum in screen pixels: with a 960 px wide bitmap shown 1080
            // px wide, mapMin = 112.5.
            float mapMin = 100.0f / size.width * mapbox.width;

            RectF mapLoc = new RectF();
            if (state == 1) { // resize, top-left corner
                float lx = orect.x + dx;
                float ly = orect.y + dy;
                // The minimum size is applied before the picture-edge clamp, so the edge wins when
                // both apply.
                if (lx > orect.right() - mapMin) lx = orect.right() - mapMin;
                if (ly > orect.bottom() - mapMin) ly = orect.bottom() - mapMin;
                // bound limit
                if (lx < mapbox.x) lx = mapbox.x;
                if (ly < mapbox.y) ly = mapbox.y;

                mapLoc.x = lx - mapbox.x;
                mapLoc.y = ly - mapbox.y;
                mapLoc.width = orect.right() - lx;
                mapLoc.height = orect.bottom() - ly;

                // Converts from screen pixels relative to the picture back to bitmap pixels, the
                // units onDraw and canDrag expect in smart_focus_area.
                mapLoc.x = mapLoc.x / mapbox.width * size.width;
                mapLoc.y = mapLoc.y / mapbox.height * size.height;
                mapLoc.width = mapLoc.width / mapbox.width * size.width;
                mapLoc.height = mapLoc.height / mapbox.height * size.height;

                DSLRClient.instance().smart_focus_area.set(mapLoc);
                invalidate();
            }
            if (state == 2) { // resize, bottom-right corner
                float lx = orect.right() + dx;
                float ly = orect.bottom() + dy;
                // The bottom-right corner may not come closer than mapMin to the fixed top-left
                // corner, nor pass the picture's right or bottom edge.
                if (lx < orect.x + mapMin) lx = orect.x + mapMin;
                if (ly < orect.y + mapMin) ly = orect.y + mapMin;
                // bound limit
                if (lx > mapbox.right()) lx = mapbox.right();
                if (ly > mapbox.bottom()) ly = mapbox.bottom();

                mapLoc.x = orect.x - mapbox.x;
                mapLoc.y = orect.y - mapbox.y;
                mapLoc.width = lx - orect.x;
                mapLoc.height = ly - orect.y;

                mapLoc.x = mapLoc.x / mapbox.width * size.width;
                mapLoc.y = mapLoc.y / mapbox.height * size.height;
                mapLoc.width = mapLoc.width / mapbox.width * size.width;
                mapLoc.height = mapLoc.height / mapbox.height * size.height;

                DSLRClient.instance().smart_focus_area.set(mapLoc);
                invalidate();
            }
        }

        /**
         * Stops dragClip from acting on any more moves until canDrag accepts a new press.
         */
        public void endDragging() {
            state = 0;
        }

    }

    /**
     * Clears propertyInfo before checking the result, so a failed or unexpected read leaves onZoom
     * disabled instead of reusing the old description.
     */
    private OnCommandExecutedListener liveViewZoomRatioRead = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem item) {
            propertyInfo = null;
            if (item.result == null) return;
            List<PropertyInfo> list = (List<PropertyInfo>) item.result;
            if (list.size() != 1) return;
            propertyInfo = list.get(0);
        }
    };

    private OnCommandExecutedListener canonEOSZoomed = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem item) {
            // Records the level only when the completed item carries three parameters, as the one
            // built in onZoom does.
            if (item.parameters.size() != 3) return;

            // lvZoomRatio keeps the zoom level (1 to 3) that onZoom() mapped to the magnification
            // sent, because onCameraLiveViewStatusChanged() reads it back as a level.
            DSLRClient.instance().lvZoomRatio = zoomRatio;
        }
    };

    /**
     * Ignored by this view, like the other empty DSLREventHandler callbacks below.
     */
    @Override
    public void onCameraInfoChanged() {

    }

    @Override
    public void onCameraDevicePropertyChanged(PropertyInfo info) {

    }

    @Override
    public void onCameraCaptureDone(List<Uri> list, int captureID) {

    }

    @Override
    public void onCameraCaptureError(int captureID) {

    }

    @Override
    public void onCameraModeChanged(PropertyInfo info) {

    }
}
