/*
 * Holds a shooting schedule: a loop type, a schedule mode, the ordered list of
 * DSLRIntervalometerItem steps and a target StorageInfo.
 */
package com.mellaro.shared.dslr.core;

import com.mellaro.shared.common.StorageInfo;

import java.util.ArrayList;
import java.util.List;

public class DSLRIntervalometer {
    public static final byte LOOP_SEQUENTIAL = 0x00;
    public static final byte LOOP_DAILY = 0x01;
    public byte loopType;
    /**
     * Mode values 1, 2 and 4 are distinct bits, so they can be combined in the byte mode field;
     * NONE is 0.
     */
    public static final int SCHEDULE_MODE_NONE = 0x00;
    public static final int SCHEDULE_MODE_SHOT = 0x01;
    public static final int SCHEDULE_MODE_FOCUS_STACK = 0x02;
    public static final int SCHEDULE_MODE_HDR = 0x04;
    public byte mode;
    public List<DSLRIntervalometerItem> items = new ArrayList<DSLRIntervalometerItem>();
    public StorageInfo storage;


    public DSLRIntervalometer(){}
    public DSLRIntervalometer(byte[] buffer, int offset){

    }
    public byte[] toBytes(){
        return null;
    }
}
