/*
 * Callback a view calls to report dismissal; InfoPanel passes null data.
 */
package com.mellaro.shared.dslr;

import android.view.View;

public interface OnViewDismissListener {
	void onViewDismissed(View sender, Object data);
}
