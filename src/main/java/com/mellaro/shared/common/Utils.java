package com.mellaro.shared.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers. URL helpers work on the encoded path, so a name with spaces or '#' stays one
 * path segment, and getPath() gives it back decoded.
 */
public class Utils {

	/**
	 * True when the two values share at least one bit, so the order of value and mask does not
	 * matter.
	 */
	public static boolean hasAttribute(int value, int flag) {
		return (value & flag) != 0;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static boolean supportOsVersion(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	public static boolean hasHoneycomb() {
		return supportOsVersion(Build.VERSION_CODES.HONEYCOMB);
	}

	public static boolean hasJellyBean() {
		return supportOsVersion(Build.VERSION_CODES.JELLY_BEAN);
	}

	/**
	 * Appends path below url with exactly one '/' between them. path may hold several segments
	 * and may start or end with '/'. For example "file:///a/" and "b/c" give "file:///a/b/c".
	 */
	public static Uri urlWithFullPath(Uri url, String path) {
		return urlWithFullPath(url, path, false);
	}

	/**
	 * As urlWithFullPath(url, path), with a trailing '/' when isDirectory.
	 */
	public static Uri urlWithFullPath(Uri url, String path, boolean isDirectory) {
		String fullPath = url.getEncodedPath();
		if (fullPath == null) {
			fullPath = "";
		}
		if (!fullPath.endsWith("/")) {
			fullPath += "/";
		}
		String relPath = Uri.encode(path == null ? "" : path, "/");
		while (relPath.startsWith("/")) {
			relPath = relPath.substring(1);
		}
		fullPath += relPath;
		if (isDirectory && !fullPath.endsWith("/")) {
			fullPath += "/";
		}
		return url.buildUpon().encodedPath(fullPath).build();
	}

	public static Uri urlWithFullPath(Uri url, FileItem item) {
		return urlWithFullPath(url, item.name, item.isDirectory);
	}

	public static Uri urlByAppendRelativePath(Uri url, String path) {
		return urlWithFullPath(url, path);
	}

	/**
	 * The parent folder, with a trailing '/'. "hfs://box/USB/a/" and "hfs://box/USB/a.jpg" both
	 * give "hfs://box/USB/".
	 */
	public static Uri urlByDeleteLastPathComponent(Uri url) {
		String path = url.getEncodedPath();
		if (path == null) {
			path = "";
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int pos = path.lastIndexOf('/');
		path = pos < 0 ? "/" : path.substring(0, pos + 1);
		return url.buildUpon().encodedPath(path).build();
	}

	public static String pathByDeleteLastComponent(String url) {
		return urlByDeleteLastPathComponent(Uri.parse(url)).toString();
	}

	/**
	 * True for a storage root: the phone's document folder, or a path of at most one segment
	 * such as "hfs://box/USB/" or "ptp://camera/65537".
	 */
	public static boolean urlIsRoot(Uri url) {
		if (TextUtils.equals(url.getScheme(), "file")) {
			return TextUtils.equals(new File(url.getPath()).getPath(), new File(Setting.getDocumentPath()).getPath());
		}
		return url.getPathSegments().size() <= 1;
	}

	/**
	 * Same scheme and same host; two file URIs (no host) are equal.
	 */
	public static boolean uriHostEquals(Uri lhs, Uri rhs) {
		return TextUtils.equals(lhs.getScheme(), rhs.getScheme()) && TextUtils.equals(lhs.getHost(), rhs.getHost());
	}

	/**
	 * Local URIs are kept; network ones are turned into the encoded http URL that serves them.
	 */
	public static Uri encodeNetworkUri(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || TextUtils.equals(scheme, "file") || TextUtils.equals(scheme, "content")
				|| TextUtils.equals(scheme, "res") || TextUtils.equals(scheme, "asset")) {
			return uri;
		}
		return Uri.parse(Setting.getEncodedURL(uri));
	}

	/**
	 * The last segment, ignoring trailing '/'. "/a/b.jpg" gives "b.jpg", "/a/b/" gives "b".
	 */
	public static String getLastPathComponent(String path) {
		if (path == null) {
			return "";
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getLastPathComponentWithoutExtension(String path) {
		String name = getLastPathComponent(path);
		int pos = name.lastIndexOf('.');
		return pos > 0 ? name.substring(0, pos) : name;
	}

	/**
	 * The extension without the dot, or "" when there is none (also for null and ".hidden").
	 */
	public static String getPathExtension(String path) {
		String name = getLastPathComponent(path);
		int pos = name.lastIndexOf('.');
		return pos > 0 ? name.substring(pos + 1) : "";
	}

	/**
	 * Bytes below 1024 as "512 B", larger sizes with one decimal in KB, MB, GB or TB, e.g.
	 * "1.5 KB".
	 */
	public static String getFileSizeText(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	/**
	 * The next free name "<prefix>_NNNN" in folder: one above the highest number already used
	 * with that prefix, whatever the extension.
	 */
	public static String getIncrementPhotoInPath(Uri folder, String prefix) {
		int max = 0;
		String[] names = new File(folder.getPath()).list();
		if (names != null) {
			Pattern pattern = Pattern.compile(Pattern.quote(prefix) + "_(\\d+)(\\..*)?");
			for (String name : names) {
				Matcher m = pattern.matcher(name);
				if (m.matches()) {
					try {
						max = Math.max(max, Integer.parseInt(m.group(1)));
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		return String.format(Locale.US, "%s_%04d", prefix, max + 1);
	}

	/**
	 * Deletes the folder and everything in it; a missing folder is ignored.
	 */
	public static void deleteFolder(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static long getDirectorySize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += getDirectorySize(child);
		}
		return size;
	}

	/**
	 * Total bytes of the volume holding path, 0 when it cannot be read.
	 */
	public static long getDiskCapacityOfPath(String path) {
		try {
			return new StatFs(path).getTotalBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Free bytes of the volume holding path, 0 when it cannot be read.
	 */
	public static long getAvailableSpaceOfDisk(String path) {
		try {
			return new StatFs(path).getAvailableBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	public static long getDiskSpace() {
		return getDiskCapacityOfPath(Setting.getDocumentPath());
	}

	/**
	 * Lower-case hex MD5 of the file, or null when it cannot be read.
	 */
	public static String md5File(File file) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[64 * 1024];
				int len;
				while ((len = in.read(buffer)) > 0) {
					md5.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			return bytesToStr(md5.digest());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text, or "" on failure.
	 */
	public static String MD5(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return bytesToStr(md5.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	public static String bytesToStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * UTF-8 text up to the first zero byte.
	 */
	public static String bytesToUTF8String(byte[] bytes) {
		return ByteUtils.bytesToString(bytes);
	}

	/**
	 * Decodes %XX escapes (UTF-8); plain text comes back unchanged.
	 */
	public static String decodeString(String text) {
		return Uri.decode(text);
	}

	public static String formatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * The phone's Wi-Fi IPv4 address. Throws when Wi-Fi has no address.
	 */
	public static InetAddress getWiFiAddress() throws UnknownHostException {
		WifiManager wifiManager = (WifiManager) Setting.getApplication().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		if (ip == 0) {
			throw new UnknownHostException("No Wi-Fi address");
		}
		// The first octet is in the low byte.
		return InetAddress.getByAddress(ByteUtils.intToBytes(ip));
	}

	/**
	 * Copies an asset to destPath, creating its folder. False on any failure.
	 */
	public static boolean copyAssetsFile(String destPath, String assetName) {
		try {
			File dest = new File(destPath);
			dest.getParentFile().mkdirs();
			InputStream in = Setting.getApplication().getAssets().open(assetName);
			OutputStream out = null;
			try {
				out = new FileOutputStream(dest);
				byte[] buffer = new byte[64 * 1024];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Asks the media scanner to add the file to the gallery.
	 */
	public static void addMediaToAlbum(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		context.sendBroadcast(intent);
	}

	/**
	 * A Number, or text holding a whole number such as "28".
	 */
	public static long convertObjectToLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.parseLong(value.toString().trim());
	}

	public static int convertObjectToInt(Object value) {
		return (int) convertObjectToLong(value);
	}

	public static short convertObjectToShort(Object value) {
		return (short) convertObjectToLong(value);
	}

	public static byte convertObjectToByte(Object value) {
		return (byte) convertObjectToLong(value);
	}

	public static byte[] byteToBuffer(Object value) {
		return new byte[]{convertObjectToByte(value)};
	}

	/**
	 * Little-endian, as the camera protocol sends values.
	 */
	public static byte[] shortToBuffer(Object value) {
		return ByteUtils.shortToBytes(convertObjectToShort(value));
	}

	public static byte[] intToBuffer(Object value) {
		return ByteUtils.intToBytes(convertObjectToInt(value));
	}

	public static byte[] longToBuffer(Object value) {
		return ByteUtils.longToBytes(convertObjectToLong(value));
	}
}
