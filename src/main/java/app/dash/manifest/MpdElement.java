package app.dash.manifest;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.dash.util.UrlUtil;
import app.dash.util.XmlParserUtil;

public class MpdElement extends MpdNode {

  public List<MpdElement> children;

  /**
   * MPD Element Constructor.
   * @param name Name.
   * @param schemeIdUri scheme Id Uri.
   * @param value Value.
   * @param content Content.
   * @param children Children.
   */
  public MpdElement(String name, String schemeIdUri, String value, String content,
      List<MpdElement> children) {
    super(name, schemeIdUri, value, content);
    // Null becomes an empty list, so loops over children need no null check. The list is wrapped
    // read-only, not copied, so changes made later to the caller's list still show through.
    this.children = children == null ? Collections.<MpdElement>emptyList() : 
      Collections.unmodifiableList(children);
  }
  
  /**
   * MPD Element Constructor
   * @param name Name.
   * @param schemeIdUri scheme Id Uri.
   * @param value Value.
   * @param children Children.
   */
  public MpdElement(String name, String schemeIdUri, String value, List<MpdElement> children) {
    this(name, schemeIdUri, value, null, children);
  }
  
  /**
   * Parses BaseURL.
   * @param parser Parser.
   * @param parentUrl Parent url.
   * @param children Children.
   * @return BaseURL.
   * @throws XmlPullParserException Exception.
   * @throws IOException Exception.
   */
  public static String parseBaseUrl(XmlPullParser parser, String parentUrl,
      List<MpdElement> children) throws XmlPullParserException, IOException {
    String attr = MpdNode.readAttributes(parser);
    // Moves onto the element's text. The parser is left there, not on the closing tag; the
    // caller's loop goes on until its own end tag.
    parser.next();
    String baseUrl = parser.getText();
    children.add(new MpdElement("BaseURL", attr, attr, baseUrl, null));
    // The child keeps the raw text, while the resolved URL is returned as the base for elements
    // nested below.
    return UrlUtil.resolve(parentUrl, baseUrl);
  }
  
  /**
   * Parses element.
   * @param parser Parser.
   * @return MPDElement.
   * @throws XmlPullParserException Exception.
   * @throws IOException Exception.
   */
  public static MpdElement parseElement(XmlPullParser parser) throws XmlPullParserException,
      IOException {
    String name = parser.getName();
    String attr = MpdNode.readAttributes(parser);
    String content = "";
    List<MpdElement> children = null;
    // Each text event overwrites content, so only the last text chunk is kept. A nested parse
    // returns on its own end tag, so this loop only stops at the end tag of this element.
    do {
      parser.next();
      if (XmlParserUtil.isText(parser)) {
        content = parser.getText();
      } else if (XmlParserUtil.isStartTag(parser)) {
        if (children == null) {
          children = new ArrayList<MpdElement>();
        }
        children.add(MpdElement.parseElement(parser));
      }
    } while (!XmlParserUtil.isEndTag(parser, name));
    return new MpdElement(name, attr, attr, content, children);
  }

  /**
   * Subclasses return attributes rebuilt from their fields; the raw attribute string in value is
   * written right after it.
   */
  public String getAttributeString() {
    return "";
  }
  
  /**
   * Helper method to append the parentUrl as the prefix of a URL.
   * @param url Url.
   * @param parentUrl Parent url.
   * @return Resolved URL.
   */
  public String resolveUrl(String url, String parentUrl) {
    if (URLUtil.isValidUrl(url) && url.lastIndexOf("/") != -1) {
      return parentUrl + url.substring(url.lastIndexOf("/") + 1, url.length());
    }
    
    return url;
  }
  
  /**
   * Returns the cenc:pssh content of the Widevine ContentProtection child, or null.
   */
  public String getPsshData() {
    for (MpdElement child : children) {
      // The scheme id is lower-cased with Locale.US so upper-case hex in the manifest still
      // matches, and it is matched as a substring. Only the first cenc:pssh found is returned.
      if (child.name.equalsIgnoreCase("ContentProtection") &&
          !TextUtils.isEmpty(child.schemeIdUri) && child.schemeIdUri.
              toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {

        for (MpdElement assetChild : child.children) {
          if (assetChild.name.equalsIgnoreCase("cenc:pssh")) {
            return assetChild.content;
          }
        }
      }
    }
    return null;
  }  
  
  public boolean hasContentProtection() {
    for (MpdElement child : children) {
      if (child.name.equalsIgnoreCase("ContentProtection")) {
        return true;
      }
    }
    return false;
  }  
  
  public boolean hasWidevineProtection() {
    for (MpdElement child : children) {
      if (child.name.equalsIgnoreCase("ContentProtection") &&
          !TextUtils.isEmpty(child.schemeIdUri) && child.schemeIdUri.
              toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
        return true;
      }
    }
    return false;
  }
  
  public String getExtraContent(int indent) {
    return null;
  }
  
  public String getChildrenXmlWithout(String exclude) {
    return buildChildrenXml(true, exclude);
  }
  
  public String getChildrenXml(boolean removeBaseUrl) {
    return buildChildrenXml(removeBaseUrl, null);
  }

  public String buildChildrenXml(boolean removeBaseUrl, String exclude) {
    StringBuffer buffer = new StringBuffer();
    for (MpdElement child : children) {
      if (TextUtils.isEmpty(exclude) || 
       !child.name.equals(exclude)) {
        // Children are written at level 0. exclude and removeBaseUrl reach the children and
        // grandchildren only; deeper levels go through toXmlIndented, which applies neither.
        buffer.append(child.toXmlWithChildren(0, removeBaseUrl, exclude));
      }
    }
    // Extra content from subclasses follows the children and is dropped whenever removeBaseUrl is
    // true.
    if (!removeBaseUrl) {
      String extraContent = getExtraContent(0);
      if (!TextUtils.isEmpty(extraContent)) {
        buffer.append(extraContent);
      }
    }
    return buffer.toString();
  }
  
  /**
   * Builds the XML of the children, leaving out BaseURL elements.
   * @return Children XML.
   */
  public String getBaseUrl() {
    return getChildrenXmlWithout("BaseURL");
  }
  
  /**
   * Converts the element to XML.
   * @return XML representation
   */
  public String toXml() {
    return toXmlIndented(0);
  }

  public String toXmlIndented(int indentationLevel) {
    return toXmlWithChildren(indentationLevel, false, null);
  }

  public String toXmlWithChildren(int indentationLevel, boolean removeBaseUrl, String exclude) {
    StringBuffer buffer = new StringBuffer();
    
    String indentation = "";
    int cnt = 0;
    while (cnt < indentationLevel) {
      indentation += "\t";
      cnt++;
    }

    buffer.append(indentation);
    buffer.append("<");
    buffer.append(name);
    buffer.append(getAttributeString());
    if (!TextUtils.isEmpty(value) ) {
      buffer.append(value);
    }
    buffer.append(">");
    // Every line ends with CRLF.
    buffer.append("\r\n");
    if (!TextUtils.isEmpty(content)) {
      buffer.append(indentation);
      buffer.append("\t");
      buffer.append(TextUtils.htmlEncode(content));
      buffer.append("\r\n");
    }
    
    // Increases the indentation level.
    indentationLevel++;

    for (MpdElement child : children) {
      if (TextUtils.isEmpty(exclude) || !child.name.equals(exclude)) {
        buffer.append(child.toXmlIndented(indentationLevel));
      }
    }
    if (!removeBaseUrl) {
      String extraContent = getExtraContent(indentationLevel);
      if (!TextUtils.isEmpty(extraContent)) {
        buffer.append(extraContent);
      }
    }

    buffer.append(indentation);
    buffer.append("</");
    buffer.append(name);
    buffer.append(">");
    buffer.append("\r\n");
    
    return buffer.toString();
  }

  /**
   * Resolves BaseURLs against another base URL, and modifies the manifest instance
   * to reflect the new resolved base URL.
   * @param parentUrl parent URL
   */
  public void resolveBaseUrls(String parentUrl) {
    List<MpdElement> nodeList = this.children;
    List<MpdElement> elementList = new LinkedList<MpdElement>();
    elementList.addAll(nodeList);
    // Breadth-first walk over all descendants but not this element; BaseURL content is rewritten
    // in place, which is why content is not final.
    while (!elementList.isEmpty()) {
      MpdElement element = elementList.remove(0);
      if ("BaseURL".equals(element.name)) {
        element.content = resolveUrl(element.content, parentUrl);
      }
      nodeList = element.children;
      if (nodeList != null && nodeList.size() != 0) {
        elementList.addAll(nodeList);
      }
    }
  }
  
}
