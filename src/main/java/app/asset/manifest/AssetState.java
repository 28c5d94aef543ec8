package app.asset.manifest;

import com.briridor.virtuososdk.client.IAsset;

/**
 * Mutable holder. asset is null and both flags are false until set.
 */
public class AssetState
{
	public int retries;
	public IAsset asset = null;
	public boolean isPrepared = false;
	public boolean isCancelled = false;
}
