/*
 * Parses one DASH AdaptationSet element from a pull parser and writes it back out as XML. parse
 * reads the tag's attributes, then walks its body. The first BaseURL updates the base URL. Segment
 * info updates the inherited SegmentBase, SegmentList or SegmentTemplate. Representations are
 * parsed with the values known so far, and other tags are kept as generic children. A content type
 * code is picked from the contentType attribute, else inferred from MIME types. Serialization goes
 * through the MpdElement tree, with getExtraContent adding the segment info and the
 * Representations.
 */
package app.dash.manifest;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import lib.sdk.common.media.format.mime.text.util.MimeTypeUtil;
import app.dash.util.XmlParserUtil;

/**
 * Represents an AdaptationSet.
 */
public class AdaptationSet extends MpdElement {

  public final int contentType;
  public String baseUrl;
  public final List<Representation> representations;
  public final String lang;
  public final String mimeType;
  public final String id;
  public final String group;
  public int width;
  public int height;
  public int priority;
  public final Representation2 segmentInfo;
  
  /**
   * AdaptationSet Constructor.
   * @param schemeIdUri scheme Id Uri.
   * @param content Content.
   * @param baseUrl Base URL.
   * @param contentType Content type.
   * @param lang Language.
   * @param mimeType MIME type.
   * @param codecs Codecs.
   * @param id Id.
   * @param group Group.
   * @param width Width.
   * @param height Height
   * @param children children.
   * @param representations Representations.
   * @param segmentInfo Segment info.
   */
  public AdaptationSet(String schemeIdUri, String content, String baseUrl, int contentType, String lang,
      String mimeType, String codecs, String id, String group, int width,
      int height, List<MpdElement> children, List<Representation> representations,
      Representation2 segmentInfo) {
    // The raw attribute string is passed as both schemeIdUri and value, so toXmlWithChildren
    // writes the original attributes back after the tag name.
    super("AdaptationSet", schemeIdUri, schemeIdUri, content, children);
    this.contentType = contentType;
    this.baseUrl = baseUrl;
    this.representations = representations;
    this.lang = lang;
    this.mimeType = mimeType;
    this.id = id;
    this.group = group;
    this.width = width;
    this.height = height;
    this.segmentInfo = segmentInfo;
  }

  /**
   * Infer content type (2 video, 3 audio, 5 text, -1 unknown).
   * @param mimeType MIME type.
   * @param settings Settings instance.
   * @return Inferred content type.
   */
  public static int inferContentType(String mimeType, MimeTypeSettings settings) {
    // A null or empty MIME type yields -1 without consulting settings.
    if (TextUtils.isEmpty(mimeType)) {
      return -1;
    } else if (mimeType.startsWith("audio") || 
        settings.isMimeSupported(8, 3, mimeType, null)) {
      // Audio is tested before video, so a MIME type accepted by both branches resolves to 3;
      // "audio/mp4" returns 3 at the prefix test.
      return 3;
    } else if (mimeType.startsWith("video") || 
        settings.isMimeSupported(8, 2, mimeType, null)) {
      return 2;
    } else if (MimeTypeUtil.isText(mimeType, null) ||
        settings.isMimeSupported(8, 4, mimeType, null) ||
            settings.isMimeSupported(8, 5, mimeType, null)) {
      // The text branch is reached only after the audio and video tests fail.
      return 5;
    }
    return -1;
  }

  public static AdaptationSet parse(XmlPullParser parser, String baseUrl, Representation2 segmentInfo, MimeTypeSettings settings)
      throws XmlPullParserException, IOException {   
    
    // Attributes belong to the current start tag, so they must be read before the first
    // parser.next() below moves off it.
    String attr = MpdNode.readAttributes(parser);
    int contentType = parseContentTypeAttr(parser);
    String lang = XmlParserUtil.readStringAttribute(parser, "lang");
    String mimeType = XmlParserUtil.readStringAttribute(parser, "mimeType");
    String id = XmlParserUtil.readStringAttribute(parser, "id");
    String group = XmlParserUtil.readStringAttribute(parser, "group");
    int width = XmlParserUtil.readIntAttribute(parser, "width");
    int height = XmlParserUtil.readIntAttribute(parser, "height");
    // Unlike the helpers above, codecs is read raw and stays null when absent.
    String codecs = parser.getAttributeValue(null, "codecs");

    // Segment info found on this set is passed down to the Representations parsed after it.
    List<MpdElement> children = new ArrayList<MpdElement>();
    List<Representation> representations = new ArrayList<Representation>();
    
    String content = null;
    // Only the first BaseURL is resolved and recorded as a child. Later BaseURL tags hit no branch
    // and are dropped from children.
    boolean baseUrlFound = false;
    do {
      parser.next();
      if (XmlParserUtil.isStartTagNamed(parser, "BaseURL")) {
        if (!baseUrlFound) {
          baseUrl = MpdElement.parseBaseUrl(parser, baseUrl, children);
          baseUrlFound = true;
        }
      } else if (XmlParserUtil.isStartTagNamed(parser, "Representation")) {
        // Each Representation receives the baseUrl and segmentInfo as they stand at this point in
        // the document, not their final values.
        representations.add(Representation.parseRepresentation(parser, baseUrl, mimeType,
            lang, codecs, segmentInfo));
      } else if (XmlParserUtil.isStartTagNamed(parser, "SegmentBase")) {
        // The cast requires the inherited segmentInfo to be null or a SegmentBase, otherwise a
        // ClassCastException is thrown; the same holds for the two branches below.
        segmentInfo = SegmentBase.parseSegmentBase(parser, baseUrl, (SegmentBase) segmentInfo);
      } else if (XmlParserUtil.isStartTagNamed(parser, "SegmentList")) {
        segmentInfo = SegmentList.parseSegmentList(parser, baseUrl, (SegmentList) segmentInfo);
      } else if (XmlParserUtil.isStartTagNamed(parser, "SegmentTemplate")) {
        segmentInfo = SegmentTemplate.parseSegmentTemplate(parser, baseUrl, (SegmentTemplate) segmentInfo);
      } else if (XmlParserUtil.isText(parser)) {
        // Only the last text event survives, so text split around child tags keeps just its final
        // piece.
        content = parser.getText();
      } else if (XmlParserUtil.isStartTag(parser)) {
        // Nested child parsers consume their own end tags, so the loop below stops only at this
        // set's closing tag.
        children.add(MpdElement.parseElement(parser));
      } 
    } while (!XmlParserUtil.isEndTag(parser, "AdaptationSet"));

    if (contentType == -1) {
      contentType = inferContentType(mimeType, settings);
      // Example: no contentType attribute and no mimeType, first Representation "video/mp4", gives
      // 2 and also replaces the set's mimeType.
      if (contentType == -1 && representations.size() > 0) { // If no content type could be inferred, we try the MIME type of the first Representation.
        String mType = representations.get(0).mimeType;
        // A MIME type equal to the set's own would give the same -1 again, so it is skipped.
        if (!TextUtils.isEmpty(mType) && !mType.equals(mimeType)) {
          contentType = inferContentType(mType, settings);
          mimeType = mType;
        }
      }
    }
    
    
    return new AdaptationSet(attr, content, baseUrl, contentType, lang, mimeType, codecs, id, group,
        width, height, children, representations, segmentInfo);
  }

  /**
   * Matching is by prefix, so "audio" and "audio/mp4" both give 3, while "image" or an absent
   * attribute give -1.
   */
  public static int parseContentTypeAttr(XmlPullParser parser) {
    String contentType = parser.getAttributeValue(null, "contentType");
    if (!TextUtils.isEmpty(contentType) ) {
      if (contentType.startsWith("audio")) {
        return 3;
      } else if (contentType.startsWith("video")) {
        return 2;
      } else if (contentType.startsWith("text")) {
        return 5;
      } else {
        return -1;
      }
    } else {
      return -1;
    }
  }
  
  /**
   * Identity uses only these five strings; Representations, segment info and dimensions do not
   * affect equality.
   */
  @Override
  public boolean equals(Object other) {
    boolean ret = false;
    if (other != null && other instanceof AdaptationSet) {
      AdaptationSet otherAdapSet = (AdaptationSet) other;
      ret = this.stringsEqual(this.id, otherAdapSet.id) && 
          this.stringsEqual(this.group, otherAdapSet.group) &&
          this.stringsEqual(this.baseUrl, otherAdapSet.baseUrl) &&
          this.stringsEqual(this.lang, otherAdapSet.lang) &&
          this.stringsEqual(this.mimeType, otherAdapSet.mimeType);
    }
    return ret;
  }
  
  @Override
  public String getExtraContent(int indent) {
    StringBuffer buffer = new StringBuffer();
    if (segmentInfo != null) {
      // Segment info is written before the Representations, matching DASH element order.
      buffer.append(segmentInfo.toXmlIndented(indent));
    }
    for (Representation item : representations) {
      // Each Representation is told about the shared segment info just before it is serialized.
      item.markSegmentBaseShared(segmentInfo);
      buffer.append(item.toXmlIndented(indent));
    }
    return buffer.toString();
  }
  
  @Override
  public void resolveBaseUrls(String parentUrl) {
    super.resolveBaseUrls(parentUrl);
    if (baseUrl != null) {
      baseUrl = resolveUrl(baseUrl, parentUrl);
    }
  }

  public boolean stringsEqual(String str1, String str2) {
    // Two nulls compare equal; a null never equals a non-null string.
    return str1 == null ? str2 == null : str1.equals(str2);
  }

}
