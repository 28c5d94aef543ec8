package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import app.proxy.backplane.EventFactory;

/**
 * The minimum data representation required for all assets
 */
public interface IIdentifier extends Parcelable {
    /**
     * Unique identifier for this identifier
     *
     * @return the id
     */
    public int getTableId();

    /**
     * Parcelable needs a static CREATOR; this one is shared with EventFactory.CREATOR.
     */
    public static final Creator<IIdentifier> CREATOR = EventFactory.CREATOR;

    /**
     * @return the unique key of this identifier
     */
    public String getUniqueKey();

    public int getType();

}
