/*
 * Carries the outcome of a license lookup: the DRM key set ID and the license time remaining. The
 * loader uses a null ID with zero duration when no license was obtained.
 */
package app.drm.license;

import kotlin.jvm.internal.Intrinsics;

public final class LicenseInfo extends LicenseResult {

    public final byte[] keySetId;
    public final long durationRemaining;

    public LicenseInfo(byte[] keySetId, long durationRemaining, String persistentLicenseId) {
        this.keySetId = keySetId;
        this.durationRemaining = durationRemaining;
        Intrinsics.checkNotNullParameter(persistentLicenseId, "persistentLicenseId");
    }

    public final long getDurationRemaining() {
        return durationRemaining;
    }

    public final byte[] getKeySetId() {
        return keySetId;
    }

}
