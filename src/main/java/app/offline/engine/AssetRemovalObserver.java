package app.offline.engine;

import com.briridor.virtuososdk.client.EngineObserver;

/**
 * Observer for Virtuoso asset removal events.
 *
 * Removes assets deleted by the engine from the AssetIdHolder's deleted set.
 */
public final class AssetRemovalObserver extends EngineObserver {
    /**
     * Only the deleted set is touched; any pending mark for the ID stays.
     */
    public final AssetIdHolder assetIdHolder;

    /**
     * Creates a new AssetRemovalObserver.
     *
     * @param assetIdHolder The holder to remove deleted assets from
     */
    public AssetRemovalObserver(AssetIdHolder assetIdHolder) {
        super();
        this.assetIdHolder = assetIdHolder;
    }

    /**
     * Called when the engine has deleted an asset.
     */
    @Override
    public void assetDeleted(String uuid, String assetId) {
        // The base class runs first; a null assetId is then ignored rather than passed to the
        // holder.
        super.assetDeleted(uuid, assetId);
        if (assetId != null) {
            assetIdHolder.removeAsset(assetId);
        }
    }
}
