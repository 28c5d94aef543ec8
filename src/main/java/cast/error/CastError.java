/*
 * Models a cast failure as an abstract base type with one concrete value class, CastDomainError.
 * That class bundles the media being played, a numeric error code, a severity from ErrorLevel and
 * the area it came from in ErrorAllocation. Instances are immutable once built, and equals,
 * hashCode and toString all walk the same four fields in the same order, so the three stay
 * consistent.
 */
package cast.error;

import cast.media.ChromeCastMedia;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Generic error type with domain specific sub types.
 */


public abstract class CastError {
    public CastError(){}

    /**
     * Ignores the marker, which may be null, and only delegates to the no-argument constructor.
     */
    public CastError(DefaultConstructorMarker marker) {
        this();
    }

    public static final class CastDomainError extends CastError{
        public final ChromeCastMedia chromeCastMedia;
        public final int errorCode;
        public final ErrorLevel level;
        public final ErrorAllocation allocate;

        /**
         * Stores the arguments without checks, so cafRequest becomes chromeCastMedia and may be
         * null; hashCode and equals both tolerate that.
         */
        public CastDomainError(
                ChromeCastMedia cafRequest,
                int errorCode,
                @NotNull ErrorLevel level,
                @NotNull ErrorAllocation allocate
        ) {

            this.chromeCastMedia = cafRequest;
            this.errorCode = errorCode;
            this.level = level;
            this.allocate = allocate;
        }

        @NotNull
        @Override
        public String toString() {
            return "CastDomainError(chromeCastMedia=" + chromeCastMedia + ", errorCode=" + errorCode + ", level=" + level + ", allocate=" + allocate + ")";
        }

        @Override
        public int hashCode() {
            // Example: with null media and errorCode 7, result starts at 0 and becomes 0 * 31 + 7
            // = 7, before the level and allocation hashes are folded in the same way.
            int result = chromeCastMedia != null ? chromeCastMedia.hashCode() : 0;
            result = result * 31 + errorCode;
            ErrorLevel level2 = level;
            result = result * 31 + (level2 != null ? level2.hashCode() : 0);
            ErrorAllocation error = this.allocate;
            result = result * 31 + (error != null ? error.hashCode() : 0);
            return result;
        }

    @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) { return true; }
            if (!(obj instanceof CastDomainError)) { return false; } CastDomainError it = (CastDomainError)obj;
            // Intrinsics.areEqual is a null-safe equals, so two errors with null media still
            // compare equal when the other fields match.
            return Intrinsics.areEqual(this.chromeCastMedia, it.chromeCastMedia) && this.errorCode == it.errorCode && Intrinsics.areEqual(this.level, it.level) && Intrinsics.areEqual(this.allocate, it.allocate);
        }


    }
}
