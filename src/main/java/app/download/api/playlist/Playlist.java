/*
 * Extends the SDK playlist with getStatus, which returns a list of PlaylistItem.
 */
package app.download.api.playlist;

import com.briridor.virtuososdk.client.autodownload.IPlaylist;

import java.util.List;

public interface Playlist extends IPlaylist {
    List<PlaylistItem> getStatus();
}
