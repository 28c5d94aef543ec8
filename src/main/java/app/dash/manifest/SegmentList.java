/*
 * Representation addressed by an explicit list of SegmentURL entries, numbered from startNumber.
 * parseSegmentList reads attributes, inheriting them from a parent SegmentList, and collects
 * Initialization, SegmentURL, SegmentTimeline and other children. For anything the element lacked,
 * it then falls back to the parent's initialization, timeline and URL list. Segment index i maps
 * to list position i - startNumber, so indexes run from startNumber through startNumber + size -
 * 1.
 */
package app.dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.util.XmlParserUtil;

public class SegmentList extends MultiSegmentBase {
    public final List<SegmentUrl> segmentUrls;

    public SegmentList(String attrString, String innerContent, List<MpdElement> extraChilds, long timescale, long presentationTimeOffset, Initialization initialization, int startNumber, long duration, List<TimelineSegment> segmentTimeline, List<SegmentUrl> segmentUrls, String sourceUrl) {
        super("SegmentList", attrString, attrString, innerContent, extraChilds, timescale, presentationTimeOffset, initialization, startNumber, duration, segmentTimeline, sourceUrl);
        this.segmentUrls = segmentUrls;
    }

    public static Representation2 parseSegmentList(XmlPullParser parser, String baseUrl, SegmentList segmentListParent) throws XmlPullParserException, IOException {

        String attrString = MpdNode.readAttributes(parser);
        long timescale = XmlParserUtil.parseLong(parser, "timescale", segmentListParent != null ? segmentListParent.timescale : 1);
        long presentationTimeOffset = XmlParserUtil.parseLong(parser, "presentationTimeOffset", segmentListParent != null ? segmentListParent.presentationTimeOffset : 0);
        long duration = XmlParserUtil.parseLong(parser, "duration", segmentListParent != null ? segmentListParent.duration : -1L);
        // Without a parent, startNumber defaults to 1 and duration to -1.
        int startNumber = XmlParserUtil.parseInt(parser, "startNumber", segmentListParent != null ? segmentListParent.startNumber : 1);
        List<MpdElement> childs = new ArrayList<>();

        Initialization initialization = segmentListParent != null ? segmentListParent.initialization : null;
        List<TimelineSegment> segmentTimeline = null;
        List<SegmentUrl> segmentUrls = null;

        String innerContent = null;
        do {
            parser.next();
            if (XmlParserUtil.isStartTag(parser, "Initialization")) {
                initialization = Initialization.parse(parser, baseUrl);
            } else if (XmlParserUtil.isStartTag(parser, "SegmentURL")) {
                // The list is created lazily, so null means no SegmentURL was seen and the
                // parent's list can be used below.
                if (segmentUrls == null) {
                    segmentUrls = new ArrayList<>();
                }
                segmentUrls.add(SegmentUrl.parse(parser, baseUrl));
            } else if (XmlParserUtil.isStartTag(parser, "SegmentTimeline")) {
                // The rebuilt SegmentTimeline element is added to childs by the helper.
                segmentTimeline = parseSegmentTimeline(parser, childs);
            } else if (XmlParserUtil.isText(parser)) {
                innerContent = parser.getText();
            } else if (XmlParserUtil.isStartTag(parser)) {
                MpdElement child = MpdElement.parseElement(parser);
                childs.add(child);
            }

        } while (!XmlParserUtil.isEndTag(parser, "SegmentList"));

        // Parent values fill only the gaps; anything this element defines takes priority.
        if (segmentListParent != null) {
            initialization = initialization != null ? initialization : segmentListParent.initialization;
            segmentTimeline = segmentTimeline != null ? segmentTimeline : segmentListParent.segmentTimeline;
            segmentUrls = segmentUrls != null ? segmentUrls : segmentListParent.segmentUrls;
        }

        return new SegmentList(attrString, innerContent, childs, timescale, presentationTimeOffset, initialization, startNumber, duration, segmentTimeline, segmentUrls, baseUrl);
    }

    @Override
    public boolean isSegmentList() {
        return true;
    }

    /**
     * The segment URLs are copied as well, since a representation rewrites their parent URL.
     */
    @Override
    public Representation2 copy() {
        // Stays null when the source list is null, which keeps "no list" distinct from "empty
        // list".
        List<SegmentUrl> urls = null;
        if (segmentUrls != null) {
            urls = new ArrayList<>();
            for (SegmentUrl url : segmentUrls) {
                urls.add(new SegmentUrl(url.schemeIdUri, url.content, url.children, url.parentUrl, url.media, url.rangeStart, url.rangeLength));
            }
        }
        return new SegmentList(schemeIdUri, content, children, timescale, presentationTimeOffset, initialization, startNumber, duration, segmentTimeline, urls, sourceUrl)
                .setBandwidth(bandwidth).setRepresentationId(representationId);
    }

    @Override
    public List<String> getSegmentUrls(long absoluteStartTimeMs) {
        // For example, startNumber 1 with three URLs gives indexes 1, 2 and 3, and three URLs in
        // list order.
        List<String> out = new ArrayList<>();
        int firstIndex = getFirstSegmentIndex();
        int lastIndex = getLastSegmentIndex(absoluteStartTimeMs);
        for (int i = firstIndex; i <= lastIndex; i += 1) {
            out.add(getSegmentUrl(i));
        }
        return out;
    }

    @Override
    public String getExtraContent(int level) {
        StringBuffer sb = new StringBuffer();

        // Writes the initialization first, then each SegmentURL in order.
        String parentExtraContent = super.getExtraContent(level);
        if (!TextUtils.isEmpty(parentExtraContent)) {
            sb.append(parentExtraContent);
        }

        if (segmentUrls != null) {
            for (SegmentUrl segment : segmentUrls) {
                sb.append(segment.toXmlIndented(level));
            }
        }
        return sb.toString();
    }

    @Override
    public int getLastSegmentIndex(long availabilityStartTimeMs) {
        // For example, startNumber 5 with three URLs gives a last index of 3 + 5 - 1 = 7.
        return getSegmentCount(availabilityStartTimeMs) + startNumber - 1;
    }

    @Override
    public int getSegmentCount(long timeDiffFromStartMs) {
        // The time argument is ignored; the count is the list size.
        return segmentUrls.size();
    }

    @Override
    public String getSegmentUrl(int index) {
        // Converts the numbered index to a list position, so index 5 with startNumber 5 reads
        // entry 0.
        SegmentUrl segmentUrl = segmentUrls.get(index - startNumber);
        return segmentUrl.getUrl();
    }

    @Override
    public SegmentUrl getSegmentUrlEntry(int index) {
        // Here the index is a plain list position, not offset by startNumber; an out-of-range
        // position or a missing list yields null.
        return segmentUrls != null && segmentUrls.size() > index && index >= 0 ? segmentUrls.get(index) : null;
    }

    @Override
    public int getFirstSegmentIndex() {
        return startNumber;
    }
}
