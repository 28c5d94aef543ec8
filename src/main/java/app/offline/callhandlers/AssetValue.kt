package app.offline.callhandlers

object AssetValue {
    const val BYTES_PER_MEBIBYTE = 1048576L
}
