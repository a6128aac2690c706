// Stand-in for the BlurView library's SupportRenderScriptBlur (no registry serves it): the blur
// algorithm handed to BlurViewFacade.setBlurAlgorithm. This stand-in blurs nothing.
package com.eightbitlab.blurview;

import android.content.Context;

public class SupportRenderScriptBlur {

	public SupportRenderScriptBlur(Context context) {
	}
}
