/*
 * Returns the WebView default user agent, or the http.agent system property if that lookup throws
 * anything.
 */
package app.deviceinfo;

import android.content.Context;
import android.webkit.WebSettings;

public final class UserAgentProvider {
    public final String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            return System.getProperty("http.agent");
        }
    }
}
