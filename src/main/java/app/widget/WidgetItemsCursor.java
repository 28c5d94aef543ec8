/*
 * Reads a widget's item arrays and its current position from a Bundle, and navigates by
 * wrap-around over positions rather than items. The image URIs set the item count, and the
 * schedule IDs must come with them at the same length. Channel IDs and titles are optional and
 * their lengths are not checked. The per-position getters return null instead of throwing when
 * their array is missing or too short.
 */
package app.widget;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WidgetItemsCursor implements CircularIterator<Integer> {
    public final int position;
    public final String[] imageUris;
    public final String[] scheduleIds;
    public final String[] channelIds;
    public final String[] titles;

    public WidgetItemsCursor(@NotNull Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        // A missing key gives 0, so a Bundle without a position starts at the first item.
        this.position = bundle.getInt("com.melvato.horizonx.widgets.POSITION");
        this.imageUris = bundle.getStringArray("com.melvato.horizonx.widgets.IMAGES_URIS_ARRAY");
        this.scheduleIds = bundle.getStringArray("com.melvato.horizonx.widgets.SCHEDULES_IDS_ARRAY");
        this.channelIds = bundle.getStringArray("com.melvato.horizonx.widgets.CHANNELS_IDS_ARRAY");
        this.titles = bundle.getStringArray("com.melvato.horizonx.widgets.TITLES_ARRAY");
        // Fails when exactly one of the two arrays is missing, or when both exist with different
        // lengths. Both missing is allowed and gives an empty cursor.
        if (((this.scheduleIds == null) ^ (this.imageUris == null)) || ((this.imageUris != null && this.scheduleIds != null) && this.imageUris.length != this.scheduleIds.length)) {
            throw new IllegalArgumentException("imagesUris or schedulesIds empty");
        }
    }

    @Override
    public Integer next() {
        // Returns indexes, not items. With 4 items, position 3 gives next 0 and position 0 gives
        // previous 3. An empty cursor gives next 1 and previous -1, so check isEmpty() first.
        return this.position == this.getSize() - 1 ? 0 : this.position + 1;
    }

    @Override
    public Integer previous() {
        return (this.position == 0 ? this.getSize() : this.position) - 1;
    }

    @Override
    public Integer current() {
        return this.position;
    }

    public final int getSize() {
        String[] uris = this.imageUris;
        return uris != null ? uris.length : 0;
    }

    public final boolean isEmpty() {
        return this.getSize() == 0;
    }

    @Nullable
    public final String getImageUri() {
        String[] uris = this.imageUris;
        // Null when the array is missing or the position is past its end.
        return uris != null ? uris.length <= this.position ? null : uris[this.position] : null;
    }

    public final String[] getImageUris() {
        return this.imageUris;
    }

    public final String[] getScheduleIds() {
        return this.scheduleIds;
    }

    @Nullable
    public final String getChannelId() {
        String[] ids = this.channelIds;
        return ids != null ? ids.length <= this.position ? null : ids[this.position] : null;
    }

    public final String[] getChannelIds() {
        return this.channelIds;
    }

    @Nullable
    public final String getTitle() {
        String[] titles = this.titles;
        return titles != null ? titles.length <= this.position ? null : titles[this.position] : null;
    }

    public final String[] getTitles() {
        return this.titles;
    }
}
