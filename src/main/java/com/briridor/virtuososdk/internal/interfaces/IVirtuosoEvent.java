package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

/** An analytics event as it is stored and sent to the backplane. */
public interface IVirtuosoEvent extends Parcelable {

    String name();

    String getAssetId();

    String getCategory();

    String getDataType();

    String getPayload();

    String getMessage();

    String getSessionId();

    String getExtra();

    long getTimestamp();

    long getExpiry();

    boolean isRecorded();

    boolean isPersisted();
}
