/*
 * Implements the file stream contract over the local file system. open wraps the Uri's path in a
 * RandomAccessFile that read, write and seek then share. fileSize is captured at open, and
 * fileOffset is advanced by seeks and reads. close resets both the size and the handle, and open
 * closes any previous file first. Listing, metadata, folder creation, deletion, copy and move use
 * java.io.File on the Uri's path, with getFileItem building the FileItem records that listFiles
 * returns.
 */
package com.mellaro.shared.file;

import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.StorageInfo;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OSFileStream implements IFileStream {
    private long fileSize = 0;
    private long fileOffset = 0;
    private RandomAccessFile raf = null;
    /**
     * The document root is read once when the class loads, and listFiles hides one folder only
     * when listing exactly this path, so later changes to the setting are not seen.
     */
    private static String ROOT_PATH;

    static {
        Setting.instance();
        ROOT_PATH = Setting.getDocumentPath();
    }

    private static final String TAG = "OSFileStream";

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public boolean open(Uri uri, boolean write, long offset, long maxCacheSize) {
        // Closing first means a failed open leaves no earlier file open either.
        close();
        try {
            File f = new File(uri.getPath());
            String opt = "r";
            // Read mode on a missing file throws FileNotFoundException, caught below, so open
            // returns false.
            if (write) {
                opt = "rw";
                if (!f.exists())
                    f.createNewFile();
            }

            raf = new RandomAccessFile(f, opt);
            // A failing seek does not fail the open; the file stays open at position 0.
            if (offset > 0)
                seek(offset);

            // The size is taken once here; later writes do not update it.
            fileSize = f.length();
        } catch (Exception e) {
            close();
        }

        // Success is judged only by whether a handle exists.
        return raf != null;
    }

    @Override
    public void close() {
        fileSize = 0;
        if (raf != null) {
            try {
                raf.close();
                raf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public boolean seek(long offset) {
        // Negative offsets are rejected before touching the file; others go to
        // RandomAccessFile.seek, which allows seeking past the end. Requires an open stream.
        if (offset < 0) {
            Log.d(TAG, "seek error:" + offset);
            return false;
        }

        boolean result = false;
        try {
            raf.seek(offset);
            fileOffset = offset;
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        if (raf != null) {
            try {
                // Returns -1 at end of file, on IOException and when nothing is open. A short read
                // is logged but still returned, and fileOffset only advances by the bytes actually
                // read.
                int readlen = raf.read(buffer, offset, count);
                if (readlen > -1) {
                    fileOffset += readlen;
                }
                if (readlen != count) {
                    Log.d(TAG, "read: "+readlen+" expect:"+count);
                }
                return readlen;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }else {
            return -1;
        }
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        if (raf != null) {
            try {
                // RandomAccessFile.write writes the whole range or throws, so success always
                // reports count.
                raf.write(buffer, offset, count);
                return count;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        }else {
            return -1;
        }
    }

    public FileItem getFileItem(File file) {
        FileItem item = new FileItem();
        item.name = file.getName();
        item.isDirectory = file.isDirectory();
        item.url = Uri.fromFile(file);

        //recursive list uses this as reference
        if (item.isDirectory)
            item.url = Utils.urlWithFullPath(item.url, "/", true);

        // On Lollipop and later the three dates come from fstat; if open or fstat throws, this
        // method leaves the dates unset. Older releases use lastModified for all three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                FileDescriptor fd = Os.open(file.getPath(), OsConstants.O_RDONLY, OsConstants.S_IRUSR);
                StructStat stat = Os.fstat(fd);
                // stat times are in seconds
                item.accessedDate = new Date(stat.st_atime * 1000L);
                // Seconds are scaled to milliseconds for Date, e.g. 1000 s becomes 1,000,000 ms.
                item.modifiedDate = new Date(stat.st_mtime * 1000L);
                item.createdDate = new Date(stat.st_ctime * 1000L);
                Os.close(fd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            item.accessedDate = new Date(file.lastModified());
            item.createdDate = item.modifiedDate = item.accessedDate;
        }
        // The type bit is ORed into whatever attribute the new FileItem starts with.
        if (item.isDirectory)
            item.attribute = item.attribute | FILE_ATTR_DIR;
        else
            item.attribute = item.attribute | FILE_ATTR_REGULAR;
        item.fileSize = file.length();
        item.storageType = StorageInfo.StorageType.StorageOffline;

        return item;
    }

    @Override
    public FileItem getFileItem(Uri uri) {
        File file = new File(uri.getPath());
        // A missing path yields null rather than an empty item.
        if (!file.exists())
            return null;

        return getFileItem(file);
    }

    @Override
    public boolean listFiles(Uri uri, List<FileItem> ret) {
        return listFiles(uri, ret, false);
    }

    @Override
    public boolean listFiles(Uri uri, List<FileItem> arcFiles, boolean deep) {
        String path = uri.getPath();
        File file = new File(path);
        if (!file.exists() || !file.isDirectory())
            return false;
        File[] files = file.listFiles();
        // This is an exact string comparison, so a path written differently from ROOT_PATH does
        // not count as the root.
        boolean isRootPath = TextUtils.equals(path,ROOT_PATH);
        List<FileItem> infoList = new ArrayList<FileItem>();
        // File.listFiles returns null on an I/O error, and then the method returns false without
        // adding anything.
        if (files != null) {
            for (File f:files) {
                // the app's own folder in the root is hidden
                if (isRootPath && TextUtils.equals(".MobileDSLR",f.getName())){
                    continue;
                }
                infoList.add(getFileItem(f));
            }

            // This level's entries are appended before any subfolder is walked, so a deep listing
            // holds each folder's children followed by the contents of its subfolders in the same
            // order.
            arcFiles.addAll(infoList);

            if (deep) {
                for (FileItem i:infoList) {
                    if (i.isDirectory) {
                        // The first subfolder that cannot be listed stops the walk with false, but
                        // entries already appended to arcFiles stay there.
                        if (!listFiles(i.url, arcFiles, deep))
                            return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean createFolder(Uri uri) {
        try {
            File file = new File(uri.getPath());
            // mkdirs also creates missing parents, and it returns false when the folder already
            // exists.
            return file.mkdirs();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean deleteFile(Uri uri) {
        try {
            File file = new File(uri.getPath());
            // A path that is already gone counts as deleted; File.delete fails on a non-empty
            // folder.
            if (file.exists()) {
                return file.delete();
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean copyFile(Uri src, Uri dst) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            File srcFile = new File(src.getPath());
            File dstFile = new File(dst.getPath());
            input = new FileInputStream(srcFile);
            output = new FileOutputStream(dstFile);
            // Copies in 32 KB chunks, the last one trimmed to what remains: a 70,000-byte file is
            // read as 32,768, 32,768 and 4,464 bytes.
            byte[] buffer = new byte[32768];
            long writtenBytes = 0;
            int readBytes = 0;
            long expectedBytes = srcFile.length();

            // The source length is re-read on every pass, while expectedBytes is fixed at the
            // start.
            while ((writtenBytes < srcFile.length()) && (readBytes >= 0)) {
                int readSize = buffer.length;
                if (srcFile.length()-writtenBytes < readSize) {
                    readSize = (int)(srcFile.length()-writtenBytes);
                }
                readBytes = input.read(buffer, 0, readSize);
                if (readBytes < 0) {
                    break;
                }

                output.write(buffer, 0, readBytes);

                writtenBytes += readBytes;

                if (readBytes < 0)
                    break;
            }

            output.close();
            input.close();

            // An early end of file or a size change while copying leaves a count different from
            // the starting size; the partial destination is then deleted and the copy is reported
            // as failed.
            if (writtenBytes != expectedBytes) {
                dstFile.delete();
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again after the normal close is harmless; these closes cover the exception
            // path.
            try { if (output != null) output.close(); } catch (IOException e) { }
            try { if (input != null) input.close(); } catch (IOException e) { }
        }
        return false;
    }

    @Override
    public boolean moveFile(Uri src, Uri dst) {
        try {
            File srcFile = new File(src.getPath());
            // The result of renameTo is returned as is; when it fails, the source is left in
            // place.
            return !srcFile.renameTo(new File(dst.getPath())) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    @Override
    public int recommendedBufferSize() {
        // 256 KB, i.e. 262,144 bytes.
        return 256*1024;
    }

    @Override
    public void setPerformanceMode(boolean performanceMode) {
        //not needed for OS filestreams
    }
}
