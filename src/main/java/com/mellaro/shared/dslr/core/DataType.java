package com.mellaro.shared.dslr.core;

/**
 * PTP data type codes as 16-bit values. Each array code is its scalar code with bit 0x4000 set,
 * e.g. PTP_DTC_AUINT16 = 0x4000 | 0x0004 = 0x4004.
 */
public class DataType {
    /**
     * Clearing this bit gives the element type: 0x4004 & ~0x4000 = 0x0004, which is
     * PTP_DTC_UINT16. PTP_DTC_STR is 0xFFFF, stored as short -1, so it also has this bit set and
     * must be checked before masking.
     */
    public static final short PTP_DTC_ARRAY_MASK = (short) 0x4000;
    /**
     * us unsigned   8 bits.
     */
    public static final short PTP_DTC_AUINT8 = (short) (PTP_DTC_ARRAY_MASK | 0x0002);
    /**
     * us unsigned   16 bits.
     */
    public static final short PTP_DTC_AUINT16 = (short) (PTP_DTC_ARRAY_MASK | 0x0004);
    /**
     * ui unsigned   32 bits.
     */
    public static final short PTP_DTC_AUINT32 = (short) (PTP_DTC_ARRAY_MASK | 0x0006);
    /**
     * ul unsigned   64 bits.
     */
    public static final short PTP_DTC_AUINT64 = (short) (PTP_DTC_ARRAY_MASK | 0x0008);
    /**
     * s signed    8 bits.
     */
    public static final short PTP_DTC_AINT8 = (short) (PTP_DTC_ARRAY_MASK | 0x0001);
    /**
     * s signed   16 bits.
     */
    public static final short PTP_DTC_AINT16 = (short) (PTP_DTC_ARRAY_MASK | 0x0003);
    /**
     * i signed   32 bits.
     */
    public static final short PTP_DTC_AINT32 = (short) (PTP_DTC_ARRAY_MASK | 0x0005);
    /**
     * l signed   64 bits.
     */
    public static final short PTP_DTC_AINT64 = (short) (PTP_DTC_ARRAY_MASK | 0x0007);
    /**
     * c signed   128 bits.
     */
    public static final short PTP_DTC_AINT128 = (short) (PTP_DTC_ARRAY_MASK | 0x0009);
    /**
     * us unsigned  128 bits.
     */
    public static final short PTP_DTC_AUINT128 = (short) (PTP_DTC_ARRAY_MASK | 0x000A);
    /**
     * Reserved.
     */
    public static final short PTP_DTC_UNDEF = 0x0000;
    /**
     * c<256 chars + '\0'.
     */
    public static final short PTP_DTC_STR = (short) 0xFFFF;
    /**
     * us unsigned   8 bits.
     */
    public static final short PTP_DTC_UINT8 = 0x0002;
    /**
     * us unsigned   16 bits.
     */
    public static final short PTP_DTC_UINT16 = 0x0004;
    /**
     * ui unsigned   32 bits.
     */
    public static final short PTP_DTC_UINT32 = 0x0006;
    /**
     * ul unsigned   64 bits.
     */
    public static final short PTP_DTC_UINT64 = 0x0008;
    /**
     * s signed    8 bits.
     */
    public static final short PTP_DTC_INT8 = 0x0001;
    /**
     * s signed   16 bits.
     */
    public static final short PTP_DTC_INT16 = 0x0003;
    /**
     * i signed   32 bits.
     */
    public static final short PTP_DTC_INT32 = 0x0005;
    /**
     * l signed   64 bits.
     */
    public static final short PTP_DTC_INT64 = 0x0007;
    /**
     * us unsigned  128 bits.
     */
    public static final short PTP_DTC_UINT128 = 0x000A;
    /**
     * c signed   128 bits.
     */
    public static final short PTP_DTC_INT128 = 0x0009;
}
