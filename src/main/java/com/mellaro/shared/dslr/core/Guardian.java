package com.mellaro.shared.dslr.core;

/**
 * Singleton holding the listener interface and device states.
 */
public class Guardian
{
    /**
     * Singleton pattern. Calls the constructor, if needed.
     */
    public static Guardian instance()
    {
        // Created on the first call; every later call returns the same object.
        if (_instance == null)
            _instance = new Guardian();

        return _instance;
    }
    /**
     * Package-private, so classes in this package can read or replace it without going through
     * instance().
     */
    static Guardian _instance;

    /**
     * Private constructor.
     */
    private Guardian()
    {
    }

    /**
     * Camera connection interface. Implementations get notified about
     * connection events.
     */
    public interface OnGuardianListener
    {
        /*
        Protocol connection interface.
         */
        void OnGuardianConnect(boolean connected);

        /**
         * A state change was detected (camera <-> storage)
         */
        void OnGuardianStateChanged(DeviceState state);

        /**
         * A file transfer is in progress.
         */
        void OnGuardianTransferProgressUpdated(long position, long length, String texte, String filePath);
    }


    /**
     * Different states the camera can be in.
     */
    public enum DeviceState
    {
        None,
        Camera,
        Storage,
        Terminated
    }
}
