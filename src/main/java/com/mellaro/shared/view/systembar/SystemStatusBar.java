/*
 * Helpers that read bar sizes from the given Activity's theme and resources; setColor switches the
 * window to a translucent status bar on API 19 and later.
 */
package com.mellaro.shared.view.systembar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

public class SystemStatusBar {

    private Activity mActivity;

    public SystemStatusBar( Activity activity) {
        mActivity = activity;
    }

    public void setColor(Color color) {
        // FLAG_TRANSLUCENT_STATUS exists from API 19, so older versions skip this.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = mActivity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int actionHeight=getActionBarHeight();
            int statusHeight = getStatusBarHeight();
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels; returns 0 when the
     * theme does not define it.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if(mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, mActivity.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Looks up the platform dimension named status_bar_height at run time; returns 0 if the
     * identifier is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
