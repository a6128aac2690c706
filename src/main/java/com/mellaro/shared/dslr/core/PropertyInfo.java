/*
 * Parses one device-property description from a little-endian byte array into a code, a data type,
 * a get/set byte, a form flag, default and current PropertyValue objects and an optional list of
 * allowed values. load reads the fixed header and then passes the same buffer to
 * PropertyValue.load for each value, so the read position moves forward across all of them. It
 * then reads the form selected by the flag and adjusts the result using the shared DSLRClient
 * camera info. That camera info must already be set for the vendor adjustments to apply, so mock
 * installs one before it builds a sample record.
 */
package com.mellaro.shared.dslr.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PropertyInfo {
    /**
     * load checks the flag against these form constants, and only None and Enumeration have their
     * own handling.
     */
    public static final byte PTP_DPFF_None = 0x00; // 没有附加的表单数据区

    public static final byte PTP_DPFF_Range = 0x01;

    public static final byte PTP_DPFF_Enumeration = 0x02;

    public static final byte PTP_DPFF_DateTime = 0x03;

    public static final byte PTP_DPFF_FixedLengthArray = 0x04; // 属性采用固定长度的数组表单

    public static final byte PTP_DPFF_RegularExpression = 0x05; // 属性采用正则表达式表单

    public static final byte PTP_DPFF_ByteArray = 0x06;

    public static final byte PTP_DPFF_LongString = (byte) 0xFF;

    /**
     * These are the values of isSet, and load may replace the byte the device sent with one of
     * them.
     */
    public static final byte PTP_DPGS_Get = 0x00;

    public static final byte PTP_DPGS_GetSet = 0x01;

    public short code;
    /**
     * This code is passed on to PropertyValue.load, where 1 to 6 select an 8, 16 or 32-bit mask
     * and -1 selects a length-prefixed string.
     */
    public short dataType;
    public byte isSet;
    public byte flag;
    public PropertyValue defaultValue = new PropertyValue();
    public PropertyValue currentValue = new PropertyValue();
    /**
     * These are the allowed values from the form, and on a fresh instance the field stays null
     * when the flag is None and no fallback applies.
     */
    public PropertyValue[] values;

    /**
     * Builds a 203-byte sample and parses it: 6 header bytes, two 13-byte values (an 8-byte value,
     * a 4-byte length and 1 trailing byte), a 2-byte count and 13 entries of 13 bytes, so
     * 6+26+2+169 = 203. It returns null if load throws.
     */
    public static PropertyInfo mock() {
        // load reads the shared camera info, so an empty one is installed first when none exists.
        if (DSLRClient.instance().cameraInfo == null) {
            CameraInfo cameraInfo = new CameraInfo();
            cameraInfo.beginUpdate(0, 0, 0, 0, 0, 0, 0, 0);
            cameraInfo.vendorExtensionID = 10;
            DSLRClient.instance().cameraInfo = cameraInfo;
        }
        byte[] buffer = new byte[203];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 0x500E);
        bb.putShort((short) 5);
        bb.put((byte) 1);
        // Flag 2 selects the enumeration form, and the data type 5 written above masks every value
        // to 32 bits.
        bb.put((byte) 2);
        bb.putLong((byte) 2);
        bb.putInt(0);
        bb.put((byte) 0);
        bb.putLong((byte) 2);
        bb.putInt(0);
        bb.put((byte) 0);
        long[] array = {1, 2, 0x03, 0x04, 0x8010, 0x8011, 0x8012, 0x8013, 0x8014, 0x8016, 0x8017, 0x8018, 0x8019};
        bb.putShort((short) array.length);
        for (int i = 0; i < array.length; ++i) {
            bb.putLong(array[i]);
            bb.putInt(0);
            bb.put((byte) 0);
        }
        PropertyInfo info = null;
        try {
            info = new PropertyInfo();
            info.load(bb.array(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns the absolute index in data just past this record, because the wrapped buffer starts
     * its position at the given offset, so a caller can pass it back in to parse the next record.
     * It throws BufferUnderflowException if data ends early.
     */
    public int load(byte[] data, int position) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(data, position, data.length - position);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        code = bb.getShort();
        dataType = bb.getShort();
        isSet = bb.get();
        flag = bb.get();
        // The default value and then the current value must each consume their bytes before the
        // form is read.
        defaultValue = new PropertyValue();
        defaultValue.load(bb, dataType);
        currentValue = new PropertyValue();
        currentValue.load(bb, dataType);

        switch (flag) {
            case PTP_DPFF_Enumeration:
                // The count is a signed 16-bit value, so a count above 32767 reads as negative and
                // the array allocation throws NegativeArraySizeException.
                short len = bb.getShort();
                values = new PropertyValue[len];
                for (int i = 0; i < len; ++i) {
                    values[i] = new PropertyValue();
                    values[i].load(bb, dataType);
                }
                break;
            case PTP_DPFF_None:
                break;
            default:
                // 其他表单固定读取3个值
                values = new PropertyValue[3];
                for (int i = 0; i < 3; ++i) {
                    values[i] = new PropertyValue();
                    values[i].load(bb, dataType);
                }
        }

        // 佳能相机该属性未返回可选值时，使用默认的可选值列表
        CameraInfo cameraInfo = DSLRClient.instance().cameraInfo;
        // For example, a Canon camera that supports 0xD105 and sends flag None gets the
        // enumeration 0, 1, 2, 3, 4, 9, 19 marked settable. The null check on cameraInfo runs
        // before any method call on it, so missing camera info just skips this step.
        if (code == (short) 0xD105
                && cameraInfo != null
                && (this.values == null || this.values.length == 0)
                && cameraInfo.isCanonCamera()
                && cameraInfo.supportVendorProperty(code)) {
            this.values = new PropertyValue[7];
            this.flag = PTP_DPFF_Enumeration;
            this.isSet = PTP_DPGS_GetSet;
            this.values[0] = new PropertyValue();
            this.values[0].value = 0;
            this.values[1] = new PropertyValue();
            this.values[1].value = 1;
            this.values[2] = new PropertyValue();
            this.values[2].value = 2;
            this.values[3] = new PropertyValue();
            this.values[3].value = 3;
            this.values[4] = new PropertyValue();
            this.values[4].value = 4;
            this.values[5] = new PropertyValue();
            this.values[5].value = 9;
            this.values[6] = new PropertyValue();
            this.values[6].value = 19;
        }

        // Replaces the get/set byte the device reported: a property without allowed values becomes
        // read-only, and on Canon cameras a property with values becomes settable, while other
        // vendors keep the byte they sent.
        if (this.values == null || this.values.length == 0) {
            this.isSet = PTP_DPGS_Get;
        } else if (cameraInfo != null && cameraInfo.isCanonCamera() && this.values.length > 0) {
            this.isSet = PTP_DPGS_GetSet;
        }
        return bb.position();
    }

    public byte[] toBytes() {
        return null;
    }
}
