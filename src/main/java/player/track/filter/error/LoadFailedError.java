/*
 * Load failure with code 2000. getDescription returns the message given to the constructor.
 */
package player.track.filter.error;

public final class LoadFailedError extends PlayerError {
    public final String message;

    public LoadFailedError(String message) {
        super(ErrorCode.LoadFailed, message);
        this.message = message;
    }

    @Override
    public String getDescription(){
        return message;
    }
}
