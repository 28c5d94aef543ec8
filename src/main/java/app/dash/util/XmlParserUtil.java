package app.dash.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Event and attribute reads on a pull parser for the MPD model. A missing attribute gives the
 * default, or -1 for an int read without one.
 */
public final class XmlParserUtil {

    private static final Pattern DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+(?:\\.\\d+)?)Y)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)D)?"
                    + "(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?$");

    private static final double[] DURATION_UNIT_SECONDS = {
            365.2425 * 86400, 30.436875 * 86400, 86400, 3600, 60, 1};

    private XmlParserUtil() {
    }

    public static boolean isStartTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG;
    }

    public static boolean isStartTag(XmlPullParser parser, String name) throws XmlPullParserException {
        return isStartTag(parser) && name.equals(parser.getName());
    }

    public static boolean isStartTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
        return isStartTag(parser, name);
    }

    public static boolean isElement(XmlPullParser parser) throws XmlPullParserException {
        return isStartTag(parser);
    }

    public static boolean isEndTag(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName());
    }

    public static boolean isText(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.TEXT;
    }

    public static long parseLong(XmlPullParser parser, String name, long defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static long parseLong(XmlPullParser parser, String name) {
        return parseLong(parser, name, -1L);
    }

    public static int parseInt(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static int getIntAttribute(XmlPullParser parser, String name) {
        return parseInt(parser, name, -1);
    }

    public static int readIntAttribute(XmlPullParser parser, String name) {
        return getIntAttribute(parser, name);
    }

    public static String getStringAttribute(XmlPullParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    public static String readStringAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue(null, name);
    }

    /**
     * An xs:duration attribute (such as PT1M30.5S) in milliseconds; a plain number is taken as
     * milliseconds already.
     */
    public static long getLongAttribute(XmlPullParser parser, String name, long defaultValue) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        Matcher matcher = DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            return Long.parseLong(value.trim());
        }
        double seconds = 0;
        for (int i = 0; i < DURATION_UNIT_SECONDS.length; i++) {
            String part = matcher.group(i + 2);
            if (part != null) {
                seconds += Double.parseDouble(part) * DURATION_UNIT_SECONDS[i];
            }
        }
        long millis = Math.round(seconds * 1000);
        return matcher.group(1) != null ? -millis : millis;
    }
}
