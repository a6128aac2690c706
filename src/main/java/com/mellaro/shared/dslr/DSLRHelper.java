/*
 * Connects the app to a connected camera's exposure controls through a native handle created at
 * construction and Java logic that caches polled property lists. It also turns requested ISO,
 * aperture and shutter values into the camera's raw values. Property lists arrive through
 * setProperties, either called directly or from the onPropertiesLoaded callback of the polling
 * command that applySmartSceneMode queues. setProperties also fixes the cameraType field that
 * later reads and steps rely on. Writes go out as command-byte-0x82 items on the shared DSLRClient
 * queue, and onCommandExecuted refreshes the cached ISO, aperture and shutter entries from their
 * results.
 */
package com.mellaro.shared.dslr;

import android.graphics.Bitmap;

import com.mellaro.shared.dslr.core.CameraInfo;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.DSLRIntervalometerItem;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PropertyInfo;
import com.mellaro.shared.dslr.core.PropertyValue;
import com.mellaro.shared.dslr.core.liveview.LiveViewImage;

import java.util.ArrayList;
import java.util.List;

public class DSLRHelper implements OnCommandExecutedListener {

    /**
     * Handle returned by the native init; zero means there is no handle or close has already run,
     * and the methods that use it test for zero first.
     */
    private long nativePtr = 0L;

    private static native long init();
    public static native LiveViewImage parseLiveImage(int cameraType, String cameraModel, int thumbWidth, int thumbHeight, byte[] data, int offset, boolean canGetImage);
    /**
     * Native converters between raw property values and readable units. All of them take the same
     * cameraType numbering used in this class: 1, 2 or 3 from the vendor checks, otherwise 0.
     */
    public static native long convertApertureToInt(int cameraType, double f);
    public static native double convertApertureToFloat(int cameraType, long aperture);
    public static native double convertShutterspeedToTime(int cameraType, int propVal);
    public static native int convertTimeToShutterspeed(int cameraType, double second);
    public static native long convertISOToInt(int cameraType, long iso);
    public static native long convertISOToPropVal(int cameraType, long propISO);
    private static native void close(long nativePtr);
    /**
     * Merged list of polled properties, keyed by code. It stays null until setProperties runs, and
     * every lookup loop below iterates it.
     */
    public List<PropertyInfo> propertyInfos;

    /**
     * Cached entries used for current-value reads and stepping. They are set from setProperties
     * only for types 1 and 2, and refreshed by onCommandExecuted.
     */
    private PropertyInfo propISO;
    private PropertyInfo propAperture;
    private PropertyInfo propShutterspeed;

    /**
     * Snapshot of the camera type taken in setProperties, unlike getCameraType, which asks the
     * client each time. It is 0 when no camera is known.
     */
    private int cameraType;
    /**
     * Scene arguments kept for the native call made once the polled properties arrive.
     */
    private int mSceneType;
    private int mScene;

    public DSLRHelper() {
        nativePtr = init();
    }

    @Override
    protected void finalize() throws Throwable {
        // Detaches this listener from CommandItem before the native handle is released, so no
        // queued command reports back to a finalized object.
        CommandItem.removeTarget(this);
        close();
        super.finalize();
    }

    public void close() {
        // Guarded so repeated calls, including the one from finalize, release the native handle at
        // most once.
        if (nativePtr != 0) {
            close(nativePtr);
            nativePtr = 0;
        }
    }

    /**
     * Properties from repeated calls replace earlier entries with the same code, so each code is
     * held once. In the lookup loop a later match overwrites an earlier one.
     */
    public void setProperties(List<PropertyInfo> properties) {
        if (propertyInfos == null) {
            propertyInfos = new ArrayList<PropertyInfo>();
        }
        if (properties != null) {
            for (PropertyInfo p : properties) {
                for (int i = propertyInfos.size() - 1; i >= 0; i--) {
                    if (propertyInfos.get(i).code == p.code) propertyInfos.remove(i);
                }
                propertyInfos.add(p);
            }
        }

        // The type is reset before the camera check, so with no camera the field reads 0. The
        // cached prop fields keep whatever they held before.
        cameraType = 0;

        CameraInfo camera = DSLRClient.instance().cameraInfo;
        if (camera == null) return;

        // The checks run in sequence, so a later vendor match overrides an earlier one. Type 3
        // gets a number here, but the loop below maps no prop fields for it.
        if (camera.isCanonCamera()) {
            cameraType = 1;
        }
        if (camera.isNikonCamera()) {
            cameraType = 2;
        }
        if (camera.isSonyCamera()) {
            cameraType = 3;
        }

        for (PropertyInfo prop: propertyInfos) {
            if (cameraType == 1) {
                if (prop.code == (short) 0xD101) {
                    propAperture = prop;
                }
                if (prop.code == (short) 0xD102) {
                    propShutterspeed = prop;
                }
                if (prop.code == (short) 0xD103) {
                    propISO = prop;
                }
            }
            if (cameraType == 2) {
                if (prop.code == 0x5007) {
                    propAperture = prop;
                }
                if (prop.code == (short) 0xD100) {
                    propShutterspeed = prop;
                }
                if (prop.code == 0x500F) {
                    propISO = prop;
                }
            }
        }
    }

    /**
     * Returns the raw ISO value, from the camera's own list, whose converted ISO is nearest to
     * other. It uses the first property matching the type's ISO code. For example, if adjacent
     * entries convert to 100 and 200 and other is 160, the distances are 60 and 40, so the second
     * raw value is returned.
     */
    public long getRefISO(int other) {
        CameraInfo camera = DSLRClient.instance().cameraInfo;
        if (camera == null) return 0;

        List<Long> values = new ArrayList<Long>();

        PropertyInfo prop = null;
        for (PropertyInfo i : propertyInfos) {
            if (!(
                    (camera.isCanonCamera() && i.values != null && i.code == (short) 0xD103) ||
                            ((camera.isNikonCamera() || camera.isSonyCamera()) && i.code == 0x500F)
            )) continue;

            prop = i;
            for (int j = 0; j < prop.values.length; j++) {
                PropertyValue pv = prop.values[j];
                // Type 1 lists drop raw zero before the nearest-value search.
                if (pv.value == 0L && camera.isCanonCamera()) continue;
                values.add(pv.value);
            }

            break;
        }
        if (prop == null) return 0;

        // Default result when other is not bracketed by any adjacent pair, or the list has fewer
        // than two entries: the camera's current raw value.
        long ret = prop.currentValue.value;

        // Local type that shadows the field. Type 3 cameras pass 0 to the converter.
        int cameraType = 0;
        if (camera.isCanonCamera()) cameraType = 1;
        else if (camera.isNikonCamera()) cameraType = 2;

        // Pairs are taken in list order and either ordering of a pair counts as bracketing. The
        // first bracketing pair wins, and because the comparison is strict, a tie picks the second
        // value.
        for (int i = 0; i < values.size() - 1; i++) {
            long value = values.get(i);
            long value1 = convertISOToInt(cameraType, value);
            long value2 = convertISOToInt(cameraType, values.get(i + 1));
            if (!(
                    (other >= value1 && other <= value2) ||
                            (other <= value1 && other >= value2)
            )) continue;

            long valueA = values.get(i);
            long valueB = values.get(i + 1);
            if (Math.abs(other - convertISOToInt(cameraType, valueA)) < Math.abs(other - convertISOToInt(cameraType, valueB))) {
                ret = valueA;
            } else {
                ret = valueB;
            }
            break;
        }

        return ret;
    }
    /**
     * Queues a 0x82 command that sets the camera's ISO to the listed value nearest refISO. Nothing
     * is queued when no camera is known or the list has no ISO entry.
     */
    public void setRefISO(int refISO) {
        DSLRClient client = DSLRClient.instance();
        CameraInfo camera = client.cameraInfo;
        if (camera == null) return;

        PropertyInfo prop = null;
        for (PropertyInfo i : propertyInfos) {
            if (!(
                    (camera.isCanonCamera() && i.code == (short) 0xD103) ||
                            ((camera.isNikonCamera() || camera.isSonyCamera()) && i.code == 0x500F)
            )) continue;

            prop = i;
            break;
        }
        if (prop == null) return;

        // The cached propISO, when set, supplies the code and data type. The value itself still
        // comes from the list entry that getRefISO finds.
        if (propISO != null) {
            prop = propISO;
        }

        long value = getRefISO(refISO);
        // Both the target and the listener are null, so onCommandExecuted does not see this
        // write's result.
        CommandItem command = new CommandItem((byte) (0xFF & 0x82), null, null);
        command.parameters.add(prop.code);
        command.parameters.add(prop.dataType);
        command.parameters.add(value);
        client.addCommand(command);
    }

    /**
     * Same nearest-value search as getRefISO, but it compares converted f-numbers as doubles. For
     * example, with neighbours at 4.0 and 5.6 and other at 5.0, the distances are 1.0 and 0.6, so
     * the second raw value is returned.
     */
    public long getRefAperture(double other) {
        CameraInfo camera = DSLRClient.instance().cameraInfo;
        if (camera == null) return 0;

        List<Long> values = new ArrayList<Long>();

        PropertyInfo prop = null;
        for (PropertyInfo i : propertyInfos) {
            if (!(
                    (camera.isCanonCamera() && i.values != null && i.code == (short) 0xD101) ||
                            ((camera.isNikonCamera() || camera.isSonyCamera()) && i.code == 0x5007)
            )) continue;

            prop = i;
            for (int j = 0; j < prop.values.length; j++) {
                PropertyValue pv = prop.values[j];
                if (pv.value == 0L && camera.isCanonCamera()) continue;
                values.add(pv.value);
            }

            break;
        }
        if (prop == null) return 0;

        long ret = prop.currentValue.value;

        int cameraType = 0;
        if (camera.isCanonCamera()) cameraType = 1;
        else if (camera.isNikonCamera()) cameraType = 2;

        for (int i = 0; i < values.size() - 1; i++) {
            long value = values.get(i);
            Double value1 = convertApertureToFloat(cameraType, value);
            Double value2 = convertApertureToFloat(cameraType, values.get(i + 1));
            if (!(
                    (other >= value1 && other <= value2) ||
                            (other <= value1 && other >= value2)
            )) continue;

            long valueA = values.get(i);
            long valueB = values.get(i + 1);
            if (Math.abs(other - convertApertureToFloat(cameraType, valueA)) < Math.abs(other - convertApertureToFloat(cameraType, valueB))) {
                ret = valueA;
            } else {
                ret = valueB;
            }
            break;
        }

        return ret;
    }
    /**
     * Queues a 0x82 command that sets the aperture to the listed value nearest refAperture,
     * preferring the cached propAperture for its code and data type.
     */
    public void setRefAperture(double refAperture) {
        DSLRClient client = DSLRClient.instance();
        CameraInfo camera = client.cameraInfo;
        if (camera == null) return;

        PropertyInfo prop = null;
        for (PropertyInfo i : propertyInfos) {
            if (!(
                    (camera.isCanonCamera() && i.code == (short) 0xD101) ||
                            ((camera.isNikonCamera() || camera.isSonyCamera()) && i.code == 0x5007)
            )) continue;

            prop = i;
            break;
        }
        if (prop == null) return;

        if (propAperture != null) {
            prop = propAperture;
        }

        long value = getRefAperture(refAperture);
        CommandItem command = new CommandItem((byte) (0xFF & 0x82), null, null);
        command.parameters.add(prop.code);
        command.parameters.add(prop.dataType);
        command.parameters.add(value);
        client.addCommand(command);
    }

    /**
     * Nearest-value search over shutter settings. Unlike the ISO and aperture searches, each
     * type's own raw filter is applied while the list is gathered.
     */
    public long getRefShutterspeed(double other) {
        CameraInfo camera = DSLRClient.instance().cameraInfo;
        if (camera == null) return 0;

        List<Long> values = new ArrayList<Long>();

        PropertyInfo prop = null;
        for (PropertyInfo i : propertyInfos) {
            if (camera.isCanonCamera() && i.code == (short) 0xD102 && i.values != null) {
                for (int j = 0; j < i.values.length; j++) {
                    PropertyValue v = i.values[j];
                    // Type 1 skips raw values below 0x10 before converting.
                    if (v.value < 0x10) continue;
                    values.add(v.value);
                }
            }
            else if ((camera.isNikonCamera() || camera.isSonyCamera()) && i.code == (short) 0xD100) {
                for (int j = 0; j < i.values.length; j++) {
                    PropertyValue v = i.values[j];
                    // Types 2 and 3 skip raw values at or above 0xFFFFFFF0.
                    if (v.value >= 0xFFFFFFF0L) continue;
                    values.add(v.value);
                }
            } else {
                continue;
            }

            prop = i;
            break;
        }
        if (prop == null) return 0;

        long ret = prop.currentValue.value;

        int cameraType = 0;
        if (camera.isCanonCamera()) cameraType = 1;
        else if (camera.isNikonCamera()) cameraType = 2;

        for (int i = 0; i < values.size() - 1; i++) {
            // Raw values are narrowed to int before conversion because the native converter takes
            // an int.
            Double value1 = convertShutterspeedToTime(cameraType, (int) values.get(i).longValue());
            Double value2 = convertShutterspeedToTime(cameraType, (int) values.get(i + 1).longValue());
            if (!(
                    (other >= value1 && other <= value2) ||
                            (other <= value1 && other >= value2)
            )) continue;

            long valueA = values.get(i);
            long valueB = values.get(i + 1);
            if (Math.abs(other - convertShutterspeedToTime(cameraType, (int) valueA)) < Math.abs(other - convertShutterspeedToTime(cameraType, (int) valueB))) {
                ret = valueA;
            } else {
                ret = valueB;
            }
            break;
        }

        return ret;
    }
    /**
     * Queues a 0x82 command that sets the shutter to the listed value nearest refShutterspeed,
     * preferring the cached propShutterspeed for its code and data type.
     */
    public void setRefShutterspeed(double refShutterspeed) {
        DSLRClient client = DSLRClient.instance();
        CameraInfo camera = client.cameraInfo;
        if (camera == null) return;

        PropertyInfo prop = null;
        for (PropertyInfo i : propertyInfos) {
            if (!(
                    (camera.isCanonCamera() && i.code == (short) 0xD102) ||
                            ((camera.isNikonCamera() || camera.isSonyCamera()) && i.code == (short) 0xD100)
            )) continue;

            prop = i;
            break;
        }
        if (prop == null) return;

        if (propShutterspeed != null) {
            prop = propShutterspeed;
        }

        long value = getRefShutterspeed(refShutterspeed);
        CommandItem command = new CommandItem((byte) (0xFF & 0x82), null, null);
        command.parameters.add(prop.code);
        command.parameters.add(prop.dataType);
        command.parameters.add(value);
        client.addCommand(command);
    }

    /**
     * Builds a command with up to three int parameters. A count of zero or less adds none, and any
     * count above three adds all three.
     */
    private void runCommand(byte command, int parametersCount, int parameter1, int parameter2, int parameter3) {
        CommandItem commandItem = new CommandItem(command, null, null);
        if (parametersCount > 0) {
            commandItem.parameters.add(parameter1);
        }
        if (parametersCount > 1) {
            commandItem.parameters.add(parameter2);
        }
        if (parametersCount > 2) {
            commandItem.parameters.add(parameter3);
        }
        DSLRClient.instance().addCommand(commandItem);
    }

    /**
     * Read live from the client each call, so the result can differ from the cameraType field set
     * by the last setProperties.
     */
    public int getCameraType() {
        CameraInfo camera = DSLRClient.instance().cameraInfo;
        if (camera == null) return 0;

        if (camera.isCanonCamera()) return 1;
        if (camera.isNikonCamera()) return 2;
        if (camera.isSonyCamera()) return 3;
        return 0;
    }

    /**
     * Rebuilds the client's intervalometer as a single item in mode 1, replacing any earlier
     * items.
     */
    private void setIntervalometer(byte loopType, byte option1, byte option2, byte option3, int option4, int interval,
            int customExposure, double aperture, double shutterspeed, int iso) {
        DSLRClient client = DSLRClient.instance();
        CameraInfo camera = client.cameraInfo;
        if (camera == null) return;

        // Type 3 cameras get 0 here, so neither code block in the loop below applies to them.
        int cameraType = camera.isCanonCamera() ? 1 : 0;
        if (camera.isNikonCamera()) cameraType = 2;

        client.intervalometer.loopType = loopType;
        client.intervalometer.mode = 1;
        client.intervalometer.items.clear();

        DSLRIntervalometerItem item = new DSLRIntervalometerItem();
        // Only a value of exactly 1 turns on custom exposure. Otherwise the item is added with its
        // default fields.
        item.customExposure = customExposure == 1;
        if (item.customExposure) {
            // Each requested exposure value becomes the nearest raw value from the camera's list,
            // then is truncated to int.
            item.aperture = (int) getRefAperture(aperture);
            item.shutterSpeed = (int) getRefShutterspeed(shutterspeed);
            item.iso = (int) getRefISO(iso);
            item.interval = interval;
            // EV, white balance and colour temperature come from the polled values. Raw values are
            // truncated to int.
            for (PropertyInfo prop : propertyInfos) {
                if (cameraType == 1) {
                    if (prop.code == (short) 0xD104) {
                        item.ev = (int) prop.currentValue.value;
                    }
                    if (prop.code == (short) 0xD109) {
                        item.whiteBalance = (int) prop.currentValue.value;
                    }
                    if (prop.code == (short) 0xD10A) {
                        item.colorTemprature = (int) prop.currentValue.value;
                    }
                }
                if (cameraType == 2) {
                    if (prop.code == 0x5010) {
                        item.ev = (int) prop.currentValue.value;
                    }
                    if (prop.code == 0x5005) {
                        item.whiteBalance = (int) prop.currentValue.value;
                    }
                    if (prop.code == (short) 0xD01E) {
                        item.colorTemprature = (int) prop.currentValue.value;
                    }
                }
            }
        }
        client.intervalometer.items.add(item);
    }

    private static native void applySmartSceneMode(Object data, int cameraType, int mSceneType, int mScene);
    private static native void testImage(long nativePtr, Bitmap bitmap);
    private static native boolean tuneScene(long nativePtr, Object data);
    private void setSmartMode(int mode) {

    }
    private int getSmartMode () {
        DSLRClient client = DSLRClient.instance();
        return client.smartMode;
    }
    /**
     * Callback for the polling command. It merges the polled list first, so the native scene call
     * sees the updated properties and cached fields.
     */
    private OnCommandExecutedListener onPropertiesLoaded = new OnCommandExecutedListener() {
        @Override
        public void onCommandExecuted(CommandItem command) {
            setProperties((List<PropertyInfo>) command.result);
            applySmartSceneMode();
        }
    };

    /**
     * Passes this object and the stored scene arguments to the native routine.
     */
    private void applySmartSceneMode() {
        CameraInfo camera = DSLRClient.instance().cameraInfo;
        int cameraType = camera.isCanonCamera() ? 1 : 0;
        if (camera.isNikonCamera()) cameraType = 2;
        applySmartSceneMode(this, cameraType, mSceneType, mScene);
    }

    /**
     * Polls the properties this type supports, then applies the scene once the result arrives
     * through onPropertiesLoaded.
     */
    public void applySmartSceneMode(int mSceneType, int mScene) {
        DSLRClient client = DSLRClient.instance();
        if (client.cameraInfo == null) return;

        // Command byte 0x85 with this as target and onPropertiesLoaded as its listener.
        CommandItem pollingCommand = new CommandItem((byte) (0xFF & 0x85), this, onPropertiesLoaded);

        if (client.cameraInfo.isCanonCamera()) {
            if (client.cameraInfo.supportProperty((short) 0xD101)) {
                pollingCommand.parameters.add((short) 0xD101);
            }
            if (client.cameraInfo.supportProperty((short) 0xD102)) {
                pollingCommand.parameters.add((short) 0xD102);
            }
            if (client.cameraInfo.supportProperty((short) 0xD104)) {
                pollingCommand.parameters.add((short) 0xD104);
            }
            if (client.cameraInfo.supportProperty((short) 0xD103)) {
                pollingCommand.parameters.add((short) 0xD103);
            }
            if (client.cameraInfo.supportProperty((short) 0xD109)) {
                pollingCommand.parameters.add((short) 0xD109);
            }
            if (client.cameraInfo.supportProperty((short) 0xD10A)) {
                pollingCommand.parameters.add((short) 0xD10A);
            }
        }

        if (client.cameraInfo.isNikonCamera()) {
            if (client.cameraInfo.supportProperty((short) 0x5007)) {
                pollingCommand.parameters.add((short) 0x5007);
            }
            // For type 2, 0x500D is polled only when 0xD100 is not supported, so at most one of
            // them is requested.
            if (client.cameraInfo.supportProperty((short) 0xD100)) {
                pollingCommand.parameters.add((short) 0xD100);
            } else
            if (client.cameraInfo.supportProperty((short) 0x500D)) {
                pollingCommand.parameters.add((short) 0x500D);
            }
            if (client.cameraInfo.supportProperty((short) 0x5010)) {
                pollingCommand.parameters.add((short) 0x5010);
            }
            if (client.cameraInfo.supportProperty((short) 0x500F)) {
                pollingCommand.parameters.add((short) 0x500F);
            }
            if (client.cameraInfo.supportProperty((short) 0x5005)) {
                pollingCommand.parameters.add((short) 0x5005);
            }
            if (client.cameraInfo.supportProperty((short) 0xD01E)) {
                pollingCommand.parameters.add((short) 0xD01E);
            }
        }

        // The command is queued only if some code was added, so type 3 or a camera with no
        // supported codes triggers no callback.
        if (pollingCommand.parameters.size() > 0) {
            client.addCommand(pollingCommand);
        }

        client.smartMode = 0;

        // These are stored for the callback to read when the poll completes.
        this.mSceneType = mSceneType;
        this.mScene = mScene;
    }

    public void testImage(Bitmap bitmap) {
        // Skipped after close, since the handle is then zero.
        if (nativePtr != 0) {
            testImage(nativePtr, bitmap);
        }
    }
    /**
     * Hands this object to the native tuner. It returns false after close.
     */
    public boolean tuneScene() {
        if (nativePtr != 0) {
            return tuneScene(nativePtr, DSLRHelper.this);
        }
        return false;
    }

    /**
     * Returns 0 when no ISO property is cached. Otherwise it converts with the cameraType snapshot
     * from setProperties.
     */
    public int getCurrentISO() {
        int ret = 0;
        PropertyInfo prop = propISO;
        if (prop == null) return ret;
        ret = (int)convertISOToInt(cameraType, prop.currentValue.value);
        return ret;
    }

    public double getCurrentAperture() {
        double ret = 0;
        PropertyInfo prop = propAperture;
        if (prop == null) return ret;
        ret = convertApertureToFloat(cameraType, prop.currentValue.value);
        return ret;
    }

    public double getCurrentShutterspeed() {
        double ret = 0;
        PropertyInfo prop = propShutterspeed;
        if (prop == null) return ret;
        // The raw value is narrowed to int for the native converter.
        ret = convertShutterspeedToTime(cameraType, (int)prop.currentValue.value);
        return ret;
    }

    /**
     * Moves aperture (index 0), shutter (1) or ISO (2) valueStep positions from the current
     * setting and queues the write. It returns whether a new value was found; any other index
     * returns false.
     */
    public boolean setDevicePropertyValue(int index, double value, int valueType, int valueStep)
    {
        PropertyInfo prop = null;
        if (index == 0) prop = propAperture;
        if (index == 1) prop = propShutterspeed;
        if (index == 2) prop = propISO;
        if (prop == null) return false;

        DSLRClient client = DSLRClient.instance();

        boolean bFound = false;
        long otherValue = 0;

        // Any flag other than 1 means values holds a list of settings; flag 1 means values holds
        // min, max and step.
        if (prop.flag != 1) {
            List<PropertyValue> values = new ArrayList<PropertyValue>();
            for (int j = 0; j < prop.values.length; j++) {
                PropertyValue pv = prop.values[j];
                // Filters match each type's valid range: type 2 shutter keeps only raw values at
                // or below -16, type 1 keeps 16 and up, and type 1 ISO drops zero.
                if ((prop == propShutterspeed && cameraType == 2 && pv.value > -16) ||
                        (prop == propShutterspeed && cameraType == 1 && pv.value < 16)) continue;
                if (prop == propISO && cameraType == 1 && pv.value == 0) continue;
                values.add(pv);
            }

            int i;
            for (i = 0; i < values.size(); i++) {
                if (values.get(i).value != prop.currentValue.value) {
                    continue;
                }
                // Both neighbours, valueStep ahead and behind, are clamped to the list ends. For a
                // list converting to 100, 200, 400 with current 200 and step 1, j picks 400 and k
                // picks 100.
                int j = i + valueStep;
                int k = i - valueStep;
                if (j < 0) j = 0;
                else
                if (j >= values.size()) j = values.size() - 1;
                if (k < 0) k = 0;
                else
                if (k >= values.size()) k = values.size() - 1;
                long a = values.get(j).value;
                long b = values.get(k).value;

                // The direction comes from converted values, not list order: a negative step takes
                // whichever neighbour is lower, a positive one whichever is higher. If both
                // qualify, b wins. A zero step finds nothing because both neighbours equal the
                // current value.
                if (propISO == prop) {
                    long a1 = convertISOToInt(cameraType, (int)prop.currentValue.value);
                    long a2 = convertISOToInt(cameraType, (int)a);
                    long a3 = convertISOToInt(cameraType, (int)b);
                    if (valueStep < 0) {
                        if (a2 < a1) { otherValue = a; bFound = true; }
                        if (a3 < a1) { otherValue = b; bFound = true; }
                    } else {
                        if (a2 > a1) { otherValue = a; bFound = true; }
                        if (a3 > a1) { otherValue = b; bFound = true; }
                    }
                }

                if (propAperture == prop) {
                    Double a1 = convertApertureToFloat(cameraType, prop.currentValue.value);
                    Double a2 = convertApertureToFloat(cameraType, a);
                    Double a3 = convertApertureToFloat(cameraType, b);
                    if (valueStep < 0) {
                        if (a2 < a1) { otherValue = a; bFound = true; }
                        if (a3 < a1) { otherValue = b; bFound = true; }
                    } else {
                        if (a2 > a1) { otherValue = a; bFound = true; }
                        if (a3 > a1) { otherValue = b; bFound = true; }
                    }
                }

                if (propShutterspeed == prop) {
                    // Only the low 32 bits of each raw value are passed to the converter.
                    Double a1 = convertShutterspeedToTime(cameraType, (int) (prop.currentValue.value & 0xFFFFFFFFL));
                    Double a2 = convertShutterspeedToTime(cameraType, (int) (a & 0xFFFFFFFFL));
                    Double a3 = convertShutterspeedToTime(cameraType, (int) (b & 0xFFFFFFFFL));
                    if (valueStep < 0) {
                        if (a2 < a1) { otherValue = a; bFound = true; }
                        if (a3 < a1) { otherValue = b; bFound = true; }
                    } else {
                        if (a2 > a1) { otherValue = a; bFound = true; }
                        if (a3 > a1) { otherValue = b; bFound = true; }
                    }
                }
                break;
            }
        } else {
            // Range form: entries 0, 1 and 2 hold min, max and step. The current value is located
            // by stepping from min.
            PropertyValue pvMin = prop.values[0];
            PropertyValue pvMax = prop.values[1];
            PropertyValue pvStep = prop.values[2];
            for (long i = pvMin.value; i <= pvMax.value; i += pvStep.value) {
                if (i != prop.currentValue.value) continue;
                // Only type 2 computes a target here. For example, with min 0, max 100, step 10,
                // current 90 and valueStep 2, the target is 110, which is clamped to 100.
                if (cameraType == 2) {
                    long other = i + valueStep * pvStep.value;
                    if (other >= pvMin.value && other <= pvMax.value) {
                        otherValue = other;
                        bFound = true;
                    } else
                    if (other < pvMin.value) {
                        // Already at the limit means nothing is found, so no redundant write is
                        // queued.
                        if (prop.currentValue.value != pvMin.value) {
                            otherValue = pvMin.value;
                            bFound = true;
                        }
                    } else
                    if (other > pvMax.value) {
                        if (prop.currentValue.value != pvMax.value) {
                            otherValue = pvMax.value;
                            bFound = true;
                        }
                    }
                }
            }
        }

        if (bFound) {
            // Unlike the setRef methods, this passes this as target and listener, so
            // onCommandExecuted receives the updated property.
            CommandItem command = new CommandItem((byte) (0xFF & 0x82), DSLRHelper.this, DSLRHelper.this);
            command.parameters.add(prop.code);
            command.parameters.add(prop.dataType);
            command.parameters.add(otherValue);
            client.addCommand(command);
        }

        return bFound;
    }

    private static native long detectObject(Object data);
    private static native float evaluateObject(Object data, long value);
    private static native long measureFocus(Object data, Object data2, long value);

    @Override
    public void onCommandExecuted(CommandItem command) {
        // Only 0x82 results are handled. The returned property replaces the cached field for its
        // code, but propertyInfos is left as it was.
        if (command.command == (byte) (0xFF & 0x82)) {
            PropertyInfo prop = (PropertyInfo) command.result;
            if (prop == null) return;

            // Uses the cameraType snapshot, so type 0 or 3 results change no cached field.
            if (cameraType == 1) {
                if (prop.code == (short) 0xD101) {
                    propAperture = prop;
                }
                if (prop.code == (short) 0xD102) {
                    propShutterspeed = prop;
                }
                if (prop.code == (short) 0xD103) {
                    propISO = prop;
                }
            }
            else
            if (cameraType == 2) {
                if (prop.code == 0x5007) {
                    propAperture = prop;
                }
                if (prop.code == (short) 0xD100) {
                    propShutterspeed = prop;
                }
                if (prop.code == 0x500F) {
                    propISO = prop;
                }
            }
        }
    }

    /**
     * Focus-stack state that autoFocus resets to zero before the native call receives this object.
     */
    public int focusStackDirection;
    public int focusStackCount;
    public int focusStackStep;

    /**
     * Clears the focus-stack fields and returns whatever the native focus measurement returns for
     * data and value.
     */
    public long autoFocus(Object data, long value)
    {
        long ret = 0;
        focusStackCount = 0;
        focusStackDirection = 0;
        focusStackStep = 0;
        ret = measureFocus(DSLRHelper.this, data, value);
        return ret;
    }
}
