/*
 * Callback handed a CommandItem together with an int progress value.
 */
package com.mellaro.shared.dslr.core;

public interface OnTransferListener {
    void OnCommandTransfer(CommandItem commandItem, int progress);
}
