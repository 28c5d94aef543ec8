package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the column names for the AdTracking table.
 */
public final class AdTrackingColumns 
{
	public AdTrackingColumns()
	{}
	
	/**
	 * The columns for the table
	 */
	public static String[] columns = new String[] {
		AdTracking._ID,
		"adid",
		"url",
		"name",
		"type",
		"videoOffset",
		"creativeid",
	};

	/**
	 * Content URIs of the AdTracking table.
	 */
	public static final class AdTracking implements BaseColumns 
	{
		/** 
		 * The content:// style URI for the ad tracking table
		 * @param authority required prefix for authority of content
		 */
		public static final String getBaseUri(String authority)
		{
			return "content://" + authority + "/adtracking";
		}

        /**
         * The content:// style URI for the ad tracking table
         * @param authority required prefix for authority of content
         */
		public static final Uri getContentUri(String authority)
		{
			// Parses getBaseUri, so the String and Uri forms always name the same table.
			return Uri.parse(AdTracking.getBaseUri(authority));
		}
	}
}
