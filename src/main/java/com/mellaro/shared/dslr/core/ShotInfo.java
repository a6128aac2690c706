/*
 * Converts a shot plan to and from a little-endian record made of a 153-byte header, one 44-byte
 * ShotItem per item and a zero-terminated UTF-8 path. The constructor reads the header, the items
 * and then the path, and toBytes writes them in the same order, so the two must change together.
 */
package com.mellaro.shared.dslr.core;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShotInfo {
    public long start_time; //起始拍摄时间
    public long shot_time; //当前拍摄时间
    public byte stopped; //是否已经停止
    public byte loop_type; //循环类型
    public short loop_count; //循环次数
    /**
     * These 32 reserved ints are carried through unchanged, so a parsed record is written back
     * with the same 128 bytes.
     */
    public int[] reserverd = new int[32];
    public byte mode; //当前的模式
    public ShotItem[] items = null; //存储的shot Item数据
    public String path;

    public ShotInfo() {
    }

    /**
     * Throws BufferUnderflowException when the buffer is shorter than the items and path it
     * declares, and NegativeArraySizeException when the item count reads above 32767.
     */
    public ShotInfo(byte[] buffer, int position) throws UnsupportedEncodingException {
        final ByteBuffer bb = ByteBuffer.wrap(buffer, position, buffer.length - position);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        mode = bb.get();
        start_time = bb.getLong();
        shot_time = bb.getLong();
        stopped = bb.get();
        loop_type = bb.get();
        loop_count = bb.getShort();
        short path_length = bb.getShort();
        short size = bb.getShort();

        for (int i = 0; i < reserverd.length; ++i) {
            reserverd[i] = bb.getInt();
        }
        // A count of zero still reads one item, which matches toBytes writing one zeroed 44-byte
        // item when there are none.
        if (size == 0) {
            size = 1;
        }

        items = new ShotItem[size];
        for (int i = 0; i < size; ++i) {
            items[i] = new ShotItem(bb);
        }
        if (path_length > 0) {
            // path_length counts the path's bytes without the terminating zero, as toBytes writes it.
            byte[] data = new byte[path_length];
            bb.get(data);
            this.path = new String(data, "UTF-8");
        }

    }

    public byte[] toBytes() {
        // The header is 153 bytes: 1+8+8+1+1+2+2+2 plus 32 ints of 4 bytes each.
        int size = 1 + 8 + 8 + 1 + 1 + 2 + 2 + 2 + 4 * 32;
        byte[] path_bytes = null;

        // 路径以0结尾
        if (!TextUtils.isEmpty(path)) {
            try {
                path_bytes = path.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // This adds the path bytes plus the terminating zero, so a path "ab" with one item
            // gives 153+3+44 = 200 bytes.
            size += (1 + path_bytes.length);
        } else {
            path_bytes = new byte[0];
            // An empty or null path still writes one zero byte, and the header records a length of
            // 0.
            size += 1;
        }
        int shot_item_count = (items == null || items.length <= 0) ? 1 : items.length;
        size += shot_item_count * 44;
        byte[] buffer = new byte[size];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(mode);
        bb.putLong(start_time);
        bb.putLong(shot_time);
        bb.put(stopped);
        bb.put(loop_type);
        bb.putShort(loop_count);
        bb.putShort((short) path_bytes.length);
        bb.putShort((short) shot_item_count);

        for (int i = 0; i < reserverd.length; ++i) {
            bb.putInt(reserverd[i]);
        }

        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] == null) {
                    // A null item slot is written as 44 zero bytes so that the data still matches
                    // the count in the header.
                    bb.put(new byte[44]);
                } else {
                    bb.put(items[i].toBytes());
                }
            }
        } else {
            bb.put(new byte[44]);
        }

        if (path_bytes != null) {
            bb.put(path_bytes);
            bb.put((byte) 0x00);
        }
        return buffer;
    }
}
