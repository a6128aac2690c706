/*
 * Activity that, once the base class has run onCreate, passes itself and two zero arguments to
 * HomeWindow.initActivity; onResume only defers to the base class.
 */
package com.mellaro.mobiledslr;

import android.os.Bundle;

import com.mellaro.shared.KActivity;
import com.mellaro.shared.home.HomeWindow;

public class MainActivity extends KActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeWindow.initActivity(this, 0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
