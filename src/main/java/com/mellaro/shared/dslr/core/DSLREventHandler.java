/*
 * Callback contract for camera changes: mode and property callbacks receive the previous
 * PropertyInfo, capture completion gets file URIs and a state, and progress gets a percent.
 */
package com.mellaro.shared.dslr.core;

import android.net.Uri;

import java.util.List;

public interface DSLREventHandler {
    void onCameraModeChanged(PropertyInfo oldProp) ;
    void onCameraDevicePropertyChanged(PropertyInfo oldProp);
    void onCameraInfoChanged();
    void onCameraLiveViewStatusChanged();
    void onCameraCaptureDone(List<Uri> fileNames, int state);
    void onCameraCaptureError(int errorCode) ;
    void onCameraCapturing(int percent);
}
