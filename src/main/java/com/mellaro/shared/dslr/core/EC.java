/*
 * Names the 16-bit event codes a camera can report as plain short constants, grouped by origin:
 * the standard codes in the 0x4000 range, then MTP and vendor codes from Olympus, Nikon and Canon
 * in the 0xC000 range. The class has no methods or state, so callers compare a received event code
 * against these fields.
 */
package com.mellaro.shared.dslr.core;

public class EC {
    /**
     * Standard codes run from 0x4000 to 0x400E, all below 0x7FFF, so they fit in a short as
     * positive values with no cast.
     */
    public static final short PTP_EC_Undefined = 0x4000;
    public static final short PTP_EC_CancelTransaction = 0x4001;
    public static final short PTP_EC_ObjectAdded = 0x4002;
    public static final short PTP_EC_ObjectRemoved = 0x4003;
    public static final short PTP_EC_StoreAdded = 0x4004;
    public static final short PTP_EC_StoreRemoved = 0x4005;
    public static final short PTP_EC_DevicePropChanged = 0x4006;
    public static final short PTP_EC_ObjectInfoChanged = 0x4007;
    public static final short PTP_EC_DeviceInfoChanged = 0x4008;
    public static final short PTP_EC_RequestObjectTransfer = 0x4009;
    public static final short PTP_EC_StoreFull = 0x400A;
    public static final short PTP_EC_DeviceReset = 0x400B;
    public static final short PTP_EC_StorageInfoChanged = 0x400C;
    public static final short PTP_EC_CaptureComplete = 0x400D;
    public static final short PTP_EC_UnreportedStatus = 0x400E;

    /**
     * Olympus E-System PTP event codes.
     */
    public static final short PTP_EC_Olympus_CaptureComplete = (short) 0xC103;
    /**
     * Vendor codes above 0x7FFF need the (short) cast and become negative, e.g. 0xC102 is 49410,
     * stored as 49410 - 65536 = -16126. A code read from the wire as an unsigned int only matches
     * after masking the short with 0xFFFF.
     */
    public static final short PTP_EC_Olympus_PropertyChanged = (short) 0xC102;

    /**
     * MTP object-property events take the 0xC801 to 0xC803 range.
     */
    public static final short PTP_EC_MTP_ObjectPropChanged = (short) 0xC801;
    public static final short PTP_EC_MTP_ObjectPropDescChanged = (short) 0xC802;
    public static final short PTP_EC_MTP_ObjectReferencesChanged = (short) 0xC803;

    /**
     * Nikon PTP event codes.
     */
    public static final short PTP_EC_Nikon_ObjectAddedInSDRAM = (short) 0xC101;
    /**
     * These values overlap Olympus: 0xC102 and 0xC103 are defined both here and above, so a raw
     * code alone cannot tell the events apart without knowing the vendor.
     */
    public static final short PTP_EC_Nikon_CaptureCompleteRecInSdram = (short) 0xC102;
    public static final short PTP_EC_Nikon_AdvancedTransfer = (short) 0xC103;
    public static final short PTP_EC_Nikon_PreviewImageAdded = (short) 0xC104;

    /* Canon PTP event codes */
    public static final short PTP_EC_CANON_ShutterButtonPressed0 = (short) 0xC00B;
    /**
     * Older Canon codes sit in the 0xC00x to 0xC01x range, listed out of numeric order.
     */
    public static final short PTP_EC_CANON_RequestObjectTransfer = (short) 0xC009;
    public static final short PTP_EC_CANON_CameraModeChanged = (short) 0xC00C;
    public static final short PTP_EC_CANON_ShutterButtonPressed1 = (short) 0xC00E;
    public static final short PTP_EC_CANON_ObjectInfoChanged = (short) 0xC008;
    public static final short PTP_EC_CANON_StartDirectTransfer = (short) 0xC011;
    public static final short PTP_EC_CANON_StopDirectTransfer = (short) 0xC013;
    public static final short PTP_EC_CANON_ExtendedErrorcode = (short) 0xC005;
    /**
     * 0xC101 is also the Nikon ObjectAddedInSDRAM value.
     */
    public static final short PTP_EC_CANON_EOS_RequestGetEvent = (short) 0xC101;

    /**
     * Canon EOS codes mostly lie from 0xC181 to 0xC195, with gaps at 0xC189 neighbours absent,
     * such as 0xC18C.
     */
    public static final short PTP_EC_CANON_EOS_ObjectAddedEx = (short) 0xC181;
    public static final short PTP_EC_CANON_EOS_ObjectRemoved = (short) 0xC182;
    public static final short PTP_EC_CANON_EOS_RequestGetObjectInfoEx = (short) 0xC183;
    public static final short PTP_EC_CANON_EOS_StorageStatusChanged = (short) 0xC184;
    public static final short PTP_EC_CANON_EOS_StorageInfoChanged = (short) 0xC185;
    public static final short PTP_EC_CANON_EOS_ObjectInfoChangedEx = (short) 0xC187;
    public static final short PTP_EC_CANON_EOS_ObjectContentChanged = (short) 0xC188;
    public static final short PTP_EC_CANON_EOS_PropValueChanged = (short) 0xC189;
    public static final short PTP_EC_CANON_EOS_AvailListChanged = (short) 0xC18A;
    public static final short PTP_EC_CANON_EOS_CameraStatusChanged = (short) 0xC18B;
    public static final short PTP_EC_CANON_EOS_WillSoonShutdown = (short) 0xC18D;
    public static final short PTP_EC_CANON_EOS_ShutdownTimerUpdated = (short) 0xC18E;
    public static final short PTP_EC_CANON_EOS_RequestCancelTransfer = (short) 0xC18F;
    public static final short PTP_EC_CANON_EOS_RequestObjectTransfer = (short) 0xC186;
    public static final short PTP_EC_CANON_EOS_RecordingTime = (short) 0xC195;
    public static final short PTP_EC_CANON_EOS_BulbExposureTime = (short) 0xC194;
    public static final short PTP_EC_CANON_EOS_StoreAdded = (short) 0xC192;
    public static final short PTP_EC_CANON_EOS_StoreRemoved = (short) 0xC193;
    public static final short PTP_EC_CANON_EOS_RequestObjectTransferDT = (short) 0xC190;
    public static final short PTP_EC_CANON_EOS_RequestCancelTransferDT = (short) 0xC191;

    /**
     * The 0xC1A2 and 0xC1A3 codes sit apart from the main EOS block.
     */
    public static final short PTP_EC_CANON_EOS_AfResult = (short) 0xC1A3;
    public static final short PTP_EC_CANON_EOS_RequestObjectTransferTS = (short) 0xC1A2;
}
