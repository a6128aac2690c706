/*
 * Decodes a storage record made of a 38-byte little-endian header followed by volumeLength bytes
 * of UTF-8 volume text. It also defines short codes for storage type, file system type, access
 * capability, protection status and association type. load needs the whole record present from
 * offset and returns the index just past the volume text. volume starts as an empty string, so it
 * reads as "" until load runs.
 */
package com.mellaro.shared.dslr.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PTPStorageInfo {
    public int id;
    public short storageType;
    public short fileSystemType;
    public short accessCapability;
    public long maxCapacity;
    public long freeSpaceInBytes;
    public long freeSpaceInObjects;
    public int volumeLength;
    public String volume = "";


    /**
     * The storageType, fileSystemType and accessCapability fields hold codes from the ST, FST and
     * AC groups, each group counting up from 0x0000.
     */
    public static final short PTP_ST_Undefined = 0x0000;
    public static final short PTP_ST_FixedROM = 0x0001;
    public static final short PTP_ST_RemovableROM = 0x0002;
    public static final short PTP_ST_FixedRAM = 0x0003;
    public static final short PTP_ST_RemovableRAM = 0x0004;

    public static final short PTP_FST_Undefined = 0x0000;
    public static final short PTP_FST_GenericFlat = 0x0001;
    public static final short PTP_FST_GenericHierarchical = 0x0002;
    public static final short PTP_FST_DCF = 0x0003;

    public static final short PTP_AC_ReadWrite = 0x0000;
    public static final short PTP_AC_ReadOnly = 0x0001;
    public static final short PTP_AC_ReadOnly_with_Object_Deletion = 0x0002;

    /**
     * The PS and AT codes match PTPObjectInfo.protectionStatus and associationType by type; the
     * two PS codes at 0x8002 and 0x8003 are cast, so 0x8002 is stored as -32766.
     */
    public static final short PTP_PS_NoProtection = 0x0000;
    public static final short PTP_PS_ReadOnly = 0x0001;
    public static final short PTP_PS_MTP_ReadOnlyData = (short) 0x8002;
    public static final short PTP_PS_MTP_NonTransferableData = (short) 0x8003;

    public static final short PTP_AT_Undefined = 0x0000;
    public static final short PTP_AT_GenericFolder = 0x0001;
    public static final short PTP_AT_Album = 0x0002;
    public static final short PTP_AT_TimeSequence = 0x0003;
    public static final short PTP_AT_HorizontalPanoramic = 0x0004;
    public static final short PTP_AT_VerticalPanoramic = 0x0005;
    public static final short PTP_AT_2DPanoramic = 0x0006;
    public static final short PTP_AT_AncillaryData = 0x0007;


    /**
     * 38 = 4-byte id + three 2-byte shorts + three 8-byte longs + 4-byte volumeLength = 4 + 6 + 24
     * + 4.
     */
    public int bufferLength() {
        return 38;
    }

    public int load(byte[] buffer, int offset) throws Exception {
        // Only the fixed header is checked here; the volume bytes are bounded later by the String
        // constructor, which throws if offset + 38 + volumeLength - 1 runs past the array.
        if (buffer.length - offset < bufferLength())
            throw new Exception("Exception from [" + getClass().getName() + "]");
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        id = bb.getInt();
        storageType = bb.getShort();
        fileSystemType = bb.getShort();
        accessCapability = bb.getShort();
        maxCapacity = bb.getLong();
        freeSpaceInBytes = bb.getLong();
        freeSpaceInObjects = bb.getLong();
        volumeLength = bb.getInt();
        // The text is read straight from the array after the header, one byte short of
        // volumeLength, so the last counted byte is left out. volumeLength must be at least 1,
        // because 0 gives a negative length that the String constructor rejects.
        volume = new String(buffer, offset + bufferLength(), volumeLength - 1, "UTF-8");
        // bb.position() is already offset + 38, so offset 0 with volumeLength 6 returns 44.
        return bb.position() + volumeLength;

    }
}
