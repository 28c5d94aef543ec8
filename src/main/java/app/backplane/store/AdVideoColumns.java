package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the column names for the AdVideo table.
 */
public final class AdVideoColumns
{
	
	public AdVideoColumns()
	{}
	
	/**
	 * The columns for the table
	 */
	public final static String[] columns = new String[] {
		AdVideo._ID,
		"assetUrl",
		"expectedSize", 
		"contentLength", 
		"currentSize",
		"filePath",
		"errorType",
		"creationTime", 
		"modifyTime",
		"completeTime",
		"httpStatusCode",
		"errorCount",
		"contentState",
		"pending",
		"metadata",
		"mimeType",
		"clientAuthority"
	};

	/**
	 * Content URIs of the AdVideo table.
	 */
	public static final class AdVideo implements BaseColumns
	{
	    public static final Uri getContentUri(String authority)
	    {        
        return Uri.parse("content://" + authority + "/advideo" );
	    }

	    public static Uri getNextUri(String authority) 
	    {
        return Uri.parse("content://" + authority + "/advideo/next" );
	    }   
	}
}
