/*
 * Serializable description of one server or storage source, identified by its id. Equality and
 * hashCode use only id, so two items with the same id are equal regardless of their other fields.
 */
package com.mellaro.shared.common;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.UUID;

public class ServerItem implements Serializable {

	private static final long serialVersionUID = -6336173459158886446L;

	public enum ServerType {
		MobileDSLR,
		WebDAV,
		DLNA,
		Local,
		SMB,
		PTPStorage
	}

	private ServerType serverType;
	public Bitmap icon;
	public String id = "";
	public String title = "";
	public long timestamp;
	public String url = "";
	public String username = "";
	public String password = "";
	public String ip = "";
	public String host = "";
	public int port;
	public String path = "";
	public String model= "";
	public int modelType;
	public String version = "";

	/**
	 * Rejects a null or empty id with NullPointerException, so id stays non-empty.
	 */
	public void setDeviceId(String uuid) {
		if (TextUtils.isEmpty(uuid))
			throw new NullPointerException("Device ID is empty!");
		id = uuid;
	}

	/**
	 * Each new item gets a random UUID as its id and a timestamp of 0; setDeviceId can later
	 * replace the id.
	 */
	public ServerItem(ServerType type) {
		serverType = type;
		id = UUID.randomUUID().toString();
		timestamp = 0;
	}

	public ServerType getServerType() {
		return serverType;
	}

	public boolean equals(ServerItem o) {
		return TextUtils.equals(o.id, id);
	}

	@Override
	public boolean equals(Object o) {
		// Casts without a type check: a non-ServerItem argument throws ClassCastException, and
		// null throws NullPointerException.
		return equals((ServerItem)o);
	}

	public boolean equals(String otherId) {
		return TextUtils.equals(otherId, id);
	}

	@Override
	public int hashCode() {
		// Hashes id alone, matching the equals methods.
		return id == null ? 0 : id.hashCode();
	}
}
