/*
 * Abstract random-access reader over a Uri. loadUrl picks the implementation by scheme: "file"
 * gives a LocalFileSystem, and every other scheme, including "cifs", ends in an exception.
 * Subclasses keep fileOffset as the current read position and fileSize as the total length.
 */
package com.mellaro.shared.image.io;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

public abstract class FileSystem {
    protected Uri url;
    public long fileOffset;
    public long fileSize;

    public FileSystem(Uri url) {
        super();
        this.url = url;
    }

    public static FileSystem loadUrl(Uri url) throws Exception {
        String scheme = url.getScheme();
        if (TextUtils.equals(scheme, "file")) {
            return new LocalFileSystem(url);
        } else if (TextUtils.equals(scheme, "cifs")) {
            //NAS

        }
        throw new Exception("Unsupported URL");
    }

    public abstract void close();
    public abstract void seek(long fileOffset) throws IOException;
    public abstract void skip(long value) throws IOException;
    public abstract boolean read(byte[] data, int offset, int length) throws IOException;
}
