/*
 * Immutable Gson-mapped value holding a metadata string and a not-available flag, with value
 * equality, a hash consistent with it, and copy and default-argument helpers that each build a new
 * instance.
 */
package app.engine.state;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MetadataAssetWrapper {
    @SerializedName("hgoMetadata") private final String hgoMetadata;
    /**
     * Serialized under "isNotAvailable" though read through getNotAvailable.
     */
    @SerializedName("isNotAvailable") private final boolean notAvailable;

    public MetadataAssetWrapper() {
        // Mask 3 sets both bits, so both fields take their defaults: the default metadata and
        // false.
        this((String)null, false, 3, null);
    }

    public MetadataAssetWrapper(String hgoMetadata) {
        this(hgoMetadata, false);
    }

    public MetadataAssetWrapper(String hgoMetadata, boolean notAvailable) {
        this.hgoMetadata = hgoMetadata;
        this.notAvailable = notAvailable;
    }

    // Uses the default value for every argument whose bit is set in mask.
    public MetadataAssetWrapper(String hgoMetadata, boolean notAvailable, int mask, DefaultConstructorMarker marker) {
        // E.g. mask 2 keeps the given metadata but forces the flag to false.
        this((mask & 1) != 0 ? "" : hgoMetadata, (mask & 2) != 0 ? false : notAvailable);
    }

    public final String getHgoMetadata() {
        return this.hgoMetadata;
    }

    public final boolean getNotAvailable() {
        return this.notAvailable;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof MetadataAssetWrapper) {
                MetadataAssetWrapper wrapper = (MetadataAssetWrapper)other;
                // Intrinsics.areEqual counts two null metadata values as equal.
                if (Intrinsics.areEqual(this.hgoMetadata, wrapper.hgoMetadata) && this.notAvailable == wrapper.notAvailable) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String hgoMetadata = this.hgoMetadata;
        int result = (hgoMetadata != null ? hgoMetadata.hashCode() : 0) * 31;
        int notAvailableHash = this.notAvailable ? 1 : 0;
        // The ternary yields 1 for a set flag and 0 otherwise, so null metadata with the flag set
        // hashes to 1.
        return result + (notAvailableHash != 0 ? 1 : notAvailableHash);
    }

    @Override
    public String toString() {
        return "MetadataAssetWrapper(hgoMetadata=" + this.hgoMetadata + ", isNotAvailable=" + this.notAvailable + ")";
    }

    public static MetadataAssetWrapper copy$default(MetadataAssetWrapper wrapper, String hgoMetadata, boolean notAvailable, int mask, Object marker) {
        // Here a set bit keeps the wrapper's own value rather than a default; mask 1 with
        // notAvailable true copies the metadata and sets the flag.
        return wrapper.copy((mask & 1) != 0 ? wrapper.hgoMetadata : hgoMetadata, (mask & 2) != 0 ? wrapper.notAvailable : notAvailable);
    }

    public final MetadataAssetWrapper copy(String hgoMetadata, boolean notAvailable) {
        return new MetadataAssetWrapper(hgoMetadata, notAvailable);
    }
}
