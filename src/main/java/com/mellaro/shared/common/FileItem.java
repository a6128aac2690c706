/*
 * Describes one file or directory from any storage source, and can be sorted, copied, and written
 * to or read from a binary stream. compareTo reads the sort type from the shared Setting instance
 * on every call, so each sort uses whatever mode is set at that moment. writeToStream and the
 * DataInputStream constructor use the same field order and must be changed together.
 */
package com.mellaro.shared.common;

import android.net.Uri;
import android.text.TextUtils;

import com.mellaro.shared.settings.Setting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class FileItem implements Serializable, Comparable<FileItem> {

	private static final long serialVersionUID = -6941362636589490936L;

	public String name;
	public String id;
	public String parentId;
	/**
	 * The no-arg constructor gives this a fresh random UUID; copy and the stream constructor
	 * replace it.
	 */
	public String mediaId;
	public Uri url;
	public long fileSize;
	public int attribute;
	public boolean isHidden;
	public boolean isDirectory;
	public int childCount;
	public Date modifiedDate;
	public Date createdDate;
	public Date accessedDate;
	/**
	 * Saved to streams by ordinal, so reordering the StorageType constants changes how saved items
	 * are read back.
	 */
	public StorageInfo.StorageType storageType;
	public long capacity;
	public long freeSpace;
	public Object info;

	public FileItem() {
		mediaId = UUID.randomUUID().toString();
	}

	@Override
	public int compareTo(FileItem o) {
		// Compares only the last path component of each name. Name: directories first, then
		// case-insensitive name. Size: files first, larger files first, directories by name. Date:
		// oldest first, with a missing date placed after a present one. Type: files first by
		// lower-case extension, directories by name. Any other sort type returns 0.
		Setting.FileSortType type = Setting.instance().fileSortType;
		String s1 = Utils.getLastPathComponent(name);
		String s2 = Utils.getLastPathComponent(o.name);
		if (type == Setting.FileSortType.Name) {
			if (isDirectory == o.isDirectory)
				return s1.compareToIgnoreCase(s2);
			return isDirectory ? -1 : 1;
		} else if (type == Setting.FileSortType.Size) {
			if (isDirectory == o.isDirectory) {
				if (isDirectory)
					return s1.compareToIgnoreCase(s2);
				else {
					// Example: sizes 10 and 5 give -1, so the 10-byte file sorts first; two 5-byte
					// files fall through to the return 0 at the end.
					if (fileSize > o.fileSize)
						return -1;
					else if (fileSize < o.fileSize)
						return 1;
				}
			} else
				return isDirectory ? 1 : -1;
		}
		if (type == Setting.FileSortType.Date) {
			if (modifiedDate != null && o.modifiedDate != null)
				return modifiedDate.compareTo(o.modifiedDate);
			if (modifiedDate == null && o.modifiedDate == null)
				return 0;
			return modifiedDate == null ? 1 : -1;
		} 
		if (type == Setting.FileSortType.Type) {
			if (isDirectory == o.isDirectory) {
				if (isDirectory)
					return s1.compareToIgnoreCase(s2);
				return Utils.getPathExtension(name).toLowerCase().compareTo(Utils.getPathExtension(o.name).toLowerCase());
			}
			return isDirectory ? 1 : -1;
		}
		return 0;
	}

	/**
	 * Copies every field except fileSize, and shares the url, date and info objects rather than
	 * duplicating them.
	 */
	public void copy(FileItem o) {
		name = o.name;
		childCount = o.childCount;
		url = o.url;
		id = o.id;
		parentId = o.parentId;
		mediaId = o.mediaId;
		attribute = o.attribute;
		isDirectory = o.isDirectory;
		modifiedDate = o.modifiedDate;
		createdDate = o.createdDate;
		accessedDate = o.accessedDate;
		storageType = o.storageType;
		isHidden = o.isHidden;
		capacity = o.capacity;
		freeSpace = o.freeSpace;
		info = o.info;
	}

	/**
	 * Reads the fields in the same order writeToStream writes them; fileSize is not part of the
	 * format and stays 0.
	 */
	public FileItem(DataInputStream stream) throws IOException {
		name = stream.readUTF();
		String urlPath = stream.readUTF();
		if (!TextUtils.isEmpty(urlPath))
			url = Uri.parse(urlPath);
		id = stream.readUTF();
		parentId = stream.readUTF();
		mediaId = stream.readUTF();
		attribute = stream.readInt();
		isDirectory = stream.readBoolean();
		long date = stream.readLong();
		// A stored 0 means no date, so a date at exactly the epoch also reads back as null.
		if(date != 0)
			modifiedDate = new Date(date);
		date = stream.readLong();
		if(date != 0)
			createdDate = new Date(date);
		date = stream.readLong();
		if(date != 0)
			accessedDate = new Date(date);
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		storageType = StorageInfo.StorageType.values()[stream.readInt()];
		isHidden = stream.readBoolean();
		capacity = stream.readLong();
		freeSpace = stream.readLong();
		childCount = stream.readInt();
	}

	public void writeToStream(DataOutputStream stream) throws IOException {
		// writeUTF throws NullPointerException on null, so name, id, parentId and mediaId must all
		// be set, and storageType must be non-null for ordinal().
		stream.writeUTF(name);
		// A null url is written as an empty string, which the reading constructor turns back into
		// null.
		stream.writeUTF(url != null ? url.toString() : "");
		stream.writeUTF(id);
		stream.writeUTF(parentId);
		stream.writeUTF(mediaId);
		stream.writeInt(attribute);
		stream.writeBoolean(isDirectory);
		stream.writeLong(modifiedDate != null ? modifiedDate.getTime() : 0);
		stream.writeLong(createdDate != null ? createdDate.getTime() : 0);
		stream.writeLong(accessedDate != null ? accessedDate.getTime() : 0);
		stream.writeInt(storageType.ordinal());
		stream.writeBoolean(isHidden);
		stream.writeLong(capacity);
		stream.writeLong(freeSpace);
		stream.writeInt(childCount);
	}
}
