package com.briridor.virtuososdk.client.autodownload;

import java.util.List;

/**
 * A playlist of the Playlist / Auto-Download / Feed extension, as the client sees it.
 */
public interface IPlaylist {

    /**
     * @return the items of this playlist, read-only.
     */
    List<IPlaylistItem> getPlaylistItems();
}
