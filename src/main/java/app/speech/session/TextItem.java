package app.speech.session;

/** One recognized phrase. */
public interface TextItem {
    String getText();
}
