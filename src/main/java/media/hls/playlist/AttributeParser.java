/*
 * Turns the attribute list of an #EXT-X-STREAM-INF, #EXT-X-MEDIA or #EXT-X-I-FRAME-STREAM-INF line
 * into a map keyed by lower-cased attribute name, using the matching HlsPatterns pattern. Each
 * method requires the whole line to match, tests every captured group as a possible name, and
 * takes the group right after a recognised name as its value. Unlisted names are dropped, and a
 * line that does not match or whose reading throws yields null.
 */
package media.hls.playlist;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public final class AttributeParser {

    /**
     * A non-null result always holds program-id, which is "0" unless the line sets it. Example:
     * #EXT-X-STREAM-INF:BANDWIDTH=1280000,CODECS="avc1.4d401f,mp4a.40.2" gives program-id=0,
     * bandwidth=1280000 and codecs=avc1.4d401f,mp4a.40.2, and the inner comma survives because
     * quoted values are matched first.
     */
    public static Map<String, String> parseStreamInfAttributes(String line) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = HlsPatterns.streamInfPattern.matcher(line);
        boolean found = m.find();
        // find alone accepts a partial match, so matches is also required: the pattern must cover
        // the whole line, and text that no attribute slot absorbs makes the result null.
        if (found && m.matches()) {
            attrs.put("program-id", "0");
            // Group 0 is the whole line and the last group can only be a value, so stopping before
            // groupCount keeps i+1 a valid index.
            for (int i = 0; i < m.groupCount(); i++) {
                // Attribute slots that the line did not fill are null.
                if (m.group(i) != null) {
                    try {
                        switch (m.group(i).toLowerCase(Locale.US)) {
                            case "bandwidth":
                            case "average-bandwidth":
                            case "resolution":
                            case "program-id":
                                attrs.put(m.group(i).toLowerCase(Locale.US), m.group(i+1).trim());
                                break;
                            case "codecs":
                            case "audio":
                            case "video":
                            case "subtitles":
                            case "closed-captions":
                            case "name":
                                // The value is trimmed, then every double-quote character is
                                // removed, not only the outer pair.
                                attrs.put(m.group(i).toLowerCase(Locale.US), m.group(i+1).trim().replaceAll("\"", ""));
                                break;
                            default:
                        }
                    } catch (Exception e) {
                        // One failed value discards the whole line, so callers never get a
                        // half-filled map.
                        return null;
                    }
                }
            }
        } else {
            // must be a match! otherwise, its all rainbows and unicorns in the playlist
            return null;
        }
        return attrs;
    }

    /**
     * No default entries are added here; TYPE, AUTOSELECT, DEFAULT and FORCED keep any quotes,
     * while the other names lose them.
     */
    public static Map<String, String> parseMediaAttributes(String line) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = HlsPatterns.mediaPattern.matcher(line);
        boolean found = m.find();
        if (found && m.matches()) {
            for (int i = 0; i < m.groupCount(); i++) {
                if (m.group(i) != null) {
                    try {
                        switch (m.group(i).toLowerCase(Locale.US)) {
                            case "uri":
                            case "group-id":
                            case "name":
                            case "language":
                            case "assoc-language":
                            case "characteristics":
                            case "instream-id":
                                attrs.put(m.group(i).toLowerCase(Locale.US), m.group(i+1).trim().replaceAll("\"", ""));
                                break;
                            case "type":
                            case "autoselect":
                            case "default":
                            case "forced":
                                attrs.put(m.group(i).toLowerCase(Locale.US), m.group(i+1).trim());
                                break;
                            default:
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        } else {
            // must be a match! otherwise, its all rainbows and unicorns in the playlist
            return null;
        }
        return attrs;
    }

    /**
     * Uses the same scheme for I-frame variants, without a program-id default; URI is read from
     * the attribute list and unquoted like CODECS.
     */
    public static Map<String, String> parseIFrameAttributes(String line) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = HlsPatterns.iFrameStreamInfPattern.matcher(line);
        boolean found = m.find();
        if (found && m.matches()) {
            for (int i = 0; i < m.groupCount(); i++) {
                if (m.group(i) != null) {
                    try {
                        switch (m.group(i).toLowerCase(Locale.US)) {
                            case "bandwidth":
                            case "average-bandwidth":
                            case "resolution":
                                attrs.put(m.group(i).toLowerCase(Locale.US), m.group(i+1).trim());
                                break;
                            case "codecs":
                            case "closed-captions":
                            case "uri":
                                attrs.put(m.group(i).toLowerCase(Locale.US), m.group(i+1).trim().replaceAll("\"", ""));
                                break;
                            default:
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        } else {
            // must be a match! otherwise, its all rainbows and unicorns in the playlist
            return null;
        }
        return attrs;
    }
}
