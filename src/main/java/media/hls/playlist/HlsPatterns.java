/*
 * Holds compiled regular expressions for HLS playlist tags, plus the #EXT-X-PROGRAM-DATE-TIME
 * parser. Most patterns start with tagPrefix, which allows whitespace around the tag and colon;
 * the three attribute-list patterns are written out with a ^ anchor and read group by group in
 * AttributeParser. parseProgramDateTime matches a line, cuts any fraction to milliseconds, then
 * tries dateFormats in order.
 */
package media.hls.playlist;

import android.annotation.SuppressLint;

import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsPatterns {

    /**
     * The tag goes in unescaped, so it may hold no regex metacharacters; "#" and "-" are literal
     * here.
     */
    public static String tagPrefix(String tag) {
        return "\\s*"+tag+"\\s*:\\s*";
    }
    
    /**
     * Group 1 is -1 or a possibly empty run of digits and dots; groups 2 and 3 both hold the text
     * after the comma, and are null if there is no comma.
     */
    public static final Pattern extinfPattern = Pattern.compile(tagPrefix("#EXTINF")+"\\s*(-1|[0-9\\.]*)\\s*(?:,((.*)))?");

    /**
     * Each attribute is a name group ([^=]*) followed by a value group that prefers a
     * double-quoted string, so commas inside quotes survive; later attributes sit in optional
     * repeats that also absorb the separating commas and spaces.
     */
    public static final Pattern mediaPattern = Pattern.compile("^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    public static final Pattern streamInfPattern = Pattern.compile("^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    /**
     * METHOD must come first; group 1 captures it and group 3 captures the URI without its quotes.
     */
    public final static Pattern keyPattern = Pattern
        .compile(
                tagPrefix("#EXT-X-KEY") + "METHOD=([0-9A-Za-z\\-]*)(,URI=\"([^\\\\\"]*[^\"]*)\")?(?:,(.*))?(?:,IV=(.*))?");

    public static final Pattern targetDurationPattern = Pattern
        .compile(tagPrefix("#EXT-X-TARGETDURATION")+"([0-9]*)");

    public static final Pattern mediaSequencePattern = Pattern
        .compile(tagPrefix("#EXT-X-MEDIA-SEQUENCE")+"([0-9]*)");

    /**
     * A dot is required, so a value without a fractional part does not match.
     */
    public static final Pattern mediaTimePattern = Pattern
            .compile(tagPrefix("#EXT-X-MEDIA-TIME")+"([0-9]*\\.[0-9]*)");

    public static final Pattern programDateTimePattern = Pattern
            .compile(tagPrefix("#EXT-X-PROGRAM-DATE-TIME")+"(.*)");

    public static final Pattern iFrameStreamInfPattern = Pattern.compile("^#EXT-X-I-FRAME-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

    
    public final static Pattern mapPattern = Pattern.compile(HlsPatterns.tagPrefix("#EXT-X-MAP")+"(URI=\"([^\\\"]*.*)\")?(?:,(.*))?");

    @SuppressLint("SimpleDateFormat")
    public static long parseProgramDateTime(String line, int lineNumber) throws ParseException {
        Matcher m = HlsPatterns.programDateTimePattern.matcher(line);
        long value = -1;
        boolean found = m.find();
        if (found && m.matches() && m.groupCount() >= 1) {
            java.text.ParseException caughtException = null;
            for (String format:dateFormats) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                    // Formats with a literal 'Z' carry no offset, so this UTC zone decides the
                    // instant; the Z and XXX formats read the offset from the text.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    value = sdf.parse(trimFraction(m.group(1))).getTime();
                    break;
                } catch (java.text.ParseException e) {
                    caughtException = e;
                } catch (Exception e) {
                    // unsupported format on this platform: try the next one
                }
            }
            // -1 marks that no format succeeded; the cause is the last java.text.ParseException,
            // or null if every failure was of another kind.
            if (value == -1) {
                throw new ParseException(line, lineNumber, caughtException);
            }
        } else {
            throw new ParseException(line, lineNumber, " must specify date-time");
        }
        return value;
    }

    /**
     * Cuts a fraction to its first three digits to fit SSS: ".123456" becomes ".123", and shorter
     * fractions are left unchanged.
     */
    private static String trimFraction(String s) {
        return s.replaceFirst("(\\.\\d{3})\\d+", "$1");
    }

    public static final String[] dateFormats = new String[] {
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX"
    };
}
