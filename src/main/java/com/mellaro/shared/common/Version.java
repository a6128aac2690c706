/*
 * Four-part numeric version that parses dotted strings, prints as major.minor.build.revision and
 * compares by zero-padded text. An all-zero version counts as empty, which is also what an empty
 * input yields.
 */
package com.mellaro.shared.common;

import android.text.TextUtils;

public class Version {
	public int major;
	public int minor;
	public int build;
	public int revision;
	public void setEmpty() {
		major = 0;
		minor = 0;
		build = 0;
		revision = 0;
	}
	public boolean isEmpty() {
		return major == 0 && minor == 0 && build == 0 && revision == 0;
	}
	@Override
	public String toString() {
		return String.format("%d.%d.%d.%d", major, minor, build, revision);
	}
	
	// Parses the leading digits of each dot-separated part into major, minor, build and revision.
	public static Version version(String info) {
		Version v = new Version();
		if(TextUtils.isEmpty(info)) return v;
		// Only the first four parts are stored; a part without leading digits keeps 0, so "1.2b.x"
		// gives 1.2.0.0.
		String[] verinfo = info.split("\\.");
		for(int i=0; i < verinfo.length; i++) {
			String s  = verinfo[i];
			int k = 0;
			for(int j = 0; j < s.length(); j++) {
				char c = s.charAt(j);
				if(c < '0' || c > '9') break;
				k = j + 1;
			}
			if(k > 0) {
				Integer value = Integer.parseInt(s.substring(0, k));
				if(i == 0) 	v.major = value;
				if(i == 1) v.minor = value;
				if(i == 2) v.build = value;
				if(i == 3) v.revision = value;
			}
		}
		return v;
	}
	public Version(int v1, int v2, int v3, int v4) {
		major = v1;
		minor = v2;
		build = v3;
		revision = v4;
	}
	
	public Version() {
		setEmpty();
	}
	
	public int compare(Version right) {
		// Padding each part to five digits makes text order match numeric order: 4.10 becomes
		// 0000400010... and sorts after 4.4 at 0000400004...; the result is String.compareTo's
		// value, not only -1, 0 or 1.
		String left_version = String.format("%05d%05d%05d%05d", major, minor, build, revision);
		String right_version = String.format("%05d%05d%05d%05d", right.major, right.minor, right.build, right.revision);
		return left_version.compareTo(right_version);
	}
}
