/*
 * Decodes the 34-byte little-endian response header (command, version, session id, events, four
 * parameters and a length) starting at a given offset; subclasses read their own data after it.
 */
package com.mellaro.shared.dslr.core.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 返回结果定义
 */
public class ResponseBase {
    public static final int LENGTH = 34;
    public byte command;
    public byte version;
    public int sessionId;
    public int events;
    public int p1;
    public int p2;
    public int p3;
    public int p4;
    public long length;

    public ResponseBase(byte[] buffer, int offset) throws Exception {
        // bufferLength is dispatched virtually here, so a subclass's larger size is already
        // enforced during this constructor, for example 90 bytes for CameraInfoResponse.
        if (buffer.length - offset < this.bufferLength())
            throwException();
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        this.command = bb.get();
        this.version = bb.get();
        this.sessionId = bb.getInt();
        this.events = bb.getInt();
        this.p1 = bb.getInt();
        this.p2 = bb.getInt();
        this.p3 = bb.getInt();
        this.p4 = bb.getInt();
        this.length = bb.getLong();
    }

    protected void throwException() throws Exception {
        String x = this.getClass().getName();
        throw new Exception("Exception from [" + x + "]");
    }

    public int bufferLength() {
        return LENGTH;
    }
}
