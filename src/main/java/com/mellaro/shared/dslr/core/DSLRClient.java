/*
 * Drives a network-attached camera over a framed binary protocol: each request is a header built
 * by initRequest, and each reply starts with a 34-byte ResponseBase header whose length says how
 * much payload follows. The constructor starts a worker thread that serves download tasks before
 * queued commands, connects lazily, dispatches each CommandItem by its byte code and posts results
 * to handler, so callbacks run on the thread that created the singleton. While the camera reports
 * live view, a second thread reads frames on its own socket and keeps at most one in lvImages for
 * dequeueLiveViewImage. The add methods queue work and release the semaphore the idle worker waits
 * on.
 */
package com.mellaro.shared.dslr.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.R;
import com.mellaro.shared.common.ByteUtils;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.MessageCenter;
import com.mellaro.shared.common.RectF;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dslr.DSLRHelper;
import com.mellaro.shared.dslr.core.commands.CameraInfoResponse;
import com.mellaro.shared.dslr.core.commands.GenericOperationRequest;
import com.mellaro.shared.dslr.core.commands.GetDevicePropertiesRequest;
import com.mellaro.shared.dslr.core.commands.RequestBase;
import com.mellaro.shared.dslr.core.commands.ResponseBase;
import com.mellaro.shared.dslr.core.liveview.LiveViewImage;
import com.mellaro.shared.explorer.ActionDialog;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.file.IFileStream;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.image.tiff.ImageDecoder;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.socket.NativeSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DSLRClient {
    private static final String TAG = "DSLRClient";

    /**
     * Only one listener is kept: a later call replaces it and null silences it. It is invoked from
     * handleMessage on the handler's thread for MSG_STACK_PHOTO_STATUS_CHANGED. The worker posts
     * that message when a horizontal-compose capture starts and whenever a stacking status poll
     * reports an active or finished stack.
     */
    public void setOnStackPhotoListener(OnStackPhotoListener onStackPhotoListener) {
        this.onStackPhotoListener = onStackPhotoListener;
    }

    private OnStackPhotoListener onStackPhotoListener;

    /**
     * smartMode holds one of these codes. The live-view reader fills smart_focus_area from each
     * frame's objectRect only when smartMode is 1 and autoRecognize is also set.
     */
    public static final int SMART_MODE_NONE = 0;
    public static final int SMART_MODE_FOCUS_STACK = 1;


    public static final int SCENE_SMART1 = 0;
    public static final int SCENE_LANDSCAPE = 1;
    public static final int SCENE_LIGHT_TRAIL = 2;
    public static final int SCENE_MOVING_OBJECT = 3;
    public static final int SCENE_DEPTH_OF_FIELD = 4;
    public static final int SCENE_TIMELAPSES = 5;

    /**
     * Codes for messages posted to handler. handleMessage tests them with separate if statements
     * rather than an else chain, so each value must stay distinct from every other code here or
     * one message would trigger two branches.
     */
    private static final int MSG_STACK_PHOTO_STATUS_CHANGED = 0x200;
    private static final int MSG_STACK_PHOTO_READY = MSG_STACK_PHOTO_STATUS_CHANGED + 1;

    private static final int MSG_FILE_LISTING_PROGRESS_CHANGED = 0x110;
    private static final int MSG_CAMERA_INFO_CHANGED = 0x104;
    private static final int MSG_CAMERA_LIVEVIEW_STATUS_CHANGED = 0x105;
    private static final int MSG_CAMERA_START_TRANSFERRING = 0x120;
    private static final int MSG_CAMERA_CAPTURE_DONE = 0x121;
    private static final int MSG_CAMERA_CAPTURE_ERROR = 0x123;
    private static final int MSG_CAMERA_HDR_READY = 0x124;
    public static final int MSG_MODE_CHANGED = 0x107;
    private static final int MSG_PROPERTY_CHANGED = 0x106;
    private static final int MSG_COMMAND_EXECUTED = 0x101;
    private static final int MSG_THUMBNAIL_CACHED = 0x102;
    private static final int MSG_PHOTO_CACHED = 0x103;
    private static final int MSG_PROGRESS_CHANGED = 0x108;
    public static final int ASSIST_TYPE_NONE = 0;
    public static final int ASSIST_TYPE_Line1 = 10;
    public static final int ASSIST_TYPE_Line2 = 11;
    public static final int ASSIST_TYPE_Grid1 = 20;
    public static final int ASSIST_TYPE_Grid2 = 21;
    public static final int ASSIST_TYPE_Grid3 = 22;
    public static final int ASSIST_TYPE_Grid4 = 23;
    public static final int ASSIST_TYPE_GoldenSection1 = 30;
    public static final int ASSIST_TYPE_GoldenSection2 = 31;
    public static final int ASSIST_TYPE_GoldenSection3 = 32;
    public static final int ASSIST_TYPE_GoldenSection4 = 33;
    public static final int ASSIST_TYPE_Triangle1 = 40;
    public static final int ASSIST_TYPE_Triangle2 = 41;
    public static final int ASSIST_TYPE_Triangle3 = 42;
    public static final int ASSIST_TYPE_Triangle4 = 43;

    /**
     * Set by startLiveView before the reader thread starts and cleared by stopLiveView. The reader
     * re-checks it on every loop pass, so clearing it is how the reader is asked to stop. The
     * reader also clears it when it exits for any reason, which lets the worker start a fresh
     * reader while the camera still reports live view.
     */
    private boolean runningLiveView;
    /**
     * True from the moment a reader is started until that reader has closed its socket;
     * stopLiveView waits 100 ms only while this is still set.
     */
    public boolean inLiveView;
    /**
     * Frames handed from the reader to the UI, guarded by locking the list itself. The reader adds
     * a frame only when the list is empty, so it holds at most one frame, and a slow consumer
     * throttles reading instead of growing the list.
     */
    private List<LiveViewImage> lvImages = new ArrayList<>();
    /**
     * One-shot switch. When set, the raw bytes of the next complete frame are written to a .dat
     * file in a Shutterbox folder under the document path, and the flag is reset right after that
     * write.
     */
    public boolean lvDebug = false;
    public int lvZoomRatio;
    public boolean canRecord = false;
    public long recordingTime;
    private final List<DSLREventHandler> eventHandlers = new ArrayList<>();
    public boolean afMode;
    public HashMap<String, List<FileItem>> cachedFiles = new HashMap<>();
    /**
     * When set, captureImage ORs 1 << 2 into the destination sent in p2 of the capture request.
     * That is value 4, the same bit as PHOTO_DESTINATION_TRANSFER_LOCAL.
     */
    public boolean captureToLocal = false;
    public int composeMethod = 0;
    public boolean recordingMode = false;
    /**
     * Subject rectangle in live-view pixels. The reader thread writes it from objectRect when
     * auto-select is on, and captureImage copies it for a horizontal-compose capture.
     */
    public RectF smart_focus_area = new RectF();
    public boolean sceneMode = false;
    public boolean autoRecognize = false;
    public boolean autoImageStacking = false;
    public int smartMode = 0;

    /**
     * Values of the second capture parameter. Any non-zero type resets p1, p2, the intervalometer
     * loop type and its storage. It is also sent shifted left by one in p3, so type 4 sets p3 to
     * 8.
     */
    public static final int PHOTO_COMPOSE_NONE = 0;
    public static final int PHOTO_COMPOSE_HORIZONTAL = 1;
    public static final int PHOTO_COMPOSE_GRID = 2;
    public static final int PHOTO_COMPOSE_GOLDEN_SECTION = 3;
    public static final int PHOTO_COMPOSE_TRIANGLE = 4;

    /**
     * photoDestination is copied into p2 of every capture request; compose captures overwrite it
     * with zero.
     */
    public static final int PHOTO_DESTINATION_CAMERA = 0;
    public static final int PHOTO_DESTINATION_STORAGE = 1;
    public static final int PHOTO_DESTINATION_STORAGE_CAMERA = 2;
    public static final int PHOTO_DESTINATION_TRANSFER_LOCAL = 4;
    public int photoDestination;
    /**
     * Storage path put in ShotInfo only when the capture runs in mode 0; other modes take the path
     * from intervalometer.storage.
     */
    public String capturedStorage;
    public int captureTimeout;
    private OnThumbnailCachedListener onThumbnailCachedListener;
    private OnPhotoCachedListener onPhotoCachedListener;
    /**
     * Starts with no permits, so the worker's acquire blocks until some add method releases one. A
     * release that arrives while the worker is busy is kept as a permit, which makes a later idle
     * pass return at once instead of losing the wake-up.
     */
    private Semaphore semaphore = new Semaphore(0);
    /**
     * Live-view reader, started by startLiveView on a new max-priority thread. It ends when the
     * camera leaves live view, when cameraInfo becomes null, when runningLiveView is cleared or
     * when a read fails.
     */
    private Runnable liveViewThread = new Runnable() {
        private void readData(Socket sock, byte[] buffer, int timeout) throws Exception {
            readData(sock, buffer, 0, buffer.length, timeout);
        }

        // Fills size bytes at offset from a blocking Socket, looping over partial reads. A
        // SocketTimeoutException before the overall deadline is swallowed and the read is retried;
        // other errors, end of stream or passing the deadline are rethrown. Once any byte has
        // arrived, every failure becomes a "Partial data read!" exception, so a caller can tell a
        // torn frame from a read that got nothing. With timeout 1000, a socket timeout at 300 ms
        // with nothing read simply retries.
        private void readData(Socket sock, byte[] buffer, int offset, int size, int timeout) throws Exception {
            int read = 0;

            try {
                long start = System.currentTimeMillis();
                InputStream in = sock.getInputStream();
                while (read < size) {
                    int b = 0;
                    try {
                        b = in.read(buffer, offset + read, size - read);
                        if (b < 0) {
                            throw new IOException("Socket error!");
                        } else {
                            read += b;
                        }
                    } catch (Exception e) {
                        if (System.currentTimeMillis() - start > timeout) {
                            if (read > 0) {
                                throw new Exception();
                            } else {
                                throw e;
                            }
                        } else if (e instanceof SocketTimeoutException) {
                            // keep waiting until the overall timeout expires
                        } else {
                            throw e;
                        }
                    }
                    if (System.currentTimeMillis() - start > timeout) {
                        throw new SocketTimeoutException();
                    }
                }
            } catch (Exception e) {
                if (read > 0) {
                    throw new Exception("Partial data read!");
                } else {
                    throw e;
                }
            }
        }

        private boolean writeData(Socket sock, byte[] data) throws IOException {
            return writeData(sock, data, 0, data.length);
        }

        // Any write failure closes the socket before rethrowing, so the caller must not write to
        // it again.
        private boolean writeData(Socket sock, byte[] data, int offset, int length) throws IOException {
            try {
                OutputStream out = sock.getOutputStream();
                out.write(data, offset, length);
                return true;
            } catch (Exception e) {
                closeSocket(sock);
                throw e;
            }
        }

        // Close errors are ignored so this can run on failure paths without raising a second
        // exception.
        private void closeSocket(Socket sock) {
            if (sock != null) {
                try {
                    if (sock.isInputShutdown()) {
                        sock.shutdownInput();
                    }
                    if (sock.isOutputShutdown()) {
                        sock.shutdownOutput();
                    }
                    sock.close();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void run() {
            // The 1 MiB buffer bounds the frame size: a frame announcing more than this ends the
            // reader instead of being read.
            NativeSocket sock = new NativeSocket();
            int size = 1024 * 1024;
            byte[] buffer = new byte[size];

            try {
                // The dotted IPv4 address of the current device is packed into an int for
                // NativeSocket.connect, which returns 0 on success. Port 13787 is the same port
                // the worker uses for commands when applicationId is 0.
                int address = ByteUtils.bytesToInt(Inet4Address.getByName(Setting.instance().currentDevice.ip).getAddress(), 0);
                int ret = sock.connect(address, 13787, 5000);
                if (ret == 0) {
                    connected = true;
                    // A header-only request with session type 8 and command 34 starts the frame
                    // stream. If the whole header is not written within 2 seconds, the thread
                    // skips reading and exits.
                    RequestBase request = new RequestBase();
                    request.sessionType = 8;
                    request.command = 34;
                    request.length = 0;
                    byte[] data = request.toBytes();
                    if (sock.write(data, 0, data.length, 2000) == data.length) {
                        while (true) {
                            // The loop ends as soon as the camera info is gone, the state no
                            // longer has the live-view bit, or runningLiveView is cleared.
                            CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
                            if (cameraInfo == null) {
                                break;
                            } else if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW) && runningLiveView) {
                                // Back-pressure: while the UI has not taken the previous frame,
                                // the reader only sleeps and re-checks, so the socket is not read.
                                int count = lvImages.size();
                                if (count > 0) {
                                    Utils.sleep(1);
                                    continue;
                                }
                                // Each frame starts with a 5-byte header read with a 1 s timeout.
                                // A result of -2 is the timeout code, which the worker's helpers
                                // map to SocketTimeoutException. The reader retries after 1 ms so
                                // it keeps re-checking the stop conditions; any other short result
                                // ends the reader.
                                int result = sock.read(buffer, 0, 5, 1000);
                                if (result == -2) {
                                    Thread.sleep(1);
                                    continue;
                                }
                                if (result != 5) {
                                    break;
                                }
                                // The frame size is decoded from the start of the header. The body
                                // is then read over the header bytes, starting at offset 0.
                                int pktSize = ByteUtils.bytesToInt32(buffer);
                                if (pktSize <= buffer.length && pktSize >= 0) {
                                    int read = 0;
                                    // The body is read in chunks of at most 8192 bytes, each with
                                    // a 5 s timeout; a frame of 20000 bytes is read as 8192, 8192
                                    // and 3616. A short chunk leaves read below pktSize, which
                                    // ends the reader.
                                    while (read < pktSize) {
                                        int length = pktSize - read;

                                        if (length > 8192) {
                                            length = 8192;
                                        }
                                        ret = sock.read(buffer, read, length, 5000);
                                        if (ret != length) break;
                                        read += ret;
                                    }
                                    if (read == pktSize) {
                                        if (lvDebug) {
                                            String fullPath = Setting.getDocumentPath() + "/Shutterbox/";
                                            File f = new File(fullPath);
                                            if (!f.exists()) {
                                                f.mkdirs();
                                            }
                                            // The dump name holds the camera model and the current
                                            // time, with _Video added while the camera state has
                                            // the recording bit.
                                            fullPath += Utils.hasAttribute(_instance.cameraInfo.state, Constants.DEVICE_STATE_RECORDING) ? String.format("%s_%s_Video_LV.dat", _instance.cameraInfo.model, Utils.formatDate(new Date(), "yyyy_dd_MM_HH_mm_ss")) : String.format("%s_%s_LV.dat", _instance.cameraInfo.model, Utils.formatDate(new Date(), "yyyy_dd_MM_HH_mm_ss"));
                                            File file = new File(fullPath);
                                            FileOutputStream stream = new FileOutputStream(file);
                                            try {
                                                stream.write(buffer, 0, pktSize);
                                            } finally {
                                                stream.close();
                                            }
                                            lvDebug = false;
                                        }
                                        // Subject detection is requested only when smartMode is 1
                                        // and autoRecognize is set. The flag is passed to the
                                        // parser and also decides whether objectRect is copied
                                        // below.
                                        boolean be_auto_select = false;
                                        if ((smartMode == 1) && autoRecognize) {
                                            be_auto_select = true;
                                        }
                                        // A frame the parser cannot decode gives null and is
                                        // dropped without ending the loop.
                                        LiveViewImage image = DSLRHelper.parseLiveImage(_instance.cameraInfo.vendorExtensionID, _instance.cameraInfo.model.toUpperCase(), _instance.cameraInfo.vendorID, _instance.cameraInfo.productID, buffer, pktSize, be_auto_select);
                                        if (image != null) {
                                            // The decoded bitmap size is kept as the live-view
                                            // size; captureImage divides by these values to scale
                                            // live-view coordinates to image coordinates.
                                            image.liveViewWidth = image.getImage().getWidth();
                                            image.liveViewHeight = image.getImage().getHeight();

                                            // For Nikon cameras the focus box is shifted back by
                                            // half its size, so focusX 500 with focusWidth 100
                                            // becomes 450.
                                            if (cameraInfo.isNikonCamera()) {
                                                image.focusX -=  image.focusWidth / 2;
                                                image.focusY -=  image.focusHeight / 2;
                                            }

                                            if (be_auto_select) {
                                                // objectRect packs four 16-bit fields, from low to
                                                // high: x, y, width and height. For
                                                // 0x0040008000200010 this gives x 16, y 32, width
                                                // 128 and height 64.
                                                smart_focus_area.x = (image.objectRect >> 0) & 0xffff;
                                                smart_focus_area.y = (image.objectRect >> 16) & 0xffff;
                                                smart_focus_area.width = (image.objectRect >> 32) & 0xffff;
                                                smart_focus_area.height = (image.objectRect >> 48) & 0xffff;
                                            }

                                            // The UI thread dequeues from the same list, so the
                                            // add is done under its lock.
                                            synchronized (lvImages) {
                                                lvImages.add(image);
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    Log.d("LiveView", "size is too big:" + pktSize);
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on every exit path, including exceptions. Clearing both flags lets the
            // worker's run loop start a new reader if the camera still reports live view.
            sock.close();
            inLiveView = false;
            runningLiveView = false;
        }
    };

    /**
     * Returns the oldest frame, or null when none is waiting. Taking a frame empties the list,
     * which lets the reader fetch the next one.
     */
    public LiveViewImage dequeueLiveViewImage() {
        synchronized (lvImages) {
            LiveViewImage r = null;

            if (lvImages.size() > 0) {
                r = lvImages.get(0);
                lvImages.remove(r);
            }

            return r;
        }
    }

    /**
     * startLiveView calls this before launching a reader so a frame left from an earlier session
     * is not shown.
     */
    public void clearLiveViewImages() {
        synchronized (lvImages) {
            lvImages.clear();
        }
    }

    /**
     * Pending commands, guarded by locking the list. doJobs reads the head, may move file commands
     * behind the others, and removes an item before running it, so a command that throws is not
     * retried.
     */
    private final List<CommandItem> commandQueue = new ArrayList<>();
    /**
     * Holds every task passed to addFileTasks until removeFileTask is called; getAllTasks copies
     * it and the worker never reads it.
     */
    private List<FileTask> allTasks = new ArrayList<>();
    /**
     * Served before any command: doJobs takes one task per pass from the front. addDownloadTask
     * and addDownloadTasks insert at the front, and addFileTasks appends at the back.
     */
    private List<FileTask> downloadQueue = new ArrayList<>();
    public boolean needConnect = true;
    public boolean connected = false;
    private boolean running = false;
    /**
     * Null means no camera session. It is set by getCameraInfo and cleared on reset, on connect
     * failure and when the run loop catches an error. The worker, the reader and UI code all read
     * it.
     */
    public CameraInfo cameraInfo = null;
    /**
     * Created with the Looper of the thread that first calls instance(), so every listener and
     * DSLREventHandler callback below runs on that thread. The blocks are separate ifs; because
     * the codes are distinct, a message matches one block.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            if (msg.what == MSG_CAMERA_INFO_CHANGED) {
                // Handlers are called while holding the list's lock, so addEventHandler or
                // removeEventHandler on another thread waits until the loop ends. A callback that
                // adds or removes a handler changes the list mid-loop, which the ArrayList
                // iterator reports with ConcurrentModificationException.
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraInfoChanged();
                    }
                }
            }

            if (msg.what == MSG_CAMERA_START_TRANSFERRING) {
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraCapturing(msg.arg1);
                    }
                }
            }

            if (msg.what == MSG_CAMERA_CAPTURE_DONE) {
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraCaptureDone((List<Uri>) msg.obj, msg.arg1);
                    }
                }
            }

            if (msg.what == MSG_CAMERA_LIVEVIEW_STATUS_CHANGED) {
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraLiveViewStatusChanged();
                    }
                }
            }

            if (msg.what == MSG_PROPERTY_CHANGED) {
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraDevicePropertyChanged((PropertyInfo) msg.obj);
                    }
                }
            }

            // msg.obj carries the listener passed as the fourth parameter of the listing command.
            // arg1 is the number of files listed so far and arg2 is the total the camera
            // announced.
            if (msg.what == MSG_FILE_LISTING_PROGRESS_CHANGED) {
                OnPTPFileListChangedListener listener = (OnPTPFileListChangedListener) msg.obj;
                listener.onFileListChanged(msg.arg1, msg.arg2);
            }

            // arg1 is progress scaled to 0..10000. canRespondCommand is checked again here, at
            // delivery, and not only when the worker posted the message.
            if (msg.what == MSG_PROGRESS_CHANGED) {
                CommandItem item = (CommandItem) msg.obj;

                if (item.transferListener != null && CommandItem.canRespondCommand(item)) {
                    item.transferListener.OnCommandTransfer(item, msg.arg1);
                }
            }

            if (msg.what == MSG_MODE_CHANGED) {
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraModeChanged((PropertyInfo) msg.obj);
                    }
                }
            }

            if (msg.what == MSG_CAMERA_CAPTURE_ERROR) {
                synchronized (eventHandlers) {
                    for (DSLREventHandler eventHandler : eventHandlers) {
                        eventHandler.onCameraCaptureError(msg.arg1);
                    }
                }
            }

            if (msg.what == MSG_COMMAND_EXECUTED) {
                CommandItem item = (CommandItem) msg.obj;
                if (item != null) {
                    if (item.listener != null) {
                        item.listener.onCommandExecuted(item);
                    }
                }
            }

            // arg1 is the type from the camera's stack info. Types 1 and 102 start automatic focus
            // stacking, 2 and 3 automatic HDR, 4 and 5 the DN mean and max compositions, and 200
            // dehaze. Types 100 and 101 first ask the user, then run the non-automatic focus
            // stacking or HDR action. Any other type is ignored.
            if (msg.what == MSG_STACK_PHOTO_READY) {
                if (msg.arg1 == 1 || msg.arg1 == 102) {
                    FileHandle.sharedInstance().doActionWithFiles((List<Uri>) msg.obj, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_FOCUS_STACKING_AUTO);
                }
                if (msg.arg1 == 2) {
                    FileHandle.sharedInstance().doActionWithFiles((List<Uri>) msg.obj, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_HDR_AUTO);
                }
                if (msg.arg1 == 3) {
                    FileHandle.sharedInstance().doActionWithFiles((List<Uri>) msg.obj, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_HDR_AUTO);
                }
                if (msg.arg1 == 4) {
                    FileHandle.sharedInstance().doActionWithFiles((List<Uri>) msg.obj, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_DN_MEAN_AUTO);
                }
                if (msg.arg1 == 5) {
                    FileHandle.sharedInstance().doActionWithFiles((List<Uri>) msg.obj, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_DN_MAX_AUTO);
                }

                if (msg.arg1 == 200) {
                    FileHandle.sharedInstance().doActionWithFiles((List<Uri>) msg.obj, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_DEHAZE_AUTO);
                }

                if (msg.arg1 == 100 || msg.arg1 == 101) {
                    // arg1 and the URI list are stored on the dialog because onConfirm runs after
                    // handleMessage has returned, and the Looper recycles a Message once it has
                    // been dispatched.
                    MessageDialog dialog = MessageDialog.dialogInfoMessage(R.string.do_you_want_to_download_photos_from_camera_and_merge, R.string.information);
                    List<Object> objects = new ArrayList<>();
                    objects.add(msg.arg1);
                    objects.add(msg.obj);
                    dialog.objectInfo = objects;
                    dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onConfirm(MessageDialog dialog, Object object) {
                            List objects = (List) dialog.objectInfo;
                            int arg1 = (Integer) objects.get(0);
                            List<Uri> list = (List<Uri>) objects.get(1);

                            if (arg1 == 100) {
                                FileHandle.sharedInstance().doActionWithFiles(list, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_FOCUS_STACKING);
                            }

                            if (arg1 == 101) {
                                FileHandle.sharedInstance().doActionWithFiles(list, BaseFragment.currentFragment, ActionDialog.ACTION_COMPOSE_HDR);
                            }
                        }

                        @Override
                        public void onCancel(MessageDialog dialog) {

                        }
                    });
                    dialog.show(BaseFragment.currentFragment.getFragmentManager(), "download.photo.merge");
                }
            }
            if (msg.what == MSG_STACK_PHOTO_STATUS_CHANGED) {
                if (onStackPhotoListener != null) {
                    onStackPhotoListener.onStackPhotoStatusChanged((StackPhotoInfo) msg.obj);
                }
            }
        }
    };
    /**
     * Last storage list returned by getStoragesInfo, replaced on each call.
     */
    private List<StorageInfo> cachedStorages = new ArrayList<>();
    /**
     * Shot plan sent with each capture. captureImage reads its mode, loop type, storage and items.
     * Compose captures overwrite the items, loop type and storage, so a plan set up earlier does
     * not survive a compose capture.
     */
    public DSLRIntervalometer intervalometer = new DSLRIntervalometer();
    /**
     * Set before an object or thumbnail request is sent and cleared after its data and result code
     * have been read.
     */
    private boolean inTransferring = false;
    private Runnable processRunnable = new Runnable() {
        // Shared 128 KiB scratch buffer for capture records and cache downloads. Its size also
        // caps what captureImage accepts: at most 32768 photo handles of four bytes each, and
        // object-info records of at most 131072 bytes.
        private byte[] innerBuffer = new byte[128 * 1024];
        // Command socket, touched only by this worker thread. Null means disconnected; doJobs
        // reconnects the next time it runs a command.
        private NativeSocket sock = null;

        private boolean writeData(NativeSocket sock, byte[] data) throws IOException {
            return writeData(sock, data, 0, data.length);
        }

        // Writes with a 5 s timeout. A return of -2 is a timeout and throws
        // SocketTimeoutException. Any other short write marks the camera state unknown and throws
        // IOException, after which the run loop's catch drops the socket.
        private boolean writeData(NativeSocket sock, byte[] data, int offset, int count) throws IOException {
            int ret = sock.write(data, offset, count, 5000);
            if (ret != count) {
                if (ret == -2) {
                    throw new SocketTimeoutException();
                } else {
                    if (cameraInfo != null) {
                        cameraInfo.state = Constants.DEVICE_STATE_UNKNOWN;
                    }

                    throw new IOException();
                }
            } else {
                return true;
            }
        }

        private void readData(NativeSocket sock, byte[] buffer, int timeout) throws Exception {
            readData(sock, buffer, 0, buffer.length, timeout);
        }

        // A count of 0 returns without touching the socket, and a timeout of 0 means 5000 ms. A
        // short read other than the -2 timeout code marks the state unknown and closes the socket
        // before throwing, so the next command reconnects.
        private void readData(NativeSocket sock, byte[] buffer, int offset, int count, int timeout) throws Exception {
            if (count == 0) {
                return;
            }
            int ret = sock.read(buffer, offset, count, timeout == 0 ? 5000 : timeout);
            if (ret != count) {
                if (ret == -2) {
                    throw new SocketTimeoutException();
                } else {
                    if (cameraInfo != null) {
                        cameraInfo.state = Constants.DEVICE_STATE_UNKNOWN;
                    }
                    closeSocket();
                    throw new Exception();
                }
            }
        }

        // Can be called more than once; a second call only clears connected again.
        private void closeSocket() {
            if (sock != null) {
                sock.close();
                sock = null;
            }
            connected = false;
        }

        private void onThumbnailCached(PTPObjectInfo info) {
            if (onThumbnailCachedListener == null) return;

            Message message = new Message();
            message.what = MSG_THUMBNAIL_CACHED;
            message.obj = info;
            handler.sendMessage(message);
        }

        private void onPhotoCached(PTPObjectInfo info) {
            if (onPhotoCachedListener == null) return;

            Message message = new Message();
            message.what = MSG_PHOTO_CACHED;
            message.obj = info;
            handler.sendMessage(message);
        }

        // Fetches only object handles, through generic operation -124 with opcode 4103, flags 2
        // and three parameters: object id, storage id and format code. The reply's p2 gives the
        // data size, and two result-code bytes follow the data. The data is a 4-byte count
        // followed by that many 4-byte handles, so 3 handles need 16 bytes; if the size disagrees,
        // no list and no callback are produced. The wake flag is held for the whole call and
        // cleared before any exception is rethrown.
        private boolean listFilesEx(CommandItem item) throws Exception {
            Setting.setWake(true);
            Exception exception = null;
            try {
                int objectID = (int) item.parameters.get(0);
                int storageID = (int) item.parameters.get(1);
                int objectFormatCode = (int) item.parameters.get(2);
                GenericOperationRequest request = new GenericOperationRequest();
                initRequest(request, (byte) -124);
                request.numberOfParam = 3;
                request.p1 = objectID;
                request.p2 = storageID;
                request.p3 = objectFormatCode;
                request.opCode = 4103;
                request.flags = 2;
                request.length = 28;
                writeData(sock, request.toBytes());
                int count = readResponse(sock, 0).p2;
                byte[] buffer = new byte[count];
                readData(sock, buffer, 0);
                byte[] rcodeData = new byte[2];
                readData(sock, rcodeData, 0);
                int listCount = ByteUtils.bytesToInt(buffer, 0);
                if (count == (listCount + 1) * 4) {
                    List<FileItem> list = new ArrayList<>();
                    for (int i = 0; i < listCount; i++) {
                        PTPObjectInfo pi = new PTPObjectInfo();
                        pi.Id = ByteUtils.bytesToInt(buffer, i * 4 + 4);
                        // An item already known to Setting is reused only if its URL host equals
                        // the current camera's host(). Otherwise a bare FileItem holding just the
                        // id is listed.
                        FileItem fi = Setting.fileItemByPTPID(pi.Id);
                        if (fi != null) {
                            if (!TextUtils.equals(fi.url.getHost(), host())) {
                                fi = null;
                            }
                        }
                        if (fi == null) {
                            fi = new FileItem();
                            fi.info = pi;
                        }
                        list.add(fi);
                    }
                    // Two positive ids sort in descending order, so 5, 9, 2 become 9, 5, 2.
                    // Negative ids sort in ascending order and, compared with a positive id,
                    // always come first.
                    Collections.sort(list, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem fileItem, FileItem t1) {
                            PTPObjectInfo i1 = (PTPObjectInfo) fileItem.info;
                            PTPObjectInfo i2 = (PTPObjectInfo) t1.info;
                            if (i1.Id > 0 && i2.Id > 0) {
                                return Integer.compare(i2.Id, i1.Id);
                            } else if (i1.Id < 0 && i2.Id < 0) {
                                return Integer.compare(i1.Id, i2.Id);
                            } else {
                                return Integer.compare(i1.Id, i2.Id);
                            }
                        }
                    });
                    item.result = list;
                    respondCommandHandler(item);
                }
            } catch (Exception e) {
                exception = e;
            }
            Setting.setWake(false);
            if (exception != null) {
                throw exception;
            }
            return true;
        }

        // Streams full listings. The request carries object id, storage id and format code in p1
        // to p3, and the reply's p1 is the number of entries to expect. Each entry is a 4-byte id
        // (0xffffffff ends the stream), the rest of the fixed PTPObjectInfo record and a UTF-8
        // name of filenameLength bytes; every read allows 120 s. An optional fourth parameter is a
        // file-list listener for progress.
        private boolean listFiles(CommandItem item) throws Exception {
            Setting.setWake(true);
            Exception exception = null;
            try {
                int objectID = (int) item.parameters.get(0);
                int storageID = (int) item.parameters.get(1);
                int objectFormatCode = (int) item.parameters.get(2);
                OnPTPFileListChangedListener listener = null;
                if (item.parameters.size() > 3) {
                    listener = (OnPTPFileListChangedListener) item.parameters.get(3);
                }
                List<FileItem> list = new ArrayList<>();
                RequestBase request = new RequestBase();
                initRequest(request, item.command);
                request.p1 = objectID;
                request.p2 = storageID;
                request.p3 = objectFormatCode;
                writeData(sock, request.toBytes());
                int count = readResponse(sock, 120 * 1000).p1;
                byte[] buffer = new byte[1024];
                float progress = 0;
                while (true) {
                    // The id stays in the first four bytes and the rest of the record is read
                    // after it, so load parses the whole record from offset 0.
                    readData(sock, buffer, 0, 4, 120 * 1000);
                    int pid = ByteUtils.bytesToInt32(buffer) & 0xffffffff;
                    if (pid == 0xffffffff) {
                        break;
                    }
                    PTPObjectInfo pi = new PTPObjectInfo();
                    readData(sock, buffer, 4, pi.bufferLength() - 4, 120 * 1000);
                    pi.load(buffer, 0);
                    FileItem fi = pi.toFileItem();
                    // The name is read into the same 1024-byte buffer, so a longer declared name
                    // throws instead of overflowing it.
                    if (pi.filenameLength > buffer.length) {
                        throw new IOException("Invalid file name length");
                    }
                    if (pi.filenameLength > 0) {
                        readData(sock, buffer, 0, pi.filenameLength, 120 * 1000);
                        fi.name = new String(buffer, 0, pi.filenameLength, "UTF-8");
                        pi.name = fi.name;
                    }
                    list.add(fi);
                    // Registers the item with Setting under its URL, so later lookups by that URL
                    // find it.
                    Setting.setFileItemForCloudURL(fi.url, fi);
                    // Progress is reported only when it has grown by more than 1 % or has reached
                    // 1; with 200 entries that is roughly every two or three files. The transfer
                    // listener gets the value scaled to 0..10000, and the file-list listener gets
                    // the raw counts.
                    float p2 = (float) list.size() / count;
                    if (p2 > progress + 0.01 || p2 == 1) {
                        progress = p2;
                        if (item.transferListener != null) {
                            respondCommandTransferHandler(item, (int) (progress * 10000));
                        }
                        if (listener != null) {
                            sendMessage(MSG_FILE_LISTING_PROGRESS_CHANGED, list.size(), count, listener);
                        }
                    }
                }

                item.result = list;
                respondCommandHandler(item);
            } catch (Exception e) {
                exception = e;
            }
            Setting.setWake(false);
            if (exception != null) {
                throw exception;
            }
            return true;
        }

        private boolean getStoragesInfo(CommandItem item) throws Exception {
            RequestBase request = new RequestBase();
            initRequest(request, item.command);
            writeData(sock, request.toBytes());
            ResponseBase response = readResponse(sock, item.timeout);
            byte[] buffer = new byte[(int) response.length];
            readData(sock, buffer, item.timeout);
            List<StorageInfo> list = new ArrayList<>();
            int pos = 0;
            int i = 0;
            while (pos < buffer.length) {
                PTPStorageInfo lpi = new PTPStorageInfo();
                pos = lpi.load(buffer, pos);
                StorageInfo si = new StorageInfo();
                si.type = StorageInfo.StorageType.values()[StorageInfo.StorageType.StoragePTP.ordinal() + i++];
                si.url = Uri.parse("ptp://" + host() + "/" + ((long) lpi.id & 0xffffffff));
                si.freeSpace = lpi.freeSpaceInBytes;
                si.capacity = lpi.maxCapacity;
                si.accessCapability = lpi.accessCapability;
                si.available = true;
                if (TextUtils.isEmpty(lpi.volume)) {
                    si.title = cameraInfo.model;
                } else {
                    si.title = lpi.volume;
                }
                // Canon storages reporting zero capacity are left out of the result.
                if (cameraInfo.isCanonCamera() && si.capacity == 0) {
                    continue;
                }
                list.add(si);
            }
            item.result = list;
            cachedStorages = (List<StorageInfo>) item.result;
            respondCommandHandler(item);
            return true;
        }

        // Sends x and y in p1 and p2, and an optional third parameter in p4. The whole reply,
        // header and payload, is read so the stream stays aligned. A reply whose command byte is
        // -1 carries the result code in the low 16 bits of p1; any other reply leaves resultCode
        // as it was.
        private boolean changeFocusArea(CommandItem item) throws Exception {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            requestBase.p1 = (int) item.parameters.get(0);
            requestBase.p2 = (int) item.parameters.get(1);
            if (item.parameters.size() > 2) {
                requestBase.p4 = (int) item.parameters.get(2);
            }
            writeData(sock, requestBase.toBytes());
            byte[] data = readResponseData(sock, item.timeout);
            ResponseBase response = new ResponseBase(data, 0);
            if (response.command == -1) {
                item.resultCode = (short) (response.p1 & 0xffff);
            }
            respondCommandHandler(item);
            return true;
        }

        // Sends the first parameter in p1 and handles the reply the same way as changeFocusArea.
        private boolean manualFocus(CommandItem item) throws Exception {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            requestBase.p1 = (int) item.parameters.get(0);
            writeData(sock, requestBase.toBytes());
            byte[] data = readResponseData(sock, item.timeout);
            ResponseBase response = new ResponseBase(data, 0);
            if (response.command == -1) {
                item.resultCode = (short) (response.p1 & 0xffff);
            }
            respondCommandHandler(item);
            return true;
        }

        private boolean autoFocus(CommandItem item) throws Exception {
            return executeCommandWithNoData(item);
        }

        // Synchronous variant for use inside other worker methods. It sends command 49 with the
        // given interval, waits for the reply and then pauses 200 ms. Failures return false
        // instead of throwing, leaving the socket in whatever state readData left it.
        public boolean manualFocus(int manual_interval) {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, (byte) 49);
            requestBase.p1 = manual_interval;
            try {
                writeData(sock, requestBase.toBytes());
                readResponseData(sock, 0);
                Utils.sleep(200);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        // Sends command 35 and returns the raw reply, header included, as bytes. It retries up to
        // three times while the reply is null, stops at the first exception and then returns null.
        public byte[] getPreviewImage() {
            byte[] previewImage = null;
            for (int i = 0; i < 3; i++) {
                try {
                    RequestBase requestBase = new RequestBase();
                    initRequest(requestBase, (byte) 35);
                    writeData(sock, requestBase.toBytes());
                    previewImage = readResponseData(sock, 0);
                    if (previewImage == null) {
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            return previewImage;
        }

        // Capture command 16. p1 is 1 when afMode is set, and p2 is photoDestination plus the
        // value-4 bit when captureToLocal is set. p4 is the first parameter, where 1 marks a smart
        // capture whose reply holds only a result code. The second parameter picks a PHOTO_COMPOSE
        // type or one of the other codes handled below; each rewrites the intervalometer plan and
        // sets mode. A ShotInfo built from the plan follows the header as payload, and the reply
        // may then stream records, thumbnails and photo files.
        private void captureImage(CommandItem item) throws Exception {
            Setting.setWake(true);
            RequestBase request = new RequestBase();
            initRequest(request, item.command);
            byte mode = intervalometer.mode;
            List<Uri> files = new ArrayList<>();
            // ShotInfo always gets at least one item slot, even when the plan is empty. The count
            // is taken before the compose branches change the plan.
            int ic = intervalometer.items.size();
            if (ic == 0) {
                ic = 1;
            }
            if (afMode) {
                request.p1 = 1;
            }
            request.p2 = photoDestination;
            if (captureToLocal) {
                request.p2 |= 1 << 2;
            }
            boolean smartCaptured = false;
            if (item.parameters.size() > 0) {
                request.p4 = (int) item.parameters.get(0);
                if (request.p4 == 1) {
                    smartCaptured = true;
                }
            }
            int type = 0;
            if (item.parameters.size() > 1) {
                type = (int) item.parameters.get(1);
                if (type != PHOTO_COMPOSE_NONE) {
                    request.p1 = 0;
                    request.p2 = 0;
                    intervalometer.loopType = 0;
                    intervalometer.storage = null;
                }
                if (type == PHOTO_COMPOSE_HORIZONTAL) {
                    // The focus area is copied first because the reader thread may keep rewriting
                    // smart_focus_area while this runs.
                    RectF area = new RectF(smart_focus_area);
                    StackPhotoInfo info = new StackPhotoInfo();
                    info.type = 0x40000000;
                    info.count = 1;
                    // Announces a stack in progress to the stack listener, with type 0x40000000
                    // and count 1, before the capture starts.
                    sendMessage(MSG_STACK_PHOTO_STATUS_CHANGED, 0, 0, info);

                    // Command 40 is sent with parameter 1 to grab one preview frame. It is then
                    // sent again with no parameter, leaving p1 at 0, to switch back.
                    CommandItem cmd1 = new CommandItem((byte) 40, null, null);
                    cmd1.parameters.add(1);
                    setPreviewMode(cmd1);
                    byte[] raw = getPreviewImage();
                    cmd1.parameters.clear();
                    setPreviewMode(cmd1);

                    LiveViewImage image = raw == null ? null : DSLRHelper.parseLiveImage(_instance.cameraInfo.vendorExtensionID, _instance.cameraInfo.model.toUpperCase(), _instance.cameraInfo.vendorID, _instance.cameraInfo.productID, raw, raw.length, false);
                    if (image != null) {
                        Bitmap bitmap = image.getImage();
                        if (bitmap != null) {
                            image.liveViewWidth = bitmap.getWidth();
                            image.liveViewHeight = bitmap.getHeight();
                        }

                        // The focus point is the area's centre, scaled from live-view to image
                        // pixels. With x 100 and width 40 the centre is 120; for liveViewWidth 640
                        // and imageWidth 6000 it becomes 1125, and a Canon or Nikon focusWidth of
                        // 100 moves it to 1075. Negative results are clamped to 0 before command
                        // 50 sends them.
                        float file_focus_x = (area.x + area.width / 2.0f);
                        float file_focus_y = (area.y + area.height / 2.0f);

                        file_focus_x = file_focus_x/image.liveViewWidth * image.imageWidth;
                        file_focus_y = file_focus_y/image.liveViewHeight * image.imageHeight;
                        if(cameraInfo.isCanonCamera()) {
                            file_focus_x -=  image.focusWidth / 2;
                            file_focus_y -=  image.focusHeight / 2;
                        } else if(cameraInfo.isNikonCamera()) {
                            file_focus_x -=  image.focusWidth / 2;
                            file_focus_y -=  image.focusHeight / 2;
                        }
                        if (file_focus_x < 0) file_focus_x = 0;
                        if (file_focus_y < 0) file_focus_y = 0;

                        cmd1.parameters.clear();
                        cmd1.command = 50;
                        int x1 = (int) file_focus_x;
                        cmd1.parameters.add(x1);
                        int y1 = (int) file_focus_y;
                        cmd1.parameters.add(y1);

                        changeFocusArea(cmd1);
                    }
                    DSLRIntervalometerItem item1 = new DSLRIntervalometerItem();
                    item1.shots = 1;
                    item1.count = 1;
                    intervalometer.loopType = 0;
                    intervalometer.items.clear();
                    intervalometer.items.add(item1);
                    // p1 packs the area: y in the high 16 bits, x shifted left by one, and bit 0
                    // set. x 100 and y 50 give (50 << 16) | 200 | 1 = 3277001. p4 packs height
                    // high and width low, so width 40 and height 30 give 1966120.
                    request.p1 = (int) area.y;
                    request.p1 <<= 16;
                    request.p1 |= ((int) area.x) << 1;
                    request.p1 |= 1;

                    request.p4 = (int) area.height;
                    request.p4 <<= 16;
                    request.p4 |= (int) area.width;

                    mode = 2;
                }
                if (type == PHOTO_COMPOSE_GRID) {
                    CommandItem cmdItem1 = null;
                    // The bracketing property read is 0x500E on Nikon and 0xD105 on Canon; if both
                    // checks pass, the Canon request replaces the Nikon one.
                    if (cameraInfo.isNikonCamera() && cameraInfo.supportProperty((short) 0x500E)) {
                        cmdItem1 = new CommandItem((byte) -123, null, null);
                        cmdItem1.parameters.add((short) 0x500E);
                    }
                    if (cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short) 0xD105)) {
                        cmdItem1 = new CommandItem((byte) -123, null, null);
                        cmdItem1.parameters.add((short) 0xD105);
                    }
                    if (cmdItem1 != null) {
                        getDeviceProperties(cmdItem1);
                        if (cmdItem1.result != null) {
                            List<PropertyInfo> infoList = (List<PropertyInfo>) cmdItem1.result;
                            if (infoList.size() > 0) {
                                PropertyInfo prop1 = infoList.get(0);
                                int bracketing_type = 0;
                                // Each vendor's value is mapped to a bracketing_type: Nikon 1, 3,
                                // 4 and Canon 3, 2, 1 give 1, 2, 3. Type 1 becomes bracketType 2,
                                // types 2 and 3 become bracketType 1, and any other value leaves
                                // the item's bracketType at its default. The single item uses
                                // bracketStep 2, bracketCount 3 and interval 1 in mode 1. If the
                                // property cannot be read, the plan and mode are left as they
                                // were.
                                if (cameraInfo.isNikonCamera()) {
                                    if (prop1.currentValue.value == 1) bracketing_type = 1;
                                    if (prop1.currentValue.value == 3) bracketing_type = 2;
                                    if (prop1.currentValue.value == 4) bracketing_type = 3;
                                }
                                if (cameraInfo.isCanonCamera()) {
                                    if (prop1.currentValue.value == 3) bracketing_type = 1;
                                    if (prop1.currentValue.value == 2) bracketing_type = 2;
                                    if (prop1.currentValue.value == 1) bracketing_type = 3;
                                }
                                DSLRIntervalometerItem item1 = new DSLRIntervalometerItem();
                                item1.shots = 1;
                                item1.bracketStep = 2;
                                item1.bracketCount = 3;
                                item1.interval = 1;

                                if (bracketing_type == 1) {
                                    item1.bracketType = 2;
                                }
                                if (bracketing_type == 2) {
                                    item1.bracketType = 1;
                                }
                                if (bracketing_type == 3) {
                                    item1.bracketType = 1;
                                }

                                intervalometer.items.clear();
                                intervalometer.items.add(item1);
                                mode = 1;
                            }
                        }
                    }
                }
                // The remaining types replace the plan with one item and set mode 1. Golden
                // section uses count 5 of 1 shot at interval 3, triangle 120 shots at interval 2,
                // type 200 one shot and type 5 sixty shots, both at interval 0. Type 100 keeps the
                // plan in mode 2, and type 102 empties it in mode 2.
                if (type == PHOTO_COMPOSE_GOLDEN_SECTION) {
                    DSLRIntervalometerItem item1 = new DSLRIntervalometerItem();
                    item1.shots = 1;
                    item1.interval = 3;
                    item1.count = 5;
                    intervalometer.items.clear();
                    intervalometer.items.add(item1);
                    mode = 1;
                }
                if (type == PHOTO_COMPOSE_TRIANGLE) {
                    DSLRIntervalometerItem item1 = new DSLRIntervalometerItem();
                    item1.shots = 120;
                    item1.interval = 2;
                    intervalometer.items.clear();
                    intervalometer.items.add(item1);
                    mode = 1;
                }

                if (type == 200) {
                    DSLRIntervalometerItem item1 = new DSLRIntervalometerItem();
                    item1.shots = 1;
                    item1.interval = 0;
                    intervalometer.items.clear();
                    intervalometer.items.add(item1);
                    mode = 1;
                }
                if (type == PHOTO_COMPOSE_GOLDEN_SECTION + 2) {
                    DSLRIntervalometerItem item1 = new DSLRIntervalometerItem();
                    item1.shots = 60;
                    item1.interval = 0;
                    intervalometer.items.clear();
                    intervalometer.items.add(item1);
                    mode = 1;
                }

                if (type == 100) {
                    mode = 2;
                }
                if (type == 102) {
                    intervalometer.items.clear();
                    mode = 2;
                }
            }
            // Mode 0 stores to capturedStorage. Any other mode uses the intervalometer storage,
            // which compose types have just cleared, so their path is null.
            String path = null;
            if (mode != 0) {
                if (intervalometer.storage != null) {
                    path = intervalometer.storage.url.getPath();
                }
            } else {
                path = capturedStorage;
            }
            if (type > 0) {
                request.p3 |= (type << 1);
            }
            ShotInfo info = new ShotInfo();
            info.mode = mode;
            info.loop_type = intervalometer.loopType;
            info.items = new ShotItem[ic];
            info.path = path;
            // count is copied only in mode 2, and the bracket fields only when bracketType is
            // non-zero; all other fields are copied as they are.
            for (int i = 0; i < intervalometer.items.size(); i++) {
                DSLRIntervalometerItem until = intervalometer.items.get(i);
                info.items[i] = new ShotItem();
                info.items[i].aperture = until.aperture;
                info.items[i].bulbInterval = until.bulbInterval;
                info.items[i].color_temprature = until.colorTemprature;
                info.items[i].custom_exposure = (byte) (until.customExposure ? 1 : 0);
                info.items[i].ev = until.ev;
                info.items[i].interval = until.interval;
                info.items[i].iso = until.iso;
                info.items[i].shots = until.shots;
                if (info.mode == 2) {
                    info.items[i].count = until.count;
                }
                info.items[i].shutter_speed = until.shutterSpeed;
                info.items[i].time = until.time;
                info.items[i].white_balance = until.whiteBalance;
                if (until.bracketType != 0) {
                    info.items[i].bracketType = until.bracketType;
                    info.items[i].bracketStep = until.bracketStep;
                    info.items[i].bracketCount = until.bracketCount;
                }
            }
            // The header's length is the ShotInfo size. Header and payload are written back to
            // back, and the reply is awaited for up to two minutes.
            byte[] shotInfoData = info.toBytes();
            request.length = shotInfoData.length;
            writeData(sock, request.toBytes());
            writeData(sock, shotInfoData);
            ResponseBase response = readResponse(sock, 2 * 60 * 1000);
            // A smart capture's reply carries only a result code. The camera state is fetched
            // right after, so the live-view and stacking flags are current.
            if (smartCaptured) {
                if(response.command == -1) {
                    item.resultCode = (short) (response.p1 & 0xffff);
                }

                CommandItem stateCommandItem = new CommandItem((byte) -2, null, null);
                getCameraState(stateCommandItem);
            } else {
                // A reply with command 16 is followed by p1 photo handles of four bytes each, then
                // a stream of records. Each record is a 4-byte info length (0 ends the stream and
                // is followed by the 2-byte result code), then the object info with its name after
                // the fixed part. After that come a 4-byte thumbnail length with its data, and a
                // 4-byte file size with its data.
                if (response.command == 16) {
                    int photo_count = response.p1;
                    if (photo_count < 0 || photo_count > innerBuffer.length / 4) {
                        throw new IOException("Invalid photo count");
                    }
                    int[] objectHandles = new int[photo_count];
                    List<PTPObjectInfo> list = new ArrayList<>();
                    List<FileItem> list1 = new ArrayList<>();
                    if (photo_count > 0) {
                        readData(sock, innerBuffer, 0, photo_count * 4, 0);
                        for (int i = 0; i < photo_count; i++) {
                            objectHandles[i] = ByteUtils.bytesToInt(innerBuffer, i * 4);
                        }
                    }
                    while (true) {
                        readData(sock, innerBuffer, 0, 4, 2 * 60 * 1000);
                        int index = ByteUtils.bytesToInt(innerBuffer, 0);
                        if (index == 0) {
                            readData(sock, innerBuffer, 0, 2, 2 * 60 * 1000);
                            item.resultCode = ByteUtils.bytesToInt16(innerBuffer);
                            break;
                        }
                        if (index < 0 || index > innerBuffer.length) {
                            throw new IOException("Invalid object info length");
                        }
                        readData(sock, innerBuffer, 0, index, 2 * 60 * 1000);
                        PTPObjectInfo pi = new PTPObjectInfo();
                        pi.load(innerBuffer, 0);
                        FileItem fi = pi.toFileItem();
                        // The name must fit inside the record just read: the fixed part plus the
                        // name may not exceed the declared length.
                        if (pi.filenameLength < 0 || pi.bufferLength() + pi.filenameLength > index) {
                            throw new IOException("Invalid file name length");
                        }
                        if (pi.filenameLength > 0) {
                            fi.name = new String(innerBuffer, pi.bufferLength(), pi.filenameLength, "UTF-8");
                            pi.name = fi.name;
                        }
                        list1.add(fi);
                        readData(sock, innerBuffer, 0, 4, 2 * 60 * 1000);
                        int thumb_len = ByteUtils.bytesToInt(innerBuffer, 0);
                        if (thumb_len > 0) {
                            byte[] data = new byte[thumb_len];
                            readData(sock, data, 50000);
                            // Only the first thumbnail is decoded into item.result; later ones are
                            // read only to keep the stream aligned.
                            if (item.result == null) {
                                item.result = BitmapFactory.decodeByteArray(data, 0, data.length);
                            }
                        }
                        readData(sock, innerBuffer, 0, 4, 2 * 60 * 1000);
                        index = ByteUtils.bytesToInt(innerBuffer, 0);
                        if (index > 0) {
                            File f1 = new File(Setting.getDocumentPath());
                            Uri url = Uri.fromFile(f1);
                            url = Utils.urlWithFullPath(url, "Camera/Shutterbox/");
                            IFileStream stream = FileHandle.fileStreamForURL(url);
                            stream.createFolder(url);
                            String ext = Utils.getPathExtension(fi.name);
                            if (TextUtils.isEmpty(ext)) {
                                ext = "JPEG";
                            }
                            // Photos go to Camera/Shutterbox under the document path with the next
                            // free DSC number. They keep the camera file's extension, or get JPEG
                            // when it has none.
                            url = Utils.urlByAppendRelativePath(url, Utils.getIncrementPhotoInPath(url, "DSC") + "." + ext);
                            String photoSavePath = url.getPath();
                            transferFile(fi, photoSavePath, index, 0, item);
                            files.add(url);
                        }
                    }
                }
                if (response.command == -1) {
                    item.resultCode = (short) (response.p1 & 0xffff);
                }
            }
            // On success, mode 4 reports the collected files with arg1 1, and a smart capture only
            // signals a live-view status change. Mode 0 reports the files with arg1 0 and, if no
            // thumbnail came over the socket, takes one from the first saved file.
            if (item.resultCode == 0x2001) {
                if (info.mode == 4) {
                    sendMessage(MSG_CAMERA_CAPTURE_DONE, 1, 0, files);
                }
                if (smartCaptured) {
                    handler.sendEmptyMessage(MSG_CAMERA_LIVEVIEW_STATUS_CHANGED);
                } else if (info.mode == 0) {
                    sendMessage(MSG_CAMERA_CAPTURE_DONE, 0, 0, files);
                    if (files.size() > 0 && item.result == null) {
                        Uri url = files.get(0);
                        MediaMetadata metadata = MediaCenter.instance().metadataForURL(url);
                        ImageDecoder dec = new ImageDecoder(url, metadata);
                        item.result = dec.getThumbnail();
                        if (dec.hasImage()) {
                            Object b = item.result;
                        }
                        dec.close();
                    }
                }
            }
            respondCommandHandler(item);
            // Compose captures end by re-reading the camera state.
            if (type > 0) {
                CommandItem cmdItem = new CommandItem((byte) -2, null, null);
                getCameraState(cmdItem);
            }
            Setting.setWake(false);
        }

        // Requests a thumbnail for an object through a generic operation. -28476 is 0x90C4 as a
        // signed short, and 4106 is 0x100A; the Nikon opcode is preferred when supported. A camera
        // with neither returns null before anything is sent. The reply's p2 is the data size, two
        // result-code bytes follow, and the bitmap is decoded only when they equal 0x2001.
        private Bitmap getPreviewImage(int type) throws Exception {
            GenericOperationRequest request = new GenericOperationRequest();
            initRequest(request, (byte) -124);
            request.numberOfParam = 1;
            request.p1 = type;
            request.flags = 2;
            if (cameraInfo.isNikonCamera() && cameraInfo.supportOperation((short) 0x90C4)) {
                request.opCode = -28476;
            } else if (cameraInfo.supportOperation((short) 0x100A)) {
                request.opCode = 4106;
            } else {
                return null;
            }
            request.length = 28;
            writeData(sock, request.toBytes());
            int count = readResponse(sock, 0).p2;
            byte[] data = new byte[count];
            readData(sock, data, 0);
            byte[] rcodeData = new byte[2];
            readData(sock, rcodeData, 0);
            Bitmap bitmap = null;
            if (ByteUtils.bytesToInt16(rcodeData) == 0x2001) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return bitmap;
        }
        // Streams size bytes from the socket into path in chunks of at most 128 KiB, replacing any
        // existing file. total is the byte count already transferred before this file and is
        // returned advanced by size. Progress is posted when it grows by more than 0.1 %, reaches
        // 1, or more than 4 MiB has passed since the last post. If the stream cannot be opened,
        // nothing is read, so a non-zero size ends in the same exception as a short read, after
        // the file is deleted.
        private long transferFile(FileItem fi, String path, long size, long total, CommandItem item) throws Exception {
            Uri url = Uri.fromFile(new File(path));
            IFileStream stream = FileHandle.fileStreamForURL(url);
            stream.deleteFile(url);
            long read = 0;
            if (stream.open(url, true, 0, 0)) {
                int chunk = 4 * 1024 * 1024;
                float lastProgress = 0;
                long lastSize = total;
                try {
                    while (read < size) {
                        int pkg_size = innerBuffer.length;
                        if (size - read < pkg_size) {
                            pkg_size = (int) (size - read);
                        }
                        readData(sock, innerBuffer, 0, pkg_size, 0);
                        read += pkg_size;
                        stream.write(innerBuffer, 0, pkg_size);

                        float p2 = (float) read / (float) size;
                        total += pkg_size;
                        if (p2 > lastProgress + 0.001 || p2 == 1.0f || ((total - lastSize) > chunk)) {
                            lastProgress = p2;
                            lastSize = total;
                            float progress = (float) total / (float) size;
                            respondCommandTransferHandler(item, (int) (10000 * progress));
                            sendMessage(MSG_CAMERA_START_TRANSFERRING, (int) (1000 * progress), 0, null);
                        }
                    }
                } finally {
                    stream.close();
                }
            }
            if (read != size) {
                stream.deleteFile(url);
                throw new Exception();
            }
            return total;
        }

        // Sends the object id as p1 and stores the reply's p1 as the result code. A reply with
        // payload holds the object info and its name; the cached metadata for that URL is dropped,
        // then the fresh item is registered and reported. A reply without payload returns false
        // and reports nothing.
        private boolean getFileInfo(CommandItem item) throws Exception {
            int objectID = (int) item.parameters.get(0);
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            requestBase.p1 = objectID;
            writeData(sock, requestBase.toBytes());
            ResponseBase response = readResponse(sock, 0);
            item.resultCode = (short) response.p1;
            if (response.length > 0) {
                byte[] buffer = new byte[(int) response.length];
                readData(sock, buffer, 0);
                PTPObjectInfo pi = new PTPObjectInfo();
                pi.load(buffer, 0);
                if (pi.filenameLength > 0) {
                    pi.name = new String(buffer, pi.bufferLength(), pi.filenameLength, "UTF-8");
                }
                FileItem fi = pi.toFileItem();
                List<Uri> urls = new ArrayList<>();
                urls.add(fi.url);
                MediaCenter.removeMetadataByURLs(urls);
                Setting.setFileItemForCloudURL(fi.url, fi);
                item.result = fi;
                respondCommandHandler(item);
                return true;
            } else {
                return false;
            }
        }

        // p1 is the number of ids, and the payload holds each id in four bytes, so three ids send
        // 12 bytes. The listener is called only when the result is 0x2001.
        private boolean deleteFiles(CommandItem item) throws Exception {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            requestBase.p1 = item.parameters.size();
            requestBase.length = requestBase.p1 * 4;
            writeData(sock, requestBase.toBytes());
            byte[] buffer = new byte[(int) requestBase.length];
            for (int i = 0; i < item.parameters.size(); i++) {
                int objectID = (int) item.parameters.get(i);
                ByteUtils.intToBytes(objectID, buffer, i * 4);
            }
            writeData(sock, buffer);
            ResponseBase response = readResponse(sock, 0);
            item.resultCode = (short) response.p1;
            if (item.resultCode == 0x2001) {
                respondCommandHandler(item);
                return true;
            } else {
                return false;
            }
        }

        private void sendMessage(int what, int arg1, int arg2, Object obj) {
            Message message = new Message();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            handler.sendMessage(message);
        }

        // Starts a reader only when the camera state has the live-view bit and no reader is
        // running. The flags are set before the thread starts, so a second call from the run loop
        // does not start another reader.
        private void startLiveView() {
            CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
            if (cameraInfo == null) return;

            if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW) && !runningLiveView) {
                clearLiveViewImages();
                runningLiveView = true;
                inLiveView = true;
                Thread thread = new Thread(liveViewThread);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }

        // Only asks the reader to stop. It waits a fixed 100 ms while the reader is still in live
        // view and does not join the thread.
        private void stopLiveView() {
            if (runningLiveView) {
                runningLiveView = false;

                if (inLiveView) {
                    Utils.sleep(100);
                }
            }
        }

        // After stopping a recording, the state is re-read whether or not the command succeeded.
        private boolean endMovieRec(CommandItem item) throws Exception {
            boolean result = executeCommandWithNoData(item);
            if (item.resultCode == 0x2001) {
                handler.sendEmptyMessage(MSG_CAMERA_LIVEVIEW_STATUS_CHANGED);
            }
            CommandItem cmdItem = new CommandItem((byte) -2, null, null);
            getCameraState(cmdItem);
            return result;
        }

        private boolean endLiveView(CommandItem item) throws Exception {
            boolean result = executeCommandWithNoData(item);
            if (item.resultCode == 0x2001) {
                handler.sendEmptyMessage(MSG_CAMERA_LIVEVIEW_STATUS_CHANGED);
            }
            return result;
        }

        // Sends a header with no parameters. The full reply, payload included, is read even though
        // only the header is used, which keeps the next reply aligned. Result-code handling
        // matches changeFocusArea.
        private boolean executeCommandWithNoData(CommandItem item) throws Exception {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            writeData(sock, requestBase.toBytes());
            byte[] data = readResponseData(sock, item.timeout);
            ResponseBase response = new ResponseBase(data, 0);
            if (response.command == -1) {
                item.resultCode = (short) (response.p1 & 0xffff);
            }
            respondCommandHandler(item);
            return true;
        }

        private boolean startLiveView(CommandItem item) throws Exception {
            boolean result = executeCommandWithNoData(item);
            if (item.resultCode == 0x2001) {
                handler.sendEmptyMessage(MSG_CAMERA_LIVEVIEW_STATUS_CHANGED);
            }
            return result;
        }

        // p1 is the optional first parameter and stays 0 without one; captureImage relies on that
        // to switch preview off.
        private boolean setPreviewMode(CommandItem item) throws Exception {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            if (item.parameters.size() > 0) {
                requestBase.p1 = (int) item.parameters.get(0);
            }
            writeData(sock, requestBase.toBytes());
            byte[] data = readResponseData(sock, item.timeout);
            ResponseBase response = new ResponseBase(data, 0);
            if (response.command == -1) {
                item.resultCode = (short) (response.p1 & 0xffff);
            }
            respondCommandHandler(item);
            return true;
        }

        // Reads the reply in full so the stream stays aligned, then reports the item without
        // storing any result.
        private boolean getImageInfo(CommandItem item) throws Exception {
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            if (item.parameters.size() > 0) {
                requestBase.p1 = (int) item.parameters.get(0);
            }
            writeData(sock, requestBase.toBytes());
            byte[] data = readResponseData(sock, item.timeout);
            ResponseBase response = new ResponseBase(data, 0);
            byte type = response.command;
            respondCommandHandler(item);
            return true;
        }

        private boolean getAllImages(CommandItem item) {
            return false;
        }

        // Parameters are property id, data type and value. The payload size follows the type: 1–2
        // one byte, 3–4 two, 5–6 four, 7–8 eight. Type -1 (0xFFFF as a short) sends a UTF-8 string
        // plus a zero byte, so "AB" sends 3 bytes and an empty string sends one zero byte. Any
        // other type returns false without sending anything or calling the listener.
        private boolean setDevicePropertyValue(CommandItem item) throws Exception {
            short propertyID = (short) item.parameters.get(0);
            short dataType = (short) item.parameters.get(1);
            Object newValue = null;
            byte[] lpBuffer = null;
            boolean result = false;
            if (item.parameters.size() > 2) {
                newValue = item.parameters.get(2);
            }
            RequestBase requestBase = new RequestBase();
            initRequest(requestBase, item.command);
            requestBase.p1 = propertyID & 0xffffffff;
            requestBase.p2 = dataType & 0xffffffff;
            int length = 0;
            switch (dataType) {
                case 1:
                case 2:
                    length += 1;
                    lpBuffer = Utils.byteToBuffer(newValue);
                    break;
                case 3:
                case 4:
                    length += 2;
                    lpBuffer = Utils.shortToBuffer(newValue);
                    break;
                case 5:
                case 6:
                    length += 4;
                    lpBuffer = Utils.intToBuffer(newValue);
                    break;
                case 7:
                case 8:
                    length += 8;
                    lpBuffer = Utils.longToBuffer(newValue);
                    break;
                // data type 0xFFFF: zero-terminated string
                case -1:
                    if (!TextUtils.isEmpty((String) newValue)) {
                        byte[] strData = newValue.toString().getBytes("UTF-8");
                        length += strData.length + 1;
                        lpBuffer = new byte[length];
                        for (int i = 0; i < strData.length; i++) {
                            lpBuffer[i] = strData[i];
                        }
                    } else {
                        length += 1;
                        lpBuffer = new byte[length];
                    }
                    break;
                default:
                    return result;
            }
            requestBase.length = length;
            writeData(sock, requestBase.toBytes());
            writeData(sock, lpBuffer);
            byte[] data = readResponseData(sock, item.timeout);
            // Only a reply with command -1 is accepted. Anything else throws, and the run loop
            // treats that as a connection failure.
            ResponseBase response = new ResponseBase(data, 0);
            if (response.command == -1) {
                item.resultCode = (short) (response.p1 & 0xffff);
            } else {
                throw new InvalidParameterException();
            }
            // On success the property is read back with command -123 and posted as
            // MSG_PROPERTY_CHANGED; Sony cameras supporting 0x9203 get a one-second pause before
            // that read. Property 0x500E, and 0xD105 when the camera lists it as a vendor
            // property, also post MSG_MODE_CHANGED.
            if (response.p1 == 0x2001) {
                result = true;
                if (cameraInfo.isSonyCamera() && cameraInfo.supportOperation((short) 0x9203)) {
                    Utils.sleep(1000);
                }
                CommandItem devicePropertyCommandItem = new CommandItem((byte) -123, null, null, propertyID);
                getDeviceProperties(devicePropertyCommandItem);
                List<PropertyInfo> properties = (List<PropertyInfo>) devicePropertyCommandItem.result;
                if (properties != null && properties.size() == 1) {
                    PropertyInfo propertyInfo = properties.get(0);
                    item.result = propertyInfo;
                    Message message = new Message();
                    message.what = MSG_PROPERTY_CHANGED;
                    message.obj = item.result;
                    handler.sendMessage(message);
                    if (propertyID == 0x500E ||
                            (propertyID == (short) 0xD105 && cameraInfo.supportVendorProperty((short) 0xD105))) {
                        message = new Message();
                        message.what = MSG_MODE_CHANGED;
                        message.obj = item.result;
                        handler.sendMessage(message);
                    }
                }
            }
            respondCommandHandler(item);
            return result;
        }

        // p1 is the number of property ids, and properties carries each id as a short. If the
        // reply echoes the command, its payload holds p1 PropertyInfo records back to back, and
        // they become the result. Otherwise the low 16 bits of p1 become the result code and the
        // listener is not called.
        private void getDeviceProperties(CommandItem item) throws Exception {
            GetDevicePropertiesRequest devicePropertiesRequest = new GetDevicePropertiesRequest();
            List<PropertyInfo> properties = null;
            initRequest(devicePropertiesRequest, item.command);
            devicePropertiesRequest.p1 = item.parameters.size();
            devicePropertiesRequest.properties = new short[item.parameters.size()];
            for (int i = 0; i < item.parameters.size(); i++) {
                short propertyID = (short) item.parameters.get(i);
                devicePropertiesRequest.properties[i] = propertyID;
            }

            writeData(sock, devicePropertiesRequest.toBytes());
            properties = new ArrayList<>();
            ResponseBase response = readResponse(sock, item.timeout);
            if (response.command == item.command) {
                byte[] data = new byte[(int) response.length];
                readData(sock, data, item.timeout);
                int pos = 0;
                for (int i = 0; i < response.p1; i++) {
                    PropertyInfo pi = new PropertyInfo();
                    pos = pi.load(data, pos);
                    properties.add(pi);
                }
                item.result = properties;
                respondCommandHandler(item);
            } else {
                item.resultCode = (short) (response.p1 & 0xffff);
            }
        }

        // Sends command -2; the reply's p1 is the state bitmask, and a reply echoing another
        // command is taken as state 0, which clears every flag. The new state replaces
        // cameraInfo.state, and a change in the live-view bit posts
        // MSG_CAMERA_LIVEVIEW_STATUS_CHANGED. The reader is then started or stopped to match the
        // new bit.
        private int getCameraState(CommandItem item) throws Exception {
            RequestBase request = new RequestBase();
            initRequest(request, (byte) -2);
            if (!writeData(sock, request.toBytes())) {
                return 0;
            }
            ResponseBase response2 = readResponse(sock, item.timeout);
            if (response2 == null) {
                return 0;
            }
            int state = 0;
            if (response2.command == request.command) {
                state = response2.p1;
            }

            boolean oldVal = Utils.hasAttribute(Constants.DEVICE_STATE_CAMERA_LIVE_VIEW, cameraInfo.state);
            boolean newVal = Utils.hasAttribute(Constants.DEVICE_STATE_CAMERA_LIVE_VIEW, state);

            cameraInfo.state = state;
            item.result = new Integer(state);

            respondCommandHandler(item);

            if (oldVal != newVal) {
                handler.sendEmptyMessage(MSG_CAMERA_LIVEVIEW_STATUS_CHANGED);
            }

            if (newVal) {
                if (!runningLiveView) {
                    startLiveView();
                }
            } else {
                if (runningLiveView) {
                    stopLiveView();
                }
            }

            return state;
        }

        // Posts progress only when a transfer listener exists and, for an item with a target, only
        // while canRespondCommand allows it.
        private void respondCommandTransferHandler(CommandItem item, int progress) {
            if (item.transferListener != null) {
                if (item.target != null) {
                    if (!CommandItem.canRespondCommand(item)) {
                        return;
                    }
                }
                Message message = new Message();
                message.what = MSG_PROGRESS_CHANGED;
                message.obj = item;
                message.arg1 = progress;
                handler.sendMessage(message);
            }
        }

        // Same rule as for progress, applied to completion: nothing is posted without a listener
        // or once the target can no longer respond.
        private void respondCommandHandler(CommandItem item) {
            if (item.listener != null) {
                if (item.target != null) {
                    if (!CommandItem.canRespondCommand(item)) {
                        return;
                    }
                }

                Message message = new Message();
                message.what = MSG_COMMAND_EXECUTED;
                message.obj = item;
                handler.sendMessage(message);
            }
        }

        // Every request uses session type 8. length starts at 0, and callers that send a payload
        // set it afterwards.
        private void initRequest(RequestBase base, byte command) {
            base.sessionType = 8;
            base.command = command;
            base.length = 0;
        }

        // Sums the sizes of all files under a folder. It scans the cached listing for items whose
        // storageId and parentObject match the folder's ids, recursing into subfolders. Each
        // folder, including the top one, adds one to task.totalFiles; plain files add only their
        // size here.
        private long calculateDirectory(Uri folder, FileTask task) {
            long r = 0;
            List<FileItem> items = cachedFiles.get(folder.getHost());
            int storageId = storageIdForURL(folder);
            int objectId = fileIdForURL(folder);
            task.totalFiles++;
            for (FileItem i : items) {
                PTPObjectInfo opi = (PTPObjectInfo) i.info;
                if (opi.storageId == storageId && opi.parentObject == objectId) {
                    if (i.isDirectory) {
                        r += calculateDirectory(Uri.parse("ptp://" + folder.getHost() + "/" + ((long) storageId & 0xffffffff) + "/" + ((long) opi.Id & 0xffffffff)), task);
                    } else {
                        r += i.fileSize;
                    }
                }
            }
            return r;
        }

        // Downloads src into destinationPath, recursing for folders so the tree is rebuilt under
        // the folder's own local path. It returns false as soon as any child fails, without
        // sending anything more. Each call, for a folder or a file, counts once in
        // totalTransferedFiles and posts a progress notification.
        private boolean transferPTPToLocal(Uri src, Uri destinationPath, FileTask task) throws Exception {
            boolean result = false;
            FileItem fi = Setting.fileItemForCachedUrl(src);
            if (fi == null) {
                return false;
            }
            Uri locationURL = Utils.urlWithFullPath(destinationPath, fi);
            int storageId = storageIdForURL(src);
            int objectId = fileIdForURL(src);
            try {
                task.totalTransferedFiles++;
                MessageCenter.center().postNotification(FileHandle.NOTIFICATION_FILE_TRANSFER_IN_PROGRESS, task);
                if (fi.isDirectory) {
                    List<FileItem> subItems = cachedFiles.get(src.getHost());
                    for (FileItem fi2 : subItems) {
                        PTPObjectInfo opi2 = (PTPObjectInfo) fi2.info;
                        if (opi2.storageId == storageId && opi2.parentObject == objectId) {
                            Uri subUrl = getPTPUrl(src.getHost(), storageId, opi2.Id);
                            if (!transferPTPToLocal(subUrl, locationURL, task)) {
                                return false;
                            }
                        }
                    }
                    result = true;
                } else {
                    // Files use a generic operation with opcode 0x1009 and the object id. The
                    // expected size comes from the cached listing, not from the reply header.
                    GenericOperationRequest request = new GenericOperationRequest();
                    request.numberOfParam = 1;
                    request.p1 = objectId;
                    request.opCode = (short) 0x1009;
                    request.flags = 2;
                    inTransferring = true;
                    writeData(sock, request.toBytes());
                    long fileSize = fi.fileSize;
                    ResponseBase r = readResponse(sock, 5000);
                    long read = 0;
                    File f = new File(locationURL.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                    FileOutputStream fs = new FileOutputStream(locationURL.getPath());
                    long lastTransferredSize = task.transferredSize;
                    // Data arrives in chunks of at most 131072 bytes, each with a 5 s timeout.
                    // task.progress is recomputed over the whole task when the file's progress
                    // grows by more than 0.1 %, reaches 1, or more than 4 MiB (256*256*64) has
                    // arrived since the last notification.
                    byte[] buffer = new byte[256 * 512];
                    double lastProgress = 0;
                    try {
                        while (read < fileSize && !task.cancelled) {
                            int pkg_size = buffer.length;
                            if (fileSize - read < pkg_size) {
                                pkg_size = (int) (fileSize - read);
                            }
                            readData(sock, buffer, 0, pkg_size, 5000);
                            task.transferredSize += pkg_size;
                            read += pkg_size;
                            fs.write(buffer, 0, pkg_size);
                            double progress = (double) read / (double) fileSize;
                            if (progress > lastProgress + 0.001 || progress == 1.0 || (task.transferredSize - lastTransferredSize) > 256 * 256 * 64) {
                                lastProgress = progress;
                                lastTransferredSize = task.transferredSize;

                                task.progress = (float) ((double) task.transferredSize / (double) task.totalSize);
                                MessageCenter.center().postNotification(FileHandle.NOTIFICATION_FILE_TRANSFER_IN_PROGRESS, task);
                            }
                        }
                    } finally {
                        fs.close();
                    }
                    boolean error = false;
                    if (read == fileSize) {
                        // Objects of 4294967295 bytes or more are followed by 15 extra bytes,
                        // which are read and skipped before the result code. The code bytes 1 and
                        // 32, read low byte first, are 0x2001.
                        if (fi.fileSize >= 4294967295L) {
                            readData(sock, buffer, 0, 4 + 1 + 2 + 4 + 4, 5000);
                        }

                        readData(sock, buffer, 0, 2, 5000);
                        if (buffer[0] != 1 || buffer[1] != 32) {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                    if (task.cancelled) {
                        // the camera is still sending the object; drop the connection
                        closeSocket();
                        error = true;
                    }
                    if (!error) {
                        result = true;
                    } else {
                        result = false;
                        // Any failure removes the partly written local file.
                        f.delete();
                    }
                }
            } catch (Exception e) {
                inTransferring = false;
                throw e;
            }
            inTransferring = false;
            return result;
        }

        // Counts files and bytes for all items first, then transfers them in order, stopping at
        // the first failure or cancellation. Only camera-to-local copies are carried out; any
        // other pair of schemes leaves result false and ends the task in Error. An exception
        // closes the socket so the next command reconnects. The final state is always posted,
        // except for an empty task, which only becomes Error.
        private void processFileTask(FileTask task) {
            boolean result = false;
            task.state = FileTask.FileTaskState.Start;
            if (task.items.size() == 0) {
                task.state = FileTask.FileTaskState.Error;
                return;
            }
            long total = 0;
            for (Uri uri : task.items) {
                if (TextUtils.equals(uri.getScheme(), "ptp")) {
                    FileItem fi = Setting.fileItemForCachedUrl(uri);
                    if (fi.isDirectory) {
                        total += calculateDirectory(uri, task);
                    } else {
                        task.totalFiles += 1;
                        total += fi.fileSize;
                    }
                }
            }
            task.totalSize = total;
            for (Uri uri : task.items) {
                if (task.cancelled) {
                    break;
                }
                String scheme1 = uri.getScheme();
                String scheme2 = task.destination.getScheme();
                if (TextUtils.equals("file", scheme1)) {
                    // transfers from local files to the camera are not handled
                    TextUtils.equals("ptp", scheme2);
                }
                if (TextUtils.equals("ptp", scheme1)) {
                    if (TextUtils.equals("file", scheme2)) {
                        try {
                            result = transferPTPToLocal(uri, task.destination, task);
                        } catch (Exception e) {
                            closeSocket();
                            result = false;
                        }
                    }
                }

                if (!result) {
                    break;
                }
            }
            if (task.cancelled) {
                task.state = FileTask.FileTaskState.Canecled;
            } else {
                if (result) {
                    task.state = FileTask.FileTaskState.Done;
                } else {
                    task.state = FileTask.FileTaskState.Error;
                }
            }

            MessageCenter.center().postNotification(FileHandle.NOTIFICATION_FILE_TRANSFER_IN_PROGRESS, task);
        }

        // Reads only the 34-byte header; the caller must read whatever payload the header
        // announces.
        private ResponseBase readResponse(NativeSocket sock, int timeout2) throws Exception {
            byte[] data = new byte[34];
            readData(sock, data, 0, data.length, timeout2);
            return new ResponseBase(data, 0);
        }

        // Returns header and payload in one array, with the payload from offset 34, so a length of
        // 100 yields 134 bytes.
        private byte[] readResponseData(NativeSocket sock, int timeout2) throws Exception {
            byte[] data = new byte[34];
            readData(sock, data, 0, data.length, timeout2);
            ResponseBase response = new ResponseBase(data, 0);
            byte[] result = new byte[34 + (int) response.length];
            System.arraycopy(data, 0, result, 0, data.length);
            readData(sock, result, 34, (int) response.length, timeout2);

            return result;
        }

        // Sends command 1 and parses a CameraInfoResponse only when the reply echoes item.command,
        // so callers must pass a command 1 item. The result replaces cameraInfo even when it is
        // null. canRecord is then derived from vendor support and the state is read, which may
        // start the reader. MSG_CAMERA_INFO_CHANGED is posted in every case.
        private void getCameraInfo(CommandItem item) throws Exception {
            RequestBase request = new RequestBase();
            initRequest(request, (byte) 1);
            writeData(sock, request.toBytes());
            byte[] data = readResponseData(sock, item.timeout);
            CameraInfo info = null;
            ResponseBase response = new ResponseBase(data, 0);
            if (response.command == item.command) {
                CameraInfoResponse response2 = new CameraInfoResponse(data, 0);
                info = response2.cameraInfo;
            }
            cameraInfo = info;

            canRecord = false;
            if (cameraInfo != null) {
                if (cameraInfo.isCanonCamera() && cameraInfo.supportProperty((short) 0xD1B8)) {
                    canRecord = true;
                }
                if (cameraInfo.isSonyCamera() && cameraInfo.supportProperty((short) 0xD2C8)) {
                    canRecord = true;
                }
                if (cameraInfo.isNikonCamera() && cameraInfo.supportOperation((short) 0x920A)) {
                    canRecord = true;
                }
            }


            if (cameraInfo != null) {
                CommandItem stateCommand = new CommandItem((byte) -2, null, null);
                getCameraState(stateCommand);
            }

            handler.sendEmptyMessage(MSG_CAMERA_INFO_CHANGED);
        }

        private boolean startMovieRec(CommandItem item) {
            return false;
        }

        // Sends command -71 and parses StackPhotoInfo after the 34-byte header. For a finished
        // stack, each handle that appears once is looked up with getFileInfo. JPG and JPEG files
        // are kept and the others dropped, unless none are JPEG, in which case all are kept: three
        // RAW and three JPEG files give the three JPEG URLs, while three RAW files alone give all
        // three. The URLs go out with the stack type as MSG_STACK_PHOTO_READY.
        private boolean getStackingPhotoInfo(CommandItem item)throws Exception
        {
            RequestBase request = new RequestBase();
            initRequest(request, (byte) -71);
            writeData(sock, request.toBytes());
            byte[] data = readResponseData(sock, item.timeout);

            ResponseBase response = new ResponseBase(data, 0);
            if (response.length > 0) {
                StackPhotoInfo info = new StackPhotoInfo(data, 34);
                if (info.actived != 0 || info.stacked != 0) {
                    if (info.stacked != 0) {
                        List<Integer> list = new ArrayList<>();
                        for (int i = 0; i < info.count; i++) {
                            boolean duplicate = false;
                            for (int j = 0; j < info.count; j++) {
                                if (i != j) {
                                    if (info.handles[j] == info.handles[i]) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                            }
                            if (!duplicate) {
                                list.add(info.handles[i]);
                            }
                        }
                        List<FileItem> allFiles = new ArrayList<>();
                        List<FileItem> removedFiles = new ArrayList<>();
                        List<Uri> resultFiles = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            CommandItem cmdItem = new CommandItem((byte) 115, null, null);
                            cmdItem.parameters.add(list.get(i));
                            getFileInfo(cmdItem);
                            if (cmdItem.result instanceof FileItem) {
                                allFiles.add((FileItem) cmdItem.result);
                                String ext = Utils.getPathExtension(allFiles.get(allFiles.size() - 1).name);
                                if (ext != null) {
                                    ext = ext.toUpperCase();
                                }
                                if (!TextUtils.equals(ext, "JPG") && !TextUtils.equals(ext, "JPEG")) {
                                    removedFiles.add(allFiles.get(allFiles.size() - 1));
                                }
                            }
                        }
                        if (removedFiles.size() < allFiles.size()) {
                            allFiles.removeAll(removedFiles);
                        }
                        for (int i = 0; i < allFiles.size(); i++) {
                            resultFiles.add(allFiles.get(i).url);
                        }
                        sendMessage(MSG_STACK_PHOTO_READY, info.type, 0, resultFiles);
                        // The camera has handed over the stack, so its state is read again: the
                        // stacking bits would otherwise drop the next command.
                        getCameraState(new CommandItem((byte) -2, null, null));
                    }
                }
            }
            return false;
        }

        // Sends command -72. An active or finished stack posts its status to the stack listener. A
        // finished one with autoImageStacking set also queues command -71 to collect the files;
        // addCommand's replace rule keeps at most one such -71 queued.
        private boolean getStackingPhotoStatus(CommandItem item) throws Exception {
            RequestBase request = new RequestBase();
            initRequest(request, (byte) -72);
            writeData(sock, request.toBytes());
            byte[] data = readResponseData(sock, item.timeout);

            ResponseBase response = new ResponseBase(data, 0);
            if (response.length > 0) {
                StackPhotoInfo info = new StackPhotoInfo(data, 34);

                if (info.actived != 0 || info.stacked != 0) {
                    sendMessage(MSG_STACK_PHOTO_STATUS_CHANGED, 0, 0, info);
                    if (info.stacked != 0 && autoImageStacking) {
                        addCommand(new CommandItem((byte) -71, null, null));
                    }
                }
            }

            return false;
        }

        // Parameters are opcode and flags, then up to four ints for p1 to p4; numberOfParam is the
        // count after the first two. inData, when present, is sent with the request. The reply's
        // p2 is the payload size, and afterwards two result-code bytes are read with a 5 s
        // timeout.
        private void executeGenericOperation(CommandItem item) throws Exception {
            GenericOperationRequest request = new GenericOperationRequest();
            initRequest(request, item.command);
            request.opCode = Utils.convertObjectToShort(item.parameters.get(0));
            request.flags = Utils.convertObjectToByte(item.parameters.get(1));
            request.numberOfParam = (byte) (item.parameters.size() - 2);
            if (item.parameters.size() > 2) {
                request.p1 = (int) item.parameters.get(2);
            }
            if (item.parameters.size() > 3) {
                request.p2 = (int) item.parameters.get(3);
            }
            if (item.parameters.size() > 4) {
                request.p3 = (int) item.parameters.get(4);
            }
            if (item.parameters.size() > 5) {
                request.p4 = (int) item.parameters.get(5);
            }
            if (item.inData != null) {
                request.inData = item.inData;
                request.inDataLength = item.inData.length;
            }
            byte[] data1 = request.toBytes();
            writeData(sock, data1);

            ResponseBase response = readResponse(sock, item.timeout);
            if (response.p2 > 0) {
                byte[] data = new byte[response.p2 <= 50*1024*1024?  response.p2 : 50*1024*1024];
                if (data.length != response.p2) {
                    // data larger than the buffer is read in chunks; only the last chunk is kept
                    int pos = 0;
                    while (pos < response.p2) {
                        int count = response.p2 - pos;
                        if (count > data.length) count = data.length;
                        readData(sock, data, 0, count, item.timeout);
                        pos += count;
                    }
                } else {
                    readData(sock, data, 0, data.length, item.timeout);
                }
                item.result = data;
            }
            byte[] rcodeData = new byte[2];
            readData(sock, rcodeData, 0, rcodeData.length, 5000);
            item.resultCode = ByteUtils.bytesToInt16(rcodeData);
            respondCommandHandler(item);
        }

        private boolean copyFile(CommandItem item) {
            return false;
        }

        // Runs for the life of the process. Any exception from a job drops the connection: the
        // queue is emptied, the socket closed, cameraInfo cleared with a notification and live
        // view stopped, so the next command reconnects. After each successful pass, a reader is
        // started if the camera reports live view and none is running.
        @Override
        public void run() {
            List<CommandItem> tempList = new ArrayList<>();
            while (true) {
                try {
                    doJobs(tempList);
                    if (cameraInfo != null) {
                        if (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA_LIVE_VIEW) && !runningLiveView) {
                            startLiveView();
                        }
                    }
                } catch (Exception e) {
                    connected = false;
                    synchronized (commandQueue) {
                        commandQueue.clear();
                    }

                    if (sock != null) {
                        sock.close();
                        sock = null;
                    }

                    if (cameraInfo != null) {
                        cameraInfo = null;
                        handler.sendEmptyMessage(MSG_CAMERA_INFO_CHANGED);
                    }
                    e.printStackTrace();
                    stopLiveView();
                }
            }
        }

        // Counts idle 100 ms polls while a stack is in progress. From the fifth poll on, each idle
        // pass queues a -72 status request, and taking any command resets the count. With nothing
        // else queued, status is therefore requested about every half second.
        private int pull_stack_info_count = 0;

        // Does one unit of work per call: a download task if any is queued, otherwise the head
        // command. The task is removed only after processFileTask returns; an exception leaves it
        // queued and propagates to run.
        private void doJobs(List<CommandItem> tempList) throws Exception {
            FileTask fileTask = null;
            CommandItem item;

            synchronized (downloadQueue) {
                if (downloadQueue.size() > 0) {
                    fileTask = downloadQueue.get(0);
                }
            }

            if (fileTask != null) {
                Setting.setWake(true);
                Exception exp = null;
                try {
                    processFileTask(fileTask);
                    synchronized (downloadQueue) {
                        downloadQueue.remove(fileTask);
                    }
                } catch (Exception e) {
                    exp = e;
                }
                Setting.setWake(false);

                if (exp != null) throw exp;
                return;
            }

            synchronized (commandQueue) {
                if (commandQueue.size() > 0) {
                    item = commandQueue.get(0);
                } else {
                    item = null;
                }
            }

            if (item == null) {
                // While the camera is stacking or has a stack ready and autoImageStacking is on,
                // the worker polls instead of blocking, so it can request status.
                if (cameraInfo != null && (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_SMART_STACKING) || Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_SMART_STACKED))) {

                    if (autoImageStacking){
                        Utils.sleep(100);
                        pull_stack_info_count++;
                        if(pull_stack_info_count >= 5) {
                            addCommand(new CommandItem((byte) -72, null, null));
                        }
                        return;
                    }
                }

                semaphore.acquire();
                return;
            }

            pull_stack_info_count = 0;

            // Items whose target can no longer respond are dropped without running.
            synchronized (commandQueue) {
                if (item.target != null) {
                    if (!CommandItem.canRespondCommand(item)) {
                        commandQueue.remove(item);
                        return;
                    }
                }
            }

            // During stacking, only stack info, stack status, camera info and camera state
            // commands run. Any other command is dropped and the state is re-read.
            if (cameraInfo != null && Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_SMART_STACKING) &&
                    item.command != -71 &&
                    item.command != -72 &&
                    item.command != 1 &&
                    item.command != -2) {
                synchronized (commandQueue) {
                    commandQueue.remove(item);
                }
                CommandItem cmdItem = new CommandItem((byte) -2, null, null);
                getCameraState(cmdItem);
                return;
            }


            // file commands are moved behind all other queued commands
            if (item.command > -49 && item.command < -32) {
                // Moves the other queued commands (codes below -49 or above -32) ahead of the file
                // commands, keeping their order, and runs the new head. A queue of -45, 16, -46,
                // -2 becomes 16, -2, -45, -46, and command 16 runs now.
                tempList.clear();
                synchronized (commandQueue) {
                    for (CommandItem item2 : commandQueue) {
                        if (item2.command < -49 || item2.command > -32) {
                            tempList.add(item2);
                        }
                    }
                }
                if (tempList.size() > 0) {
                    synchronized (commandQueue) {
                        commandQueue.removeAll(tempList);
                        for (int i = tempList.size() - 1; i >= 0; i--) {
                            commandQueue.add(0, tempList.get(i));
                        }
                        item = commandQueue.get(0);
                    }
                }
            }


            // The item leaves the queue before it runs, so it is not retried after a failure; only
            // command 1 re-queues itself below.
            synchronized (commandQueue) {
                commandQueue.remove(item);
            }

            // Reset (-22): addCommand has already emptied the queue, so this stops the reader,
            // forgets the camera and closes the socket. The next command reconnects.
            if (item.command == -22) {
                stopLiveView();
                cameraInfo = null;
                if (sock != null) {
                    sock.close();
                    sock = null;
                }
                return;
            }

            // While the state has the stacking bit or the camera bit, other commands wait 100 ms
            // and are then discarded, since the item has already been removed from the queue.
            if (cameraInfo != null && (Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_SMART_STACKING) || Utils.hasAttribute(cameraInfo.state, Constants.DEVICE_STATE_CAMERA)) && item.command != 1 && item.command != -2 && item.command != -72 && item.command != -71) {
                Utils.sleep(100);
                return;
            }


            // Connects lazily with a 5 s timeout, on the port chosen by applicationId: 13787 for
            // 0, 8731 for 1, and 0 otherwise.
            if (sock == null) {
                int dwPort = 0;
                if (Setting.applicationId == 0) {
                    dwPort = 13787;
                }
                if (Setting.applicationId == 1) {
                    dwPort = 8731;
                }

                int address = ByteUtils.bytesToInt(Inet4Address.getByName(Setting.instance().currentDevice.ip).getAddress(), 0);
                sock = new NativeSocket();

                int ret = sock.connect(address, dwPort, 5000);
                connected = ret == 0;

                if (!connected) {
                    sock.close();
                    sock = null;
                }
            }

            // A failed connect clears cameraInfo and tells listeners; the command is dropped.
            if (sock == null) {
                connected = false;
                cameraInfo = null;
                handler.sendEmptyMessage(MSG_CAMERA_INFO_CHANGED);
                return;
            }

            // Every session starts by fetching camera info, whatever command triggered the
            // connection.
            if (cameraInfo == null && item.command != 1) {
                CommandItem cmdItem = new CommandItem((byte) 1, null, null);
                getCameraInfo(cmdItem);
            }

            // A failed info request sleeps two seconds and re-queues itself, so command 1 repeats
            // until the camera answers.
            if (item.command == 1) {
                getCameraInfo(item);
                if (cameraInfo == null) {
                    Utils.sleep(2000);
                    addCommand(item);
                }
            }


            // With a requiredState set, the state is re-read first. The command is skipped, with
            // no callback, when Utils.hasAttribute(requiredState, state) is false.
            if (item.requiredState != 0 && cameraInfo != null) {
                CommandItem stateCommand = new CommandItem((byte) -2, null, null);
                int state = getCameraState(stateCommand);
                if (!Utils.hasAttribute(item.requiredState, state)) {
                    return;
                }
            }

            if (cameraInfo == null) return;


            // Dispatch by command code. Each code maps to one handler, and codes with no handler
            // here are consumed without effect; -21 and -20 start and stop the reader without
            // talking to the camera.
            if (item.command == -2) {
                getCameraState(item);
            }

            if (item.command == 40) {
                setPreviewMode(item);
            }

            if (item.command == 41) {
                getImageInfo(item);
            }

            if (item.command == -124) {
                executeGenericOperation(item);
            }

            if (item.command == -126) {
                setDevicePropertyValue(item);
            }

            if (item.command == -123) {
                getDeviceProperties(item);
            }

            if (item.command == 32) {
                startLiveView(item);
            }

            if (item.command == 33) {
                endLiveView(item);
            }

            if (item.command == 36) {
                startMovieRec(item);
            }

            if (item.command == 37) {
                endMovieRec(item);
            }

            if (item.command == 16) {
                captureImage(item);
            }
            if (item.command == 48) {
                autoFocus(item);
            }

            if (item.command == 49) {
                manualFocus(item);
            }

            if (item.command == 50) {
                changeFocusArea(item);
            }

            if (item.command == 112) {
                getStoragesInfo(item);
            }
            if (item.command == 113) {
                listFiles(item);
            }
            if (item.command == 115) {
                getFileInfo(item);
            }
            if (item.command == 117) {
                deleteFiles(item);
            }

            if (item.command == -48) {
                copyFile(item);
            }

            if (item.command == -44) {
                listFilesEx(item);
            }


            if (item.command == -47) {
                getAllImages(item);
            }



            if (item.command == -45) {
                cacheThumbnail(item);
            }

            if (item.command == -46) {
                cacheImage(item);
            }

            if (item.command == -21) {
                startLiveView();
            }

            if (item.command == -20) {
                stopLiveView();
            }

            if (item.command == -72) {
                getStackingPhotoStatus(item);
            }

            if (item.command == -71) {
                getStackingPhotoInfo(item);
            }
        }

        private void cacheThumbnail(CommandItem item) throws Exception {
            FileItem fileItem = null;
            Uri path = null;
            if (item.parameters.get(0) instanceof Uri) {
                path = (Uri) item.parameters.get(0);
                fileItem = Setting.fileItemForCachedUrl(path);
                if (fileItem == null) {
                    String key = path.getHost();
                    int objectID = (int) (Long.parseLong(path.getLastPathSegment()) & 0xffffffff);
                    CommandItem cmdItem = new CommandItem((byte) 115, null, null);
                    cmdItem.parameters.add(objectID);
                    getFileInfo(cmdItem);
                    if (cmdItem.result instanceof FileItem) {
                        fileItem = (FileItem) cmdItem.result;
                    }
                }
            } else if (item.parameters.get(0) instanceof FileItem) {
                fileItem = (FileItem) item.parameters.get(0);
                path = fileItem.url;
            }
            if (fileItem == null) return;

            PTPObjectInfo opi = ((PTPObjectInfo) fileItem.info);
            String localPath = Setting.instance().getMediaThumbnailPath(path);
            File mf = new File(localPath);
            if (mf.exists()) return;

            mf.getParentFile().mkdirs();
            if (opi.thumbCompressedSize <= 10 * 1024 * 1024) {
                if (opi.thumbCompressedSize == 0) {
                    cacheImage(item);
                    return;
                }
            } else {
                return;
            }

            // The opcode is chosen as in getPreviewImage(int); a camera supporting neither leaves
            // without sending.
            int opCode = -1;
            GenericOperationRequest request = new GenericOperationRequest();
            initRequest(request, (byte) -124);
            request.numberOfParam = 1;
            request.p1 = opi.Id;
            request.flags = 2;
            if (cameraInfo.isNikonCamera() && cameraInfo.supportOperation((short) 0x90C4)) {
                opCode = 0x90C4;
            } else if (cameraInfo.supportOperation((short) 0x100A)) {
                opCode = 0x100A;
            } else {
                return;
            }
            request.opCode = (short) opCode;

            inTransferring = true;
            writeData(sock, request.toBytes());
            long fileSize = opi.thumbCompressedSize;
            ResponseBase r = readResponse(sock, 5000);
            int count = r.p2;
            // Data goes to a fixed temporary file first, deleted beforehand so no bytes from an
            // earlier download remain. It is renamed to the cache path only when the two code
            // bytes are 1 and 32 (0x2001, low byte first), so a failed download never shows up as
            // a cached thumbnail. The byte count comes from the reply's p2.
            String tmpPath = Setting.instance().getTemporaryDir() + "/DMasdasdasdo1082.thm";
            File f = new File(tmpPath);
            if (f.exists()) {
                f.delete();
            }
            f.getParentFile().mkdirs();
            f.createNewFile();
            FileOutputStream fs = new FileOutputStream(tmpPath, false);
            int read = 0;
            try {
                while (read < count) {
                    int pkg_size = innerBuffer.length;
                    if (count - read < pkg_size) {
                        pkg_size = count - read;
                    }
                    readData(sock, innerBuffer, 0, pkg_size, 5000);
                    read += pkg_size;
                    fs.write(innerBuffer, 0, pkg_size);
                }
            } catch (Exception e) {
                inTransferring = false;
                throw e;
            } finally {
                fs.close();
            }
            readData(sock, innerBuffer, 0, 2, 5000);
            if (innerBuffer[0] == 1 && innerBuffer[1] == 32) {
                f.renameTo(new File(localPath));
            } else {
                f.delete();
            }
            inTransferring = false;
            respondCommandHandler(item);
        }

        // Resolves the item like cacheThumbnail and caches only pictures, raw pictures and videos.
        // An optional second Boolean parameter, noLimit, keeps the full object even when it is
        // large. Opcode 0x1009 is the default; Nikon cameras supporting 0x90C4 use that opcode
        // instead for objects over 6 MiB unless noLimit is set. Videos always use 0x90C4 on such
        // Nikon cameras and 0x100A otherwise, the opcodes getPreviewImage(int) uses.
        private void cacheImage(CommandItem item) throws Exception {
            boolean noLimit = false;
            FileItem fileItem = null;
            Uri path = null;
            if (item.parameters.get(0) instanceof Uri) {
                path = (Uri) item.parameters.get(0);
                fileItem = Setting.fileItemForCachedUrl(path);
                if (fileItem == null) {
                    String key = path.getHost();
                    int objectID = (int) (Long.parseLong(path.getLastPathSegment()) & 0xffffffff);
                    CommandItem cmdItem = new CommandItem((byte) 115, null, null);
                    cmdItem.parameters.add(objectID);
                    getFileInfo(cmdItem);
                    if (cmdItem.result instanceof FileItem) {
                        fileItem = (FileItem) cmdItem.result;
                    }
                }
            } else if (item.parameters.get(0) instanceof FileItem) {
                fileItem = (FileItem) item.parameters.get(0);
                path = fileItem.url;
            }
            if (fileItem == null) return;

            if (item.parameters.size() > 1) {
                noLimit = (Boolean) item.parameters.get(1);
            }

            Setting.FileType fileType = Setting.detectFileType(fileItem.name);
            if (fileType != Setting.FileType.Picture && fileType != Setting.FileType.Picture_Ex && fileType != Setting.FileType.Picture_Raw && fileType != Setting.FileType.Video) {
                return;
            }

            PTPObjectInfo opi = ((PTPObjectInfo) fileItem.info);
            String localPath = Setting.instance().getImageCachePath(path);

            File mf = new File(localPath);
            if (mf.exists()) return;
            mf.getParentFile().mkdirs();
            int opCode = 0x1009;
            GenericOperationRequest request = new GenericOperationRequest();
            initRequest(request, (byte) -124);
            request.numberOfParam = 1;
            request.p1 = opi.Id;
            request.flags = 2;
            request.opCode = (short) opCode;
            if (opi.objectCompressedSize > 6 * 1024 * 1024 && !noLimit) {
                if (cameraInfo.isNikonCamera()) {
                    if (cameraInfo.supportOperation((short) 0x90C4)) {
                        opCode = 0x90C4;
                        request.opCode = (short) opCode;
                    }
                }
            }

            if (fileType == Setting.FileType.Video) {
                if (cameraInfo.isNikonCamera() && cameraInfo.supportOperation((short) 0x90C4)) {
                    opCode = 0x90C4;
                    request.opCode = (short) opCode;
                } else {
                    opCode = 0x100A;
                    request.opCode = (short) opCode;
                }
            }

            inTransferring = true;
            writeData(sock, request.toBytes());
            long fileSize = opi.thumbCompressedSize;
            ResponseBase r = readResponse(sock, 5000);
            int count = r.p2;
            String tmpPath = Setting.instance().getTemporaryDir() + "/823gasdasd.thm";
            File f = new File(tmpPath);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fs = new FileOutputStream(tmpPath, false);
            int read = 0;
            // Progress goes to the transfer listener, scaled to 0..10000, whenever it has grown by
            // more than 0.1 %.
            float lastProgress = 0;
            try {
                while (read < count) {
                    int pkg_size = innerBuffer.length;
                    if (count - read < pkg_size) {
                        pkg_size = count - read;
                    }
                    readData(sock, innerBuffer, 0, pkg_size, 5000);
                    read += pkg_size;
                    fs.write(innerBuffer, 0, pkg_size);

                    float progress = (float) read / (float) count;
                    if (progress > lastProgress + 0.001) {
                        lastProgress = progress;
                        int p2 = (int) ((float) read / (float) count * 10000);
                        respondCommandTransferHandler(item, p2);
                    }
                }
            } finally {
                fs.close();
            }
            readData(sock, innerBuffer, 0, 2, 5000);
            if (innerBuffer[0] == 1 && innerBuffer[1] == 32) {
                f.renameTo(new File(localPath));
            } else {
                f.delete();
            }

            // After the cache step, a media thumbnail is written from the cached file with size
            // argument 640 when none exists yet.
            String mediaPath = Setting.instance().getMediaThumbnailPath(path);
            File mf2 = new File(mediaPath);

            if (!mf2.exists()) {
                MediaMetadata metadata = MediaCenter.instance().metadataForURL(path);
                ImageDecoder dec = new ImageDecoder(Uri.fromFile(mf), metadata);
                dec.saveThumbnailToPath(Uri.fromFile(mf2), 640);
                dec.close();
            }
            inTransferring = false;
            respondCommandHandler(item);
        }
    };

    private static DSLRClient _instance;

    /**
     * Creates the singleton on the first call, which starts the worker thread and binds handler to
     * the calling thread's Looper. A Handler built on a thread without a Looper throws, so the
     * first call must come from a thread that has one, such as the main thread.
     */
    public static DSLRClient instance() {
        if (_instance == null) {
            _instance = new DSLRClient();
        }

        return _instance;
    }

    private DSLRClient() {
        Thread thread = new Thread(processRunnable);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Handlers receive camera events on the handler's thread. The list is locked, so these calls
     * can come from any thread.
     */
    public void addEventHandler(DSLREventHandler eventHandler) {
        synchronized (eventHandlers) {
            eventHandlers.add(eventHandler);
        }
    }

    public void removeEventHandler(DSLREventHandler eventHandler) {
        synchronized (eventHandlers) {
            eventHandlers.remove(eventHandler);
        }
    }

    /**
     * The batch is inserted at the front in its own order, so it is served before tasks already
     * waiting.
     */
    public void addDownloadTasks(List<FileTask> tasks) {
        synchronized (downloadQueue) {
            downloadQueue.addAll(0, tasks);
        }

        wakeupProcessThread();
    }

    /**
     * Each task goes to the front, so among several single additions the newest runs first.
     */
    public void addDownloadTask(FileTask task) {
        synchronized (downloadQueue) {
            downloadQueue.add(0, task);
        }

        wakeupProcessThread();
    }

    /**
     * Locks _instance, so this must only be reached after instance() has created the singleton.
     */
    private void wakeupProcessThread() {
        synchronized (_instance) {
            if (semaphore != null) {
                try {
                    semaphore.release();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Boxes the int parameters into a list and queues generic operation command -124. With
     * removeExisting, it first replaces queued commands that have the same command and listener.
     */
    public void addGenericOperationCommand(Object sender, OnCommandExecutedListener listener, boolean removeExisting, short opCode, byte flags, byte[] inData, int... params) {
        List<Object> t = new ArrayList<>();
        for (int i = 0; i < params.length; i++) {
            t.add(params[i]);
        }

        CommandItem item = new CommandItem((byte) -124, sender, listener, opCode, flags, t, inData);
        DSLRClient.instance().addCommand(item, removeExisting);
    }

    /**
     * Appends the task behind waiting tasks and records it for getAllTasks.
     */
    public void addFileTasks(FileTask fileTaskTemp) {
        synchronized (this) {
            synchronized (downloadQueue) {
                downloadQueue.add(fileTaskTemp);
            }
            allTasks.add(fileTaskTemp);
        }
        wakeupProcessThread();
    }

    /**
     * Removes a task that has not started. Removal does not set task.cancelled, so a task already
     * being processed runs to the end.
     */
    public void removeFileTask(FileTask fileTaskTemp) {
        synchronized (this) {
            synchronized (downloadQueue) {
                downloadQueue.remove(fileTaskTemp);
            }
            allTasks.remove(fileTaskTemp);
        }
    }

    /**
     * Returns a copy, so callers can iterate while tasks are added. Locking _instance takes the
     * same monitor that addFileTasks and removeFileTask take with this, since there is only one
     * instance.
     */
    public List<FileTask> getAllTasks() {
        List<FileTask> r = new ArrayList<>();
        synchronized (_instance) {
            r.addAll(allTasks);
        }

        return r;
    }


    public void setOnThumbnailCachedListener(OnThumbnailCachedListener onThumbnailCachedListener) {
        this.onThumbnailCachedListener = onThumbnailCachedListener;
    }

    public void setOnPhotoCachedListener(OnPhotoCachedListener onPhotoCachedListener) {
        this.onPhotoCachedListener = onPhotoCachedListener;
    }

    /**
     * Identifies the camera as vendor id and product id in four hex digits each, appending the
     * serial number only when every character of it is a letter, digit, dot or dash. Vendor
     * 0x1234, product 0xab and serial "A-1" give "123400abA-1"; a serial containing a space gives
     * "123400ab". Without a camera, or with a zero id, the result is the empty string. listFilesEx
     * compares this against stored URL hosts.
     */
    public static String host() {
        if (_instance != null && _instance.cameraInfo != null) {
            if (_instance.cameraInfo.vendorID != 0 &&
                    _instance.cameraInfo.productID != 0) {
                boolean valid = false;

                for (int i = 0; i < _instance.cameraInfo.serialNumber.length(); i++) {
                    char ch = _instance.cameraInfo.serialNumber.charAt(i);
                    if ((ch < '0' || ch > '9') &&
                            (ch < 'a' || ch > 'z') &&
                            (ch < 'A' || ch > 'Z') &&
                            ch != '.' &&
                            ch != '-') {
                        valid = true;
                    }
                }

                if (valid) {
                    return String.format("%04x%04x", _instance.cameraInfo.vendorID, _instance.cameraInfo.productID);
                } else {
                    return String.format("%04x%04x%s", _instance.cameraInfo.vendorID, _instance.cameraInfo.productID, _instance.cameraInfo.serialNumber);
                }
            }
        }

        return "";
    }

    public static Uri getPTPUrl(String camera, int storageId, int objectId) {
        return Uri.parse("ptp://" + camera + "/" + ((long) storageId & 0xffffffff) + "/" + ((long) objectId & 0xffffffff));
    }

    /**
     * Returns the first path segment as an id, or 0 when there is none. The value is parsed as a
     * long and cut to 32 bits, so 4294967295 becomes -1; a non-numeric segment throws
     * NumberFormatException.
     */
    public static int storageIdForURL(Uri url) {
        List<String> segments = url.getPathSegments();
        int storageId = 0;
        if (segments.size() > 0) {
            storageId = (int) (Long.parseLong(segments.get(0)) & 0xffffffff);
        }

        return storageId;
    }

    /**
     * Works like storageIdForURL, for the second path segment.
     */
    public static int fileIdForURL(Uri url) {
        List<String> segments = url.getPathSegments();
        int fileId = 0;
        if (segments.size() > 1) {
            fileId = (int) (Long.parseLong(segments.get(1)) & 0xffffffff);
        }

        return fileId;
    }

    /**
     * Replaces any queued command with the same code and listener.
     */
    public void addCommand(CommandItem commandItem) {
        addCommand(commandItem, true);
    }

    public void clearCommands() {
        synchronized (commandQueue) {
            commandQueue.clear();
        }
    }

    /**
     * Queues command -22, which empties the queue when added, so the reset runs next.
     */
    public void reset() {
        DSLRClient.instance().addCommand(new CommandItem((byte) -22, null, null));
    }

    /**
     * With replaceIfExists, removes every queued command with commandCode whatever its listener,
     * then appends all items in order.
     */
    public void addCommands(List<CommandItem> foundItems, boolean replaceIfExists, int commandCode) {
        synchronized (commandQueue) {
            if (replaceIfExists) {
                List<CommandItem> removedItems = new ArrayList<>();
                for (CommandItem item1 : commandQueue) {
                    if (item1.command == commandCode) {
                        removedItems.add(item1);
                    }
                }
                if (removedItems.size() > 0) {
                    commandQueue.removeAll(removedItems);
                }
            }
            commandQueue.addAll(foundItems);
        }

        wakeupProcessThread();
    }

    /**
     * With replaceIfExists, queued items with the same command and the same listener object are
     * removed first, so repeated requests collapse into one; null listeners count as equal. A
     * reset (-22) empties the whole queue before being added.
     */
    public void addCommand(CommandItem commandItem, boolean replaceIfExists) {
        synchronized (commandQueue) {
            if (replaceIfExists) {
                List<CommandItem> removedItems = new ArrayList<>();
                for (CommandItem item1 : commandQueue) {
                    if (item1.command == commandItem.command) {
                        if (item1.listener == commandItem.listener) {
                            removedItems.add(item1);
                        }
                    }
                }
                if (removedItems.size() > 0) {
                    commandQueue.removeAll(removedItems);
                }
            }

            if (commandItem.command == -22) {
                commandQueue.clear();
            }
            commandQueue.add(commandItem);
        }

        wakeupProcessThread();
    }

    /**
     * Thumbnail file next to the metadata file: <data dir>/ImageCaches/<device id>/<handle>.thumb,
     * or null whenever getMetadataPath returns null.
     */
    public static String getThumbnailPath(int objectHandle) {
        String path = getMetadataPath(objectHandle);
        if (path == null) {
            return null;
        }
        Uri mf = Utils.urlByDeleteLastPathComponent(Uri.fromFile(new File(path)));
        mf = Utils.urlWithFullPath(mf, objectHandle + ".thumb");
        return mf.getPath();
    }

    /**
     * Returns <data dir>/ImageCaches/<device id>/<handle>.meta, or null when there is no camera,
     * no device id or no data directory. It reads _instance directly, so instance() must have been
     * called first.
     */
    public static String getMetadataPath(int objectHandle) {
        CameraInfo cameraInfo = _instance.cameraInfo;
        if (cameraInfo == null) return null;
        String deviceId = cameraInfo.getId();
        File folder2 = null;
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        String dataPath = Setting.instance().getDataDir();
        if (TextUtils.isEmpty(dataPath)) {
            return null;
        }

        folder2 = new File(dataPath);
        Uri mf = Uri.fromFile(folder2);
        mf = Utils.urlWithFullPath(mf, "ImageCaches/" + deviceId);
        mf = Utils.urlWithFullPath(mf, objectHandle + ".meta");
        return mf.getPath();
    }

    /**
     * Photo file named with the bare handle, in the same folder as the metadata.
     */
    public static String getPhotoPath(int objectHandle) {
        String path = getMetadataPath(objectHandle);
        if (path == null) {
            return null;
        }
        Uri mf = Utils.urlByDeleteLastPathComponent(Uri.fromFile(new File(path)));
        mf = Utils.urlWithFullPath(mf, objectHandle + "");
        return mf.getPath();
    }

    public interface OnThumbnailCachedListener {
        void onThumbnailCached(PTPObjectInfo info);
    }

    public interface OnPhotoCachedListener {
        void onPhotoCached(PTPObjectInfo info);
    }

    /**
     * index is the number of files listed so far, and totalCount is the number the camera
     * announced.
     */
    public interface OnPTPFileListChangedListener {
        void onFileListChanged(int index, int totalCount);
    }
}
