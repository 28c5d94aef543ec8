/*
 * Holds SDK events. It lists them, builds a Uri for an event, and clears them all or drops those
 * older than a timestamp.
 */
package app.download.api;

import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

import java.util.List;

public interface VirtuosoEventQueue {

    Uri buildUri(IVirtuosoEvent event);

    void clearEvents();

    void removeOlderThan(long timestamp);

    List<IVirtuosoEvent> getEvents();
}
