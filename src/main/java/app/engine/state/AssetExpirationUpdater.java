/*
 * Writes three expiration values onto the wrapped IAsset, passing expireAfterDownload to
 * setLastUpdate and expireAfterPlay to setLastWatched.
 */
package app.engine.state;

import com.briridor.virtuososdk.client.IAsset;

public final class AssetExpirationUpdater {
    public final IAsset asset;

    public AssetExpirationUpdater(IAsset asset) {
        this.asset = asset;
    }

    public final void updateExpiration(long expireAfterDownload, long expireAfterPlay, long endWindow) {
        new StringBuilder().append("AssetExpirationUpdater ead: ").append(expireAfterDownload).append(" eap: ").append(expireAfterPlay).append(" endWindow: ").append(endWindow).toString();
        asset.setLastUpdate(expireAfterDownload);
        asset.setLastWatched(expireAfterPlay);
        // A zero or negative endWindow leaves the asset's delete-after value untouched.
        if (endWindow > 0)
            asset.setDeleteAfter(endWindow);
    }
}
