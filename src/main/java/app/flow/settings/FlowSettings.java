/*
 * Supplies flow URLs by page type or by resolving a URL, plus WebView query key names.
 */
package app.flow.settings;

import androidx.annotation.Nullable;

import app.common.inapp.core.config.WebViewConfig;

public interface FlowSettings {
    String resolveUrl(@Nullable String flowUrl);

    String getPageUrl(int pageType);

    WebViewConfig getQueryKeys();
}
