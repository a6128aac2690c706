/*
 * Maps a fixed little-endian binary record of transfer progress to fields and back. The
 * constructor decodes it from a byte array at a given offset, and toBuffer encodes the same fields
 * in the same order.
 */
package com.mellaro.shared.http;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageBlock {
    /**
     * Field order and widths set the wire layout: 48 bytes of header fields, then two 1894-byte
     * paths and one 256-byte path, 4092 bytes in all.
     */
    int mid;
    byte state;
    byte type;
    byte action;
    byte cancelled;
    int file_num;
    int trans_file_num;
    long total_size;
    long transferred_size;
    long start_time;
    long end_time;
    byte[] src_path = new byte[1894];
    byte[] dst_path = new byte[1894];
    byte[] cur_path = new byte[256];


    public MessageBlock(byte[] buffer, int offset) {
        // Needs 4092 bytes from offset on; fewer makes ByteBuffer throw BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(buffer, offset, buffer.length - offset);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        mid = bb.getInt();
        state = bb.get();
        type = bb.get();
        action = bb.get();
        cancelled = bb.get();
        file_num = bb.getInt();
        trans_file_num = bb.getInt();
        total_size = bb.getLong();
        transferred_size = bb.getLong();
        start_time = bb.getLong();
        end_time = bb.getLong();
        bb.get(src_path, 0, src_path.length);
        bb.get(dst_path, 0, dst_path.length);
        bb.get(cur_path, 0, cur_path.length);
    }

    public byte[] toBuffer() {
        // 4100 bytes leaves the last 8 bytes after the 4092-byte record as zeros.
        ByteBuffer bb = ByteBuffer.allocate(4100);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(mid);
        bb.put(state);
        bb.put(type);
        bb.put(action);
        bb.put(cancelled);

        bb.putInt(file_num);
        bb.putInt(trans_file_num);
        bb.putLong(total_size);
        bb.putLong(transferred_size);
        bb.putLong(start_time);
        bb.putLong(end_time);
        bb.put(src_path, 0, src_path.length);
        bb.put(dst_path, 0, dst_path.length);
        bb.put(cur_path, 0, cur_path.length);

        return bb.array();
    }
}
