/*
 * Wi-Fi network entry with credentials, flags and signal strength, ordered so a connected network
 * comes first and the rest follow from strongest to weakest signal.
 */
package com.mellaro.shared.configuration;

import android.support.annotation.NonNull;

public class AccessPoint implements Comparable<AccessPoint> {
	public String ssid;
	public String bssid;
	public boolean secured;
	public boolean stored;
	public boolean connected;
	public String password;
	public int signal;
	@Override
	public int compareTo(@NonNull AccessPoint other) {
		if(connected) return -1;
		if(other.connected) return 1;
		
		if(signal > other.signal) {
			return -1;
		}
		
		if(signal < other.signal) {
			return 1;
		}
		
		return 0;
	}
}
