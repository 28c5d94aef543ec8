/*
 * Callback receiving parsed flow results or error codes with their WebView host.
 */
package app.flow.callback;

import app.webview.WebViewHost;
import app.flow.result.FlowResult;

public interface ResultListener<T extends FlowResult> {
    void onResult(T flowResult);

    void onError(int flowError, CharSequence str, WebViewHost webViewHost);
}
