/*
 * Converts loosely typed values into typed configuration objects: asString narrows any value to a
 * String or null, and the two parse methods read fixed string keys from a Map. Input that is not a
 * Map gives null. A missing or non-String entry inside the map becomes an empty string, so the
 * objects built here never get null fields from this parser.
 */
package app.config.parse;

import app.viper.config.ViperConfiguration;
import app.viper.config.ViperStartConfig;

import java.util.Map;

public final class ConfigParser {
    public final String asString(Object value) {
        if (!(value instanceof String)) {
            value = null;
        }
        // Returns null for any non-String input, including null itself; toString is never used as
        // a fallback.
        return (String) value;
    }

    public final ViperConfiguration parseViperConfig(Object value) {
        // A raw Map is used, so values of any type are accepted and checked one by one; the
        // instanceof test also turns a null argument into null.
        Map map = (Map) (!(value instanceof Map) ? null : value);
        if (map == null) {
            return null;
        }

        Object serviceUrlValue = map.get("serviceUrl");
        String serviceUrl = serviceUrlValue instanceof String ? (String) serviceUrlValue : null;
        if (serviceUrl == null) {
            serviceUrl = "";
        }

        Object apiKeyValue = map.get("apiKey");
        String apiKey = apiKeyValue instanceof String ? (String) apiKeyValue : null;
        if (apiKey == null) {
            apiKey = "";
        }

        Object tenantValue = map.get("tenant");
        String tenant = tenantValue instanceof String ? (String) tenantValue : null;
        if (tenant == null) {
            tenant = "";
        }

        Object secretValue = map.get("secret");
        String secret = secretValue instanceof String ? (String) secretValue : null;
        if (secret == null) {
            secret = "";
        }

        Object originValue = map.get("origin");
        String origin = originValue instanceof String ? (String) originValue : null;
        if (origin == null) {
            origin = "";
        }

        // Argument order is serviceUrl, apiKey, tenant, secret, origin; for example {serviceUrl:
        // 5, tenant: "t"} yields ("", "", "t", "", "") because 5 is not a String.
        return new ViperConfiguration(serviceUrl, apiKey, tenant, secret, origin);
    }

    public final ViperStartConfig parseCacheConfig(Object value) {
        Map map = (Map) (!(value instanceof Map) ? null : value);
        if (map == null) {
            return null;
        }

        Object tokenValue = map.get("token");
        String token = tokenValue instanceof String ? (String) tokenValue : null;
        if (token == null) {
            token = "";
        }

        Object cacheValue = map.get("cache");
        String cache = cacheValue instanceof String ? (String) cacheValue : null;
        if (cache == null) {
            cache = "";
        }

        // Only token and cache are read and other keys are ignored; an absent cache becomes an
        // empty string.
        return new ViperStartConfig(token, cache);
    }
}
