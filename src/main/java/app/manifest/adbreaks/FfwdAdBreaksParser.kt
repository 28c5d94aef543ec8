/*
 * Adapts the shared inserted-ad-break parser to the AdBreakParser interface: it asks that parser
 * for the manifest's breaks in placement category "ffwd" and returns them under the single key
 * "adBreaks".
 */
package app.manifest.adbreaks

import ads.breaks.model.AdBreakParser
import ads.breaks.model.AdBreakTiming
import ads.breaks.model.InsertedAdBreaksParser
import com.google.android.exoplayer2.source.dash.manifest.DashManifest

class FfwdAdBreaksParser(
    private val insertedAdBreaksParser: InsertedAdBreaksParser
) : AdBreakParser {
    override suspend fun parse(
        manifest: DashManifest,
        data: ByteArray
    ): Map<String, List<AdBreakTiming>> {
        val timing = mutableMapOf<String, List<AdBreakTiming>>()
        timing["adBreaks"] = insertedAdBreaksParser.parsePlacementCategory(manifest, "ffwd")
        return timing
    }
}
