package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * An event that can be parcelled, about one asset.
 */
public interface IEvent extends Parcelable {

    /**
     * @return the id of the asset the event is about.
     */
    String getAssetId();
}
