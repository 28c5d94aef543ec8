package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the column names for the ad slot table.
 */
public final class AdSlotColumns
{
	
	/**
	 * The columns for the table
	 */
	public static String[] columns = new String[] {
		AdSlot._ID,
		"adid",
		"creativeid",
		"seq",
		"skip",
		"mediaid",
		"duration",
		"duration_sec",
		"mfid",
		"delivery",
		"type",
		"width",
		"height",
		"scalable"
	};

	/**
	 * _ID comes from BaseColumns and is "_id".
	 */
	public static final class AdSlot implements BaseColumns
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/adslot");
		}
	}
}
