/*
 * Base error pairing an ErrorCode with a description. getCode reports the enum's numeric value,
 * for example 2000 for LoadFailed. The code must be non-null, but the description may be null.
 */
package player.track.filter.error;

import kotlin.jvm.internal.Intrinsics;

public class PlayerError implements ErrorInfo {
    public final ErrorCode errorCode;
    public final String description;

    public PlayerError(ErrorCode code, String description) {
        Intrinsics.checkNotNullParameter(code, "code");
        this.errorCode = code;
        this.description = description;
    }

    @Override
    public int getCode(){
        return getErrorCode().getValue();
    }

    public ErrorCode getErrorCode(){
        return errorCode;
    }

    @Override
    public String getDescription(){
        return description;
    }
}
