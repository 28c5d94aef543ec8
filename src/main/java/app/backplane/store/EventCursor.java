package app.backplane.store;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

/**
 * Event rows as one user sees them: the values of a row are readable only to the user who logged
 * it (its user_id column).
 */
public class EventCursor extends CursorWrapper {
    public final String userId;
    public final String[] projection;

    public EventCursor(Cursor cursor, String userId, String[] projection) {
        super(cursor);
        this.userId = userId;
        this.projection = projection;
    }

    /**
     * The event table's columns that an event is read from; its provider column is not among them.
     */
    public static String[] allowedColumnNames() {
        return new String[]{"_id", "timeStamp", "eventName", "assetId", "stringData", "numericData",
                "hasNumericData", "bearer", "custom", "user_id", "assetUuid", "appState", "eventUuid"};
    }

    /**
     * A row without a user_id column has no owner to match, so none of its columns are readable.
     */
    public boolean isColumnReadable(int columnIndex) {
        int userColumn = getWrappedCursor().getColumnIndex("user_id");
        return userColumn >= 0 && TextUtils.equals(userId, getWrappedCursor().getString(userColumn));
    }
}
