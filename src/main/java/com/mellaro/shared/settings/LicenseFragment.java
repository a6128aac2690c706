/*
 * Shows the app's license text from a bundled asset file in a WebView, under a fixed localized
 * title, building the view once and reusing it.
 */
package com.mellaro.shared.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.home.BaseFragment;

public class LicenseFragment extends BaseFragment {
    private static final String TAG = "LicenseFragment";

    @Override
    public void hashTag() {
        super.hashTag(TAG);
    }

    public String resource;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Later calls return the cached view, so the file is loaded only once per fragment
        // instance.
        if (fragmentView != null) return fragmentView;
        fragmentView = inflater.inflate(R.layout.view_web, null);

        initTitle(UiUtils.getString(R.string.license));

        WebView webView = (WebView) fragmentView.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // The plain text file is read from the APK's assets folder and shown as text rather than
        // as formatted HTML.
        webView.loadUrl("file:///android_asset/license.txt");
        return fragmentView;
    }

    @Override
    protected void onEntered() {
    }

    @Override
    public void load() {
    }
}
