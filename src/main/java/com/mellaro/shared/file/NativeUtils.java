package com.mellaro.shared.file;

public final class NativeUtils {
    //loads the native libraries
    public static void init() {
        // ffmpeg is loaded before core. A missing library throws UnsatisfiedLinkError.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("core");
    }
}
