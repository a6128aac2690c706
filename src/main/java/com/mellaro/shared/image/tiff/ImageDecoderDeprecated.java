/*
 * Parses the TIFF structure of a TIFF or BigTIFF file, or of a JPEG's Exif block, into TiffIFD
 * directories. The one-argument constructor checks the first two bytes. On a JPEG SOI marker,
 * parseJPEG walks the segments to the Exif APP1 segment and sets baseOffset to just past its
 * header, and every TIFF offset is then added to baseOffset. parse reads the TiffHead and follows
 * the chain of IFDs, including SubIFDs from tag 0x014A. It then reads the Exif (0x8769) and GPS
 * (0x8825) directories. readDirectory reads the raw entries and loadFieldsInfo turns each entry's
 * inline or out-of-line bytes into typed values, all through the one shared fileStream position.
 */
package com.mellaro.shared.image.tiff;

import android.text.TextUtils;

import com.mellaro.shared.image.io.FileSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageDecoderDeprecated {
    private TiffHead head;
    public List<TiffIFD> directories = new ArrayList<TiffIFD>();
    // specific tiff IFD
    public TiffIFD exifInfo = null;
    public TiffIFD gpsInfo = null;
    public TiffIFD makerNoteInfo;
    public TiffIFD thumbnailInfo = null;

    public static final byte JPEG_TAG_SOI = (byte) 0xD8; // SOI 文件头
    public static final byte JPEG_TAG_DQT = (byte) 0xDB; // DQT 定义量化表
    public static final byte JPEG_TAG_APP0 = (byte) 0xE0; // APP0 JFIF/JFXX
    public static final byte JPEG_TAG_DHT = (byte) 0xC4; // DHT 定义Huffman表
    public static final byte JPEG_TAG_APP1 = (byte) 0xE1; // APP1 Exif
    public static final byte JPEG_TAG_APP2 = (byte)0xE2; 
    public static final byte JPEG_TAG_APP13 = (byte) 0xED;
    public static final byte JPEG_TAG_COM = (byte) 0xFE;
    public static final byte JPEG_TAG_EOI = (byte) 0xD9;

    long fileSize = 0;
    public long baseOffset = 0;
    public boolean isJpeg = false;
    public FileSystem fileStream;

    /**
     * This constructor takes baseOffset from the caller and skips JPEG detection, so isJpeg stays
     * false.
     */
    public ImageDecoderDeprecated(FileSystem fileSystem, long baseOffset) throws Exception {
        super();
        this.fileSize = fileSystem.fileSize;
        this.baseOffset = baseOffset;
        this.fileStream = fileSystem;
        this.parse();
    }

    public ImageDecoderDeprecated(FileSystem fileStream) throws Exception {
        super();
        this.fileStream = fileStream;
        this.fileSize = fileStream.fileSize;
        if(fileSize < 4){
            throw new Exception("Invalid file");
        }
        byte[] cache = new byte[4];
        // This read leaves the stream at offset 2, just past the SOI marker, which is where
        // parseJPEG continues. parse seeks back on its own for other files.
        this.fileStream.read(cache, 0, 2);
        boolean isJpeg = cache[0] == (byte)0xFF && cache[1] == JPEG_TAG_SOI;
        if (isJpeg) {
            this.parseJPEG();
            this.isJpeg = true;
        } else {
            this.baseOffset = 0;
        }
        this.parse();
    }

    /**
     * Returns the text before the first NUL within length bytes, decoded as UTF-8. For example,
     * the bytes "ab\0c" with length 4 give "ab".
     */
    public String getStringLength(byte[] buffer, int offset, int length) throws UnsupportedEncodingException {
        int len = length;
        for (int i = offset; i < offset + length; i++) {
            if (buffer[i] == 0) {
                len = i - offset;
                break;
            }
        }
        return new String(buffer, offset, len, "UTF-8");
    }

    private void loadFieldsInfo(TiffIFD directory) throws IOException {
        ByteBuffer buffer = null;
        byte[] cache = null;

        for (TiffField field : directory.fields) {
            long bytesCount = field.bytesCount();
            // Fields marked rawFormat with more than 8 bytes keep their existing values.
            if (bytesCount > 8 && field.rawFormat) continue;
            if (bytesCount < 0) continue;
            // A value is inline when it fits in the entry's offset slot, which holds 4 bytes for
            // classic TIFF and 8 for BigTIFF.
            boolean inlineValue = this.head.bigTiff ? bytesCount <= 8 : bytesCount <= 4;
            if (!inlineValue && (bytesCount > Integer.MAX_VALUE || bytesCount > this.fileSize)) continue;

            // The cache is shared across fields and only ever grows. Its minimum of 8 bytes leaves
            // room for putLong.
            if (cache == null || cache.length < bytesCount) {
                //at least 8 bytes data,for bigTiff
                int buffer_len = (int) bytesCount < 8 ? 8 : (int) bytesCount;
                cache = new byte[buffer_len];
                buffer = ByteBuffer.wrap(cache);
                buffer.order(this.head.byteOrder);
            }

            //parse raw data
            if (this.head.bigTiff && bytesCount <= 8) {
                buffer.clear();
                buffer.putLong(field.offset);
            } else if (!this.head.bigTiff && bytesCount <= 4) {
                buffer.clear();
                buffer.putInt((int) field.offset);
            } else {
                // Out-of-line values sit at field.offset, measured from the TIFF header, so
                // baseOffset is added.
                fileStream.seek(field.offset + this.baseOffset);
                fileStream.read(cache, 0, (int) bytesCount);
            }
            // Resets the position to 0, so the typed reads start at the first value.
            buffer.clear();
            field.values.clear();

            /* 字符串 */
            if (field.type == 2) {
                String string = getStringLength(cache, 0, (int) bytesCount);
                field.values.add(string);
            } else {
                boolean parseSuccess = true;
                for (int i = 0; i < field.count; i++) {
                    switch (field.type) {
                        // SHORT, SSHORT
                        case 3:
                        case 8: {
                            short s = buffer.getShort();
                            field.values.add(s);
                            break;
                        }
                        // LONG, SLONG, IFD
                        case 4:
                        case 9:
                        case 13: {
                            int s = buffer.getInt();
                            field.values.add(s);
                            break;
                        }
                        // RATIONAL, SRATIONAL
                        case 5:
                        case 10: {
                            int numerator = buffer.getInt();
                            int denominator = buffer.getInt();

                            Rational rational = new Rational();
                            // Both parts are kept as unsigned 32-bit values, for SRATIONAL as
                            // well.
                            rational.fraction = 0xFFFFFFFFL & numerator;
                            rational.denominator = 0xFFFFFFFFL & denominator;
                            field.values.add(rational);
                            break;
                        }
                        // FLOAT
                        case 11: {
                            float s = buffer.getFloat();
                            field.values.add(s);
                            break;
                        }
                        // DOUBLE
                        case 12: {
                            double s = buffer.getDouble();
                            field.values.add(s);
                            break;
                        }
                        // LONG8, SLONG8, IFD8
                        case 16:
                        case 17:
                        case 18: {
                            long s = buffer.getLong();
                            field.values.add(s);
                            break;
                        }

                        default:
                            parseSuccess = false;
                            break;
                    }

                    // Any type not listed, including type 1, stores the whole run of bytes once as
                    // a single byte[] and ends the loop. For example, a type 7 field with count 10
                    // gives one 10-byte array.
                    if (!parseSuccess) {
                        byte[] data = new byte[(int) bytesCount];
                        for (int j = 0; j < bytesCount; j++) {
                            data[j] = cache[j];
                        }
                        field.values.add(data);
                        break;
                    }
                }
            }
        }
    }


    @SuppressWarnings("NumericOverflow")
    private void parse() throws Exception {
        /** parse file header */
        fileStream.seek(this.baseOffset + 0);
        byte[] buffer = new byte[TiffHead.bufferLength()];
        fileStream.read(buffer, 0, buffer.length);
        this.head = new TiffHead(buffer, 0);

        // Reads and discards the 4 bytes after the header. The buffer is not used afterwards, and
        // readDirectory seeks to the IFD itself.
        if (!this.isJpeg && this.head.firstIFD == 0x10) {
            fileStream.read(buffer, 0, 4);
        }

        long offset = this.head.firstIFD + this.baseOffset;
        this.directories.clear();
        // Stops a nextIFD chain that points back to an offset already read. For example, an IFD at
        // 8 whose nextIFD is 8 ends the loop on the second pass.
        Set<Long> visitedOffsets = new HashSet<>();
        TiffIFD directory;
        do {
            if (!visitedOffsets.add(offset)) {
                break;
            }
            /** parse IFD directory */
            directory = readDirectory(offset);
            directories.add(directory);
            loadFieldsInfo(directory);

            /** find sub IFDs */
            TiffField field = directory.fieldWithTag(0x014A);
            if (field != null) {
                int counts = (int) field.count;
                for (int i = 0; i < counts; i++) {
                    // SubIFD pointers are relative to the TIFF header. pointerValue reads them as
                    // unsigned.
                    TiffIFD subDirectory = readDirectory(this.baseOffset + pointerValue(field.values.get(i)));
                    directory.subIFDs.add(subDirectory);
                    loadFieldsInfo(subDirectory);
                }
            }
            // The loop ends when nextIFD is 0.
            offset = directory.nextIFD + this.baseOffset;
        } while (directory.nextIFD != 0);

        /** check special iFD */
        for (TiffIFD dir : directories) {
            TiffField field = dir.fieldWithTag(0x8769);
            // Only the first directory that carries each tag is used.
            if (this.exifInfo == null && field != null) {
                long exifIFDOffset = pointerValue(field.values.get(0));
                this.exifInfo = readDirectory(exifIFDOffset + this.baseOffset);
            }

            field = dir.fieldWithTag(0x8825);
            if (this.gpsInfo == null && field != null) {
                long gpsIFDOffset = pointerValue(field.values.get(0));
                this.gpsInfo = readDirectory(gpsIFDOffset + this.baseOffset);
            }
        }

        if (this.exifInfo != null) {
            loadFieldsInfo(this.exifInfo);
        }
        if (this.gpsInfo != null) {
            loadFieldsInfo(this.gpsInfo);
        }
    }

    // SHORT and LONG pointers are unsigned; LONG8 and IFD8 pointers are used as they are.
    private static long pointerValue(Object value) {
        // Example: Short -1 gives 65535, Integer -1 gives 4294967295, and a Long passes through
        // unchanged because the mask is -1.
        long mask = value instanceof Short ? 0xFFFFL : value instanceof Integer ? 0xFFFFFFFFL : -1L;
        return ((Number) value).longValue() & mask;
    }

    public TiffIFD readDirectory(long offset) throws Exception {
        byte[] buffer = new byte[8];

        ByteBuffer pbuff = ByteBuffer.wrap(buffer);
        pbuff.order(this.head.byteOrder);
        fileStream.seek(offset);

        //parse IFD entries(TIFF)/
        fileStream.read(buffer, 0, this.head.bigTiff ? 8 : 2);
        // The classic count is masked, so counts above 32767 do not turn negative.
        int nEntries = this.head.bigTiff ? (int) pbuff.getLong() : pbuff.getShort() & 0xFFFF;

        int size = this.head.bigTiff ? TiffField.BIGTIFF_BUFFER_LENGTH : TiffField.BUFFER_LENGTH;
        byte[] fieldBuffer = new byte[nEntries * size];
        // All entries are read as one block of nEntries * size bytes, which leaves the stream at
        // the nextIFD field.
        fileStream.read(fieldBuffer, 0, fieldBuffer.length);

        TiffIFD directory = new TiffIFD();
        for (int i = 0; i < nEntries; i++) {
            TiffField field = new TiffField(fieldBuffer, i * size, head);
            directory.fields.add(field);
        }

        // nextIFD is decoded from position 0 of the same 8-byte buffer.
        pbuff.clear();

        if (this.head.bigTiff) {
            fileStream.read(buffer, 0, 8);
            directory.nextIFD = pbuff.getLong();
        } else {
            fileStream.read(buffer, 0, 4);
            directory.nextIFD = pbuff.getInt() & 0xFFFFFFFFL;
        }
        // Decoding out-of-line values moves the stream position, which is why this runs only after
        // nextIFD has been read.
        loadFieldsInfo(directory);
        return directory;
    }

    /**
     * 当传入一个jpg格式图片时,需要先解析Exif头,用于定位TIFF header 开始位置<p>
     * 如果图片有正常的Exif 标签,则它是图片文件偏移之后的JPEG_CTRL_APP1标签,Exif 标签
     * 的包含EXIF格式,字节顺序和同样选定的TIFF IFD
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void parseJPEG() throws Exception {
        byte[] cache = new byte[4];
        ByteBuffer buffer = ByteBuffer.wrap(cache);
        buffer.order(ByteOrder.BIG_ENDIAN);

        while (true) {
            fileStream.read(cache, 0, 2);
            buffer.clear();

            // The buffer is read from position 0, where the 2-byte marker was just stored.
            byte header = buffer.get();
            byte tag = buffer.get();
            boolean isValidTag = (header == (byte)0xFF);
            if(!isValidTag){
                throw new Exception("Invalid JPEG tag");
            }
            // SOI markers have no length field, so only the marker itself is consumed.
            if(tag == JPEG_TAG_SOI){
                continue;
            }

            /** not process image data **/
            boolean isNotFollowedData = (tag == (byte) 0xDA); // SOS 扫描开始
            // Reaching SOS (0xDA) before an APP1 segment means there is no Exif block.
            if(isNotFollowedData){
                throw new Exception("Found no EXIF");
            }

            /** check EXIF **/
            fileStream.read(cache, 2, 2);
            int len = (buffer.getShort() & 0xFFFF) - 2;
            if(len < 0){
                throw new Exception("Invalid JPEG tag");
            }
            boolean isValidExifTag = (tag == JPEG_TAG_APP1);
            if(isValidExifTag){
                // The payload must hold at least the 6-byte "Exif\0\0" header.
                if (len < 6) {
                    throw new Exception("Invalid EXIF tag");
                }

                byte[] ctrlBuf = new byte[6];
                fileStream.read(ctrlBuf, 0, 6);

                String exifHeadString = new String(ctrlBuf, 0, 4, "UTF-8");
                boolean isExif = TextUtils.equals("Exif", exifHeadString);
                if(!isExif || ctrlBuf[4] != 0 || ctrlBuf[5] != 0){
                    throw new Exception("Invalid EXIF tag");
                }
                // After the break, the stream sits just past the 6-byte header, which is the start
                // of the TIFF header.
                break;
            }
            // Other segments are skipped by their payload length.
            fileStream.skip(len);
        }

        this.baseOffset = this.fileStream.fileOffset;
    }
}
