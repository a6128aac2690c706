package com.mellaro.shared.configuration;

/**
 * Reply fields of "get ap_info". secured is set from the password; wan_secured is not set there.
 */
public class RouterInfo {

	public String ssid;
	public String password;
	public String wan_ssid;
	public String wan_password;
	public String version;
	public boolean ap_bridged;
	public boolean eth_bridged;
	public boolean wan_secured;
	public boolean secured;
	public String model;
	public String id;
	public String kernelVersion;
}
