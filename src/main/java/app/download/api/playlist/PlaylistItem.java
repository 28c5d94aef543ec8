/*
 * Extends the SDK playlist item with a settable status and selection flag, and an integer index.
 */
package app.download.api.playlist;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;

public interface PlaylistItem extends IPlaylistItem {

    void setStatus(Common.PlaylistItemStatus status);

    int getIndex();

    void setSelected(boolean selected);
}
