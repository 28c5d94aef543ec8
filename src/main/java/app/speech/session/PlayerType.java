package app.speech.session;

/** A recognition: its phrases, best first; getText gives the top one's text. */
public interface PlayerType {
    String getText();
}
