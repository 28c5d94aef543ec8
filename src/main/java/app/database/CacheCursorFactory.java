package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * Factory for the CacheCursor class, used to create Cursor objects for database queries.
 */
public class CacheCursorFactory implements SQLiteDatabase.CursorFactory
{
    /**
     * Every query on a database opened with this factory gets a CacheCursor, so each result is
     * counted in openCount.
     */
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query)
    {
        return new CacheCursor(db, masterQuery, editTable, query);
    }
}
