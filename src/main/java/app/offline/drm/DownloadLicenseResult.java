/*
 * Outcome of an offline license request: whether the license is valid, plus an optional message.
 * OfflineDrmManager fills the message with the error text reported over the method channel when a
 * download fails. The second constructor follows Kotlin's default-argument form, and equals,
 * hashCode and toString cover both fields.
 */
package app.offline.drm;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DownloadLicenseResult {
    public final boolean isLicenseValid;
    public final String additionalParam;

    public DownloadLicenseResult(boolean isLicenseValid, String additionalParam) {
        this.isLicenseValid = isLicenseValid;
        this.additionalParam = additionalParam;
    }

    // bit 2 of mask: additionalParam left out
    public DownloadLicenseResult(boolean isLicenseValid, String additionalParam, int mask, DefaultConstructorMarker marker) {
        // OfflineDrmManager calls this as (valid, null, 2, null), which gives a null
        // additionalParam; the marker argument is ignored.
        this(isLicenseValid, (mask & 2) != 0 ? null : additionalParam);
    }

    public final String getAdditionalParam()  {
        return this.additionalParam;
    }

    public final boolean isLicenseValid()  {
        return this.isLicenseValid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadLicenseResult)) {
            return false;
        }
        DownloadLicenseResult result = (DownloadLicenseResult) other;
        return this.isLicenseValid == result.isLicenseValid && Objects.equals(this.additionalParam, result.additionalParam);
    }

    @Override
    public int hashCode() {
        // Example: valid true with a null param hashes to 31, and valid false with a null param
        // hashes to 0.
        int result = (this.isLicenseValid ? 1 : 0) * 31;
        return result + (this.additionalParam != null ? this.additionalParam.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DownloadLicenseResult(isLicenseValid=" + this.isLicenseValid + ", additionalParam=" + this.additionalParam + ")";
    }
}
