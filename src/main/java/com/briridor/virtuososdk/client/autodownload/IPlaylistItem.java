package com.briridor.virtuososdk.client.autodownload;

import com.briridor.virtuososdk.Common;

import java.util.Date;

/**
 * This interface is used for data classes which conform
 * to the requirements for being a component of the Virtuoso
 * Playlist / Auto-Download / Feed extension.
 */

public interface IPlaylistItem {

    /**
     * Get the asset id for the Playlist Item.
     *
     * @return A string containing the Asset Id of the asset.
     */
    String getAssetId();

    /**
     * Get the current status of the Playlist Item
     *
     * @return The current status of the Playlist Item
     */
    Common.PlaylistItemStatus getStatus();

    /**
     * Get the date associated with the Playlist Item.
     *
     * @return A Date specifying the date of the Playlist Item.
     */
    Date getDate();

    /**
     * Determine if the Playlist Item is downloadable.
     *
     * @return True if the Playlist Item is downloadable; false otherwise.
     */
    boolean isAvailable();

    /**
     * Determine if the Playlist Item is pinned.
     *
     * @return True if the Playlist Item is pinned; false otherwise.
     */
    boolean isPinned();
}
