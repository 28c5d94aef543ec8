package com.briridor.virtuososdk.client.autodownload;

/** The client's answer for the next asset of a playlist: its params and whether to download it. */
public interface IPlaylistAssetProvider {
    VirtuosoPlaylistAssetItem getPlaylistAssetItem(String assetId);
}
