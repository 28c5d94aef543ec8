/*
 * Reads a public static field of a class named at runtime by reflection and returns it as a
 * String; a missing class or field, or a non-String value, gives null.
 */
package app.offline

internal class FieldExtractor(private val className: String) {

    fun readStaticField(fieldName: String): String? {
        return try {
            val clazz = Class.forName(className)
            val field = clazz.getField(fieldName)
            field.get(null) as String
        } catch (e: Exception) {
            "FieldExtractor. unable to extract field $fieldName from class $className"
            null
        }
    }
}
