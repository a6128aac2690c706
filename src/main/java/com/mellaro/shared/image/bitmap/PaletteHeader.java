package com.mellaro.shared.image.bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PaletteHeader {
    /**
     * The size of PaletteHeader
     */
    public static final int BUFFER_LENGTH = 4;

    /**
     * The PaletteHeader's field
     */
    public byte b;
    public byte g;
    public byte r;
    public byte a;

    /**
     * Constructor
     */
    public PaletteHeader() {
    }

    /**
     * Constructor with raw data
     *
     * @param data   the source raw data
     * @param offset the offset of PaletteHeader
     */
    public PaletteHeader(byte[] data, int offset) throws Exception {
        //throw error when underflow
        if ((data.length - offset) < BUFFER_LENGTH) throwException();

        ByteBuffer buffer = ByteBuffer.wrap(data, offset, BUFFER_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.b = buffer.get();
        this.g = buffer.get();
        this.r = buffer.get();
        this.a = buffer.get();
    }

    /**
     * Convert to bytes array
     */
    public byte[] toBytes() {
        byte[] result = new byte[BUFFER_LENGTH];

        ByteBuffer buffer = ByteBuffer.wrap(result, 0, BUFFER_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(this.b);
        buffer.put(this.g);
        buffer.put(this.r);
        buffer.put(this.a);
        return result;
    }

    /**
     * throw an exception
     */
    private void throwException() throws Exception {
        throw new Exception();
    }
}
