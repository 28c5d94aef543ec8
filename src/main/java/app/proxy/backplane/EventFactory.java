package app.proxy.backplane;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/**
 * Static factories for events and identifiers. The class holds no state.
 */
public class EventFactory {

    /**
     * Create a simple event, with only the name specified.
     *
     * @param name - the name of the event.
     * @return the new event
     */
    public static IEngVEvent createSimpleEvent(String name) {
        // Only the name is set; category, asset id and asset UUID stay null.
        return new VirtuosoEvent(name, null, null, null);
    }

    /**
     * Create an event with a name, category, assetId, and assetUUID.
     *
     * @param name       The name of this event
     * @param category   The category of this event
     * @param assetId    The asset id
     * @param assetUUID  The asset uuid
     * @return the new event
     */
    public static IEngVEvent createTaggedEvent(String name, String category, String assetId, String assetUUID) {
        return new VirtuosoEvent(name, category, assetId, assetUUID);
    }

    /**
     * Create an event with all values, including a numeric event id.
     */
    public static IVirtuosoEvent createFullEvent(String name, long triggeredCounter, String category, String assetId,
                                          long eventId, String eventText, boolean is_engineering, String userData,
                                          String assetUUID, String asset_text, String asset_text_name) {
        // The argument order differs from createFullTextEvent. Here the long eventId comes before
        // eventText, while there assetUUID and assetIDString do.
        return new VirtuosoEvent(name, triggeredCounter, category, assetId, eventId, eventText, is_engineering,
                userData, assetUUID, asset_text, asset_text_name);
    }

    /**
     * Create an event with all values, with the asset id as a string.
     */
    public static IVirtuosoEvent createFullTextEvent(String name, long triggeredCounter, String category, String assetId, String assetUUID,
                                              String assetIDString, String eventText, boolean is_engineering, String userData, String asset_text,
                                              String asset_text_name) {
        return new VirtuosoEvent(name, triggeredCounter, category, assetId, assetIDString, eventText, is_engineering, userData,
                assetUUID, asset_text, asset_text_name);
    }

    /**
     * Create a {@link VirtuosoFile} from current cursor data.
     *
     * @param c database cursor
     *
     * @return virtuoso file
     */
    public static IIdentifier createFileFromCursor(Cursor c) {
        // Reads the cursor's current row, so the caller must position the cursor first.
        return new VirtuosoFile(c);
    }

    /**
     * Create a {@link VirtuosoSegmentedFile} from current cursor data.
     *
     * @param c database cursor
     *
     * @return virtuoso file
     */
    public static IIdentifier createSegmentedFileFromCursor(Cursor c) {
        return new VirtuosoSegmentedFile(c);
    }


    /* Creator that picks the identifier type from the leading int of the parcel
     */
    public static final Parcelable.Creator<IIdentifier> CREATOR = new Parcelable.Creator<IIdentifier>() {
        @Override
        public IIdentifier createFromParcel(Parcel parcel) {
            // Peeks at the leading type int, then rewinds, so the chosen constructor reads the
            // whole parcel including the type.
            final int pos = parcel.dataPosition();
            final int type = parcel.readInt();
            parcel.setDataPosition(pos);
            switch (type) {
                // 1 and 4 select the file types. Any other value falls back to VirtuosoIdentifier.
                case 1:
                    return new VirtuosoFile(parcel);
                case 4:
                    return new VirtuosoSegmentedFile(parcel);
                default:
                    return new VirtuosoIdentifier(parcel);
            }
        }

        @Override
        public IIdentifier[] newArray(int i) {
            // The elements of the returned array are all null.
            return new IIdentifier[i];
        }
    };
}
