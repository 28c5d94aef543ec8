package app.flow.url;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Provides utility methods for working with URLs.
 *
 * <p>This class contains helper methods for common URL-related
 * operations, such as appending query parameters.</p>
 */
public final class UrlUtils {

    /**
     * Appends a query parameter to a URL if the query parameter is NOT already present.
     * Handles the following cases:
     * <ul>
     * <li>URL already has query parameters</li>
     * <li>URL ends with '?' (ready for parameters)</li>
     * <li>URL ends with '&' (ready for another parameter)</li>
     * <li>URL has no query parameters</li>
     * </ul>
     *
     * @param url   The original URL
     * @param key   The query parameter key to append
     * @param value The query parameter value to append
     * @return The updated URL with the query parameter appended
     */
    public static String appendQueryParam(@Nullable String url,
                                          @NonNull String key,
                                          @NonNull String value) {
        if (url == null || url.contains(key + "=")) {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);

        if (!url.endsWith("?") && !url.endsWith("&")) {
            if (url.contains("?")) {
                builder.append("&");
            } else {
                builder.append("?");
            }
        }

        builder.append(key)
               .append("=")
               .append(value);

        return builder.toString();
    }

}
