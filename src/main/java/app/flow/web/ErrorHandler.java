/*
 * Shows a flow error code; FlowFragment calls it for redirect results.
 */
package app.flow.web;

import android.app.Activity;

import app.webview.WebViewHost;

public interface ErrorHandler {
    void showError(Activity activity, int errorCode, WebViewHost webView);
}
