package ads.vast.xml;

import com.briridor.virtuososdk.ads.vast.parser.VastParserException;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

/** The pull parser and the last text read, shared by the VAST parsers. */
public abstract class VastParserBase {

    public XmlPullParser parser;

    /** The most recent text event. */
    public String text;

    public abstract VastAdSet parse(Reader vastXmlReader) throws VastParserException;

    /** Text without the whitespace around it, as URLs and codes are written inside their elements. */
    public final String cleanText(String value) {
        return value == null ? null : value.trim();
    }

    /** An attribute that is not a whole number counts as 0. */
    public final int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The last text read as a VAST time, HH:MM:SS or HH:MM:SS.mmm, in milliseconds; -1 if it is not one. */
    public final long parseDuration() {
        String[] parts = cleanText(text) == null ? new String[0] : cleanText(text).split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
