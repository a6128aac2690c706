// Stand-in for the BlurView library's BlurViewFacade (no registry serves it): what
// BlurView.setupWith returns, with the calls the app chains on it.
package com.eightbitlab.blurview;

public interface BlurViewFacade {

	BlurViewFacade setBlurAlgorithm(SupportRenderScriptBlur algorithm);

	BlurViewFacade setBlurRadius(float radius);

	BlurViewFacade setHasFixedTransformationMatrix(boolean fixed);
}
