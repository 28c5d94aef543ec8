@file:JvmName("CursorExtensions")

package data.cursor

import android.database.Cursor

// Receiver form of the CursorKt helpers for Kotlin callers
fun Cursor.forEachRow(action: () -> Unit) = CursorKt.forEachRow(this, action)

fun Cursor.getDoubleOrNull(columnIndex: Int): Double? = CursorKt.getDoubleOrNull(this, columnIndex)

fun Cursor.getIntOrNull(columnIndex: Int): Int? = CursorKt.getIntOrNull(this, columnIndex)

fun Cursor.getLongOrNull(columnIndex: Int): Long? = CursorKt.getLongOrNull(this, columnIndex)

fun Cursor.getStringOrNull(columnIndex: Int): String? = CursorKt.getStringOrNull(this, columnIndex)

fun Cursor.getStringOrNull(columnName: String): String? = CursorKt.getStringOrNull(this, columnName)
