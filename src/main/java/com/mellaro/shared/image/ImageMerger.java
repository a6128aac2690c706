/*
 * Wraps a native image-processing instance whose handle is created in the constructor and held in
 * nativePtr. Each public method (focus stacking, HDR, dehaze, three denoise modes and video
 * export) forwards its arguments to the matching native call together with that handle and returns
 * the native boolean unchanged. Before the handle is created, the constructor makes sure a
 * "_fsTmp" folder exists under the application cache directory and passes its path to the native
 * side. close releases the handle once; calls made after close pass 0 as the handle.
 */
package com.mellaro.shared.image;

import android.net.Uri;

import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.util.List;

public class ImageMerger
{
    public interface OnImageMergerListener
    {
        boolean updateImageMergerProgress(int value, int total);
    }

    /**
     * Handle to the native instance; 0 means it has been released by close, which is the value
     * close checks to avoid destroying twice.
     */
    private long nativePtr;
    private OnImageMergerListener listener;

    public void setOnImageMergerListener(OnImageMergerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Copies the listener into a local first, so a listener cleared between the null check and the
     * call cannot cause a NullPointerException; with no listener set it returns true.
     */
    private boolean reportProgress(int value, int total)
    {
        OnImageMergerListener listener = this.listener;
        if (listener != null)
            return listener.updateImageMergerProgress(value, total);
        return true;
    }

    public ImageMerger()
    {
        // mkdirs runs only when the folder is missing, so an existing cache folder is reused and
        // initMerger always receives a path under getCacheDir().
        String tmpDir = Setting.getApplication().getCacheDir() + "/_fsTmp";
        File file = new File(tmpDir);
        if (!file.exists())
            file.mkdirs();
        nativePtr = initMerger(tmpDir);
    }

    private native long initMerger(String tmpDir);
    private native void destroyMerger(long nativePtr);
    private native boolean focusStackMergeImages(long nativePtr, List<Uri> image_path, String result_path, int quality);
    private native boolean hdrMergeImages(long nativePtr, List<Uri> image_paths, String output, int quality);
    private native boolean dehazeImage(long nativePtr, List<Uri> image_path, String result_path, int quality);
    private native boolean denoiseImagesMean(long nativePtr, List<Uri> image_paths, String output, int quality);
    private native boolean denoiseImagesMax(long nativePtr, List<Uri> image_paths, String output, int quality);
    private native boolean denoiseImagesMedium(long nativePtr, List<Uri> image_paths, String output, int quality);
    private native boolean exportVideo(long nativePtr, List<Uri> image_paths, String output, int scale, int mode);

    public boolean mergeFsImages(List<Uri> image_path, String result_path, int quality)
    {
        return focusStackMergeImages(nativePtr, image_path, result_path, quality);
    }

    public boolean mergeHDRImages(List<Uri> image_paths, String output, int quality)
    {
        return hdrMergeImages(nativePtr, image_paths, output, quality);
    }

    public boolean denoiseImagesMean(List<Uri> image_paths, String output, int quality)
    {
        return denoiseImagesMean(nativePtr, image_paths, output, quality);
    }

    public boolean denoiseImagesMax(List<Uri> image_paths, String output, int quality)
    {
        return denoiseImagesMax(nativePtr, image_paths, output, quality);
    }

    public boolean denoiseImagesMedium(List<Uri> image_paths, String output, int quality)
    {
        return denoiseImagesMedium(nativePtr, image_paths, output, quality);
    }

    public boolean dehazeImage(List<Uri> image_path, String result_path, int quality)
    {
        return dehazeImage(nativePtr, image_path, result_path, quality);
    }

    public boolean exportVideo(List<Uri> image_paths, String output, int fps, int mode)
    {
        return exportVideo(nativePtr, image_paths, output, fps, mode);
    }

    /**
     * Guarded by the 0 check and reset to 0 afterwards, so calling close twice calls destroyMerger
     * only once.
     */
    public void close()
    {
        if (nativePtr != 0)
        {
            destroyMerger(nativePtr);
            nativePtr = 0;
        }
    }
}
