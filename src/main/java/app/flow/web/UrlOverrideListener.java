/*
 * Receives URLs a WebView intercepts; FlowUrlHandler routes them by query parameters.
 */
package app.flow.web;

import android.net.Uri;
import android.webkit.WebView;

public interface UrlOverrideListener {
    public abstract void shouldOverrideUrl(
            Uri uri, WebView view);
}
