/*
 * Turns media tracks into a list of maps for an event channel, one per track in input order,
 * carrying id, active flag, language, role and the audio-description, hard-of-hearing and ad-break
 * flags.
 */
package cast.plugin.channel;

import cast.media.ChromeCastMediaTrack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class TrackMapper extends BaseEventSink<List<? extends ChromeCastMediaTrack>, List<Map<String, Object>>> {

    public TrackMapper(io.flutter.plugin.common.EventChannel.EventSink delegate) {
        super(delegate);
    }

    @Override
    public List<Map<String, Object>> mapEvent(List<? extends ChromeCastMediaTrack> event) {
        return mapTracks(event);
    }

    public List<Map<String, Object>> mapTracks(List<? extends ChromeCastMediaTrack> event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Sizes the list to the input's size when it is a Collection, otherwise to 10.
        List<Map<String, Object>> tracks = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(event, 10));

        // Unlike the device mapper there is no null guard here, so a null element throws on its
        // first getter call.
        for (ChromeCastMediaTrack track : event) {
            Map<String, Object> trackMap = new LinkedHashMap<>();
            // The id is always sent as text, whatever type getId returns.
            String id = String.valueOf(track.getId());
            trackMap.put("id", id);
            trackMap.put("isActive", track.isSelected());
            trackMap.put("lang", track.getLanguage() != null ? track.getLanguage() : "");
            // role carries the track's name; a missing name or language is sent as an empty
            // string.
            trackMap.put("role", track.getName() != null ? track.getName() : "");
            trackMap.put("isAudioDescription", track.isAudioDescription());
            trackMap.put("isHardOfHearing", track.isHardOfHearing());
            trackMap.put("isAdBreakTrack", track.isAdBreakTrack());
            tracks.add(trackMap);
        }

        return tracks;
    }
}
