/*
 * Parses one DASH Period element into adaptation sets, an optional period-level segment base and
 * generic children, and writes them back as XML. The base URL comes from the period's first
 * BaseURL. The segment base known when each AdaptationSet is read is handed down to that set.
 * MediaPresentationDescription.parse supplies the default start and later fills in durationSeconds
 * when the manifest omits it.
 */
package app.dash.manifest;

import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.dash.util.XmlParserUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Period extends MpdElement {
    public final long startMs;
    /**
     * Read from the duration attribute, or -1 when absent. It is not final because
     * MediaPresentationDescription.parse fills in missing values.
     */
    public long durationSeconds;
    public String baseUrl;
    public final List<AdaptationSet> adaptationSets;
    public final Representation2 segmentBase;

    public Period(String id, String cdataText, String baseUrl, long startMs, long durationMs, List<MpdElement> children, List<AdaptationSet> adaptationSets, Representation2 segmentBase) {
        super("Period", id, id, cdataText, children);
        this.baseUrl = baseUrl;
        this.adaptationSets = adaptationSets;
        this.segmentBase = segmentBase;
        this.startMs = startMs;
        this.durationSeconds = durationMs;
    }

    public static Period parsePeriod(XmlPullParser xpp, String baseUrl, long defaultStartMs, MimeTypeSettings mimeTypeSettings) throws XmlPullParserException, IOException {
        String id = MpdNode.readAttributes(xpp);
        // defaultStartMs applies only when the element has no start attribute.
        long startMs = XmlParserUtil.getLongAttribute(xpp, "start", defaultStartMs);
        long durationMs = XmlParserUtil.getLongAttribute(xpp, "duration", -1L);
        Representation2 segmentBase = null;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        List<MpdElement> children = new ArrayList<>();
        String cdataText = null;
        boolean baseUrlExists = false;

        do {
            xpp.next();
            if (XmlParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!baseUrlExists) {
                    baseUrl = parseBaseUrl(xpp, baseUrl, children);
                    baseUrlExists = true;
                }
            } else if (XmlParserUtil.isStartTag(xpp, "AdaptationSet")) {
                // Each AdaptationSet receives the segment base parsed so far. A segment element
                // that comes after it in the document is not passed to it.
                adaptationSets.add(AdaptationSet.parse(xpp, baseUrl, segmentBase, mimeTypeSettings));
            } else if (XmlParserUtil.isStartTag(xpp, "SegmentBase")) {
                // Period-level segment elements are parsed without a parent; when there are
                // several, the last one wins.
                segmentBase = SegmentBase.parseSegmentBase(xpp, baseUrl, null);
            } else if (XmlParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBase = SegmentList.parseSegmentList(xpp, baseUrl, null);
            } else if (XmlParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBase = SegmentTemplate.parseSegmentTemplate(xpp, baseUrl, null);
            } else if (XmlParserUtil.isText(xpp)) {
                cdataText = xpp.getText();
            } else if (XmlParserUtil.isElement(xpp)) {
                children.add(MpdElement.parseElement(xpp));
            }
        } while (!XmlParserUtil.isEndTag(xpp, "Period"));

        return new Period(id, cdataText, baseUrl, startMs, durationMs, children, adaptationSets, segmentBase);
    }

    @Override
    public String getExtraContent(int indentCount) {
        StringBuffer sb = new StringBuffer();
        MpdElement e;
        // The segment base is written before the adaptation sets.
        if (this.segmentBase != null) {
            e = this.segmentBase;
            sb.append(e.toXmlIndented(indentCount));
        }

        AdaptationSet a;
        for(Iterator<AdaptationSet> iterator = this.adaptationSets.iterator(); iterator.hasNext(); sb.append(a.toXmlIndented(indentCount))) {
            a = iterator.next();
        }

        return sb.toString();
    }

    @Override
    public void resolveBaseUrls(String url) {
        super.resolveBaseUrls(url);
        if (this.baseUrl != null) {
            this.baseUrl = resolveUrl(this.baseUrl, url);
        }
    }

    public long durationMs() {
        // Treats durationSeconds as seconds. Example: 30 gives 30000.
        return durationSeconds * 1000L;
    }
}
