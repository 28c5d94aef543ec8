/*
 * Scans the event streams of every period in a DASH manifest for ad events, parses each event's
 * XML message with a pull parser, and turns matching base64 payloads into AdBreakInfo entries that
 * span the period's start and end. One pull parser instance is reset for each event message and is
 * shared by both scan methods and the payload check, which reads whatever tag the parser is
 * currently on. parseAdBreaks runs a small state machine that pairs an opportunity event with the
 * placement that follows it, while parsePlacementCategory takes every placement on its own and
 * keeps its category.
 */
package ads.breaks.model

import ads.breaks.PeriodEndKt.getPeriodEnd
import f.h.f.p.parser.OpportunityPlacementParser
import com.google.android.exoplayer2.util.XmlPullParserUtil
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class InsertedAdBreaksParser(
    val xpp: XmlPullParser,
    val vastParser: OpportunityPlacementParser
) {

    suspend fun parseAdBreaks(
        manifest: DashManifest,
        type: String,
        firstOpportunityOnly: Boolean = false
    ): List<AdBreakInfo> {
        val adBreaks = arrayListOf<AdBreakInfo>()

        // expectTag decides how the next event's root tag is read: an opportunity moves it to
        // expecting its placement, and a placement or any failure moves it to skipping the rest of
        // the period.
        var expectTag = AdBreakState.ExpectingOpportunity
        // These opportunity values persist across periods, so a placement in a later period is
        // tagged with the last opportunity parsed earlier, or with "unknown" and zeros if none was
        // parsed.
        var opportunityType = "unknown"
        var offSetTimeMerged = 0
        var offSetSecondsDelta = 0
        var processingOpportunity = false
        // Events are gathered only from streams with this exact scheme URI, in stream order and
        // then in each stream's event order.
        for (i in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(i)
            val adEvents = arrayListOf<EventMessage>()
            period.eventStreams.forEach {
                if (it.schemeIdUri == "urn:LGAd:adEvent:2015") {
                    adEvents.addAll(it.events)
                }
            }

            for (adEvent in adEvents) {
                // Once the state is ExpectingNextPeriod, the remaining events in this period are
                // not parsed at all.
                if (expectTag != AdBreakState.ExpectingNextPeriod) {
                    xpp.setInput(InputStreamReader(ByteArrayInputStream(adEvent.messageData), Charsets.UTF_8))
                    processingOpportunity = true
                    try {
                        xpp.nextTag()

                        // Any state other than ExpectingOpportunity reads the root as a placement
                        // start, so the placement after an opportunity and a standalone placement
                        // both use this branch.
                        processingOpportunity = if (expectTag == AdBreakState.ExpectingOpportunity) {
                            XmlPullParserUtil.isStartTag(xpp, "LGAd:OpportunityStart")
                        } else {
                            XmlPullParserUtil.isStartTag(xpp, "LGAd:PlacementStart")
                        }

                        if (processingOpportunity) {
                            xpp.nextTag()
                            // The payload must declare base64 encoding and no compression;
                            // otherwise the event counts as a failure.
                            processingOpportunity =
                                isUncompressedBase64Payload()
                        }

                        if (processingOpportunity) {
                            if (expectTag == AdBreakState.ExpectingOpportunity) {
                                // nextText reads the payload's text content. If an attribute is
                                // missing or has another type, the cast throws and the catch below
                                // handles it.
                                val attrs = vastParser.parseOpportunity(xpp.nextText())
                                opportunityType = attrs?.get("Type") as String
                                offSetTimeMerged = attrs?.get("TimeOffsetMerged") as Int
                                offSetSecondsDelta = attrs?.get("SecondsDelta") as Int
                            } else {
                                val attrs = vastParser.parsePlacement(xpp.nextText())

                                // With firstOpportunityOnly set, only placements whose remembered
                                // opportunity type is "preRoll" are kept. The placement is
                                // consumed either way, so the state advances the same.
                                if (!firstOpportunityOnly || opportunityType == "preRoll") {
                                    val placementData = attrs?.get("PlacementObject") as String
                                    val start = period.startMs
                                    val end = getPeriodEnd(manifest, i)
                                    adBreaks.add(
                                        AdBreakInfo(
                                            start,
                                            end,
                                            placementData,
                                            type,
                                            opportunityType,
                                            null,
                                            null, offSetTimeMerged, offSetSecondsDelta
                                        )
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failure here makes the finally block move to ExpectingNextPeriod,
                        // which skips the period's remaining events.
                        processingOpportunity = false
                    } finally {
                        // A parsed opportunity is followed by its placement; otherwise wait for the next period
                        expectTag = if (processingOpportunity && expectTag == AdBreakState.ExpectingOpportunity) {
                            AdBreakState.ExpectingPlacementAfterOpportunity
                        } else {
                            AdBreakState.ExpectingNextPeriod
                        }
                    }
                }
            }

            // Example: period 0 holds an opportunity and then a placement, so it ends in
            // ExpectingNextPeriod, and period 1 starts in ExpectingStandalonePlacement, where its
            // first event must be a placement. A period that ends still awaiting a placement, or
            // that has no ad events while expecting a standalone placement, returns to
            // ExpectingOpportunity.
            expectTag = if (expectTag == AdBreakState.ExpectingNextPeriod) {
                AdBreakState.ExpectingStandalonePlacement
            } else {
                AdBreakState.ExpectingOpportunity
            }
        }

        return adBreaks
    }

    /**
     * Checks the tag the parser is on now, so callers must advance with nextTag first. Both
     * attribute values must match exactly.
     */
    @Throws(XmlPullParserException::class)
    fun isUncompressedBase64Payload() = XmlPullParserUtil.isStartTag(xpp, "LGAd:Payload") &&
            XmlPullParserUtil.getAttributeValue(xpp, "encoding") == "xs:base64Binary" &&
            XmlPullParserUtil.getAttributeValue(xpp, "compression") == "none"

    /**
     * Unlike parseAdBreaks, no state carries between events. Each event with a placement start and
     * a matching payload yields one entry, and a failed event is logged and skipped without
     * affecting the rest.
     */
    suspend fun parsePlacementCategory(
        manifest: DashManifest,
        type: String,
    ): List<AdBreakInfo> {
        val adBreaks = arrayListOf<AdBreakInfo>()

        for (i in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(i)
            val adEvents = arrayListOf<EventMessage>()
            period.eventStreams.forEach {
                if (it.schemeIdUri == "urn:LGAd:adEvent:2015") {
                    adEvents.addAll(it.events)
                }
            }

            for (adEvent in adEvents) {
                xpp.setInput(InputStreamReader(ByteArrayInputStream(adEvent.messageData), Charsets.UTF_8))
                try {
                    xpp.nextTag()

                    var processingPromo = XmlPullParserUtil.isStartTag(xpp, "LGAd:PlacementStart")

                    if (processingPromo) {
                        xpp.nextTag()
                        processingPromo = isUncompressedBase64Payload()
                    }

                    if (processingPromo) {
                        val placementInfo = vastParser.parsePlacement(xpp.nextText())
                        val start = period.startMs
                        val end = getPeriodEnd(manifest, i)
                        // PlacementObject and Category must both be present as strings, or the
                        // cast throws and the event is only logged.
                        val placementData = placementInfo?.get("PlacementObject") as String
                        val placementCategory = placementInfo?.get("Category") as String
                        adBreaks.add(
                            AdBreakInfo(
                                start,
                                end,
                                placementData,
                                type,
                                null,
                                placementCategory,
                                null,
                                null,
                                null, 464, null
                            )
                        )
                    }
                } catch (e: Exception) {
                    // The exception text goes into a warning log, and scanning continues with the
                    // next event, so entries collected before and after are still returned.
                    val message = "Issue when parse Promo: $e"
                    Log.w("InsertedAdBreaksParser", message)
                }
            }
        }

        return adBreaks
    }

}
