/*
 * Gives the app file access to a remote file server over HTTP-style requests, through the
 * IFileStream interface. In performance mode, reads are OkHttp GETs with a Range header and writes
 * are a hand-built PUT sent over a raw socket. The stream mode, chosen for "hfs" URLs, instead
 * opens a socket, sends a text OPEN request and then exchanges 9-byte binary commands to read,
 * write, seek and flush. One stream is open at a time, tracked by mIOMode, mOffset and mFileSize;
 * open must come before read, write or seek, and close releases it. Listing, mkdir, delete and
 * move are single OkHttp requests with custom methods, and listing replies are decoded by
 * parseFileItems.
 */
package com.mellaro.shared.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.R;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.file.IFileStream;
import com.mellaro.shared.settings.Setting;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds at most one open stream; open() always calls close() first, so reopening replaces any
 * previous socket or response.
 */
public class HttpFs  implements  IFileStream  {

    private static final String TAG = "HttpFs";
    /**
     * Socket read timeout and OkHttp read/write timeout, in milliseconds; CONNECT_TIMEOUT only
     * bounds establishing the connection.
     */
    private static final int SKT_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 2000;

    /**
     * First byte of each 9-byte stream-mode command; the other 8 bytes are a little-endian long
     * giving a length or offset.
     */
    private static final byte FILE_CMD_READ = (byte)0xa0;
    private static final byte FILE_CMD_WRITE = (byte)0xb0;
    private static final byte FILE_CMD_SEEK = (byte)0xc0;
    private static final byte FILE_CMD_FLUSH = (byte)0xd0;
    /**
     * Set by open(): socket streams in stream mode and for PUT, or the OkHttp body stream for
     * performance reads; mResponse or mSocket owns them.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private Response mResponse;
    private Socket mSocket;

    private static final int IO_MODE_NONE = 0;
    private static final int IO_MODE_READ = 1;
    private static final int IO_MODE_WRITE = 2;

    private Uri mUri;
    /**
     * Gates read() and write(); each returns -1 unless the matching mode was set by the last
     * successful open path.
     */
    private int mIOMode;
    private long mFileSize = 0;
    /**
     * Current byte position in the remote file, advanced by read and write and replaced by seek.
     */
    private long mOffset = 0;
    /**
     * Read by open, close, seek, read and write to pick the HTTP path or the binary stream
     * protocol.
     */
    private boolean mPerformanceMode = true;

    @Override
    public long getFileSize() {
        return mFileSize;
    }

    @Override
    public int recommendedBufferSize() {
        // 256 * 1024 = 262144 bytes per suggested transfer chunk.
        return 256 * 1024;
    }

    @Override
    public boolean open(Uri url, boolean writeMode, long offset, long writeSize) {

        Uri configuredUrl = Setting.getFullUri(url);
        String strUrl = Setting.getEncodedURL(configuredUrl);

        try {

            // Only these two cases set the mode; an "hfs" read keeps whatever setPerformanceMode
            // last chose.
            if (!TextUtils.equals("hfs", url.getScheme())) { // download mode
                mPerformanceMode = true;
            }

            if (TextUtils.equals("hfs", url.getScheme()) && writeMode) {  // FileStream mode
                mPerformanceMode = false;
            }

            // Runs after the mode is chosen, so its flush check uses the new flag value.
            close();

            // Set after close(), which zeroes mOffset and nulls mUri.
            mOffset = offset;
            mUri = url;

            if (writeMode) {
                mIOMode = IO_MODE_WRITE;
                String host = configuredUrl.getHost();
                int port = configuredUrl.getPort();

                // A missing port (-1) or a port of 0 falls back to 80.
                if (port <= 0) {
                    port = 80;
                }

                // Write mode always uses a raw socket, in both modes, since the PUT header is
                // written by hand.
                mSocket = new Socket();
                mSocket.setSoTimeout(SKT_TIMEOUT);
                InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                mSocket.connect(socketAddress, CONNECT_TIMEOUT);
                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();

                // "/" is left unescaped so path separators survive, e.g. "/DCIM/a b.jpg" becomes
                // "/DCIM/a%20b.jpg".
                String encodedPath = Uri.encode(configuredUrl.getPath(), "/");

                if (mPerformanceMode) {
                    String requestMsg = "PUT " + encodedPath + " HTTP/1.1\r\n";
                    // The port goes into the Host header only when it differs from 80.
                    if (port != 80) {
                        requestMsg += "Host: " + host + ":" + port + "\r\n";
                    } else {
                        requestMsg += "Host: " + host + "\r\n";
                    }
                    // Only the header is sent here; write() streams the body, and the server
                    // expects exactly writeSize bytes.
                    requestMsg += "Content-Type: application/octet-stream\r\nUser-Agent: MobileDSLR/1.0(Android)\r\nContent-Length: " + writeSize + "\r\n";
                    if (offset > 0) {
                        requestMsg += String.format("Content-Range: %d-%d/*\r\n", offset, writeSize);
                    }
                    requestMsg += "\r\n";
                    mOutputStream.write(requestMsg.getBytes());
                }else {
                    // Stream-mode write open; the read path sends "Option: 0" instead.
                    String requestMsg = "OPEN " + encodedPath + "\r\n";
                    requestMsg += "Option: 2\r\n";
                    requestMsg  += "\r\n";
                    mOutputStream.write(requestMsg.getBytes());

                    // 38 bytes is one parseFileItems entry with an empty name (4 + 4×8 + 2), so
                    // the reply carries only the file's attributes and size.
                    byte[] itemBuffer = new byte[38];
                    readBuffer(itemBuffer, 0, itemBuffer.length);
                    List<FileItem> items = new ArrayList<>();
                    parseFileItems(itemBuffer, url, items);
                    mFileSize = items.get(0).fileSize;
                    if (offset > 0) {
                        // Moves the server-side position with a SEEK command; failure closes the
                        // stream and reports false.
                        if (!seek(offset)) {
                            close();
                            return false;
                        }
                    }
                }

                return true;
            } else {
                mIOMode = IO_MODE_READ;

                // Stream-mode read opens a socket the same way as the write path.
                if (!mPerformanceMode) {
                    String host = configuredUrl.getHost();
                    int port = configuredUrl.getPort();

                    if (port <= 0) {
                        port = 80;
                    }

                    mSocket = new Socket();
                    mSocket.setSoTimeout(SKT_TIMEOUT);
                    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                    mSocket.connect(socketAddress, CONNECT_TIMEOUT);
                    mOutputStream = mSocket.getOutputStream();
                    mInputStream = mSocket.getInputStream();

                    String encodedPath = Uri.encode(configuredUrl.getPath(), "/");

                    String requestMsg = "OPEN " + encodedPath + "\r\n";
                    requestMsg += "Option: 0\r\n";
                    requestMsg  += "\r\n";
                    mOutputStream.write(requestMsg.getBytes());

                    byte[] itemBuffer = new byte[38];
                    readBuffer(itemBuffer, 0, itemBuffer.length);
                    List<FileItem> items = new ArrayList<>();
                    parseFileItems(itemBuffer, url, items);
                    mFileSize = items.get(0).fileSize;
                    if (offset > 0) {
                        if (!seek(offset)) {
                            close();
                            return false;
                        }
                    }


                    return true;
                }

                // Performance-mode read: a fresh OkHttp client per open.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                        .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS);
                OkHttpClient client = builder.build();

                Request.Builder requestBuilder = new Request.Builder()
                        .url(strUrl)
                        .get();
                // Resumes at offset, e.g. "Range: bytes=1048576-" for offset 1048576.
                if (offset > 0) {
                    requestBuilder.addHeader("Accept-Ranges", "bytes");
                    requestBuilder.addHeader("Range", "bytes=" + offset + "-");
                }
                Request request = requestBuilder.build();

                mResponse = client.newCall(request).execute();

                // Kept open for read(); released when close() closes mResponse.
                mInputStream = mResponse.body().byteStream();
                String strLength = mResponse.header("Content-Length");

                String contentRange = mResponse.header("Content-Range"); // e.g. bytes 220200960-725811214/725811215
                if (!TextUtils.isEmpty(contentRange)) {
                    // With a Content-Range present, the total after "/" replaces Content-Length,
                    // because a ranged reply's Content-Length counts only the remaining bytes.
                    String[] strs = contentRange.split("/");
                    if (strs.length == 2) {
                        strLength = strs[1];
                    }
                }

                if (!TextUtils.isEmpty(strLength)) {
                    // A total of "*" or other non-numeric text makes parseLong throw, which the
                    // catch turns into false.
                    mFileSize = Long.parseLong(strLength);
                }

                int responseCode = mResponse.code();
                // Any other status falls through to false, leaving mResponse for the next close()
                // to release.
                if (responseCode / 100 == 2) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void close() {
        // A stream-mode write session is flushed before its socket is closed.
        if (mIOMode == IO_MODE_WRITE && !mPerformanceMode) {
            flush();
        }
        // Cleared first so read and write fail at once if called during or after closing.
        mIOMode = IO_MODE_NONE;
        if (mInputStream != null) {
            try {
                mInputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }

        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }

        if (mResponse != null) {
            try {
                mResponse.close();
            }
            catch (Exception e) { }
            mResponse = null;
        }

        if (mSocket != null) {
            try {
                mSocket.close();
            }
            catch (Exception e) { }
            mSocket = null;
        }

        // Resets position state so the next open starts from fresh values.
        mFileSize = 0;
        mOffset = 0;
        mUri = null;
    }

    /**
     * Sends FLUSH with a zero length field and waits for up to 8 reply bytes; a single read() call
     * is used, and all errors are ignored.
     */
    private void flush() {
        byte[] header = new byte[9];
        header[0] = FILE_CMD_FLUSH;
        try {
            mOutputStream.write(header,0, header.length);
            mInputStream.read(header, 0,8);
            Log.d(TAG, "flush");
        } catch (Exception e) {}
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Keeps reading until exactly length bytes arrive; end of stream throws, and each caller's
     * catch reports the failure.
     */
    private void readBuffer(byte[] buffer, int offset, int length) throws Exception {
        int total = 0;
        int code;
        while(total < length)
        {
            code = mInputStream.read(buffer,offset + total,length - total);
            if (code < 0) {
                throw new Exception();
            }
            total += code;
        }
    }

    @Override
    public boolean seek(long offset) {

        // Also makes seek(0) right after open succeed without any traffic.
        if (offset == mOffset) {
            return true;
        }

        if (offset < 0) {
            Log.d(TAG, "seek error:" + offset);
            return false;
        }

        // Stream mode: SEEK plus the target offset, then an 8-byte reply holding the position the
        // server reached, which becomes mOffset.
        if (!mPerformanceMode) {
            try {
                byte[] header = new byte[9];
                ByteBuffer bb = ByteBuffer.wrap(header);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(FILE_CMD_SEEK); // seek
                bb.putLong(offset);
                mOutputStream.write(header);

                readBuffer(header,0,8);
                // clear, mark and reset leave position 0, so getLong reads the reply's first 8
                // bytes rather than the 9th byte.
                bb.clear();
                bb.mark();
                bb.reset();
                mOffset = bb.getLong();
                return true;

            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (mIOMode == IO_MODE_READ) {
                // Performance-mode reads seek by reopening with a Range header; open() works from
                // its parameter because close() nulls mUri.
                if (open(mUri, false, offset, 0)) {
                    mOffset = offset;
                    return true;
                }
                return  false;
            }
        }

        return false;

    }

    @Override
    public int read(byte[] output, int offset, int length) {
        if (mIOMode != IO_MODE_READ) {
            return -1;
        }

        int readCode = -1;
        if (mInputStream != null) {
            try {
                // Clamps to the remaining bytes, e.g. size 1000 at offset 900 with length 256
                // reads 100; at the end of the file a performance-mode read returns 0.
                long left = mFileSize - mOffset;
                if (left < length) {
                    length = (int)left;
                }

                // Stream mode asks for length bytes and gets back the count the server will send,
                // which must equal the request before the data is read.
                if (!mPerformanceMode) {
                    byte[] cmd = new byte[9];
                    ByteBuffer bb = ByteBuffer.wrap(cmd);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.put(FILE_CMD_READ); // read
                    bb.putLong(length);
                    mOutputStream.write(cmd);



                    readBuffer(cmd,0,8);
                    bb.clear();
                    bb.mark();
                    bb.reset();
                    long readNum = bb.getLong();
                    if (readNum != length) {
                        return readCode;
                    }
                }

                int total = 0;
                // Loops because a socket or HTTP stream can return fewer bytes than requested.
                while(total < length)
                {
                    readCode = mInputStream.read(output,offset + total,length - total);
                    if (readCode < 0) {
                        break;
                    }
                    total += readCode;
                }

                if (total != length) {
                    return -1;
                }

                // Position only advances on a full read.
                mOffset += total;
                return total;
            }

            catch (Exception e) {
                e.printStackTrace();
                return readCode;
            }
        }

        return -1;
    }

    @Override
    public int write(byte[] input, int offset, int length) {
        if (mIOMode != IO_MODE_WRITE) {
            return -1;
        }

        if (mOutputStream != null) {
            try {
                if (mPerformanceMode) {
                    // Raw PUT body bytes; the total should match the Content-Length sent by
                    // open().
                    mOutputStream.write(input, offset, length);

                    mOffset += length;
                } else {
                    // Stream mode prefixes each chunk with WRITE and its length; no reply is read,
                    // so errors show up only on a later call.
                    byte[] header = new byte[9];
                    ByteBuffer bb = ByteBuffer.wrap(header);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.put(FILE_CMD_WRITE); // write
                    bb.putLong(length);
                    Log.d(TAG, "write file offset:" + mOffset + " length" + length);
                    mOutputStream.write(header, 0, header.length);
                    mOutputStream.write(input, offset, length);

                    mOffset += length;
                }

                return length;
            }

            catch (Exception e) {
            }
        }

        return -1;
    }

    @Override
    public boolean copyFile(Uri srcUrl, Uri destUrl) {
        return false;
    }

    /**
     * Decodes little-endian entries until the buffer is used up: int attributes, four longs
     * (created, written, accessed, size), a short name length, then UTF-8 name bytes. Trailing
     * bytes shorter than an entry make ByteBuffer throw.
     */
    private void parseFileItems(byte[] fileInfo, Uri url, List<FileItem> uriList) {
        ByteBuffer bb = ByteBuffer.wrap(fileInfo, 0, fileInfo.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        boolean hasStorageUSB = false;
        boolean hasStorageSD = false;
        int usb = 0;
        int sd = 0;
        // an entry without a name keeps the name of the previous entry
        String name = null;
        // A do-while, so it reads at least one entry; callers pass non-empty buffers.
        do {
            int attr = 0;
            FileItem item = new FileItem();
            attr = bb.getInt();
            long createTime = bb.getLong();
            long wtime = bb.getLong();
            long atime = bb.getLong();
            long size = bb.getLong();
            short len = bb.getShort();
            item.attribute = attr;
            item.fileSize = size;
            if (len > 0) {
                byte[] nameArr = new byte[len];
                bb.get(nameArr);
                try {
                    name = new String(nameArr, "utf-8");
                    item.name = name;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // All bits set marks a storage root; for these the time fields carry other data, and
            // wtime 1 selects SD.
            if (attr == 0xFFFFFFFF) {
                item.isDirectory = true;
                if (wtime == 1) {
                    hasStorageSD = true;
                    // The n-th drive of a kind gets the ordinal after the previous one, e.g. a
                    // second SD card gets StorageSD + 1.
                    item.storageType = StorageInfo.StorageType.values()[StorageInfo.StorageType.StorageSD.ordinal() + sd];
                    sd++;
                }
                else {
                    hasStorageUSB = true;
                    item.storageType = StorageInfo.StorageType.values()[StorageInfo.StorageType.StorageUSB.ordinal() + usb];
                    usb++;
                }
                // For storage roots, the created field holds free space and the size field holds
                // capacity.
                item.freeSpace = createTime;
                item.capacity = size;
                if (name != null) {
                    item.url = Utils.urlWithFullPath(url,name, true);
                }
            }
            else {
                item.isDirectory = Utils.hasAttribute(attr, 0x4000);
                // Windows FILETIME (100 ns since 1601) to Unix milliseconds: 10000 units a millisecond
                long interval = 116444736000000000l;
                // E.g. a created value of 116444736000010000000 gives 10000000 / 10000 = 1000 ms
                // after the Unix epoch.
                createTime -= interval;
                createTime = createTime / 10000;

                wtime -= interval;
                wtime = wtime / 10000;

                atime -= interval;
                atime = atime / 10000;

                Date cdate = new Date(createTime);
                item.createdDate = cdate;

                Date mdate = new Date(wtime);
                item.modifiedDate = mdate;

                Date adate = new Date(atime);
                item.accessedDate = adate;
                if (name != null) {
                    item.url = Utils.urlWithFullPath(url, name, item.isDirectory);
                }
            }
            uriList.add(item);
        } while (bb.position() != fileInfo.length);


        // Replaces drive names with localized labels, numbered only when more than one of that
        // kind exists, e.g. two USB drives become "<usb> #1" and "<usb> #2".
        if (hasStorageSD || hasStorageUSB)
        {
            for (FileItem item : uriList)
            {
                if (item.storageType.ordinal() >= StorageInfo.StorageType.StorageUSB.ordinal() && item.storageType.ordinal() < StorageInfo.StorageType.StorageUSB_MAX.ordinal())
                {
                    if (usb > 1)
                    {
                        item.name = String.format("%s #%d", UiUtils.getString(R.string.usb_drive), item.storageType.ordinal() - StorageInfo.StorageType.StorageUSB.ordinal() + 1);
                    }
                    else
                    {
                        item.name = UiUtils.getString(R.string.usb_drive);
                    }
                }
                if (item.storageType.ordinal() >= StorageInfo.StorageType.StorageSD.ordinal() && item.storageType.ordinal() < StorageInfo.StorageType.StorageSD_MAX.ordinal())
                {
                    if (sd > 1)
                    {
                        item.name = String.format("%s #%d", UiUtils.getString(R.string.sd), item.storageType.ordinal() - StorageInfo.StorageType.StorageSD.ordinal() + 1);
                    }
                    else
                    {
                        item.name = UiUtils.getString(R.string.sd);
                    }
                }
            }
        }
    }

    @Override
    public FileItem getFileItem(Uri url) {

        String strUrl = Setting.getEncodedURL(Setting.getFullUri(url));
        List<FileItem> items = new ArrayList<>();
        FileItem result = null;

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();

            Request request = new Request.Builder()
                    .url(strUrl)
                    .method("LS", null)
                    .addHeader("Get-Info", "true")
                    .build();

            Response response = client.newCall(request).execute();

            ResponseBody body = response.body();
            byte[] fileInfo = body.bytes();
            body.close();
            if (fileInfo != null && fileInfo.length > 0) {
                parseFileItems(fileInfo, url, items);
            }
            if (items.size() == 1) {
                result = items.get(0);
                // The returned entry is renamed and re-pointed at the requested URL, overriding
                // what parseFileItems derived.
                result.name = url.getLastPathSegment();
                result.url = url;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    @Override
    public boolean listFiles(Uri uri, List<FileItem> files) {
        return listFiles(uri, files, false);
    }

    @Override
    public boolean listFiles(Uri url, List<FileItem> fileList, boolean recursive) {
        String strUrl = Setting.getEncodedURL(Setting.getFullUri(url));

        List<FileItem> items = new ArrayList<>();

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();

            Request request = new Request.Builder()
                    .url(strUrl)
                    .method("LS", null)
                    .build();

            Response response = client.newCall(request).execute();

            ResponseBody body = response.body();
            byte[] fileInfo = body.bytes();
            body.close();
            // An empty body counts as an empty directory and still returns true.
            if (fileInfo != null && fileInfo.length > 0) {
                parseFileItems(fileInfo, url, items);
            }

        }
        catch (Exception e) {
            return false;
        }

        fileList.addAll(items);

        // A whole level is appended before descending, so each subdirectory's contents follow all
        // of its parent's entries.
        if (recursive) {
            for (FileItem item : items) {
                if (item.isDirectory) {
                    boolean ret = listFiles(item.url, fileList, recursive);
                    if (!ret) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean createFolder(Uri url) {

        boolean result  = false;

        String strUrl = Setting.getEncodedURL(Setting.getFullUri(url));

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();

            Request request = new Request.Builder()
                    .url(strUrl)
                    .method("MKDIR", null)
                    .build();

            Response response = client.newCall(request).execute();

            int responseCode = response.code();
           if (responseCode / 100 == 2) {
               result = true;
            }
            response.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean deleteFile(Uri url) {

        boolean result  = false;

        String strUrl = Setting.getEncodedURL(Setting.getFullUri(url));

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();

            Request request = new Request.Builder()
                    .url(strUrl)
                    .method("DELETE", null)
                    .build();

            Response response = client.newCall(request).execute();

            int responseCode = response.code();
            if (responseCode / 100 == 2) {
                result = true;
            }
            response.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }


    @Override
    public boolean moveFile(Uri srcUrl, Uri destUrl) {

        boolean result  = false;

        String strUrl = Setting.getEncodedURL(Setting.getFullUri(srcUrl));

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(SKT_TIMEOUT, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();

            // Only the destination's encoded path goes in the Destination header, so the move
            // stays on the source's server.
            String encodedAddr = Uri.encode(Setting.getFullUri(destUrl).getPath(), "/");

            Request request = new Request.Builder()
                    .url(strUrl)
                    .method("MOVE", null)
                    .addHeader("Destination", encodedAddr)
                    .build();

            Response response = client.newCall(request).execute();

            int responseCode = response.code();
            if (responseCode / 100 == 2) {
                result = true;
            }
            response.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void setPerformanceMode(boolean enable) {
        mPerformanceMode = enable;
    }
}
