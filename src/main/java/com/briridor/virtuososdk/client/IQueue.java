package com.briridor.virtuososdk.client;

/**
 * The queue of assets to be downloaded.
 */

public interface IQueue extends IAssetProvider {
    /**
     * Callback for receiving the permission result of queued items.
     */
    public interface IQueuedAssetPermissionObserver {
        /**
         * Called with the result of the permission check for a queued asset.
         *
         * @param bAllowed  true if the queued asset is allowed.
         * @param bDeferred true if the queued asset is deferred.
         * @param asset     the asset corresponding to the callback.
         * @param errorCode the errorCode.
         */
        void onPermissionChecked(boolean bAllowed, boolean bDeferred, IAsset asset, int errorCode);
    }

    /**
     * Resets the queue entry of an asset.
     *
     * @param key the id of the asset
     * @return true if the entry was reset
     */
    public boolean resetQueueEntry(int key);

    /**
     * Returns the number of assets in the queue.
     *
     * @return the number of assets in this queue.
     */
    public int size();

    /**
     * Enqueue an asset for download.
     *
     * @param asset an IAsset instance
     */
    public void enqueue(IAsset asset);

}
