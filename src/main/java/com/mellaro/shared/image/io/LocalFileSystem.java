/*
 * Reads a local file through a read-only RandomAccessFile opened on the Uri path, with fileSize
 * taken once from File.length in the constructor. seek skips the underlying call when the target
 * equals the tracked fileOffset, so fileOffset must stay in step with the real file pointer. read
 * advances fileOffset by the bytes actually read and returns true only for a full read.
 */
package com.mellaro.shared.image.io;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LocalFileSystem extends FileSystem {
    RandomAccessFile fs;

    public LocalFileSystem(Uri url) throws FileNotFoundException {
        super(url);
        File file = new File(url.getPath());
        fileSize = file.length();
        fs = new RandomAccessFile(file, "r");
    }

    @Override
    public void close() {
        try {
            if(this.fs != null){
                fs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seek(long fileOffset) throws IOException {
        // skip depends on this tracked position being current.
        if(fileOffset != this.fileOffset){
            this.fs.seek(fileOffset);
            this.fileOffset = fileOffset;
        }
    }

    @Override
    public void skip(long value) throws IOException {
        this.seek(this.fileOffset + value);
    }

    @Override
    public boolean read(byte[] data, int offset, int length) throws IOException {
        int readLength = this.fs.read(data, offset, length);
        boolean fullRead = readLength == length;
        // At end of file, read returns -1, so the position stays unchanged and the method returns
        // false.
        if(readLength > 0){
            this.fileOffset += readLength;
        }
        return fullRead;
    }
}
