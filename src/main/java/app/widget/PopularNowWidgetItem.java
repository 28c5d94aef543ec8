package app.widget;

import com.google.gson.annotations.SerializedName;

import m.u.d.j_2;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gson-mapped widget item; equals, hashCode and toString cover all six fields.
 */
public final class PopularNowWidgetItem {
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
     * Only direct construction rejects nulls; Gson can fill the fields without calling this
     * constructor, so a parsed item may still hold nulls.
     */
    public PopularNowWidgetItem(@NotNull String title, @NotNull String imageUri, @NotNull String channelId, @NotNull String channelLogo, @NotNull String broadcastTime, @NotNull String scheduleId) {
        j_2.f(title, "title");
        j_2.f(imageUri, "imageUri");
        j_2.f(channelId, "channelId");
        j_2.f(channelLogo, "channelLogo");
        j_2.f(broadcastTime, "broadcastTime");
        j_2.f(scheduleId, "scheduleId");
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
        // Must compare the same fields as hashCode, so equal items always hash alike.
        return this == it || (it instanceof PopularNowWidgetItem && j_2.a(this.title, ((PopularNowWidgetItem) it).title) && j_2.a(this.imageUri, ((PopularNowWidgetItem) it).imageUri) && j_2.a(this.channelId, ((PopularNowWidgetItem) it).channelId) && j_2.a(this.channelLogo, ((PopularNowWidgetItem) it).channelLogo) && j_2.a(this.broadcastTime, ((PopularNowWidgetItem) it).broadcastTime) && j_2.a(this.scheduleId, ((PopularNowWidgetItem) it).scheduleId));
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        // Null-safe because of Gson parsing. Fields combine with multiplier 31 in declaration
        // order, so reordering them changes every hash.
        int result = 31 * (31 * (31 * (31 * (31 * (this.title != null ? this.title.hashCode() : 0) + (this.imageUri != null ? this.imageUri.hashCode() : 0)) + (this.channelId != null ? this.channelId.hashCode() : 0)) + (this.channelLogo != null ? this.channelLogo.hashCode() : 0)) + (this.broadcastTime != null ? this.broadcastTime.hashCode() : 0));
        return result + (this.scheduleId != null ? this.scheduleId.hashCode() : 0);
    }

    @Override
    @NotNull
    public String toString() {
        return "PopularNowWidgetItem(title=" + this.title + ", imageUri=" + this.imageUri + ", channelId=" + this.channelId + ", channelLogo=" + this.channelLogo + ", broadcastTime=" + this.broadcastTime + ", scheduleId=" + this.scheduleId + ')';
    }
}
