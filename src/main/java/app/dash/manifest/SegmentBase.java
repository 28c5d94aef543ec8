/*
 * Representation whose media is one resource at a single URL, with an optional byte range for the
 * segment index. parseSegmentBase reads attributes, falling back to a parent SegmentBase for
 * timescale, offset, index range and initialization, then reads children up to the end tag. It
 * always reports one segment with first and last index 0, and every index maps to sourceUrl.
 */
package app.dash.manifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.util.XmlParserUtil;

public class SegmentBase extends Representation2 {

    public final long indexRangeStart;
    public final long indexRangeLength;
    public String sourceUrl;

    public SegmentBase(String attrString, String innerContent, List<MpdElement> extraChilds, long timescale, long presentationTimeOffset, Initialization initialization, String sourceUrl, long indexRangeStart, long indexRangeLength) {
        super("SegmentBase", attrString, attrString, innerContent, extraChilds, timescale, presentationTimeOffset, initialization);
        this.sourceUrl = sourceUrl;
        this.indexRangeStart = indexRangeStart;
        this.indexRangeLength = indexRangeLength;
    }

    public static Representation2 parseSegmentBase(XmlPullParser parser, String baseUrl, SegmentBase segmentBaseParent) throws XmlPullParserException, IOException {
        String attrString = MpdNode.readAttributes(parser);
        // Without a parent, timescale defaults to 1 and the presentation time offset to 0.
        long timescale = XmlParserUtil.parseLong(parser, "timescale", segmentBaseParent != null ? segmentBaseParent.timescale : 1);
        long presentationTimeOffset = XmlParserUtil.parseLong(parser, "presentationTimeOffset", segmentBaseParent != null ? segmentBaseParent.presentationTimeOffset : 0);
        long indexRangeStart = segmentBaseParent != null ? segmentBaseParent.indexRangeStart : 0;
        // A length of -1 means no length is known.
        long indexRangeLength = segmentBaseParent != null ? segmentBaseParent.indexRangeLength : -1L;

        // indexRange is given as "start-end", both inclusive
        String rangeText = parser.getAttributeValue(null, "indexRange");
        if (rangeText != null) {
            // For example, "100-299" gives start 100 and length 299 - 100 + 1 = 200, while a bare
            // "100" sets only the start and keeps the inherited or default length.
            String[] rangeTextArray = rangeText.split("-");
            indexRangeStart = Long.parseLong(rangeTextArray[0].trim());

            if (rangeTextArray.length == 2) {
                indexRangeLength = Long.parseLong(rangeTextArray[1].trim()) - indexRangeStart + 1;
            }
        }

        List<MpdElement> childs = new ArrayList<>();
        // Inherited unless this element has its own Initialization child.
        Initialization initialization = segmentBaseParent != null ? segmentBaseParent.initialization : null;
        String innerContent = null;
        do {
            parser.next();
            if (XmlParserUtil.isStartTag(parser, "Initialization")) {
                initialization = Initialization.parse(parser, baseUrl);
            } else if (XmlParserUtil.isText(parser)) {
                // If several text events occur, the last one wins.
                innerContent = parser.getText();
            } else if (XmlParserUtil.isStartTag(parser)) {
                // Unrecognized elements are kept as generic children so they can be written back
                // out.
                MpdElement child = MpdElement.parseElement(parser);
                childs.add(child);
            }
        } while (!XmlParserUtil.isEndTag(parser, "SegmentBase"));

        // The base URL in effect while parsing becomes the source URL.
        return new SegmentBase(attrString, innerContent, childs, timescale, presentationTimeOffset, initialization, baseUrl, indexRangeStart, indexRangeLength);
    }

    @Override
    public List<String> getSegmentUrls(long absoluteStartTimeMs) {
        // One-element list regardless of the start time.
        return Arrays.asList(sourceUrl);
    }

    @Override
    public void resolveBaseUrls(String baseUrl) {
        super.resolveBaseUrls(baseUrl);
        // Only rebases a URL that exists.
        if (sourceUrl != null) {
            this.sourceUrl = resolveUrl(sourceUrl, baseUrl);
        }
    }

    @Override
    public String getSourceUrl() {
        return sourceUrl;
    }

    @Override
    public Representation2 copy() {
        // Built with the same field values, then bandwidth and representation id are chained on.
        return new SegmentBase(schemeIdUri, content, children, timescale, presentationTimeOffset, initialization, sourceUrl, indexRangeStart, indexRangeLength)
                .setBandwidth(bandwidth).setRepresentationId(representationId);
    }

    @Override
    public int getLastSegmentIndex(long availabilityStartTimeMs) {
        return 0;
    }

    @Override
    public int getSegmentCount(long timeDiffFromStartMs) {
        // Always one segment, whatever the elapsed time.
        return 1;
    }

    @Override
    public String getSegmentUrl(int index) {
        return sourceUrl;
    }

    @Override
    public int getFirstSegmentIndex() {
        return 0;
    }
}
