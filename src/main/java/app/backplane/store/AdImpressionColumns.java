package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the column names for the AdImpressions table.
 */
public final class AdImpressionColumns 
{
	public AdImpressionColumns()
	{}
	
	/**
	 * The columns for the table
	 */
	public static String[] columns = new String[] {
		AdImpression._ID,
		"impType",
		"impId",
		"senttime",
		"url"
	};

	/**
	 * Content URI of the AdImpressions table.
	 */
	public static final class AdImpression implements BaseColumns 
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/adimpression");
		}
	}
}
