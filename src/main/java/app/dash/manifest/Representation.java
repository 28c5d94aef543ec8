/*
 * Parses a DASH Representation, inheriting mimeType, language and codecs from the caller unless
 * its own attributes override them. It gives every representation a segment base: its own segment
 * element, the parent's shared or copied, or a single-segment base built from its base URL. equals
 * compares bandwidth and the string fields, and it decides what track selection keeps through
 * retainAll and equals. Serialization leaves out the segment base once markSegmentBaseShared has
 * flagged it as equal to one passed in.
 */
package app.dash.manifest;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.dash.util.XmlParserUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Representation extends MpdElement {
    public final int bandwidth;
    public String baseUrl;
    public final String mimeType;
    public final String language;
    public final int width;
    public final int height;
    public final Representation2 segmentBase;
    public final String id;
    public final String codecs;
    /**
     * Set by markSegmentBaseShared; when true, getExtraContent leaves the segment base out of the
     * XML.
     */
    public boolean segmentBaseShared = false;

    public Representation(String id, String cdataText, String baseUrl, String mimeType, String language,
                             int bandwidth, int width, int height, List<MpdElement> children,
                             Representation2 segmentBase, String representationId, String codecs) {
        super("Representation", id, id, cdataText, children);
        this.baseUrl = baseUrl;
        this.mimeType = mimeType;
        this.language = language;
        this.bandwidth = bandwidth;
        this.width = width;
        this.height = height;
        this.segmentBase = segmentBase;
        this.id = representationId;
        this.codecs = codecs;
    }

    /**
     * baseUrl, mimeType, language and codecs come from the enclosing element and act as defaults.
     * parentSegmentBase is the adaptation set's segment base, or null.
     */
    public static Representation parseRepresentation(XmlPullParser xpp, String baseUrl, String mimeType, String language, String codecs, Representation2 parentSegmentBase) throws XmlPullParserException, IOException {
        String id = MpdNode.readAttributes(xpp);
        int bandwidth = XmlParserUtil.getIntAttribute(xpp, "bandwidth");
        mimeType = XmlParserUtil.getStringAttribute(xpp, "mimeType", mimeType);
        language = XmlParserUtil.getStringAttribute(xpp, "lang", language);
        String repId = xpp.getAttributeValue(null, "id");
        codecs = XmlParserUtil.getStringAttribute(xpp, "codecs", codecs);
        int width = XmlParserUtil.getIntAttribute(xpp, "width");
        int height = XmlParserUtil.getIntAttribute(xpp, "height");
        Representation2 segmentBase = null;
        List<MpdElement> children = new ArrayList<>();
        String cdataText = null;
        boolean baseUrlExists = false;

        do {
            xpp.next();
            if (XmlParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!baseUrlExists) {
                    // Only the first BaseURL is parsed, and segment elements that follow are
                    // parsed against the updated baseUrl.
                    baseUrl = parseBaseUrl(xpp, baseUrl, children);
                    baseUrlExists = true;
                }
            } else if (XmlParserUtil.isStartTag(xpp, "SegmentBase")) {
                // An own segment element receives the parent's base of the same kind. The cast
                // assumes the parent has that kind.
                segmentBase = SegmentBase.parseSegmentBase(xpp, baseUrl, (SegmentBase) parentSegmentBase);
            } else if (XmlParserUtil.isStartTag(xpp, "SegmentList")) {
                segmentBase = SegmentList.parseSegmentList(xpp, baseUrl, (SegmentList) parentSegmentBase);
            } else if (XmlParserUtil.isStartTag(xpp, "SegmentTemplate")) {
                segmentBase = SegmentTemplate.parseSegmentTemplate(xpp, baseUrl, (SegmentTemplate) parentSegmentBase);
            } else if (XmlParserUtil.isText(xpp)) {
                cdataText = xpp.getText();
            } else if (XmlParserUtil.isElement(xpp)) {
                children.add(MpdElement.parseElement(xpp));
            }
        } while (!XmlParserUtil.isEndTag(xpp, "Representation"));

        // Without its own segment element, the representation shares the parent object; one with
        // its own BaseURL writes it into a copy of the parent, so siblings keep their own URL.
        // A SegmentTemplate parent is updated even without a BaseURL.
        if (segmentBase == null) {
            if (parentSegmentBase != null) {
                if (baseUrlExists) {
                    parentSegmentBase = parentSegmentBase.copy();
                }
                if (parentSegmentBase instanceof SegmentBase) {
                    if (baseUrlExists) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("updating baseurl for segment");
                        }
                        ((SegmentBase) parentSegmentBase).sourceUrl = baseUrl;
                    }
                } else if (parentSegmentBase instanceof SegmentList) {
                    if (baseUrlExists) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("updating baseurl for segment lists");
                        }
                        ((SegmentList) parentSegmentBase).sourceUrl = baseUrl;
                        int len = ((SegmentList) parentSegmentBase).segmentUrls.size();
                        // The segment URLs of the list also take the new base URL as their parent.
                        for (int k = 0; k < len; k++) {
                            ((SegmentList) parentSegmentBase).segmentUrls.get(k).parentUrl = baseUrl;
                        }
                    }
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Segment is not a Single Segment or Segment List");
                    }
                    ((SegmentTemplate) parentSegmentBase).sourceUrl = baseUrl;
                }
                segmentBase = parentSegmentBase;
            } else {
                // Without any segment information, a SegmentBase pointing at the representation's
                // base URL is created.
                segmentBase = new SegmentBase(null, null, null, 1L, 0L, null, baseUrl, 0L, -1L);
            }
        }

        return new Representation(id, cdataText, baseUrl, mimeType, language, bandwidth, width, height, children, segmentBase, repId, codecs);
    }

    /**
     * Bandwidth must match. For id, baseUrl, mimeType, language and codecs, a null on this object
     * matches any value in the other one, so a.equals(b) can differ from b.equals(a).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Representation) {
            Representation rep = (Representation) obj;
            if (bandwidth != rep.bandwidth) {
                return false;
            }
            if (id != null && !id.equals(rep.id)) {
                return false;
            }
            if (baseUrl != null && !baseUrl.equals(rep.baseUrl)) {
                return false;
            }
            if (mimeType != null && !mimeType.equals(rep.mimeType)) {
                return false;
            }
            if (language != null && !language.equals(rep.language)) {
                return false;
            }
            if (codecs == null || codecs.equals(rep.codecs)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String getExtraContent(int indentCount) {
        StringBuffer sb = new StringBuffer();
        // A segment base flagged as shared is not repeated in the XML.
        if (segmentBase != null && !segmentBaseShared) {
            sb.append(segmentBase.toXmlIndented(indentCount));
        }
        return sb.toString();
    }

    @Override
    public void resolveBaseUrls(String url) {
        super.resolveBaseUrls(url);
        if (baseUrl != null) {
            baseUrl = resolveUrl(baseUrl, url);
        }
        // The segment base may be an object shared with sibling representations, so it can be
        // resolved once for each of them.
        if (segmentBase != null) {
            segmentBase.resolveBaseUrls(url);
        }
    }

    public void markSegmentBaseShared(Representation2 segmentBase) {
        // Compares with Representation2.equals; a null argument or a missing segment base leaves
        // the flag unchanged.
        if (segmentBase != null && this.segmentBase != null && segmentBase.equals(this.segmentBase)) {
            segmentBaseShared = true;
        }
    }
}
