/*
 * Immutable record of one event: an id, its message text and a start and end time in milliseconds.
 * copy builds a new instance from explicit values, and copy$default fills chosen ones from an
 * existing model. equals, hashCode and toString all cover the same four fields, so equal events
 * hash alike.
 */
package app.manifest.adbreaks.dpg;

import kotlin.jvm.internal.Intrinsics;

public final class EventModel {
    
    public final long id;
    
    public final String messageData;
    
    public final long startTimeMs;
    
    public final long endTimeMs;
    
    public EventModel(long id, String messageData, long startTimeMs, long endTimeMs) {
        // Rejects a null message up front, so every instance carries a non-null messageData.
        Intrinsics.checkNotNullParameter(messageData, "messageData");
        this.id = id;
        this.messageData = messageData;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }
    
    // Each bit set in mask keeps the matching value of the given model instead of the argument.
    public static EventModel copy$default(EventModel model, long id, String messageData, long startTimeMs, long endTimeMs, int mask, Object handler) {
        // For example mask 5 sets bits 1 and 4, so the result keeps model.id and model.startTimeMs
        // but takes messageData and endTimeMs from the arguments; mask 0 uses every argument.
        return model.copy((mask & 1) != 0 ? model.id : id, (mask & 2) != 0 ? model.messageData : messageData,
                (mask & 4) != 0 ? model.startTimeMs : startTimeMs, (mask & 8) != 0 ? model.endTimeMs : endTimeMs);
    }
    
    public final EventModel copy(long id, String messageData, long startTimeMs, long endTimeMs) {
        Intrinsics.checkNotNullParameter(messageData, "messageData");
        return new EventModel(id, messageData, startTimeMs, endTimeMs);
    }
    
    public final long getEndTimeMs() {
        return this.endTimeMs;
    }
    
    public final String getMessageData() {
        return this.messageData;
    }
    
    public final long getStartTimeMs() {
        return this.startTimeMs;
    }
    
    public String toString() {
        return "EventModel(id=" + this.id + ", messageData=" + this.messageData + ", startTimeMs=" + this.startTimeMs + ", endTimeMs=" + this.endTimeMs + ")";
    }
    
    public int hashCode() {
        int idHash = Long.hashCode(this.id) * 31;
        String message = this.messageData;
        int result = message != null ? message.hashCode() : 0;
        // Fields fold in the order id, messageData, startTimeMs, endTimeMs as ((h(id)*31 +
        // h(msg))*31 + h(start))*31 + h(end), the same fields equals compares.
        result = (idHash + result) * 31 + Long.hashCode(this.startTimeMs);
        result = result * 31 + Long.hashCode(this.endTimeMs);
        return result;
    }
    
    /**
     * Same instance is equal at once; otherwise all four fields must match, with messageData
     * compared through Intrinsics.areEqual.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof EventModel) {
                EventModel event = (EventModel)other;
                if (this.id == event.id && Intrinsics.areEqual(this.messageData, event.messageData) && this.startTimeMs == event.startTimeMs && this.endTimeMs == event.endTimeMs) {
                    return true;
                }
            }
            
            return false;
        } else {
            return true;
        }
    }
}
