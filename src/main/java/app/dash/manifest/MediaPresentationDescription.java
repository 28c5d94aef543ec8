/*
 * Parses a DASH MPD document from an XmlPullParser into periods, adaptation sets and generic child
 * elements. Period durations and the total duration that the manifest leaves out are derived from
 * period starts. The tree is written back to XML through getExtraContent and toXml. Track
 * selection works on the parsed tree in two ways. selectTracks narrows this instance in place to
 * one representation per audio or video set and records the chosen bitrates and video size.
 * copyWithSelectedTracks builds a new first period that keeps a preferred, a best and a worst
 * representation per set, and StreamGroup reduces several audio sets of one language to one.
 */
package app.dash.manifest;

import android.text.TextUtils;

import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.MimeTypeSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.dash.util.UrlUtil;
import app.dash.util.XmlParserUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaPresentationDescription extends MpdElement {
    /**
     * Total presentation duration, read from mediaPresentationDuration. When that attribute is
     * absent, parse derives it from the periods.
     */
    public final long duration;
    public final String manifestUrl;
    /**
     * Base URL resolved from the first MPD-level BaseURL, or the URL passed to parse when there is
     * none. ensureBaseUrl writes it back as a BaseURL child.
     */
    public String baseUrl;
    public final List<Period> periods;
    /**
     * videoBitrate, audioBitrate, videoWidth and videoHeight are set only by selectTracks. They
     * are overwritten for each period, so after several periods they hold the last one's values;
     * width and height stay -1 until then.
     */
    public int videoBitrate;
    public int audioBitrate;
    public int videoWidth = -1;
    public int videoHeight = -1;

    public MediaPresentationDescription(String uri, String text, long duration, String baseUrl, String manifestUrl, List<MpdElement> children, List<Period> periods) {
        super("MPD", uri, uri, text, children);
        this.baseUrl = baseUrl;
        this.periods = periods;
        this.manifestUrl = manifestUrl;
        this.duration = duration;
    }

    /**
     * Reads the MPD attributes from the current tag, then consumes events until the MPD end tag.
     * Period starts and durations are filled in afterwards, in a second pass over the collected
     * list. It throws ParserException when there are no periods or a start or duration cannot be
     * derived.
     */
    public static MediaPresentationDescription parse(XmlPullParser xmlParser, String baseUrl, MimeTypeSettings mimeTypeSettings) throws XmlPullParserException, IOException {
        String uri = MpdNode.readAttributes(xmlParser);
        long duration = XmlParserUtil.getLongAttribute(xmlParser, "mediaPresentationDuration", -1L);
        String text = null;
        String caption = xmlParser.getAttributeValue(null, "type");
        // In a dynamic presentation the first period has no assumed start, so a period without a
        // start attribute gets -1; a static one starts at 0.
        boolean isDynamic = caption != null && "dynamic".equals(caption);
        boolean baseUrlExists = false;
        // Records the first period whose duration is missing. It stays -1 when every period
        // declares one, which skips the gap-filling pass below.
        int adGroupIndex = -1;
        long nextPeriodStartMs = isDynamic ? -1L : 0L;
        List<Period> periods = new ArrayList<>();
        List<MpdElement> children = new ArrayList<>();
        // The manifest's own URL is kept separately from the base URL the periods resolve against
        String periodBaseUrl = baseUrl;

        do {
            xmlParser.next();
            if (XmlParserUtil.isStartTag(xmlParser, "BaseURL")) {
                // Only the first MPD-level BaseURL is parsed; later ones are ignored. The parsed
                // value becomes the base every period resolves against.
                if (!baseUrlExists) {
                    periodBaseUrl = parseBaseUrl(xmlParser, periodBaseUrl, children);
                    baseUrlExists = true;
                }
            } else {
                long periodStartMs;
                if (XmlParserUtil.isStartTag(xmlParser, "Period")) {
                    // Each period's start defaults to the previous period's start plus its
                    // duration. Example: a static MPD with durations 30 and 20 and no start
                    // attributes gives starts 0 and 30. After a period with no duration, the next
                    // default becomes -1.
                    Period period = Period.parsePeriod(xmlParser, periodBaseUrl, nextPeriodStartMs, mimeTypeSettings);
                    if (period.durationSeconds != -1L) {
                        periodStartMs = period.startMs + period.durationSeconds;
                    } else {
                        periodStartMs = -1L;
                    }

                    if (periodStartMs == -1L && adGroupIndex < 0) {
                        adGroupIndex = periods.size();
                    }

                    periods.add(period);
                    nextPeriodStartMs = periodStartMs;
                } else if (XmlParserUtil.isText(xmlParser)) {
                    text = xmlParser.getText();
                } else if (XmlParserUtil.isElement(xmlParser)) {
                    // Any other element is kept as a generic child so it is written out again by
                    // toXml.
                    children.add(MpdElement.parseElement(xmlParser));
                }
            }
        } while (!XmlParserUtil.isEndTag(xmlParser, "MPD"));

        if (periods.isEmpty()) {
            throw new ParserException("No periods found.");
        } else {
            // Fills each missing period duration from the gap to the next period's start, or from
            // the total duration for the last period.
            if (adGroupIndex >= 0) {
                int index;
                // With one period, the total duration is the only source for its duration.
                if (periods.size() == 1) {
                    if (duration == -1L) {
                        throw new ParserException("Unable to determine start of period " + adGroupIndex);
                    }

                    Period period = periods.get(0);
                    period.durationSeconds = duration;
                } else {
                    // accumulatedDuration sums the earlier periods so the last one gets the
                    // remainder. Example: total 100 and periods starting at 0 and 40 with no
                    // durations give the first 40 - 0 = 40 and the last 100 - 40 = 60.
                    long accumulatedDuration = 0L;

                    for (index = 0; index < periods.size(); ++index) {
                        Period period = periods.get(index);
                        if (period.durationSeconds == -1L) {
                            int nextIndex = index + 1;
                            if (nextIndex < periods.size()) {
                                long nextStartMs = periods.get(nextIndex).startMs;
                                if (nextStartMs == -1L) {
                                    throw new ParserException("Unable to determine start of period " + Integer.toString(nextIndex));
                                }

                                period.durationSeconds = nextStartMs - period.startMs;
                                // A gap of zero or less means the next period starts at or before
                                // this one.
                                if (period.durationSeconds <= 0L) {
                                    throw new ParserException("Unable to determine duration of period " + Integer.toString(index));
                                }
                            } else {
                                if (duration == -1L) {
                                    throw new ParserException("Unable to determine duration of period, total duration not set " + Integer.toString(index));
                                }

                                period.durationSeconds = duration - accumulatedDuration;
                            }
                        }

                        accumulatedDuration += period.durationSeconds;
                    }
                }
            }

            // Without mediaPresentationDuration, the total spans from the first start to the end
            // of the last period. Example: starts 0 and 30 with a last duration of 20 give 30 - 0
            // + 20 = 50.
            if (duration == -1L) {
                if (periods.size() == 1) {
                    if (periods.get(0).durationSeconds == -1L) {
                        throw new ParserException("Unable to determine duration of manifest");
                    }
                    duration = periods.get(0).durationSeconds;
                } else {
                    Period lastPeriod = periods.get(periods.size() - 1);
                    duration = lastPeriod.startMs - periods.get(0).startMs + lastPeriod.durationSeconds;
                }
            }

            return new MediaPresentationDescription(uri, text, duration, periodBaseUrl, baseUrl, children, periods);
        }
    }

    @Override
    public String getExtraContent(int indentCount) {
        // Serializes each period at the given indent and concatenates them. The append sits in the
        // loop's update clause, so it runs after each next().
        StringBuffer sb = new StringBuffer();

        Period p;
        for(Iterator<Period> iterator = this.periods.iterator(); iterator.hasNext(); sb.append(p.toXmlIndented(indentCount))) {
            p = iterator.next();
        }

        return sb.toString();
    }

    @Override
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        // Places an XML declaration and a CRLF before the element tree that MpdElement.toXml
        // produces.
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");
        return sb.append(super.toXml()).toString();
    }

    /**
     * Returns true when no keywords are given or codecs is empty, so an empty filter passes every
     * representation. Otherwise it matches any non-empty keyword as a case-insensitive substring.
     * Example: {"mp4a"} against "MP4A.40.2" is true; {"ec-3"} against the same string is false.
     */
    public final boolean containsAnyKeyword(String[] keywords, String codecs) {
        if (keywords != null && keywords.length != 0 && !TextUtils.isEmpty(codecs)) {
            codecs = codecs.toLowerCase(Locale.US);
            boolean found = false;
            String[] keywordList = keywords;
            int count = keywords.length;

            for(int index = 0; index < count; ++index) {
                String keyword = keywordList[index];
                if (!TextUtils.isEmpty(keyword)) {
                    found = codecs.contains(keyword.toLowerCase(Locale.US));
                    if (found) {
                        return found;
                    }
                }
            }

            return found;
        } else {
            return true;
        }
    }

    /**
     * Adds a BaseURL child built from baseUrl when no child named BaseURL exists yet. A null
     * baseUrl leaves the children unchanged.
     */
    public void ensureBaseUrl() {
        if (this.baseUrl != null) {
            List<MpdElement> children = this.children;
            boolean needsAddition = true;
            if (children != null) {
                if (this.children.size() <= 0) {
                    needsAddition = true;
                } else {
                    Iterator<MpdElement> iterator = this.children.iterator();

                    while(iterator.hasNext()) {
                        MpdElement elem = iterator.next();
                        if ("BaseURL".equals(elem.name)) {
                            needsAddition = false;
                            break;
                        }
                    }
                }
            }

            if (needsAddition) {
                List<MpdElement> newList = new ArrayList(this.children);
                // The BaseURL text keeps baseUrl up to and including the last occurrence of that
                // character. Without one, the cut point is the second value of UrlUtil.splitUrl.
                int lastSlashIndex = this.baseUrl.lastIndexOf(47);
                if (lastSlashIndex == -1) {
                    lastSlashIndex = UrlUtil.splitUrl(this.baseUrl)[1];
                } else {
                    ++lastSlashIndex;
                }

                MpdElement mpdElem = new MpdElement("BaseURL", (String)null, (String)null, this.baseUrl.substring(0, lastSlashIndex), (List)null);
                // The new element goes first among the children. The field is then replaced by an
                // unmodifiable list, so a later direct add on children throws
                // UnsupportedOperationException.
                newList.add(0, mpdElem);
                this.children = Collections.unmodifiableList(newList);
            }
        }
    }

    /**
     * Works in place: each period's adaptation sets and their representation lists are narrowed,
     * so a second call only sees what the first kept. It returns this instance and throws
     * ParserException as soon as a period ends up without an audio or a video set.
     */
    public final MediaPresentationDescription selectTracks(int requestedVideoBitrate, int requestedAudioBitrate, String[] audioCodecs, LanguageSettings languageSettings) throws ParserException {
        for (Period period : this.periods) {
            ArrayList<AdaptationSet> filteredSets = new ArrayList<>();

            for (AdaptationSet adaptationSet : period.adaptationSets) {
                // Content type 3 is audio, 2 is video
                if (adaptationSet.contentType != 3 && adaptationSet.contentType != 2) {
                    // Type 5 sets are checked with isSubtitleAllowed. A set without a language is
                    // filtered per representation; a set with a language is kept or dropped as a
                    // whole.
                    if (adaptationSet.contentType == 5) {
                        if (TextUtils.isEmpty(adaptationSet.lang)) {
                            ArrayList<Representation> allowedReps = new ArrayList<>();

                            for (Representation rep : adaptationSet.representations) {
                                if (languageSettings.isSubtitleAllowed(rep.language)) {
                                    allowedReps.add(rep);
                                }
                            }

                            // retainAll edits the set's own list and keeps every entry that
                            // Representation.equals matches to an allowed one.
                            adaptationSet.representations.retainAll(allowedReps);
                            if (adaptationSet.representations.size() > 0) {
                                filteredSets.add(adaptationSet);
                            }
                            continue;
                        }

                        if (!languageSettings.isSubtitleAllowed(adaptationSet.lang)) {
                            continue;
                        }
                    }

                    filteredSets.add(adaptationSet);
                    continue;
                }

                // Audio sets with a declared language that fails languageSettings.isAudioAllowed are dropped
                // whole.
                if (adaptationSet.contentType == 3 && !TextUtils.isEmpty(adaptationSet.lang) && !languageSettings.isAudioAllowed(adaptationSet.lang)) {
                    continue;
                }

                Representation closestRep = null;
                Representation itemBelow = null;
                Representation lowestRep = null;

                // For audio and video, picks an exact bandwidth match if there is one. Otherwise
                // it takes the highest bandwidth below the request, and failing that the lowest
                // bandwidth in the set.
                for (Representation representation : adaptationSet.representations) {
                    // An audio representation must pass both the codec keyword check and
                    // languageSettings.isAudioAllowed.
                    if (adaptationSet.contentType == 3 && (!this.containsAnyKeyword(audioCodecs, representation.codecs) || !languageSettings.isAudioAllowed(representation.language))) {
                        continue;
                    }

                    // An exact match stops the scan; lowestRep may then be incomplete, but it is
                    // not used.
                    if (adaptationSet.contentType == 3 && requestedAudioBitrate == representation.bandwidth) {
                        closestRep = representation;
                        break;
                    }

                    if (adaptationSet.contentType == 2 && requestedVideoBitrate == representation.bandwidth) {
                        closestRep = representation;
                        break;
                    }

                    // Example: representations at 500000, 1000000 and 2000000 with 1500000
                    // requested give 1000000. With 300000 requested nothing is below, so lowestRep
                    // at 500000 is chosen.
                    if ((itemBelow == null || representation.bandwidth > itemBelow.bandwidth) && representation.bandwidth < (adaptationSet.contentType == 3 ? requestedAudioBitrate : requestedVideoBitrate)) {
                        itemBelow = representation;
                    }

                    if (lowestRep == null || representation.bandwidth < lowestRep.bandwidth) {
                        lowestRep = representation;
                    }
                }

                // Exact match first, then the closest lower bitrate, then the lowest one
                if (closestRep == null) {
                    if (itemBelow == null) {
                        itemBelow = lowestRep;
                    }
                } else {
                    itemBelow = closestRep;
                }

                if (itemBelow != null) {
                    // priority stores the chosen bandwidth. StreamGroup.selectClosest and the
                    // bitrate fields below read it.
                    adaptationSet.priority = itemBelow.bandwidth;
                    // Narrows the list to the chosen representation, along with any other
                    // representation equal to it under Representation.equals.
                    adaptationSet.representations.retainAll(Arrays.asList(itemBelow));
                    if (itemBelow.width > 0 && itemBelow.height > 0) {
                        adaptationSet.width = itemBelow.width;
                        adaptationSet.height = itemBelow.height;
                    }
                } else {
                    // When no representation passed the filters, the list is emptied and the set
                    // is dropped just below.
                    adaptationSet.representations.retainAll(new ArrayList<>());
                }

                if (adaptationSet.representations != null && adaptationSet.representations.size() > 0) {
                    filteredSets.add(adaptationSet);
                }
            }

            // Groups the kept audio sets by language, using "default" when lang is null. Each
            // group is then reduced to one set where possible.
            HashMap<String, StreamGroup> audioGroups = new HashMap<>();
            ArrayList<AdaptationSet> newSets = new ArrayList<>();

            for (AdaptationSet audioSet : filteredSets) {
                if (audioSet.contentType != 3) {
                    newSets.add(audioSet);
                    continue;
                }

                String streamLang = audioSet.lang;
                if (streamLang == null) {
                    streamLang = "default";
                }

                StreamGroup streamGroup = audioGroups.get(streamLang);
                if (streamGroup == null) {
                    streamGroup = new StreamGroup(streamLang, requestedAudioBitrate);
                }

                streamGroup.add(audioSet);
                audioGroups.put(streamLang, streamGroup);
            }

            // Each group's pick is inserted at index 0, so picked audio sets come before all other
            // sets. Their order among themselves follows HashMap iteration, which is unspecified.
            // Groups that selectClosest cannot reduce are appended at the end with all their sets.
            for (StreamGroup streamGroup : audioGroups.values()) {
                AdaptationSet audioSet = streamGroup.selectClosest();
                if (audioSet != null) {
                    newSets.add(0, audioSet);
                    continue;
                }

                newSets.addAll(StreamGroup.streamsOf(streamGroup));
            }

            boolean audioSelected = false;
            // The period's existing list is cleared and refilled, so the list object is kept.
            period.adaptationSets.clear();
            period.adaptationSets.addAll(newSets);
            boolean videoSelected = false;

            // Takes the first audio set and the first video set in the new order. Because picked
            // audio sets were inserted at the front, the audio values come from a group's pick
            // when one exists.
            for (AdaptationSet set : period.adaptationSets) {
                if (!audioSelected && set.contentType == 3) {
                    this.audioBitrate = set.priority;
                    audioSelected = true;
                }

                if (!videoSelected && set.contentType == 2) {
                    this.videoBitrate = set.priority;
                    this.videoWidth = set.width;
                    this.videoHeight = set.height;
                    videoSelected = true;
                }

                if (audioSelected && videoSelected) {
                    break;
                }
            }

            if (!audioSelected) {
                throw new ParserException("No valid audio streams for period with base url: " + period.baseUrl);
            }

            if (!videoSelected) {
                throw new ParserException("No valid video streams for period with base url: " + period.baseUrl);
            }
        }

        return this;
    }


    /**
     * The copy shares children and the later periods. Its first period and the adaptation sets it
     * cuts are new objects, so this instance keeps all its tracks for selectTracks. Only the first
     * period is processed, and only a missing audio set throws.
     */
    public final MediaPresentationDescription copyWithSelectedTracks(int desiredVideoBitrate, int desiredAudioBitrate, String[] audioCodecs, LanguageSettings languageSettings) throws ParserException {
        // The copy shares children and the other header fields. Its period list starts with the
        // same Period references as this instance.
        MediaPresentationDescription result = new MediaPresentationDescription(this.value, this.content, this.duration, this.baseUrl, this.manifestUrl, this.children, new ArrayList<>());
        result.periods.addAll(this.periods);
        Period source = this.periods.get(0);
        // The replacement first period copies the source's fields but starts with an empty
        // adaptation set list, which is filled at the end.
        Period period = new Period(source.value, source.content, source.baseUrl, source.startMs, source.durationSeconds,
                source.children, new ArrayList<AdaptationSet>(), source.segmentBase);
        result.periods.set(0, period);
        ArrayList<AdaptationSet> validTracks = new ArrayList<>();

        for (AdaptationSet adaptationSet : source.adaptationSets) {
            if (adaptationSet.contentType == 3 && !TextUtils.isEmpty(adaptationSet.lang) && !languageSettings.isAudioAllowed(adaptationSet.lang)) {
                continue;
            }

            List<Representation> representations = new ArrayList<>();
            if (adaptationSet.contentType != 3 && adaptationSet.contentType != 2) {
                if (adaptationSet.contentType == 5) {
                    // A set with a language that passes languageSettings.isSubtitleAllowed is kept untouched. One
                    // that fails ends up with no representations and is dropped.
                    if (!TextUtils.isEmpty(adaptationSet.lang)) {
                        if (languageSettings.isSubtitleAllowed(adaptationSet.lang)) {
                            validTracks.add(adaptationSet);
                            continue;
                        }
                    } else {
                        for (Representation rep : adaptationSet.representations) {
                            if (languageSettings.isSubtitleAllowed(rep.language)) {
                                representations.add(rep);
                            }
                        }
                    }
                } else {
                    // Content types other than audio, video and subtitles keep all their
                    // representations, copied into a new list.
                    representations.addAll(adaptationSet.representations);
                }
            } else {
                Representation preferredBandwidthQualityRepresentation = null;
                Representation lesserQualityClosestBandwidthRepresentation = null;
                Representation bestQualityRepresentation = null;
                Representation greaterQualityClosestBandwidthRepresentation = null;
                Representation worstQualityRepresentation = null;

                // Audio representations must pass the codec keyword check and isAudioAllowed.
                // Every video representation is considered.
                for (Representation representation : adaptationSet.representations) {
                    if (adaptationSet.contentType != 3 || this.containsAnyKeyword(audioCodecs, representation.codecs) && languageSettings.isAudioAllowed(representation.language)) {
                        // There is no break here, so when several representations match the
                        // desired bitrate exactly, the last one wins.
                        if (adaptationSet.contentType == 3 && desiredAudioBitrate == representation.bandwidth || adaptationSet.contentType == 2 && desiredVideoBitrate == representation.bandwidth) {
                            preferredBandwidthQualityRepresentation = representation;
                        }

                        if ((lesserQualityClosestBandwidthRepresentation == null || representation.bandwidth > lesserQualityClosestBandwidthRepresentation.bandwidth) && representation.bandwidth < (adaptationSet.contentType == 3 ? desiredAudioBitrate : desiredVideoBitrate)) {
                            lesserQualityClosestBandwidthRepresentation = representation;
                        }

                        if (greaterQualityClosestBandwidthRepresentation != null) {
                            if (representation.bandwidth < greaterQualityClosestBandwidthRepresentation.bandwidth && representation.bandwidth > (adaptationSet.contentType == 3 ? desiredAudioBitrate : desiredVideoBitrate)) {
                                greaterQualityClosestBandwidthRepresentation = representation;
                            }
                        } else {
                            greaterQualityClosestBandwidthRepresentation = representation;
                        }

                        // bestQualityRepresentation and worstQualityRepresentation track the
                        // highest and lowest bandwidth among the representations that passed.
                        if (bestQualityRepresentation == null || representation.bandwidth > bestQualityRepresentation.bandwidth) {
                            bestQualityRepresentation = representation;
                        }

                        if (worstQualityRepresentation == null || representation.bandwidth < worstQualityRepresentation.bandwidth) {
                            worstQualityRepresentation = representation;
                        }
                    }
                }

                // Nothing passed the filters: the set keeps no representations
                if (bestQualityRepresentation != null) {
                    // Without an exact match, the highest bandwidth becomes the preferred one.
                    if (preferredBandwidthQualityRepresentation == null) {
                        if (bestQualityRepresentation != null) {
                            preferredBandwidthQualityRepresentation = bestQualityRepresentation;
                        } else {
                            preferredBandwidthQualityRepresentation = greaterQualityClosestBandwidthRepresentation;
                        }
                    }

                    // The list holds the preferred entry, then the best and the worst when they
                    // differ, compared with Representation.equals. Example: 500000, 1000000 and
                    // 2000000 with 1000000 desired give [1000000, 2000000, 500000]. With 1500000
                    // desired they give [2000000, 500000].
                    representations.add(preferredBandwidthQualityRepresentation);
                    if (!bestQualityRepresentation.equals(preferredBandwidthQualityRepresentation)) {
                        representations.add(bestQualityRepresentation);
                    }

                    if (!worstQualityRepresentation.equals(preferredBandwidthQualityRepresentation) && !bestQualityRepresentation.equals(worstQualityRepresentation)) {
                        representations.add(worstQualityRepresentation);
                    }
                }
            }

            // A new set with the source's attributes and the new representation list. The source
            // set and its list are not modified.
            AdaptationSet selected = new AdaptationSet(adaptationSet.value, adaptationSet.content, adaptationSet.baseUrl,
                    adaptationSet.contentType, adaptationSet.lang, adaptationSet.mimeType, null, adaptationSet.id,
                    adaptationSet.group, adaptationSet.width, adaptationSet.height, adaptationSet.children,
                    representations, adaptationSet.segmentInfo);
            // priority is copied from the source set, not recomputed from the chosen
            // representations.
            selected.priority = adaptationSet.priority;
            if (selected.representations.size() > 0) {
                validTracks.add(selected);
            }
        }

        period.adaptationSets.clear();
        period.adaptationSets.addAll(validTracks);
        boolean audioSelected = false;

        // Only an audio set is required here; a period left without video still returns the copy.
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            if (adaptationSet.contentType == 3) {
                audioSelected = true;
                break;
            }
        }

        if (!audioSelected) {
            throw new ParserException("No valid audio streams for period with base url: " + period.baseUrl);
        }

        return result;
    }

    /**
     * Holds the audio adaptation sets of one language for selectTracks. It picks one of them by
     * priority, which is the bandwidth selectTracks stored on each set.
     */
    public static class StreamGroup {
        public final int targetBitrate;
        public ArrayList<AdaptationSet> streams;

        public StreamGroup(String id, int targetBitrate) {
            this.targetBitrate = targetBitrate;
            this.streams = new ArrayList<>();
        }

        /**
         * Returns the group's own list, not a copy.
         */
        public static ArrayList streamsOf(StreamGroup group) {
            return group.streams;
        }

        /**
         * Returns null when the sets' children differ, apart from ContentProtection. Otherwise it
         * picks by priority: an exact match first, then the closest below the target, then the
         * lowest. Groups are created only when a set is added, so streams is never empty here.
         */
        public AdaptationSet selectClosest() {
            if (this.streams.size() == 1) {
                return (this.streams.get(0));
            }
            else {
                List<MpdElement> set = this.streams.get(0).children;

                // Every set is compared with the first one's children.
                for (int asi = 1; asi < this.streams.size(); asi++) {
                    if (!this.equivalentNodeLists(set, this.streams.get(asi).children)) {
                        return null;
                    }
                }

                AdaptationSet exactMatch = null;
                AdaptationSet closestBelow = null;
                AdaptationSet closestAbove = null;
                Iterator<AdaptationSet> itAudioStreams = this.streams.iterator();

                while (itAudioStreams.hasNext()) {
                    AdaptationSet audioInfo = itAudioStreams.next();
                    if (audioInfo.priority == this.targetBitrate) {
                        exactMatch = audioInfo;
                        break;
                    }

                    if ((closestBelow == null || audioInfo.priority > closestBelow.priority) && audioInfo.priority < this.targetBitrate) {
                        closestBelow = audioInfo;
                    }

                    // closestAbove ends up holding the lowest priority seen. It is used only when
                    // no priority is below the target. Example: priorities 64000, 128000 and
                    // 256000 with a target of 96000 give 64000. A target of 32000 finds none below
                    // and also gives 64000.
                    if (closestAbove == null || audioInfo.priority < closestAbove.priority) {
                        closestAbove = audioInfo;
                    }
                }

                if (exactMatch == null) {
                    if (closestBelow != null) {
                        return closestBelow;
                    }
                    return closestAbove;
                }

                return exactMatch;
            }
        }

        public void add(AdaptationSet adaptationSet) {
            this.streams.add(adaptationSet);
        }

        /**
         * Two nodes count as equal when their names match and their serialized XML strings are
         * identical.
         */
        public boolean containsEquivalentNode(List<MpdElement> set, MpdElement node) {
            boolean found = false;

            for (MpdElement e : set) {
                if (e.name.equals(node.name) && e.toXml().equals(node.toXml())) {
                    found = true;
                    break;
                }
            }

            return found;
        }

        /**
         * ContentProtection elements are ignored on both sides, compared case-insensitively. Every
         * remaining element of set2 must have an equal one in set1, and both sides must have the
         * same count. Example: [Role, ContentProtection] and [Role] are equivalent.
         */
        public boolean equivalentNodeLists(List<MpdElement> set1, List<MpdElement> set2) {
            int set1Count = 0;

            for (MpdElement e : set1) {
                if (!e.name.equalsIgnoreCase("ContentProtection")) {
                    ++set1Count;
                }
            }

            int set2Count = 0;
            boolean areEquivalent = true;

            for (MpdElement e : set2) {
                // After the first element without a match, the rest are neither checked nor
                // counted.
                if (areEquivalent && !e.name.equalsIgnoreCase("ContentProtection")) {
                    ++set2Count;
                    areEquivalent = this.containsEquivalentNode(set1, e);
                }
            }

            if (areEquivalent) {
                areEquivalent = set1Count == set2Count;
            }

            return areEquivalent;
        }
    }
}
