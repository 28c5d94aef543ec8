package app.flow.web;

import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.common.inapp.core.config.WebViewConfig;

/**
 * Handling custom actions triggered from within an in-app flow.
 *
 * <p>Implemented by components that need to execute specific logic
 * based on custom actions identified by a unique identifier within
 * a {@link WebViewConfig} context.</p>
 */
public interface ActionHandler {
    /**
     * Handles a custom action initiated by a url within a flow.
     *
     * @param actionId          A unique identifier for the custom action. Never Null
     * @param uri         The url
     * @param view              The WebView that intercepted the url.
     * @param queryKeys         The collection of query keys used during the flow.
     *                          Could be used to identify the supported query names.
     */
    void handleUrlAction(
            @NonNull String actionId,
            @NonNull Uri uri,
            @NonNull WebView view,
            @NonNull WebViewConfig queryKeys);
}
