/*
 * Initialisation failure with code 3000. The message serves as both the base description and what
 * getDescription returns.
 */
package player.track.filter.error;

public final class InitFailedError extends PlayerError {
    public final String message;

    public InitFailedError(String message) {
        super(ErrorCode.InitFailed, message);
        this.message = message;
    }

    @Override
    public String getDescription(){
        return message;
    }
}
