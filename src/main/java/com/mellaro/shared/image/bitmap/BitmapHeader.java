package com.mellaro.shared.image.bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapHeader {
    /**
     * Size of bitmap file header buffer
     */
    public static final int BUFFER_LENGTH = 14;

    /**
     * Bitmap field names
     *
     * @property type             Bitmap type
     * @property size             bitmap file size
     * @property reserved         Reserved is ignored
     * @property bitmapOffset     The information to the bitmap data offset
     */
    public short type;
    public long  size;
    public short reserved1;
    public short reserved2;
    public long  bitmapOffset;

    /**
     * Constant type value
     */
    private static final short TYPE_BMP = (short) 0x4D42;

    /**
     * Constructor
     */
    public BitmapHeader() {
    }

    /**
     * Constructor with raw data
     *
     * @param data   the raw data
     * @param offset the raw data offset
     */
    public BitmapHeader(byte[] data, int offset) throws Exception {
        if ((data.length - offset) < BUFFER_LENGTH) throwException();

        ByteBuffer buffer = ByteBuffer.wrap(data, offset, BUFFER_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.type = buffer.getShort();
        if (type != TYPE_BMP) {
            throwException();
        }

        this.size = buffer.getInt() & 0xFFFFFFFFL;
        this.reserved1 = buffer.getShort();
        this.reserved2 = buffer.getShort();
        this.bitmapOffset = buffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * Convert to raw data
     */
    public byte[] toBytes() {
        byte[] result = new byte[BUFFER_LENGTH];
        ByteBuffer buffer = ByteBuffer.wrap(result, 0, BUFFER_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(this.type);
        buffer.putInt((int) this.size);
        buffer.putShort(this.reserved1);
        buffer.putShort(this.reserved2);
        buffer.putInt((int) this.bitmapOffset);

        return result;
    }

    /**
     * throw an exception
     */
    private void throwException() throws Exception {
        throw new Exception();
    }
}
