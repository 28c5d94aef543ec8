/*
 * Extends ExoPlayer's DASH manifest parser so that a manifest loses representations with
 * unsupported codecs and its accessibility markings reach a TrackMarkRegistry. The body is read
 * once into bytes. The base parser reads those bytes, then the manifest is rebuilt without
 * representations whose codecs string is in the unsupported list. The same bytes are parsed again
 * as a DOM, and representation ids from marked AdaptationSet elements are recorded in the
 * registry. After the manifest is returned, a coroutine hands it and the bytes to the optional
 * AdBreakParser, feeds the results to the TrackManager and sends ad breaks and SCTE segments to
 * the EventSinkHolder's sinks.
 */
package ads.breaks

import android.net.Uri
import player.track.filter.TrackMarkRegistry
import ads.breaks.model.AdBreakInfo
import ads.breaks.model.AdBreakParser
import f.h.f.p.h.scte.ScteSegment
import f.h.f.p.h.scte.ScteSegmentKt
import ads.breaks.model.AdBreakInfoKt
import app.horizon.player.state.EventSinkHolder
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Descriptor
import com.google.android.exoplayer2.source.dash.manifest.Period
import com.google.android.exoplayer2.source.dash.manifest.Representation
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Collaborators are fixed at construction, and a null segmentProvider only changes what the
 * follow-up coroutine does. parse is final while parseManifest stays open, so a subclass can
 * change how the manifest is built but not the follow-up work.
 */
internal open class DashManifestParser(
    val streamProvider: EventSinkHolder,
    private val unsupportedCodecList: MutableList<String>,
    private val playerAccessibilityModelEditor: TrackMarkRegistry,
    private val segmentProvider: AdBreakParser?,
    private val manifestTracksProvider: TrackManager,
) : com.google.android.exoplayer2.source.dash.manifest.DashManifestParser() {

    /**
     * Coroutines launched here are dispatched to the main thread and run after they are scheduled,
     * so parse never waits for them.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @Throws(IOException::class)
    final override fun parse(
      uri: Uri,
      inputStream: InputStream
    ): DashManifest {
        // An InputStream can be consumed only once, so the body is read fully into a byte array.
        // That array is reused for the base parse, the DOM pass and the ad-break parser.
        return inputStream.readBytes().let {
            val manifest = parseManifest(uri, it)
            if (segmentProvider != null) {
                scope.launch {
                    val result = segmentProvider.parse(manifest, it)
                    // The result maps keys to lists, and every list under every key is flattened
                    // into one list for the track manager. For example, {adBreaks: [a, b],
                    // scteSegments: [s]} gives [a, b, s].
                    val tracks = result.flatMap { entry -> entry.value }
                    manifestTracksProvider.updateTracks(manifest, tracks)

                    // A null sink skips the call, and a missing "adBreaks" key sends null rather
                    // than an empty list. Each item under that key must be an AdBreakInfo for the
                    // cast to succeed.
                    streamProvider.playingSink?.success(
                        result["adBreaks"]?.map { AdBreakInfoKt.toMap(it as AdBreakInfo) }
                    )

                    // Same pattern for SCTE segments, which go to the buffering sink instead of
                    // the playing sink.
                    streamProvider.bufferingSink?.success(
                        result["scteSegments"]?.map { ScteSegmentKt.toMap(it as ScteSegment) }
                    )
                }
            }
            // Without an ad-break parser there are no ad periods to leave out of the track lists.
            else scope.launch { manifestTracksProvider.updateTracks(manifest, emptyList()) }

            manifest
        }
    }

    // Parses the manifest
    @Throws(IOException::class)
    open fun parseManifest(uri: Uri, body: ByteArray): DashManifest {
        // The base parser gets its own stream over the bytes, so the array is still whole for the
        // DOM pass below.
        val dashManifest = super.parse(uri, ByteArrayInputStream(body))
        val filteredCodecDashManifest = filterUnsupportedCodecs(dashManifest)
        // A null node list, from unreadable XML or a rejected DOCTYPE, skips both passes. Clearing
        // happens inside each pass, so the registry then keeps the ids from the previous manifest.
        val nodeList = findElementsByTag(ByteArrayInputStream(body), "AdaptationSet")
        if (nodeList != null) applyAudioAccessibility(nodeList, playerAccessibilityModelEditor)
        if (nodeList != null) applyTextAccessibility(nodeList, playerAccessibilityModelEditor)
        // The DOM passes change only the registry; the returned manifest is the codec-filtered
        // one.
        return filteredCodecDashManifest
    }

    // Drops representations with unsupported codecs; falls back to the original manifest on failure
    private fun filterUnsupportedCodecs(dashManifest: DashManifest): DashManifest {
        return try {
            val filteredPeriods = mutableListOf<Period>()
            for (periodIndex in 0 until dashManifest.getPeriodCount()) {
                val currentPeriod = dashManifest.getPeriod(periodIndex)
                val filteredAdaptationSets = mutableListOf<AdaptationSet>()
                for (adaptationSet in currentPeriod.adaptationSets) {
                    val filteredRepresentations = mutableListOf<Representation>()
                    for (representation in adaptationSet.representations) {
                        // The whole codecs value must match exactly: with the list ["ec-3"],
                        // "ec-3" is dropped and "mp4a.40.2" is kept. A null codecs value is never
                        // in the list, so it is kept.
                        if (representation.format.codecs !in unsupportedCodecList) {
                            filteredRepresentations.add(representation)
                        }
                    }
                    // An adaptation set left with no representations is dropped entirely. A period
                    // is kept even when all its sets are dropped.
                    if (filteredRepresentations.isNotEmpty()) {
                        filteredAdaptationSets.add(
                            AdaptationSet(
                                adaptationSet.id,
                                adaptationSet.type,
                                filteredRepresentations,
                                adaptationSet.accessibilityDescriptors,
                                adaptationSet.essentialProperties,
                                adaptationSet.supplementalProperties,
                            )
                        )
                    }
                }
                filteredPeriods.add(
                    Period(
                        currentPeriod.id,
                        currentPeriod.startMs,
                        filteredAdaptationSets,
                        currentPeriod.eventStreams
                    )
                )
            }
            // The manifest is rebuilt from the original's fields with only the period list
            // replaced.
            DashManifest(
                dashManifest.availabilityStartTimeMs,
                dashManifest.durationMs,
                dashManifest.minBufferTimeMs,
                dashManifest.dynamic,
                dashManifest.minUpdatePeriodMs,
                dashManifest.timeShiftBufferDepthMs,
                dashManifest.suggestedPresentationDelayMs,
                dashManifest.publishTimeMs,
                dashManifest.programInformation,
                dashManifest.utcTiming,
                dashManifest.serviceDescription,
                dashManifest.location,
                filteredPeriods
            )
        } catch (e: Throwable) {
           // Any throwable during rebuilding returns the unfiltered manifest, so unsupported
           // representations stay in it.
           dashManifest
        }
    }

    /**
     * These predicates compare scheme and value strings exactly. A missing attribute arrives as
     * null and never matches.
     */
    private fun isCaptionRole(accessibility: AccessibilityInfo): Boolean {
        return (accessibility.schemeIdUri == "urn:mpeg:dash:role:2011" && accessibility.value == "caption")
    }

    private fun isSignRole(accessibility: AccessibilityInfo): Boolean {
        return (accessibility.schemeIdUri == "urn:mpeg:dash:role:2011" && accessibility.value == "sign")
    }

    /**
     * The four AccessibilityRole predicates need Role to be alternate or commentary. Accessibility
     * must be either AudioPurposeCS value 1 or DASH role description.
     */
    private fun isAlternateAudio(accessibility: AccessibilityRole): Boolean {
        return accessibility.accessibilityScheme == "urn:tva:metadata:cs:AudioPurposeCS:2007" && accessibility.accessibilityValue == "1"
                && accessibility.roleScheme == "urn:mpeg:dash:role:2011" && accessibility.roleValue == "alternate"
    }

    private fun isAlternateDescription(accessibility: AccessibilityRole): Boolean {
        return accessibility.accessibilityScheme == "urn:mpeg:dash:role:2011" && accessibility.accessibilityValue == "description"
                && accessibility.roleScheme == "urn:mpeg:dash:role:2011" && accessibility.roleValue == "alternate"
    }

    private fun isCommentaryAudio(accessibility: AccessibilityRole): Boolean {
        return accessibility.accessibilityScheme == "urn:tva:metadata:cs:AudioPurposeCS:2007" && accessibility.accessibilityValue == "1"
                && accessibility.roleScheme == "urn:mpeg:dash:role:2011" && accessibility.roleValue == "commentary"
    }

    private fun isCommentaryDescription(accessibility: AccessibilityRole): Boolean {
        return accessibility.accessibilityScheme == "urn:mpeg:dash:role:2011" && accessibility.accessibilityValue == "description"
                && accessibility.roleScheme == "urn:mpeg:dash:role:2011" && accessibility.roleValue == "commentary"
    }

    /**
     * Matches AudioPurposeCS value 2 alone; no Role descriptor is involved.
     */
    private fun isHearingImpairedAudio(accessibility: AccessibilityInfo): Boolean {
        return (accessibility.schemeIdUri == "urn:tva:metadata:cs:AudioPurposeCS:2007" && accessibility.value == "2")
    }


    /**
     * Clears the hard-of-hearing ids first. Then, for each AdaptationSet, it registers its
     * Representation id when the Accessibility and Role pair matches any of the four alternate or
     * commentary predicates.
     */
    private fun applyAudioAccessibility(nodeList: NodeList, accessibilityEditor: TrackMarkRegistry) {
        accessibilityEditor.clearHardOfHearingIds()
        for (i in 0 until nodeList.length) {
            val node = nodeList.item(i) ?: continue
            val childNodes = node.childNodes ?: continue
            var accessibilityNode: Node? = null
            var roleNode: Node? = null
            var representationNode: Node? = null
            // Later children overwrite earlier ones of the same name. A set holding
            // representations a1 then a2 can therefore only register a2, judged by its last
            // Accessibility and Role.
            for (i in 0 until childNodes.length) {
                if (childNodes.item(i).nodeName == "Accessibility") accessibilityNode =
                    childNodes.item(i)
                if (childNodes.item(i).nodeName == "Role") roleNode = childNodes.item(i)
                if (childNodes.item(i).nodeName == "Representation") representationNode =
                    childNodes.item(i)
            }
            // Sets lacking either descriptor are skipped, whatever their representations.
            if (accessibilityNode == null || roleNode == null) continue
            val accessibility = AccessibilityRole(
                accessibilityNode.attributes?.getNamedItem("schemeIdUri")?.nodeValue,
                accessibilityNode.attributes?.getNamedItem("value")?.nodeValue,
                roleNode.attributes?.getNamedItem("schemeIdUri")?.nodeValue,
                roleNode.attributes?.getNamedItem("value")?.nodeValue,
            )
            representationNode?.let {
                // A representation without an id attribute adds nothing and the loop moves on.
                val representationId = it.attributes?.getNamedItem("id")?.nodeValue ?: return@let
                if ((isAlternateAudio(accessibility) || isCommentaryAudio(accessibility)
                            || isAlternateDescription(accessibility)) || isCommentaryDescription(accessibility)
                )
                    playerAccessibilityModelEditor.addHardOfHearingId(
                        representationId
                    )
            }
        }
    }

    /**
     * Clears the audio-description ids, then registers the last Representation id of each set
     * whose last Accessibility matches AudioPurposeCS 2, caption or sign. Role elements are not
     * read in this pass.
     */
    private fun applyTextAccessibility(nodeList: NodeList, accessibilityEditor: TrackMarkRegistry) {
        accessibilityEditor.clearAudioDescriptionIds()
        for (i in 0 until nodeList.length) {
            val node = nodeList.item(i) ?: continue
            val childNodes = node.childNodes ?: continue
            var accessibilityNode: Node? = null
            var representationNode: Node? = null
            for (i in 0 until childNodes.length) {
                if (childNodes.item(i).nodeName == "Accessibility")
                    accessibilityNode = childNodes.item(i)
                if (childNodes.item(i).nodeName == "Representation")
                    representationNode = childNodes.item(i)
            }
            // Without an Accessibility child nothing can match, so the set is skipped.
            if (accessibilityNode == null) continue
            val accessibility = AccessibilityInfo(
                accessibilityNode.attributes?.getNamedItem("schemeIdUri")?.nodeValue,
                accessibilityNode.attributes?.getNamedItem("value")?.nodeValue,
            )
            representationNode?.let {
                if ((isHearingImpairedAudio(accessibility) ||
                            isCaptionRole(accessibility) ||
                            isSignRole(accessibility))) {
                    val representationId =
                        it.attributes?.getNamedItem("id")?.nodeValue ?: return@let
                    accessibilityEditor.addAudioDescriptionId(
                        representationId
                    )
                }
            }
        }
    }

    /**
     * Returns the matching elements of a fresh DOM parse, or null when the stream is null or
     * parsing fails in any way.
     */
    private fun findElementsByTag(inputStream: InputStream?, tagName: String): NodeList? {
        if (inputStream == null) return null
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            try {
                // With this feature on, a manifest that contains a DOCTYPE fails here and yields
                // null. The base parse has already succeeded by then, so such a manifest is still
                // returned.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: ParserConfigurationException) {
                // Parser does not support the feature; parse with its defaults
            }
            val db = dbf.newDocumentBuilder()
            val doc = db.parse(inputStream)
            // Elements are matched by node name in document order. A factory left at its default
            // is not namespace aware, so a prefixed name such as "mpd:AdaptationSet" would not
            // match.
            return doc.getElementsByTagName(tagName)
        } catch (e: Throwable) {
            // Failures become null instead of exceptions, so a bad DOM never stops the manifest
            // from loading.
            return null
        }
    }

    // Role descriptors are ignored; no role flags are reported
    override fun parseRoleFlagsFromRoleDescriptors(roleDescriptors: MutableList<Descriptor>): Int = 0

    /**
     * Attribute values of one Accessibility element; either may be null when the attribute is
     * absent.
     */
    class AccessibilityInfo(
        val schemeIdUri:String?,
        val value:String?
    )

    /**
     * Scheme and value of one Accessibility element paired with those of the Role element in the
     * same AdaptationSet. Any of the four may be null.
     */
    class AccessibilityRole(
        val accessibilityScheme:String?,
        val accessibilityValue:String?,
        val roleScheme:String?,
        val roleValue:String?,
    )
}
