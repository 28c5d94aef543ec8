/*
 * Provides null-aware read helpers and a row loop for Android Cursor, written as static functions
 * whose first argument is the cursor.
 */
package data.cursor;

import android.database.Cursor;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class CursorKt {
    public static final void forEachRow(Cursor cursor, kotlin.jvm.functions.Function0<Unit> action) {
        Intrinsics.checkNotNullParameter(cursor, "$this$forEach");
        Intrinsics.checkNotNullParameter(action, "action");
        // moveToFirst returns false on an empty cursor, so the action never runs then. The action
        // takes no row argument and must read from the cursor at its current position.
        if (cursor.moveToFirst()) {
            do {
                action.invoke();
            } while (cursor.moveToNext());
        }
    }

    public static final Double getDoubleOrNull(Cursor cursor, int columnIndex) {
        Intrinsics.checkNotNullParameter(cursor, "$this$getDoubleOrNull");
        // isNull is checked first so a SQL NULL becomes a Java null, instead of whatever the
        // getter returns for null, which may be 0.
        return cursor.isNull(columnIndex) ? null : Double.valueOf(cursor.getDouble(columnIndex));
    }

    public static final Integer getIntOrNull(Cursor cursor, int columnIndex) {
        Intrinsics.checkNotNullParameter(cursor, "$this$getIntOrNull");
        return cursor.isNull(columnIndex) ? null : Integer.valueOf(cursor.getInt(columnIndex));
    }

    public static final Long getLongOrNull(Cursor cursor, int columnIndex) {
        Intrinsics.checkNotNullParameter(cursor, "$this$getLongOrNull");
        return cursor.isNull(columnIndex) ? null : Long.valueOf(cursor.getLong(columnIndex));
    }

    public static final String getStringOrNull(Cursor cursor, int columnIndex) {
        Intrinsics.checkNotNullParameter(cursor, "$this$getStringOrNull");
        return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    public static final String getStringOrNull(Cursor cursor, String str) {
        Intrinsics.checkNotNullParameter(cursor, "$this$getStringOrNull");
        Intrinsics.checkNotNullParameter(str, "columnName");
        // getColumnIndexOrThrow raises IllegalArgumentException when the column name is absent,
        // before any value is read.
        return getStringOrNull(cursor, cursor.getColumnIndexOrThrow(str));
    }
}
