/*
 * Holds a flat table of 16-bit format codes as public static final short constants, one per file
 * or container kind, grouped by numeric range: 0x30xx, 0x38xx, and an upper range from 0xB0xx up.
 * Nothing here computes anything; callers compare a decoded format field against these values, as
 * PTPObjectInfo.toFileItem does with PTP_OFC_Association to set isDirectory. Each value is a
 * compile-time constant, so it is copied into calling classes when they compile. Changing a value
 * here therefore needs those classes rebuilt, and the constants can serve as case labels when
 * switching on a short.
 */
package com.mellaro.shared.dslr.core;

public class OFC {
    /**
     * Codes from 0x3000 to 0x300D fit in a positive short and need no cast; they are not listed in
     * numeric order, and 0x3006 and 0x3007 appear further down.
     */
    public static final short PTP_OFC_Undefined = 0x3000;
    /**
     * PTPObjectInfo.toFileItem marks an object with exactly this format as a directory; any other
     * format, including the collection codes further down, gets isDirectory false there.
     */
    public static final short PTP_OFC_Association = 0x3001;
    public static final short PTP_OFC_Script = 0x3002;
    public static final short PTP_OFC_Executable = 0x3003;
    public static final short PTP_OFC_Text = 0x3004;
    public static final short PTP_OFC_HTML = 0x3005;
    public static final short PTP_OFC_WAV = 0x3008;
    public static final short PTP_OFC_MP3 = 0x3009;
    public static final short PTP_OFC_AVI = 0x300A;
    public static final short PTP_OFC_MPEG = 0x300B;
    public static final short PTP_OFC_ASF = 0x300C;
    public static final short PTP_OFC_DPOF = 0x3006;
    public static final short PTP_OFC_AIFF = 0x3007;
    public static final short PTP_OFC_QT = 0x300d;

    /**
     * The 0x38xx block starts from this entry and stays below 0x8000, so every value in it is
     * still a positive short.
     */
    public static final short PTP_OFC_Defined = 0x3800;
    public static final short PTP_OFC_EXIF_JPEG = 0x3801;
    public static final short PTP_OFC_TIFF_EP = 0x3802;
    public static final short PTP_OFC_FlashPix = 0x3803;
    public static final short PTP_OFC_BMP = 0x3804;
    public static final short PTP_OFC_CIFF = 0x3805;
    /**
     * The two entries named Undefined plus their hex value fill 0x3806 and 0x380C, so every value
     * from 0x3800 to 0x3811 has a name.
     */
    public static final short PTP_OFC_Undefined_0x3806 = 0x3806;
    public static final short PTP_OFC_GIF = 0x3807;
    public static final short PTP_OFC_JFIF = 0x3808;
    public static final short PTP_OFC_PCD = 0x3809;
    public static final short PTP_OFC_PICT = 0x380A;
    public static final short PTP_OFC_PNG = 0x380B;
    public static final short PTP_OFC_Undefined_0x380C = 0x380C;
    public static final short PTP_OFC_TIFF = 0x380D;
    public static final short PTP_OFC_TIFF_IT = 0x380E;
    public static final short PTP_OFC_JP2 = 0x380F;
    public static final short PTP_OFC_JPX = 0x3810;
    public static final short PTP_OFC_DNG = 0x3811;

    /**
     * From here on each value is 0x8000 or above, so the literal is cast to short and the stored
     * number is negative: 0xB211 is 45585 unsigned and is stored as 45585 - 65536 = -19951. A
     * short read with ByteBuffer.getShort still matches with ==, but printing or range checks need
     * value & 0xFFFF to see the unsigned code.
     */
    public static final short PTP_OFC_MTP_MediaCard = (short)0xb211;
    public static final short PTP_OFC_MTP_MediaCardGroup = (short)0xb212;
    public static final short PTP_OFC_MTP_Encounter = (short)0xb213;
    public static final short PTP_OFC_MTP_EncounterBox = (short)0xb214;
    public static final short PTP_OFC_MTP_M4A = (short)0xb215;
    public static final short PTP_OFC_MTP_ZUNEUNDEFINED = (short)0xb217;
    /**
     * Entries from several sub-ranges are interleaved from here on, so declaration order does not
     * follow the numbers; search by value before adding a code to avoid reusing one.
     */
    public static final short PTP_OFC_CANON_CRW = (short)0xb101;
    public static final short PTP_OFC_CANON_CRW3 = (short)0xb103;
    public static final short PTP_OFC_CANON_CHDK_CRW = (short)0xb1ff;
    public static final short PTP_OFC_EK_M3U = (short)0xb002;
    public static final short PTP_OFC_MTP_Firmware = (short)0xB802;
    public static final short PTP_OFC_MTP_WindowsImageFormat = (short)0xB881;
    public static final short PTP_OFC_MTP_UndefinedAudio = (short)0xb900;
    public static final short PTP_OFC_MTP_WMA = (short)0xb901;
    public static final short PTP_OFC_MTP_OGG = (short)0xb902;
    public static final short PTP_OFC_MTP_AAC = (short)0xb903;
    public static final short PTP_OFC_MTP_AudibleCodec = (short)0xb904;
    public static final short PTP_OFC_MTP_FLAC = (short)0xb906;
    public static final short PTP_OFC_MTP_SamsungPlaylist = (short)0xb909;
    public static final short PTP_OFC_MTP_UndefinedVideo = (short)0xb980;
    public static final short PTP_OFC_MTP_WMV = (short)0xb981;
    public static final short PTP_OFC_MTP_MP4 = (short)0xb982;
    public static final short PTP_OFC_MTP_MP2 = (short)0xb983;
    public static final short PTP_OFC_MTP_3GP = (short)0xb984;
    public static final short PTP_OFC_CANON_MOV = (short)0xb104;
    public static final short PTP_OFC_CANON_MOV2 = (short)0xb105;

    /**
     * The 0xBAxx collection entries are listed out of numeric order, with 0xBA05 first and 0xBA01
     * last.
     */
    public static final short PTP_OFC_MTP_UndefinedCollection = (short)0xBA00;
    public static final short PTP_OFC_MTP_AbstractAudioVideoPlaylist = (short)0xba05;
    public static final short PTP_OFC_MTP_AbstractAudioPlaylist = (short)0xba09;
    public static final short PTP_OFC_MTP_AbstractVideoPlaylist = (short)0xba0a;
    public static final short PTP_OFC_MTP_AbstractMediacast = (short)0xba0b;
    public static final short PTP_OFC_MTP_WPLPlaylist = (short)0xba10;
    public static final short PTP_OFC_MTP_M3UPlaylist = (short)0xba11;
    public static final short PTP_OFC_MTP_MPLPlaylist = (short)0xba12;
    public static final short PTP_OFC_MTP_ASXPlaylist = (short)0xba13;
    public static final short PTP_OFC_MTP_PLSPlaylist = (short)0xba14;
    public static final short PTP_OFC_MTP_AbstractContactGroup = (short)0xba06;
    public static final short PTP_OFC_MTP_AbstractMessageFolder = (short)0xba07;
    public static final short PTP_OFC_MTP_AbstractChapteredProduction = (short)0xba08;
    public static final short PTP_OFC_MTP_AbstractAudioAlbum = (short)0xba03;
    public static final short PTP_OFC_MTP_AbstractVideoAlbum = (short)0xba04;
    public static final short PTP_OFC_MTP_AbstractImageAlbum = (short)0xba02;
    public static final short PTP_OFC_MTP_AbstractMultimediaAlbum = (short)0xba01;

    /**
     * Document entries take 0xBA80 to 0xBA86, one code per value with none skipped.
     */
    public static final short PTP_OFC_MTP_UndefinedDocument = (short)0xba80;
    public static final short PTP_OFC_MTP_AbstractDocument = (short)0xba81;
    public static final short PTP_OFC_MTP_XMLDocument = (short)0xba82;
    public static final short PTP_OFC_MTP_MSWordDocument = (short)0xba83;
    public static final short PTP_OFC_MTP_MHTCompiledHTMLDocument = (short)0xba84;
    public static final short PTP_OFC_MTP_MSExcelSpreadsheetXLS = (short)0xba85;
    public static final short PTP_OFC_MTP_MSPowerpointPresentationPPT = (short)0xba86;

    public static final short PTP_OFC_MTP_UndefinedMessage = (short)0xBB00;
    public static final short PTP_OFC_MTP_AbstractMessage = (short)0xBB01;

    public static final short PTP_OFC_MTP_UndefinedContact = (short)0xBB80;
    public static final short PTP_OFC_MTP_AbstractContact = (short)0xBB81;
    public static final short PTP_OFC_MTP_vCard2 = (short)0xBB82;
    public static final short PTP_OFC_MTP_vCard3 = (short)0xBB83;

    /**
     * The calendar entries at 0xBE00 to 0xBE03 and the 0xBE8x entries after them are negative once
     * cast, like the rest of this upper range.
     */
    public static final short PTP_OFC_MTP_UndefinedCalendarItem = (short)0xBE00;
    public static final short PTP_OFC_MTP_AbstractCalendarItem = (short)0xBE01;
    public static final short PTP_OFC_MTP_vCalendar1 = (short)0xBE02;
    public static final short PTP_OFC_MTP_vCalendar2 = (short)0xBE03;

    public static final short PTP_OFC_MTP_UndefinedWindowsExecutable = (short)0xBE80;
    public static final short PTP_OFC_MTP_MediaCast = (short)0xBE81;
    public static final short PTP_OFC_MTP_Section = (short)0xBE82;
}
