package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

/**
 * Provides cursors to query asset data
 */

public interface IAssetProvider {
	/**
	 * The content provider URI for this instance
	 * 
	 * @return A Content URI pointing to the provider
	 */
	public Uri getContentUri();

	/**
	 * Return a cursor on the asset table for a slice of
	 * data specified by the selection clause.
	 * 
	 * @param projection The name of columns from the asset table 
	 * to include in the cursor
	 * @param selection the sql WHERE query to select a slice
	 * @param selectionArgs the ? args referenced by selection
	 * @return - a cursor
	 */
	Cursor queryFiltered(String[] projection, String selection,
			String[] selectionArgs);

	/**
	 * Same as queryFiltered but with an extra sortOrder argument. That argument takes the SQL
	 * ORDER BY clause without the keyword. Projection, selection and selectionArgs keep the same
	 * meaning.
	 */
	Cursor queryAssets(String[] projection, String selection,
			String[] selectionArgs, String sortOrder);
	/**
	 * Return a cursor on all assets
	 * 
	 * @return - a cursor
	 */
	Cursor queryAll();

}
