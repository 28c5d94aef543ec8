/*
 * Hosts a WebView inside a frame layout and drives it through the WebViewHost calls. bind or
 * initView must run first: it inflates the configured layout, picks out the progress and web
 * views, creates the WebViewState shared with the client, and applies settings and a JavaScript
 * bridge. Until then webView and webClient are null, so navigation, back handling and page loads
 * would throw. Progress changes are posted to the view's queue, and navigateTo resets the page
 * before loading the new URL.
 */
package com.ralrevex.externalbudnlemodule.inappmodule.ui.webViews.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.common.inapp.core.config.WebViewConfig;
import app.flow.web.FlowKeyStore;
import app.flow.web.FlowTracker;
import app.webview.BaseWebViewClient;
import app.webview.SecureJsBridge;
import app.webview.WebViewHost;
import app.webview.WebViewState;

public class IAFWebView extends FrameLayout implements WebViewHost {
    /**
     * Created in initView and handed to the client's attach call, so both sides see the same
     * state, including the clear-history flag set by loadPage.
     */
    public WebViewState webClient;
    public View progressView;
    public WebView webView;

    public IAFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Goes back in the web view history if possible.
     *
     * @return true if the web view navigated back
     */
    @Override
    public boolean isActive() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(final int visibility) {
        // A null progressView, as when the configured id is absent from the layout, turns showing
        // and hiding into no-ops; a call matching the current visibility posts nothing.
        if (progressView != null && progressView.getVisibility() != visibility) {
            // Posted so the visibility change runs on the UI thread
            post(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(visibility);
                }
            });
        }
    }

    @Override
    public void navigateTo(String url) {
        loadPage(url);
    }


    @Override
    public void bind(final BaseWebViewClient client, final WebViewConfig config, final FlowKeyStore keyStore) {
        // Binding goes through initView with no tracker, so the JavaScript bridge is built with a
        // null tracker.
        initView(client, config, keyStore, null);
    }

    public void initView(final BaseWebViewClient client, final WebViewConfig config,
                         final FlowKeyStore keyStore, final FlowTracker tracker) {

        // Passing this as the root attaches the inflated layout to this frame and returns this
        // frame, so the lookups below search its children.
        final View view = View.inflate(getContext(), config.getLayoutRes(), this);
        progressView = view.findViewById(config.getProgressViewId());
        webView = view.findViewById(config.getWebViewId());
        webClient = new WebViewState();
        client.attach(webView, this, webClient);

        configureWebView(config.getBackgroundColor(), keyStore, tracker);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void configureWebView(final int backgroundColor, final FlowKeyStore keyStore,
                                       final FlowTracker tracker) {

        final WebSettings settings = webView.getSettings();
        final CookieManager cookieManager = CookieManager.getInstance();

        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(this.getContext().getFilesDir().getAbsolutePath() + "/cache");

        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(this.getContext().getFilesDir().getAbsolutePath() + "/databases");

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(true);
        cookieManager.setAcceptCookie(true);

        // setAcceptThirdPartyCookies exists only from API level 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        final SecureJsBridge jsBridge = new SecureJsBridge(this, keyStore, tracker);
        // Scripts in loaded pages reach the bridge under the name Android.
        webView.addJavascriptInterface(jsBridge, "Android");
        webView.setBackgroundColor(backgroundColor);

        // Console messages from the page are swallowed
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(final ConsoleMessage cmsg) {
                // Returning true marks each console message as handled by this client.
                return true;
            }

        });
    }

    // Clears the current page and form data before loading the given URL
    public final void loadPage(final String url) {
        // Loading about:blank first replaces the current page right away, before the target URL
        // starts loading.
        webView.loadUrl("about:blank");
        webClient.setClearHistory(true);
        webView.clearFormData();

        webView.loadUrl(url);
    }

}
