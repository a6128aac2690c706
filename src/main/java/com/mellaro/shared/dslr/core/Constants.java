/*
 * Gathers the numeric codes shared across the camera layer: PTP error and status codes, the byte
 * command codes carried in CommandItem.command, and device state flags. It also holds vendor IDs
 * compared against CameraInfo.vendorExtensionID, and option values for bracketing, scenes, capture
 * destination and Canon/Nikon details. Only values are defined here. The groups are told apart by
 * name, not by range, since several reuse the same numbers.
 */
package com.mellaro.shared.dslr.core;

public class Constants {
    /**
     * Six consecutive short codes, 0x02FA through 0x02FF.
     */
    public static final short PTP_ERROR_TIMEOUT = 0x02FA;
    public static final short PTP_ERROR_CANCEL = 0x02FB;
    public static final short PTP_ERROR_BADPARAM = 0x02FC;
    public static final short PTP_ERROR_RESP_EXPECTED = 0x02FD;
    public static final short PTP_ERROR_DATA_EXPECTED = 0x02FE;
    public static final short PTP_ERROR_IO = 0x02FF;



    /**
     * Command codes are signed bytes, so a negative literal stands for a high unsigned value:
     * -0x01 has the bit pattern 0xFF and -0x02 has 0xFE.
     */
    public final static byte CMD_ConnectDevice = 0x00;
    public final static byte CMD_GetCameraState = -0x02;
    public final static byte CMD_ReplyStatus = -0x01;

    public final static byte CMD_GetCameraInfo = 0x01;
    public final static byte CMD_GetObjectBlock = 0x02;

    public static final byte CMD_GetStoragesInfo = 0x70;
    /**
     * Decimal negatives map to unsigned bytes by adding 256, e.g. -70 is 0xBA and -80 is 0xB0.
     */
    public static final byte CMD_Run_AutoBackup = -70;
    public static final byte CMD_Stop_AutoBackup = -69;
    public static final byte CMD_Get_SmartShotStatus = -72;
    public static final byte CMD_Get_SmartShotInfo = -71;
    public static final byte CMD_Get_AutoBackup = -80;
    public static final byte CMD_Set_AutoBackup = -79;
    public static final byte CMD_Remove_AutoBackup = -78;
    public static final byte CMD_ListFiles = 0x71;
    public static final byte CMD_GetFileInfo = 0x73;
    public static final byte CMD_StartFileTask = -64;
    public static final byte CMD_GetFileTasks = -63;
    public static final byte CMD_AbortFileTask = -62;
    public static final byte CMD_DeleteFile = 0x74;
    public static final byte CMD_DeleteFiles = 0x75;



    public static final byte CMD_CaptureImage = 0x10;

    public static final byte CMD_GetLiveViewImage = 0x22;
    public static final byte CMD_GetPreviewImage = 0x23;

    public static final byte CMD_StartLiveView = 0x20;
    public static final byte CMD_EndLiveView = 0x21;

    public static final byte CMD_StartRecordMovie = 0x24;
    public static final byte CMD_EndRecordMovie = 0x25;

    public static final byte CMD_StartBulbMode = 0x26;
    public static final byte CMD_EndBulbMode = 0x27;

    public static final byte CMD_AutoFocus = 0x30;
    public static final byte CMD_ManualFocus = 0x31;

    public static final byte CMD_ChangeFocusArea = 0x32;


    /**
     * These status values reuse 0x00 and 0x01, the same numbers as CMD_ConnectDevice and
     * CMD_GetCameraInfo, so a byte alone does not say whether it is a command or a status.
     */
    public final static byte RESP_SC_OK = 0x00;
    public final static byte RESP_SC_INVALID_REQUEST = 0x01;
    public final static byte RESP_SC_NO_DEVICE = 0x03;
    public final static byte RESP_SC_NOT_SUPPORTED_VERSION = 0x04;

    /**
     * Sequential values 0 to 3, not bit flags.
     */
    public static final int BRACKET_TYPE_NONE = 0;
    public static final int BRACKET_TYPE_EV = 1;
    public static final int BRACKET_TYPE_S = 2;
    public static final int BRACKET_TYPE_ISO = 3;

    /**
     * Single-bit flags, except UNKNOWN, which is 0, so states can be combined with | and tested
     * with &. For example, CAMERA plus CAMERA_LIVE_VIEW is 0x2 | 0x100 = 0x102.
     */
    public static final int DEVICE_STATE_UNKNOWN = 0;
    public static final int DEVICE_STATE_IDLE = 1;
    public static final int DEVICE_STATE_CAMERA = 1 << 1;
    public static final int DEVICE_STATE_TRANSFER = 1 << 2;
    public static final int DEVICE_STATE_RECORDING = 1 << 3;
    public static final int DEVICE_STATE_CAMERA_LIVE_VIEW = 1 << 8;
    public static final int DEVICE_STATE_CAMERA_BULD = 1 << 9;
    public static final int DEVICE_STATE_CAMERA_LIVE_VIEW_MANUAL = 1 << 10;
    public static final int DEVICE_STATE_SMART_STACKING = 1 << 14;
    public static final int DEVICE_STATE_SMART_STACKED = 1 << 15;

    //program mode
    public static final int PROGRAM_MODE_UNKOWN = 0x00;
    /**
     * Program modes are plain values 0 to 3, with 0 as the unknown case; they are not bit flags.
     */
    public static final int PROGRAM_MODE_M = 0x01;
    public static final int PROGRAM_MODE_A = 0x02;
    public static final int PROGRAM_MODE_S = 0x03;

    /**
     * Literals above 127 need the (byte) cast; 0x84 is stored as -124, so comparisons must use the
     * same cast.
     */
    public static final byte CMD_GenericOperation = (byte) 0x84;

    public static final byte CMD_GetDeviceProperties = (byte) 0x85;
    public static final byte CMD_CheckEvent = (byte) 0x83;


    public static final byte CMD_SetDevicePropertyValue = (byte) 0x82;
    public static final byte CMD_GetDevicePropertyValue = (byte) 0x81;

    /**
     * Nikon-specific codes sit in 0xA0–0xA7 and 0x90–0x99; as signed bytes these are all negative.
     */
    public static final byte CMD_NikonCheckEvent = (byte) 0xA0;


    public static final byte CMD_NikonDeviceReady = (byte) 0xA1;

    public static final byte CMD_NikonSetPreWBData = (byte) 0xA2;


    public static final byte CMD_NikonGetPictCtrlData = (byte) 0xA3;

    public static final byte CMD_NikonSetPictCtrlData = (byte) 0xA4;

    public static final byte CMD_NikonDelCstPicCtrl = (byte) 0xA5;

    public static final byte CMD_NikonGetPicCtrlCapability = (byte) 0xA6;


    public static final byte CMD_NikonTerminateCapture = (byte) 0xA7;




    public static final byte CMD_CanonEOSGenericOperation = (byte) 0x86;


    public static final byte CMD_SetPreviewMode = 0x28;

    public static final byte CMD_GetImageInfo = 0x29;

    public static final byte CMD_NikonCurveDownload = (byte) 0x98;

    public static final byte CMD_NikonCurveUpload = (byte) 0x99;

    public static final byte CMD_NikonGetLargeThumb = (byte) 0x97;

    public static final byte CMD_NikonSetControlMode = (byte) 0x96;

    public static final byte CMD_NikonAdvancedTransfer = (byte) 0x94;

    public static final byte CMD_NikonGetFileInfoInBlock = (byte) 0x95;



    public static final byte CMD_NikonSetProfileData = (byte) 0x93;

    public static final byte CMD_NikonGetProfileAllData = (byte) 0x90;

    public static final byte CMD_NikonDeleteProfile = (byte) 0x92;

    public static final byte CMD_NikonSendProfileData = (byte) 0x91;

    /**
     * VED_NIKON (0xA) and VED_CANON (0xB) equal PTP_VENDOR_NIKON (10) and PTP_VENDOR_CANON (11),
     * so either pair gives the same result in CameraInfo's vendor checks.
     */
    public static final int VED_NIKON = 0xA;

    public static final int VED_CANON = 0xB;


    /**
     * Vendor extension IDs as ints. MTP is -1 and the rest are small positive numbers with gaps,
     * e.g. nothing between 17 and 26.
     */
    public static final int PTP_VENDOR_MTP = -1; /**< Microsoft/MTP extension codes */
    public static final int PTP_VENDOR_EASTMAN_KODAK = 1;
    public static final int PTP_VENDOR_SEIKO_EPSON = 2;
    public static final int PTP_VENDOR_AGILENT = 3;
    public static final int PTP_VENDOR_POLAROID = 4;
    public static final int PTP_VENDOR_AGFA_GEVAERT = 5;
    public static final int PTP_VENDOR_MICROSOFT = 6;
    public static final int PTP_VENDOR_EQUINOX = 7;
    public static final int PTP_VENDOR_VIEWQUEST = 8;
    public static final int PTP_VENDOR_STMICROELECTRONICS = 9;
    public static final int PTP_VENDOR_NIKON = 10;
    public static final int PTP_VENDOR_CANON = 11;
    public static final int PTP_VENDOR_FOTONATION = 12;
    public static final int PTP_VENDOR_PENTAX = 13;
    public static final int PTP_VENDOR_FUJI = 14;
    public static final int PTP_VENDOR_SONY = 17;

    public static final int PTP_VENDOR_SAMSUNG = 26;

    /**
     * Scene IDs are not contiguous (0–5, 7, 100–102, 200), so they suit switch or equality tests
     * rather than range checks.
     */
    public static final int SMART_SCENE_NONE = 0;
    public static final int SMART_SCENE_FOCUSSTACK = 1;
    public static final int SMART_SCENE_HDR = 2;
    public static final int SMART_SCENE_SUNSET = 3;
    public static final int SMART_SCENE_DAYTIME = 4;
    public static final int SMART_SCENE_LightTrais = 5;
    public static final int SMART_SCENE_DN_STARRY_SKY = 7;

    public static final int SMART_SCENE_DEHAZE = 200;

    public static final int SMART_SCENE_FOCUSSTACK_M = 100;
    public static final int SMART_SCENE_HDR_M = 101;

    public static final int SMART_SCENE_FULL_FOCUSSTACK = 102;


    /**
     * ToCamera is 0, meaning neither other bit is set, while 0x10 and 0x20 are separate bits that
     * can be OR-ed.
     */
    public static final int CaptureFlag_ToCamera = 0x00000000;
    public static final int CaptureFlag_ToExternalStorage = 0x00000010;
    public static final int CaptureFlag_ToNetwork = 0x00000020;


    /**
     * Extended command codes are all negative bytes from -49 to -20. The codes -44 to -48 lie
     * between CMD_Ex_CommandStart (-49) and CMD_Ex_CommandEnd (-32), while -20 to -22 lie outside
     * that span.
     */
    public static final byte CMD_Ex_Reset = -22;
    public static final byte CMD_Ex_TerminateLiveView = -20;
    public static final byte CMD_Ex_CacheThumbail = -45;

    public static final byte CMD_Ex_CacheImage = -46;
    public static final byte CMD_Ex_GetAllImages = -47;
    public static final byte CMD_Ex_ListFiles = -44;
    public static final byte CMD_Ex_DownloadFile = -48;
    public static final byte CMD_Ex_CommandStart = -49;
    public static final byte CMD_Ex_CommandEnd = -32;
    public static final byte CMD_Ex_RunLiveView = -21;


    /**
     * NO_DATA is 0, and SEND_DATA and GET_DATA are the distinct bits 1 and 2.
     */
    public static final byte PTP_GO_FLAG_NO_DATA = 0x00;
    public static final byte PTP_GO_FLAG_SEND_DATA = 0x01;
    public static final byte PTP_GO_FLAG_GET_DATA = 0x02;


    /**
     * As an int, 0xFFFFFFFF is -1, so ALL_STORAGE, ALL_PHOTOS and ROOT_PARENT share one bit
     * pattern. ALL_ASSOCS and ALL_FORMATS are both 0, so none of these can be told apart by value.
     */
    public final static int PTP_GOH_ALL_ASSOCS = 0;
    public final static int PTP_GOH_ALL_FORMATS = 0;
    public final static int PTP_GOH_ALL_STORAGE = 0xFFFFFFFF;
    public final static int PTP_GOH_ALL_PHOTOS = 0xFFFFFFFF;
    public final static int PTP_GOH_ROOT_PARENT = -1;


    public final static int PTP_CANON_FilenameBufferLen = 13;
    public final static int PTP_CANON_FolderEntryLen = 28;

    public final static short PTP_CANON_EOS_CHANGES_TYPE_UNKNOWN = 0;
    public final static short PTP_CANON_EOS_CHANGES_TYPE_OBJECTINFO = 1;
    public final static short PTP_CANON_EOS_CHANGES_TYPE_OBJECTTRANSFER = 2;
    public final static short PTP_CANON_EOS_CHANGES_TYPE_PROPERTY = 3;
    public final static short PTP_CANON_EOS_CHANGES_TYPE_CAMERASTATUS = 4;

    public final static int PTP_NIKON_MaxCurvePoints = 19;

}
