/*
 * Turns an MPD manifest stream into a MediaPresentationDescription. The pull-parser factory is
 * created once per instance, and each parse call builds a fresh parser from it. parse checks that
 * the root tag is MPD, then hands the parser, the manifest URI and the MIME settings to
 * MediaPresentationDescription.parse. XML and date-parsing errors come back as ParserException.
 */
package app.dash.manifest;

import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MpdParser extends DefaultHandler {

  public final XmlPullParserFactory parserFactory;
  public final MimeTypeSettings settings;
  
  /**
   * MPD Parser constructor.
   * @param settings MimeTypeSettings instance.
   */
  public MpdParser(MimeTypeSettings settings) {
    this.settings = settings;
    try {
      this.parserFactory = XmlPullParserFactory.newInstance();
    } catch (XmlPullParserException e) {
      // Failure to obtain a factory is unrecoverable here, so construction aborts with an
      // unchecked exception.
      throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
    }
  }

  /**
   * Parses MPD.
   * @param uri URI
   * @param inputStream Input Stream.
   * @return MPD.
   * @throws IOException Exception.
   * @throws ParserException Parser exception.
   */
  public MediaPresentationDescription parse(String uri, InputStream inputStream)
      throws IOException, ParserException
  {
    try {
      XmlPullParser parser = parserFactory.newPullParser();
      // A null encoding lets the parser detect the encoding from the stream itself.
      parser.setInput(inputStream, null);
      int eventType = parser.next();
      // The first event must be the MPD start tag; any other root is rejected before parsing
      // begins.
      if (eventType != XmlPullParser.START_TAG || !"MPD".equals(parser.getName())) {
        throw new ParserException("inputStream does not contain a valid media presentation "
            + "description");
      }
      // The manifest URI becomes the starting base URL that relative BaseURLs are resolved
      // against.
      MediaPresentationDescription mpd = buildMpd(parser, uri);
      return mpd;
    } catch (XmlPullParserException e) {
      // IOException is not wrapped and reaches the caller unchanged.
      throw new ParserException(e);
    } catch (ParseException e) {
      throw new ParserException(e);
    }
  }

  public MediaPresentationDescription buildMpd(XmlPullParser parser, String baseUrl)
      throws XmlPullParserException, IOException, ParseException {

    return MediaPresentationDescription.parse(parser, baseUrl, settings);
  }

}
