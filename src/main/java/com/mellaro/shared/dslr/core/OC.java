/*
 * Defines the command numbers for a picture-transfer protocol as compile-time constants: three
 * data-phase direction bytes, the standard operation codes 0x1000–0x1025, and many vendor groups
 * whose codes all fall in 0x9000–0x9FFF. Nothing here runs, and there is no state and no required
 * call order; callers only compare or send these values. Any code of 0x8000 or above does not fit
 * in a positive short, so it is cast down and holds a negative Java value. Vendor groups reuse the
 * same numbers. A code in the extension range therefore names an operation only once the caller
 * knows which group applies.
 */
package com.mellaro.shared.dslr.core;

/**
 * Every member is a static final primitive set from a constant expression, so each is a
 * compile-time constant that javac copies into every class that reads it. After changing a value
 * here, recompile those classes too, or they keep the old number. There are no methods or fields
 * beyond constants, so no instance is ever needed.
 */
public class OC {
    /**
     * The three action bytes are distinct (0, 1, 2) and separate from the operation codes. Nothing
     * in this class ties an operation code to one of them, so the direction has to be picked
     * alongside the code.
     */
    public static final byte ACTION_NO_DATA = 0x0; // No data phase
    public static final byte ACTION_WRITE_DATA = 0x1; // For data going
    public static final byte ACTION_READ_DATA = 0x2; // For data coming

    // Vendor extension operation codes
    public static final short PTP_OC_EXTENSION = (short) 0x9000;
    // Mask for the vendor extension nibble of an operation code
    public static final short PTP_OC_EXTENSION_MASK = (short) 0xf000;

    // Standard Operation Codes

    public static final short PTP_OC_Undefined = 0x1000;
    /**
     * Standard codes run consecutively from 0x1001 to 0x1025 and stay below 0x8000, so they need
     * no cast and stay positive. Their top nibble is 1, so a check such as (code &
     * PTP_OC_EXTENSION_MASK) == PTP_OC_EXTENSION fails for them: 0x1001 & 0xFFFFF000 is 0x1000,
     * not 0xFFFF9000.
     */
    public static final short PTP_OC_GetDeviceInfo = 0x1001;
    public static final short PTP_OC_OpenSession = 0x1002;
    public static final short PTP_OC_CloseSession = 0x1003;
    public static final short PTP_OC_GetStorageIDs = 0x1004;
    public static final short PTP_OC_GetStorageInfo = 0x1005;
    public static final short PTP_OC_GetNumObjects = 0x1006;
    public static final short PTP_OC_GetObjectHandles = 0x1007;
    public static final short PTP_OC_GetObjectInfo = 0x1008;
    public static final short PTP_OC_GetObject = 0x1009;
    public static final short PTP_OC_GetThumb = 0x100a;
    public static final short PTP_OC_DeleteObject = 0x100b;
    public static final short PTP_OC_SendObjectInfo = 0x100c;
    public static final short PTP_OC_SendObject = 0x100d;
    public static final short PTP_OC_InitiateCapture = 0x100e;
    public static final short PTP_OC_FormatStore = 0x100f;
    public static final short PTP_OC_ResetDevice = 0x1010;
    public static final short PTP_OC_SelfTest = 0x1011;
    public static final short PTP_OC_SetObjectProtection = 0x1012;
    public static final short PTP_OC_PowerDown = 0x1013;
    public static final short PTP_OC_GetDevicePropDesc = 0x1014;
    public static final short PTP_OC_GetDevicePropValue = 0x1015;
    public static final short PTP_OC_SetDevicePropValue = 0x1016;
    public static final short PTP_OC_ResetDevicePropValue = 0x1017;
    public static final short PTP_OC_TerminateOpenCapture = 0x1018;
    public static final short PTP_OC_MoveObject = 0x1019;
    public static final short PTP_OC_CopyObject = 0x101a;
    public static final short PTP_OC_GetPartialObject = 0x101b;
    public static final short PTP_OC_InitiateOpenCapture = 0x101c;
    public static final short PTP_OC_StartEnumHandles = 0x101d;
    public static final short PTP_OC_EnumHandles = 0x101e;
    public static final short PTP_OC_StopEnumHandles = 0x101f;
    public static final short PTP_OC_GetVendorExtensionMaps = 0x1020;
    public static final short PTP_OC_GetVendorDeviceInfo = 0x1021;
    public static final short PTP_OC_GetResizedImageObject = 0x1022;
    public static final short PTP_OC_GetFilesystemManifest = 0x1023;
    public static final short PTP_OC_GetStreamInfo = 0x1024;
    public static final short PTP_OC_GetStream = 0x1025;

    // Nikon Operation Codes

    public static final short PTP_OC_NIKON_GetProfileAllData = (short) 0x9006;
    /**
     * The extension check works on these negative shorts without first masking with 0xFFFF,
     * because both sides sign-extend the same way. (short)0x9007 promotes to int 0xFFFF9007, the
     * mask promotes to 0xFFFFF000, and their AND is 0xFFFF9000. That equals PTP_OC_EXTENSION
     * promoted, so every code in this class whose top nibble is 9 passes.
     */
    public static final short PTP_OC_NIKON_SendProfileData = (short) 0x9007;
    public static final short PTP_OC_NIKON_DeleteProfile = (short) 0x9008;
    public static final short PTP_OC_NIKON_SetProfileData = (short) 0x9009;
    /**
     * The literals are hex, so after 0x9009 the next value, 0x9010, skips 0x900A through 0x900F;
     * none of those is declared in this group.
     */
    public static final short PTP_OC_NIKON_AdvancedTransfer = (short) 0x9010;
    public static final short PTP_OC_NIKON_GetFileInfoInBlock = (short) 0x9011;
    /**
     * Declaration order is not numeric order: 0x90E0 comes before the 0x90C0 block. Code that
     * needs sorted values must sort them itself.
     */
    public static final short PTP_OC_NIKON_GetDevicePTPIPInfo = (short) 0x90E0;
    /**
     * As a Java short, 0x90C0 (37056) is stored as 37056 − 65536 = −28480. To log it or look it up
     * as unsigned, use code & 0xFFFF or Short.toUnsignedInt, which give 0x90C0 back.
     */
    public static final short PTP_OC_NIKON_Capture = (short) 0x90C0;
    public static final short PTP_OC_NIKON_AfDrive = (short) 0x90C1;
    public static final short PTP_OC_NIKON_SetControlMode = (short) 0x90C2;
    public static final short PTP_OC_NIKON_DelImageSDRAM = (short) 0x90C3;
    public static final short PTP_OC_NIKON_GetLargeThumb = (short) 0x90C4;
    public static final short PTP_OC_NIKON_CurveDownload = (short) 0x90C5;
    public static final short PTP_OC_NIKON_CurveUpload = (short) 0x90C6;
    public static final short PTP_OC_NIKON_CheckEvent = (short) 0x90C7;
    public static final short PTP_OC_NIKON_DeviceReady = (short) 0x90C8;
    public static final short PTP_OC_NIKON_SetPreWBData = (short) 0x90C9;
    public static final short PTP_OC_NIKON_GetVendorPropCodes = (short) 0x90CA;
    public static final short PTP_OC_NIKON_AfCaptureSDRAM = (short) 0x90CB;

    /**
     * 0x90CF is declared ahead of 0x90CC–0x90CE, so this block is not in numeric order either.
     */
    public static final short PTP_OC_NIKON_GetPicCtrlCapability = (short) 0x90CF;

    public static final short PTP_OC_NIKON_GetPictCtrlData = (short) 0x90CC;
    public static final short PTP_OC_NIKON_SetPictCtrlData = (short) 0x90CD;
    public static final short PTP_OC_NIKON_DelCstPicCtrl = (short) 0x90CE;

    /**
     * 0x9204 is declared again in two later groups under other names. Putting constants with equal
     * values as case labels in one switch is a compile error, and an == test cannot tell them
     * apart.
     */
    public static final short PTP_OC_NIKON_MfDrive = (short) 0x9204;
    public static final short PTP_OC_NIKON_ChangeAfArea = (short) 0x9205;
    public static final short PTP_OC_NIKON_AfDriveCancel = (short) 0x9206;

    public static final short PTP_OC_NIKON_InitiateCaptureRecInMedia = (short) 0x9207;
    public static final short PTP_OC_NIKON_StartMovieRecInCard = (short) 0x920A;
    public static final short PTP_OC_NIKON_EndMovieRec = (short) 0x920B;
    public static final short PTP_OC_NIKON_TerminateCapture = (short) 0x920C;

    /**
     * 0x9200–0x9203 are consecutive. 0x9201, 0x9202 and 0x9203 each reappear in later groups with
     * different names.
     */
    public static final short PTP_OC_NIKON_GetPreviewImg = (short) 0x9200;
    public static final short PTP_OC_NIKON_StartLiveView = (short) 0x9201;
    public static final short PTP_OC_NIKON_EndLiveView = (short) 0x9202;
    public static final short PTP_OC_NIKON_GetLiveViewImg = (short) 0x9203;

    // Canon Operation Codes
    public static final short PTP_OC_CANON_GetPartialObjectInfo = (short) 0x9001;
    public static final short PTP_OC_CANON_SetObjectArchive = (short) 0x9002;
    public static final short PTP_OC_CANON_KeepDeviceOn = (short) 0x9003;
    public static final short PTP_OC_CANON_LockDeviceUI = (short) 0x9004;
    public static final short PTP_OC_CANON_UnlockDeviceUI = (short) 0x9005;
    /**
     * This group's 0x9006 equals the 0x9006 declared in the previous group, so a received 0x9006
     * matches both constants.
     */
    public static final short PTP_OC_CANON_GetObjectHandleByName = (short) 0x9006;
    public static final short PTP_OC_CANON_InitiateReleaseControl = (short) 0x9008;
    public static final short PTP_OC_CANON_TerminateReleaseControl = (short) 0x9009;
    public static final short PTP_OC_CANON_TerminatePlaybackMode = (short) 0x900A;
    public static final short PTP_OC_CANON_ViewfinderOn = (short) 0x900B;
    public static final short PTP_OC_CANON_ViewfinderOff = (short) 0x900C;
    public static final short PTP_OC_CANON_DoAeAfAwb = (short) 0x900D;
    public static final short PTP_OC_CANON_GetCustomizeSpec = (short) 0x900E;
    public static final short PTP_OC_CANON_GetCustomizeItemInfo = (short) 0x900F;
    public static final short PTP_OC_CANON_GetCustomizeData = (short) 0x9010;
    public static final short PTP_OC_CANON_SetCustomizeData = (short) 0x9011;
    public static final short PTP_OC_CANON_GetCaptureStatus = (short) 0x9012;
    public static final short PTP_OC_CANON_CheckEvent = (short) 0x9013;
    public static final short PTP_OC_CANON_FocusLock = (short) 0x9014;
    public static final short PTP_OC_CANON_FocusUnlock = (short) 0x9015;
    public static final short PTP_OC_CANON_GetLocalReleaseParam = (short) 0x9016;
    public static final short PTP_OC_CANON_SetLocalReleaseParam = (short) 0x9017;
    public static final short PTP_OC_CANON_AskAboutPcEvf = (short) 0x9018;
    public static final short PTP_OC_CANON_SendPartialObject = (short) 0x9019;
    public static final short PTP_OC_CANON_InitiateCaptureInMemory = (short) 0x901A;
    public static final short PTP_OC_CANON_GetPartialObjectEx = (short) 0x901B;
    public static final short PTP_OC_CANON_SetObjectTime = (short) 0x901C;
    public static final short PTP_OC_CANON_GetViewfinderImage = (short) 0x901D;
    public static final short PTP_OC_CANON_GetObjectAttributes = (short) 0x901E;
    public static final short PTP_OC_CANON_ChangeUSBProtocol = (short) 0x901F;
    public static final short PTP_OC_CANON_GetChanges = (short) 0x9020;
    public static final short PTP_OC_CANON_GetObjectInfoEx = (short) 0x9021;
    public static final short PTP_OC_CANON_InitiateDirectTransfer = (short) 0x9022;
    public static final short PTP_OC_CANON_TerminateDirectTransfer = (short) 0x9023;
    public static final short PTP_OC_CANON_SendObjectInfoByPath = (short) 0x9024;
    public static final short PTP_OC_CANON_SendObjectByPath = (short) 0x9025;
    public static final short PTP_OC_CANON_InitiateDirectTansferEx = (short) 0x9026;
    public static final short PTP_OC_CANON_GetAncillaryObjectHandles = (short) 0x9027;
    public static final short PTP_OC_CANON_GetTreeInfo = (short) 0x9028;
    public static final short PTP_OC_CANON_GetTreeSize = (short) 0x9029;
    public static final short PTP_OC_CANON_NotifyProgress = (short) 0x902A;
    public static final short PTP_OC_CANON_NotifyCancelAccepted = (short) 0x902B;
    /**
     * This constant is named after its own value; the same number 0x902C is declared again in a
     * later group.
     */
    public static final short PTP_OC_CANON_902C = (short) 0x902C;
    public static final short PTP_OC_CANON_GetDirectory = (short) 0x902D;
    public static final short PTP_OC_CANON_SetPairingInfo = (short) 0x9030;
    public static final short PTP_OC_CANON_GetPairingInfo = (short) 0x9031;
    public static final short PTP_OC_CANON_DeletePairingInfo = (short) 0x9032;
    public static final short PTP_OC_CANON_GetMACAddress = (short) 0x9033;
    public static final short PTP_OC_CANON_SetDisplayMonitor = (short) 0x9034;
    public static final short PTP_OC_CANON_PairingComplete = (short) 0x9035;
    public static final short PTP_OC_CANON_GetWirelessMAXChannel = (short) 0x9036;
    /**
     * The 0x91xx block starts here. 0x9101 is declared again in two later groups, and 0x9102
     * through 0x9109 are each declared again in one later group.
     */
    public static final short PTP_OC_CANON_EOS_GetStorageIDs = (short) 0x9101;
    public static final short PTP_OC_CANON_EOS_GetStorageInfo = (short) 0x9102;
    public static final short PTP_OC_CANON_EOS_GetObjectInfo = (short) 0x9103;
    public static final short PTP_OC_CANON_EOS_GetObject = (short) 0x9104;
    public static final short PTP_OC_CANON_EOS_DeleteObject = (short) 0x9105;
    public static final short PTP_OC_CANON_EOS_FormatStore = (short) 0x9106;
    public static final short PTP_OC_CANON_EOS_GetPartialObject = (short) 0x9107;
    public static final short PTP_OC_CANON_EOS_GetDeviceInfoEx = (short) 0x9108;
    public static final short PTP_OC_CANON_EOS_GetObjectInfoEx = (short) 0x9109;
    /**
     * 0x910A and 0x910B in this group collide with constants of the same values in two later
     * groups.
     */
    public static final short PTP_OC_CANON_EOS_GetThumbEx = (short) 0x910A;
    public static final short PTP_OC_CANON_EOS_SendPartialObject = (short) 0x910B;
    public static final short PTP_OC_CANON_EOS_SetObjectAttributes = (short) 0x910C;
    public static final short PTP_OC_CANON_EOS_GetObjectTime = (short) 0x910D;
    public static final short PTP_OC_CANON_EOS_SetObjectTime = (short) 0x910E;
    public static final short PTP_OC_CANON_EOS_RemoteRelease = (short) 0x910F;
    public static final short PTP_OC_CANON_EOS_SetDevicePropValueEx = (short) 0x9110;
    /**
     * After 0x9110 the next value is 0x9113, so 0x9111 and 0x9112 are not declared in this group.
     */
    public static final short PTP_OC_CANON_EOS_GetRemoteMode = (short) 0x9113;
    public static final short PTP_OC_CANON_EOS_SetRemoteMode = (short) 0x9114;
    public static final short PTP_OC_CANON_EOS_SetEventMode = (short) 0x9115;
    public static final short PTP_OC_CANON_EOS_GetEvent = (short) 0x9116;
    public static final short PTP_OC_CANON_EOS_TransferComplete = (short) 0x9117;
    public static final short PTP_OC_CANON_EOS_CancelTransfer = (short) 0x9118;
    public static final short PTP_OC_CANON_EOS_ResetTransfer = (short) 0x9119;
    public static final short PTP_OC_CANON_EOS_PCHDDCapacity = (short) 0x911A;
    public static final short PTP_OC_CANON_EOS_SetUILock = (short) 0x911B;
    public static final short PTP_OC_CANON_EOS_ResetUILock = (short) 0x911C;
    public static final short PTP_OC_CANON_EOS_KeepDeviceOn = (short) 0x911D;
    public static final short PTP_OC_CANON_EOS_SetNullPacketMode = (short) 0x911E;
    public static final short PTP_OC_CANON_EOS_UpdateFirmware = (short) 0x911F;
    public static final short PTP_OC_CANON_EOS_TransferCompleteDT = (short) 0x9120;
    public static final short PTP_OC_CANON_EOS_CancelTransferDT = (short) 0x9121;
    public static final short PTP_OC_CANON_EOS_SetWftProfile = (short) 0x9122;
    public static final short PTP_OC_CANON_EOS_GetWftProfile = (short) 0x9122;
    public static final short PTP_OC_CANON_EOS_SetProfileToWft = (short) 0x9124;
    public static final short PTP_OC_CANON_EOS_BulbStart = (short) 0x9125;
    public static final short PTP_OC_CANON_EOS_BulbEnd = (short) 0x9126;
    public static final short PTP_OC_CANON_EOS_RequestDevicePropValue = (short) 0x9127;
    public static final short PTP_OC_CANON_EOS_RemoteReleaseOn = (short) 0x9128;
    public static final short PTP_OC_CANON_EOS_RemoteReleaseOff = (short) 0x9129;
    /**
     * The codes from here are consecutive from 0x9151 to 0x915A, then jump to 0x9160.
     */
    public static final short PTP_OC_CANON_EOS_InitiateViewfinder = (short) 0x9151;
    public static final short PTP_OC_CANON_EOS_TerminateViewfinder = (short) 0x9152;
    public static final short PTP_OC_CANON_EOS_GetViewFinderData = (short) 0x9153;
    public static final short PTP_OC_CANON_EOS_DoAf = (short) 0x9154;
    public static final short PTP_OC_CANON_EOS_DriveLens = (short) 0x9155;
    public static final short PTP_OC_CANON_EOS_DepthOfFieldPreview = (short) 0x9156;
    public static final short PTP_OC_CANON_EOS_ClickWB = (short) 0x9157;
    public static final short PTP_OC_CANON_EOS_Zoom = (short) 0x9158;
    public static final short PTP_OC_CANON_EOS_ZoomPosition = (short) 0x9159;
    public static final short PTP_OC_CANON_EOS_SetLiveAfFrame = (short) 0x915A;
    public static final short PTP_OC_CANON_EOS_AfCancel = (short) 0x9160;
    /**
     * 0x91FE and 0x91FF close the 0x91xx block. As shorts they hold 37374 − 65536 = −28162 and
     * −28161.
     */
    public static final short PTP_OC_CANON_EOS_FAPIMessageTX = (short) 0x91FE;
    public static final short PTP_OC_CANON_EOS_FAPIMessageRX = (short) 0x91FF;

    // Sony Operation Codes
    public static final short PTP_OC_SONY_SDIOConnect = (short) 0x9201;
    /**
     * Codes run consecutively from 0x9201 to 0x9207, and 0x9208 is skipped. Every value in
     * 0x9201–0x9205 is also declared in at least one other group.
     */
    public static final short PTP_OC_SONY_GetSDIOGetExtDeviceInfo = (short) 0x9202;
    public static final short PTP_OC_SONY_GetDevicePropdesc = (short) 0x9203;
    public static final short PTP_OC_SONY_GetDevicePropertyValue = (short) 0x9204;
    public static final short PTP_OC_SONY_SetControlDeviceA = (short) 0x9205;
    public static final short PTP_OC_SONY_GetControlDeviceDesc = (short) 0x9206;
    public static final short PTP_OC_SONY_SetControlDeviceB = (short) 0x9207;
    /**
     * This constant is named after its own value, 0x9209.
     */
    public static final short PTP_OC_SONY_9209 = (short) 0x9209;

    // Android Operation Codes
    public static final short PTP_OC_ANDROID_GetPartialObject64 = (short) 0x95C1;
    /**
     * This group uses a contiguous block, 0x95C1–0x95C5, that no other group in this class reuses.
     */
    public static final short PTP_OC_ANDROID_SendPartialObject = (short) 0x95C2;
    public static final short PTP_OC_ANDROID_TruncateObject = (short) 0x95C3;
    public static final short PTP_OC_ANDROID_BeginEditObject = (short) 0x95C4;
    public static final short PTP_OC_ANDROID_EndEditObject = (short) 0x95C5;

    // MTP Operation Codes
    public static final short PTP_OC_MTP_GetObjectPropsSupported = (short) 0x9801;
    /**
     * Values run 0x9801–0x9808, then jump to 0x9810–0x9812 and then to 0x9820. Because the
     * literals are hex, 0x9809–0x980F and 0x9813–0x981F are not declared.
     */
    public static final short PTP_OC_MTP_GetObjectPropDesc = (short) 0x9802;
    public static final short PTP_OC_MTP_GetObjectPropValue = (short) 0x9803;
    public static final short PTP_OC_MTP_SetObjectPropValue = (short) 0x9804;
    public static final short PTP_OC_MTP_GetObjPropList = (short) 0x9805;
    public static final short PTP_OC_MTP_SetObjPropList = (short) 0x9806;
    public static final short PTP_OC_MTP_GetInterdependendPropdesc = (short) 0x9807;
    public static final short PTP_OC_MTP_SendObjectPropList = (short) 0x9808;
    public static final short PTP_OC_MTP_GetObjectReferences = (short) 0x9810;
    public static final short PTP_OC_MTP_SetObjectReferences = (short) 0x9811;
    public static final short PTP_OC_MTP_UpdateDeviceFirmware = (short) 0x9812;
    public static final short PTP_OC_MTP_Skip = (short) 0x9820;

    // AAVT Operation Codes
    public static final short PTP_OC_MTP_AAVT_OpenMediaSession = (short) 0x9170;
    /**
     * The values 0x9170–0x9173 are consecutive and appear in no other group here.
     */
    public static final short PTP_OC_MTP_AAVT_CloseMediaSession = (short) 0x9171;
    public static final short PTP_OC_MTP_AAVT_GetNextDataBlock = (short) 0x9172;
    public static final short PTP_OC_MTP_AAVT_SetCurrentTimePosition = (short) 0x9173;

    // Zune-specific Operation Codes
    public static final short PTP_OC_MTP_ZUNE_GETUNDEFINED001 = (short) 0x9204;

    // WMPPD Operation Codes
    public static final short PTP_OC_MTP_WMPPD_ReportAddedDeletedItems = (short) 0x9201;
    /**
     * These are the same numbers as 0x9201–0x9203 declared in two earlier groups.
     */
    public static final short PTP_OC_MTP_WMPPD_ReportAcquiredItems = (short) 0x9202;
    public static final short PTP_OC_MTP_WMPPD_PlaylistObjectPref = (short) 0x9203;

    // WMDRMPD Operation Codes
    public static final short PTP_OC_MTP_WMDRMPD_GetWMDRMPDAppResponse = (short) 0x9213;
    /**
     * This group is declared out of numeric order: 0x9213–0x9216 first, then 0x9212, then 0x910B
     * down to 0x9101 in mostly descending order.
     */
    public static final short PTP_OC_MTP_WMDRMPD_EnableTrustedFilesOperations = (short) 0x9214;
    public static final short PTP_OC_MTP_WMDRMPD_DisableTrustedFilesOperations = (short) 0x9215;
    public static final short PTP_OC_MTP_WMDRMPD_EndTrustedAppSession = (short) 0x9216;
    public static final short PTP_OC_MTP_WMDRMPD_SendWMDRMPDAppRequest = (short) 0x9212;
    /**
     * 0x910A and 0x910B here equal two constants in an earlier group and two in the last group.
     */
    public static final short PTP_OC_MTP_WMDRMPD_SendWMDRMPDCommand = (short) 0x910A;
    public static final short PTP_OC_MTP_WMDRMPD_SendWMDRMPDRequest = (short) 0x910B;
    public static final short PTP_OC_MTP_WMDRMPD_GetLicenseState = (short) 0x9109;
    public static final short PTP_OC_MTP_WMDRMPD_SetMeterResponse = (short) 0x9107;
    public static final short PTP_OC_MTP_WMDRMPD_CleanDataStore = (short) 0x9108;
    public static final short PTP_OC_MTP_WMDRMPD_GetMeterChallenge = (short) 0x9106;
    public static final short PTP_OC_MTP_WMDRMPD_SendMeterChallengeQuery = (short) 0x9105;
    public static final short PTP_OC_MTP_WMDRMPD_GetSyncList = (short) 0x9104;
    public static final short PTP_OC_MTP_WMDRMPD_SetLicenseResponse = (short) 0x9103;
    public static final short PTP_OC_MTP_WMDRMPD_GetSecureTimeResponse = (short) 0x9102;
    /**
     * 0x9101 is the lowest value in this group, and the same number is declared in an earlier
     * group and in the last group.
     */
    public static final short PTP_OC_MTP_WMDRMPD_GetSecureTimeChallenge = (short) 0x9101;

    // WMDRMND Operation Codes
    public static final short PTP_OC_MTP_WMDRMND_SendRegistrationRequest = (short) 0x9180;
    /**
     * The values 0x9180–0x9185 are consecutive.
     */
    public static final short PTP_OC_MTP_WMDRMND_GetRegistrationResponse = (short) 0x9181;
    public static final short PTP_OC_MTP_WMDRMND_GetProximityChallenge = (short) 0x9182;
    public static final short PTP_OC_MTP_WMDRMND_SendProximityResponse = (short) 0x9183;
    public static final short PTP_OC_MTP_WMDRMND_SendWMDRMNDLicenseRequest = (short) 0x9184;
    public static final short PTP_OC_MTP_WMDRMND_GetWMDRMNDLicenseResponse = (short) 0x9185;

    // WPDWCN Operation Codes
    public static final short PTP_OC_MTP_WPDWCN_ProcessWFCObject = (short) 0x9122;

	/* Casio-specific Operation Codes */
    public static final short PTP_OC_CASIO_GET_OBJECT_INFO = ((short) 0x900C);
    /**
     * The extra parentheses around the cast change nothing; the value is the same as (short)
     * 0x9025, which an earlier group also declares.
     */
    public static final short PTP_OC_CASIO_GET_OBJECT = ((short) 0x9025);
    public static final short PTP_OC_CASIO_MOVIE_RESET = ((short) 0x9046);
    public static final short PTP_OC_CASIO_MOVIE_RELEASE = ((short) 0x9044);
    /**
     * In each press/release pair of this group the press code is one less than the release code,
     * for example 0x9043 and 0x9044 here.
     */
    public static final short PTP_OC_CASIO_MOVIE_PRESS = ((short) 0x9043);
    public static final short PTP_OC_CASIO_MOVIE_START = ((short) 0x9041);
    public static final short PTP_OC_CASIO_MOVIE_STOP = ((short) 0x9042);

    /**
     * The release code is declared before its press code, so by the same rule 0x902F releases and
     * 0x902E presses.
     */
    public static final short PTP_OC_CASIO_CZ_RELEASE = ((short) 0x902F);
    public static final short PTP_OC_CASIO_CZ_PRESS = ((short) 0x902E);
    public static final short PTP_OC_CASIO_CS_RELEASE = ((short) 0x902C);
    public static final short PTP_OC_CASIO_CS_PRESS = ((short) 0x902B);
    /**
     * Here the pair is 0x9009 and 0x900A. 0x900A also appears in an earlier group, and 0x900C
     * above is likewise shared with an earlier group.
     */
    public static final short PTP_OC_CASIO_CF_RELEASE = ((short) 0x900A);
    public static final short PTP_OC_CASIO_CF_PRESS = ((short) 0x9009);
    public static final short PTP_OC_CASIO_GET_MOVIE_HANDLES = ((short) 0x9045);

    public static final short PTP_OC_CASIO_STILL_RESET = ((short) 0x9028);
    /**
     * 0x9001 and 0x9002 equal the first two codes of an earlier group.
     */
    public static final short PTP_OC_CASIO_STILL_START = ((short) 0x9001);
    public static final short PTP_OC_CASIO_STILL_STOP = ((short) 0x9002);

    public static final short PTP_OC_CASIO_ZOOM = ((short) 0x902D);
    public static final short PTP_OC_CASIO_GET_STILL_HANDLES = ((short) 0x9027);
    public static final short PTP_OC_CASIO_GET_THUMBNAIL = ((short) 0x9026);
    /**
     * 0x9029 and 0x902A follow the same press-is-one-less rule as the other pairs in this group.
     */
    public static final short PTP_OC_CASIO_HALF_PRESS = ((short) 0x9029);
    public static final short PTP_OC_CASIO_HALF_RELEASE = ((short) 0x902A);
    public static final short PTP_OC_CASIO_SHUTTER = ((short) 0x9024);
    public static final short PTP_OC_CASIO_FOCUS = ((short) 0x9007);

    // eastman-specific Operation Codes
    public static final short PTP_OC_EK_GetSerial = ((short) 0x9003);
    /**
     * This group covers 0x9003–0x9008 without 0x9007, and 0x9008 is declared before 0x9005 and
     * 0x9006.
     */
    public static final short PTP_OC_EK_SetSerial = ((short) 0x9004);
    public static final short PTP_OC_EK_SetText = ((short) 0x9008);
    public static final short PTP_OC_EK_SendFileObjectInfo = ((short) 0x9005);
    public static final short PTP_OC_EK_SendFileObject = ((short) 0x9006);

    // Olympus-specific Operation Codes
    public static final short PTP_OC_OLYMPUS_GetDeviceInfo = ((short) 0x9301);
    /**
     * 0x9301 and 0x9302 continue directly from the 0x9301 above.
     */
    public static final short PTP_OC_OLYMPUS_OpenSession = ((short) 0x9302);
    public static final short PTP_OC_OLYMPUS_SetCameraID = ((short) 0x9501);
    /**
     * In this pair the getter is the setter plus 0x80: 0x9501 + 0x80 = 0x9581.
     */
    public static final short PTP_OC_OLYMPUS_GetCameraID = ((short) 0x9581);

    public static final short PTP_OC_OLYMPUS_SetDateTime = ((short) 0x9402);
    /**
     * The same +0x80 relation holds here: 0x9402 + 0x80 = 0x9482.
     */
    public static final short PTP_OC_OLYMPUS_GetDateTime = ((short) 0x9482);
    public static final short PTP_OC_OLYMPUS_Capture = ((short) 0x9101);
    /**
     * This set/get pair instead differs by one, set 0x910B and get 0x910A, so getter codes cannot
     * be derived from the +0x80 rule for every pair.
     */
    public static final short PTP_OC_OLYMPUS_SetCameraControlMode = ((short) 0x910B);
    public static final short PTP_OC_OLYMPUS_GetCameraControlMode = ((short) 0x910A);
    public static final short PTP_OC_OLYMPUS_SelfCleaning = ((short) 0x9103);
    public static final short PTP_OC_OLYMPUS_SetPresetMode = ((short) 0x9107);
    public static final short PTP_OC_OLYMPUS_SetRGBGain = ((short) 0x9106);
    public static final short PTP_OC_OLYMPUS_SetWBRGBGain = ((short) 0x910C);
    public static final short PTP_OC_OLYMPUS_SetWBBiasAll = ((short) 0x9108);
}
