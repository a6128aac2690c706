/*
 * Maps file extensions to MIME types using the mime.types asset, which is loaded once when the
 * class is first used. The static block reads the asset through Setting.getApplication(), so the
 * application must be set before this class loads. getMimeType looks up the lower-cased extension
 * of a file name. If loading fails, the maps stay empty and every lookup returns null.
 */
package com.mellaro.shared.common;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.mellaro.shared.settings.Setting;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MimeTypes {

    /**
     * Keyed by MIME type; each value is the rest of that line, i.e. every extension listed for the
     * type.
     */
    private static final Map<String, String> mimeTypeToExtensionMap = new HashMap<String, String>();
    /**
     * Keyed by that same whitespace-separated extension list rather than by single extensions, so
     * a lookup must split each key.
     */
    private static final Map<String, String> extensionToMimeTypeMap = new HashMap<String, String>();

    static {

        // Load the MIME type table from the bundled mime.types asset
        try {
            AssetManager am = Setting.getApplication().getAssets();
            InputStream is = am.open("org/apache/mime/mime.types");
            // available() is taken as the full size of the asset; the loop reads until that many
            // bytes have arrived or the stream ends.
            int size = is.available();
            byte[] buffer = new byte[size];
            int read = 0;
            while (read < size) {
                int n = is.read(buffer, read, size - read);
                if (n < 0) break;
                read += n;
            }
            is.close();
            String mimeParse = new String(buffer, "UTF-8");

            // Each line not starting with # gives its first token as group 1 and the remaining
            // text as group 2; a line with only one token does not match. Example: "image/jpeg
            // jpeg jpg" maps image/jpeg to "jpeg jpg".
            Pattern myPattern = Pattern.compile("^\\s*([^#]\\S+)\\s+(.+)\\s*$", Pattern.MULTILINE);
            Matcher m = myPattern.matcher(mimeParse);
            while (m.find()) {
                if (m.groupCount() >= 2) {
                    String mimeType = m.group(1);
                    String extensions = m.group(2);
                    mimeTypeToExtensionMap.put(mimeType, extensions);
                    extensionToMimeTypeMap.put(extensions, mimeType);
                }
            }

        } catch (Exception ex) {
            // Errors while loading the table are ignored.
        }
    }

    private static void add(String mimeType, String extension) {
        if (!mimeTypeToExtensionMap.containsKey(mimeType)) {
            mimeTypeToExtensionMap.put(mimeType, extension);
        }

        extensionToMimeTypeMap.put(extension, mimeType);
    }

    /**
     * Gets the MIME type for the specified file name, by its extension
     */
    public static String getMimeType(String data) {

        if (TextUtils.isEmpty(data))
            return null;

        // The extension is lower-cased, so "PHOTO.JPG" finds a key that lists jpg.
        String extension = Utils.getPathExtension(data).toLowerCase();

        // Linear scan over every key; if two keys list the same extension, which type is returned
        // depends on HashMap iteration order.
        for (String mt : extensionToMimeTypeMap.keySet()) {
            boolean existed = false;
            for (String ext : mt.split("\\s")) {
                if (TextUtils.equals(ext, extension)) {
                    existed = true;
                    break;
                }
            }
            if (existed)
                return extensionToMimeTypeMap.get(mt);
        }
        return null;
    }
}
