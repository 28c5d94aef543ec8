package ads.vast.xml;

import com.briridor.virtuososdk.ads.vast.parser.VastParserException;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a VAST document into its ad set, or a VMAP document into its ad breaks, each break's
 * VASTAdData through XmlVastParser. Errors are reported as XmlVastParser reports them.
 */
public class VastParser {

    public VastDocument parse(Reader reader) throws VastParserException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);
            VastDocument document = new VastDocument();
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    throw new VastParserException("Document", 3, new IOException("no root element"));
                }
            }
            if ("VMAP".equals(parser.getName())) {
                parseVmap(parser, document);
            } else {
                document.adSet = new XmlVastParser().parseDocument(parser);
            }
            return document;
        } catch (XmlPullParserException e) {
            throw new VastParserException("Line " + e.getLineNumber() + " column " + e.getColumnNumber(), 3, e);
        } catch (IOException e) {
            throw new VastParserException("IO Error", 2, e);
        }
    }

    private void parseVmap(XmlPullParser parser, VastDocument document) throws XmlPullParserException, IOException {
        VastDocument.VastAdBreak adBreak = null;
        VastAd.Tracking tracking = null;
        String text = null;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && !(eventType == XmlPullParser.END_TAG && "VMAP".equals(parser.getName()))) {
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("AdBreak".equals(name)) {
                    adBreak = new VastDocument.VastAdBreak();
                    adBreak.timeOffset = parser.getAttributeValue(null, "timeOffset");
                    adBreak.breakType = parser.getAttributeValue(null, "breakType");
                    adBreak.breakId = parser.getAttributeValue(null, "breakId");
                    adBreak.repeatAfter = parser.getAttributeValue(null, "repeatAfter");
                } else if (adBreak != null && "AdSource".equals(name)) {
                    adBreak.adSource.id = parser.getAttributeValue(null, "id");
                    adBreak.adSource.allowMultipleAds = "true".equals(parser.getAttributeValue(null, "allowMultipleAds"));
                    adBreak.adSource.followRedirects = !"false".equals(parser.getAttributeValue(null, "followRedirects"));
                } else if (adBreak != null && "VAST".equals(name)) {
                    adBreak.adSource.adData = new XmlVastParser().parseDocument(parser);
                } else if (adBreak != null && "Tracking".equals(name)) {
                    tracking = new VastAd.Tracking();
                    tracking.event = parser.getAttributeValue(null, "event");
                }
                text = null;
            } else if (eventType == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("Tracking".equals(name) && tracking != null) {
                    tracking.url = text == null ? null : text.trim();
                    adBreak.trackingEvents.add(tracking);
                    tracking = null;
                } else if ("AdBreak".equals(name) && adBreak != null) {
                    document.adBreaks.add(adBreak);
                    adBreak = null;
                }
            }
            eventType = parser.next();
        }
    }
}
