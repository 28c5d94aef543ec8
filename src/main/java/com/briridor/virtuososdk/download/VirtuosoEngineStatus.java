package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

/**
 * Implementation of public class used to deliver queue status updates to client
 */
public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus {

	/**
	 * A freshly built update reports state 1 until setStatus changes it.
	 */
	public int status = 1;
    public Bundle extras;
	
	/**
	 * Default constructor for generating an update.
	 */
	public VirtuosoEngineStatus() {
		super();
        extras = new Bundle();
	}
	
	public VirtuosoEngineStatus(Parcel in) {
		// This path skips the default empty Bundle, so extras is whatever was parcelled and may be
		// null.
		readFromParcel(in);
	}
	
	/**
	 * Defined a parcelable creator as required
	 */
	public static final Parcelable.Creator<IVirtuosoDownloadEngineStatus> CREATOR = new Parcelable.Creator<IVirtuosoDownloadEngineStatus>() {
		@Override
		public VirtuosoEngineStatus createFromParcel(Parcel in) {
			return new VirtuosoEngineStatus(in);
		}
		@Override
		public VirtuosoEngineStatus[] newArray(int size) {
			return new VirtuosoEngineStatus[size];
		}
	};
	
	/**
	 * Not used
	 */
	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public int getState() {
        return status;
    }

    /**
     * Returns Bundle of information pertintent to the download event
     */
    public Bundle getExtras()
    {
        return extras;
    }

    /**
     * Returns an integer for the download failure reason or -1 if none is available
     */
    public int getFailureReason() {
        // Null extras and a missing "failure_reason" key both give -1, so callers need not check
        // the Bundle first.
        return (extras != null ? extras.getInt("failure_reason", -1) : -1 );
    }

	public void readFromParcel(Parcel in) {
		// Read order must match writeToParcel: the status int first, then the extras Bundle.
		// Changing the order on one side alone corrupts the unparcelled object.
		this.status = in.readInt();
        // Uses this class's loader so Parcelable values stored in the Bundle can be recreated.
        this.extras = in.readBundle(VirtuosoEngineStatus.class.getClassLoader());
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Writes data to parcel in order
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
        // writeBundle also accepts null, so an update whose extras were set to null still parcels.
        dest.writeBundle(extras);
	}
}
