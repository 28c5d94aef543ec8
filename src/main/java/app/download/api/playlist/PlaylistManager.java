/*
 * Extends the SDK playlist manager. Items are added or removed by URL and timestamp, updated by id
 * or status, checked for presence, and cleared. It also starts, stops and refreshes playlists and
 * switches auto-download. Hooks let it receive an asset manager and engine status changes.
 */
package app.download.api.playlist;

import android.content.ContentValues;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;

import app.download.api.SegmentedAssetManager;

public interface PlaylistManager extends IPlaylistManager {

    void removeItem(String url, long timestamp);

    boolean updateItem(int itemId, ContentValues values);

    void refreshPlaylists();

    void addItem(String url, long timestamp, boolean markAsNew);

    void setAutoDownload(boolean start);

    boolean updateItemStatus(PlaylistItem item, Common.PlaylistItemStatus status);

    void startPlaylists();

    void attachAssetManager(SegmentedAssetManager manager);

    void onEngineStatusChanged(VirtuosoEngineStatus status);

    void clearItems();

    boolean hasItem(String baseUrl, long timestamp);

    void stopPlaylists();
}
