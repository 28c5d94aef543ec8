/*
 * Builds the DPG ad break timeline from a DASH manifest. Text events of scheme "urn:mime:text" are
 * gathered per period, and an event that continues into the next period is merged. Each event's
 * payload goes over the Flutter method channel to get its segmentation type. Segments of type 0x22
 * or 0x30 become ad breaks, which are joined with the inserted ad breaks and sorted by start time.
 * The raw segments are returned too.
 */
package app.manifest.adbreaks.dpg

import ads.breaks.PeriodEndKt.getPeriodEnd
import ads.breaks.model.AdBreakInfo
import ads.breaks.model.AdBreakParser
import ads.breaks.model.AdBreakTiming
import ads.breaks.model.InsertedAdBreaksParser
import f.h.f.p.h.scte.ScteSegment
import channel.bridge.MethodInvoker
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DpgAdBreaksParser(
    private val methodChannel: MethodChannel,
    private val insertedAdBreaksParser: InsertedAdBreaksParser
) : AdBreakParser {
    private val channelHelper = MethodInvoker()

    /**
     * baseUrl is ignored; SCTE parsing runs first so its segments feed both map entries.
     */
    override suspend fun parse(manifest: DashManifest, baseUrl: ByteArray?): Map<String, List<AdBreakTiming>> {
        val scteSegments = parseScteSegments(manifest)
        return mapOf(
            "adBreaks" to (toAdBreaks(scteSegments) + parseAdBreaks(manifest)).sortedWith(
                AdBreakStartComparator()
            ),
            "scteSegments" to scteSegments
        )
    }

    private fun toAdBreaks(scteSegments: List<ScteSegment>): List<AdBreakInfo> {
        val adBreaks = mutableListOf<AdBreakInfo>()
        scteSegments.forEach {
            // Only these two types produce ad breaks; other segments appear only under
            // "scteSegments".
            if (isAdBreakType(it.segmentationTypeId)) {
                adBreaks.add(
                    AdBreakInfo(
                        it.startTimeMs,
                        it.endTimeMs,
                        null, "dpg", null, null, null, null, null, 500, null
                    )
                )
            }
        }
        return adBreaks
    }

    private fun fetchSegmentationType(dataStr: String?): String? {
        // A null channel result yields null, which drops the event. Otherwise it gets the "0x"
        // prefix that isAdBreakType expects, e.g. 22 becomes "0x22".
        return channelHelper.invokeBlocking<Any>(methodChannel, "parseSegmentationType", dataStr, null)?.let {
            "0x$it"
        }
    }

    private fun isAdBreakType(segmentationTypeId: String?): Boolean {
        return segmentationTypeId == "0x22" || segmentationTypeId == "0x30"
    }

    private fun collectScteEvents(manifest: DashManifest): MutableList<EventModel> {
        val events = mutableListOf<EventModel>()
        for (i in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(i)
            period.eventStreams.find { it.schemeIdUri == "urn:mime:text" }?.let { eventStream ->
                for (evt in eventStream.events) {
                    // The latest event with the same payload text is the candidate for merging
                    // across the period boundary.
                    val index = events.indexOfLast { it.messageData == String(evt.messageData) }
                    // Merge only if the earlier event ends exactly where period i-1 ends. For
                    // example, an event ending at 30000 with period 0 ending at 30000 keeps its
                    // start and takes period 1's end, say 60000.
                    if (i > 0 && index != -1 && getPeriodEnd(manifest, i - 1) == events[index].endTimeMs
                    ) {
                        // previous period end and event end match, so extend the end time
                        events[index] = events[index].copy(events[index].id, events[index].messageData, events[index].startTimeMs, getPeriodEnd(manifest, i))
                    } else {
                        events.add(
                            EventModel(
                                evt.id,
                                String(evt.messageData),
                                period.startMs,
                                getPeriodEnd(manifest, i)
                            )
                        )
                    }
                }
            }
        }
        return events
    }

    private suspend fun parseAdBreaks(manifest: DashManifest) =
        insertedAdBreaksParser.parseAdBreaks(manifest, "dpg")

    private suspend fun parseScteSegments(manifest: DashManifest): List<ScteSegment> {
        val scteSegments = mutableListOf<ScteSegment>()

        try {
            collectScteEvents(manifest).forEach {
                // The channel call blocks, so it runs on the IO dispatcher and not the caller's
                // thread.
                val segType = withContext(Dispatchers.IO) {
                    fetchSegmentationType(it.messageData)
                }
                segType?.let { type ->
                    scteSegments.add(
                        ScteSegment(
                            type,
                            it.startTimeMs,
                            it.endTimeMs
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below cannot swallow it.
            throw e
        } catch (e: Exception) {
            // The message is written to the log
            val message = "Issue when parse ad breaks: $e"
            // After a failure, the segments collected before the error are still returned.
            Log.w("DpgAdBreaksParser", message, e)
        }

        return scteSegments
    }
}
