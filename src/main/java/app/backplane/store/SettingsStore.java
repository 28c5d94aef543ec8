package app.backplane.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * One settings row of the SDK content provider, created with the subclass's defaults when the
 * provider has none. The row is read into storedValues; setters stage values in pendingValues, and
 * write() stores the staged values and folds them into storedValues.
 */
public abstract class SettingsStore
{
    protected final Context context;
    protected final String authority;
    protected ContentValues storedValues;
    protected final ContentValues pendingValues = new ContentValues();

    protected SettingsStore(Context context, String authority)
    {
        this.context = context;
        this.authority = authority;
        reload();
        if (!hasStoredValues())
        {
            resetDefaults();
            write(context);
        }
    }

    public abstract Uri getContentUri(String authority);

    public abstract String[] getProjection();

    public abstract void resetDefaults();

    public void reload()
    {
        refresh();
    }

    public final synchronized boolean hasStoredValues()
    {
        return storedValues != null;
    }

    /** Reads the row again; with no row, storedValues is null. */
    public final synchronized void refresh()
    {
        Cursor cursor = context.getContentResolver().query(getContentUri(authority), getProjection(), null, null, null);
        ContentValues values = null;
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        storedValues = values;
    }

    /** Updates the row with the staged values, or inserts it when there is none. */
    public final synchronized void write(Context context)
    {
        if (pendingValues.size() == 0)
        {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = getContentUri(authority);
        if (hasStoredValues())
        {
            resolver.update(uri, pendingValues, null, null);
            storedValues.putAll(pendingValues);
        }
        else
        {
            resolver.insert(uri, pendingValues);
            refresh();
        }
        pendingValues.clear();
    }
}
