/*
 * Builds the content URI for the event table under a given authority, and carries the BaseColumns
 * names.
 */
package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EventContract implements BaseColumns
{
    /**
     * Return the content URI for events.
     */
    public static final Uri buildEventUri(String authority)
    {
        return Uri.parse("content://" + authority + "/event");
    }

}
