/*
 * Models kinds of download failure as subclasses of an abstract base, each fixed to a type string
 * at construction and turned into a map for reporting by toMap. Every map carries typeOfError, and
 * subclasses add additionalParam, metadata or message depending on the failure. Quota failures
 * share the limit field through QuotaFailure. The parameterised failures define value equality,
 * hash codes and readable strings over their fields, while the others keep identity equality. The
 * mask constructors fill in default arguments bit by bit.
 */
package app.offline.callhandlers;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * An error of a given type that can be reported as a map.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class DownloadError {
    // The fixed error type string, reported under typeOfError and returned by getType.
    public final String type;

    public DownloadError(String type) {
        this.type = type;
    }

    // The marker argument is ignored, and this form only delegates to the one-argument
    // constructor.
    public DownloadError(String type, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(type);
    }

    /**
     * @return the error as a map
     */
    public Map<String, Object> toMap() {
        // The base map has the single typeOfError entry. GeneralFailure uses it as is, and the
        // other subclasses override it to add fields.
        return MapsKt.mapOf(new kotlin.Pair<>("typeOfError", type));
    }

    // Reports MaxStorageReached, with the given limit as additionalParam through
    // QuotaFailure.toMap.
    public static final class StorageFullFailure extends QuotaFailure {
        public StorageFullFailure(long limit) {
            super("MaxStorageReached", limit);
        }
    }

    // Same shape as StorageFullFailure, but with type MinHeadroomReached.
    public static final class HeadroomFailure extends QuotaFailure {
        public HeadroomFailure(long limit) {
            super("MinHeadroomReached", limit);
        }
    }

    public static final class AssetPermissionFailure extends DownloadError {
        public final int dpsCode;
        public final String metadataString;

        public AssetPermissionFailure(int dpsCode, String metadataString) {
            super("AssetPermissionError");
            // This runs after super, so type is already set when a null metadataString is
            // rejected; dpsCode needs no check because it is a primitive.
            Intrinsics.checkNotNullParameter(metadataString, "metadataString");
            this.dpsCode = dpsCode;
            this.metadataString = metadataString;
        }

        @Override
        public Map<String, Object> toMap() {
            // All three entries are always present, with dpsCode reported under additionalParam
            // and metadataString under metadata.
            return MapsKt.mapOf(
                new kotlin.Pair<>("typeOfError", getType()),
                new kotlin.Pair<>("additionalParam", dpsCode),
                new kotlin.Pair<>("metadata", metadataString)
            );
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AssetPermissionFailure)) return false;
            AssetPermissionFailure other = (AssetPermissionFailure) o;
            return dpsCode == other.dpsCode && Intrinsics.areEqual(metadataString, other.metadataString);
        }

        @Override
        public int hashCode() {
            // Combines the fields as 31 * dpsCode plus the string hash. These are the same fields
            // equals compares, so equal objects hash alike.
            return dpsCode * 31 + (metadataString != null ? metadataString.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "AssetPermissionError(dpsCode=" + dpsCode + ", metadataString=" + metadataString + ")";
        }
    }

    public static final class LicenseAcquisitionFailure extends DownloadError {
        public final int errorCode;
        public final String message;
        public final String metadataString;

        /**
         * The no-argument form uses error code 1 and no message or metadata.
         */
        public LicenseAcquisitionFailure() {
            this(1, null, null);
        }

        public LicenseAcquisitionFailure(int errorCode, String message, String metadataString) {
            super("LicenseAcqError");
            this.errorCode = errorCode;
            this.message = message;
            this.metadataString = metadataString;
        }

        // Applies the defaults (1, null, null) for every argument whose bit is set in the mask.
        public LicenseAcquisitionFailure(int errorCode, String message, String metadataString, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            // For example, mask 6 keeps the given errorCode but passes null for both strings, and
            // mask 0 uses all three arguments as given.
            this((mask & 1) != 0 ? 1 : errorCode,
                (mask & 2) != 0 ? null : message,
                (mask & 4) != 0 ? null : metadataString);
        }

        @Override
        public Map<String, Object> toMap() {
            // The map is built mutable so the optional entries can be added. errorCode never
            // appears in it, and a null field leaves its key out entirely.
            Map<String, Object> map = MapsKt.mutableMapOf(new kotlin.Pair<>("typeOfError", getType()));
            if (message != null) map.put("message", message);
            if (metadataString != null) map.put("metadata", metadataString);
            return map;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LicenseAcquisitionFailure)) return false;
            LicenseAcquisitionFailure other = (LicenseAcquisitionFailure) o;
            return errorCode == other.errorCode
                && Intrinsics.areEqual(message, other.message)
                && Intrinsics.areEqual(metadataString, other.metadataString);
        }

        @Override
        public int hashCode() {
            // Uses the same 31-based scheme over three fields, (errorCode*31 + hash(message))*31 +
            // hash(metadataString), with 0 for a null string.
            int result = errorCode * 31 + (message != null ? message.hashCode() : 0);
            return result * 31 + (metadataString != null ? metadataString.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "LicenseAcqError(errorCode=" + errorCode + ", message=" + message + ", metadataString=" + metadataString + ")";
        }
    }

    public static final class ParsingFailure extends DownloadError {
        public final int errorCode;
        public final String metadataString;

        /**
         * Defaults to error code 0 and no metadata.
         */
        public ParsingFailure() {
            this(0, null);
        }

        public ParsingFailure(int errorCode, String metadataString) {
            super("ParsingError");
            this.errorCode = errorCode;
            this.metadataString = metadataString;
        }

        // Applies the defaults (0, null) for every argument whose bit is set in the mask.
        public ParsingFailure(int errorCode, String metadataString, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? 0 : errorCode,
                (mask & 2) != 0 ? null : metadataString);
        }

        @Override
        public Map<String, Object> toMap() {
            // Unlike LicenseAcquisitionFailure, the error code is always reported, as
            // additionalParam, while metadata is added only when non-null.
            Map<String, Object> map = MapsKt.mutableMapOf(
                new kotlin.Pair<>("typeOfError", getType()),
                new kotlin.Pair<>("additionalParam", errorCode)
            );
            if (metadataString != null) map.put("metadata", metadataString);
            return map;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ParsingFailure)) return false;
            ParsingFailure other = (ParsingFailure) o;
            return errorCode == other.errorCode && Intrinsics.areEqual(metadataString, other.metadataString);
        }

        @Override
        public int hashCode() {
            return errorCode * 31 + (metadataString != null ? metadataString.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "ParsingError(errorCode=" + errorCode + ", metadataString=" + metadataString + ")";
        }
    }

    public static final class GeneralFailure extends DownloadError {
        /**
         * This is a shared instance, but the constructor stays public and equals is not
         * overridden, so a separately built GeneralFailure is not equal to INSTANCE.
         */
        public static final GeneralFailure INSTANCE = new GeneralFailure();

        public GeneralFailure() {
            super("GeneralError");
        }
    }

    public static final class EngineStartFailure extends DownloadError {
        public static final EngineStartFailure INSTANCE = new EngineStartFailure();

        public EngineStartFailure() {
            super("EngineStartFail");
        }

        @Override
        public Map<String, Object> toMap() {
            // additionalParam is always the int 0 for this failure.
            return MapsKt.mapOf(
                new kotlin.Pair<>("typeOfError", getType()),
                new kotlin.Pair<>("additionalParam", 0));
        }
    }

    public abstract static class QuotaFailure extends DownloadError {
        public final long limit;

        public QuotaFailure(String name, long limit) {
            super(name);
            // This runs after super(name), so the name is checked only after it has already been
            // stored as type.
            Intrinsics.checkNotNullParameter(name, "name");
            this.limit = limit;
        }

        @Override
        public Map<String, Object> toMap() {
            // limit is boxed as a Long, so map readers see a long rather than an int under
            // additionalParam.
            return MapsKt.mapOf(
                new kotlin.Pair<>("typeOfError", getType()),
                new kotlin.Pair<>("additionalParam", limit));
        }
    }

    public final String getType() {
        return type;
    }
}
