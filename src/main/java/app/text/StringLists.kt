package app.text

/**
 *  Utility to parse a [String] into a List delimited by semicolons (`;`).
 *
 *  If the given value is null, an empty [List] will be returned.
 */
internal object StringLists {
    /**
     * An empty string yields one empty element, and "a;;b" yields ["a", "", "b"].
     */
    fun splitSemicolons(s: String?): List<String> =
            if (s != null) s.split(";") else emptyList()
}
