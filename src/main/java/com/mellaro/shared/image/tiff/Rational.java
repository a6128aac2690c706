/*
 * Holds a TIFF rational as fraction (numerator) and denominator, which stay at -1 and 0 until set.
 * parse reads 8 bytes at offset, using little-endian for byte order code 0x4949 and big-endian for
 * anything else. Type 10 keeps both parts signed, while every other type reads them as unsigned
 * 32-bit values. Null or short input leaves the object unchanged.
 */
package com.mellaro.shared.image.tiff;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Rational {
    public long fraction = -1L;
    public long denominator = 0L;
    public Rational() {
        super();
    }

    public void parse(byte[] buffer, int offset, int fieldtype, int byteOrder ) {
        if(buffer == null || buffer.length - offset < 8) return;
        ByteBuffer bbuf = ByteBuffer.wrap(buffer, offset, 8);
        if(byteOrder == 0x4949) { //II for little endian byte order
            bbuf.order(ByteOrder.LITTLE_ENDIAN);
        } else { //MM for big endian byte order
            bbuf.order(ByteOrder.BIG_ENDIAN);
        }

        int nominator = bbuf.getInt();
        int denominator = bbuf.getInt();
        if (fieldtype == 10) { //signed_rational
            this.fraction = nominator;
            this.denominator = denominator;
        } else {
            this.fraction = 0xFFFFFFFFL & nominator;
            this.denominator = 0xFFFFFFFFL & denominator;
        }
    }
}
