package app.speech.session;

import java.util.ArrayList;
import java.util.List;

public class RecognitionResult implements PlayerType {
    public List<TextItem> items;

    public RecognitionResult() {
        items = new ArrayList<TextItem>();
    }

    // Returns the text of the top result.
    @Override
    public String getText() {
        // Throws if items is empty. The first item is the top result.
        return items.get(0).getText();
    }
}
