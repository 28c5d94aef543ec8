package app.dash.manifest;

import static org.junit.Assert.assertEquals;

import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MpdParserTest {

    private static MediaPresentationDescription parse(String mpd) throws Exception {
        return new MpdParser(new MimeTypeSettings(null)).parse("https://cdn.example/vod/manifest.mpd",
                new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void templatedRepresentationsResolveTheirSegmentsOverTheWholePeriod() throws Exception {
        MediaPresentationDescription mpd = parse("<MPD type=\"static\" mediaPresentationDuration=\"PT10S\">"
                + "<BaseURL>https://cdn.example/vod/</BaseURL><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1000\" duration=\"4000\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>"
                + "<Representation id=\"v1\" bandwidth=\"800000\"/></AdaptationSet></Period></MPD>");
        Period period = mpd.periods.get(0);
        AdaptationSet video = period.adaptationSets.get(0);
        Representation representation = video.representations.get(0);
        Representation2 segments = representation.segmentBase.setRepresentationId(representation.id)
                .setBandwidth(representation.bandwidth);

        assertEquals(10000, mpd.duration);
        assertEquals(2, video.contentType);
        assertEquals("https://cdn.example/vod/v1/init.mp4", segments.getInitializationUrl());
        assertEquals(Arrays.asList("https://cdn.example/vod/v1/seg-1.m4s", "https://cdn.example/vod/v1/seg-2.m4s",
                "https://cdn.example/vod/v1/seg-3.m4s"), segments.getSegmentUrls(period.durationMs()));
    }

    @Test
    public void siblingRepresentationsWithTheirOwnBaseUrlEachKeepItUnderTheSetsSegmentElement() throws Exception {
        MediaPresentationDescription mpd = parse("<MPD type=\"static\" mediaPresentationDuration=\"PT4S\">"
                + "<BaseURL>https://cdn.example/vod/</BaseURL><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate duration=\"4\" media=\"seg-$Number$.m4s\"/>"
                + "<Representation id=\"v1\" bandwidth=\"800000\"><BaseURL>low/</BaseURL></Representation>"
                + "<Representation id=\"v2\" bandwidth=\"1600000\"><BaseURL>high/</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><SegmentList duration=\"4\"><SegmentURL media=\"a-1.m4s\"/></SegmentList>"
                + "<Representation id=\"a1\" bandwidth=\"64000\"><BaseURL>en/</BaseURL></Representation>"
                + "<Representation id=\"a2\" bandwidth=\"64000\"><BaseURL>fr/</BaseURL></Representation></AdaptationSet>"
                + "</Period></MPD>");
        Period period = mpd.periods.get(0);
        List<Representation> video = period.adaptationSets.get(0).representations;
        List<Representation> audio = period.adaptationSets.get(1).representations;

        assertEquals(Arrays.asList("https://cdn.example/vod/low/seg-1.m4s"), video.get(0).segmentBase.getSegmentUrls(period.durationMs()));
        assertEquals(Arrays.asList("https://cdn.example/vod/high/seg-1.m4s"), video.get(1).segmentBase.getSegmentUrls(period.durationMs()));
        assertEquals(Arrays.asList("https://cdn.example/vod/en/a-1.m4s"), audio.get(0).segmentBase.getSegmentUrls(period.durationMs()));
        assertEquals(Arrays.asList("https://cdn.example/vod/fr/a-1.m4s"), audio.get(1).segmentBase.getSegmentUrls(period.durationMs()));
    }

    @Test
    public void theFastPlayCopyLeavesTheMainSelectionItsChoice() throws Exception {
        MediaPresentationDescription mpd = parse("<MPD type=\"static\" mediaPresentationDuration=\"PT8S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate duration=\"4\" media=\"$Number$.m4s\"/>"
                + "<Representation id=\"v1\" bandwidth=\"1000000\"/><Representation id=\"v2\" bandwidth=\"2000000\"/>"
                + "<Representation id=\"v4\" bandwidth=\"4000000\"/></AdaptationSet>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a1\" bandwidth=\"128000\">"
                + "<SegmentTemplate duration=\"4\" media=\"a/$Number$.m4s\"/></Representation></AdaptationSet></Period></MPD>");
        LanguageSettings languages = new LanguageSettings();

        MediaPresentationDescription fastPlay = mpd.copyWithSelectedTracks(3000000, 128000, null, languages);
        mpd.selectTracks(3000000, 128000, null, languages);

        assertEquals(2000000, mpd.videoBitrate);
        assertEquals(2, fastPlay.periods.get(0).adaptationSets.get(0).representations.size());
    }

    @Test
    public void urlsWithAQueryAreWrittenBackAsXmlThatParsesAgain() throws Exception {
        MediaPresentationDescription mpd = parse("<MPD type=\"static\" mediaPresentationDuration=\"PT8S\">"
                + "<BaseURL>https://cdn.example/vod/?t=1&amp;s=2</BaseURL><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate duration=\"4\" media=\"$Number$.m4s?t=1&amp;s=2\"/>"
                + "<Representation id=\"v1\" bandwidth=\"1000000\"/></AdaptationSet>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><Label>Tom &amp; Jerry</Label>"
                + "<Role schemeIdUri=\"urn:x?a=1&amp;b=2\" value=\"main\"/>"
                + "<Representation id=\"a1\" bandwidth=\"128000\"/></AdaptationSet></Period></MPD>");

        MediaPresentationDescription again = parse(mpd.toXml());

        assertEquals(2, again.periods.get(0).adaptationSets.size());
    }
}
