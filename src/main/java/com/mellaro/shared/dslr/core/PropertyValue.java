/*
 * Reads one property value from a shared ByteBuffer in that buffer's byte order and moves its
 * position past the value.
 */
package com.mellaro.shared.dslr.core;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PropertyValue {
    public long value;
    public String text;
    public byte[] data;
    private List<PropertyValue> array = new ArrayList<>();

    public List<PropertyValue> getArray() {
        return array;
    }

    /**
     * The layout is an 8-byte value, a 4-byte length, then for type -1 that many UTF-8 bytes, then
     * one skipped byte. For types 1 to 6 only the low bits are kept, so 0x1FF with type 1 becomes
     * 0xFF. A negative or oversized string length throws BufferUnderflowException.
     */
    public void load(ByteBuffer bb, short dataType) {
        value = bb.getLong();
        int len = bb.getInt();
        // 8位类型
        if (dataType == 1 || dataType == 2) {
            value = value & 0xFFL;
        }
        // 16位类型
        if (dataType == 3 || dataType == 4) {
            value = value & 0xFFFFL;
        }
        // 32位类型
        if (dataType == 5 || dataType == 6) {
            value = value & 0xFFFFFFFFL;
        }

        // 字符串类型
        if (dataType == -1) {
            if (len < 0 || len > bb.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] str = new byte[len];
            bb.get(str);
            text = new String(str, Charset.forName("UTF-8"));
        }
        bb.get();
    }
}
