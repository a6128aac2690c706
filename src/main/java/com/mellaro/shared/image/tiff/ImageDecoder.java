/*
 * Wraps a native TIFF/EXIF parser that is opened on a source Uri and addressed through the handle
 * kept in nativePtr. Each public query or extraction passes that handle to a native method, and
 * the image and thumbnail sizes are cached after their first lookup. While parsing, the native
 * side calls back into onEXIFTagParsed for each tag, and selected tags are copied into the
 * MediaMetadata given to the constructor. Thumbnail and preview generation use two static lists
 * shared by all instances, so that only one such job per source Uri runs at a time. close() must
 * be the last call, because it releases the handle and drops the metadata target.
 */
package com.mellaro.shared.image.tiff;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.mellaro.shared.common.Utils;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageDecoder {
    /**
     * Handle returned by initParser and passed to every native call; 0 means no parser was created
     * or close() has already released it.
     */
    private long nativePtr;
    /**
     * Source image that the parser was opened on; also the key used in the static in-progress
     * lists.
     */
    private Uri url;
    /**
     * Target for values reported through onEXIFTagParsed; null disables those writes, and close()
     * sets it to null.
     */
    private MediaMetadata metadata;
    /**
     * -1 marks the cached image and thumbnail sizes as not yet fetched; the getters fill them from
     * native code on first use.
     */
    private int width = -1;
    private int height = -1;
    private int thumbnailWidth = -1;
    private int thumbnailHeight = -1;
    private boolean mIsRaw = false;
    private final static String TAG = "ImageDecoder";

    /**
     * Static lists of source Uris whose preview (cachingImages) or thumbnail (cachingThumbs) job
     * is running; they are shared by every instance and guarded by synchronizing on the list
     * itself.
     */
    private static List<Uri> cachingImages = new ArrayList<>();
    private static List<Uri> cachingThumbs = new ArrayList<>();

    /**
     * TIFF field type codes, matched against the type argument that native code passes to
     * onEXIFTagParsed; only ASCII, SHORT, RATIONAL and SRATIONAL are acted on in this class.
     */
    public static final short TIFF_FIELD_TYPE_NONE = 0;
    public static final short TIFF_FIELD_TYPE_BYTE = 1; // unsigned byte
    public static final short TIFF_FIELD_TYPE_ASCII = 2; // null-terminated string
    public static final short TIFF_FIELD_TYPE_SHORT = 3; // unsigned short
    public static final short TIFF_FIELD_TYPE_LONG = 4; // unsigned long
    public static final short TIFF_FIELD_TYPE_RATIONAL = 5; // fraction of unsigned longs

    public static final short TIFF_FIELD_TYPE_SBYTE = 6; // signed byte
    public static final short TIFF_FIELD_TYPE_UNDEFINED = 7; // uninterpreted byte
    public static final short TIFF_FIELD_TYPE_SSHORT = 8; // signed short
    public static final short TIFF_FIELD_TYPE_SLONG = 9; // signed long
    public static final short TIFF_FIELD_TYPE_SRATIONAL = 10; // fraction of signed longs

    public static final short TIFF_FIELD_TYPE_FLOAT = 11; // float
    public static final short TIFF_FIELD_TYPE_DOUBLE = 12; // double

    public static final short TIFF_FIELD_TYPE_IFD = 13; // unsigned long

    public static final short TIFF_FIELD_TYPE_LONG8 = 16; // unsigned long64
    public static final short TIFF_FIELD_TYPE_SLONG8 = 17; // signed long64
    public static final short TIFF_FIELD_TYPE_IFD8 = 18; // unsigned long64
    // baseline tags
    public static final int TAG_NEWSUBFILETYPE = 254;
    public static final int TAG_SUBFILETYPE = 255;
    public static final int TAG_IMAGEWIDTH = 256;
    public static final int TAG_IMAGELENGTH = 257;
    public static final int TAG_BITSPERSAMPLE = 258;
    public static final int TAG_COMPRESSION = 259;
    public static final int TAG_PHOTOMETRICINTERPRETATION = 262;
    public static final int TAG_FILLORDER = 266;
    public static final int TAG_DOCUMENTNAME = 269;
    public static final int TAG_IMAGEDESCRIPTION = 270;
    public static final int TAG_MAKE = 271;
    public static final int TAG_MODEL = 272;
    public static final int TAG_STRIPOFFSETS = 273;
    public static final int TAG_ORIENTATION = 274;
    public static final int TAG_SAMPLESPERPIXEL = 277;
    public static final int TAG_ROWSPERSTRIP = 278;
    public static final int TAG_STRIPBYTECOUNTS = 279;
    public static final int TAG_PANASONIC_STRIPOFFSET = 280;
    public static final int TAG_XRESOLUTION = 282;
    public static final int TAG_YRESOLUTION = 283;
    public static final int TAG_PLANARCONFIGURATION = 284;
    public static final int TAG_GRAYRESPONSECURVE = 291;
    public static final int TAG_T4OPTIONS = 292;
    public static final int TAG_T6OPTIONS = 293;
    public static final int TAG_RESOLUTIONUNIT = 296;
    public static final int TAG_TRANSFERFUNCTION = 301;
    public static final int TAG_SOFTWARE = 305;
    public static final int TAG_DATETIME = 306;
    public static final int TAG_ARTIST = 315;
    public static final int TAG_WHITEPOINT = 318;
    public static final int TAG_PRIMARYCHROMATICITIES = 319;
    public static final int TAG_HALFTONEHINTS = 321;
    public static final int TAG_TILEWIDTH = 322;
    public static final int TAG_TILELENGTH = 323;
    public static final int TAG_TILEOFFSETS = 324;
    public static final int TAG_TILEBYTECOUNTS = 325;
    public static final int TAG_INKSET = 332;
    public static final int TAG_INKNAMES = 333;
    public static final int TAG_NUMBEROFINKS = 334;
    public static final int TAG_DOTRANGE = 336;
    public static final int TAG_TARGETPRINTER = 337;
    public static final int TAG_EXTRASAMPLES = 338;
    public static final int TAG_SAMPLEFORMAT = 339;
    public static final int TAG_SMINSAMPLEVALUE = 340;
    public static final int TAG_SMAXSAMPLEVALUE = 341;
    public static final int TAG_TRANSFERRANGE = 342;
    public static final int TAG_CLIPPATH = 343;
    public static final int TAG_JPEGTABLES = 347;

    public static final int TAG_JPEGPROC = 512;
    public static final int TAG_JPEGINTERCHANGEFORMAT = 513;
    public static final int TAG_JPEGINTERCHANGEFORMATLENGTH = 514;
    public static final int TAG_JPEGRESTARTINTERVAL = 515;
    public static final int TAG_JPEGLOSSLESSPREDICTORS = 517;
    public static final int TAG_JPEGPOINTTRANSFORMS = 518;
    public static final int TAG_JPEGQTABLES = 519;
    public static final int TAG_JPEGDCTABLES = 520;
    public static final int TAG_JPEGACTABLES = 521;
    public static final int TAG_YCBCRCOEFFICIENTS = 529;
    public static final int TAG_YCBCRSUBSAMPLING = 530;
    public static final int TAG_YCBCRPOSITIONING = 531;
    public static final int TAG_REFERENCEBLACKWHITE = 532;
    public static final int TAG_XMP = 700;
    public static final int TAG_SUBIFDS = 330;

    // IFD
    public static final int TAG_EXIFIFDPOINTER = 34665;
    public static final int TAG_GPSINFOIFDPOINTER = 34853;
    public static final int TAG_INTEROPERABILITYIFDPOINTER = 40965;
    public static final int TAG_INTEROPERABILITYINDEX = 1;
    public static final int TAG_INTEROPERABILITYVERSION = 2;

    // exif tags
    public static final int TAG_EXPOSURETIME = 33434;
    public static final int TAG_FNUMBER = 33437;
    public static final int TAG_EXPOSUREPROGRAM = 34850;
    public static final int TAG_OECF = 34856;
    public static final int TAG_EXIFVERSION = 36864;
    public static final int TAG_COMPONENTSCONFIGURATION = 37121;
    public static final int TAG_COMPRESSEDBITSPERPIXEL = 37122;
    public static final int TAG_BRIGHTNESSVALUE = 37379;
    public static final int TAG_EXPOSUREBIASVALUE = 37380;
    public static final int TAG_USERCOMMENT = 37510;
    public static final int TAG_IMAGEUNIQUEID = 42016;
    public static final int TAG_GAMMA = 42240;

    public static final int TAG_FLASHPIXVERSION = 40960;
    public static final int TAG_COLORSPACE = 40961;
    public static final int TAG_PIXELXDIMENSION = 40962;
    public static final int TAG_PIXELYDIMENSION = 40963;
    public static final int TAG_RELATEDSOUNDFILE = 40964;

    public static final int TAG_SCENETYPE = 41729;
    public static final int TAG_EXIFCFAPATTERN = 41730;
    public static final int TAG_SUBJECTLOCATION = 41492;

    public static final int TAG_SUBSECTIME = 37520;
    public static final int TAG_SUBSECTIMEORIGINAL = 37521;
    public static final int TAG_SUBSECTIMEDIGITIZED = 37522;
    public static final int TAG_TIFFEPSTANDARDID = 37398;
    public static final int TAG_DIGITALZOOMRATIO = 41988;
    public static final int TAG_FOCALLENGTHIN35MMFILM = 41989;
    public static final int TAG_GAINCONTROL = 41991;
    public static final int TAG_CUSTOMRENDERED = 41985;
    public static final int TAG_SCENECAPTURETYPE = 41990;
    public static final int TAG_FILESOURCE = 41728; // undefined
    public static final int TAG_MAKERNOTE = 37500;
    public static final int TAG_ISOSPEEDRATINGS = 34855;
    public static final int TAG_EXPOSUREINDEX = 41493;
    public static final int TAG_COPYRIGHT = 33432;
    public static final int TAG_EPSONWB = 0xE80;
    public static final int TAG_SAMSUNG_WB_RGGBLEVELSBLACK = 0xA028;
    public static final int TAG_SAMSUNG_WB_RGGBLEVELSUNCORRECTED = 0xA021;
    public static final int TAG_FUJIOLDWB = 0x2FF0;
    public static final int TAG_FUJI_BITSPERSAMPLE = 0xF003;
    public static final int TAG_FUJI_LAYOUT = 0x130;
    public static final int TAG_FUJI_RAWIMAGEFULLWIDTH = 0xF001;
    public static final int TAG_FUJI_RAWIMAGEFULLHEIGHT = 0xF002;
    public static final int TAG_FUJI_RAW_IFD = 0xF000;
    public static final int TAG_FUJI_RGGBLEVELSBLACK = 0xF00A;
    public static final int TAG_FUJI_WB_GRBLEVELS = 0xF00E;
    public static final int TAG_FUJI_STRIPOFFSETS = 0xF007;
    public static final int TAG_FUJI_STRIPBYTECOUNTS = 0xF008;
    public static final int TAG_CANONSHOTINFO = 0x04;
    public static final int TAG_CANONCOLORDATA = 0x4001;
    public static final int TAG_CANONPOWERSHOTG9WB = 0x29;
    public static final int TAG_NAVYCOMPRESSION = 0x82BA;
    public static final int TAG_EXPOSUREINDEX_TIFFEP = 0x9215;
    public static final int TAG_MAKERNOTESAFETY = 50741;
    public static final int TAG_PHOTOSHOPPRIVATE = 0x8649;
    public static final int TAG_OLYMPUSIMAGEPROCESSING = 0x2040;
    public static final int TAG_OLYMPUSREDMULTIPLIER = 0x1017;
    public static final int TAG_OLYMPUSBLUEMULTIPLIER = 0x1018;
    public static final int TAG_PANASONIC_ISO_SPEED = 23;
    public static final int TAG_RELATEDIMAGEFILEFORMAT = 0x1000;
    public static final int TAG_RELATEDIMAGEWIDTH = 0x1001;
    public static final int TAG_RELATEDIMAGELENGTH = 0x1002;
    public static final int TAG_FLASH = 0x9209;
    public static final int TAG_LIGHTSOURCE = 0x9208;
    public static final int TAG_SUBJECTDISTANCE = 0x9206;
    public static final int TAG_MAXAPERTUREVALUE = 0x9205;
    public static final int TAG_METERINGMODE = 0x9207;
    public static final int TAG_SHUTTERSPEEDVALUE = 0x9201;
    public static final int TAG_APERTUREVALUE = 0x9202;
    public static final int TAG_SONY_OFFSET = 0x7200;
    public static final int TAG_SONY_LENGTH = 0x7201;
    public static final int TAG_SONY_KEY = 0x7221;
    public static final int TAG_SONY_CURVE = 0x7010;
    public static final int TAG_CFAREPEATPATTERNDIM = 0x828D;
    public static final int TAG_CFAPATTERN = 0x828E;
    public static final int TAG_BATTERYLEVEL = 0x828F;
    public static final int TAG_KODAK_IFD = 33424;
    public static final int TAG_KODAKKDCPRIVATEIFD = 65024;
    public static final int TAG_KODAK_IFD2 = 65024;
    public static final int TAG_KODAKWB = 3840;
    public static final int TAG_KODAK_KDC_HEIGHT = 64769;
    public static final int TAG_KODAK_KDC_OFFSET = 64772;
    public static final int TAG_KODAK_KDC_WB = 64042;
    public static final int TAG_KODAK_KDC_WIDTH = 64768;
    public static final int TAG_KODAK_LINEARIZATION = 2317;
    public static final int TAG_IPTCNAA = 0x83bb;
    public static final int TAG_INTERCOLORPROFILE = 0x8773;
    public static final int TAG_LEAFMETADATA = 0x8606;
    public static final int TAG_MAKERNOTE_ALT = 46;
    public static final int TAG_ROTATION = 0x82B9;
    public static final int TAG_SONYGRBGLEVELS = 0x7303;
    public static final int TAG_SONYRGGBLEVELS = 0x7313;
    public static final int TAG_TILEINDEX = 0x82BB;
    public static final int TAG_EXPOSUREMODE = 0xa402;
    public static final int TAG_WHITEBALANCE = 0xa403;
    public static final int TAG_CONTRAST = 0xa408;
    public static final int TAG_SATURATION = 0xa409;
    public static final int TAG_SHARPNESS = 0xa40a;
    public static final int TAG_DEVICESETTINGDESCRIPTION = 0xa40b;
    public static final int TAG_SUBJECTDISTANCERANGE = 0xa40c;

    public static final int TAG_FOCALPLANEXRESOLUTION = 0xa20e;
    public static final int TAG_FOCALPLANEYRESOLUTION = 0xa20f;
    public static final int TAG_FOCALPLANERESOLUTIONUNIT = 0xa210;
    public static final int TAG_SENSINGMETHOD = 0xa217;
    public static final int TAG_SENSINGMETHOD_TIFFEP = 0x9217;

    public static final int TAG_FOCALPLANEXRESOLUTION_TIFFEP = 0x920e;
    public static final int TAG_FOCALPLANEYRESOLUTION_TIFFEP = 0x920f;
    public static final int TAG_FOCALPLANERESOLUTIONUNIT_TIFFEP = 0x9210;
    public static final int TAG_FLASHENERGY_TIFFEP = 0x920b;

    public static final int TAG_SUBJECTAREA = 0x9214;
    public static final int TAG_FOCALLENGTH = 0x920a;
    public static final int TAG_FLASHENERGY = 0xa20b;
    public static final int TAG_SPACIALFREQUENCYRESPONSE = 0x920C;
    public static final int TAG_SPECTRALSENSITIVITY = 0x8824;
    public static final int TAG_SPATIALFREQUENCYRESPONSE = 0xa20c;
    public static final int TAG_NOISE = 0x920d;
    public static final int TAG_DATETIMEORIGINAL = 0x9003;
    public static final int TAG_DATETIMEDIGITIZED = 0x9004;
    public static final int TAG_SECURITYCLASSIFICATION = 0x9212;
    public static final int TAG_IMAGEHISTORY = 0x9213;
    public static final int TAG_IMAGENAME = 0x9211;
    public static final int TAG_CFAPLANECOLOR = 50710;  // Indicates the color planes in the CFA image data.
    public static final int TAG_CFALAYOUT = 50711;  // Indicates the spatial arrangement of the color planes
    public static final int TAG_LINEARIZATIONTABLE = 50712;  // Describes the relationship between stored values and linear exposure.
    public static final int TAG_BLACKLEVELREPEATDIM = 50713;  // Specifies repeat pattern size for BlackLevel.
    public static final int TAG_BLACKLEVEL = 50714;  // Conveys the zero light encoding level
    public static final int TAG_BLACKLEVELDELTAH = 50715;  // Provides horizontal spatial variation of DNGTAG_BLACKLEVEL
    public static final int TAG_BLACKLEVELDELTAV = 50716;
    public static final int TAG_WHITELEVEL = 50717;// Specifies the fully saturated encoding level for the raw sample values.
    public static final int TAG_DEFAULTSCALE = 50718;// Specify a non-square sample aspect ratio.
    public static final int TAG_DEFAULTCROPORIGIN = 50719;  // Specify the origin of the desired crop rectangle
    public static final int TAG_DEFAULTCROPSIZE = 50720;  // Specify size of desired crop rectangle
    public static final int TAG_COLORMATRIX1 = 50721;// Defines mapping of camera color space to CIE XYZ under first illuminant
    public static final int TAG_COLORMATRIX2 = 50722;
    public static final int TAG_CAMERACALIBRATION1 = 50723;  // Calibration matrices for a first camera color channel
    public static final int TAG_CAMERACALIBRATION2 = 50724;
    public static final int TAG_REDUCTIONMATRIX1 = 50725;
    public static final int TAG_REDUCTIONMATRIX2 = 50726;
    public static final int TAG_ANALOGBALANCE = 50727;
    public static final int TAG_ASSHOTNEUTRAL = 50728;  // Specifies the selected white balance at time of capture
    public static final int TAG_ASSHOTWHITEXY = 50729;
    public static final int TAG_BASELINEEXPOSURE = 50730;  // A value associated with every raw file exposure values determined by image sensor gain settings
    public static final int TAG_BASELINENOISE = 50731; //  Specifies relative noise level of camera model
    public static final int TAG_BASELINESHARPNESS = 50732;  // Specifies relative amount of sharpening required for this camera model.
    public static final int TAG_BAYERGREESPIT = 50733;  // Specifies how much processing has been applied to the CFA data
    public static final int TAG_LINEARRESPONSELIMIT = 50734;  // Specifies the fraction of the encoding range above which the response may become nonlinear
    public static final int TAG_CAMERASERIALNUMBER = 50735;  // Contains a serial number of the camera
    public static final int TAG_LENSINFO = 50736;  //Contains 4 rational values [minFocalLength,maxFocalLength,minApertureAtMinFocal,minApertureAtMaxFocal]
    public static final int TAG_CHROMABLURRADIUS = 50737;  // Provides a hint as to what chroma blur radius (in pixels) would be appropriate for this camera model
    public static final int TAG_ANTIALIASSTRENGTH = 50738;  // Provides a hint to the DNG reader about how strong the camera's AA filter is
    public static final int TAG_SHADOWSCALE = 50739;  //Used by Adobe Camera Raw to control the sensitivity of its Shadows slider.
    public static final int TAG_DNGPRIVATEDATA = 50740;  // Provides a way for camera manufacturers to store private data in the DNG file for use by their own raw converters.
    public static final int TAG_DNGVERSION = 50706;
    public static final int TAG_DNGBACKWARDVERSION = 50707;
    public static final int TAG_UNIQUECAMERAMODEL = 50708;
    public static final int TAG_LOCALIZEDCAMERAMODEL = 50709;
    public static final int TAG_CALIBRATIONILLUMINANT1 = 50778;
    public static final int TAG_CALIBRATIONILLUMINANT2 = 50779;
    public static final int TAG_BESTQUALITYSCALE = 50780;
    public static final int TAG_RAWDATAUNIQUEID = 50781;
    public static final int TAG_ORIGINALRAWFILENAME = 50827;
    public static final int TAG_ORIGINALRAWFILEDATA = 50828;
    public static final int TAG_ACTIVEAREA = 50829;
    public static final int TAG_MASKEDAREAS = 50830;

    public static final int TAG_ASSHOTICCPROFILE = 50831;
    public static final int TAG_ASSHOTPREPROFILEMATRIX = 50832;
    public static final int TAG_CURRENTICCPROFILE = 50833;
    public static final int TAG_CURRENTPREPROFILEMATRIX = 50834;
    public static final int TAG_OPCODELIST1 = 51008;
    public static final int TAG_OPCODELIST2 = 51009;
    public static final int TAG_OPCODELIST3 = 51010;
    public static final int TAG_NOISEPROFILE = 51041;
    public static final int TAG_PROFILEHUESATMAPDIMS = 50937;
    public static final int TAG_PROFILEHUESATMAPDATA1 = 50938;
    public static final int TAG_PROFILEHUESATMAPDATA2 = 50939;

    public static final int TAG_PROFILENAME = 50936;
    public static final int TAG_EXTRACAMERAPROFILES = 50933;
    public static final int TAG_ASSHOTPROFILENAME = 50934;

    public static final int TAG_PROFILELOOKTABLEDIMS = 50981;
    public static final int TAG_PROFILELOOKTABLEDATA = 50982;
    public static final int TAG_COLORIMETRICREFERENCE = 50879;
    public static final int TAG_PROFILETONECURVE = 50940;
    public static final int TAG_PROFILEEMBEDPOLICY = 50941;
    public static final int TAG_PROFILECOPYRIGHT = 50942;

    public static final int TAG_PIMIFDPOINTER = 50341;
    public static final int TAG_FORWARDMATRIX1 = 50964;
    public static final int TAG_FORWARDMATRIX2 = 50965;

    public static final int TAG_CANON_UNCOMPRESSED = 50649;
    public static final int TAG_CANONCR2SLICE = 50752;
    public static final int TAG_NOISEREDUCTIONAPPLIED = 50935;
    public static final int TAG_ROWINTERLEAVEFACTOR = 50975;

    public static final int TAG_PREVIEWAPPLICATIONNAME = 50966;
    public static final int TAG_PREVIEWAPPLICATIONVERSION = 50967;
    public static final int TAG_PREVIEWSETTINGSNAME = 50968;
    public static final int TAG_PREVIEWSETTINGSDIGEST = 50969;
    public static final int TAG_PREVIEWCOLORSPACE = 50970;
    public static final int TAG_PREVIEWDATETIME = 50971;
    public static final int TAG_RAWIMAGEDIGEST = 50972;
    public static final int TAG_ORIGINALRAWFILEDIGEST = 50973;
    public static final int TAG_SUBTILEBLOCKSIZE = 50974;
    public static final int TAG_CAMERACALIBRATIONSIGNATURE = 50931;
    public static final int TAG_PROFILECALIBRATIONSIGNATURE = 50932;

    /**
     * Opens the native parser at once; when that succeeds and a metadata object is given, its
     * width and height are filled in through the caching getters, which also primes this
     * instance's cache.
     */
    public ImageDecoder(Uri url, MediaMetadata metadata) {
        this.url = url;
        this.metadata = metadata;
        // Tag callbacks can only write into metadata if the field is assigned before this call.
        this.nativePtr = initParser(url);
        // A zero handle means the parser could not be opened, so the size lookups are skipped and
        // the metadata keeps its own width and height.
        if (nativePtr != 0 && metadata != null) {
            metadata.width = getWidth();
            metadata.height = getHeight();
        }
    }

    public boolean isRaw() {
        return isRaw(nativePtr);
    }

    public boolean hasImage() {
        return hasImage(nativePtr);
    }

    /**
     * Fetches the width from native code once and then returns the cached value; a native result
     * of -1 is indistinguishable from "not fetched", so it is asked for again on the next call.
     */
    public int getWidth() {
        if (this.width == -1) {
            this.width = getImageWidth(nativePtr);
        }
        return this.width;
    }

    public int getHeight() {
        if (this.height == -1) {
            this.height = getImageHeight(nativePtr);
        }
        return height;
    }

    /**
     * Same lazy caching as getWidth; callers treat a value of 0 or less as "no embedded
     * thumbnail".
     */
    public int getThumbnailWidth() {
        if (this.thumbnailWidth == -1) {
            this.thumbnailWidth = getThumbnailWidth(nativePtr);
        }
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        if (this.thumbnailHeight == -1) {
            this.thumbnailHeight = getThumbnailHeight(nativePtr);
        }
        return thumbnailHeight;
    }

    // Called from native code for each parsed EXIF tag
    private void onEXIFTagParsed(long nativeFile, int tag, int type, int count, int tiffByteOrder, long valueStartPos) {
        // After close() the metadata is null, so any callback that still arrives is ignored.
        if (this.metadata != null) {
            // ASCII values are read as count raw bytes starting at valueStartPos in the stream of
            // the callback's own file handle, then turned into a string by
            // Utils.bytesToUTF8String.
            if (tag == TAG_MAKE && type == TIFF_FIELD_TYPE_ASCII) {
                this.metadata.cameraMaker = Utils.bytesToUTF8String(readStream(nativeFile, valueStartPos, count));
            }

            if (tag == TAG_MODEL && type == TIFF_FIELD_TYPE_ASCII) {
                this.metadata.cameraModel = Utils.bytesToUTF8String(readStream(nativeFile, valueStartPos, count));
            }

            // Stores the raw text and also tries to parse it into a Date, which is used for both
            // createdDate and modifiedDate.
            if (tag == TAG_DATETIMEORIGINAL && type == TIFF_FIELD_TYPE_ASCII) {
                this.metadata.dateTimeOriginal = Utils.bytesToUTF8String(readStream(nativeFile, valueStartPos, count));
                // Accepts "year:month:day hour:minute:second" with a four-digit year, one- or
                // two-digit other parts and any whitespace between date and time; find() lets the
                // match start anywhere in the string.
                Pattern p = Pattern.compile("(\\d{4}):(\\d{1,2}):(\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2}):(\\d{1,2})");
                Matcher m = null;
                try {
                    m = p.matcher(this.metadata.dateTimeOriginal);
                    if (m.find()) {
                        String year = m.group(1);
                        String month = m.group(2);
                        String day = m.group(3);
                        String hours = m.group(4);
                        String minute = m.group(5);
                        String second = m.group(6);
                        // The deprecated Date constructor expects the year minus 1900 and a
                        // zero-based month, hence the two subtractions; the remaining fields are
                        // passed as parsed and are read in the device's default time zone.
                        this.metadata.createdDate = new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hours), Integer.parseInt(minute), Integer.parseInt(second));
                        this.metadata.modifiedDate = this.metadata.createdDate;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Writes the same createdDate and modifiedDate as DateTimeOriginal, so whichever of
            // the two tags the native parser reports last decides the stored dates.
            if (tag == TAG_DATETIMEDIGITIZED && type == TIFF_FIELD_TYPE_ASCII) {
                this.metadata.dateTimeDigitized = Utils.bytesToUTF8String(readStream(nativeFile, valueStartPos, count));
                Pattern p = Pattern.compile("(\\d{4}):(\\d{1,2}):(\\d{1,2})\\s+(\\d{1,2}):(\\d{1,2}):(\\d{1,2})");
                Matcher m = null;
                try {
                    m = p.matcher(this.metadata.dateTimeDigitized);
                    if (m.find()) {
                        String year = m.group(1);
                        String month = m.group(2);
                        String day = m.group(3);
                        String hours = m.group(4);
                        String minute = m.group(5);
                        String second = m.group(6);
                        this.metadata.createdDate = new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hours), Integer.parseInt(minute), Integer.parseInt(second));
                        this.metadata.modifiedDate = this.metadata.createdDate;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rational tags read exactly 8 bytes, which is one numerator and denominator pair of 4
            // bytes each, so only the first value is parsed even when count is larger; the parse
            // call is given the byte order so it can assemble the two numbers.
            if (tag == TAG_APERTUREVALUE && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.apature.parse(data, 0, type, tiffByteOrder);
            }

            if (tag == TAG_SHUTTERSPEEDVALUE && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.shutterSpeed.parse(data, 0, type, tiffByteOrder);
            }

            if (tag == TAG_EXPOSUREBIASVALUE && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.exposureBias.parse(data, 0, type, tiffByteOrder);
            }

            if (tag == TAG_EXPOSURETIME && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.exposureTime.parse(data, 0, type, tiffByteOrder);
            }

            if (tag == TAG_FOCALLENGTH && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.focalLength.parse(data, 0, type, tiffByteOrder);
            }

            if (tag == TAG_FNUMBER && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.fNumber.parse(data, 0, type, tiffByteOrder);
            }

            // ISO is normally stored as SHORT, which the next block handles; this branch also
            // accepts a rational encoding.
            if (tag == TAG_ISOSPEEDRATINGS && (type == TIFF_FIELD_TYPE_RATIONAL || type == TIFF_FIELD_TYPE_SRATIONAL) && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 8);
                this.metadata.isoSpeed.parse(data, 0, type, tiffByteOrder);
            }

            // Only the first 2-byte value is read, and the result is stored as a fraction with a
            // denominator of 1.
            if (tag == TAG_ISOSPEEDRATINGS && type == TIFF_FIELD_TYPE_SHORT && count > 0) {
                byte[] data = readStream(nativeFile, valueStartPos, 2);
                if (data != null && data.length == 2) {
                    // With byte order 0x4949 the first byte is the low one, otherwise the high
                    // one; for example the bytes 0x90 0x01 give 0x0190 = 400 in the first order
                    // and 0x9001 = 36865 in the other.
                    this.metadata.isoSpeed.fraction = tiffByteOrder == 0x4949 ? (data[0] & 0xFF) | (data[1] & 0xFF) << 8 : (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
                    this.metadata.isoSpeed.denominator = 1;
                }
            }
        }
    }

    public Bitmap getThumbnail() {
        return extractThumbnail(nativePtr);
    }

    public Bitmap getImage() {
        return extractImage(nativePtr);
    }

    /**
     * Writes a version of the image whose longest side is maxResolution, choosing the source by
     * thumbnail size; the result is true only when the native writer returns 0.
     */
    public boolean saveMaxSizeImageToPath(Uri url, int maxResolution) {
        if (nativePtr == 0) {
            return false;
        }

        int thumbWidth = getThumbnailWidth();
        int thumbHeight = getThumbnailHeight();
        int imageWidth = getWidth();
        int imageHeight = getHeight();

        // For file Uris the parent directories are created first, so the native writer has a
        // folder to write into.
        if (TextUtils.equals(url.getScheme(), "file")) {
            File imageFile = new File(url.getPath());
            imageFile.getParentFile().mkdirs();
        }

        if (imageWidth > 0 && imageHeight > 0) {
            // A thumbnail whose longest side is shorter than maxResolution is too small, so the
            // full image is scaled instead; for example 6000x4000 with max 1024 gives rate
            // 1024/6000 ≈ 0.1707 and output 1024x682.
            if (Math.max(thumbWidth, thumbHeight) < maxResolution) {
                float rate = (float)maxResolution / Math.max(imageWidth, imageHeight);
                return extractScaledImageToPath(nativePtr, (int) (imageWidth * rate), (int) (imageHeight * rate), url) == 0;
            } else {
                // Otherwise the thumbnail is scaled so its longest side becomes maxResolution; for
                // example 1600x1200 with max 1024 gives rate 0.64 and output 1024x768.
                int maxThumb = Math.max(thumbWidth, thumbHeight);
                float rate = (float)maxResolution / (float)maxThumb;
                return extractScaledThumbnailToPath(nativePtr, (int) (thumbWidth * rate), (int) (thumbHeight * rate), url) == 0;
            }
        }

        return false;
    }

    /**
     * Writes a thumbnail whose shorter side is at most maxResolution; returns false without doing
     * anything when another call for the same source Uri is already running.
     */
    public boolean saveThumbnailToPath(Uri url, int maxResolution) {
        if (nativePtr == 0) {
            return false;
        }

        boolean taging = false;
        // The check and the add happen under one lock, so two threads cannot both find the Uri
        // missing and both start the job; entries are compared by their string form.
        synchronized (cachingThumbs) {
            String cacheUrl = this.url.toString();
            for (Uri uri: cachingThumbs) {
                if (TextUtils.equals(cacheUrl, uri.toString())) {
                    taging = true;
                    break;
                }
            }

            if (!taging) {
                cachingThumbs.add(this.url);
            }
        }

        if (taging) {
            return false;
        }

        // These getters call into native code, so this step runs after the in-progress guard and
        // outside the lock.
        int thumbWidth = getThumbnailWidth();
        int thumbHeight = getThumbnailHeight();
        int imageWidth = getWidth();
        int imageHeight = getHeight();

        if (TextUtils.equals(url.getScheme(), "file")) {
            File imageFile = new File(url.getPath());
            imageFile.getParentFile().mkdirs();
        }

        boolean res = false;

        // Both image dimensions must be positive; otherwise res stays false, but the Uri is still
        // removed from the list below.
        if (imageWidth > 0 && imageHeight > 0) {
            if (thumbWidth > 0 && thumbHeight > 0) {
                int minThumb = Math.min(thumbWidth, thumbHeight);
                // An embedded thumbnail whose shorter side already fits is written unchanged; a
                // larger one is scaled, for example 1600x1200 with max 300 gives rate 0.25 and
                // output 400x300.
                if (minThumb <= maxResolution) {
                    res = extractThumbnailToPath(nativePtr, url) == 0;
                }
                else {
                    float rate = (float)maxResolution / (float)minThumb;
                    res = extractScaledThumbnailToPath(nativePtr, (int)(rate * thumbWidth), (int)(rate * thumbHeight), url) == 0;
                }
            }
            else {
                // Without a usable thumbnail the full image is used by the same rule, for example
                // 6000x4000 with max 300 gives rate 0.075 and output 450x300.
                int minImageSide = Math.min(imageWidth, imageHeight);
                if (minImageSide <= maxResolution) {
                    res = extractImageToPath(nativePtr, url) == 0;
                }
                else {
                    float rate = (float)maxResolution / (float)minImageSide;
                    res = extractScaledImageToPath(nativePtr, (int)(rate * imageWidth), (int)(rate * imageHeight), url) == 0;
                }
            }
        }

        // Removing the entry lets later calls for this source run again.
        synchronized (cachingThumbs) {
            cachingThumbs.remove(this.url);
        }

        return res;
    }

    /**
     * Can be called more than once: the handle is reset to 0 after it is destroyed, so
     * destroyParser runs once at most, and the cached sizes stay readable.
     */
    public void close() {
        this.metadata = null;
        if (this.nativePtr != 0) {
            destroyParser(this.nativePtr);
            this.nativePtr = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * The parameter is the output path for a generated preview, while this.url is the source;
     * returns null when a preview for the same source is already being made.
     */
    public Bitmap getPreviewImage(String url) {
        // max starts at 2048*2048 and becomes the screen width whenever that width is smaller, and
        // it is then compared with the pixel count width*height.
        int max = 2048 * 2048;
        int width = Setting.MAX_SCREEN_WIDTH;
        if (2048 * 2048 > width) {
            max = width;
        }

        boolean taging = false;
        // Uses the same check-then-add pattern as saveThumbnailToPath, but on the separate
        // cachingImages list, so a thumbnail job and a preview job for one Uri can run together.
        synchronized (cachingImages) {
            String cacheUrl = this.url.toString();
            for (Uri uri: cachingImages) {
                if (TextUtils.equals(cacheUrl, uri.toString())) {
                    taging = true;
                    break;
                }
            }

            if (!taging) {
                cachingImages.add(this.url);
            }
        }

        if (taging) {
            return null;
        }

        Bitmap bmp = null;
        // Small local non-raw files are decoded straight from the source path by BitmapFactory,
        // and nothing is written to the output path.
        if (!isRaw()
                && TextUtils.equals("file", this.url.getScheme())
                && getWidth() * getHeight() < max) {
            bmp = BitmapFactory.decodeFile(this.url.getPath());
        } else {
            // Every other case makes the output's parent folders and lets native code build the
            // preview, which is both written to url and returned.
            File imageFile = new File(url);
            imageFile.getParentFile().mkdirs();

            bmp = generatePreviewImageToPath(nativePtr, max, url);
        }

        // Runs on both branches, so the next request for this source is not refused.
        synchronized (cachingImages) {
            cachingImages.remove(this.url);
        }

        return bmp;
    }

    private native boolean isRaw(long nativePtr);

    /**
     * Returns the handle stored in nativePtr, and 0 on failure, as the checks elsewhere in this
     * class assume; tag callbacks into onEXIFTagParsed happen during parsing.
     */
    private native long initParser(Uri url);

    private native void destroyParser(long nativePtr);

    private native boolean hasImage(long nativePtr);

    private native int getImageWidth(long nativePtr);

    private native int getImageHeight(long nativePtr);

    private native int getThumbnailWidth(long nativePtr);

    private native int getThumbnailHeight(long nativePtr);

    private native Bitmap extractThumbnail(long nativePtr);

    /**
     * The int-returning path writers signal success with 0, which every caller in this class turns
     * into a boolean.
     */
    private native int extractThumbnailToPath(long nativePtr, Uri url);

    private native Bitmap extractScaledThumbnail(long nativePtr, int targetWidth, int targetHeight);

    private native int extractScaledThumbnailToPath(long nativePtr, int targetWidth, int targetHeight, Uri url);

    private native Bitmap extractImage(long nativePtr);

    private native int extractImageToPath(long nativePtr, Uri url);

    private native int extractScaledImageToPath(long nativePtr, int targetWidth, int targetHeight, Uri url);

    private native Bitmap extractScaledImage(long nativePtr, int targetWidth, int targetHeight);

    /**
     * Takes the output as a String path rather than a Uri, and returns the Bitmap it produced.
     */
    private native Bitmap generatePreviewImageToPath(long nativePtr, int maxResolution, String toPath);

    /**
     * Called with the file handle that native code passes to onEXIFTagParsed, plus an absolute
     * offset and a byte count; of the callers here, only the ISO SHORT branch checks the result
     * for null and for its length.
     */
    private native byte[] readStream(long nativePtr, long offset, int size);
}
