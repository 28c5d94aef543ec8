package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer 2.14.1's DashManifestParser: parses an MPD with an XmlPullParser into
 * periods, adaptation sets, representations (SegmentBase or SegmentTemplate, with or without a
 * SegmentTimeline), ContentProtection init data and event streams. Subclasses may override the
 * role-flag mapping.
 */
public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {
    private static final Pattern DURATION = Pattern.compile(
            "^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");
    private static final Pattern TEMPLATE_ID = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0(\\d+)d)?\\$");
    private static final String ROLE_SCHEME = "urn:mpeg:dash:role:2011";

    private final XmlPullParserFactory xmlParserFactory;

    public DashManifestParser() {
        try {
            xmlParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }
    }

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            if (xpp.next() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMediaPresentationDescription(xpp, uri.toString());
        } catch (XmlPullParserException e) {
            throw new ParserException(e);
        }
    }

    private DashManifest parseMediaPresentationDescription(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException {
        long availabilityStartTime = parseDateTime(xpp, "availabilityStartTime", C.TIME_UNSET);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET);
        long minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET);
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long minUpdateTimeMs = dynamic ? parseDuration(xpp, "minimumUpdatePeriod", C.TIME_UNSET) : C.TIME_UNSET;
        long timeShiftBufferDepthMs = dynamic ? parseDuration(xpp, "timeShiftBufferDepth", C.TIME_UNSET) : C.TIME_UNSET;
        long suggestedPresentationDelayMs = dynamic ? parseDuration(xpp, "suggestedPresentationDelay", C.TIME_UNSET) : C.TIME_UNSET;
        long publishTimeMs = parseDateTime(xpp, "publishTime", C.TIME_UNSET);
        Uri location = null;
        List<Period> periods = new ArrayList<>();
        long nextPeriodStartMs = dynamic ? C.TIME_UNSET : 0;
        long lastPeriodDurationMs = C.TIME_UNSET;
        while (nextChild(xpp, "MPD")) {
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText().trim());
            } else if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                location = Uri.parse(xpp.nextText().trim());
            } else if (XmlPullParserUtil.isStartTag(xpp, "Period")) {
                long startMs = parseDuration(xpp, "start", nextPeriodStartMs);
                long periodDurationMs = parseDuration(xpp, "duration", C.TIME_UNSET);
                periods.add(parsePeriod(xpp, baseUrl, startMs));
                nextPeriodStartMs = startMs != C.TIME_UNSET && periodDurationMs != C.TIME_UNSET
                        ? startMs + periodDurationMs : C.TIME_UNSET;
                lastPeriodDurationMs = periodDurationMs;
            } else {
                skip(xpp);
            }
        }
        if (durationMs == C.TIME_UNSET && !dynamic && lastPeriodDurationMs != C.TIME_UNSET) {
            durationMs = nextPeriodStartMs;
        }
        return new DashManifest(availabilityStartTime, durationMs, minBufferTimeMs, dynamic, minUpdateTimeMs,
                timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, null, null, null, location, periods);
    }

    private Period parsePeriod(XmlPullParser xpp, String baseUrl, long startMs) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        SegmentInfo segmentInfo = null;
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        List<EventStream> eventStreams = new ArrayList<>();
        while (nextChild(xpp, "Period")) {
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText().trim());
            } else if (XmlPullParserUtil.isStartTag(xpp, "AdaptationSet")) {
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl, segmentInfo));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EventStream")) {
                eventStreams.add(parseEventStream(xpp));
            } else if (isSegmentInfo(xpp)) {
                segmentInfo = parseSegmentInfo(xpp, segmentInfo);
            } else {
                skip(xpp);
            }
        }
        return new Period(id, startMs, adaptationSets, eventStreams);
    }

    private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentInfo segmentInfo)
            throws XmlPullParserException, IOException {
        int id = parseInt(xpp, "id", AdaptationSet.ID_UNSET);
        int contentType = contentTypeOf(xpp.getAttributeValue(null, "contentType"));
        RepresentationAttributes attributes = new RepresentationAttributes(xpp, null);
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        List<Descriptor> roles = new ArrayList<>();
        List<Descriptor> accessibility = new ArrayList<>();
        List<Descriptor> essentialProperties = new ArrayList<>();
        List<Descriptor> supplementalProperties = new ArrayList<>();
        List<RepresentationAttributes> representationInfos = new ArrayList<>();
        while (nextChild(xpp, "AdaptationSet")) {
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText().trim());
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                addSchemeData(xpp, schemeDatas);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Role")) {
                roles.add(parseDescriptor(xpp, "Role"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Accessibility")) {
                accessibility.add(parseDescriptor(xpp, "Accessibility"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "EssentialProperty")) {
                essentialProperties.add(parseDescriptor(xpp, "EssentialProperty"));
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(parseDescriptor(xpp, "SupplementalProperty"));
            } else if (isSegmentInfo(xpp)) {
                segmentInfo = parseSegmentInfo(xpp, segmentInfo);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Representation")) {
                representationInfos.add(parseRepresentation(xpp, attributes, baseUrl, segmentInfo));
            } else {
                skip(xpp);
            }
        }
        int roleFlags = parseRoleFlagsFromRoleDescriptors(roles);
        List<Representation> representations = new ArrayList<>();
        for (RepresentationAttributes info : representationInfos) {
            List<DrmInitData.SchemeData> allSchemeDatas = new ArrayList<>(schemeDatas);
            allSchemeDatas.addAll(info.schemeDatas);
            Format format = new Format.Builder().setId(info.id).setContainerMimeType(info.mimeType)
                    .setSampleMimeType(sampleMimeTypeOf(info.mimeType, info.codecs)).setCodecs(info.codecs)
                    .setPeakBitrate(info.bandwidth).setWidth(info.width).setHeight(info.height).setLanguage(info.language)
                    .setRoleFlags(roleFlags)
                    .setDrmInitData(allSchemeDatas.isEmpty() ? null : new DrmInitData("cenc", allSchemeDatas)).build();
            representations.add(info.build(format));
            if (contentType == C.TRACK_TYPE_UNKNOWN) {
                contentType = trackTypeOf(format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType);
            }
        }
        return new AdaptationSet(id, contentType, representations, accessibility, essentialProperties, supplementalProperties);
    }

    private RepresentationAttributes parseRepresentation(XmlPullParser xpp, RepresentationAttributes parent, String baseUrl,
            SegmentInfo segmentInfo) throws XmlPullParserException, IOException {
        RepresentationAttributes info = new RepresentationAttributes(xpp, parent);
        while (nextChild(xpp, "Representation")) {
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                baseUrl = resolve(baseUrl, xpp.nextText().trim());
            } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection")) {
                addSchemeData(xpp, info.schemeDatas);
            } else if (isSegmentInfo(xpp)) {
                segmentInfo = parseSegmentInfo(xpp, segmentInfo);
            } else {
                skip(xpp);
            }
        }
        info.baseUrl = baseUrl;
        info.segmentInfo = segmentInfo;
        return info;
    }

    /** Maps the DASH role scheme's values to C.ROLE_FLAG_* bits. */
    protected int parseRoleFlagsFromRoleDescriptors(List<Descriptor> roleDescriptors) {
        int result = 0;
        for (Descriptor descriptor : roleDescriptors) {
            if (ROLE_SCHEME.equalsIgnoreCase(descriptor.schemeIdUri) && descriptor.value != null) {
                switch (descriptor.value) {
                    case "main": result |= C.ROLE_FLAG_MAIN; break;
                    case "alternate": result |= C.ROLE_FLAG_ALTERNATE; break;
                    case "supplementary": result |= C.ROLE_FLAG_SUPPLEMENTARY; break;
                    case "commentary": result |= C.ROLE_FLAG_COMMENTARY; break;
                    case "dub": result |= C.ROLE_FLAG_DUB; break;
                    case "emergency": result |= C.ROLE_FLAG_EMERGENCY; break;
                    case "caption": result |= C.ROLE_FLAG_CAPTION; break;
                    case "subtitle": result |= C.ROLE_FLAG_SUBTITLE; break;
                    case "sign": result |= C.ROLE_FLAG_SIGN; break;
                    case "description": result |= C.ROLE_FLAG_DESCRIBES_VIDEO; break;
                    case "enhanced-audio-intelligibility": result |= C.ROLE_FLAG_ENHANCED_DIALOG_INTELLIGIBILITY; break;
                    default: break;
                }
            }
        }
        return result;
    }

    private EventStream parseEventStream(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String schemeIdUri = attribute(xpp, "schemeIdUri", "");
        String value = attribute(xpp, "value", "");
        long timescale = parseLong(xpp, "timescale", 1);
        List<Long> times = new ArrayList<>();
        List<EventMessage> events = new ArrayList<>();
        while (nextChild(xpp, "EventStream")) {
            if (XmlPullParserUtil.isStartTag(xpp, "Event")) {
                long id = parseLong(xpp, "id", 0);
                long duration = parseLong(xpp, "duration", C.TIME_UNSET);
                long presentationTime = parseLong(xpp, "presentationTime", 0);
                String messageData = xpp.getAttributeValue(null, "messageData");
                String content = serializeContent(xpp, "Event");
                byte[] data = (messageData != null ? messageData : content).getBytes(StandardCharsets.UTF_8);
                long durationMs = duration == C.TIME_UNSET ? C.TIME_UNSET : duration * 1000 / timescale;
                times.add(presentationTime * 1_000_000 / timescale);
                events.add(new EventMessage(schemeIdUri, value, durationMs, id, data));
            } else {
                skip(xpp);
            }
        }
        long[] presentationTimesUs = new long[times.size()];
        for (int i = 0; i < presentationTimesUs.length; i++) {
            presentationTimesUs[i] = times.get(i);
        }
        return new EventStream(schemeIdUri, value, timescale, presentationTimesUs, events.toArray(new EventMessage[0]));
    }

    /** Writes the element's children back out as XML text, keeping tag names as written. */
    private static String serializeContent(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
        StringBuilder out = new StringBuilder();
        int depth = xpp.getDepth();
        while (xpp.next() != XmlPullParser.END_TAG || xpp.getDepth() != depth || !tag.equals(xpp.getName())) {
            switch (xpp.getEventType()) {
                case XmlPullParser.START_TAG:
                    out.append('<').append(xpp.getName());
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        out.append(' ').append(xpp.getAttributeName(i)).append("=\"").append(escape(xpp.getAttributeValue(i))).append('"');
                    }
                    out.append('>');
                    break;
                case XmlPullParser.END_TAG:
                    out.append("</").append(xpp.getName()).append('>');
                    break;
                case XmlPullParser.TEXT:
                    out.append(escape(xpp.getText()));
                    break;
                default:
                    break;
            }
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void addSchemeData(XmlPullParser xpp, List<DrmInitData.SchemeData> schemeDatas)
            throws XmlPullParserException, IOException {
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        if (schemeIdUri != null && schemeIdUri.toLowerCase().startsWith("urn:uuid:")) {
            uuid = UUID.fromString(schemeIdUri.substring("urn:uuid:".length()));
        }
        byte[] data = null;
        while (nextChild(xpp, "ContentProtection")) {
            if (xpp.getName().endsWith("pssh") && uuid != null) {
                data = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
            } else {
                skip(xpp);
            }
        }
        if (uuid != null) {
            schemeDatas.add(new DrmInitData.SchemeData(uuid, null, "video/mp4", data));
        }
    }

    private static Descriptor parseDescriptor(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
        Descriptor descriptor = new Descriptor(attribute(xpp, "schemeIdUri", ""), xpp.getAttributeValue(null, "value"),
                xpp.getAttributeValue(null, "id"));
        while (nextChild(xpp, tag)) {
            skip(xpp);
        }
        return descriptor;
    }

    private static boolean isSegmentInfo(XmlPullParser xpp) throws XmlPullParserException {
        return XmlPullParserUtil.isStartTag(xpp, "SegmentBase") || XmlPullParserUtil.isStartTag(xpp, "SegmentTemplate");
    }

    private static SegmentInfo parseSegmentInfo(XmlPullParser xpp, SegmentInfo parent) throws XmlPullParserException, IOException {
        String tag = xpp.getName();
        SegmentInfo info = new SegmentInfo();
        boolean inherit = parent != null && parent.template == tag.equals("SegmentTemplate");
        info.template = tag.equals("SegmentTemplate");
        info.timescale = parseLong(xpp, "timescale", inherit ? parent.timescale : 1);
        info.presentationTimeOffset = parseLong(xpp, "presentationTimeOffset", inherit ? parent.presentationTimeOffset : 0);
        info.startNumber = parseLong(xpp, "startNumber", inherit ? parent.startNumber : 1);
        info.duration = parseLong(xpp, "duration", inherit ? parent.duration : C.TIME_UNSET);
        info.media = attribute(xpp, "media", inherit ? parent.media : null);
        info.initialization = attribute(xpp, "initialization", inherit ? parent.initialization : null);
        info.initializationRange = inherit ? parent.initializationRange : null;
        info.timeline = inherit ? parent.timeline : null;
        while (nextChild(xpp, tag)) {
            if (XmlPullParserUtil.isStartTag(xpp, "Initialization")) {
                info.initialization = attribute(xpp, "sourceURL", info.initialization);
                info.initializationRange = xpp.getAttributeValue(null, "range");
                skip(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "SegmentTimeline")) {
                info.timeline = parseSegmentTimeline(xpp);
            } else {
                skip(xpp);
            }
        }
        return info;
    }

    private static long[][] parseSegmentTimeline(XmlPullParser xpp) throws XmlPullParserException, IOException {
        List<long[]> segments = new ArrayList<>();
        long time = 0;
        while (nextChild(xpp, "SegmentTimeline")) {
            if (XmlPullParserUtil.isStartTag(xpp, "S")) {
                time = parseLong(xpp, "t", time);
                long duration = parseLong(xpp, "d", C.TIME_UNSET);
                long repeat = parseLong(xpp, "r", 0);
                for (long i = 0; i <= repeat; i++) {
                    segments.add(new long[] {time, duration});
                    time += duration;
                }
            }
            skip(xpp);
        }
        long[][] timeline = new long[2][segments.size()];
        for (int i = 0; i < segments.size(); i++) {
            timeline[0][i] = segments.get(i)[0];
            timeline[1][i] = segments.get(i)[1];
        }
        return timeline;
    }

    private static final class SegmentInfo {
        boolean template;
        long timescale;
        long presentationTimeOffset;
        long startNumber;
        long duration;
        String media;
        String initialization;
        String initializationRange;
        long[][] timeline;
    }

    /** Attributes that a Representation inherits from its AdaptationSet, and its own children. */
    private static final class RepresentationAttributes {
        final String id;
        final String mimeType;
        final String codecs;
        final String language;
        final int bandwidth;
        final int width;
        final int height;
        final List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        String baseUrl;
        SegmentInfo segmentInfo;

        RepresentationAttributes(XmlPullParser xpp, RepresentationAttributes parent) {
            id = xpp.getAttributeValue(null, "id");
            mimeType = attribute(xpp, "mimeType", parent == null ? null : parent.mimeType);
            codecs = attribute(xpp, "codecs", parent == null ? null : parent.codecs);
            language = attribute(xpp, "lang", parent == null ? null : parent.language);
            bandwidth = parseInt(xpp, "bandwidth", Format.NO_VALUE);
            width = parseInt(xpp, "width", parent == null ? Format.NO_VALUE : parent.width);
            height = parseInt(xpp, "height", parent == null ? Format.NO_VALUE : parent.height);
        }

        Representation build(Format format) {
            if (segmentInfo != null && segmentInfo.template) {
                RangedUri initialization = segmentInfo.initialization == null ? null
                        : new RangedUri(fillTemplate(segmentInfo.initialization, format, 0, 0), 0, C.LENGTH_UNSET);
                return new Representation.MultiSegmentRepresentation(format, baseUrl, initialization, segmentInfo.timescale,
                        segmentInfo.presentationTimeOffset, segmentInfo.startNumber,
                        segmentInfo.duration, segmentInfo.timeline == null ? null : segmentInfo.timeline[0],
                        segmentInfo.timeline == null ? null : segmentInfo.timeline[1]);
            }
            RangedUri initialization = null;
            if (segmentInfo != null && segmentInfo.initializationRange != null) {
                String[] range = segmentInfo.initializationRange.split("-");
                long start = Long.parseLong(range[0]);
                initialization = new RangedUri(segmentInfo.initialization, start, Long.parseLong(range[1]) - start + 1);
            }
            return new Representation.SingleSegmentRepresentation(format, baseUrl, initialization, C.LENGTH_UNSET);
        }
    }

    private static String fillTemplate(String template, Format format, long number, long time) {
        Matcher matcher = TEMPLATE_ID.matcher(template.replace("$$", "\u0000"));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value;
            switch (matcher.group(1)) {
                case "RepresentationID": value = format.id; break;
                case "Bandwidth": value = String.valueOf(format.bitrate); break;
                case "Number": value = String.valueOf(number); break;
                default: value = String.valueOf(time); break;
            }
            if (matcher.group(3) != null && !matcher.group(1).equals("RepresentationID")) {
                value = String.format(java.util.Locale.US, "%0" + matcher.group(3) + "d", Long.parseLong(value));
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString().replace("\u0000", "$");
    }

    private static String sampleMimeTypeOf(String containerMimeType, String codecs) {
        String codec = codecs == null ? "" : codecs.split(",")[0].trim().split("\\.")[0];
        switch (codec) {
            case "avc1": case "avc3": return "video/avc";
            case "hev1": case "hvc1": return "video/hevc";
            case "mp4a": return "audio/mp4a-latm";
            case "ac-3": return "audio/ac3";
            case "ec-3": return "audio/eac3";
            case "stpp": return "application/ttml+xml";
            case "wvtt": return "text/vtt";
            default: break;
        }
        if (containerMimeType != null && (containerMimeType.startsWith("text/") || containerMimeType.equals("application/ttml+xml"))) {
            return containerMimeType;
        }
        return null;
    }

    private static int trackTypeOf(String mimeType) {
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        if (mimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        }
        if (mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    private static int contentTypeOf(String contentType) {
        if (contentType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        switch (contentType) {
            case "audio": return C.TRACK_TYPE_AUDIO;
            case "video": return C.TRACK_TYPE_VIDEO;
            case "text": return C.TRACK_TYPE_TEXT;
            default: return C.TRACK_TYPE_UNKNOWN;
        }
    }

    /** Moves to the next child start tag of the element named tag; false at its end tag. */
    private static boolean nextChild(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
        int event;
        do {
            event = xpp.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new ParserException("Unexpected end of document in " + tag);
            }
            if (event == XmlPullParser.END_TAG && tag.equals(xpp.getName())) {
                return false;
            }
        } while (event != XmlPullParser.START_TAG);
        return true;
    }

    /** Skips the element at the current start tag, children included. */
    private static void skip(XmlPullParser xpp) throws XmlPullParserException, IOException {
        if (xpp.getEventType() != XmlPullParser.START_TAG) {
            return;
        }
        int depth = 1;
        while (depth != 0) {
            switch (xpp.next()) {
                case XmlPullParser.START_TAG: depth++; break;
                case XmlPullParser.END_TAG: depth--; break;
                default: break;
            }
        }
    }

    private static String resolve(String baseUrl, String url) {
        return baseUrl == null || baseUrl.isEmpty() ? url : java.net.URI.create(baseUrl).resolve(url).toString();
    }

    private static String attribute(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    private static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    private static long parseDuration(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            throw new ParserException("Invalid duration: " + value);
        }
        double seconds = number(matcher.group(3)) * 31556908 + number(matcher.group(5)) * 2629739
                + number(matcher.group(7)) * 86400 + number(matcher.group(10)) * 3600 + number(matcher.group(12)) * 60
                + number(matcher.group(14));
        long ms = (long) (seconds * 1000);
        return matcher.group(1) != null ? -ms : ms;
    }

    private static double number(String value) {
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static long parseDateTime(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            java.time.temporal.TemporalAccessor parsed = java.time.format.DateTimeFormatter.ISO_DATE_TIME.parseBest(
                    value, java.time.OffsetDateTime::from, java.time.LocalDateTime::from);
            return parsed instanceof java.time.OffsetDateTime
                    ? ((java.time.OffsetDateTime) parsed).toInstant().toEpochMilli()
                    : ((java.time.LocalDateTime) parsed).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            throw new ParserException(e);
        }
    }
}
