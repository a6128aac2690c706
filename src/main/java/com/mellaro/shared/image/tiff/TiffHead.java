/*
 * Parses the start of a TIFF header. The first two bytes must be the same and be 'I'
 * (little-endian) or 'M' (big-endian). They are followed by a magic number of 42 for classic TIFF
 * or 43 for BigTIFF, then the first IFD offset. Any other layout throws a message-less Exception.
 */
package com.mellaro.shared.image.tiff;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TiffHead {
    public long firstIFD = 0;
    public boolean bigTiff = false;
    public int offsetSize = 0;
    public ByteOrder byteOrder;
    public boolean isCRW = false;

    public TiffHead(byte[] buffer, int offset) throws Exception {
        if ((buffer.length - offset) < bufferLength()) throwException();
        // check the same bytes of byte order (2 bytes)
        if (buffer[offset] != buffer[offset + 1]) throwException();
        // check byte order (2 bytes)
        if (buffer[offset] == 'I') {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if (buffer[offset] == 'M') {
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            throwException();
        }

        ByteBuffer tBuff = ByteBuffer.wrap(buffer, offset + 2, buffer.length - offset - 2);
        tBuff.order(byteOrder);
        // (2 bytes)
        short magic = tBuff.getShort();
        // bigTiff is set before the range check. A magic of 41 or 44 still throws.
        bigTiff = (magic == 43);
        if (magic < 42 || magic > 43) throwException();

        // (4 or 8 bytes)
        if (!bigTiff) {
            // The classic offset is read as an unsigned 32-bit value.
            firstIFD = tBuff.getInt() & 0xFFFFFFFFL;

        } else {
            offsetSize = tBuff.getShort() & 0xFFFF;
            tBuff.getShort();
            firstIFD = tBuff.getLong();
        }
    }

    public static int bufferLength() {
        return 8;
    }

    private void throwException() throws Exception {
        throw new Exception();
    }
}
