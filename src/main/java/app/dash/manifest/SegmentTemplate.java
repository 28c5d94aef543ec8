/*
 * Representation whose segment URLs are built from media and initialization URL templates, with
 * segment times taken from a SegmentTimeline or from a fixed duration. parseSegmentTemplate reads
 * attributes, inheriting them from a parent template, compiles both URL templates, reads children
 * and falls back to the parent's initialization and timeline. Index i counts from startNumber:
 * with a timeline, its time is the start of timeline entry i - startNumber; without one, it is (i
 * - startNumber) * duration. resolveBaseUrls also rebases both templates, and getAttributeString
 * emits the resolved initialization URL and media template for output.
 */
package app.dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.util.MathUtil;
import app.dash.util.SegmentUrlTemplate;
import app.dash.util.UrlUtil;
import app.dash.util.XmlParserUtil;

public class SegmentTemplate extends MultiSegmentBase {
    public final SegmentUrlTemplate mediaTemplate;
    public final SegmentUrlTemplate initializationTemplate;

    public SegmentTemplate(String attrString, String attrRaw, String innerContent, List<MpdElement> extraChilds, long timescale, long presentationTimeOffset, Initialization initialization, int startNumber, long duration, List<TimelineSegment> segmentTimeline, SegmentUrlTemplate mediaTemplate, SegmentUrlTemplate initializationTemplate, String sourceUrl) {
        super("SegmentTemplate", attrString, attrRaw, innerContent, extraChilds, timescale, presentationTimeOffset, initialization, startNumber, duration, segmentTimeline, sourceUrl);
        this.mediaTemplate = mediaTemplate;
        this.initializationTemplate = initializationTemplate;
    }

    public static Representation2 parseSegmentTemplate(XmlPullParser parser, String baseUrl, SegmentTemplate parentNode) throws XmlPullParserException, IOException {

        String attrString = MpdNode.readAttributes(parser);
        // Holds every attribute except media and initialization.
        String attrRaw = MpdNode.readAttributesExceptAny(parser, new String[]{"media", "initialization"});

        List<MpdElement> childs = new ArrayList<>();
        long timescale = XmlParserUtil.parseLong(parser, "timescale", parentNode != null ? parentNode.timescale : 1);
        long presentationTimeOffset = XmlParserUtil.parseLong(parser, "presentationTimeOffset", parentNode != null ? parentNode.presentationTimeOffset : 0);
        long duration = XmlParserUtil.parseLong(parser, "duration", parentNode != null ? parentNode.duration : -1L);
        int startNumber = XmlParserUtil.parseInt(parser, "startNumber", parentNode != null ? parentNode.startNumber : 1);
        // An absent attribute keeps the parent's compiled template, or null when there is no
        // parent.
        SegmentUrlTemplate mediaTemplate = parseUrlAttribute(parser, "media", parentNode != null ? parentNode.mediaTemplate : null);
        SegmentUrlTemplate initializationTemplate = parseUrlAttribute(parser, "initialization", parentNode != null ? parentNode.initializationTemplate : null);

        Initialization initialization = parentNode != null ? parentNode.initialization : null;
        List<TimelineSegment> segmentTimeline = null;

        String innerContent = null;
        do {
            parser.next();
            if (XmlParserUtil.isStartTag(parser, "Initialization")) {
                initialization = Initialization.parse(parser, baseUrl);
            } else if (XmlParserUtil.isStartTag(parser, "SegmentTimeline")) {
                // The helper appends the rebuilt SegmentTimeline element to childs.
                segmentTimeline = parseSegmentTimeline(parser, childs);
            } else if (XmlParserUtil.isText(parser)) {
                innerContent = parser.getText();
            } else if (XmlParserUtil.isStartTag(parser)) {
                MpdElement child = MpdElement.parseElement(parser);
                childs.add(child);
            }
        } while (!XmlParserUtil.isEndTag(parser, "SegmentTemplate"));

        // Fills only what this element lacked with the parent's values.
        if (parentNode != null) {
            initialization = initialization != null ? initialization : parentNode.initialization;
            segmentTimeline = segmentTimeline != null ? segmentTimeline : parentNode.segmentTimeline;
        }

        // strip a leading "../" from the media and initialization paths
        String newAttrString = attrString;
        // Only the stored attribute text changes, so media="../v/a.m4s" becomes media="v/a.m4s"
        // there; the compiled templates keep the original value. replace removes every occurrence
        // of the prefix, not just the first.
        if (attrString.contains("media=\"../")) {
            newAttrString = newAttrString.replace("media=\"../", "media=\"");
        }
        if (attrString.contains("initialization=\"../")) {
            newAttrString = newAttrString.replace("initialization=\"../", "initialization=\"");
        }

        return new SegmentTemplate(newAttrString, attrRaw, innerContent, childs, timescale, presentationTimeOffset, initialization, startNumber, duration, segmentTimeline, mediaTemplate, initializationTemplate, baseUrl);
    }

    public static SegmentUrlTemplate parseUrlAttribute(XmlPullParser xpp, String name, SegmentUrlTemplate defaultTemplate) {
        String value = xpp.getAttributeValue(null, name);
        // A missing attribute yields the default template unchanged.
        return value != null ? SegmentUrlTemplate.compile(value) : defaultTemplate;
    }

    @Override
    public String getInitializationUrl() {
        if (initializationTemplate != null) {
            // Built with number 0 and time 0 from the current representation id and bandwidth, so
            // these should be set before the URL is read; the result is resolved against
            // sourceUrl.
            String initString = initializationTemplate.buildUri(representationId, 0, bandwidth, 0);
            return UrlUtil.resolve(sourceUrl, initString);
        } else {
            // Without an initialization template, the Initialization element decides the URL.
            return super.getInitializationUrl();
        }
    }

    @Override
    public boolean isSegmentTemplate() {
        return true;
    }

    @Override
    public Representation2 copy() {
        return new SegmentTemplate(schemeIdUri, value, content, children, timescale, presentationTimeOffset, initialization, startNumber, duration, segmentTimeline, mediaTemplate, initializationTemplate, sourceUrl)
                .setBandwidth(bandwidth).setRepresentationId(representationId);
    }

    @Override
    public List<String> getSegmentUrls(long absoluteStartTimeMs) {
        List<String> out = new ArrayList<>();
        int firstIndex = getFirstSegmentIndex();
        int lastIndex = getLastSegmentIndex(absoluteStartTimeMs);
        for (int i = firstIndex; i <= lastIndex; i += 1) {
            // Each built path is resolved against sourceUrl before it is returned.
            String url = getSegmentUrl(i);
            String fullPath = UrlUtil.resolve(sourceUrl, url);
            out.add(fullPath);
        }
        return out;
    }

    @Override
    public String getAttributeString() {
        StringBuffer sb = new StringBuffer();
        // Uses the resolved initialization URL, HTML-encoded for use as an attribute value.
        String initialization = getInitializationUrl();
        if (!TextUtils.isEmpty(initialization)) {
            sb.append(" initialization=\"").append(TextUtils.htmlEncode(initialization)).append("\" ");
        }
        if (mediaTemplate != null) {
            // The media template text keeps its placeholders and is only resolved against
            // sourceUrl.
            String localUrl = mediaTemplate.getTemplateString();
            if(!TextUtils.isEmpty(localUrl)) {
                localUrl = UrlUtil.resolve(sourceUrl, localUrl);
                sb.append(" media=\"").append(TextUtils.htmlEncode(localUrl)).append("\" ");
            }
        }
        return sb.toString();
    }

    @Override
    public void resolveBaseUrls(String baseUrl) {
        super.resolveBaseUrls(baseUrl);
        if (initializationTemplate != null) {
            // Both templates are rebased in place after the parent resolves sourceUrl.
            initializationTemplate.resolveBaseUrl(baseUrl);
        }
        if (mediaTemplate != null) {
            mediaTemplate.resolveBaseUrl(baseUrl);
        }
    }

    @Override
    public int getLastSegmentIndex(long availabilityStartTimeMs) {
        // For example, startNumber 1 with a four-entry timeline gives a last index of 4.
        return getSegmentCount(availabilityStartTimeMs) + startNumber - 1;
    }

    @Override
    public int getSegmentCount(long timeDiffFromStartMs) {
        if (segmentTimeline != null) {
            // With a timeline, the time argument is ignored and the count is the number of
            // expanded entries.
            return segmentTimeline.size();
        } else {
            // Scales the duration by 1000000 / timescale and takes the ceiling of the elapsed time
            // over that value; duration 4 at timescale 1 gives 4000000, and an elapsed 10000000
            // gives 3.
            long durationUs = duration * 1000000L / timescale;
            return (int) MathUtil.ceilDivide(timeDiffFromStartMs, durationUs);
        }
    }

    @Override
    public String getSegmentUrl(int index) {
        long time;
        if (segmentTimeline != null) {
            // Index 3 with startNumber 1 reads timeline entry 2.
            time = segmentTimeline.get(index - startNumber).startTime;
        } else {
            // For example, duration 90000, startNumber 1 and index 3 give a time of 180000 in
            // timescale units.
            time = (index - startNumber) * duration;
        }
        // Requires a media template; the number and time fill its placeholders along with the id
        // and bandwidth.
        String path = mediaTemplate.buildUri(representationId, index, bandwidth, time);
        return path;
    }

    @Override
    public int getFirstSegmentIndex() {
        return startNumber;
    }
}
