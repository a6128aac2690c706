/*
 * Contract for streaming one file addressed by a Uri and for basic file-system operations on such
 * Uris. open must succeed before read, write, seek and getFileSize apply. The two attribute bits
 * are ORed into FileItem.attribute to mark folders and regular files.
 */
package com.mellaro.shared.file;

import android.net.Uri;

import com.mellaro.shared.common.FileItem;

import java.util.List;

public abstract interface IFileStream {
	public static final int FILE_ATTR_DIR = 0x4000;
	public static final int FILE_ATTR_REGULAR = 0x8000;
	public long getFileSize();

    public boolean open(Uri uri, boolean write, long offset, long maxCacheSize);

    public void close();

    public boolean seek(long offset);

    public int read(byte[] buffer, int offset, int count);

    public int write(byte[] buffer, int offset, int count);

	public FileItem getFileItem(Uri uri);

	public boolean listFiles(Uri uri, List<FileItem> ret);
	
    public boolean listFiles(Uri uri,List<FileItem> ret,boolean deep);
    
    public int recommendedBufferSize();
    
    public boolean createFolder(Uri uri);
    
    public boolean deleteFile(Uri uri);
    
    public boolean copyFile(Uri src,Uri dst);
    
    public boolean moveFile(Uri src,Uri dst);
    
    public void setPerformanceMode(boolean performanceMode);

}
