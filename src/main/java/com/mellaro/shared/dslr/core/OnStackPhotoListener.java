/*
 * Callback handed a StackPhotoInfo whenever its status is reported.
 */
package com.mellaro.shared.dslr.core;

public interface OnStackPhotoListener {
    void onStackPhotoStatusChanged(StackPhotoInfo info);
}
