/*
 * Wraps an untyped map with typed getters: the strict getters throw on a missing or mistyped key,
 * while the others return a default.
 */
package app.offline.callhandlers

open class PropertyMap(map: Any?) {
    /**
     * Throws if map is null or not a Map. Key and value types are not checked here.
     */
    private val values = map as Map<String, Any?>

    fun getString(key: String): String {
        return values[key] as String
    }

    fun getStringOrDefault(key: String, defaultValue: String = ""): String {
        return values[key] as? String ?: defaultValue
    }

    fun getInt(key: String): Int {
        return values[key] as Int
    }

    fun getIntOrDefault(key: String, default: Int = 0): Int {
        return values[key] as? Int ?: default
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return values[key] as? Boolean ?: default
    }
}
