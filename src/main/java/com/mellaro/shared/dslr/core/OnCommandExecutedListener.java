/*
 * Callback handed the CommandItem of a command, named for execution.
 */
package com.mellaro.shared.dslr.core;

public interface OnCommandExecutedListener {
    void onCommandExecuted(CommandItem commandItem);
}
