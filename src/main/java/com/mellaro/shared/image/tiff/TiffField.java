/*
 * Decodes one TIFF or BigTIFF directory entry from raw bytes into a mutable record of tag, type,
 * count and value/offset slot, and also holds tables of tag numbers, field-type codes and
 * enumerated tag values. The constructor reads the entry with the byte order and width flag of a
 * TiffHead, so that head must be parsed first. After reading, the constructor looks up a display
 * name in the static TAG_KEY_NAMES table. bytesCount turns type and count into a byte length and
 * records in rawFormat whether the type is handled as raw bytes. Nothing here adds to the values
 * list; once it holds a value, longValue reads that single element back as an unsigned number, and
 * toString prints a one-line summary.
 */
package com.mellaro.shared.image.tiff;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * All state is in public fields, so other code can change tag, type, count or values after
 * parsing. longValue and toString read whatever the fields hold at call time, not the original
 * entry bytes.
 */
public class TiffField {
    /**
     * Entry size when head.bigTiff is set: 2 bytes tag + 2 type + 8 count + 8 offset = 20, which
     * is what the constructor reads.
     */
    public static final int BIGTIFF_BUFFER_LENGTH = 20;
    /**
     * Width of a classic entry: 2 bytes tag + 2 type + 4 count + 4 value/offset = 12. When
     * head.bigTiff is false, the constructor needs at least this many bytes from offset.
     */
    public static final int BUFFER_LENGTH = 12;
    /**
     * The constructor clears it to false, and nothing in this class sets it to true, so it only
     * changes through direct assignment from outside.
     */
    public boolean updated;
    /**
     * Held as a signed Java short, so tag numbers from 32768 to 65535 read as negative. For
     * example, 34665 is held as -30871, and the constructor masks it back to 34665 before the name
     * lookup.
     */
    public short tag;
    /**
     * Holds one of the TIFF_FIELD_TYPE_ codes. bytesCount switches on it, and any code not listed
     * there falls to its raw-data default.
     */
    public short type;
    /**
     * Filled from a 4-byte read for classic entries and an 8-byte read for BigTIFF entries;
     * bytesCount multiplies it by the per-value size.
     */
    public long count;
    /**
     * Raw contents of the entry's last slot: unsigned 32 bits in classic files, a signed 64-bit
     * long in BigTIFF. Under the TIFF standard this slot holds the value itself when it fits and a
     * file offset otherwise. This class stores the slot as read and does not make that
     * distinction.
     */
    public long offset;
    /**
     * Display name taken from TAG_KEY_NAMES. It stays null when the tag has no entry there, and
     * toString then shows Unknown.
     */
    public String name;
    /**
     * Empty after construction. longValue expects element 0 to be a Byte, Short or Integer,
     * matching the entry's per-value size of 1, 2 or 4 bytes.
     */
    public List<Object> values = new ArrayList<>();
    /**
     * Rewritten on every bytesCount call: true for byte-sized and unrecognised types, false
     * otherwise. It only reflects the current type after bytesCount has run.
     */
    public boolean rawFormat = false;

    /**
     * Single failure path for both the constructor and longValue. It throws a plain Exception with
     * no message or cause, so a caller cannot tell a short buffer from a wrong count or size by
     * the exception alone.
     */
    private void throwException() throws Exception {
        throw new Exception();
    }

    /**
     * Tag numbers as they appear in the 16-bit tag field of a directory entry. The group starting
     * at TIFFTAG_FAXMODE has values of 65536 and above, which cannot be held in that field. The
     * constructor therefore never parses those tags from bytes; they can only be set or compared
     * in code.
     */
    public static final int TIFFTAG_SUBFILETYPE = 254;
    public static final int TIFFTAG_OSUBFILETYPE = 255;
    public static final int TIFFTAG_IMAGEWIDTH = 256;
    public static final int TIFFTAG_IMAGELENGTH = 257;
    public static final int TIFFTAG_BITSPERSAMPLE = 258;
    public static final int TIFFTAG_COMPRESSION = 259;
    public static final int TIFFTAG_PHOTOMETRIC = 262;
    public static final int TIFFTAG_THRESHHOLDING = 263;
    public static final int TIFFTAG_CELLWIDTH = 264;
    public static final int TIFFTAG_CELLLENGTH = 265;
    public static final int TIFFTAG_FILLORDER = 266;
    public static final int TIFFTAG_DOCUMENTNAME = 269;
    public static final int TIFFTAG_IMAGEDESCRIPTION = 270;
    public static final int TIFFTAG_MAKE = 271;
    public static final int TIFFTAG_MODEL = 272;
    public static final int TIFFTAG_STRIPOFFSETS = 273;
    public static final int TIFFTAG_ORIENTATION = 274;
    public static final int TIFFTAG_SAMPLESPERPIXEL = 277;
    public static final int TIFFTAG_ROWSPERSTRIP = 278;
    public static final int TIFFTAG_STRIPBYTECOUNTS = 279;
    public static final int TIFFTAG_MINSAMPLEVALUE = 280;
    public static final int TIFFTAG_MAXSAMPLEVALUE = 281;
    public static final int TIFFTAG_XRESOLUTION = 282;
    public static final int TIFFTAG_YRESOLUTION = 283;
    public static final int TIFFTAG_PLANARCONFIG = 284;
    public static final int TIFFTAG_PAGENAME = 285;
    public static final int TIFFTAG_XPOSITION = 286;
    public static final int TIFFTAG_YPOSITION = 287;
    public static final int TIFFTAG_FREEOFFSETS = 288;
    public static final int TIFFTAG_FREEBYTECOUNTS = 289;
    public static final int TIFFTAG_GRAYRESPONSEUNIT = 290;
    public static final int TIFFTAG_GRAYRESPONSECURVE = 291;
    /**
     * GROUP3OPTIONS and T4OPTIONS share 292, and GROUP4OPTIONS and T6OPTIONS share 293. Either
     * name of a pair matches the same parsed tag, and a switch cannot list both names of a pair as
     * separate cases.
     */
    public static final int TIFFTAG_GROUP3OPTIONS = 292;
    public static final int TIFFTAG_T4OPTIONS = 292;
    public static final int TIFFTAG_GROUP4OPTIONS = 293;
    public static final int TIFFTAG_T6OPTIONS = 293;
    public static final int TIFFTAG_RESOLUTIONUNIT = 296;
    public static final int TIFFTAG_PAGENUMBER = 297;
    public static final int TIFFTAG_COLORRESPONSEUNIT = 300;
    public static final int TIFFTAG_TRANSFERFUNCTION = 301;
    public static final int TIFFTAG_SOFTWARE = 305;
    public static final int TIFFTAG_DATETIME = 306;
    public static final int TIFFTAG_ARTIST = 315;
    public static final int TIFFTAG_HOSTCOMPUTER = 316;
    public static final int TIFFTAG_PREDICTOR = 317;
    public static final int TIFFTAG_WHITEPOINT = 318;
    public static final int TIFFTAG_PRIMARYCHROMATICITIES = 319;
    public static final int TIFFTAG_COLORMAP = 320;
    public static final int TIFFTAG_HALFTONEHINTS = 321;
    public static final int TIFFTAG_TILEWIDTH = 322;
    public static final int TIFFTAG_TILELENGTH = 323;
    public static final int TIFFTAG_TILEOFFSETS = 324;
    public static final int TIFFTAG_TILEBYTECOUNTS = 325;
    public static final int TIFFTAG_BADFAXLINES = 326;
    public static final int TIFFTAG_CLEANFAXDATA = 327;
    public static final int TIFFTAG_CONSECUTIVEBADFAXLINES = 328;
    public static final int TIFFTAG_SUBIFD = 330;
    public static final int TIFFTAG_INKSET = 332;
    public static final int TIFFTAG_INKNAMES = 333;
    public static final int TIFFTAG_NUMBEROFINKS = 334;
    public static final int TIFFTAG_DOTRANGE = 336;
    public static final int TIFFTAG_TARGETPRINTER = 337;
    public static final int TIFFTAG_EXTRASAMPLES = 338;
    public static final int TIFFTAG_SAMPLEFORMAT = 339;
    public static final int TIFFTAG_SMINSAMPLEVALUE = 340;
    public static final int TIFFTAG_SMAXSAMPLEVALUE = 341;
    public static final int TIFFTAG_CLIPPATH = 343;
    public static final int TIFFTAG_XCLIPPATHUNITS = 344;
    public static final int TIFFTAG_YCLIPPATHUNITS = 345;
    public static final int TIFFTAG_INDEXED = 346;
    public static final int TIFFTAG_JPEGTABLES = 347;
    public static final int TIFFTAG_OPIPROXY = 351;
    public static final int TIFFTAG_GLOBALPARAMETERSIFD = 400;
    public static final int TIFFTAG_PROFILETYPE = 401;
    public static final int TIFFTAG_FAXPROFILE = 402;
    public static final int TIFFTAG_CODINGMETHODS = 403;
    public static final int TIFFTAG_VERSIONYEAR = 404;
    public static final int TIFFTAG_MODENUMBER = 405;
    public static final int TIFFTAG_DECODE = 433;
    public static final int TIFFTAG_IMAGEBASECOLOR = 434;
    public static final int TIFFTAG_T82OPTIONS = 435;
    public static final int TIFFTAG_JPEGPROC = 512;
    public static final int TIFFTAG_JPEGIFOFFSET = 513;
    public static final int TIFFTAG_JPEGIFBYTECOUNT = 514;
    public static final int TIFFTAG_JPEGRESTARTINTERVAL = 515;
    public static final int TIFFTAG_JPEGLOSSLESSPREDICTORS = 517;
    public static final int TIFFTAG_JPEGPOINTTRANSFORM = 518;
    public static final int TIFFTAG_JPEGQTABLES = 519;
    public static final int TIFFTAG_JPEGDCTABLES = 520;
    public static final int TIFFTAG_JPEGACTABLES = 521;
    public static final int TIFFTAG_YCBCRCOEFFICIENTS = 529;
    public static final int TIFFTAG_YCBCRSUBSAMPLING = 530;
    public static final int TIFFTAG_YCBCRPOSITIONING = 531;
    public static final int TIFFTAG_REFERENCEBLACKWHITE = 532;
    public static final int TIFFTAG_STRIPROWCOUNTS = 559;
    public static final int TIFFTAG_XMLPACKET = 700;
    public static final int TIFFTAG_OPIIMAGEID = 32781;
    public static final int TIFFTAG_REFPTS = 32953;
    public static final int TIFFTAG_REGIONTACKPOINT = 32954;
    public static final int TIFFTAG_REGIONWARPCORNERS = 32955;
    public static final int TIFFTAG_REGIONAFFINE = 32956;
    public static final int TIFFTAG_MATTEING = 32995;
    public static final int TIFFTAG_DATATYPE = 32996;
    public static final int TIFFTAG_IMAGEDEPTH = 32997;
    public static final int TIFFTAG_TILEDEPTH = 32998;
    public static final int TIFFTAG_PIXAR_IMAGEFULLWIDTH = 33300;
    public static final int TIFFTAG_PIXAR_IMAGEFULLLENGTH = 33301;
    public static final int TIFFTAG_PIXAR_TEXTUREFORMAT = 33302;
    public static final int TIFFTAG_PIXAR_WRAPMODES = 33303;
    public static final int TIFFTAG_PIXAR_FOVCOT = 33304;
    public static final int TIFFTAG_PIXAR_MATRIX_WORLDTOSCREEN = 33305;
    public static final int TIFFTAG_PIXAR_MATRIX_WORLDTOCAMERA = 33306;
    public static final int TIFFTAG_WRITERSERIALNUMBER = 33405;
    public static final int TIFFTAG_CFAREPEATPATTERNDIM = 33421;
    public static final int TIFFTAG_CFAPATTERN = 33422;
    public static final int TIFFTAG_COPYRIGHT = 33432;
    public static final int TIFFTAG_RICHTIFFIPTC = 33723;
    public static final int TIFFTAG_IT8SITE = 34016;
    public static final int TIFFTAG_IT8COLORSEQUENCE = 34017;
    public static final int TIFFTAG_IT8HEADER = 34018;
    public static final int TIFFTAG_IT8RASTERPADDING = 34019;
    public static final int TIFFTAG_IT8BITSPERRUNLENGTH = 34020;
    public static final int TIFFTAG_IT8BITSPEREXTENDEDRUNLENGTH = 34021;
    public static final int TIFFTAG_IT8COLORTABLE = 34022;
    public static final int TIFFTAG_IT8IMAGECOLORINDICATOR = 34023;
    public static final int TIFFTAG_IT8BKGCOLORINDICATOR = 34024;
    public static final int TIFFTAG_IT8IMAGECOLORVALUE = 34025;
    public static final int TIFFTAG_IT8BKGCOLORVALUE = 34026;
    public static final int TIFFTAG_IT8PIXELINTENSITYRANGE = 34027;
    public static final int TIFFTAG_IT8TRANSPARENCYINDICATOR = 34028;
    public static final int TIFFTAG_IT8COLORCHARACTERIZATION = 34029;
    public static final int TIFFTAG_IT8HCUSAGE = 34030;
    public static final int TIFFTAG_IT8TRAPINDICATOR = 34031;
    public static final int TIFFTAG_IT8CMYKEQUIVALENT = 34032;
    public static final int TIFFTAG_FRAMECOUNT = 34232;
    public static final int TIFFTAG_PHOTOSHOP = 34377;
    public static final int TIFFTAG_EXIFIFD = 34665;
    public static final int TIFFTAG_ICCPROFILE = 34675;
    public static final int TIFFTAG_IMAGELAYER = 34732;
    public static final int TIFFTAG_JBIGOPTIONS = 34750;
    public static final int TIFFTAG_GPSIFD = 34853;
    public static final int TIFFTAG_FAXRECVPARAMS = 34908;
    public static final int TIFFTAG_FAXSUBADDRESS = 34909;
    public static final int TIFFTAG_FAXRECVTIME = 34910;
    public static final int TIFFTAG_FAXDCS = 34911;
    public static final int TIFFTAG_STONITS = 37439;
    public static final int TIFFTAG_FEDEX_EDR = 34929;
    public static final int TIFFTAG_INTEROPERABILITYIFD = 40965;
    public static final int TIFFTAG_DNGVERSION = 50706;
    public static final int TIFFTAG_DNGBACKWARDVERSION = 50707;
    public static final int TIFFTAG_UNIQUECAMERAMODEL = 50708;
    public static final int TIFFTAG_LOCALIZEDCAMERAMODEL = 50709;
    public static final int TIFFTAG_CFAPLANECOLOR = 50710;
    public static final int TIFFTAG_CFALAYOUT = 50711;
    public static final int TIFFTAG_LINEARIZATIONTABLE = 50712;
    public static final int TIFFTAG_BLACKLEVELREPEATDIM = 50713;
    public static final int TIFFTAG_BLACKLEVEL = 50714;
    public static final int TIFFTAG_BLACKLEVELDELTAH = 50715;
    public static final int TIFFTAG_BLACKLEVELDELTAV = 50716;
    public static final int TIFFTAG_WHITELEVEL = 50717;
    public static final int TIFFTAG_DEFAULTSCALE = 50718;
    public static final int TIFFTAG_DEFAULTCROPORIGIN = 50719;
    public static final int TIFFTAG_DEFAULTCROPSIZE = 50720;
    public static final int TIFFTAG_COLORMATRIX1 = 50721;
    public static final int TIFFTAG_COLORMATRIX2 = 50722;
    public static final int TIFFTAG_CAMERACALIBRATION1 = 50723;
    public static final int TIFFTAG_CAMERACALIBRATION2 = 50724;
    public static final int TIFFTAG_REDUCTIONMATRIX1 = 50725;
    public static final int TIFFTAG_REDUCTIONMATRIX2 = 50726;
    public static final int TIFFTAG_ANALOGBALANCE = 50727;
    public static final int TIFFTAG_ASSHOTNEUTRAL = 50728;
    public static final int TIFFTAG_ASSHOTWHITEXY = 50729;
    public static final int TIFFTAG_BASELINEEXPOSURE = 50730;
    public static final int TIFFTAG_BASELINENOISE = 50731;
    public static final int TIFFTAG_BASELINESHARPNESS = 50732;
    public static final int TIFFTAG_BAYERGREENSPLIT = 50733;
    public static final int TIFFTAG_LINEARRESPONSELIMIT = 50734;
    public static final int TIFFTAG_CAMERASERIALNUMBER = 50735;
    public static final int TIFFTAG_LENSINFO = 50736;
    public static final int TIFFTAG_CHROMABLURRADIUS = 50737;
    public static final int TIFFTAG_ANTIALIASSTRENGTH = 50738;
    public static final int TIFFTAG_SHADOWSCALE = 50739;
    public static final int TIFFTAG_DNGPRIVATEDATA = 50740;
    public static final int TIFFTAG_MAKERNOTESAFETY = 50741;
    public static final int TIFFTAG_CALIBRATIONILLUMINANT1 = 50778;
    public static final int TIFFTAG_CALIBRATIONILLUMINANT2 = 50779;
    public static final int TIFFTAG_BESTQUALITYSCALE = 50780;
    public static final int TIFFTAG_RAWDATAUNIQUEID = 50781;
    public static final int TIFFTAG_ORIGINALRAWFILENAME = 50827;
    public static final int TIFFTAG_ORIGINALRAWFILEDATA = 50828;
    public static final int TIFFTAG_ACTIVEAREA = 50829;
    public static final int TIFFTAG_MASKEDAREAS = 50830;
    public static final int TIFFTAG_ASSHOTICCPROFILE = 50831;
    public static final int TIFFTAG_ASSHOTPREPROFILEMATRIX = 50832;
    public static final int TIFFTAG_CURRENTICCPROFILE = 50833;
    public static final int TIFFTAG_CURRENTPREPROFILEMATRIX = 50834;
    public static final int TIFFTAG_DCSHUESHIFTVALUES = 65535;
    public static final int TIFFTAG_FAXMODE = 65536;
    public static final int TIFFTAG_JPEGQUALITY = 65537;
    /**
     * FAXMODE_ flags are bits to be OR-ed together, and CLASSIC (0) means no bits set. CLASSF and
     * NORTC both equal 1, so a bit test cannot tell those two apart.
     */
    public static final int FAXMODE_CLASSIC = 0x0000;   /* default, include RTC */
    public static final int FAXMODE_CLASSF = 1;    /* TIFF Class F */
    public static final int FAXMODE_NORTC = 0x1;      /* ignore RTC at EOL */
    public static final int FAXMODE_NOEOL = 0x2;      /* no EOL code at end of row */
    public static final int FAXMODE_BYTEALIGN = 0x4;      /* byte align row */
    public static final int FAXMODE_WORDALIGN = 0x8;      /* word align row */
    public static final int TIFFTAG_JPEGCOLORMODE = 65538;
    /**
     * JPEGCOLORMODE_ values are a two-way choice, 0 or 1, not bit flags.
     */
    public static final int JPEGCOLORMODE_RAW = 0;
    public static final int JPEGCOLORMODE_RGB = 1;
    public static final int TIFFTAG_JPEGTABLESMODE = 65539;
    /**
     * JPEGTABLESMODE_ values are bits, so requesting both kinds of table gives 0x1|0x2 = 3.
     */
    public static final int JPEGTABLESMODE_QUANT = 0x1;      /* include quantization tbls */
    public static final int JPEGTABLESMODE_HUFF = 0x2;      /* include Huffman tbls */
    public static final int TIFFTAG_FAXFILLFUNC = 65540;   /* G3/G4 fill function */
    public static final int TIFFTAG_PIXARLOGDATAFMT = 65549;
    /**
     * Plain enumerated values for the data-format tag declared just above, numbered 0 to 5. They
     * are not bit flags.
     */
    public static final int PIXARLOGDATAFMT_8BIT = 0;		     /* regular u_char samples */
    public static final int PIXARLOGDATAFMT_8BITABGR = 1;		     /* ABGR-order u_chars */
    public static final int PIXARLOGDATAFMT_11BITLOG = 2;		     /* 11-bit log-encoded (raw) */
    public static final int PIXARLOGDATAFMT_12BITPICIO = 3;		     /* as per PICIO (1.0==2048) */
    public static final int PIXARLOGDATAFMT_16BIT = 4;		     /* signed short samples */
    public static final int PIXARLOGDATAFMT_FLOAT = 5;		     /* IEEE float samples */
    public static final int TIFFTAG_DCSIMAGERTYPE = 65550;		     /* imager model & filter */
    /**
     * The imager model and imager filter values are two separate enumerations, each starting at 0,
     * so the same number means different things in each.
     */
    public static final int DCSIMAGERMODEL_M3 = 0;
    public static final int DCSIMAGERMODEL_M5 = 1;
    public static final int DCSIMAGERMODEL_M6 = 2;
    public static final int DCSIMAGERFILTER_IR = 0;
    public static final int DCSIMAGERFILTER_MONO = 1;
    public static final int DCSIMAGERFILTER_CFA = 2;
    public static final int DCSIMAGERFILTER_OTHER = 3;
    public static final int TIFFTAG_DCSINTERPMODE = 65551;		     /* interpolation mode */
    /**
     * Interpolation mode values for the tag declared just above, 0 or 1.
     */
    public static final int DCSINTERPMODE_NORMAL = 0;
    public static final int DCSINTERPMODE_PREVIEW = 1;
    public static final int TIFFTAG_DCSBALANCEARRAY = 65552;		     /* color balance values */
    public static final int TIFFTAG_DCSCORRECTMATRIX = 65553;		     /* color correction values */
    public static final int TIFFTAG_DCSGAMMA = 65554;		     /* gamma value */
    public static final int TIFFTAG_DCSTOESHOULDERPTS = 65555;
    public static final int TIFFTAG_DCSCALIBRATIONFD = 65556;		     /* calibration file desc */
    public static final int TIFFTAG_ZIPQUALITY = 65557;		     /* compression quality level */
    public static final int TIFFTAG_PIXARLOGQUALITY = 65558;		     /* PixarLog uses same scale */
    public static final int TIFFTAG_DCSCLIPRECTANGLE = 65559;		     /* area of image to acquire */
    public static final int TIFFTAG_SGILOGDATAFMT = 65560;		     /* SGILog user data format */
    /**
     * Enumerated values for the data-format tag declared just above. The SGILOGENCODE_ values that
     * follow belong to the encode tag instead.
     */
    public static final int SGILOGDATAFMT_FLOAT = 0;
    public static final int SGILOGDATAFMT_16BIT = 1;
    public static final int SGILOGDATAFMT_RAW = 2;
    public static final int SGILOGDATAFMT_8BIT = 3;
    public static final int TIFFTAG_SGILOGENCODE = 65561;		     /* SGILog data encoding control*/
    public static final int SGILOGENCODE_NODITHER = 0;
    public static final int SGILOGENCODE_RANDITHER = 1;
    public static final int TIFFTAG_LZMAPRESET = 65562;		     /* LZMA2 preset (compression level) */
    public static final int TIFFTAG_PERSAMPLE = 65563;
    /**
     * Values 0 and 1 for TIFFTAG_PERSAMPLE.
     */
    public static final int PERSAMPLE_MERGED = 0;
    public static final int PERSAMPLE_MULTI = 1;


    /**
     * Field type codes stored in the entry's type slot. Codes 14 and 15 are not declared. Those
     * two, NONE, BYTE, SBYTE and UNDEFINED all reach the default branch of bytesCount and are
     * handled as raw bytes. LONG8, SLONG8 and IFD8 are the 8-byte BigTIFF types, sized at 8 like
     * DOUBLE.
     */
    public static final short TIFF_FIELD_TYPE_NONE = 0;
    public static final short TIFF_FIELD_TYPE_BYTE = 1;
    public static final short TIFF_FIELD_TYPE_ASCII = 2;
    public static final short TIFF_FIELD_TYPE_SHORT = 3;
    public static final short TIFF_FIELD_TYPE_LONG = 4;
    public static final short TIFF_FIELD_TYPE_RATIONAL = 5;
    public static final short TIFF_FIELD_TYPE_SBYTE = 6;
    public static final short TIFF_FIELD_TYPE_UNDEFINED = 7;
    public static final short TIFF_FIELD_TYPE_SSHORT = 8;
    public static final short TIFF_FIELD_TYPE_SLONG = 9;
    public static final short TIFF_FIELD_TYPE_SRATIONAL = 10;
    public static final short TIFF_FIELD_TYPE_FLOAT = 11;
    public static final short TIFF_FIELD_TYPE_DOUBLE = 12;
    public static final short TIFF_FIELD_TYPE_IFD = 13;
    public static final short TIFF_FIELD_TYPE_LONG8 = 16;
    public static final short TIFF_FIELD_TYPE_SLONG8 = 17;
    public static final short TIFF_FIELD_TYPE_IFD8 = 18;


    /**
     * Values of TIFFTAG_COMPRESSION. CCITTFAX3 and CCITTFAX4 are aliases with the same values as
     * CCITT_T4 (3) and CCITT_T6 (4). Codes in the 32766 to 34925 range are private extensions, and
     * no ordering between them is implied.
     */
    public static final int COMPRESSION_NONE = 1;                /* dump mode */
    public static final int COMPRESSION_CCITTRLE = 2;                /* CCITT modified Huffman RLE */
    public static final int COMPRESSION_CCITT_T4 = 3;                /* CCITT Group 3 fax encoding */
    public static final int COMPRESSION_CCITTFAX3 = COMPRESSION_CCITT_T4;	/* CCITT T.4 (TIFF 6 name) */
    public static final int COMPRESSION_CCITT_T6 = 4;                /* CCITT Group 4 fax encoding */
    public static final int COMPRESSION_CCITTFAX4 = COMPRESSION_CCITT_T6;	/* CCITT T.6 (TIFF 6 name) */
    public static final int COMPRESSION_LZW = 5;                /* Lempel-Ziv  & Welch */
    public static final int COMPRESSION_OJPEG = 6;                /* !6.0 JPEG */
    public static final int COMPRESSION_JPEG = 7;                /* %JPEG DCT compression */
    public static final int COMPRESSION_ADOBE_DEFLATE = 8;                /* Deflate compression */
    public static final int COMPRESSION_T85 = 9;                /* TIFF/FX T.85 JBIG compression */
    public static final int COMPRESSION_T43 = 10;                 /* TIFF/FX T.43 colour by layered JBIG compression */
    public static final int COMPRESSION_JBIG = 34661;                /* %ISO JBIG */
    public static final int COMPRESSION_JP2000 = 34712;                /* %ISO + IEC JPEG 2000 */
    public static final int COMPRESSION_NEXT = 32766;                /* NeXT 2-bit RLE */
    public static final int COMPRESSION_CCITTRLEW = 32771;                /* #1 w/ word alignment */
    public static final int COMPRESSION_PACKBITS = 32773;                /* Macintosh RLE */
    public static final int COMPRESSION_THUNDERSCAN = 32809;                /* ThunderScan RLE */
    public static final int COMPRESSION_IT8CTPAD = 32895;                /* IT8 CT w/padding */
    public static final int COMPRESSION_IT8LW = 32896;                /* IT8 Linework RLE */
    public static final int COMPRESSION_IT8MP = 32897;                /* IT8 Monochrome picture */
    public static final int COMPRESSION_IT8BL = 32898;                /* IT8 Binary line art */
    public static final int COMPRESSION_PIXARFILM = 32908;                /* Pixar companded 10bit LZW */
    public static final int COMPRESSION_PIXARLOG = 32909;                /* Pixar companded 11bit ZIP */
    public static final int COMPRESSION_DEFLATE = 32946;                /* Deflate compression */
    public static final int COMPRESSION_DCS = 32947;                /* Kodak DCS encoding */
    public static final int COMPRESSION_SGILOG = 34676;                /* SGI log luminance RLE */
    public static final int COMPRESSION_SGILOG24 = 34677;                /* SGI log 24-bit packed */
    public static final int COMPRESSION_LZMA = 34925;                /* LZMA2 */

    /**
     * Values of TIFFTAG_PREDICTOR. 1 means no prediction.
     */
    public static final int PREDICTOR_NONE = 1;
    public static final int PREDICTOR_HORIZONTAL = 2;
    public static final int PREDICTOR_FLOATINGPOINT = 3;

    /**
     * Values of TIFFTAG_EXTRASAMPLES, one per extra sample.
     */
    public static final int EXTRASAMPLE_UNSPECIFIED = 0;		/* !unspecified data */
    public static final int EXTRASAMPLE_ASSOCALPHA = 1;		/* !associated alpha data */
    public static final int EXTRASAMPLE_UNASSALPHA = 2;		/* !unassociated alpha data */

    /**
     * Bit flags in the GROUP3OPTIONS word. For example, 2-D encoding with fill bits is
     * 0x0001|0x0004 = 0x0005. GROUP4OPTIONS below reuses 0x0002 for the same meaning.
     */
    public static final int GROUP3OPT_2DENCODING = 0x0001;   /* 2-d encoding */
    public static final int GROUP3OPT_UNCOMPRESSED = 0x0002;   /* data not compressed */
    public static final int GROUP3OPT_FILLBITS = 0x0004;   /* fill to byte boundary */

    public static final int GROUP4OPT_UNCOMPRESSED = 0x0002;   /* data not compressed */

    /**
     * FILETYPE_ values are bits of the SUBFILETYPE word and may be combined, so a
     * reduced-resolution page is 0x1|0x2 = 0x3. OFILETYPE_ values are a plain enumeration for the
     * OSUBFILETYPE tag, where 3 means page alone.
     */
    public static final int FILETYPE_REDUCEDIMAGE = 0x1;  /* reduced resolution version */
    public static final int FILETYPE_PAGE = 0x2;  /* one page of many */
    public static final int FILETYPE_MASK = 0x4;  /* transparency mask */
    public static final int OFILETYPE_IMAGE = 1;    /* full resolution image data */
    public static final int OFILETYPE_REDUCEDIMAGE = 2;    /* reduced size image data */
    public static final int OFILETYPE_PAGE = 3;    /* one page of many */

    /**
     * Values of TIFFTAG_PHOTOMETRIC. 7 is not declared, so the list jumps from YCBCR (6) to CIELAB
     * (8).
     */
    public static final int PHOTOMETRIC_MINISWHITE = 0;    /* min value is white */
    public static final int PHOTOMETRIC_MINISBLACK = 1;    /* min value is black */
    public static final int PHOTOMETRIC_RGB = 2;    /* RGB color model */
    public static final int PHOTOMETRIC_PALETTE = 3;    /* color map indexed */
    public static final int PHOTOMETRIC_MASK = 4;    /* $holdout mask */
    public static final int PHOTOMETRIC_SEPARATED = 5;    /* !color separations */
    public static final int PHOTOMETRIC_YCBCR = 6;    /* !CCIR 601 */
    public static final int PHOTOMETRIC_CIELAB = 8;    /* !1976 CIE L*a*b* */
    public static final int PHOTOMETRIC_ICCLAB = 9;    /* ICC L*a*b* */
    public static final int PHOTOMETRIC_ITULAB = 10;    /* ITU L*a*b* */
    public static final int PHOTOMETRIC_CFA = 32803;  /* color filter array */
    public static final int PHOTOMETRIC_LOGL = 32844;  /* CIE Log2(L) */
    public static final int PHOTOMETRIC_LOGLUV = 32845;  /* CIE Log2(L) (u',v') */
    /**
     * Values of TIFFTAG_PLANARCONFIG. 1 stores samples of a pixel together; 2 stores each sample
     * in its own plane.
     */
    public static final int PLANARCONFIG_CONTIG = 1;    /* single image plane */
    public static final int PLANARCONFIG_SEPARATE = 2;    /* separate planes of data */

    /**
     * Values of TIFFTAG_INKSET.
     */
    public static final int INKSET_CMYK = 1;    /* !cyan-magenta-yellow-black color */
    public static final int INKSET_MULTIINK = 2;    /* !multi-ink or hi-fi color */

    /**
     * Values of TIFFTAG_YCBCRPOSITIONING, followed by the values of RESOLUTIONUNIT and
     * THRESHHOLDING.
     */
    public static final int YCBCRPOSITION_CENTERED = 1;    /* as in PostScript Level 2 */
    public static final int YCBCRPOSITION_COSITED = 2;    /* as in CCIR 601-1 */
    public static final int RESUNIT_NONE = 1;    /* no meaningful units */
    public static final int RESUNIT_INCH = 2;    /* english */
    public static final int RESUNIT_CENTIMETER = 3;    /* metric */
    public static final int THRESHHOLD_BILEVEL = 1;    /* b&w art scan */
    public static final int THRESHHOLD_HALFTONE = 2;    /* or dithered scan */
    public static final int THRESHHOLD_ERRORDIFFUSE = 3;    /* usually floyd-steinberg */

    /**
     * Values of TIFFTAG_ORIENTATION. Per the trailing comments, 1 to 4 keep row 0 along the top or
     * bottom edge, and 5 to 8 put row 0 along a side, which swaps rows and columns.
     */
    public static final int ORIENTATION_TOPLEFT = 1;    /* row 0 top, col 0 lhs */
    public static final int ORIENTATION_TOPRIGHT = 2;    /* row 0 top, col 0 rhs */
    public static final int ORIENTATION_BOTRIGHT = 3;    /* row 0 bottom, col 0 rhs */
    public static final int ORIENTATION_BOTLEFT = 4;    /* row 0 bottom, col 0 lhs */
    public static final int ORIENTATION_LEFTTOP = 5;    /* row 0 lhs, col 0 top */
    public static final int ORIENTATION_RIGHTTOP = 6;    /* row 0 rhs, col 0 top */
    public static final int ORIENTATION_RIGHTBOT = 7;    /* row 0 rhs, col 0 bottom */
    public static final int ORIENTATION_LEFTBOT = 8;    /* row 0 lhs, col 0 bottom */
    /**
     * Values of TIFFTAG_SAMPLEFORMAT, numbered 1 to 6.
     */
    public static final int SAMPLEFORMAT_UINT = 1;    /* unsigned integer data */
    public static final int SAMPLEFORMAT_INT = 2;    /* signed integer data */
    public static final int SAMPLEFORMAT_IEEEFP = 3;    /* IEEE floating point data */
    public static final int SAMPLEFORMAT_VOID = 4;    /* untyped data */
    public static final int SAMPLEFORMAT_COMPLEXINT = 5;    /* complex signed int */
    public static final int SAMPLEFORMAT_COMPLEXIEEEFP = 6;    /* complex ieee floating */

    /**
     * FILLORDER_ gives the bit order within a byte. In GRAYRESPONSEUNIT_ and COLORRESPONSEUNIT_, a
     * value n means units of 10 to the power -n; for example, 3 is thousandths, per the trailing
     * comments.
     */
    public static final int FILLORDER_MSB2LSB = 1;    /* most significant -> least */
    public static final int FILLORDER_LSB2MSB = 2;    /* least significant -> most */
    public static final int GRAYRESPONSEUNIT_10S = 1;    /* tenths of a unit */
    public static final int GRAYRESPONSEUNIT_100S = 2;    /* hundredths of a unit */
    public static final int GRAYRESPONSEUNIT_1000S = 3;    /* thousandths of a unit */
    public static final int GRAYRESPONSEUNIT_10000S = 4;    /* ten-thousandths of a unit */
    public static final int GRAYRESPONSEUNIT_100000S = 5;    /* hundred-thousandths */
    public static final int COLORRESPONSEUNIT_10S = 1;    /* tenths of a unit */
    public static final int COLORRESPONSEUNIT_100S = 2;    /* hundredths of a unit */
    public static final int COLORRESPONSEUNIT_1000S = 3;    /* thousandths of a unit */
    public static final int COLORRESPONSEUNIT_10000S = 4;    /* ten-thousandths of a unit */
    public static final int COLORRESPONSEUNIT_100000S = 5;    /* hundred-thousandths */

    /**
     * Values of TIFFTAG_CLEANFAXDATA.
     */
    public static final int CLEANFAXDATA_CLEAN = 0;    /* no errors detected */
    public static final int CLEANFAXDATA_REGENERATED = 1;    /* receiver regenerated lines */
    public static final int CLEANFAXDATA_UNCLEAN = 2;    /* uncorrected errors exist */

    /**
     * PROFILETYPE_ and FAXPROFILE_ values belong to different tags. PROFILETYPE_G3_FAX and
     * FAXPROFILE_S both being 1 is therefore not a clash.
     */
    public static final int PROFILETYPE_UNSPECIFIED = 0;    /* not specified */
    public static final int FAXPROFILE_S = 1;    /* !ITU-T Rec. T.4 Annex B */
    public static final int FAXPROFILE_F = 2;    /* !ITU-T Rec. T.4 Annex F */
    public static final int FAXPROFILE_J = 3;    /* !ITU-T Rec. T.4 Annex J */
    public static final int FAXPROFILE_C = 4;    /* !REC. T.4 Annex C */
    public static final int FAXPROFILE_L = 5;    /* !REC. T.4 Annex L */
    public static final int FAXPROFILE_M = 6;    /* !REC. T.4 Annex M */
    public static final int PROFILETYPE_G3_FAX = 1;    /* ITU-T Rec. T.4 */
    /**
     * CODINGMETHODS_ are bit flags starting at bit 1, and none of them uses bit 0. A value naming
     * 1-D T.4 and T.6 would be 2|8 = 10.
     */
    public static final int CODINGMETHODS_T4_1D = (1 << 1);  /* 1-d (MH) */
    public static final int CODINGMETHODS_T4_2D = (1 << 2);  /* 2-d (MR) */
    public static final int CODINGMETHODS_T6 = (1 << 3);  /* 2-d (MMR,unsl) */
    public static final int CODINGMETHODS_T85 = (1 << 4);  /* 2-d (JBIG,sl) */
    public static final int CODINGMETHODS_T42 = (1 << 5);  /* 2-d (JPEG,sl) */
    public static final int CODINGMETHODS_T43 = (1 << 6);  /* 2-d (color by layer JBIG,sl) */
    /**
     * Values of TIFFTAG_JPEGPROC.
     */
    public static final int JPEGPROC_BASELINE = 1;    /* baseline sequential */
    public static final int JPEGPROC_LOSSLESS = 14;   /* Huffman-coded lossless */
    /**
     * Tag numbers used inside an EXIF sub-directory. TAG_KEY_NAMES names them with an EXIF_
     * prefix. EXIFTAG_CFAPATTERN (41730) and TIFFTAG_CFAPATTERN (33422) are different tags.
     */
    public static final int EXIFTAG_EXPOSURETIME = 33434;
    public static final int EXIFTAG_FNUMBER = 33437;
    public static final int EXIFTAG_EXPOSUREPROGRAM = 34850;
    public static final int EXIFTAG_SPECTRALSENSITIVITY = 34852;
    public static final int EXIFTAG_ISOSPEEDRATINGS = 34855;
    public static final int EXIFTAG_OECF = 34856;
    public static final int EXIFTAG_EXIFVERSION = 36864;
    public static final int EXIFTAG_DATETIMEORIGINAL = 36867;
    public static final int EXIFTAG_DATETIMEDIGITIZED = 36868;
    public static final int EXIFTAG_COMPONENTSCONFIGURATION = 37121;
    public static final int EXIFTAG_COMPRESSEDBITSPERPIXEL = 37122;
    public static final int EXIFTAG_SHUTTERSPEEDVALUE = 37377;
    public static final int EXIFTAG_APERTUREVALUE = 37378;
    public static final int EXIFTAG_BRIGHTNESSVALUE = 37379;
    public static final int EXIFTAG_EXPOSUREBIASVALUE = 37380;
    public static final int EXIFTAG_MAXAPERTUREVALUE = 37381;
    public static final int EXIFTAG_SUBJECTDISTANCE = 37382;
    public static final int EXIFTAG_METERINGMODE = 37383;
    public static final int EXIFTAG_LIGHTSOURCE = 37384;
    public static final int EXIFTAG_FLASH = 37385;
    public static final int EXIFTAG_FOCALLENGTH = 37386;
    public static final int EXIFTAG_SUBJECTAREA = 37396;
    public static final int EXIFTAG_MAKERNOTE = 37500;
    public static final int EXIFTAG_USERCOMMENT = 37510;
    public static final int EXIFTAG_SUBSECTIME = 37520;
    public static final int EXIFTAG_SUBSECTIMEORIGINAL = 37521;
    public static final int EXIFTAG_SUBSECTIMEDIGITIZED = 37522;
    public static final int EXIFTAG_FLASHPIXVERSION = 40960;
    public static final int EXIFTAG_COLORSPACE = 40961;
    public static final int EXIFTAG_PIXELXDIMENSION = 40962;
    public static final int EXIFTAG_PIXELYDIMENSION = 40963;
    public static final int EXIFTAG_RELATEDSOUNDFILE = 40964;
    public static final int EXIFTAG_FLASHENERGY = 41483;
    public static final int EXIFTAG_SPATIALFREQUENCYRESPONSE = 41484;
    public static final int EXIFTAG_FOCALPLANEXRESOLUTION = 41486;
    public static final int EXIFTAG_FOCALPLANEYRESOLUTION = 41487;
    public static final int EXIFTAG_FOCALPLANERESOLUTIONUNIT = 41488;
    public static final int EXIFTAG_SUBJECTLOCATION = 41492;
    public static final int EXIFTAG_EXPOSUREINDEX = 41493;
    public static final int EXIFTAG_SENSINGMETHOD = 41495;
    public static final int EXIFTAG_FILESOURCE = 41728;
    public static final int EXIFTAG_SCENETYPE = 41729;
    public static final int EXIFTAG_CFAPATTERN = 41730;
    public static final int EXIFTAG_CUSTOMRENDERED = 41985;
    public static final int EXIFTAG_EXPOSUREMODE = 41986;
    public static final int EXIFTAG_WHITEBALANCE = 41987;
    public static final int EXIFTAG_DIGITALZOOMRATIO = 41988;
    public static final int EXIFTAG_FOCALLENGTHIN35MMFILM = 41989;
    public static final int EXIFTAG_SCENECAPTURETYPE = 41990;
    public static final int EXIFTAG_GAINCONTROL = 41991;
    public static final int EXIFTAG_CONTRAST = 41992;
    public static final int EXIFTAG_SATURATION = 41993;
    public static final int EXIFTAG_SHARPNESS = 41994;
    public static final int EXIFTAG_DEVICESETTINGDESCRIPTION = 41995;
    public static final int EXIFTAG_SUBJECTDISTANCERANGE = 41996;
    public static final int EXIFTAG_IMAGEUNIQUEID = 42016;
    /**
     * Tag numbers for a maker-note directory rather than the main tag space. They have no
     * TAG_KEY_NAMES entry, so a parsed tag of 0 or 17 gets a null name.
     */
    public static final int MAKENOTETAG_NIKON_VERSION = 0;
    public static final int MAKENOTETAG_NIKON_PREVIEW_IMAGE_IFD = 17;
    /**
     * Maps each tag number to its display name and is filled once by the static block at class
     * load. Hashtable rejects null keys and values and synchronizes each call. The field is public
     * and not final, so other code can add to it or replace it, and the constructor sees whatever
     * it holds at that moment.
     */
    public static Dictionary<Integer, String> TAG_KEY_NAMES = new Hashtable<>();

    static {
        // Keys are the same numbers as the TIFFTAG_ and EXIFTAG_ constants, written as literals,
        // so changing a constant does not change this table. Where a number is put twice, the
        // later put replaces the earlier name.
        TAG_KEY_NAMES.put(254, "TIFF_SUBFILETYPE");
        TAG_KEY_NAMES.put(255, "TIFF_OSUBFILETYPE");
        TAG_KEY_NAMES.put(256, "TIFF_IMAGEWIDTH");
        TAG_KEY_NAMES.put(257, "TIFF_IMAGELENGTH");
        TAG_KEY_NAMES.put(258, "TIFF_BITSPERSAMPLE");
        TAG_KEY_NAMES.put(259, "TIFF_COMPRESSION");
        TAG_KEY_NAMES.put(262, "TIFF_PHOTOMETRIC");
        TAG_KEY_NAMES.put(263, "TIFF_THRESHHOLDING");
        TAG_KEY_NAMES.put(264, "TIFF_CELLWIDTH");
        TAG_KEY_NAMES.put(265, "TIFF_CELLLENGTH");
        TAG_KEY_NAMES.put(266, "TIFF_FILLORDER");
        TAG_KEY_NAMES.put(269, "TIFF_DOCUMENTNAME");
        TAG_KEY_NAMES.put(270, "TIFF_IMAGEDESCRIPTION");
        TAG_KEY_NAMES.put(271, "TIFF_MAKE");
        TAG_KEY_NAMES.put(272, "TIFF_MODEL");
        TAG_KEY_NAMES.put(273, "TIFF_STRIPOFFSETS");
        TAG_KEY_NAMES.put(274, "TIFF_ORIENTATION");
        TAG_KEY_NAMES.put(277, "TIFF_SAMPLESPERPIXEL");
        TAG_KEY_NAMES.put(278, "TIFF_ROWSPERSTRIP");
        TAG_KEY_NAMES.put(279, "TIFF_STRIPBYTECOUNTS");
        TAG_KEY_NAMES.put(280, "TIFF_MINSAMPLEVALUE");
        TAG_KEY_NAMES.put(281, "TIFF_MAXSAMPLEVALUE");
        TAG_KEY_NAMES.put(282, "TIFF_XRESOLUTION");
        TAG_KEY_NAMES.put(283, "TIFF_YRESOLUTION");
        TAG_KEY_NAMES.put(284, "TIFF_PLANARCONFIG");
        TAG_KEY_NAMES.put(285, "TIFF_PAGENAME");
        TAG_KEY_NAMES.put(286, "TIFF_XPOSITION");
        TAG_KEY_NAMES.put(287, "TIFF_YPOSITION");
        TAG_KEY_NAMES.put(288, "TIFF_FREEOFFSETS");
        TAG_KEY_NAMES.put(289, "TIFF_FREEBYTECOUNTS");
        TAG_KEY_NAMES.put(290, "TIFF_GRAYRESPONSEUNIT");
        TAG_KEY_NAMES.put(291, "TIFF_GRAYRESPONSECURVE");
        TAG_KEY_NAMES.put(292, "TIFF_GROUP3OPTIONS");
        // Replaces the TIFF_GROUP3OPTIONS name put for 292 on the line before, so a parsed tag 292
        // is named TIFF_T4OPTIONS.
        TAG_KEY_NAMES.put(292, "TIFF_T4OPTIONS");
        TAG_KEY_NAMES.put(293, "TIFF_GROUP4OPTIONS");
        // Replaces TIFF_GROUP4OPTIONS for 293 the same way, leaving TIFF_T6OPTIONS.
        TAG_KEY_NAMES.put(293, "TIFF_T6OPTIONS");
        TAG_KEY_NAMES.put(296, "TIFF_RESOLUTIONUNIT");
        TAG_KEY_NAMES.put(297, "TIFF_PAGENUMBER");
        TAG_KEY_NAMES.put(300, "TIFF_COLORRESPONSEUNIT");
        TAG_KEY_NAMES.put(301, "TIFF_TRANSFERFUNCTION");
        TAG_KEY_NAMES.put(305, "TIFF_SOFTWARE");
        TAG_KEY_NAMES.put(306, "TIFF_DATETIME");
        TAG_KEY_NAMES.put(315, "TIFF_ARTIST");
        TAG_KEY_NAMES.put(316, "TIFF_HOSTCOMPUTER");
        TAG_KEY_NAMES.put(317, "TIFF_PREDICTOR");
        TAG_KEY_NAMES.put(318, "TIFF_WHITEPOINT");
        TAG_KEY_NAMES.put(319, "TIFF_PRIMARYCHROMATICITIES");
        TAG_KEY_NAMES.put(320, "TIFF_COLORMAP");
        TAG_KEY_NAMES.put(321, "TIFF_HALFTONEHINTS");
        TAG_KEY_NAMES.put(322, "TIFF_TILEWIDTH");
        TAG_KEY_NAMES.put(323, "TIFF_TILELENGTH");
        TAG_KEY_NAMES.put(324, "TIFF_TILEOFFSETS");
        TAG_KEY_NAMES.put(325, "TIFF_TILEBYTECOUNTS");
        TAG_KEY_NAMES.put(326, "TIFF_BADFAXLINES");
        TAG_KEY_NAMES.put(327, "TIFF_CLEANFAXDATA");
        TAG_KEY_NAMES.put(328, "TIFF_CONSECUTIVEBADFAXLINES");
        TAG_KEY_NAMES.put(330, "TIFF_SUBIFD");
        TAG_KEY_NAMES.put(332, "TIFF_INKSET");
        TAG_KEY_NAMES.put(333, "TIFF_INKNAMES");
        TAG_KEY_NAMES.put(334, "TIFF_NUMBEROFINKS");
        TAG_KEY_NAMES.put(336, "TIFF_DOTRANGE");
        TAG_KEY_NAMES.put(337, "TIFF_TARGETPRINTER");
        TAG_KEY_NAMES.put(338, "TIFF_EXTRASAMPLES");
        TAG_KEY_NAMES.put(339, "TIFF_SAMPLEFORMAT");
        TAG_KEY_NAMES.put(340, "TIFF_SMINSAMPLEVALUE");
        TAG_KEY_NAMES.put(341, "TIFF_SMAXSAMPLEVALUE");
        TAG_KEY_NAMES.put(343, "TIFF_CLIPPATH");
        TAG_KEY_NAMES.put(344, "TIFF_XCLIPPATHUNITS");
        TAG_KEY_NAMES.put(345, "TIFF_YCLIPPATHUNITS");
        TAG_KEY_NAMES.put(346, "TIFF_INDEXED");
        TAG_KEY_NAMES.put(347, "TIFF_JPEGTABLES");
        TAG_KEY_NAMES.put(351, "TIFF_OPIPROXY");
        TAG_KEY_NAMES.put(400, "TIFF_GLOBALPARAMETERSIFD");
        TAG_KEY_NAMES.put(401, "TIFF_PROFILETYPE");
        TAG_KEY_NAMES.put(402, "TIFF_FAXPROFILE");
        TAG_KEY_NAMES.put(403, "TIFF_CODINGMETHODS");
        TAG_KEY_NAMES.put(404, "TIFF_VERSIONYEAR");
        TAG_KEY_NAMES.put(405, "TIFF_MODENUMBER");
        TAG_KEY_NAMES.put(433, "TIFF_DECODE");
        TAG_KEY_NAMES.put(434, "TIFF_IMAGEBASECOLOR");
        TAG_KEY_NAMES.put(435, "TIFF_T82OPTIONS");
        TAG_KEY_NAMES.put(512, "TIFF_JPEGPROC");
        TAG_KEY_NAMES.put(513, "TIFF_JPEGIFOFFSET");
        TAG_KEY_NAMES.put(514, "TIFF_JPEGIFBYTECOUNT");
        TAG_KEY_NAMES.put(515, "TIFF_JPEGRESTARTINTERVAL");
        TAG_KEY_NAMES.put(517, "TIFF_JPEGLOSSLESSPREDICTORS");
        TAG_KEY_NAMES.put(518, "TIFF_JPEGPOINTTRANSFORM");
        TAG_KEY_NAMES.put(519, "TIFF_JPEGQTABLES");
        TAG_KEY_NAMES.put(520, "TIFF_JPEGDCTABLES");
        TAG_KEY_NAMES.put(521, "TIFF_JPEGACTABLES");
        TAG_KEY_NAMES.put(529, "TIFF_YCBCRCOEFFICIENTS");
        TAG_KEY_NAMES.put(530, "TIFF_YCBCRSUBSAMPLING");
        TAG_KEY_NAMES.put(531, "TIFF_YCBCRPOSITIONING");
        TAG_KEY_NAMES.put(532, "TIFF_REFERENCEBLACKWHITE");
        TAG_KEY_NAMES.put(559, "TIFF_STRIPROWCOUNTS");
        TAG_KEY_NAMES.put(700, "TIFF_XMLPACKET");
        TAG_KEY_NAMES.put(32781, "TIFF_OPIIMAGEID");
        TAG_KEY_NAMES.put(32953, "TIFF_REFPTS");
        TAG_KEY_NAMES.put(32954, "TIFF_REGIONTACKPOINT");
        TAG_KEY_NAMES.put(32955, "TIFF_REGIONWARPCORNERS");
        TAG_KEY_NAMES.put(32956, "TIFF_REGIONAFFINE");
        TAG_KEY_NAMES.put(32995, "TIFF_MATTEING");
        TAG_KEY_NAMES.put(32996, "TIFF_DATATYPE");
        TAG_KEY_NAMES.put(32997, "TIFF_IMAGEDEPTH");
        TAG_KEY_NAMES.put(32998, "TIFF_TILEDEPTH");
        TAG_KEY_NAMES.put(33300, "TIFF_PIXAR_IMAGEFULLWIDTH");
        TAG_KEY_NAMES.put(33301, "TIFF_PIXAR_IMAGEFULLLENGTH");
        TAG_KEY_NAMES.put(33302, "TIFF_PIXAR_TEXTUREFORMAT");
        TAG_KEY_NAMES.put(33303, "TIFF_PIXAR_WRAPMODES");
        TAG_KEY_NAMES.put(33304, "TIFF_PIXAR_FOVCOT");
        TAG_KEY_NAMES.put(33305, "TIFF_PIXAR_MATRIX_WORLDTOSCREEN");
        TAG_KEY_NAMES.put(33306, "TIFF_PIXAR_MATRIX_WORLDTOCAMERA");
        TAG_KEY_NAMES.put(33405, "TIFF_WRITERSERIALNUMBER");
        TAG_KEY_NAMES.put(33421, "TIFF_CFAREPEATPATTERNDIM");
        TAG_KEY_NAMES.put(33422, "TIFF_CFAPATTERN");
        TAG_KEY_NAMES.put(33432, "TIFF_COPYRIGHT");
        TAG_KEY_NAMES.put(33723, "TIFF_RICHTIFFIPTC");
        TAG_KEY_NAMES.put(34016, "TIFF_IT8SITE");
        TAG_KEY_NAMES.put(34017, "TIFF_IT8COLORSEQUENCE");
        TAG_KEY_NAMES.put(34018, "TIFF_IT8HEADER");
        TAG_KEY_NAMES.put(34019, "TIFF_IT8RASTERPADDING");
        TAG_KEY_NAMES.put(34020, "TIFF_IT8BITSPERRUNLENGTH");
        TAG_KEY_NAMES.put(34021, "TIFF_IT8BITSPEREXTENDEDRUNLENGTH");
        TAG_KEY_NAMES.put(34022, "TIFF_IT8COLORTABLE");
        TAG_KEY_NAMES.put(34023, "TIFF_IT8IMAGECOLORINDICATOR");
        TAG_KEY_NAMES.put(34024, "TIFF_IT8BKGCOLORINDICATOR");
        TAG_KEY_NAMES.put(34025, "TIFF_IT8IMAGECOLORVALUE");
        TAG_KEY_NAMES.put(34026, "TIFF_IT8BKGCOLORVALUE");
        TAG_KEY_NAMES.put(34027, "TIFF_IT8PIXELINTENSITYRANGE");
        TAG_KEY_NAMES.put(34028, "TIFF_IT8TRANSPARENCYINDICATOR");
        TAG_KEY_NAMES.put(34029, "TIFF_IT8COLORCHARACTERIZATION");
        TAG_KEY_NAMES.put(34030, "TIFF_IT8HCUSAGE");
        TAG_KEY_NAMES.put(34031, "TIFF_IT8TRAPINDICATOR");
        TAG_KEY_NAMES.put(34032, "TIFF_IT8CMYKEQUIVALENT");
        TAG_KEY_NAMES.put(34232, "TIFF_FRAMECOUNT");
        TAG_KEY_NAMES.put(34377, "TIFF_PHOTOSHOP");
        TAG_KEY_NAMES.put(34665, "TIFF_EXIFIFD");
        TAG_KEY_NAMES.put(34675, "TIFF_ICCPROFILE");
        TAG_KEY_NAMES.put(34732, "TIFF_IMAGELAYER");
        TAG_KEY_NAMES.put(34750, "TIFF_JBIGOPTIONS");
        TAG_KEY_NAMES.put(34853, "TIFF_GPSIFD");
        TAG_KEY_NAMES.put(34908, "TIFF_FAXRECVPARAMS");
        TAG_KEY_NAMES.put(34909, "TIFF_FAXSUBADDRESS");
        TAG_KEY_NAMES.put(34910, "TIFF_FAXRECVTIME");
        TAG_KEY_NAMES.put(34911, "TIFF_FAXDCS");
        TAG_KEY_NAMES.put(37439, "TIFF_STONITS");
        TAG_KEY_NAMES.put(34929, "TIFF_FEDEX_EDR");
        TAG_KEY_NAMES.put(40965, "TIFF_INTEROPERABILITYIFD");
        TAG_KEY_NAMES.put(50706, "TIFF_DNGVERSION");
        TAG_KEY_NAMES.put(50707, "TIFF_DNGBACKWARDVERSION");
        TAG_KEY_NAMES.put(50708, "TIFF_UNIQUECAMERAMODEL");
        TAG_KEY_NAMES.put(50709, "TIFF_LOCALIZEDCAMERAMODEL");
        TAG_KEY_NAMES.put(50710, "TIFF_CFAPLANECOLOR");
        TAG_KEY_NAMES.put(50711, "TIFF_CFALAYOUT");
        TAG_KEY_NAMES.put(50712, "TIFF_LINEARIZATIONTABLE");
        TAG_KEY_NAMES.put(50713, "TIFF_BLACKLEVELREPEATDIM");
        TAG_KEY_NAMES.put(50714, "TIFF_BLACKLEVEL");
        TAG_KEY_NAMES.put(50715, "TIFF_BLACKLEVELDELTAH");
        TAG_KEY_NAMES.put(50716, "TIFF_BLACKLEVELDELTAV");
        TAG_KEY_NAMES.put(50717, "TIFF_WHITELEVEL");
        TAG_KEY_NAMES.put(50718, "TIFF_DEFAULTSCALE");
        TAG_KEY_NAMES.put(50719, "TIFF_DEFAULTCROPORIGIN");
        TAG_KEY_NAMES.put(50720, "TIFF_DEFAULTCROPSIZE");
        TAG_KEY_NAMES.put(50721, "TIFF_COLORMATRIX1");
        TAG_KEY_NAMES.put(50722, "TIFF_COLORMATRIX2");
        TAG_KEY_NAMES.put(50723, "TIFF_CAMERACALIBRATION1");
        TAG_KEY_NAMES.put(50724, "TIFF_CAMERACALIBRATION2");
        TAG_KEY_NAMES.put(50725, "TIFF_REDUCTIONMATRIX1");
        TAG_KEY_NAMES.put(50726, "TIFF_REDUCTIONMATRIX2");
        TAG_KEY_NAMES.put(50727, "TIFF_ANALOGBALANCE");
        TAG_KEY_NAMES.put(50728, "TIFF_ASSHOTNEUTRAL");
        TAG_KEY_NAMES.put(50729, "TIFF_ASSHOTWHITEXY");
        TAG_KEY_NAMES.put(50730, "TIFF_BASELINEEXPOSURE");
        TAG_KEY_NAMES.put(50731, "TIFF_BASELINENOISE");
        TAG_KEY_NAMES.put(50732, "TIFF_BASELINESHARPNESS");
        TAG_KEY_NAMES.put(50733, "TIFF_BAYERGREENSPLIT");
        TAG_KEY_NAMES.put(50734, "TIFF_LINEARRESPONSELIMIT");
        TAG_KEY_NAMES.put(50735, "TIFF_CAMERASERIALNUMBER");
        TAG_KEY_NAMES.put(50736, "TIFF_LENSINFO");
        TAG_KEY_NAMES.put(50737, "TIFF_CHROMABLURRADIUS");
        TAG_KEY_NAMES.put(50738, "TIFF_ANTIALIASSTRENGTH");
        TAG_KEY_NAMES.put(50739, "TIFF_SHADOWSCALE");
        TAG_KEY_NAMES.put(50740, "TIFF_DNGPRIVATEDATA");
        TAG_KEY_NAMES.put(50741, "TIFF_MAKERNOTESAFETY");
        TAG_KEY_NAMES.put(50778, "TIFF_CALIBRATIONILLUMINANT1");
        TAG_KEY_NAMES.put(50779, "TIFF_CALIBRATIONILLUMINANT2");
        TAG_KEY_NAMES.put(50780, "TIFF_BESTQUALITYSCALE");
        TAG_KEY_NAMES.put(50781, "TIFF_RAWDATAUNIQUEID");
        TAG_KEY_NAMES.put(50827, "TIFF_ORIGINALRAWFILENAME");
        TAG_KEY_NAMES.put(50828, "TIFF_ORIGINALRAWFILEDATA");
        TAG_KEY_NAMES.put(50829, "TIFF_ACTIVEAREA");
        TAG_KEY_NAMES.put(50830, "TIFF_MASKEDAREAS");
        TAG_KEY_NAMES.put(50831, "TIFF_ASSHOTICCPROFILE");
        TAG_KEY_NAMES.put(50832, "TIFF_ASSHOTPREPROFILEMATRIX");
        TAG_KEY_NAMES.put(50833, "TIFF_CURRENTICCPROFILE");
        TAG_KEY_NAMES.put(50834, "TIFF_CURRENTPREPROFILEMATRIX");
        TAG_KEY_NAMES.put(65535, "TIFF_DCSHUESHIFTVALUES");
        TAG_KEY_NAMES.put(65536, "TIFF_FAXMODE");
        TAG_KEY_NAMES.put(65537, "TIFF_JPEGQUALITY");
        TAG_KEY_NAMES.put(65538, "TIFF_JPEGCOLORMODE");
        TAG_KEY_NAMES.put(65539, "TIFF_JPEGTABLESMODE");
        TAG_KEY_NAMES.put(65540, "TIFF_FAXFILLFUNC");
        TAG_KEY_NAMES.put(65549, "TIFF_PIXARLOGDATAFMT");
        TAG_KEY_NAMES.put(65550, "TIFF_DCSIMAGERTYPE");
        TAG_KEY_NAMES.put(65551, "TIFF_DCSINTERPMODE");
        TAG_KEY_NAMES.put(65552, "TIFF_DCSBALANCEARRAY");
        TAG_KEY_NAMES.put(65553, "TIFF_DCSCORRECTMATRIX");
        TAG_KEY_NAMES.put(65554, "TIFF_DCSGAMMA");
        TAG_KEY_NAMES.put(65555, "TIFF_DCSTOESHOULDERPTS");
        TAG_KEY_NAMES.put(65556, "TIFF_DCSCALIBRATIONFD");
        TAG_KEY_NAMES.put(65557, "TIFF_ZIPQUALITY");
        TAG_KEY_NAMES.put(65558, "TIFF_PIXARLOGQUALITY");
        TAG_KEY_NAMES.put(65559, "TIFF_DCSCLIPRECTANGLE");
        TAG_KEY_NAMES.put(65560, "TIFF_SGILOGDATAFMT");
        TAG_KEY_NAMES.put(65561, "TIFF_SGILOGENCODE");
        TAG_KEY_NAMES.put(65562, "TIFF_LZMAPRESET");
        TAG_KEY_NAMES.put(65563, "TIFF_PERSAMPLE");
        // EXIF tags get an EXIF_ prefix, so toString shows which tag space a name comes from.
        TAG_KEY_NAMES.put(33434, "EXIF_EXPOSURETIME");
        TAG_KEY_NAMES.put(33437, "EXIF_FNUMBER");
        TAG_KEY_NAMES.put(34850, "EXIF_EXPOSUREPROGRAM");
        TAG_KEY_NAMES.put(34852, "EXIF_SPECTRALSENSITIVITY");
        TAG_KEY_NAMES.put(34855, "EXIF_ISOSPEEDRATINGS");
        TAG_KEY_NAMES.put(34856, "EXIF_OECF");
        TAG_KEY_NAMES.put(36864, "EXIF_EXIFVERSION");
        TAG_KEY_NAMES.put(36867, "EXIF_DATETIMEORIGINAL");
        TAG_KEY_NAMES.put(36868, "EXIF_DATETIMEDIGITIZED");
        TAG_KEY_NAMES.put(37121, "EXIF_COMPONENTSCONFIGURATION");
        TAG_KEY_NAMES.put(37122, "EXIF_COMPRESSEDBITSPERPIXEL");
        TAG_KEY_NAMES.put(37377, "EXIF_SHUTTERSPEEDVALUE");
        TAG_KEY_NAMES.put(37378, "EXIF_APERTUREVALUE");
        TAG_KEY_NAMES.put(37379, "EXIF_BRIGHTNESSVALUE");
        TAG_KEY_NAMES.put(37380, "EXIF_EXPOSUREBIASVALUE");
        TAG_KEY_NAMES.put(37381, "EXIF_MAXAPERTUREVALUE");
        TAG_KEY_NAMES.put(37382, "EXIF_SUBJECTDISTANCE");
        TAG_KEY_NAMES.put(37383, "EXIF_METERINGMODE");
        TAG_KEY_NAMES.put(37384, "EXIF_LIGHTSOURCE");
        TAG_KEY_NAMES.put(37385, "EXIF_FLASH");
        TAG_KEY_NAMES.put(37386, "EXIF_FOCALLENGTH");
        TAG_KEY_NAMES.put(37396, "EXIF_SUBJECTAREA");
        TAG_KEY_NAMES.put(37500, "EXIF_MAKERNOTE");
        TAG_KEY_NAMES.put(37510, "EXIF_USERCOMMENT");
        TAG_KEY_NAMES.put(37520, "EXIF_SUBSECTIME");
        TAG_KEY_NAMES.put(37521, "EXIF_SUBSECTIMEORIGINAL");
        TAG_KEY_NAMES.put(37522, "EXIF_SUBSECTIMEDIGITIZED");
        TAG_KEY_NAMES.put(40960, "EXIF_FLASHPIXVERSION");
        TAG_KEY_NAMES.put(40961, "EXIF_COLORSPACE");
        TAG_KEY_NAMES.put(40962, "EXIF_PIXELXDIMENSION");
        TAG_KEY_NAMES.put(40963, "EXIF_PIXELYDIMENSION");
        TAG_KEY_NAMES.put(40964, "EXIF_RELATEDSOUNDFILE");
        TAG_KEY_NAMES.put(41483, "EXIF_FLASHENERGY");
        TAG_KEY_NAMES.put(41484, "EXIF_SPATIALFREQUENCYRESPONSE");
        TAG_KEY_NAMES.put(41486, "EXIF_FOCALPLANEXRESOLUTION");
        TAG_KEY_NAMES.put(41487, "EXIF_FOCALPLANEYRESOLUTION");
        TAG_KEY_NAMES.put(41488, "EXIF_FOCALPLANERESOLUTIONUNIT");
        TAG_KEY_NAMES.put(41492, "EXIF_SUBJECTLOCATION");
        TAG_KEY_NAMES.put(41493, "EXIF_EXPOSUREINDEX");
        TAG_KEY_NAMES.put(41495, "EXIF_SENSINGMETHOD");
        TAG_KEY_NAMES.put(41728, "EXIF_FILESOURCE");
        TAG_KEY_NAMES.put(41729, "EXIF_SCENETYPE");
        TAG_KEY_NAMES.put(41730, "EXIF_CFAPATTERN");
        TAG_KEY_NAMES.put(41985, "EXIF_CUSTOMRENDERED");
        TAG_KEY_NAMES.put(41986, "EXIF_EXPOSUREMODE");
        TAG_KEY_NAMES.put(41987, "EXIF_WHITEBALANCE");
        TAG_KEY_NAMES.put(41988, "EXIF_DIGITALZOOMRATIO");
        TAG_KEY_NAMES.put(41989, "EXIF_FOCALLENGTHIN35MMFILM");
        TAG_KEY_NAMES.put(41990, "EXIF_SCENECAPTURETYPE");
        TAG_KEY_NAMES.put(41991, "EXIF_GAINCONTROL");
        TAG_KEY_NAMES.put(41992, "EXIF_CONTRAST");
        TAG_KEY_NAMES.put(41993, "EXIF_SATURATION");
        TAG_KEY_NAMES.put(41994, "EXIF_SHARPNESS");
        TAG_KEY_NAMES.put(41995, "EXIF_DEVICESETTINGDESCRIPTION");
        TAG_KEY_NAMES.put(41996, "EXIF_SUBJECTDISTANCERANGE");
        TAG_KEY_NAMES.put(42016, "EXIF_IMAGEUNIQUEID");
    }

    /**
     * Parses one directory entry that starts at offset in buffer. The byte order and entry width
     * come from head, so head must already be read. Fewer than 12 or 20 bytes left from offset
     * throws.
     */
    public TiffField(byte[] buffer, int offset, TiffHead head) throws Exception {
        // Entry width, chosen from head.bigTiff: 20 bytes for BigTIFF, 12 for classic. It bounds
        // both the length check and the buffer view below.
        int bufferLength;

        if (head.bigTiff)
            bufferLength = BIGTIFF_BUFFER_LENGTH;
        else
            bufferLength = BUFFER_LENGTH;

        // Guards the fixed-size reads below. For example, buffer.length 100 and offset 90 leave 10
        // bytes, fewer than 12, so it throws before any field is read. An offset past the end also
        // fails here, because the difference goes negative. A negative offset passes this test,
        // but ByteBuffer.wrap then throws IndexOutOfBoundsException.
        if (buffer.length - offset < bufferLength)
            throwException();

        this.updated = false;
        // The view starts at offset and allows exactly bufferLength bytes, so the reads below stay
        // inside this one entry.
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, bufferLength);
        // Applies the file's byte order. Without it ByteBuffer stays big-endian, and every field
        // of a little-endian file would come out byte-swapped.
        bb.order(head.byteOrder);

        // Reads tag, then type, two bytes each, in file order. The count and slot reads that
        // follow depend on this position.
        this.tag = bb.getShort();
        this.type = bb.getShort();
        // The BigTIFF count is a 64-bit read kept as signed. The classic count is a 32-bit read
        // masked to unsigned, so bytes ff ff ff ff give 4294967295 rather than -1.
        if (head.bigTiff)
            this.count = bb.getLong();
        else
            this.count = ((long) bb.getInt()) & 0xffffffffL;

        // The value/offset slot gets the same widening. For example, a classic slot holding
        // 0x80000000 becomes 2147483648 instead of going negative.
        if (head.bigTiff)
            this.offset = bb.getLong();
        else
            this.offset = ((long) bb.getInt()) & 0xffffffffL;

        // Masking undoes the sign extension of the short tag so it can match the positive Integer
        // keys. For example, short -30871 becomes 34665.
        int unsignedTag = tag & 0x0000ffff;
        // Walks every key in turn and stops at the first match, which sets name. With no match,
        // name keeps its default null.
        Enumeration<Integer> keys = TAG_KEY_NAMES.keys();
        while (keys.hasMoreElements()) {
            Integer tagKey = keys.nextElement();
            // tagKey is an Integer and unsignedTag an int, so == unboxes and compares numeric
            // values, not object identity.
            if (tagKey == unsignedTag) {
                this.name = TAG_KEY_NAMES.get(tagKey);
                break;
            }
        }

    }

    /**
     * Returns the byte length of the entry's data as count times the per-value size. For example,
     * SHORT with count 3 gives 6, and RATIONAL with count 2 gives 16. It also sets rawFormat as a
     * side effect. For classic entries, count is at most 4294967295, so even the 8-byte case stays
     * well inside long.
     */
    public long bytesCount() {
        // Cleared first so that only the default branch below leaves it true.
        this.rawFormat = false;
        switch (this.type) {
            // ASCII data is measured in bytes, so count is already the length; it is still not
            // marked raw.
            case TIFF_FIELD_TYPE_ASCII:
                return this.count;
            case TIFF_FIELD_TYPE_SHORT:
            case TIFF_FIELD_TYPE_SSHORT:
                return 2 * this.count;
            case TIFF_FIELD_TYPE_LONG:
            case TIFF_FIELD_TYPE_SLONG:
            case TIFF_FIELD_TYPE_FLOAT:
            case TIFF_FIELD_TYPE_IFD:
                return 4 * this.count;
            // A rational is two 4-byte integers, hence 8 bytes per value, the same as the 8-byte
            // integer and double types.
            case TIFF_FIELD_TYPE_RATIONAL:
            case TIFF_FIELD_TYPE_SRATIONAL:
            case TIFF_FIELD_TYPE_LONG8:
            case TIFF_FIELD_TYPE_SLONG8:
            case TIFF_FIELD_TYPE_IFD8:
            case TIFF_FIELD_TYPE_DOUBLE:
                return 8 * this.count;
            default:
                // byte-sized and unknown types are handled as raw data
                this.rawFormat = true;
                return this.count;
        }
    }

    /**
     * Reads the single value as an unsigned long. It requires count == 1, a per-value size of 1, 2
     * or 4 bytes, and values already holding element 0 of the matching boxed type; otherwise it
     * throws. Because it calls bytesCount, it also updates rawFormat.
     */
    public long longValue() throws Exception {
        if (this.count != 1)
            throwException();

        // With count 1, this is just the per-value size: 1, 2, 4 or 8.
        long bytesCount = bytesCount();

        // Rejects the 8-byte types, such as DOUBLE, RATIONAL and LONG8, which this method does not
        // read.
        if (bytesCount > 4)
            throwException();

        // The size picks the cast, not the type. Any 1-byte type (BYTE, ASCII, UNDEFINED or
        // unknown) needs a Byte; SHORT and SSHORT need a Short; LONG, SLONG, FLOAT and IFD need an
        // Integer. Another boxed type throws ClassCastException, and an empty list throws
        // IndexOutOfBoundsException. The masks make the result unsigned even for signed types:
        // byte -1 gives 255, short -2 gives 65534, and int -1 gives 4294967295.
        if (bytesCount == 1)
            return ((Byte) this.values.get(0)).byteValue() & 0xff;
        else if (bytesCount == 2)
            return ((Short) this.values.get(0)).shortValue() & 0xffff;
        else if (bytesCount == 4)
            return ((Integer) this.values.get(0)).intValue() & 0xffffffffL;

        throwException();
        return 0;
    }

    @Override
    public String toString() {
        // Falls back to Unknown when name is null or empty, which TextUtils.isEmpty treats alike.
        String fieldName = this.name;
        if (TextUtils.isEmpty(fieldName))
            fieldName = "Unknown";

        // The tag is a Short, and Formatter prints a negative Short under %x by adding 65536, so
        // tag 34665 shows as 8769. For example, tag 256 with count 1 and offset 640 prints
        // TIFF_IMAGEWIDTH[0100]: Count: 1  Offset:00000280. A negative BigTIFF offset prints as 16
        // hex digits.
        return String.format("%s[%04x]: Count: %d  Offset:%08x",
                fieldName, this.tag, this.count, this.offset);
    }
}
