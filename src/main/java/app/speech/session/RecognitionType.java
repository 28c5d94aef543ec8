package app.speech.session;

/** The dictation type sent with a dictation transaction. */
public enum RecognitionType {
    DICTATION("dictation");

    public final String value;

    RecognitionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
