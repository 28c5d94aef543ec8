/*
 * Builds a map describing the current media for an event channel: a nested metadata map,
 * customData parsed from JSON with Gson, a numeric streamType and, when known, the duration in
 * seconds. A null event still yields a map with all metadata values null, an empty customData map
 * and streamType 99.
 */
package cast.plugin.channel;

import cast.media.ChromeCastMedia;
import cast.media.ChromeCastMediaData;
import cast.media.StreamType;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaInfoMapper extends BaseEventSink<ChromeCastMedia, Map<String, Object>> {

    public MediaInfoMapper(io.flutter.plugin.common.EventChannel.EventSink delegate) {
        super(delegate);
    }

    @Override
    public Map<String, Object> mapEvent(ChromeCastMedia event) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> metadata = new LinkedHashMap<>();
        ChromeCastMediaData data;
        // Every metadata key is always present; the media data is fetched again for each key, and
        // a missing event or media data stores null.
        metadata.put("title", event != null && (data = event.getMediaData()) != null ? data.getTitle() : null);
        metadata.put("studio", event != null && (data = event.getMediaData()) != null ? data.getStudio() : null);
        metadata.put("seriesTitle", event != null && (data = event.getMediaData()) != null ? data.getSeriesTitle() : null);
        metadata.put("season", event != null && (data = event.getMediaData()) != null ? data.getSeasonNumber() : null);
        metadata.put("episode", event != null && (data = event.getMediaData()) != null ? data.getEpisodeNumber() : null);
        result.put("metadata", metadata);
        // String.valueOf turns a missing value into the text "null", which Gson parses to null, so
        // the fallback below supplies an empty map; other values are parsed from their toString
        // form, and malformed JSON makes fromJson throw.
        Object customData = (new Gson()).fromJson(String.valueOf(event != null ? event.getMediaInfoCustomData() : null), HashMap.class);
        if (customData == null) {
            customData = new LinkedHashMap<>();
        }

        result.put("customData", customData);
        StreamType streamType;
        // 99 is sent when the stream type is not known
        result.put("streamType", event != null && (streamType = event.getStreamType()) != null ? streamType.getRaw() : 99);
        // When duration is null the key is left out entirely rather than sent as null. Division is
        // on longs before widening, so 90500 becomes 90.0, not 90.5.
        Number duration = event != null ? event.getDuration() : null;
        if (duration != null) {
            // milliseconds to whole seconds
            result.put("duration", (double) (duration.longValue() / 1000));
        }

        return result;
    }
}
