package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * An event that can be parcelled, identified by its name.
 */
public interface IEvent extends Parcelable {

    /**
     * @return the name of the event.
     */
    String getEventName();
}
