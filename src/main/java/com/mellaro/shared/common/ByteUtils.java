/*
 * Static helpers that convert between primitives and byte arrays by wrapping the array in a
 * ByteBuffer. Methods whose names do not end in BE use little-endian order. The indexed methods
 * read or write at an absolute position and throw IndexOutOfBoundsException when fewer bytes
 * remain than the value needs. bytesToString reads a zero-terminated string.
 */
package com.mellaro.shared.common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {
    
    /**
     * Example: 1 becomes {1, 0, 0, 0}, with the least significant byte first.
     */
    public static byte[] intToBytes(int val) {
        byte[] buffer = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(val);
        return buffer;
    }
    
    /**
     * Writes four bytes at index through index+3 and leaves the rest of buffer untouched;
     * putInt(index, val) is absolute, so the buffer position is not used.
     */
    public static void intToBytes(int val, byte[] buffer, int index) {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(index, val);
    }
    
    /**
     * Gives the same result as bytesToInt32(buffer, index); both read four little-endian bytes
     * starting at index.
     */
    public static int bytesToInt(byte[] buffer, int index) {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt(index);
    }
    
    public static byte[] shortToBytes(short val) {
        byte[] buffer = new byte[2];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(val);
        return buffer;
    }
    
    public static void shortToBytes(short val, byte[] buffer, int index) {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(index, val);
    }
    
    /**
     * The short is sign-extended to int, so the bytes {0xFF, 0xFF} give -1 rather than 65535.
     */
    public static int bytesToShort(byte[] buffer, int index) {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort(index);
    }
    
    public static byte[] longToBytes(long val) {
        byte[] buffer = new byte[8];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(val);
        return buffer;
    }
    
    /**
     * The short argument is widened to long and written as eight bytes, so index + 8 must not
     * exceed buffer.length.
     */
    public static void longToBytes(short val, byte[] buffer, int index) {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(index, val);
    }
    
    public static long bytesToLong(byte[] buffer, int index) {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong(index);
    }
    
    /**
     * Copies len bytes one at a time, front to back; len 0 copies nothing, and an out-of-range
     * index throws ArrayIndexOutOfBoundsException part way through, leaving the bytes before it
     * already copied.
     */
    public static void copyBytes(byte[] dst, int dstIndex, byte[] src, int srcIndex, int len) {
        for (int i = 0 ; i < len ; i ++) {
            dst[dstIndex + i] = src[srcIndex + i];
        }
    }
    
    public static String bytesToString(byte[] buffer) {
        return bytesToString(buffer, "UTF-8");
    }
    
    /**
     * Decodes only the bytes before the first zero byte, e.g. {'h', 'i', 0, 'x'} gives "hi"; an
     * array with no zero byte is decoded whole. Returns null when the charset name is not
     * supported.
     */
    public static String bytesToString(byte[] buffer, String charsetName) {
        int len = 0;
        for (int i = 0 ; i < buffer.length ; i ++) {
            if (buffer[i] != 0) {
                len ++;
            } else break;
        }
        
        try {
            return new String(buffer, 0, len, charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static short bytesToInt16(byte[] bbuffer)
    {
        return bytesToInt16(bbuffer, 0);
    }
    
    /**
     * wrap(array, offset, 2) sets the position to offset, so the relative getShort reads bytes
     * offset and offset+1; calling clear() afterwards does not change the value read.
     */
    public static short bytesToInt16(byte[] bbuffer, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bbuffer, offset, 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        short ret = buffer.getShort();
        buffer.clear();
        return ret;
    }

    public static int bytesToInt32(byte[] bbuffer)
    {
        return bytesToInt32(bbuffer, 0);
    }

    /**
     * Example: {0, 1, 0, 0} read little-endian gives 256.
     */
    public static int bytesToInt32(byte[] bbuffer, int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bbuffer, offset, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int ret = buffer.getInt();
        buffer.clear();
        return ret;
    }

    public static long bytesToInt64(byte[] bbuffer)
    {
        return bytesToInt64(bbuffer, 0);
    }

    public static long bytesToInt64(byte[] bbuffer, int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bbuffer, offset, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long ret = buffer.getLong();
        buffer.clear();
        return ret;
    }

    public static short bytesToInt16BE(byte[] bbuffer){
        return bytesToInt16BE(bbuffer,0);
    }

    /**
     * Same as bytesToInt16 but reads the most significant byte first, so {0x01, 0x00} gives 256.
     */
    public static short bytesToInt16BE(byte[] bbuffer,int offset){
        ByteBuffer buffer = ByteBuffer.wrap(bbuffer, offset, 2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        short ret = buffer.getShort();
        buffer.clear();
        return ret;
    }

    public static int bytesToInt32BE(byte[] bbuffer)
    {
        return bytesToInt32BE(bbuffer, 0);
    }

    /**
     * Example: {0, 0, 1, 0} read big-endian gives 256.
     */
    public static int bytesToInt32BE(byte[] bbuffer, int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bbuffer, offset, 4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        int ret = buffer.getInt();
        buffer.clear();
        return ret;
    }

    public static long bytesToInt64BE(byte[] bbuffer)
    {
        return bytesToInt64BE(bbuffer, 0);
    }

    public static long bytesToInt64BE(byte[] bbuffer, int offset)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bbuffer, offset, 8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        long ret = buffer.getLong();
        buffer.clear();
        return ret;
    }
}
