/*
 * Static helpers, each taking the exception as its receiver, that turn an ExoPlaybackException
 * into an error code and a message based on its type field.
 */
package app.horizon.player.listener;

import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class ExoPlaybackExceptionsKt {
    /**
     * Type 0 (source) maps to -2031, 1 (renderer) to -2032, 2 to -2033 and 3 to -2034. Any other
     * type returns 0.
     */
    public static final int getErrorCode(ExoPlaybackException $this$getErrorCode) {
        Intrinsics.checkNotNullParameter($this$getErrorCode, "$this$getErrorCode");
        int type = $this$getErrorCode.type;
        if (type != 0) {
            if (type == 1) {
                return -2032;
            }
            if (type == 2) {
                return -2033;
            }
            if (type == 3) {
                return -2034;
            }
            return 0;
        }
        return -2031;
    }

    /**
     * Takes the localized message of the cause that matches the type: the source IOException for
     * 0, the renderer exception for 1, and the unexpected RuntimeException for 2 and 3. Other
     * types fall back to the exception's own message. The result is null when that message is
     * null.
     */
    public static final String getPlayerErrorDescription(ExoPlaybackException $this$getPlayerErrorDescription) {
        Intrinsics.checkNotNullParameter($this$getPlayerErrorDescription, "$this$getPlayerErrorDescription");
        String playerErrorDescription = null;
        int type = $this$getPlayerErrorDescription.type;
        if (type != 0) {
            if (type != 1) {
                if (type == 2 || type == 3) {
                    RuntimeException unexpectedException = $this$getPlayerErrorDescription.getUnexpectedException();
                    Intrinsics.checkNotNullExpressionValue(unexpectedException, "unexpectedException");
                    playerErrorDescription = unexpectedException.getLocalizedMessage();
                } else {
                    playerErrorDescription = $this$getPlayerErrorDescription.getMessage();
                }
            } else {
                Exception rendererException = $this$getPlayerErrorDescription.getRendererException();
                Intrinsics.checkNotNullExpressionValue(rendererException, "rendererException");
                playerErrorDescription = rendererException.getLocalizedMessage();
            }
        } else {
            IOException sourceException = $this$getPlayerErrorDescription.getSourceException();
            Intrinsics.checkNotNullExpressionValue(sourceException, "sourceException");
            playerErrorDescription = sourceException.getLocalizedMessage();
        }

        return playerErrorDescription;
    }
}
