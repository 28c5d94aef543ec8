package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import java.util.List;

/**
 * Asset manager reflects the downloaded and pending objects managed by the SDK.
 */
public interface IAssetManager extends IAssetProvider {


    /**
     * Expires an asset.
     *
     * @param asset the asset to be expired
     */
    public void expireAsset(IAsset asset);

    /**
     * Stores the asset's changed fields.
     *
     * @param asset the asset to update
     */
    public void update(IAsset asset);

    /**
     * Expire an asset by id.
     *
     * @param id the id of the asset to expire
     * @see #expireAsset(IAsset)
     */
    public void expireAssetById(int id);

    /**
     * Creates a new MPD asset from the parameters.
     *
     * @param preparedAssetInfo the params for this asset
     */

    public void addMpdAsset(MPDAssetBuilder.MPDAssetParams preparedAssetInfo);

    /**
     * Requests the deletion of an asset, with the user as its reason.
     *
     * @param asset the asset to delete
     */
    public void deleteAssetByUser(IAsset asset);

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
     * Stores the asset's description, windows, expiry, headers, download limit and ad support
     *
     * @param identifier the asset of interest
     * @return true if a stored row changed
     */
    public boolean updateAssetInfo(IAsset identifier);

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
