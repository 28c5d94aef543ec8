/*
 * Builds IVirtuosoEvent objects through static methods that forward to the inherited EventFactory
 * builders. createEvent takes a numeric duration and calls createFullEvent. createKeyedEvent takes
 * a second extra string instead of a duration and calls createFullTextEvent. Both let
 * UnsupportedException from the builder propagate to the caller.
 */
package app.download.api;

import app.proxy.backplane.EventFactory;

import com.briridor.virtuososdk.exceptions.UnsupportedException;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

public final class VirtuosoEventFactory extends EventFactory {

    public static IVirtuosoEvent createEvent(
            String type,
            long timestamp,
            String cacheKey,
            String userKey,
            long duration,
            String extra1,
            boolean success,
            String payload,
            String errorCode,
            String errorMsg,
            String mimeType) throws UnsupportedException {
        // Each argument is passed on in exactly the order it was received.
        return EventFactory.createFullEvent(
                type,
                timestamp,
                cacheKey,
                userKey,
                duration,
                extra1,
                success,
                payload,
                errorCode,
                errorMsg,
                mimeType);
    }

    public static IVirtuosoEvent createKeyedEvent(
            String type,
            long timestamp,
            String cacheKey,
            String userKey,
            String extra1,
            String extra2,
            boolean success,
            String payload,
            String errorCode,
            String errorMsg,
            String mimeType) throws UnsupportedException {
        // errorCode is passed fifth, ahead of extra1 and extra2, while the other arguments keep
        // their relative order. A change to either parameter list must keep this mapping in step.
        return EventFactory.createFullTextEvent(
                type,
                timestamp,
                cacheKey,
                userKey,
                errorCode,
                extra1,
                extra2,
                success,
                payload,
                errorMsg,
                mimeType);
    }
}
