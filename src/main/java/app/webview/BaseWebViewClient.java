package app.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base class for web view clients that keep a reference
 * to their host and to the navigation state.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    public WebViewState state;
    public WebViewHost host;

    /**
     * Attaches this client to the specified host and state.
     * The base implementation also attaches the client
     * to the web view.
     *
     * @param view  The view object
     * @param host  The view controller
     * @param state The view state
     */
    public void attach(WebView view, WebViewHost host, WebViewState state) {
        this.host = host;
        this.state = state;
        view.setWebViewClient(this);
    }

}
