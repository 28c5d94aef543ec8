/*
 * Lists download states, each carrying the string reported as the state value, such as "inQueue"
 * for IN_QUEUE and "failed" for ERROR_FULLY_FAILED.
 */
package app.engine.state;

public enum DownloadState {
    DEFAULT("default"), WAITING("waiting"), DOWNLOADING("downloading"), IN_QUEUE("inQueue"), DOWNLOADED("downloaded"), ERROR_TIMEOUT("timeout"), ERROR_FULLY_FAILED("failed"), NOT_AVAILABLE("notAvailable"), EXPIRED("expired");

    private final String value;

    private DownloadState(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
