package com.mellaro.shared.http;

import android.net.Uri;

import com.mellaro.shared.common.ByteUtils;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.settings.Setting;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Copies and moves that the device runs itself, and the list of its jobs. Side 0 is the box's
 * storages, side 1 the camera's. Both verbs go to the current device on port 8080:
 * "TRANSFER /<side>" posts one MessageBlock record (4100 bytes) a source item, and
 * "TASKS /<side>" answers with the side's job records back to back.
 */
public class ServerTransfer {
    private static final int SKT_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int RECORD_SIZE = 4100;

    private final int side;

    public ServerTransfer() {
        this(0);
    }

    public ServerTransfer(int side) {
        this.side = side;
    }

    public boolean internalCopy(FileTask task) throws IOException {
        return transfer(task, FileTask.ActionType.Copy);
    }

    public boolean internalMove(FileTask task) throws IOException {
        return transfer(task, FileTask.ActionType.Move);
    }

    /**
     * The device's jobs on this side, in the order it sends them. Empty when the device cannot
     * be reached, so the phone's own jobs still list.
     */
    public List<FileTask> getFsTasks() {
        List<FileTask> tasks = new ArrayList<>();
        try {
            byte[] records = call("TASKS", null);
            for (int offset = 0; offset + RECORD_SIZE <= records.length; offset += RECORD_SIZE) {
                tasks.add(fileTask(new MessageBlock(records, offset)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tasks;
    }

    private boolean transfer(FileTask task, FileTask.ActionType action) throws IOException {
        FileTask.TransferType type = task.transferType != null ? task.transferType : FileTask.TransferType.TransferNormal;
        byte[] body = new byte[RECORD_SIZE * task.items.size()];
        int offset = 0;
        for (Uri item : task.items) {
            MessageBlock block = new MessageBlock(new byte[RECORD_SIZE], 0);
            block.type = type.type();
            block.action = (byte) action.action();
            putPath(block.src_path, item.toString());
            putPath(block.dst_path, task.destination.toString());
            System.arraycopy(block.toBuffer(), 0, body, offset, RECORD_SIZE);
            offset += RECORD_SIZE;
        }
        call("TRANSFER", body);
        return true;
    }

    private FileTask fileTask(MessageBlock block) {
        FileTask task = new FileTask(block.mid);
        task.state = FileTask.FileTaskState.fromValue(block.state);
        task.transferType = FileTask.TransferType.fromValue(block.type);
        task.action = FileTask.ActionType.fromValue(block.action);
        task.cancelled = block.cancelled != 0;
        task.totalFiles = block.file_num;
        task.totalTransferedFiles = block.trans_file_num;
        task.totalSize = block.total_size;
        task.transferredSize = block.transferred_size;
        task.startTime = block.start_time;
        task.endTime = block.end_time;
        task.items.add(Uri.parse(ByteUtils.bytesToString(block.src_path)));
        task.destination = Uri.parse(ByteUtils.bytesToString(block.dst_path));
        task.currentPath = ByteUtils.bytesToString(block.cur_path);
        task.progress = block.total_size > 0 ? (double) block.transferred_size / block.total_size : 0;
        return task;
    }

    /**
     * UTF-8, NUL-padded; a longer path is cut so that at least one NUL remains.
     */
    private static void putPath(byte[] field, String path) throws UnsupportedEncodingException {
        byte[] bytes = path.getBytes("UTF-8");
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length - 1));
    }

    /**
     * Sends the verb for this side and returns the reply body; a reply other than 2xx throws.
     */
    private byte[] call(String verb, byte[] body) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        String url = "http://" + Setting.instance().currentDevice.ip + ":8080/" + side;
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse("application/octet-stream"), body);
        Request request = new Request.Builder()
                .url(url)
                .method(verb, requestBody)
                .build();
        Response response = client.newCall(request).execute();
        try {
            if (response.code() / 100 != 2) {
                throw new IOException(verb + " /" + side + " answered " + response.code());
            }
            return response.body().bytes();
        } finally {
            response.close();
        }
    }
}
