package download.control;

/**
 * Each constant carries a camel-case string returned by getValue, which differs from name(). For
 * example, BLOCKED_BY_DISK gives blockedByDisk.
 */
public enum DownloadStatus {
    AUTH_FAILURE("authFailure"),
    BLOCKED_BY_DISK("blockedByDisk"),
    BLOCKED_BY_MOBILE_NETWORK("blockedByMobileNetwork"),
    BLOCKED_BY_WIFI_NETWORK("blockedByWifiNetwork"),
    BLOCKED_BY_UNDEFINED("blockedByUndefined"),
    DISABLED("disabled"),
    DOWNLOADING("downloading"),
    ERROR("error"),
    IDLE("idle"),
    PAUSED("paused"),
    UNKNOWN("unknown");

    private final String value;

    DownloadStatus(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
