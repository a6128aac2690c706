/*
 * Callback for a finished file action, passing one untyped parameter.
 */
package com.mellaro.shared.file;

public interface OnFileActionDoneListener {
    public abstract void fileActionDone(Object param);
}
