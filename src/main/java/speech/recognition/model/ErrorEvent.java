package speech.recognition.model;

/** A failed recognition: the error, whose code goes to Dart, and an optional description. */
public final class ErrorEvent {

    /** The error's code as the channel sends it. */
    public interface Error {
        int getCode();
    }

    public final Error error;
    public final String description;

    public ErrorEvent(Error error) {
        this(error, null);
    }

    public ErrorEvent(Error error, String description) {
        this.error = error;
        this.description = description;
    }

    public final Error getError() {
        return error;
    }

    public final String getDescription() {
        return description;
    }
}
