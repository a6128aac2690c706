/*
 * Multidex-enabled Application that passes itself to HomeWindow.initApplication once the base
 * class has run onCreate.
 */
package com.mellaro.mobiledslr;

import android.support.multidex.MultiDexApplication;

import com.mellaro.shared.home.HomeWindow;

public class MainApp extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		HomeWindow.initApplication(this);
	}
}
