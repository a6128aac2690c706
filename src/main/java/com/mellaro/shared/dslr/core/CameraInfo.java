/*
 * Holds what a connected camera reports about itself: identity strings, vendor and product IDs,
 * and lists of supported operation, property, event and format codes. A caller first runs
 * beginUpdate with the list lengths, which allocates fresh arrays. The getters hand back those
 * arrays themselves, so they can be filled in place. endUpdate then records validity, maps a Nikon
 * model string to a CameraModel and sets supportLiveView. The support* methods answer membership
 * queries by scanning the arrays, so they depend on beginUpdate having run first.
 */
package com.mellaro.shared.dslr.core;

import android.text.TextUtils;

public class CameraInfo {

    /**
     * Each list stays null until beginUpdate allocates it; the support checks read .length
     * directly, so calling them before beginUpdate throws NullPointerException.
     */
    private short[] operations;
    private short[] events;
    private short[] properties;
    private short[] captureFormats;
    private short[] imageFormats;
    private short[] vendorProperties;
    private short[] vendorEvents;
    private short[] canonEOSUnknown;
    /**
     * getId prints each ID as four unsigned hex digits, so a negative short such as -1 becomes
     * FFFF.
     */
    public short vendorID;
    public short productID;

    public String manufacturer;
    public String model;
    public String deviceVersion;
    public String serialNumber;


    public boolean inLiveView = false;
    public int state = Constants.DEVICE_STATE_UNKNOWN;
    public int sessionId = 0;
    /**
     * Set only by endUpdate, so isValid returns false until the first update finishes.
     */
    private boolean _valid = false;

    /**
     * Compared by the is*Camera checks using the Constants values: 10 means Nikon, 11 Canon, 14
     * Fuji and 17 Sony.
     */
    public int vendorExtensionID;

    /**
     * Written only by endUpdate and only when the vendor is Nikon, so it stays null for other
     * vendors.
     */
    public CameraModel cameraModel;
    public enum CameraModel {
        Unknown,
        NikonUnknown, NikonD3S, NikonD3X, NikonD4, NikonD60, NikonD70,NikonD70s, NikonD80, NikonD90, NikonD200,
        NikonD300, NikonD300s, NikonD300S, NikonD600, NikonD700,NikonD750, NikonD800, NikonD800E,NikonD810,
        NikonD3000,NikonD3100, NikonD3200, NikonD5000, NikonD5100, NikonD5200,NikonD5300,
        NikonD7000, NikonD7100,
        CanonUnknon,
    }

    /**
     * Builds an ID from both numeric IDs plus the serial, then strips five punctuation characters.
     * For example, vendorID 0x1234, productID 0x0042 and serial "A1:B2.C" give "12340042A1:B2.C",
     * then "12340042A1B2C". A null or empty serial leaves just the eight hex digits.
     */
    public String getId(){
        String cameraId = String.format("%04X%04X", vendorID, productID);
        if (!TextUtils.isEmpty(serialNumber)){
            cameraId = cameraId + serialNumber;
        }
        //去掉 : " ' , .
        cameraId = cameraId.replace(":","");
        cameraId = cameraId.replace("\"","");
        cameraId = cameraId.replace("'","");
        cameraId = cameraId.replace(",","");
        cameraId = cameraId.replace(".","");
        return cameraId;
    }
    public short[] getVendorProperties(){

        return vendorProperties;
    }
    public short[] getVendorEvents(){
        return vendorEvents;
    }

    public boolean isValid(){
        return _valid;
    }

    public boolean isNikonCamera(){
        return vendorExtensionID == Constants.VED_NIKON;
    }
    public boolean isCanonCamera(){
        return vendorExtensionID == Constants.VED_CANON;
    }
    public boolean isSonyCamera(){
        return vendorExtensionID == Constants.PTP_VENDOR_SONY;
    }
    public boolean isFujiCamera(){
        return vendorExtensionID == Constants.PTP_VENDOR_FUJI;
    }

    /**
     * Getters return the live arrays, not copies, so writes through them are what the support
     * checks later see.
     */
    public short[] getOperations() {
        return operations;
    }
    public short[] getEvents() {
        return events;
    }
    public short[] getProperties() {
        return properties;
    }
    public short[] getCaptureFormats() {
        return captureFormats;
    }
    public short[] getImageFormats() {
        return imageFormats;
    }

    /**
     * Replaces every list with a new zero-filled array of the given length, discarding earlier
     * contents. A zero length gives an empty list whose checks all return false. A negative length
     * throws NegativeArraySizeException.
     */
    public void beginUpdate(int operationsLen,
                            int propertiesLen,
                            int eventsLen,
                            int captureFormatsLen,
                            int imageFormatsLen,
                            int vendorPropertiesLen,
                            int vendorEventsLen,
                            int canonEOSUnknownLen){

        operations = new short[operationsLen];
        properties = new short[propertiesLen];
        events = new short[eventsLen];
        captureFormats = new short[captureFormatsLen];
        imageFormats = new short[imageFormatsLen];

        vendorProperties = new short[vendorPropertiesLen];
        vendorEvents = new short[vendorEventsLen];

        canonEOSUnknown = new short[canonEOSUnknownLen];

    }
    /**
     * Must run after the lists are filled, because the live view test reads the operations and
     * vendor property arrays.
     */
    public void endUpdate(boolean valid){
        _valid = valid;

        if (isNikonCamera()) {
            cameraModel = CameraModel.NikonUnknown;
            // Matches are exact and case-sensitive. The model strings are distinct, so at most one
            // check fires, and "D300s" and "D300S" map to separate constants. A Nikon model not
            // listed here keeps NikonUnknown.
            if (TextUtils.equals(model, "D3S")) cameraModel = CameraModel.NikonD3S;
            if (TextUtils.equals(model, "D3X")) cameraModel = CameraModel.NikonD3X;
            if (TextUtils.equals(model, "D4")) cameraModel = CameraModel.NikonD4;
            if (TextUtils.equals(model, "D60")) cameraModel = CameraModel.NikonD60;
            if (TextUtils.equals(model, "D70")) cameraModel = CameraModel.NikonD70;
            if (TextUtils.equals(model, "D70s")) cameraModel = CameraModel.NikonD70s;
            if (TextUtils.equals(model, "D80")) cameraModel = CameraModel.NikonD80;
            if (TextUtils.equals(model, "D90")) cameraModel = CameraModel.NikonD90;
            if (TextUtils.equals(model, "D200")) cameraModel = CameraModel.NikonD200;
            if (TextUtils.equals(model, "D300")) cameraModel = CameraModel.NikonD300;
            if (TextUtils.equals(model, "D300s")) cameraModel = CameraModel.NikonD300s;
            if (TextUtils.equals(model, "D300S")) cameraModel = CameraModel.NikonD300S;
            if (TextUtils.equals(model, "D600")) cameraModel = CameraModel.NikonD600;
            if (TextUtils.equals(model, "D700")) cameraModel = CameraModel.NikonD700;
            if (TextUtils.equals(model, "D750")) cameraModel = CameraModel.NikonD750;
            if (TextUtils.equals(model, "D800")) cameraModel = CameraModel.NikonD800;
            if (TextUtils.equals(model, "D800E")) cameraModel = CameraModel.NikonD800E;
            if (TextUtils.equals(model, "D810")) cameraModel = CameraModel.NikonD810;

            if (TextUtils.equals(model, "D3000")) cameraModel = CameraModel.NikonD3000;
            if (TextUtils.equals(model, "D3100")) cameraModel = CameraModel.NikonD3100;
            if (TextUtils.equals(model, "D3200")) cameraModel = CameraModel.NikonD3200;
            if (TextUtils.equals(model, "D5000")) cameraModel = CameraModel.NikonD5000;
            if (TextUtils.equals(model, "D5100")) cameraModel = CameraModel.NikonD5100;
            if (TextUtils.equals(model, "D5200")) cameraModel = CameraModel.NikonD5200;
            if (TextUtils.equals(model, "D5300")) cameraModel = CameraModel.NikonD5300;
            if (TextUtils.equals(model, "D7000")) cameraModel = CameraModel.NikonD7000;
            if (TextUtils.equals(model, "D7100")) cameraModel = CameraModel.NikonD7100;
        }
        // Reset on every call so an earlier result does not linger; vendors other than Nikon and
        // Canon always end up false.
        supportLiveView = false;
        // live view support is detected from vendor specific operation codes
        if (isNikonCamera()) {
            supportLiveView = supportOperation((short) 0x9201);
        }
        if (isCanonCamera()) {
            // For Canon, either the operation code or the vendor property is enough.
            supportLiveView = (supportOperation((short) 0x900B) || supportVendorProperty((short) 0x9151));
        }

    }

    /**
     * Looks in the vendor list first, then the standard list, returning true on the first hit.
     */
    public boolean supportProperty(short property){
        if (supportVendorProperty(property)) return true;

        for (int i =0; i< properties.length; i++){
            if (properties[i]==property) return true;
        }

        return false;
    }
    /**
     * Linear scan over signed shorts. Codes above 0x7FFF must be cast with (short), as endUpdate
     * does, so both sides carry the same bit pattern.
     */
    public boolean supportOperation(short operation){
        for (int i =0; i< operations.length; i++){
            if (operations[i]==operation) return true;
        }

        return false;
    }
    public boolean supportEvent(short operation){
        for (int i =0; i< events.length; i++){
            if (events[i]==operation) return true;
        }

        return false;
    }

    public boolean supportVendorProperty(short vendorProperty){
        for (int i =0; i< vendorProperties.length; i++){
            if (vendorProperties[i] == vendorProperty) return true;
        }

        return false;
    }

    public boolean supportVendorEvent(short vendorEvent){
        for (int i =0; i< vendorEvents.length; i++){
            if (vendorEvents[i]==vendorEvent) return true;
        }

        return false;
    }

    public boolean supportLiveView = false;


}
