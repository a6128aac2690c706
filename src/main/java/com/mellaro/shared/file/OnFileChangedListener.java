/*
 * Callback reporting a changed file by id, Uri, FileItem and parameter.
 */
package com.mellaro.shared.file;

import android.net.Uri;

import com.mellaro.shared.common.FileItem;

public interface OnFileChangedListener {
    public void onFileChanged(int id, Uri url, FileItem fileItem, Object param);
}
