package ads.breaks.model

import f.j.a.b.v2.v0.k.b

class VodAdBreaksParser(
    private val insertedAdBreaksParser: InsertedAdBreaksParser
) : AdBreakParser {
    /**
     * Returns only inserted ad breaks tagged vod, with no scteSegments entry.
     */
    override suspend fun parseSegments(manifest: b, baseUrl: ByteArray?) =
        mutableMapOf(
            "adBreaks" to insertedAdBreaksParser.parseAdBreaks(manifest,"vod")
        )
}
