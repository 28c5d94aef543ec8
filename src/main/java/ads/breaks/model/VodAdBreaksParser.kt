/*
 * Labels the inserted ad breaks as "vod" and returns them in a mutable map under "adBreaks";
 * baseUrl is unused.
 */
package ads.breaks.model

import com.google.android.exoplayer2.source.dash.manifest.DashManifest

class VodAdBreaksParser(
    private val insertedAdBreaksParser: InsertedAdBreaksParser
) : AdBreakParser {
    override suspend fun parse(manifest: DashManifest, baseUrl: ByteArray?) =
        mutableMapOf(
            "adBreaks" to insertedAdBreaksParser.parseAdBreaks(manifest,"vod")
        )
}
