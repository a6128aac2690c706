/*
 * Holds the mutable state of one file operation: source Uris, destination, file and byte counters,
 * timing, state and kind of action. Each nested enum maps its constants to integer codes, and
 * fromValue turns a code back into a constant by linear search, returning null for an unknown
 * code. Tasks sort by state priority through compareTo. Each new task gets a random UUID string
 * unless it is built from a job id.
 */
package com.mellaro.shared.file;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

//Basic elements of FileTasks

public class FileTask implements Comparable<FileTask> {
    public long speed;

    public String currentPath;
    public String uuid;
    public List<Uri> items = new ArrayList<Uri>();
    public Uri destination;
    public TransferType transferType;
    public int totalFiles = 0;
    public int totalTransferedFiles=0;
    public long totalSize = 0;
    public long transferredSize = 0;
    public long startTime;
    public long endTime;
    public double progress;
    public FileTaskState state = FileTaskState.Idle;
    public ActionType action = ActionType.Copy;
    public boolean indeterminate = false;

    public boolean cancelled;
    public enum TransferType {
        TransferNormal(0x00),
        TransferServerCopy(0x01),
        TransferUSB2PTP(0x02),
        TransferPTP2USB(0x03),
        TransferPTP2PTP(0x04),
        TransferStorageClone(0x05),
        TransferCameraBackup(0x06),
        TransferCameraRestore(0x07),
        TransferPTP2AFC(0x08),
        TransferAFC2PTP(0x09),
        TransferAFC2USB(0x0A),
        TransferUSB2AFC(0x0B),
        TransferAFCBackup(0x0C),
        TransferAFCRestore(0x0D),
        TransferPTPWireless(100),
        TransferPTPWirelessOpen(101);

        /**
         * Codes are held as a byte, so each must lie within 0 to 127 to survive the cast; 100 and
         * 101 do.
         */
        private byte mType;
        TransferType(int src) {
            mType = (byte)src;
        }

        public byte type() {
            return mType;
        }

        /**
         * type() is widened to int for the comparison, so only listed codes match; e.g. 0x0A
         * returns TransferAFC2USB and 14 returns null.
         */
        public static TransferType fromValue(int val) {
            TransferType[] values = TransferType.values();
            for (TransferType value:values) {
                if (value.type() == val)
                    return value;
            }
            return null;
        }
    }

    public enum FileTaskState {
        Idle(0),
        Start(1),
        Error(2),
        Canecled(3),
        Done(4),
        Paused(5);

        private int mState;

        FileTaskState(int state) {
            mState = state;
        }
        public int state () {
            return mState;
        }
        public static FileTaskState fromValue(int val) {
            FileTaskState[] values = FileTaskState.values();
            for (FileTaskState value: values) {
                if (value.state() == val) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Codes are not contiguous: 4 to 6 and 10 to 99 have no constant, so fromValue returns null
     * for them.
     */
    public enum ActionType {
        None(0),
        Copy(1),
        Move(2),
        Delete(3),
        Zip(7),
        Unzip(8),
        ImportPhotos(9),
        BackupCamera(100),
        RestoreCamera(101),
        BackupContact(102),
        RestoreContact(103),
        BackupCalendar(104),
        RestoreCalendar(105);
        ;

        //Constructor only to initialize (and then specify) certain values
        private int mAction;
        ActionType(int action) {
            mAction = action;
        }
        public int action() {
            return mAction;
        }
        public static ActionType fromValue(int val) {
            ActionType[] values = ActionType.values();
            for (ActionType value:values) {
                if (value.action()==val)
                    return value;
            }
            return null;
        }
    }

    /**
     * Orders by state rank Start 0, Idle 1, Paused 2, Done 3, Canecled 4, Error 5, returning only
     * -1, 0 or 1. E.g. a Start task against an Error task gives 0 - 5, so -1, and the Start task
     * sorts first. Tasks in the same state compare equal regardless of their other fields. Both
     * states must be non-null, since a switch on a null enum throws NullPointerException.
     */
    @Override
    public int compareTo(@NonNull FileTask o) {
        int thisValue = 0;
        int otherValue = 0;
        switch (this.state) {
            case Start:
                thisValue = 0;
                break;
            case Idle:
                thisValue = 1;
                break;
            case Paused:
                thisValue = 2;
                break;
            case Done:
                thisValue = 3;
                break;
            case Canecled:
                thisValue = 4;
                break;
            case Error:
                thisValue = 5;
                break;
        }
        switch (o.state) {
            case Start:
                otherValue = 0;
                break;
            case Idle:
                otherValue = 1;
                break;
            case Paused:
                otherValue = 2;
                break;
            case Done:
                otherValue = 3;
                break;
            case Canecled:
                otherValue = 4;
                break;
            case Error:
                otherValue = 5;
                break;
        }
        int diff = thisValue - otherValue;
        return diff== 0 ? 0 : (diff < 0 ? -1 : 1);
    }

    /**
     * Each task gets a new random UUID string as its id; the field defaults are set again here.
     */
    public FileTask(){
        items = new ArrayList<Uri>();
        uuid = UUID.randomUUID().toString();
        state = FileTaskState.Idle;
        action = ActionType.Copy;
        indeterminate = false;
    }

    //uses the given id as the task's uuid
    public FileTask(int jobId) {
        this();
        // E.g. job 42 gives the uuid "42".
        uuid = ""+jobId;
    }
}
