package app.backplane.store;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the content URI for the MANIFEST table.
 */
public final class ManifestContract implements BaseColumns 
{
	public static final Uri getContentUri(String authority) 
	{
		return Uri.parse("content://" + authority + "/manifest");
	}
}
