package app.speech.session;

/** How results are delivered; NONE: only the final one. */
public enum BackplaneRequest {
    NONE
}
