package app.webview;

import app.common.inapp.core.config.WebViewConfig;
import app.flow.web.FlowKeyStore;

/**
 * Web view host interface.
 * Our implementations have a web client that they use to
 * show a web view UI.
 *
 */
public interface WebViewHost extends ActivityHost {

    /**
     * Bind a new web client to the instance and initialize.
     *
     * @param client  The web client to use
     * @param settings The global settings object
     * @param keyStore  The secure storage configuration
     */
    void bind(BaseWebViewClient client, WebViewConfig settings, FlowKeyStore keyStore);

    /**
     * Check if the enclosing activity is currently visible.
     *
     * @return {@code true} if the activity is in front
     */
    boolean isActive();

}
