package app.playlist;

import android.database.Cursor;

import com.briridor.virtuososdk.Common;

import java.util.Date;

/**
 * An item on a playlist, loaded from a database cursor. The ID of the item which is
 * external is the asset id, not the row id.
 */
public class PlaylistItem implements app.download.api.playlist.PlaylistItem{

	/**
	 * A reference to the playlist to which this item is attached
	 */
	public Playlist playlist;

	/**
	 * The row id of this playlist item in the database
	 */
	public int itemId;

	/**
	 * The external id of the asset represented in this item
	 */
	public String assetId;

	/**
	 * The time at which the item was downloaded
	 */
	public Long downloadTime;

	/**
	 * A flag indicating whether the asset represented by this Playlist item is pending.
	 */
	public boolean pending;
	
	/**
	 * A flag indicating whether the asset represented by this item has been deleted.
	 */
	public boolean deleted;

	/**
	 * Availability flag of the item.
	 */
	public boolean downloadable;

	/**
	 * Stored as the ordinal of PlaylistItemStatus.
	 */
	public Common.PlaylistItemStatus status;

	/**
	 * The expiration time for the asset
	 */
	public Long expiryTime;

	/**
	 * Reads the cursor's current row without moving it. Slots: 0 row id, 2 asset id, 4 download
	 * time, 5 pending, 6 deleted, 7 status ordinal, 9 expiry, 10 downloadable. Slots 3 and 8 are
	 * read but the values are dropped.
	 */
	public PlaylistItem(Playlist playlist, Cursor c, int[] asset) {
		super();
		this.playlist = playlist;
		itemId = c.getInt(asset[0]);
		assetId = c.getString(asset[2]);
		c.getInt(asset[3]);
		downloadTime = c.getLong(asset[4]);
		pending = c.getInt(asset[5]) == 1;
		deleted =  c.getInt(asset[6]) == 1;
		downloadable =  c.getInt(asset[10]) == 1;
		c.getLong(asset[8]);
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		this.status = Common.PlaylistItemStatus.values()[c.getInt(asset[7])];
		expiryTime = c.getLong(asset[9]);
	}

	/**
	 * Get external id of underlying playlist item asset
	 */
	@Override
	public String getAssetId() {
		return assetId;
	}

	@Override
	public Common.PlaylistItemStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(Common.PlaylistItemStatus status) {
		this.status = status;
	}

	/**
	 * Get item expiry date
	 * @return {@link Date} or null.
	 */
	@Override
	public Date getDate() {
		// An expiry of 0 or below means no date, so null is returned.
		return (expiryTime > 0) ? new Date(expiryTime) : null;
	}

	/**
	 * Get availability of underlying item
	 * @return true if available, false otherwise
     */
	@Override
	public boolean isAvailable() {
		return downloadable;
	}

	public String getStatusName() {
		return this.status.name();
	}

	/**
	 * Row id of this item
	 */
	@Override
	public int getIndex() {
		return itemId;
	}

	/**
	 * Sets the pending flag of the item.
	 */
	@Override
	public void setSelected(boolean selected) {
		// setSelected and isPinned share the pending flag, and qualifyAsset skips a pending item.
		pending = selected;
	}

	@Override
	public boolean isPinned() {
		return pending;
	}


}
