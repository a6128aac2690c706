/*
 * Reads and writes one 44-byte shot step made of a flag byte, four unsigned 16-bit counters, a
 * 4-byte bulb interval, three time bytes, a custom exposure byte, six 4-byte exposure settings and
 * three bracket bytes.
 */
package com.mellaro.shared.dslr.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShotItem {

    /**
     * The total is 1+2*4+4+3+1+4*6+3 = 44, and ShotInfo sizes its item blocks with the same
     * number.
     */
    public static final int LENGTH = 44;

    public byte done;
    public int captured_times;
    public int shots;               //每次拍摄的张数
    public int count;               //拍摄次数
    public int interval;            //两次拍摄之间的间隔时间
    public int bulbInterval;        //bulb模式下的间隔
    public ShotTime time = new ShotTime();
    public byte custom_exposure;    //custom exposure
    public int aperture;
    public int shutter_speed;
    public int iso;
    public int ev;                  // 曝光
    public int white_balance;       // 白平衡
    public int color_temprature;    // 色温
    public byte bracketType;        // 自动包围类型
    public byte bracketStep;        // 自动包围步长
    public byte bracketCount;       // 自动包围次数

    public ShotItem() {

    }

    /**
     * Reads in the buffer's current byte order and moves it forward 44 bytes, and masks the 16-bit
     * fields so they come out between 0 and 65535.
     */
    public ShotItem(ByteBuffer bb) {
        done = bb.get();
        captured_times = bb.getShort() & 0xFFFF;
        shots = bb.getShort() & 0xFFFF;
        count = bb.getShort() & 0xFFFF;
        interval = bb.getShort() & 0XFFFF;
        bulbInterval = bb.getInt();
        time.hour = bb.get();
        time.minute = bb.get();
        time.second = bb.get();
        custom_exposure = bb.get();
        aperture = bb.getInt();
        shutter_speed = bb.getInt();
        iso = bb.getInt();
        ev = bb.getInt();
        white_balance = bb.getInt();
        color_temprature = bb.getInt();
        bracketType = bb.get();
        bracketStep = bb.get();
        bracketCount = bb.get();
    }

    /**
     * Always writes little-endian, and the four 16-bit fields keep only their low 16 bits, so a
     * count of 70000 is written as 4464.
     */
    public byte[] toBytes() {
        byte[] buffer = new byte[LENGTH];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(done);
        bb.putShort((short) (captured_times & 0xFFFF));
        bb.putShort((short) (shots & 0xFFFF));
        bb.putShort((short) (count & 0xFFFF));
        bb.putShort((short) (interval & 0xFFFF));
        bb.putInt(bulbInterval);
        bb.put(time.hour);
        bb.put(time.minute);
        bb.put(time.second);
        bb.put(custom_exposure);
        bb.putInt(aperture);
        bb.putInt(shutter_speed);
        bb.putInt(iso);
        bb.putInt(ev);
        bb.putInt(white_balance);
        bb.putInt(color_temprature);
        bb.put(bracketType);
        bb.put(bracketStep);
        bb.put(bracketCount);
        return buffer;
    }
}
