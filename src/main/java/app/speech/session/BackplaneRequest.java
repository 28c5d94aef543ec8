package app.speech.session;

/** How results are delivered: only the final one, or partial ones along the way. */
public enum BackplaneRequest {
    NONE,
    PROGRESSIVE
}
