/*
 * Static UI helpers for resource lookups that fall back to system resources when Setting has no
 * application, dp-to-pixel conversion, screen-size classification, animated activity launches,
 * pressed-state image buttons and absolute view layout.
 */
package com.mellaro.shared.common;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import com.mellaro.shared.settings.Setting;

public class UiUtils {
	/**
	 * Without a registered application only framework resource ids resolve, since
	 * Resources.getSystem() holds no app resources.
	 */
	public static int getColor(int id) {
		Application app = Setting.getApplication();
		if(app == null) {
			return Resources.getSystem().getColor(id);
		}
		return app.getResources().getColor(id);
	}

	public static String getString(int id) {
		Application app = Setting.getApplication();
		if(app == null) {
			return Resources.getSystem().getString(id);
		}
		return app.getResources().getString(id);
	}

	/**
	 * Multiplies by the system scaledDensity, which includes the user font scale, and truncates:
	 * 10 dp at 2.75 gives 27 px.
	 */
	public static int getPixel(int dp) {
		Resources rs = Resources.getSystem();
		return (int)(dp * rs.getDisplayMetrics().scaledDensity);
	}

	public static Size getViewMeasuredSize(View v) {
		return new Size(v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	/**
	 * Measures the longer screen side in scaled dp: 2560x1600 px at scale 2.0 gives 1280, above
	 * 1023, so true.
	 */
	public static boolean isTablet() {
		DisplayMetrics dm;
		Application app = Setting.getApplication();
		if(app == null) {
			dm = Resources.getSystem().getDisplayMetrics();
		} else {
			dm = app.getResources().getDisplayMetrics();
		}
		float width = dm.widthPixels;
		float height = dm.heightPixels;
		float scale = dm.scaledDensity;
		float wdp = width / scale;
		float hdp = height / scale;
		float maxdp = Math.max(wdp, hdp);
		return maxdp > 1023;
	}

	/**
	 * Uses the shorter side: 720 px at scale 2.25 is 320 dp, under 340, so true.
	 */
	public static boolean isSmallScreen() {
		DisplayMetrics dm;
		Application app = Setting.getApplication();
		if(app == null) {
			dm = Resources.getSystem().getDisplayMetrics();
		} else {
			dm = app.getResources().getDisplayMetrics();
		}
		float width = dm.widthPixels;
		float height = dm.heightPixels;
		float scale = dm.scaledDensity;
		float wdp = width / scale;
		float hdp = height / scale;
		float mindp = Math.min(wdp, hdp);
		return mindp < 340;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void startActivity(Context fromActivity, Intent intent, PresentAnimation animation, Object sharedView) {
		Bundle bundle = null;
		switch(animation) {
			case ZoomIn:
				if(Utils.hasJellyBean()) {
					if(sharedView instanceof View) {
						View sharedElement = (View)sharedView;
						// Scales the new activity up from the shared view's full bounds, starting
						// at its top-left corner.
						bundle = ActivityOptions.makeScaleUpAnimation(sharedElement, 0, 0, sharedElement.getWidth(), sharedElement.getHeight()).toBundle();
						fromActivity.startActivity(intent, bundle);
					} else {
						fromActivity.startActivity(intent);
					}
				} else {
					fromActivity.startActivity(intent);
				}
				break;
			case ZoomOut:
				if(Utils.hasJellyBean()) {
					if(sharedView instanceof View) {
						View sharedElement = (View)sharedView;
						bundle = ActivityOptions.makeScaleUpAnimation(sharedElement, 0, 0, sharedElement.getWidth(), sharedElement.getHeight()).toBundle();
						fromActivity.startActivity(intent, bundle);
					} else {
						fromActivity.startActivity(intent);
					}
				} else {
					fromActivity.startActivity(intent);
				}
				break;
			case None:
			default:
				fromActivity.startActivity(intent);
				break;
		}
	}

	/**
	 * StateListDrawable picks the first matching state set, so pressed must be added before
	 * enabled: pressed shows idNormal, enabled shows idFocus, and the empty set catches disabled
	 * buttons with idNormal.
	 */
	static public void setImageButtonDrawable(ImageButton btn, int idFocus, int idNormal) {
		StateListDrawable drawable= new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, btn.getResources().getDrawable(idNormal));
		drawable.addState(new int[]{android.R.attr.state_enabled}, btn.getResources().getDrawable(idFocus));
		drawable.addState(new int[] {}, btn.getResources().getDrawable(idNormal));
		btn.setImageDrawable(drawable);
	}

	public static void layoutView(View view, int left, int top, int width, int height) {
		// Converts width and height into the right and bottom edges that View.layout expects.
		view.layout(left, top, left + width, top + height);
	}

	public enum PresentAnimation {
		None,
		ZoomIn,
		ZoomOut,
	}
}
