// Stand-in for the speech vendor's toolkit (not served): one alternative of a binary result; its
// text (toString) is its words joined by spaces.
package app.speech.engine.core.result.binary;

import java.util.List;

public final class Alternative {
    public final List<DecodedWord> words;
    public final int confidence;

    public Alternative(List<DecodedWord> words, int confidence) {
        this.words = words;
        this.confidence = confidence;
    }

    public int getWordCount() {
        return words.size();
    }

    public DecodedWord getWord(int index) {
        return words.get(index);
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (DecodedWord word : words) {
            text.append(text.length() == 0 ? "" : " ").append(word.getText());
        }
        return text.toString();
    }
}
