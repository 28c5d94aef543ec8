/*
 * Parses an HLS playlist text line by line into built playlist entries and playlist-wide values,
 * which it returns together as a FileDeleter. parse drives the work. It trims each line and keeps
 * a CRLF-joined copy of the text. It then sends each #EXT line, by prefix, to a helper that checks
 * the tag, reads its attributes through HlsPatterns or AttributeParser, and stores them on one
 * PlaylistBuilder per call. Tags build up on that builder until a URI, #EXT-X-MAP, #EXT-X-MEDIA or
 * #EXT-X-I-FRAME-STREAM-INF line builds an entry and resets it. Malformed lines raise
 * ParseException with the line text and its zero-based line number, and the type given to forType
 * decides whether the header is checked.
 */
package media.hls.playlist;

import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistType;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used for parsing playlists.  Call {@link #forType(PlaylistType)} with the desired type, then
 * {@link #parse(Readable)} with a stream to parse.
 */
public final class BackplaneRequest {

    /**
     * validateHeader reads this to decide whether the first line must be #EXTM3U, and only
     * PlaylistType.M3U8 triggers that check. The field is public and non-final, so reassigning it
     * between parse calls changes header checking for later calls.
     */
    public PlaylistType type;

    /**
     * A null type is rejected here with a NullPointerException whose message is "type", so
     * validateHeader never compares against null.
     */
    public BackplaneRequest(PlaylistType type){
        Objects.requireNonNull(type, "type");
        this.type = type;
    }

    /**
     * Static factory used as the class comment describes; it adds nothing beyond the constructor,
     * so each call yields an independent parser.
     */
    public static BackplaneRequest forType(PlaylistType type){
        return new BackplaneRequest(type);
    }

    /**
     * Used by parseMediaTime, and the pattern's first capture group must hold the number. It
     * throws ParseException naming attrName when the pattern does not match or has no group, and
     * wraps the NumberFormatException when group 1 is not a float, such as "abc".
     */
    public final float parseFloatAttribute(String input, int lineNumber, Pattern pattern,
                                      String attrName) throws ParseException {
        Matcher matcher = pattern.matcher(input);
        if (!(matcher.find() || matcher.matches()) || matcher.groupCount() < 1) {
            throw new ParseException(input, lineNumber, attrName +" must specify float value");
        }
        try {
            return Float.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            throw new ParseException(input, lineNumber, e);
        }

    }

    /**
     * Reads METHOD from group 1, the URI from group 3 and the remaining attribute text from group
     * 4 of HlsPatterns.keyPattern. METHOD=NONE, compared ignoring case, returns null, which parse
     * uses to clear the active key.
     */
    public final MediaKey parseKey(String input, int lineNumber) throws ParseException {
        Matcher matcher = HlsPatterns.keyPattern.matcher(input);
        if (!matcher.find() || !matcher.matches() || matcher.groupCount() < 1) {
            throw new ParseException(input, lineNumber, "illegal input: " + input);
        }
        String method = matcher.group(1);
        String uri = matcher.group(3);
        String rest = matcher.group(4);
        if ("none".equalsIgnoreCase(method)) {
            return null;
        }
        String keyFormat = null;
        String keyVersions = null;
        // KEYFORMAT and KEYFORMATVERSIONS are read only when the remaining text contains a comma.
        // Each comma-separated piece must split on "=" into exactly two parts with an exact name,
        // so "KEYFORMAT=x,KEYFORMATVERSIONS=1" yields x and 1. A piece with a leading space or a
        // second "=" is ignored, and values keep any quotes they had.
        if (rest != null && rest.contains(",")) {
            String[] additional = rest.split(",");
            for (String a : additional) {
                String[] parts = a.split("=");
                if (parts.length == 2) {
                    if ("KEYFORMAT".equals(parts[0])) { //$NON-NLS-1$
                        keyFormat = parts[1];
                    } else if ("KEYFORMATVERSIONS".equals(parts[0])) { //$NON-NLS-1$
                        keyVersions = parts[1];
                    }
                }
            }
        }
        // A missing URI stays null and does not fail. A present one goes through parseUri, so an
        // unusable key URI reaches the caller as ParseException.
        EncryptionKeyImpl.Builder key =
                new EncryptionKeyImpl.Builder(uri!=null ? parseUri(uri, lineNumber) : null,
                        method, rest, keyFormat, keyVersions);
        return key;
    }

    /**
     * State that spans lines: mk holds the latest key and is attached to each later URI entry
     * until another #EXT-X-KEY replaces it. Version, type, target duration, media sequence and
     * media time default to "3", "VOD", -1, -1 and 0 when their tags are absent.
     */
    public FileDeleter parse(Readable input) throws ParseException {
        Scanner scanner = new Scanner(input);
        List<PlaylistNode> items = new ArrayList<>(10);
        PlaylistBuilder curr = new PlaylistBuilder();
        // Rebuilt copy of the input: trimmed lines joined by CRLF, with blank and comment lines
        // included. The separator is added only once something is stored, so leading blank lines
        // vanish: "\n#EXTM3U\n#EXTINF:5," becomes "#EXTM3U\r\n#EXTINF:5,".
        StringBuilder actualPlaylist = new StringBuilder(500);

        // Zero-based, and incremented for every line including blank ones, so error positions
        // count raw input lines.
        int lineNumber = 0;
        boolean expectHeader = true;
        boolean markedEndList = false;
        String version = "3";

        String type = "VOD";
        MediaKey mk = null;
        // -1 means the tag has not been seen yet, and the duplicate checks below rely on that
        // value.
        int sequenceNumber = -1;

        int targetDuration = -1;
        float mediaTime = 0.0f;

        while (scanner.hasNextLine()) {
            String cur = scanner.nextLine().trim();
            if (actualPlaylist.length()>0) {
                actualPlaylist.append("\r\n");
            }
            actualPlaylist.append(cur);
            if (cur.length() > 0) {
                //ensure first content line is extm3u
                if (cur.startsWith("#EXT")) {
                    // Only the first #EXT line is treated as the header, whatever its name. When
                    // type is not M3U8 it passes validation and is still stored under the name
                    // #EXTM3U.
                    if (expectHeader) {
                        validateHeader(lineNumber, cur);
                        addTag(curr, "#EXTM3U", cur);
                        expectHeader = false;
                    } else {
                        // Branch order matters where one prefix extends another:
                        // #EXT-X-MEDIA-SEQUENCE and #EXT-X-MEDIA-TIME are tested before
                        // #EXT-X-MEDIA, or they would be parsed as renditions.
                        if (cur.startsWith("#EXTINF")) {
                            parseExtInf(cur, lineNumber, curr);
                            addTag(curr, "#EXTINF", cur);
                        } else if (cur.startsWith("#EXT-X-MAP")) {
                            parseMap(cur, lineNumber, curr);
                            // A map line is a complete entry on its own because parseMap sets the
                            // URI, so it is built and reset without waiting for a URI line.
                            items.add(curr.build());
                            curr.reset();
                        } else if (cur.startsWith("#EXT-X-VERSION")) {
                            // Skips "#EXT-X-VERSION:" (15 characters), so "#EXT-X-VERSION:4" gives
                            // "4".
                            version = cur.substring(15);
                            addTag(curr, "#EXT-X-VERSION", cur);
                        } else if (cur.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                            // Likewise skips "#EXT-X-PLAYLIST-TYPE:" (21 characters), so
                            // "#EXT-X-PLAYLIST-TYPE:EVENT" gives "EVENT".
                            type = cur.substring(21);
                            addTag(curr, "#EXT-X-PLAYLIST-TYPE", cur);
                        } else if (cur.startsWith("#EXT-X-ENDLIST")) {
                            // Kept only as a flag for the result; no tag is added to the builder.
                            markedEndList = true;
                        } else if (cur.startsWith("#EXT-X-TARGETDURATION")) {
                            if (targetDuration != -1) {
                                // The scanner is closed before the duplicate error propagates, and
                                // the same is done for the media sequence below.
                                scanner.close();
                                throw new ParseException(cur, lineNumber, "#EXT-X-TARGETDURATION duplicated");
                            }
                            targetDuration = parseTargetDuration(cur, lineNumber);
                            addTag(curr, "#EXT-X-TARGETDURATION", cur);
                        } else if (cur.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                            if (sequenceNumber != -1) {
                                scanner.close();
                                throw new ParseException(cur, lineNumber, "#EXT-X-MEDIA-SEQUENCE duplicated");
                            }
                            sequenceNumber = parseMediaSequence(cur, lineNumber);
                            addTag(curr, "#EXT-X-MEDIA-SEQUENCE", cur);
                        } else if (cur.startsWith("#EXT-X-PROGRAM-DATE-TIME")) {
                            // The timestamp goes onto the builder through setByteLength, and no
                            // tag is recorded for this line.
                            long programDateTime = parseProgramDateTime(cur, lineNumber);
                            curr.setByteLength(programDateTime);
                        } else if (cur.startsWith("#EXT-X-KEY") && !cur.contains("faxs://")) {
                            try {
                                mk = parseKey(cur, lineNumber);
                                // A METHOD=NONE line makes mk null and adds no tag, so later URI
                                // entries get no key.
                                if (mk!=null && mk.getMethod()!=null) {
                                    addTag(curr, "#EXT-X-KEY", cur);
                                }
                            } catch (ParseException e) {
                                // Only failures wrapping IllegalArgumentException are tolerated.
                                // mk keeps its earlier value then, because parseKey threw before
                                // the assignment.
                                if (e.getCause() instanceof IllegalArgumentException) {
                                    // an invalid key is still recorded as a tag
                                    addTag(curr, "#EXT-X-KEY", cur);
                                } else {
                                    throw e;
                                }
                            }
                        } else if (cur.startsWith("#EXT-X-STREAM-INF")) {
                            // The stream-info attributes stay on the builder until the next URI
                            // line builds the variant entry.
                            parseStreamInf(curr, cur, lineNumber);
                            // do not create here, necessary some future line contains URI
                        } else if (cur.startsWith("#EXT-X-MEDIA-TIME")) {
                            // A later #EXT-X-MEDIA-TIME line overwrites this value, so the last
                            // one wins.
                            mediaTime = parseMediaTime(cur, lineNumber);
                            addTag(curr, "#EXT-X-MEDIA-TIME", cur);
                        } else if (cur.startsWith("#EXT-X-MEDIA")) {
                            parseMedia(curr, cur, lineNumber);
                            // Rendition and I-frame lines carry their own URI attribute, so each
                            // is built and reset immediately.
                            items.add(curr.build());
                            curr.reset();
                        } else if (cur.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                            parseIFrameStreamInf(curr, cur, lineNumber);
                            items.add(curr.build());
                            curr.reset();
                        } else {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.debug("Unknown: '" + cur + "'");
                            }
                            // Unknown tags are split at the first colon into name and value.
                            // "#EXT-X-FOO:bar" adds ("#EXT-X-FOO", "bar"), "#EXT-X-FOO:" adds a
                            // null value, and a tag with no colon is added whole with a null
                            // value.
                            int colon = cur.indexOf(":");
                            if (colon > -1) {
                                int loc = colon+1;
                                String data = loc<cur.length()?cur.substring(loc):null;
                                curr.addItem(cur.substring(0, colon), data);
                            } else {
                                curr.addItem(cur, null);
                            }
                        }
                    }
                } else if (cur.startsWith("#")) {
                    //comment
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("----- Comment: " + cur);
                    }
                } else {
                    // expectHeader is not cleared here. For non-M3U8 types every URI line before
                    // the first #EXT line is checked again and passes, while for M3U8 the first
                    // such line throws.
                    if (expectHeader) {
                        validateHeader(lineNumber, cur);
                    }
                    // uri line

                    curr.setKey(mk);
                    // Each URI line closes an entry: the current key, the URI and the tags
                    // gathered since the last reset are built into one item.
                    curr.setUri(parseUri(cur, lineNumber));
                    items.add(curr.build());
                    curr.reset();
                }
            }
            lineNumber++;
        }
        // there is a chance the item is only partially build if no uri
        scanner.close();
        String playlist = actualPlaylist.toString();
        // The entry list is wrapped unmodifiable, so the result cannot be used to change the
        // parsed entries.
        return new FileDeleter(Collections.unmodifiableList(items), markedEndList, targetDuration, sequenceNumber,
                type, version, mediaTime, playlist);
    }

    /**
     * Only M3U8 playlists are checked, and any first line passes for other types.
     */
    public final void validateHeader(int lineNumber, String cur) throws ParseException {
        if (type==PlaylistType.M3U8 && !cur.startsWith("#EXTM3U")) {
            throw new ParseException(cur, lineNumber, "Playlist type '" + PlaylistType.M3U8
                    + "' must start with #EXTM3U");
        }

    }


    /**
     * Requires non-empty bandwidth and uri attributes. Average bandwidth becomes 0 only when its
     * key is absent. A present value that is empty or non-numeric reaches Integer.parseInt, and
     * the NumberFormatException is rethrown as ParseException.
     */
    public final void parseIFrameStreamInf(PlaylistBuilder cur, String input, int lineNumber)
            throws ParseException
    {
        Map<String, String> attributeMap =
                AttributeParser.parseIFrameAttributes(input);
        if (attributeMap==null) {
            throw new ParseException(input, lineNumber, "Invalid EXT_X_I_FRAME_STREAM_INF line");
        }

        if (TextUtils.isEmpty(attributeMap.get("bandwidth")) ||
                TextUtils.isEmpty(attributeMap.get("uri"))) {
            throw new ParseException(input, lineNumber, "EXT_X_I_FRAME_STREAM_INF must specify at least bandwidth and uri");
        }

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("PlaylistParser Parsed iframe line with Bandwidth(" + attributeMap.get("bandwidth") + ") Avg Bandwidth("
                    + attributeMap.get("average-bandwidth") + ") Codecs(" + attributeMap.get("codecs") + ") Resolution(" + attributeMap.get("resolution") + ") CC("
                    + attributeMap.get("closed-captions") + ") uri(" + attributeMap.get("uri") + ")");
        }

        try {
            cur.setVariantInfo(Integer.parseInt(attributeMap.get("bandwidth")),
                    attributeMap.containsKey("average-bandwidth")?Integer.parseInt(attributeMap.get("average-bandwidth")):0,
                    attributeMap.get("codecs"),
                    attributeMap.get("closed-captions"), attributeMap.get("resolution"),
                    attributeMap.get("uri"), input);
        } catch (NumberFormatException e) {
            throw new ParseException(input, lineNumber, e);
        }
    }

    /**
     * Takes everything after the tag name and one separator character, so "#EXTINF:9.5,Intro" with
     * tag "#EXTINF" gives "9.5,Intro". Input no longer than the tag, or one ending right after the
     * separator such as "#EXTINF:", gives null.
     */
    public final void addTag(PlaylistBuilder curr, String tagName, String completeInput) {
        String data = completeInput.length()>tagName.length()
                ?completeInput.substring(tagName.length()+1):null;
        if (TextUtils.isEmpty(data)) {
            data = null;
        }
        curr.addItem(tagName, data);
    }


    /**
     * Group 1 of HlsPatterns.extinfPattern must be a float duration, or the NumberFormatException
     * becomes ParseException. Group 2 is stored as the builder's data, and the empty string is
     * stored when the pattern defines only one group.
     */
    public final void parseExtInf(String input, int lineNumber, PlaylistBuilder curr)throws ParseException {
        Matcher matcher = HlsPatterns.extinfPattern.matcher(input);
        if (!(matcher.find() || matcher.matches()) || matcher.groupCount() < 1) {
            throw new ParseException(input, lineNumber, "EXTINF must specify at least the duration");
        }
        String duration = matcher.group(1);
        String title = matcher.groupCount() > 1 ? matcher.group(2) : "";
        try {
            curr.setDuration(Float.valueOf(duration));
            curr.setData(title);
        } catch (NumberFormatException e) {
            throw new ParseException(input, lineNumber, e);
        }
    }

    /**
     * parseLongAttribute's long is narrowed to int, so values beyond the int range wrap:
     * 4294967297 becomes 1.
     */
    public final int parseMediaSequence(String input, int lineNumber) throws ParseException {
        return (int) parseLongAttribute(input, lineNumber, HlsPatterns.mediaSequencePattern,
                "#EXT-X-MEDIA-SEQUENCE");
    }

    /**
     * Matches the same way as parseFloatAttribute, but group 1 is read with Long.valueOf. A value
     * with a decimal point, such as "12.0", therefore fails as ParseException.
     */
    public final long parseLongAttribute(String input, int lineNumber, Pattern pattern,
                                    String attrName) throws ParseException {
        Matcher matcher = pattern.matcher(input);
        if (!(matcher.find() || matcher.matches()) || matcher.groupCount() < 1) {
            throw new ParseException(input, lineNumber, attrName +" must specify duration");
        }
        try {
            return Long.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            throw new ParseException(input, lineNumber, e);
        }
    }

    public final void parseMedia(PlaylistBuilder cur, String input, int lineNumber)
            throws ParseException {
        Map<String, String> attributes =
                AttributeParser.parseMediaAttributes(input);
        if (TextUtils.isEmpty(attributes.get("type")) || TextUtils.isEmpty(attributes.get("group-id")) ||
                TextUtils.isEmpty(attributes.get("name"))) {
            throw new ParseException(input, lineNumber, "EXT_X_MEDIA must specify at least type,group and name");
        }

        String type = attributes.get("type");
        // The type is compared ignoring case. Subtitles need a URI. Closed captions must have
        // an instream-id and no URI.
        switch(type.toLowerCase(Locale.US)) {
            case "subtitles":
                if (TextUtils.isEmpty(attributes.get("uri"))) {
                    throw new ParseException(input, lineNumber, "EXT_X_MEDIA must specify uri for subtitles");
                }
                break;
            case "closed-captions":
                if (!TextUtils.isEmpty(attributes.get("uri"))) {
                    throw new ParseException(input, lineNumber, "EXT_X_MEDIA must not specify uri for closed-captions");
                }
                if (TextUtils.isEmpty(attributes.get("instream-id"))) {
                    throw new ParseException(input, lineNumber, "EXT_X_MEDIA must specify instream_id for closed-captions");
                }
                break;
            default:
                break;
        }
        // only closed captions may carry an instream id
        if (!"closed-captions".equalsIgnoreCase(type) && !TextUtils.isEmpty(attributes.get("instream-id"))) {
            throw new ParseException(input, lineNumber, "EXT_X_MEDIA must not set instream_id for "+type);
        }

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("Parsed media info line with Type(" + attributes.get("type") + ") Group-ID(" + attributes.get("group-id") + ") Language("
                    + attributes.get("language") + ") URI(" + attributes.get("uri") + ")");
        }
        // setRendition gets the attribute values as strings, and a NumberFormatException from it
        // is logged at debug level and rethrown as ParseException.
        try {
            cur.setRendition(attributes.get("type"), attributes.get("group-id"),
                    attributes.get("name"), attributes.get("autoselect"), attributes.get("default"),
                    attributes.get("language"), attributes.get("uri"), input);
        } catch (NumberFormatException e) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Caught exception.  Throwing new parse exception.", e);
            }
            throw new ParseException(input, lineNumber, e);
        }
    }

    /**
     * The URI comes from capture group 2 of HlsPatterns.mapPattern. The tag is added before the
     * URI is built, so the builder already holds it when URI.create fails and ParseException is
     * thrown. There is no retry with encoded braces as in parseUri.
     */
    public final void parseMap(String input, int lineNumber, PlaylistBuilder curr) throws ParseException {
        Matcher matcher = HlsPatterns.mapPattern.matcher(input);
        if (!(matcher.find() || matcher.matches()) || matcher.groupCount() < 1) {
            throw new ParseException(input, lineNumber, "EXT-X-MAP must specify URI");
        }
        String uri = matcher.group(2);
        addTag(curr, "#EXT-X-MAP", input);
        URI dataUri;
        try {
            dataUri =URI.create(uri);
        } catch (Exception e) {
            throw new ParseException(input, lineNumber, e);
        }
        curr.setUri(dataUri);
    }

    /**
     * Delegates to parseFloatAttribute with HlsPatterns.mediaTimePattern.
     */
    public final float parseMediaTime(String input, int lineNumber) throws ParseException {
        return parseFloatAttribute(input, lineNumber, HlsPatterns.mediaTimePattern,
                "#EXT-X-MEDIA-TIME");
    }

    /**
     * Requires bandwidth and program-id, both parsed as integers. Codecs, subtitles, audio and
     * resolution pass through as strings and may be null. The entry is not built here; parse waits
     * for the following URI line.
     */
    public final void parseStreamInf(PlaylistBuilder cur, String input, int lineNumber) throws ParseException {
        Map<String, String> attributeMap =
                AttributeParser.parseStreamInfAttributes(input);
        if (attributeMap == null) {
            throw new ParseException(input, lineNumber, "Invalid EXT_X_STREAM_INF line");
        }

        if (TextUtils.isEmpty(attributeMap.get("bandwidth")) ||
                TextUtils.isEmpty(attributeMap.get("program-id"))) {
            throw new ParseException(input, lineNumber, "EXT_X_STREAM_INF must specify at least bandwidth and program id");
        }

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("PlaylistParser Parsed stream info line with ProgramID(" + attributeMap.get("program-id") + ") Bandwidth("
                    + attributeMap.get("bandwidth") + ") Codecs(" + attributeMap.get("codecs") + ") Resolution(" + attributeMap.get("resolution")
                    + ") Subtitles(" + attributeMap.get("subtitles") + ")");
        }

        try {
            cur.setMediaInfo(Integer.valueOf(attributeMap.get("program-id")),
                    Integer.valueOf(attributeMap.get("bandwidth")),
                    attributeMap.get("codecs"),
                    attributeMap.get("subtitles"), attributeMap.get("audio"),
                    attributeMap.get("resolution"), input);
        } catch (NumberFormatException e) {
            throw new ParseException(input, lineNumber, e);
        }
    }

    /**
     * Delegates wholly to HlsPatterns.parseProgramDateTime, and parse stores the returned long on
     * the builder.
     */
    public final long parseProgramDateTime(String input, int lineNumber) throws ParseException {
        return HlsPatterns.parseProgramDateTime(input, lineNumber);
    }

    /**
     * Narrows to int the same way as parseMediaSequence.
     */
    public final int parseTargetDuration(String input, int lineNumber) throws ParseException {
        return (int) parseLongAttribute(input, lineNumber, HlsPatterns.targetDurationPattern,
                "#EXT-X-TARGETDURATION");
    }

    /**
     * URI.create throws IllegalArgumentException on malformed syntax. One retry replaces curly
     * braces with %7B and %7D, so "seg{1}.ts" becomes "seg%7B1%7D.ts". Other illegal characters
     * still fail, and the ParseException then carries the rewritten input.
     */
    public final URI parseUri(String input, int lineNumber) throws ParseException {
        URI dataUri;
        try {
            dataUri = URI.create(input);
        } catch (IllegalArgumentException e) {
            try {
                // retry with curly braces percent-encoded
                input = input.replaceAll("\\{", "%7B").replaceAll("\\}","%7D");
                dataUri = URI.create(input);
            } catch (IllegalArgumentException e2) {
                throw new ParseException(input, lineNumber, e2);
            }
        }
        return dataUri;
    }


}
