/*
 * Converts loosely typed input, expected as string-keyed maps, into the model objects for content,
 * device, configuration and error data. Each public parse method first checks that its input is a
 * Map and returns null otherwise, so callers must handle a null result. A field value is used only
 * when it already has the expected Java type. Anything else, including a missing key, falls back
 * to a default such as an empty string, zero or false. As a result, none of the values passed to
 * the model constructors is null.
 */
package app.metadata.parse;

import conviva.model.ConvivaCustomInfo;
import conviva.model.ConvivaDeviceInfo;
import conviva.model.ConvivaPlaybackEvent;
import conviva.model.ConvivaSettingsInfo;

import java.util.Map;

/**
 * The casts from Object to Map<String, Object> are unchecked: only the Map type is verified, not
 * the key or value types, so a map with non-String keys simply yields defaults for every lookup.
 */
@SuppressWarnings({"unchecked", "RedundantSuppression"})
public final class MetadataParser {
    // Reads a flat map of content fields. A key that is absent or holds the wrong type becomes ""
    // for text, 0 for duration and false for adult, so even an empty map yields a complete object.
    public final ConvivaCustomInfo parseContentMetadata(final Object raw) {
        final Map<String, Object> map = raw instanceof Map ? (Map<String, Object>) raw : null;
        if (map == null) {
            return null;
        }
        // Only a boxed Integer counts; a Long, or a Double such as 120.0, falls back to 0 rather
        // than being converted.
        final int duration = map.get("duration") instanceof Integer ? (Integer) map.get("duration") : 0;
        // adult stays a Boolean object but is never null: a missing key or a text value such as
        // "true" gives false.
        final Boolean adult = map.get("adult") instanceof Boolean ? (Boolean) map.get("adult") : false;
        final String contentId = toStringSafe(map.get("contentId"));
        final String contentType = toStringSafe(map.get("contentType"));
        final String genre = toStringSafe(map.get("genre"));
        final String pinAge = toStringSafe(map.get("pinAge"));
        final String vodType = toStringSafe(map.get("vodType"));
        final String category = toStringSafe(map.get("category"));
        final String episodeName = toStringSafe(map.get("episodeName"));
        // Numbers are not turned into text: an episodeNumber given as the Integer 5 becomes "",
        // not "5".
        final String episodeNumber = toStringSafe(map.get("episodeNumber"));
        final String season = toStringSafe(map.get("season"));
        final String show = toStringSafe(map.get("show"));
        final String contentProvider = toStringSafe(map.get("contentProvider"));
        final String contentProviderName = toStringSafe(map.get("contentProviderName"));
        final String displayProvider = toStringSafe(map.get("displayProvider"));
        final String displayProviderName = toStringSafe(map.get("displayProviderName"));
        final String channel = toStringSafe(map.get("channel"));
        final String pinEntered = toStringSafe(map.get("pinEntered"));
        // Arguments are positional, so reordering fields here or in the constructor would silently
        // swap values of the same type.
        return new ConvivaCustomInfo(
                duration,
                adult,
                contentId,
                contentType,
                genre,
                pinAge,
                vodType,
                category,
                episodeName,
                episodeNumber,
                season,
                show,
                contentProvider,
                contentProviderName,
                displayProvider,
                displayProviderName,
                channel,
                pinEntered
        );
    }

    // Expects the fields one level down, under a "deviceMetadata" key. A top-level map without
    // that key, or with a non-map value there, returns null just like non-map input.
    public final ConvivaDeviceInfo parseDeviceMetadata(final Object raw) {
        final Map<String, Object> map = raw instanceof Map ? (Map<String, Object>) raw : null;
        if (map == null) {
            return null;
        }
        final Object deviceMetadata = map.get("deviceMetadata");
        final Map<String, Object> metadataMap = deviceMetadata instanceof Map ? (Map<String, Object>) deviceMetadata : null;
        if (metadataMap == null) {
            return null;
        }
        final String viewerId = toStringSafe(metadataMap.get("viewerId"));
        final String streamUrl = toStringSafe(metadataMap.get("streamUrl"));
        final String streamType = toStringSafe(metadataMap.get("streamType"));
        final String appVersion = toStringSafe(metadataMap.get("appVersion"));
        final String networkType = toStringSafe(metadataMap.get("networkType"));
        final String affiliate = toStringSafe(metadataMap.get("affiliate"));
        final String boxType = toStringSafe(metadataMap.get("boxType"));
        final String assetName = toStringSafe(metadataMap.get("assetName"));
        final String customerType = toStringSafe(metadataMap.get("customerType"));
        // The opt-in flag is true only for a Boolean true; the text "true", any other type or a
        // missing key gives false.
        final boolean isSkoOptedIn = metadataMap.get("isSkoOptedIn") instanceof Boolean && (Boolean) metadataMap.get("isSkoOptedIn");
        final String deviceDRMSecurityLevel = toStringSafe(metadataMap.get("deviceDRMSecurityLevel"));
        final String playbackDRMSecurityLevel = toStringSafe(metadataMap.get("playbackDRMSecurityLevel"));
        return new ConvivaDeviceInfo(
                viewerId,
                streamUrl,
                streamType,
                appVersion,
                networkType,
                affiliate,
                boxType,
                assetName,
                customerType,
                isSkoOptedIn,
                deviceDRMSecurityLevel,
                playbackDRMSecurityLevel
        );
    }

    // Reads two settings from a nested "configuration" map, checking types inline instead of
    // through a helper; a missing or non-text value still becomes "".
    public final ConvivaSettingsInfo parseConvivaConfig(final Object raw) {
        final Map<String, Object> map = raw instanceof Map ? (Map<String, Object>) raw : null;
        if (map == null) {
            return null;
        }
        final Object configuration = map.get("configuration");
        final Map<String, Object> configMap = configuration instanceof Map ? (Map<String, Object>) configuration : null;
        if (configMap == null) {
            return null;
        }
        final String convivaKey = configMap.get("convivaKey") instanceof String ? (String) configMap.get("convivaKey") : null;
        final String convivaURL = configMap.get("convivaURL") instanceof String ? (String) configMap.get("convivaURL") : null;
        // For example, {"configuration": {"convivaKey": 42}} gives an empty key and an empty URL,
        // not null, because 42 is not a String and the URL key is missing.
        return new ConvivaSettingsInfo(convivaKey != null ? convivaKey : "", convivaURL != null ? convivaURL : "");
    }

    // Reads error-event fields from a flat map with no nesting; every field defaults to "", so an
    // event is built even from an empty map.
    public final ConvivaPlaybackEvent parseErrorEvent(final Object raw) {
        final Map<String, Object> map = raw instanceof Map ? (Map<String, Object>) raw : null;
        if (map == null) {
            return null;
        }
        final String eventName = toStringOrEmpty(map.get("eventName"));
        final String category = toStringOrEmpty(map.get("category"));
        final String contentId = toStringOrEmpty(map.get("contentId"));
        final String appVersion = toStringOrEmpty(map.get("appVersion"));
        final String errorCode = toStringOrEmpty(map.get("errorCode"));
        final String result = toStringOrEmpty(map.get("result"));
        final String cause = toStringOrEmpty(map.get("cause"));
        return new ConvivaPlaybackEvent(
                eventName,
                category,
                contentId,
                appVersion,
                errorCode,
                result,
                cause
        );
    }

    // Returns the value only when it already is a String; null, numbers and booleans become "".
    public final String toStringSafe(final Object value) {
        return value instanceof String ? (String) value : "";
    }

    // Accepts only a boxed Double: an Integer 3 gives 0.0, not 3.0, and null gives 0.0.
    public final double toDoubleSafe(final Object value) {
        return value instanceof Double ? (Double) value : 0.0;
    }

    public final double coerceDouble(final Object value) {
        return value instanceof Double ? (Double) value : 0.0;
    }

    // Gives the same results as toStringSafe for every input.
    public final String coerceString(final Object value) {
        return value instanceof String ? (String) value : "";
    }

    // Used by parseErrorEvent with the same rule as toStringSafe, so a null or non-text field
    // value becomes "".
    public final String toStringOrEmpty(final Object value) {
        return value instanceof String ? (String) value : "";
    }
}
