/*
 * Exposes any IFileStream as a java.io.InputStream. The constructor gets a stream for the Uri from
 * FileHandle, opens it read-only at offset 0 and throws IOException if that fails. Reads then
 * delegate to that stream while fileOffset counts the bytes consumed, which skip uses to work out
 * its seek target.
 */
package com.mellaro.shared.file;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class UrlInputStream extends InputStream {
    private IFileStream fs;
    private long fileOffset;

    //Can only be created with URLs
    public UrlInputStream(Uri uri) throws IOException {
        fs = FileHandle.fileStreamForURL(uri);
        fileOffset = 0;
        if (!fs.open(uri, false, 0, 0)) {
            throw new IOException("Failed to open:"+uri.toString());
        }
    }

    @Override
    public int read() throws IOException {
        byte[] data = new byte[1];
        int readLen = fs.read(data, 0, 1);
        if (readLen < 0)
            return readLen;

        fileOffset++;
        // Masking keeps byte 0xFF as 255 rather than -1, so -1 still means end of stream.
        return 0xFF & data[0];
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int readLen = fs.read(b, off, len);
        // Zero and negative results leave fileOffset unchanged.
        if (readLen > 0)
            fileOffset += readLen;

        return readLen;
    }

    @Override
    public long skip(long n) throws IOException {
        // Seeks to an absolute position. Returns 0 and keeps the offset when the seek fails.
        long target = fileOffset + n;
        boolean success = fs.seek(target);
        // E.g. at offset 100, skip(50) seeks to 150 and returns 50.
        long skipped = n;
        if (!success)
            skipped = 0;
        else
            fileOffset = target;
        return skipped;
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        Log.d("","reset");
    }

    @Override
    public void close() throws IOException {
        // Nulling fs makes repeated close calls do nothing.
        if (fs == null)
            return;
        fs.close();
        fs = null;
    }

    @Override
    protected void finalize() throws Throwable {
        if (fs != null)
            close();
    }

    public long length() {
        // Size recorded when the stream was opened.
        return  fs.getFileSize();
    }
}
