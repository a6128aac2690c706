/*
 * Holds the app's process-wide settings singleton together with static helpers for storage, cache
 * paths, URIs, wake locks and file-type detection. setApplication must run first: it picks the
 * data directory that every cache path is built under, and the constructor reads _mainApp.
 * instance() then builds the singleton, which loads the "settings" SharedPreferences, resets the
 * temporary caches, clears every cache once at least 30 days have passed and writes the
 * preferences back. cacheStorageInfo keeps the shared storages list in step with mounted USB/SD
 * and PTP storages and posts NOTIFICATION_STORAGE_CHANGED when that list is rebuilt. Most static
 * helpers use _instance directly, so they need instance() to have been called.
 */
package com.mellaro.shared.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.mellaro.shared.KActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.MessageCenter;
import com.mellaro.shared.common.ServerItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.dslr.core.PTPObjectInfo;
import com.mellaro.shared.media.MediaCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Lazily created singleton; the static members share state with it through _instance, _mainApp and
 * mSettingPath.
 */
public class Setting {
    private static final String TAG = "Setting";

    public static final int APP_ID_DSLR = 0;
    public static final int APP_ID_CLOUD = 1;

    public static final boolean EMULATOR = false;

    public static final boolean DEBUG = false;

    /**
     * Message id taken from MessageCenter when the class loads; cacheStorageInfo posts it only
     * when it rebuilds the storage list.
     */
    public static int NOTIFICATION_STORAGE_CHANGED = MessageCenter.ObtainMessage();

    public static enum MusicRepeatType {
        None,
        All,
        One
    }

    public static enum FileSortType {
        Name,
        Size,
        Date,
        Type
    }

    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_GRID = 1;
    public static final int VIEW_MODE_PREVIEW = 2;

    public static enum TransitionType {
        Random,
        MoveIn,
        Push,
        Reveal,
        Fade
    }

    /**
     * Holds one of the VIEW_MODE_* constants above.
     */
    public static int viewMode = VIEW_MODE_LIST;
    public static int applicationId = APP_ID_DSLR;

    private static KActivity _activity = null;
    /**
     * Static, but assigned in the constructor from the application's scaled display density.
     */
    public static float screenDensity;

    public static enum FileType {
        Unknown,
        Subtitle,
        Audio,
        Audio_Ex,
        Video,
        Video_Ex,
        Picture,
        Picture_Ex,
        PDF,
        Word,
        Excel,
        PowerPoint,
        Keynotes,
        Pages,
        Numbers,
        Text,
        Html,
        Zip,
        Apk,
        Contacts,
        Calendar,
        Directory,
        Picture_Raw,
    }

    private static Application _mainApp = null;
    private static Setting _instance = null;

    /**
     * The one partial wake lock shared by all setWake callers; it exists only while wakeCounter is
     * above zero.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static int wakeCounter = 0;
    /**
     * Starts as a fixed pixel count and is replaced in the constructor, on API 14 and later, by
     * the canvas maximum bitmap width times its maximum height, so it holds an area rather than a
     * width.
     */
    public static int MAX_SCREEN_WIDTH = 2560 * 1000;

    /**
     * Root directory for all caches and temporary files; null until setApplication runs, so
     * getDataDir and every path built from it depend on that call.
     */
    private static String mSettingPath = null;

    public boolean firstUse;

    public String appVersion;

    private String wanPassword;
    private String wanBssid;

    public boolean showHiddenFiles;

    public boolean showHint1;
    public boolean showHint2;
    public boolean showHint3;

    public boolean renameFileExtension;
    public FileSortType fileSortType;
    public Version firmwareVersion;
    public Version kernelVersion;

    /**
     * Kept sorted after each rebuild; cacheStorageInfo changes it while holding the lock on
     * _instance.
     */
    public final List<StorageInfo> storages = new ArrayList<StorageInfo>();

    public List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    public DeviceInfo currentDevice = new DeviceInfo();

    /**
     * Maps a URI's string form to its FileItem; every access synchronizes on the map itself.
     */
    private Hashtable<String, FileItem> cachedUrlMap = new Hashtable<String, FileItem>();

    /**
     * Needs setApplication to have run first, since it reads _mainApp and builds paths from
     * getDataDir().
     */
    private Setting() {

        appVersion = "";

        screenDensity = _mainApp.getResources().getDisplayMetrics().scaledDensity;

        firstUse = true;
        fileSortType = FileSortType.Name;
        firmwareVersion = new Version();
        kernelVersion = new Version();

        // Must run before the cleanup check below, because it loads lastCleaningTime.
        loadSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Canvas canvas = new Canvas();
            MAX_SCREEN_WIDTH = canvas.getMaximumBitmapWidth() * canvas.getMaximumBitmapHeight();
        }

        // The image cache is emptied on every construction and recreated empty; the _fsTmp folder
        // in the app cache directory is deleted and not recreated.
        String cacheDir = getDataDir() + "/ImageCaches/";
        Utils.deleteFolder(cacheDir);
        new File(cacheDir).mkdirs();

        cacheDir = _mainApp.getCacheDir() + "/_fsTmp";
        Utils.deleteFolder(cacheDir);

        //清除缓存
        long interval = (System.currentTimeMillis() - lastCleaningTime) / (1000L * 60 * 60 * 24 * 30);
        // interval counts whole 30-day periods since the last cleaning, for example 45 days gives
        // 1 and a full clear, 29 days gives 0; on first use lastCleaningTime defaults to now, so
        // interval is 0.
        if (interval >= 1) {
            clearCache();
        }

        // Writes the loaded values back, which also stores the current package version under
        // "appVersion".
        saveSettings();
    }

    /**
     * Empties and recreates the image cache, file cache, temporary and media metadata folders,
     * clears the MediaCenter cache, then records the time so the 30-day check in the constructor
     * restarts.
     */
    public void clearCache()
    {
        // Any exception is swallowed; if it happens before the preference write, lastCleaningTime
        // keeps its old value and the next construction clears again.
        try {
            String cacheDir = getDataDir() + "/ImageCaches/";
            Utils.deleteFolder(cacheDir);
            new File(cacheDir).mkdirs();

            cacheDir = getFileCacheDir();
            Utils.deleteFolder(cacheDir);

            new File(cacheDir).mkdirs();

            cacheDir = getTemporaryDir();
            Utils.deleteFolder(cacheDir);

            new File(cacheDir).mkdirs();

            cacheDir = getDataDir() + "/MediaMetaData/";
            Utils.deleteFolder(cacheDir);

            new File(cacheDir).mkdirs();

            MediaCenter.instance().clearCache();

            SharedPreferences preferences = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            lastCleaningTime = System.currentTimeMillis();
            editor.putLong("lastCleaningTime", lastCleaningTime);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Reference-counted wake lock: each true adds one and each false removes one, and the lock is
     * held while the count is above zero. For example true, true, false leaves the count at 1 with
     * the lock still held. Synchronizes on _instance, so instance() must have run.
     */
    public static void setWake(boolean bWake) {
        synchronized (_instance) {
            if (bWake) wakeCounter++;
            else wakeCounter--;
            // Extra false calls are clamped here, so an unmatched release never makes the count
            // negative.
            if (wakeCounter < 0) {
                wakeCounter = 0;
            }
            // The lock is created only when no lock exists yet and an application is set; if
            // _mainApp is null the count still rises but nothing is acquired.
            if (wakeCounter > 0 && wakeLock == null && _mainApp != null) {
                PowerManager pm = (PowerManager) _mainApp.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Setting");
                wakeLock.acquire();
            }
            if (wakeCounter == 0 && wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Uses the activity registered through setActivity, so that must be called before this one.
     */
    public static void turnScreenOn(boolean on) {
        Window w = _activity.getWindow();
        if (on) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Falls back to "/" when no external storage directory is reported.
     */
    public static String getDocumentPath() {
        File dp = Environment.getExternalStorageDirectory();

        if (dp == null) {
            return "/";
        }
        return dp.getPath();
    }

    /**
     * A current device with a non-empty name gives an hfs URI on that name; otherwise a fixed http
     * URI is returned.
     */
    public Uri getDeviceUri() {
        if (currentDevice != null && !TextUtils.isEmpty(currentDevice.name)) {
            return Uri.parse("hfs" + "://" + currentDevice.name + "/");
        } else {
            return Uri.parse("http://127.1.1.1/");
        }
    }

    /**
     * When setApplication has not run, this fetches the current Application through reflection on
     * ActivityThread.currentApplication. The result is not stored, and any reflection failure
     * gives null.
     */
    public static Application getApplication() {
        if (_mainApp == null) {
            try {
                Class clazz = Class.forName("android.app.ActivityThread");
                Method method = clazz.getMethod("currentApplication");
                Application application = (Application) method.invoke(null);

                return application;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return _mainApp;
    }

    /**
     * Picks the data directory: a hidden subfolder of external storage when that volume's capacity
     * is larger than the app cache directory's, otherwise the cache directory itself. The
     * subfolder is created if missing.
     */
    public static void setApplication(Application application) {
        _mainApp = application;

        File tmpDir = Environment.getExternalStorageDirectory();
        File cache = _mainApp.getCacheDir();
        String path = tmpDir.getPath();
        String path2 = cache.getPath();

        long a = Utils.getDiskCapacityOfPath(path);
        long b = Utils.getDiskCapacityOfPath(path2);

        if (a > b) {
            mSettingPath = path + "/.Aurga";
            File settingPath = new File(mSettingPath);
            if (!settingPath.exists()) {
                settingPath.mkdirs();
            }
        } else {
            mSettingPath = path2;
        }
    }

    public static KActivity getActivity() {
        return _activity;
    }

    public static void setActivity(KActivity activity) {
        _activity = activity;
    }

    /**
     * Creates the singleton first if needed; a second put for the same URI string replaces the
     * earlier item.
     */
    public static void setFileItemForCloudURL(Uri uri, FileItem item) {
        if (_instance == null) {
            instance();
        }
        synchronized (_instance.cachedUrlMap) {
            _instance.cachedUrlMap.put(uri.toString(), item);
        }
    }

    /**
     * Needs an existing singleton; removing a URI that was never cached leaves the map unchanged.
     */
    public static void removeFileItemForCloudURL(Uri uri) {
        synchronized (_instance.cachedUrlMap) {
            _instance.cachedUrlMap.remove(uri.toString());
        }
    }

    public static String appName() {
        return UiUtils.getString(R.string.app_name);
    }

    /**
     * Linear scan of cached items for one whose info is a PTPObjectInfo with the given object id.
     * Hashtable enumeration order is unspecified, so if several items share an id, any one of them
     * may be returned. Gives null when none match.
     */
    public static FileItem fileItemByPTPID(int ptpObjectId) {
        synchronized (_instance.cachedUrlMap) {
            for (Enumeration<FileItem> e = _instance.cachedUrlMap.elements(); e.hasMoreElements(); ) {
                FileItem item = e.nextElement();
                if (item.info instanceof PTPObjectInfo) {
                    PTPObjectInfo info = (PTPObjectInfo) item.info;
                    if (info.Id == ptpObjectId) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Compares each key with the URI's full string, so only an exact string match is found; null
     * otherwise.
     */
    public static FileItem fileItemForCachedUrl(Uri uri) {
        String urlString = uri.toString();
        synchronized (_instance.cachedUrlMap) {
            for (Enumeration<String> e = _instance.cachedUrlMap.keys(); e.hasMoreElements(); ) {
                String key = e.nextElement();
                if (TextUtils.equals(key, urlString)) {
                    FileItem item = _instance.cachedUrlMap.get(key);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * After creating the singleton, calls cacheStorageInfo with an empty USB/SD list so that at
     * least the device storage entry is registered.
     */
    public static Setting instance() {
        if (_instance == null) {
            _instance = new Setting();

            List<FileItem> storages = new ArrayList<FileItem>();
            Setting.cacheStorageInfo(storages, 0);
        }
        return _instance;
    }

    /**
     * Case-insensitive check against four raw extensions; isRawImage below accepts a larger set.
     */
    public static boolean isCameraRawFormat(String filePath) {
        String ext = Utils.getPathExtension(filePath).toLowerCase();
        if ("nef".equalsIgnoreCase(ext) ||
                "nrw".equalsIgnoreCase(ext) ||
                "cr2".equalsIgnoreCase(ext) ||
                "crw".equalsIgnoreCase(ext)
                ) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * True for any of the twenty raw extensions that detectFileType also maps to Picture.
     */
    public static boolean isRawImage(String filePath) {
        String ext = Utils.getPathExtension(filePath).toLowerCase();
        if ("nef".equalsIgnoreCase(ext) ||
                "nrw".equalsIgnoreCase(ext) ||
                "arw".equalsIgnoreCase(ext) ||
                "rw2".equalsIgnoreCase(ext) ||
                "cr2".equalsIgnoreCase(ext) ||
                "crw".equalsIgnoreCase(ext) ||
                "dng".equalsIgnoreCase(ext) ||
                "orf".equalsIgnoreCase(ext) ||
                "pef".equalsIgnoreCase(ext) ||
                "srw".equalsIgnoreCase(ext) ||
                "raw".equalsIgnoreCase(ext) ||
                "mos".equalsIgnoreCase(ext) ||
                "erf".equalsIgnoreCase(ext) ||
                "kdc".equalsIgnoreCase(ext) ||
                "dcr".equalsIgnoreCase(ext) ||
                "3fr".equalsIgnoreCase(ext) ||
                "mef".equalsIgnoreCase(ext) ||
                "mrw".equalsIgnoreCase(ext) ||
                "raf".equalsIgnoreCase(ext) ||
                "x3f".equalsIgnoreCase(ext)
                ) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Classifies by extension alone, case-insensitively. The second if-chain runs after the first,
     * but no extension appears in both, so each maps to one type, for example "IMG.CR2" gives
     * Picture, "a.docx" gives Word and "a.xyz" gives Unknown. Raw formats map to Picture, and
     * several enum values such as Subtitle, Video_Ex and Picture_Raw are never returned here.
     */
    public static FileType detectFileType(String filePath) {
        String ext = Utils.getPathExtension(filePath).toLowerCase();

        FileType type = FileType.Unknown;

        if ("bmp".equalsIgnoreCase(ext) ||
                "jpg".equalsIgnoreCase(ext) ||
                "jpeg".equalsIgnoreCase(ext) ||
                "png".equalsIgnoreCase(ext) ||
                "tif".equalsIgnoreCase(ext) ||
                "tiff".equalsIgnoreCase(ext) ||
                "gif".equalsIgnoreCase(ext) ||
                "webp".equalsIgnoreCase(ext) ||
                "psd".equalsIgnoreCase(ext) ||
                "psb".equalsIgnoreCase(ext)
                ) {

            type = FileType.Picture;
        } else if ("nef".equalsIgnoreCase(ext) ||
                "nrw".equalsIgnoreCase(ext) ||
                "arw".equalsIgnoreCase(ext) ||
                "rw2".equalsIgnoreCase(ext) ||
                "cr2".equalsIgnoreCase(ext) ||
                "crw".equalsIgnoreCase(ext) ||
                "dng".equalsIgnoreCase(ext) ||
                "orf".equalsIgnoreCase(ext) ||
                "pef".equalsIgnoreCase(ext) ||
                "srw".equalsIgnoreCase(ext) ||
                "raw".equalsIgnoreCase(ext) ||
                "mos".equalsIgnoreCase(ext) ||
                "erf".equalsIgnoreCase(ext) ||
                "kdc".equalsIgnoreCase(ext) ||
                "dcr".equalsIgnoreCase(ext) ||
                "3fr".equalsIgnoreCase(ext) ||
                "mef".equalsIgnoreCase(ext) ||
                "mrw".equalsIgnoreCase(ext) ||
                "raf".equalsIgnoreCase(ext) ||
                "x3f".equalsIgnoreCase(ext)
                ) {

            type = FileType.Picture;
        } else if ("mov".equalsIgnoreCase(ext) ||
                "3gp".equalsIgnoreCase(ext) ||
                "mp4".equalsIgnoreCase(ext) ||
                "webm".equalsIgnoreCase(ext) ||
                "avi".equalsIgnoreCase(ext) ||
                "mjpeg".equalsIgnoreCase(ext) ||
                "mpg".equalsIgnoreCase(ext) ||
                "m4v".equalsIgnoreCase(ext) ||
                "mpeg".equalsIgnoreCase(ext) ||
                "mkv".equalsIgnoreCase(ext) ||
                "rm".equalsIgnoreCase(ext) ||
                "rmvb".equalsIgnoreCase(ext) ||
                "vob".equalsIgnoreCase(ext) ||
                "wmv".equalsIgnoreCase(ext) ||
                "divx".equalsIgnoreCase(ext) ||
                "xvid".equalsIgnoreCase(ext) ||
                "swf".equalsIgnoreCase(ext) ||
                "asf".equalsIgnoreCase(ext) ||
                "flv".equalsIgnoreCase(ext)
                ) {

            type = FileType.Video;
        } else if ("apk".equalsIgnoreCase(ext)) {
            type = FileType.Apk;
        } else if ("mp3".equalsIgnoreCase(ext) ||
                "aac".equalsIgnoreCase(ext) ||
                "m4a".equalsIgnoreCase(ext) ||
                "flac".equalsIgnoreCase(ext) ||
                "mid".equalsIgnoreCase(ext) ||
                "ogg".equalsIgnoreCase(ext) ||
                "wav".equalsIgnoreCase(ext)
                ) {
            type = FileType.Audio;
        } else if ("wma".equalsIgnoreCase(ext) ||
                "aiff".equalsIgnoreCase(ext) ||
                "m4p".equalsIgnoreCase(ext)
                ) {
            type = FileType.Audio_Ex;
        }

        if ("txt".equalsIgnoreCase(ext)) {
            type = FileType.Text;
        } else if ("pdf".equalsIgnoreCase(ext)) {
            type = FileType.PDF;
        } else if ("htm".equalsIgnoreCase(ext) ||
                "html".equalsIgnoreCase(ext) ||
                "xml".equalsIgnoreCase(ext) ||
                "shtml".equalsIgnoreCase(ext) ||
                "xsl".equalsIgnoreCase(ext)
                ) {
            type = FileType.Html;
        } else if ("doc".equalsIgnoreCase(ext) ||
                "docx".equalsIgnoreCase(ext)
                ) {
            type = FileType.Word;
        } else if ("xls".equalsIgnoreCase(ext) ||
                "xlsx".equalsIgnoreCase(ext)
                ) {
            type = FileType.Excel;
        } else if ("ppt".equalsIgnoreCase(ext) ||
                "pptx".equalsIgnoreCase(ext)
                ) {
            type = FileType.PowerPoint;
        } else if ("key".equalsIgnoreCase(ext)) {
            type = FileType.Keynotes;
        } else if ("page".equalsIgnoreCase(ext)) {
            type = FileType.Pages;
        } else if ("number".equalsIgnoreCase(ext)) {
            type = FileType.Numbers;
        } else if ("zip".equalsIgnoreCase(ext) ||
                "rar".equalsIgnoreCase(ext) ||
                "7z".equalsIgnoreCase(ext) ||
                "gz".equalsIgnoreCase(ext) ||
                "gzip".equalsIgnoreCase(ext)
                ) {
            type = FileType.Zip;
        }

        return type;
    }

    /**
     * Classifies by the URI's last path segment, so query strings and host do not affect the
     * result.
     */
    public static FileType detectFileType(Uri uri) {
        String filePath = uri.getLastPathSegment();
        FileType type = detectFileType(filePath);
        return type;
    }

    public static String getEncodedURL(Uri uri) {
        String urlString = "";

        // hfs and webdav URIs are first rewritten to their http form. A webdav URI whose server is
        // no longer registered has none, and gives the empty string.
        uri = uri == null ? null : getFullUri(uri);
        if (uri == null) {
            return urlString;
        }
        // When a port is present the path is only encoded; Uri.encode with "/" allowed keeps the
        // separators, so "/a b" becomes "/a%20b".
        if (uri.getPort() > 0) {
            urlString = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + Uri.encode(uri.getPath(), "/");
        } else {
            String path = uri.getPath();
            // collapse multiple leading slashes into one
            int i = 0;
            while (i < path.length() && path.charAt(i) == '/') {
                i++;
            }
            // Example: "///dir/x" has i = 3, so substring(2) leaves "/dir/x"; a single leading
            // slash is left alone.
            if (i >= 2) {
                path = path.substring(i - 1);
            }
            urlString = uri.getScheme() + "://" + uri.getHost() + Uri.encode(path, "/");
        }

        return urlString;
    }

    /**
     * hfs URIs are rebased onto the current device's ip at port 8080 and webdav URIs onto the
     * registered server's URL, keeping the original path; other schemes come back unchanged, and
     * an unknown webdav server gives null.
     */
    public static Uri getFullUri(Uri uri) {
        if (TextUtils.equals(uri.getScheme(), "hfs")) {
            String url = "http://" + _instance.currentDevice.ip + ":8080/";
            uri = Utils.urlWithFullPath(Uri.parse(url), uri.getPath());
        } else if (uri.getScheme().equalsIgnoreCase("webdav")) {
            ServerItem server = _instance.getServerItem(uri);
            if (server != null) {
                uri = Utils.urlWithFullPath(Uri.parse(server.url), uri.getPath());
            } else {
                uri = null;
            }
        }
        return uri;
    }

    /**
     * file URIs never map to a server; for others the host is matched case-insensitively against
     * each server id from MediaCenter, taking the first match or null.
     */
    public ServerItem getServerItem(Uri uri) {
        if (uri.getScheme().equalsIgnoreCase("file")) {
            return null;
        } else {
            ServerItem server = null;
            for (ServerItem item : MediaCenter.instance().getServers()) {
                if (uri.getHost().equalsIgnoreCase(item.id)) {
                    server = item;
                    break;
                }
            }
            return server;
        }
    }

    /**
     * Returns the installed package's versionName, or "1.0.0" if the package lookup fails.
     */
    public static String getVersion() {
        String ver = "1.0.0";
        try {
            PackageInfo info = _mainApp.getPackageManager().getPackageInfo(_mainApp.getPackageName(), 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ver;
    }

    /**
     * Epoch milliseconds of the last full cache clear; read by the constructor's 30-day check and
     * written by clearCache and saveSettings.
     */
    private long lastCleaningTime;

    /**
     * Missing keys fall back to the defaults given here; any read or parse failure is logged and
     * leaves the remaining fields at their constructor values.
     */
    private void loadSettings() {
        try {
            SharedPreferences preferences = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
            firstUse = preferences.getBoolean("firstUse", true);
            showHiddenFiles = preferences.getBoolean("showHiddenFiles", true);
            renameFileExtension = preferences.getBoolean("renameFileExtension", false);
            wanBssid = preferences.getString("wanBssid", "");
            wanPassword = preferences.getString("wanPassword", "");
            lastCleaningTime = preferences.getLong("lastCleaningTime", System.currentTimeMillis());

            String version = preferences.getString("kernelVersion", "0.0.0.0");
            kernelVersion = Version.version(version);

            version = preferences.getString("firmwareVersion", "0.0.0.0");
            firmwareVersion = Version.version(version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a null URI to the empty string instead of failing.
     */
    private String uri2Str(Uri uri) {
        if (uri == null) {
            return "";
        } else {
            return uri.toString();
        }
    }

    private void saveSettings() {
        try {
            // This local shadows the appVersion field, so the stored value is always the installed
            // package version rather than the field.
            String appVersion = getVersion();
            SharedPreferences preferences = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstUse", firstUse);
            editor.putBoolean("showHiddenFiles", showHiddenFiles);
            editor.putBoolean("renameFileExtension", renameFileExtension);
            editor.putString("wanBssid", wanBssid);
            editor.putString("wanPassword", wanPassword);
            editor.putString("appVersion", appVersion);
            editor.putLong("lastCleaningTime", lastCleaningTime);

            editor.putString("firmwareVersion", firmwareVersion.toString());
            editor.putString("kernelVersion", kernelVersion.toString());

            // commit writes synchronously, so the values are on disk when this returns.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when the singleton has not been created.
     */
    public static void save() {
        if (_instance != null) {
            _instance.saveSettings();
        }
    }

    /**
     * Walks up from the target collecting every missing folder until an existing ancestor is
     * found, then creates them from the top down. Example: with /a existing, "/a/b/c" collects [c,
     * b] and makes b then c.
     */
    public void createDirectory(String filepath) {
        File file = new File(filepath);
        List<File> paths = new ArrayList<File>();
        while (!file.exists()) {
            paths.add(file);
            file = file.getParentFile();
        }

        for (int i = paths.size() - 1; i >= 0; i--) {
            File d = paths.get(i);
            d.mkdir();
        }
    }

    /**
     * Replaces any existing target, creates its parent folders, then copies in 1 KB chunks until
     * read returns 0 or -1. The output stream is closed before the input, and both are closed even
     * when an exception interrupts the copy.
     */
    public void copyFile(String src, String target)
            throws IOException {
        File source = new File(src);
        File dest = new File(target);
        if (dest.exists()) {
            dest.delete();
        }
        createDirectory(dest.getParent());

        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while (true) {
                    length = in.read(buffer);
                    if (length > 0) {
                        out.write(buffer, 0, length);
                    }
                    if (length <= 0) {
                        break;
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public String getFileCacheDir() {
        String cacheDir = getDataDir() + "/AppCache/";
        return cacheDir;
    }

    public String getTemporaryDir() {
        String dir = getDataDir() + "/Tmp";
        return dir;
    }

    /**
     * Returns null until setApplication has chosen the directory.
     */
    public static String getDataDir() {
        return mSettingPath;
    }

    public String getImageCachePath(Uri uri) {
        String path = null;
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (TextUtils.equals(scheme, "file") && TextUtils.isEmpty(host)) {
            host = "localhost";
        }

        if (TextUtils.equals(scheme, "ptp")) {
            String urlPath = uri.getPathSegments().get(0);
            String fileName = uri.getLastPathSegment();
            path = getDataDir() + "/ImageCaches/" + host + "/" + urlPath + "/" + fileName + ".thm";
        }

        if (TextUtils.equals(scheme, "hfs")) {
            path = getDataDir() + "/ImageCaches/" + host + uri.getPath() + ".thm";
        }

        if (TextUtils.equals(scheme, "file")) {
            String tmpDir = getDocumentPath();
            int pos = tmpDir.length();
            String urlPath = uri.getPath().substring(pos);
            path = getDataDir() + "/ImageCaches/" + host + urlPath + ".thm";
        }

        return path;
    }

    /**
     * Same layout as getImageCachePath but under MediaMetaData, and unsupported schemes throw
     * UnsupportedOperationException instead of giving null.
     */
    public String getMediaThumbnailPath(Uri uri) {
        String path = "";
        String host = uri.getHost();
        String scheme = uri.getScheme();

        if (TextUtils.equals(scheme, "file") && TextUtils.isEmpty(host)) {
            host = "localhost";
        }

        if (TextUtils.equals(scheme, "ptp")) {
            String urlPath = uri.getPathSegments().get(0);
            String fileName = uri.getLastPathSegment();
            path = getDataDir() + "/MediaMetaData/" + host + "/" + urlPath + "/" + fileName + ".thm";
        } else if (TextUtils.equals(scheme, "hfs")) {
            path = getDataDir() + "/MediaMetaData/" + host + uri.getPath() + ".thm";
        } else if (TextUtils.equals(scheme, "file")) {
            String tmpDir = getDocumentPath();
            int pos = tmpDir.length();
            String urlPath = uri.getPath().substring(pos);
            path = getDataDir() + "/MediaMetaData/" + host + urlPath + ".thm";
        } else {
            throw new UnsupportedOperationException();
        }

        return path;
    }

    public String getFileCachePath(Uri uri) {
        String path = "";
        String host = uri.getHost();
        String scheme = uri.getScheme();

        if (TextUtils.equals(scheme, "file") && TextUtils.isEmpty(host)) {
            host = "localhost";
        }

        if (TextUtils.equals(scheme, "ptp")) {
            String urlPath = uri.getPathSegments().get(1);
            String fileName = uri.getLastPathSegment();
            path = getDataDir() + "/AppCache/" + host + "/" + urlPath + "." + fileName;
        } else if (TextUtils.equals(scheme, "hfs")) {
            path = getDataDir() + "/AppCache/" + host + uri.getPath();
        } else if (TextUtils.equals(scheme, "file")) {
            String tmpDir = getDocumentPath();
            int pos = tmpDir.length();
            String urlPath = uri.getPath().substring(pos);
            path = getDataDir() + "/ImageCaches/" + host + urlPath;
        } else {
            throw new UnsupportedOperationException();
        }

        return path;
    }

    /**
     * Inherits getMediaThumbnailPath's scheme rules and exception; only ".db" is appended.
     */
    public String getMediaMetaDataPath(Uri uri) {
        String thumbPath = getMediaThumbnailPath(uri);
        thumbPath += ".db";
        return thumbPath;
    }

    /**
     * Returns the first stored entry of the given type, or null; reads the list without taking the
     * lock on _instance.
     */
    public static StorageInfo storageInfoForType(final StorageInfo.StorageType type) {
        for (StorageInfo si : _instance.storages) {
            if (si.type == type) {
                return si;
            }
        }

        return null;
    }

    /**
     * Matches by string prefix against each storage URL in list order, returning the first hit, or
     * null for a null URI or no match.
     */
    public static StorageInfo storageInfoForURL(Uri uri) {
        for (StorageInfo si : _instance.storages) {
            if (uri != null && si.url != null) {
                if (uri.toString().startsWith(si.url.toString())) {
                    return si;
                }
            }
        }

        return null;
    }

    //type: 0 USB/SD storages, 1 PTP storages
    public static boolean cacheStorageInfo(List<FileItem> storages, int type) {
        // Holding the lock on _instance keeps the list change, the device-entry refresh and the
        // notification together; instance() must already exist.
        synchronized (_instance) {
            List<StorageInfo> deletionStorages = new ArrayList<StorageInfo>();
            boolean allChanged = false;
            if (storages == null) {
                storages = new ArrayList<FileItem>();
            }
            if (type == 0) {
                boolean changed = false;
                List<StorageInfo> deletionUSBs = new ArrayList<StorageInfo>();
                for (StorageInfo si : _instance.storages) {
                    // Only entries whose type falls inside the USB or SD ordinal ranges take part;
                    // all of them are queued for removal, and those without a match are also
                    // counted as missing.
                    if ((si.type.ordinal() >= StorageInfo.StorageType.StorageUSB.ordinal() && si.type.ordinal() < StorageInfo.StorageType.StorageUSB_MAX.ordinal())
                            || (si.type.ordinal() >= StorageInfo.StorageType.StorageSD.ordinal() && si.type.ordinal() < StorageInfo.StorageType.StorageSD_MAX.ordinal())) {
                        boolean bFind = false;
                        for (FileItem fi : storages) {
                            if (fi.storageType == si.type) {
                                boolean fRemove = false;
                                // An incoming item matches only if its storageType and the last
                                // segment of its URL both agree, so the same slot mounted at a
                                // different folder counts as a new storage.
                                if (TextUtils.equals(fi.url.getLastPathSegment(), si.url.getLastPathSegment()) == false) {
                                    fRemove = true;
                                }
                                if (fRemove == false) {
                                    bFind = true;
                                    si.capacity = fi.capacity;
                                    si.title = fi.name;
                                    si.freeSpace = fi.freeSpace;
                                }
                            }
                        }
                        if (bFind == false) {
                            changed = true;
                            deletionUSBs.add(si);
                        }

                        deletionStorages.add(si);
                    }
                }
                if (deletionUSBs.size() > 0) {
                    changed = true;
                } else if (deletionStorages.size() != storages.size()) {
                    changed = true;
                }

                if (changed) {
                    // Every old USB/SD entry is dropped and the list rebuilt from the incoming
                    // items, so entries updated in place above are replaced too.
                    _instance.storages.removeAll(deletionStorages);
                    for (int i = 0; i < storages.size(); i++) {
                        FileItem fi = storages.get(i);
                        StorageInfo si = new StorageInfo();
                        si.title = fi.name;
                        si.type = fi.storageType;
                        si.available = true;
                        si.url = fi.url;
                        si.freeSpace = fi.freeSpace;
                        si.capacity = fi.capacity;
                        _instance.storages.add(si);
                    }
                    Collections.sort(_instance.storages);
                    allChanged = true;
                }
            }
            if (type == 1) {
                boolean needChanged = false;
                // needChanged becomes true for any non-empty list, not only when PTP entries
                // exist, so once the device entry is present every type 1 call rebuilds.
                for (StorageInfo si : _instance.storages) {
                    if (si.type.ordinal() >= StorageInfo.StorageType.StoragePTP.ordinal() && si.type.ordinal() < StorageInfo.StorageType.StoragePTP_MAX.ordinal()) {
                        deletionStorages.add(si);
                    }
                    needChanged = true;
                }
                if (needChanged) {
                    _instance.storages.removeAll(deletionStorages);
                    for (int i = 0; i < storages.size(); i++) {
                        FileItem fi = storages.get(i);
                        // Each incoming item's info must be a StorageInfo; item i gets the type
                        // StoragePTP's ordinal plus i, so the first becomes StoragePTP and later
                        // ones take the following types.
                        StorageInfo si = (StorageInfo) fi.info;
                        si.type = StorageInfo.StorageType.values()[StorageInfo.StorageType.StoragePTP.ordinal() + i];
                        _instance.storages.add(si);
                    }
                    Collections.sort(_instance.storages);
                    allChanged = true;
                }
            }

            // The device storage entry is created once, when missing, after any sort, so it sits
            // at the end of the list until the next rebuild sorts it. Its free space and capacity
            // are refreshed on every call.
            StorageInfo deviceStorage = storageInfoForType(StorageInfo.StorageType.StorageOffline);
            if (deviceStorage == null) {
                deviceStorage = new StorageInfo();

                deviceStorage.title = UiUtils.getString(R.string.android_device);
                deviceStorage.type = StorageInfo.StorageType.StorageOffline;
                String path = getDocumentPath();
                deviceStorage.url = Uri.fromFile(new File(path));
                deviceStorage.available = true;
                _instance.storages.add(deviceStorage);
            }
            deviceStorage.freeSpace = Utils.getAvailableSpaceOfDisk(deviceStorage.url.getPath());
            deviceStorage.capacity = Utils.getDiskSpace();

            // Listeners are told only when a rebuild happened; space refreshes alone do not
            // notify.
            if (allChanged) {
                MessageCenter.center().postNotification(NOTIFICATION_STORAGE_CHANGED);
            }

            return allChanged;
        }
    }
}
