package app.playlist;

import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A playlist and its items, loaded from database cursors.
 */
public class Playlist implements app.download.api.playlist.Playlist {


	/**
	 * The external ID of the Playlist
	 */
	public String playlistId;

	/**
	 * The database row id for the Playlist
	 */
	public int playlistRowId;

	/**
	 * Flag read from the playlist row, used in the download eligibility check.
	 */
	public boolean downloadAllowed;

	/**
	 * A flag describing whether play history check is required for this Playlist
	 */
	public boolean checkPlayHistory;

	/**
	 * When set, the next asset may be any qualifying item other than the active one;
	 * otherwise only items following the active one are considered.
	 */
	public boolean ordered;

	/**
	 * The number of times no next asset was found on this playlist.
	 */
	public int pendingCount;

	/**
	 * Stored as the ordinal of PlaylistStatus, so reordering that enum changes what stored rows
	 * mean. It stays null when the playlist cursor has no rows, and isEligibleForDownload then
	 * treats the playlist as not active.
	 */
	public Common.PlaylistStatus status;


	/**
	 * The items of this playlist
	 */
	public ArrayList<app.download.api.playlist.PlaylistItem> items;

	/**
	 * The playlist cursor must not be null, and only its current or first row is read. If it has
	 * no rows, the row id stays 0, every flag stays false and status stays null. The item cursor c
	 * may be null or empty.
	 */
	public Playlist(String id, Cursor c, Cursor playlist) {
		playlistId = id;
		items = new ArrayList<app.download.api.playlist.PlaylistItem>();

		if (playlist.getCount() != 0) {
			// A cursor already placed on a row is read where it stands; only one still before the
			// first row is moved.
			if (playlist.isBeforeFirst())
				playlist.moveToFirst();

			// Column slots used here: 0 row id, 2 checkPlayHistory, 3 downloadAllowed, 4 ordered,
			// 5 pendingCount, 6 status ordinal.
			int[] columns = PlaylistStore.playlistColumns(playlist);

			playlistRowId = playlist.getInt(columns[0]);
			downloadAllowed = playlist.getInt(columns[3]) == 1;
			checkPlayHistory = playlist.getInt(columns[2]) == 1;
			ordered = playlist.getInt(columns[4]) == 1;
			pendingCount = playlist.getInt(columns[5]);
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
			status = Common.PlaylistStatus.values()[playlist.getInt(columns[6])];
		}

		loadItems(c);
	}

	/**
	 * Provides the items in this Playlist.
	 *
	 * @return The list of {@link PlaylistItem} objects in this Playlist.
	 */
	@Override
	public List<app.download.api.playlist.PlaylistItem> getStatus() {
		// Returns the live list, so callers can add or remove items. getPlaylistItems gives a
		// read-only view of the same list.
		return items;
	}

	@Override
	public List<IPlaylistItem> getPlaylistItems() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * Checks whether the item qualifies for download, based on the pending flag, the deleted
	 * flag, the download time and the item status. A qualifying item is marked as the next item.
	 *
	 * @param target The PlaylistItem to check.
	 * @return Returns true if the asset meets the criteria to be downloaded, false otherwise.
	 */
	public boolean qualifyAsset(PlaylistItem target) {
		// The checks run in this order: pending, then deleted after download, then status. Only a
		// true result has a side effect: the item's status is set to NEXT_ITEM. Statuses not
		// listed below go to the default branch and qualify.
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			CnCLogger.Log.info("Playlist checking if asset: " + target.assetId + " is qualified");

		if (target.pending) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
				CnCLogger.Log.info("Asset is pending. Skipping asset: " + target.assetId);
			return false;
		} else if (target.deleted && target.downloadTime > 0) {
			//User deleted after it was downloaded
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
				CnCLogger.Log.info("Asset downloaded, deleted. Playlist does not allow repeated download. Skipping asset: " + target.assetId);
			return false;
		} else {
			switch (target.status) {
				case NEXT_ITEM:
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
						CnCLogger.Log.info("Asset is next item processing. Skipping asset: " + target.assetId);
					return false;
				case USER_DELETED:
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
						CnCLogger.Log.info("Asset was delete by user. Skipping asset: " + target.assetId);
					return false;
				case CREATED:
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
						CnCLogger.Log.info("Asset already created. Skipping asset: " + target.assetId);
					return false;
				case AUTODOWNLOAD_CANCELLED:
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
						CnCLogger.Log.info("Asset cancelled. Invalid state! Skipping asset: " + target.assetId);
					return false;
				case NOT_FOUND:
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
						CnCLogger.Log.info("Asset is not found. Skipping asset: " + target.assetId);
					return false;
				case CREATE_FAILED:
				case CREATE_IN_PROCESS:
				case UNINITIALIZED:
					// An item is looked up by its external asset id. Any existing asset
					// disqualifies it.
					List<IIdentifier> assets = CommonUtil.getDiModule().getAssetManager().findAssetsByGroup(target.assetId);
					//If the asset already exists on the device, the item does not qualify.
					if (assets != null && assets.size() > 0) {
						// If an asset exists but has size 0, the item is marked CREATED, so later
						// passes stop at the CREATED case without this lookup.
						if (((IEngVAsset) assets.get(0)).getSize() == 0){
							CommonUtil.getDiModule().getPlaylistManager().updateItemStatus(target,
                                Common.PlaylistItemStatus.CREATED);
						}

						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
							CnCLogger.Log.info("Asset exists on device. Skipping. Skipping asset: " + target.assetId);
						return false;
					}
					// With no asset on the device, only UNINITIALIZED goes on to qualify.
					if (target.status == Common.PlaylistItemStatus.CREATE_FAILED
							|| target.status == Common.PlaylistItemStatus.CREATE_IN_PROCESS) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
							CnCLogger.Log.info("Asset not qualified. PlaylistItem.item State: " + target.getStatusName());
						return false;
					}
					break;
                default:
                    break;
			}
		}

		// Once this status is stored and loaded back, the NEXT_ITEM case skips the item.
		CommonUtil.getDiModule().getPlaylistManager().updateItemStatus(target,
            Common.PlaylistItemStatus.NEXT_ITEM);
		return true;
	}
	
	/**
	 * Increments the pending count for this playlist and stores it.
	 */
	public void isAvailable() {
		// Adds one to pendingCount and stores it under the playlistRowId row. That row id is 0 if
		// the playlist cursor was empty.
		pendingCount = pendingCount + 1;
		ContentValues vals = new ContentValues();
		vals.put("pendingCount", pendingCount);
		CommonUtil.getDiModule().getPlaylistManager().updateItem(playlistRowId, vals);
	}
	
	/**
	 * Finds the next qualifying Playlist item. For an ordered playlist any item other than the
	 * active one may be chosen, otherwise only items following the active one. If a playlist has
	 * no more qualifying items, its pending count is incremented.
	 * @param activeAssetId The id of the active item.
	 * @return The item to be downloaded, or null if there is none.
	 */
	public app.download.api.playlist.PlaylistItem findNextAsset(String activeAssetId) {
		// activeAssetId must not be null. The loop stops at the first qualifying item, so at most
		// one item is marked NEXT_ITEM per call. Example with items A, B, C and B active:
		// unordered skips A and B and checks only C; ordered checks A, then C.
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			CnCLogger.Log.info("Looking for next asset following asset id:  " + activeAssetId);
	 
		boolean foundAsset = false;
		boolean foundActive = false;
		PlaylistItem nextAsset = null;
		Iterator<app.download.api.playlist.PlaylistItem> it = items.iterator();
	
		if (it.hasNext()) {
			do {
				PlaylistItem item = (PlaylistItem) it.next();
				if (this.isOrdered()) {
					if (activeAssetId.equals(item.getAssetId())) {
						// In a do-while, continue jumps to the loop condition, so the loop still
						// ends when the items run out.
						continue;
					}
					else {
						if (qualifyAsset(item)) {
							foundAsset = true;
							nextAsset = item;
						}
					}
				} else {
					// If the active id is not in the list, no item is ever checked, and the call
					// falls through to the pending-count increment.
					if (!foundActive) {
						if (activeAssetId.equals(item.getAssetId())) {
							foundActive = true;
						}
					}
					else {
						if (qualifyAsset(item)) {
							foundAsset = true;
							nextAsset = item;

						}
					}
				}
			} while(it.hasNext() && !foundAsset);
		}
		
		if (nextAsset != null) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
				CnCLogger.Log.info("Selected asset for playlist: " + activeAssetId);
		}
		else {		
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
				CnCLogger.Log.info("No assets remaining on playlist: " + this.playlistId);
			// Every call that finds nothing adds one, including calls on an empty item list.
			this.isAvailable();
		}
		
		return nextAsset;
		
	}
	
	/**
	 * Evaluates equality based upon whether two instances of a Playlist represent the same stored playlist
	 */
	@Override
	public boolean equals(Object o) {
		// Equality depends only on playlistId, which matches hashCode.
		if (o instanceof Playlist) {
			return ((Playlist)o).playlistId.equals(playlistId);
		}
		
		return false;
	}

	public String getPlaylistId() {
		return playlistId;
	}

	/**
	 * Check whether or not an asset may be downloaded based on a playlists qualifications
	 *
	 * @param asset The new asset {@link app.download.api.playlist.PlaylistItem} in question.
	 * @return false if the playlist is not active; true if neither the playlist flag nor the item
	 * is available, or the item has a date; otherwise true only if play history is checked and the
	 * asset has been played.
	 */
	public boolean isEligibleForDownload(
			app.download.api.playlist.PlaylistItem asset) {
		// A null status also fails this check.
		if (status != Common.PlaylistStatus.ACTIVE) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
				CnCLogger.Log.info("Playlist not eligible for new download. In failed state.  Asset ID: " + asset.getAssetId());
			return false;
		} else if ((!downloadAllowed && !asset.isAvailable()) || null != asset.getDate()) {
			return true;
		}

		//Need to check if something on the playlist history has been played
		if (checkPlayHistory) {
			// Only the first asset with this id is checked, and a start time above 0 counts as
			// played.
			List<IIdentifier> assets = CommonUtil.getDiModule().getAssetManager().findAssetsByGroup(asset.getAssetId());
			if (assets != null && assets.size() > 0) {
				if (((IEngVAsset) assets.get(0)).getStartTime() > 0) {
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
						CnCLogger.Log.info("Playlist eligible for new download based upon asset history play time.  Asset ID: " + asset.getAssetId());
					return true;
				}
			}
		}

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			CnCLogger.Log.info("Playlist not eligible for new download, Asset never played.  Asset ID: " + asset.getAssetId());
		return false;
	}

	/**
	 * Returns the ordering flag of this playlist.
	 * @return True if this playlist is ordered, false otherwise
	 */
	public boolean isOrdered() {
		return ordered;
	}

	/**
	 * Generate a hashcode for this object, based on the playlist id. 
	 */
	@Override
	public int hashCode() {
		return playlistId.hashCode();
	}
	
	/**
	 * Loads the items on the Playlist from the given cursor.
	 */
	public void loadItems(Cursor c) {
		// A null or empty cursor leaves items unchanged. Rows are appended, so loading twice
		// duplicates items. Cursor order becomes the order findNextAsset scans.
		if (c != null && c.getCount() != 0) {
			int[] asset = PlaylistStore.assetColumns(c);
			
			// moveToFirst restarts at the first row, wherever the cursor was left.
			for (boolean nextRecord = c.moveToFirst(); nextRecord; nextRecord = c.moveToNext()) {
				PlaylistItem item = new PlaylistItem(this, c, asset);
				items.add(item);
			}
		}
	}
}
