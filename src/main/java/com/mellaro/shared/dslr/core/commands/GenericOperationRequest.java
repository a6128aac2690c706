/*
 * Builds the byte form of a generic camera operation (command 0x84): the 27-byte common header,
 * then a 28-byte block with opcode, flags, parameter count, data length and the four parameters
 * repeated, then an optional data payload.
 */
package com.mellaro.shared.dslr.core.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenericOperationRequest extends RequestBase {

    public byte numberOfParam;
    // operation code
    public short opCode;
    public int p1;
    public int p2;
    public int p3;
    public int p4;
    public byte flags;
    // data buffer length
    public long inDataLength;
    // input data buffer
    public byte[] inData;

    public GenericOperationRequest() {
        super();
        this.command = (byte) 0x84;
    }

    @Override
    public int bufferLength() {
        // The 28 bytes are opcode (2), flags (1), parameter count (1), data length (8) and four
        // 4-byte parameters (16).
        return super.bufferLength() + 28;
    }

    @Override
    public byte[] toBytes() throws Exception {
        if (inData != null)
            this.inDataLength = this.inData.length;
        // length covers everything after the header; with 10 bytes of inData it is 28 + 10 = 38
        // and the whole buffer is 65 bytes.
        this.length = bufferLength() - super.bufferLength() + this.inDataLength;
        byte[] buffer = new byte[(int) (this.bufferLength() + this.inDataLength)];
        ByteBuffer bb = ByteBuffer.wrap(buffer, 0, buffer.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(this.sessionType);
        bb.put(this.command);
        bb.put(this.version);
        bb.putInt(this.p1);
        bb.putInt(this.p2);
        bb.putInt(this.p3);
        bb.putInt(this.p4);
        bb.putLong(this.length);

        bb.putShort(this.opCode);
        bb.put(this.flags);
        bb.put(this.numberOfParam);
        bb.putLong(this.inDataLength);
        bb.putInt(this.p1);
        bb.putInt(this.p2);
        bb.putInt(this.p3);
        bb.putInt(this.p4);

        // If inDataLength was set without inData, the payload region is left as zero bytes.
        if (inDataLength > 0 && this.inData != null)
            bb.put(this.inData);
        else
            bb.position(bb.position() + (int) this.inDataLength);
        if (bb.position() != this.bufferLength() + this.inDataLength)
            throwException();
        return buffer;
    }
}
