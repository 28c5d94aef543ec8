package app.speech.session;

import app.speech.engine.core.net.CloudServices;

/** What a recognition transaction runs against: the speech cloud of the session. */
public interface RecognizerContext {
    CloudServices getServer();
}
