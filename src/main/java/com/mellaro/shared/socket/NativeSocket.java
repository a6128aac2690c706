/*
 * Wraps a socket implemented in native code as an opaque handle that the constructor gets and
 * every call passes back to the native side. Reads and writes fill or send part of a caller's
 * array and return the native int result. The shorter overloads cover the whole array and use a
 * timeout of 5000. close releases the handle and zeroes it, and finalize calls close for a socket
 * the caller never closed.
 */
package com.mellaro.shared.socket;

public class NativeSocket {
    private static final String TAG = "NativeSocket";
    /**
     * Native handle; zero after close, and a second close (for example from finalize) passes that
     * zero on.
     */
    private long nativePtr;

    public NativeSocket() {
        nativePtr = nativeNewSocket();
    }

    public void close() {
        nativeClose(nativePtr);
        nativePtr = 0;
    }

    public int connect(int state, int host, int port) {
        return nativeConnect(nativePtr, state, host, port);
    }

    public int read(byte[] data, int offset, int size, int timeout) {
        return nativeRead(nativePtr, data, offset, size, timeout);
    }

    public int read(byte[] data, int timeout) {
        return read(data, 0, data.length, timeout);
    }

    public int read(byte[] data) {
        return read(data, 5000);
    }

    public int write(byte[] data, int offset, int size, int timeout) {
        return nativeWrite(nativePtr, data, offset, size, timeout);
    }

    public int write(byte[] data, int timeout) {
        return write(data, 0, data.length, timeout);
    }

    public int write(byte[] data) {
        return write(data, 5000);
    }

    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    // native methods
    private native long nativeNewSocket();

    private native void nativeClose(long nativePtr);

    private native int nativeConnect(long nativePtr,
                                     int state,
                                     int host,
                                     int port);

    private native int nativeRead(long nativePtr,
                                  byte[] data,
                                  int offset,
                                  int size,
                                  int timeout);

    private native int nativeWrite(long nativePtr,
                                   byte[] data,
                                   int offset,
                                   int size,
                                   int timeout);
}
