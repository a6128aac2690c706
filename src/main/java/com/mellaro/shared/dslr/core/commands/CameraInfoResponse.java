/*
 * Parses a camera's device-information reply from a little-endian byte array into a CameraInfo
 * object. The 34-byte header read by ResponseBase is followed by a 56-byte fixed block of IDs,
 * eight element counts and four string lengths, then arrays of codes and four strings. All counts
 * and lengths are checked against the bytes remaining before any array is filled. CameraInfo is
 * populated between beginUpdate and endUpdate(true).
 */
package com.mellaro.shared.dslr.core.commands;

import com.mellaro.shared.dslr.core.CameraInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 相机信息返回结果
 */
public class CameraInfoResponse extends ResponseBase {

    public CameraInfo cameraInfo;

    private int operationCount;
    private int propertyCount;
    private int eventCount;
    private int captureFormatCount;
    private int imageFormatCount;
    private int canonEOSPropertiesCount;
    private int canonEOSEventsCount;
    private int canonEOSUnkownCount;
    private int manufacturerLength;
    private int modelLength;
    private int serialNumberLength;
    private int deviceVersionLength;

    @Override
    public int bufferLength() {
        // The extra 56 bytes are the vendor and product IDs (2+2), the extension ID (4), eight
        // 4-byte counts (32) and four 4-byte string lengths (16), 90 bytes in all with the header.
        return super.bufferLength() + 56;
    }

    public CameraInfoResponse(byte[] buffer, int offset) throws Exception {
        super(buffer, offset);
        if (buffer.length - offset < bufferLength()) throwException();
        cameraInfo = new CameraInfo();
        // bb positions are absolute indexes into buffer starting at offset; the header is read
        // again here only to move bb past it.
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        this.command = bb.get();
        this.version = bb.get();
        this.sessionId = bb.getInt();
        this.events = bb.getInt();
        this.p1 = bb.getInt();
        this.p2 = bb.getInt();
        this.p3 = bb.getInt();
        this.p4 = bb.getInt();
        this.length = bb.getLong();

        cameraInfo.vendorID = bb.getShort();
        cameraInfo.productID = bb.getShort();
        cameraInfo.vendorExtensionID = bb.getInt();
        cameraInfo.state = this.p1;
        cameraInfo.sessionId = this.sessionId;

        operationCount = bb.getInt();
        propertyCount = bb.getInt();
        eventCount = bb.getInt();
        captureFormatCount = bb.getInt();
        imageFormatCount = bb.getInt();
        canonEOSPropertiesCount = bb.getInt();
        canonEOSEventsCount = bb.getInt();
        canonEOSUnkownCount = bb.getInt();

        manufacturerLength = bb.getInt();
        modelLength = bb.getInt();
        serialNumberLength = bb.getInt();
        deviceVersionLength = bb.getInt();

        // String lengths must be at least 1 because each string carries one trailing byte that is
        // skipped, and a zero length would give a negative decode count.
        if (operationCount < 0 || propertyCount < 0 || eventCount < 0 || captureFormatCount < 0
                || imageFormatCount < 0 || canonEOSPropertiesCount < 0 || canonEOSEventsCount < 0
                || canonEOSUnkownCount < 0 || manufacturerLength < 1 || modelLength < 1
                || serialNumberLength < 1 || deviceVersionLength < 1)
            throwException();
        // Short codes take 2 bytes each and vendor entries 4; the minus one is there because the
        // last string's trailing byte is never read. Long arithmetic keeps large counts from
        // wrapping before the comparison.
        long required = ((long) operationCount + propertyCount + eventCount + captureFormatCount + imageFormatCount) * 2
                + ((long) canonEOSPropertiesCount + canonEOSEventsCount + canonEOSUnkownCount) * 4
                + (long) manufacturerLength + modelLength + serialNumberLength + deviceVersionLength - 1;
        if (required > (long) buffer.length - offset - bufferLength())
            throwException();

        /// camera info
        cameraInfo.beginUpdate(operationCount,propertyCount,eventCount,captureFormatCount,imageFormatCount,canonEOSPropertiesCount,canonEOSEventsCount,canonEOSUnkownCount);
        // ptr tracks the string positions separately from bb, starting right after the 90 fixed
        // bytes.
        int ptr = offset + bufferLength();
        for (int i = 0; i < operationCount; i++) {
            short ocode = bb.getShort();
            cameraInfo.getOperations()[i] = ocode;
        }
        for (int i = 0; i < propertyCount; i++) {
            short pcode = bb.getShort();
            cameraInfo.getProperties()[i] = pcode;
        }
        for (int i = 0; i < eventCount; i++) {
            short ecode = bb.getShort();
            cameraInfo.getEvents()[i] = ecode;
        }
        for (int i = 0; i < captureFormatCount; i++) {
            short cfcode = bb.getShort();
            cameraInfo.getCaptureFormats()[i] = cfcode;
        }
        for (int i = 0; i < imageFormatCount; i++) {
            short ifcode = bb.getShort();
            cameraInfo.getImageFormats()[i] = ifcode;
        }
        // Vendor codes occupy 4 bytes each but only their low 16 bits are kept in the short
        // arrays.
        for (int i = 0; i < canonEOSPropertiesCount; i++) {
            int propCode = bb.getInt();
            cameraInfo.getVendorProperties()[i] = (short) propCode;
        }
        for (int i = 0; i < canonEOSEventsCount; i++) {
            int evCode = bb.getInt();
            cameraInfo.getVendorEvents()[i] = (short) evCode;
        }
        // unkown, skipped
        for (int i = 0; i < canonEOSUnkownCount; i++) {
            bb.getInt();
        }
        // For example, 3 operations, 2 properties and 1 vendor property give (5 << 1) + (1 << 2) =
        // 14, so the strings start at offset + 104; the addition binds before the shift.
        ptr += ((operationCount + propertyCount + eventCount + captureFormatCount + imageFormatCount) << 1)
                + (canonEOSEventsCount + canonEOSUnkownCount + canonEOSPropertiesCount << 2);

        // manufacturer
        String szManufacturer = new String(buffer, ptr, manufacturerLength - 1, "UTF-8");
        // Stepping by the full length passes the skipped trailing byte before the next string
        // begins.
        ptr += manufacturerLength;
        String szModel = new String(buffer, ptr, modelLength - 1, "UTF-8");
        ptr += modelLength;
        String szSN = new String(buffer, ptr, serialNumberLength - 1, "UTF-8");
        ptr += serialNumberLength;
        String szDV = new String(buffer, ptr, deviceVersionLength - 1, "UTF-8");
        cameraInfo.manufacturer = szManufacturer;
        cameraInfo.model = szModel;
        cameraInfo.serialNumber = szSN;
        cameraInfo.deviceVersion = szDV;
        cameraInfo.endUpdate(true);
    }
}
