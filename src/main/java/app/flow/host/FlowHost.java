package app.flow.host;

import androidx.annotation.Nullable;

import app.flow.settings.FlowSettings;
import app.flow.web.ErrorHandler;
import app.flow.web.ValueCodec;

/**
 * Interface for managing in-app flows within a client application.
 * <p>
 * Implementations should provide methods to handle navigation, error handling,
 * and access to flow-related settings and keys.
 */
public interface FlowHost {
    /**
     * @param username the username
     */
    void openRegistration(@Nullable String username,
                          @Nullable String verificationCode);

    /**
     * @param username the username
     */
    void openForgotUsername(@Nullable String username);

    /**
     * @param username the username of the user
     */
    void openForgotPassword(@Nullable String username,
                            @Nullable String verificationCode);

    /**
     * Used in the in-app flows for finishing the flow-screen.
     * <p>
     * e.g. when controlled by the returned action.
     */
    void finish();

    FlowSettings getSettings();

    ValueCodec getCodec();

    ErrorHandler getErrorHandler();

    /**
     * Id of the container view in which flow fragments are placed.
     */
    int getRequestCode();
}
