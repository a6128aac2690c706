/*
 * Decodes one fixed 80-byte little-endian object record into public fields and turns the result
 * into a FileItem. load walks the record from a given offset and returns the array index just past
 * it. load leaves name unchanged, so toFileItem copies whatever name already holds, or null if
 * nothing set it. The FileItem links back to this object through info, and its URL is built from
 * the client host, storageId and Id.
 */
package com.mellaro.shared.dslr.core;

import com.mellaro.shared.common.FileItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.TimeZone;

public class PTPObjectInfo {
    public int Id, storageId;
    public int parentObject;
    public short objectFormat;
    public short protectionStatus;
    public long objectCompressedSize;
    public short thumbFormat;
    public int thumbCompressedSize;
    public int thumbPixWidth, thumbPixHeight;
    public int imagePixWidth, imagePixHeight;
    public int imageBitDepth;
    public short associationType;
    public int associationDesc;
    public int sequenceNumber;
    public int filenameLength;
    public long captureDate, modificationDate;
    public Object tag;
    public String name;

    /**
     * 80 is the total width load reads: twelve 4-byte ints, four 2-byte shorts and three 8-byte
     * longs, 48 + 8 + 24; keep the two in step if a field is added.
     */
    public int bufferLength() {
        return 80;
    }

    /**
     * Fields are read in wire order, storageId before Id, although they are declared the other way
     * round. Nothing checks the length, so fewer than 80 bytes after offset makes a getter throw
     * BufferUnderflowException. The wrapped buffer's position starts at offset, so the result is
     * an absolute index: offset 12 returns 92.
     */
    public int load(byte[] buffer, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        storageId = bb.getInt();
        this.Id = bb.getInt();
        parentObject = bb.getInt();
        objectFormat = bb.getShort();
        protectionStatus = bb.getShort();
        objectCompressedSize = bb.getLong();
        thumbFormat = bb.getShort();
        thumbCompressedSize = bb.getInt();
        thumbPixWidth = bb.getInt();
        thumbPixHeight = bb.getInt();
        imagePixWidth = bb.getInt();
        imagePixHeight = bb.getInt();
        imageBitDepth = bb.getInt();
        associationType = bb.getShort();
        associationDesc = bb.getInt();
        sequenceNumber = bb.getInt();
        captureDate = bb.getLong();
        modificationDate = bb.getLong();
        filenameLength = bb.getInt();
        return bb.position();
    }

    public FileItem toFileItem() {
        FileItem fi = new FileItem();
        fi.info = this;
        fi.isDirectory = objectFormat == OFC.PTP_OFC_Association;
        fi.fileSize = objectCompressedSize;
        TimeZone zone = TimeZone.getDefault();
        if (zone.inDaylightTime(new Date(captureDate * 1000))) {
            zone.getDSTSavings();
        }
        zone.getRawOffset();
        // The stored dates are multiplied by 1000, so they are taken as seconds and turned into
        // the milliseconds Date expects; 60 becomes 60000 ms.
        fi.createdDate = new Date(captureDate * 1000);
        fi.modifiedDate = new Date(modificationDate * 1000);
        DSLRClient.instance();
        fi.url = DSLRClient.getPTPUrl(DSLRClient.host(), storageId, Id);
        fi.name = name;
        return fi;
    }
}
