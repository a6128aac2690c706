/*
 * Identity, address, battery and version details of a device. An instance is valid only while
 * name, title and ip are all non-empty; setInvalid blanks name and title to break that, keeping
 * the other fields.
 */
package com.mellaro.shared.configuration;

import android.text.TextUtils;

import com.mellaro.shared.common.Version;

public class DeviceInfo {
	public String name;
	public String title;
	public String host;
	public int battery;
	public String ip;
	public String model;
	public Version version;
	public Version kernelVersion;
	public int apiLevel;
	public long timestamp;
	public DeviceInfo(){
		name = "";
		title = "";
		ip = "127.1.1.1";
		version = new Version();
		kernelVersion = new Version();
	}
	public boolean isValid() {
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(ip);
	}
	public void clone(DeviceInfo other) {
		if(!TextUtils.equals(name, other.name))
			name = other.name;
		if(!TextUtils.equals(title, other.title))
			title = other.title;
		if(!TextUtils.equals(host, other.host))
			host = other.host;
		if(!TextUtils.equals(ip, other.ip))
			ip = other.ip;
		if(!TextUtils.equals(model, other.model))	
			model = other.model;
		// Version objects are assigned, not copied, so both DeviceInfo instances share them
		// afterward.
		version = other.version;
		kernelVersion = other.kernelVersion;
		battery = other.battery;
		apiLevel = other.apiLevel;
		timestamp = other.timestamp;
	}
	public void setInvalid() {
		name = "";
		title = "";
		ip = "127.1.1.1";
	}
}
