/*
 * Writes the common 27-byte little-endian request header: session type, command, version, four int
 * parameters and an 8-byte length of the data that follows. Subclasses enlarge bufferLength and
 * write their payload after toBytes(ByteBuffer).
 */
package com.mellaro.shared.dslr.core.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestBase {
    public byte command;
    public byte version = (byte) 0x01;
    public byte sessionType = (byte) 0x08;
    public int p1;
    public int p2;
    public int p3;
    public int p4;
    public long length;

    public RequestBase() {

    }

    /**
     * The caller must set little-endian order on bb before calling, as toBytes() does.
     */
    public void toBytes(ByteBuffer bb) throws Exception {
        // length is filled only while zero, so once set it is kept on later calls even if the
        // payload size changes.
        if (this.length == 0)
            this.length = this.bufferLength() - 27;
        bb.put(sessionType);
        bb.put(command);
        bb.put(version);
        bb.putInt(p1);
        bb.putInt(p2);
        bb.putInt(p3);
        bb.putInt(p4);
        bb.putLong(length);
    }

    public byte[] toBytes() throws Exception {
        byte[] buffer = new byte[this.bufferLength()];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, buffer.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        toBytes(bb);
        if (bb.position() != this.bufferLength())
            throwException();
        return buffer;
    }

    protected void throwException() throws Exception {
        String x = this.getClass().getName();
        throw new Exception("Exception from [" + x + "]");
    }

    public int bufferLength() {
        return 27;
    }
}
