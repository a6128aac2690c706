// Stand-in for the BlurView library's BlurView (no registry serves it): a FrameLayout that draws a
// plain overlay in the colour given by setOverlayColor under its children; no real blur of the view
// given to setupWith. Only the members that the app calls.
package com.eightbitlab.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout implements BlurViewFacade {

	private int overlayColor;

	public BlurView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	/** Takes the view whose content a real blur would show; this stand-in draws only the overlay. */
	public BlurViewFacade setupWith(ViewGroup root) {
		return this;
	}

	public BlurViewFacade setOverlayColor(int color) {
		overlayColor = color;
		invalidate();
		return this;
	}

	@Override
	public BlurViewFacade setBlurRadius(float radius) {
		return this;
	}

	@Override
	public BlurViewFacade setBlurAlgorithm(SupportRenderScriptBlur algorithm) {
		return this;
	}

	@Override
	public BlurViewFacade setHasFixedTransformationMatrix(boolean fixed) {
		return this;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(overlayColor);
	}
}
