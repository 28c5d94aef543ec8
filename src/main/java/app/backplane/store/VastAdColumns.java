package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the column names for the VastAdColumns table.
 */
public final class VastAdColumns
{
	public VastAdColumns()
	{}
	
	/**
	 * The columns for the table
	 */
	public static String[] columns = new String[] {
		VastAd._ID,
		"adid",
		"assetid",
		"seq",
		"adsystem",
		"modifyTime",
		"refreshTime", 
		"title", 
		"descript", 
		"error", 
		"url", 
		"timeOffset", 
		"breakType", 
		"breakId", 
		"repeatAfter",
		"sourceId",
		"allowMulti",
		"followRedirects",
		"vmapTracking",
		"startTime",
		"duration", 
		"inactive"
		
	};

	/**
	 * Content URI of the VastAds table.
	 */
	public static final class VastAd implements BaseColumns
	{
		public static final Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/vastad");
		}
	}
}
