package app.flow.web;

import app.webview.WebViewHost;
import app.webview.WebViewState;

/**
 * Binds {@link WebViewState} and {@link WebViewHost} instances
 * to concrete WebViewClient implementations.
 *
 * <p>This interface defines the minimal contract required for
 * connecting flow-related WebViewClients with the underlying
 * WebView and its managing components.</p>
 */
public interface WebViewBinder extends UrlOverrideListener {
    void bind(WebViewState hostController, WebViewHost webView);
}
