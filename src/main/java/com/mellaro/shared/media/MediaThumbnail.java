/*
 * Wraps a native handle opened from a URI string: the constructor copies size, duration and text
 * tags into public fields once, getImage and saveImage read images through the handle, and close
 * releases it. A zero handle means the open failed or the object was already closed.
 */
package com.mellaro.shared.media;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

public class MediaThumbnail {

    private long nativePtr;

    /**
     * The public fields keep their default values when open returns zero, a case that hasMetadata
     * reports.
     */
    public MediaThumbnail(Uri uri) {
        nativePtr = open(uri.toString());
        if (nativePtr != 0) {
            width = getWidth(nativePtr);
            height = getHeight(nativePtr);
            duration = getDuration(nativePtr);
            title = getTitle(nativePtr);
            artist = getArtist(nativePtr);
            album = getAlbum(nativePtr);
            year = getYear(nativePtr);
            track = getTrack(nativePtr);
        }
    }

    public boolean hasMetadata() {
        return nativePtr != 0;
    }

    /**
     * Resets the handle to zero after releasing it, so a second call, or the later call from
     * finalize, does nothing.
     */
    public void close() {

        if (nativePtr != 0) {
            close(nativePtr);
            nativePtr = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public Bitmap getImage(double scale, int quality, int pos) {
        return getImage(nativePtr, scale, quality, pos);
    }

    /**
     * JPEG encoding uses the fixed quality 8 given to compress; the quality argument only reaches
     * the native getImage call. The bitmap is recycled whether or not the write succeeded, so it
     * is never handed to the caller.
     */
    public void saveImage(double scale, String path, int quality, int pos) {
        Bitmap image = getImage(scale, quality, pos);
        if (image != null) {
            try {
                FileOutputStream fos = new FileOutputStream(new File(path));
                image.compress(Bitmap.CompressFormat.JPEG, 8, fos);
                fos.close();
            }
            catch (Exception e) {
                // saving the thumbnail is best effort
            }
            image.recycle();
        }
    }

    private native long open(String url);

    private native void close(long ptr);

    private native int getWidth(long ptr);

    public int width;

    private native int getHeight(long ptr);

    public int height;

    private native double getDuration(long ptr);

    public double duration;

    private native String getTitle(long ptr);

    public String title;

    private native String getArtist(long ptr);

    public String artist;

    private native String getAlbum(long ptr);

    public String album;

    private native String getYear(long ptr);

    public String year;

    private native String getTrack(long ptr);

    public String track;

    private native Bitmap getImage(long ptr, double scale, int quality, int pos);

}
