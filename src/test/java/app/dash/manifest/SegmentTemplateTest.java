package app.dash.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class SegmentTemplateTest {

    private static final String BASE = "https://cdn.example/vod/title/manifest.mpd";

    private static XmlPullParser at(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        return parser;
    }

    @Test
    public void timelineTemplateResolvesEachSegmentAndTheInitialization() throws Exception {
        Representation2 template = SegmentTemplate.parseSegmentTemplate(at(
                "<SegmentTemplate timescale=\"1000\" startNumber=\"7\""
                        + " initialization=\"../init/$RepresentationID$-$Bandwidth$.mp4\""
                        + " media=\"$RepresentationID$/$Number%05d$-$Time$.m4s\">"
                        + "<SegmentTimeline><S t=\"2000\" d=\"4000\" r=\"1\"/><S d=\"1500\"/></SegmentTimeline>"
                        + "</SegmentTemplate>"), BASE, null);
        template.setRepresentationId("v1").setBandwidth(800000);

        assertEquals(Arrays.asList(
                "https://cdn.example/vod/title/v1/00007-2000.m4s",
                "https://cdn.example/vod/title/v1/00008-6000.m4s",
                "https://cdn.example/vod/title/v1/00009-10000.m4s"), template.getSegmentUrls(0));
        assertEquals("https://cdn.example/vod/init/v1-800000.mp4", template.getInitializationUrl());
    }

    @Test
    public void templateWithoutTimelineCountsSegmentsFromThePeriodDuration() throws Exception {
        Representation2 template = SegmentTemplate.parseSegmentTemplate(at(
                "<SegmentTemplate timescale=\"90000\" duration=\"360000\" media=\"s$Number$.m4s\"/>"), BASE, null);
        // A period of 10 s, in the microseconds that Period.durationMs() gives, holds 3 segments of 4 s.
        assertEquals(3, template.getSegmentCount(10_000_000L));
        assertEquals("https://cdn.example/vod/title/s3.m4s", template.getSegmentUrls(10_000_000L).get(2));
    }

    @Test
    public void localRewriteMovesAnAbsoluteMediaTemplateUnderThePlaceholder() throws Exception {
        Representation2 template = SegmentTemplate.parseSegmentTemplate(at(
                "<SegmentTemplate media=\"https://other.example/a/seg-$Number$.m4s\" duration=\"4\"/>"), BASE, null);
        template.resolveBaseUrls("{{REPLACE_WITH_LOCALHOST_PATH}}/");
        String xml = template.toXml();
        assertTrue(xml, xml.contains("media=\"{{REPLACE_WITH_LOCALHOST_PATH}}/seg-$Number$.m4s\""));
    }

    @Test
    public void segmentListResolvesRelativeMediaAndKeepsByteRanges() throws Exception {
        Representation2 list = SegmentList.parseSegmentList(at(
                "<SegmentList duration=\"4\"><Initialization sourceURL=\"init.mp4\" range=\"0-799\"/>"
                        + "<SegmentURL media=\"../media/one.m4s\" mediaRange=\"800-1799\"/>"
                        + "<SegmentURL media=\"https://cdn2.example/two.m4s\"/></SegmentList>"), BASE, null);

        assertEquals(Arrays.asList("https://cdn.example/vod/media/one.m4s", "https://cdn2.example/two.m4s"),
                list.getSegmentUrls(0));
        assertEquals("https://cdn.example/vod/title/init.mp4", list.getInitializationUrl());
        SegmentUrl first = list.getSegmentUrlEntry(0);
        assertEquals(800, first.rangeStart);
        assertEquals(1000, first.rangeLength);
        // The rewritten manifest writes each byte range once, from the parsed values.
        String xml = list.toXml();
        assertEquals(xml, 1, xml.split(" range=").length - 1);
        assertEquals(xml, 1, xml.split(" mediaRange=").length - 1);
        assertTrue(xml, xml.contains(" range=\"0-799\"") && xml.contains(" mediaRange=\"800-1799\""));
    }
}
