/*
 * Callbacks for changes to the list or status of file tasks.
 */
package com.mellaro.shared.file;

public interface TransferringTaskListener {
    public abstract void transferringListChanged();

    public abstract void transferringStatusChanged(FileTask item);
}
