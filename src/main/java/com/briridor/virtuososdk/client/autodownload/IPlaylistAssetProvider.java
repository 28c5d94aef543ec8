package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.ISegmentedAsset;

/** The client's answers for playlist downloads: what to do with the next asset of a playlist. */
public interface IPlaylistAssetProvider {
    VirtuosoPlaylistAssetItem getPlaylistAssetItem(String assetId) throws AssetNoLongerAvailableException;

    /** An asset created for a playlist has been processed. */
    void didProcessAssetForPlaylist(ISegmentedAsset asset, String playlistId);
}
