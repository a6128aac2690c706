/*
 * Holds response codes as signed 16-bit constants so they can be compared with codes read from the
 * device as shorts. The standard group runs from 0x2000 to 0x2023, and the later groups cover
 * Canon, Nikon, the EK and EX names, and MTP. Several vendor groups reuse the same numbers, so a
 * code alone cannot be mapped to a single constant unless the caller knows which vendor the device
 * belongs to.
 */
package com.mellaro.shared.dslr.core;

public class RC {
    /**
     * The cast to short keeps the bit pattern, so 0x2001 stays positive while any code from 0x8000
     * up is negative. For example, 0xA101 holds -24319, so comparing it with an int read as
     * unsigned, which would be 41217, fails unless both sides are the same width.
     */
    public static final short PTP_RC_Undefined = (short) 0x2000;
    public static final short PTP_RC_OK = (short) 0x2001;
    public static final short PTP_RC_GeneralError = (short) 0x2002;
    public static final short PTP_RC_SessionNotOpen = (short) 0x2003;
    public static final short PTP_RC_InvalidTransactionID = (short) 0x2004;
    public static final short PTP_RC_OperationNotSupported = (short) 0x2005;
    public static final short PTP_RC_ParameterNotSupported = (short) 0x2006;
    public static final short PTP_RC_IncompleteTransfer = (short) 0x2007;
    public static final short PTP_RC_InvalidStorageId = (short) 0x2008;
    public static final short PTP_RC_InvalidObjectHandle = (short) 0x2009;
    public static final short PTP_RC_DevicePropNotSupported = (short) 0x200A;
    public static final short PTP_RC_InvalidObjectFormatCode = (short) 0x200B;
    public static final short PTP_RC_StoreFull = (short) 0x200C;
    public static final short PTP_RC_ObjectWriteProtected = (short) 0x200D;
    public static final short PTP_RC_StoreReadOnly = (short) 0x200E;
    public static final short PTP_RC_AccessDenied = (short) 0x200F;
    public static final short PTP_RC_NoThumbnailPresent = (short) 0x2010;
    public static final short PTP_RC_SelfTestFailed = (short) 0x2011;
    public static final short PTP_RC_PartialDeletion = (short) 0x2012;
    public static final short PTP_RC_StoreNotAvailable = (short) 0x2013;
    public static final short PTP_RC_SpecificationByFormatUnsupported = (short) 0x2014;
    public static final short PTP_RC_NoValidObjectInfo = (short) 0x2015;
    public static final short PTP_RC_InvalidCodeFormat = (short) 0x2016;
    public static final short PTP_RC_UnknownVendorCode = (short) 0x2017;
    public static final short PTP_RC_CaptureAlreadyTerminated = (short) 0x2018;
    public static final short PTP_RC_DeviceBusy = (short) 0x2019;
    public static final short PTP_RC_InvalidParentObject = (short) 0x201A;
    public static final short PTP_RC_InvalidDevicePropFormat = (short) 0x201B;
    public static final short PTP_RC_InvalidDevicePropValue = (short) 0x201C;
    public static final short PTP_RC_InvalidParameter = (short) 0x201D;
    public static final short PTP_RC_SessionAlreadyOpened = (short) 0x201E;
    public static final short PTP_RC_TransactionCanceled = (short) 0x201F;
    public static final short PTP_RC_SpecificationOfDestinationUnsupported = (short) 0x2020;
    public static final short PTP_RC_InvalidEnumHandle = (short) 0x2021;
    public static final short PTP_RC_NoStreamEnabled = (short) 0x2022;
    public static final short PTP_RC_InvalidDataSet = (short) 0x2023;

    //佳能 相机操作自定义错误
    public static final short PTP_RC_CANON_BATTERY_LOW = (short) 0xA101;
    /**
     * Canon codes overlap the other groups: 0xA001 equals the Nikon hardware error and the EK
     * filename-required code, and 0xA005, 0xA006 and 0xA009 equal the Nikon set-property,
     * white-balance-reset and mirror-up codes.
     */
    public static final short PTP_RC_CANON_NOT_READY = (short) 0xA102;
    public static final short PTP_RC_CANON_UNKNOWN_COMMAND = (short) 0xA001;
    public static final short PTP_RC_CANON_A009 = (short) 0xA009;
    public static final short PTP_RC_CANON_LENS_COVER = (short) 0xA006;
    public static final short PTP_RC_CANON_OPERATION_REFUSED = (short) 0xA005;


    //Nikon  相机操作自定义错误
    public static final short PTP_RC_NIKON_HardwareError = (short) 0xA001;//硬件错误
    /**
     * Because these values repeat Canon and EK constants, a Java switch can use only one constant
     * for each shared value as a case label, since a second label with the same value does not
     * compile.
     */
    public static final short PTP_RC_NIKON_OutOfFocus = (short) 0xA002;//焦点误导
    public static final short PTP_RC_NIKON_ChangeCameraModeFailed = (short) 0xA003;
    public static final short PTP_RC_NIKON_InvalidStatus = (short) 0xA004;//无效的状态
    public static final short PTP_RC_NIKON_SetPropertyNotSupported = (short) 0xA005;//不支持的参数状态
    public static final short PTP_RC_NIKON_WbResetError = (short) 0xA006;
    public static final short PTP_RC_NIKON_DustReferenceError = (short) 0xA007;
    public static final short PTP_RC_NIKON_ShutterSpeedBulb = (short) 0xA008;//快门速度B
    public static final short PTP_RC_NIKON_MirrorUpSequence = (short) 0xA009;//镜头锁序列
    public static final short PTP_RC_NIKON_CameraModeNotAdjustFNumber = (short) 0xA00A;
    public static final short PTP_RC_NIKON_NotLiveView = (short) 0xA00B;//不在实时取景
    public static final short PTP_RC_NIKON_MfDriveStepEnd = (short) 0xA00C;
    public static final short PTP_RC_NIKON_MfDriveStepInsufficiency = (short) 0xA00E;
    public static final short PTP_RC_NIKON_AdvancedTransferCancel = (short) 0xA022;

    /**
     * 0xA001, 0xA002 and 0xA003 also appear in the Nikon group, so a response carrying one of them
     * needs the device vendor to choose its meaning.
     */
    public static final short PTP_RC_EK_FilenameRequired = (short) 0xA001; //-24575
    public static final short PTP_RC_EK_FilenameInvalid = (short) 0xA003;
    public static final short PTP_RC_EK_FilenameConflicts = (short) 0xA002;
    /**
     * The EX codes span 0x9100 to 0x9109, are declared out of numeric order and are all negative
     * as shorts.
     */
    public static final short PTP_RC_EX_Device_Is_Unavailable = (short) 0x9101;
    public static final short PTP_RC_EX_Disk_Is_Unavailable = (short) 0x9104;
    public static final short PTP_RC_EX_Not_Supported_Operation = (short) 0x9103;
    public static final short PTP_RC_EX_Not_Supported_Property = (short) 0x9102;
    public static final short PTP_RC_EX_Not_Supported_Version = (short) 0x9100;

    public static final short PTP_RC_EX_Unable_to_Create_Folder = (short) 0x9106;
    public static final short PTP_RC_EX_Unable_to_Create_File = (short) 0x9105;

    public static final short PTP_RC_EX_File_Not_Exists = (short) 0x9108;
    public static final short PTP_RC_EX_Folder_Not_Exists = (short) 0x9107;
    public static final short PTP_RC_EX_File_Is_Readonly = (short) 0x9109;

    // MTP设备错误
    public static final short PTP_RC_MTP_Undefined = (short) 0xA800; //未定义错误
    public static final short PTP_RC_MTP_Invalid_ObjectPropCode = (short) 0xA801; //对象属性代码无效
    public static final short PTP_RC_MTP_Invalid_ObjectProp_Format = (short) 0xA802; //对象属性格式无效
    public static final short PTP_RC_MTP_Invalid_ObjectProp_Value = (short) 0xA803; //无效的对象属性值
    public static final short PTP_RC_MTP_Invalid_ObjectReference = (short) 0xA804; //无效的对象引用
    public static final short PTP_RC_MTP_Invalid_Dataset = (short) 0xA806;
    public static final short PTP_RC_MTP_Specification_By_Group_Unsupported = (short) 0xA807;
    public static final short PTP_RC_MTP_Specification_By_Depth_Unsupported = (short) 0xA808;
    public static final short PTP_RC_MTP_Object_Too_Large = (short) 0xA809;
    public static final short PTP_RC_MTP_ObjectProp_Not_Supported = (short) 0xA80A;
    /**
     * These five MTP codes lie between 0xA121 and 0xA172, outside the 0xA8xx run above, and none
     * of them shares a value with another constant here.
     */
    public static final short PTP_RC_MTP_Invalid_WFC_Syntax = (short) 0xA121;
    public static final short PTP_RC_MTP_WFC_Version_Not_Supported = (short) 0xA122;
    public static final short PTP_RC_MTP_Invalid_Media_Session_ID= (short)0xA170; //无效的媒体会话标识符
    public static final short PTP_RC_MTP_Media_Session_Limit_Reached = (short) 0xA171;
    public static final short PTP_RC_MTP_No_More_Data = (short) 0xA172;
}
