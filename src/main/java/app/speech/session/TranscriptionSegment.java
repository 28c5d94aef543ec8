/*
 * Holds one transcription alternative: its words as list elements, plus its text and integer
 * confidence.
 */
package app.speech.session;

import java.util.ArrayList;

public class TranscriptionSegment extends ArrayList<Object> implements TextItem {

    public String text;
    public int confidence;

    @Override
    public String getText() {
        return text;
    }
}
