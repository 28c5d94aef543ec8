/*
 * Mutable record with public fields; queuedAsset starts null and both flags start false.
 */
package app.asset.manifest;

import com.briridor.virtuososdk.client.IAsset;

public class AssetState
{
	public int reasonCode;
	public IAsset queuedAsset = null;
	public boolean permissionGranted = false;
	public boolean couldAdd = false;
}
