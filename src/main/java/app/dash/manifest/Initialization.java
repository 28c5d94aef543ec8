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
 * Represents the Initialization.
 */
public class Initialization extends MpdElement {

  public String parentUrl;
  public String sourceUrl;
  public final long rangeStart;
  public final long rangeLength;

  /**
   * Initialization constructor.
   * @param schemeIdUri scheme Id Uri.
   * @param content Content.
   * @param children Children.
   * @param parentUrl Parent URL.
   * @param sourceUrl Source URL.
   * @param rangeStart Range start.
   * @param rangeLength Range length.
   */
  public Initialization(String schemeIdUri, String content, List<MpdElement> children, String parentUrl,
      String sourceUrl, long rangeStart, long rangeLength) {
    super("Initialization", schemeIdUri, schemeIdUri, content, children);
    this.parentUrl = parentUrl;
    this.sourceUrl = sourceUrl;
    this.rangeStart = rangeStart;
    this.rangeLength = rangeLength;
  }

  /**
   * Parses an Initialization.
   * @param parser Parser.
   * @param parentUrl Parent URL.
   * @return Initialization.
   * @throws XmlPullParserException Exception.
   * @throws IOException Exception.
   */
  public static Initialization parse(XmlPullParser parser, String parentUrl) throws XmlPullParserException, IOException {
    
    // sourceURL and range are kept out of the raw attributes because getAttributeString writes
    // them from the fields, which setSourceUrl can change.
    String attr = MpdNode.readAttributesExceptAny(parser, new String[] {"sourceURL", "range"});
    String sourceUrl = parser.getAttributeValue(null, "sourceURL");
    String range = parser.getAttributeValue(null, "range");
    long rangeStart = 0;
    // -1 marks an unknown length. "0-999" gives start 0 and length 1000; parts are trimmed, so "0
    // - 999" parses too. A range with no end keeps length -1.
    long rangeLength = -1;
    if (range != null) {
      String[] rangeValues = range.split("-");
      rangeStart = Long.parseLong(rangeValues[0].trim());
      if (rangeValues.length == 2) {
        rangeLength = Long.parseLong(rangeValues[1].trim()) - rangeStart + 1;
      }
    }
    
    String content = null;
    List<MpdElement> children = new ArrayList<MpdElement>();
    do {
      parser.next();
      if (XmlParserUtil.isText(parser)) {
        content = parser.getText();
      } else if (XmlParserUtil.isStartTag(parser)) {
        children.add(MpdElement.parseElement(parser));
      }
    } while (!XmlParserUtil.isEndTag(parser, "Initialization"));
    return new Initialization(attr, content, children, parentUrl, sourceUrl, rangeStart, rangeLength);
  }

  @Override
  public String getAttributeString() {
    StringBuffer buffer = new StringBuffer();
    if (!TextUtils.isEmpty(sourceUrl)) {
      buffer.append(" sourceURL=\"");
      buffer.append(TextUtils.htmlEncode(sourceUrl));
      buffer.append("\" ");
    }
    // The end is written back inclusive: start 0, length 1000 gives "0-999". A range from 0 with
    // unknown length writes nothing.
    if (rangeStart > 0 || rangeLength > 0) {
      buffer.append(" range=\"");
      buffer.append(rangeStart);
      buffer.append("-");
      if (rangeLength >= 0) {
        buffer.append(rangeStart + rangeLength - 1);
      }
      buffer.append("\" ");
    }    
    return buffer.toString();
  }
  
  public String getSourceUrl() {
    return sourceUrl;
  }
  
  public void setSourceUrl(String sourceUrl) {
    // Clearing parentUrl makes getUrl use the new source as given instead of resolving it against
    // the old base.
    this.parentUrl = null;
    this.sourceUrl = sourceUrl;
  }
  
  public String getUrl() {
    return UrlUtil.resolve(parentUrl, sourceUrl);
  }

}
