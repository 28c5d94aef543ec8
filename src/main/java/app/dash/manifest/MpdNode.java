package app.dash.manifest;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Root class for MPD nodes.
 */
public class MpdNode {

  public final String name;
  public final String schemeIdUri;
  public final String value;
  public String content;

  /**
   * Mpd Node Constructor
   * @param name Name.
   * @param schemeIdUri scheme Id Uri.
   * @param value Value.
   * @param content Content.
   */
  public MpdNode(String name, String schemeIdUri, String value, String content) {
    super();
    this.name = name;
    // Null or empty becomes "", so schemeIdUri and content are never null; value is stored as
    // passed and may be null.
    this.schemeIdUri = TextUtils.isEmpty(schemeIdUri) ? "" : schemeIdUri;
    this.value = value;
    // Content is trimmed, so whitespace-only text is stored as "".
    this.content = TextUtils.isEmpty(content) ? "" : content.trim();
  }

  /**
   * Reads attributes from the current parser element.
   * @param parser Parser.
   * @return Attributes string.
   */
  public static String readAttributes(XmlPullParser parser) {
    return readAttributesExcept(parser, null);
  }
  
  /**
   * Reads attributes from the current parser element, excluding the one 
   * referred in the 'exclude' argument.
   * @param parser Parser.
   * @param exclude Excluded attribute.
   * @return Attributes string.
   */
  public static String readAttributesExcept(XmlPullParser parser, String exclude) {
    // Each attribute gets a leading space, e.g. id 1 and lang en give ` id="1" lang="en"`, ready
    // to follow the tag name. No attributes gives "". Values are written with XML special
    // characters escaped.
    StringBuffer buffer = new StringBuffer();
    int cnt = parser.getAttributeCount();
    String attrName;
    for (int i = 0; i < cnt; i++) {
      attrName = parser.getAttributeName(i);
      // A null or empty exclude name excludes nothing.
      boolean excluded =
          !TextUtils.isEmpty(exclude) && exclude.equals(attrName);
      if (!excluded) {
        buffer.append(" ");
        buffer.append(attrName);
        buffer.append("=\"");
        buffer.append(TextUtils.htmlEncode(parser.getAttributeValue(i)));
        buffer.append("\"");
      }
    }
    return buffer.toString();
  }
  
  /**
   * Reads attributes from the current parser element, excluding a list of
   * attributes referred in the 'exclusions' argument.
   * @param parser Parser.
   * @param exclusions Array of excluded attributes.
   * @return Attributes string.
   */
  public static String readAttributesExceptAny(XmlPullParser parser, String[] exclusions) {
    StringBuffer buffer = new StringBuffer();
    int cnt = parser.getAttributeCount();
    String attrName;
    for (int i = 0; i < cnt; i++) {
      attrName = parser.getAttributeName(i);
      boolean excluded = false;
      // exclusions must not be null; null or empty entries in it match nothing.
      for (int j = 0; j < exclusions.length; j++) {
        if (!TextUtils.isEmpty(exclusions[j]) && exclusions[j].equals(attrName)) {
          excluded = true;
          break;
        }
      }
      if (!excluded) {
        buffer.append(" ");
        buffer.append(attrName);
        buffer.append("=\"");
        buffer.append(TextUtils.htmlEncode(parser.getAttributeValue(i)));
        buffer.append("\"");
      }
    }
    return buffer.toString();
  }

}
