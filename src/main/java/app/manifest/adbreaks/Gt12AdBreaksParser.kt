/*
 * Walks a DASH manifest's periods in order and builds ad-break timings plus SCTE segment markers
 * from them. For each period with a "urn:mime:text" event stream, the first event's text is
 * classified over the Flutter method channel, and the returned type picks the marker recorded with
 * the period's start and end. A MARKER_B period opens an ad break that the next MARKER_D period
 * completes, so results depend on period order. With forceParse set, breaks from the shared
 * inserted-ad-break parser come first in the same list.
 */
package app.manifest.adbreaks

import ads.breaks.PeriodEndKt.getPeriodEnd
import ads.breaks.model.AdBreakInfo
import ads.breaks.model.AdBreakParser
import ads.breaks.model.AdBreakTiming
import ads.breaks.model.InsertedAdBreaksParser
import f.h.f.p.h.scte.ScteSegment
import channel.bridge.MethodInvoker
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Gt12AdBreaksParser(
    private val methodChannel: MethodChannel,
    private val insertedAdBreaksParser: InsertedAdBreaksParser,
    private val forceParse: Boolean
) : AdBreakParser {
    private val methodCache = MethodInvoker()

    override suspend fun parse(
        manifest: DashManifest,
        data: ByteArray
    ): Map<String, List<AdBreakTiming>> {
        val timing = mutableMapOf<String, List<AdBreakTiming>>()
        val adBreaks = mutableListOf<AdBreakInfo>()
        val scteSegments = mutableListOf<ScteSegment>()
        // True only from appending a MARKER_B break until the next MARKER_D; while true, the last
        // entry of adBreaks is that open break.
        var adBreakOpen = false

        if (forceParse) {
            adBreaks.addAll(parseAdBreaks(manifest))
        }

        for (i in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(i)
            // Only the first matching stream per period is read; periods without one add nothing.
            val eventContainer = period.eventStreams.find { it.schemeIdUri == "urn:mime:text" }
            try {
                eventContainer?.let {
                    val type = withContext(Dispatchers.IO) {
                        parseSegmentationType(it.events.get(0).messageData.toString(Charsets.UTF_8))
                    }
                    when (type) {
                        MarkerType.MARKER_A.value -> {
                            scteSegments.add(
                                ScteSegment(
                                    MarkerType.MARKER_A.id,
                                    period.startMs,
                                    getPeriodEnd(manifest, i)
                                )
                            )
                        }

                        MarkerType.MARKER_B.value -> {
                            // Opens an ad break that a later MARKER_D closes
                            adBreaks.add(
                                AdBreakInfo(
                                    period.startMs, getPeriodEnd(manifest, i), null, "gt12", null, null, null, null, null, 500, null
                                )
                            )
                            adBreakOpen = true
                            scteSegments.add(
                                ScteSegment(
                                    MarkerType.MARKER_B.id,
                                    period.startMs,
                                    getPeriodEnd(manifest, i)
                                )
                            )
                        }

                        MarkerType.MARKER_C.value -> {
                            scteSegments.add(
                                ScteSegment(
                                    MarkerType.MARKER_C.id,
                                    period.startMs,
                                    getPeriodEnd(manifest, i)
                                )
                            )
                        }

                        MarkerType.MARKER_D.value -> {
                            if (adBreakOpen) {
                                // If two MARKER_B periods come before a MARKER_D, only the later
                                // break is completed.
                                val adBreak = adBreaks.removeAt(adBreaks.lastIndex)
                                // Every field is copied unchanged except the seventh, which takes
                                // the MARKER_D period's start: a break opened at 60000 ms and
                                // closed by a period starting at 90000 ms gets 90000 there.
                                adBreaks.add(adBreak.copy(adBreak.startTimeMs, adBreak.endTimeMs, adBreak.metadata, adBreak.type, adBreak.opportunityType, adBreak.placementCategory, period.startMs, adBreak.oppTimeOffsetMerged, adBreak.oppSecondsDelta))
                                adBreakOpen = false
                            }
                            scteSegments.add(
                                ScteSegment(
                                    MarkerType.MARKER_D.id,
                                    period.startMs,
                                    getPeriodEnd(manifest, i)
                                )
                            )
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other failures, such as
                // an empty event list or a non-String reply, are logged and skip only that period.
                throw exception
            } catch (exception: Exception) {
                Log.w("Gt12AdBreaksParser", "Issue when parse ad breaks: $exception", exception)
            }
        }

        // Both keys are always set, possibly to empty lists.
        timing["adBreaks"] = adBreaks
        timing["scteSegments"] = scteSegments

        return timing
    }

    /**
     * Sends the raw event text as the argument of channel method "parseSegmentationType" and casts
     * the reply to String, so a null or non-String reply throws.
     */
    fun parseSegmentationType(segmentationType: String): String {
        return methodCache.invokeBlocking(
            methodChannel,
            "parseSegmentationType",
            segmentationType,
            null
        ) as String
    }

    suspend fun parseAdBreaks(
        manifest: DashManifest
    ): List<AdBreakInfo> {
        return insertedAdBreaksParser.parseAdBreaks(manifest, "gt12", forceParse)
    }
}
