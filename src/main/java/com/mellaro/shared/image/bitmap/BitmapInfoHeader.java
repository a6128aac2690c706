package com.mellaro.shared.image.bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapInfoHeader {
    /**
     * The size of BitmapInfoHeader
     */
    public static final int BUFFER_LENGTH = 40;

    /**
     * The BitmapInfoHeader's field
     *
     * @property headerSize      the header size of BitmapInfoHeader
     * @property width           the width is pixel of the bitmap
     * @property height          the height is pixel of the bitmap
     * @property planes
     * @property bitsPerPixel
     * @property compression
     * @property bitmapSize      the size of bitmap data in bytes, may be 0 for BI_RGB bitmaps
     * @property xPelsPerMeter
     * @property yPelsPerMeter
     * @property colorUsed
     * @property colorImportant
     */
    public int   headerSize;
    public int   width;
    public int   height;
    public short planes;
    public short bitsPerPixel;
    public int   compression;
    public long  bitmapSize;
    public int   xPelsPerMeter;
    public int   yPelsPerMeter;
    public int   colorUsed;
    public int   colorImportant;


    /**
     * Constructor
     */
    public BitmapInfoHeader() {
    }


    /**
     * Constructor with raw data
     *
     * @param data   the source raw data
     * @param offset the offset of BitmapInfoHeader
     */
    public BitmapInfoHeader(byte[] data, int offset) throws Exception {
        if ((data.length - offset) < BUFFER_LENGTH) throwException();

        ByteBuffer buffer = ByteBuffer.wrap(data, offset, BUFFER_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        this.headerSize = buffer.getInt();
        this.width = buffer.getInt();
        this.height = buffer.getInt();
        this.planes = buffer.getShort();
        this.bitsPerPixel = buffer.getShort();

        this.compression = buffer.getInt();
        this.bitmapSize = buffer.getInt() & 0xFFFFFFFFL;
        this.xPelsPerMeter = buffer.getInt();
        this.yPelsPerMeter = buffer.getInt();
        this.colorUsed = buffer.getInt();
        this.colorImportant = buffer.getInt();
    }

    /**
     * Convert to bytes array
     */
    public byte[] toBytes() {
        byte[] result = new byte[BUFFER_LENGTH];

        ByteBuffer buffer = ByteBuffer.wrap(result, 0, BUFFER_LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(this.headerSize);
        buffer.putInt(this.width);
        buffer.putInt(this.height);
        buffer.putShort(this.planes);
        buffer.putShort(this.bitsPerPixel);

        buffer.putInt(this.compression);
        buffer.putInt((int) this.bitmapSize);
        buffer.putInt(this.xPelsPerMeter);
        buffer.putInt(this.yPelsPerMeter);
        buffer.putInt(this.colorUsed);
        buffer.putInt(this.colorImportant);
        return result;
    }

    /**
     * throw an exception
     */
    private void throwException() throws Exception {
        throw new Exception();
    }
}
