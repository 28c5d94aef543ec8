package com.briridor.virtuososdk.client;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is the basic interface to be used for all content downloads
 */
public interface IAsset extends IIdentifier{
	/**
	 * Returns the download url associated with an asset
	 * 
	 * @return an instance of a URL to be downloaded
	 * @throws MalformedURLException
	 *             if there was an error parsing the URL
	 */
	public URL getUrl() throws MalformedURLException;

	/**
	 * Returns the id of the asset
	 * 
	 * @return A string representing the asset id
	 */
	public String getAssetId();

	/**
	 * Get a copy of the extras bundle.
	 *
	 * @return A {@link Bundle} from the SDK.
	 */
	public Bundle getExtras();

	/**
	 * Returns the local path of the asset
	 * 
	 * @return A string representing the path on device
	 */
	public String getLocalPath();

	/**
	 * Set the description of the asset
	 * 
	 * @param description
	 *            The stored description, e.g. the app's metadata or a mime type
	 */
	public void setDescription(String description);

	/**
	 * Get the description of the asset
	 * 
	 * @return - The stored description, e.g. the app's metadata or a mime type
	 */
	public String getDescription();
	
	
	/**
	 * Set the file size of the asset
	 * 
	 * @param fileSize
	 * 			The size of the file
	 */
	public void setFileSize(long fileSize);
	

	/**
	 * Returns the size of the file in bytes.
	 * 
	 * @return The sizeBytes.
	 */
	public long getSizeBytes();


	/**
	 * Returns total downloaded bytes for the asset
	 * 
	 * @return The downloadedBytes
	 */
	public long getDownloadedBytes();

	/**
	 * Returns the total bytes of the asset
	 * 
	 * @return The totalBytes
	 */
	public long getTotalBytes();

	/**
	 * Returns the current download state of the asset.
	 * 
	 * @return The downloadState
	 */
	public int getDownloadState();

	/**
	 * Returns the share of the asset that is downloaded
	 * 
	 * @return the downloaded share, 1.0 when complete
	 */
	public double getFractionComplete();

	/**
	 * Returns the ad support of the asset
	 * 
	 * @return The ad support (0 none, 1 server ads, 2 ads from the ad URL resolver)
	 */
	public int getAdSupport();

	/**
	 * Sets the status of the asset
	 * 
	 * @param status
	 *            The status to set.
	 */
	public void setStatus(int status);

	/**
	 * Returns the start time of the asset
	 * 
	 * @return The start time
	 */
	public long getStartTime();

	/**
	 * Returns the expiry time of the asset
	 * 
	 * @return The expiryTime
	 */
	public long getExpiryTime();

	/**
	 * Sets the expiry time of the asset
	 * 
	 * @param expiryTime
	 *            The expiry time to set
	 */
	public void setExpiryTime(long expiryTime);

	/**
	 * Get the end time for the asset.
	 * 
	 * @return The end time
	 */
	public long getEndTime();

	/**
	 * Set the time after which the file should be deleted
	 * 
	 * @param deleteAfter
	 *            The desired deletion time of this file
	 */
	public void setDeleteAfter(long deleteAfter);

	public void setLastUpdate(long unixTime);

	/**
	 * Sets the last time the asset was watched
	 * 
	 * @param time
	 *            The time the asset was watched
	 */
	public void setLastWatched(long time);

	/**
	 * Returns the date at which the asset was added
	 * 
	 * @return The date added
	 */
	public long getDateAdded();

	/**
	 * Returns the content length of the asset
	 * 
	 * @return The content length of the asset
	 */
	public double getContentLength();

	/**
	 * Returns the permission object associated with this asset
	 * 
	 * @return IAssetPermission object
	 */
	public IAssetPermission getPermission();

	/**
	 * Returns the number of retries performed on this asset
	 * 
	 * @return The retry count
	 */
	public int getRetryCount();

	/**
	 * Indicates whether the asset uses fast play
	 * 
	 * @return True if fast play is on otherwise false
	 */
	public boolean isFastPlay();

	/**
	 * Returns the expected size of the asset
	 * 
	 * @return the expected size
	 */
	public double getExpectedSize();

	/**
	 * Returns the downloaded size of the asset
	 * 
	 * @return the current size
	 */
	public double getCurrentSize();


}
