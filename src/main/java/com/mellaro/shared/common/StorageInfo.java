/*
 * Describes one storage location (type, space, title, flags and Uri) and sorts storage lists by
 * type. Sorting follows enum declaration order, so USB entries come first, then SD, internal,
 * phone, PTP, offline and network kinds. The native setStorage hands a storage's connection
 * details to native code.
 */
package com.mellaro.shared.common;

import android.net.Uri;

public class StorageInfo implements Comparable<StorageInfo> {

	public enum StorageType {
		StorageUSB,
		StorageUSB1,
		StorageUSB2,
		StorageUSB3,
		StorageUSB4,
		StorageUSB5,
		StorageUSB6,
		StorageUSB7,
		StorageUSB8,
		StorageUSB9,
		StorageUSB_MAX,
		StorageSD,
		StorageSD1,
		StorageSD2,
		StorageSD3,
		StorageSD4,
		StorageSD5,
		StorageSD6,
		StorageSD7,
		StorageSD8,
		StorageSD9,
		StorageSD_MAX,
		StorageInternal,
		StoragePhone,
		StoragePhone1,
		StoragePhone2,
		StoragePhone3,
		StoragePhone_MAX,
		StoragePTP,
		StoragePTP1,
		StoragePTP2,
		StoragePTP3,
		StoragePTP4,
		StoragePTP5,
		StoragePTP6,
		StoragePTP_MAX,
		StorageOffline,
		StorageCIFS,
		StorageFTP,
		StorageWebDAV,
		StorageUPNP,
		Storage_MAX
	};

	public StorageType type;
	public long freeSpace;
	public long capacity;
	public int accessCapability;
	public String title;
	public boolean available;
	public boolean secured;
	public Uri url;
	public static native void setStorage(int type, String host, String ip, String username, String password, int accessCapability, String path);

	@Override
	public int compareTo(StorageInfo another) {
		// Compares enum positions, so StorageUSB (0) against StorageSD (11) yields -1.
		int value = type.ordinal();
		int another_value = another.type.ordinal();
		if(value < another_value) return -1;
		if(value > another_value) return 1;
		return 0;
	}

	/**
	 * Copies every field except type, so the receiver keeps its own kind; title and url become
	 * shared references.
	 */
	public void clone(StorageInfo another) {
		freeSpace = another.freeSpace;
		capacity = another.capacity;
		accessCapability = another.accessCapability;
		title = another.title;
		available = another.available;
		secured = another.secured;
		url = another.url;
	}
}
