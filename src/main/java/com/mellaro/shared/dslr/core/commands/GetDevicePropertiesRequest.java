/*
 * Serializes a request listing device property codes: the common header written by RequestBase,
 * followed by each code as a 2-byte little-endian value.
 */
package com.mellaro.shared.dslr.core.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetDevicePropertiesRequest extends RequestBase {

    public short[] properties = null;

    @Override
    public int bufferLength() {
        // properties must be set before this is called; with 5 codes the buffer is 27 + 10 = 37
        // bytes.
        return super.bufferLength() + properties.length*2;
    }

    @Override
    public byte[] toBytes() throws Exception {
        byte[] buffer = new byte[this.bufferLength()];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, buffer.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        super.toBytes(bb);
        for (short s : properties)
            bb.putShort(s);
        if (bb.position() != this.bufferLength())
            throwException();
        return buffer;
    }
}
