/*
 * Groups the custom, device and settings parts of one configuration into a single immutable value,
 * and any of the three parts may be null. The five-argument constructor and copy$default both use
 * bit masks so a caller can leave parts out. In the constructor a set bit forces null, while in
 * copy$default a set bit keeps the part from the source model. copy performs no null checks and
 * passes the chosen references straight to the constructor, which stores them as they are.
 */
package conviva.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConvivaModel {
    public final ConvivaCustomInfo convivaCustomInfo;
    public final ConvivaDeviceInfo convivaDeviceInfo;
    public final ConvivaSettingsInfo convivaSettingsInfo;

    /**
     * Mask 7 is 1 | 2 | 4, so all three parts become null.
     */
    public ConvivaModel() {
        this(null, null, null, 7, null);
    }

    public ConvivaModel(ConvivaCustomInfo convivaCustomInfo, ConvivaDeviceInfo convivaDeviceInfo, ConvivaSettingsInfo convivaSettingsInfo) {
        this.convivaCustomInfo = convivaCustomInfo;
        this.convivaDeviceInfo = convivaDeviceInfo;
        this.convivaSettingsInfo = convivaSettingsInfo;
    }

    /**
     * A set bit replaces the matching argument with null: bit 1 for custom info, 2 for device info
     * and 4 for settings info.
     */
    public ConvivaModel(ConvivaCustomInfo convivaCustomInfo, ConvivaDeviceInfo convivaDeviceInfo, ConvivaSettingsInfo convivaSettingsInfo, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : convivaCustomInfo, (mask & 2) != 0 ? null : convivaDeviceInfo, (mask & 4) != 0 ? null : convivaSettingsInfo);
    }

    /**
     * Example: mask 2 keeps convivaDeviceInfo from the source model and takes the other two parts
     * from the arguments.
     */
    public static ConvivaModel copy$default(ConvivaModel convivaModel, ConvivaCustomInfo convivaCustomInfo, ConvivaDeviceInfo convivaDeviceInfo, ConvivaSettingsInfo convivaSettingsInfo, int mask, Object obj) {
        if ((mask & 1) != 0) {
            convivaCustomInfo = convivaModel.convivaCustomInfo;
        }
        if ((mask & 2) != 0) {
            convivaDeviceInfo = convivaModel.convivaDeviceInfo;
        }
        if ((mask & 4) != 0) {
            convivaSettingsInfo = convivaModel.convivaSettingsInfo;
        }
        return convivaModel.copy(convivaCustomInfo, convivaDeviceInfo, convivaSettingsInfo);
    }

    public final ConvivaModel copy(ConvivaCustomInfo convivaCustomInfo, ConvivaDeviceInfo convivaDeviceInfo, ConvivaSettingsInfo convivaSettingsInfo) {
        return new ConvivaModel(convivaCustomInfo, convivaDeviceInfo, convivaSettingsInfo);
    }

    public final ConvivaCustomInfo getConvivaCustomInfo() {
        return this.convivaCustomInfo;
    }

    public final ConvivaDeviceInfo getConvivaDeviceInfo() {
        return this.convivaDeviceInfo;
    }

    @Override
    public String toString() {
        return "ConvivaModel(convivaCustomInfo=" + this.convivaCustomInfo + ", convivaDeviceInfo=" + this.convivaDeviceInfo + ", convivaSettingsInfo=" + this.convivaSettingsInfo + ")";
    }

    @Override
    public int hashCode() {
        // Combines the parts' own hashCodes, which are field folds themselves, with 0 for a null
        // part. Equal models therefore hash alike.
        ConvivaCustomInfo convivaCustomInfo = this.convivaCustomInfo;
        int hash = (convivaCustomInfo != null ? convivaCustomInfo.hashCode() : 0) * 31;
        ConvivaDeviceInfo convivaDeviceInfo = this.convivaDeviceInfo;
        int hash2 = (hash + (convivaDeviceInfo != null ? convivaDeviceInfo.hashCode() : 0)) * 31;
        ConvivaSettingsInfo convivaSettingsInfo = this.convivaSettingsInfo;
        return hash2 + (convivaSettingsInfo != null ? convivaSettingsInfo.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ConvivaModel) {
                ConvivaModel convivaModel = (ConvivaModel) obj;
                // Each part is compared through its own equals via Intrinsics.areEqual, so models
                // match when their parts match by value, and two null parts count as equal.
                if (Intrinsics.areEqual(this.convivaCustomInfo, convivaModel.convivaCustomInfo) && Intrinsics.areEqual(this.convivaDeviceInfo, convivaModel.convivaDeviceInfo) && Intrinsics.areEqual(this.convivaSettingsInfo, convivaModel.convivaSettingsInfo)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
