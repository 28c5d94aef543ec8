package ads.breaks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import ads.breaks.model.DashAdBreakParser;
import app.horizon.player.state.EventSinkHolder;
import app.player.debug.LanguageCorrector;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import io.flutter.plugin.common.EventChannel;
import player.track.filter.TrackKey;
import player.track.filter.TrackMarkFilter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashManifestParserTest {

    @Test
    @SuppressWarnings("unchecked")
    public void manifestDropsUnsupportedCodecsAndReportsAdBreaksAndTheContentPeriodTracks() throws Exception {
        EventSinkHolder sinks = new EventSinkHolder();
        Events ads = new Events();
        Events scteSegments = new Events();
        Events audioTracks = new Events();
        Events textTracks = new Events();
        // The slots that the player's "/ads", "/scteSegments", "/audioTracks" and "/textTracks" streams fill.
        sinks.setPlayingSink(ads);
        sinks.setBufferingSink(scteSegments);
        sinks.setEndedSink(audioTracks);
        sinks.setCuesSink(textTracks);
        TrackMarkFilter marks = new TrackMarkFilter(Collections.emptyList(), Collections.emptyList());
        TrackSelectionState selection = new TrackSelectionState(key -> Unit.INSTANCE, key -> Unit.INSTANCE);
        selection.setSelectedAudioTrack(new TrackKey("a-aac", "en"));
        TrackManager tracks = new TrackManager(new LanguageCorrector(), marks, sinks, selection);
        DashManifestParser parser = new DashManifestParser(sinks, new ArrayList<>(Arrays.asList("ac-3")), marks,
                new DashAdBreakParser(), tracks);

        DashManifest manifest;
        try (InputStream in = getClass().getResourceAsStream("/dash/ad_periods.mpd")) {
            manifest = parser.parse(Uri.parse("https://media.example/vod/manifest.mpd"), in);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, manifest.getPeriodCount());
        Period content = manifest.getPeriod(0);
        assertEquals(3, content.adaptationSets.size());
        assertEquals(1, content.eventStreams.size());

        List<Map<String, Object>> breaks = (List<Map<String, Object>>) ads.only();
        assertEquals(2, breaks.size());
        assertEquals(30000L, breaks.get(0).get("startTime"));
        assertEquals(40000L, breaks.get(0).get("endTime"));
        assertEquals(46000L, breaks.get(1).get("endTime"));
        assertEquals("basic", breaks.get(1).get("adType"));
        assertEquals(null, scteSegments.only());

        // The ad periods lie inside the breaks, so only the content period's tracks are reported.
        List<Map<String, Object>> audio = (List<Map<String, Object>>) audioTracks.only();
        assertEquals(1, audio.size());
        assertEquals("a-aac", audio.get(0).get("id"));
        assertEquals("en", audio.get(0).get("lang"));
        assertEquals(true, audio.get(0).get("isActive"));
        assertEquals(false, audio.get(0).get("audioDescription"));
        List<Map<String, Object>> text = (List<Map<String, Object>>) textTracks.only();
        assertEquals(1, text.size());
        assertEquals("t-en", text.get(0).get("id"));
        assertEquals(false, text.get(0).get("isActive"));
        // Its Accessibility descriptor is "caption".
        assertEquals(true, text.get(0).get("hardOfHearing"));
    }

    private static final class Events implements EventChannel.EventSink {
        final List<Object> events = new ArrayList<>();

        Object only() {
            assertEquals(1, events.size());
            return events.get(0);
        }

        @Override
        public void success(Object event) {
            events.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            events.add(errorCode);
        }

        @Override
        public void endOfStream() {
        }
    }
}
