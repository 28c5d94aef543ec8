/*
 * An error whose getErrorCode stays ThirdParty but whose getCode returns the number given, so new
 * ThirdPartyError(404, "x") reports 404, not 1000.
 */
package player.track.filter.error;

public final class ThirdPartyError extends PlayerError {
    public final int code;
    public final String message;

    public ThirdPartyError(int code, String message) {
        super(ErrorCode.ThirdParty, message);
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode(){
        return code;
    }

    @Override
    public String getDescription(){
        return message;
    }
}
