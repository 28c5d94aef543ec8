/*
 * Flattens a content-info object and a device-info object into one string-keyed attribute map.
 * Values are read from the two parts of the model, and two fixed entries are added. The device's
 * secure Android ID is appended only when the device info reports an opt-in. Finally, every entry
 * without a usable value is dropped while the original key order is kept.
 */
package app.metadata.parse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import conviva.model.ConvivaCustomInfo;
import conviva.model.ConvivaDeviceInfo;
import conviva.model.ConvivaModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class AttributeBuilder {
    /**
     * Returns a new ordered map and changes neither argument. A null model, or a model with null
     * parts, is allowed: each lookup then yields null and that key is removed at the end, so a
     * null model gives a map holding only the two fixed entries.
     */
    @SuppressLint("HardwareIds")
    public final Map<String, Object> buildAttributes(final Context context, final ConvivaModel convivaModel) {
        // Both parts are read once up front, so each entry below only needs a null check on the
        // part, not on the model.
        final ConvivaCustomInfo customInfo =
                convivaModel != null ? convivaModel.getConvivaCustomInfo() : null;
        final ConvivaDeviceInfo deviceInfo =
                convivaModel != null ? convivaModel.getConvivaDeviceInfo() : null;
        // Kotlin's mutableMapOf keeps the pairs in the order written here, which is the order of
        // the returned map. The adult entry is turned into text: a Boolean false becomes "false",
        // but a missing custom info becomes the literal text "null", which the final filter drops.
        final Map<String, Object> attributes = MapsKt.mutableMapOf(
                TuplesKt.to("streamType",       deviceInfo != null ? deviceInfo.getStreamType() : null),
                TuplesKt.to("appVersion",       deviceInfo != null ? deviceInfo.getAppVersion() : null),
                TuplesKt.to("playerVersion",    "2.14.1"),
                TuplesKt.to("affiliate",        deviceInfo != null ? deviceInfo.getAffiliate() : null),
                TuplesKt.to("adult",            String.valueOf(customInfo != null ? customInfo.getAdult() : null)),
                TuplesKt.to("contentId",        customInfo != null ? customInfo.getContentId() : null),
                TuplesKt.to("contentType",      customInfo != null ? customInfo.getContentType() : null),
                TuplesKt.to("genre",            customInfo != null ? customInfo.getGenre() : null),
                TuplesKt.to("pinAge",           customInfo != null ? customInfo.getPinAge() : null),
                TuplesKt.to("pinEntered",       customInfo != null ? customInfo.getPinEntered() : null),
                TuplesKt.to("vodType",          customInfo != null ? customInfo.getVodType() : null),
                TuplesKt.to("category",         customInfo != null ? customInfo.getCategory() : null),
                TuplesKt.to("episodeName",      customInfo != null ? customInfo.getEpisodeName() : null),
                TuplesKt.to("episodeNumber",    customInfo != null ? customInfo.getEpisodeNumber() : null),
                TuplesKt.to("season",           customInfo != null ? customInfo.getSeason() : null),
                TuplesKt.to("show",             customInfo != null ? customInfo.getShow() : null),
                TuplesKt.to("contentProvider",       customInfo != null ? customInfo.getContentProvider() : null),
                TuplesKt.to("contentProviderName",   customInfo != null ? customInfo.getContentProviderName() : null),
                TuplesKt.to("displayProvider",       customInfo != null ? customInfo.getDisplayProvider() : null),
                TuplesKt.to("displayProviderName",   customInfo != null ? customInfo.getDisplayProviderName() : null),
                TuplesKt.to("channel",               customInfo != null ? customInfo.getChannel() : null),
                TuplesKt.to("boxType",               deviceInfo != null ? deviceInfo.getBoxType() : null),
                TuplesKt.to("networkType",           deviceInfo != null ? deviceInfo.getNetworkType() : null),
                TuplesKt.to("customerType",          deviceInfo != null ? deviceInfo.getCustomerType() : null),
                TuplesKt.to("streamingProtocol",     "DASH Widevine"),
                TuplesKt.to("deviceDRMSecurityLevel",    deviceInfo != null ? deviceInfo.getDeviceDRMSecurityLevel() : null),
                TuplesKt.to("playbackDRMSecurityLevel",  deviceInfo != null ? deviceInfo.getPlaybackDRMSecurityLevel() : null)
        );
        // The ID is read only when device info exists and reports the opt-in flag; otherwise the
        // key is absent from the result altogether.
        if (deviceInfo != null && deviceInfo.isSkoOptedIn()) {
            // Falls back to an empty id if the lookup fails
            String androidId;
            try {
                // Settings.Secure.getString can return null; that value is stored as is and then
                // removed by the filter below, just like the empty fallback.
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            } catch (final Throwable th) {
                // Catching Throwable also covers failures such as a null context, so this lookup
                // cannot make the method throw; the empty id is later filtered out.
                androidId = "";
            }
            attributes.put("c3.fp.androidId", androidId);
        }
        // Keep only attributes that carry a real value, in insertion order
        return attributes.entrySet().stream()
                .filter(entry -> {
                    // Each value is treated as a String here, so every getter feeding the map must
                    // yield text or null.
                    final String value = (String) entry.getValue();
                    // Three kinds of value are dropped: null, the empty string and the literal
                    // text "null". For example, a fallback Android ID of "" is removed, while an
                    // adult value of "false" is kept. Collecting into a LinkedHashMap keeps the
                    // surviving keys in their original order.
                    return value != null && !value.isEmpty() && !value.equals("null");
                }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> second, LinkedHashMap::new));
    }
}
