/*
 * Extracts a viewable image and a thumbnail from an already parsed TIFF-based file and writes them
 * to disk as JPEG or BMP. loadTiff must be called first: it stores the decoder and classifies the
 * file as Canon raw, Nikon DSLR (with its maker note parsed as a nested TIFF) or Nikon compact
 * from the Make and Model tags. storeImageToPath and storeThumbnailToPath then choose the
 * vendor-specific IFD for those flags, copy embedded JPEG bytes or convert uncompressed RGB strips
 * to BMP. They fall back to SubIFDs when no vendor branch applies. storeCachedImages chains these
 * through one temp file and shrinks the full image with BitmapFactory. The shared byte buffer and
 * per-file flags make one instance handle one file at a time.
 */
package com.mellaro.shared.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.common.Size;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.common.Version;
import com.mellaro.shared.image.bitmap.BitmapHeader;
import com.mellaro.shared.image.bitmap.BitmapInfoHeader;
import com.mellaro.shared.image.io.FileSystem;
import com.mellaro.shared.image.tiff.ImageDecoderDeprecated;
import com.mellaro.shared.image.tiff.Rational;
import com.mellaro.shared.image.tiff.TiffField;
import com.mellaro.shared.image.tiff.TiffIFD;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageUtils
{
    private static final String TAG = "ImageUtils";

    /**
     * Used squared as a pixel budget, not as a width limit: 2048 * 2048 = 4,194,304 pixels is the
     * largest area resizeCachedImage leaves unchanged.
     */
    private static int MAX_CACHE_IMAGE_WIDTH = 2048;
    private static int MAX_THUMB_IMAGE_WIDTH = 300;

    /**
     * Scratch buffer shared by extractDataToFile and by BitmapFactory as inTempStorage, so two
     * calls running at once on one instance would overwrite each other's data.
     */
    byte[] buffer = new byte[1024 * 32];

    /**
     * Reset by loadTiff and filled only for Nikon DSLR files, from bytes 6 and 7 of the maker note
     * header.
     */
    public Version version = new Version();

    private void throwUnsupportedFormatExcetion() throws UnsupportedFormatException
    {
        throw new UnsupportedFormatException();
    }

    private static final int COMPRESSION_NONE = 1; // dump mode
    private static final int COMPRESSION_CCITTRLE = 2; // CCITT modified Huffman RLE
    private static final int COMPRESSION_CCITTFAX3 = 3; // CCITT Group 3 fax encoding
    private static final int COMPRESSION_CCITTFAX4 = 4; // CCITT Group 4 fax encoding
    private static final int COMPRESSION_LZW = 5; // Lempel-Ziv  & Welch
    private static final int COMPRESSION_OJPEG = 6; // Original jpeg: useless
    private static final int COMPRESSION_JPEG = 7; // jpeg
    private static final int COMPRESSION_ADOBE_DEFLATE = 8; // Deflate
    private static final int COMPRESSION_NEXT = 32766; // NeXT 2-bit RLE
    private static final int COMPRESSION_CCITTRLEW = 32771; // #1 w/ word alignment
    private static final int COMPRESSION_PACKBITS = 32773; // Macintosh RLE
    private static final int COMPRESSION_THUNDERSCAN = 32809; // ThunderScan RLE
    private static final int COMPRESSION_IT8CTPAD = 32895; // IT8 CT w/padding
    private static final int COMPRESSION_IT8LW = 32896; // IT8 Linework RLE
    private static final int COMPRESSION_IT8MP = 32897; // IT8 Monochrome picture
    private static final int COMPRESSION_IT8BL = 32898; // IT8 Binary line art
    private static final int COMPRESSION_PIXARFILM = 32908; // Pixar 10 bit LZW
    private static final int COMPRESSION_PIXARLOG = 32909; // Pixar 11 bit ZIP
    private static final int COMPRESSION_DEFLATE = 32946; // Deflate
    private static final int COMPRESSION_DCS = 32947; // Kodak DCS encoding
    private static final int COMPRESSION_JBIG = 34661; // ISO JBIG
    private static final int COMPRESSION_SGILOG = 34676; // SGI log luminance RLE
    private static final int COMPRESSION_SGILOG24 = 34677; // SGI log 24-bit packed
    private static final int COMPRESSION_JP2000 = 34712; // Leadtools JPEG2000

    private static final int PHOTOMETRIC_MINISWHITE = 0; // min value is white
    private static final int PHOTOMETRIC_MINISBLACK = 1; // min value is black
    private static final int PHOTOMETRIC_RGB = 2; // RGB color model
    private static final int PHOTOMETRIC_PALETTE = 3; // color map indexed
    private static final int PHOTOMETRIC_MASK = 4; // $holdout mask
    private static final int PHOTOMETRIC_SEPARATED = 5; // !color separations
    private static final int PHOTOMETRIC_YCBCR = 6; // !CCIR 601
    private static final int PHOTOMETRIC_CIELAB = 8; // !1976 CIE L*a*b*
    private static final int PHOTOMETRIC_ICCLAB = 9; // ICC L*a*b*
    private static final int PHOTOMETRIC_ITULAB = 10; // ITU L*a*b*
    private static final int PHOTOMETRIC_CFA = 32803; // color filter array
    private static final int PHOTOMETRIC_LOGL = 32844; // CIE Log2(L)
    private static final int PHOTOMETRIC_LOGLUV = 32845; // CIE Log2(L) (u',v')
    private static final int PHOTOMETRIC_LINEARRAW = 34892; // Linear Raw

    /**
     * Set only by checkFileFormats from the Make and Model strings; they choose which IFD the
     * store methods read.
     */
    private boolean isCanonRaw;
    private boolean isNikonDSLR;
    private boolean isNikonDC;

    private ImageDecoderDeprecated tiff;
    /**
     * Nikon maker note parsed as a TIFF of its own, starting 10 bytes after the maker note offset;
     * null for other makes or when parsing failed.
     */
    private ImageDecoderDeprecated makerNote;

    public void loadTiff(ImageDecoderDeprecated tiff) throws Exception
    {
        // Every flag and the maker note are cleared before classification, so nothing carries over
        // from a file loaded earlier into the same instance.
        isCanonRaw = false;
        isNikonDSLR = false;
        isNikonDC = false;
        makerNote = null;
        version.setEmpty();

        this.tiff = tiff;

        checkFileFormats();
    }

    private void checkFileFormats()
    {
        TiffField field = null;
        String make = "", model = "";

        // Make (0x010f) and Model (0x0110) are read from the first IFD only; with no directories
        // both stay empty, so none of the vendor flags is set.
        int dircount = tiff.directories.size();
        TiffIFD ifd = null;
        if (dircount > 0)
        {
            ifd = tiff.directories.get(0);
            field = ifd.fieldWithTag(0x010f);
        }

        if (field != null && field.values.size() > 0)
            make = field.values.get(0).toString();

        if(ifd != null)
        {
            field = ifd.fieldWithTag(0x0110);
            if (field != null)
                model = field.values.get(0).toString();
        }

        // Matches the exact Make string, case-sensitive, so a different spelling of the same maker
        // leaves all Nikon flags false.
        if (TextUtils.equals("NIKON CORPORATION", make))
        {
            if (tiff.exifInfo != null)
            {
                field = tiff.exifInfo.fieldWithTag(0x927c);
                if (field != null)
                {
                    try
                    {
                        // Set before the header is read, so if the seek, read or nested parse
                        // throws, the file still counts as a Nikon DSLR but makerNote stays null.
                        isNikonDSLR = true;

                        // The MakerNote offset is relative to the TIFF base, so baseOffset is
                        // added to get an absolute file position.
                        long off = tiff.baseOffset + field.offset;

                        // maker note header: version in bytes 6 and 7, embedded TIFF after 10 bytes
                        tiff.fileStream.seek(off);
                        byte[] header = new byte[10];
                        tiff.fileStream.read(header, 0, header.length);

                        version.major = header[6];
                        version.minor = header[7];

                        makerNote = new ImageDecoderDeprecated(tiff.fileStream, off + 10);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        // Make must be exactly "NIKON", and Model must start with "COOLPIX" or with "E", as in
        // "E5000".
        if (TextUtils.equals("NIKON", make) && (model.startsWith("COOLPIX") || model.startsWith("E")))
            isNikonDC = true;

        if (TextUtils.equals("Canon", make))
            isCanonRaw = true;
    }


    /**
     * Writes the full image to one temp file, shrinks it in place, renames it to imagePath, then
     * reuses the same temp path for the thumbnail and renames that to thumbPath. The thumbnail
     * step must come after the first rename, because storeThumbnailToPath deletes and recreates
     * the temp file. The result is true only when both images were stored. A failed resize returns
     * false before anything is renamed. An exception ends in false whatever was already written.
     */
    public boolean storeCachedImages(String thumbPath, String imagePath)
    {
        boolean success = false, result = false;
        try
        {
            Setting.instance();
            String tmpPath = Setting.getDataDir() + "/tmp.dat";
            File tmpFile = new File(tmpPath);
            result = storeImageToPath(tmpPath);
            if (result)
            {
                result = resizeCachedImage(tmpPath);
                if (!result)
                    return false;
                tmpFile.renameTo(new File(imagePath));

                // success is assigned here, so when the image step fails it stays false and the
                // method returns false even though result is checked too.
                if (success = storeThumbnailToPath(tmpPath))
                    tmpFile.renameTo(new File(thumbPath));
            }
            else
                Log.d(TAG, "");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result && success;
    }

    /**
     * Shrinks the file at path until it has at most 4,194,304 pixels. First it decodes only the
     * bounds. Next it re-encodes it with a power-of-two inSampleSize, and finally resizeImage
     * scales the rest exactly. For example, 6000x4000 is 24,000,000 pixels, ratio 5.72. One loop
     * pass gives ratio 1.43 and sample 2, so decoding gives 3000x2000 (6,000,000 pixels). Then
     * sqrt(1.43) = 1.196, and the final size is 2508x1672.
     */
    private boolean resizeCachedImage(String path) throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path, options);

        float maxPixels = MAX_CACHE_IMAGE_WIDTH * MAX_CACHE_IMAGE_WIDTH, pixels = options.outWidth * options.outHeight;
        int sample = 1, width = options.outWidth, height = options.outHeight;
        float ratio = pixels / maxPixels;
        if (ratio <= 1)
            return true;

        // Each doubling of the sample size divides the pixel count by 4. It stops below 2.9, so
        // ratios between 1 and 2.9 skip subsampling and go straight to the exact resize.
        while (ratio > 2.9)
        {
            ratio /= 4;
            sample *= 2;
        }

        if (sample > 1)
        {
            // The second decode reads pixels for real; the file is then replaced with a JPEG at
            // quality 80, and width, height and pixels are taken from the decoded bitmap rather
            // than from the bounds.
            options.inJustDecodeBounds = false;
            options.inTempStorage = buffer;
            options.inSampleSize = sample;

            bitmap = BitmapFactory.decodeFile(path, options);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = width * height;

            File ffile = new File(path);
            ffile.delete();
            ffile.createNewFile();

            FileOutputStream out = new FileOutputStream(ffile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            bitmap.recycle();
        }

        // When no subsampling happened, pixels and the size still hold the original bounds, so
        // this check repeats the first one with the same numbers.
        ratio = pixels / maxPixels;
        if (ratio <= 1)
            return true;

        // The square root turns the area ratio into a per-side divisor, so the result keeps the
        // aspect ratio and lands near 4,194,304 pixels.
        ratio = (float)Math.sqrt(ratio);

        return resizeImage(path, new Size((int)(width / (double) ratio), (int)(height / (double) ratio)));
    }

    /**
     * Deletes and recreates the file at path, then picks a source by vendor flag. Canon files with
     * exactly 4 IFDs copy the JPEG bytes from IFD 1. Nikon DSLR files use the preview IFD named in
     * the maker note, or else a BMP built from IFD 0. Nikon compact files use IFD 0. Any other
     * case, including Canon with a different IFD count, returns false.
     */
    public boolean storeThumbnailToPath(String path)
    {
        try
        {
            File ffile = new File(path);
            ffile.delete();
            ffile.createNewFile();

            if (isCanonRaw)
            {
                // Tags 0x201 and 0x202 give the embedded JPEG's offset and byte length.
                if (tiff.directories.size() == 4)
                {
                    TiffIFD ifd = tiff.directories.get(1);
                    TiffField offset = ifd.fieldWithTag(0x201);
                    TiffField size = ifd.fieldWithTag(0x202);
                    long offsetValue = offset.longValue();
                    int sizeValue = (int) size.longValue();

                    return extractDataToFile(tiff.fileStream, offsetValue, sizeValue, path);
                }
            }

            if (isNikonDSLR)
            {
                // Tag 0x0011 in the maker note's first IFD points to a further IFD; its offsets
                // are relative to the maker note base.
                TiffField field = makerNote != null ? makerNote.directories.get(0).fieldWithTag(0x0011) : null;
                if (field != null)
                {
                    TiffIFD ifd = makerNote.readDirectory(makerNote.baseOffset + field.offset);
                    // The offset has baseOffset added, but the length does not, because it is a
                    // byte count rather than a position.
                    long offset = ifd.fieldWithTag(0x201).offset + makerNote.baseOffset;
                    long size = ifd.fieldWithTag(0x202).offset;

                    return extractDataToFile(makerNote.fileStream, offset, size, path);
                }
                else
                    Log.d(TAG, "");

                // Reached only when the maker note has no 0x0011 entry, including when makerNote
                // is null.
                return extractBitmapToFile(tiff.directories.get(0), path);
            }
            else if (isNikonDC)
            {
                return extractImageDataToFile(tiff.directories.get(0), path);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes uncompressed 24-bit RGB strips as a BMP: a 14-byte file header, a 40-byte info
     * header, then the rows written bottom-up as BGR, each padded to 4 bytes. Any other
     * photometric, compression or bit depth returns false.
     */
    private boolean extractBitmapToFile(TiffIFD ifd, String path) throws Exception
    {
        // Photometric 262 and compression 259 are read before anything else, so non-RGB or
        // compressed data returns false without touching the output file.
        int photometric = (int) ifd.fieldWithTag(262).longValue();
        int compression = (int) ifd.fieldWithTag(259).longValue();
        if (photometric != PHOTOMETRIC_RGB)
            return false;

        if (compression != COMPRESSION_NONE)
            return false;

        TiffField offset = ifd.fieldWithTag(273);
        TiffField size = ifd.fieldWithTag(279);

        BitmapHeader bmp = new BitmapHeader();
        BitmapInfoHeader info = new BitmapInfoHeader();

        Rational xResolution = (Rational) ifd.fieldWithTag(282).values.get(0);
        Rational yResolution = (Rational) ifd.fieldWithTag(283).values.get(0);

        int resolutionUnit = (int) ifd.fieldWithTag(296).longValue();

        int width = (int) ifd.fieldWithTag(256).longValue();
        int height = (int) ifd.fieldWithTag(257).longValue();
        int bitsPerPixel = 0;

        // Adds the BitsPerSample values together, so 8, 8, 8 gives 24; any other total returns
        // false.
        for (Object color : ifd.fieldWithTag(258).values)
            bitsPerPixel += Utils.convertObjectToInt(color);

        if (bitsPerPixel != 24)
            return false;

        long bitmapSize = 0;
        // Total of all strip byte counts; it sizes the data array that holds the whole image.
        for (Integer block : (List<Integer>) (List) size.values)
            bitmapSize += block.intValue();

        // Each BMP row is rounded up to a multiple of 4 bytes: width 100 gives 300 bytes, width
        // 101 gives (303 + 3) & ~3 = 304.
        int rowSize = (width * 3 + 3) & ~3;
        long imageSize = (long) rowSize * height;

        // 19778 is 0x4D42, which is written little-endian as 'B','M'. Pixel data starts at 54
        // bytes, so padded rows totalling 1,000,000 bytes give a size of 1,000,054.
        bmp.type = 19778; // "BM"
        bmp.bitmapOffset = 14 + 40;
        bmp.size = bmp.bitmapOffset + imageSize;

        info.headerSize = 40;
        info.bitmapSize = imageSize;
        info.compression = 0;
        info.width = width;
        info.height = height;
        info.bitsPerPixel = (short) bitsPerPixel;
        info.planes = 1;

        // Resolution unit 2 is per inch and 3 is per centimetre, so the scale converts to per
        // metre: 300 dpi becomes 300 * 39.37 = 11811 pixels per metre. Any other unit uses the raw
        // value.
        float scale = 1.0f;
        if (resolutionUnit == 2)
            scale = 39.37f;
        else if (resolutionUnit == 3)
            scale = 100.0f;

        info.xPelsPerMeter = (int) (xResolution.fraction * scale);
        info.yPelsPerMeter = (int) (yResolution.fraction * scale);

        boolean result = true;
        FileOutputStream out = null;
        try
        {

            File ffile = new File(path);
            ffile.delete();
            ffile.createNewFile();

            out = new FileOutputStream(ffile);
            out.write(bmp.toBytes());
            out.write(info.toBytes());

            byte[] buffer = new byte[1024 * 32];
            // All strips are read into one array in file order, so rows must lie back to back with
            // no padding, width * 3 bytes each.
            byte[] data = new byte[(int) bitmapSize];
            int pos = 0;
            FileSystem fs = tiff.fileStream;

            // Reads each strip in chunks of at most 32 KiB into data, pairing StripOffsets and
            // StripByteCounts by index.
            for (int i = 0; i < offset.count; i++)
            {
                long blockOffset = ((Integer) offset.values.get(i)).intValue();
                long blockSize = ((Integer) size.values.get(i)).intValue();

                fs.seek(blockOffset);
                long length = 0;
                while (length < blockSize)
                {
                    int len = (int) (blockSize - length);
                    if (len > buffer.length)
                        len = buffer.length;
                    fs.read(buffer, 0, len);
                    System.arraycopy(buffer, 0, data, pos, len);
                    pos += len;
                    length += len;
                }
                // The inner loop counts requested bytes, so length always reaches blockSize there;
                // a failed read ends the loop through the catch instead.
                if (length != blockSize)
                {
                    result = false;
                    break;
                }
            }

            if (result)
            {
                byte[] row = new byte[rowSize];
                for (int y = height - 1; y >= 0; y--)
                {
                    // The source row starts at y * width * 3 in the packed RGB data; bytes 0 and 2
                    // of each pixel are swapped to give BGR.
                    int src = y * width * 3;
                    for (int x = 0; x < width; x++)
                    {
                        row[x * 3] = data[src + x * 3 + 2];
                        row[x * 3 + 1] = data[src + x * 3 + 1];
                        row[x * 3 + 2] = data[src + x * 3];
                    }
                    out.write(row);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including an array index past data, turns the result into false; the
            // finally block still closes the stream.
            result = false;
        }
        finally
        {
            if (out != null)
                out.close();
        }

        return result;
    }

    /**
     * Tries a vendor-specific source first. Canon with 4 IFDs copies the strip data of IFD 0
     * (0x111 offsets, 0x117 byte counts). Nikon files use the first SubIFD when there are at least
     * two. A vendor branch whose check passes returns its result directly. Only a failed check or
     * an exception moves on to the generic SubIFDs path below.
     */
    public boolean storeImageToPath(String path)
    {
        File ffile;

        try
        {
            ffile = new File(path);
            ffile.delete();
            ffile.createNewFile();

            if (isCanonRaw && tiff.directories.size() == 4)
            {
                TiffIFD ifd = tiff.directories.get(0);
                TiffField offset = ifd.fieldWithTag(0x111);
                TiffField size = ifd.fieldWithTag(0x117);
                long offsetValue = offset.longValue();
                int sizeValue = (int) size.longValue();

                return extractDataToFile(tiff.fileStream, offsetValue, sizeValue, path);
            }
            else if (isNikonDSLR)
            {
                if (tiff.directories.get(0).subIFDs.size() >= 2)
                    return extractImageDataToFile(tiff.directories.get(0).subIFDs.get(0), path);
            }
            else if (isNikonDC)
            {
                if (tiff.directories.get(0).subIFDs.size() >= 2)
                    return extractImageDataToFile(tiff.directories.get(0).subIFDs.get(0), path);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Generic path: reads every IFD listed in the SubIFDs tag (0x014a), sorts them with
        // TiffIFD's own ordering and uses the first one.
        if (tiff.directories.size() > 0)
        {
            TiffIFD rootIFD = tiff.directories.get(0);
            try
            {
                TiffField field = rootIFD.fieldWithTag(0x014a);
                if (field != null && field.count > 0)
                {
                    List<TiffIFD> ifds = new ArrayList<TiffIFD>();
                    for (int i = 0; i < field.count; i++)
                    {
                        Object value = field.values.get(i);
                        // Masks the entry to its unsigned width: a Short of -1 becomes 65535, an
                        // Integer uses 32 bits, and any other Number keeps all 64 bits through the
                        // -1 mask.
                        long offset = ((Number) value).longValue() & (value instanceof Short ? 0xffffl : value instanceof Integer ? 0xffffffffl : -1l);
                        ifds.add(tiff.readDirectory(offset));
                    }

                    Collections.sort(ifds);
                    TiffIFD ifd = ifds.get(0);

                    int compression = (int) ifd.fieldWithTag(259).longValue();

                    // JPEG-style data (old JPEG, JPEG, JPEG 2000) is copied byte for byte; any
                    // other compression goes to decodeImage.
                    if (compression == COMPRESSION_JPEG || compression == COMPRESSION_OJPEG || compression == COMPRESSION_JP2000)
                        return extractImageDataToFile(ifd, path);

                    return decodeImage(ifd, path);
                }
            }
            catch (Exception ex)
            {
            }
        }

        return false;
    }

    /**
     * Copies size bytes from offset in chunks no larger than the shared 32 KiB buffer. length
     * counts bytes requested from read, so the result is true only when the loop reached size
     * without an exception. A size of 0 writes an empty file and returns true.
     */
    private boolean extractDataToFile(FileSystem fileStream, long offset, long size, String path)
    {
        long length = 0;
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(new File(path));

            fileStream.seek(offset);
            while (length < size)
            {
                long len = size - length;
                if (len > buffer.length)
                    len = buffer.length;
                fileStream.read(buffer, 0, (int) len);
                out.write(buffer, 0, (int) len);
                length += len;
            }
        }
        catch (Exception e)
        {
        }
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (Exception ex)
            {

            }
        }
        return length == size;
    }

    /**
     * Overwrites file with a JPEG at quality 80 of size s. ThumbnailUtils.extractThumbnail scales
     * and centre-crops to exactly that size, so an s with a different aspect ratio than the image
     * loses its edges. Any exception, including a file that fails to decode, returns false.
     */
    public boolean resizeImage(String file, Size s)
    {
        try
        {
            Bitmap bitmap;
            bitmap = BitmapFactory.decodeFile(file);
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, s.width, s.height);
            bitmap.recycle();

            File ffile = new File(file);
            ffile.delete();
            ffile.createNewFile();

            FileOutputStream out = new FileOutputStream(ffile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            thumbnail.recycle();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void updateMediaMetadata(MediaMetadata metadata)
    {
    }

    /**
     * Prefers an embedded JPEG (0x201 offset, 0x202 length). Without one, only uncompressed RGB
     * (compression 1, photometric 2) is converted to BMP; everything else returns false.
     */
    private boolean extractImageDataToFile(TiffIFD ifd, String path) throws Exception
    {
        TiffField field;
        long offset, size;

        field = ifd.fieldWithTag(0x201);
        TiffField field2 = ifd.fieldWithTag(0x202);

        if (field != null && field2 != null)
        {
            offset = field.longValue();
            size = field2.longValue();

            return extractDataToFile(tiff.fileStream, offset, size, path);
        }

        field = ifd.fieldWithTag(0x103);
        field2 = ifd.fieldWithTag(0x106);

        if (field != null && field2 != null)
        {
            int compression = (int) field.longValue();
            int photometricInterpretation = (int) field2.longValue();

            if (compression == 0x01 && photometricInterpretation == 0x02)
                return extractBitmapToFile(ifd, path);
        }

        return false;
    }

    /**
     * Scales src down in place so its area is at most presize, keeping the aspect ratio. For
     * example, 4000x3000 with presize 3,000,000 gives scale sqrt(0.25) = 0.5, so the result is
     * 2000x1500. The caller's object is changed and returned, the compound assignment truncates to
     * int, and a zero side or a scale above 1 returns src unchanged.
     */
    Size getMaxSize(Size src, int presize)
    {
        if (src.width == 0 || src.height == 0)
            return src;

        double scale = Math.sqrt((double) presize / ((double) src.width * src.height));
        if (scale > 1)
            return src;

        src.height *= scale;
        src.width *= scale;

        return src;
    }

    /**
     * Chooses a decoder by photometric interpretation; any value not listed returns false.
     */
    private boolean decodeImage(TiffIFD ifd, String path) throws Exception
    {
        int photometric = (int) ifd.fieldWithTag(262).longValue();
        int tiffCompression = (int) ifd.fieldWithTag(259).longValue();

        if (photometric <= 1)
        {
            // 0x8005 is 32773, the PackBits value. Min-is-white or min-is-black images with 4 or 8
            // bits per sample go to the gray decoder; any other case takes the bilevel one.
            if (tiffCompression == 0x01 || tiffCompression == 0x8005)
            {
                int bitPerPixel = (int) ifd.fieldWithTag(258).longValue();
                if (bitPerPixel == 4 || bitPerPixel == 8)
                    return decodeGrayImage(ifd, path);
            }
            return decodeBilevelImage(ifd, path);
        }
        else if (photometric == PHOTOMETRIC_RGB)
            return decodeRGBImage(ifd, path);
        else if (photometric == PHOTOMETRIC_PALETTE)
            return decodePaletteColorImage(ifd, path);
        else if (photometric == PHOTOMETRIC_CFA)
            return decodeCFAImage(ifd, path);
        else if (photometric == PHOTOMETRIC_LINEARRAW)
            return decodeLinearRawImage(ifd, path);

        return false;
    }

    private boolean decodeCFAImage(TiffIFD ifd, String path)
    {
        return false;
    }

    private boolean decodeBilevelImage(TiffIFD ifd, String path)
    {
        return false;
    }

    private boolean decodeGrayImage(TiffIFD ifd, String path)
    {
        return false;
    }

    private boolean decodePaletteColorImage(TiffIFD ifd, String path)
    {
        return false;
    }

    private boolean decodeRGBImage(TiffIFD ifd, String path)
    {
        return false;
    }

    private boolean decodeLinearRawImage(TiffIFD ifd, String path)
    {
        return false;
    }
}
