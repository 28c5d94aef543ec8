/*
 * Builds a parcelable event record from an IVirtuosoEvent and carries it across process
 * boundaries. The IVirtuosoEvent constructor copies selected values into public fields and maps
 * the event's name to a dotted constant. The Parcel constructor and CREATOR rebuild the same
 * fields from a parcel. writeToParcel and readFromParcel must handle the fields in the same order
 * and types, and strings go through the null-as-"null" helpers so a null field survives the round
 * trip.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/**
 * Implements the IEvent interface.
 * Defines an event that occurs in the software.
 */
public class Event implements IEvent {

    /**
     * Set to false in both constructors, then overwritten: by isRecorded() in the event
     * constructor, or by the eighth parcel value in readFromParcel.
     */
    public boolean isSubscribed;
    public long timestamp;
    public String assetId;
    public String assetUrl;
    public String assetTitle;
    public String name;
    public long duration;
    public boolean hasPermission;
    /**
     * The event constructor never fills this, so events built that way carry null here; only
     * readFromParcel sets it.
     */
    public String extra;

    /**
     * @param event Get the values from a passed in event.
     */
    public Event(IVirtuosoEvent event) {
        isSubscribed = false;
        timestamp = event.getTimestamp();
        assetId = event.getAssetId();
        // Each field takes its value from the getter on the same line, whatever the getter's name:
        // assetUrl from getCategory, assetTitle from getPayload, duration from getExpiry and
        // hasPermission from isPersisted.
        assetUrl = event.getCategory();
        assetTitle = event.getPayload();
        duration = event.getExpiry();
        hasPermission = event.isPersisted();
        isSubscribed = event.isRecorded();
        // queried, but the results are not used
        event.getExtra();
        event.getSessionId();
        event.getMessage();

        // unknown event names leave the name unset
        switch (event.name())
        {
            // event.name() must not be null, because a switch on a null String throws
            // NullPointerException. Matching is exact and case-sensitive, so "Play_Start" leaves
            // name null, and a null name is later written as "null" and read back as null.
            case "playback_initiated":
                name = ".EVENT_PLAYBACK_INITIATED"; break;
            case "play_start":
                name = ".EVENT_PLAY_START"; break;
            case "play_stop":
                name = ".EVENT_PLAY_STOP"; break;
            case "subscribe":
                name = ".EVENT_SUBSCRIBE"; break;
            case "unsubscribe":
                name = ".EVENT_UNSUBSCRIBE"; break;
            case "app_launch":
                name = ".EVENT_APP_LAUNCH"; break;
            case "asset_delete":
                name = ".EVENT_ASSET_DELETED"; break;
            case "asset_expire":
                name = ".EVENT_ASSET_EXPIRE"; break;
            case "queue_for_download":
                name = ".EVENT_QUEUE_FOR_DOWNLOAD"; break;
            case "reset":
                name = ".EVENT_RESET"; break;
            case "asset_removed_from_queue":
                name = ".EVENT_ASSET_REMOVED_FROM_QUEUE"; break;
            case "max_error_reset":
                name = ".EVENT_MAX_ERRORS_RESET"; break;
            case "download_error":
                name = ".EVENT_DOWNLOAD_ERROR"; break;
            case "download_start":
                name = ".EVENT_DOWNLOAD_START"; break;
            case "download_complete":
                name = ".EVENT_DOWNLOAD_COMPLETE"; break;
            case "download_limit_reached":
                name = ".EVENT_DOWNLOAD_LIMIT_REACHED"; break;
        }
    }

    public Event(Parcel parcel) {
        isSubscribed = false;
        // readFromParcel overwrites every field, including the isSubscribed that was just reset.
        readFromParcel(parcel);
    }

    /**
     * Parcelable requires this public static CREATOR; it rebuilds an Event through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>(){

        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Reads values in the exact order writeToParcel writes them: timestamp, four strings,
     * duration, two int flags, then extra. Any non-zero flag counts as true.
     */
    public void readFromParcel(Parcel source) {
        timestamp = source.readLong();
        name = readNullableString(source);
        assetId = readNullableString(source);
        assetUrl = readNullableString(source);
        assetTitle = readNullableString(source);
        duration = source.readLong();
        hasPermission = source.readInt() != 0;
        isSubscribed = source.readInt() != 0;
        extra = readNullableString(source);
    }

    /**
     * Reads a string, turning the literal "null" back into null.
     */
    public String readNullableString(Parcel pc) {
        final String rc = pc.readString();
        // The test ignores case, so a real string such as "NULL" also comes back as null.
        if (rc != null && rc.equalsIgnoreCase("null"))
            return null;
        return rc;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes a string, writing null as the literal "null".
     */
    public void writeNullableString(Parcel dest, String val) {
        dest.writeString(val == null ? "null" : val);
    }

    public String name() {
        return this.name;
    }

    @Override
    public String getAssetId() {
        return assetId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must stay in step with readFromParcel; a new field goes at the same
        // position in both methods.
        dest.writeLong(timestamp);
        writeNullableString(dest, name);
        writeNullableString(dest, assetId);
        writeNullableString(dest, assetUrl);
        writeNullableString(dest, assetTitle);
        dest.writeLong(duration);
        dest.writeInt(hasPermission ? 1 : 0);
        dest.writeInt(isSubscribed ? 1 : 0);
        writeNullableString(dest, extra);
    }
}
