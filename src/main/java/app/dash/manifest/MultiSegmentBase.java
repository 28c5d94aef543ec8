/*
 * Abstract base for representations made of numbered segments: it holds the start number, a fixed
 * per-segment duration, an optional expanded timeline and a source URL. parseSegmentTimeline turns
 * each S entry of a SegmentTimeline into one TimelineSegment per repetition, with running start
 * times. It also appends a copy of the SegmentTimeline element, with its S children, to the
 * caller's child list so the element can be written back out. resolveBaseUrls rebases sourceUrl
 * after the parent has resolved its own URLs.
 */
package app.dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.util.XmlParserUtil;

public abstract class MultiSegmentBase extends Representation2 {
    public final int startNumber;
    public final long duration;
    public final List<TimelineSegment> segmentTimeline;
    public String sourceUrl;

    public MultiSegmentBase(String name, String attrString, String attrRaw, String innerContent, List<MpdElement> extraChilds, long timescale, long presentationTimeOffset, Initialization initialization, int startNumber, long duration, List<TimelineSegment> segmentTimeline, String sourceUrl) {
        super(name, attrString, attrRaw, innerContent, extraChilds, timescale, presentationTimeOffset, initialization);
        this.startNumber = startNumber;
        this.duration = duration;
        this.segmentTimeline = segmentTimeline;
        this.sourceUrl = sourceUrl;
    }

    /**
     * The parser must sit on the SegmentTimeline start tag, and it is left on the matching end
     * tag. For example, S t=0 d=90 r=2 followed by S d=60 yields start times 0, 90, 180 and 270.
     */
    public static List<TimelineSegment> parseSegmentTimeline(XmlPullParser parser, List<MpdElement> extraChilds) throws XmlPullParserException, IOException {
        List<MpdElement> childs = new ArrayList<>();
        String name = parser.getName();
        String attrString = MpdNode.readAttributes(parser);

        List<TimelineSegment> segmentTimeLine = new ArrayList<>();
        // Carried across S entries, so an S without "t" starts where the previous one ended.
        long elapsedTime = 0;
        do {
            parser.next();
            if (XmlParserUtil.isStartTag(parser, "S")) {
                elapsedTime = XmlParserUtil.parseLong(parser, "t", elapsedTime);
                long duration = XmlParserUtil.parseLong(parser, "d");
                // A missing "r" defaults to 0, which yields a single segment.
                int count = XmlParserUtil.parseInt(parser, "r", 0);

                // "r" is the number of repeats after the first segment
                count += 1;
                String sAttrString = MpdNode.readAttributes(parser);
                // The S element keeps only its attributes and gets no children.
                MpdElement sElement = new MpdElement("S", sAttrString, sAttrString, null);
                childs.add(sElement);
                for (int i = 0; i < count; i += 1) {
                    segmentTimeLine.add(new TimelineSegment(elapsedTime, duration));
                    elapsedTime += duration;
                }
            }
        } while (!XmlParserUtil.isEndTag(parser, "SegmentTimeline"));

        // create SegmentTimeline element
        MpdElement elem = new MpdElement(name, attrString, attrString, childs);
        // The caller's list is mutated, so the rebuilt SegmentTimeline element becomes one of that
        // element's extra children.
        extraChilds.add(elem);
        return segmentTimeLine;
    }

    @Override
    public void resolveBaseUrls(String baseUrl) {
        super.resolveBaseUrls(baseUrl);
        this.sourceUrl = resolveUrl(sourceUrl, baseUrl);
    }

    @Override
    public String getSourceUrl() {
        return sourceUrl;
    }
}
