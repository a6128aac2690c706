package com.mellaro.shared.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.mellaro.shared.R;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.view.BarButton;

public class WebBrowserFragment extends BaseFragment
{
    private WebView webView;
    private TextView nav_title;
    private BarButton button_back, button_forward, button_home, button_favor, button_manage;
    private EditText text_search;

    /**
     * Last URL reported by onPageFinished; it stays null until the first page finishes loading.
     */
    private String currentURL;

    @Override
    public void load()
    {

    }

    @Override
    public void hashTag() {
        super.hashTag("WebBrowserFragment");
    }

    /**
     * Hides the keyboard and clears focus from the focused view. Exceptions are swallowed, for
     * example when getActivity() returns null after detach.
     */
    private void hideSoftKeyboard()
    {
        try
        {
            View view = getActivity().getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        }
        catch (Exception e)
        {

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // Reusing the cached view keeps the same WebView, and with it the page history, instead of
        // building a new one.
        if (fragmentView != null)
        {
            return fragmentView;
        }

        fragmentView = inflater.inflate(R.layout.view_web_browser, null);

        nav_title = (TextView)fragmentView.findViewById(R.id.nav_title);

        initTitle(UiUtils.getString(R.string.web_browser));

        text_search = (EditText)fragmentView.findViewById(R.id.text_search);
        text_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Soft keyboards report Search or Done with a null KeyEvent, while a hardware Enter
        // arrives as IME_NULL with an event. Both paths hide the keyboard and run search(), and
        // returning true marks the action as handled. Any other action returns false, so the
        // default handling still runs.
        text_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {

                if (e == null) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard();
                        search();
                        return true;
                    }
                } else if (actionId == EditorInfo.IME_NULL) {
                    if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        hideSoftKeyboard();
                        search();
                        return true;
                    }
                }
                return false;
            }
        });

        webView = (WebView)fragmentView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebClient());

        button_back = (BarButton)fragmentView.findViewById(R.id.button_back);
        button_forward = (BarButton)fragmentView.findViewById(R.id.button_forward);
        button_home = (BarButton)fragmentView.findViewById(R.id.button_home);
        button_favor = (BarButton)fragmentView.findViewById(R.id.button_favor);
        button_manage = (BarButton)fragmentView.findViewById(R.id.button_manage);
        button_back.setTintColor(R.color.theme);
        button_forward.setTintColor(R.color.theme);
        button_home.setTintColor(R.color.theme);
        button_favor.setTintColor(R.color.theme);
        button_manage.setTintColor(R.color.theme);
        // Back, forward and favourite stay disabled until onPageFinished first runs.
        button_back.setEnabled(false);
        button_forward.setEnabled(false);
        button_favor.setEnabled(false);
        button_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadStatus();
            }
        });
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        button_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        return fragmentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The long-press menu works only between onEntered and the next onPause.
     */
    @Override
    protected void onEntered() {
        registerForContextMenu(webView);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterForContextMenu(webView);
    }

    /**
     * Only anchors (SRC_ANCHOR_TYPE) get items, and getExtra() holds the link's URL, which is used
     * as the header and the log text. Both items are in group 1, with ids 1 and 2 and orders 0 and
     * 1. Other targets, such as images, get nothing beyond what the superclass adds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == webView)
        {
            WebView.HitTestResult result = webView.getHitTestResult();
            int type = result.getType();
            if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE)
            {
                String link = result.getExtra().toString();

                menu.setHeaderTitle(link);
                menu.add(1, 1, 0, "Copy Link");
                menu.add(1, 2, 1, "Download Link");

                Log.d(TAG, link);
            }
        }
    }

    /**
     * Each tap builds a new RemoteDownloadFragment, so its tab starts at 1 every time.
     */
    private void showDownloadStatus() {

        showNextFragment(new RemoteDownloadFragment());
    }

    private void search()
    {
        // A lowercased copy is used, so the scheme check below is case-insensitive.
        String query = text_search.getText().toString();
        if (TextUtils.isEmpty(query))
        {
            return;
        }
        String lowerQuery = query.toLowerCase();
        if (!lowerQuery.startsWith("http://") && !lowerQuery.startsWith("https://"))
        {
            query = "http://" + query;
        }

        webView.loadUrl(query);
    }

    private class ChromeClient extends WebChromeClient
    {
        @Override
        public void onReceivedTitle(WebView view, String title) {

            // Selecting the title view lets it scroll a long title if its layout uses marquee
            // ellipsizing.
            nav_title.setText(title);
            nav_title.setSelected(true);

            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            Log.d(TAG, "onProgressChanged:" + newProgress);

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url,
                                           boolean precomposed)
        {
            Log.d(TAG, "onReceivedTouchIconUrl:" + url);

            super.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    private class WebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted:" + url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Runs after each finished page, so the back and forward buttons follow the WebView's
         * history. Favourite is enabled once any page has loaded, and this class does not disable
         * it again.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished:" + url);

            currentURL = url;
            button_favor.setEnabled(true);
            button_back.setEnabled(webView.canGoBack());
            button_forward.setEnabled(webView.canGoForward());

            super.onPageFinished(view, url);
        }

        /**
         * Loads every requested URL in this same WebView. Returning true tells the WebView that
         * the app has handled the navigation, so links do not open in an outside browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d(TAG, "shouldOverrideUrlLoading:" + url);

            webView.loadUrl(url);

            return true;
        }
    }
}
