/*
 * Immutable value object for one popular-now widget entry, read and written by Gson under the JSON
 * keys set in each SerializedName. The constructor rejects null for each of the six strings.
 * equals, hashCode and toString all cover the six fields in declaration order, so two items with
 * the same values are equal and hash alike.
 */
package app.widget;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PopularNowWidgetItem {
    /**
     * The JSON keys come from these annotations, not from the field names, so renaming a field
     * keeps the wire format and changing an annotation breaks it.
     */
    @SerializedName("title")
    @NotNull
    private final String title;
    @SerializedName("imageUri")
    @NotNull
    private final String imageUri;
    @SerializedName("channelId")
    @NotNull
    private final String channelId;
    @SerializedName("channelLogo")
    @NotNull
    private final String channelLogo;
    @SerializedName("broadcastTime")
    @NotNull
    private final String broadcastTime;
    @SerializedName("scheduleId")
    @NotNull
    private final String scheduleId;

    /**
     * Throws on any null argument before anything is assigned, so an item built through this
     * constructor never holds null.
     */
    public PopularNowWidgetItem(@NotNull String title, @NotNull String imageUri, @NotNull String channelId, @NotNull String channelLogo, @NotNull String broadcastTime, @NotNull String scheduleId) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(imageUri, "imageUri");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        Intrinsics.checkNotNullParameter(channelLogo, "channelLogo");
        Intrinsics.checkNotNullParameter(broadcastTime, "broadcastTime");
        Intrinsics.checkNotNullParameter(scheduleId, "scheduleId");
        this.title = title;
        this.imageUri = imageUri;
        this.channelId = channelId;
        this.channelLogo = channelLogo;
        this.broadcastTime = broadcastTime;
        this.scheduleId = scheduleId;
    }

    @NotNull
    public final String getBroadcastTime() {
        return this.broadcastTime;
    }

    @NotNull
    public final String getChannelId() {
        return this.channelId;
    }

    @NotNull
    public final String getChannelLogo() {
        return this.channelLogo;
    }

    @NotNull
    public final String getImageUri() {
        return this.imageUri;
    }

    @NotNull
    public final String getScheduleId() {
        return this.scheduleId;
    }

    @Override
    public boolean equals(@Nullable Object it) {
        // Compares every field with null-aware equality, and an object of any other class is never
        // equal.
        return this == it || (it instanceof PopularNowWidgetItem && Intrinsics.areEqual(this.title, ((PopularNowWidgetItem) it).title) && Intrinsics.areEqual(this.imageUri, ((PopularNowWidgetItem) it).imageUri) && Intrinsics.areEqual(this.channelId, ((PopularNowWidgetItem) it).channelId) && Intrinsics.areEqual(this.channelLogo, ((PopularNowWidgetItem) it).channelLogo) && Intrinsics.areEqual(this.broadcastTime, ((PopularNowWidgetItem) it).broadcastTime) && Intrinsics.areEqual(this.scheduleId, ((PopularNowWidgetItem) it).scheduleId));
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the fields in declaration order, with a null field counting as
        // 0 and int overflow wrapping. For example, if every field hashed to 1, the result would
        // be 31^5+31^4+31^3+31^2+31+1 = 29583456.
        int result = 31 * (31 * (31 * (31 * (31 * (this.title != null ? this.title.hashCode() : 0) + (this.imageUri != null ? this.imageUri.hashCode() : 0)) + (this.channelId != null ? this.channelId.hashCode() : 0)) + (this.channelLogo != null ? this.channelLogo.hashCode() : 0)) + (this.broadcastTime != null ? this.broadcastTime.hashCode() : 0));
        return result + (this.scheduleId != null ? this.scheduleId.hashCode() : 0);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints the values raw, so strings appear without quotes.
        return "PopularNowWidgetItem(title=" + this.title + ", imageUri=" + this.imageUri + ", channelId=" + this.channelId + ", channelLogo=" + this.channelLogo + ", broadcastTime=" + this.broadcastTime + ", scheduleId=" + this.scheduleId + ')';
    }
}
