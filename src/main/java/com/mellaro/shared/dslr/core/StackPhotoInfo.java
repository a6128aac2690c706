/*
 * Parses a little-endian stacking status record of three flag bytes and six ints, followed by a
 * fixed table of 2048 ints stored in handles.
 */
package com.mellaro.shared.dslr.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StackPhotoInfo {

    /**激活堆叠**/
    public byte actived;
    /**是否开启堆叠**/
    public byte stacked;
    /**是否完成堆叠**/
    public byte finished;
    /**堆叠类型**/
    public int type;
    /**反馈的堆叠信息**/
    public int state;
    public int status;
    /**要拍摄的总照片数**/
    public int totalShots;
    /**当前的照片数**/
    public int shots;
    /**照片Object Handle数量**/
    public int count;
    public int[] handles;

    public StackPhotoInfo() {

    }

    /**
     * Needs 3+6*4+2048*4 = 8219 bytes from position or throws BufferUnderflowException, and it
     * reads all 2048 slots regardless of count.
     */
    public StackPhotoInfo(byte[] buffer, int position) {
        ByteBuffer data = ByteBuffer.wrap(buffer, position, buffer.length - position);
        data.order(ByteOrder.LITTLE_ENDIAN);
        handles = new int[2048];
        actived = data.get();
        stacked = data.get();
        finished = data.get();
        type = data.getInt();
        state = data.getInt();
        status = data.getInt();
        totalShots = data.getInt();
        shots = data.getInt();
        count = data.getInt();
        for (int i = 0; i < handles.length; ++i) {
            handles[i] = data.getInt();
        }
    }
}
