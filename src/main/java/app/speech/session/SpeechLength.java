package app.speech.session;

/** End-of-speech detection for short or long utterances; null turns it off. */
public enum SpeechLength {
    Short,
    Long
}
