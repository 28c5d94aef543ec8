package com.briridor.virtuososdk.client.autodownload;

/**
 * This interface is used as a part of the Virtuoso
 * Playlist / Auto-Download / Feed extension.
 */
public interface IPlaylistManager {
    /**
     * Check to see if the Playlist or Feed is enabled.
     *
     * @return True if the Playlist or Feed is enabled; false otherwise.
     */
    boolean isEnabled();
}
