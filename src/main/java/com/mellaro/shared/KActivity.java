/*
 * Abstract base activity built on the sliding-menu fragment activity; its onActivityResult
 * override only forwards results to the base class.
 */
package com.mellaro.shared;

import android.content.Intent;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public abstract class KActivity extends SlidingFragmentActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
