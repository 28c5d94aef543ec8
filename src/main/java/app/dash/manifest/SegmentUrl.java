package app.dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.util.UrlUtil;
import app.dash.util.XmlParserUtil;

/**
 * Represents a SegmentUrl.
 */
public class SegmentUrl extends MpdElement {

  public String parentUrl;
  public String media;
  public final long rangeStart;
  public final long rangeLength;
  
  /**
   * SegmentUrl Constructor
   * @param schemeIdUri Schema Id Uri.
   * @param content Content.
   * @param children Children.
   * @param parentUrl Parent Url.
   * @param media media url.
   * @param rangeStart Range start.
   * @param rangeLength Range length.
   */
  public SegmentUrl(String schemeIdUri, String content, List<MpdElement> children,
      String parentUrl, String media, long rangeStart, long rangeLength) {
    super("SegmentURL", schemeIdUri, schemeIdUri, content, children);
    this.parentUrl = parentUrl;
    this.media = media;
    this.rangeStart = rangeStart;
    this.rangeLength = rangeLength;
  }

  /**
   * Parses a SegmentUrl.
   * @param parser Parser.
   * @param parentUrl Parent Url.
   * @return SegmentUrl.
   * @throws XmlPullParserException Exception.
   * @throws IOException Exception.
   */
  public static SegmentUrl parse(XmlPullParser parser, String parentUrl)
      throws XmlPullParserException, IOException {
    
    // media and mediaRange are kept out of the raw attributes because getAttributeString writes
    // them from the fields, which setMedia can change.
    String attr = MpdNode.readAttributesExceptAny(parser, new String[] {"media", "mediaRange"});
    
    List<MpdElement> children = new ArrayList<MpdElement>();
    
    String media = parser.getAttributeValue(null, "media");
    String mediaRange = parser.getAttributeValue(null, "mediaRange");
    String content = null;
    long rangeStart = 0;
    // -1 marks an unknown length. "100-199" gives start 100 and length 100; "100" alone gives
    // start 100 and length -1. Parts are not trimmed, so spaces around the dash make parseLong
    // throw.
    long rangeLength = -1;
    if (mediaRange != null) {
      String[] ranges = mediaRange.split("-");
      rangeStart = Long.parseLong(ranges[0]);
      if (ranges.length == 2) {
        rangeLength = Long.parseLong(ranges[1]) - rangeStart + 1;
      }
    }
    do {
      parser.next();
      if (XmlParserUtil.isText(parser)) {
        content = parser.getText();
      } else if (XmlParserUtil.isStartTag(parser)) {
        children.add(MpdElement.parseElement(parser));
      }
    } while (!XmlParserUtil.isEndTag(parser, "SegmentURL"));

    return new SegmentUrl(attr, content, children, parentUrl, media, rangeStart, rangeLength);
  }

  @Override
  public String getAttributeString() {
    StringBuffer buffer = new StringBuffer();
    if (!TextUtils.isEmpty(media)) {
      buffer.append(" media=\"");
      buffer.append(TextUtils.htmlEncode(media));
      buffer.append("\" ");
    }
    // The end is written back inclusive: start 100, length 100 gives "100-199". A range from 0
    // with unknown length writes nothing.
    if (rangeStart > 0 || rangeLength > 0) {
      buffer.append(" mediaRange=\"");
      buffer.append(rangeStart);
      buffer.append("-");
      if (rangeLength >= 0) {
        buffer.append(rangeStart + rangeLength - 1);
      }
      buffer.append("\" ");
    }    
    return buffer.toString();
  }
  
  public void setMedia(String media) {
    // Clearing parentUrl makes getUrl use the new media as given instead of resolving it against
    // the old base.
    this.parentUrl = null;
    this.media = media;
  }
  
  /**
   * Gets the URL.
   * @return URL.
   */
  public String getUrl() {
    return UrlUtil.resolve(parentUrl, media);
  }

}
