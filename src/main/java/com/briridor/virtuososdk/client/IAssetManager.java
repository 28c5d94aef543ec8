package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import java.util.List;

/**
 * Asset manager reflects the downloaded and pending objects managed by the SDK.
 */
public interface IAssetManager extends IAssetProvider {


    /**
     * Removes an asset.
     *
     * @param asset the asset to be removed
     */
    public void removeAsset(IAsset asset);

    /**
     * Stores the asset's changed fields.
     *
     * @param asset the asset to update
     */
    public void update(IAsset asset);

    /**
     * Remove an asset by id.
     *
     * @param id the id of the asset to remove
     * @see #removeAsset(IAsset)
     */
    public void removeAssetById(int id);

    /**
     * Creates a new MPD asset from the parameters.
     *
     * @param preparedAssetInfo the params for this asset
     */

    public void addMpdAsset(MPDAssetBuilder.MPDAssetParams preparedAssetInfo);

    /**
     * Adds an asset to the manager.
     *
     * @param asset the asset to add
     */
    public void addAsset(IAsset asset);

    /**
     * Get a provider for the active assets in the Asset Manager
     *
     */
    public IAssetProvider getActiveAssets();

    /**
     * Get a provider for the pending assets in the Asset Manager
     *
     */
    public IAssetProvider getPendingAssets();

    /**
     * Get a provider for the completed assets in the Asset Manager
     *
     */
    public IAssetProvider getCompletedAssets();

    /**
     * Get a provider for the expired assets in the Asset Manager
     *
     */
    public IAssetProvider getExpiredAssets();

    /**
     * Return queue manipulation instance for this asset manager.
     *
     * @return {@link IQueue}
     */
    public IQueue getQueue();

    /**
     * Get the PlaylistManager associated with this asset manager
     *
     * @return IPlaylistManager
     */
    public IPlaylistManager getPlaylistManager();

    /**
     * Reload the data of the asset manager.
     */
    public void reload();

    /**
     * Report whether an asset is contained by the asset manager
     *
     * @param identifier the asset of interest
     * @return true if the asset is contained in this instance
     */
    public boolean containsAsset(IAsset identifier);

    /**
     * Find and return an asset by URL.
     *
     * @param url - the URL to query
     * @return an IIdentifier instance
     */
    public IIdentifier findAssetByUrl(String url);

    /**
     * Return the asset for the specified key.
     *
     * @param key the key of the asset in the manager
     * @return an IIdentifier instance
     */
    public IIdentifier get(int key);

    /**
     * Find and return all assets that belong to a specified group id.
     *
     * @param groupId the groupId to be checked
     * @return a list of IIdentifier instances
     */
    public List<IIdentifier> findAssetsByGroup(String groupId);

}
