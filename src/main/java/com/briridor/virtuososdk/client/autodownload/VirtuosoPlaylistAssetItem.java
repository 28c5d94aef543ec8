/*
 * Holds one playlist asset's parameters together with the download option chosen for it.
 */
package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.builders.AssetParams;

public class VirtuosoPlaylistAssetItem {

    public AssetParams assetParams;
    public Common.PlaylistDownloadOption downloadOption;
}
